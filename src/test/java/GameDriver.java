import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts WRAPPER in MicroEmulator's headless runner, as the phone would, and drives it with keys. */
public final class GameDriver {
	/**
	 * Key codes the game reads as the left and right soft keys.
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static MIDlet midlet;

	private GameDriver() {
	}

	/** Starts WRAPPER and returns its start screen, once its ads are shown. */
	public static Activator startWrapper() {
		// The system class loader lets the tests share the game's statics. The in-memory record
		// stores start empty on each run. The device screen is 240 x 320.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "WRAPPER"});
		midlet = MIDletBridge.getCurrentMIDlet();
		waitUntil("the start screen with its Goto Game command", new Condition() {
			public boolean holds() {
				// One command present and no ticker means the ads are done and Goto Game can be
				// used.
				return current() instanceof Activator && ((Activator) current()).size() > 0 && ((Activator) current()).getTicker() == null;
			}
		});
		return (Activator) current();
	}

	/** Starts WRAPPER and leaves its start screen for the game. */
	public static GameCore startGame() {
		gotoGame(startWrapper());
		return GameCore.game;
	}

	/** Starts WRAPPER, stores the settings record while its ad screen is up, then leaves for the game. */
	public static Activator startWith(byte[] record) throws RecordStoreException {
		Activator start = startWrapper();
		storeRecord(record);
		gotoGame(start);
		return start;
	}

	/** startWith(record), then FIRE through the intro and the greeting to the main menu. */
	public static Activator startInMainMenu(byte[] record) throws RecordStoreException {
		Activator start = startWith(record);
		toMainMenu();
		return start;
	}

	/** Goto Game on the start screen, then waits for the game's canvas. */
	private static void gotoGame(Activator start) {
		start.commandAction(start.gotoGameCommand, start);
		waitUntil("the game's canvas", () -> GameCore.game != null && current() == GameCore.game);
	}

	/** Presses FIRE through the boot screens and the greeting until the main menu is up. */
	public static void toMainMenu() {
		// In the menu state, waits for level 0 to be set up. Elsewhere each FIRE moves on, and its
		// false return keeps the wait going.
		waitUntil("the main menu", () -> GameCore.state == 2 ? menu(0) : fire());
	}

	/** Today as the game counts days: days since 1970 (UTC). */
	public static int today() {
		// 86400000 ms per day. currentTimeMillis counts from 1970 UTC, so the day changes at UTC
		// midnight.
		return (int) (System.currentTimeMillis() / 86400000L);
	}

	/** A settings record of a player past the tutorial, with no scores, on day `day`, last played on `lastDay`. */
	public static byte[] record(int day, int lastDay) {
		// Bytes 0 to 94 and 100 to 106 hold 101, the empty-slot mark.
		byte[] record = new byte[127];
		Arrays.fill(record, 0, 95, (byte) 101);
		Arrays.fill(record, 100, 107, (byte) 101);
		for (int i = 0; i < 4; i++) {
			// Big-endian: shifts 24, 16, 8 and 0, so day 1 is stored as 0, 0, 0, 1.
			record[116 + i] = (byte) (day >> 24 - 8 * i);
			record[120 + i] = (byte) (lastDay >> 24 - 8 * i);
		}
		return record;
	}

	/** Stores the settings record as record 1 of "BrainTrainer", the one the game loads. */
	public static void storeRecord(byte[] record) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore("BrainTrainer", true);
		// In an empty store, addRecord creates record 1. Otherwise record 1 is overwritten.
		if (rs.getNumRecords() == 0) {
			rs.addRecord(record, 0, record.length);
		} else {
			rs.setRecord(1, record, 0, record.length);
		}
		rs.closeRecordStore();
	}

	/** The settings record the game saved (record 1 of "BrainTrainer"). */
	public static byte[] settingsRecord() throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore("BrainTrainer", false);
		try {
			// finally closes the store even when getRecord throws.
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Reads a private field of an object. */
	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Reads a field of GameCore (static, or of the running game) that the game keeps private. */
	public static Object get(String name) {
		try {
			java.lang.reflect.Field field = GameCore.class.getDeclaredField(name);
			field.setAccessible(true);
			// For a static field the instance argument is ignored, so this works with no game too.
			return field.get(GameCore.game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key, giving the game loop a few frames to see it; false, so a wait's condition can press again. */
	public static boolean press(int keyCode) {
		GameCore game = GameCore.game;
		game.keyPressed(keyCode);
		// 100 ms down and 60 ms up give the game loop frames to see the press and the release.
		sleep(100);
		game.keyReleased(keyCode);
		sleep(60);
		// Returning false lets "condition || press(...)" press again until the condition holds.
		return false;
	}

	public static boolean pressAction(int gameAction) {
		return press(GameCore.game.getKeyCode(gameAction));
	}

	/** Presses FIRE; false, as press. */
	public static boolean fire() {
		return pressAction(Canvas.FIRE);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/** Waits up to 10 s for the condition; fails with its description otherwise. */
	public static void waitUntil(String what, Condition condition) {
		// The condition is checked before the deadline, so an already-true condition returns at
		// once.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCore.state + ", error " + GameCore.errorMessage + ")");
			}
			sleep(20);
		}
	}

	/** Waits for the game to be in the given state. */
	public static void waitForState(final int state) {
		waitUntil("state " + state, new Condition() {
			public boolean holds() {
				return GameCore.state == state;
			}
		});
	}

	/** Whether the state's set-up has run, so that keys reach it. */
	public static boolean ready() {
		// pendingInit is 0 once the state's set-up has run. Keys sent earlier can be missed.
		return ((Byte) get("pendingInit")).byteValue() == 0;
	}

	/** Whether the menus show the given menu level, set up. */
	public static boolean menu(int level) {
		return GameCore.state == 2 && ((Integer) get("menuLevel")).intValue() == level && ready();
	}

	/** The menu item the game has selected (AdvBrainTrainer.selectedIndex). */
	public static int selected() {
		try {
			Field selection = AdvBrainTrainer.class.getDeclaredField("selectedIndex");
			selection.setAccessible(true);
			return selection.getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Moves down to the menu item and picks it (a key the game loop missed is pressed again). */
	public static void choose(int item, int level) {
		waitUntil("item " + item, () -> selected() == item || pressAction(Canvas.DOWN));
		// A negative level waits for state 3, the exercise, instead of a menu level.
		waitUntil("menu " + level, () -> (level < 0 ? GameCore.state == 3 : menu(level)) || fire());
	}

	/** Boots past the tutorial with every exercise unlocked (settings record) and picks practice item `item`. */
	public static PuzzleStage practise(int item) throws Exception {
		byte[] record = record(1, today());
		record[107] = 3;
		startInMainMenu(record);
		// Item 0 of the main menu opens level 5, its item 1 opens level 6, and the item there
		// starts the exercise.
		choose(0, 5);
		choose(1, 6);
		choose(item, -1);
		// FIRE until the countdown starts, skipping what comes before it.
		waitUntil("the countdown", () -> Boolean.TRUE.equals(get("countdown")) || fire());
		return (PuzzleStage) get("exercise");
	}

	/** The keypad cell of the exercise's choice that shows the value. */
	public static int cellOf(PuzzleStage e, int value) {
		Question q = e.stages[e.stageIndex];
		for (int c = 0; c < q.tokenCount; c++) {
			// Empty cells hold null and are skipped. With no match the test fails.
			if (q.tokens[c] != null && q.tokens[c].value == value) {
				return c;
			}
		}
		throw new AssertionError("no choice shows " + value);
	}

	/** The first cell with a choice other than the right one. */
	public static int wrongCell(PuzzleStage e, int right) {
		Question q = e.stages[e.stageIndex];
		int c = 0;
		// Skips the right cell and empty cells.
		while (c == right || q.tokens[c] == null) {
			c++;
		}
		return c;
	}

	/** Waits (FIRE skipping what the exercise lets skip) for the keypad to slide in, then presses the cells' digits. */
	public static void answer(PuzzleStage e, int... cells) {
		// 40 s, longer than waitUntil's 10 s, leaves room for the exercise's showing phase.
		long end = System.currentTimeMillis() + 40000;
		// The slide offset is kept in 1/256 pixel units. The keypad counts as in once its
		// whole-pixel offset reaches -areaWidth.
		while (e.phase != 1 || e.accumulator >> 8 > -GameCore.areaWidth) {
			assertTrue("the keypad in time", System.currentTimeMillis() < end);
			if (e.phase == 0) {
				fire();
			}
			sleep(50);
		}
		for (int c : cells) {
			// Cell c is key '1' + c (cell 0 is '1', cell 8 is '9'). The key is pressed again until
			// the cell is revealed.
			waitUntil("cell " + c + " picked", () -> e.revealed[c] || press('1' + c));
		}
		assertEquals("the answer ends the round's question", 2, e.phase);
	}

	/** Waits for the round to come up and checks the mistakes counted so far. */
	public static void nextRound(int round, int mistakes) {
		// Phase below 2 means the new round's question is not yet answered.
		waitUntil("round " + round, () -> GameCore.roundIndex == round && ((PuzzleStage) get("exercise")).phase < 2);
		assertEquals(mistakes, ((Integer) get("mistakes")).intValue());
	}

	/** Right soft key asks whether to quit, FIRE confirms: back to the menu, the exercise released. */
	public static void quit() {
		waitUntil("the quit question", () -> Boolean.TRUE.equals(get("quitAsked")) || press(RIGHT_SOFT));
		waitUntil("the menu", () -> GameCore.state == 2 || fire());
		// Quitting releases the exercise, leaving the field null.
		assertEquals(null, get("exercise"));
	}
}
