import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Type 0, the expressions: a missing number, sign or operator, true or false, or a number's style. */
public class Exercise0PuzzleScreenTest {
	@Test
	public void aRightAndAWrongAnswerAreMarkedAndCountedAndTheHintShows() throws Exception {
		PuzzleScreen e = (PuzzleScreen) GameDriver.practise(4);
		assertEquals(20, GameCore.roundCount);
		int cell = rightCell(e);
		GameDriver.answer(e, cell);
		assertTrue("the right pick is marked", e.stageCleared && e.revealed[cell]);
		GameDriver.nextRound(1, 0);
		// Twenty rounds at 5 each reach 100 percent in the last round.
		assertEquals("each round is 5 harder", 5, e.percent);
		// the hint comes and goes on the left soft key
		GameDriver.waitUntil("the hint", () -> Boolean.TRUE.equals(GameDriver.get("hintShown")) || GameDriver.press(GameDriver.LEFT_SOFT));
		GameDriver.waitUntil("no hint", () -> Boolean.FALSE.equals(GameDriver.get("hintShown")) || GameDriver.press(GameDriver.LEFT_SOFT));
		GameDriver.answer(e, GameDriver.wrongCell(e, rightCell(e)));
		assertTrue(!e.stageCleared);
		GameDriver.nextRound(2, 1);
		assertEquals(10, e.percent);
		GameDriver.quit();
		// Operator questions built as the game builds them: multiply and divide never both fit.
		PuzzleScreen p = new PuzzleScreen();
		for (int n = 0; n < 500; n++) {
			p.prepareQuestion(2, 1);
			int i = p.selectedIndex;
			int shown = p.operators[i];
			// Operators 2 and 3 are multiply and divide in side; each is tried in place and the
			// shown one restored.
			p.operators[i] = 2;
			boolean times = side(p, 0, p.comparisonIndex) == side(p, p.comparisonIndex + 1, p.operandCount - 1);
			p.operators[i] = 3;
			boolean divided = side(p, 0, p.comparisonIndex) == side(p, p.comparisonIndex + 1, p.operandCount - 1);
			p.operators[i] = shown;
			assertTrue("not both * and / fit " + java.util.Arrays.toString(p.values), !(times && divided));
		}
		p.release();
	}

	/** Works the expression out from its numbers and operators, per question type. */
	private static int rightCell(PuzzleScreen e) throws Exception {
		int left = side(e, 0, e.comparisonIndex);
		int right = side(e, e.comparisonIndex + 1, e.operandCount - 1);
		// 0 for equal sides, 1 when the left is bigger, 2 when the right is.
		int sign = left == right ? 0 : left > right ? 1 : 2;
		int i = e.selectedIndex;
		switch (e.stages[e.stageIndex].type) {
			case 0:
				return GameDriver.cellOf(e, e.values[i]);
			case 1:
				return GameDriver.cellOf(e, sign);
			case 2:
				// Operator cells follow the three sign cells, hence the offset 3.
				return GameDriver.cellOf(e, 3 + e.operators[i]);
			case 3:
				// Cell 7 when the shown relation holds, 8 when it does not.
				return GameDriver.cellOf(e, sign == e.comparisonMode ? 7 : 8);
			default:
				Field digits = PuzzleScreen.class.getDeclaredField("digitValues");
				digits.setAccessible(true);
				return GameDriver.cellOf(e, ((int[]) digits.get(e))[e.symbolIndexes[i]]);
		}
	}

	/** The value of values[from] operators[from] values[to] (a single number when from == to). */
	private static int side(PuzzleScreen e, int from, int to) {
		int a = e.values[from];
		int b = e.values[to];
		// Only values[from] and values[to] are used, with the operator at from. Values 6 and 3
		// with operator 3 give 2; a division with a remainder gives -999, and a zero divisor
		// throws ArithmeticException.
		return from == to ? a : e.operators[from] == 0 ? a + b : e.operators[from] == 1 ? a - b : e.operators[from] == 2 ? a * b : a % b == 0 ? a / b : -999;
	}
}
