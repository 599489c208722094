/*
 * Sets an unknown ad source and starts the wrapper. It then waits until the Info screen carries
 * its Goto Game command and checks that the screen holds one message. Last, it presses Goto Game
 * and waits for the game's canvas to become the current screen.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Own JVM: Ad-Source must name an unknown url before WRAPPER starts. */
public class AdFetchErrorTest {
	@Test
	public void aFailedFetchGivesTheInfoScreenAndGotoGameStillStartsTheGame() throws Exception {
		// The property has to be in place before startWrapper, which reads the ad source as it
		// starts.
		System.setProperty("Ad-Source", "/unknown");
		final Activator info = GameDriver.startWrapper();
		// The screen's command Vector is read by reflection, with access forced, through
		// Displayable's declared getCommands.
		final Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		GameDriver.waitUntil("Goto Game on the Info screen", new GameDriver.Condition() {
			public boolean holds() {
				try {
					return ((Vector) commands.invoke(info)).contains(info.gotoGameCommand);
				} catch (Exception e) {
					// holds() cannot throw checked exceptions, so reflection failures are wrapped.
					throw new RuntimeException(e);
				}
			}
		});
		assertEquals("Info", info.getTitle());
		assertEquals(1, info.size());
		assertEquals("Please press Goto Game to continue.", ((StringItem) info.get(0)).getText());
		info.commandAction(info.gotoGameCommand, info);
		GameDriver.waitUntil("the game's canvas", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.game != null && GameDriver.current() == GameCore.game;
			}
		});
	}
}
