import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Another screen over the game pauses it until FIRE; an exception in the update shows the error screen. */
public class PauseAndErrorTest {
	@Test
	public void hidingPausesUntilFireWithTheMusicBackAndAnErrorShowsItsTextUntilFireQuits() throws Exception {
		// A player past the tutorial who played today.
		GameDriver.startInMainMenu(GameDriver.record(1, GameDriver.today()));
		GameCore game = GameCore.game;
		assertEquals(39, GameCore.currentMusic);
		// A call takes the display: hideNotify pauses and stops the player.
		Display.getDisplay(GameDriver.midlet).setCurrent(new Form("Call"));
		GameDriver.waitUntil("the pause, the player stopped", new GameDriver.Condition() {
			public boolean holds() {
				return Boolean.TRUE.equals(GameDriver.get("paused")) && GameCore.player == null;
			}
		});
		Display.getDisplay(GameDriver.midlet).setCurrent(game);
		// Runs on the event queue after showNotify.
		final boolean[] shown = {false};
		// callSerially runs after the events already queued, so showNotify has run by the time the
		// flag is set.
		Display.getDisplay(GameDriver.midlet).callSerially(new Runnable() {
			public void run() {
				shown[0] = true;
			}
		});
		GameDriver.waitUntil("the canvas again", new GameDriver.Condition() {
			public boolean holds() {
				return shown[0];
			}
		});
		// The pause stays after the canvas returns, until FIRE.
		assertSame("showing the canvas keeps the pause screen", Boolean.TRUE, GameDriver.get("paused"));
		GameDriver.fire();
		assertSame(Boolean.FALSE, GameDriver.get("paused"));
		GameDriver.waitUntil("the music again", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.currentMusic == 39 && GameCore.player != null;
			}
		});
		assertEquals(2, GameCore.state);

		// Without its text the exit prompt cannot be built: the update throws.
		GameData.txtExitConfirm = null;
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.fire();
		assertTrue(GameCore.errorShown);
		assertTrue(GameCore.errorMessage, GameCore.errorMessage.startsWith("java.lang.NullPointerException"));
		// FIRE on the error screen quits to the exit screen.
		GameDriver.fire();
		GameDriver.waitUntil("the exit screen", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.current() instanceof Activator;
			}
		});
	}
}
