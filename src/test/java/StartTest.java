/*
 * Checks a first start from end to end: the Goto Game command on the ad screen creates the game,
 * and two FIRE presses pass the language menu and the sound question until state 11 is reached
 * with sound on and dialog 1 showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void wrapperShowsTheAdScreenThenTheGameRunsItsFirstStates() {
		Activator start = GameDriver.startWrapper();
		assertNull("no game before Goto Game", GameCore.game);
		// Calls commandAction directly with the ad screen's own command, so no key press is needed
		// to leave the ad screen.
		start.commandAction(start.gotoGameCommand, start);
		GameDriver.waitUntil("the language menu of the first run", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.game != null && Boolean.TRUE.equals(GameDriver.get("languageMenu"));
			}
		});
		assertEquals(1, GameCore.state);
		GameDriver.fire();
		GameDriver.waitUntil("the sound question", new GameDriver.Condition() {
			public boolean holds() {
				return ((Integer) GameDriver.get("introStep")).intValue() == 3;
			}
		});
		GameDriver.fire();
		GameDriver.waitForState(11);
		assertTrue(GameData.soundOn);
		assertEquals("the tutorial dialog greets a new player", 1, ((Integer) GameDriver.get("dialog")).intValue());
	}
}
