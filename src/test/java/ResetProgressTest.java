/*
 * Starts a returning Spanish player with scores, turns sound off at the prompt, then picks Options
 * and Reset progress and confirms. It checks that every score slot returns to 101 and the tutorial
 * restarts at day 1. Language and sound must survive in memory and in the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Reset progress in the options asks first; yes clears the scores and keeps language and sound. */
public class ResetProgressTest {
	@Test
	public void resetFromTheOptionsClearsTheScoresAndKeepsLanguageAndSound() throws Exception {
		// A returning Spanish player: exam and practice scores, two exercises unlocked, day 5, played today.
		byte[] record = GameDriver.record(5, GameDriver.today());
		// Byte 0 is the first exam slot, 30 the first practice slot, 107 the unlocked count and
		// 113 the language.
		record[0] = 80;
		record[30] = 70;
		record[105] = 80;
		record[107] = 2;
		record[113] = 1;
		GameDriver.startWith(record);
		// Each FIRE moves the intro on; after 20 presses the test fails rather than loop forever.
		for (int n = 0; ((Integer) GameDriver.get("introStep")).intValue() < 3; n++) {
			assertTrue("reached the sound prompt", n < 20);
			GameDriver.fire();
		}
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertFalse("sound off at the prompt", GameData.soundOn);
		GameDriver.toMainMenu();
		// Main menu: Options; options: Reset progress, which asks first.
		GameDriver.pressAction(Canvas.DOWN);
		GameDriver.fire();
		GameDriver.pressAction(Canvas.DOWN);
		GameDriver.pressAction(Canvas.DOWN);
		GameDriver.fire();
		GameDriver.waitUntil("the reset question", new GameDriver.Condition() {
			public boolean holds() {
				return ((Byte) GameDriver.get("subState")).byteValue() == 3;
			}
		});
		// The question alone changes nothing: the scores are still there.
		assertEquals(80, GameCore.examScores[0]);
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForState(11);

		assertEquals("the tutorial greeting", 1, ((Integer) GameDriver.get("dialog")).intValue());
		assertTrue(GameCore.tutorialMode);
		assertEquals(101, GameCore.examScores[0]);
		assertEquals(101, GameCore.practiceScores[0][0]);
		assertEquals(101, GameCore.bestExamScore);
		assertEquals(0, GameCore.unlockedExercises);
		assertEquals(1, GameCore.dayCount);
		assertEquals(1, GameData.language);
		assertFalse(GameData.soundOn);
		byte[] saved = GameDriver.settingsRecord();
		// Bytes 0 to 94 are all score slots, so each must read 101 after the reset.
		for (int i = 0; i < 95; i++) {
			assertEquals("stored score slot " + i, 101, saved[i]);
		}
		assertEquals("language kept", 1, saved[113]);
		assertEquals("sound kept", 0, saved[114]);
	}
}
