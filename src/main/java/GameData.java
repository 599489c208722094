/*
 * Holds the game's shared static data and settings: the menu font, sprite rows, walker animations
 * and their groups, music and image slots, the language and sound flags, and every displayed text.
 * loadLanguage fills all text fields from one of two branches, so a text added to one branch must
 * also be added to the other or it stays null in that language. decodeSettings and encodeSettings
 * move the same fields between GameCore and a 127-byte record using identical offsets, and
 * resetProgress and resetSettings return those fields to their starting values. readInt and
 * readShort decode big-endian numbers from byte arrays like that record, and clearScreen paints
 * the screen size held on GameCore.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's data: image, sprite and animation tables, music, settings record and texts. */
public final class GameData {
	/** The system font used for menus and plain text. */
	public static Font font;

	static {
		// Runs once, when the class is first initialised, so every caller shares this one Font
		// instance. Any text width measured with it depends on the device's small system face.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Sprite rows for ids 47 to 98 ([id - 47]): source image, source x, source y, width and height
	 * (-1 = whole source), flip flags, optional x and y offsets subtracted from the position.
	 */
	public static short[][] spriteTable = {
		{2, 0, 0, -1, -1, 0}, {2, 0, 0, -1, -1, 0}, // 47, 48: face set 0, base and pose
		{2, 0, 0, -1, -1, 0}, {2, 0, 0, -1, -1, 0}, // 49, 50: face set 1
		{2, 0, 0, -1, -1, 0}, {2, 0, 0, -1, -1, 0}, // 51, 52: face set 2
		{4, 0, 0, -1, -1, 0, 75, 12}, // 53: menu item, selected row, centred
		{6, 0, 0, -1, -1, 0, 75, 12}, // 54: menu item, other rows, centred
		{3, 0, 0, -1, -1, 0, -20, -60}, {3, 0, 0, -1, -1, 0, -20, -25}, // 55, 56: mouth, blink of set 0
		{3, 0, 0, -1, -1, 0, -20, -60}, {3, 0, 0, -1, -1, 0, -20, -25}, // 57, 58: set 1
		{3, 0, 0, -1, -1, 0, -20, -60}, {3, 0, 0, -1, -1, 0, -20, -25}, // 59, 60: set 2
		{35, 0, 0, 16, 16, 0}, {35, 0, 0, 16, 16, 0}, {35, 0, 0, 16, 16, 0}, // 61-63: TrainingScreen items, highlighted
		{35, 0, 0, 16, 16, 0}, {9, 0, 0, -1, -1, 0}, {9, 0, 0, -1, -1, 0}, // 64; 65, 66 plain
		{9, 0, 0, -1, -1, 0}, {9, 0, 0, -1, -1, 0}, {9, 0, 0, -1, -1, 0}, // 67-69: unused
		{9, 0, 0, -1, -1, 0}, {9, 0, 0, -1, -1, 0}, // 70, 71: unused
		{24, 0, 0, 24, 16, 0}, {25, 0, 0, 24, 16, 0}, // 72, 73: tokens for 4 and 3, in the colours of digit fonts 24, 25
		{26, 0, 0, 24, 16, 0}, {27, 0, 0, 24, 16, 0}, // 74, 75: tokens for 8 and 6, fonts 26, 27
		{17, 0, 0, -1, -1, 0}, {17, 0, 0, -1, -1, 0}, // 76, 77: blink pair
		{18, 0, 0, -1, -1, 0}, {19, 0, 0, -1, -1, 0}, // 78, 79: keypad cell, normal and picked
		{20, 0, 0, -1, -1, 0}, {20, 0, 0, -1, -1, 0}, // 80, 81: stamp, mark
		{21, 0, 0, -1, -1, 0}, // 82: soft key bar
		{30, 0, 0, -1, -1, 0}, // 83
		{22, 0, 0, -1, -1, 0}, // 84: right soft key highlight
		{22, 0, 0, -1, -1, 0}, // 85: lives display
		{30, 0, 0, -1, -1, 0}, // 86
		{22, 0, 0, -1, -1, 0}, // 87: left soft key highlight
		{28, 0, 0, -1, -1, 0}, // 88: title bar
		{30, 0, 0, -1, -1, 0}, {30, 0, 0, -1, -1, 0}, // 89, 90: arrow, key hint
		{11, 0, 0, 24, 24, 0}, {10, 0, 0, 24, 24, 0}, {0, 0, 0, 24, 24, 0}, // 91-93: GridMemory cues, colours 2, 1, 0
		{34, 0, 0, -1, -1, 0}, {8, 0, 0, 24, 24, 0}, {34, 0, 0, -1, -1, 0}, // 94 unknown, 95 colour 3, 96 covered
		{30, 0, 0, -1, -1, 0}, {30, 0, 0, -1, -1, 0} // 97, 98: life icon pair
	};

	/**
	 * Animations 99 to 200 ([id - 99]), frames {image, duration, x, y}. 99 to 138 are the
	 * TrainingScreen walkers, one per group member, each waiting in a gap (-1) and then walking from
	 * the edge to the centre (112, 152); the others are empty. Empty ones are drawn too, as
	 * placeholders: animation 196 (GridMemoryScreen) and the groups 201, 203, 204, 226, 227 and 233.
	 */
	public static short[][][] animations = new short[102][][];

	static {
		// Each walker has two frames of {image, duration, x, y}. An image of -1 draws nothing and
		// its duration is the wait; the second frame's x and y are the end point. Within a group
		// the waits step by 400: group 207 lists walkers 102 to 104, with waits 1, 401 and 801, so
		// each member starts 400 after the previous one. Path lengths scale with duration: left 31
		// to 112 is 81 over 600, right 219 to 112 is 107 over 800, and top and bottom travel 158
		// over 1200.
		short[][][] walkers = {
			// 99-108: groups 205-208, from the left
			{{-1, 1, 31, 152}, {65, 600, 112, 152}},
			{{-1, 1, 31, 152}, {65, 600, 112, 152}},
			{{-1, 401, 31, 152}, {65, 600, 112, 152}},
			{{-1, 1, 31, 152}, {65, 600, 112, 152}},
			{{-1, 401, 31, 152}, {65, 600, 112, 152}},
			{{-1, 801, 31, 152}, {65, 600, 112, 152}},
			{{-1, 1, 31, 152}, {65, 600, 112, 152}},
			{{-1, 401, 31, 152}, {65, 600, 112, 152}},
			{{-1, 801, 31, 152}, {65, 600, 112, 152}},
			{{-1, 1201, 31, 152}, {65, 600, 112, 152}},
			// 109-118: groups 210-213, from the right
			{{-1, 1, 219, 152}, {65, 800, 112, 152}},
			{{-1, 1, 219, 152}, {65, 800, 112, 152}},
			{{-1, 401, 219, 152}, {65, 800, 112, 152}},
			{{-1, 1, 219, 152}, {65, 800, 112, 152}},
			{{-1, 401, 219, 152}, {65, 800, 112, 152}},
			{{-1, 801, 219, 152}, {65, 800, 112, 152}},
			{{-1, 1, 219, 152}, {65, 800, 112, 152}},
			{{-1, 401, 219, 152}, {65, 800, 112, 152}},
			{{-1, 801, 219, 152}, {65, 800, 112, 152}},
			{{-1, 1201, 219, 152}, {65, 800, 112, 152}},
			// 119-128: groups 215-218, from the top
			{{-1, 1, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 1, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 401, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 1, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 401, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 801, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 1, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 401, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 801, 112, -6}, {66, 1200, 112, 152}},
			{{-1, 1201, 112, -6}, {66, 1200, 112, 152}},
			// 129-138: groups 220-223, from the bottom
			{{-1, 1, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 1, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 401, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 1, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 401, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 801, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 1, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 401, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 801, 112, 310}, {66, 1200, 112, 152}},
			{{-1, 1201, 112, 310}, {66, 1200, 112, 152}}
		};
		// Covers all 102 slots, ids 99 to 200. The walkers array supplies only the first 40 (ids
		// 99 to 138).
		for (int i = 0; i < animations.length; i++) {
			// Ids from 139 on get a zero-length frame array rather than null, so a caller can read
			// its length. For example, id 196 maps to index 97 and finds an empty array.
			animations[i] = i < walkers.length ? walkers[i] : new short[0][];
		}
	}

	/**
	 * Animation groups 201 to 238 ([id - 201]); group base + k of a TrainingScreen family has k + 1
	 * members. All other groups are empty.
	 */
	public static short[][] animationGroups = {
		{}, {}, {}, {}, // 201-204
		{99}, {100, 101}, {102, 103, 104}, {105, 106, 107, 108}, {}, // 205-209
		{109}, {110, 111}, {112, 113, 114}, {115, 116, 117, 118}, {}, // 210-214
		{119}, {120, 121}, {122, 123, 124}, {125, 126, 127, 128}, {}, // 215-219
		{129}, {130, 131}, {132, 133, 134}, {135, 136, 137, 138}, {}, // 220-224
		{}, {}, {}, {}, {}, {}, {}, {}, // 225-232
		{}, {}, {}, {}, {}, {} // 233-238
	};

	/** Text frames (ids from 239) and their texts; none exist. */
	public static int[][] textFrames = new int[0][];
	/**
	 * Parallel to textFrames and also empty, so no id from 239 on has a text to look up.
	 */
	public static String[] frameTexts = new String[0];

	/** Music data by resource id; slot 39 holds the MIDI file while loaded. */
	public static byte[][] music = new byte[40][];

	/** The source images 0 to 38 and their reference counts. */
	public static Image[] imageCache = new Image[39];
	/**
	 * Same length as imageCache, so one source index addresses both the image and its count. The
	 * sprite rows above use sources between 0 and 35, all inside the 39 slots.
	 */
	public static int[] imageRefs = new int[39];

	/** The language index into languageNames and localeCodes. */
	public static byte language;
	/** Language names in their own language, matching localeCodes. */
	public static String[] languageNames = {"English", "Espa\u00f1ol"};
	/**
	 * Locale prefixes; a code that is a prefix of another must come after it.
	 */
	public static String[] localeCodes = {"en", "es"};
	/** Set on the first run to show the language chooser; not saved. */
	public static boolean chooseLanguage;
	/** Whether music plays. */
	public static boolean soundOn;
	/** The music track chosen; always 0. */
	public static byte musicTrack;

	// ----- Texts (English = 0, Spanish = 1), set by loadLanguage(int) -----
	// Bitmap-font rules: no uppercase accented letters, no '"' or '$' (except the two $ placeholders);
	// '=' is a line break and is used only in wrapped texts.

	public static String txtLoading, txtPaused, txtModeExam, txtModePractice;
	/**
	 * txtDay ends with a space in both languages, so a day number can be appended directly after
	 * it.
	 */
	public static String txtModeChallenge, txtDay, txtExamResult, txtPracticeResult;
	public static String txtChallengeResult, txtTrainerTitle, txtGraphTitle, txtBestScore;
	public static String txtAverageScore, txtMenuPlay, txtMenuOptions, txtMenuInstructions;
	public static String txtMenuAbout, txtMenuExit, txtSound, txtMenuLanguage;
	public static String txtMenuReset, txtSoundOff, txtSoundOn, txtAcceleratingExercise;
	public static String txtTwoStageExercise, txtAlternatingExercise, txtFastRampExercise, txtRampExercise;
	public static String txtExitConfirm, txtResetConfirm, txtQuitConfirm, txtQuitTutorialConfirm;
	/**
	 * Many texts come in numbered variants (1, 2, 3 or a, b) with the same meaning. Each variant
	 * is a separate field, and both language branches set every one.
	 */
	public static String txtResultIntro1, txtResultIntro2, txtResultIntro3, txtScorePerfect1;
	public static String txtScorePerfect2, txtScoreExcellent1, txtScoreExcellent2, txtScoreExcellent3;
	public static String txtScoreGood1, txtScoreGood2, txtScoreGood3, txtScoreFair1;
	public static String txtScoreFair2, txtScoreFair3, txtScorePoor1, txtScorePoor2;
	public static String txtScorePoor3, txtResultOutro1, txtResultOutro2, txtResultOutro3;
	public static String txtGraphIntro1, txtGraphIntro2, txtGraphIntro3, txtEqualsBest1;
	public static String txtEqualsBest2, txtEqualsBest3, txtAboveAverageImproved1, txtAboveAverageImproved2;
	public static String txtAboveAverageImproved3, txtAboveAverageWorse1, txtAboveAverageWorse2, txtAboveAverageWorse3;
	public static String txtBelowAverageImproved1, txtBelowAverageImproved2, txtBelowAverageImproved3, txtBelowAverageWorse1;
	public static String txtBelowAverageWorse2, txtBelowAverageWorse3, txtTooSlow1, txtTooSlow2;
	public static String txtManyMistakes1, txtManyMistakes2, txtAveragePerfect1, txtAveragePerfect2;
	public static String txtAverageExcellent1, txtAverageExcellent2, txtAverageGood1, txtAverageGood2;
	public static String txtAverageLow1, txtAverageLow2, txtTip1a, txtTip1b;
	public static String txtTip2a, txtTip2b, txtTip3a, txtTip3b;
	public static String txtTip4a, txtTip4b, txtTip5a, txtTip5b;
	public static String txtTip6a, txtTip6b, txtAcceleratingTip1, txtAcceleratingTip2;
	public static String txtTwoStageTip1, txtTwoStageTip2, txtAlternatingTip1, txtAlternatingTip2;
	public static String txtFastRampTip1, txtFastRampTip2, txtRampTip1, txtRampTip2;
	public static String txtTutorialIntro1, txtTutorialIntro2, txtTutorialIntro3, txtTutorialFirstDone;
	public static String txtTutorialExerciseDone, txtTutorialQuestion, txtTutorialEnd, txtTutorialPractice1;
	public static String txtTutorialPractice2, txtTutorialPractice3, txtStreakPraise1, txtStreakPraise2;
	public static String txtStreakQuestion, txtStreakYes1, txtStreakYes2, txtStreakNo;
	public static String txtLowScores1, txtLowScores2, txtLowScoresQuestion1, txtLowScoresQuestion2;
	public static String txtLowScoresYes1, txtLowScoresYes2, txtLowScoresNo1, txtLowScoresNo2;
	public static String txtDeclining1, txtDeclining2, txtDecliningQuestion1, txtDecliningQuestion2;
	public static String txtDecliningYes1, txtDecliningYes2, txtDecliningNo1, txtDecliningNo2;
	public static String txtExamDone, txtGreeting1, txtGreeting2, txtGreeting3;
	public static String txtGreetingFollow1, txtGreetingFollow2, txtGreetingFollow3, txtLateGreeting1;
	public static String txtLateGreeting2, txtLateGreetingFollow1, txtLateGreetingFollow2, txtEarlyGreeting1;
	public static String txtEarlyGreeting2, txtEarlyGreetingFollow1, txtEarlyGreetingFollow2, txtMissedDay1;
	public static String txtMissedDay2, txtMissedDayQuestion1, txtMissedDayQuestion2, txtNeglected;
	public static String txtNeglectedQuestion, txtPoorExams, txtPoorExamsQuestion, txtUnlocked;
	/**
	 * txtUnlockedExercise contains one of the two '$' placeholders the font rule allows, in the
	 * spot where an exercise name belongs in both languages.
	 */
	public static String txtUnlockedExercise, txtChallengeUnlocked1, txtChallengeUnlocked2, txtChallengeUnlocked3;
	/**
	 * txtInstructions is the only text here that uses '=' line breaks. It has six segments
	 * separated by five '=' in both languages.
	 */
	public static String txtInstructions, txtAcceleratingHint, txtAskMissingNumber, txtAskComparison;
	/**
	 * txtAskNumberStyle holds the other '$' placeholder.
	 */
	public static String txtAskOperator, txtAskIsCorrect, txtAskNumberStyle, txtTwoStageHint;
	/**
	 * The alternating prompt and question form one sentence split across two fields, and neither
	 * half ends with a question mark. The fast-ramp prompt pair below closes with a question mark
	 * only in its second part.
	 */
	public static String txtAlternatingHint, txtAlternatingPrompt, txtAlternatingQuestion, txtFastRampHint;
	public static String txtFastRampSamplesCaption, txtFastRampChoicesCaption, txtFastRampPrompt, txtFastRampPrompt2;
	/**
	 * errorText is set in both branches like every other text, so it follows the language that was
	 * last loaded.
	 */
	public static String txtRampHint, txtRampPrompt, errorText;

	/** Sets every text for the given language: 1 = Spanish, anything else = English. */
	public static void loadLanguage(int language) {
		// Only 1 selects Spanish. Any other value, including an out-of-range index such as 5,
		// falls through to English, so no text field is left null.
		if (language == 1) {
			txtLoading = "Cargando...";
			txtPaused = "Pausa";
			txtModeExam = "Prueba diaria";
			txtModePractice = "Pr\u00e1ctica";
			txtModeChallenge = "Desaf\u00edo";
			// Keeps the trailing space, as the English "Day " does.
			txtDay = "D\u00eda ";
			txtExamResult = "Resultado de la prueba";
			txtPracticeResult = "Resultado de pr\u00e1ctica";
			txtChallengeResult = "Resultado del desaf\u00edo";
			txtTrainerTitle = "Tu entrenador";
			txtGraphTitle = "Tu progreso";
			txtBestScore = "Mejor";
			txtAverageScore = "Media";
			txtMenuPlay = "Jugar";
			txtMenuOptions = "Opciones";
			txtMenuInstructions = "C\u00f3mo jugar";
			txtMenuAbout = "Acerca de";
			txtMenuExit = "Salir";
			// The Spanish question keeps its opening inverted question mark inside the same
			// string.
			txtSound = "\u00bfSonido?";
			txtMenuLanguage = "Idioma";
			txtMenuReset = "Borrar progreso";
			txtSoundOff = "Sin sonido";
			txtSoundOn = "Con sonido";
			txtAcceleratingExercise = "Enigmas num\u00e9ricos";
			txtTwoStageExercise = "C\u00e1lculo r\u00e1pido";
			txtAlternatingExercise = "Entran y salen";
			txtFastRampExercise = "Formas iguales";
			txtRampExercise = "Memoria de casillas";
			// The confirm texts are full questions; the two tutorial and reset ones also carry a
			// consequence sentence after the question.
			txtExitConfirm = "\u00bfSeguro que quieres salir del juego?";
			txtResetConfirm = "\u00bfBorrar todo tu progreso y empezar de cero? No se puede deshacer.";
			txtQuitConfirm = "\u00bfDejar este ejercicio y volver al men\u00fa?";
			txtQuitTutorialConfirm = "\u00bfSalir del juego ahora? Tu primera prueba empezar\u00e1 de nuevo la pr\u00f3xima vez.";
			txtResultIntro1 = "Veamos qu\u00e9 tal lo has hecho.";
			txtResultIntro2 = "Aqu\u00ed tienes tu puntuaci\u00f3n.";
			txtResultIntro3 = "\u00a1Hora de ver el resultado!";
			txtScorePerfect1 = "\u00a1Puntuaci\u00f3n perfecta! \u00a1Incre\u00edble!";
			txtScorePerfect2 = "\u00a1100 puntos! \u00a1Tu cerebro est\u00e1 en plena forma!";
			txtScoreExcellent1 = "\u00a1Excelente trabajo!";
			txtScoreExcellent2 = "\u00a1Casi perfecto!";
			txtScoreExcellent3 = "\u00a1Muy impresionante!";
			txtScoreGood1 = "\u00a1Buen trabajo!";
			txtScoreGood2 = "Bien hecho, es una buena puntuaci\u00f3n.";
			txtScoreGood3 = "Es un buen resultado.";
			txtScoreFair1 = "No est\u00e1 mal, pero puedes mejorar.";
			txtScoreFair2 = "Un resultado aceptable. \u00a1A seguir entrenando!";
			txtScoreFair3 = "Vas por buen camino. \u00a1Apunta m\u00e1s alto!";
			txtScorePoor1 = "Esta vez te ha costado.";
			txtScorePoor2 = "No te preocupes: la pr\u00e1ctica hace al maestro.";
			txtScorePoor3 = "Puntuaci\u00f3n baja, pero ma\u00f1ana ser\u00e1 otro d\u00eda.";
			txtResultOutro1 = "\u00a1Sigue entrenando cada d\u00eda!";
			txtResultOutro2 = "Ahora veamos tu progreso.";
			txtResultOutro3 = "Un poco cada d\u00eda marca la diferencia.";
			txtGraphIntro1 = "Este es tu gr\u00e1fico de progreso.";
			txtGraphIntro2 = "Veamos tus \u00faltimas puntuaciones.";
			txtGraphIntro3 = "As\u00ed te ha ido \u00faltimamente.";
			txtEqualsBest1 = "\u00a1Es tu mejor puntuaci\u00f3n hasta ahora!";
			txtEqualsBest2 = "\u00a1Est\u00e1s en tu mejor marca!";
			txtEqualsBest3 = "\u00a1R\u00e9cord personal! Genial.";
			txtAboveAverageImproved1 = "\u00a1Por encima de tu media y mejor que la \u00faltima vez!";
			txtAboveAverageImproved2 = "Has superado tu \u00faltima puntuaci\u00f3n y tu media.";
			txtAboveAverageImproved3 = "Mejor que la \u00faltima vez y por encima de la media. \u00a1Genial!";
			txtAboveAverageWorse1 = "Por encima de tu media, aunque algo peor que la \u00faltima vez.";
			txtAboveAverageWorse2 = "Sigues por encima de la media, aunque la \u00faltima vez fue mejor.";
			txtAboveAverageWorse3 = "Has bajado un poco, pero sigues por encima de tu media.";
			txtBelowAverageImproved1 = "Por debajo de tu media, pero mejor que la \u00faltima vez.";
			txtBelowAverageImproved2 = "Vas remontando. \u00a1Sigue as\u00ed!";
			txtBelowAverageImproved3 = "\u00a1Mejor que la \u00faltima vez! Ahora a superar tu media.";
			txtBelowAverageWorse1 = "Por debajo de tu media y de tu \u00faltima puntuaci\u00f3n.";
			txtBelowAverageWorse2 = "Algo peor de lo habitual. Le pasa a todo el mundo.";
			txtBelowAverageWorse3 = "No es tu mejor d\u00eda. La pr\u00f3xima vez saldr\u00e1 mejor.";
			txtTooSlow1 = "Hoy te lo has tomado con calma. Intenta responder algo m\u00e1s r\u00e1pido.";
			txtTooSlow2 = "\u00a1La rapidez tambi\u00e9n cuenta! No lo pienses demasiado.";
			txtManyMistakes1 = "Bastantes errores. T\u00f3mate un segundo antes de responder.";
			txtManyMistakes2 = "Cuidado: menos errores, m\u00e1s puntos.";
			txtAveragePerfect1 = "\u00a1Tu media es perfecta! Incre\u00edble.";
			txtAveragePerfect2 = "Una media perfecta. \u00a1No se puede mejorar!";
			txtAverageExcellent1 = "Tu media es excelente. \u00a1Sigue as\u00ed!";
			txtAverageExcellent2 = "Una media excelente. Tu cerebro est\u00e1 en gran forma.";
			txtAverageGood1 = "Tu media va muy bien.";
			txtAverageGood2 = "Una buena media. Entrenar a menudo da resultados.";
			txtAverageLow1 = "Tu media a\u00fan puede crecer. Entrena un poco cada d\u00eda.";
			txtAverageLow2 = "No pares: tu media subir\u00e1 con la pr\u00e1ctica.";
			txtTip1a = "Consejo: dormir bien ayuda a la memoria.";
			txtTip1b = "Consejo: una mente descansada aprende m\u00e1s r\u00e1pido.";
			txtTip2a = "Consejo: un paseo corto despierta el cerebro.";
			txtTip2b = "Consejo: mover el cuerpo tambi\u00e9n ayuda a la mente.";
			txtTip3a = "Consejo: leer en voz alta es un buen ejercicio mental.";
			txtTip3b = "Consejo: lee unas p\u00e1ginas cada d\u00eda.";
			txtTip4a = "Consejo: suma los precios de cabeza cuando vayas de compras.";
			txtTip4b = "Consejo: haz c\u00e1lculos sencillos sin calculadora.";
			txtTip5a = "Consejo: charlar con amigos mantiene la mente activa.";
			txtTip5b = "Consejo: cu\u00e9ntale a alguien tu d\u00eda. As\u00ed entrenas la memoria.";
			txtTip6a = "Consejo: aprende algo nuevo, como una palabra al d\u00eda.";
			txtTip6b = "Consejo: un buen desayuno da energ\u00eda al cerebro.";
			txtAcceleratingTip1 = "Lee bien cada pregunta antes de responder.";
			txtAcceleratingTip2 = "Resuelve primero la operaci\u00f3n entera y luego elige.";
			txtTwoStageTip1 = "Saberte las tablas de multiplicar te har\u00e1 m\u00e1s r\u00e1pido.";
			txtTwoStageTip2 = "Si el n\u00famero que falta es del 1 al 9, pulsa esa tecla.";
			txtAlternatingTip1 = "Lleva la cuenta de cabeza mientras se mueven.";
			txtAlternatingTip2 = "F\u00edjate bien: unos entran mientras otros salen.";
			txtFastRampTip1 = "Memoriza las figuras y tambi\u00e9n sus colores.";
			txtFastRampTip2 = "Ojo con los colores cambiados: se escapan f\u00e1cilmente.";
			txtRampTip1 = "Memoriza el color de cada pieza antes de que se tapen.";
			txtRampTip2 = "Sigue los movimientos con calma, uno a uno.";
			// The tutorial texts run in sequence, from intro 1 to 3 and then the practice
			// messages, in the same order as the English branch.
			txtTutorialIntro1 = "\u00a1Hola! Soy tu entrenador mental. Unos minutos al d\u00eda mantendr\u00e1n tu mente en forma.";
			txtTutorialIntro2 = "Cada d\u00eda har\u00e1s una prueba corta de tres ejercicios.";
			txtTutorialIntro3 = "Hagamos ahora tu primera prueba. Pulsa la tecla izquierda para ver la ayuda cuando quieras.";
			txtTutorialFirstDone = "\u00a1Bien hecho! Ese era el primer ejercicio. Ahora viene el segundo.";
			txtTutorialExerciseDone = "\u00a1Buen trabajo! Solo queda un ejercicio para terminar tu primera prueba.";
			txtTutorialQuestion = "\u00bfVamos con el \u00faltimo?";
			txtTutorialEnd = "\u00a1All\u00e1 vamos! Da lo mejor de ti.";
			txtTutorialPractice1 = "\u00a1Primera prueba terminada! Vuelve cada d\u00eda para hacer una nueva.";
			txtTutorialPractice2 = "Tambi\u00e9n puedes practicar cualquier ejercicio siempre que quieras.";
			txtTutorialPractice3 = "\u00bfQuieres practicar uno ahora?";
			txtStreakPraise1 = "\u00a1Tus puntuaciones han subido tres veces seguidas!";
			txtStreakPraise2 = "\u00a1Tres mejoras seguidas! Est\u00e1s en racha.";
			txtStreakQuestion = "\u00bfNotas la mente m\u00e1s \u00e1gil?";
			txtStreakYes1 = "\u00a1Lo supon\u00eda! Sigue entrenando y seguir\u00e1s mejorando.";
			txtStreakYes2 = "\u00a1As\u00ed me gusta! Tu esfuerzo est\u00e1 dando frutos.";
			txtStreakNo = "Dale tiempo. Las puntuaciones no mienten: \u00a1est\u00e1s mejorando!";
			txtLowScores1 = "Tus tres \u00faltimas puntuaciones han sido bastante bajas.";
			txtLowScores2 = "Vaya, tres puntuaciones bajas seguidas.";
			txtLowScoresQuestion1 = "\u00bfHas dormido poco \u00faltimamente?";
			txtLowScoresQuestion2 = "\u00bfRespondes con demasiada prisa?";
			txtLowScoresYes1 = "Entonces descansa esta noche. \u00a1Un cerebro descansado rinde m\u00e1s!";
			txtLowScoresYes2 = "Ve un poco m\u00e1s despacio. Lo importante es acertar.";
			txtLowScoresNo1 = "Entonces t\u00f3matelo con calma y c\u00e9ntrate en cada pregunta.";
			txtLowScoresNo2 = "Entonces sigue practicando. Tus puntuaciones subir\u00e1n.";
			txtDeclining1 = "Tus \u00faltimas pruebas van cada vez peor.";
			txtDeclining2 = "Tus puntuaciones bajan d\u00eda tras d\u00eda.";
			txtDecliningQuestion1 = "\u00bfHas tenido mucho trabajo \u00faltimamente?";
			txtDecliningQuestion2 = "\u00bfEntrenas a la misma hora cada d\u00eda?";
			txtDecliningYes1 = "Una mente ocupada se cansa. Haz la prueba en un momento de calma.";
			txtDecliningYes2 = "\u00a1Buen h\u00e1bito! Elige un momento tranquilo y sin distracciones.";
			txtDecliningNo1 = "Entonces es solo un bache. \u00a1Ma\u00f1ana le damos la vuelta!";
			txtDecliningNo2 = "Prueba a entrenar siempre a la misma hora. La rutina ayuda.";
			txtExamDone = "Ya has hecho la prueba de hoy. \u00a1Vuelve ma\u00f1ana! Mientras, puedes practicar.";
			txtGreeting1 = "\u00a1Hola de nuevo! Me alegra verte.";
			txtGreeting2 = "\u00a1Ya est\u00e1s aqu\u00ed! Tu cerebro est\u00e1 listo para entrenar.";
			txtGreeting3 = "\u00a1Hola! Pongamos ese cerebro a trabajar.";
			txtGreetingFollow1 = "Elige qu\u00e9 hacer en el men\u00fa.";
			txtGreetingFollow2 = "Recuerda: un poco de entrenamiento cada d\u00eda.";
			txtGreetingFollow3 = "Elige una opci\u00f3n cuando quieras.";
			txtLateGreeting1 = "\u00bfEntrenando a estas horas? Me gusta tu dedicaci\u00f3n.";
			txtLateGreeting2 = "\u00a1Buenas noches! Se est\u00e1 haciendo tarde.";
			txtLateGreetingFollow1 = "No te acuestes muy tarde: dormir ayuda a la memoria.";
			txtLateGreetingFollow2 = "\u00a1Una sesi\u00f3n corta y a la cama!";
			txtEarlyGreeting1 = "\u00a1Buenos d\u00edas! Qu\u00e9 temprano empiezas.";
			txtEarlyGreeting2 = "\u00bfYa en pie? \u00a1C\u00f3mo madrugas!";
			txtEarlyGreetingFollow1 = "Entrenar por la ma\u00f1ana despierta el cerebro.";
			txtEarlyGreetingFollow2 = "Empecemos el d\u00eda con la mente despejada.";
			txtMissedDay1 = "\u00a1Te has saltado un d\u00eda de entrenamiento!";
			txtMissedDay2 = "Parece que te saltaste un d\u00eda.";
			txtMissedDayQuestion1 = "Vamos a recuperarlo con una prueba ahora mismo.";
			txtMissedDayQuestion2 = "No pasa nada. Recuper\u00e9moslo con una prueba ahora.";
			txtNeglected = "Hace tiempo que no practicas uno de tus ejercicios.";
			txtNeglectedQuestion = "\u00bfLo practicamos ahora?";
			txtPoorExams = "Algunas de tus \u00faltimas pruebas han salido flojas.";
			txtPoorExamsQuestion = "\u00bfQuieres hacer ya la prueba de hoy y mejorar?";
			txtUnlocked = "\u00a1Buenas noticias! Has desbloqueado un ejercicio nuevo.";
			// Exactly one '$', the same count as the English text, so replacing one placeholder
			// covers both languages.
			txtUnlockedExercise = "Se llama $. \u00bfLo probamos ahora?";
			txtChallengeUnlocked1 = "Has entrenado mucho. \u00a1Tengo una sorpresa!";
			// Cinco ejercicios and cinco vidas match the English "five exercises" and "five
			// lives", so both languages state the same numbers.
			txtChallengeUnlocked2 = "Ya tienes el modo desaf\u00edo: los cinco ejercicios seguidos, con cinco vidas.";
			txtChallengeUnlocked3 = "\u00bfQuieres probarlo ahora?";
			// Six segments separated by five '=', matching the English text segment for segment. A
			// line-breaking reader would turn each '=' into a new line.
			txtInstructions = "Entrena tu cerebro unos minutos cada d\u00eda.=Prueba diaria: tres ejercicios, una vez al d\u00eda. Tus puntuaciones se guardan para que veas tu progreso.=Pr\u00e1ctica: juega a cualquier ejercicio desbloqueado cuando quieras.=Desaf\u00edo: todos los ejercicios seguidos. Cada fallo cuesta una vida.=Responde con las teclas del 1 al 9, que corresponden a las casillas.=Tecla izquierda: ver la ayuda. Tecla derecha: salir del ejercicio.";
			txtAcceleratingHint = "Lee la pregunta sobre los n\u00fameros y elige la respuesta correcta con las teclas del 1 al 9.";
			txtAskMissingNumber = "\u00bfQu\u00e9 n\u00famero falta?";
			txtAskComparison = "\u00bfMayor, menor o igual?";
			txtAskOperator = "\u00bfQu\u00e9 signo falta?";
			txtAskIsCorrect = "\u00bfEs correcto?";
			// The '$' sits inside the question, before the closing question mark.
			txtAskNumberStyle = "\u00bfDe qu\u00e9 color es el $?";
			txtTwoStageHint = "Encuentra lo antes posible el n\u00famero que falta en cada c\u00e1lculo. El\u00edgelo con las teclas del 1 al 9.";
			txtAlternatingHint = "Observa c\u00f3mo entran y salen. Cuenta cu\u00e1ntos quedan dentro al final. \u00a1A veces solo cuentan los marcados!";
			// The question is split over this field and txtAlternatingQuestion. The opening ¿ is
			// here and no closing mark appears in either part.
			txtAlternatingPrompt = "\u00bfCu\u00e1ntos";
			txtAlternatingQuestion = "quedan dentro";
			txtFastRampHint = "Memoriza las figuras y sus colores. Luego elige el grupo que sea exactamente igual.";
			txtFastRampSamplesCaption = "Memoriza estas figuras";
			txtFastRampChoicesCaption = "\u00bfQu\u00e9 grupo es igual?";
			// The opening ¿ is in this first half and the closing ? in txtFastRampPrompt2, so the
			// two parts are meant to be shown together.
			txtFastRampPrompt = "\u00bfQu\u00e9 grupo era";
			txtFastRampPrompt2 = "exactamente igual?";
			txtRampHint = "Recuerda el color de cada pieza. S\u00edguelas mientras se mueven tapadas y luego busca d\u00f3nde ha quedado la que se indica.";
			txtRampPrompt = "Busca las piezas as\u00ed:";
			// The last text set for Spanish. A text added after it must also be added at the end
			// of the English branch.
			errorText = "Memoria llena: no se pudo guardar.";
		} else {
			// English is also the fallback for every language value other than 1.
			txtLoading = "Loading...";
			txtPaused = "Paused";
			txtModeExam = "Daily Test";
			txtModePractice = "Practice";
			txtModeChallenge = "Challenge";
			txtDay = "Day ";
			txtExamResult = "Test Result";
			txtPracticeResult = "Practice Result";
			txtChallengeResult = "Challenge Result";
			txtTrainerTitle = "Your Trainer";
			txtGraphTitle = "Your Progress";
			txtBestScore = "Best";
			txtAverageScore = "Average";
			txtMenuPlay = "Play";
			txtMenuOptions = "Options";
			txtMenuInstructions = "How to Play";
			txtMenuAbout = "About";
			txtMenuExit = "Exit";
			txtSound = "Sound?";
			txtMenuLanguage = "Language";
			txtMenuReset = "Reset Progress";
			txtSoundOff = "Sound Off";
			txtSoundOn = "Sound On";
			txtAcceleratingExercise = "Number Puzzles";
			txtTwoStageExercise = "Quick Maths";
			txtAlternatingExercise = "In and Out";
			txtFastRampExercise = "Shape Match";
			txtRampExercise = "Grid Memory";
			// The confirm questions match the Spanish ones in meaning, so a screen using either
			// language shows the same choice.
			txtExitConfirm = "Do you really want to quit the game?";
			txtResetConfirm = "Erase all your progress and start again? This cannot be undone.";
			txtQuitConfirm = "Stop this exercise and go back to the menu?";
			txtQuitTutorialConfirm = "Quit the game now? Your first test will start again next time.";
			txtResultIntro1 = "Let's see how you did.";
			txtResultIntro2 = "Here is your score.";
			txtResultIntro3 = "Time for the results!";
			txtScorePerfect1 = "A perfect score! Amazing!";
			txtScorePerfect2 = "100 points! Your brain is in top form!";
			txtScoreExcellent1 = "Excellent work!";
			txtScoreExcellent2 = "So close to perfect!";
			txtScoreExcellent3 = "Very impressive!";
			txtScoreGood1 = "Good job!";
			txtScoreGood2 = "Well done, a solid score.";
			txtScoreGood3 = "That's a good result.";
			txtScoreFair1 = "Not bad, but you can do better.";
			txtScoreFair2 = "A fair result. Keep at it!";
			txtScoreFair3 = "Halfway there. Let's aim higher!";
			txtScorePoor1 = "That one was tough.";
			txtScorePoor2 = "Don't worry: practice makes perfect.";
			txtScorePoor3 = "A low score, but tomorrow is another day.";
			txtResultOutro1 = "Keep training every day!";
			txtResultOutro2 = "Now let's look at your progress.";
			txtResultOutro3 = "A little every day goes a long way.";
			txtGraphIntro1 = "This is your progress chart.";
			txtGraphIntro2 = "Let's look at your recent scores.";
			txtGraphIntro3 = "Here's how you've been doing.";
			txtEqualsBest1 = "This is your best score so far!";
			txtEqualsBest2 = "You're at your personal best!";
			txtEqualsBest3 = "Top score! Nothing beats that.";
			txtAboveAverageImproved1 = "Above your average, and better than last time!";
			txtAboveAverageImproved2 = "You beat your last score and your average.";
			txtAboveAverageImproved3 = "Up from last time, and above average. Great!";
			txtAboveAverageWorse1 = "Above your average, though a bit lower than last time.";
			txtAboveAverageWorse2 = "Still above average, even if last time was better.";
			txtAboveAverageWorse3 = "A small dip since last time, but still above average.";
			txtBelowAverageImproved1 = "Below your average, but better than last time.";
			txtBelowAverageImproved2 = "You're climbing back up. Keep going!";
			txtBelowAverageImproved3 = "Better than last time! Now let's beat your average.";
			txtBelowAverageWorse1 = "Below your average and your last score.";
			txtBelowAverageWorse2 = "A bit lower than usual. It happens to everyone.";
			txtBelowAverageWorse3 = "Not your best day. Next time will be better.";
			txtTooSlow1 = "You took your time today. Try to answer a little faster.";
			txtTooSlow2 = "Speed counts too! Try not to think for too long.";
			txtManyMistakes1 = "Quite a few mistakes. Take a second before answering.";
			txtManyMistakes2 = "Careful: fewer mistakes mean a higher score.";
			txtAveragePerfect1 = "Your average is perfect! Incredible.";
			txtAveragePerfect2 = "A perfect average. Nothing left to improve!";
			txtAverageExcellent1 = "Your average is excellent. Keep it up!";
			txtAverageExcellent2 = "An excellent average. Your brain is in great shape.";
			txtAverageGood1 = "Your average is looking good.";
			txtAverageGood2 = "A good average. Regular training pays off.";
			txtAverageLow1 = "Your average can still grow. Train a little every day.";
			txtAverageLow2 = "Don't stop: your average will rise with practice.";
			txtTip1a = "Tip: a good night's sleep helps your memory.";
			txtTip1b = "Tip: a rested mind learns faster.";
			txtTip2a = "Tip: a short walk wakes up the brain.";
			txtTip2b = "Tip: moving your body helps your mind too.";
			txtTip3a = "Tip: reading aloud is good exercise for the brain.";
			txtTip3b = "Tip: read a few pages every day.";
			txtTip4a = "Tip: add up prices in your head when you go shopping.";
			txtTip4b = "Tip: do small sums without a calculator.";
			txtTip5a = "Tip: chatting with friends keeps the mind lively.";
			txtTip5b = "Tip: tell someone about your day. It trains your memory.";
			txtTip6a = "Tip: learn something new, like one word a day.";
			txtTip6b = "Tip: a good breakfast gives your brain energy.";
			txtAcceleratingTip1 = "Read each question carefully before you answer.";
			txtAcceleratingTip2 = "Work out the whole sum first, then pick your answer.";
			txtTwoStageTip1 = "Knowing your times tables by heart makes you faster.";
			txtTwoStageTip2 = "When the missing number is 1 to 9, just press that key.";
			txtAlternatingTip1 = "Keep a running count in your head as they move.";
			txtAlternatingTip2 = "Look closely: some come in while others go out.";
			txtFastRampTip1 = "Remember the shapes and their colours too.";
			txtFastRampTip2 = "Watch out for swapped colours: they're easy to miss.";
			txtRampTip1 = "Remember the colour of each piece before they are covered.";
			txtRampTip2 = "Follow the moves calmly, one at a time.";
			txtTutorialIntro1 = "Hello! I'm your brain trainer. A few minutes a day will keep your mind sharp.";
			txtTutorialIntro2 = "Every day you'll take a short test made of three exercises.";
			txtTutorialIntro3 = "Let's do your first test now. Press the left soft key for help at any time.";
			txtTutorialFirstDone = "Well done! That was the first exercise. Here comes the second one.";
			txtTutorialExerciseDone = "Good work! Only one exercise left to finish your first test.";
			txtTutorialQuestion = "Ready for the last one?";
			txtTutorialEnd = "Here we go! Do your best.";
			txtTutorialPractice1 = "Your first test is done! Come back every day to take a new one.";
			txtTutorialPractice2 = "You can also practise any exercise as often as you like.";
			txtTutorialPractice3 = "Would you like to practise one now?";
			txtStreakPraise1 = "Your scores have gone up three times in a row!";
			txtStreakPraise2 = "Three improvements in a row! You're on a roll.";
			txtStreakQuestion = "Do you feel your mind getting sharper?";
			txtStreakYes1 = "I thought so! Keep training and you'll keep improving.";
			txtStreakYes2 = "That's the spirit! Your hard work is paying off.";
			txtStreakNo = "Give it time. The scores don't lie: you're improving!";
			txtLowScores1 = "Your last three scores were quite low.";
			txtLowScores2 = "Hmm, three low scores in a row.";
			txtLowScoresQuestion1 = "Have you been short of sleep lately?";
			txtLowScoresQuestion2 = "Are you answering in a hurry?";
			txtLowScoresYes1 = "Then get some rest tonight. A rested brain scores higher!";
			txtLowScoresYes2 = "Slow down a little. Getting it right matters most.";
			txtLowScoresNo1 = "Then take it calmly and focus on each question.";
			txtLowScoresNo2 = "Then keep practising. Your scores will climb.";
			txtDeclining1 = "Your last test scores keep dropping.";
			txtDeclining2 = "Your scores are going down day after day.";
			txtDecliningQuestion1 = "Have you been very busy lately?";
			txtDecliningQuestion2 = "Do you train at the same time every day?";
			txtDecliningYes1 = "A busy mind tires easily. Take the test at a calm moment.";
			txtDecliningYes2 = "Good habit! Pick a quiet moment with no distractions.";
			txtDecliningNo1 = "Then it's just a dip. Let's turn it around tomorrow!";
			txtDecliningNo2 = "Try a fixed time each day. Routine helps the brain.";
			txtExamDone = "You've already taken today's test. Come back tomorrow! Meanwhile, you can practise.";
			txtGreeting1 = "Hello again! Good to see you.";
			txtGreeting2 = "You're back! Your brain is ready for a workout.";
			txtGreeting3 = "Hi! Let's get that brain working.";
			txtGreetingFollow1 = "Choose what to do from the menu.";
			txtGreetingFollow2 = "Remember: a little training every day.";
			txtGreetingFollow3 = "Pick an option when you're ready.";
			txtLateGreeting1 = "Training this late? I like your dedication.";
			txtLateGreeting2 = "Good evening! It's getting late.";
			txtLateGreetingFollow1 = "Don't stay up too long: sleep helps your memory.";
			txtLateGreetingFollow2 = "A short session, then off to bed!";
			txtEarlyGreeting1 = "Good morning! You're up early.";
			txtEarlyGreeting2 = "Up already? You're an early bird!";
			txtEarlyGreetingFollow1 = "Morning training is a great way to wake up the brain.";
			txtEarlyGreetingFollow2 = "Let's start the day with a clear mind.";
			txtMissedDay1 = "You missed a day of training!";
			txtMissedDay2 = "Looks like you skipped a day.";
			txtMissedDayQuestion1 = "Let's catch up with a test right now.";
			txtMissedDayQuestion2 = "No problem. Let's make up for it with a test now.";
			txtNeglected = "You haven't practised one of your exercises for a while.";
			txtNeglectedQuestion = "Shall we practise it now?";
			txtPoorExams = "Some of your recent test scores were low.";
			txtPoorExamsQuestion = "Want to take today's test now and do better?";
			txtUnlocked = "Good news! You've unlocked a new exercise.";
			// One '$', as in the Spanish text, placed where the exercise name goes.
			txtUnlockedExercise = "It's called $. Shall we try it now?";
			txtChallengeUnlocked1 = "You've been training hard. I have a surprise!";
			// The counts here (five exercises, five lives) must stay in step with the Spanish text
			// at the same field.
			txtChallengeUnlocked2 = "Challenge mode is open: all five exercises in a row, with five lives.";
			txtChallengeUnlocked3 = "Do you want to try it now?";
			// Six segments and five '=' separators, the same as the Spanish instructions.
			txtInstructions = "Train your brain a few minutes every day.=Daily Test: three exercises, once a day. Your scores are saved so you can see your progress.=Practice: play any unlocked exercise as often as you like.=Challenge: all the exercises in a row. Each wrong answer costs a life.=Answer with the keys 1 to 9, which match the boxes of the grid.=Left soft key: show the help. Right soft key: leave the exercise.";
			txtAcceleratingHint = "Read the question about the numbers shown and pick the right answer with the keys 1 to 9.";
			txtAskMissingNumber = "Find the missing number";
			txtAskComparison = "Bigger, smaller or equal?";
			txtAskOperator = "Which sign is missing?";
			txtAskIsCorrect = "Is this correct?";
			// The placeholder is followed directly by the question mark.
			txtAskNumberStyle = "What colour is $?";
			txtTwoStageHint = "Find the missing number in each calculation as fast as you can. Pick it with the keys 1 to 9.";
			txtAlternatingHint = "Watch them come in and go out. Count how many are left inside at the end. Sometimes only the marked ones count!";
			// First half of a two-field question, ending without punctuation; the second half,
			// txtAlternatingQuestion, has none either.
			txtAlternatingPrompt = "How many";
			txtAlternatingQuestion = "are left inside";
			txtFastRampHint = "Memorise the shapes and their colours. Then pick the group that is exactly the same.";
			txtFastRampSamplesCaption = "Remember these shapes";
			txtFastRampChoicesCaption = "Which group is the same?";
			txtFastRampPrompt = "Which group was";
			txtFastRampPrompt2 = "exactly the same?";
			txtRampHint = "Remember the colour of each piece. Follow them as they move under cover, then find where the one shown ended up.";
			txtRampPrompt = "Find all like this:";
			// The last English text; any new field must also be set at the end of the Spanish
			// branch.
			errorText = "Memory full: progress not saved.";
		}
	}

	/** Reads a big-endian int. */
	public static int readInt(byte[] data, int offset) {
		// Each byte is masked with 0xff to undo sign extension before shifting. Bytes 00 00 01 2C
		// give 300, and FF FF FF FF give -1. Needs offset + 3 to be inside data.
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
				| data[offset + 3] & 0xff;
	}

	/** Reads a big-endian short. */
	public static short readShort(byte[] data, int offset) {
		// The cast to short keeps the sign of the top bit. Bytes FF FE give 0xFFFE, which is -2,
		// while 01 2C give 300.
		return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
	}

	/** Restores the settings from a record of at least 127 bytes. */
	public static void decodeSettings(byte[] data) {
		// Record layout: 0-29 exam scores, 30-64 practice scores (5 by 7), 65-94 challenge scores,
		// 95-99 days since practice, 100-104 best practice scores, and single bytes at 105-115.
		// Bytes 116-119 and 120-123 hold two big-endian ints and 124 holds the speaker, giving 127
		// bytes when 125 and 126 are included. encodeSettings writes the same offsets.
		for (int i = 0; i < 30; i++) {
			// One loop fills both 30-slot histories. Offsets 0 and 65 cannot overlap, because the
			// practice block in between ends at byte 64.
			GameCore.examScores[i] = data[i];
			GameCore.challengeScores[i] = data[65 + i];
		}
		for (int e = 0; e < 5; e++) {
			for (int k = 0; k < 7; k++) {
				// Practice scores are stored row by row, 7 bytes per exercise. For example, e = 2
				// and k = 3 reads byte 30 + 14 + 3 = 47.
				GameCore.practiceScores[e][k] = data[30 + 7 * e + k];
			}
			// Bytes 95 to 99, one per exercise, follow directly after the challenge scores that
			// end at 94.
			GameCore.daysSincePractice[e] = data[95 + e];
			// Bytes 100 to 104, one per exercise, directly after daysSincePractice.
			GameCore.bestPracticeScores[e] = data[100 + e];
		}
		GameCore.bestExamScore = data[105];
		GameCore.bestChallengeScore = data[106];
		// Read as a signed byte, so a stored 200 arrives as -56; the clamp below brings any such
		// value back into 0 to 3.
		GameCore.unlockedExercises = data[107];
		// Only exercises 2 to 4 can be unlocked.
		if (GameCore.unlockedExercises < 0) {
			// A negative value, from a damaged or never-written byte, becomes 0, meaning nothing
			// unlocked.
			GameCore.unlockedExercises = 0;
		} else if (GameCore.unlockedExercises > 3) {
			// Any value above 3 is cut to 3.
			GameCore.unlockedExercises = 3;
		}
		// Unlike unlockedExercises, this byte is copied without a range check.
		GameCore.challengeUnlocked = data[108];
		GameCore.examDone = data[109];
		// Any non-zero byte counts as true, not just the 1 that encodeSettings writes.
		GameCore.tutorialMode = data[110] != 0;
		GameCore.examImprovementStreak = data[111];
		GameCore.practiceImprovementStreak = data[112];
		// Read before the range check below, so the field briefly holds whatever byte the record
		// had.
		language = data[113];
		// An unknown language would break the locale lookup in the constructor.
		if (language < 0 || language >= languageNames.length) {
			// Falls back to index 0, the first entry of languageNames.
			language = 0;
		}
		// Again, any non-zero byte turns sound on.
		soundOn = data[114] != 0;
		// Byte 115 is written by encodeSettings but never read here; after decoding the track is
		// always 0.
		musicTrack = 0;
		// Reads bytes 116 to 119 high byte first, the order encodeSettings writes them in.
		GameCore.dayCount = readInt(data, 116);
		// Bytes 120 to 123, the second int in the record.
		GameCore.lastPlayedDay = readInt(data, 120);
		// The face and comment tables have one speaker only.
		GameCore.speaker = 0;
	}

	/** Writes the settings into a 127-byte record. */
	public static void encodeSettings(byte[] data) {
		// The caller supplies an array of at least 127 bytes; nothing is allocated here. Each
		// offset must stay identical to decodeSettings, or saved values will come back in the
		// wrong fields.
		for (int i = 0; i < 30; i++) {
			// Scores are bytes already, so they are copied without conversion; the empty marker
			// 101 fits in a signed byte and survives the round trip.
			data[i] = GameCore.examScores[i];
			data[65 + i] = GameCore.challengeScores[i];
		}
		for (int e = 0; e < 5; e++) {
			for (int k = 0; k < 7; k++) {
				// The last write, e = 4 and k = 6, lands on byte 30 + 28 + 6 = 64, just before the
				// challenge block at 65.
				data[30 + 7 * e + k] = GameCore.practiceScores[e][k];
			}
			data[95 + e] = GameCore.daysSincePractice[e];
			data[100 + e] = GameCore.bestPracticeScores[e];
		}
		data[105] = GameCore.bestExamScore;
		data[106] = GameCore.bestChallengeScore;
		// Written as held, without clamping; decodeSettings clamps it when the record is read
		// back.
		data[107] = GameCore.unlockedExercises;
		data[108] = GameCore.challengeUnlocked;
		data[109] = GameCore.examDone;
		// true becomes 1 and false becomes 0; decodeSettings reads any non-zero byte as true.
		data[110] = (byte) (GameCore.tutorialMode ? 1 : 0);
		data[111] = GameCore.examImprovementStreak;
		data[112] = GameCore.practiceImprovementStreak;
		data[113] = language;
		data[114] = (byte) (soundOn ? 1 : 0);
		// Kept in the record at byte 115 even though decodeSettings resets the track to 0 instead
		// of reading it.
		data[115] = musicTrack;
		for (int i = 0; i < 4; i++) {
			// Big-endian: the highest byte first.
			data[116 + i] = (byte) (GameCore.dayCount >> 24 - 8 * i);
			// Same byte order for lastPlayedDay at 120 to 123, which readInt(data, 120) reverses.
			data[120 + i] = (byte) (GameCore.lastPlayedDay >> 24 - 8 * i);
		}
		// decodeSettings does not read this byte back; it sets the speaker to 0.
		data[124] = GameCore.speaker;
		// The last two bytes are always written as 0, so every byte of the 127 is set on each
		// save; decodeSettings ignores them.
		data[125] = 0;
		data[126] = 0;
	}

	/** Resets the progress and the language to the defaults. */
	public static void resetSettings() {
		// Clears scores first, then the language, but leaves soundOn alone, so sound survives a
		// full reset.
		resetProgress();
		// Index 0 is English in languageNames. loadLanguage is not called here, so the text fields
		// keep the last loaded language until it is.
		language = 0;
		// Matches what decodeSettings always sets, so a reset and a reload agree on the track.
		musicTrack = 0;
	}

	/**
	 * Clears all scores and progress (101 marks an empty score slot); language and sound are kept.
	 */
	public static void resetProgress() {
		// 101 fits in a signed byte (limit 127), so empty slots keep their value through
		// encodeSettings and decodeSettings.
		for (int i = 0; i < 30; i++) {
			GameCore.examScores[i] = 101;
			GameCore.challengeScores[i] = 101;
		}
		for (int e = 0; e < 5; e++) {
			for (int k = 0; k < 7; k++) {
				GameCore.practiceScores[e][k] = 101;
			}
			// Days since practice start at 0 for all five exercises.
			GameCore.daysSincePractice[e] = 0;
			GameCore.bestPracticeScores[e] = 101;
		}
		// The overall bests use the same 101 marker as the score slots.
		GameCore.bestExamScore = 101;
		GameCore.bestChallengeScore = 101;
		// 0 is the lowest value decodeSettings allows after clamping.
		GameCore.unlockedExercises = 0;
		GameCore.challengeUnlocked = 0;
		GameCore.examDone = 0;
		// Stored as byte 1 at offset 110 on the next save.
		GameCore.tutorialMode = true;
		GameCore.examImprovementStreak = 0;
		GameCore.practiceImprovementStreak = 0;
		// Day numbering restarts at 1, not 0.
		GameCore.dayCount = 1;
		// Copies GameCore.today, so today must already hold the current day when this runs, or the
		// stored last-played day starts from a stale value.
		GameCore.lastPlayedDay = GameCore.today;
		// The same speaker value that decodeSettings forces.
		GameCore.speaker = 0;
	}

	/** Fills the whole screen with the given colour. */
	public static void clearScreen(Graphics graphics, int red, int green, int blue) {
		// In MIDP, setColor with separate components expects each value in 0 to 255 and throws
		// IllegalArgumentException otherwise.
		graphics.setColor(red, green, blue);
		// Covers the area from the translated origin to GameCore's screen width and height. The
		// current clip still limits which pixels change.
		graphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
	}
}
