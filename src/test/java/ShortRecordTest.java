import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A stored settings record shorter than 127 bytes is not decoded: the game starts as on a first run. */
public class ShortRecordTest {
	@Test
	public void aShortSettingsRecordFallsBackToFirstRunValues() throws Exception {
		Activator start = GameDriver.startWrapper();
		// 126 zero bytes would read as scores of 0, tutorial done and day 0.
		RecordStore rs = RecordStore.openRecordStore("BrainTrainer", true);
		rs.addRecord(new byte[126], 0, 126);
		rs.closeRecordStore();
		start.commandAction(start.gotoGameCommand, start);
		GameDriver.waitUntil("the game", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.game != null;
			}
		});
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
		rs = RecordStore.openRecordStore("BrainTrainer", false);
		byte[] saved = rs.getRecord(1);
		rs.closeRecordStore();
		assertEquals(127, saved.length);
		assertEquals(101, saved[0]);
		assertEquals(1, saved[110]);
	}
}
