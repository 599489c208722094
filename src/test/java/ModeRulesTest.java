import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules of scores, unlocking, the daily exam and the histories, on GameCores built while the ad screen is up. */
public class ModeRulesTest {
	private static final int TODAY = GameDriver.today();

	@Test
	public void scoresUnlocksTheDailyExamAndHistoriesFollowTheirRules() throws Exception {
		GameDriver.startWrapper();
		scoreFormula();
		livesOnlyInChallenge();
		unlocking();
		examOnceADay();
		emptySlots();
	}

	/** 100 - mistakes x the exercise's penalty - time penalty (capped at 35), floored at 0; practice keeps it. */
	private static void scoreFormula() throws Exception {
		build(TODAY, 0);
		set("mode", 1);
		set("exerciseType", 3);
		call("createExercise");
		PuzzleStage stage = (PuzzleStage) get("exercise");
		// PuzzleScreen2: 7 per mistake, time factor 5, 4000 units of each round left out
		GameCore.roundIndex = GameCore.roundCount;
		// One round short of all right makes computeScore add a mistake: 2 becomes 3.
		stage.correctCount = stage.stageCount - 1;
		set("mistakes", 2);
		set("excludedTime", 0);
		set("stateTime", 54000);
		call("computeScore");
		assertEquals(3, get("mistakes"));
		// 100 - 21 - 25 = 54, kept in practice history slot 0 and as the best.
		assertEquals(100 - 3 * 7 - 25, get("score"));
		assertEquals(54, GameCore.practiceScores[3][0]);
		assertEquals(54, GameCore.bestPracticeScores[3]);
		stage.correctCount = stage.stageCount;
		set("mistakes", 0);
		set("excludedTime", 0);
		set("stateTime", 204000);
		call("computeScore");
		// 204000 gives a time penalty past 35, so 100 - 0 - 35 = 65.
		assertEquals("the time penalty stops at 35", 65, get("score"));
		assertEquals(54, GameCore.practiceScores[3][0]);
		assertEquals(65, GameCore.practiceScores[3][1]);
		assertEquals(65, GameCore.bestPracticeScores[3]);
		set("mistakes", 20);
		set("excludedTime", 0);
		call("computeScore");
		// 20 mistakes at 7 each would go below zero, so the score stays 0.
		assertEquals(0, get("score"));
		assertEquals("a lower score keeps the best", 65, GameCore.bestPracticeScores[3]);
		// Five more calls make eight scores in a history of seven.
		for (int n = 3; n < 8; n++) {
			call("computeScore");
		}
		assertEquals("the oldest of a full history drops out", 65, GameCore.practiceScores[3][0]);
		// Index 6 is the last of the seven slots.
		assertEquals(6, get("lastScoreIndex"));
		stage.release();
	}

	/** A round with no right answer costs a life only in challenge mode. */
	private static void livesOnlyInChallenge() throws Exception {
		build(TODAY, 0);
		set("mode", 1);
		set("exerciseType", 1);
		call("createExercise");
		PuzzleStage stage = (PuzzleStage) get("exercise");
		stage.correctCount = 0;
		set("lives", 1);
		// In mode 1 loseLife returns false and the lives stay.
		assertEquals("practice after a quit challenge", false, call("loseLife"));
		assertEquals(1, get("lives"));
		set("mode", 2);
		assertEquals(true, call("loseLife"));
		assertEquals(0, get("lives"));
		stage.release();
	}

	/** updateResults' unlock rules, in order, the first match only. */
	private static void unlocking() throws Exception {
		build(TODAY, 0);
		set("mode", 1);
		set("exerciseType", 1);
		// Arguments: day, unlocked exercises, challenge unlocked, score, and the expected dialog,
		// or -1 for a return to the menu.
		assertResult(1, 0, 0, 0, 100);
		assertResult(1, 1, 0, 100, -1);
		assertResult(2, 1, 0, 0, 100);
		// Scores 61 and 60 lie on either side of this rule's threshold, as 81 and 80 do for the
		// next.
		assertResult(3, 2, 0, 61, 101);
		assertResult(3, 2, 0, 60, -1);
		assertResult(4, 2, 1, 81, 100);
		assertResult(4, 2, 1, 80, -1);
		assertResult(9, 3, 1, 100, -1);
		GameCore.tutorialMode = true;
		assertResult(1, 1, 0, 100, 8);
		assertEquals("the tutorial unlocks up to two exercises", 2, GameCore.unlockedExercises);
		// With two already unlocked the tutorial unlocks no more.
		assertResult(1, 2, 0, 100, 8);
		assertEquals(2, GameCore.unlockedExercises);
	}

	private static void assertResult(int day, int unlocked, int challenge, int score, int dialog) throws Exception {
		GameCore.dayCount = day;
		GameCore.unlockedExercises = (byte) unlocked;
		GameCore.challengeUnlocked = (byte) challenge;
		set("score", score);
		set("resultStep", 3);
		// updateResults decides at result step 3. It returns state 11 for a dialog and 2 for the
		// menu.
		byte next = ((Byte) call("updateResults")).byteValue();
		String at = "day " + day + ", " + unlocked + " unlocked, challenge " + challenge + ", score " + score;
		assertEquals(at, dialog < 0 ? 2 : 11, next);
		if (dialog >= 0) {
			assertEquals(at, dialog, get("dialog"));
		}
	}

	/** Only a new day reopens the exam; the day after a done exam is no missed day (DaysPassedTest has longer gaps). */
	private static void examOnceADay() throws Exception {
		build(TODAY, 1);
		assertEquals(1, GameCore.examDone);
		assertEquals(1, GameCore.dayCount);
		// Last played yesterday: a new day, so dayCount is 2 and the exam is open again.
		build(TODAY - 1, 1);
		assertEquals(0, GameCore.examDone);
		assertEquals(2, GameCore.dayCount);
		assertFalse((Boolean) get("missedDay"));
		// The new day's exam slot still holds the empty mark.
		assertEquals(101, GameCore.examScores[0]);
	}

	/** 101 marks an empty slot; a full history of 30 exam scores or 7 practice scores has none. */
	private static void emptySlots() throws Exception {
		build(TODAY, 0);
		set("mode", 0);
		// Mode 0 is the exam.
		call("addExamScore", 0);
		assertEquals(0, GameCore.examScores[0]);
		assertEquals("any score replaces the empty best", 0, GameCore.bestExamScore);
		assertEquals(101, GameCore.examScores[1]);
		// Thirty scores of 40 fill the history and push out the 0.
		for (int n = 1; n <= 30; n++) {
			call("addExamScore", 40);
		}
		assertEquals(40, GameCore.examScores[0]);
		assertEquals(40, GameCore.examScores[29]);
		// A full history drops its oldest score and puts the newest at index 29.
		call("addExamScore", 95);
		assertEquals(95, GameCore.examScores[29]);
		assertEquals(95, GameCore.bestExamScore);
		// the full history's newest score counts in the low-scores check
		GameCore.unlockedExercises = 3;
		GameCore.challengeUnlocked = 1;
		set("score", 95);
		set("resultStep", 3);
		// No dialog: back to the menu.
		assertEquals((byte) 2, call("updateResults"));
		set("mode", 1);
		set("exerciseType", 2);
		for (int n = 0; n < 7; n++) {
			// Six 40s with the newest at 95 fill the practice history.
			GameCore.practiceScores[2][n] = (byte) (n < 6 ? 40 : 95);
		}
		set("resultStep", 3);
		assertEquals((byte) 2, call("updateResults"));
		// two exam scores below 55 in a full history bring the trainer's poor-exams question
		GameCore.examScores[0] = 40;
		GameCore.examScores[1] = 40;
		GameCore.examDone = 0;
		set("missedDay", false);
		set("introStep", 4);
		set("stateTime", 3000);
		Method intro = GameCore.class.getDeclaredMethod("updateIntro");
		intro.setAccessible(true);
		// updateIntro goes to the dialog state 11.
		assertEquals((byte) 11, intro.invoke(GameCore.game));
		assertEquals(21, get("dialog"));
	}

	/** Saves a record past the tutorial, last played on the given day, and builds a GameCore that loads it. */
	private static void build(int lastDay, int examDone) throws Exception {
		byte[] record = GameDriver.record(1, lastDay);
		record[109] = (byte) examDone;
		GameDriver.storeRecord(record);
		// Each rule starts from a GameCore that loads the record just stored.
		new GameCore((AdvBrainTrainer) GameDriver.midlet);
	}

	private static Field field(String name) throws Exception {
		Field f = GameCore.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object get(String name) throws Exception {
		return field(name).get(GameCore.game);
	}

	private static void set(String name, Object value) throws Exception {
		field(name).set(GameCore.game, value);
	}

	/** Calls a private method of GameCore with int arguments. */
	private static Object call(String name, int... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		Object[] values = new Object[args.length];
		for (int n = 0; n < args.length; n++) {
			types[n] = int.class;
			values[n] = args[n];
		}
		// Only methods with int parameters only can be found this way.
		Method m = GameCore.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(GameCore.game, values);
	}
}
