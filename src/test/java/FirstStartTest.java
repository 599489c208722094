/*
 * Drives a first run under a Spanish locale, all on the running game's state. It waits for loading
 * to end, skips the logo and animation with FIRE, and accepts the language menu's preselected
 * entry. It then answers the sound question with no and pages through the trainer's first dialog
 * until the tutorial's exam starts. Last, it checks what the saved settings record holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** First run on a Spanish phone: intro, language menu, sound question, then the trainer's first dialog to its end. */
public class FirstStartTest {
	@Test
	public void firstRunGoesFromTheLogoThroughTheLanguageMenuToTheTrainersDialogAndOn() throws Exception {
		// Set before startGame so the language menu can preselect from it; FIRE below never moves
		// the selection, yet Spanish (1) is picked.
		System.setProperty("microedition.locale", "es-ES");
		GameDriver.startGame();
		GameDriver.waitUntil("the first state", new GameDriver.Condition() {
			public boolean holds() {
				return !Boolean.TRUE.equals(GameDriver.get("introPending"));
			}
		});
		assertEquals("the bar stepped while the arrows loaded", 1, get("progressDone"));
		// A key skips the logo (step 0) and the animation (step 1).
		GameDriver.waitUntil("the language menu", () -> get("introStep") >= 2 || GameDriver.fire());
		assertEquals(Boolean.TRUE, GameDriver.get("languageMenu"));
		GameDriver.fire();
		assertEquals("the locale preselected Spanish", 1, GameData.language);
		assertEquals("Jugar", GameData.txtMenuPlay);
		GameDriver.waitUntil("the sound question", new GameDriver.Condition() {
			public boolean holds() {
				return get("introStep") == 3;
			}
		});
		// The right soft key answers no, which the soundOn check below confirms.
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForState(11);
		assertFalse(GameData.soundOn);
		assertEquals(1, get("dialog"));
		waitFor("mouthOpen");
		waitFor("blinking");
		GameDriver.waitUntil("the second page", () -> get("dialogPage") != 0 || GameDriver.fire());
		SpeechBubble bubble = (SpeechBubble) GameDriver.get("bubble");
		assertTrue("the second page is being revealed", bubble.isTalking());
		// While the second page is still being revealed, FIRE completes it rather than turning the
		// page, so dialogPage stays 1.
		GameDriver.fire();
		assertTrue("a key shows it whole", bubble.isLastPage());
		assertEquals(1, get("dialogPage"));
		GameDriver.waitUntil("the dialog's end", () -> GameCore.state != 11 || GameDriver.fire());
		GameDriver.waitForState(3);
		assertEquals("the tutorial's exam", 0, get("mode"));
		assertTrue(GameCore.tutorialMode);
		// Byte 113 keeps the language (1, Spanish) and byte 114 the sound setting (0, off).
		byte[] saved = GameDriver.settingsRecord();
		assertEquals(1, saved[113]);
		assertEquals(0, saved[114]);
	}

	private static int get(String name) {
		return ((Number) GameDriver.get(name)).intValue();
	}

	private static void waitFor(final String flag) {
		GameDriver.waitUntil(flag, new GameDriver.Condition() {
			public boolean holds() {
				return Boolean.TRUE.equals(GameDriver.get(flag));
			}
		});
	}
}
