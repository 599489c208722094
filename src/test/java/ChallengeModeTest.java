/*
 * Starts in the main menu with the challenge unlocked and enters mode 2. The ExamModeTest helpers
 * then play rounds while the lives are tracked, until the challenge ends. The final score must
 * match GameCore's stored values and the saved settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeModeTest {
	@Test
	public void roundsWithNoRightAnswerCostALifeAndTheChallengeEndsAtZeroLives() throws Exception {
		// Three exercises unlocked (record byte 107) and the challenge unlocked (byte 108).
		ExamModeTest.startInMainMenu(3, 1);
		ExamModeTest.chooseMode(2);
		assertEquals(0, ((Integer) GameDriver.get("exerciseType")).intValue());
		ExamModeTest.finishExercise(true);
		// the next exercise follows at once, the lives kept
		GameDriver.waitUntil("exercise type 1", new GameDriver.Condition() {
			public boolean holds() {
				return ((Integer) GameDriver.get("exerciseType")).intValue() == 1;
			}
		});
		assertEquals(5, lives());
		ExamModeTest.playRound(true, false);
		assertEquals("a round with a right answer costs nothing", 5, lives());
		// Five rounds with no right answer take the lives 5 to 4, 3, 2, 1, 0, each checked after
		// its round.
		for (int n = 4; n >= 0; n--) {
			ExamModeTest.playRound(false, false);
			assertEquals(n, lives());
		}
		// At zero lives the game moves to the results, state 4.
		GameDriver.waitForState(4);
		int score = ((Integer) GameDriver.get("score")).intValue();
		// two of five exercises played, the sum divided by all five
		assertTrue("score " + score, score > 20 && score <= 40);
		assertEquals(score, GameCore.challengeScores[0]);
		assertEquals(score, GameCore.bestChallengeScore);
		ExamModeTest.readResults();
		GameDriver.waitForState(2);
		// Byte 65 of the settings record holds the challenge score once the results are left.
		assertEquals(score, GameDriver.settingsRecord()[65]);
	}

	private static int lives() {
		return ((Integer) GameDriver.get("lives")).intValue();
	}
}
