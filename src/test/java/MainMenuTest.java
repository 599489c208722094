import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The main menu's Instructions and About, and sound off and on in the options. */
public class MainMenuTest {
	@Test
	public void instructionsPageAboutShowsAndSoundStopsAndStartsTheMusic() throws Exception {
		// A player past the tutorial who played today.
		GameDriver.startInMainMenu(GameDriver.record(1, GameDriver.today()));
		// 39 is the music the menu plays.
		assertEquals("the menu's music", 39, GameCore.currentMusic);
		// Instructions: the trainer's bubble, one page after another.
		move(Canvas.DOWN, 2);
		GameDriver.fire();
		enter(11);
		assertEquals(301, get("dialog"));
		// stateTime reaches 500 ms while the first page is still being revealed, so the next FIRE
		// shows it whole.
		GameDriver.waitUntil("half a second", new GameDriver.Condition() {
			public boolean holds() {
				return get("stateTime") >= 500;
			}
		});
		SpeechBubble bubble = (SpeechBubble) GameDriver.get("bubble");
		GameDriver.fire();
		assertFalse("the first page is shown whole", bubble.isTalking());
		assertFalse(bubble.isLastPage());
		GameDriver.fire();
		assertTrue("the next page is revealed", bubble.isTalking());
		// The right soft key leaves the instructions for the menu.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		enter(2);
		// About: a text box until FIRE.
		move(Canvas.DOWN, 1);
		GameDriver.fire();
		enter(5);
		assertEquals("v00.02.04", ((String[]) GameDriver.get("aboutLines"))[1]);
		GameDriver.fire();
		enter(2);
		// Options, Sound, Off.
		move(Canvas.DOWN, 1);
		// The first FIRE opens Options, the second opens Sound at menu level 2.
		GameDriver.fire();
		GameDriver.fire();
		assertEquals(2, get("menuLevel"));
		// Off is one above the selected item.
		move(Canvas.UP, 1);
		GameDriver.fire();
		assertFalse(GameData.soundOn);
		// Sound off stops the music: no current music, no player.
		assertEquals(-1, GameCore.currentMusic);
		assertNull(GameCore.player);
		// The sound setting is saved at once, as byte 114 of the record.
		assertEquals(0, GameDriver.settingsRecord()[114]);
		// Sound, On.
		GameDriver.fire();
		move(Canvas.DOWN, 1);
		GameDriver.fire();
		assertTrue(GameData.soundOn);
		// The music restarts through the player, so it is waited for.
		GameDriver.waitUntil("the music", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.currentMusic == 39 && GameCore.player != null;
			}
		});
		assertEquals(1, GameDriver.settingsRecord()[114]);
		// Choosing a sound setting returns to level 1, the options.
		assertEquals(1, get("menuLevel"));
	}

	/** Waits until the game has entered the state, its init done, so that keys reach it. */
	private static void enter(final int state) {
		GameDriver.waitUntil("state " + state, new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.state == state && GameDriver.ready();
			}
		});
	}

	private static void move(int action, int times) {
		for (int i = 0; i < times; i++) {
			GameDriver.pressAction(action);
		}
	}

	private static int get(String name) {
		return ((Number) GameDriver.get(name)).intValue();
	}
}
