/*
 * Boots with a settings record for day 5, last played three days ago, with that day's exam done.
 * It checks that the start moves the day count and date forward, scores the missed days 0, reopens
 * the exam, ages the practice counters and shows trainer dialog 19. Quitting the missed exam must
 * then save it as 0 together with the new day and date.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** A start three days after the last one, whose exam was done. */
public class DaysPassedTest {
	@Test
	public void aLaterStartCountsTheDaysScoresTheMissedOnesZeroAndAsksForTheMissedExam() throws Exception {
		int today = GameDriver.today();
		// Day 5, exams of 70 and 80, that day's exam done, one exercise unlocked, last played 3 days ago.
		byte[] record = GameDriver.record(5, today - 3);
		record[0] = 70;
		record[1] = 80;
		// Byte 107 holds the unlocked exercises and byte 109 the exam-done flag.
		record[107] = 1;
		record[109] = 1;
		GameDriver.startWith(record);
		// 5 plus the 3 days passed gives 8.
		assertEquals(8, GameCore.dayCount);
		assertEquals(today, GameCore.lastPlayedDay);
		assertEquals("the two days between score 0", 0, GameCore.examScores[3]);
		// 101 sits in the slot after the filled scores. Once the missed exam is scored 0 at index
		// 4, the 101 moves to index 5, as the saved bytes show.
		assertEquals(101, GameCore.examScores[4]);
		assertEquals("the exam is open again", 0, GameCore.examDone);
		assertArrayEquals("the three exercises on offer aged", new byte[] {3, 3, 3, 0, 0}, GameCore.daysSincePractice);
		GameDriver.waitUntil("the trainer's dialog", () -> GameCore.state == 11 || GameDriver.fire());
		GameDriver.waitUntil("the dialog", GameDriver::ready);
		assertEquals("the trainer asks about the missed day", 19, ((Integer) GameDriver.get("dialog")).intValue());
		GameDriver.waitUntil("the dialog's end", () -> GameCore.state != 11 || GameDriver.fire());
		GameDriver.waitForState(3);
		assertEquals("the missed exam", 0, ((Integer) GameDriver.get("mode")).intValue());
		ExamModeTest.waitForExercise();
		// Quitting the missed exam scores it 0 and saves.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertSame(Boolean.TRUE, GameDriver.get("quitAsked"));
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForState(2);
		byte[] saved = GameDriver.settingsRecord();
		assertArrayEquals(new byte[] {70, 80, 0, 0, 0, 101}, java.util.Arrays.copyOf(saved, 6));
		// Byte 109 saved as 0: the exam-done flag stays cleared.
		assertEquals(0, saved[109]);
		// The day count and the last-played day are saved as ints at offsets 116 and 120.
		assertEquals(8, GameData.readInt(saved, 116));
		assertEquals(today, GameData.readInt(saved, 120));
	}
}
