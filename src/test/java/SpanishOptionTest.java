import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Spanish chosen in the options menu; it, the sound choice and the progress survive a restart. */
public class SpanishOptionTest {
	@Test
	public void spanishFromTheOptionsChangesTheMenusAndSurvivesARestart() throws Exception {
		// A returning player: one exam of 80, two exercises unlocked, day 5, played today.
		byte[] record = GameDriver.record(5, GameDriver.today());
		// Byte 105 is the best exam score and 107 the unlocked count. Both must come back after
		// the restart.
		record[0] = 80;
		record[105] = 80;
		record[107] = 2;
		// Intro, sound prompt (FIRE: on) and the greeting dialog.
		GameDriver.startInMainMenu(record);
		// The English label is checked first, so the Spanish one after the restart shows a change.
		assertEquals("Play", menuItem("mainMenuItems", 0));
		// Main menu: Options; options: Language; language menu: Español.
		choose(1, 1);
		choose(1, 4);
		choose(1, 1);
		assertEquals(1, GameData.language);
		assertEquals("Idioma", menuItem("optionsItems", 3));
		// Options: Sound; sound menu: Off.
		choose(-1, 2);
		choose(-1, 1);
		assertFalse(GameData.soundOn);

		restart();
		waitForMenus();
		assertEquals(1, GameData.language);
		assertFalse(GameData.soundOn);
		// False means the stored language was read rather than asked for again.
		assertFalse("no first-run language menu", GameData.chooseLanguage);
		assertEquals(0, ((Integer) GameDriver.get("menuLevel")).intValue());
		assertEquals("Jugar", menuItem("mainMenuItems", 0));
		assertEquals(80, GameCore.examScores[0]);
		assertEquals(80, GameCore.bestExamScore);
		assertEquals(2, GameCore.unlockedExercises);
		assertEquals(5, GameCore.dayCount);
		assertFalse(GameCore.tutorialMode);
	}

	/**
	 * WRAPPER.restart(), after the old game loop has ended: its closing midlet.quit() would
	 * otherwise race the new game (quitting it, or a NullPointerException while no game exists).
	 * The restart begins from first-run values, as a new start would, so that only the saved record
	 * can bring the language, the sound and the progress back.
	 */
	private static void restart() throws Exception {
		// The field is private and static, so reflection sets it on the class.
		java.lang.reflect.Field exiting = AdvBrainTrainer.class.getDeclaredField("exiting");
		exiting.setAccessible(true);
		exiting.set(null, Boolean.TRUE);
		// Taken before shutdown, so join waits for this game's own loop.
		Thread loop = (Thread) GameDriver.get("thread");
		GameCore.game.shutdown();
		loop.join();
		GameData.resetSettings();
		// This is the opposite of the saved choice, so a later false can only come from the
		// record.
		GameData.soundOn = true;
		((WRAPPER) GameDriver.midlet).restart();
	}

	/** Waits until the current game is shown and its state's set-up has run. */
	private static void waitForMenus() {
		GameDriver.waitUntil("the menus", new GameDriver.Condition() {
			public boolean holds() {
				GameCore game = GameCore.game;
				// The comparison with current() rules out the ad form or the old game still being
				// shown.
				return game != null && GameDriver.current() == game && GameDriver.get("introPending") == Boolean.FALSE
						&& GameDriver.ready();
			}
		});
	}

	private static String menuItem(String menu, int item) {
		String[] items = (String[]) GameDriver.get(menu);
		// Null while the menu is not built, so callers get null instead of an exception.
		return items == null ? null : items[item];
	}

	/** Moves the selection by steps (down if positive, up if negative), then FIRE, and waits for the menu level. */
	private static void choose(int steps, final int level) {
		// Math.abs lets a negative count press UP that many times.
		for (int n = 0; n < Math.abs(steps); n++) {
			GameDriver.pressAction(steps > 0 ? Canvas.DOWN : Canvas.UP);
		}
		GameDriver.fire();
		GameDriver.waitUntil("menu level " + level, new GameDriver.Condition() {
			public boolean holds() {
				return ((Integer) GameDriver.get("menuLevel")).intValue() == level;
			}
		});
	}
}
