/*
 * Ball is the player body, drawn as a filled ellipse with feet, lower and upper body sprites
 * layered on it. Five orbiting and five satellite sprites trail behind its motion, a rotating
 * three-point ring and cursor show targeting, and separate effects cover impact, absorb, warp and
 * power-up. Positions are fixed point, so every draw shifts x and y right by 4 to get pixels.
 * reset builds the sprites and clears the flags, and update maps Body's animState onto a row of
 * the animation tables. onIdle advances every timer and places every sprite, move and paint apply
 * a pending nextState, and onCollide reacts to each kind of body by its type. The static powered,
 * armed and cursorFrame flags are shared by every Ball and are cleared in reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Ball extends Body {
    /**
     * Pixel x and y added to the feet position in onIdle; the y value applies after the sprite is
     * lifted by its own height, so its bottom edge sits 5 px above the ball's center.
     */
    private static byte[] feetOffset = new byte[]{-3, -5};
    /**
     * Pairs of (dx, dy) pixel offsets read at index 2 * state, so these 28 values cover states 0
     * to 13, one pair per row of the animation tables.
     */
    private static byte[] upperOffsets = new byte[]{-1, -3, -1, -3, 0, -3, 0, -3, 0, -3, 1, -3, -1, -3, -1, -3, 0, -3, 0, -3, 0, -3, 0, -3, 0, -3, 0, -3};
    /**
     * Same layout as upperOffsets, used to place the lower body sprite for each state.
     */
    private static byte[] lowerOffsets = new byte[]{0, 8, 0, 6, 0, 6, -1, 6, 0, 6, -1, 6, 1, 6, 0, 8, -1, 6, 0, 6, -1, 6, 0, 8, 0, 8, -1, 6};
    private Sprite feetSprite;
    private Sprite lowerSprite;
    private Sprite upperSprite;
    private Sprite[] lowerSprites;
    private Sprite[] upperSprites;
    /**
     * Row of feetAnims that paint shows; onIdle sets it from 0 to 4 using animState and
     * speedLevel.
     */
    private int feetRow;
    private Sprite warpCenter;
    private Sprite warpUpper;
    private Sprite warpLower;
    private Sprite impactSprite;
    private Sprite absorbSprite;
    private Sprite spareSprite;
    private Sprite glowSprite;
    /**
     * Shared glow frame for every orbit sprite; paint passes glow only while it is below the glow
     * sequence length, so the glow plays once after each power-up resets it to 0.
     */
    private int glowFrame;
    private int absorbTimer;
    private int impactFrame;
    private int spareCounter;
    private int warpFrameCenter;
    private int warpFrameUpper;
    private int warpFrameLower;
    /**
     * Set by a type 13 collision while unpowered; onIdle clears it when the absorb sequence
     * reaches its last frame, and then sets finished and stops the ball.
     */
    public boolean absorbing;
    private boolean impactShown;
    private boolean resting;
    public boolean warping;
    public boolean shaking;
    private int shakeTimer;
    /**
     * Set when the ball touches an active type 7 body, and needed before leaving a type 11 zone
     * can restore the ball and shake it.
     */
    public static boolean armed;
    /**
     * Gait level from 0 to 2, derived from horizontal speed in onIdle.
     */
    private int speedLevel;
    // Rows of (sprite index, frame, duration) triples per state
    private short[][] lowerAnims = new short[][]{new short[]{0, 0, 20, 0, 4, 8, 0, 5, 8}, new short[]{0, 4, 8, 0, 5, 8}, new short[]{0, 6, 8, 0, 7, 8, 0, 8, 8, 0, 7, 8}, new short[]{1, 0, 4, 1, 1, 4}, new short[]{0, 6, 999}, new short[]{2, 0, 4, 2, 1, 20, 2, 2, 20}, new short[]{3, 0, 4, 3, 1, 20, 3, 2, 20}, new short[]{0, 1, 4, 0, 0, 20}, new short[]{2, 1, 4, 2, 2, 4}, new short[]{3, 1, 4, 3, 2, 4}, new short[]{1, 0, 4, 1, 1, 4}, new short[]{0, 0, 4, 0, 1, 4, 0, 2, 4, 0, 3, 8, 0, 2, 8}, new short[]{2, 1, 4, 2, 2, 4, 2, 1, 4, 2, 2, 4}, new short[]{3, 1, 4, 3, 2, 4, 3, 1, 4, 3, 2, 4}};
    /**
     * Same triple layout as lowerAnims, but the first value indexes upperSprites (five entries)
     * rather than lowerSprites (four). A step with duration d stays for d + 2 onIdle calls,
     * because the timer must exceed d: with d = 2 that is four calls, and 999 pins the frame.
     */
    private short[][] upperAnims = new short[][]{new short[]{0, 0, 50, 0, 1, 2, 0, 2, 2}, new short[]{0, 10, 2, 0, 11, 2, 0, 12, 2, 0, 13, 2, 0, 14, 2, 0, 15, 2, 0, 16, 2, 0, 15, 2}, new short[]{0, 4, 2, 0, 5, 2, 0, 6, 2, 0, 5, 2}, new short[]{0, 0, 2, 2, 0, 2, 2, 1, 2, 2, 0, 2}, new short[]{0, 7, 2, 0, 8, 2, 0, 9, 6}, new short[]{3, 0, 2, 3, 1, 10, 3, 2, 10}, new short[]{4, 0, 2, 4, 1, 10, 4, 2, 10}, new short[]{0, 0, 10, 0, 7, 10, 0, 7, 10}, new short[]{3, 0, 4, 3, 3, 4}, new short[]{4, 0, 4, 4, 3, 4}, new short[]{1, 0, 2, 1, 1, 2, 1, 2, 2, 1, 3, 2}, new short[]{0, 0, 50, 0, 1, 2, 0, 2, 2}, new short[]{3, 4, 999}, new short[]{4, 4, 999}};
    // Rows of (frame, duration) pairs for the feet animation
    private short[][] feetAnims = new short[][]{new short[]{3, 2, 4, 2, 3, 2, 2, 2}, new short[]{4, 2, 5, 2, 4, 2, 3, 2}, new short[]{5, 2, 6, 2, 5, 2, 4, 2}, new short[]{3, 2, 4, 2, 3, 2, 2, 2}, new short[]{2, 2, 3, 2, 2, 2, 1, 2}, new short[]{1, 2, 2, 2, 1, 2, 0, 2}};
    /**
     * Row index into both animation tables and both offset tables, kept between 0 and 13.
     */
    private int state;
    /**
     * Copied at the end of onIdle; when state differs from it, the next onIdle resets both steps
     * so they stay within the length of the new row.
     */
    private int lastState;
    /**
     * Pending state, with -1 meaning none; move and paint apply it and then clear it, so callers
     * request a change rather than setting state directly.
     */
    public int nextState;
    public int extraValue;
    public int extraCount;
    private Sprite shieldSprite;
    private Sprite auraSprite;
    private int shieldFrame;
    /**
     * Counts down once per onIdle while powered; a power-up sets it to 200.
     */
    private int powerTimer;
    private int auraFrame;
    private int auraTimer;
    /**
     * When true, the normal body is drawn and the powered overlay is hidden; it toggles on every
     * third tick once powerTimer drops below 40.
     */
    private boolean blinkVisible;
    public static boolean powered;
    private int feetTimer;
    private int feetStep;
    private int upperTimer;
    private int upperStep;
    private int lowerTimer;
    private int lowerStep;
    /**
     * Counts updates up to 200; at that point idle row 1 is chosen, and state 1 falls back to 0
     * once something lowers this below 200.
     */
    public int idleTime;
    /**
     * Counts updates spent in recover rows 10, 12 and 13; at 30 the ball returns to state 0.
     */
    private int recoverTimer;
    /**
     * Half the pixel distance to the absorbing body (shift by 5 rather than 4), so the absorb
     * sprite sits halfway between the two centers.
     */
    private int absorbOffsetX;
    private int absorbOffsetY;
    /**
     * Fixed-point position of the warp body, which move steers toward while warping.
     */
    private int warpTargetX;
    private int warpTargetY;
    /**
     * Set to 2 while overlapping a type 11 zone and to 1 when touching it without overlap.
     */
    public byte zoneState;
    /**
     * Fixed-point position of the warp body's next link, where the ball jumps mid-warp.
     */
    private int warpDestX;
    private int warpDestY;
    private int spinAngle;
    /**
     * Five groups of four ints: base offset dx and dy, then the current pixel position x and y,
     * which eases toward its target each onIdle.
     */
    private int[] orbitPoints;
    private int[] satellitePoints;
    private int orbitAngle;
    private Sprite[] orbitSprites;
    private Sprite[] orbitNormal;
    private Sprite[] orbitPowered;
    private Sprite[] satelliteSprites;
    /**
     * Pixel size of the body ellipse before wobble: 9 * (432 >> 4) / 8 = 9 * 27 / 8 = 30.
     */
    private int ringWidth;
    private int ringHeight;
    /**
     * Wobble amplitude and phase squeeze the drawn ellipse; the phase advances 45 degrees per
     * onIdle, and each full turn of 8 calls lowers the amplitude by 2 until it reaches 0.
     */
    public int wobblePhaseX;
    public int wobblePhaseY;
    public int wobbleX;
    public int wobbleY;
    private Sprite[] ringSprites;
    private int ringAngle;
    private Sprite[] ringNormal;
    private Sprite[] ringPowered;
    /**
     * Index into cursorFrames; paintTargeting resets it to 0 on a ring hit and onIdle counts it up
     * to 10, where the cursor stops being drawn.
     */
    public static int cursorFrame;
    private Sprite cursorSprite;
    public boolean finished;
    /**
     * Plays the five-frame cursor sequence twice over the ten steps that cursorFrame counts
     * through.
     */
    private byte[] cursorFrames = new byte[]{0, 1, 2, 3, 4, 0, 1, 2, 3, 4};

    static {
        byte[] frames = {0, 1, 2, 3, 4, 3, 2, 1};
    }

    /**
     * Size is 432 fixed-point units, 27 px, and radius starts at half of that; reset later
     * replaces radius with the full width.
     */
    public Ball(int startX, int startY) {
        super(startX, startY, 17);
        this.spin = 10;
        this.height = 432;
        this.width = 432;
        this.radius = this.width / 2;
    }

    /**
     * Creates fresh sprite objects and clears all state. lowerSprite and upperSprite are not set
     * here: onIdle chooses them, so paint needs at least one onIdle pass after construction.
     */
    public final void reset() {
        super.reset();
        this.finished = false;
        this.orbitAngle = 0;
        this.wobblePhaseX = 0;
        this.wobblePhaseY = 0;
        this.wobbleX = 0;
        this.wobbleY = 0;
        // Half the width (216, giving 13 px), whatever an earlier reset left in this.radius.
        int radius = this.width / 2 >> 4;
        this.glowSprite = ScreenManager.makeSprite(16);
        // Orbit offsets are (0, 28), (-10, 20), (15, 25), (3, 35) and (-5, 25) px, all below the
        // center, and each current position starts at the ball plus its offset.
        int[] points = new int[20];
        points[0] = 0;
        points[1] = 28;
        points[2] = this.x >> 4;
        points[3] = (this.y >> 4) + 28;
        points[4] = -10;
        points[5] = 20;
        points[6] = (this.x >> 4) - 10;
        points[7] = (this.y >> 4) + 20;
        points[8] = 15;
        points[9] = 25;
        points[10] = (this.x >> 4) + 15;
        points[11] = (this.y >> 4) + 25;
        points[12] = 3;
        points[13] = 35;
        points[14] = (this.x >> 4) + 3;
        points[15] = (this.y >> 4) + 35;
        points[16] = -5;
        points[17] = 25;
        points[18] = (this.x >> 4) - 5;
        points[19] = (this.y >> 4) + 25;
        this.orbitPoints = points;
        // With radius 13 the satellite offsets are (0, 13), (-6, 12), (6, 12), (8, 11) and (-8,
        // 11); Java division truncates, so -13 / 2 is -6 and 17 / 2 is 8.
        points = new int[20];
        points[0] = 0;
        points[1] = radius;
        points[2] = this.x >> 4;
        points[3] = (this.y >> 4) + radius;
        points[4] = -radius / 2;
        points[5] = radius - 1;
        points[6] = (this.x >> 4) - radius / 2;
        points[7] = (this.y >> 4) + radius - 1;
        points[8] = radius / 2;
        points[9] = radius - 1;
        points[10] = (this.x >> 4) + radius / 2;
        points[11] = (this.y >> 4) + radius - 1;
        points[12] = (radius + 4) / 2;
        points[13] = radius - 2;
        points[14] = (this.x >> 4) + (radius + 4) / 2;
        points[15] = (this.y >> 4) + radius - 2;
        points[16] = -(radius + 4) / 2;
        points[17] = radius - 2;
        points[18] = (this.x >> 4) - (radius + 4) / 2;
        points[19] = (this.y >> 4) + radius - 2;
        this.satellitePoints = points;
        // Normal and powered arrays line up entry by entry, so swapping the array changes the look
        // but keeps the layout. onIdle indexes five orbit and five satellite sprites, one per
        // point group.
        this.orbitNormal = new Sprite[]{ScreenManager.makeSprite(73), ScreenManager.makeSprite(71), ScreenManager.makeSprite(73), ScreenManager.makeSprite(69), ScreenManager.makeSprite(71)};
        this.orbitPowered = new Sprite[]{ScreenManager.makeSprite(74), ScreenManager.makeSprite(72), ScreenManager.makeSprite(74), ScreenManager.makeSprite(70), ScreenManager.makeSprite(72)};
        this.satelliteSprites = new Sprite[]{ScreenManager.makeSprite(71), ScreenManager.makeSprite(73), ScreenManager.makeSprite(69), ScreenManager.makeSprite(75), ScreenManager.makeSprite(75)};
        // Three ring sprites, each drawn at three points around the ball in paintTargeting.
        this.ringNormal = new Sprite[]{ScreenManager.makeSprite(69), ScreenManager.makeSprite(71), ScreenManager.makeSprite(73)};
        this.ringPowered = new Sprite[]{ScreenManager.makeSprite(70), ScreenManager.makeSprite(72), ScreenManager.makeSprite(74)};
        this.ringSprites = this.ringNormal;
        this.ringAngle = 0;
        this.orbitSprites = this.orbitNormal;
        this.spinAngle = 0;
        this.feetRow = 0;
        this.cursorSprite = ScreenManager.makeSprite(30);
        cursorFrame = 0;
        this.feetSprite = ScreenManager.makeSprite(22);
        // Animation triples index these arrays, so their values must stay below 4 for the lower
        // sprites and 5 for the upper sprites.
        this.lowerSprites = new Sprite[]{ScreenManager.makeSprite(49), ScreenManager.makeSprite(68), ScreenManager.makeSprite(65), ScreenManager.makeSprite(64)};
        this.upperSprites = new Sprite[]{ScreenManager.makeSprite(18), ScreenManager.makeSprite(37), ScreenManager.makeSprite(52), ScreenManager.makeSprite(26), ScreenManager.makeSprite(27)};
        this.auraSprite = ScreenManager.makeSprite(31);
        this.impactSprite = ScreenManager.makeSprite(17);
        this.absorbSprite = ScreenManager.makeSprite(2);
        this.spareSprite = ScreenManager.makeSprite(12);
        this.warpCenter = ScreenManager.makeSprite(21);
        this.warpUpper = ScreenManager.makeSprite(21);
        this.warpLower = ScreenManager.makeSprite(21);
        this.shieldSprite = ScreenManager.makeSprite(10);
        this.impactShown = false;
        this.absorbing = false;
        this.resting = false;
        this.warping = false;
        this.shaking = false;
        armed = false;
        this.warpTargetX = 0;
        this.warpTargetY = 0;
        this.warpDestX = 0;
        this.warpDestY = 0;
        this.powerTimer = 100;
        this.shieldFrame = 0;
        this.auraTimer = 100;
        this.auraFrame = 0;
        this.blinkVisible = false;
        powered = false;
        this.absorbTimer = 0;
        this.impactFrame = 0;
        this.spareCounter = 0;
        this.warpFrameCenter = 0;
        this.warpFrameUpper = 0;
        this.warpFrameLower = 0;
        this.feetStep = 0;
        this.feetTimer = 0;
        this.upperStep = 0;
        this.upperTimer = 0;
        this.lowerStep = 0;
        this.lowerTimer = 0;
        this.idleTime = 0;
        this.recoverTimer = 0;
        // Starting gait level; onIdle recomputes it from velX on every dirty pass.
        this.speedLevel = 1;
        this.state = 0;
        // From here on, radius is the full width in fixed point, not the half that the constructor
        // sets.
        this.radius = this.width;
        this.prevX = -1111;
        this.prevY = -1111;
        // Both ellipse axes come to 30 px for the 432-unit body.
        this.ringWidth = 9 * (this.width >> 4) / 8;
        this.ringHeight = 9 * (this.height >> 4) / 8;
    }

    /**
     * Draws each sprite in order, optionally centering the glow sprite behind it first; glowFrame
     * rises once per call rather than once per sprite, so all sprites share one glow frame.
     */
    private void paintSprites(Graphics graphics, Sprite[] sprites, boolean glow) {
        for (int i = 0; i < sprites.length; i++) {
            if (glow) {
                this.glowSprite.setFrame(this.glowFrame);
                this.glowSprite.setPosition(sprites[i].getX() + (sprites[i].getWidth() - this.glowSprite.getWidth()) / 2, sprites[i].getY() + (sprites[i].getHeight() - this.glowSprite.getHeight()) / 2);
                this.glowSprite.paint(graphics);
            }
            sprites[i].paint(graphics);
        }
        if (glow) {
            this.glowFrame++;
        }
    }

    /**
     * Three ring points lie 120 degrees apart at distance 66 from the ball center and rotate with
     * ringAngle. If the pointer comes within screenWidth / 25 of any of them on both axes,
     * cursorFrame is reset so the cursor animation replays; a 240 px wide screen gives a 9 px
     * range.
     */
    public final void paintTargeting(Graphics graphics) {
        int range = ScreenManager.screenWidth / 25;
        for (int i = 0; i < 3; i++) {
            // Uses the same angles as the leading sprite, index 0, in the drawing loop below.
            if (Math.abs(GameEngine.targetPointer[0] - (this.x >> 4) - GameEngine.scaledSin(this.ringAngle + i * 120, 66)) < range && Math.abs(GameEngine.targetPointer[1] - (this.y >> 4) - GameEngine.scaledCos(this.ringAngle + i * 120, 66)) < range) {
                cursorFrame = 0;
            }
        }
        for (int i = 0; i < this.ringSprites.length; i++) {
            for (int j = 0; j < 3; j++) {
                // Each later ring sprite lags by i << 3, that is 8 degrees per index, which draws
                // a tail behind each of the three points.
                this.ringSprites[i].setPosition((this.x >> 4) - this.ringSprites[i].getWidth() / 2 + GameEngine.scaledSin(this.ringAngle + j * 120 - (i << 3), 66), (this.y >> 4) - this.ringSprites[i].getHeight() / 2 + GameEngine.scaledCos(this.ringAngle + j * 120 - (i << 3), 66));
                this.ringSprites[i].paint(graphics);
            }
        }
        // Once onIdle has counted cursorFrame up to 10, the cursor is no longer drawn until the
        // next hit.
        if (cursorFrame < this.cursorFrames.length) {
            this.cursorSprite.setFrame(this.cursorFrames[cursorFrame]);
            this.cursorSprite.setPosition(GameEngine.targetPointer[0] - this.cursorSprite.getWidth() / 2, GameEngine.targetPointer[1] - this.cursorSprite.getHeight() / 2);
            this.cursorSprite.paint(graphics);
        }
    }

    /**
     * While powered, the body and the shield overlay alternate as blinkVisible toggles, and when
     * not powered only the body is drawn. The body is drawn in order as impact spark, orbit and
     * satellites, ellipse, feet, lower and upper sprites. Absorb and warp effects are drawn even
     * when dirty is false.
     */
    public final void paint(Graphics graphics) {
        if (this.dirty && (this.blinkVisible || !powered)) {
            if (this.impactShown) {
                this.impactSprite.paint(graphics);
            }
            paintSprites(graphics, this.orbitSprites, false);
            paintSprites(graphics, this.satelliteSprites, false);
            graphics.setColor(1741093);
            // The axis is narrowed by wobbleX and widened again by a cosine term of wobblePhaseX,
            // so the ellipse pulses while the wobble decays.
            int radiusX = (this.ringWidth - this.wobbleX + GameEngine.scaledCos(this.wobblePhaseX, this.wobbleX)) / 2;
            int radiusY = (this.ringHeight - this.wobbleY + GameEngine.scaledCos(this.wobblePhaseY, this.wobbleY)) / 2;
            graphics.fillArc((this.x >> 4) - radiusX, (this.y >> 4) - radiusY, radiusX * 2, radiusY * 2, 0, 360);
            graphics.setColor(11728400);
            // The second fill is inset by 2 px on every side, which leaves a 2 px outline in the
            // first color.
            graphics.fillArc((this.x >> 4) - radiusX + 2, (this.y >> 4) - radiusY + 2, radiusX * 2 - 4, radiusY * 2 - 4, 0, 360);
            // Even positions in a feetAnims row hold frames and odd positions hold durations.
            this.feetSprite.setFrame(this.feetAnims[this.feetRow][2 * this.feetStep]);
            this.feetSprite.paint(graphics);
            int shakeX = 0;
            int shakeY = 0;
            // The random offset applies only to the lower and upper sprites, and it is undone
            // afterwards so that later drawing is not shifted.
            if (this.shaking) {
                shakeX = GameEngine.randomRange(-2, 2);
                shakeY = GameEngine.randomRange(-2, 2);
                graphics.translate(shakeX, shakeY);
            }
            this.lowerSprite.setFrame(this.lowerAnims[this.state][3 * this.lowerStep + 1]);
            this.lowerSprite.paint(graphics);
            this.upperSprite.setFrame(this.upperAnims[this.state][3 * this.upperStep + 1]);
            this.upperSprite.paint(graphics);
            if (this.shaking) {
                graphics.translate(-shakeX, -shakeY);
            }
        }
        if (this.absorbing) {
            this.absorbSprite.paint(graphics);
        }
        if (this.warping) {
            // The three warp sprites start in sequence: the upper one after the center one passes
            // frame 2, and the lower one after the upper one does.
            if (this.warpFrameCenter < this.warpCenter.getFrameSequenceLength()) {
                this.warpCenter.paint(graphics);
            }
            if (this.warpFrameCenter > 2 && this.warpFrameUpper < this.warpUpper.getFrameSequenceLength()) {
                this.warpUpper.paint(graphics);
            }
            if (this.warpFrameUpper > 2 && this.warpFrameLower < this.warpLower.getFrameSequenceLength()) {
                this.warpLower.paint(graphics);
            }
        }
        if (this.dirty && powered && !this.blinkVisible) {
            this.shieldSprite.paint(graphics);
            this.auraSprite.paint(graphics);
            paintSprites(graphics, this.orbitSprites, this.glowFrame < this.glowSprite.getFrameSequenceLength());
        }
        // Applied after drawing, so the new row is first used on the next animation pass.
        if (this.nextState >= 0) {
            this.state = this.nextState;
        }
        this.nextState = -1;
    }

    /**
     * After Body's update, maps animState onto a row within the current family: rows 0, 1, 5, 6
     * and 7 for normal movement, rows 3, 8 and 9, and recover rows 10, 12 and 13. In the normal
     * family animState 0 gives 0, 1 or 2 gives 5, 3 or 6 gives 7, and 4 or 5 gives 6. It then
     * counts idle time and the shake duration.
     */
    public final void update() {
        super.update();
        if (this.dirty) {
            switch (this.state) {
                // Falls through, so state 1 is remapped as well. With idleTime at 200 and
                // animState 3 it becomes 7 and then 1 again below, while with animState 1 it
                // becomes 5 and stays there.
                case 1:
                    if (this.idleTime < 200) {
                        this.state = 0;
                    }
                    // falls through
                case 0:
                case 5:
                case 6:
                case 7:
                    switch (this.animState) {
                        case 0:
                            this.state = 0;
                            break;
                        case 1:
                        case 2:
                            this.state = 5;
                            break;
                        case 3:
                        case 6:
                            this.state = 7;
                            break;
                        case 4:
                        case 5:
                            this.state = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                case 8:
                case 9:
                    switch (this.animState) {
                        case 0:
                        case 3:
                        case 6:
                            this.state = 3;
                            break;
                        case 1:
                        case 2:
                            this.state = 8;
                            break;
                        case 4:
                        case 5:
                            this.state = 9;
                            break;
                        default:
                            break;
                    }
                    break;
                case 10:
                case 12:
                case 13:
                    // The ball leaves the recover rows after 30 updates. Setting feetTimer to 999
                    // exceeds every feet duration, so the feet step advances on the next onIdle.
                    if (this.recoverTimer >= 30) {
                        this.feetTimer = 999;
                        this.recoverTimer = 0;
                        this.feetRow = 0;
                        this.feetStep = 0;
                        this.nextState = 0;
                        break;
                    }
                    this.recoverTimer++;
                    switch (this.animState) {
                        case 0:
                        case 3:
                        case 6:
                            this.state = 10;
                            break;
                        case 1:
                        case 2:
                            this.state = 12;
                            break;
                        case 4:
                        case 5:
                            this.state = 13;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // idleTime stops at 200, and the idle row is used only for animState 0, 3 or 6.
            if (this.idleTime >= 200) {
                switch (this.animState) {
                    case 0:
                    case 3:
                    case 6:
                        this.state = 1;
                        break;
                    default:
                        break;
                }
            } else {
                this.idleTime++;
            }
            // A shake lasts 30 updates from when it starts.
            if (this.shaking) {
                if (this.shakeTimer >= 30) {
                    this.shakeTimer = 0;
                    this.shaking = false;
                    return;
                }
                this.shakeTimer++;
            }
        }
    }

    /**
     * Runs the per-tick animation: ring and cursor, power-up timers, feet, upper and lower steps,
     * sprite placement, wobble decay and the orbit trail. The impact, absorb and warp effects
     * after the dirty block run even while dirty is false, which is what lets a warp finish while
     * the ball is hidden.
     */
    public final void onIdle() {
        if (this.dirty) {
            // One full turn of the ring takes 36 calls.
            this.ringAngle = (this.ringAngle + 10) % 360;
            if (cursorFrame < 10) {
                cursorFrame++;
            }
            if (this.state != this.lastState) {
                this.upperStep = 0;
                this.upperTimer = 0;
                this.lowerStep = 0;
                this.lowerTimer = 0;
            }
            // A power-up of 200 lasts 200 calls; blinking covers its last 39 calls, and powered is
            // shared by all balls.
            if (powered) {
                this.powerTimer--;
                if (this.powerTimer <= 0) {
                    powered = false;
                }
                // blink while the power-up runs out
                if (this.powerTimer < 40 && this.powerTimer % 3 == 0) {
                    this.blinkVisible = !this.blinkVisible;
                }
                // The powered arrays are shown while not blinking, so the orbit and ring colors
                // flash along with the shield.
                if (!this.blinkVisible) {
                    this.orbitSprites = this.orbitPowered;
                    this.ringSprites = this.ringPowered;
                } else {
                    this.orbitSprites = this.orbitNormal;
                    this.ringSprites = this.ringNormal;
                }
                // The aura advances one frame every fifth call: the timer climbs from 0 to 4, then
                // resets.
                if (this.auraTimer > 3) {
                    this.auraTimer = 0;
                    this.auraFrame = (this.auraFrame + 1) % this.auraSprite.getFrameSequenceLength();
                } else {
                    this.auraTimer++;
                }
                // The shield advances every other call, according to whether powerTimer is even.
                if (this.powerTimer % 2 == 0) {
                    this.shieldFrame = (this.shieldFrame + 1) % this.shieldSprite.getFrameSequenceLength();
                }
                this.shieldSprite.setFrame(this.shieldFrame);
                this.shieldSprite.setPosition((this.x >> 4) - this.shieldSprite.getWidth() / 2, (this.y >> 4) - this.shieldSprite.getHeight() / 2);
                this.auraSprite.setFrame(this.auraFrame);
                this.auraSprite.setPosition((this.x >> 4) - this.auraSprite.getWidth() / 2, (this.y >> 4) - this.auraSprite.getHeight() / 2);
            } else {
                this.orbitSprites = this.orbitNormal;
                this.ringSprites = this.ringNormal;
            }
            // Only horizontal speed picks the gait: |velX| from 0 to 30 gives level 0, 31 to 61
            // level 1, and 62 or more level 2. The level indexes feet rows and animation steps, so
            // it must stay at most 2.
            this.speedLevel = Math.abs(this.velX) / 31;
            this.speedLevel = Math.min(this.speedLevel, 2);
            // The feet cycle through four (frame, duration) pairs. All feet durations are 2, so
            // each frame shows for four calls; animState 1 or 2 uses rows 0 to 2, animState 4 or 5
            // uses rows 2 to 4, and any other value uses row 0.
            switch (this.animState) {
                case 1:
                case 2:
                    if (this.feetTimer > this.feetAnims[this.speedLevel][2 * this.feetStep + 1]) {
                        this.feetStep = (this.feetStep + 1) % 4;
                        this.feetTimer = 0;
                    } else {
                        this.feetTimer++;
                    }
                    this.feetRow = this.speedLevel;
                    break;
                case 4:
                case 5:
                    if (this.feetTimer > this.feetAnims[2 + this.speedLevel][2 * this.feetStep + 1]) {
                        this.feetStep = (this.feetStep + 1) % 4;
                        this.feetTimer = 0;
                    } else {
                        this.feetTimer++;
                    }
                    this.feetRow = 2 + this.speedLevel;
                    break;
                default:
                    if (this.feetTimer > this.feetAnims[0][2 * this.feetStep + 1]) {
                        this.feetStep = (this.feetStep + 1) % 4;
                        this.feetTimer = 0;
                    } else {
                        this.feetTimer++;
                    }
                    this.feetRow = 0;
                    break;
            }
            this.feetSprite.setPosition((this.x >> 4) + feetOffset[0], (this.y >> 4) - this.feetSprite.getHeight() + feetOffset[1]);
            // States 5, 6 and 7 tie the upper step to the gait instead of cycling it: a step equal
            // to speedLevel drops by one and any other value jumps to speedLevel. Level 2
            // alternates 2, 1, 2, while level 0 stays at 0.
            if (this.upperTimer > this.upperAnims[this.state][3 * this.upperStep + 2]) {
                switch (this.state) {
                    case 5:
                    case 6:
                    case 7:
                        this.upperStep = this.upperStep == this.speedLevel ? Math.max(0, this.upperStep - 1) : this.speedLevel;
                        break;
                    default:
                        // Every other state cycles through all the triples in its row; row 1, for
                        // example, has 8 triples.
                        this.upperStep = (this.upperStep + 1) % (this.upperAnims[this.state].length / 3);
                        break;
                }
                this.upperTimer = 0;
            } else {
                this.upperTimer++;
            }
            // States 5 and 6 alternate the lower step between 0 and speedLevel, so level 2 gives
            // 0, 2, 0 and level 0 holds at step 0.
            if (this.lowerTimer > this.lowerAnims[this.state][3 * this.lowerStep + 2]) {
                switch (this.state) {
                    case 5:
                    case 6:
                        this.lowerStep = this.lowerStep > 0 ? 0 : this.speedLevel;
                        break;
                    default:
                        this.lowerStep = (this.lowerStep + 1) % (this.lowerAnims[this.state].length / 3);
                        break;
                }
                this.lowerTimer = 0;
            } else {
                this.lowerTimer++;
            }
            // The first value of the current triple picks the sprite and the second picks its
            // frame in paint.
            this.lowerSprite = this.lowerSprites[this.lowerAnims[this.state][3 * this.lowerStep]];
            this.upperSprite = this.upperSprites[this.upperAnims[this.state][3 * this.upperStep]];
            // Each sprite is centered on the ball and then shifted by the per-state pixel offset.
            this.upperSprite.setPosition((this.x >> 4) + upperOffsets[2 * this.state] - this.upperSprite.getWidth() / 2, (this.y >> 4) + upperOffsets[2 * this.state + 1] - this.upperSprite.getHeight() / 2);
            this.lowerSprite.setPosition((this.x >> 4) + lowerOffsets[2 * this.state] - this.lowerSprite.getWidth() / 2, (this.y >> 4) + lowerOffsets[2 * this.state + 1] - this.lowerSprite.getHeight() / 2);
            // The orbit turns 15 degrees per call, a full turn every 24 calls.
            this.orbitAngle = (this.orbitAngle + 15) % 360;
            // Example: a wobbleX of 6 becomes 4, 2 and then 0 over 24 calls, after which its phase
            // stops advancing.
            if (this.wobbleX != 0) {
                this.wobblePhaseX += 45;
                if (this.wobblePhaseX >= 360) {
                    this.wobblePhaseX %= 360;
                    this.wobbleX = Math.max(0, this.wobbleX - 2);
                }
            }
            if (this.wobbleY != 0) {
                this.wobblePhaseY += 45;
                if (this.wobblePhaseY >= 360) {
                    this.wobblePhaseY %= 360;
                    this.wobbleY = Math.max(0, this.wobbleY - 2);
                }
            }
            // Velocity magnitude, passed to reflectX and reflectY together with the reversed
            // velocity.
            int speed = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY);
            for (int i = 0; i < this.orbitPoints.length / 4; i++) {
                int targetX;
                int targetY;
                // trailing points are turned against the direction of motion
                if (this.velX == 0 && this.velY == 0) {
                    // At rest the offsets are used as given, with direction (1, 0) and length 1;
                    // while moving, dx and dy are swapped and the direction is the reversed
                    // velocity.
                    targetX = Body.reflectX((this.x >> 4) + this.orbitPoints[i * 4], (this.y >> 4) + this.orbitPoints[i * 4 + 1], this.x >> 4, this.y >> 4, 1, 0, 1);
                    targetY = Body.reflectY((this.x >> 4) + this.orbitPoints[i * 4], (this.y >> 4) + this.orbitPoints[i * 4 + 1], this.x >> 4, this.y >> 4, 1, 0, 1);
                } else {
                    targetX = Body.reflectX((this.x >> 4) + this.orbitPoints[i * 4 + 1], (this.y >> 4) + this.orbitPoints[i * 4], this.x >> 4, this.y >> 4, -this.velX, -this.velY, speed);
                    targetY = Body.reflectY((this.x >> 4) + this.orbitPoints[i * 4 + 1], (this.y >> 4) + this.orbitPoints[i * 4], this.x >> 4, this.y >> 4, -this.velX, -this.velY, speed);
                }
                // ease toward the target position
                this.orbitPoints[i * 4 + 2] -= this.orbitPoints[i * 4 + 2] - targetX >> 2;
                // Each call closes a quarter of the gap. Because >> rounds toward negative
                // infinity, a gap of 10 closes by 2 and a gap of -10 by 3, and gaps of 1 to 3 stay
                // while gaps of -1 to -3 close by 1.
                this.orbitPoints[i * 4 + 3] -= this.orbitPoints[i * 4 + 3] - targetY >> 2;
                // Each orbit sprite circles its point with radius 6, and the sprites are spread
                // 360 / 5 = 72 degrees apart in phase.
                int posX = this.orbitPoints[i * 4 + 2] + GameEngine.scaledSin(this.orbitAngle + i * (360 / this.orbitSprites.length), 6);
                int posY = this.orbitPoints[i * 4 + 3] + GameEngine.scaledSin(this.orbitAngle + i * (360 / this.orbitSprites.length), GameEngine.scaledCos(this.orbitAngle + i * (360 / this.orbitSprites.length), 6));
                this.orbitSprites[i].setPosition(posX - this.orbitSprites[i].getWidth() / 2, posY - this.orbitSprites[i].getHeight() / 2);
                // Satellites are placed directly each call without easing, so they follow the ball
                // more tightly than the orbit sprites.
                if (this.velX == 0 && this.velY == 0) {
                    this.satellitePoints[i * 4 + 2] = this.satellitePoints[i * 4] + (this.x >> 4);
                    this.satellitePoints[i * 4 + 3] = this.satellitePoints[i * 4 + 1] + (this.y >> 4);
                } else {
                    this.satellitePoints[i * 4 + 2] = Body.reflectX((this.x >> 4) + this.satellitePoints[i * 4 + 1], (this.y >> 4) + this.satellitePoints[i * 4], this.x >> 4, this.y >> 4, -this.velX, -this.velY, speed);
                    this.satellitePoints[i * 4 + 3] = Body.reflectY((this.x >> 4) + this.satellitePoints[i * 4 + 1], (this.y >> 4) + this.satellitePoints[i * 4], this.x >> 4, this.y >> 4, -this.velX, -this.velY, speed);
                }
                this.satelliteSprites[i].setPosition(this.satellitePoints[i * 4 + 2] - this.satelliteSprites[i].getWidth() / 2 + GameEngine.scaledSin(this.orbitAngle + i * (360 / this.satelliteSprites.length), 2), this.satellitePoints[i * 4 + 3] - this.satelliteSprites[i].getHeight() / 2 + GameEngine.scaledSin(this.orbitAngle + i * (360 / this.satelliteSprites.length), GameEngine.scaledCos(this.orbitAngle + i * (360 / this.satelliteSprites.length), 2)));
            }
            this.spinAngle = (this.spinAngle + 18) % 360;
        }
        // The spark shows one frame per call until its sequence ends.
        if (this.impactShown) {
            if (this.impactFrame >= this.impactSprite.getFrameSequenceLength()) {
                this.impactShown = false;
            } else {
                this.impactSprite.setFrame(this.impactFrame);
                this.impactFrame++;
            }
        }
        // After the first frame the absorb frame advances every fourth call, because the timer is
        // reset and then incremented in the same call. On the last frame the absorb ends, the
        // frame returns to 0 for the next absorb, and the ball stops with finished set.
        if (this.absorbing) {
            if (this.absorbTimer > 3) {
                if (this.absorbSprite.getFrame() >= this.absorbSprite.getFrameSequenceLength() - 1) {
                    this.absorbing = false;
                    this.absorbTimer = 0;
                    this.absorbSprite.setFrame(0);
                    this.highlighted = false;
                    this.finished = true;
                    this.velX = 0;
                    this.velY = 0;
                } else {
                    this.absorbTimer = 0;
                    this.absorbSprite.setFrame(this.absorbSprite.getFrame() + 1);
                }
            }
            // Placed again on every call so that the sprite follows the ball.
            this.absorbSprite.setPosition((this.x >> 4) - this.absorbSprite.getWidth() / 2 + this.absorbOffsetX, (this.y >> 4) - this.absorbSprite.getHeight() / 2 + this.absorbOffsetY);
            this.absorbTimer++;
        }
        // When the lower warp sprite finishes, dirty flips. The first flip hides the ball, moves
        // it to the destination, restarts the frames and snaps the camera, so the sequence replays
        // there; the second flip shows the ball again and ends the warp. While dirty is false,
        // move and update do nothing, so the ball is frozen between the two flips.
        if (this.warping) {
            if (this.warpFrameLower >= this.warpCenter.getFrameSequenceLength()) {
                this.dirty = !this.dirty;
                if (this.dirty) {
                    this.warping = false;
                } else {
                    this.x = this.warpDestX;
                    this.y = this.warpDestY;
                    this.warpFrameCenter = 0;
                    this.warpFrameUpper = 0;
                    this.warpFrameLower = 0;
                    GameEngine.gameCamera.snapTo(this.x, this.y);
                }
            } else {
                if (this.warpFrameCenter < this.warpCenter.getFrameSequenceLength()) {
                    // The center sprite sits half a body width right of the center, and the upper
                    // and lower sprites sit at the upper-left and lower-left of the body.
                    this.warpCenter.setPosition((this.x >> 4) - this.warpCenter.getWidth() / 2 + (this.width >> 4) / 2, (this.y >> 4) - this.warpCenter.getHeight() / 2);
                    this.warpCenter.setFrame(this.warpFrameCenter);
                }
                if (this.warpFrameCenter >= 2 && this.warpFrameUpper < this.warpUpper.getFrameSequenceLength()) {
                    this.warpUpper.setPosition((this.x >> 4) - (this.width >> 4) / 2 - this.warpCenter.getWidth() / 2, (this.y >> 4) - (this.height >> 4) / 2 - this.warpCenter.getHeight() / 2);
                    this.warpUpper.setFrame(this.warpFrameUpper);
                    this.warpFrameUpper++;
                }
                if (this.warpFrameUpper >= 2 && this.warpFrameLower < this.warpLower.getFrameSequenceLength()) {
                    this.warpLower.setPosition((this.x >> 4) - (this.width >> 4) / 2 - this.warpCenter.getWidth() / 2, (this.y >> 4) + (this.height >> 4) / 2 - this.warpCenter.getHeight() / 2);
                    this.warpLower.setFrame(this.warpFrameLower);
                    this.warpFrameLower++;
                }
                this.warpFrameCenter++;
            }
        }
        // Recorded here so that the next onIdle can detect a state change and reset the animation
        // steps.
        this.lastState = this.state;
    }

    /**
     * Applies any pending state, then, while warping, sets velocity to one eighth of the
     * fixed-point distance left to the warp body, so the ball slows as it closes in. A distance of
     * 800 gives a velocity of 100 before Body's move runs.
     */
    public final void move() {
        if (this.dirty) {
            if (this.nextState >= 0) {
                this.state = this.nextState;
            }
            this.nextState = -1;
            if (this.warping) {
                this.velX = this.warpTargetX - this.x >> 3;
                this.velY = this.warpTargetY - this.y >> 3;
            }
            super.move();
        }
    }

    /**
     * Dispatches on the other body's type. Most cases return early; types 20 to 28 break out to
     * the shared bounce at the end, and unknown types do nothing.
     */
    public final void onCollide(Body other) {
        if (this.dirty) {
            switch (other.type) {
                // An active type 4 body starts a 200-call power-up and restarts the shield, aura
                // and glow; it is not marked stopped here.
                case 4:
                    if (!other.stopped) {
                        powered = true;
                        this.blinkVisible = false;
                        this.powerTimer = 200;
                        this.shieldFrame = 0;
                        this.auraTimer = 0;
                        this.auraFrame = 0;
                        this.glowFrame = 0;
                        return;
                    }
                    return;
                // Contact is ignored while a warp runs, so touching again does not restart it. The
                // other body must be a SpriteObject whose next link gives the destination.
                case 6:
                    if (!this.warping) {
                        this.warping = true;
                        this.warpFrameCenter = 0;
                        this.warpFrameUpper = 0;
                        this.warpFrameLower = 0;
                        this.warpDestX = ((SpriteObject) other).next.x;
                        this.warpDestY = ((SpriteObject) other).next.y;
                        this.warpTargetX = other.x;
                        this.warpTargetY = other.y;
                        return;
                    }
                    return;
                case 7:
                    if (!other.stopped) {
                        armed = true;
                        return;
                    }
                    return;
                // Unpowered, the ball finishes. Powered, it bounces and its speed is rescaled to
                // 150: (30, 40) has speed 50 and becomes (90, 120). Either way the other body is
                // marked stopped so it acts only once, and the ball enters the recover rows.
                case 9:
                case 30:
                    if (!other.stopped) {
                        if (!powered) {
                            this.finished = true;
                        } else {
                            bounce(other);
                            int speed = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY);
                            this.velX = 150 * this.velX / speed;
                            this.velY = 150 * this.velY / speed;
                        }
                        other.stopped = true;
                        this.nextState = 10;
                        return;
                    }
                    return;
                // The spark is set from the ball center toward the other body in proportion to
                // their pixel offset, and only when no spark is already playing.
                case 10:
                    bounce(other);
                    if (!this.impactShown) {
                        this.impactShown = true;
                        this.impactSprite.setPosition((this.x >> 4) - this.width * ((this.x >> 4) - (other.x >> 4)) / (2 * other.width) - this.impactSprite.getWidth() / 2, (this.y >> 4) - this.height * ((this.y >> 4) - (other.y >> 4)) / (2 * other.height) - this.impactSprite.getHeight() / 2);
                        this.impactFrame = 0;
                        return;
                    }
                    return;
                case 11:
                    // Compares the ball's square of side width with a square of side radius << 4
                    // around the other body, which turns the pixel radius into fixed point.
                    if (GameEngine.rectOverlap(this.x - this.width / 2, this.y - this.width / 2, this.x + this.width / 2, this.y + this.width / 2, other.x - (other.radius << 4) / 2, other.y - (other.radius << 4) / 2, other.x + (other.radius << 4) / 2, other.y + (other.radius << 4) / 2)) {
                        this.zoneState = 2;
                        return;
                    }
                    // Leaving the overlap after having been inside (zoneState 2) while armed
                    // restores the ball, stops it and starts a shake.
                    if (armed && this.zoneState > 1) {
                        restore();
                        this.shaking = true;
                        this.velX = 0;
                        this.velY = 0;
                        return;
                    }
                    this.zoneState = 1;
                    return;
                // Ends the round and hides the ball by clearing dirty, which stops all later
                // dirty-gated updates.
                case 12:
                    this.finished = true;
                    this.dirty = false;
                    return;
                // The other body is always activated. Unpowered, the ball starts the absorb
                // animation; powered, it bounces with its speed rescaled to 150.
                case 13: {
                    other.activate();
                    if (!powered) {
                        this.absorbing = true;
                        this.highlighted = true;
                        this.absorbOffsetX = other.x - this.x >> 5;
                        this.absorbOffsetY = other.y - this.y >> 5;
                        return;
                    }
                    bounce(other);
                    int speed = GameEngine.isqrt(this.velX * this.velX + this.velY * this.velY);
                    this.velX = 150 * this.velX / speed;
                    this.velY = 150 * this.velY / speed;
                    return;
                }
                // Types 15 and 16 only set Body's boosted and slowed flags, and the ball does not
                // bounce.
                case 15:
                    this.boosted = true;
                    return;
                case 16:
                    this.slowed = true;
                    return;
                case 18:
                case 19:
                case 29:
                    bounce(other);
                    return;
                // These types take the shared bounce after the switch.
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                    break;
                case 26:
                case 27:
                // Sets the other body's shakeTime to 20 and then bounces.
                case 28:
                    ((SpriteObject) other).shakeTime = 20;
                    break;
                default:
                    return;
            }
            bounce(other);
        }
    }

}
