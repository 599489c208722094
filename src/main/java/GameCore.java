/*
 * Runs the whole game on one canvas. run() measures each frame's delta in 1/1024 s, calls
 * updateState, then repaints, where paint hands off to paintState for the current state: 1 intro,
 * 2 menus, 3 exercise play, 4 results, 5 about text, 11 trainer dialogs. A state changes in two
 * steps. When an update returns a nonzero next state, the old state's images, fonts and soft keys
 * are released, state is switched and pendingInit is set; on the next frame updateState runs the
 * init branch for the new state instead of updating it. Score histories live in fixed byte arrays
 * where 101 marks an empty slot, and soft key layouts are kept on a small stack shared by every
 * state.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** The platform-specific core responsible for controlling the whole game. */
public final class GameCore extends GameCanvas implements Runnable, PlayerListener {
	/** The midlet pointer. */
	private static AdvBrainTrainer midlet;
	/** The single instance of the canvas. */
	public static GameCore game;
	/** The game loop thread; the loop ends when this is cleared. */
	private Thread thread;

	/** The screen width in pixels. */
	public static int screenWidth;
	/** The screen height in pixels. */
	public static int screenHeight;
	/** Horizontal shift of TrainingScreen's paths, in tenths of a pixel; never set, so 0. */
	public static int horizontalOffset;
	/**
	 * These describe the play area centred on the screen; setArea derives them together from the
	 * area size and the screen size, so change them only through it to keep centre, half sizes and
	 * progress bar consistent.
	 */
	private static int areaX;
	private static int areaY;
	public static int areaWidth;
	public static int areaHeight;
	public static int centerX;
	private static int centerY;
	private static int halfWidth;
	private static int halfHeight;

	/** Indicates that the game is paused. */
	private boolean paused;
	/** The old time frame, in milliseconds. */
	public static long lastFrameTime;
	/** The time between the last and the current frame, in 1/1024 seconds. */
	public static int frameDelta;
	/** Indicates that an exception occurred and the error message should be shown. */
	public static boolean errorShown;
	/** The error message to show. */
	public static String errorMessage;
	/**
	 * When true, sizeChanged, pause and resume ignore their events; the constructor clears it.
	 */
	private static boolean sizeFixed;

	/** The current screen state. */
	public static byte state = 1;
	/** Set when the current state has to be released and the next one initialized. */
	private byte pendingInit;
	/** Indicates that the first state still waits for its initialization. */
	private boolean introPending = true;

	/** Indicates whether the loading progress bar should be shown. */
	public static boolean showProgress;
	/** The current progress value. */
	private static int progressDone;
	/** The total progress value. */
	private static int progressTotal;
	/**
	 * Progress bar geometry computed in setArea: 8 px margins on each side, 18 px above the bottom
	 * edge, 3 px tall as painted and repainted by stepProgress.
	 */
	private static int progressX;
	private static int progressY;
	private static int progressWidth;

	/**
	 * Whether paint draws the soft key arrows outside exercise play; run recomputes both whenever
	 * the soft key layout changes.
	 */
	private static boolean showLeftArrow;
	private static boolean showRightArrow;

	/** Whether the current music restarts when it ends. */
	public static boolean musicLoop;
	/** The repeat mode in use. */
	private static boolean musicRepeat;
	/** The index of the music playing, or -1. */
	public static int currentMusic = -1;
	/** The audio player used to play music. */
	public static Player player;

	/** Indices into an animation frame. */
	private static int frameImageIndex = 0;
	/**
	 * A frame row is {image, duration, x, y}; x and y are optional and read as 0 when the row is
	 * shorter.
	 */
	private static int frameDurationIndex = 1;
	private static int frameXIndex = 2;
	private static int frameYIndex = 3;
	/** The summed duration of the visible frames of the last measured animation. */
	private static long activeDuration;
	/** The wrapped lines of each loaded text frame (ids from 239). */
	private static String[][] textFrameLines = new String[GameData.textFrames.length][];

	/** The keys currently held down, as bit mask. */
	private static int keysHeld;
	/** The keys pressed since the last frame, as bit mask. */
	private static int keysPressed;

	/**
	 * Step of the state 1 intro: 0 splash image, 1 intro animation, 2 language choice or
	 * pass-through, 3 sound question, 4 and later the wait before the opening dialog.
	 */
	private int introStep;
	/** The sub screen state. */
	private byte subState;

	/** The stack of soft key layouts. */
	private static byte[] softKeyStack = new byte[10];
	/**
	 * softKeyStackSize counts saved layouts in softKeyStack, softKeys is the layout in force, and
	 * shownSoftKeys is the layout run last turned into arrow flags; a mismatch makes run recompute
	 * the arrows.
	 */
	private static int softKeyStackSize;
	private static byte softKeys;
	private static byte shownSoftKeys;

	private static Font font = GameData.font;

	/** The play mode: 0 exam, 1 practice, 2 challenge. */
	private static int mode;
	/**
	 * exercise is the running PuzzleStage built by createExercise from exerciseType 0 to 4;
	 * exerciseOrder maps a menu position to an exercise type.
	 */
	private static PuzzleStage exercise;
	private static int exerciseType;
	/**
	 * hintShown and quitAsked freeze the exercise and slide in the trainer screen with a speech
	 * bubble; hintTime only counts while one of them is set.
	 */
	private static boolean hintShown;
	private static long hintTime;
	private static boolean quitAsked;
	/**
	 * speaker indexes the face and text tables; the tables shown here have one row, so only
	 * speaker 0 has faces and texts.
	 */
	public static byte speaker;
	public static boolean tutorialMode;
	/**
	 * Number of exercises unlocked beyond the first two; menus and random exam picks use 2 +
	 * unlockedExercises entries of exerciseOrder.
	 */
	public static byte unlockedExercises;
	private static byte[] exerciseOrder;
	private static boolean keepBubblePosition;
	/**
	 * Whole days since the last play, set in the constructor; examDone is 1 once today's exam
	 * finished, and missedDay marks that a past exam was skipped.
	 */
	private static int daysElapsed;
	public static byte examDone;
	private static boolean missedDay;

	/**
	 * Mode and day panel shown before the countdown; introOffset is an 8.8 fixed point slide
	 * offset, and blinkOn toggles the key prompt every 500 units of blinkTimer.
	 */
	private static boolean showingIntro;
	private static boolean introClosing;
	private static int introOffset;
	private static boolean blinkOn;
	private static int blinkTimer;

	/**
	 * Countdown before play: countdownValue counts 0 to 3 every 500 units, while countdownFrame
	 * flips between the two halves of image 10 every 80 units.
	 */
	private static boolean countdown;
	private static int countdownFrame;
	private static int countdownFrameTimer;
	private static int countdownValue;
	private static int countdownTimer;
	private static BitmapFont countdownFont;

	/**
	 * Exam runs examExerciseCount exercises from examExercises and averages their scores through
	 * examScoreSum; the challenge does the same with its own fields and lives.
	 */
	private static int examExerciseCount;
	public static int examExerciseIndex;
	private static int[] examExercises;
	private static int challengeExerciseCount;
	private static int challengeExerciseIndex;
	private static int[] challengeExercises;
	private static int lives;
	private static int lifeBlinkTimer;
	public static boolean livesEnabled;
	public static byte challengeUnlocked;
	public static int examScoreSum;
	private static int challengeScoreSum;

	/**
	 * score is the result of the last exercise or the averaged exam or challenge result;
	 * displayedScore counts up to it in 8.8 fixed point on the result board.
	 */
	private static int score;
	private static int mistakes;
	private static int excludedTime;
	private static int lastScoreIndex;
	private static int displayedScore;
	private static int scoreSpeed;
	private static BitmapFont scoreFont;

	/**
	 * Slide offsets in 8.8 fixed point pixels; slideSpeed is in 1/256 px per second, since each
	 * step adds slideSpeed * frameDelta / 1024, so 256000 moves 1000 px per second.
	 */
	public static int slideX;
	public static int slideY;
	private static int slideSpeed;

	/**
	 * resultStep runs 0 score board, 1 graph, 2 back to the board, 3 done; stampTimer delays the
	 * second stamp once the score has counted up.
	 */
	private static int resultStep;
	private static int stampTimer;
	private static byte graphBarCount;
	private static int[] graphBarHeights;
	/**
	 * The mean score in percent; the graph draws it score * 79 / 100 pixels high.
	 */
	private static byte averageScore;
	/**
	 * Index of the last non-empty, nonzero bar; the day label under the graph is placed at it.
	 */
	private static int lastGraphBar;
	public static byte examImprovementStreak;
	public static byte practiceImprovementStreak;
	/**
	 * Full time of the last exercise, used for the too slow remark when it reaches 300000 units.
	 */
	private static int totalTime;

	private static SpeechBubble bubble;
	public static BitmapFont titleFont;
	private static BitmapFont counterFont;
	private static BitmapFont textFont;
	/**
	 * Image ids of the 21 exercise images, copied from AdvBrainTrainer.exerciseImageIds in the
	 * state 3 init.
	 */
	public static int[] exerciseImages;

	public static int dayCount = 0;
	/** The score histories; 101 marks an empty slot. */
	public static byte[] examScores;
	/**
	 * practiceScores holds 7 results per exercise type, daysSincePractice counts days per menu
	 * position and saturates at 127, and each best value is 101 until a first score is stored.
	 */
	public static byte[][] practiceScores;
	public static byte[] challengeScores;
	public static byte[] daysSincePractice;
	private static byte neglectedExercise;
	public static byte bestExamScore;
	public static byte[] bestPracticeScores;
	public static byte bestChallengeScore;

	/**
	 * roundIndex counts finished rounds of the current exercise out of roundCount; stateTime is a
	 * per-state timer in 1/1024 s that many states reset on entry.
	 */
	public static int roundCount;
	public static int roundIndex;
	private static int stateTime;
	/**
	 * Set by closing dialogs 200 and 302 with back, so the next menu init reselects the reset or
	 * exit item instead of the first one.
	 */
	private static boolean returnToOptions;
	private static boolean returnToMainMenu;

	/**
	 * Trainer face animation: faceTime advances in animateFace and the next and end times schedule
	 * mouth, blink and pose changes; faceSet names which image set loadFace loaded.
	 */
	private static int faceSet;
	private static int faceTime;
	private static boolean mouthOpen;
	private static boolean blinking;
	private static boolean specialPose;
	private static int mouthEndTime;
	private static int nextMouthTime;
	private static int blinkEndTime;
	private static int nextBlinkTime;
	private static int poseEndTime;
	private static int nextPoseTime;
	/**
	 * Per-face-set image counts, filled by loadFace but not read in this class.
	 */
	private static int[] faceImageCounts = new int[3];
	private static int[] faceImages;
	private static int[] faceDurations;
	private static boolean[] faceFlags;
	private static boolean talking;

	/**
	 * The dialog number picks the texts and outcomes in initDialog and closeDialog; page arrays
	 * hold speaker, face, text and soft key layout for each page.
	 */
	public static byte dialogFlag;
	private static int dialog;
	private static int dialogLength;
	private static int dialogPage;
	private static int[] pageSpeakers;
	private static int[] pageFaces;
	private static String[] pageTexts;
	private static int[] pageSoftKeys;
	private static int dialogNextState;
	private static int dialogCancelState;
	private static int savedSpeaker;
	/**
	 * dialogVariant picks between two text variants and dialogAnswer records 0 for accept and 1
	 * for back, both read by follow-up dialogs 10, 12 and 14.
	 */
	private static int dialogVariant;
	private static int dialogAnswer;
	private static String dialogExtraText;

	/**
	 * Percent chance of each of five question levels for exercise type 0, read by prepareRound and
	 * filled by createExercise.
	 */
	private static int[] levelChances = new int[5];
	private static boolean firstLanguageMenu = true;
	/**
	 * Top margin computed in the menu init and restored each time a confirmation text box closes,
	 * since showText sets the margin to 0.
	 */
	private static int textTopMargin;

	/**
	 * One image id per menu row, 53 for the selected row and 54 for the others; allocated once by
	 * createMenus and reused on later calls.
	 */
	private static short[] mainMenuSelectedImages = null;
	private static short[] optionsSelectedImages = null;
	private static short[] modeSelectedImages = null;
	private static short[] exerciseMenuSelectedImages = null;
	private static short[] mainMenuImages = null;
	private static short[] optionsImages = null;
	private static short[] modeImages = null;
	private static short[] exerciseMenuImages = null;

	/**
	 * startTime is the launch time in ms; today and lastPlayedDay are whole days since the epoch.
	 */
	public static long startTime;
	public static int today;
	public static int lastPlayedDay;

	/**
	 * languageMenu is true while the intro shows the language list; the String arrays are menu
	 * texts rebuilt by createMenus.
	 */
	private boolean languageMenu = false;
	private String[] mainMenuItems;
	private String[] optionsItems;
	private String[] soundItems;
	private String[] languageItems;
	private String[] modeItems;
	private String[] exerciseItems;
	private static int menuLevel = 0;
	private static boolean inExercise = false;
	private String[] aboutLines;
	/**
	 * Scratch page tables that initDialog fills per dialog before copying them into the page
	 * arrays.
	 */
	private int[] newSpeakers;
	private int[] newFaces;
	private String[] newTexts;
	private int[] newSoftKeys;

	private static void updateChineseFlag() {
		// Sets tightWrap when the current locale code starts with "zh"; the code must have at
		// least two characters.
		char[] code;
		AdvBrainTrainer.tightWrap = (code = GameData.localeCodes[GameData.language].toCharArray())[0] == 'z' && code[1] == 'h';
	}

	/** Selects the language matching the device locale; returns whether one was found. */
	public static boolean detectLocale() {
		// Compares each locale code as a prefix of the device locale, so code "en" matches
		// "en-US"; the first matching code wins and languages not matched keep the current value.
		boolean found = false;
		String locale;
		if ((locale = System.getProperty("microedition.locale")) != null) {
			char[] chars = locale.toCharArray();
			for (int i = 0; i < GameData.localeCodes.length; i++) {
				char[] code = GameData.localeCodes[i].toCharArray();
				if (chars.length >= code.length) {
					int j;
					// The loop stops at the first differing character; j reaching the code length
					// means the whole code matched.
					for (j = 0; j < code.length && chars[j] == code[j]; j++) {}
					if (j >= code.length) {
						found = true;
						GameData.language = (byte) i;
						updateChineseFlag();
						break;
					}
				}
			}
		}
		return found;
	}

	public final void playerUpdate(Player player, String event, Object data) {
		// The player argument is the one that sent the event; the field is only checked for null
		// so nothing runs after music was stopped and cleared.
		try {
			if (GameCore.player != null && event.equals(PlayerListener.END_OF_MEDIA)) {
				// A looping track is restarted on end of media; otherwise currentMusic becomes -1
				// so resuming from pause does not restart it.
				if (musicLoop) {
					player.start();
					return;
				}
				currentMusic = -1;
				player.stop();
				player.deallocate();
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Draws an image (id below 99), an animation (below 201), an animation group (below 239) or a text frame.
	 * Returns the position inside the animation, or -1 when a non looping animation has ended.
	 */
	public static long drawAnimation(Graphics graphics, long time, int id, int x, int y, long elapsed, boolean loop) {
		// Plain images ignore elapsed and return it unchanged.
		if (id < 99) {
			AdvBrainTrainer.drawImage(graphics, id, x, y);
		} else if (id < 201) {
			short[][] frames;
			long result;
			// An animation with no frames draws nothing and reports 0 when looping, -1 otherwise.
			if ((frames = GameData.animations[id - 99]).length == 0) {
				result = loop ? 0L : -1L;
			} else {
				long duration = getAnimationDuration(id);
				// A non looping animation stops at its full length; a looping one wraps by taking
				// the remainder.
				if (elapsed >= duration && !loop) {
					result = -1L;
				} else {
					long position = elapsed % duration;
					int frameEnd = 0;
					short[] frame = null;
					short frameDuration = 0;
					int index = 0;
					// Walks frames until the accumulated end passes position; for durations 100
					// and 200 and position 250 it stops after the second frame with frameEnd 300,
					// so index-- points at frame 1 and frameStart is 100.
					for (; index < frames.length && position >= frameEnd; frameEnd += frameDuration, index++) {
						frameDuration = (frame = frames[index])[frameDurationIndex];
					}
					index--;
					long frameStart = frameEnd - frameDuration;
					short startX = 0;
					short startY = 0;
					// The start point of the move comes from the previous frame; the first frame
					// starts at 0,0.
					if (index > 0) {
						short[] previous;
						if ((previous = frames[index - 1]).length > frameXIndex) {
							startX = previous[frameXIndex];
						}
						if (previous.length > frameYIndex) {
							startY = previous[frameYIndex];
						}
					}
					short image = frame[frameImageIndex];
					short endX = 0;
					short endY = 0;
					if (frame.length > frameXIndex) {
						endX = frame[frameXIndex];
					}
					if (frame.length > frameYIndex) {
						endY = frame[frameYIndex];
					}
					// Offset into the frame, 150 in the trace above, so the frame is drawn 150/200
					// of the way from the previous point to its own.
					int offset = (int) (position - frameStart);
					// the frame position moves linearly from the previous frame's position
					drawAnimation(graphics, time, image, x + (startX + (endX - startX) * offset / frameDuration),
							y + (startY + (endY - startY) * offset / frameDuration), offset, true);
					result = position;
				}
			}
			// Animations and groups return their wrapped position, so callers can pass it back as
			// elapsed.
			elapsed = result;
		} else if (id < 239) {
			long duration = getAnimationDuration(id);
			int group = id - 201;
			long result;
			// A group uses the length of its longest member, and each member gets the same
			// position with looping off so shorter members stop after their own length.
			if (elapsed > duration && !loop) {
				result = -1L;
			} else {
				// A group whose members all have zero length stays at position 0 instead of
				// dividing by zero.
				long position = duration == 0L ? 0L : elapsed % duration;
				for (int i = 0; i < GameData.animationGroups[group].length; i++) {
					drawAnimation(graphics, time, GameData.animationGroups[group][i], x, y, position, false);
				}
				result = position;
			}
			elapsed = result;
		} else {
			// Text frame rows are {text index, width, height, colour, ?, x offset, y offset}; the
			// offsets are optional and move the box up and left.
			int frame = id - 239;
			int color = GameData.textFrames[frame][3];
			int width = GameData.textFrames[frame][1];
			int height = GameData.textFrames[frame][2];
			if (GameData.textFrames[frame].length >= 6) {
				x -= GameData.textFrames[frame][5];
			}
			if (GameData.textFrames[frame].length >= 7) {
				y -= GameData.textFrames[frame][6];
			}
			// Only a positive colour fills the box.
			if (color > 0) {
				AdvBrainTrainer.setColor(graphics, color);
				AdvBrainTrainer.fillRect(graphics, x, y, width, height);
			}
		}
		return elapsed;
	}

	/** Returns the duration of an animation or the longest animation of a group. */
	public static long getAnimationDuration(int id) {
		// activeDuration is reset on each call and sums frames whose image is not -1; for a group
		// it ends with the value of the last member measured.
		activeDuration = 0L;
		if (id < 99) {
			return 0L;
		}
		if (id < 201) {
			id -= 99;
			short[][] frames = GameData.animations[id];
			long total = 0L;
			// The full length counts every frame, including frames with image -1.
			for (int i = 0; i < frames.length; i++) {
				short duration = frames[i][frameDurationIndex];
				if (frames[i][frameImageIndex] != -1) {
					activeDuration += duration;
				}
				total += duration;
			}
			return total;
		}
		if (id < 239) {
			int group = id - 201;
			// A group's length is its longest member; an empty group has length 0.
			long longest = 0L;
			for (int i = 0; i < GameData.animationGroups[group].length; i++) {
				long duration;
				if ((duration = getAnimationDuration(GameData.animationGroups[group][i])) > longest) {
					longest = duration;
				}
			}
			return longest;
		}
		return 0L;
	}

	public static void loadAnimation(int id) {
		// Ids are split into ranges the same way as in drawAnimation, and animations and groups
		// load each referenced id in turn.
		if (id >= 239) {
			int frame = id - 239;
			int text;
			if ((text = GameData.textFrames[frame][0]) >= 0) {
				// A text frame's text is wrapped to its width minus 4 px; a negative text index
				// loads nothing.
				textFrameLines[frame] = AdvBrainTrainer.wrapText(GameData.frameTexts[text], GameData.textFrames[frame][1] - 4, font);
				return;
			}
		} else {
			if (id >= 201) {
				int group = id - 201;
				for (int i = 0; i < GameData.animationGroups[group].length; i++) {
					loadAnimation(GameData.animationGroups[group][i]);
				}
				return;
			}
			if (id >= 99) {
				int animation = id - 99;
				for (int i = 0; i < GameData.animations[animation].length; i++) {
					loadAnimation(GameData.animations[animation][i][frameImageIndex]);
				}
				return;
			}
			AdvBrainTrainer.loadImage(id);
		}
	}

	public static void unloadAnimation(int id) {
		// Mirrors loadAnimation, dropping wrapped text lines and releasing each referenced image.
		if (id >= 239) {
			textFrameLines[id - 239] = null;
			return;
		}
		if (id >= 201) {
			int group = id - 201;
			for (int i = 0; i < GameData.animationGroups[group].length; i++) {
				unloadAnimation(GameData.animationGroups[group][i]);
			}
			return;
		}
		if (id >= 99) {
			int animation = id - 99;
			for (int i = 0; i < GameData.animations[animation].length; i++) {
				unloadAnimation(GameData.animations[animation][i][frameImageIndex]);
			}
			return;
		}
		AdvBrainTrainer.releaseImage(id);
	}

	public static int getAnimationWidth(int id) {
		// Animations and groups take the size of their first frame or first member, so an empty
		// animation or group cannot be measured.
		if (id >= 99 && id < 201) {
			return getAnimationWidth(GameData.animations[id - 99][0][frameImageIndex]);
		}
		if (id >= 201 && id < 239) {
			return getAnimationWidth(GameData.animationGroups[id - 201][0]);
		}
		if (id >= 239) {
			return GameData.textFrames[id - 239][1];
		}
		return AdvBrainTrainer.imageWidth(id);
	}

	public static int getAnimationHeight(int id) {
		if (id >= 99 && id < 201) {
			return getAnimationHeight(GameData.animations[id - 99][0][frameImageIndex]);
		}
		if (id >= 201 && id < 239) {
			return getAnimationHeight(GameData.animationGroups[id - 201][0]);
		}
		if (id >= 239) {
			return GameData.textFrames[id - 239][2];
		}
		return AdvBrainTrainer.imageHeight(id);
	}

	public GameCore(AdvBrainTrainer midlet) {
		// Creates the canvas without suppressing key events, then switches to full screen before
		// reading the size.
		super(false);
		setFullScreenMode(true);
		game = this;
		GameCore.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		sizeFixed = false;
		errorMessage = null;
		errorShown = false;
		setArea(screenWidth, screenHeight);
		exerciseOrder = new byte[5];
		exerciseImages = new int[21];
		examScores = new byte[30];
		practiceScores = new byte[5][7];
		challengeScores = new byte[30];
		daysSincePractice = new byte[5];
		bestPracticeScores = new byte[5];
		// Without stored settings, the language is still taken from the device locale when a match
		// exists, while the language prompt is turned on and music track 0 is chosen.
		if (!AdvBrainTrainer.loadSettings()) {
			if (!detectLocale()) {
				GameData.chooseLanguage = true;
			}
			GameData.chooseLanguage = true;
			GameData.musicTrack = 0;
		}
		updateChineseFlag();
		game = this;
		GameData.loadLanguage(GameData.language);
		softKeyStackSize = 0;
		softKeys = 0;
		shownSoftKeys = 0;
		showLeftArrow = false;
		showRightArrow = false;
		// Settings are saved at once, so a first launch writes the defaults chosen above.
		AdvBrainTrainer.saveSettings();
		countdownFont = new BitmapFont();
		scoreFont = new BitmapFont();
		titleFont = new BitmapFont();
		counterFont = new BitmapFont();
		textFont = new BitmapFont();
		// Each bitmap font's image is loaded just before the font is initialised from it.
		AdvBrainTrainer.loadImage(14);
		titleFont.init(14,
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ?!.,0123456789&+-*><=/():\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u009c\u00f9\u00fa\u00fb\u00fc\u00ff\u00f1\u00e7\u00df\u00bf\u00a1\u0080'",
				80, 1);
		titleFont.upperCase = true;
		AdvBrainTrainer.loadImage(13);
		counterFont.init(13, "0123456789/", 11, 1);
		AdvBrainTrainer.loadImage(12);
		textFont.init(12, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz?!.,:;0123456789'%&\u00e0\u00e1\u00e2\u00e4\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f2\u00f3\u00f4\u00f6\u009c\u00f9\u00fa\u00fb\u00fc\u00ff\u00f1\u00e7\u00df\u00bf\u00a1\u0080-",
				100, 1);
		returnToOptions = false;
		returnToMainMenu = false;
		AdvBrainTrainer.loadImage(83);
		AdvBrainTrainer.loadImage(85);
		AdvBrainTrainer.loadImage(86);
		// Menu position to exercise type: position 0 runs type 1, position 1 type 3, and so on.
		byte[] order = {1, 3, 2, 4, 0};
		for (int i = 0; i < 5; i++) {
			exerciseOrder[i] = order[i];
		}
		missedDay = false;
		// Days are counted from the epoch in whole 86400000 ms steps.
		today = (int) ((startTime = System.currentTimeMillis()) / 86400000L);
		int days;
		if (tutorialMode) {
			days = 0;
		} else {
			// A clock set back before the last play day counts as no days elapsed.
			days = lastPlayedDay > today ? 0 : today - lastPlayedDay;
		}
		daysElapsed = days;
		if (days > 0) {
			// The missed flag is set when yesterday's exam was not done or when more than one day
			// passed.
			if (examDone != 1 || daysElapsed > 1) {
				missedDay = true;
			}
			// every fully skipped day counts as a zero exam score
			for (int i = 1; i < daysElapsed; i++) {
				addExamScore(0);
			}
			dayCount += daysElapsed;
			// Ages each unlocked exercise's days since practice, saturating at the byte maximum
			// 127.
			for (int i = 0; i < unlockedExercises + 2; i++) {
				if (daysSincePractice[i] + daysElapsed < 127) {
					daysSincePractice[i] = (byte) (daysSincePractice[i] + daysElapsed);
				} else {
					daysSincePractice[i] = 127;
				}
			}
			// A new day makes the exam available again.
			examDone = 0;
		}
		lastPlayedDay = today;
	}

	private static void setArea(int width, int height) {
		// For a 240x320 screen and area this gives areaX 0, centerX 120, progressWidth 224,
		// progressX 8 and progressY 302; shifts bind weaker than minus, so each offset is half the
		// leftover space.
		areaWidth = width;
		areaHeight = height;
		halfWidth = areaWidth >> 1;
		halfHeight = areaHeight >> 1;
		areaX = screenWidth - areaWidth >> 1;
		areaY = screenHeight - areaHeight >> 1;
		centerX = areaX + halfWidth;
		centerY = areaY + halfHeight;
		progressWidth = screenWidth - 16;
		progressX = centerX - (progressWidth >> 1);
		progressY = screenHeight - 18;
	}

	protected final void sizeChanged(int width, int height) {
		// Screen size changes are only followed while sizeFixed is false.
		if (!sizeFixed) {
			screenWidth = width;
			screenHeight = height;
			setArea(width, height);
		}
	}

	private static void pushSoftKeys(byte keys) {
		// Layout 0 is never saved; when the stack holds 10 entries the current layout is dropped
		// instead of saved.
		if (softKeys != 0 && softKeyStackSize < 10) {
			softKeyStack[softKeyStackSize++] = softKeys;
		}
		softKeys = keys;
	}

	private static boolean popSoftKeys() {
		// Returns false only when there is nothing left to pop, so extra pops are harmless and
		// leave layout 0.
		if (softKeyStackSize > 0) {
			softKeys = softKeyStack[--softKeyStackSize];
			return true;
		}
		if (softKeys != 0) {
			softKeys = 0;
			return true;
		}
		return false;
	}

	public final synchronized void pause() {
		// currentMusic is read before stopMusic and restored after it, so run can restart the same
		// track when the pause ends; layout 7 stays pushed until the pause is left in run.
		if (!sizeFixed && !paused) {
			clearKeys();
			paused = true;
			int music = currentMusic;
			AdvBrainTrainer.stopMusic();
			currentMusic = music;
			pushSoftKeys((byte) 7);
		}
	}

	public final synchronized void resume() {
		// Resuming only drops stale keys; the game stays on the pause screen until fire or the
		// accept key is pressed in run.
		if (!sizeFixed) {
			clearKeys();
		}
	}

	public final void start() {
		// The loop runs while thread refers to a thread, so start must run before any frame is
		// drawn.
		thread = new Thread(this);
		thread.start();
	}

	public final void shutdown() {
		// Clearing the field ends run after the current frame, which then calls the midlet's quit.
		thread = null;
	}

	public static void stepProgress() {
		// Lets code running inside updateState during loading show progress, since the loop does
		// not repaint until that update returns.
		if (progressDone < progressTotal) {
			progressDone++;
		}
		// Repaints just the bar and forces the paint to happen now.
		game.repaint(progressX, progressY, progressWidth, 3);
		game.serviceRepaints();
	}

	public final void paint(Graphics graphics) {
		// Nothing is painted before the loop thread exists.
		if (thread != null) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setFont(font);
			// An error replaces every other screen until the player quits.
			if (errorShown) {
				GameData.clearScreen(graphics, 0, 0, 0);
				AdvBrainTrainer.drawText(graphics, errorMessage, 0, 0, 255, 255, 255, 0);
				return;
			}
			if (paused) {
				String text = AdvBrainTrainer.getText(GameData.txtPaused);
				GameData.clearScreen(graphics, 0, 0, 0);
				AdvBrainTrainer.drawTextCentered(graphics, text, centerX, centerY - AdvBrainTrainer.fontHeight(graphics.getFont()) / 2, 255, 255, 255, 0);
			} else {
				if (introPending) {
					String text = AdvBrainTrainer.getText(GameData.txtLoading);
					GameData.clearScreen(graphics, 0, 255, 255);
					AdvBrainTrainer.drawTextCentered(graphics, text, centerX, centerY - AdvBrainTrainer.fontHeight(graphics.getFont()) / 2, 0, 0, 0, 0);
				} else if (pendingInit == 0) {
					paintState(graphics);
				}
				if (showProgress) {
					AdvBrainTrainer.setColorRgb(graphics, 255, 255, 0);
					graphics.fillRect(progressX, progressY, progressWidth, 3);
					AdvBrainTrainer.setColor(graphics, 0);
					// The fill is inset by one pixel; with 3 of 6 steps done and a 224 px bar it
					// is 112 - 2 = 110 px wide, and progressTotal must be nonzero whenever the bar
					// is shown.
					graphics.fillRect(progressX + 1, progressY + 1, progressDone * progressWidth / progressTotal - 2, 1);
				}
			}
			if (!showProgress) {
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// inExercise is set by run for soft key layout 12, the layout pushed when the
				// countdown ends.
				if (inExercise) {
					drawAnimation(graphics, frameDelta, 233, 0, 0, 0L, true);
					// While the accept key is held or the hint is open, image 87 is drawn over the
					// left part of the bottom bar, and image 84 over the right part while back is
					// held.
					if ((keysHeld & 0x20) != 0 || hintShown) {
						AdvBrainTrainer.drawImage(graphics, 87, (areaWidth >> 1) - (AdvBrainTrainer.imageWidth(82) >> 1),
								areaHeight - AdvBrainTrainer.imageHeight(82));
					}
					if ((keysHeld & 0x40) != 0) {
						AdvBrainTrainer.drawImage(graphics, 84,
								(areaWidth >> 1) + (AdvBrainTrainer.imageWidth(82) >> 1) - AdvBrainTrainer.imageWidth(84),
								areaHeight - AdvBrainTrainer.imageHeight(82));
					}
					if (mode == 2 && livesEnabled) {
						// lifeBlinkTimer is set to 1024 when a life is lost and counts down, so
						// bit 0x80 switches between images 97 and 98 every 128 units for about one
						// second.
						if ((lifeBlinkTimer -= frameDelta) < 0) {
							lifeBlinkTimer = 0;
						}
						int x = areaX + AdvBrainTrainer.imageWidth(85);
						int y = areaHeight - AdvBrainTrainer.imageHeight(85);
						int image;
						if ((lifeBlinkTimer & 0x80) != 0) {
							image = 97;
						} else {
							image = 98;
						}
						AdvBrainTrainer.drawImage(graphics, image, x, y - 1);
						String text = AdvBrainTrainer.formatNumber("x$", lives);
						textFont.drawText(graphics, text, x + AdvBrainTrainer.imageWidth(98), y + textFont.charHeight / 2, -1);
					}
					if (state == 3 && exercise != null) {
						PuzzleStage current = exercise;
						// The key hint appears only in phase 0 while the stage reports it should
						// be shown.
						if (current.phase == 0 && current.blinkPhase == 0 && current.showKeyHint) {
							AdvBrainTrainer.drawImage(graphics, 90, centerX + (AdvBrainTrainer.imageWidth(90) >> 1),
									areaHeight - (AdvBrainTrainer.imageHeight(82) >> 1) - (AdvBrainTrainer.imageHeight(90) >> 1));
						}
						return;
					}
				} else {
					// Outside exercises the soft key arrows are cut from image 35: the left one
					// from its top 16x12 cell, the right one from the cell below.
					if (showLeftArrow) {
						AdvBrainTrainer.drawImageTransformed(graphics, 35, 3, progressY + 3 + 2, 0, 0, 16, 12, 0);
					}
					if (showRightArrow) {
						AdvBrainTrainer.drawImageTransformed(graphics, 35, screenWidth - 16 - 3, progressY + 3 + 2, 0, 12, 16, 12, 0);
					}
				}
			}
		}
	}

	private synchronized void paintState(Graphics graphics) {
		switch (state) {
			case 1:
				{
					// During the intro the language list replaces the splash steps.
					if (languageMenu) {
						GameData.clearScreen(graphics, 0, 0, 0);
						AdvBrainTrainer.drawMenu(graphics);
						return;
					}
					switch (introStep) {
						case 0:
							GameData.clearScreen(graphics, 255, 255, 255);
							AdvBrainTrainer.drawImage(graphics, 11, centerX - AdvBrainTrainer.imageWidth(11) / 2,
									centerY - AdvBrainTrainer.imageHeight(11) / 2);
							return;
						case 1:
							GameData.clearScreen(graphics, 255, 255, 255);
							// Each paint draws the intro animation with elapsed 0, so it shows the
							// same position on every frame.
							drawAnimation(graphics, frameDelta, 203, 0, 0, 0L, false);
							break;
						case 2:
							break;
						case 3:
							GameData.clearScreen(graphics, 0, 0, 0);
							AdvBrainTrainer.drawTextBox(graphics);
							break;
						default:
							break;
					}
					return;
				}
			case 2:
				{
					GameData.clearScreen(graphics, 255, 255, 255);
					drawAnimation(graphics, frameDelta, 204, 0, 0, 0L, false);
					// Sub states 1 to 3 are confirmation texts drawn over a black screen instead
					// of the menu.
					switch (subState) {
						case 1:
						case 2:
						case 3:
							GameData.clearScreen(graphics, 0, 0, 0);
							AdvBrainTrainer.drawTextBox(graphics);
							return;
						default:
							AdvBrainTrainer.drawMenu(graphics);
							return;
					}
				}
			case 3:
				{
					if (subState == 1) {
						GameData.clearScreen(graphics, 0, 0, 0);
						AdvBrainTrainer.drawTextBox(graphics);
						return;
					}
					GameData.clearScreen(graphics, 0, 0, 0);
					if (showingIntro) {
						drawAnimation(graphics, frameDelta, 201, 0, 0, 0L, false);
						String modeName = "";
						switch (mode) {
							case 0:
								modeName = AdvBrainTrainer.getText(GameData.txtModeExam);
								break;
							case 1:
								modeName = AdvBrainTrainer.getText(GameData.txtModePractice);
								break;
							case 2:
								modeName = AdvBrainTrainer.getText(GameData.txtModeChallenge);
								break;
							default:
								break;
						}
						String dayLabel = AdvBrainTrainer.replaceDollar("$", AdvBrainTrainer.getText(GameData.txtDay));
						String dayNumber = AdvBrainTrainer.formatNumber("$", dayCount);
						String day = new StringBuffer().append(dayLabel).append(dayNumber).toString();
						// introOffset runs 0 to areaWidth while opening, moving the panel from
						// areaWidth - 43 px off the left to x 43, and back to 0 while closing,
						// moving it out to the right.
						if (introClosing) {
							int x = -(introOffset >> 8) + areaWidth + 43;
							AdvBrainTrainer.drawImage(graphics, 15, x, 129);
							titleFont.drawText(graphics, modeName, x + 77 - (titleFont.measureWidth(modeName) >> 1), 160 - titleFont.charHeight, -1);
							titleFont.drawText(graphics, day, x + 77 - (titleFont.measureWidth(day) >> 1), 160, -1);
							if (blinkOn) {
								AdvBrainTrainer.drawImage(graphics, 89, -(introOffset >> 8) + areaWidth + 158, 162);
							}
							return;
						}
						int x = (introOffset >> 8) - areaWidth + 43;
						AdvBrainTrainer.drawImage(graphics, 15, x, 129);
						titleFont.drawText(graphics, modeName, x + 77 - (titleFont.measureWidth(modeName) >> 1), 160 - titleFont.charHeight, -1);
						titleFont.drawText(graphics, day, x + 77 - (titleFont.measureWidth(day) >> 1), 160, -1);
						if (blinkOn) {
							AdvBrainTrainer.drawImage(graphics, 89, (introOffset >> 8) - areaWidth + 158, 162);
						}
						return;
					}
					if (countdown) {
						AdvBrainTrainer.setColor(graphics, 0);
						fillRect(graphics, 0, 0, screenWidth, screenHeight);
						drawAnimation(graphics, frameDelta, 201, 0, 0, 0L, false);
						// Image 10 holds two countdown frames side by side; countdownFrame picks
						// the left or right half.
						int frameWidth = AdvBrainTrainer.imageWidth(10) / 2;
						AdvBrainTrainer.drawImageTransformed(graphics, 10, (areaWidth >> 1) - (frameWidth >> 1),
								(areaHeight >> 1) - (AdvBrainTrainer.imageHeight(10) >> 1),
								countdownFrame * frameWidth, 0, frameWidth, AdvBrainTrainer.imageHeight(10), 0);
						// countdownValue counts up from 0, so the digits shown are 3, 2, 1.
						String number = AdvBrainTrainer.formatNumber("$", 3 - countdownValue);
						countdownFont.drawText(graphics, number, (areaWidth >> 1) - (countdownFont.measureWidth(number) >> 1),
								(areaHeight >> 1) - (countdownFont.charHeight >> 1), -1);
						return;
					}
					if (!hintShown && !quitAsked) {
						PuzzleStage current = exercise;
						// A negative gridX means the stage has no keypad position yet; the 3x3
						// grid is centred in a 175x116 box at 33,158, e.g. 50 px cells give x = 33
						// + (175 - 150 >> 1) = 45.
						if (current.gridX < 0) {
							current.gridX = 33 + (175 - AdvBrainTrainer.imageWidth(78) * 3 >> 1);
							current.gridY = 158 + (116 - AdvBrainTrainer.imageHeight(78) * 3 >> 1);
						}
						AdvBrainTrainer.setColor(graphics, 0);
						fillRect(graphics, 0, 0, screenWidth, screenHeight);
						drawAnimation(graphics, frameDelta, 201, 0, 0, 0L, false);
						// Phase 0 shows the stage overlay, phase 1 slides the overlay out on the
						// first stage and the keypad grid in from the right, and phase 2 shows the
						// marks; accumulator is the 8.8 fixed point slide offset.
						switch (current.phase) {
							case 0:
								current.drawOverlay(graphics, 0, current.accumulator >> 8);
								break;
							case 1:
								if (current.stageIndex == 0 && current.phaseDuration > 0 && current.accumulator >> 8 > -areaWidth) {
									current.drawOverlay(graphics, current.accumulator >> 8, 0);
								}
								current.drawGrid(graphics, (current.accumulator >> 8) + areaWidth, 0);
								break;
							case 2:
								current.drawMarks(graphics, current.accumulator >> 8, 0);
								break;
							default:
								break;
						}
						// The trainer screen is still drawn while it slides off the bottom after
						// the hint or quit view closes.
						if (slideY >> 8 < areaHeight) {
							drawHintScreen(graphics, slideX >> 8, slideY >> 8);
						}
						AdvBrainTrainer.drawImage(graphics, 88, (areaWidth >> 1) - (AdvBrainTrainer.imageWidth(88) >> 1), 0);
						drawCounter(graphics, new StringBuffer().append(roundIndex + 1).append("/").append(roundCount).toString());
						drawTitle(graphics, exercise.getTitle());
						return;
					}
					drawHintScreen(graphics, slideX >> 8, slideY >> 8);
					return;
				}
			case 4:
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawAnimation(graphics, frameDelta, 201, 0, 0, 0L, false);
					switch (resultStep) {
						case 0:
							drawScoreResult(graphics, slideX >> 8, slideY >> 8);
							break;
						case 1:
						case 2:
							drawScoreResult(graphics, slideX >> 8, 0);
							drawGraph(graphics, slideX >> 8, 0);
							break;
						default:
							break;
					}
					AdvBrainTrainer.drawImage(graphics, 88, (areaWidth >> 1) - (AdvBrainTrainer.imageWidth(88) >> 1), 0);
					String title = "";
					switch (mode) {
						case 0:
							title = AdvBrainTrainer.getText(GameData.txtExamResult);
							break;
						case 1:
							title = AdvBrainTrainer.getText(GameData.txtPracticeResult);
							break;
						case 2:
							title = AdvBrainTrainer.getText(GameData.txtChallengeResult);
							break;
						default:
							break;
					}
					drawTitle(graphics, title);
					return;
				}
			case 5:
				{
					GameData.clearScreen(graphics, 0, 0, 0);
					AdvBrainTrainer.drawTextBox(graphics);
					return;
				}
			case 11:
				{
					if (dialog != 0) {
						AdvBrainTrainer.setColor(graphics, 0);
						fillRect(graphics, 0, 0, screenWidth, screenHeight);
						drawAnimation(graphics, frameDelta, 201, 0, 0, 0L, false);
						int x = slideX >> 8;
						int y = slideY >> 8;
						int boardX = x + 42;
						// This equals 103 - x, so as x goes from -areaWidth to 0 the face slides
						// in from the right while the board slides in from the left.
						int faceX = areaWidth - (areaWidth + x) + 103;
						int deskY = y + 180;
						AdvBrainTrainer.drawImage(graphics, 29, boardX, 66);
						String day = AdvBrainTrainer.formatNumber("$", dayCount);
						scoreFont.drawText(graphics, day, boardX + (AdvBrainTrainer.imageWidth(29) >> 1) - (scoreFont.measureWidth(day) >> 1),
								66 + (AdvBrainTrainer.imageHeight(29) >> 1) - (scoreFont.charHeight >> 1) - 4, -1);
						String label = AdvBrainTrainer.getText(GameData.txtDay);
						int labelX = x + 65 - (titleFont.measureWidth(label) >> 1);
						int labelY = 92 - (titleFont.charHeight >> 1);
						// On screens 134 px wide or less the day label is moved 3 px right.
						if (screenWidth <= 134) {
							titleFont.drawText(graphics, label, labelX + 3, labelY, -1);
						} else {
							titleFont.drawText(graphics, label, labelX, labelY, -1);
						}
						drawFace(graphics, faceX, 78);
						AdvBrainTrainer.drawImage(graphics, 5, 38, deskY);
						bubble.draw(graphics, 43, y + 196);
						AdvBrainTrainer.drawImage(graphics, 88, 35, 0);
						drawTitle(graphics, AdvBrainTrainer.getText(GameData.txtTrainerTitle));
					}
					break;
				}
			default:
				break;
		}
	}

	public final void run() {
		lastFrameTime = System.currentTimeMillis();
		while (thread != null) {
			long now;
			// The delta is elapsed ms times 1024 / 1000, so 33 ms gives 33; it is clamped to
			// 1..127, which keeps a long stall from jumping more than about 124 ms.
			if ((frameDelta = (int) (((now = System.currentTimeMillis()) - lastFrameTime << 10) / 1000L)) < 1) {
				frameDelta = 1;
			} else if (frameDelta > 127) {
				frameDelta = 127;
			}
			lastFrameTime = now;
			if (errorShown) {
				// 0x10 is fire and 0x20 the accept soft key; either one quits from the error
				// screen.
				if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
					midlet.quit();
				}
			} else if (paused) {
				if ((keysPressed & 0x10) != 0 || (keysPressed & 0x20) != 0) {
					// Leaving the pause pops the layout 7 that pause pushed and restarts the track
					// saved there.
					popSoftKeys();
					clearKeys();
					paused = false;
					if (currentMusic != -1) {
						playMusic(currentMusic, musicRepeat);
					}
				}
			} else {
				try {
					updateState();
				} catch (Exception e) {
					errorShown = true;
					errorMessage = e.toString();
				}
			}
			// keysPressed holds only presses since the last update, so it is cleared after each
			// frame.
			keysPressed = 0;
			// Arrow flags and the exercise overlay follow the soft key layout: layouts 2, 3, 6, 8
			// and 12 show both arrows, 4, 5 and 11 only the right one, 7 only the left one.
			if (shownSoftKeys != softKeys) {
				showLeftArrow = false;
				showRightArrow = false;
				shownSoftKeys = 0;
				byte keys = softKeys;
				inExercise = false;
				if (keys == 12) {
					inExercise = true;
				}
				switch (keys) {
					case 2:
					case 3:
					case 6:
					case 8:
						showLeftArrow = true;
						showRightArrow = true;
						break;
					case 4:
					case 5:
					case 11:
						showLeftArrow = false;
						showRightArrow = true;
						break;
					case 7:
						showLeftArrow = true;
						showRightArrow = false;
						break;
					case 12:
						showLeftArrow = true;
						showRightArrow = true;
						inExercise = true;
						break;
					default:
						break;
				}
				shownSoftKeys = keys;
				shownSoftKeys = softKeys;
			}
			repaint(0, 0, screenWidth, screenHeight);
			serviceRepaints();
			// Yields until 20 ms have passed since the frame started, which caps the loop at about
			// 50 frames per second.
			do {
				Thread.yield();
			} while (System.currentTimeMillis() - now < 20L);
		}
		// The loop ends when thread is cleared, by shutdown() or by confirming dialog 302.
		midlet.quit();
	}

	protected final void hideNotify() {
		pause();
	}

	protected final void showNotify() {
		resume();
	}

	protected final void keyPressed(int keyCode) {
		int mask;
		// Keys that map to no bit are ignored, so they never count as a press.
		if ((mask = getKeyMask(keyCode)) != 0) {
			keysHeld |= mask;
			keysPressed |= mask;
		}
	}

	protected final void keyReleased(int keyCode) {
		// Releasing clears the bits of this key only; bits set through other keys stay held.
		keysHeld &= ~getKeyMask(keyCode);
	}

	/** Maps a key code to the internal key bit mask. */
	private int getKeyMask(int keyCode) {
		int mask = 0;
		boolean softKey = false;
		switch (keyCode) {
			// Raw codes -7 and -6 give the back (0x40) and accept (0x20) bits and skip the game
			// action lookup below.
			case -7:
				softKey = true;
				mask = 64;
				break;
			case -6:
				softKey = true;
				mask = 32;
				break;
			case Canvas.KEY_POUND:
				mask = 256;
				break;
			case Canvas.KEY_STAR:
				mask = 128;
				break;
			// Digits 0 to 9 each get their own bit from 0x200 to 0x40000, so digit 1 to 9 presses
			// can be mapped to keypad cells.
			case Canvas.KEY_NUM0:
				mask = 512;
				break;
			case Canvas.KEY_NUM1:
				mask = 1024;
				break;
			case Canvas.KEY_NUM2:
				mask = 2048;
				break;
			case Canvas.KEY_NUM3:
				mask = 4096;
				break;
			case Canvas.KEY_NUM4:
				mask = 8192;
				break;
			case Canvas.KEY_NUM5:
				mask = 16384;
				break;
			case Canvas.KEY_NUM6:
				mask = 0x8000;
				break;
			case Canvas.KEY_NUM7:
				mask = 65536;
				break;
			case Canvas.KEY_NUM8:
				mask = 0x20000;
				break;
			case Canvas.KEY_NUM9:
				mask = 262144;
				break;
			default:
				break;
		}
		// Other keys also add the bit of their game action, so a digit key that doubles as an
		// arrow or fire sets both bits.
		if (!softKey) {
			switch (getGameAction(keyCode)) {
				case Canvas.UP:
					mask |= 1;
					break;
				case Canvas.LEFT:
					mask |= 4;
					break;
				case Canvas.RIGHT:
					mask |= 8;
					break;
				case Canvas.DOWN:
					mask |= 2;
					break;
				case Canvas.FIRE:
					mask |= 16;
					break;
				default:
					return mask;
			}
		}
		return mask;
	}

	private static void clearKeys() {
		keysHeld = 0;
		keysPressed = 0;
	}

	private synchronized void updateState() {
		// The normal update runs only when the state is initialised; otherwise the init branch
		// below runs instead.
		if (!introPending && pendingInit == 0) {
			byte next = 0;
			switch (state) {
				case 1:
					next = updateIntro();
					break;
				case 2:
					{
						switch (subState) {
							case 1:
								AdvBrainTrainer.updateTextBox(keysPressed, frameDelta);
								// Sub state 1 is the exit confirmation: accept or fire quits, back
								// closes the text and restores the top margin.
								if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
									if ((keysPressed & 0x40) != 0) {
										popSoftKeys();
										AdvBrainTrainer.closeTextBox();
										subState = 0;
										AdvBrainTrainer.setTextTopMargin(textTopMargin);
									}
									break;
								}
								midlet.quit();
								break;
							// Sub state 2 closes its text box on accept or fire.
							case 2:
								AdvBrainTrainer.updateTextBox(keysPressed, frameDelta);
								if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
									break;
								}
								popSoftKeys();
								AdvBrainTrainer.closeTextBox();
								subState = 0;
								AdvBrainTrainer.setTextTopMargin(textTopMargin);
								break;
							// Sub state 3 is the reset confirmation: accept clears progress,
							// saves, and starts the tutorial intro dialog 1.
							case 3:
								AdvBrainTrainer.updateTextBox(keysPressed, frameDelta);
								if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
									if ((keysPressed & 0x40) != 0) {
										popSoftKeys();
										AdvBrainTrainer.closeTextBox();
										AdvBrainTrainer.setTextTopMargin(textTopMargin);
										subState = 0;
									}
									break;
								}
								GameData.resetProgress();
								AdvBrainTrainer.saveSettings();
								dialog = 1;
								next = 11;
								break;
							default:
								{
									int choice = AdvBrainTrainer.updateMenu(keysPressed, frameDelta);
									// Menu levels: 0 main, 1 options, 2 sound, 4 language, 5 mode,
									// 6 exercise; back on each returns to the parent list with the
									// item it came from selected.
									switch (menuLevel) {
										case 0:
											// On the main menu back only moves the selection to
											// the last item, exit.
											if ((keysPressed & 0x40) != 0) {
												AdvBrainTrainer.setMenuSelection(mainMenuItems.length - 1);
												break;
											}
											// Main menu rows: 0 play, 1 empty, 2 options, 3
											// instructions dialog 301, 4 about, 5 exit
											// confirmation.
											switch (choice) {
												case 0:
													menuLevel = 5;
													AdvBrainTrainer.closeMenu();
													showMenu(modeItems, modeSelectedImages, modeImages, null);
													break;
												case 2:
													menuLevel = 1;
													AdvBrainTrainer.closeMenu();
													showMenu(optionsItems, optionsSelectedImages, optionsImages, null);
													break;
												case 3:
													dialog = 301;
													next = 11;
													break;
												case 4:
													next = 5;
													break;
												case 5:
													{
														String[] lines = AdvBrainTrainer.wrapText(AdvBrainTrainer.getText(GameData.txtExitConfirm), areaWidth, font);
														subState = 1;
														showText(lines);
														pushSoftKeys((byte) 2);
														break;
													}
												default:
													break;
											}
											break;
										case 1:
											if ((keysPressed & 0x40) != 0) {
												menuLevel = 0;
												AdvBrainTrainer.closeMenu();
												showMenu(mainMenuItems, mainMenuSelectedImages, mainMenuImages, null);
												AdvBrainTrainer.setMenuSelection(2);
												break;
											}
											switch (choice) {
												case 1:
													{
														menuLevel = 2;
														AdvBrainTrainer.closeMenu();
														showMenu(soundItems, optionsSelectedImages, optionsImages, null);
														// The sound list marks row 0 when sound is off and
														// musicTrack + 1 when it is on.
														int selected = 0;
														if (GameData.soundOn) {
															selected = GameData.musicTrack + 1;
														}
														AdvBrainTrainer.setMenuSelection(selected);
														AdvBrainTrainer.setMenuMark(selected);
														pushSoftKeys((byte) 3);
														break;
													}
												case 3:
													openLanguageMenu();
													pushSoftKeys((byte) 3);
													break;
												case 5:
													{
														String[] lines = AdvBrainTrainer.wrapText(AdvBrainTrainer.getText(GameData.txtResetConfirm), areaWidth, font);
														subState = 3;
														showText(lines);
														pushSoftKeys((byte) 2);
														break;
													}
												default:
													break;
											}
											break;
										case 2:
											{
												boolean back = false;
												if ((keysPressed & 0x40) != 0) {
													back = true;
												} else if (choice != -1) {
													back = true;
													// Row 0 turns sound off; any other row turns it on
													// with track choice - 1, then the menu music is
													// restarted or stopped to match.
													if (choice == 0) {
														GameData.soundOn = false;
													} else {
														GameData.soundOn = true;
														GameData.musicTrack = (byte) (choice - 1);
													}
													AdvBrainTrainer.saveSettings();
													if (GameData.soundOn) {
														AdvBrainTrainer.loadMusic(39);
														playMusic(39, true);
													} else {
														AdvBrainTrainer.stopMusic();
														AdvBrainTrainer.unloadMusic(39);
													}
												}
												if (back) {
													popSoftKeys();
													AdvBrainTrainer.closeMenu();
													showMenu(optionsItems, optionsSelectedImages, optionsImages, null);
													AdvBrainTrainer.setMenuSelection(1);
													menuLevel = 1;
												}
												break;
											}
										case 4:
											{
												boolean back = false;
												// During the forced first choice back is ignored, so
												// a language has to be picked.
												if (!GameData.chooseLanguage && (keysPressed & 0x40) != 0) {
													back = true;
												} else if (choice != -1) {
													back = true;
													// Picking a language reloads texts and rebuilds
													// every menu so their labels use the new language.
													GameData.language = (byte) choice;
													updateChineseFlag();
													GameData.loadLanguage(GameData.language);
													AdvBrainTrainer.saveSettings();
													releaseMenus();
													createMenus();
												}
												if (back) {
													popSoftKeys();
													AdvBrainTrainer.closeMenu();
													if (!GameData.chooseLanguage) {
														showMenu(optionsItems, optionsSelectedImages, optionsImages, null);
														AdvBrainTrainer.setMenuSelection(3);
														menuLevel = 1;
														break;
													}
													// After the forced choice chooseLanguage is cleared,
													// the level returns to 0 and layout 6 is pushed.
													GameData.chooseLanguage = false;
													showMenu(optionsItems, optionsSelectedImages, optionsImages, null);
													menuLevel = 0;
													pushSoftKeys((byte) 6);
												}
												break;
											}
										case 5:
											if ((keysPressed & 0x40) != 0) {
												menuLevel = 0;
												AdvBrainTrainer.closeMenu();
												showMenu(mainMenuItems, mainMenuSelectedImages, mainMenuImages, null);
												AdvBrainTrainer.setMenuSelection(0);
												break;
											}
											switch (choice) {
												case 0:
													// The exam can be played once per day; after it is
													// done, dialog 15 shows instead.
													if (examDone == 0) {
														mode = 0;
														next = 3;
														break;
													}
													dialog = 15;
													next = 11;
													break;
												case 1:
													mode = 1;
													menuLevel = 6;
													AdvBrainTrainer.closeMenu();
													showMenu(exerciseItems, exerciseMenuSelectedImages, exerciseMenuImages, null);
													break;
												case 2:
													mode = 2;
													next = 3;
													break;
												default:
													break;
											}
											break;
										case 6:
											if ((keysPressed & 0x40) != 0) {
												menuLevel = 5;
												AdvBrainTrainer.closeMenu();
												showMenu(modeItems, modeSelectedImages, modeImages, null);
												AdvBrainTrainer.setMenuSelection(1);
												break;
											}
											switch (choice) {
												case 0:
												case 1:
												case 2:
												case 3:
												case 4:
													// The menu position is mapped to an exercise type
													// through exerciseOrder.
													exerciseType = exerciseOrder[choice];
													next = 3;
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									break;
								}
						}
						break;
					}
				case 3:
					// The labelled block lets the play update leave early with a next state set.
					play: {
						if (subState == 1) {
							AdvBrainTrainer.updateTextBox(keysPressed, frameDelta);
							if ((keysPressed & 0x20) != 0 || (keysPressed & 0x10) != 0) {
								popSoftKeys();
								AdvBrainTrainer.closeTextBox();
								next = 4;
								break play;
							}
							if ((keysPressed & 0x40) != 0) {
								popSoftKeys();
								AdvBrainTrainer.closeTextBox();
								subState = 0;
								AdvBrainTrainer.setTextTopMargin(textTopMargin);
							}
						} else if (showingIntro) {
							stateTime += frameDelta;
							// blinkOn flips every 500 units, about twice a second.
							if ((blinkTimer += frameDelta) >= 500) {
								blinkTimer = 0;
								blinkOn = !blinkOn;
							}
							if (introClosing) {
								// introOffset moves 204800 * delta / 1024 per frame, which is 800
								// px per second; a delta of 32 moves 6400, 25 px.
								if ((introOffset -= 204800 * frameDelta / 1024) >> 8 < 0) {
									showingIntro = false;
									countdown = true;
								}
							} else {
								if ((introOffset += 204800 * frameDelta / 1024) >> 8 > areaWidth) {
									introOffset = areaWidth << 8;
								}
								// The panel closes on a key after 500 units or by itself after
								// 5000.
								if (keysPressed != 0 && stateTime >= 500 || stateTime >= 5000) {
									introClosing = true;
									stateTime = 0;
								}
							}
						} else if (countdown) {
							stateTime += frameDelta;
							if ((countdownFrameTimer += frameDelta) >= 80) {
								countdownFrameTimer = 0;
								countdownFrame = (countdownFrame + 1) % 2;
							}
							if ((countdownTimer += frameDelta) >= 500) {
								countdownTimer = 0;
								countdownValue++;
							}
							// After three 500 unit steps, about 1.5 s, the counters reset and
							// layout 12 starts play, which also turns on the exercise overlay in
							// run.
							if (countdownValue >= 3) {
								stateTime = 0;
								countdownFrameTimer = 0;
								countdownFrame = 0;
								countdownValue = 0;
								countdownTimer = 0;
								countdown = false;
								pushSoftKeys((byte) 12);
							}
						} else {
							if (!hintShown && !quitAsked) {
								stateTime += frameDelta;
								PuzzleStage current = exercise;
								int delta = frameDelta;
								// Phase 0 is run by the stage itself; phases 1 and 2 are advanced
								// here.
								switch (current.phase) {
									case 0:
										current.update(delta);
										break;
									case 1:
										current.phaseTime += delta;
										// accumulator is 8.8 fixed point and stops once the keypad is
										// one area width to the left.
										current.accumulator -= current.rate * delta / 1024;
										if (current.accumulator >> 8 < -areaWidth) {
											current.accumulator = -areaWidth << 8;
										}
										// A time limit of 0 or less disables the timeout; on
										// timeout the timer restarts at resultTime instead of 0.
										if (current.phaseTime >= current.timeLimit && current.timeLimit > 0) {
											current.advancePhase();
											current.phaseTime = current.resultTime;
										}
										break;
									case 2:
										// Blinks the marks every 80 units while the result waits.
										current.blinkTimer += delta;
										if (current.blinkTimer >= 80) {
											current.blinkTimer = 0;
											current.blinkPhase = (current.blinkPhase + 1) % 2;
										}
										current.phaseTime += delta;
										if (current.phaseTime >= current.resultTime) {
											current.accumulator -= current.rate * delta / 1024;
											// The result view scrolls up until it is a full screen
											// height off, then the exercise advances; accumulator goes
											// back to 0 for the next round.
											if (current.accumulator >> 8 <= -screenHeight) {
												current.accumulator = 0;
												current.advancePhase();
											}
										}
										break;
									default:
										break;
								}
								// A phase beyond 2 means the round is over: a life may be lost,
								// the round is scored, and the next round is prepared unless the
								// exercise is finished.
								if (exercise.phase > 2) {
									roundIndex++;
									boolean finished = false;
									switch (exerciseType) {
										case 0:
											switch (mode) {
												case 0:
												case 1:
												case 2:
													// Losing the last life jumps roundIndex to the end
													// so computeScore produces the final score now.
													if (loseLife()) {
														roundIndex = roundCount;
													}
													computeScore();
													if (roundIndex >= roundCount) {
														finished = true;
														break;
													}
													// Type 0 raises its difficulty by 5 percent each
													// round.
													exercise.setDifficulty(exercise.percent + 5);
													exercise.newRound();
													prepareRound();
													break;
												default:
													break;
											}
											break;
										case 1:
											switch (mode) {
												case 0:
												case 1:
												case 2:
													if (loseLife()) {
														roundIndex = roundCount;
													}
													computeScore();
													if (roundIndex >= roundCount) {
														finished = true;
														break;
													}
													exercise.newRound();
													prepareRound();
													break;
												default:
													break;
											}
											break;
										case 2:
											switch (mode) {
												case 0:
												case 1:
												case 2:
													if (loseLife()) {
														roundIndex = roundCount;
													}
													computeScore();
													if (roundIndex >= roundCount) {
														finished = true;
														break;
													}
													// Types 2 and 4 scale difficulty 0 to 100 over the
													// rounds; e.g. round 5 of 10 gives 50.
													exercise.setDifficulty(roundIndex * 100 / roundCount);
													exercise.newRound();
													prepareRound();
													break;
												default:
													break;
											}
											break;
										case 3:
											switch (mode) {
												case 0:
												case 1:
												case 2:
													if (loseLife()) {
														roundIndex = roundCount;
													}
													computeScore();
													if (roundIndex >= roundCount) {
														finished = true;
														break;
													}
													// Type 3 scales to 150 over its rounds; round 6 of
													// 15 gives 60.
													exercise.setDifficulty(roundIndex * 150 / roundCount);
													exercise.newRound();
													prepareRound();
													break;
												default:
													break;
											}
											break;
										case 4:
											switch (mode) {
												case 0:
												case 1:
												case 2:
													if (loseLife()) {
														roundIndex = roundCount;
													}
													computeScore();
													if (roundIndex >= roundCount) {
														finished = true;
														break;
													}
													exercise.setDifficulty(roundIndex * 100 / roundCount);
													exercise.newRound();
													prepareRound();
													break;
												default:
													break;
											}
											break;
										default:
											break;
									}
									if (finished) {
										switch (mode) {
											case 0:
												{
													// After the last exam exercise the score becomes the
													// mean, e.g. 80 + 90 + 70 over 3 gives 80, and is
													// stored in the exam history.
													if (++examExerciseIndex >= examExerciseCount) {
														addExamScore(score = (examScoreSum += score) / examExerciseCount);
														next = 4;
														break play;
													}
													// In the tutorial a dialog runs between exercises;
													// examExerciseIndex is kept, so the next state 3
													// init continues with the next exam exercise.
													if (tutorialMode) {
														examScoreSum += score;
														dialog = examExerciseIndex == 1 ? 2 : 3;
														next = 11;
														break play;
													}
													// Otherwise the next exercise is built in place and
													// the countdown restarts; popping drops layout 12,
													// which the countdown pushes again.
													examScoreSum += score;
													exercise.release();
													exercise = null;
													exerciseType = examExercises[examExerciseIndex];
													createExercise();
													countdown = true;
													popSoftKeys();
													break;
												}
											case 1:
												next = 4;
												break play;
											case 2:
												challengeExerciseIndex++;
												// Running out of lives ends the whole challenge at
												// once.
												if (lives == 0) {
													challengeExerciseIndex = challengeExerciseCount;
												}
												if (challengeExerciseIndex >= challengeExerciseCount) {
													addChallengeScore(score = (challengeScoreSum += score) / challengeExerciseCount);
													next = 4;
													break play;
												}
												if (tutorialMode) {
													challengeScoreSum += score;
													dialog = challengeExerciseIndex == 1 ? 2 : 3;
													next = 11;
													break play;
												}
												challengeScoreSum += score;
												exercise.release();
												exercise = null;
												exerciseType = challengeExercises[challengeExerciseIndex];
												createExercise();
												break;
											default:
												break;
										}
									}
								}
								if (keysPressed != 0) {
									int pointX = 0;
									int pointY = 0;
									int gridX = exercise.gridX;
									int gridY = exercise.gridY;
									int cellWidth = AdvBrainTrainer.imageWidth(78);
									int cellHeight = AdvBrainTrainer.imageHeight(78);
									// the number keys 1 to 9 point at the centres of the 3x3 keypad cells
									int column = -1;
									int row = 0;
									if ((keysPressed & 0x400) != 0) {
										column = 0;
										row = 0;
									} else if ((keysPressed & 0x800) != 0) {
										column = 1;
										row = 0;
									} else if ((keysPressed & 0x1000) != 0) {
										column = 2;
										row = 0;
									} else if ((keysPressed & 0x2000) != 0) {
										column = 0;
										row = 1;
									} else if ((keysPressed & 0x4000) != 0) {
										column = 1;
										row = 1;
									} else if ((keysPressed & 0x8000) != 0) {
										column = 2;
										row = 1;
									} else if ((keysPressed & 0x10000) != 0) {
										column = 0;
										row = 2;
									} else if ((keysPressed & 0x20000) != 0) {
										column = 1;
										row = 2;
									} else if ((keysPressed & 0x40000) != 0) {
										column = 2;
										row = 2;
									}
									if (column >= 0) {
										pointX = gridX + column * cellWidth + (cellWidth >> 1);
										pointY = gridY + row * cellHeight + (cellHeight >> 1);
									}
									PuzzleStage target = exercise;
									if (target.phase == 0) {
										target.onStart();
										// A key in phase 0 starts the stage and moves on to the
										// keypad once the stage reports its slide done and itself
										// enabled.
										if (target.slideDone && target.enabled) {
											target.advancePhase();
										}
									} else if (target.phase == 2) {
										// In the result phase any key ends the wait by jumping the
										// timer to resultTime, which starts the scroll out.
										target.phaseTime = target.resultTime;
									} else {
										int left = target.gridX;
										int top = target.gridY;
										int width = AdvBrainTrainer.imageWidth(78);
										int height = AdvBrainTrainer.imageHeight(78);
										// A key reaches the keypad only once it has fully slid in
										// (accumulator at -areaWidth). A non-digit key leaves the
										// point at 0,0, which the bounds test rejects while the
										// grid lies right of and below the origin. The cell index
										// is column + row * 3, from 0 to 8.
										if (target.accumulator >> 8 <= -areaWidth && pointX >= left && pointX < left + width * 3 && pointY >= top
												&& pointY < top + height * 3) {
											target.selectCell((pointX - left) / width + (pointY - top) / height * 3);
										}
									}
								}
								// The accept key toggles the hint and back asks to quit; both then
								// freeze play.
								handleSoftKeys();
							} else {
								hintTime += frameDelta;
								if (quitAsked) {
									// In the quit confirmation, back returns to the hint if it was
									// open, keeping the bubble where it is.
									if ((keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0) {
										if ((keysPressed & 0x40) != 0) {
											popSoftKeys();
											quitAsked = false;
											keepBubblePosition = true;
											if (hintShown) {
												showBubbleText();
											}
										}
									} else {
										popSoftKeys();
										hintShown = false;
										// Quitting after a missed day records that day's exam as
										// 0.
										if (missedDay) {
											addExamScore(0);
											missedDay = false;
											AdvBrainTrainer.saveSettings();
										}
										// Quitting ends at the main menu, or closes the
										// application in the tutorial.
										if (!tutorialMode) {
											next = 2;
											break play;
										}
										midlet.quit();
									}
								} else {
									handleSoftKeys();
								}
							}
							int step = frameDelta;
							// While playing the trainer screen slides out left and down; while
							// paused it slides back in, and only then do the face and bubble
							// animate. 332800 per 1024 units is 1300 px per second.
							if (!hintShown && !quitAsked) {
								if ((slideX -= slideSpeed * step / 1024) >> 8 < -areaWidth) {
									slideX = -areaWidth << 8;
								}
								if ((slideY += step * 332800 / 1024) >> 8 > areaHeight) {
									slideY = areaHeight << 8;
								}
							} else {
								if ((slideX += slideSpeed * step / 1024) > 0) {
									slideX = 0;
								}
								if ((slideY -= step * 332800 / 1024) >> 8 < 0) {
									slideY = 0;
								}
								animateFace(frameDelta);
								talking = bubble.isTalking();
								bubble.update(step);
							}
							// Any key while paused makes the bubble skip ahead.
							if (keysPressed != 0 && (hintShown || quitAsked)) {
								bubble.skip();
							}
						}
					}
					break;
				case 4:
					next = updateResults();
					break;
				case 5:
					AdvBrainTrainer.updateTextBox(keysPressed, frameDelta);
					// The about text returns to the menu on accept or fire.
					next = (keysPressed & 0x20) == 0 && (keysPressed & 0x10) == 0 ? (byte) 0 : (byte) 2;
					break;
				case 11:
					{
						// A state 11 without a dialog goes straight to the menu.
						if (dialog == 0) {
							next = 2;
							break;
						}
						stateTime += frameDelta;
						// The score counter only counts up once the board has finished sliding in.
						if ((slideX += slideSpeed * frameDelta / 1024) > 0) {
							slideX = 0;
							if ((displayedScore += scoreSpeed * frameDelta / 1024) >> 8 > score) {
								displayedScore = score << 8;
							}
						}
						if ((slideY -= slideSpeed * frameDelta / 1024) >> 8 < 0) {
							slideY = 0;
						}
						bubble.update(frameDelta);
						animateFace(frameDelta);
						talking = bubble.isTalking();
						// Pages with a soft key layout are questions: accept and back end the
						// dialog with that answer at once.
						if (pageSoftKeys[dialogPage] > 0) {
							if ((keysPressed & 0x20) != 0) {
								next = closeDialog(true);
								break;
							}
							if ((keysPressed & 0x40) != 0) {
								next = closeDialog(false);
								break;
							}
						}
						if (keysPressed != 0 && stateTime >= 500) {
							boolean turned = false;
							// After 500 units a key either turns to the next page, once the bubble
							// shows its last part on a page without a question, or makes the
							// bubble skip ahead.
							if (bubble.isLastPage() && pageSoftKeys[dialogPage] == 0) {
								if (++dialogPage >= dialogLength) {
									next = closeDialog(true);
									break;
								}
								// A change of speaker or face releases the old images before
								// loading the new ones, and slides the face in again.
								if (pageSpeakers[dialogPage] != pageSpeakers[dialogPage - 1] || pageFaces[dialogPage] != pageFaces[dialogPage - 1]) {
									unloadFace();
									speaker = (byte) pageSpeakers[dialogPage];
									loadFace(pageFaces[dialogPage]);
									slideX = -areaWidth << 8;
								}
								// A page with no text shows dialogExtraText, which dialog 100 uses
								// for the unlocked exercise's name.
								String text = dialogExtraText != null && pageTexts[dialogPage] == null ? dialogExtraText : pageTexts[dialogPage];
								bubble.clear();
								bubble.setText(text, textFont, 153, 59);
								if (dialogPage < dialogLength - 1) {
									bubble.finished = true;
								}
								turned = true;
								// The previous page's layout is dropped and the new page's
								// question layout pushed, if it has one.
								popSoftKeys();
								if (pageSoftKeys[dialogPage] > 0) {
									pushSoftKeys((byte) pageSoftKeys[dialogPage]);
								}
							}
							if (!turned) {
								bubble.skip();
							}
						}
						break;
					}
				default:
					break;
			}
			if (next != 0) {
				// Release of the old state happens now; the new state's init runs on the next
				// frame, and pendingInit keeps paint from drawing freed resources in between.
				pendingInit = 1;
				switch (state) {
					case 1:
						AdvBrainTrainer.releaseImage(11);
						unloadAnimation(203);
						break;
					case 2:
						// The menu pushed one layout at init and another for the main or language
						// list, so two pops are needed.
						popSoftKeys();
						unloadAnimation(53);
						unloadAnimation(54);
						unloadAnimation(204);
						AdvBrainTrainer.closeMenu();
						releaseMenus();
						languageItems = null;
						AdvBrainTrainer.stopMusic();
						AdvBrainTrainer.unloadMusic(39);
						popSoftKeys();
						break;
					case 3:
						releaseExercise();
						break;
					case 4:
						scoreFont.dispose();
						unloadAnimation(201);
						AdvBrainTrainer.releaseImage(88);
						AdvBrainTrainer.releaseImage(82);
						AdvBrainTrainer.releaseImage(7);
						AdvBrainTrainer.releaseImage(8);
						AdvBrainTrainer.releaseImage(5);
						AdvBrainTrainer.releaseImage(29);
						AdvBrainTrainer.releaseImage(81);
						AdvBrainTrainer.releaseImage(80);
						unloadFace();
						bubble.clear();
						bubble = null;
						graphBarHeights = null;
						// The exam counts as done today only when no missed day was pending.
						if (mode == 0 && !missedDay) {
							examDone = 1;
						}
						missedDay = false;
						AdvBrainTrainer.saveSettings();
						break;
					case 5:
						popSoftKeys();
						aboutLines = null;
						AdvBrainTrainer.closeTextBox();
						break;
					case 11:
						// Leaving state 11 for state 11 releases the old dialog here, and the init
						// then sets up the dialog closeDialog chose.
						if (dialog != 0) {
							popSoftKeys();
							// Dialogs 6 and 7 keep the current speaker instead of restoring the
							// saved one (closeDialog sets it to 0 for dialog 6).
							if (dialog != 6 && dialog != 7) {
								speaker = (byte) savedSpeaker;
							}
							scoreFont.dispose();
							unloadAnimation(201);
							AdvBrainTrainer.releaseImage(88);
							AdvBrainTrainer.releaseImage(82);
							AdvBrainTrainer.releaseImage(31);
							AdvBrainTrainer.releaseImage(5);
							AdvBrainTrainer.releaseImage(29);
							unloadFace();
							bubble.clear();
							bubble = null;
							pageSpeakers = null;
							pageFaces = null;
							pageTexts = null;
							pageSoftKeys = null;
							dialogExtraText = null;
							popSoftKeys();
						}
						break;
					default:
						break;
				}
				// Frees the released resources before the new state loads its own.
				System.gc();
				state = next;
			}
			return;
		}
		// Init branch: runs once after each state change and at start-up.
		switch (state) {
			case 1:
				{
					// Paints the loading screen before loading starts, since loading blocks this
					// thread.
					repaint(0, 0, screenWidth, screenHeight);
					serviceRepaints();
					showProgress = true;
					progressDone = 0;
					// The bar is shown while image 35, the arrow image, is loaded.
					progressTotal = 6;
					AdvBrainTrainer.loadImage(35);
					showProgress = false;
					AdvBrainTrainer.loadImage(11);
					loadAnimation(203);
					AdvBrainTrainer.setFrameColor(100, 100, 100);
					AdvBrainTrainer.setScrollSizes(5, 8);
					AdvBrainTrainer.setBackgroundColor(255, 255, 255);
					AdvBrainTrainer.setTrackColor(100, 100, 100);
					AdvBrainTrainer.setHighlightColor(255, 0, 0);
					AdvBrainTrainer.setFocusColor(255, 255, 0);
					stateTime = 0;
					break;
				}
			case 2:
				{
					popSoftKeys();
					createMenus();
					subState = 0;
					// Language names are copied so the menu owns its own list.
					languageItems = new String[GameData.languageNames.length];
					for (int i = 0; i < GameData.languageNames.length; i++) {
						languageItems[i] = GameData.languageNames[i];
					}
					// On a first launch the language list comes first; otherwise the main menu
					// with layout 6.
					if (GameData.chooseLanguage) {
						openLanguageMenu();
						pushSoftKeys((byte) 7);
					}
					if (!GameData.chooseLanguage) {
						showMenu(mainMenuItems, mainMenuSelectedImages, mainMenuImages, null);
						menuLevel = 0;
						pushSoftKeys((byte) 6);
					}
					AdvBrainTrainer.loadMusic(39);
					playMusic(39, true);
					loadAnimation(53);
					loadAnimation(54);
					loadAnimation(204);
					// The text top margin is the row image height minus one font line, and is
					// saved so confirmation texts can restore it.
					AdvBrainTrainer.setTextTopMargin(textTopMargin = AdvBrainTrainer.imageHeight(53) - AdvBrainTrainer.fontHeight(font));
					AdvBrainTrainer.setLineSpacing(AdvBrainTrainer.imageHeight(53) / 2);
					// Returning from the reset or exit dialog reselects row 5 of the list it came
					// from.
					if (returnToOptions) {
						returnToOptions = false;
						showMenu(optionsItems, optionsSelectedImages, optionsImages, null);
						menuLevel = 1;
						AdvBrainTrainer.setMenuSelection(5);
						break;
					}
					if (returnToMainMenu) {
						returnToMainMenu = false;
						showMenu(mainMenuItems, mainMenuSelectedImages, mainMenuImages, null);
						menuLevel = 0;
						AdvBrainTrainer.setMenuSelection(5);
						break;
					}
					showMenu(mainMenuItems, mainMenuSelectedImages, mainMenuImages, null);
					menuLevel = 0;
					// Returning from the instructions dialog reselects the instructions row.
					if (dialog == 301) {
						AdvBrainTrainer.setMenuSelection(3);
						dialog = 0;
					}
					break;
				}
			case 3:
				{
					// Both layouts the menu pushed are dropped.
					popSoftKeys();
					popSoftKeys();
					subState = 0;
					loadAnimation(201);
					loadAnimation(233);
					AdvBrainTrainer.loadImage(10);
					AdvBrainTrainer.loadImage(0);
					AdvBrainTrainer.loadImage(15);
					AdvBrainTrainer.loadImage(89);
					AdvBrainTrainer.loadImage(5);
					loadFace(0);
					countdownFont.init(0, "321", 3, 1);
					for (int i = 0; i < 21; i++) {
						exerciseImages[i] = AdvBrainTrainer.exerciseImageIds[i];
						AdvBrainTrainer.loadImage(AdvBrainTrainer.exerciseImageIds[i]);
					}
					challengeExerciseIndex = 0;
					challengeExerciseCount = 0;
					challengeScoreSum = 0;
					if (mode == 0) {
						examExerciseCount = 3;
						// Outside the tutorial each exam starts fresh; in the tutorial index and
						// sum carry over between visits.
						if (!tutorialMode) {
							examExerciseIndex = 0;
							examScoreSum = 0;
						}
						// Exam exercises are chosen only at the start of an exam and reused for
						// its later exercises.
						if (examExerciseIndex == 0) {
							// picks distinct exercises among the unlocked ones
							examExercises = new int[examExerciseCount];
							for (int i = 0; i < examExerciseCount; i++) {
								boolean unique = false;
								while (!unique) {
									unique = true;
									int available;
									// Picks come from the first unlockedExercises + 3 menu
									// positions, at most 5; with none unlocked those are types 1,
									// 3 and 2, so the exam uses exactly those three.
									if ((available = 2 + unlockedExercises + 1) > 5) {
										available = 5;
									}
									// nextRandom() must be non-negative: every nextRandom() % n here and
									// below is used directly as an array index.
									int pick = AdvBrainTrainer.nextRandom() % available;
									for (int j = 0; j < i; j++) {
										if (exerciseOrder[pick] == examExercises[j]) {
											unique = false;
											break;
										}
									}
									// A repeated pick is also stored, then overwritten on the next
									// try.
									examExercises[i] = exerciseOrder[pick];
								}
							}
						}
						exerciseType = examExercises[examExerciseIndex];
					} else if (mode != 2) {
						examExercises = null;
						challengeExercises = null;
						for (int i = 0; i < 5; i++) {
							// Starting a practice resets the days since practice for that
							// exercise's menu position.
							if (exerciseOrder[i] == exerciseType) {
								daysSincePractice[i] = 0;
								break;
							}
						}
					} else {
						challengeExerciseCount = 5;
						lives = 5;
						if (!tutorialMode) {
							challengeExerciseIndex = 0;
							challengeScoreSum = 0;
						}
						if (challengeExerciseIndex == 0) {
							// The challenge plays types 0 to 4 in order with 5 lives.
							challengeExercises = new int[challengeExerciseCount];
							for (int i = 0; i < challengeExerciseCount; i++) {
								challengeExercises[i] = i;
							}
						}
						exerciseType = challengeExercises[challengeExerciseIndex];
					}
					livesEnabled = false;
					createExercise();
					showingIntro = true;
					introClosing = false;
					introOffset = 0;
					blinkTimer = 0;
					countdownValue = 0;
					countdownTimer = 0;
					countdown = false;
					stateTime = 0;
					countdownFrameTimer = 0;
					countdownFrame = 0;
					countdown = false;
					mistakes = 0;
					excludedTime = 0;
					hintShown = false;
					quitAsked = false;
					// The trainer screen starts off screen to the left and bottom.
					slideX = -areaWidth << 8;
					slideY = areaHeight << 8;
					slideSpeed = 256000;
					bubble = new SpeechBubble();
					keepBubblePosition = false;
					break;
				}
			case 4:
				{
					loadAnimation(201);
					AdvBrainTrainer.loadImage(88);
					AdvBrainTrainer.loadImage(82);
					AdvBrainTrainer.loadImage(7);
					AdvBrainTrainer.loadImage(8);
					AdvBrainTrainer.loadImage(5);
					AdvBrainTrainer.loadImage(29);
					AdvBrainTrainer.loadImage(81);
					AdvBrainTrainer.loadImage(80);
					AdvBrainTrainer.loadImage(31);
					scoreFont.init(31, "0123456789%", 11, 1);
					resultStep = 0;
					stateTime = 0;
					displayedScore = 0;
					scoreSpeed = 25600;
					slideX = -areaWidth << 8;
					slideY = areaHeight << 8;
					slideSpeed = 256000;
					stampTimer = 0;
					// Face set by rating: perfect uses set 0, poor set 2, the rest set 1; this and
					// the text tables have one row, for speaker 0.
					int[][] faces = {{2, 1, 1, 1, 0}};
					byte who = speaker;
					String[][] intros = {{AdvBrainTrainer.getText(GameData.txtResultIntro1), AdvBrainTrainer.getText(GameData.txtResultIntro2),
							AdvBrainTrainer.getText(GameData.txtResultIntro3)}};
					// Challenge results skip the random intro and outro lines.
					String intro = mode != 2 ? intros[who][AdvBrainTrainer.nextRandom() % 3] : "";
					String text = new StringBuffer().append(intro).append("=").toString();
					String rated;
					int rating;
					// Ratings: 100 gives 4, 90 to 99 gives 3, 75 to 89 gives 2, 51 to 74 gives 1,
					// anything lower 0.
					if (score == 100) {
						String[][] comments = {{AdvBrainTrainer.getText(GameData.txtScorePerfect1), AdvBrainTrainer.getText(GameData.txtScorePerfect2)}};
						rated = new StringBuffer().append(text).append(comments[who][AdvBrainTrainer.nextRandom() % 2]).toString();
						rating = 4;
					} else if (score >= 90) {
						String[][] comments = {{AdvBrainTrainer.getText(GameData.txtScoreExcellent1), AdvBrainTrainer.getText(GameData.txtScoreExcellent2),
								AdvBrainTrainer.getText(GameData.txtScoreExcellent3)}};
						rated = new StringBuffer().append(text).append(comments[who][AdvBrainTrainer.nextRandom() % 3]).toString();
						rating = 3;
					} else if (score >= 75) {
						String[][] comments = {{AdvBrainTrainer.getText(GameData.txtScoreGood1), AdvBrainTrainer.getText(GameData.txtScoreGood2),
								AdvBrainTrainer.getText(GameData.txtScoreGood3)}};
						rated = new StringBuffer().append(text).append(comments[who][AdvBrainTrainer.nextRandom() % 3]).toString();
						rating = 2;
					} else if (score >= 51) {
						String[][] comments = {{AdvBrainTrainer.getText(GameData.txtScoreFair1), AdvBrainTrainer.getText(GameData.txtScoreFair2),
								AdvBrainTrainer.getText(GameData.txtScoreFair3)}};
						rated = new StringBuffer().append(text).append(comments[who][AdvBrainTrainer.nextRandom() % 3]).toString();
						rating = 1;
					} else {
						String[][] comments = {{AdvBrainTrainer.getText(GameData.txtScorePoor1), AdvBrainTrainer.getText(GameData.txtScorePoor2),
								AdvBrainTrainer.getText(GameData.txtScorePoor3)}};
						rated = new StringBuffer().append(text).append(comments[who][AdvBrainTrainer.nextRandom() % 3]).toString();
						rating = 0;
					}
					String withSeparator = new StringBuffer().append(rated).append("=").toString();
					String[][] outros = {{AdvBrainTrainer.getText(GameData.txtResultOutro1), AdvBrainTrainer.getText(GameData.txtResultOutro2),
							AdvBrainTrainer.getText(GameData.txtResultOutro3)}};
					StringBuffer buffer;
					String outro;
					if (mode != 2) {
						buffer = new StringBuffer().append(withSeparator);
						outro = outros[who][AdvBrainTrainer.nextRandom() % 3];
					} else {
						buffer = new StringBuffer().append(withSeparator);
						outro = "";
					}
					String message = buffer.append(outro).toString();
					(bubble = new SpeechBubble()).setText(message, textFont, 153, 59);
					loadFace(faces[speaker][rating]);
					int sum = 0;
					int count = 0;
					// Exam graphs show 30 days once more than 7 days were played; every other
					// case, and the challenge, shows 7 bars.
					int bars = (new int[]{30, 7, 0})[mode] > 7 && dayCount > 7 ? 30 : 7;
					graphBarCount = (byte) bars;
					graphBarHeights = new int[bars];
					for (int i = 0; i < graphBarCount; i++) {
						// Bar i starts i * 100 / count points below zero, in 8.8 fixed point, so
						// the bars rise one after another; with 7 bars bar 3 starts near -43.
						graphBarHeights[i] = (-i * 100 << 8) / graphBarCount;
						byte value;
						// Empty slots and zero scores stay out of the average.
						if ((value = getScoreHistory(i)) != 101 && value > 0) {
							sum += value;
							count++;
							lastGraphBar = i;
						}
					}
					byte previousAverage = averageScore;
					// averageScore is kept in percent like the scores; the graph draws a mean of 80
					// at 80 * 79 / 100 = 63 px above the baseline at y 204.
					averageScore = count > 0 ? (byte) (sum / count) : 0;
					// A rising average extends the streak of its mode and any other result resets
					// it; the challenge keeps no streak.
					if (mode == 0) {
						if (averageScore > previousAverage) {
							examImprovementStreak++;
						} else {
							examImprovementStreak = 0;
						}
					} else if (mode == 1) {
						practiceImprovementStreak = averageScore > previousAverage ? (byte) (practiceImprovementStreak + 1) : 0;
					}
					popSoftKeys();
					AdvBrainTrainer.saveSettings();
					break;
				}
			case 5:
				{
					// tightWrap is switched off only for this wrap and must be restored
					// afterwards.
					boolean chinese = AdvBrainTrainer.tightWrap;
					AdvBrainTrainer.tightWrap = false;
					aboutLines = AdvBrainTrainer.wrapText("Advanced Brain Trainer=v00.02.04=Copyright Example Games 2006", areaWidth, font);
					AdvBrainTrainer.tightWrap = chinese;
					showText(aboutLines);
					pushSoftKeys((byte) 7);
					break;
				}
			case 11:
				// initDialog does nothing when dialog is 0, and the next update then returns to
				// the menu.
				initDialog();
				break;
			default:
				break;
		}
		// Keys pressed during loading are dropped so they do not act on the new state.
		clearKeys();
		pendingInit = 0;
		introPending = false;
	}

	private byte updateIntro() {
		// stateTime also counts while the language menu is open.
		stateTime += frameDelta;
		boolean advance = false;
		if (languageMenu) {
			// The list starts at the current language the first time it is shown.
			if (firstLanguageMenu) {
				AdvBrainTrainer.setMenuSelection(GameData.language);
				firstLanguageMenu = false;
			}
			int choice = AdvBrainTrainer.updateMenu(keysPressed, frameDelta);
			// 0x30 is fire or accept; either one takes the highlighted language.
			if ((keysPressed & 0x30) != 0) {
				GameData.language = (byte) choice;
				AdvBrainTrainer.saveSettings();
				GameData.loadLanguage(GameData.language);
				clearKeys();
				popSoftKeys();
				languageMenu = false;
				GameData.chooseLanguage = false;
				advance = true;
			}
		} else {
			switch (introStep) {
				case 2:
					advance = true;
					break;
				case 3:
					// The sound question: accept or fire turns sound on, back turns it off.
					AdvBrainTrainer.updateTextBox(keysPressed, frameDelta);
					if ((keysPressed & 0x30) != 0) {
						popSoftKeys();
						GameData.soundOn = true;
						AdvBrainTrainer.closeTextBox();
						advance = true;
						break;
					}
					if ((keysPressed & 0x40) != 0) {
						popSoftKeys();
						GameData.soundOn = false;
						AdvBrainTrainer.closeTextBox();
						advance = true;
					}
					break;
				default:
					{
						// Steps 0 and 1 last 3000 units or until a key.
						if (introStep <= 1) {
							if (keysPressed == 0 && stateTime < 3000) {
								break;
							}
							advance = true;
							stateTime = 0;
							break;
						}
						// From step 4 stateTime advances twice per frame, so this wait lasts about
						// half as long.
						stateTime += frameDelta;
						if (keysPressed == 0 && stateTime < 3000) {
							break;
						}
						// The opening dialog is chosen by priority: tutorial, missed day, poor
						// exams, a neglected exercise, early hours, late hours, then a normal
						// greeting.
						if (tutorialMode) {
							dialog = 1;
							return 11;
						}
						if (missedDay) {
							dialog = 19;
							return 11;
						}
						// Counts stored exam scores up to the first empty slot; a full history
						// counts 30.
						int count = 30;
						int poor = 0;
						for (int i = 0; i < 30; i++) {
							if (examScores[i] == 101) {
								count = i;
								break;
							}
						}
						if (count >= 2) {
							for (int i = 0; i < count; i++) {
								// Zero scores, such as skipped days, are not counted as poor.
								if (examScores[i] != 0 && examScores[i] < 55) {
									poor++;
								}
							}
							if (poor >= 2 && examDone == 0) {
								dialog = 21;
								return 11;
							}
						}
						// The first exercise unpracticed for 10 days or more is remembered for the
						// practice that dialog 20 starts.
						for (int i = 0; i < 5; i++) {
							if (daysSincePractice[i] >= 10) {
								dialog = 20;
								neglectedExercise = (byte) i;
								return 11;
							}
						}
						// The hour comes from hourOfDay, so hours 0 to 6 give the early greeting
						// and 22 or later the late one.
						if (hourOfDay(startTime) <= 6) {
							dialog = 18;
							return 11;
						}
						if (hourOfDay(startTime) >= 22) {
							dialog = 17;
							return 11;
						}
						dialog = 16;
						return 11;
					}
			}
		}
		if (advance) {
			introStep++;
			// Step 2 shows the language list only when a language still has to be chosen;
			// otherwise the next update passes straight through it.
			if (introStep == 2 && GameData.chooseLanguage) {
				pushSoftKeys((byte) 7);
				languageItems = new String[GameData.languageNames.length];
				for (int i = 0; i < GameData.languageNames.length; i++) {
					languageItems[i] = GameData.languageNames[i];
				}
				AdvBrainTrainer.setupMenuSimple(languageItems, areaX, areaY, areaWidth, areaHeight, 5, font, 255, 255, 255, 0, true);
				languageMenu = true;
			}
			if (introStep == 3) {
				showText(AdvBrainTrainer.wrapText(AdvBrainTrainer.getText(GameData.txtSound), areaWidth, font));
				pushSoftKeys((byte) 2);
			}
		}
		return 0;
	}

	private static void showMenu(String[] items, short[] selectedImages, short[] images, boolean[] flags) {
		// Each list sets these colours and its fixed geometry at 43,125 and 154x166 again, since
		// text boxes and the intro list change them.
		AdvBrainTrainer.setHighlightColor(240, 240, 240);
		AdvBrainTrainer.setFrameColor(0, 0, 0);
		AdvBrainTrainer.disabledRed = 255;
		AdvBrainTrainer.disabledGreen = 141;
		AdvBrainTrainer.disabledBlue = 0;
		AdvBrainTrainer.setupList(items, selectedImages, images, null, (short) -1, false, 43, 125, 154, 166, 5, font, 204, 204, 204, 1, true);
	}

	private static void showText(String[] lines) {
		// Confirmation texts start at the top of the full area; callers restore textTopMargin when
		// the text closes.
		AdvBrainTrainer.setTextTopMargin(0);
		AdvBrainTrainer.setupTextBox(lines, areaX, areaY, areaWidth, areaHeight, 7, font, 255, 255, 255, 0, true);
	}

	private void createMenus() {
		// Empty entries leave rows without text, such as row 1 of the main menu.
		String[] main = {AdvBrainTrainer.getText(GameData.txtMenuPlay), null, AdvBrainTrainer.getText(GameData.txtMenuOptions),
				AdvBrainTrainer.getText(GameData.txtMenuInstructions), AdvBrainTrainer.getText(GameData.txtMenuAbout),
				AdvBrainTrainer.getText(GameData.txtMenuExit)};
		mainMenuItems = new String[main.length];
		for (int i = 0; i < main.length; i++) {
			mainMenuItems[i] = main[i];
		}
		if (mainMenuSelectedImages == null) {
			mainMenuSelectedImages = new short[main.length];
			mainMenuImages = new short[main.length];
		}
		for (int i = 0; i < main.length; i++) {
			mainMenuSelectedImages[i] = 53;
			mainMenuImages[i] = 54;
		}
		String[] options = {null, AdvBrainTrainer.getText(GameData.txtSound), null, AdvBrainTrainer.getText(GameData.txtMenuLanguage), null,
				AdvBrainTrainer.getText(GameData.txtMenuReset)};
		optionsItems = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			optionsItems[i] = options[i];
		}
		if (optionsSelectedImages == null) {
			optionsSelectedImages = new short[options.length];
			optionsImages = new short[options.length];
		}
		for (int i = 0; i < options.length; i++) {
			optionsSelectedImages[i] = 53;
			optionsImages[i] = 54;
		}
		String[] sound = {AdvBrainTrainer.getText(GameData.txtSoundOff), AdvBrainTrainer.getText(GameData.txtSoundOn), null};
		soundItems = new String[sound.length];
		for (int i = 0; i < sound.length; i++) {
			soundItems[i] = sound[i];
		}
		// The challenge row stays empty until the challenge is unlocked.
		String[] modes = {AdvBrainTrainer.getText(GameData.txtModeExam), AdvBrainTrainer.getText(GameData.txtModePractice),
				challengeUnlocked > 0 ? AdvBrainTrainer.getText(GameData.txtModeChallenge) : null};
		modeItems = new String[modes.length];
		for (int i = 0; i < modeItems.length; i++) {
			modeItems[i] = modes[i];
		}
		if (modeSelectedImages == null) {
			modeSelectedImages = new short[modeItems.length];
			modeImages = new short[modeItems.length];
		}
		for (int i = 0; i < modeItems.length; i++) {
			modeSelectedImages[i] = 53;
			modeImages[i] = 54;
		}
		String[] exercises = {AdvBrainTrainer.getText(GameData.txtTwoStageExercise), AdvBrainTrainer.getText(GameData.txtFastRampExercise),
				AdvBrainTrainer.getText(GameData.txtAlternatingExercise), AdvBrainTrainer.getText(GameData.txtRampExercise),
				AdvBrainTrainer.getText(GameData.txtAcceleratingExercise)};
		exerciseItems = new String[exercises.length];
		// Only the unlocked exercise rows get text; the others stay empty.
		for (int i = 0; i < 2 + unlockedExercises; i++) {
			exerciseItems[i] = exercises[i];
		}
		// Image arrays are allocated once, so after the first call only the ids are rewritten.
		if (exerciseMenuSelectedImages == null) {
			exerciseMenuSelectedImages = new short[exerciseItems.length];
			exerciseMenuImages = new short[exerciseItems.length];
		}
		for (int i = 0; i < exerciseItems.length; i++) {
			exerciseMenuSelectedImages[i] = 53;
			exerciseMenuImages[i] = 54;
		}
	}

	private void releaseMenus() {
		mainMenuItems = null;
		optionsItems = null;
		soundItems = null;
		modeItems = null;
		exerciseItems = null;
		// Dropping the texts before a rebuild lets the old strings be collected.
		System.gc();
	}

	private void openLanguageMenu() {
		menuLevel = 4;
		// The language list reuses the options row images and marks the current language.
		showMenu(languageItems, optionsSelectedImages, optionsImages, null);
		AdvBrainTrainer.setMenuSelection(GameData.language);
		AdvBrainTrainer.setMenuMark(GameData.language);
	}

	private static void releaseExercise() {
		// Three pops undo the layouts of play: the countdown's 12 and the two pushed at the start
		// of the state.
		popSoftKeys();
		unloadAnimation(233);
		unloadAnimation(201);
		AdvBrainTrainer.releaseImage(10);
		AdvBrainTrainer.releaseImage(0);
		AdvBrainTrainer.releaseImage(15);
		AdvBrainTrainer.releaseImage(89);
		AdvBrainTrainer.releaseImage(5);
		unloadFace();
		for (int i = 0; i < 21; i++) {
			AdvBrainTrainer.releaseImage(AdvBrainTrainer.exerciseImageIds[i]);
		}
		countdownFont.dispose();
		// Unfinished tutorial exercise lists are kept for the next state 3 init.
		if (mode == 0) {
			if (!tutorialMode || examExerciseIndex >= examExerciseCount) {
				examExercises = null;
			}
		} else if (mode == 2 && (!tutorialMode || challengeExerciseIndex >= challengeExerciseCount)) {
			challengeExercises = null;
		}
		exercise.release();
		exercise = null;
		popSoftKeys();
		bubble.clear();
		bubble = null;
		popSoftKeys();
	}

	private static void drawScoreResult(Graphics graphics, int x, int y) {
		int boardX = 0;
		int boardY = 0;
		int faceX = 0;
		int faceY = 0;
		int deskX = 0;
		int deskY = 0;
		// At step 0 only the board and desk slide, while the face moves the opposite way; at steps
		// 1 and 2 everything moves together with the graph.
		switch (resultStep) {
			case 0:
				boardX = x + 42;
				boardY = 66;
				faceX = areaWidth - (areaWidth + x) + 103;
				faceY = 78;
				deskX = 38;
				deskY = y + 180;
				break;
			case 1:
			case 2:
				boardX = x + 42;
				boardY = 66;
				faceX = x + 103;
				faceY = 78;
				deskX = x + 38;
				deskY = y + 180;
				break;
			default:
				break;
		}
		AdvBrainTrainer.drawImage(graphics, 29, boardX, boardY);
		String percent = AdvBrainTrainer.formatNumber("$%", displayedScore >> 8);
		// Numbers are centred on the 77x89 board.
		scoreFont.drawText(graphics, percent, boardX + (77 - scoreFont.measureWidth(percent) >> 1), boardY + (89 - scoreFont.charHeight >> 1), -1);
		// The first stamp appears once the counter reaches the score, the second 300 units later.
		if (displayedScore >> 8 >= score) {
			AdvBrainTrainer.drawImage(graphics, 81, x + 47, 76);
			if (stampTimer >= 300) {
				AdvBrainTrainer.drawImage(graphics, 80, x + 59, 124);
			}
		}
		drawFace(graphics, faceX, faceY);
		AdvBrainTrainer.drawImage(graphics, 5, deskX, deskY);
		bubble.draw(graphics, x + 43, y + 196);
	}

	private static void drawGraph(Graphics graphics, int x, int y) {
		int left;
		// The graph sits one area width to the right, so it slides in as x goes to -areaWidth.
		AdvBrainTrainer.drawImage(graphics, 8, (left = x + areaWidth) + 35, 91);
		AdvBrainTrainer.drawImage(graphics, 7, left + 55, 116);
		titleFont.drawText(graphics, AdvBrainTrainer.getText(GameData.txtGraphTitle),
				left + 120 + (0 - titleFont.measureWidth(AdvBrainTrainer.getText(GameData.txtGraphTitle)) >> 1),
				98 + (0 - titleFont.charHeight >> 1), -1);
		int barWidth;
		int gap;
		// 7 bars are 16 px apart with 3 px gaps, 30 bars 3 px apart with 1 px gaps.
		if (graphBarCount == 7) {
			barWidth = 16;
			gap = 3;
		} else {
			barWidth = 3;
			gap = 1;
		}
		int graphX = left + 68;
		for (int i = 0; i < graphBarCount; i++) {
			byte value = getScoreHistory(i);
			int barHeight = graphBarHeights[i] >> 8;
			if (value != 101 && barHeight > 0) {
				// Scores in percent map to 79 px at most above the baseline at y 204; a score of
				// 50 is 39 px tall.
				int pixels = barHeight * 79 / 100;
				graphics.setColor(240, 120, 0);
				graphics.fillRect(graphX + i * barWidth, 204 - pixels, barWidth - gap, pixels);
			}
		}
		graphics.setColor(16711680);
		int averageY = averageScore * 79 / 100;
		graphics.drawLine(graphX, 204 - averageY, graphX + 117, 204 - averageY);
		byte best;
		switch (mode) {
			case 0:
				best = bestExamScore;
				break;
			case 1:
				best = bestPracticeScores[exerciseType];
				break;
			case 2:
				best = bestChallengeScore;
				break;
			default:
				best = 101;
				break;
		}
		int bestY = best;
		// Without a best score no line is drawn and its label is placed from the 101 marker.
		if (best != 101) {
			bestY = bestY * 79 / 100;
			graphics.setColor(255);
			graphics.drawLine(graphX, 204 - bestY, graphX + 117, 204 - bestY);
		}
		textFont.drawText(graphics, AdvBrainTrainer.getText(GameData.txtBestScore),
				graphX + 117 - textFont.measureWidth(AdvBrainTrainer.getText(GameData.txtBestScore)), 204 - bestY - textFont.charHeight, -1);
		textFont.drawText(graphics, AdvBrainTrainer.getText(GameData.txtAverageScore), graphX, 204 - averageY, -1);
		if (mode == 0) {
			int days = dayCount;
			// The day label leaves out the missed day, which belongs to the zero score already
			// stored.
			if (missedDay) {
				days--;
			}
			String label = AdvBrainTrainer.formatNumber("$", days);
			// The last filled bar is labelled with the current day and gets a tick mark.
			titleFont.drawText(graphics, label, graphX + lastGraphBar * barWidth + (barWidth - 1 >> 1) - (titleFont.measureWidth(label) >> 1), 208, -1);
			graphics.setColor(0);
			graphics.drawLine(graphX + lastGraphBar * barWidth + (barWidth - 1 >> 1), 202, graphX + lastGraphBar * barWidth + (barWidth - 1 >> 1), 206);
			// Far enough right, the middle bar is labelled too: with 30 bars, last bar 20 and day
			// 40, bar 15 shows day 35.
			if (lastGraphBar > (graphBarCount >> 1) + 2) {
				String middle = AdvBrainTrainer.formatNumber("$", days - (lastGraphBar - (graphBarCount >> 1)));
				titleFont.drawText(graphics, middle, graphX + (graphBarCount >> 1) * barWidth + (barWidth - 1 >> 1) - (titleFont.measureWidth(middle) >> 1), 208, -1);
				graphics.setColor(0);
				graphics.drawLine(graphX + (graphBarCount >> 1) * barWidth + (barWidth - 1 >> 1), 202,
						graphX + (graphBarCount >> 1) * barWidth + (barWidth - 1 >> 1), 206);
			}
		}
	}

	private static byte updateResults() {
		stateTime += frameDelta;
		switch (resultStep) {
			case 0:
				// The counter runs 25600 per 1024 units, 100 points per second, and stampTimer
				// only runs once it reaches the score.
				if ((slideX += slideSpeed * frameDelta / 1024) > 0) {
					slideX = 0;
					if ((displayedScore += scoreSpeed * frameDelta / 1024) >> 8 > score) {
						displayedScore = score << 8;
						stampTimer += frameDelta;
					}
				}
				if ((slideY -= slideSpeed * frameDelta / 1024) >> 8 < 0) {
					slideY = 0;
				}
				bubble.update(frameDelta);
				animateFace(frameDelta);
				talking = bubble.isTalking();
				break;
			case 1:
				// Bars grow 76800 per 1024 units, 300 points per second, each stopping at its
				// stored score, and only after the graph has slid fully in.
				if ((slideX -= slideSpeed * frameDelta / 1024) >> 8 < -areaWidth) {
					slideX = -areaWidth << 8;
					for (int i = 0; i < graphBarCount; i++) {
						graphBarHeights[i] += 76800 * frameDelta / 1024;
						byte value = getScoreHistory(i);
						if (graphBarHeights[i] >> 8 > value && value != 101) {
							graphBarHeights[i] = value << 8;
						}
					}
				}
				break;
			case 2:
				// Step 2 slides back to the board for the comment text.
				if ((slideX += slideSpeed * frameDelta / 1024) >> 8 > 0) {
					slideX = 0;
				}
				bubble.update(frameDelta);
				animateFace(frameDelta);
				talking = bubble.isTalking();
				break;
			default:
				break;
		}
		if (keysPressed != 0 && stateTime >= 500) {
			boolean newText = false;
			// A key after 500 units moves to the next step only once the bubble shows its last
			// part; before that it skips ahead.
			if (bubble.isLastPage()) {
				if (resultStep == 0) {
					stateTime = 0;
					resultStep++;
					slideX = 0;
					slideY = 0;
					// The challenge has no graph, so step 0 goes straight to 3.
					if (mode == 2) {
						resultStep = resultStep + 2;
					}
				} else if (resultStep == 1) {
					stateTime = 0;
					resultStep++;
					if (mode != 2) {
						newText = true;
						byte who = speaker;
						String intro = (new String[][]{{AdvBrainTrainer.getText(GameData.txtGraphIntro1), AdvBrainTrainer.getText(GameData.txtGraphIntro2),
								AdvBrainTrainer.getText(GameData.txtGraphIntro3)}})[who][AdvBrainTrainer.nextRandom() % 3];
						String text = new StringBuffer().append(intro).append("=").toString();
						// With an earlier score, the comment compares this score with the best,
						// the average and the previous result, e.g. 85 against average 80 and
						// previous 90 gives the above average but worse line.
						if (lastScoreIndex > 0) {
							byte best = mode == 0 ? bestExamScore : bestPracticeScores[exerciseType];
							byte previous = (mode == 0 ? examScores : practiceScores[exerciseType])[lastScoreIndex - 1];
							String[][] comments;
							if (score == best) {
								comments = new String[][]{{AdvBrainTrainer.getText(GameData.txtEqualsBest1), AdvBrainTrainer.getText(GameData.txtEqualsBest2),
										AdvBrainTrainer.getText(GameData.txtEqualsBest3)}};
							} else if (score > averageScore && score > previous) {
								comments = new String[][]{{AdvBrainTrainer.getText(GameData.txtAboveAverageImproved1),
										AdvBrainTrainer.getText(GameData.txtAboveAverageImproved2), AdvBrainTrainer.getText(GameData.txtAboveAverageImproved3)}};
							} else if (score > averageScore && score <= previous) {
								comments = new String[][]{{AdvBrainTrainer.getText(GameData.txtAboveAverageWorse1),
										AdvBrainTrainer.getText(GameData.txtAboveAverageWorse2), AdvBrainTrainer.getText(GameData.txtAboveAverageWorse3)}};
							} else if (score <= averageScore && score > previous) {
								comments = new String[][]{{AdvBrainTrainer.getText(GameData.txtBelowAverageImproved1),
										AdvBrainTrainer.getText(GameData.txtBelowAverageImproved2), AdvBrainTrainer.getText(GameData.txtBelowAverageImproved3)}};
							} else {
								comments = new String[][]{{AdvBrainTrainer.getText(GameData.txtBelowAverageWorse1),
										AdvBrainTrainer.getText(GameData.txtBelowAverageWorse2), AdvBrainTrainer.getText(GameData.txtBelowAverageWorse3)}};
							}
							String commented = new StringBuffer().append(text).append(comments[who][AdvBrainTrainer.nextRandom() % 3]).toString();
							text = new StringBuffer().append(commented).append("=").toString();
						}
						int roll;
						int choices;
						// Exams pick from two remark kinds; practice also allows exercise tips.
						if (mode == 0) {
							roll = AdvBrainTrainer.nextRandom();
							choices = 2;
						} else {
							roll = AdvBrainTrainer.nextRandom();
							choices = 3;
						}
						String[][] remarks = null;
						switch (roll % choices) {
							case 0:
								// The first remark kind picks in order: too slow, many mistakes,
								// then the average band.
								if (totalTime >= 300000) {
									remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtTooSlow1), AdvBrainTrainer.getText(GameData.txtTooSlow2)}};
									break;
								}
								if (mistakes >= 10) {
									remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtManyMistakes1), AdvBrainTrainer.getText(GameData.txtManyMistakes2)}};
									break;
								}
								if (averageScore >= 100) {
									remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtAveragePerfect1), AdvBrainTrainer.getText(GameData.txtAveragePerfect2)}};
									break;
								}
								if (averageScore > 90) {
									remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtAverageExcellent1), AdvBrainTrainer.getText(GameData.txtAverageExcellent2)}};
									break;
								}
								if (averageScore > 75) {
									remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtAverageGood1), AdvBrainTrainer.getText(GameData.txtAverageGood2)}};
									break;
								}
								remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtAverageLow1), AdvBrainTrainer.getText(GameData.txtAverageLow2)}};
								break;
							case 1:
								{
									String[][] tips;
									switch (AdvBrainTrainer.nextRandom() % 6) {
										case 0:
											tips = new String[][]{{AdvBrainTrainer.getText(GameData.txtTip1a), AdvBrainTrainer.getText(GameData.txtTip1b)}};
											break;
										case 1:
											tips = new String[][]{{AdvBrainTrainer.getText(GameData.txtTip2a), AdvBrainTrainer.getText(GameData.txtTip2b)}};
											break;
										case 2:
											tips = new String[][]{{AdvBrainTrainer.getText(GameData.txtTip3a), AdvBrainTrainer.getText(GameData.txtTip3b)}};
											break;
										case 3:
											tips = new String[][]{{AdvBrainTrainer.getText(GameData.txtTip4a), AdvBrainTrainer.getText(GameData.txtTip4b)}};
											break;
										case 4:
											tips = new String[][]{{AdvBrainTrainer.getText(GameData.txtTip5a), AdvBrainTrainer.getText(GameData.txtTip5b)}};
											break;
										case 5:
											tips = new String[][]{{AdvBrainTrainer.getText(GameData.txtTip6a), AdvBrainTrainer.getText(GameData.txtTip6b)}};
											break;
										default:
											tips = null;
											break;
									}
									if (tips != null) {
										text = new StringBuffer().append(text).append(tips[who][AdvBrainTrainer.nextRandom() % 2]).toString();
									}
									break;
								}
							case 2:
								switch (exerciseType) {
									case 0:
										remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtAcceleratingTip1), AdvBrainTrainer.getText(GameData.txtAcceleratingTip2)}};
										break;
									case 1:
										remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtTwoStageTip1), AdvBrainTrainer.getText(GameData.txtTwoStageTip2)}};
										break;
									case 2:
										remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtAlternatingTip1), AdvBrainTrainer.getText(GameData.txtAlternatingTip2)}};
										break;
									case 3:
										remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtFastRampTip1), AdvBrainTrainer.getText(GameData.txtFastRampTip2)}};
										break;
									case 4:
										remarks = new String[][]{{AdvBrainTrainer.getText(GameData.txtRampTip1), AdvBrainTrainer.getText(GameData.txtRampTip2)}};
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						if (remarks != null) {
							text = new StringBuffer().append(text).append(remarks[who][AdvBrainTrainer.nextRandom() % 2]).toString();
						}
						bubble.clear();
						bubble.setText(text, textFont, 153, 59);
					}
				} else {
					stateTime = 0;
					resultStep = resultStep + 1;
				}
			}
			if (!newText) {
				bubble.skip();
			}
		}
		// The finished results decide what follows: tutorial progress, unlocks, streak praise, a
		// declining or low score talk, or the menu.
		if (resultStep >= 3) {
			if (tutorialMode) {
				if (unlockedExercises < 2) {
					unlockedExercises++;
				}
				AdvBrainTrainer.saveSettings();
				dialog = 8;
				return 11;
			}
			// Each unlock needs a day count: the third exercise after day 1, the fourth after day
			// 2, the challenge after day 3 with more than 60, the fifth after day 4 with more than
			// 80.
			if (dayCount >= 1 && unlockedExercises == 0) {
				dialog = 100;
				return 11;
			}
			if (dayCount >= 2 && unlockedExercises == 1) {
				dialog = 100;
				return 11;
			}
			if (dayCount >= 3 && challengeUnlocked == 0 && score > 60) {
				dialog = 101;
				return 11;
			}
			if (dayCount >= 4 && unlockedExercises == 2 && score > 80) {
				dialog = 100;
				return 11;
			}
			// Streak praise is checked only after a practice or challenge, though it reads both
			// streaks.
			if (mode != 0) {
				if (examImprovementStreak >= 3) {
					examImprovementStreak = 0;
					dialog = 9;
					return 11;
				}
				if (practiceImprovementStreak >= 3) {
					practiceImprovementStreak = 0;
					dialog = 9;
					return 11;
				}
			}
			if (mode == 0) {
				int count = -1;
				for (int i = 0; i < 30; i++) {
					if (examScores[i] == 101) {
						count = i;
						break;
					}
				}
				if (count < 0) {
					count = 30;
				}
				// Three strictly falling exam scores, e.g. 80, 70, 60, start dialog 13.
				if (count >= 3) {
					boolean declining = true;
					for (int i = count - 3; i < count - 1; i++) {
						if (examScores[i + 1] >= examScores[i]) {
							declining = false;
							break;
						}
					}
					if (declining) {
						dialog = 13;
						return 11;
					}
				}
			}
			switch (mode) {
				case 0:
					{
						int count = -1;
						for (int i = 0; i < 30; i++) {
							if (examScores[i] == 101) {
								count = i;
								break;
							}
						}
						if (count < 0) {
							count = 30;
						}
						// Three last scores all at 50 or below start dialog 11.
						if (count >= 3) {
							boolean low = true;
							for (int i = count - 1; i >= count - 3; i--) {
								if (examScores[i] > 50) {
									low = false;
									break;
								}
							}
							if (low) {
								dialog = 11;
								return 11;
							}
						}
						break;
					}
				case 1:
					{
						int count = -1;
						for (int i = 0; i < 7; i++) {
							if (practiceScores[exerciseType][i] == 101) {
								count = i;
								break;
							}
						}
						if (count < 0) {
							count = 7;
						}
						if (count >= 3) {
							boolean low = true;
							for (int i = count - 1; i >= count - 3; i--) {
								if (practiceScores[exerciseType][i] > 50) {
									low = false;
									break;
								}
							}
							if (low) {
								dialog = 11;
								return 11;
							}
						}
						break;
					}
				default:
					break;
			}
			return 2;
		}
		return 0;
	}

	/** Replaces the image of every visible frame of an animation. */
	public static void setAnimationImage(int id, int image) {
		// Writes into the shared GameData table, so every later draw of the animation uses the new
		// image; frames with image -1 stay empty.
		if (id >= 99 && id < 201) {
			int animation = id - 99;
			short[][] frames = GameData.animations[animation];
			for (int i = 0; i < frames.length; i++) {
				if (frames[i][frameImageIndex] != -1) {
					GameData.animations[animation][i][frameImageIndex] = (short) image;
				}
			}
		}
	}

	public static int getGroupMember(int id, int index) {
		short[] group;
		// Returns -1 for ids below the group range or an index past the group's end.
		if (id >= 201 && (group = GameData.animationGroups[id - 201]).length > index) {
			return group[index];
		}
		return -1;
	}

	private static int hourOfDay(long time) {
		// Hours since midnight of the epoch day, that is UTC time of day.
		return (int) (time % 86400000L / 3600000L);
	}

	public static void drawHintScreen(Graphics graphics, int x, int y) {
		AdvBrainTrainer.setColor(graphics, 0);
		fillRect(graphics, 0, 0, screenWidth, screenHeight);
		// The background animation moves up as the screen slides down, so it leaves together with
		// the face and desk.
		drawAnimation(graphics, frameDelta, 201, 0, -y, 0L, false);
		int faceX = areaWidth - (areaWidth + x) + 103;
		int deskY = y + 180;
		drawFace(graphics, faceX, 78);
		AdvBrainTrainer.drawImage(graphics, 5, 38, deskY);
		bubble.draw(graphics, 43, 196);
		if (hintShown || quitAsked) {
			AdvBrainTrainer.drawImage(graphics, 88, centerX - (AdvBrainTrainer.imageWidth(88) >> 1), 0);
			String round = AdvBrainTrainer.formatNumber("$/", roundIndex + 1);
			String total = AdvBrainTrainer.formatNumber("$", roundCount);
			drawCounter(graphics, new StringBuffer().append(round).append(total).toString());
			drawTitle(graphics, AdvBrainTrainer.getText(GameData.txtPaused));
		}
	}

	private static void showBubbleText() {
		// Restarts the bubble with the quit text while asking to quit, else the exercise's own
		// text.
		hintTime = 0L;
		bubble.clear();
		if (exercise != null && exercise.text != null) {
			String text = quitAsked ? tutorialMode ? AdvBrainTrainer.getText(GameData.txtQuitTutorialConfirm)
					: AdvBrainTrainer.getText(GameData.txtQuitConfirm) : exercise.text;
			bubble.setText(text, textFont, 153, 59);
		}
		// Without keepBubblePosition the trainer screen slides in again from off screen.
		if ((!hintShown || !quitAsked) && !keepBubblePosition) {
			slideX = -areaWidth << 8;
			slideY = areaHeight << 8;
			slideSpeed = 256000;
		}
		keepBubblePosition = false;
	}

	private static void handleSoftKeys() {
		// The accept key flips the hint; its text is set only when the hint opens.
		if ((keysPressed & 0x20) != 0 && (hintShown = !hintShown)) {
			showBubbleText();
		}
		// Back opens the quit question with layout 2 unless it is already open.
		if ((keysPressed & 0x40) != 0 && !quitAsked) {
			pushSoftKeys((byte) 2);
			quitAsked = true;
			showBubbleText();
		}
	}

	private static void computeScore() {
		// A round counts as one mistake when any of its stages was answered wrong.
		if (exercise.stageCount - exercise.correctCount > 0) {
			mistakes++;
		}
		excludedTime += exercise.getExcludedTime();
		// The score is computed only after the last round, from the mistakes of all rounds.
		if (roundIndex >= roundCount) {
			int time = stateTime > excludedTime ? stateTime - excludedTime : 0;
			totalTime = stateTime;
			int penalty;
			// The time penalty is factor times the time in 10000-unit steps, in 8.8 fixed point,
			// capped at 35: factor 3 with 50000 units (about 49 s) gives (50000 << 8) / 10000 =
			// 1280, then 3 * 1280 >> 8 = 15.
			if ((penalty = exercise.getTimeFactor() * ((time << 8) / 10000) >> 8) > 35) {
				penalty = 35;
			}
			// For 2 mistakes with a penalty of 5 and a time penalty of 15, the score is 100 - 10 -
			// 15 = 75; it never falls below 0.
			if ((score = 100 - mistakes * exercise.getMistakePenalty() - penalty) < 0) {
				score = 0;
			}
			if (mode == 1) {
				int type = exerciseType;
				int result = score;
				if (type >= 0 && type <= 5) {
					int slot = -1;
					// Practice results fill the first empty of 7 slots; when full the oldest is
					// shifted out and the new one goes in the last slot.
					for (int i = 0; i < 7; i++) {
						if (practiceScores[type][i] == 101) {
							slot = i;
							break;
						}
					}
					if (slot < 0) {
						for (int i = 0; i < 6; i++) {
							practiceScores[type][i] = practiceScores[type][i + 1];
						}
						slot = 6;
					}
					practiceScores[type][slot] = (byte) result;
					lastScoreIndex = slot;
					// The best is kept unless this result beats it or none was stored yet.
					if (bestPracticeScores[type] != 101 && result <= bestPracticeScores[type]) {
						return;
					}
					bestPracticeScores[type] = (byte) result;
					return;
				}
			}
		}
	}

	private static void addExamScore(int value) {
		int slot = -1;
		// Keeps the 30 most recent exam scores: the first empty slot is used, or the oldest is
		// dropped and the rest shift left.
		for (int i = 0; i < 30; i++) {
			if (examScores[i] == 101) {
				slot = i;
				break;
			}
		}
		if (slot < 0) {
			for (int i = 0; i < 29; i++) {
				examScores[i] = examScores[i + 1];
			}
			slot = 29;
		}
		examScores[slot] = (byte) value;
		// lastScoreIndex lets the results compare with the score before this one.
		lastScoreIndex = slot;
		if (bestExamScore == 101 || value > bestExamScore) {
			bestExamScore = (byte) value;
		}
	}

	private static void addChallengeScore(int value) {
		// Same rolling 30-slot history as the exam scores.
		int slot = -1;
		for (int i = 0; i < 30; i++) {
			if (challengeScores[i] == 101) {
				slot = i;
				break;
			}
		}
		if (slot < 0) {
			for (int i = 0; i < 29; i++) {
				challengeScores[i] = challengeScores[i + 1];
			}
			slot = 29;
		}
		challengeScores[slot] = (byte) value;
		lastScoreIndex = slot;
		if (bestChallengeScore == 101 || value > bestChallengeScore) {
			bestChallengeScore = (byte) value;
		}
	}

	private static byte getScoreHistory(int index) {
		// Any other mode reads as an empty slot.
		switch (mode) {
			case 0:
				return examScores[index];
			case 1:
				return practiceScores[exerciseType][index];
			case 2:
				return challengeScores[index];
			default:
				return 101;
		}
	}

	private static void drawTitle(Graphics graphics, String text) {
		if (text != null) {
			// Titles are centred on x 105 and counters on x 184, both around y 9.
			titleFont.drawText(graphics, text, 105 - (titleFont.measureWidth(text) >> 1), 9 - (titleFont.charHeight >> 1), -1);
		}
	}

	public static void drawCounter(Graphics graphics, String text) {
		if (text != null) {
			counterFont.drawText(graphics, text, 184 - (counterFont.measureWidth(text) >> 1), 9 - (counterFont.charHeight >> 1), -1);
		}
	}

	private static void prepareRound() {
		switch (exerciseType) {
			case 0:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						{
							int roll;
							// With chances 40, 20, 20, 10, 10 a roll of 0 to 39 gives level 0, 40
							// to 59 level 1, 60 to 79 level 2, 80 to 89 level 3 and 90 to 99 level
							// 4.
							int level = (roll = AdvBrainTrainer.nextRandom() % 100) < levelChances[0] ? 0
									: roll < levelChances[0] + levelChances[1] ? 1
									: roll < levelChances[0] + levelChances[1] + levelChances[2] ? 2
									: roll < levelChances[0] + levelChances[1] + levelChances[2] + levelChances[3] ? 3 : 4;
							exercise.prepareQuestion(level, 1);
							break;
						}
					default:
						break;
				}
				return;
			case 1:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						{
							// Type 1 uses level 0 for the first three rounds, then level 1.
							if (roundIndex < 3) {
								exercise.prepareQuestion(0, 1);
							} else {
								exercise.prepareQuestion(1, 1);
							}
							break;
						}
					default:
						break;
				}
				return;
			case 2:
				{
					int level = 0;
					switch (mode) {
						case 0:
						case 1:
						case 2:
							{
								// Type 2 uses level 0 for three rounds, then 2 on even and 1 on
								// odd rounds.
								if (roundIndex < 3) {
									level = 0;
								} else if (roundIndex >= 3 && roundIndex % 2 == 0) {
									level = 2;
								} else if (roundIndex >= 3 && roundIndex % 2 != 0) {
									level = 1;
								}
								exercise.prepareQuestion(level, 1);
								break;
							}
						default:
							break;
					}
					return;
				}
			case 3:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						// Types 3 and 4 pass level -1 and rely on their difficulty setting.
						exercise.prepareQuestion(-1, 1);
						break;
					default:
						break;
				}
				return;
			case 4:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						exercise.prepareQuestion(-1, 1);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/** Loads the face images of the current speaker and restarts its animation timers. */
	private static void loadFace(int set) {
		// faceSet must be set before images load, since unloadFace releases the set named by it.
		faceSet = set;
		switch (speaker) {
			case 0:
				{
					// Each set is {base, mouth, blink, pose}; durations give 100 for mouth and
					// blink and 2000 or 3000 for the pose.
					int[][] images = {{47, 55, 56, 48}, {49, 57, 58, 50}, {51, 59, 60, 52}};
					int[][] durations = {{0, 100, 100, 3000}, {0, 100, 100, 2000}, {0, 100, 100, 3000}};
					boolean[][] flags = {{false, true, true, false}, {false, true, true, false},
							{false, true, true, false}};
					int[] counts;
					faceImages = new int[(counts = new int[]{4, 4, 4})[faceSet]];
					faceDurations = new int[counts[faceSet]];
					faceFlags = new boolean[counts[faceSet]];
					for (int i = 0; i < counts[faceSet]; i++) {
						AdvBrainTrainer.loadImage(images[faceSet][i]);
						faceImages[i] = images[faceSet][i];
						faceDurations[i] = durations[faceSet][i];
						faceFlags[i] = flags[faceSet][i];
					}
					for (int i = 0; i < 3; i++) {
						faceImageCounts[i] = counts[faceSet];
					}
					break;
				}
			default:
				break;
		}
		faceTime = 0;
		mouthOpen = false;
		blinking = false;
		specialPose = false;
		mouthEndTime = 0;
		// The first mouth change comes after 100 to 599 units, a blink after 2000 to 7999 and a
		// pose after 5000 to 19999, so the face does not start out synchronised.
		nextMouthTime = faceTime + (faceDurations[1] + AdvBrainTrainer.nextRandom() % 500);
		blinkEndTime = 0;
		nextBlinkTime = faceTime + (2000 + AdvBrainTrainer.nextRandom() % 6000);
		poseEndTime = 0;
		nextPoseTime = faceTime + (5000 + AdvBrainTrainer.nextRandom() % 15000);
	}

	private static void unloadFace() {
		// Call this before loadFace changes faceSet, otherwise the wrong images are released.
		switch (speaker) {
			case 0:
				{
					int[][] images = {{47, 55, 56, 48}, {49, 57, 58, 50}, {51, 59, 60, 52}};
					int[] counts = {4, 4, 4};
					faceImages = null;
					faceDurations = null;
					faceFlags = null;
					for (int i = 0; i < counts[faceSet]; i++) {
						AdvBrainTrainer.releaseImage(images[faceSet][i]);
					}
					break;
				}
			default:
				break;
		}
	}

	private static void drawFace(Graphics graphics, int x, int y) {
		// The pose image replaces the whole face, but never while talking.
		if (specialPose && !talking) {
			AdvBrainTrainer.drawImage(graphics, faceImages[3], x, y);
			return;
		}
		// Mouth and blink images are drawn over the base face.
		AdvBrainTrainer.drawImage(graphics, faceImages[0], x, y);
		if (mouthOpen) {
			AdvBrainTrainer.drawImage(graphics, faceImages[1], x, y);
		}
		if (!blinking) {
			return;
		}
		AdvBrainTrainer.drawImage(graphics, faceImages[2], x, y);
	}

	private static void animateFace(int delta) {
		faceTime += delta;
		// The mouth only moves while talking and is closed otherwise.
		if (talking) {
			if (mouthOpen) {
				if (faceTime >= mouthEndTime) {
					mouthOpen = false;
					mouthEndTime = 0;
					nextMouthTime = faceTime + (faceDurations[1] + AdvBrainTrainer.nextRandom() % 500);
				}
			} else if (faceTime >= nextMouthTime) {
				mouthOpen = true;
				mouthEndTime = faceTime + faceDurations[1];
			}
		} else {
			mouthOpen = false;
		}
		// Blinking and poses run whether or not the trainer is talking.
		if (blinking) {
			if (faceTime >= blinkEndTime) {
				blinking = false;
				blinkEndTime = 0;
				nextBlinkTime = faceTime + (2000 + AdvBrainTrainer.nextRandom() % 6000);
			}
		} else if (faceTime >= nextBlinkTime) {
			blinking = true;
			blinkEndTime = faceTime + faceDurations[2];
		}
		if (specialPose) {
			if (faceTime >= poseEndTime) {
				specialPose = false;
				poseEndTime = 0;
				nextPoseTime = faceTime + (5000 + AdvBrainTrainer.nextRandom() % 15000);
				return;
			}
		} else if (faceTime >= nextPoseTime) {
			specialPose = true;
			poseEndTime = faceTime + faceDurations[3];
		}
	}

	private void initDialog() {
		// Saves the speaker, which the state 11 release restores, and loads the shared trainer
		// screen images.
		if (dialog != 0) {
			savedSpeaker = speaker;
			loadAnimation(201);
			AdvBrainTrainer.loadImage(88);
			AdvBrainTrainer.loadImage(82);
			AdvBrainTrainer.loadImage(5);
			AdvBrainTrainer.loadImage(29);
			AdvBrainTrainer.loadImage(31);
			scoreFont.init(31, "0123456789%", 11, 1);
			dialogExtraText = null;
			switch (dialog) {
				// Dialog table: each case sets page count, speakers, faces, texts, question
				// layouts and the states for accept and back.
				case 1:
					AdvBrainTrainer.loadMusic(39);
					playMusic(39, true);
					dialogLength = 3;
					newSpeakers = new int[]{0, 0, 0};
					newFaces = new int[]{1, 0, 1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtTutorialIntro1), AdvBrainTrainer.getText(GameData.txtTutorialIntro2),
							AdvBrainTrainer.getText(GameData.txtTutorialIntro3)};
					newSoftKeys = new int[]{0, 0, 0};
					dialogNextState = 3;
					break;
				case 2:
					dialogLength = 1;
					newSpeakers = new int[]{0};
					newFaces = new int[]{1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtTutorialFirstDone)};
					newSoftKeys = new int[]{0};
					dialogNextState = 3;
					break;
				case 3:
					dialogLength = 1;
					newSpeakers = new int[]{0};
					newFaces = new int[]{1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtTutorialExerciseDone)};
					newSoftKeys = new int[]{0};
					// Returning 11 from dialogs 3 and 4 loads their follow-up dialog chosen in
					// closeDialog.
					dialogNextState = 11;
					dialogCancelState = 11;
					break;
				case 4:
					dialogLength = 1;
					newSpeakers = new int[]{0};
					newFaces = new int[]{1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtTutorialQuestion)};
					newSoftKeys = new int[]{2};
					dialogNextState = 11;
					dialogCancelState = 11;
					break;
				case 6:
					dialogLength = 1;
					newSpeakers = new int[]{0};
					newFaces = new int[]{0};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtTutorialEnd)};
					newSoftKeys = new int[]{0};
					dialogNextState = 3;
					break;
				case 8:
					dialogLength = 3;
					newSpeakers = new int[]{speaker, speaker, speaker};
					newFaces = new int[]{0, 0, 1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtTutorialPractice1), AdvBrainTrainer.getText(GameData.txtTutorialPractice2),
							AdvBrainTrainer.getText(GameData.txtTutorialPractice3)};
					newSoftKeys = new int[]{0, 0, 2};
					dialogNextState = 3;
					dialogCancelState = 2;
					break;
				case 9:
					dialogLength = 2;
					// The variant picked here also selects the text of the follow-up dialog 10 (11
					// and 13 pick their own for 12 and 14).
					dialogVariant = AdvBrainTrainer.nextRandom() % 2;
					newSpeakers = new int[]{speaker, speaker};
					newFaces = new int[]{1, 1};
					newTexts = new String[]{AdvBrainTrainer.getText(dialogVariant == 0 ? GameData.txtStreakPraise1 : GameData.txtStreakPraise2),
							AdvBrainTrainer.getText(GameData.txtStreakQuestion)};
					newSoftKeys = new int[]{0, 2};
					dialogNextState = 11;
					dialogCancelState = 11;
					break;
				case 10:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					// Follow-up dialogs 10, 12 and 14 take face and text from the answer given in
					// the question before them.
					newFaces = new int[]{dialogAnswer == 0 ? 0 : 1};
					newTexts = new String[]{dialogAnswer == 0 ? dialogVariant == 0 ? AdvBrainTrainer.getText(GameData.txtStreakYes1)
							: AdvBrainTrainer.getText(GameData.txtStreakYes2) : AdvBrainTrainer.getText(GameData.txtStreakNo)};
					newSoftKeys = new int[]{0};
					dialogNextState = 2;
					break;
				case 11:
					dialogLength = 2;
					dialogVariant = AdvBrainTrainer.nextRandom() % 2;
					newSpeakers = new int[]{speaker, speaker};
					newFaces = new int[]{2, 2};
					newTexts = new String[]{AdvBrainTrainer.getText(dialogVariant == 0 ? GameData.txtLowScores1 : GameData.txtLowScores2),
							AdvBrainTrainer.getText(dialogVariant == 0 ? GameData.txtLowScoresQuestion1 : GameData.txtLowScoresQuestion2)};
					newSoftKeys = new int[]{0, 2};
					dialogNextState = 11;
					dialogCancelState = 11;
					break;
				case 12:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					newFaces = new int[]{dialogAnswer == 0 ? 0 : 1};
					newTexts = new String[]{AdvBrainTrainer.getText(dialogAnswer == 0 ? dialogVariant == 0 ? GameData.txtLowScoresYes1
							: GameData.txtLowScoresYes2 : dialogVariant == 0 ? GameData.txtLowScoresNo1 : GameData.txtLowScoresNo2)};
					newSoftKeys = new int[]{0};
					dialogNextState = 2;
					break;
				case 13:
					dialogLength = 2;
					dialogVariant = AdvBrainTrainer.nextRandom() % 2;
					newSpeakers = new int[]{speaker, speaker};
					newFaces = new int[]{2, 2};
					newTexts = new String[]{AdvBrainTrainer.getText(dialogVariant == 0 ? GameData.txtDeclining1 : GameData.txtDeclining2),
							AdvBrainTrainer.getText(dialogVariant == 0 ? GameData.txtDecliningQuestion1 : GameData.txtDecliningQuestion2)};
					newSoftKeys = new int[]{0, 2};
					dialogNextState = 11;
					dialogCancelState = 11;
					break;
				case 14:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					newFaces = new int[]{dialogAnswer == 0 ? 0 : 1};
					newTexts = new String[]{AdvBrainTrainer.getText(dialogAnswer == 0 ? dialogVariant == 0 ? GameData.txtDecliningYes1
							: GameData.txtDecliningYes2 : dialogVariant == 0 ? GameData.txtDecliningNo1 : GameData.txtDecliningNo2)};
					newSoftKeys = new int[]{0};
					dialogNextState = 2;
					break;
				case 15:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					newFaces = new int[]{1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtExamDone)};
					newSoftKeys = new int[]{7};
					dialogNextState = 2;
					dialogCancelState = 0;
					break;
				case 16:
					{
						AdvBrainTrainer.loadMusic(39);
						playMusic(39, true);
						dialogLength = 2;
						int pick = AdvBrainTrainer.nextRandom() % 2;
						String[] first = {AdvBrainTrainer.getText(GameData.txtGreeting1), AdvBrainTrainer.getText(GameData.txtGreeting2),
								AdvBrainTrainer.getText(GameData.txtGreeting3)};
						String[] second = {AdvBrainTrainer.getText(GameData.txtGreetingFollow1), AdvBrainTrainer.getText(GameData.txtGreetingFollow2),
								AdvBrainTrainer.getText(GameData.txtGreetingFollow3)};
						int[] faces = {1, 0};
						newSpeakers = new int[]{speaker, speaker};
						newFaces = new int[]{faces[pick], faces[pick]};
						newTexts = new String[]{first[pick], second[pick]};
						newSoftKeys = new int[]{0, 0};
						dialogNextState = 2;
						break;
					}
				case 17:
					{
						AdvBrainTrainer.loadMusic(39);
						playMusic(39, true);
						dialogLength = 2;
						int pick = AdvBrainTrainer.nextRandom() % 2;
						String[] first = {AdvBrainTrainer.getText(GameData.txtLateGreeting1), AdvBrainTrainer.getText(GameData.txtLateGreeting2)};
						String[] second = {AdvBrainTrainer.getText(GameData.txtLateGreetingFollow1), AdvBrainTrainer.getText(GameData.txtLateGreetingFollow2)};
						newSpeakers = new int[]{speaker, speaker};
						newFaces = new int[]{1, 1};
						newTexts = new String[]{first[pick], second[pick]};
						newSoftKeys = new int[]{0, 0};
						dialogNextState = 2;
						break;
					}
				case 18:
					{
						AdvBrainTrainer.loadMusic(39);
						playMusic(39, true);
						dialogLength = 2;
						int pick = AdvBrainTrainer.nextRandom() % 2;
						String[] first = {AdvBrainTrainer.getText(GameData.txtEarlyGreeting1), AdvBrainTrainer.getText(GameData.txtEarlyGreeting2)};
						String[] second = {AdvBrainTrainer.getText(GameData.txtEarlyGreetingFollow1), AdvBrainTrainer.getText(GameData.txtEarlyGreetingFollow2)};
						int[] faces = {0, 0};
						newSpeakers = new int[]{speaker, speaker};
						newFaces = new int[]{faces[pick], faces[pick]};
						newTexts = new String[]{first[pick], second[pick]};
						newSoftKeys = new int[]{0, 0};
						dialogNextState = 2;
						break;
					}
				case 19:
					{
						AdvBrainTrainer.loadMusic(39);
						playMusic(39, true);
						dialogLength = 2;
						int pick = AdvBrainTrainer.nextRandom() % 2;
						String[] first = {AdvBrainTrainer.getText(GameData.txtMissedDay1), AdvBrainTrainer.getText(GameData.txtMissedDay2)};
						String[] second = {AdvBrainTrainer.getText(GameData.txtMissedDayQuestion1), AdvBrainTrainer.getText(GameData.txtMissedDayQuestion2)};
						int[] faces = {1, 1};
						newSpeakers = new int[]{speaker, speaker};
						newFaces = new int[]{faces[pick], faces[pick]};
						newTexts = new String[]{first[pick], second[pick]};
						// With speaker 0 the missed day dialog has no question and always leads on
						// to the exam.
						newSoftKeys = new int[]{0, speaker == 0 ? 0 : 2};
						if (speaker == 0) {
							dialogNextState = 3;
							break;
						}
						dialogNextState = 3;
						dialogCancelState = 2;
						break;
					}
				case 20:
					AdvBrainTrainer.loadMusic(39);
					playMusic(39, true);
					dialogLength = 2;
					newSpeakers = new int[]{speaker, speaker};
					newFaces = new int[]{1, 1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtNeglected), AdvBrainTrainer.getText(GameData.txtNeglectedQuestion)};
					newSoftKeys = new int[]{0, 2};
					dialogNextState = 3;
					dialogCancelState = 2;
					break;
				case 21:
					AdvBrainTrainer.loadMusic(39);
					playMusic(39, true);
					dialogLength = 2;
					newSpeakers = new int[]{speaker, speaker};
					newFaces = new int[]{1, 1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtPoorExams), AdvBrainTrainer.getText(GameData.txtPoorExamsQuestion)};
					newSoftKeys = new int[]{0, 2};
					dialogNextState = 3;
					dialogCancelState = 2;
					break;
				case 100:
					{
						dialogLength = 2;
						String[] names = {AdvBrainTrainer.getText(GameData.txtTwoStageExercise), AdvBrainTrainer.getText(GameData.txtFastRampExercise),
								AdvBrainTrainer.getText(GameData.txtAlternatingExercise), AdvBrainTrainer.getText(GameData.txtRampExercise),
								AdvBrainTrainer.getText(GameData.txtAcceleratingExercise)};
						// Announces the next locked exercise and unlocks it at once, saving before
						// the dialog is answered.
						dialogExtraText = AdvBrainTrainer.replaceDollar(AdvBrainTrainer.getText(GameData.txtUnlockedExercise), names[2 + unlockedExercises]);
						unlockedExercises++;
						AdvBrainTrainer.saveSettings();
						newSpeakers = new int[]{speaker, speaker};
						newFaces = new int[]{0, 0};
						newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtUnlocked), null};
						newSoftKeys = new int[]{0, 2};
						dialogNextState = 3;
						dialogCancelState = 2;
						break;
					}
				case 101:
					dialogLength = 3;
					newSpeakers = new int[]{speaker, speaker, speaker};
					newFaces = new int[]{0, 0, 1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtChallengeUnlocked1), AdvBrainTrainer.getText(GameData.txtChallengeUnlocked2),
							AdvBrainTrainer.getText(GameData.txtChallengeUnlocked3)};
					newSoftKeys = new int[]{0, 0, 2};
					dialogNextState = 3;
					dialogCancelState = 2;
					break;
				case 200:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					newFaces = new int[]{1};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtResetConfirm)};
					newSoftKeys = new int[]{2};
					dialogNextState = 1;
					dialogCancelState = 2;
					break;
				case 301:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					newFaces = new int[]{0};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtInstructions)};
					newSoftKeys = new int[]{4};
					dialogNextState = 0;
					dialogCancelState = 2;
					break;
				case 302:
					dialogLength = 1;
					newSpeakers = new int[]{speaker};
					newFaces = new int[]{0};
					newTexts = new String[]{AdvBrainTrainer.getText(GameData.txtExitConfirm)};
					newSoftKeys = new int[]{2};
					dialogNextState = 2;
					dialogCancelState = 2;
					break;
				default:
					break;
			}
			// The page arrays are copied from the scratch tables and sized to dialogLength.
			pageSpeakers = new int[dialogLength];
			pageFaces = new int[dialogLength];
			pageTexts = new String[dialogLength];
			pageSoftKeys = new int[dialogLength];
			for (int i = 0; i < dialogLength; i++) {
				pageSpeakers[i] = newSpeakers[i];
				pageFaces[i] = newFaces[i];
				pageTexts[i] = newTexts[i];
				pageSoftKeys[i] = newSoftKeys[i];
			}
			speaker = (byte) pageSpeakers[0];
			loadFace(pageFaces[0]);
			String text = dialogExtraText != null && pageTexts[0] == null ? dialogExtraText : pageTexts[0];
			(bubble = new SpeechBubble()).setText(text, textFont, 153, 59);
			// bubble.finished is set while further pages follow.
			if (dialogLength > 1) {
				bubble.finished = true;
			}
			if (pageSoftKeys[0] > 0) {
				pushSoftKeys((byte) pageSoftKeys[0]);
			}
			stateTime = 0;
			dialogPage = 0;
			// The trainer screen starts off screen and slides in.
			slideX = -areaWidth << 8;
			slideY = areaHeight << 8;
			slideSpeed = 256000;
		}
	}

	/** Ends the current dialog and returns the state to switch to. */
	private byte closeDialog(boolean accepted) {
		// Several cases only set the follow-up dialog; the returned state 11 then runs that
		// dialog.
		switch (dialog) {
			case 1:
				AdvBrainTrainer.stopMusic();
				AdvBrainTrainer.unloadMusic(39);
				mode = 0;
				System.out.println("m_iExamCurrExercice == 0 !");
				// The tutorial starts a fresh exam.
				examExerciseIndex = 0;
				examScoreSum = 0;
				break;
			case 2:
				mode = 0;
				// falls through
			case 3:
				if (accepted) {
					dialog = 4;
				} else {
					dialog = 4;
				}
				break;
			case 4:
				if (accepted) {
					dialog = 6;
					break;
				}
				dialog = 3;
				break;
			case 5:
				if (accepted) {
					dialog = 7;
					break;
				}
				dialog = 3;
				break;
			case 6:
				speaker = 0;
				mode = 0;
				break;
			case 8:
				tutorialMode = false;
				mode = 1;
				// Closing the tutorial practice dialog starts a practice of menu position 2.
				exerciseType = exerciseOrder[2];
				break;
			case 9:
				dialog = 10;
				break;
			case 11:
				dialog = 12;
				break;
			case 13:
				dialog = 14;
				break;
			case 19:
				{
					AdvBrainTrainer.stopMusic();
					AdvBrainTrainer.unloadMusic(39);
					if (accepted) {
						mode = 0;
						break;
					}
					// Declining the missed day exam records a zero score for it.
					missedDay = false;
					addExamScore(0);
					AdvBrainTrainer.saveSettings();
					break;
				}
			case 20:
				AdvBrainTrainer.stopMusic();
				AdvBrainTrainer.unloadMusic(39);
				mode = 1;
				exerciseType = exerciseOrder[neglectedExercise];
				break;
			case 21:
				AdvBrainTrainer.stopMusic();
				AdvBrainTrainer.unloadMusic(39);
				mode = 0;
				break;
			case 100:
				mode = 1;
				// Practices the exercise just unlocked, since initDialog already counted it.
				exerciseType = exerciseOrder[2 + unlockedExercises - 1];
				break;
			case 101:
				{
					challengeUnlocked = 1;
					AdvBrainTrainer.saveSettings();
					mode = 2;
					break;
				}
			case 200:
				if (accepted) {
					GameData.resetProgress();
					break;
				}
				returnToOptions = true;
				break;
			case 302:
				if (accepted) {
					AdvBrainTrainer.saveSettings();
					// Clearing thread ends the loop after this frame, and run then quits.
					thread = null;
					break;
				}
				returnToMainMenu = true;
				break;
			default:
				break;
		}
		// The answer is kept for the follow-up dialog and the state returned matches it.
		if (accepted) {
			dialogAnswer = 0;
			return (byte) dialogNextState;
		}
		dialogAnswer = 1;
		return (byte) dialogCancelState;
	}

	private static boolean loseLife() {
		// Only a challenge with lives on loses a life, and only for a round with no correct stage.
		if (mode == 2 && livesEnabled && exercise.correctCount == 0) {
			lives--;
			lifeBlinkTimer = 1024;
			if (lives == 0) {
				return true;
			}
		}
		return false;
	}

	private static void createExercise() {
		// The exercise type picks the PuzzleStage subclass.
		switch (exerciseType) {
			case 0:
				exercise = new PuzzleScreen();
				break;
			case 1:
				exercise = new Puzzle();
				break;
			case 2:
				exercise = new TrainingScreen();
				break;
			case 3:
				exercise = new PuzzleScreen2();
				break;
			case 4:
				exercise = new GridMemoryScreen();
				break;
			default:
				break;
		}
		switch (exerciseType) {
			case 0:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						{
							// Round counts per type: 20 for types 0 and 1, 10 for 2 and 4, 15 for
							// 3; each prepares its first round at once.
							int[] chances = {40, 20, 20, 10, 10};
							for (int i = 0; i < 5; i++) {
								levelChances[i] = chances[i];
							}
							roundCount = 20;
							roundIndex = 0;
							prepareRound();
							break;
						}
					default:
						break;
				}
				return;
			case 1:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						roundCount = 20;
						roundIndex = 0;
						prepareRound();
						break;
					default:
						break;
				}
				return;
			case 2:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						roundCount = 10;
						roundIndex = 0;
						prepareRound();
						break;
					default:
						break;
				}
				return;
			case 3:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						roundCount = 15;
						roundIndex = 0;
						prepareRound();
						break;
					default:
						break;
				}
				return;
			case 4:
				switch (mode) {
					case 0:
					case 1:
					case 2:
						roundCount = 10;
						roundIndex = 0;
						prepareRound();
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	/** Fills a circle with the midpoint algorithm. */
	public static void fillCircle(Graphics graphics, int x, int y, int radius) {
		// Midpoint circle: each step draws four horizontal spans mirrored across both axes and the
		// diagonal, covering the whole disc.
		int dx = radius;
		int dy = 0;
		int errorStepX = 1 - (radius << 1);
		int errorStepY = 1;
		int error = 0;
		while (dx >= dy) {
			graphics.drawLine(x - dx, y + dy, x + dx, y + dy);
			graphics.drawLine(x - dx, y - dy, x + dx, y - dy);
			graphics.drawLine(x - dy, y + dx, x + dy, y + dx);
			graphics.drawLine(x - dy, y - dx, x + dy, y - dx);
			dy++;
			error += errorStepY;
			errorStepY += 2;
			// The error term decides when the span shrinks by one column.
			if ((error << 1) + errorStepX > 0) {
				dx--;
				error += errorStepX;
				errorStepX += 2;
			}
		}
	}

	/** Fills a triangle column by column after sorting the corners by x. */
	public static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
		int slope = 0;
		// Three swaps sort the corners by x so that x1 <= x2 <= x3.
		if (x2 < x1) {
			int swapX = x2;
			int swapY = y2;
			x2 = x1;
			y2 = y1;
			x1 = swapX;
			y1 = swapY;
		}
		if (x3 < x1) {
			int swapX = x3;
			int swapY = y3;
			x3 = x1;
			y3 = y1;
			x1 = swapX;
			y1 = swapY;
		}
		if (x3 < x2) {
			int swapX = x3;
			int swapY = y3;
			x3 = x2;
			y3 = y2;
			x2 = swapX;
			y2 = swapY;
		}
		if (x1 != x3) {
			// Slopes use integer division, so a rise of 5 over 2 columns steps 2 px per column.
			slope = (y3 - y1) / (x3 - x1);
		}
		int firstWidth;
		// Columns between x1 and x2 join the long edge and the first short edge; a zero width
		// skips this half.
		if ((firstWidth = x2 - x1) != 0) {
			int firstSlope = (y2 - y1) / (x2 - x1);
			for (int i = 0; i <= firstWidth; i++) {
				graphics.drawLine(i + x1, i * slope + y1, i + x1, i * firstSlope + y1);
			}
		}
		// Where the long edge is at x2; the second half starts from it.
		int middleY = firstWidth * slope + y1;
		int secondWidth;
		if ((secondWidth = x3 - x2) != 0) {
			int secondSlope = (y3 - y2) / (x3 - x2);
			for (int i = 0; i <= secondWidth; i++) {
				graphics.drawLine(i + x2, i * slope + middleY, i + x2, i * secondSlope + y2);
			}
		}
	}

	private static void playMusic(int music, boolean repeat) {
		// With sound off nothing plays and currentMusic stays unchanged.
		if (GameData.soundOn) {
			if (player != null) {
				AdvBrainTrainer.stopMusic();
			}
			byte[] data = GameData.music[music];
			try {
				// Each call builds a new MIDI player from the track bytes in GameData and
				// registers this canvas for end of media events.
				if ((player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi")).getState() == Player.PREFETCHED) {
					player.deallocate();
				}
				player.addPlayerListener(game);
			} catch (Exception e) {}
			currentMusic = music;
			musicRepeat = repeat;
			musicLoop = repeat;
			try {
				// An unrealized player is realized and then prefetched, since that case falls into
				// the next; any other state returns without starting.
				switch (player.getState()) {
					case Player.UNREALIZED:
						player.realize();
					case Player.REALIZED:
						player.prefetch();
						break;
					case Player.PREFETCHED:
						break;
					default:
						return;
				}
				player.start();
				((VolumeControl) player.getControl("VolumeControl")).setLevel(10);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}
}
