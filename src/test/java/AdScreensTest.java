import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ad screens around the game, from the stand-in's "/ads": st ad AdCache1, en ad AdCache2, mx ad AdCache3. */
public class AdScreensTest {
	@Test
	public void startAdsLeadToTheGameAndQuittingShowsTheEndAdsThenDestroysTheMidlet() throws Exception {
		final Activator start = GameDriver.startWrapper();
		waitForGotoGame(start);
		// "en" is not shown at start; ConcurrentAds 3 lets both others on.
		assertItems(start, new String[] {"Start ad", "Ad"});
		assertNull("no game before Goto Game", GameCore.game);
		start.commandAction(start.gotoGameCommand, start);
		GameDriver.waitUntil("the game's canvas", new GameDriver.Condition() {
			public boolean holds() {
				return GameCore.game != null && GameDriver.current() == GameCore.game;
			}
		});
		// runLoaders saved the queued ads with one play used each.
		assertEquals("1", readRecord("AdCache1", 4));
		assertEquals("2", readRecord("AdCache3", 4));
		// Two copies of the end ad: AdCache4 with no plays left, AdCache5 expired.
		copyEndAd(4, 4, "0");
		copyEndAd(5, 5, "1");

		// Taken before quitting, so the MIDlet can be looked up after it is destroyed.
		final MIDlet midlet = GameDriver.midlet;
		quitFromTheTutorial();
		GameDriver.waitUntil("the exit screen", new GameDriver.Condition() {
			public boolean holds() {
				// The exit screen is a new Activator and is told apart from the start screen by
				// identity.
				return GameDriver.current() instanceof Activator && GameDriver.current() != start;
			}
		});
		Activator exit = (Activator) GameDriver.current();
		waitForGotoGame(exit);
		// "st" is not shown at exit, nor the used-up and the expired copy.
		assertItems(exit, new String[] {"Exit ad", "Ad"});
		// Transaction ids counted from the end by the plays left: st 2->1 and mx 3->2 take the
		// first id, mx 2->1 at exit the second.
		assertEquals("i=s1 i=m1 i=m2", readRecord("AdCacheTOC", 5).replaceAll("@\\d+", ""));
		assertEquals("the end ad's play is used up in its store", "0", readRecord("AdCache2", 4));
		exit.commandAction(exit.gotoGameCommand, exit);
		// Checked with no wait, so the destroy must finish within commandAction.
		assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(midlet));
	}

	/** Waits until the screen is filled and holds Goto Game (given back after an impression fetch). */
	static void waitForGotoGame(final Activator screen) {
		GameDriver.waitUntil("Goto Game on " + screen.getTitle(), new GameDriver.Condition() {
			public boolean holds() {
				// The screen's items and Goto Game arrive separately, so both are awaited.
				return screen.size() > 0 && commands(screen).contains(screen.gotoGameCommand);
			}
		});
	}

	static Vector commands(Displayable d) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector) m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void assertItems(Form form, String[] texts) {
		// Comparing the size first makes extra items fail and keeps get(n) in range.
		assertEquals(texts.length, form.size());
		for (int n = 0; n < texts.length; n++) {
			assertEquals(texts[n], ((StringItem) form.get(n)).getText());
		}
	}

	private static String readRecord(String store, int record) throws RecordStoreException {
		// With false the store must already exist, or opening throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new String(rs.getRecord(record));
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Copies the end ad's store to AdCache<n> with one record replaced, and lists it in the TOC. */
	private static void copyEndAd(int n, int record, String value) throws RecordStoreException {
		RecordStore from = RecordStore.openRecordStore("AdCache2", false);
		RecordStore to = RecordStore.openRecordStore("AdCache" + n, true);
		// Takes the end ad's store to hold records 1 to 7.
		for (int r = 1; r <= 7; r++) {
			AdCache.writeRecord(to, r, r == record ? value.getBytes() : from.getRecord(r));
		}
		from.closeRecordStore();
		to.closeRecordStore();
		RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
		// TOC record 4 lists store numbers one byte each; appending n lists the copy, so n must
		// fit in a byte.
		byte[] ids = toc.getRecord(4);
		byte[] more = new byte[ids.length + 1];
		System.arraycopy(ids, 0, more, 0, ids.length);
		more[ids.length] = (byte) n;
		AdCache.writeRecord(toc, 4, more);
		toc.closeRecordStore();
	}

	/** First run: through the tutorial's dialogs into its exercise, whose confirmed quit prompt quits the MIDlet. */
	private static void quitFromTheTutorial() {
		GameDriver.waitUntil("the language menu", new GameDriver.Condition() {
			public boolean holds() {
				return Boolean.TRUE.equals(GameDriver.get("languageMenu"));
			}
		});
		// Presses FIRE on each check until the tutorial's state 3 is reached.
		GameDriver.waitUntil("the tutorial", () -> GameCore.state == 3 || GameDriver.fire());
		ExamModeTest.waitForExercise();
		// The right soft key asks to quit and the left one confirms.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		assertSame(Boolean.TRUE, GameDriver.get("quitAsked"));
		GameDriver.press(GameDriver.LEFT_SOFT);
	}
}
