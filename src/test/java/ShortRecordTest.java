import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A stored settings record shorter than 127 bytes is not decoded: the game starts as on a first run. */
public class ShortRecordTest {
	@Test
	public void aShortSettingsRecordFallsBackToFirstRunValues() throws Exception {
		// 126 zero bytes would read as scores of 0, tutorial done and day 0.
		GameDriver.startWith(new byte[126]);
		// The bound of 40 presses fails the test instead of looping.
		for (int n = 0; !Boolean.TRUE.equals(GameDriver.get("languageMenu")); n++) {
			assertTrue("the first-run language menu", n < 40);
			GameDriver.fire();
		}
		assertTrue(GameData.chooseLanguage);
		assertTrue(GameCore.tutorialMode);
		assertEquals(1, GameCore.dayCount);
		assertEquals(101, GameCore.examScores[0]);
		assertEquals(101, GameCore.bestExamScore);
		// The start saved the defaults in full.
		byte[] saved = GameDriver.settingsRecord();
		// A full write replaces the short record.
		assertEquals(127, saved.length);
		assertEquals(101, saved[0]);
		assertEquals(1, saved[110]);
	}
}
