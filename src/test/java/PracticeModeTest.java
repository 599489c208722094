/*
 * Practises exercise type 4 for the player ExamModeTest.startInMainMenu(2, 0) sets up, then
 * finishes it. The score must land in slot 0 of that type's practice history and its best, while
 * the exam history stays empty (101). It then waits for the results graph and average, reads on to
 * the menu, and checks the stored record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PracticeModeTest {
	@Test
	public void practisingTheChosenExerciseKeepsItsScoreInItsHistoryAndBest() throws Exception {
		ExamModeTest.startInMainMenu(2, 0);
		GameDriver.fire();
		ExamModeTest.chooseModeItem(1);
		GameDriver.waitUntil("the exercise menu", new GameDriver.Condition() {
			public boolean holds() {
				return ((Integer) GameDriver.get("menuLevel")).intValue() == 6;
			}
		});
		// the fourth of the 2 + 2 unlocked exercises: exerciseOrder[3] is type 4
		for (int n = 0; n < 3; n++) {
			GameDriver.pressAction(javax.microedition.lcdui.Canvas.DOWN);
		}
		GameDriver.fire();
		GameDriver.waitForState(3);
		assertEquals(4, ((Integer) GameDriver.get("exerciseType")).intValue());
		ExamModeTest.finishExercise(true);
		GameDriver.waitForState(4);
		final int score = ((Integer) GameDriver.get("score")).intValue();
		assertEquals(score, GameCore.practiceScores[4][0]);
		assertEquals(101, GameCore.practiceScores[4][1]);
		assertEquals(score, GameCore.bestPracticeScores[4]);
		assertEquals(101, GameCore.examScores[0]);
		// the graph: bar 0 grows to the score, the 6 empty slots stay undrawn
		GameDriver.waitUntil("the history graph", new GameDriver.Condition() {
			public boolean holds() {
				// The results screen waits at step 0 for FIRE, so the condition presses it to move
				// on to the graph.
				if (((Integer) GameDriver.get("resultStep")).intValue() == 0) {
					GameDriver.fire();
				}
				int[] bars = (int[]) GameDriver.get("graphBarHeights");
				// Heights carry 8 fraction bits: a score of 54 grows to 54 << 8 = 13824.
				return bars != null && bars.length == 7 && bars[0] >> 8 == score;
			}
		});
		assertEquals("the average, like the scores, in percent", score, ((Byte) GameDriver.get("averageScore")).intValue());
		ExamModeTest.readResults();
		GameDriver.waitForState(2);
		// Practice histories take 7 bytes per type from byte 30, so type 4's first slot is byte
		// 58.
		assertEquals(score, GameDriver.settingsRecord()[30 + 7 * 4]);
	}
}
