/*
 * Runs one level of a ball-flicking game as a frame-driven state machine: key handlers and
 * update() request a new state through nextState, which update() applies at the start of the next
 * frame, while paint() draws whatever the current state needs. startLevel() reads the level from
 * the levels.raw resource and builds the ball, the obstacles and the ordered checkpoints. It then
 * opens with a tour of newly introduced object kinds, a camera tour of the checkpoints, or the
 * scripted tutorial. During play the player turns an arrow, charges power and launches, and must
 * stop the ball on each checkpoint in order before the shots or the time run out. Afterwards the
 * bonuses are tallied, stage bits are updated, and progress and records are written to or read
 * from numbered text slots.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Ball and actor positions are kept in sixteenths of a pixel, since every draw shifts them right
 * by 4, while the level itself spans levelWidth * 230 by levelHeight * 260 pixels.
 */
public final class GameScreen {
	/**
	 * Only equality with these constants matters, except that update() treats nextState > 0 as a
	 * pending change, so any new state must be positive.
	 */
	private static final int STATE_AIMING = 1;
	private static final int STATE_PREAIM = 2;
	private static final int STATE_FLYING = 3;
	private static final int STATE_TITLE = 4;
	private static final int STATE_SCORES = 5;
	private static final int STATE_REMEMBER = 6;
	private static final int STATE_LAUNCH = 7;
	private static final int STATE_SNAKE = 8;
	private static final int STATE_WIN = 9;
	private static final int STATE_TUTORIAL = 10;
	// sprite ids needed by each object type
	public static final byte[][] objectGroups = {
			{ 58, 14, 20 }, { 41, 14, 20 }, { 52, 14, 20 }, { 53, 14, 20 },
			{ 50, 14, 20 }, { 49, 14, 20 }, { 8 }, { 51, 14, 20 }, {},
			{ 30, 11 }, { 7 }, { 4, 9 }, { 13 },
			{ 25, 65, 32, 60, 59, 45, 66, 42, 11 }, {}, {}, {},
			{ 17, 27, 56, 29, 35, 54, 64, 63, 67, 11, 2, 15, 18, 10, 74, 72,
					70, 68, 73, 71, 69, 31, 21 },
			{ 12, 24 }, { 19, 24 }, { 37 }, { 39 }, { 38 }, { 40 }, { 34 },
			{ 33 }, { 36 }, { 47 }, { 46 } };
	// sine of 0..90 degrees in 16.16 fixed point
	private static int[] sinTable = { 0, 1144, 2287, 3430, 4572, 5712, 6850,
			7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962, 18064,
			19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697,
			28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693, 36647,
			37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695,
			45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643,
			52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756, 57319,
			57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584,
			61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
			64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496,
			65526, 65536 };
	/**
	 * Default text for slot 1: five name and score pairs separated by spaces.
	 */
	private static String highScores = "DEXTER 75000 KATE 70000 CHRIS 65000 ROCKY 60000 KELLY 50000";
	/**
	 * Five name and bonus pairs; slot 2 gets this text three times over, joined by spaces.
	 */
	private static String rankingBonuses = "DEXTER 5000 KATE 4500 CHRIS 4000 ROCKY 3500 KELLY 3000";
	/**
	 * Ten zero fields; worlds 0 and 2 reset to this, while world 1 gets one extra " 0" field.
	 */
	private static String emptyScores = "0 0 0 0 0 0 0 0 0 0";
	private int state;
	public static boolean sfxMuted;
	public static boolean musicMuted;
	/**
	 * Seeded from the clock, so blob layouts and the checkpoints kept on levelGroup 3 differ
	 * between runs.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Level size in cells of 230 by 260 pixels, read from the level data; it bounds actors, places
	 * the border tiles and limits the predicted landing point.
	 */
	private static int levelWidth;
	private static int levelHeight;
	/**
	 * Palettes for themes 3 to 5 (levelTheme / 3 == 1): entries 0 and 1 are the background
	 * gradient, 2 and 3 colour farBlobs, and 4 and 5 colour nearBlobs.
	 */
	private static int[] skyPaletteA = { 3922950, 14089734, 7001930, 4960000,
			12906558, 6340385 };
	private static int[] skyPaletteB = { 16769536, 16776960, 16119376,
			12561986, 16763188, 13675520 };
	private static int[] skyPaletteC = { 16711935, 16766207, 16749567,
			16738262, 16764414, 16739583 };
	/**
	 * Palettes for themes 6 to 8: entry 0 fills the screen, and entries 1 to 3 colour the three
	 * nested discs of every farBlobs entry.
	 */
	private static int[] hillPaletteA = { 13273599, 16734719, 16759551, 16777215 };
	private static int[] hillPaletteB = { 16761600, 15455745, 16772660, 16777107 };
	private static int[] hillPaletteC = { 15138048, 9295873, 11072282, 13434778 };
	/**
	 * Divided by 3 it picks the background style (1 is blobs over a gradient, 2 is nested discs,
	 * anything else draws no background); modulo 3 picks the palette.
	 */
	private int levelTheme;
	private Sprite topBar;
	private Sprite timePanel;
	private Sprite scorePanel;
	private Sprite headerBar;
	private static Sprite eventSprite;
	private int[] themeColors;
	/**
	 * Triples of x, y and radius in pixels from generateBlobs; paintBackground scrolls farBlobs at
	 * half the camera speed and nearBlobs at a quarter.
	 */
	private short[] farBlobs;
	private short[] nearBlobs;
	public Ball player;
	public static CameraFollower camera;
	/**
	 * Every object read from the level, in file order; the kind-6 partner pairs and blockingActor
	 * refer to indexes in this array.
	 */
	private Actor[] actors;
	/**
	 * Objects released by armed kind-13 triggers, newest first; only the first particleCount slots
	 * are live, and update() adds one only while fewer than nine are live.
	 */
	private Actor[] particles;
	private int particleCount;
	/**
	 * Frames left, counting down once per play update except in the tutorial; the HUD shows
	 * timeLeft / 12 as seconds, and startLevel grants 240 frames per levelMultiplier unit.
	 */
	private int timeLeft;
	/**
	 * Active timed effect, -1 for none; only startEvent sets it, and it also picks eventSprite.
	 */
	private static int eventType;
	private static int eventTimer;
	private static int eventFrame;
	private static int eventDuration;
	private static boolean eventBlink;
	private static int blinkPeriod;
	/**
	 * Read from the level data; it sets both the starting shot count and the time allowance.
	 */
	private static int levelMultiplier;
	/**
	 * Raised by confirm presses on the end, score and win screens, and returned by
	 * updateEndState().
	 */
	private boolean actionPending;
	public boolean won;
	public static int savedScore;
	public static int levelScore;
	/**
	 * One bit per object kind already introduced; buildTargetList skips kinds whose bit is set,
	 * and a won campaign level adds the kinds it introduced. It is saved and restored through
	 * record slot 3.
	 */
	private static int unlockMask;
	/**
	 * Running total on the score screen; coinScore, timeScore and extraScore are drained into it
	 * step by step by update(), or all at once by a key press.
	 */
	private int scoreSum;
	private int timeScore;
	private int coinScore;
	private int extraScore;
	/**
	 * Aim direction in degrees, kept in 0..359 by normalizeAngle; startLevel sets it to 180 and
	 * held keys turn it 4 degrees per frame.
	 */
	private int aimAngle;
	private int aimX;
	private int aimY;
	/**
	 * Last pressed key, polled every frame by update() for held-key actions; a release writes
	 * 998877, which matches no case, so it reads as no key held.
	 */
	private int keyCode;
	/**
	 * Pixel point returned by Actor.projectPoint or Actor.linkPoint, reused every frame.
	 */
	private int[] targetPoint;
	/**
	 * Power bar rectangle in screen pixels, laid out when fire is pressed in the aiming state.
	 */
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	/**
	 * Launch power from 0 to 100; it changes by powerStep each frame while fire is held and scales
	 * the launch vector through aimDelta.
	 */
	private int power;
	/**
	 * Decides whether the camera shows the predicted landing point (targetX, targetY) or the aim
	 * point while power is charging.
	 */
	private boolean aimLocked;
	private int powerStep;
	private int targetX;
	private int targetY;
	/**
	 * Checkpoints indexed by play order (their group value), which the ball must stop on in turn;
	 * checkpointIndex is the next one due.
	 */
	private Actor[] checkpoints;
	private int checkpointIndex;
	/**
	 * Index of the kind-6 actor the ball is overlapping, or -1 for none; while it is set, that
	 * actor is ignored until the ball leaves it.
	 */
	private int blockingActor;
	/**
	 * World pixel point 86 pixels from the ball toward the due checkpoint, refreshed every play
	 * update; the tutorial arrow is placed on it.
	 */
	public static int[] pathTarget;
	/**
	 * State to enter at the start of the next update(), or -1 when nothing is pending.
	 */
	private int nextState;
	private Sprite cornerSprite;
	private Sprite verticalBorder;
	private Sprite horizontalBorder;
	/**
	 * Next checkpoint for the camera to visit during the opening tour.
	 */
	private int replayIndex;
	private int messageIndex;
	private Actor[] messageTargets;
	private Fonts dialog;
	/**
	 * Frames spent in the checkpoint tour before the camera starts following its target.
	 */
	private int idleTicks;
	/**
	 * When set, the next key release is swallowed and the flag is cleared.
	 */
	public static boolean skipInput;
	private boolean showHints;
	private int hintTimer;
	/**
	 * Counts frames: aim hints stay up for 15 aiming frames, and the end of the tour waits 16
	 * frames before play starts.
	 */
	private int delayTimer;
	/**
	 * Level number given to startLevel; getLevelType folds 0..2 into 0, group 3 drops half the
	 * checkpoints and group 6 runs the tutorial.
	 */
	private int levelGroup;
	public static int levelIndex;
	public static int stageIndex;
	private String[] infoLines;
	/**
	 * Set when a win sets a new stage bit in Settings.groupMasks; it gates the world-advance save
	 * and completedFlag.
	 */
	private boolean newRecord;
	// aim arrow outline as x, y, distance triples
	private int[] bumpOffsets = { -17, 68, 0, 0, 86, 0, 17, 68, 0, -6, 68, 0, 6,
			68, 0, -6, 43, 0, 6, 43, 0 };
	private boolean completedFlag;
	private boolean dialogActive;
	private String[] tutorialLines;
	/**
	 * Index into tutorialLines for the current tutorial message; reaching 11 ends the tutorial.
	 */
	private int dialogStep;
	/**
	 * Stored score for this stage, read before the tally; the win screen and the total row compare
	 * scoreSum against it.
	 */
	private int baseScore;
	private Sprite dialogArrow;
	private int dialogX;
	private int dialogY;
	/**
	 * Pixel offset of the bobbing tutorial arrow; bounceSpeed flips sign below 0 and above a tenth
	 * of the screen height.
	 */
	private int bounceOffset;
	private int bounceSpeed;
	/**
	 * World pixel centres of kind-10 and kind-12 objects; paintBackground circles each one with a
	 * 138-pixel radius.
	 */
	private int[] portalCenters;
	private int themeColor;
	/**
	 * Y position of the sliding flash text, moved by flashSpeed in update().
	 */
	private int flashMark;
	private int flashSpeed;
	private int flashOffset;
	private boolean flashing;
	private boolean flashReverse;
	private String flashText;

	/**
	 * Fills the third field of each arrow point with its whole-pixel distance from the ball; for
	 * example, (-17, 68) gives isqrt(289 + 4624) = isqrt(4913) = 70.
	 */
	public GameScreen() {
		for (int i = 0; i < bumpOffsets.length / 3; i++) {
			bumpOffsets[i * 3 + 2] = isqrt(bumpOffsets[i * 3] * bumpOffsets[i * 3]
					+ bumpOffsets[i * 3 + 1] * bumpOffsets[i * 3 + 1]);
		}
	}

	/**
	 * Collects the first actor of each kind whose unlockMask bit is clear into messageTargets for
	 * the new-object screen. Kinds 0..19 count on their own, kinds 23..28 count once per group of
	 * three, and kinds 20..22 are never listed. Requires camera and dialog to exist, because it
	 * snaps the camera to the first target and shows its message; messageIndex must already be 0.
	 */
	private void buildTargetList() {
		Actor[] lis = new Actor[actors.length];
		int count = 0;
		// Works on a local copy, so the global mask changes only when the level is won.
		int mask = unlockMask;
		for (int i = 0; i < actors.length; i++) {
			// `1 << kind & mask` parses as `(1 << kind) & mask`, which tests the kind's bit.
			if ((1 << actors[i].kind & mask) == 0
					&& (actors[i].kind < 20 || actors[i].kind > 22
							&& actors[i].kind <= 28)) {
				lis[count] = actors[i];
				if (actors[i].kind < 20) {
					mask |= 1 << actors[i].kind;
				} else {
					// one tile of a group stands for the whole group
					switch (actors[i].kind) {
					case 26:
					case 27:
					case 28:
						mask |= 1 << 26;
						mask |= 1 << 27;
						mask |= 1 << 28;
						break;
					default:
						mask |= 1 << 23;
						mask |= 1 << 24;
						mask |= 1 << 25;
						break;
					}
				}
				count++;
			}
		}
		// With no new kinds messageTargets stays null, and startLevel then skips the new-object
		// screen.
		if (count > 0) {
			messageTargets = new Actor[count];
			for (int i = 0; i < messageTargets.length; i++) {
				messageTargets[i] = lis[i];
			}
			camera.snapTo(messageTargets[messageIndex].posX,
					messageTargets[messageIndex].posY);
			dialog.show(messageFor(messageIndex), 4);
		} else {
			messageTargets = null;
		}
	}

	/**
	 * Resets the per-level fields, loads the level, places the HUD and picks the opening state.
	 * loadLevel must run first because player, checkpoints and levelMultiplier come from it, and
	 * camera and dialog must exist before buildTargetList runs.
	 */
	public final void startLevel(int level, int stage) {
		flashSpeed = Settings.screenHeight / 20;
		flashing = false;
		flashReverse = false;
		levelScore = 0;
		completedFlag = false;
		newRecord = false;
		levelIndex = level;
		stageIndex = stage;
		levelGroup = level;
		skipInput = false;
		replayIndex = 0;
		messageIndex = 0;
		blockingActor = -1;
		hintTimer = 0;
		delayTimer = 0;
		showHints = true;
		aimX = 0;
		aimY = 0;
		aimAngle = 180;
		targetPoint = new int[2];
		actionPending = false;
		won = false;
		// Builds the entry name; for example, level 2, stage 5 gives "level2_5.lev".
		loadLevel(new StringBuffer().append("level").append(level).append("_")
				.append(stage).append(".lev").toString());
		player.shotsLeft = levelMultiplier;
		eventType = -1;
		// For example, a levelMultiplier of 3 gives 720 frames, which the HUD shows as 1:00.
		timeLeft = 240 * levelMultiplier;
		checkpointIndex = 0;
		cornerSprite = Settings.loadSprite(37);
		verticalBorder = Settings.loadSprite(39);
		horizontalBorder = Settings.loadSprite(38);
		topBar = Settings.loadSprite(16);
		scorePanel = Settings.loadSprite(48);
		timePanel = Settings.loadSprite(43);
		headerBar = Settings.loadSprite(26);
		((Layer) topBar).setPosition(0, Settings.screenHeight
				- ((Layer) topBar).getHeight());
		((Layer) headerBar).setPosition(0, 0);
		((Layer) timePanel).setPosition(Settings.screenWidth
				- ((Layer) Settings.leftPanel).getWidth()
				- ((Layer) timePanel).getWidth() + 3, Settings.screenHeight
				- ((Layer) timePanel).getHeight() - 1);
		((Layer) scorePanel).setPosition(
				((Layer) Settings.leftPanel).getWidth() - 3,
				Settings.screenHeight - ((Layer) scorePanel).getHeight() - 1);
		// Room for ten released objects, of which update() fills at most nine.
		particles = new Actor[10];
		camera = new CameraFollower(player.posX, player.posY);
		camera.setEasing(3);
		dialog = new Fonts(Settings.screenWidth, Settings.screenHeight / 4, 2);
		dialog.setPosition(0, Settings.screenHeight
				- ((Layer) Settings.bottomBar).getHeight()
				- dialog.getHeight() - 1);
		// Only campaign levels (groups 0..2) look for new kinds, and only they can open on the
		// new-object screen.
		if (getLevelType() == 0) {
			buildTargetList();
		}
		if (messageTargets != null && levelGroup < 3) {
			state = STATE_REMEMBER;
		} else if (levelGroup == 6) {
			// Tutorial setup: the arrow sprite, the ordered message list and the first message;
			// hints stay off until the script ends.
			dialogArrow = Settings.loadSprite(62);
			dialogArrow.setFrame(0);
			bounceSpeed = Settings.screenHeight / 50;
			dialogActive = true;
			state = STATE_TUTORIAL;
			// The order matters, because update() jumps to index 6 when a tutorial shot reaches
			// the checkpoint and back to index 5 after a miss.
			tutorialLines = new String[] { Settings.messages[130],
					Settings.messages[131], Settings.messages[132],
					Settings.messages[133], Settings.messages[134],
					Settings.messages[139], Settings.messages[140],
					Settings.messages[135], Settings.messages[136],
					Settings.messages[137], Settings.messages[138] };
			dialogStep = 0;
			dialog.show(new String[] { tutorialLines[dialogStep] }, 1);
			showHints = false;
			camera.setEasing(4);
			camera.snapTo(player.posX, player.posY);
		} else {
			// All other levels open with the camera tour of the checkpoints.
			state = STATE_SNAKE;
			resetCheckpoints();
		}
		// Hint text wrapped to the screen width, drawn under the header while showHints is set.
		infoLines = Fonts.wrap(Settings.messages[100], Settings.screenWidth,
				Settings.font);
		pathTarget = new int[3];
		idleTicks = 0;
	}

	/**
	 * Reinitialises every checkpoint and leaves none active or done; callers activate
	 * checkpoints[0] themselves when play begins.
	 */
	private void resetCheckpoints() {
		for (int i = 0; i < checkpoints.length; i++) {
			checkpoints[i].init();
			checkpoints[i].active = false;
			checkpoints[i].done = false;
		}
	}

	/**
	 * Maps an object kind to its introduction text: kinds up to 8 use message 105 + kind, 9..17
	 * use 104 + kind, 18 and 19 use 103 + kind, 20..25 share 146 and higher kinds share 145. For
	 * example, kind 3 gives 108 and kind 12 gives 116.
	 */
	private String[] messageFor(int index) {
		if (messageTargets[index].kind <= 8) {
			return new String[] { Settings.messages[105 + messageTargets[index].kind] };
		}
		if (messageTargets[index].kind <= 17) {
			return new String[] { Settings.messages[104 + messageTargets[index].kind] };
		}
		if (messageTargets[index].kind <= 19) {
			return new String[] { Settings.messages[103 + messageTargets[index].kind] };
		}
		if (messageTargets[index].kind <= 25) {
			return new String[] { Settings.messages[146] };
		}
		return new String[] { Settings.messages[145] };
	}

	/**
	 * Drops this level's objects and sprites and clears ImageCache; paint and update need player
	 * and camera, so startLevel must run again first.
	 */
	public final void release() {
		portalCenters = null;
		farBlobs = null;
		nearBlobs = null;
		targetPoint = null;
		dialogArrow = null;
		pathTarget = null;
		tutorialLines = null;
		particles = null;
		checkpoints = null;
		messageTargets = null;
		actors = null;
		player = null;
		camera = null;
		headerBar = null;
		ImageCache.clear();
		topBar = null;
		scorePanel = null;
		timePanel = null;
		dialog = null;
	}

	/**
	 * Handles a key going down. It is ignored while a tutorial dialog is open; otherwise it stores
	 * the key for update() to poll and acts on keys 19, 21 and 53 according to the state. Keys 21
	 * and 53 act as fire wherever firing applies.
	 */
	public final void onKeyPressed(int key) {
		if (dialogActive) {
			return;
		}
		keyCode = key;
		// Clears the ball's skipInput counter on every press.
		player.skipInput = 0;
		switch (state) {
		case STATE_AIMING:
			// In the tutorial, firing is refused until dialogStep passes 4.
			if (!player.isDead && (getLevelType() != 6 || dialogStep > 4)) {
				switch (key) {
				case 21:
				case 53:
					// The bar is 23 by 130 pixels, centred in a 260-pixel band at (260 - 130) / 2
					// = 65; it sits at the right edge when the aim is past 180 degrees and at the
					// left edge otherwise.
					barHeight = 130;
					barWidth = 23;
					barY = (260 - barHeight) / 2;
					if (aimAngle > 180) {
						barX = Settings.screenWidth - barWidth - 2;
					} else {
						barX = 1;
					}
					// Charging starts from zero and rises, and aimLocked starts false so the
					// camera first shows the aim point.
					powerStep = 4;
					power = 0;
					aimLocked = false;
					nextState = STATE_PREAIM;
					break;
				default:
					break;
				}
				return;
			}
			break;
		case STATE_TITLE:
			switch (key) {
			case 19:
			case 21:
			case 53:
				// After a win outside the tutorial the score tally starts; otherwise the press
				// only raises actionPending.
				if (won && getLevelType() != 6) {
					nextState = STATE_SCORES;
					coinScore = player.totalScore;
					// timeLeft / 12 is whole seconds left, and each second beyond 60 earns 20
					// points; for example, 1200 frames give 100 seconds and (100 - 60) * 20 = 800.
					int timeBonus = timeLeft / 12;
					if (timeBonus > 60) {
						timeScore = (timeBonus - 60) * 20;
					} else {
						timeScore = 0;
					}
					scoreSum = 0;
					// Leftover shots, which the tally turns into 100 points each.
					extraScore = player.shotsLeft;
					// The stage's earlier score, parsed from the world's record text.
					baseScore = Settings.formatRecord(
							Settings.recordTexts[Settings.currentWorld], " ",
							Settings.currentStage);
					return;
				}
				actionPending = true;
				return;
			default:
				return;
			}
		// A press skips the step-by-step tally by adding every remaining counter to scoreSum at
		// once, then decides which screen follows.
		case STATE_SCORES:
			if (coinScore > 0 || timeScore > 0 || extraScore > 0) {
				if (coinScore > 0) {
					scoreSum += coinScore;
				}
				if (timeScore > 0) {
					scoreSum += timeScore;
				}
				if (extraScore > 0) {
					scoreSum += extraScore * 100;
				}
			}
			// On a win the tallied sum becomes the ball's total, and levels outside the campaign
			// always show the win dialog next.
			if (won) {
				player.totalScore = scoreSum;
				if (getLevelType() != 0) {
					levelScore = scoreSum;
					nextState = STATE_WIN;
					dialog.setSize(4 * Settings.screenWidth / 5,
							Settings.screenHeight / 2);
					// Centres the dialog horizontally and in the space above topBar; `a - b >> 1`
					// parses as `(a - b) >> 1`.
					dialog.setPosition(
							Settings.screenWidth - dialog.getWidth() >> 1,
							Settings.screenHeight
									- ((Layer) topBar).getHeight()
									- dialog.getHeight() >> 1);
					dialog.show(new String[] { Settings.messages[144] }, 1);
					showHints = false;
					return;
				}
				// Records the introduced kinds in unlockMask with the same grouping as
				// buildTargetList, so they are not introduced again.
				if (messageTargets != null) {
					for (int i = 0; i < messageTargets.length; i++) {
						if (messageTargets[i].kind < 20) {
							unlockMask |= 1 << messageTargets[i].kind;
						} else {
							switch (messageTargets[i].kind) {
							case 26:
							case 27:
							case 28:
								unlockMask |= 1 << 26;
								unlockMask |= 1 << 27;
								unlockMask |= 1 << 28;
								break;
							default:
								unlockMask |= 1 << 23;
								unlockMask |= 1 << 24;
								unlockMask |= 1 << 25;
								break;
							}
						}
					}
				}
				// Sets this stage's bit in the world's mask; a difference from the old value means
				// the stage was cleared for the first time.
				int grpStatus = Settings.groupMasks[Settings.currentWorld];
				Settings.groupMasks[Settings.currentWorld] = Settings.groupMasks[Settings.currentWorld]
						| 1 << Settings.currentStage;
				if (Settings.groupMasks[Settings.currentWorld] - grpStatus != 0) {
					newRecord = true;
					// 1023 has the low ten bits set, so this fires once bits 0 to 9 of world 2 are
					// all set.
					if (Settings.groupMasks[2] == 1023) {
						nextState = STATE_WIN;
						dialog.setSize(4 * Settings.screenWidth / 5,
								Settings.screenHeight / 2);
						dialog.setPosition(
								Settings.screenWidth - dialog.getWidth() >> 1,
								Settings.screenHeight
										- ((Layer) topBar).getHeight()
										- dialog.getHeight() >> 1);
						dialog.show(new String[] { Settings.messages[127] }, 1);
						showHints = false;
						return;
					}
				} else {
					// A replayed stage shows the win dialog only when the sum beats the stored
					// score.
					newRecord = false;
					if (scoreSum - baseScore > 0) {
						nextState = STATE_WIN;
						dialog.setSize(4 * Settings.screenWidth / 5,
								Settings.screenHeight / 2);
						dialog.setPosition(
								Settings.screenWidth - dialog.getWidth() >> 1,
								Settings.screenHeight
										- ((Layer) topBar).getHeight()
										- dialog.getHeight() >> 1);
						dialog.show(new String[] { Settings.messages[126] }, 1);
						showHints = false;
						return;
					}
				}
			}
			// Every other outcome leaves at once.
			actionPending = true;
			return;
		// Keys 15, 17, 50 and 56 go to the dialog. When 17 or 56 arrives after the dialog has
		// finished, the press becomes a release of key 19; keyCode is set first because
		// onKeyReleased reads keyCode, not its argument, in this state.
		case STATE_REMEMBER:
			switch (key) {
			case 15:
			case 17:
			case 50:
			case 56:
				dialog.handleKey(key);
				if (key != 17 && key != 56 || !dialog.done) {
					return;
				}
				keyCode = 19;
				onKeyReleased(19);
				return;
			default:
				return;
			}
		case STATE_WIN:
			if (state == STATE_WIN) {
				switch (key) {
				case 19:
				case 21:
				case 53:
					// The game is marked complete only when this very win set the last of world
					// 2's bits; keys other than 19, 21 and 53 go to the dialog.
					if (Settings.groupMasks[2] == 1023 && newRecord) {
						completedFlag = true;
					}
					actionPending = true;
					return;
				default:
					dialog.handleKey(key);
					return;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles a key going up. While a tutorial dialog is open it advances the script; otherwise it
	 * finishes actions started on press or by holding a key. It ends by resetting keyCode so that
	 * held-key actions stop.
	 */
	public final void onKeyReleased(int key) {
		if (skipInput) {
			skipInput = false;
			return;
		}
		if (dialogActive) {
			// Clears any held key, so the arrow does not keep turning behind the dialog.
			keyCode = 998877;
			dialog.handleKey(key);
			// Key 17 advances only once the dialog has shown all of its text, while 19, 21 and 53
			// always advance.
			switch (key) {
			case 17:
				if (!dialog.done) {
					return;
				}
				// fall through
			case 19:
			case 21:
			case 53:
				break;
			default:
				return;
			}
			// A release never moves past step 5: reaching it closes the dialog for a shot, and
			// update() puts a missed shot back on 5, so only a hit (which jumps to 6) moves the
			// script on.
			if (dialogStep != 5) {
				dialogStep++;
			}
			// After the last line dialogStep reaches 11, because tutorialLines has 11 entries, and
			// the camera easing goes back to 2.
			if (dialogStep < tutorialLines.length) {
				dialog.show(new String[] { tutorialLines[dialogStep] }, 1);
			} else {
				camera.setEasing(2);
			}
			switch (dialogStep) {
			// Step 1 pans the camera to the first checkpoint and closes the dialog; the tutorial
			// branch of update() then pans back and reopens it with the arrow on pathTarget.
			case 1:
				camera.setTarget(checkpoints[0].posX, checkpoints[0].posY);
				break;
			// Steps 3 to 5 close the dialog and wait for the player: keys 16 or 54 at step 3, keys
			// 18 or 52 at step 4, and a shot at step 5.
			case 3:
			case 4:
			case 5:
				break;
			case 11:
				// end of tutorial
				dialogActive = false;
				showHints = true;
				return;
			default:
				// The remaining steps keep the dialog open and move the pointer arrow; steps 8 to
				// 10 change only its x and keep the previous y.
				dialogActive = true;
				switch (dialogStep) {
				case 2:
					dialogX = pathTarget[0];
					dialogY = pathTarget[1];
					// fall through
				case 7:
					// Points at the middle of the time panel, 70% of the way down the screen.
					dialogX = ((Layer) timePanel).getX()
							+ ((Layer) timePanel).getWidth() / 2;
					dialogY = Settings.screenHeight * 70 / 100;
					break;
				case 8:
					dialogX = Settings.screenWidth * 50 / 100;
					break;
				case 9:
					dialogX = ((Layer) scorePanel).getX()
							+ ((Layer) scorePanel).getWidth() / 2;
					break;
				case 10:
					dialogX = Settings.screenWidth * 6 / 100;
					break;
				default:
					break;
				}
				// Restarts the bob from the rest position, moving with a positive speed.
				bounceOffset = 0;
				bounceSpeed = Math.abs(bounceSpeed);
				return;
			}
			dialogActive = false;
			return;
		}
		switch (state) {
		// In the tutorial, releasing the turning keys asked for at steps 3 and 4 reopens the
		// dialog, and the next release then advances it.
		case STATE_AIMING:
			if (getLevelType() == 6) {
				if (dialogStep == 3 && (key == 16 || key == 54)) {
					dialogActive = true;
					break;
				}
				if (dialogStep == 4 && (key == 18 || key == 52)) {
					dialogActive = true;
				}
			}
			break;
		// Releasing fire launches; update() then waits for the camera before it sets the ball's
		// velocity.
		case STATE_PREAIM:
			switch (key) {
			case 21:
			case 53:
				nextState = STATE_LAUNCH;
				break;
			default:
				break;
			}
			break;
		// Moves to the next introduced object, or after the last one returns to the ball and
		// starts the checkpoint tour.
		case STATE_REMEMBER:
			switch (keyCode) {
			case 19:
			case 21:
			case 53:
				if (messageTargets != null
						&& messageIndex < messageTargets.length - 1) {
					messageIndex++;
					dialog.show(messageFor(messageIndex), 4);
					camera.snapTo(messageTargets[messageIndex].posX,
							messageTargets[messageIndex].posY);
					break;
				}
				camera.snapTo(player.posX, player.posY);
				camera.setEasing(3);
				nextState = STATE_SNAKE;
				resetCheckpoints();
				break;
			default:
				break;
			}
			break;
		// Skips the checkpoint tour and starts play with the first checkpoint active.
		case STATE_SNAKE:
			switch (key) {
			case 19:
			case 21:
			case 53:
				nextState = STATE_AIMING;
				Ball.resetDelay = 100;
				camera.setEasing(2);
				camera.snapTo(player.posX, player.posY);
				resetCheckpoints();
				checkpoints[0].active = true;
				infoLines = Fonts.wrap(Settings.messages[54],
						Settings.screenWidth, Settings.font);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		keyCode = 998877;
	}

	/**
	 * Draws the current state. Play states draw in world pixels by translating by minus the camera
	 * position (which is kept in sixteenths) and undo that before the screen-space overlays. The
	 * drawing order is border, actors, aim arrow, ball and particles, then bar, flash text, HUD
	 * and dialog.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case STATE_AIMING:
		case STATE_PREAIM:
		case STATE_FLYING:
		case STATE_TITLE:
		case STATE_LAUNCH:
		case STATE_SNAKE:
		case STATE_TUTORIAL:
			paintBackground(g, camera);
			g.translate(-(camera.getX() >> 4), -(camera.getY() >> 4));
			// Starts half a tile's overhang before 0 so the tiles are centred; for example, a
			// 690-pixel level with 40-pixel tiles leaves 690 % 40 = 10, so the first tile starts
			// at -(40 - 10) / 2 = -15.
			for (int posX = -((((Layer) horizontalBorder).getWidth()
					- levelWidth * 230
					% ((Layer) horizontalBorder).getWidth()) / 2); posX < levelWidth
					* 230; posX += ((Layer) horizontalBorder).getWidth()) {
				((Layer) horizontalBorder).setPosition(posX,
						-((Layer) horizontalBorder).getHeight());
				horizontalBorder.paint(g);
				((Layer) horizontalBorder).setPosition(posX, levelHeight * 260);
				horizontalBorder.paint(g);
			}
			for (int posY = -((((Layer) verticalBorder).getHeight()
					- levelHeight * 260
					% ((Layer) verticalBorder).getHeight()) / 2); posY < levelHeight
					* 260; posY += ((Layer) verticalBorder).getHeight()) {
				((Layer) verticalBorder).setPosition(-((Layer) verticalBorder)
						.getWidth(), posY);
				verticalBorder.paint(g);
				((Layer) verticalBorder).setPosition(levelWidth * 230, posY);
				verticalBorder.paint(g);
			}
			((Layer) cornerSprite).setPosition(-((Layer) cornerSprite)
					.getWidth(), -((Layer) cornerSprite).getHeight());
			// The corner pieces sit just outside the four corners of the level.
			cornerSprite.paint(g);
			((Layer) cornerSprite).setPosition(-((Layer) cornerSprite)
					.getWidth(), levelHeight * 260);
			cornerSprite.paint(g);
			((Layer) cornerSprite).setPosition(levelWidth * 230,
					levelHeight * 260);
			cornerSprite.paint(g);
			((Layer) cornerSprite).setPosition(levelWidth * 230,
					-((Layer) cornerSprite).getHeight());
			cornerSprite.paint(g);
			if (actors != null) {
				for (int i = 0; i < actors.length; i++) {
					actors[i].paint(g);
				}
			}
			switch (state) {
			case STATE_PREAIM:
				// Corner brackets of a 114-pixel square (57 each way), with 14-pixel arms, around
				// the predicted landing point.
				int x1 = targetX >> 4;
				int y1 = targetY >> 4;
				int l = x1 - 57;
				int r = x1 + 57;
				int t = y1 - 57;
				int b = y1 + 57;
				g.setColor(-1);
				g.drawLine(l, t, l + 14, t);
				g.drawLine(l, t, l, t + 14);
				g.drawLine(r, b, r - 14, b);
				g.drawLine(r, b, r, b - 14);
				g.drawLine(r, t, r - 14, t);
				g.drawLine(r, t, r, t + 14);
				g.drawLine(l, b, l + 14, b);
				g.drawLine(l, b, l, b - 14);
				break;
			default:
				break;
			}
			if (state == STATE_AIMING || state == STATE_TUTORIAL) {
				player.paintAim(g);
				g.setColor(-16776961);
				// Two coordinates for each of the seven arrow points in bumpOffsets.
				int[] arrowCoords = new int[2 * bumpOffsets.length / 3];
				for (int i = 0; i < arrowCoords.length / 2; i++) {
					// The arrow points are given with y pointing up, hence the subtraction; each
					// one is rotated about the ball centre using the fixed-point sine table.
					int pointX = (player.posX >> 4) + bumpOffsets[i * 3];
					int pointY = (player.posY >> 4) - bumpOffsets[i * 3 + 1];
					int centerX = player.posX >> 4;
					int centerY = player.posY >> 4;
					// rotate the arrow point around the ball by the aim angle
					arrowCoords[i * 2] = scaledCos(aimAngle, pointX - centerX)
							- scaledSin(aimAngle, pointY - centerY) + centerX;
					arrowCoords[i * 2 + 1] = scaledSin(aimAngle, pointX - centerX)
							+ scaledCos(aimAngle, pointY - centerY) + centerY;
				}
				// Five triangles fan out from the tip (point 1) to cover the head and shaft; the
				// drawLine calls that follow trace the outline.
				g.fillTriangle(arrowCoords[0], arrowCoords[1], arrowCoords[2],
						arrowCoords[3], arrowCoords[6], arrowCoords[7]);
				g.fillTriangle(arrowCoords[6], arrowCoords[7], arrowCoords[2],
						arrowCoords[3], arrowCoords[10], arrowCoords[11]);
				g.fillTriangle(arrowCoords[10], arrowCoords[11], arrowCoords[2],
						arrowCoords[3], arrowCoords[12], arrowCoords[13]);
				g.fillTriangle(arrowCoords[12], arrowCoords[13], arrowCoords[2],
						arrowCoords[3], arrowCoords[8], arrowCoords[9]);
				g.fillTriangle(arrowCoords[8], arrowCoords[9], arrowCoords[2],
						arrowCoords[3], arrowCoords[4], arrowCoords[5]);
				g.setColor(-1);
				g.drawLine(arrowCoords[0], arrowCoords[1], arrowCoords[2],
						arrowCoords[3]);
				g.drawLine(arrowCoords[2], arrowCoords[3], arrowCoords[4],
						arrowCoords[5]);
				g.drawLine(arrowCoords[4], arrowCoords[5], arrowCoords[8],
						arrowCoords[9]);
				g.drawLine(arrowCoords[8], arrowCoords[9], arrowCoords[12],
						arrowCoords[13]);
				g.drawLine(arrowCoords[12], arrowCoords[13], arrowCoords[10],
						arrowCoords[11]);
				g.drawLine(arrowCoords[6], arrowCoords[7], arrowCoords[10],
						arrowCoords[11]);
				g.drawLine(arrowCoords[0], arrowCoords[1], arrowCoords[6],
						arrowCoords[7]);
			}
			player.paint(g);
			if (particles != null) {
				int particleCount = Math.min(particles.length, this.particleCount);
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null) {
						particles[i].paint(g);
					}
				}
			}
			if (dialogActive) {
				switch (dialogStep) {
				// At step 1 the arrow is drawn in world space over pathTarget and bobs vertically.
				case 1:
					((Layer) dialogArrow).setPosition(dialogX
							- ((Layer) dialogArrow).getWidth() / 2, dialogY
							+ ((Layer) dialogArrow).getHeight() + bounceOffset);
					bounceOffset += bounceSpeed;
					if (bounceOffset > Settings.screenHeight / 10
							|| bounceOffset < 0) {
						bounceSpeed = -bounceSpeed;
					}
					dialogArrow.paint(g);
					break;
				default:
					break;
				}
			}
			// Returns to screen space for the HUD-pointing arrow, power bar, flash text and HUD.
			g.translate(camera.getX() >> 4, camera.getY() >> 4);
			if (dialogActive) {
				switch (dialogStep) {
				case 7:
				case 8:
				case 9:
				case 10:
					// Frame 1 of the arrow sprite is used for the screen-space pointer.
					dialogArrow.setFrame(1);
					((Layer) dialogArrow).setPosition(dialogX
							- ((Layer) dialogArrow).getWidth() / 2, dialogY
							+ ((Layer) dialogArrow).getHeight() + bounceOffset);
					bounceOffset += bounceSpeed;
					if (bounceOffset > Settings.screenHeight / 10
							|| bounceOffset < 0) {
						bounceSpeed = -bounceSpeed;
					}
					dialogArrow.paint(g);
					break;
				default:
					break;
				}
			}
			if (state == STATE_PREAIM) {
				// The bar is drawn as two gradient halves, and a rectangle then covers the
				// uncharged top; for example, power 50 leaves 130 * 50 / 100 = 65 pixels showing
				// at the bottom.
				Settings.fillGradientRect(g, barX, barY, barWidth, barHeight / 2,
						-65536, -256, 20, 20, true);
				Settings.fillGradientRect(g, barX, barY + barHeight / 2,
						barWidth, barHeight / 2, -256, -16711936, 20, 20, true);
				int barFilled = barHeight * power / 100;
				g.setColor(-16777216);
				g.fillRect(barX, barY, barWidth, barHeight - barFilled);
				g.setColor(-1);
				g.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
			}
			if (flashing) {
				Settings.font.drawText(g, flashText, Settings.screenWidth >> 1,
						flashMark, 65);
			}
			paintHud(g);
			if (dialogActive) {
				dialog.paint(g);
			}
			break;
		case STATE_SCORES:
		case STATE_WIN:
			Settings.drawFrame(g);
			int lineHeight;
			// The score table is sized for 9 small-font rows on campaign levels and 7 otherwise.
			if (getLevelType() == 0) {
				lineHeight = Settings.smallFont.getHeight() * 9 + 10;
			} else {
				lineHeight = Settings.smallFont.getHeight() * 7 + 10;
			}
			int startY = (Settings.screenHeight - lineHeight - ((Layer) Settings.bottomBar)
					.getHeight()) / 2;
			int labelX = Settings.centerX / 4;
			int valueX = 3 * Settings.screenWidth / 4 + 10;
			if (state == STATE_SCORES) {
				Settings.fillGradientRect(g, labelX - 5, startY - 5, valueX,
						lineHeight, 39679, 65535, Settings.screenHeight >> 3,
						Settings.screenHeight >> 3, true);
				g.setColor(-1);
				g.drawRect(labelX - 5, startY - 5, valueX - 1, lineHeight - 1);
				Settings.drawText(g, Settings.messages[88], labelX, startY, 20, 2);
				Settings.drawText(g, String.valueOf(coinScore), Settings.screenWidth
						- labelX, startY, 24, 2);
				// Rows are 1.5 font heights apart, and the doubled step leaves a blank row before
				// the total.
				startY += 3 * Settings.smallFont.getHeight() / 2;
				Settings.drawText(g, Settings.messages[90], labelX, startY, 20, 2);
				Settings.drawText(g, String.valueOf(timeScore), Settings.screenWidth
						- labelX, startY, 24, 2);
				startY += 3 * Settings.smallFont.getHeight() / 2;
				Settings.drawText(g, Settings.messages[84], labelX, startY, 20, 2);
				Settings.drawText(g, String.valueOf(extraScore),
						Settings.screenWidth - labelX, startY, 24, 2);
				startY += 3 * Settings.smallFont.getHeight() / 2;
				startY += 3 * Settings.smallFont.getHeight() / 2;
				Settings.drawText(g, Settings.messages[129], labelX, startY, 20, 2);
				Settings.drawText(g, String.valueOf(scoreSum),
						Settings.screenWidth - labelX, startY, 24, 2);
				// Campaign levels add a row showing savedScore plus this run's gain over the
				// stored stage score.
				if (getLevelType() == 0) {
					startY += 3 * Settings.smallFont.getHeight() / 2;
					Settings.drawText(g, Settings.messages[92], labelX, startY,
							20, 2);
					Settings.drawText(g, String.valueOf(savedScore + scoreSum
							- baseScore), Settings.screenWidth - labelX, startY,
							24, 2);
				}
			} else {
				dialog.paint(g);
			}
			topBar.paint(g);
			break;
		// Shows only the object being introduced, shifted up by half a tile, over the background
		// and HUD.
		case STATE_REMEMBER:
			paintBackground(g, camera);
			g.translate(-(camera.getX() >> 4), -(camera.getY() >> 4)
					- Settings.tileHeight / 2);
			if (messageTargets != null) {
				// Kinds 10 and 12 get their ring: subtracting 2208 sixteenths (138 pixels) centres
				// a 276-pixel circle on the object.
				if (messageTargets[messageIndex].kind == 10
						|| messageTargets[messageIndex].kind == 12) {
					g.setColor(themeColor);
					g.drawArc(messageTargets[messageIndex].posX - 2208 >> 4,
							messageTargets[messageIndex].posY - 2208 >> 4, 276,
							276, 0, 360);
				}
				messageTargets[messageIndex].paint(g);
			}
			g.translate(camera.getX() >> 4, (camera.getY() >> 4)
					+ Settings.tileHeight / 2);
			dialog.paint(g);
			paintHud(g);
			break;
		default:
			break;
		}
		if (showHints) {
			switch (state) {
			case STATE_SCORES:
			case STATE_REMEMBER:
				return;
			default:
				// Hint lines stack under the header bar, one font height plus one pixel apart.
				for (int i = 0; i < infoLines.length; i++) {
					Settings.font.drawText(g, infoLines[i], Settings.centerX,
							((Layer) headerBar).getHeight() + 2 + i
									* (Settings.font.getHeight() + 1), 17);
				}
				break;
			}
		}
	}

	/**
	 * Writes slot text: reset text when defaults is set, current data otherwise. Slot 3 holds
	 * seven space-separated integers (savedScore, unlockMask, world, stage and the three group
	 * masks) in the order readRecord parses them. Slots 4 to 6 hold a world's record text, and
	 * slot 7 holds a record and a count around a fixed marker.
	 */
	public final void writeRecord(int slot, boolean defaults) {
		if (defaults) {
			StringBuffer builder;
			switch (slot) {
			case 1:
				Settings.writeSlot(highScores, slot);
				return;
			case 2:
				builder = new StringBuffer();
				builder.append(rankingBonuses).append(" ").append(rankingBonuses);
				builder.append(" ").append(rankingBonuses);
				Settings.writeSlot(builder.toString(), slot);
				return;
			case 3:
				// Seven zeros match the seven fields readRecord expects in slot 3.
				Settings.writeSlot("0 0 0 0 0 0 0", slot);
				return;
			case 4:
			case 6:
				Settings.writeSlot(emptyScores, slot);
				return;
			case 5:
				Settings.writeSlot(new StringBuffer().append(emptyScores)
						.append(" 0").toString(), slot);
				return;
			case 7:
				Settings.writeSlot(" 123456789 11", slot);
				break;
			default:
				break;
			}
			return;
		}
		switch (slot) {
		case 3:
			// Progress is saved only after a win.
			if (!won) {
				return;
			}
			byte[] grp = null;
			switch (Settings.currentWorld) {
			case 0:
				grp = Settings.records0;
				break;
			case 1:
				grp = Settings.records1;
				break;
			case 2:
				grp = Settings.records2;
				break;
			default:
				break;
			}
			// `1 << n / 2 + 1` parses as `1 << (n / 2 + 1)`, so an 18-byte records array needs a
			// mask of 1023. When the world is full, the next world is untouched and this win set
			// the final bit, the save points at stage 0 of the next world and recordPending is
			// raised.
			if (Settings.groupMasks[Settings.currentWorld] == (1 << grp.length / 2 + 1) - 1
					&& Settings.currentWorld < 2
					&& Settings.groupMasks[Settings.currentWorld + 1] == 0
					&& newRecord) {
				// world finished: save progress as the start of the next one
				Settings.writeSlot(new StringBuffer().append(savedScore).append(" ")
						.append(unlockMask).append(" ")
						.append(Settings.currentWorld + 1).append(" ").append(0)
						.append(" ").append(Settings.groupMasks[0]).append(" ")
						.append(Settings.groupMasks[1]).append(" ")
						.append(Settings.groupMasks[2]).toString(), slot);
				Settings.recordPending = true;
				return;
			}
			Settings.recordPending = false;
			Settings.writeSlot(
					new StringBuffer().append(savedScore).append(" ")
							.append(unlockMask).append(" ")
							.append(Settings.currentWorld).append(" ")
							.append(Settings.currentStage).append(" ")
							.append(Settings.groupMasks[0]).append(" ")
							.append(Settings.groupMasks[1]).append(" ")
							.append(Settings.groupMasks[2]).toString(), slot);
			return;
		case 4:
		case 5:
		case 6:
			// Whichever of slots 4 to 6 is asked for, the current world's record text is written
			// to it.
			Settings.writeSlot(Settings.recordTexts[Settings.currentWorld], slot);
			return;
		case 7:
			// The marker " 123456789 " lets readRecord split the record from the count.
			Settings.writeSlot(
					new StringBuffer().append(Settings.lastRecord)
							.append(" 123456789 ").append(Settings.lastCount)
							.toString(), slot);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads slot text into memory, the reverse of writeRecord; when defaults is set it installs
	 * reset values instead and stores the slot 1 and 2 texts through Settings.storeSlot. Malformed
	 * slot 3 or slot 7 text makes substring or Integer.valueOf throw, and nothing here catches it.
	 */
	public final void readRecord(int slot, boolean defaults) {
		if (!defaults) {
			String pref;
			switch (slot) {
			case 3:
				pref = Settings.readSlot(slot);
				// Each step parses the text before the next space and then drops it along with the
				// space; the seventh field has no trailing space and is parsed whole.
				savedScore = Integer.valueOf(pref.substring(0, pref.indexOf(" ")));
				pref = pref.substring(pref.indexOf(" ") + 1, pref.length());
				unlockMask = Integer.valueOf(pref.substring(0, pref.indexOf(" ")));
				pref = pref.substring(pref.indexOf(" ") + 1, pref.length());
				Settings.currentWorld = Integer.valueOf(pref.substring(0, pref.indexOf(" ")));
				pref = pref.substring(pref.indexOf(" ") + 1, pref.length());
				Settings.currentStage = Integer.valueOf(pref.substring(0, pref.indexOf(" ")));
				pref = pref.substring(pref.indexOf(" ") + 1, pref.length());
				Settings.groupMasks[0] = Integer.valueOf(pref.substring(0, pref.indexOf(" ")));
				pref = pref.substring(pref.indexOf(" ") + 1, pref.length());
				Settings.groupMasks[1] = Integer.valueOf(pref.substring(0, pref.indexOf(" ")));
				pref = pref.substring(pref.indexOf(" ") + 1, pref.length());
				Settings.groupMasks[2] = Integer.valueOf(pref);
				return;
			case 4:
			case 5:
			case 6:
				// Slot 4 fills world 0, slot 5 world 1 and slot 6 world 2.
				Settings.recordTexts[slot - 4] = Settings.readSlot(slot);
				return;
			case 7:
				String buff = Settings.readSlot(slot);
				int separator = buff.indexOf(" 123456789 ");
				Settings.lastRecord = buff.substring(0, separator);
				// 11 is the length of the marker, so the count starts right after it.
				Settings.lastCount = Integer.valueOf(buff.substring(separator + 11));
				break;
			default:
				break;
			}
			return;
		}
		StringBuffer builder;
		switch (slot) {
		case 1:
			Settings.storeSlot(1, highScores);
			return;
		case 2:
			builder = new StringBuffer();
			builder.append(rankingBonuses).append(" ").append(rankingBonuses);
			builder.append(" ").append(rankingBonuses);
			Settings.storeSlot(2, builder.toString());
			break;
		case 3:
			// Progress reset: no kinds introduced, no stages cleared, and play starts at world 0,
			// stage 0.
			unlockMask = 0;
			Settings.currentWorld = 0;
			Settings.currentStage = 0;
			Settings.groupMasks[2] = Settings.groupMasks[1] = Settings.groupMasks[0] = 0;
			return;
		case 4:
		case 5:
		case 6:
			// Any of slots 4 to 6 resets all three worlds' record texts.
			Settings.recordTexts[0] = emptyScores;
			Settings.recordTexts[1] = new StringBuffer().append(emptyScores)
					.append(" 0").toString();
			Settings.recordTexts[2] = emptyScores;
			return;
		case 7:
			Settings.lastCount = 11;
			return;
		default:
			break;
		}
	}

	/**
	 * Advances one frame. It applies any pending state, runs the per-state logic, and for play
	 * states then runs actor updates, bounds, collisions and movement in that fixed order, so
	 * collisions see positions from before move(). Flash text, ticks, the camera and timed events
	 * then follow for every state except the score and new-object screens.
	 */
	public final void update() {
		// A state requested during the previous frame, by a key handler or by this method, takes
		// effect here.
		if (nextState > 0) {
			state = nextState;
			nextState = -1;
		}
		switch (state) {
		case STATE_AIMING:
		case STATE_PREAIM:
		case STATE_FLYING:
		case STATE_LAUNCH:
		case STATE_TUTORIAL:
			switch (state) {
			case STATE_AIMING:
				// Hints stay up for the first 15 aiming frames and then hide.
				if (showHints && delayTimer < 15) {
					delayTimer++;
				} else if (showHints) {
					showHints = false;
				}
				// Held keys 16 or 54 and 18 or 52 turn the arrow 4 degrees per frame, except while
				// a tutorial dialog is open.
				if (getLevelType() != 6 || !dialogActive) {
					switch (keyCode) {
					case 16:
					case 54:
						aimAngle += 4;
						break;
					case 18:
					case 52:
						aimAngle -= 4;
						break;
					default:
						break;
					}
				}
				aimAngle = normalizeAngle(aimAngle);
				// The aim point is 86 pixels from the ball; the camera target is the ball's
				// position plus that offset converted to sixteenths.
				targetPoint = Actor.projectPoint(player.posX >> 4,
						player.posY >> 4, 86, aimAngle);
				aimX = targetPoint[0];
				aimY = targetPoint[1];
				camera.setTarget(player.posX + (aimX - (player.posX >> 4) << 4),
						player.posY + (aimY - (player.posY >> 4) << 4));
				break;
			case STATE_PREAIM:
				// Holding fire swings power from 0 up to 100 and back in steps of 4, and falling
				// back to 0 cancels the shot; any other key code cancels at once and recentres the
				// camera.
				switch (keyCode) {
				case 21:
				case 53:
					if (power >= 100) {
						powerStep = -powerStep;
					} else if (power <= 0 && powerStep < 0) {
						nextState = STATE_AIMING;
						Ball.resetDelay = 100;
					}
					power = Math.min(100, Math.max(power + powerStep, 0));
					break;
				default:
					nextState = STATE_AIMING;
					Ball.resetDelay = 100;
					powerStep = 4;
					power = 0;
					camera.setEasing(2);
					camera.snapTo(player.posX, player.posY);
					break;
				}
				// Predicted landing point: the launch vector from aimDelta, scaled by its own
				// length * 2 / 13. For example, aiming 86 pixels right at power 60 gives 172,
				// isqrt(172 * 172) = 172, and 172 * 2 * 172 / 13 = 4551, which is added to the
				// fixed-point position.
				int distX = aimDelta(player.posX >> 4, aimX);
				int distY = aimDelta(player.posY >> 4, aimY);
				int sq = isqrt(distX * distX + distY * distY);
				distX = distX * 2 * sq / 13;
				distY = distY * 2 * sq / 13;
				int ppX = targetX;
				int ppY = targetY;
				if (power > 0) {
					targetX = player.posX + distX;
					targetY = player.posY + distY;
				}
				// Compares how far the previous and new predictions are from the aim point on both
				// axes, and sets aimLocked according to the sign of powerStep.
				if (ppX != 0 && ppY != 0) {
					int endX = aimX << 4;
					int endY = aimY << 4;
					if (aimLocked && Math.abs(ppX - endX) >= Math.abs(targetX - endX)
							&& Math.abs(ppY - endY) >= Math.abs(targetY - endY)) {
						if (powerStep <= 0) {
							aimLocked = true;
						} else {
							aimLocked = false;
						}
					} else if (!aimLocked
							&& Math.abs(ppX - endX) <= Math.abs(targetX - endX)
							&& Math.abs(ppY - endY) <= Math.abs(targetY - endY)) {
						if (powerStep > 0) {
							aimLocked = true;
						} else {
							aimLocked = false;
						}
					}
				}
				// A prediction outside the level is discarded and the previous one is kept.
				if (targetX >> 4 >= 0 && targetX >> 4 <= levelWidth * 230
						&& targetY >> 4 >= 0 && targetY >> 4 <= levelHeight * 260) {
					if (aimLocked) {
						camera.snapTo(targetX, targetY);
						break;
					}
					camera.snapTo(player.posX + (aimX - (player.posX >> 4) << 4),
							player.posY + (aimY - (player.posY >> 4) << 4));
					break;
				}
				targetX = ppX;
				targetY = ppY;
				break;
			case STATE_FLYING:
				camera.setTarget(player.posX, player.posY);
				// A shot ends when the ball is less than 2 fixed-point units from homeX and homeY,
				// is nearly still, and is neither sticky nor caught.
				if (Math.abs(player.posX - player.homeX) < 2
						&& Math.abs(player.posY - player.homeY) < 2
						&& Math.abs(player.velX) < 2 && Math.abs(player.velY) < 2
						&& !player.sticky && !player.caught) {
					if (getLevelType() != 6) {
						player.shotsLeft--;
					}
					player.velX = 0;
					player.velY = 0;
					// Stopping on the due checkpoint activates the next one; after the last hit
					// checkpointIndex equals the length, which updateEndState treats as a win.
					if (checkpoints[checkpointIndex].hits(player)) {
						checkpoints[checkpointIndex].done = true;
						checkpointIndex++;
						if (checkpointIndex < checkpoints.length) {
							checkpoints[checkpointIndex].active = true;
						}
						if (getLevelType() == 6) {
							dialogStep = 6;
							dialog.setPosition(0, 0);
							dialog.show(new String[] { tutorialLines[dialogStep] }, 1);
							dialogActive = true;
						} else {
							// Each combo counts 250 points, so a combo of 3 adds 750; the flash
							// shows message 42 for combos above 1 and message 40 otherwise.
							player.totalScore += player.comboCount * 250;
							if (player.comboCount > 1) {
								flashText = Settings.messages[42];
							} else {
								flashText = Settings.messages[40];
							}
							flashSpeed = Math.abs(flashSpeed);
							flashMark = 0;
							flashing = true;
							flashReverse = false;
							player.comboCount = 0;
						}
					} else if (getLevelType() == 6) {
						// A missed tutorial shot puts the script back on step 5 with the dialog
						// open.
						dialogActive = true;
						dialogStep = 5;
					}
					nextState = STATE_AIMING;
					Ball.resetDelay = 100;
				}
				break;
			case STATE_LAUNCH:
				camera.setTarget(player.posX, player.posY);
				// The velocity is set only once camera.isNear(64) holds, and it must be computed
				// before power is cleared, because aimDelta scales by power.
				if (camera.isNear(64)) {
					player.velX = aimDelta(player.posX >> 4, aimX);
					player.velY = aimDelta(player.posY >> 4, aimY);
					power = 0;
					nextState = STATE_FLYING;
				}
				break;
			case STATE_TUTORIAL:
				// Keeps the aim point current while the tutorial camera pans.
				aimAngle = normalizeAngle(aimAngle);
				targetPoint = Actor.projectPoint(player.posX >> 4,
						player.posY >> 4, 86, aimAngle);
				aimX = targetPoint[0];
				aimY = targetPoint[1];
				// Once the camera settles on its target: if that target is the ball, aiming begins
				// with the dialog reopened and the arrow on pathTarget; otherwise the camera is
				// sent back to the ball.
				if (!dialogActive && camera.isNear(128)) {
					if (camera.getTargetX() == player.posX) {
						nextState = STATE_AIMING;
						camera.setEasing(2);
						dialogActive = true;
						dialogX = pathTarget[0];
						dialogY = pathTarget[1];
						break;
					}
					camera.setTarget(player.posX, player.posY);
				}
				break;
			default:
				break;
			}
			if (actors != null) {
				for (int i = 0; i < actors.length; i++) {
					// Only kinds 13, 18 and 19 get update() here; every other kind skips it
					// through continue.
					switch (actors[i].kind) {
					case 13:
						Trigger trigger = (Trigger) actors[i];
						// An armed trigger fires once: its target is placed 416 by 64 sixteenths
						// (26 by 4 pixels) from the trigger, activated, and pushed onto the front
						// of particles if fewer than nine are live.
						if (trigger.target != null && trigger.armed) {
							trigger.armed = false;
							trigger.target.posX = trigger.posX + 416;
							trigger.target.posY = trigger.posY + 64;
							// Kind-30 targets inherit twice the trigger's velocity.
							switch (trigger.target.kind) {
							case 30:
								trigger.target.velX = actors[i].velX << 1;
								trigger.target.velY = actors[i].velY << 1;
								break;
							default:
								break;
							}
							trigger.target.active = true;
							trigger.target.done = false;
							Actor actor = trigger.target;
							if (particleCount < particles.length - 1) {
								for (int j = particleCount; j > 0; j--) {
									particles[j] = particles[j - 1];
								}
								particles[0] = actor;
								particleCount++;
							}
						}
						break;
					case 18:
					case 19:
						break;
					default:
						continue;
					}
					actors[i].update();
				}
			}
			if (particles != null) {
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null) {
						particles[i].update();
					}
				}
			}
			player.update();
			if (actors != null) {
				// Active kind-13 actors bounce off the level edges.
				for (int i = actors.length - 1; i >= 0; i--) {
					switch (actors[i].kind) {
					case 13:
						if (actors[i].active) {
							bounceOffBounds(actors[i]);
						}
						break;
					default:
						break;
					}
				}
			}
			// A released object that reaches an edge is marked done, which ends its collisions.
			if (particles != null) {
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null && !particles[i].done
							&& bounceOffBounds(particles[i])) {
						particles[i].done = true;
					}
				}
			}
			bounceOffBounds(player);
			if (actors != null) {
				for (int i = 0; i < actors.length; i++) {
					// No actor affects the ball while player.isLocked() is true.
					if (actors[i].active && !player.isLocked()
							&& actors[i].hits(player)) {
						// This continue also skips the particle checks for this actor in the
						// current frame.
						if (i == blockingActor) {
							continue;
						}
						switch (actors[i].kind) {
						// Only the ball reacts to kind 6, and the actor is remembered so the ball
						// is not handled again until it leaves.
						case 6:
							blockingActor = i;
							player.collide(actors[i]);
							break;
						// A checkpoint affects the ball only when it is the one due.
						case 11:
							if (actors[i].group == checkpointIndex) {
								player.collide(actors[i]);
							}
							break;
						default:
							actors[i].collide(player);
							player.collide(actors[i]);
							break;
						}
					} else {
						// On leaving the due checkpoint with Ball.bounceEnabled and a running
						// combo, the ball is stepped back and held there; otherwise the combo
						// resets.
						switch (actors[i].kind) {
						case 11:
							if (actors[i].group == checkpointIndex) {
								if (Ball.bounceEnabled && player.comboCount > 0) {
									player.stepBack();
									player.sticky = true;
									player.velX = 0;
									player.velY = 0;
									break;
								}
								player.comboCount = 0;
							}
							break;
						default:
							// Leaving the remembered kind-6 actor frees it for a new hit.
							if (i == blockingActor) {
								blockingActor = -1;
							}
							break;
						}
					}
					// Released objects collide only with these kinds.
					if (particles != null) {
						switch (actors[i].kind) {
						case 10:
						case 12:
						case 14:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
							for (int j = 0; j < particleCount; j++) {
								if (particles[j] != null && !particles[j].done
										&& particles[j].hits(actors[i])) {
									particles[j].collide(actors[i]);
								}
							}
							break;
						default:
							break;
						}
					}
				}
			}
			if (particles != null) {
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null && !particles[i].done
							&& particles[i].hits(player)) {
						player.collide(particles[i]);
					}
				}
			}
			// A flipped ball is moved back one step and sent the other way.
			if (player.flipped) {
				player.stepBack();
				player.velX = -player.velX;
				player.velY = -player.velY;
			}
			if (actors != null) {
				for (int i = 0; i < actors.length; i++) {
					actors[i].move();
				}
			}
			if (particles != null) {
				for (int i = 0; i < particleCount; i++) {
					if (particles[i] != null) {
						particles[i].move();
					}
				}
			}
			player.move();
			// pathTarget follows the due checkpoint and keeps its last value after the final one.
			if (checkpointIndex < checkpoints.length) {
				targetPoint = Actor.linkPoint(player.posX >> 4,
						player.posY >> 4,
						checkpoints[checkpointIndex].posX >> 4,
						checkpoints[checkpointIndex].posY >> 4, 86);
				pathTarget[0] = targetPoint[0];
				pathTarget[1] = targetPoint[1];
			}
			if (getLevelType() != 6) {
				timeLeft--;
			}
			break;
		case STATE_SCORES:
			// count the bonuses into the total step by step
			if (coinScore > 0) {
				// Moves 100 points per frame from each counter in turn and subtracts any
				// overshoot; for example, 250 goes in as +100, +100, then +100 - 50.
				coinScore -= 100;
				scoreSum += 100;
				if (coinScore < 0) {
					scoreSum += coinScore;
					coinScore = 0;
				}
				break;
			}
			if (timeScore > 0) {
				timeScore -= 100;
				scoreSum += 100;
				if (timeScore < 0) {
					scoreSum += timeScore;
					timeScore = 0;
				}
				break;
			}
			// Each leftover shot is worth 100 points.
			if (extraScore > 0) {
				extraScore--;
				scoreSum += 100;
			}
			break;
		case STATE_REMEMBER:
			if (messageTargets != null) {
				messageTargets[messageIndex].tick();
			}
			break;
		case STATE_SNAKE:
			// Each time the camera gets close to its target it moves on to the next checkpoint,
			// marking that checkpoint done so the tour shows it.
			if (camera.isNear(128)) {
				if (replayIndex < checkpoints.length) {
					camera.setTarget(checkpoints[replayIndex].posX,
							checkpoints[replayIndex].posY);
					checkpoints[replayIndex].done = true;
					if (replayIndex - 1 >= 0) {
						checkpoints[replayIndex - 1].done = true;
					}
					replayIndex++;
				} else {
					// After the last checkpoint the tour waits 16 more frames before snapping to
					// the ball and starting play.
					if (replayIndex == checkpoints.length
							&& !checkpoints[replayIndex - 1].done) {
						checkpoints[replayIndex - 1].done = true;
						replayIndex++;
					}
					if (delayTimer > 15) {
						camera.snapTo(player.posX, player.posY);
						camera.setEasing(2);
						showHints = true;
						nextState = STATE_AIMING;
						Ball.resetDelay = 100;
						delayTimer = 0;
						resetCheckpoints();
						checkpoints[0].active = true;
						infoLines = Fonts.wrap(Settings.messages[54],
								Settings.screenWidth, Settings.font);
					} else {
						delayTimer++;
					}
				}
			}
			// Hints blink every 6 frames during the tour.
			if (hintTimer > 5) {
				showHints = !showHints;
				hintTimer = 0;
				break;
			}
			hintTimer++;
			break;
		default:
			break;
		}
		if (state == STATE_SCORES || state == STATE_REMEMBER) {
			return;
		}
		// The flash text moves down to a third of the screen height, holds until timeLeft has
		// changed by more than 20, then moves back with the reversed speed and stops below 0. For
		// example, at a screen height of 320 the speed is 16 and it turns after 7 frames, at 112.
		if (flashing) {
			if (!flashReverse) {
				flashMark += flashSpeed;
				if (flashMark > Settings.screenHeight / 3) {
					flashReverse = true;
					flashSpeed = -flashSpeed;
					flashOffset = timeLeft;
				} else if (flashMark < 0) {
					flashing = false;
				}
			} else if (Math.abs(flashOffset - timeLeft) > 20) {
				flashReverse = false;
			}
		}
		tick();
		// The camera stays still for the first 16 frames of the tour.
		if (state == STATE_SNAKE && idleTicks <= 15) {
			idleTicks++;
		} else {
			camera.update();
		}
		if (eventType >= 0) {
			// The event sprite advances one frame every third update.
			if (eventTimer > 1) {
				eventTimer = 0;
				eventFrame = (eventFrame + 1) % eventSprite.getFrameSequenceLength();
				eventSprite.setFrame(eventFrame);
			} else {
				eventTimer++;
			}
			switch (eventType) {
			case 2:
			case 4:
			case 5:
				// Timed events end once the count drops below zero; startEvent(-1) clears them,
				// and the return skips the sprite placement.
				if (--eventDuration < 0) {
					startEvent(-1);
					return;
				}
				// A hidden frame is always followed by a shown one.
				if (eventBlink) {
					eventBlink = !eventBlink;
					break;
				}
				// blink faster as the event runs out
				if (eventDuration < 36 && eventDuration % blinkPeriod == 0) {
					// Below 36 frames the sprite hides for one frame whenever the count divides by
					// blinkPeriod, and the period shrinks each time: it hides at 32, 28, 24, 20,
					// 16, 12 and 10, then every other frame.
					blinkPeriod = Math.max(1, blinkPeriod - 1);
					eventBlink = !eventBlink;
				}
				break;
			default:
				break;
			}
			((Layer) eventSprite).setPosition(((Layer) headerBar).getX()
					+ (((Layer) headerBar).getWidth() - ((Layer) eventSprite)
							.getWidth()) / 2, ((Layer) headerBar).getY()
					+ (((Layer) headerBar).getHeight() - ((Layer) eventSprite)
							.getHeight()) / 2);
		}
	}

	/**
	 * Ticks every actor, the live particles and the ball; update() calls it each frame outside the
	 * score and new-object screens.
	 */
	public final void tick() {
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				actors[i].tick();
			}
		}
		if (particles != null) {
			for (int i = 0; i < particleCount; i++) {
				if (particles[i] != null) {
					particles[i].tick();
					if (!particles[i].active) {
						particleCount--;
						particles[i--] = particles[particleCount];
						particles[particleCount] = null;
					}
				}
			}
		}
		player.tick();
	}

	public final boolean hasCompleted() {
		return completedFlag;
	}

	/**
	 * Levels 0 to 2 share type 0, the campaign; every other level reports its own number.
	 */
	public final int getLevelType() {
		if (levelGroup < 3) {
			return 0;
		}
		return levelGroup;
	}

	/**
	 * Checks for the end of a level during play. A win needs checkpointIndex past the last
	 * checkpoint, and a loss comes from running out of shots or time, or from player.settled.
	 * Returns actionPending, which only key presses on the later screens set.
	 */
	public final boolean updateEndState() {
		switch (state) {
		case STATE_AIMING:
		case STATE_PREAIM:
		case STATE_FLYING:
		case STATE_LAUNCH:
			if (checkpointIndex >= checkpoints.length) {
				// On a win, won is set, the end screen is requested and player.stateCode becomes
				// 11; a loss sets 2.
				won = true;
				showEndDialog();
				player.stateCode = 11;
				return actionPending;
			}
			if (player.shotsLeft > 0 && timeLeft > 0 && !player.settled) {
				break;
			}
			won = false;
			showEndDialog();
			player.stateCode = 2;
			break;
		default:
			break;
		}
		return actionPending;
	}

	/**
	 * Picks the end message in priority order: win 53, time up 147, no shots 148, otherwise 101.
	 * It then requests STATE_TITLE and stops the ball with the camera on it.
	 */
	private void showEndDialog() {
		// In the tutorial, hints come back only on the last script line.
		if (getLevelType() != 6 || dialogStep >= tutorialLines.length - 1) {
			showHints = true;
		}
		String msg;
		if (won) {
			msg = Settings.messages[53];
		} else if (timeLeft <= 0) {
			msg = Settings.messages[147];
		} else if (player.shotsLeft <= 0) {
			msg = Settings.messages[148];
		} else {
			msg = Settings.messages[101];
		}
		infoLines = Fonts.wrap(msg, Settings.screenWidth, Settings.font);
		nextState = STATE_TITLE;
		player.velX = 0;
		player.velY = 0;
		player.stuckTimer = 0;
		camera.setTarget(player.posX, player.posY);
	}

	public final boolean isDialogActive() {
		return dialogActive;
	}

	/**
	 * Returns whether the actor crossed a level edge; a crossing reverses that axis and steps the
	 * actor back. Extents are in sixteenths and are shifted down to pixels before the test. The
	 * ball's bounce speeds are set from the ball's own velocity, at least 2, whichever actor
	 * bounced.
	 */
	private boolean bounceOffBounds(Actor actor) {
		boolean bounced = false;
		if (actor.posX - actor.width / 2 >> 4 < 0
				|| actor.posX + actor.width / 2 >> 4 > levelWidth * 230) {
			actor.velX = -actor.velX;
			actor.stepBack();
			player.bounceSpeedX = Math.max(2, Math.abs(player.velX) * 10
					/ Actor.speedScale);
			player.settleX = 0;
			bounced = true;
		}
		if (actor.posY - actor.height / 2 >> 4 < 0
				|| actor.posY + actor.height / 2 >> 4 > levelHeight * 260) {
			actor.velY = -actor.velY;
			player.bounceSpeedY = Math.max(2, Math.abs(player.velY) * 10
					/ Actor.speedScale);
			player.settleY = 0;
			actor.stepBack();
			bounced = true;
		}
		return bounced;
	}

	/**
	 * Returns x, y, radius triples for a parallax layer, with room for four per cell of a columns
	 * × rows grid of 230 by 260 pixels; themes without blobs get an array of zeros. Positions are
	 * offset by centerX and tileHeight shifted by scale, to suit the layer's slower scroll.
	 */
	private short[] generateBlobs(int columns, int rows, int scale) {
		short[] blobs = new short[columns * 12 * rows];
		switch (levelTheme / 3) {
		case 1:
			// four blobs per cell
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < columns; i++) {
					for (int k = 0; k < 4; k++) {
						int idx = ((j * columns + i << 2) + k) * 3;
						blobs[idx] = (short) (randomRange(i * 230, (i + 1) * 230) - (Settings.centerX >> scale));
						blobs[idx + 1] = (short) (randomRange(j * 260, (j + 1) * 260) - (Settings.tileHeight >> scale));
						// Radius ranges: scale 1 gives 9..28 and scale 2 gives 14..43.
						blobs[idx + 2] = (short) randomRange(28 / (4 - scale),
								86 / (4 - scale));
					}
				}
			}
			break;
		case 2:
			// clusters of up to five overlapping blobs
			int count;
			// Builds clusters of 1 to 5 blobs, each blob offset from the previous one by up to
			// that blob's radius; a cluster never needs more triples than are left.
			for (int i = 0; i < blobs.length / 3 - 1; i += count) {
				count = randomRange(1, Math.min(5, blobs.length / 3 - i));
				blobs[i * 3] = (short) (randomRange(0, columns * 230) - (Settings.centerX >> scale));
				blobs[i * 3 + 1] = (short) (randomRange(0, rows * 260) - (Settings.tileHeight >> scale));
				blobs[i * 3 + 2] = (short) randomRange(14, 86);
				for (int j = 1; j < count; j++) {
					blobs[(i + j) * 3] = (short) (blobs[(i + j - 1) * 3] + randomRange(
							-blobs[(i + j - 1) * 3 + 2],
							blobs[(i + j - 1) * 3 + 2]));
					blobs[(i + j) * 3 + 1] = (short) (blobs[(i + j - 1) * 3 + 1] + randomRange(
							-blobs[(i + j - 1) * 3 + 2],
							blobs[(i + j - 1) * 3 + 2]));
					blobs[(i + j) * 3 + 2] = (short) randomRange(14, 86);
				}
			}
			break;
		default:
			break;
		}
		return blobs;
	}

	/**
	 * Draws the theme background in screen space, then the portal rings in world space. The blob
	 * layers scroll by camera >> 6 (a quarter of the camera's pixel position) and camera >> 5 (a
	 * half).
	 */
	private void paintBackground(Graphics g, CameraFollower o) {
		switch (levelTheme / 3) {
		case 1:
			Settings.fillGradientRect(g, 0, 0, Settings.screenWidth,
					Settings.screenHeight, themeColors[0], themeColors[1],
					Settings.screenHeight / 8, Settings.screenHeight / 8, true);
			g.translate(-(o.getX() >> 6), -(o.getY() >> 6));
			paintBlobs(g, nearBlobs, themeColors[4], themeColors[5]);
			g.translate(o.getX() >> 6, o.getY() >> 6);
			g.translate(-(o.getX() >> 5), -(o.getY() >> 5));
			paintBlobs(g, farBlobs, themeColors[2], themeColors[3]);
			g.translate(o.getX() >> 5, o.getY() >> 5);
			break;
		case 2:
			g.setColor(themeColors[0]);
			g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
			g.translate(-(o.getX() >> 5), -(o.getY() >> 5));
			g.setColor(themeColors[1]);
			for (int k = 0; k < farBlobs.length / 3; k++) {
				short radius = farBlobs[k * 3 + 2];
				g.fillArc(farBlobs[k * 3] - radius, farBlobs[k * 3 + 1] - radius,
						radius * 2, radius * 2, 0, 360);
			}
			// Each far blob is drawn three times, at full, three-quarter and half radius, in
			// successive colours.
			g.setColor(themeColors[2]);
			for (int k = 0; k < farBlobs.length / 3; k++) {
				int radius = 3 * farBlobs[k * 3 + 2] / 4;
				g.fillArc(farBlobs[k * 3] - radius, farBlobs[k * 3 + 1] - radius,
						radius * 2, radius * 2, 0, 360);
			}
			g.setColor(themeColors[3]);
			for (int k = 0; k < farBlobs.length / 3; k++) {
				int radius = farBlobs[k * 3 + 2] / 2;
				g.fillArc(farBlobs[k * 3] - radius, farBlobs[k * 3 + 1] - radius,
						radius * 2, radius * 2, 0, 360);
			}
			g.translate(o.getX() >> 5, o.getY() >> 5);
			break;
		default:
			break;
		}
		// Rings are skipped on the new-object screen, which draws its own.
		if (portalCenters != null && state != STATE_REMEMBER) {
			g.translate(-(o.getX() >> 4), -(o.getY() >> 4));
			g.setColor(themeColor);
			for (int k = 0; k < portalCenters.length / 2; k++) {
				g.drawArc(portalCenters[k * 2] - 138,
						portalCenters[k * 2 + 1] - 138, 276, 276, 0, 360);
			}
			g.translate(o.getX() >> 4, o.getY() >> 4);
		}
	}

	/**
	 * Draws each blob as a disc in fill, with a second disc 2 pixels smaller on each side drawn in
	 * shadow on top.
	 */
	private static void paintBlobs(Graphics g, short[] blobs, int shadow,
			int fill) {
		for (int k = 0; k < blobs.length / 3; k++) {
			short x = blobs[k * 3];
			short y = blobs[k * 3 + 1];
			short radius = blobs[k * 3 + 2];
			g.setColor(fill);
			g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
			g.setColor(shadow);
			g.fillArc(x - radius + 2, y - radius + 2, radius * 2 - 4,
					radius * 2 - 4, 0, 360);
		}
	}

	private void paintHud(Graphics g) {
		topBar.paint(g);
		timePanel.paint(g);
		scorePanel.paint(g);
		headerBar.paint(g);
		if (eventType >= 0) {
			if (eventType >= 0 && !eventBlink) {
				eventSprite.paint(g);
			}
		}
		// timeLeft / 12 gives seconds, split into hours, minutes and seconds. Hours appear only
		// when above 0, and more than 99 hours shows 99:99:99; for example, 900 frames give 75
		// seconds, shown as 1:15.
		int time = timeLeft / 12;
		StringBuffer buffer = new StringBuffer("");
		int minutes = time / 60;
		time = time % 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		if (hours > 99) {
			time = 99;
			minutes = 99;
			hours = 99;
		}
		if (hours > 0) {
			if (hours < 10) {
				buffer.append(0);
			}
			buffer.append(new StringBuffer().append(hours).append(":").toString());
			if (minutes < 10) {
				buffer.append(0);
			}
		}
		buffer.append(new StringBuffer().append(minutes).append(":").toString());
		if (time < 10) {
			buffer.append(0);
		}
		buffer.append(time);
		Settings.drawText(g, buffer.toString(), Settings.centerX,
				((Layer) timePanel).getY() + ((Layer) timePanel).getHeight() - 5,
				65, 2);
		Settings.drawText(g, String.valueOf(player.shotsLeft),
				((Layer) timePanel).getX() + 25, ((Layer) timePanel).getY()
						+ ((Layer) timePanel).getHeight() - 5, 68, 2);
		Settings.drawText(g, String.valueOf(player.totalScore),
				((Layer) scorePanel).getX() + ((Layer) scorePanel).getWidth()
						- 25, ((Layer) scorePanel).getY()
						+ ((Layer) scorePanel).getHeight() - 5, 72, 2);
	}

	/**
	 * Scales an aim offset by power, multiplying before dividing to keep precision; for example,
	 * an 86-pixel offset at full power gives 86 * 7 * 100 / 210 = 286.
	 */
	private int aimDelta(int from, int to) {
		return (to - from) * 7 * power / 210;
	}

	/**
	 * Ends any running effect and starts event kind, or none when kind < 0. Every call resets
	 * Ball.ballFrozen, Ball.bounceEnabled, both mute flags and the blink state. Kinds 2, 4 and 5
	 * last 200 frames, and other kinds never time out in update().
	 */
	public static void startEvent(int kind) {
		Ball.ballFrozen = false;
		sfxMuted = false;
		musicMuted = false;
		Ball.bounceEnabled = false;
		eventTimer = 0;
		eventFrame = 0;
		blinkPeriod = 8;
		eventBlink = false;
		eventSprite = null;
		eventType = kind;
		if (kind < 0) {
			return;
		}
		// The event sprite is the first sprite id listed for that kind in objectGroups.
		eventSprite = Settings.loadSprite(objectGroups[kind][0]);
		switch (kind) {
		case 2:
		case 4:
		case 5:
			eventDuration = 200;
			return;
		default:
			eventDuration = 0;
			return;
		}
	}

	/**
	 * The comparisons are strict, so rectangles that only share an edge do not overlap: (0, 0, 10,
	 * 10) against (10, 0, 20, 10) tests 10 < 10, which is false.
	 */
	public static boolean rectsOverlap(int left1, int top1, int right1,
			int bottom1, int left2, int top2, int right2, int bottom2) {
		if (left2 < right1 && top2 < bottom1 && right2 > left1 && bottom2 > top1) {
			return true;
		}
		return false;
	}

	/**
	 * Reads one level from the levels.raw resource: an int entry count, then for each entry a UTF
	 * name and a long body length, skipping bodies until the name matches. Any exception is
	 * printed and swallowed, leaving whatever fields were read so far.
	 */
	private void loadLevel(String level) {
		try {
			InputStream is = level.getClass().getResourceAsStream("/levels.raw");
			DataInputStream dis = new DataInputStream(is);
			for (int i = dis.readInt(); i > 0; i--) {
				String lev = dis.readUTF();
				long skip = dis.readLong();
				if (level.compareTo(lev) == 0) {
					break;
				}
				dis.skip(skip);
			}
			// The body header holds width and height in cells, the theme, the multiplier, the
			// ball's start x and y, and a list of object types whose sprites must be loaded.
			levelWidth = dis.readByte();
			levelHeight = dis.readByte();
			levelTheme = dis.readByte();
			boolean[] imageFlags = new boolean[Settings.levelFlags.length];
			// Default ring colour, which some palettes replace.
			themeColor = 12357632;
			switch (levelTheme / 3) {
			case 1:
				// Grids are half the level size rounded up, plus one, and at least 2 in each
				// direction; for example, a 3 by 1 level gives 3 by 2 cells.
				farBlobs = generateBlobs(Math.max(2, (levelWidth + 1) / 2 + 1),
						Math.max(2, (levelHeight + 1) / 2 + 1), 1);
				nearBlobs = generateBlobs(Math.max(2, (levelWidth + 1) / 2 + 1),
						Math.max(2, (levelHeight + 1) / 2 + 1), 2);
				switch (levelTheme % 3) {
				case 0:
					themeColors = skyPaletteA;
					themeColor = 5801984;
					break;
				case 1:
					themeColors = skyPaletteB;
					break;
				case 2:
					themeColors = skyPaletteC;
					themeColor = 13172920;
					break;
				default:
					break;
				}
				break;
			case 2:
				farBlobs = generateBlobs(Math.max(2, (levelWidth + 1) / 2 + 1),
						Math.max(2, (levelHeight + 1) / 2 + 1), 1);
				switch (levelTheme % 3) {
				case 0:
					themeColors = hillPaletteA;
					themeColor = 13172920;
					break;
				case 1:
					themeColors = hillPaletteB;
					break;
				case 2:
					themeColors = hillPaletteC;
					themeColor = 5801984;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			levelMultiplier = dis.readByte();
			short rabbitX = dis.readShort();
			short rabbitY = dis.readShort();
			byte groupCount = dis.readByte();
			// Group 17's sprites are always marked; listed types add theirs, with type 0 and
			// out-of-range types ignored.
			for (int i = 0; i < objectGroups[17].length; i++) {
				Settings.setFlag(imageFlags, objectGroups[17][i]);
			}
			for (int i = groupCount; i > 0; i--) {
				byte type = dis.readByte();
				if (type < objectGroups.length && type > 0) {
					for (int j = 0; j < objectGroups[type].length; j++) {
						Settings.setFlag(imageFlags, objectGroups[type][j]);
					}
				}
			}
			// general sprites
			Settings.setFlag(imageFlags, 37);
			Settings.setFlag(imageFlags, 39);
			Settings.setFlag(imageFlags, 38);
			Settings.setFlag(imageFlags, 16);
			Settings.setFlag(imageFlags, 48);
			Settings.setFlag(imageFlags, 43);
			Settings.setFlag(imageFlags, 26);
			Settings.setFlag(imageFlags, 5);
			// The ids marked just above include the border and HUD sprites that startLevel loads;
			// all marked ids are loaded in this single call.
			Settings.loadLevelFlags(7, imageFlags);
			player = new Ball(rabbitX, rabbitY);
			player.init();
			// The object count is a signed byte, so a level holds at most 127 objects.
			int objCount = dis.readByte();
			actors = new Actor[objCount];
			int count = 0;
			// Index and partner-index pairs for kind-6 objects, linked both ways once every object
			// exists.
			byte[] pairs = new byte[objCount * 2];
			int pairCount = 0;
			Actor[] lis = new Actor[objCount];
			int checkpointCount = 0;
			// Loading the objects adds 40 points to Settings.loadPercent, tracked at ×10000 to
			// limit rounding; for example, 8 objects give a chunk of 50000, or 5 points each.
			int progress = Settings.loadPercent * 10000;
			int chunk = 400000 / objCount;
			int portalCount = 0;
			// Room for five portal centres.
			int[] portals = new int[10];
			while (objCount > 0) {
				// Each object starts with a type byte and x, y shorts, followed by fields that
				// depend on the type.
				byte objType = dis.readByte();
				short posX = dis.readShort();
				short posY = dis.readShort();
				switch (objType) {
				case 10:
				case 12:
					// Kinds 10 and 12 record their centre for the rings, then share the
					// one-parameter layout of kinds 6 and 11.
					portals[portalCount << 1] = posX;
					portals[(portalCount << 1) + 1] = posY;
					portalCount++;
					// fall through
				case 6:
				case 11: {
					// The parameter is the partner index for kind 6 (negative for none), the play
					// order for kind 11, and a group number otherwise.
					byte paramX = dis.readByte();
					actors[count] = new Bumper(posX, posY, objType);
					actors[count].init();
					if (objType == 6 && paramX >= 0) {
						pairs[pairCount * 2] = (byte) count;
						pairs[pairCount * 2 + 1] = (byte) paramX;
						pairCount++;
					} else if (objType == 11) {
						actors[count].group = paramX;
						lis[checkpointCount] = actors[count];
						checkpointCount++;
					} else {
						actors[count].group = paramX;
					}
					break;
				}
				case 13:
				case 18:
				case 19: {
					// Moving objects carry velocity bytes, a variant (used by kind 13) and a count
					// of extra path points followed by those points; the start position is path
					// point 0.
					byte velX = dis.readByte();
					byte velY = dis.readByte();
					byte paramX = dis.readByte();
					byte paramY = dis.readByte();
					short[] path = new short[2 * (paramY + 1)];
					path[0] = (short) posX;
					path[1] = (short) posY;
					for (int k = 1; k <= paramY; k++) {
						path[k * 2] = dis.readShort();
						path[k * 2 + 1] = dis.readShort();
					}
					actors[count] = new Trigger(posX, posY, velX, velY, objType);
					actors[count].path = path;
					if (objType == 13) {
						((Trigger) actors[count]).variant = paramX;
					}
					actors[count].init();
					break;
				}
				case 14: {
					// Kind 14 carries an explicit width and height.
					short posWidth = dis.readShort();
					short posHeight = dis.readShort();
					actors[count] = new Bumper(posX, posY, posWidth, posHeight);
					actors[count].init();
					break;
				}
				default:
					actors[count] = new Bumper(posX, posY, objType);
					actors[count].init();
					// Kinds 20 to 28 carry one more byte, and a positive value makes them solid.
					if (objType >= 20 && objType <= 28) {
						byte paramX = dis.readByte();
						((Bumper) actors[count]).solid = paramX > 0;
					}
					break;
				}
				Settings.loadPercent = (progress += chunk) / 10000;
				objCount--;
				count++;
			}
			if (portalCount > 0) {
				portalCenters = new int[portalCount << 1];
				for (int k = 0; k < portalCount; k++) {
					portalCenters[k * 2] = portals[k * 2];
					portalCenters[k * 2 + 1] = portals[k * 2 + 1];
				}
			}
			for (int k = 0; k < pairCount; k++) {
				actors[pairs[k * 2]].partner = actors[pairs[k * 2 + 1]];
				actors[pairs[k * 2 + 1]].partner = actors[pairs[k * 2]];
			}
			// Each checkpoint is stored at the index given by its group value, so groups must run
			// from 0 to n-1 with no gaps or repeats.
			checkpoints = new Actor[checkpointCount];
			for (int k = 0; k < checkpointCount; k++) {
				checkpoints[lis[k].group] = lis[k];
			}
			// Keeps n - n/2 checkpoints in their original order and removes n/2 at random, so 5
			// checkpoints keep 3; the kept ones are renumbered from 0 and only the first starts
			// active.
			if (levelGroup == 3) {
				// keep a random half of the checkpoints
				Actor[] all = new Actor[checkpointCount];
				System.arraycopy(checkpoints, 0, all, 0, checkpointCount);
				for (int k = 0; k < checkpointCount / 2; k++) {
					int targets = checkpointCount - k;
					int idx = randomRange(0, targets - 1);
					all[idx].active = false;
					// Closes the gap so the next draw chooses only among those that remain.
					System.arraycopy(all, idx + 1, all, idx, targets - idx - 1);
				}
				checkpoints = null;
				checkpoints = new Actor[checkpointCount - checkpointCount / 2];
				for (int k = 0; k < checkpoints.length; k++) {
					checkpoints[k] = all[k];
					checkpoints[k].active = false;
					checkpoints[k].group = k;
				}
				checkpoints[0].active = true;
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Valid for inputs from -360 up: -4 gives 356 and 364 gives 4, while anything below -360 stays
	 * negative.
	 */
	private static int normalizeAngle(int i) {
		return (i + 360) % 360;
	}

	/**
	 * Both ends are inclusive, so randomRange(14, 86) returns 14..86; max must not be less than
	 * min.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(random.nextInt() % (max - min + 1)) + min;
	}

	/**
	 * Folds any angle into 0..360 and reads the quarter-wave table by quadrant: 150 reads
	 * sinTable[30] = 32768 (one half), and 210 reads -sinTable[30].
	 */
	private static int lookupSin(int deg) {
		if (deg < 0) {
			deg += (Math.abs(deg / 360) + 1) * 360;
		} else if (deg > 360) {
			deg -= deg / 360 * 360;
		}
		if (deg < 91) {
			return sinTable[deg];
		}
		if (deg < 181) {
			return sinTable[180 - deg];
		}
		if (deg < 271) {
			return -sinTable[deg - 180];
		}
		if (deg < 361) {
			return -sinTable[360 - deg];
		}
		return 0;
	}

	/**
	 * Multiplies, then drops the 16 fraction bits: scaledSin(30, 86) = 32768 * 86 >> 16 = 43.
	 */
	public static int scaledSin(int deg, int factor) {
		return lookupSin(deg) * factor >> 16;
	}

	/**
	 * Reads cos(d) as sin(d + 90).
	 */
	public static int scaledCos(int deg, int factor) {
		return lookupSin(deg + 90) * factor >> 16;
	}

	// integer square root, found two decimal digits at a time
	public static int isqrt(int arg) {
		// Finds the largest power of 100 not above arg, then builds the root one digit per pair of
		// decimal digits, taking the largest digit whose square still fits. For example, 1000
		// gives 3 at step 100 (9 <= 10), then 31 at step 1 (961 <= 1000, 1024 > 1000); zero and
		// negative inputs give 0.
		int step = 0;
		int next = 1;
		for (int num = arg; num > 0; num = arg / next) {
			step = next;
			next *= 100;
		}
		int result = 0;
		for (; step > 0; step /= 100) {
			int temp = arg / step;
			int base = result * 10;
			for (int i = base; i < base + 10 && i * i <= temp; i++) {
				result = i;
			}
		}
		return result;
	}

	public final int getState() {
		return state;
	}
}
