import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Type 2, the counting animation: walkers go in and out, the player tells how many are left. */
public class Exercise2TrainingScreenTest {
	@Test
	public void aRightAndAWrongCountAreMarkedAndCounted() throws Exception {
		TrainingScreen e = (TrainingScreen) GameDriver.practise(2);
		assertEquals(10, GameCore.roundCount);
		// The choices run up to 15; a count that no choice shows (rare) cannot be picked, so such a
		// round is answered wrong. Right in the first round that can be, wrong in another.
		int rights = 0;
		int played = 0;
		while (rights == 0 || rights == played) {
			int cell = rightCell(e);
			boolean right = rights == 0 && cell >= 0;
			GameDriver.answer(e, right ? cell : GameDriver.wrongCell(e, cell));
			assertEquals(right, e.stageCleared);
			rights += right ? 1 : 0;
			played++;
			GameDriver.nextRound(played, played - rights);
		}
		assertEquals("difficulty 100 * round / 10", 10 * played, e.percent);
		GameDriver.quit();
	}

	/** Walkers in minus walkers out over the animation's parts (3 bits per side and direction). */
	private static int rightCell(TrainingScreen e) throws Exception {
		int[] masks = (int[]) GameDriver.field(e, "cellMasks");
		int count = 0;
		for (int i = 0; i < (Integer) GameDriver.field(e, "levelCount"); i++) {
			for (int side = 0; side < 4; side++) {
				count += (masks[i] >> 3 * side & 7) - (masks[i] >> 12 + 3 * side & 7);
			}
		}
		Question q = e.stages[e.stageIndex];
		for (int c = 0; c < q.tokenCount; c++) {
			if (q.tokens[c].value == count) {
				return c;
			}
		}
		return -1;
	}
}
