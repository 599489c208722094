import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The daily exam through the running game; also holds the helpers of the other mode tests. */
public class ExamModeTest {
	@Test
	public void theExamRunsItsThreeExercisesSavesItsScoreAndIsTakenOnceADay() throws Exception {
		startInMainMenu(0, 0);
		chooseMode(0);
		int[] order = (int[]) GameDriver.get("examExercises");
		int types = 0;
		for (int n = 0; n < 3; n++) {
			assertEquals("exercise " + n + " in the day's order", order[n], ((Integer) GameDriver.get("exerciseType")).intValue());
			// One bit per exercise type played, so repeats and missing types show in the mask.
			types |= 1 << order[n];
			finishExercise(true);
		}
		// three different ones of the 2 on offer in practice + 1: types 1, 3, 2
		assertEquals(14, types);
		GameDriver.waitForState(4);
		final int score = ((Integer) GameDriver.get("score")).intValue();
		// A perfect round earns at most 100; the time taken keeps the score above 80.
		assertTrue("time and no mistakes score " + score, score > 80 && score <= 100);
		GameDriver.waitUntil("the score counting up", new GameDriver.Condition() {
			public boolean holds() {
				// displayedScore is 8.8 fixed point, so >> 8 gives the whole score shown.
				return ((Integer) GameDriver.get("displayedScore")).intValue() >> 8 == score;
			}
		});
		assertEquals(score, GameCore.examScores[0]);
		assertEquals(101, GameCore.examScores[1]);
		assertEquals(score, GameCore.bestExamScore);
		readResults();
		// day 1 and nothing unlocked yet: the first new exercise is offered (dialog 100)
		assertEquals(100, ((Integer) GameDriver.get("dialog")).intValue());
		assertEquals(1, GameCore.unlockedExercises);
		assertEquals(1, GameCore.examDone);
		byte[] saved = GameDriver.settingsRecord();
		assertEquals(score, saved[0]);
		assertEquals(1, saved[109]);
		answerDialog(false);
		GameDriver.toMainMenu();
		// Opens the mode menu again, as chooseMode does.
		GameDriver.fire();
		chooseModeItem(0);
		GameDriver.waitForState(11);
		assertEquals("the exam is done for today", 15, ((Integer) GameDriver.get("dialog")).intValue());
	}

	/** Boots to the main menu with a settings record past the tutorial: day 1, played today, the given exercises and challenge unlocked. */
	static void startInMainMenu(int unlocked, int challenge) throws Exception {
		byte[] record = GameDriver.record(1, GameDriver.today());
		// Bytes 107 and 108 of the settings record are the unlocked exercises and challenge.
		record[107] = (byte) unlocked;
		record[108] = (byte) challenge;
		GameDriver.startInMainMenu(record);
	}

	/** Play, then the mode's item in the mode menu. */
	static void chooseMode(int item) {
		GameDriver.fire();
		chooseModeItem(item);
		GameDriver.waitForState(3);
	}

	static void chooseModeItem(final int item) {
		GameDriver.waitUntil("the mode menu", new GameDriver.Condition() {
			public boolean holds() {
				// Level 5 is the mode menu.
				return ((Integer) GameDriver.get("menuLevel")).intValue() == 5;
			}
		});
		// Items are counted by DOWN presses, so the menu must open on its first item.
		for (int n = 0; n < item; n++) {
			GameDriver.pressAction(Canvas.DOWN);
		}
		GameDriver.fire();
	}

	/**
	 * Waits for the next exercise to be played, then ends it: its last round comes with all
	 * answers right or none, as the exercise itself would count them.
	 */
	static void finishExercise(boolean right) {
		waitForExercise();
		playRound(right, true);
	}

	static void waitForExercise() {
		GameDriver.waitUntil("an exercise past its intro and countdown", new GameDriver.Condition() {
			public boolean holds() {
				// FIRE is pressed while the intro shows, so polling also moves past it.
				if (GameCore.state == 3 && GameDriver.ready() && Boolean.TRUE.equals(GameDriver.get("showingIntro"))) {
					GameDriver.fire();
				}
				return GameCore.state == 3 && GameDriver.ready() && GameDriver.get("exercise") != null && !Boolean.TRUE.equals(GameDriver.get("showingIntro"))
						&& !Boolean.TRUE.equals(GameDriver.get("countdown"));
			}
		});
	}

	/** Lets the running exercise end a round (the last one if last is set) with all answers right or none. */
	static void playRound(boolean right, boolean last) {
		// Holding the game's lock makes these changes land between updates, not during one.
		synchronized (GameCore.game) {
			PuzzleStage stage = (PuzzleStage) GameDriver.get("exercise");
			if (last) {
				// Moving to the last round makes this round's end also end the exercise.
				GameCore.roundIndex = GameCore.roundCount - 1;
			}
			stage.correctCount = right ? stage.stageCount : 0;
			// Phase 3 ends the round; the wait below holds until it leaves 3 or the exercise is
			// gone.
			stage.phase = 3;
		}
		GameDriver.waitUntil("the round to end", new GameDriver.Condition() {
			public boolean holds() {
				PuzzleStage stage = (PuzzleStage) GameDriver.get("exercise");
				return stage == null || stage.phase != 3;
			}
		});
	}

	/** Presses FIRE up to the dialog's question page, then answers it with a soft key. */
	static void answerDialog(boolean yes) {
		GameDriver.waitUntil("the dialog's question", new GameDriver.Condition() {
			public boolean holds() {
				int[] keys = (int[]) GameDriver.get("pageSoftKeys");
				// A positive entry for the current page means it takes soft-key answers.
				if (keys != null && keys[((Integer) GameDriver.get("dialogPage")).intValue()] > 0) {
					return true;
				}
				GameDriver.fire();
				return false;
			}
		});
		GameDriver.press(yes ? GameDriver.LEFT_SOFT : GameDriver.RIGHT_SOFT);
	}

	/** Presses FIRE through the results (score, graph, remarks) until they are left. */
	static void readResults() {
		GameDriver.waitUntil("the end of the results", new GameDriver.Condition() {
			public boolean holds() {
				// FIRE is pressed while results show or input is not ready.
				if (GameCore.state == 4 || !GameDriver.ready()) {
					GameDriver.fire();
					return false;
				}
				return true;
			}
		});
		GameDriver.waitUntil("the next state", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.ready();
			}
		});
	}
}
