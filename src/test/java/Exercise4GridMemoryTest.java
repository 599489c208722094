import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Type 4, the grid memory: coloured pieces move under covers, the player picks where the asked colour ended. */
public class Exercise4GridMemoryTest {
	@Test
	public void aRightAndAWrongPickAreMarkedAndCounted() throws Exception {
		GridMemoryScreen e = (GridMemoryScreen) practise(3);
		assertEquals(10, GameCore.roundCount);
		int[] cells = rightCells(e);
		answer(e, cells);
		assertTrue("the right picks are marked", e.stageCleared && e.revealed[cells[0]]);
		nextRound(1, 0);
		assertEquals("difficulty 100 * round / 10", 10, e.percent);
		answer(e, wrongCell(e, rightCells(e)[0]));
		assertTrue(!e.stageCleared);
		nextRound(2, 1);
		quit();
	}

	/** The last slot of every piece with the colour of the asked one. */
	private static int[] rightCells(GridMemoryScreen e) throws Exception {
		CellGrid[] pieces = (CellGrid[]) field(e, "cells");
		int colour = pieces[(Integer) field(e, "selectedIndex")].score;
		int[] slots = new int[0];
		for (int i = 0; i < (Integer) field(e, "stepCount"); i++) {
			Point end = pieces[i].cells[pieces[i].errors - 1];
			if (pieces[i].score == colour) {
				slots = Arrays.copyOf(slots, slots.length + 1);
				slots[slots.length - 1] = end.x + 3 * end.y;
			}
		}
		return slots;
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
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
