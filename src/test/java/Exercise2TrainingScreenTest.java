import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Type 2, the counting animation: walkers go in and out, the player tells how many are left. */
public class Exercise2TrainingScreenTest {
	@Test
	public void aRightAndAWrongCountAreMarkedAndCounted() throws Exception {
		TrainingScreen e = (TrainingScreen) GameDriver.practise(2);
		assertEquals(10, GameCore.roundCount);
		// Right in the first round, wrong in the second (both at level 0, where the count is asked).
		GameDriver.answer(e, rightCell(e));
		assertTrue(e.stageCleared);
		GameDriver.nextRound(1, 0);
		GameDriver.answer(e, GameDriver.wrongCell(e, rightCell(e)));
		assertTrue(!e.stageCleared);
		GameDriver.nextRound(2, 1);
		// 100 * 2 / 10 = 20 in round 2.
		assertEquals("difficulty 100 * round / 10", 20, e.percent);
		GameDriver.quit();
		// Many more stages of each level: the right count is offered (hard rounds offer three), and
		// each half of a part lasts as long as the walkers drawn for it (modes 1 and 3 play both
		// halves together).
		TrainingScreen t = new TrainingScreen();
		for (int n = 0; n < 3000; n++) {
			t.prepareQuestion(n % 3, 1);
			Question q = t.stages[0];
			// sequence[0] is the position of the right count among the choices; below tokenCount
			// means it is shown.
			assertTrue("the count " + GameDriver.field(t, "m_usedSlots") + " is offered", q.sequence[0] < q.tokenCount);
			int[] masks = (int[]) GameDriver.field(t, "cellMasks");
			int[] modes = (int[]) GameDriver.field(t, "modes");
			int[] times = (int[]) GameDriver.field(t, "halfTimes");
			for (int i = 0; i < (Integer) GameDriver.field(t, "levelCount"); i++) {
				long[] walk = new long[2];
				for (int half = 0; half < 2; half++) {
					for (int cell = 0; cell < 4; cell++) {
						// Bits 0 to 11 hold the first half and bits 12 to 23 the second, 3 bits
						// per cell, so a cell's count is 0 to 7.
						int count = masks[i] >> 12 * half + 3 * cell & 7;
						if (count > 0) {
							// A group of count walkers plays animation group + count - 1, and the
							// half lasts as long as its longest one.
							walk[half] = Math.max(walk[half], GameCore.getAnimationDuration(WALKERS[half][cell] + count - 1));
						}
					}
				}
				assertEquals("first half of part " + i, walk[0], times[2 * i]);
				// Odd modes play both halves together, so their second half ends with the longer
				// of the two.
				assertEquals("second half of part " + i, modes[i] % 2 == 1 ? Math.max(walk[0], walk[1]) : walk[1], times[2 * i + 1]);
			}
		}
		t.release();
	}

	/** The walker groups that drawOverlay shows on cells 0 to 3 in each half (group + count - 1). */
	private static final int[][] WALKERS = {{215, 220, 210, 205}, {220, 215, 205, 210}};

	/** Walkers in minus walkers out over the animation's parts (3 bits per side and direction). */
	private static int rightCell(TrainingScreen e) throws Exception {
		int[] masks = (int[]) GameDriver.field(e, "cellMasks");
		int count = 0;
		for (int i = 0; i < (Integer) GameDriver.field(e, "levelCount"); i++) {
			for (int side = 0; side < 4; side++) {
				// The first half counts walkers in and the second counts walkers out. Two in and
				// one out on a side leave 1.
				count += (masks[i] >> 3 * side & 7) - (masks[i] >> 12 + 3 * side & 7);
			}
		}
		return GameDriver.cellOf(e, count);
	}
}
