/*
 * Drives a mobile game's screens through a two-level state machine, a state plus a screen id
 * within it, covering the splash, language choice, menus, level map, loading screen and in-game
 * pause menu, while GameEngine runs play itself. Each tick, update reads the last key and may call
 * changeScreen, then runs ongoing per-state work, and paint draws whatever the current state and
 * screen show. changeScreen either applies a transition at once or shows the loading state 0 while
 * a worker thread runs applyPending, which calls onExit, onStateChange and onEnter in a fixed
 * order. Score tables, language and per-node results persist as strings in a record store. MIDI
 * players are prefetched once and switched by playMusic, and player events become flags that
 * update handles on its next tick.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static fields are shared with other classes, and the single instance stored by the constructor
 * is registered as the listener on each music player it creates; the object is also the Runnable
 * that a worker thread runs during loading transitions.
 */
public final class ScreenManager implements Runnable, PlayerListener {

	/**
	 * Display names in menu order; onEnter for state 1 fills this together with languageIds (name
	 * to numeric id) and languageCodes (id to the code used in the strings file name), so every
	 * listed name is also a key of languageIds.
	 */
	private Vector languageNames = new Vector();
	private Hashtable languageIds = new Hashtable();
	private Hashtable languageCodes = new Hashtable();
	/**
	 * Top-level state: 0 is the loading screen shown while a worker applies a transition, 8 the
	 * resume screen entered through pause, and 10 the start state that waits for the first tick.
	 */
	public static int state = 10;
	/**
	 * Screen within the current state, such as a menu id under state 6 or play (51) and the pause
	 * menu (52) under state 7; -1 until the first transition.
	 */
	private static int screenId = -1;
	/**
	 * prevState through pendingArg describe the transition in progress: changeScreen sets them
	 * before applyPending runs, and the handlers read them, with pendingArg acting as the argument
	 * that picks variants such as first run, going back to a parent menu or the game mode to
	 * start.
	 */
	private static int prevState = -1;
	private static int prevScreenId = -1;
	private static int nextState = -1;
	private static int nextScreenId = -1;
	private static int pendingArg = -1;
	/**
	 * State and screen that leaving state 8 with key 19 restores; pause stores the pending target
	 * instead when it is called during loading.
	 */
	private int savedState;
	private int savedScreenId;
	/**
	 * Track restarted when leaving the pause screen or when music is switched back on in the pause
	 * menu; set when a level starts and by pause.
	 */
	private int resumeTrack;
	/**
	 * Set by changeScreen and by leaving state 8; while set, the second half of update skips menu
	 * key handling and engine ticks, so the new screen does not act on the key that caused the
	 * change.
	 */
	private boolean transitioning;
	private static boolean loaded = false;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static boolean soundEnabled = false;
	/**
	 * Set on leaving screen 61 (pendingArg 1 turns it on) and toggled from the options and pause
	 * menus; while false, playMusic still records the requested track but starts no player.
	 */
	public static boolean musicEnabled = false;
	public static int volumeLevel = 100;
	public static boolean soundFxOn = true;
	/**
	 * Menu tree filled by registerMenu in onExit for state 1: each menu screen id maps to its item
	 * ids in on-screen order, and menuToState maps each item back to its parent for the back key
	 * and findMenuCursor.
	 */
	private Hashtable stateMenus;
	private Hashtable menuToState;
	/**
	 * One list widget reused for every menu, score table and the pause menu, refilled by setupMenu
	 * on each screen change. It is created in onExit for state 1, which runs before onEnter for
	 * state 2 first uses it.
	 */
	private FontCache menu;
	private FontCache submenu;
	/**
	 * Line to restore when a menu opens: onExit of a menu screen stores the left item's position
	 * in its parent when pendingArg is 2 (going back) and 0 otherwise, and onEnter scrolls the new
	 * menu by it.
	 */
	private int menuSelection;
	/**
	 * Menu height used in state 7: seven lines below the top margin, capped at two thirds of the
	 * screen plus a line, the same cap menuBottom uses for the other menus.
	 */
	private static int menuScrollY;
	private static int menuTop;
	private static int menuBottom;
	private boolean paused;
	private GameEngine engine;
	/**
	 * Text of the current language from loadStrings; entries are looked up by fixed index in every
	 * language.
	 */
	public static String[] strings;
	/**
	 * Written outside this class; update leaves start state 10 once it becomes positive.
	 */
	public static long lastTickTime;
	private String[] textLines;
	/**
	 * Loading percentage shown by state 0. The worker thread raises it inside applyPending while
	 * paint reads it, hence volatile; changeScreen resets it to 0 and applyPending ends by setting
	 * 100.
	 */
	public static volatile int loadProgress;
	private Thread worker = null;
	/**
	 * players holds one prefetched, endlessly looping player per entry of musicIndexMap, in the
	 * same order; currentPlayer is the one playMusic started, stopped before any other starts.
	 */
	private static Player currentPlayer;
	private static Player[] players;
	/**
	 * Track 0 plays on menus and the map; tracks 1 to 3 rotate between levels in onEnter for state
	 * 7.
	 */
	private static String[] musicFiles = new String[] {"i.mid", "t1.mid", "t2.mid", "t3.mid"};
	private static int[] musicIndexes = new int[] {0, 1, 2, 3};
	private static int currentMusic = 0;
	private static int[] musicIndexMap;
	/**
	 * Set by playerUpdate from player callbacks and acted on at the end of update, so the reaction
	 * runs in the update loop rather than inside the callback.
	 */
	private static boolean musicEnded;
	private static boolean deviceChanged;
	/**
	 * Key for the current tick, with 998877 as the no-key value. keyPressed stores it and update
	 * resets it at the end of each tick, so a press is handled in one tick only.
	 */
	private static int lastKey;
	static Font font;
	private Sprite background;
	private Sprite splashSprite;
	private static Sprite titleSprite;
	public static Sprite hudSprite;
	private ProgressLabel splashScreen;
	public static SpriteFont textRenderer;
	public static SpriteFont hintRenderer;
	/**
	 * The press-a-key text on state 5 toggles each time this reaches 5.
	 */
	private int blinkCounter;
	private boolean blinkOn;
	private MainCanvas host;
	private static ScreenManager instance;
	/**
	 * One space-separated string per map, field n holding the best result for node n; parseFieldAt
	 * reads a field and replaceField rewrites one in place.
	 */
	public static String[] savedStrings = new String[3];
	/**
	 * Each table holds five name/score pairs as ten strings, best first: A holds overall totals,
	 * and B, C and D belong to engine modes 3, 4 and 5. Since the tables are split on spaces when
	 * loaded, a name must not contain a space.
	 */
	private static String[] scoreTableA = new String[10];
	private static String[] scoreTableB = new String[10];
	private static String[] scoreTableC = new String[10];
	private static String[] scoreTableD = new String[10];
	/**
	 * Names of the first map's ten nodes, in the order of the triples in planetData; paint shows
	 * the selected one through nodeNames.
	 */
	private static String[] planetNames = new String[]
	{ "dromader", "alfa", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "jota" };
	// x, y, type per node
	private static int[] planetData = new int[]
	{ 69, 73, 4, 46, 229, 1, 121, 157, 0, 9, 321, 2, 90, 385, 0,
		132, 343, 4, 205, 161, 1, 213, 98, 1, 215, 236, 2,
		246, 7, 0 };
	// pairs of linked node indexes
	public static final byte[] planetLinks = new byte[]
	{ 0, 1, 0, 2, 1, 3, 1, 4, 1, 5, 2, 6, 2, 7, 6, 8, 7, 9 };
	/**
	 * Second map: eleven nodes, which is why its full unlock mask is 2047 where the other maps use
	 * 1023.
	 */
	private static String[] starNames = new String[]
	{ "dracco", "tau", "fi", "ipsilon", "hi", "omega", "psi", "digamma", "sampi", "koppa", "szo" };
	/**
	 * Same x, y, type layout as planetData; onEnter for state 1 shifts x and y left by 4 in place,
	 * so that step must run only once.
	 */
	private static int[] starData = new int[]
	{ 95, 197, 0, 41, 245, 1, 155, 210, 4, 95, 90, 2, 10,
		330, 4, 246, 235, 2, 160, 5, 2, 110, 390, 4, 130, 327,
		0, 208, 105, 1, 250, 10, 0 };
	/**
	 * Pairs of node indexes, the first the source; setupNodes makes the second visible when the
	 * first is unlocked.
	 */
	public static final byte[] starLinks = new byte[]
	{ 0, 1, 0, 2, 0, 3, 1, 4, 2, 5, 3, 6, 4, 7, 4, 8, 6, 9, 6, 10 };
	private static String[] moonNames = new String[]
	{ "peacock", "kappa", "lambda", "ni", "ksi", "mi", "omikron", "pi", "ro", "sigma" };
	/**
	 * Third map; several x values lie beyond the screen width, and the map camera keeps the
	 * selected node centred.
	 */
	private static int[] moonData = new int[]
	{ 70, 10, 0, 15, 125, 1, 77, 236, 2, 26, 306, 4,
		98, 314, 0, 254, 216, 1, 325, 294, 2, 377, 212, 4,
		344, 133, 0, 272, 81, 1 };
	public static final byte[] moonLinks = new byte[]
	{ 0, 1, 1, 2, 2, 3, 2, 4, 2, 5, 5, 6, 5, 7, 5, 8, 5, 9 };
	/**
	 * Node triples of the map on screen, pointing at one of the three tables; setupNodes swaps it
	 * together with linkData and nodeNames.
	 */
	private int[] nodeData;
	private static byte[] linkData;
	/**
	 * Map index 0 to 2; it selects the node tables, the unlockMasks entry, the dot colour and the
	 * savedStrings entry, and with selectedNode it is passed to engine.startLevel in the default
	 * case.
	 */
	public static int currentMap;
	public static int selectedNode;
	/**
	 * Divisor for map drawing: a screen position is (x << 2) / zoomLevel >> 4, so 4 draws nodes at
	 * their stored pixel positions and 32 at one eighth. Example: node x 69 is stored as 1104,
	 * landing at 69 px at zoom 4 and at 8 px at zoom 32.
	 */
	private int zoomLevel;
	private static Sprite nodeSprite;
	private Sprite cursorSprite;
	/**
	 * One bit per node for each of the three maps; bit n set means node n is unlocked. A map
	 * counts as finished when every node bit is set.
	 */
	public static int[] unlockMasks;
	/**
	 * Camera offset in the same 4-bit fixed point as the nodes, eased each tick towards the
	 * selected node at the current zoom; paint translates by it before drawing links and nodes.
	 */
	private int camOffsetX;
	private int camOffsetY;
	/**
	 * Colour of visible nodes drawn as dots during zoom or travel, one per map.
	 */
	private static int[] highlightColors = new int[] { 196011, 32255, 16538390 };
	/**
	 * Star colours indexed by the star's fade step; the list is mirrored around its middle entry,
	 * so a star's colour rises and falls back as update advances its index.
	 */
	private static int[] fadeColors = new int[]
	{ 0, 1118481, 2236962, 3355443, 4473924, 5592405, 6710886, 7829367, 8947848, 10066329,
		11184810, 12303291, 13421772, 14540253, 15658734, 16777215, 15658734, 14540253, 13421772, 12303291,
		11184810, 10066329, 8947848, 7829367, 6710886, 5592405, 4473924, 3355443, 2236962, 1118481, 0 };
	/**
	 * Which nodes of the current map are shown and selectable; setupNodes reallocates it to the
	 * map's node count with node 0 always true.
	 */
	private boolean[] nodeVisible = new boolean[starData.length];
	// x, y, fade color index, size per star
	private short[] starField;
	/**
	 * zoomingIn, zoomingOut, returning and moving are the phases of the map animation; while any
	 * is set, map keys are ignored and paint draws nodes as plain dots.
	 */
	private boolean zoomingIn;
	private boolean zoomingOut;
	private boolean returning;
	private boolean moving;
	/**
	 * Blink of the selected node's sprite, flipped when blinkTicks passes 3 on the idle map.
	 */
	private boolean cursorBlink;
	private int blinkTicks;
	private int targetMap;
	/**
	 * When set as the map opens, the map starts zoomed in and zooms out towards map currentMap +
	 * 1; paint clears it once the map is idle and leaving state 6 for 11 clears it too.
	 */
	public static boolean hintShown;
	/**
	 * Slide distance while switching maps, two thirds of the screen in 4-bit fixed point, negated
	 * when the target map is higher; scrollX and scrollY ease towards its negative.
	 */
	private int moveDx;
	private int moveDy;
	private int scrollX;
	private int scrollY;
	/**
	 * Camera target for the crosshair lines, eased by a quarter per tick towards the node's
	 * unscaled position, while camOffset eases by an eighth towards the zoomed position.
	 */
	private int targetCamX;
	private int targetCamY;
	public static Sprite footerSprite;
	private MultiTapTextField scrollBox;
	public static String playerName;
	public static int nextScreenDelay;
	/**
	 * Popup text drawn over a menu; messageIsHint selects the hint icon and is set for prompts
	 * that a second select press accepts. onStateChange clears both flags on every transition.
	 */
	private String[] messageLines;
	private boolean messageVisible;
	private boolean messageIsHint;
	/**
	 * Set when a score table gains a row; onExit for state 7 and for screen 49 save the tables
	 * when it is set, and applyPending clears it after those handlers run, so it covers one
	 * transition only.
	 */
	private boolean scoresChanged;
	private String[] nodeNames;
	private String cheatBuffer;
	private boolean arrowBlink;
	private int blinkCount;
	/**
	 * Set when the tutorial level starts; while set, map keys go to tutorialBox and the pause menu
	 * cannot open.
	 */
	private boolean tutorialActive;
	private FontCache tutorialBox;
	private int levelTrack;
	private int progressPercent;
	private long progressStartTime;
	private boolean progressRunning;
	private long splashStartTime;
	/**
	 * Fractional bits of the particle coordinates in particles.
	 */
	private static int tileShift = 6;
	// x, y, frame, speed, scale per particle
	private static int[] particles;
	private static int languageId = 0;
	private static int[] levelCounts = new int[] {0, 1, 0, 75, 0};
	/**
	 * Image names by index: makeSprite and unloadAsset take these indexes, assetSizes holds the
	 * frame size at the same index, and fontSize returns indexes of font sheets in this list.
	 */
	static String[] assetNames = {
			"s_logo_150x124", "g_bg_176x208", "g_walka_49x49", "g_splash_168x114", "g_select_45x45",
			"g_fontgraf_14x14", "g_checkpoint_55x55", "g_planety_23x23", "g_moon_91x96", "g_portal_37x37",
			"g_shield_35x35", "g_checkpointstar_37x37", "g_wybuch_42x39", "g_asteroid1_35x36", "g_blackhole_79x79",
			"g_font_7x12", "g_pick_31x31", "g_puff_40x38", "g_eyes_21x11", "g_belka_176x21", "g_asteroid2_22x24",
			"g_znikanie_19x19", "g_kolce_22x20", "g_powerupshine_25x25", "g_asteroid3_18x21", "g_enemybody_25x29",
			"g_eyesleft_21x20", "g_eyesright_23x17", "g_icons_22x22", "g_przybornik_29x29", "g_radar_17x19",
			"g_minashield_24x15", "g_fontfr_7x12", "g_enemybomb_27x26", "g_mine_35x35", "g_box6_60x20", "g_box5_20x60",
			"g_eyesdizzy_21x13", "g_fontit_7x12", "g_box7_31x32", "g_box1_31x31", "g_box3_59x16", "g_box2_16x59",
			"g_fontes_7x12", "g_enemyoczy_14x11", "g_box4_30x30", "g_megabonus_30x29", "g_enemywyjmuje2_19x22",
			"g_energuicon_49x17", "g_mouth_14x6", "g_bonusicon_47x15", "g_fontde_7x12", "g_eyesfear_24x14",
			"g_box9_51x13", "g_box8_13x51", "g_slow_25x25", "g_immunity_25x25", "g_glue_25x25", "g_emp_25x25",
			"g_battery_25x25", "g_enemyhandp_15x16", "g_enemyhandl_15x16", "g_bonus_21x22", "g_enemywyjmuje1_13x13",
			"g_mouthright_12x9", "g_mouthleft_12x9", "g_enemyengine_19x16", "g_strz_11x9", "g_mouthscream_12x11",
			"g_blobz4_9x9", "g_blobn3_9x9", "g_blobz3_7x7", "g_blobn2_7x7", "g_blobz2_5x5", "g_blobn1_5x5",
			"g_blobz1_3x3"
	};

	// Frame width and height per asset
	private static int[][] assetSizes = {
			{150, 124}, // s_logo
			{176, 208}, // g_bg
			{49, 49},   // g_walka
			{168, 114}, // g_splash
			{45, 45},   // g_select
			{14, 14},   // g_fontgraf
			{55, 55},   // g_checkpoint
			{23, 23},   // g_planety
			{91, 96},   // g_moon
			{37, 37},   // g_portal
			{35, 35},   // g_shield
			{37, 37},   // g_checkpointstar
			{42, 39},   // g_wybuch
			{35, 36},   // g_asteroid1
			{79, 79},   // g_blackhole
			{7, 12},    // g_font
			{31, 31},   // g_pick
			{40, 38},   // g_puff
			{21, 11},   // g_eyes
			{176, 21},  // g_belka
			{22, 24},   // g_asteroid2
			{19, 19},   // g_znikanie
			{22, 20},   // g_kolce
			{25, 25},   // g_powerupshine
			{18, 21},   // g_asteroid3
			{25, 29},   // g_enemybody
			{21, 20},   // g_eyesleft
			{23, 17},   // g_eyesright
			{22, 22},   // g_icons
			{29, 29},   // g_przybornik
			{17, 19},   // g_radar
			{24, 15},   // g_minashield
			{7, 12},    // g_fontfr
			{27, 26},   // g_enemybomb
			{35, 35},   // g_mine
			{60, 20},   // g_box6
			{20, 60},   // g_box5
			{21, 13},   // g_eyesdizzy
			{7, 12},    // g_fontit
			{31, 32},   // g_box7
			{31, 31},   // g_box1
			{59, 16},   // g_box3
			{16, 59},   // g_box2
			{7, 12},    // g_fontes
			{14, 11},   // g_enemyoczy
			{30, 30},   // g_box4
			{30, 29},   // g_megabonus
			{19, 22},   // g_enemywyjmuje2
			{49, 17},   // g_energuicon
			{14, 6},    // g_mouth
			{47, 15},   // g_bonusicon
			{7, 12},    // g_fontde
			{24, 14},   // g_eyesfear
			{51, 13},   // g_box9
			{13, 51},   // g_box8
			{25, 25},   // g_slow
			{25, 25},   // g_immunity
			{25, 25},   // g_glue
			{25, 25},   // g_emp
			{25, 25},   // g_battery
			{15, 16},   // g_enemyhandp
			{15, 16},   // g_enemyhandl
			{21, 22},   // g_bonus
			{13, 13},   // g_enemywyjmuje1
			{12, 9},    // g_mouthright
			{12, 9},    // g_mouthleft
			{19, 16},   // g_enemyengine
			{11, 9},    // g_strz
			{12, 11},   // g_mouthscream
			{9, 9},     // g_blobz4
			{9, 9},     // g_blobn3
			{7, 7},     // g_blobz3
			{7, 7},     // g_blobn2
			{5, 5},     // g_blobz2
			{5, 5},     // g_blobn1
			{3, 3},     // g_blobz1
	};
	/**
	 * Maps a logical asset number to an index in assetNames for markLoaded; -1 marks an unmapped
	 * entry.
	 */
	private static int[] assetIndexMap = new int[0];

	/**
	 * Stores the instance for use as player listener, starts in state 10 and sets lastKey to the
	 * no-key value so update sees no press before the first key event.
	 */
	public ScreenManager(MainCanvas host) {
		this.host = host;
		menuTop = screenHeight / 12;
		paused = false;
		lastKey = 998877;
		instance = this;
		state = 10;
		unlockMasks = new int[3];
	}

	/**
	 * Splits one record string into score tables: mode 1 fills scoreTableA alone, any other mode
	 * fills B, C and D in that order from a single string. Each table takes ten space-separated
	 * fields. Example in mode 1: "ann 90 bob 70 ..." gives table[0] "ann" and table[1] "90". Input
	 * with fewer spaces than fields makes indexOf return -1 and substring throw.
	 */
	public static void loadStringTable(int mode, String input) {
		int maxMode = mode == 1 ? 1 : 3;
		for (int i = 0; i < maxMode; ++i) {
			String[] table;
			switch (mode) {
			case 1: {
				table = scoreTableA;
				break;
			}
			default: {
				switch (i) {
				case 0: {
					table = scoreTableB;
					break;
				}
				case 1: {
					table = scoreTableC;
					break;
				}
				default: {
					table = scoreTableD;
					break;
				}
				}
				break;
			}
			}
			// The first nine fields of every table end at a space.
			for (int j = 0; j < table.length - 1; ++j) {
				table[j] = input.substring(0, input.indexOf(" "));
				input = input.substring(input.indexOf(" ") + 1);
			}
			// Between tables the tenth field also ends at a space; only the last table's tenth
			// field runs to the end of the input.
			if (i < maxMode - 1) {
				table[table.length - 1] = input.substring(0, input.indexOf(" "));
				input = input.substring(input.indexOf(" ") + 1);
				continue;
			}
			table[table.length - 1] = input;
		}
	}

	/**
	 * Inverse of loadStringTable: same table order, fields joined by single spaces with none
	 * trailing, so the result splits back into the same tables.
	 */
	private static String joinStringTable(int mode) {
		String result = "";
		int numGroups = mode == 1 ? 1 : 3;
		for (int i = 0; i < numGroups; ++i) {
			String[] table;
			switch (mode) {
			case 1: {
				table = scoreTableA;
				break;
			}
			default: {
				switch (i) {
				case 0: {
					table = scoreTableB;
					break;
				}
				case 1: {
					table = scoreTableC;
					break;
				}
				default: {
					table = scoreTableD;
					break;
				}
				}
				break;
			}
			}
			for (int j = 0; j < table.length - 1; ++j) {
				result = result + table[j] + " ";
			}
			result = result + table[table.length - 1];
			if (i >= numGroups - 1) continue;
			result = result + " ";
		}
		return result;
	}

	/**
	 * Formats one score table as rows of name, dots and score for the scrolling menu: 45 to 47
	 * pick A, B or C and anything else D. The table is joined into one string and consumed two
	 * words per row, each row as wide as the view, which excludes the scroll bar and both
	 * paddings.
	 */
	private String wrapText(int menuState) {
		String[] table;
		switch (menuState) {
		case 45: {
			table = scoreTableA;
			break;
		}
		case 46: {
			table = scoreTableB;
			break;
		}
		case 47: {
			table = scoreTableC;
			break;
		}
		default: {
			table = scoreTableD;
			break;
		}
		}
		String remaining = "";
		for (int j = 0; j < table.length - 1; ++j) {
			remaining = remaining + table[j] + " ";
		}
		remaining = remaining + table[table.length - 1];
		int viewW = menu.getWidth() - menu.scrollBarSprite.getWidth() - 2 * menu.padding;
		String result = "";
		// each row is "name....score", padded with dots to the view width
		while (remaining.indexOf(" ") != -1) {
			String dots = "";
			String word = remaining.substring(0, remaining.indexOf(" "));
			remaining = remaining.substring(remaining.indexOf(" ") + 1);
			String nextWord;
			// When no space remains, the rest of the string is the last row's score and the outer
			// loop ends after this row.
			if (remaining.indexOf(" ") > 0) {
				nextWord = remaining.substring(0, remaining.indexOf(" "));
				remaining = remaining.substring(remaining.indexOf(" ") + 1);
			} else {
				nextWord = remaining;
			}
			// Width left for dots once the name and the score with its newline are measured. Dots
			// grow until they reach it and one is then removed so the row stays inside the view;
			// e.g. with 60 px left and 4 px dots, 15 dots reach 60 and 14 are kept.
			int needed = viewW
					- (menu.font.stringWidth(word) + menu.font.stringWidth(nextWord + "\n"));
			while (menu.font.stringWidth(dots) < needed) {
				dots = dots + ".";
			}
			dots = dots.substring(1);
			result = result + word + dots + nextWord + "\n";
		}
		return result;
	}

	/**
	 * Returns the assetNames index of the font sheet for the current language, as passed to the
	 * text SpriteFont: 38 g_fontit, 43 g_fontes, 51 g_fontde, 32 g_fontfr, and 15 g_font for any
	 * other id.
	 */
	public static int fontSize() {
		switch (languageId) {
		case 4: return 38;
		case 5: return 43;
		case 1: return 51;
		case 9: return 32;
		}
		return 15;
	}

	/**
	 * Menu label for an item or header id, taken from the string table; several ids share one
	 * label, 37 and 43 append the current music on/off word, and an unknown id gives null.
	 */
	private static String labelFor(int state) {
		switch (state) {
			case 28: return strings[149];
			case 34: return strings[7];
			case 32: case 29: case 25: return strings[28];
			case 40: return strings[15];
			case 22: return strings[1];
			case 30: return strings[102];
			case 31: case 41: return strings[10];
			case 21: return strings[0];
			case 20: case 44: return strings[12];
			case 23: return strings[5];
			case 24: return strings[6];
			case 27: return strings[29];
			case 33: return strings[14];
			case 35: return strings[13];
			case 36: return strings[4];
			case 37: return musicEnabled
					? strings[3] + ": " + strings[16]
					: strings[3] + ": " + strings[17];
			case 42: return strings[11];
			case 43: return musicEnabled
					? strings[3] + ": " + strings[16]
					: strings[3] + ": " + strings[17];
			case 46: return strings[141];
			case 47: return strings[142];
			case 48: return strings[143];
			case 55: return strings[141];
			case 56: return strings[142];
			case 57: return strings[143];
		}
		return null;
	}

	/**
	 * Fills the shared menu for a screen id: score screens get formatted table text, item menus
	 * get one label per child from stateMenus with their own label as header, and text screens get
	 * one long string. Ids not listed leave the menu as it was.
	 */
	private void setupMenu(int state) {
		switch (state) {
			case 46: case 47: case 48: {
				this.menu.setScrollText(new String[] {this.wrapText(state)}, 1);
				this.menu.setHeader(ScreenManager.labelFor(state));
				break;
			}
			// Screen 28 shows the overall table A, which wrapText picks with id 45.
			case 28: {
				this.menu.setScrollText(new String[] {this.wrapText(45)}, 1);
				this.menu.setHeader(ScreenManager.labelFor(state));
				break;
			}
			// These ids must be registered through registerMenu before this runs, since the item
			// list comes from stateMenus.
			case 20: case 21: case 22: case 23: case 29: case 32: case 33: case 40: {
				int[] ids = (int[]) this.stateMenus.get(new Integer(state));
				String[] labels = new String[ids.length];
				for (int i = 0; i < ids.length; ++i) {
					labels[i] = ScreenManager.labelFor(ids[i]);
				}
				this.menu.setSelectableItems(labels, 1);
				this.menu.setHeader(ScreenManager.labelFor(state));

				// On menu 21 the second item depends on a saved player name: with one the cursor
				// starts on it, without one it is disabled.
				if (state == 21) {
					if (playerName != null && playerName.length() != 0) {
						this.menu.scrollBy(1);
					} else {
						this.menu.disableItem(1);
					}
				}
				break;
			}
			case 24: {
				// The about text has [Ver] replaced with the version each time the screen opens.
				this.menu.setScrollText(new String[] {FontCache.replaceFirst(strings[34], "[Ver]", Main.version)}, 4);
				this.menu.setHeader(ScreenManager.labelFor(state));
				break;
			}
			case 25: {
				this.menu.setScrollText(new String[] {strings[104]}, 4);
				this.menu.setHeader(ScreenManager.labelFor(state));
				break;
			}
			case 27: {
				this.menu.setScrollText(new String[] {strings[103]}, 4);
				this.menu.setHeader(ScreenManager.labelFor(state));
				break;
			}
			case 36: {
				String[] labels = new String[languageNames.size()];
				for (int i = 0; i < languageNames.size(); ++i) {
					labels[i] = (String) languageNames.elementAt(i);
				}
				this.menu.setSelectableItems(labels, 1);
			}
		}
	}

	/**
	 * Setup for a state or screen being entered, called by applyPending, state before screen when
	 * the state changes; pendingArg holds the argument of the changeScreen call that led here.
	 */
	private void onEnter(int state) {
		switch (state) {
		case 1: {
			levelTrack = 0;
			this.host.initKeyMap();
			// pendingArg 1 marks a first run, so English (id 7 below) is used instead of the saved
			// record.
			if (pendingArg == 1) {
				languageId = 7;
			} else {
				languageId = ScreenManager.readLanguageId(0);
			}
			this.languageNames.addElement("English");
			this.languageIds.put("English", new Integer(7));
			this.languageCodes.put(new Integer(7), "en");
			this.languageNames.addElement("Deutsch");
			this.languageIds.put("Deutsch", new Integer(1));
			this.languageCodes.put(new Integer(1), "de");
			this.languageNames.addElement("Fran\u00e7ais");
			this.languageIds.put("Fran\u00e7ais", new Integer(9));
			this.languageCodes.put(new Integer(9), "fr");
			this.languageNames.addElement("Espa\u00f1ol");
			this.languageIds.put("Espa\u00f1ol", new Integer(5));
			this.languageCodes.put(new Integer(5), "es");
			this.languageNames.addElement("Italiano");
			this.languageIds.put("Italiano", new Integer(4));
			this.languageCodes.put(new Integer(4), "it");
			// Strings load only after languageCodes is filled, since loadStrings looks up the file
			// code there.
			this.loadStrings();
			// node coordinates to 12.4 fixed point
			for (int i = 0; i < planetData.length / 3; ++i) {
				planetData[i * 3] = planetData[i * 3] << 4;
				planetData[i * 3 + 1] = planetData[i * 3 + 1] << 4;
			}
			for (int i = 0; i < starData.length / 3; ++i) {
				starData[i * 3] = starData[i * 3] << 4;
				starData[i * 3 + 1] = starData[i * 3 + 1] << 4;
			}
			for (int i = 0; i < moonData.length / 3; ++i) {
				moonData[i * 3] = moonData[i * 3] << 4;
				moonData[i * 3 + 1] = moonData[i * 3 + 1] << 4;
			}
			ScreenManager.buildParticles();
			// Label of the loading screen; paint for state 0 draws it during every later worker
			// transition.
			this.splashScreen = new ProgressLabel(ScreenManager.screenWidth >> 1, ScreenManager.screenHeight >> 1, strings[19], 1);
			this.splashScreen.setAnchor(3);
			this.engine = new GameEngine();
			font = Font.getFont(0, 0, 8);
			textRenderer = new SpriteFont(15, ScreenManager.fontSize(), -1);
			titleSprite = ScreenManager.makeSprite(1); // g_bg_176x208
			break;
		}
		case 2: {
			this.setupMenu(36);
			// Sized to fit every language name plus two lines.
			this.menu.setSize(4 * screenWidth / 5, (this.languageNames.size() + 2) * this.menu.lineHeight);
			this.menu.background = -1;
			this.menu.shadowColor = -1;
			FontCache.selectColor = 39679;
			this.menu.outlineColor = -1;
			break;
		}
		case 3: {
			break;
		}
		case 4: {
			this.background = ScreenManager.makeSprite(3);  // g_splash_168x114
			this.splashSprite = ScreenManager.makeSprite(0); // s_logo_150x124
			this.progressPercent = 0;
			this.progressRunning = false;
			this.splashStartTime = System.currentTimeMillis();
			break;
		}
		case 5: {
			// Centres the splash image loaded when state 4 was entered.
			this.background.setPosition(ScreenManager.screenWidth - this.background.getWidth() >> 1, ScreenManager.screenHeight - this.background.getHeight() >> 1);
			break;
		}
		case 6: {
			// drawBackground draws its particles with nodeSprite, so it must exist before any menu
			// paints.
			if (nodeSprite == null) {
				nodeSprite = ScreenManager.makeSprite(7);
			}
			// nextScreenId is the menu being opened; that screen's own onEnter then sizes the menu
			// and restores the cursor.
			this.setupMenu(nextScreenId);
			this.menu.setVerticalAlign(2);
			if (musicEnabled) {
				ScreenManager.playMusic(0);
			}
			break;
		}
		case 7: {
			// Example: levelTrack 3 becomes 4, which equals the number of tracks, so it wraps to
			// 1.
			levelTrack++;
			// Cycles through the game tracks 1..3, leaving track 0 for the menus.
			if (levelTrack >= musicFiles.length) {
				levelTrack = 1;
			}
			currentMusic = levelTrack;
			resumeTrack = currentMusic;
			// pendingArg 2 calls startLevel(6, 0) and marks the tutorial active, 3 to 5 pass the
			// argument on with 0, and anything else plays the selected map node.
			switch (pendingArg) {
			case 2: {
				this.engine.startLevel(6, 0);
				tutorialActive = true;
				break;
			}
			case 3: 
			case 4: 
			case 5: {
				this.engine.startLevel(pendingArg, 0);
				break;
			}
			default: {
				this.engine.startLevel(currentMap, selectedNode);
			}
			}
			// The pause menu (40) is prepared here at the in-game height, so screen 52 can show it
			// with no further setup.
			this.menu.setSize(this.menu.getWidth(), menuScrollY);
			this.setupMenu(40);
			if (musicEnabled) {
				ScreenManager.playMusic(currentMusic);
			}
			break;
		}
		case 11: {
			if (pendingArg == 2) {
				this.engine.loadData(3, false);
			}
			cursorSprite = ScreenManager.makeSprite(4); // g_select_45x45
			loadProgress += 10;
			this.setupNodes();
			// Camera target that puts the selected node at half the screen width and at y 100;
			// 1600 is 100 in the 4-bit fixed point, the height of the horizontal crosshair lines.
			this.targetCamX = -((ScreenManager.screenWidth / 2 << 4) - this.nodeData[3 * selectedNode]);
			this.targetCamY = -(1600 - this.nodeData[3 * selectedNode + 1]);
			if (tutorialActive) {
				tutorialBox = new FontCache(screenWidth, screenHeight / 4, 2);
				tutorialBox.setScrollText(new String[] {strings[124]}, 4);
				// Centred across the screen, just above the footer bar.
				tutorialBox.setPosition(screenWidth - tutorialBox.getWidth() >> 1, screenHeight - footerSprite.getHeight() - tutorialBox.getHeight());
			}
			if (hintShown) {
				zoomingOut = true;
				zoomingIn = false;
				targetMap = currentMap + 1;
				zoomLevel = 4;
			} else {
				zoomingOut = false;
				zoomingIn = true;
			}
			returning = false;
			moving = false;
			// Thirty stars of four shorts each; size is 1 or 3 depending on whether randomRange(0,
			// 5) / 5 yields 0 or 1.
			starField = new short[120];
			for (int i = 0; i < 30; ++i) {
				starField[i * 4] = (short) GameEngine.randomRange(0, 176);
				starField[i * 4 + 1] = (short) GameEngine.randomRange(0, 200);
				starField[i * 4 + 2] = (short) GameEngine.randomRange(0, fadeColors.length - 1);
				starField[i * 4 + 3] = (short) (1 + 2 * (GameEngine.randomRange(0, 5) / 5));
			}
			if (musicEnabled) {
				ScreenManager.playMusic(0);
			}
			break;
		}
		// Opening screen 24 also clears the code buffer, then falls through to the shared menu
		// setup.
		case 24: {
			this.cheatBuffer = "";
		}
		case 20: case 21: case 22: case 23: case 46: case 47: case 48:
		case 25: case 26: case 27: case 28: case 29: case 30: case 31:
		case 32: case 33: case 36: {
			this.setupMenu(nextScreenId);
			// menuBottom was set in onExit for state 1; menuSelection was stored by the previous
			// menu's onExit.
			this.menu.setSize(this.menu.getWidth(), menuBottom);
			this.menu.scrollBy(menuSelection);
			break;
		}
		// Name entry screens: the text field is cleared and centred.
		case 39: case 49: {
			this.scrollBox.reset();
			this.scrollBox.setPosition((screenWidth - this.scrollBox.getWidth()) / 2, (screenHeight - this.scrollBox.getHeight()) / 2);
			break;
		}
		// keyPressed forwards keys to the engine only while paused is false, so screen 52 stops
		// them and 51 resumes them.
		case 51: {
			this.paused = false;
			break;
		}
		case 52: {
			this.paused = true;
			break;
		}
		case 61: {
			// Wrapped to the screen width with the system font that paint for state 3 draws with.
			this.textLines = FontCache.wrapText(strings[23], screenWidth, font);
			break;
		}
		case 63: {
			this.textLines = FontCache.wrapText(strings[35], screenWidth, font);
			break;
		}
		case 64: {
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Teardown for a state or screen being left; applyPending calls it for the old screen and, on
	 * a state change, then for the old state. pendingArg already holds the new transition's
	 * argument here.
	 */
	private void onExit(int state) {
		switch (state) {
		case 1: {
			// Creates, realizes and prefetches a looping player for each track once, so playMusic
			// only has to start one; a failure stops creating the remaining players and is only
			// printed.
			ScreenManager.musicIndexMap = musicIndexes;
			ScreenManager.players = new Player[ScreenManager.musicIndexMap.length];
			try {
				for (int i = 0; i < ScreenManager.musicIndexMap.length; ++i) {
					// Track files are read from the resource root.
					InputStream is = musicFiles.getClass().getResourceAsStream(new StringBuffer().append("/").append(musicFiles[ScreenManager.musicIndexMap[i]]).toString());
					ScreenManager.players[i] = Manager.createPlayer(is, "audio/midi");
					ScreenManager.players[i].realize();
					ScreenManager.players[i].prefetch();
					ScreenManager.players[i].addPlayerListener(instance);
					ScreenManager.players[i].setLoopCount(-1);
				}
			}
			catch (Exception e) {
				 e.printStackTrace();
			}
			// pendingArg 1 comes from update's first-run path for state 1: default records are
			// written and then loaded. Otherwise the score tables come from records 1 and 2 and
			// the engine loads its saved data, raising the progress between steps.
			if (pendingArg == 1) {
				this.writeDefaultRecords();
				this.loadDefaultData();
			} else {
				ScreenManager.loadStringTable(1, ScreenManager.readRecord(1));
				ScreenManager.loadStringTable(2, ScreenManager.readRecord(2));
				loadProgress += 3;
				this.engine.loadData(4, false);
				this.engine.loadData(5, false);
				this.engine.loadData(6, false);
				loadProgress += 3;
				this.engine.loadData(3, false);
				this.engine.loadData(7, false);
				loadProgress += 4;
			}
			footerSprite = ScreenManager.makeSprite(19); // g_belka_176x21
			hintRenderer = new SpriteFont(5, -1, 1);
			hudSprite = ScreenManager.makeSprite(28); // g_icons_22x22

			footerSprite.setPosition(0, screenHeight - footerSprite.getHeight());
			this.stateMenus = new Hashtable();
			this.menuToState = new Hashtable();
			// The order of each list is the on-screen item order and the index update uses when an
			// item is selected.
			this.registerMenu(20, new int[] {21, 22, 33, 23, 24, 34});
			this.registerMenu(21, new int[] {30, 31, 32});
			this.registerMenu(32, new int[] {55, 56, 57});
			this.registerMenu(22, new int[] {28, 29});
			this.registerMenu(29, new int[] {46, 47, 48});
			this.registerMenu(33, new int[] {35, 37, 36});
			this.registerMenu(23, new int[] {27, 25});
			this.registerMenu(40, new int[] {41, 42, 43, 44});
			hudSprite.getHeight();
			hudSprite.getHeight();
			int availableHeight = ScreenManager.screenHeight / 20;
			menuTop = ScreenManager.screenHeight / 10;
			this.menu = new FontCache(ScreenManager.screenWidth, menuBottom, 1);
			this.scrollBox = new MultiTapTextField(ScreenManager.screenWidth, ScreenManager.screenHeight / 2, 8, 2);
			this.menu.setMargin(availableHeight, 2);

			// Two thirds of the screen plus a line; e.g. a 208 px screen with 14 px lines gives
			// 148.
			menuBottom = 2 * (ScreenManager.screenHeight + this.menu.lineHeight) / 3;
			menuScrollY = Math.min(this.menu.getTopMargin() + 7 * this.menu.lineHeight, 2 * (ScreenManager.screenHeight + this.menu.lineHeight) / 3);
			this.menu.setSize(4 * screenWidth / 5, menuBottom);
			this.submenu = new FontCache(ScreenManager.screenWidth, menuBottom, 1);
			this.submenu.setMargin(availableHeight, 2);
			loadProgress += 10;
			break;
		}
		// Leaving the language picker applies the highlighted language.
		case 2: {
			this.setLanguage(this.menu.getCurrentText());
			this.menu.setSize(4 * screenWidth / 5, menuBottom);
			break;
		}
		// Splash images leave the image cache and menu colours switch for the main menus.
		case 5: {
			unloadAsset(0); // s_logo_150x124
			unloadAsset(3); // g_splash_168x114
			this.background = null;
			this.splashSprite = null;
			this.menu.frameColor = 39679;
			this.menu.background = 39679;
			this.menu.shadowColor = 65535;
			FontCache.selectColor = -1;
			this.menu.outlineColor = -1;
			break;
		}
		// Only mode 0 saves the current map's data and record 3 on leaving play, and table A only
		// when a score changed; the engine is disposed in every mode.
		case 7: {
			if (this.engine.getMode() == 0) {
				this.engine.saveData(4 + ScreenManager.currentMap, false);
				this.engine.saveData(3, false);
				loadProgress += 10;
				if (scoresChanged) {
					this.saveStrings(1);
				}
			}
			this.engine.dispose();
			loadProgress += 10;
			break;
		}
		// Map teardown frees the cursor image, the stars and the tutorial box.
		case 11: {
			cursorSprite = null;
			unloadAsset(4); // g_select_45x45
			starField = null;
			loadProgress += 10;
			this.tutorialBox = null;
			break;
		}
		case 20: case 21: case 22: case 23: case 24:
		case 25: case 26: case 27: case 28: case 29: case 30: case 31:
		case 32: case 33: case 36: {
			// pendingArg 2 means going back (see update), so the parent menu reopens with its
			// cursor on the item being left; screenId still names the old screen at this point.
			if (pendingArg == 2) {
				this.menuSelection = this.findMenuCursor(screenId);
				break;
			}
			this.menuSelection = 0;
			break;
		}
		// Starting a new named game: engine data 7 is saved, 3 to 6 are saved with the flag set,
		// defaults are reloaded and the total score cleared.
		case 39: {
			nextScreenDelay = 11;
			this.engine.saveData(7, false);
			this.engine.saveData(3, true);
			this.engine.saveData(4, true);
			this.engine.saveData(5, true);
			this.engine.saveData(6, true);
			this.loadDefaultData();
			this.scrollBox.release();
			GameEngine.totalScore = 0;
			break;
		}
		// Table B, C or D changed on the name entry screen; record 2 holds all three.
		case 49: {
			if (scoresChanged) {
				this.saveStrings(2);
			}
			break;
		}
		// pendingArg 1 turns music on and any other value off, matching the key choices update
		// offers on screen 61.
		case 61: {
			if (pendingArg == 1) {
				ScreenManager.musicEnabled = true;
				break;
			}
			ScreenManager.musicEnabled = false;
			break;
		}
		// Confirmed reset from the options menu (item 35 in update): default records are written
		// and loaded and the player name is cleared.
		case 62: {
			if (pendingArg == 1) {
				this.writeDefaultRecords();
				this.loadDefaultData();
				ScreenManager.playerName = null;
				ScreenManager.nextScreenDelay = 11;
			}
			break;
		}
		case 63: {
			this.menuSelection = this.findMenuCursor(34);
			if (pendingArg == 1) {
				MainCanvas.stopped = true;
			}
			break;
		}
		// Screen 64 sets sound the same way screen 61 sets music.
		case 64: {
			if (pendingArg == 1) {
				ScreenManager.soundEnabled = true;
				break;
			}
			ScreenManager.soundEnabled = false;
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Hook for a source and target pair, run between onExit and onEnter; for a transition to the
	 * same screen it is the only handler that runs, which lets options toggles and the pause
	 * restart act without rebuilding the screen.
	 */
	private void onStateChange(int src, int dst) {
		this.messageIsHint = false;
		this.messageVisible = false;
		switch (src) {
		case 6: {
			// Going from menus into play sizes the menu for the pause screen.
			switch (dst) {
			case 7: {
				this.menu.setSize(this.menu.getWidth(), menuScrollY);
				this.setupMenu(40);
				break;
			}
			case 11: {
				ScreenManager.hintShown = false;
				break;
			}
			}
			break;
		}
		case 7: {
			switch (dst) {
			case 6: {
				FontCache.selectColor = -1;
				FontCache.selectColor = -1;
				break;
			}
			}
			break;
		}
		case 11: {
			switch (dst) {
			case 7: {
				this.setupMenu(40);
				break;
			}
			}
			break;
		}
		// A transition from screen 33 to itself is a toggle: pendingArg 1 flips music and rewrites
		// the current line, 2 flips sound.
		case 33: {
			switch (nextScreenId) {
			case 33: {
				if (pendingArg == 1) {
					ScreenManager.musicEnabled = !ScreenManager.musicEnabled;
					ScreenManager.playMusic(musicEnabled ? 0 : -1);
					this.menu.setLine(strings[3] + (musicEnabled ? ": " + strings[16] : ": " + strings[17]), this.menu.currentLine);
					break;
				}
				if (pendingArg != 2) break;
				ScreenManager.soundEnabled = !ScreenManager.soundEnabled;
				break;
			}
			}
			break;
		}
		// Leaving the language list for options with pendingArg 3 applies the highlighted
		// language.
		case 36: {
			switch (nextScreenId) {
			case 33: {
				if (pendingArg != 3) break;
				this.setLanguage(this.menu.getCurrentText());
				break;
			}
			}
			break;
		}
		// Restart from the pause menu: pendingArg 2 starts again the level last started, taken
		// from GameEngine.
		case 52: {
			switch (nextScreenId) {
			case 51: {
				if (pendingArg != 2) break;
				this.engine.startLevel(GameEngine.levelWorld, GameEngine.levelIndex);
				break;
			}
			}
		}
		}
	}

	/**
	 * Draws the current state and screen; any exception is caught and printed, so a failed frame
	 * does not stop later frames.
	 */
	public final void paint(Graphics g) {
		try {
			switch (state) {
			case 1: 
			case 10: {
				g.setColor(-1);
				g.fillRect(0, 0, screenWidth, screenHeight);
				break;
			}
			// Loading screen: shows loadProgress as the worker raises it.
			case 0: {
				g.setColor(-1);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.splashScreen.setPosition(screenWidth >> 1, screenHeight >> 1);
				this.splashScreen.setText(loadProgress, null);
				this.splashScreen.paint2(g);
				break;
			}
			case 2: {
				g.setColor(-1);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.menu.textColor = 0xFF000000;
				// Menu height was set from the language count in onEnter for state 2.
				this.menu.setPosition(screenWidth - this.menu.width >> 1, screenHeight - this.menu.height >> 1);
				this.menu.paint(g);
				hudSprite.setFrame(0);
				hudSprite.setPosition(0, screenHeight - hudSprite.getHeight());
				hudSprite.paint(g);
				break;
			}
			case 3: {
				switch (screenId) {
				case 61:
				case 63:
				case 64: {
					g.setColor(-1);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(-16777216);
					break;
				}
				}
				// Lines are centred around one third of the height: line i is offset by i minus
				// half the line count, in steps of font height plus one.
				for (int i = 0; i < this.textLines.length; ++i) {
					ScreenManager.drawText(g, this.textLines[i], centerX, screenHeight / 3 + (font.getHeight() + 1) * (i - this.textLines.length / 2), 17, 1);
				}
				hudSprite.setFrame(0);
				hudSprite.setPosition(0, screenHeight - hudSprite.getHeight());
				hudSprite.paint(g);
				hudSprite.setFrame(1);
				hudSprite.setPosition(screenWidth - hudSprite.getWidth(), screenHeight - hudSprite.getHeight());
				hudSprite.paint(g);
				break;
			}
			case 4: {
				g.setColor(-1);
				g.fillRect(0, 0, screenWidth, screenHeight);
				this.splashSprite.setFrame(0);
				this.splashSprite.setPosition(ScreenManager.screenWidth - this.splashSprite.getWidth() >> 1, (ScreenManager.screenHeight - this.splashSprite.getHeight()) / 3);
				this.splashSprite.paint(g);
				// white stripes growing over the logo
				int x = 0;
				int y = 0;
				int width = screenWidth;
				int height = screenHeight / 20;
				int filledCount = progressPercent;
				int totalCount = 20;
				g.setColor(-1);
				// progressPercent grows from 0 to 100 in update, so each of the 21 stripes, spaced
				// a twentieth of the height apart, grows to fill its band. Example: a 208 px
				// screen gives 10 px bands, and at 50 percent each stripe is 5 px tall.
				for (int i = 0; i < totalCount + 1; ++i) {
					g.fillRect(x, y + i * height, width, height * filledCount / 100);
				}
				break;
			}
			case 5: 
			case 8: {
				g.setColor(-1);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// State 5 shows the splash image with blinking text; state 8 shows the resume
				// prompt.
				if (state == 5) {
					this.background.paint(g);
					if (this.blinkOn) {
						ScreenManager.drawText(g, strings[26], screenWidth / 2, screenHeight - textRenderer.getCharHeight() - 1, 17, 2);
					}
				} else {
					g.setColor(-16777216);
					ScreenManager.drawText(g, strings[98], centerX, screenHeight / 3, 17, 1);
					hudSprite.setFrame(0);
					hudSprite.setPosition(1, screenHeight - hudSprite.getHeight() - 1);
					hudSprite.paint(g);
				}
				break;
			}
			case 7: {
				this.engine.paint(g);
				// The engine draws first, then the screen's own overlay.
				switch (screenId) {
					case 51: {
						hudSprite.setPosition(0, screenHeight - hudSprite.getHeight());
						switch (this.engine.getState()) {
						// In these engine states, or during the tutorial, the left icon uses frame
						// 0 instead of frame 3.
						case 4: case 5: case 6: case 9: {
							hudSprite.setFrame(0);
							break;
						}
						default: {
							if (this.engine.isTutorialActive()) {
								hudSprite.setFrame(0);
							} else {
								hudSprite.setFrame(3);
							}
						}
						}
						hudSprite.paint(g);
						break;
					}
					case 52: {
						this.menu.setPosition((screenWidth - this.menu.getWidth()) / 2, menuTop);
						this.menu.paint(g);
						hudSprite.setPosition(0, screenHeight - hudSprite.getHeight());
						hudSprite.setFrame(0);
						hudSprite.paint(g);
						break;
					}
					default: {
						break;
					}
				}
				break;
			}
			case 6: {
				ScreenManager.drawBackground(g);
				footerSprite.paint(g);

				// Name entry screens hide the menu and show the text field instead.
				if (screenId != 39 && screenId != 49) {
					this.menu.setPosition((screenWidth - this.menu.getWidth()) / 2, menuTop);
					this.menu.paint(g);
				}
				switch (screenId) {
				// Falls through so name entry screens also get the left icon.
				case 39: case 49:
					this.scrollBox.paint(g);
				case 20: case 21: case 22: case 23:
				case 30: case 31: case 32: case 33:
				case 36:
					hudSprite.setPosition(0, screenHeight - hudSprite.getHeight());
					hudSprite.setFrame(0);
					hudSprite.paint(g);
					break;
				default:
					break;
				}
				// Right icon: hint frame 1 while a prompt shows, otherwise frame 2 while no
				// message covers it; never on menu 20.
				if (screenId != 20 && (this.messageIsHint || !this.messageVisible)) {
					hudSprite.setPosition(ScreenManager.screenWidth - hudSprite.getWidth(), ScreenManager.screenHeight - hudSprite.getHeight());
					hudSprite.setFrame(this.messageIsHint ? 1 : 2);
					hudSprite.paint(g);
				}
				if (this.messageVisible) {
					String[] lines = this.messageLines;
					// Message box: a gradient band a third of the screen high, centred, with the
					// lines centred inside it.
					int height = screenHeight / 3;
					int y = screenHeight - height >> 1;
					drawGradient(g, 0, y, screenWidth, height, 39679, 65535, 10, 10, true);
					g.setColor(-1);
					g.drawRect(0, y, screenWidth - 1, height - 1);
					y += (height - lines.length * textRenderer.getCharHeight()) / 2;
					for (int i = 0; i < lines.length; ++i) {
						ScreenManager.drawText(g, lines[i], screenWidth >> 1, y, 1, 2);
						y += textRenderer.getCharHeight() + 2;
					}
					break;
				}
				break;
			}
			case 11: {
				// Map background gradient, then the stars at screen positions before any camera
				// translation.
				drawGradient(g, 0, 0, screenWidth, screenHeight, 128, 0, 50, 50, true);
				for (int i = 0; i < 30; ++i) {
					g.setColor(fadeColors[this.starField[i * 4 + 2]]);
					if (this.starField[i * 4 + 3] == 3) {
						g.drawLine(this.starField[i * 4] - this.starField[i * 4 + 3] / 2, this.starField[i * 4 + 1],
								this.starField[i * 4] + this.starField[i * 4 + 3] / 2, this.starField[i * 4 + 1]);
						g.drawLine(this.starField[i * 4], this.starField[i * 4 + 1] - this.starField[i * 4 + 3] / 2, this.starField[i * 4],
								this.starField[i * 4 + 1] + this.starField[i * 4 + 3] / 2);
					} else {
						g.drawLine(this.starField[i * 4], this.starField[i * 4 + 1], this.starField[i * 4], this.starField[i * 4 + 1]);
					}
				}
				// Both translations are undone after nodes are drawn, so the overlay, footer and
				// icons draw in screen coordinates.
				g.translate(-(this.scrollX >> 4), -(this.scrollY >> 4));
				g.translate(-(this.camOffsetX >> 4), -(this.camOffsetY >> 4));
				g.setColor(-1);
				g.setStrokeStyle(1);
				// Each link is a line between the two nodes' scaled positions.
				for (int i = 0; i < linkData.length / 2; ++i) {
					g.drawLine((this.nodeData[3 * linkData[i * 2]] << 2) / this.zoomLevel >> 4,
							(this.nodeData[3 * linkData[i * 2] + 1] << 2) / this.zoomLevel >> 4,
							(this.nodeData[3 * linkData[i * 2 + 1]] << 2) / this.zoomLevel >> 4,
							(this.nodeData[3 * linkData[i * 2 + 1] + 1] << 2) / this.zoomLevel >> 4);
				}
				g.setStrokeStyle(0);
				// Node size in 4-bit fixed point at this zoom: the 23 px node sprite gives 23 << 6
				// / 4 = 368, i.e. 23 px, at zoom 4 and 46, i.e. 2 px, at zoom 32.
				int size = (nodeSprite.getWidth() << 6) / this.zoomLevel;
				for (int i = 0; i < this.nodeData.length / 3; ++i) {
					// Sprites only while the map is still; during zoom or travel nodes become
					// coloured dots, grey when hidden.
					if (!this.zoomingIn && !this.zoomingOut && !this.returning && !this.moving) {
						if (this.nodeVisible[i]) {
							// Frame is 4 × type + map, with column 3 for hidden nodes; while
							// cursorBlink is set the selected node uses frame 12 + map.
							if (selectedNode == i && this.cursorBlink) {
								nodeSprite.setFrame(12 + currentMap);
							} else {
								nodeSprite.setFrame(4 * this.nodeData[i * 3 + 2] + currentMap);
							}
						} else {
							nodeSprite.setFrame(4 * this.nodeData[i * 3 + 2] + 3);
						}
						nodeSprite.setPosition((this.nodeData[i * 3] - size / 2 << 2) / this.zoomLevel >> 4,
								(this.nodeData[i * 3 + 1] - size / 2 << 2) / this.zoomLevel >> 4);
						if (selectedNode == i) {
							this.cursorSprite.setPosition(nodeSprite.getX()
									+ (nodeSprite.getWidth() - this.cursorSprite.getWidth()) / 2,
									nodeSprite.getY()
									+ (nodeSprite.getHeight() - this.cursorSprite.getHeight()) / 2);
							// The cursor animation advances one frame per paint.
							this.cursorSprite.setFrame((this.cursorSprite.getFrame() + 1) % this.cursorSprite.getFrameSequenceLength());
							this.cursorSprite.paint(g);
						}
						nodeSprite.paint(g);
					} else {
						if (this.nodeVisible[i]) {
							g.setColor(highlightColors[currentMap]);
						} else {
							g.setColor(-8355712);
						}
						if (size == 3) {
							g.drawLine((this.nodeData[i * 3] - size / 2 << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3 + 1] << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3] + size / 2 << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3 + 1] << 2) / this.zoomLevel >> 4);
							g.drawLine((this.nodeData[i * 3] << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3 + 1] - size / 2 << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3] << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3 + 1] + size / 2 << 2) / this.zoomLevel >> 4);
						} else {
							g.fillArc((this.nodeData[i * 3] - size / 2 << 2) / this.zoomLevel >> 4,
									(this.nodeData[i * 3 + 1] - size / 2 << 2) / this.zoomLevel >> 4, size >> 4, size >> 4, 0, 360);
						}
					}
				}
				g.translate(this.camOffsetX >> 4, this.camOffsetY >> 4);
				g.translate(this.scrollX >> 4, this.scrollY >> 4);
				// Idle map: crosshair lines towards the selected node, its name and, for an
				// unlocked node, a blinking prompt.
				if (!this.zoomingIn && !this.zoomingOut && !this.returning && !this.moving) {
					hintShown = false;
					// The crosshair is offset by the gap between targetCam and camOffset, so its
					// lines close in as the two cameras converge.
					g.translate(this.targetCamX - this.camOffsetX >> 4, this.targetCamY - this.camOffsetY >> 4);
					g.setColor(-16711681);
					int dx = this.targetCamX - this.camOffsetX >> 4;
					int dy = this.targetCamY - this.camOffsetY >> 4;
					g.drawLine(screenWidth / 2, -dy, screenWidth / 2, 50);
					g.drawLine(-dx, 100, screenWidth / 4, 100);
					g.drawLine(screenWidth / 2, 150, screenWidth / 2, 200 - dy);
					g.drawLine(3 * screenWidth / 4, 100, screenWidth - dx, 100);
					g.translate(-(this.targetCamX - this.camOffsetX >> 4), -(this.targetCamY - this.camOffsetY >> 4));
					hintRenderer.drawText(g, this.nodeNames[selectedNode], screenWidth / 2, 10, 17);
					// Bit selectedNode of the map's mask marks an unlocked node. The prompt stays
					// on until blinkCount passes 10 and off until it passes 5.
					if ((1 << selectedNode & unlockMasks[currentMap]) > 0) {
						if (this.arrowBlink) {
							hintRenderer.drawText(g, strings[53], centerX, 200 - hintRenderer.getCharHeight() >> 1, 17);
						}
						if (this.blinkCount > 10 && this.arrowBlink) {
							this.arrowBlink = !this.arrowBlink;
							this.blinkCount = 0;
						} else if (this.blinkCount > 5 && !this.arrowBlink) {
							this.arrowBlink = !this.arrowBlink;
							this.blinkCount = 0;
						}
						this.blinkCount++;
					}
					if (this.tutorialActive) {
						this.tutorialBox.paint(g);
					}
				}
				// While travelling between maps after a hint, strings[128] blinks, switching each
				// time blinkCount passes 8.
				if (hintShown && (this.returning || this.moving)) {
					if (this.arrowBlink) {
						hintRenderer.drawText(g, strings[128], screenWidth >> 1, screenHeight / 3, 17);
					}
					if (this.blinkCount > 8) {
						this.arrowBlink = !this.arrowBlink;
						this.blinkCount = 0;
					}
					this.blinkCount++;
				}
				// Footer and both icons draw last, over the map.
				footerSprite.paint(g);
				hudSprite.setFrame(0);
				hudSprite.setPosition(0, screenHeight - hudSprite.getHeight());
				hudSprite.paint(g);
				hudSprite.setFrame(2);
				hudSprite.setPosition(screenWidth - hudSprite.getWidth(), screenHeight - hudSprite.getHeight());
				hudSprite.paint(g);
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the key for update; during unpaused play it also goes straight to the engine, and on
	 * name entry screens to the text field, except 19 and 21, which update treats as confirm.
	 */
	public final void keyPressed(int keyCode) {
		ScreenManager.lastKey = keyCode;
		if (state == 7 && !this.paused) {
			this.engine.onKeyDown(keyCode);
			return;
		}
		if (state == 6 && (screenId == 39 || screenId == 49)) {
			switch (keyCode) {
			case 19: case 21: return;
			default: {
				this.scrollBox.keyPressed(keyCode);
			}
			}
		}
	}

	/**
	 * Releases go to the engine in play and to the text field on name entry; lastKey is cleared
	 * except on screen 52, where update reads it and clears it at the end of the tick.
	 */
	public final void keyReleased(int keyCode) {
		if (state == 7) {
			this.engine.onKeyUp(keyCode);
		}
		if (state == 6 && (screenId == 39 || screenId == 49)) {
			this.scrollBox.keyReleased(keyCode);
		}
		if (screenId != 52) {
			ScreenManager.lastKey = 998877;
		}
	}

	/**
	 * Returns field entry, counted from 0, of text split by delim, as an int. Example: "5 10 15"
	 * with entry 1: the loop finds the first space at 1, the field ends at the space at 4, so "10"
	 * is parsed. The last field runs to the end of the text.
	 */
	public static int parseFieldAt(String text, String delim, int entry) {
		int index = -1;
		for (int i = 0; i < entry; ++i) {
			index = text.indexOf(delim, index + 1);
		}
		int end = text.indexOf(delim, index + 1);
		return Integer.valueOf(text.substring(index + 1, end < 0 ? text.length() : end));
	}

	/**
	 * Writes value over the field at offset in savedStrings[mapIndex], keeping the other fields and
	 * their spaces.
	 */
	private static void replaceField(int value, int mapIndex, int offset) {
		String head = "";
		String tail = ScreenManager.savedStrings[mapIndex];
		int index = 0;
		// Example: "5 10 15" with offset 1 finds index 1, keeps head "5 ", cuts the tail at the
		// space at 4 and gives "5 " + value + " 15". Offset 0 keeps no head.
		for (int i = 0; i < offset; ++i) {
			index = tail.indexOf(" ", index + 1);
		}
		if (index > 0) {
			head = tail.substring(0, index + 1);
		}
		int end = tail.indexOf(" ", index + 1);
		tail = tail.substring(end < 0 ? tail.length() : end);
		tail = head + value + tail;
		ScreenManager.savedStrings[mapIndex] = tail;
	}

	/**
	 * Asks the engine to load defaults for data ids 4, 5, 6, 3, 1 and 2, in that order.
	 */
	private void loadDefaultData() {
		this.engine.loadData(4, true);
		this.engine.loadData(5, true);
		this.engine.loadData(6, true);
		this.engine.loadData(3, true);
		this.engine.loadData(1, true);
		this.engine.loadData(2, true);
	}

	/**
	 * Writes record 0, the language, first, then engine data 1 to 7 in order; writeRecord appends
	 * missing records, so this order keeps each id on its own record number in a fresh store.
	 */
	private void writeDefaultRecords() {
		ScreenManager.saveLanguage();
		this.engine.saveData(1, true);
		this.engine.saveData(2, true);
		this.engine.saveData(3, true);
		loadProgress += 5;
		this.engine.saveData(4, true);
		this.engine.saveData(5, true);
		this.engine.saveData(6, true);
		this.engine.saveData(7, true);
		loadProgress += 5;
		GameEngine.totalScore = 0;
	}

	private static void saveLanguage() {
		ScreenManager.writeRecord(String.valueOf(languageId), 0);
	}

	/**
	 * Bit 1 saves table A as record 1 and bit 2 saves B, C and D together as record 2.
	 */
	private void saveStrings(int flags) {
		if ((flags & 1) != 0) {
			ScreenManager.writeRecord(ScreenManager.joinStringTable(1), 1);
		}
		if ((flags & 2) != 0) {
			ScreenManager.writeRecord(ScreenManager.joinStringTable(2), 2);
		}
	}

	/**
	 * Names come from languageNames, all of which are keys in languageIds. A different language
	 * reloads the strings, rebuilds the text font for its glyph sheet and saves record 0; the
	 * current one changes nothing.
	 */
	private void setLanguage(String name) {
		int id = ((Integer) this.languageIds.get(name)).intValue();
		if (id != languageId) {
			languageId = id;
			this.loadStrings();
			textRenderer = null;
			textRenderer = new SpriteFont(15, ScreenManager.fontSize(), -1);
			ScreenManager.saveLanguage();
		}
	}

	/**
	 * Parent menu of an item id from menuToState, or -1 for a top menu or an unknown id.
	 */
	private int menuIndexOf(int state) {
		Integer idx = (Integer) this.menuToState.get(new Integer(state));
		if (idx == null) {
			return -1;
		}
		return idx.intValue();
	}

	/**
	 * Line of an item within its parent menu, 0 when it has no parent. Example: 34 is the sixth
	 * entry registered for menu 20, giving 5.
	 */
	private int findMenuCursor(int state) {
		int menuId = this.menuIndexOf(state);
		if (menuId == -1) {
			return 0;
		}
		int[] ids = (int[]) this.stateMenus.get(new Integer(menuId));
		for (int j = 0; j < ids.length; ++j) {
			if (ids[j] != state) continue;
			return j;
		}
		return -1;
	}

	/**
	 * Records a menu's items and points each item back to it; an id listed under two menus would
	 * keep the parent registered last.
	 */
	private void registerMenu(int id, int[] ids) {
		this.stateMenus.put(new Integer(id), ids);
		for (int j = 0; j < ids.length; ++j) {
			this.menuToState.put(new Integer(ids[j]), new Integer(id));
		}
	}

	/**
	 * One tick in two halves: first the current state reacts to lastKey and may change screens,
	 * then, unless a transition happened, ongoing per-state work runs (menu cursor keys, blinking,
	 * engine ticks). Player event flags and the key reset come last.
	 */
	public final void update() {
		this.transitioning = false;
		stateSwitch:
		switch (state) {
		case 1: {
			// No record 0 means a first run, which asks for a language first.
			if (ScreenManager.isFirstRun()) {
				this.changeScreen(2, 0, 1, true);
				break;
			}
			languageId = ScreenManager.readLanguageId(0);
			// Argument 2 tells onExit for state 1 to load saved data instead of writing defaults.
			this.changeScreen(3, 61, 2, true);
			break;
		}
		case 2: {
			switch (ScreenManager.lastKey) {
			case 19: case 21:
			case 53: {
				this.changeScreen(3, 61, 1, true);
				break;
			}
			}
			break;
		}
		case 3: {
			switch (screenId) {
			case 61: {
				switch (ScreenManager.lastKey) {
				case 19: case 21: case 53: {
					this.changeScreen(4, 0, 1, true);
					break;
				}
				case 20: {
					this.changeScreen(4, 0, 2, true);
					break;
				}
				}
				break;
			}
			case 63: {
				switch (ScreenManager.lastKey) {
				case 19: {
					this.changeScreen(9, 0, 1, false);
					break;
				}
				case 20: {
					this.changeScreen(6, 20, 2, false);
					break;
				}
				}
				break;
			}
			}
			break;
		}
		case 4: {
			if (this.progressRunning) {
				// After 3 s of logo, a 1 s stripe animation runs before state 5; progressPercent
				// is elapsed × 100 / 1000, e.g. 250 ms gives 25.
				if (System.currentTimeMillis() - this.progressStartTime > 1000L) {
					this.changeScreen(5, 0, 1, false);
					break;
				}
				this.progressPercent = (int) ((System.currentTimeMillis() - this.progressStartTime) * 100L) / 1000;
				break;
			}
			if (System.currentTimeMillis() - this.splashStartTime > 3000L) {
				this.progressStartTime = System.currentTimeMillis();
				this.progressRunning = true;
			}
			break;
		}
		case 5: {
			// Any key leaves the splash for the main menu.
			if (ScreenManager.lastKey == 998877) break;
			this.changeScreen(6, 20, 1, true);
			break;
		}
		case 6: {
			if (screenId == 24 && ScreenManager.lastKey != 998877) {
				// On screen 24 each key adds a digit to cheatBuffer (54, 55 and 56 add 6, 7 and 8,
				// any other key 0); once the buffer contains 8776 all three maps are unlocked, the
				// stage is marked complete and engine data 3 is saved.
				switch (ScreenManager.lastKey) {
				case 54: {
					this.cheatBuffer = this.cheatBuffer + "6";
					break;
				}
				case 55: {
					this.cheatBuffer = this.cheatBuffer + "7";
					break;
				}
				case 56: {
					this.cheatBuffer = this.cheatBuffer + "8";
					break;
				}
				default: {
					this.cheatBuffer = this.cheatBuffer + "0";
				}
				}
				if (this.cheatBuffer.indexOf("8776") >= 0) {
					// These masks have every bit set for the node count of each map: 10, 11 and 10
					// nodes.
					ScreenManager.unlockMasks[0] = 1023;
					ScreenManager.unlockMasks[1] = 2047;
					ScreenManager.unlockMasks[2] = 1023;
					this.engine.stageComplete = true;
					this.engine.saveData(3, false);
					this.changeScreen(6, 20, 0, false);
				}
			}
			switch (ScreenManager.lastKey) {
			case 19: case 21:
			case 53: {
				// Disabled items ignore select.
				if (!this.menu.itemEnabled[this.menu.currentLine]) break;
				int[] states = (int[]) this.stateMenus.get(new Integer(screenId));
				// Screens with no item list, such as the language list and name entry, get -1 and
				// are handled below by screen id.
				int next = states == null ? -1 : states[this.menu.currentLine];
				if (next != -1) {
					switch (next) {
					case 21: {
						if (this.messageVisible) {
							this.changeScreen(6, 39, 1, false);
							break stateSwitch;
						}
						break;
					}
					// With a saved name, the first select on item 30 shows a prompt and a second
					// select while it shows goes to name entry; without a name it goes there at
					// once.
					case 30: {
						if (!this.messageVisible && playerName != null && !playerName.equals("")) {
							this.messageLines = FontCache.wrapText(strings[36], ScreenManager.screenWidth, ScreenManager.textRenderer);
							this.messageVisible = true;
							this.messageIsHint = true;
							break stateSwitch;
						}
						this.changeScreen(6, 39, 1, false);
						break stateSwitch;
					}
					case 31: {
						this.tutorialActive = false;
						this.changeScreen(11, 0, 2, true);
						break stateSwitch;
					}
					case 34: {
						this.changeScreen(3, 63, 1, false);
						break stateSwitch;
					}
					case 35: {
						if (!this.messageVisible) {
							this.messageLines = FontCache.wrapText(strings[36], ScreenManager.screenWidth, ScreenManager.textRenderer);
							this.messageVisible = true;
							this.messageIsHint = true;
							break stateSwitch;
						}
						// Setting state 3 and screen 62 first makes applyPending treat this as
						// leaving screen 62, whose onExit with pendingArg 1 resets the saved data,
						// before the options menu is entered again.
						ScreenManager.state = 3;
						ScreenManager.screenId = 62;
						this.changeScreen(6, 33, 1, false);
						break stateSwitch;
					}
					case 37: {
						// Screen 33 to itself with argument 1: onStateChange toggles music.
						this.changeScreen(6, 33, 1, false);
						break stateSwitch;
					}
					case 55: case 56: case 57: {
						this.changeScreen(7, 51, 3 + this.menu.currentLine, true);
						break stateSwitch;
					}
					}
					// Any other item opens its own menu screen.
					this.changeScreen(6, next, 1, false);
					break;
				}
				switch (screenId) {
				case 36: {
					this.changeScreen(6, 33, 3, false);
					break;
				}
				case 39: {
					// Key 53 does not confirm on name entry.
					if (ScreenManager.lastKey == 53) break;
					ScreenManager.playerName = this.scrollBox.text.toString();
					if (ScreenManager.playerName.length() < 1) {
						this.messageLines = FontCache.wrapText(strings[123], ScreenManager.screenWidth, ScreenManager.textRenderer);
						this.messageVisible = true;
						this.messageIsHint = false;
						break;
					}
					// Argument 2 starts the tutorial level (see onEnter for state 7).
					this.changeScreen(7, 51, 2, true);
					break;
				}
				case 49: {
					if (ScreenManager.lastKey == 53) break;
					String name = this.scrollBox.text.toString();
					String[] table;
					switch (this.engine.getMode()) {
					case 3: {
						table = scoreTableB;
						break;
					}
					case 4: {
						table = scoreTableC;
						break;
					}
					default: {
						table = scoreTableD;
						break;
					}
					}
					// table holds name/score pairs, best first
					int rank = table.length / 2 - 1;
					int slot = table.length / 2 - 1;
					// rank walks up from the last pair while the score beats it, then steps back
					// one to the insertion row; slot shifts lower rows down, dropping the last.
					// Example: scores 900 700 500 300 100 and 600 give rank 2, rows 2 and 3 move
					// to 3 and 4, and 600 goes into row 2.
					while (rank >= 0 && GameEngine.levelScore > Integer.valueOf(table[rank * 2 + 1]).intValue()) {
						--rank;
					}
					rank++;
					while (rank < slot && slot > 0) {
						table[slot * 2] = table[2 * (slot - 1)];
						table[slot * 2 + 1] = table[2 * (slot - 1) + 1];
						slot--;
					}
					table[rank * 2] = name;
					table[rank * 2 + 1] = String.valueOf(GameEngine.levelScore);
					this.scoresChanged = true;
					this.changeScreen(6, 21, 1, false);
					break;
				}
				}
				break;
			}
			// Key 20 closes an open message, or else returns to the parent menu with argument 2 so
			// its cursor lands on this item.
			case 20: {
				if (this.messageVisible) {
					this.messageVisible = false;
					this.messageIsHint = false;
					break;
				}
				int parent = this.menuIndexOf(screenId);
				if (parent != -1) {
					this.changeScreen(6, parent, 2, false);
				}
				break;
			}
			}
			break;
		}
		case 7: {
			switch (screenId) {
			case 51: {
				if (this.engine.checkFinished()) {
					if (this.engine.getMode() == 0) {
						// Mode 0 keeps the best result per node in savedStrings and adds only the
						// improvement to totalScore. Example: saved 40 and new 55 store 55 and
						// raise the total by 15.
						int newScore = this.engine.ball.extraValue;
						int savedScore = ScreenManager.parseFieldAt(ScreenManager.savedStrings[currentMap], " ", selectedNode);
						if (newScore > savedScore) {
							ScreenManager.replaceField(newScore, currentMap, ScreenManager.selectedNode);
							GameEngine.totalScore += newScore - savedScore;
							// Table A is updated only while every node of the third map is
							// unlocked.
							if (ScreenManager.unlockMasks[2] == 1023) {
								int rank = scoreTableA.length / 2 - 1;
								int dropRow = -1;
								// Same insertion as on screen 49, except that a row already
								// holding this player's name among those beaten becomes the
								// dropped row, so the player keeps a single entry.
								if (GameEngine.totalScore > Integer.valueOf(scoreTableA[rank * 2 + 1]).intValue()) {
									while (rank >= 0 && GameEngine.totalScore > Integer.valueOf(scoreTableA[rank * 2 + 1]).intValue()) {
										if (scoreTableA[rank * 2].equals(playerName)) {
											dropRow = rank;
										}
										--rank;
									}
									rank++;
									if (dropRow < 0) {
										dropRow = scoreTableA.length / 2 - 1;
									}
									while (rank < dropRow && dropRow > 0) {
										scoreTableA[dropRow * 2] = scoreTableA[2 * (dropRow - 1)];
										scoreTableA[dropRow * 2 + 1] = scoreTableA[2 * (dropRow - 1) + 1];
										dropRow--;
									}
									scoreTableA[rank * 2] = playerName;
									scoreTableA[rank * 2 + 1] = String.valueOf(GameEngine.totalScore);
									this.scoresChanged = true;
								}
							}
						}
						// A finished level returns to the map unless it was perfect or a table
						// changed, in which case table A is shown first.
						if (!this.engine.isPerfectRun() && !this.scoresChanged) {
							this.changeScreen(11, 0, 1, true);
							break stateSwitch;
						}
						this.changeScreen(6, 28, 1, true);
						break stateSwitch;
					}
					String[] table;
					switch (this.engine.getMode()) {
					case 3: {
						table = scoreTableB;
						break;
					}
					case 4: {
						table = scoreTableC;
						break;
					}
					case 5: {
						table = scoreTableD;
						break;
					}
					default: {
						this.changeScreen(11, 0, 1, true);
						break stateSwitch;
					}
					}
					// Beating the last score of the mode's table leads to name entry, otherwise to
					// menu 21.
					if (this.engine.ball.extraValue > Integer.valueOf(table[table.length - 1]).intValue()) {
						this.changeScreen(6, 49, 1, true);
						break;
					}
					this.changeScreen(6, 21, 1, true);
					break;
				}
				switch (ScreenManager.lastKey) {
				case 19:
					// Key 19 opens the pause menu, except in the listed engine states or during
					// the tutorial.
					switch (this.engine.getState()) {
					case 4: case 5: case 6: case 8: case 9:
						break;
					default:
						if (!this.engine.isTutorialActive()) {
							this.changeScreen(7, 52, 1, false);
							this.engine.updateEntities();
						}
						break;
					}
					break;
				}
				break;
			}
			case 52: {
				switch (ScreenManager.lastKey) {
				case 19: case 21:
				case 53: {
					// Pause menu lines: resume, restart (pendingArg 2, see onStateChange), music
					// toggle, and back to menu 20 through the loading screen.
					switch (this.menu.currentLine) {
					case 0: {
						this.changeScreen(7, 51, 1, false);
						GameEngine.skipPadding = true;
						break stateSwitch;
					}
					case 1: {
						this.changeScreen(7, 51, 2, false);
						GameEngine.skipPadding = true;
						break stateSwitch;
					}
					case 2: {
						musicEnabled = !musicEnabled;
						playMusic(musicEnabled ? this.resumeTrack : -1);
						this.menu.setLine(labelFor(37), this.menu.currentLine);
						break stateSwitch;
					}
					case 3: {
						this.changeScreen(6, 20, 1, true);
						break stateSwitch;
					}
					}
					break stateSwitch;
				}
				}
				break;
			}
			}
			break;
		}
		case 8: {
			switch (ScreenManager.lastKey) {
			case 19: {
				try {
					// Leaving the resume screen restores the saved state directly, without any
					// handlers, and restarts the remembered track.
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				ScreenManager.state = this.savedState;
				ScreenManager.screenId = this.savedScreenId;
				currentMusic = this.resumeTrack;
				if (musicEnabled) {
					ScreenManager.playMusic(currentMusic);
				}
				this.transitioning = true;
				break;
			}
			}
			break;
		}
		case 10: {
			// Until lastTickTime is set outside this class the start state waits; argument 1 then
			// marks a first run for onEnter of state 1.
			if (ScreenManager.lastTickTime > 0L) {
				if (ScreenManager.isFirstRun()) {
					this.changeScreen(1, 0, 1, false);
					break;
				}
				this.changeScreen(1, 0, 2, false);
			}
			break;
		}
		case 11: {
			// Map keys act only while no animation runs.
			if (!this.zoomingIn && !this.zoomingOut && !this.returning && !this.moving) {
				switch (ScreenManager.lastKey) {
				// Keys 50 and 15 scroll the tutorial text, or otherwise start the move to the
				// previous map.
				case 50: case 15: {
					if (this.tutorialActive) {
						this.tutorialBox.handleKey(15);
						break;
					}
					if (ScreenManager.currentMap > 0) {
						this.zoomingOut = true;
						this.targetMap = ScreenManager.currentMap - 1;
					}
					break;
				}
				case 54: case 16: {
					// With nothing unlocked the selection stays; otherwise it steps to the next
					// visible node, wrapping, and since node 0 is always visible the loop ends.
					// Example with 10 nodes: from node 9 it tries 0 next.
					if (ScreenManager.unlockMasks[ScreenManager.currentMap] <= 0) break stateSwitch;
					int node = selectedNode;
					do {
						node = (node + 1) % (this.nodeData.length / 3);
					} while (!this.nodeVisible[node]);
					selectedNode = node;
					this.arrowBlink = true;
					this.blinkCount = 0;
					break;
				}
				case 56: case 17: {
					if (this.tutorialActive) {
						this.tutorialBox.handleKey(17);
						if (this.tutorialBox.finished) {
							this.tutorialActive = false;
						}
						break;
					}
					// The next map opens only when every node of the current one is unlocked.
					if (ScreenManager.currentMap < 2 && ScreenManager.unlockMasks[ScreenManager.currentMap] == (ScreenManager.currentMap == 1 ? 2047 : 1023)) {
						this.zoomingOut = true;
						this.targetMap = ScreenManager.currentMap + 1;
					}
					break;
				}
				case 52: case 18: {
					if (ScreenManager.unlockMasks[ScreenManager.currentMap] <= 0) break stateSwitch;
					int node = selectedNode;
					do {
						// Adding the node count before subtracting keeps the remainder
						// non-negative: from node 0 of 10 it goes to 9.
						node = (this.nodeData.length / 3 + node - 1) % (this.nodeData.length / 3);
					} while (!this.nodeVisible[node]);
					selectedNode = node;
					this.arrowBlink = true;
					this.blinkCount = 0;
					break;
				}
				case 53: case 21: case 19: {
					if (this.tutorialActive) {
						this.tutorialActive = false;
						break;
					}
					// Plays the selected node; lastKey is cleared so the same press does nothing
					// more this tick.
					this.changeScreen(7, 51, 1, true);
					ScreenManager.lastKey = 998877;
					break;
				}
				case 20: case 31: {
					this.changeScreen(6, 21, 1, true);
					break;
				}
				}
				if (ScreenManager.lastKey != 998877) {
					this.blinkCount = 0;
					this.arrowBlink = true;
				}
				// cursorBlink flips once blinkTicks passes 3.
				if (this.blinkTicks > 3) {
					this.cursorBlink = !this.cursorBlink;
					this.blinkTicks = 0;
				}
				++this.blinkTicks;
			}
			// Each star moves one step along fadeColors per tick and, after the last entry,
			// respawns at a random place with index 0.
			for (int i = 0; i < 30; ++i) {
				++this.starField[i * 4 + 2];
				if (this.starField[i * 4 + 2] < fadeColors.length) continue;
				this.starField[i * 4] = (short) GameEngine.randomRange(0, screenWidth);
				this.starField[i * 4 + 1] = (short) GameEngine.randomRange(0, 9 * screenHeight / 10);
				this.starField[i * 4 + 2] = 0;
				this.starField[i * 4 + 3] = (short) (1 + 2 * (GameEngine.randomRange(0, 5) / 5));
			}
			if (this.zoomingIn || this.zoomingOut) {
				if (this.zoomingIn) {
					// Zooming in counts down from the 32 set by setupNodes to 5, then snaps to 4,
					// the scale at which nodes sit at their stored positions.
					if (this.zoomLevel > 5) {
						--this.zoomLevel;
					} else {
						this.zoomingIn = false;
						this.returning = false;
						this.scrollX = 0;
						this.scrollY = 0;
						this.zoomLevel = 4;
					}
				}
				if (this.zoomingOut) {
					if (this.zoomLevel < 32) {
						++this.zoomLevel;
						// Past zoom 16 on the way out the slide to the target map starts, its sign
						// chosen by whether that map is higher.
						if (!this.moving && this.zoomLevel > 16) {
							this.scrollX = 0;
							this.scrollY = 0;
							this.moveDx = 2 * screenWidth / 3 << 4;
							this.moveDy = 2 * screenHeight / 3 << 4;
							if (this.targetMap > ScreenManager.currentMap) {
								this.moveDx = -this.moveDx;
								this.moveDy = -this.moveDy;
							}
							this.moving = true;
						}
					} else {
						this.zoomingOut = false;
					}
				}
				// During zoom both cameras are pinned to the selected node at the current scale,
				// so it stays in place while the map scales.
				this.targetCamX = this.camOffsetX = -((ScreenManager.screenWidth / 2 << 4) - (this.nodeData[3 * selectedNode] << 2) / this.zoomLevel);
				this.targetCamY = this.camOffsetY = -(1600 - (this.nodeData[3 * selectedNode + 1] << 2) / this.zoomLevel);
			}
			if (this.returning || this.moving) {
				// Each tick closes an eighth of the gap between scroll and -moveDx. Example:
				// moveDx 1872, two thirds of 176 px shifted by 4, moves scrollX from 0 to -234,
				// then -438.
				this.scrollX -= this.moveDx + this.scrollX >> 3;
				this.scrollY -= this.moveDy + this.scrollY >> 3;
				// Within 16 px of the end the new map is swapped in: setupNodes loads it, the
				// scroll is mirrored so it slides in from the other side, and moveDx 0 makes the
				// scroll ease back to 0.
				if (this.moving && Math.abs(this.scrollX + this.moveDx) < 256 && Math.abs(this.scrollY + this.moveDy) < 256) {
					ScreenManager.currentMap = this.targetMap;
					selectedNode = 0;
					this.setupNodes();
					this.returning = true;
					this.camOffsetX = -((ScreenManager.screenWidth / 2 << 4) - (this.nodeData[3 * selectedNode] << 2) / this.zoomLevel);
					this.camOffsetY = -(1600 - (this.nodeData[3 * selectedNode + 1] << 2) / this.zoomLevel);
					this.moving = false;
					this.scrollX = -this.scrollX;
					this.scrollY = -this.scrollY;
					this.moveDx = 0;
					this.moveDy = 0;
				}
				// Within 64 px of home the zoom-in starts, and within 1 px the return ends.
				if (this.returning && Math.abs(this.scrollX + this.moveDx) < 1024 && Math.abs(this.scrollY + this.moveDy) < 1024) {
					this.zoomingIn = true;
					if (Math.abs(this.scrollX + this.moveDx) < 16 && Math.abs(this.scrollY + this.moveDy) < 16) {
						this.returning = false;
						this.scrollX = 0;
						this.scrollY = 0;
					}
				}
			}
			// ease the camera towards the selected node
			this.camOffsetX -= (ScreenManager.screenWidth / 2 << 4) + this.camOffsetX - (this.nodeData[3 * selectedNode] << 2) / this.zoomLevel >> 3;
			this.camOffsetY -= 1600 + this.camOffsetY - (this.nodeData[3 * selectedNode + 1] << 2) / this.zoomLevel >> 3;
			// targetCam follows the unscaled node position by a quarter per tick; paint draws the
			// crosshair from the gap between the two cameras.
			this.targetCamX -= (ScreenManager.screenWidth / 2 << 4) + this.targetCamX - this.nodeData[3 * selectedNode] >> 2;
			this.targetCamY -= 1600 + this.targetCamY - this.nodeData[3 * selectedNode + 1] >> 2;
			break;
		}
		}
		// Skipped on a tick that changed screen, so the new screen does not act on the key that
		// caused the change.
		if (!this.transitioning) {
			switch (state) {
			case 2: {
				switch (ScreenManager.lastKey) {
				// Keys 50, 15, 56 and 17 move within the menu; select and back were handled above.
				case 50: case 15: case 56: case 17: {
					this.menu.handleKey(ScreenManager.lastKey);
					break;
				}
				}
				break;
			}
			case 5: {
				++this.blinkCounter;
				if (this.blinkCounter < 5) break;
				this.blinkCounter = 0;
				this.blinkOn = !this.blinkOn;
				break;
			}
			case 6: {
				if (screenId == 39 || screenId == 49) {
					this.scrollBox.update();
				}
				switch (ScreenManager.lastKey) {
				case 50: case 15: case 56: case 17: {
					if (screenId == 39 || screenId == 49 || this.messageVisible) break;
					this.menu.handleKey(ScreenManager.lastKey);
				}
				}
				break;
			}
			case 7: {
				switch (screenId) {
				case 51: {
					this.engine.update();
					break;
				}
				case 52: {
					this.engine.updateEntities();
					switch (ScreenManager.lastKey) {
					case 50: case 15: case 56: case 17: {
						this.menu.handleKey(ScreenManager.lastKey);
					}
					}
				}
				}
				break;
			}
			}
		}
		// A finished track is restarted, and a device change moves to the resume screen.
		if (ScreenManager.musicEnded || ScreenManager.deviceChanged) {
			if (ScreenManager.musicEnded) {
				ScreenManager.playMusic(currentMusic);
			}
			if (ScreenManager.deviceChanged) {
				this.pause(8);
				ScreenManager.deviceChanged = false;
			}
		}
		ScreenManager.lastKey = 998877;
	}

	/**
	 * With sync false the handlers run now on the calling thread and the new state applies at
	 * once. With sync true the current state becomes 0, the loading screen, and a worker thread
	 * runs the handlers; prevState is taken before state is set to 0 so the handlers see the real
	 * source.
	 */
	private void changeScreen(int nextState, int nextId, int argument, boolean sync) {
		loadProgress = 0;
		if (!sync) {
			ScreenManager.nextState = nextState;
			ScreenManager.prevState = state;
			ScreenManager.nextScreenId = nextId;
			ScreenManager.prevScreenId = screenId;
			ScreenManager.pendingArg = argument;
			this.applyPending();
			ScreenManager.state = nextState;
			ScreenManager.screenId = nextId;
		} else {
			// load on a worker thread while the progress screen is shown
			if (this.splashScreen != null) {
				this.splashScreen.resetProgress();
			}
			ScreenManager.prevState = ScreenManager.state;
			ScreenManager.state = 0;
			ScreenManager.nextState = nextState;
			ScreenManager.nextScreenId = nextId;
			ScreenManager.prevScreenId = screenId;
			ScreenManager.pendingArg = argument;
			this.worker = new Thread(this);
			this.worker.start();
		}
		this.transitioning = true;
	}

	/**
	 * Chooses handlers by how far the transition reaches: the same nonzero screen id runs only
	 * onStateChange; the same state exits the old screen and enters the new one; a new state exits
	 * screen then state and enters state then screen, so state-level setup is ready for the
	 * screen. On the worker path state is already 0 here.
	 */
	private void applyPending() {
		this.messageVisible = false;
		if (screenId != 0 && screenId == ScreenManager.nextScreenId) {
			this.onStateChange(ScreenManager.prevScreenId, ScreenManager.nextScreenId);
		} else if (ScreenManager.state == ScreenManager.nextState) {
			this.onExit(ScreenManager.prevScreenId);
			this.onStateChange(ScreenManager.prevScreenId, ScreenManager.nextScreenId);
			this.onEnter(nextScreenId);
		} else {
			this.onExit(ScreenManager.prevScreenId);
			this.onExit(ScreenManager.prevState);
			this.onStateChange(ScreenManager.prevState, ScreenManager.nextState);
			this.onEnter(ScreenManager.nextState);
			this.onEnter(ScreenManager.nextScreenId);
		}
		// scoresChanged is cleared only after the onExit handlers have used it.
		loadProgress = 100;
		this.scoresChanged = false;
	}

	/**
	 * Worker body for changeScreen: runs the handlers, keeps the loading screen up for 600 ms,
	 * then commits the target state and screen.
	 */
	public final void run() {
		this.applyPending();
		try {
			Thread.sleep(600L);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		ScreenManager.state = ScreenManager.nextState;
		ScreenManager.screenId = ScreenManager.nextScreenId;
		this.worker = null;
	}

	/**
	 * During loading the pending transition's target is remembered instead of state 0; music stops
	 * and state 8 shows the resume prompt.
	 */
	public final void pause(int type) {
		if (state == 0) {
			savedState = nextState;
			savedScreenId = nextScreenId;
		} else {
			savedState = state;
			savedScreenId = screenId;
			resumeTrack = currentMusic;
		}
		if (musicEnabled) {
			ScreenManager.playMusic(-1);
		}
		ScreenManager.state = 8;
	}

	/**
	 * Stores value as record id + 1 of the "ds" store, since record numbers start at 1. A missing
	 * record is appended, which gets number id + 1 only when every lower number exists. On failure
	 * the store is closed and the first exception is not reported.
	 */
	public static void writeRecord(String value, int id) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("ds", true);
			int count = recordStore.getNumRecords();
			byte[] data = value.getBytes();
			if (id + 1 > count) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(id + 1, data, 0, data.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException ex) {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreException ex2) {
				ex2.printStackTrace();
			}
		}
	}

	/**
	 * Returns record id + 1 as a string in the platform's default encoding, or null when it does
	 * not exist or reading fails.
	 */
	public static String readRecord(int id) {
		RecordStore recordStore = null;
		String result = null;
		try {
			recordStore = RecordStore.openRecordStore("ds", true);
			int count = recordStore.getNumRecords();
			if (id + 1 <= count) {
				byte[] data = recordStore.getRecord(id + 1);
				if (data != null) {
					result = new String(data);
				}
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads record 0 whatever index is given; a missing or non-numeric value gives 0.
	 */
	private static int readLanguageId(int index) {
		String value = ScreenManager.readRecord(0);
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private static boolean isFirstRun() {
		return ScreenManager.readRecord(0) == null;
	}

	/**
	 * Points nodeData, linkData and nodeNames at the current map's tables and recomputes
	 * visibility; it also resets zoomLevel to 32, so the map starts its zoom-in from the far view.
	 */
	private void setupNodes() {
		switch (ScreenManager.currentMap) {
		case 0: {
			this.nodeData = planetData;
			linkData = planetLinks;
			this.nodeNames = planetNames;
			break;
		}
		case 1: {
			this.nodeData = starData;
			linkData = starLinks;
			this.nodeNames = starNames;
			break;
		}
		case 2: {
			this.nodeData = moonData;
			linkData = moonLinks;
			this.nodeNames = moonNames;
			break;
		}
		}
		if (linkData != null) {
			this.nodeVisible = null;
			this.nodeVisible = new boolean[this.nodeData.length / 3];
			this.nodeVisible[0] = true;
			// a node is visible when the node linking to it is unlocked
			for (int i = 0; i < linkData.length / 2; ++i) {
				// Example: map 0 with mask 1, only node 0 unlocked, makes nodes 1 and 2 visible
				// through links 0-1 and 0-2.
				if ((unlockMasks[ScreenManager.currentMap] & 1 << linkData[i * 2]) <= 0) continue;
				this.nodeVisible[linkData[i * 2 + 1]] = true;
			}
		}
		this.zoomLevel = 32;
	}

	/**
	 * Twelve particles of five ints each, placed on the four edges by index modulo 4 (top, bottom,
	 * left, right), with positions relative to the screen centre in 6-bit fixed point.
	 */
	private static void buildParticles() {
		particles = new int[60];
		for (int i = 0; i < particles.length / 5; ++i) {
			switch (i % 4) {
			case 0: {
				particles[i * 5] = GameEngine.randomRange(0, screenWidth) - screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = -screenHeight / 2 << tileShift;
				break;
			}
			case 1: {
				particles[i * 5] = GameEngine.randomRange(0, screenWidth) - screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = screenHeight / 2 << tileShift;
				break;
			}
			case 2: {
				particles[i * 5] = -screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = GameEngine.randomRange(0, screenHeight) - screenHeight / 2 << tileShift;
				break;
			}
			case 3: {
				particles[i * 5] = screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = GameEngine.randomRange(0, screenHeight) - screenHeight / 2 << tileShift;
			}
			}
			// Frame is a multiple of 4; the scale starts between an eighth and a half of the
			// screen width.
			particles[i * 5 + 2] = GameEngine.randomRange(0, 3) << 2;
			particles[i * 5 + 3] = GameEngine.randomRange(2, 5);
			particles[i * 5 + 4] = GameEngine.randomRange(screenWidth / 8, screenWidth / 2);
		}
	}

	/**
	 * Menu background: fill, centred title image, then particles flying outward. Each particle
	 * draws at centre + position × scale / 100, so scale 100 puts it on the screen edge; drawing
	 * also grows the scale by its speed, and past 110 the particle respawns at scale width / 8.
	 * Example: width 176, right-edge particle at scale 50 sits 44 px right of centre.
	 */
	public static void drawBackground(Graphics g) {
		g.setColor(4762);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (titleSprite != null) {
			titleSprite.setPosition((screenWidth - titleSprite.getWidth()) / 2, (screenHeight - titleSprite.getHeight()) / 2);
			titleSprite.paint(g);
		}
		for (int i = 0; i < particles.length / 5; ++i) {
			int x = (screenWidth - nodeSprite.getWidth()) / 2 + (particles[i * 5] * particles[i * 5 + 4] / 100 >> tileShift);
			int y = (screenHeight - nodeSprite.getHeight()) / 2 + (particles[i * 5 + 1] * particles[i * 5 + 4] / 100 >> tileShift);
			nodeSprite.setPosition(x, y);
			nodeSprite.setFrame(particles[i * 5 + 2]);
			nodeSprite.paint(g);
			particles[i * 5 + 4] += particles[i * 5 + 3];
			if (particles[i * 5 + 4] <= 110) continue;
			switch (i % 4) {
			case 0: {
				particles[i * 5] = GameEngine.randomRange(0, screenWidth) - screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = -screenHeight / 2 << tileShift;
				break;
			}
			case 1: {
				particles[i * 5] = GameEngine.randomRange(0, screenWidth) - screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = screenHeight / 2 << tileShift;
				break;
			}
			case 2: {
				particles[i * 5] = -screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = GameEngine.randomRange(0, screenHeight) - screenHeight / 2 << tileShift;
				break;
			}
			case 3: {
				particles[i * 5] = screenWidth / 2 << tileShift;
				particles[i * 5 + 1] = GameEngine.randomRange(0, screenHeight) - screenHeight / 2 << tileShift;
			}
			}
			particles[i * 5 + 2] = GameEngine.randomRange(0, 3) << 2;
			particles[i * 5 + 3] = GameEngine.randomRange(2, 5);
			particles[i * 5 + 4] = screenWidth / 8;
		}
	}

	/**
	 * Paints bandCount bands from colorA towards colorB, each height/numSteps tall, in 22.10 fixed point
	 * so rounding does not build up. When bandCount equals numSteps the last band is one step short of
	 * colorB.
	 */
	public static void drawGradient(Graphics g, int x, int y, int width, int height,
	                                int colorA, int colorB, int numSteps, int bandCount, boolean z) {
		int rA = colorA >> 16 & 0xff, gA = colorA >> 8 & 0xff, bA = colorA & 0xff;
		int rB = colorB >> 16 & 0xff, gB = colorB >> 8 & 0xff, bB = colorB & 0xff;
		int fixedSteps = numSteps << 10;
		int fixedY = y << 10;
		int stepSize = (height << 10) / numSteps;
		for (int i = 0; i < bandCount; ++i) {
			int r = rA + (i * (rB - rA) << 10) / fixedSteps;
			int gr = gA + (i * (gB - gA) << 10) / fixedSteps;
			int bl = bA + (i * (bB - bA) << 10) / fixedSteps;
			g.setColor(r, gr, bl);
			// Each band is one pixel taller than its step so the dropped fraction leaves no gap.
			// Example: height 60 over 10 steps is 6 px per step, drawn as 7 px bands.
			g.fillRect(x, fixedY >> 10, width, (stepSize >> 10) + 1);
			fixedY += stepSize;
		}
	}

	/**
	 * fontType 2 uses the sprite font, 1 the system font 2 px lower; other values draw nothing.
	 */
	public static void drawText(Graphics g, String text, int x, int y, int anchor, int fontType) {
		if (fontType == 2) {
			textRenderer.drawText(g, text, x, y, anchor);
			return;
		}
		if (fontType == 1) {
			g.setFont(font);
			g.drawString(text, x, y + 2, anchor);
		}
	}

	/**
	 * Reads a resource laid out as a big-endian int count followed by that many modified-UTF-8
	 * strings, the format DataInputStream reads back.
	 */
	private static String[] readStringArray(String name) throws IOException {
		DataInputStream dis = null;
		String[] result = null;
		InputStream in = name.getClass().getResourceAsStream(name);
		dis = new DataInputStream(in);
		int len = dis.readInt();
		result = new String[len];
		for (int i = 0; i < len; ++i) {
			result[i] = dis.readUTF();
		}
		dis.close();
		return result;
	}

	/**
	 * Translates a logical asset number through assetIndexMap and flags the image, but only when
	 * the mapped index exists, is not -1 and lies within assetNames.
	 */
	public static void markLoaded(boolean[] flags, int logicalIndex) {
		if (logicalIndex < assetIndexMap.length && assetIndexMap[logicalIndex] != -1 && assetIndexMap[logicalIndex] < assetNames.length) {
			flags[assetIndexMap[logicalIndex]] = true;
		}
	}

	/** Loads the flagged assets, advancing the progress by 40 percent in total. */
	public static void loadAssets(int countdown, boolean[] flags) {
		int progress = ScreenManager.loadProgress * 10000;
		if (7 < levelCounts.length) {
			int offset = 0;
			for (int i = 0; i <= 7; ++i) offset += levelCounts[i];
			int step = 400000 / levelCounts[7];
			for (int i = offset; i < offset + levelCounts[7]; ++i) {
				if (flags[i - offset]) ImageCache.load(assetNames[i]);
				ScreenManager.loadProgress = (progress += step) / 10000;
			}
		} else {
			// progress keeps four extra decimal digits so each step keeps its fraction: with the
			// 76 names each step is 5263, and all of them add 399988, just under 40 percent. flags
			// needs an entry per name.
			int step = 400000 / assetNames.length;
			for (int i = 0; i < assetNames.length; ++i) {
				if (flags[i]) ImageCache.load(assetNames[i]);
				ScreenManager.loadProgress = (progress += step) / 10000;
			}
		}
	}

	/**
	 * Stops the current player, then starts the preloaded player for the track; -1 means silence.
	 * The track is recorded even with music off, so pause and resume know it, and a track without
	 * a player throws inside and is only printed. musicEnded is cleared unless an exception
	 * escapes first.
	 */
	public static void playMusic(int track) {
		try {
			try {
				if (currentPlayer != null) {
					currentPlayer.stop();
					currentPlayer = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (track == -1) {
				currentMusic = -1;
			} else {
				Thread.sleep(50L);
				currentMusic = track;
				if (musicEnabled) {
					try {
						// find the preloaded player of this track
						int i = 0;
						while (true) {
							if (i >= musicIndexMap.length) {
								throw new ArrayIndexOutOfBoundsException("findIndex: music buffer not initialized");
							}
							if (musicIndexMap[i] == track) {
								currentPlayer = players[i];
								// Volume is applied from volumeLevel on each start.
								VolumeControl control = (VolumeControl) currentPlayer.getControl("VolumeControl");
								control.setLevel(volumeLevel);
								currentPlayer.start();
								break;
							}
							i++;
						}
					} catch (MediaException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			musicEnded = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop events are ignored; the others only set flags for update to act on.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == "stopped") {
			return;
		}
		try {
			if (event == "deviceUnavailable") {
				deviceChanged = true;
			}
			if (event == "deviceAvailable") {
				deviceChanged = true;
			}
			if (event == "endOfMedia") {
				musicEnded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads /strings_<code>.mas for languageId and replaces the first [Ver] in entry 46 with the
	 * version; a failed read leaves the previous table in place and is printed.
	 */
	private void loadStrings() {
		try {
			String[] table = strings = ScreenManager.readStringArray("/strings_" + (String) this.languageCodes.get(new Integer(languageId)) + ".mas");
			String text = strings[46];
			String version = Main.version;
			String tag = "[Ver]";
			int index = text.indexOf(tag);
			StringBuffer buffer = new StringBuffer(text);
			if (index != -1) {
				buffer.delete(index, index + tag.length());
				buffer.insert(index, version);
			}
			table[46] = buffer.toString();
			if (this.splashScreen != null) {
				this.splashScreen.setText(0, strings[19]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * New Sprite over the cached image, cut into frames of the size at the same index in
	 * assetSizes.
	 */
	public static Sprite makeSprite(int index) {
		return new Sprite(ImageCache.getImage(assetNames[index]), assetSizes[index][0], assetSizes[index][1]);
	}

	private static void unloadAsset(int index) {
		ImageCache.remove(assetNames[index]);
	}

	// Index of an accented character in the language's extra glyph set, -1 if none
	public static int charIndex(int ch) {
		// Upper and lower case of a letter share one glyph; only languages 4, 5, 9 and 1 have
		// extra glyphs, so any other language returns -1.
		switch (languageId) {
		case 4:
			switch (ch) {
			case 192: case 224: return 8;
			case 193: case 225: return 7;
			case 200: case 232: return 0;
			case 201: case 233: return 9;
			case 204: case 236: return 5;
			case 205: case 237: return 6;
			case 210: case 242: return 1;
			case 211: case 243: return 10;
			case 217: case 249: return 11;
			case 218: case 250: return 3;
			case 171: return 2;
			case 187: return 4;
			default: return -1;
			}
		case 5:
			switch (ch) {
			case 161: return 5;
			case 193: case 225: return 7;
			case 201: case 233: return 8;
			case 205: case 237: return 6;
			case 209: case 241: return 2;
			case 211: case 243: return 10;
			case 218: case 250: return 1;
			case 220: case 252: return 9;
			case 171: return 0;
			case 187: return 3;
			case 191: return 4;
			default: return -1;
			}
		case 9:
			switch (ch) {
			case 192: case 224: return 13;
			case 194: case 226: return 10;
			case 199: case 231: return 3;
			case 200: case 232: return 0;
			case 201: case 233: return 6;
			case 202: case 234: return 15;
			case 203: case 235: return 8;
			case 206: case 238: return 7;
			case 207: case 239: return 1;
			case 212: case 244: return 12;
			case 217: case 249: return 16;
			case 219: case 251: return 11;
			case 220: case 252: return 14;
			case 338: case 339: return 9;
			case 171: return 2;
			case 187: return 5;
			case 198: case 230: return 4;
			default: return -1;
			}
		case 1:
			switch (ch) {
			case 214: case 246: return 0;
			case 196: case 228: return 7;
			case 220: case 252: return 6;
			case 171: return 1;
			case 176: return 4;
			case 187: return 3;
			case 201: case 233: return 5;
			case 223: return 2;
			default: return -1;
			}
		default: return -1;
		}
	}

}
