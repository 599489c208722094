import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Type 1, the keypad sums: "a + b = ?" or a hidden operand, answered on the 3x3 keypad. */
public class Exercise1PuzzleTest {
	@Test
	public void aRightAndAWrongSumAreMarkedAndCounted() throws Exception {
		Puzzle e = (Puzzle) GameDriver.practise(0);
		assertEquals(20, GameCore.roundCount);
		int cell = rightCell(e);
		GameDriver.answer(e, cell);
		assertTrue("the right pick is marked", e.stageCleared && e.revealed[cell]);
		// No mistake counted after the right pick.
		GameDriver.nextRound(1, 0);
		assertEquals("type 1 keeps its difficulty", 0, e.percent);
		GameDriver.answer(e, GameDriver.wrongCell(e, rightCell(e)));
		assertTrue(!e.stageCleared);
		GameDriver.nextRound(2, 1);
		GameDriver.quit();
	}

	/** The hidden number worked out from the sum and its other two numbers. */
	private static int rightCell(Puzzle e) {
		int[] v = e.values;
		// With selectedIndex 2 the result is hidden, so it is v[0] + v[1] or v[0] * v[1].
		// Otherwise the hidden operand is the result minus, or divided by, the shown one: 3 + ? =
		// 8 gives 8 - 3 = 5.
		int hidden = e.selectedIndex == 2 ? (e.operators[0] == 0 ? v[0] + v[1] : v[0] * v[1])
				: e.operators[0] == 0 ? v[2] - v[1 - e.selectedIndex] : v[2] / v[1 - e.selectedIndex];
		return GameDriver.cellOf(e, hidden);
	}
}
