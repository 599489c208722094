import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Type 0, the expressions: a missing number, sign or operator, true or false, or a number's style. */
public class Exercise0PuzzleScreenTest {
	@Test
	public void aRightAndAWrongAnswerAreMarkedAndCountedAndTheHintShows() throws Exception {
		PuzzleScreen e = (PuzzleScreen) practise(4);
		assertEquals(20, GameCore.roundCount);
		int cell = rightCell(e);
		answer(e, cell);
		assertTrue("the right pick is marked", e.stageCleared && e.revealed[cell]);
		nextRound(1, 0);
		assertEquals("each round is 5 harder", 5, e.percent);
		// the hint comes and goes on the left soft key
		GameDriver.waitUntil("the hint", () -> Boolean.TRUE.equals(GameDriver.get("hintShown")) || press(GameDriver.LEFT_SOFT));
		GameDriver.waitUntil("no hint", () -> Boolean.FALSE.equals(GameDriver.get("hintShown")) || press(GameDriver.LEFT_SOFT));
		answer(e, wrongCell(e, rightCell(e)));
		assertTrue(!e.stageCleared);
		nextRound(2, 1);
		assertEquals(10, e.percent);
		quit();
	}

	/** Works the expression out from its numbers and operators, per question type. */
	private static int rightCell(PuzzleScreen e) throws Exception {
		int left = side(e, 0, e.comparisonIndex);
		int right = side(e, e.comparisonIndex + 1, e.operandCount - 1);
		int sign = left == right ? 0 : left > right ? 1 : 2;
		int i = e.selectedIndex;
		switch (e.stages[e.stageIndex].type) {
			case 0:
				return cellOf(e, e.values[i]);
			case 1:
				return cellOf(e, sign);
			case 2:
				return cellOf(e, 3 + e.operators[i]);
			case 3:
				return cellOf(e, sign == e.comparisonMode ? 7 : 8);
			default:
				Field digits = PuzzleScreen.class.getDeclaredField("digitValues");
				digits.setAccessible(true);
				return cellOf(e, ((int[]) digits.get(e))[e.symbolIndexes[i]]);
		}
	}

	/** The value of values[from] operators[from] values[to] (a single number when from == to). */
	private static int side(PuzzleScreen e, int from, int to) {
		int a = e.values[from];
		int b = e.values[to];
		return from == to ? a : e.operators[from] == 0 ? a + b : e.operators[from] == 1 ? a - b : e.operators[from] == 2 ? a * b : a % b == 0 ? a / b : -999;
	}

	private static int cellOf(PuzzleStage e, int value) {
		Question q = e.stages[e.stageIndex];
		for (int c = 0; c < q.tokenCount; c++) {
			if (q.tokens[c] != null && q.tokens[c].value == value) {
				return c;
			}
		}
		throw new AssertionError("no choice shows " + value);
	}

	private static int wrongCell(PuzzleStage e, int right) {
		Question q = e.stages[e.stageIndex];
		int c = 0;
		while (c == right || q.tokens[c] == null) {
			c++;
		}
		return c;
	}

	/** Boots past the tutorial with every exercise unlocked (settings record, GAPS §6) and picks practice item `item`. */
	private static PuzzleStage practise(int item) throws Exception {
		Activator start = GameDriver.startWrapper();
		byte[] s = new byte[127];
		Arrays.fill(s, 0, 95, (byte) 101);
		Arrays.fill(s, 100, 107, (byte) 101);
		s[107] = 3;
		s[119] = 1;
		int today = (int) (System.currentTimeMillis() / 86400000L);
		for (int i = 0; i < 4; i++) {
			s[120 + i] = (byte) (today >> 24 - 8 * i);
		}
		RecordStore rs = RecordStore.openRecordStore("BrainTrainer", true);
		rs.addRecord(s, 0, s.length);
		rs.closeRecordStore();
		selection = AdvBrainTrainer.class.getDeclaredField("selectedIndex");
		selection.setAccessible(true);
		start.commandAction(start.gotoGameCommand, start);
		GameDriver.waitUntil("the main menu", () -> GameCore.game != null && GameDriver.current() == GameCore.game && (GameCore.state == 2 ? menu(0) : fire()));
		choose(0, 5);
		choose(1, 6);
		choose(item, -1);
		GameDriver.waitUntil("the countdown", () -> Boolean.TRUE.equals(GameDriver.get("countdown")) || fire());
		return (PuzzleStage) GameDriver.get("exercise");
	}

	private static Field selection;

	/** Moves down to the menu item and picks it (a key the game loop missed is pressed again). */
	private static void choose(int item, int level) {
		GameDriver.waitUntil("item " + item, () -> selected() == item || press(GameCore.game.getKeyCode(Canvas.DOWN)));
		GameDriver.waitUntil("menu " + level, () -> (level < 0 ? GameCore.state == 3 : menu(level)) || fire());
	}

	private static int selected() {
		try {
			return selection.getInt(null);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean menu(int level) {
		return GameCore.state == 2 && ((Integer) GameDriver.get("menuLevel")).intValue() == level && ((Byte) GameDriver.get("pendingInit")).byteValue() == 0;
	}

	private static boolean fire() {
		GameDriver.fire();
		return false;
	}

	private static boolean press(int key) {
		GameDriver.press(key);
		return false;
	}

	/** Waits (FIRE skipping what the exercise lets skip) for the keypad to slide in, then presses the cells' digits. */
	private static void answer(PuzzleStage e, int... cells) {
		long end = System.currentTimeMillis() + 40000;
		while (e.phase != 1 || e.accumulator >> 8 > -GameCore.areaWidth) {
			assertTrue("the keypad in time", System.currentTimeMillis() < end);
			if (e.phase == 0) {
				GameDriver.fire();
			}
			GameDriver.sleep(50);
		}
		for (int c : cells) {
			GameDriver.waitUntil("cell " + c + " picked", () -> e.revealed[c] || press('1' + c));
		}
		assertEquals("the answer ends the round's question", 2, e.phase);
	}

	private static void nextRound(int round, int mistakes) {
		GameDriver.waitUntil("round " + round, () -> GameCore.roundIndex == round && ((PuzzleStage) GameDriver.get("exercise")).phase < 2);
		assertEquals(mistakes, ((Integer) GameDriver.get("mistakes")).intValue());
	}

	/** Right soft key asks whether to quit, FIRE confirms: back to the menu, the exercise released. */
	private static void quit() {
		GameDriver.waitUntil("the quit question", () -> Boolean.TRUE.equals(GameDriver.get("quitAsked")) || press(GameDriver.RIGHT_SOFT));
		GameDriver.waitUntil("the menu", () -> GameCore.state == 2 || fire());
		assertEquals(null, GameDriver.get("exercise"));
	}
}
