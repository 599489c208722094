import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Exit in the main menu asks first: no returns to the menu, yes leads to the exit ad screen. */
public class ExitTest {
	@Test
	public void exitAsksFirstNoGoesBackAndYesShowsTheExitScreen() throws Exception {
		final Activator start = startInMainMenu();
		// The back key moves to Exit.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.fire();
		assertEquals(1, ((Number) GameDriver.get("subState")).intValue());
		assertArrayEquals(AdvBrainTrainer.wrapText(GameData.txtExitConfirm, GameCore.areaWidth, GameData.font), (String[]) menuItems());
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, ((Number) GameDriver.get("subState")).intValue());
		assertEquals(2, GameCore.state);
		assertSame(GameCore.game, GameDriver.current());
		GameDriver.fire();
		assertEquals(1, ((Number) GameDriver.get("subState")).intValue());
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitUntil("the exit screen", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.current() instanceof Activator;
			}
		});
		assertNotSame(start, GameDriver.current());
	}

	private static Object menuItems() throws Exception {
		java.lang.reflect.Field field = AdvBrainTrainer.class.getDeclaredField("menuItems");
		field.setAccessible(true);
		return field.get(null);
	}

	/** Writes a record of a player past the tutorial who played today, then boots to the main menu. */
	private static Activator startInMainMenu() throws Exception {
		Activator start = GameDriver.startWrapper();
		byte[] record = new byte[127];
		java.util.Arrays.fill(record, 0, 95, (byte) 101);
		java.util.Arrays.fill(record, 100, 107, (byte) 101);
		record[119] = 1;
		int day = (int) (System.currentTimeMillis() / 86400000L);
		for (int i = 0; i < 4; i++) {
			record[120 + i] = (byte) (day >> 24 - 8 * i);
		}
		RecordStore rs = RecordStore.openRecordStore("BrainTrainer", true);
		rs.addRecord(record, 0, 127);
		rs.closeRecordStore();
		start.commandAction(start.gotoGameCommand, start);
		GameDriver.waitUntil("the game", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.game != null;
			}
		});
		while (GameCore.state != 2) {
			GameDriver.fire();
		}
		GameDriver.waitUntil("the main menu", new GameDriver.Condition() {
			public boolean holds() {
				return ((Number) GameDriver.get("pendingInit")).intValue() == 0;
			}
		});
		return start;
	}
}
