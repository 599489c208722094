import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts WRAPPER in MicroEmulator's headless runner, as the phone would, and drives it with keys. */
public final class GameDriver {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;

	public static MIDlet midlet;

	private GameDriver() {
	}

	/** Starts WRAPPER and returns its start screen, once its ads are shown. */
	public static Activator startWrapper() {
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "WRAPPER"});
		midlet = MIDletBridge.getCurrentMIDlet();
		waitUntil("the start screen with its Goto Game command", new Condition() {
			public boolean holds() {
				return current() instanceof Activator && ((Activator) current()).size() > 0 && ((Activator) current()).getTicker() == null;
			}
		});
		return (Activator) current();
	}

	/** Starts WRAPPER and leaves its start screen for the game. */
	public static GameCore startGame() {
		Activator start = startWrapper();
		start.commandAction(start.gotoGameCommand, start);
		waitUntil("the game's canvas", new Condition() {
			public boolean holds() {
				return GameCore.game != null && current() == GameCore.game;
			}
		});
		return GameCore.game;
	}

	/** Reads a field of GameCore (static, or of the running game) that the game keeps private. */
	public static Object get(String name) {
		try {
			java.lang.reflect.Field field = GameCore.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(GameCore.game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key, giving the game loop a few frames to see it. */
	public static void press(int keyCode) {
		GameCore game = GameCore.game;
		game.keyPressed(keyCode);
		sleep(100);
		game.keyReleased(keyCode);
		sleep(60);
	}

	public static void pressAction(int gameAction) {
		press(GameCore.game.getKeyCode(gameAction));
	}

	public static void fire() {
		pressAction(Canvas.FIRE);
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
}
