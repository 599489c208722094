import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Type 3, the pattern comparison: which of the four rows of shapes copies the samples. */
public class Exercise3PuzzleScreen2Test {
	@Test
	public void aRightAndAWrongPatternAreMarkedAndCounted() throws Exception {
		PuzzleScreen2 e = (PuzzleScreen2) GameDriver.practise(1);
		assertEquals(15, GameCore.roundCount);
		int cell = rightCell(e);
		GameDriver.answer(e, cell);
		assertTrue("the right pick is marked", e.stageCleared && e.revealed[cell]);
		GameDriver.nextRound(1, 0);
		// 150 * 1 / 15 = 10 in round 1.
		assertEquals("difficulty 150 * round / 15", 10, e.percent);
		GameDriver.answer(e, GameDriver.wrongCell(e, rightCell(e)));
		assertTrue(!e.stageCleared);
		GameDriver.nextRound(2, 1);
		GameDriver.quit();
	}

	/** The keypad corner (1, 3, 7, 9) of the row whose shapes, sizes and colours match the samples. */
	private static int rightCell(PuzzleScreen2 e) throws Exception {
		Token[] grid = (Token[]) GameDriver.field(e, "grid");
		Token[] samples = (Token[]) GameDriver.field(e, "samples");
		for (int row = 0; row < 4; row++) {
			boolean same = true;
			for (int k = 0; k < 3; k++) {
				Token a = grid[3 * row + k];
				Token b = samples[k];
				// All three shapes of the row must match a sample in value, size and every colour
				// channel.
				same &= a.value == b.value && a.size == b.size && a.red == b.red && a.green == b.green && a.blue == b.blue;
			}
			if (same) {
				// Rows 0 to 3 sit on cells 0, 2, 6 and 8, which answer presses as keys '1', '3',
				// '7' and '9'.
				return new int[] {0, 2, 6, 8}[row];
			}
		}
		throw new AssertionError("no row copies the samples");
	}
}
