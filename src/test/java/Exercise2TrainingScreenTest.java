import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Type 2, the counting animation: walkers go in and out, the player tells how many are left. */
public class Exercise2TrainingScreenTest {
	@Test
	public void aRightAndAWrongCountAreMarkedAndCounted() throws Exception {
		TrainingScreen e = (TrainingScreen) practise(2);
		assertEquals(10, GameCore.roundCount);
		// The choices run up to 15; a count above that (rare) cannot be picked, so such a round is
		// the wrong one and the other the right one.
		boolean first = rightCell(e) >= 0;
		play(e, first);
		nextRound(1, first ? 0 : 1);
		assertEquals("difficulty 100 * round / 10", 10, e.percent);
		play(e, !first);
		nextRound(2, 1);
		quit();
	}

	private static void play(TrainingScreen e, boolean right) throws Exception {
		int cell = rightCell(e);
		answer(e, right ? cell : wrongCell(e, cell));
		assertEquals(right, e.stageCleared);
	}

	/** Walkers in minus walkers out over the animation's parts (3 bits per side and direction). */
	private static int rightCell(TrainingScreen e) throws Exception {
		int[] masks = (int[]) field(e, "cellMasks");
		int count = 0;
		for (int i = 0; i < (Integer) field(e, "levelCount"); i++) {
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
