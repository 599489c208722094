import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Type 4, the grid memory: coloured pieces move under covers, the player picks where the asked colour ended. */
public class Exercise4GridMemoryTest {
	@Test
	public void aRightAndAWrongPickAreMarkedAndCounted() throws Exception {
		GridMemoryScreen e = (GridMemoryScreen) GameDriver.practise(3);
		assertEquals(10, GameCore.roundCount);
		int[] cells = rightCells(e);
		// Pieces sharing the asked colour all count, so every one of their slots is picked.
		GameDriver.answer(e, cells);
		assertTrue("the right picks are marked", e.stageCleared && e.revealed[cells[0]]);
		GameDriver.nextRound(1, 0);
		assertEquals("difficulty 100 * round / 10", 10, e.percent);
		// The wrong pick only avoids the first right slot.
		GameDriver.answer(e, GameDriver.wrongCell(e, rightCells(e)[0]));
		assertTrue(!e.stageCleared);
		GameDriver.nextRound(2, 1);
		GameDriver.quit();
	}

	/** The last slot of every piece with the colour of the asked one. */
	private static int[] rightCells(GridMemoryScreen e) throws Exception {
		CellGrid[] pieces = (CellGrid[]) GameDriver.field(e, "cells");
		int colour = pieces[(Integer) GameDriver.field(e, "selectedIndex")].color;
		int[] slots = new int[0];
		for (int i = 0; i < (Integer) GameDriver.field(e, "pieceCount"); i++) {
			// The last of a piece's positions is where it ended under the covers.
			Point end = pieces[i].cells[pieces[i].positionCount - 1];
			if (pieces[i].color == colour) {
				slots = Arrays.copyOf(slots, slots.length + 1);
				// Slot on the 3-wide grid: x + 3 * y, so (2, 1) is slot 5.
				slots[slots.length - 1] = end.x + 3 * end.y;
			}
		}
		return slots;
	}
}
