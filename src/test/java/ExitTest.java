import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Exit in the main menu asks first: no returns to the menu, yes leads to the exit ad screen. */
public class ExitTest {
	@Test
	public void exitAsksFirstNoGoesBackAndYesShowsTheExitScreen() throws Exception {
		// A player past the tutorial who played today.
		final Activator start = GameDriver.startInMainMenu(GameDriver.record(1, GameDriver.today()));
		// The back key moves to Exit.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		// FIRE on Exit opens the confirmation (subState 1).
		GameDriver.fire();
		assertEquals(1, ((Number) GameDriver.get("subState")).intValue());
		// The prompt is the confirm text wrapped to the drawing area's width.
		assertArrayEquals(AdvBrainTrainer.wrapText(GameData.txtExitConfirm, GameCore.areaWidth, GameData.font), (String[]) menuItems());
		// The right soft key answers no. The game stays in the menu (state 2) and its canvas stays
		// current.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertEquals(0, ((Number) GameDriver.get("subState")).intValue());
		assertEquals(2, GameCore.state);
		assertSame(GameCore.game, GameDriver.current());
		GameDriver.fire();
		assertEquals(1, ((Number) GameDriver.get("subState")).intValue());
		// The left soft key answers yes.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitUntil("the exit screen", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.current() instanceof Activator;
			}
		});
		// The exit screen is a new Activator, not the start screen.
		assertNotSame(start, GameDriver.current());
	}

	private static Object menuItems() throws Exception {
		java.lang.reflect.Field field = AdvBrainTrainer.class.getDeclaredField("menuItems");
		field.setAccessible(true);
		return field.get(null);
	}
}
