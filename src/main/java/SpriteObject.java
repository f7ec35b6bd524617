/*
 * Game-field objects drawn from MIDP sprites or plain arcs and lines, whose look and behaviour
 * depend on the inherited type code. reset creates the sprites and sets the collision size for
 * that type, onIdle advances each type's animation by one step per call, paint draws the current
 * state, and onCollide grants the ball its reward or bonus. The inherited dirty flag gates
 * collisions and most drawing. For the reward types, stopped marks an object that has been hit and
 * is playing its end animation, and onIdle clears stopped again when that animation ends. reset
 * must run before onIdle or paint, because the sprites and shard array they use are created there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteObject extends Body {
    private Sprite bodySprite;
    private Sprite overlaySprite;
    private Sprite animSprite;
    /**
     * Current frame of animSprite, looped by onIdle while the object is not stopped.
     */
    private int frameIndex;
    /**
     * Frame of overlaySprite shown after a hit; onIdle advances it every second call.
     */
    private int overlayFrame;
    /**
     * General animation counter whose meaning varies by type: body frame, ring offset for types 15
     * and 16, or a doubled frame index for type 11.
     */
    private int animTick;
    /**
     * Counts idle calls so the type 14 branch advances the body frame only every third call.
     */
    private int tickDelay;
    private int overlayTick;
    // per shard: x, y, diameter, growth step
    private short[] shards;
    /**
     * Diameter in pixels of the black disc drawn under the type 12 sprite; it swings between 85
     * and 95.
     */
    private int pulseSize;
    /**
     * coreWidth and coreHeight size the white ellipse of type 12, and move in opposite directions
     * each step.
     */
    private int coreWidth;
    private int coreHeight;
    private int coreStepX;
    private int coreStepY;
    private int pulseStep;
    private Sprite burstA;
    private Sprite burstB;
    private Sprite burstC;
    /**
     * Frame counters for burstA, burstB and burstC, which start in a staggered order during the
     * type 11 hit animation.
     */
    private int stage1;
    private int stage2;
    private int stage3;
    /**
     * One x,y pixel offset pair per shard, added to the object centre in reset; the 16 bytes match
     * the 8 shards of 4 shorts each.
     */
    private static byte[] shardOffsets = new byte[] {
        0, -45, 31, -31, 45, 0, 31, 31, 0, 45, -31, 31, -45, 0, -31, -31
    };
    public boolean floating;
    /**
     * Phase for the floating bob, stepped by 2 and wrapped at 72, so it cycles through 36 values.
     */
    private int bobPhase;

    public int startX2;
    public int endX;
    public int startY2;
    public int endY;

    /**
     * While positive, types 26 to 28 jitter by up to one pixel and count this down once per onIdle
     * call.
     */
    public int shakeTime;
    private int shakeX;
    private int shakeY;

    public SpriteObject(int posX, int posY, int bodyType) {
        super(posX, posY, bodyType);
    }

    // packed overload: (startX2, startY2, endX, endY), x/y default to center
    public SpriteObject(int fromX, int fromY, int toX, int toY) {
        // The centre is the integer midpoint of the two ends, so 10 and 21 give 15; the type is
        // fixed at 14.
        super((fromX + toX) / 2, (fromY + toY) / 2, 14);
        startX2 = fromX;
        endX = toX;
        startY2 = fromY;
        endY = toY;
    }

    public final void reset() {
        // Clears the animation and shake state left from earlier use, so the type setup below
        // starts from frame zero.
        super.reset();
        floating = false;
        stopped = false;
        overlayTick = 0;
        overlayFrame = 0;
        animTick = 0;
        tickDelay = 0;
        frameIndex = 0;
        shakeTime = 0;
        shakeY = 0;
        shakeX = 0;
        switch (type) {
            case 11:
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                // x and y are in sixteenths of a pixel, so x >> 4 gives the pixel centre, and the
                // sprite is placed centred on it.
                bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);
                burstA = ScreenManager.makeSprite(11);
                burstB = ScreenManager.makeSprite(11);
                burstC = ScreenManager.makeSprite(11);
                stage1 = 0;
                stage2 = 0;
                stage3 = 0;
                // Takes 85/200 of the sprite width as the radius. For a 40-pixel sprite the radius
                // is 17, x shifts left by (20 - 17) << 3 = 24 sixteenths, and width becomes 17 <<
                // 5 = 544, a 34-pixel diameter.
                radius = 85 * bodySprite.getWidth() / 200;
                x -= (bodySprite.getWidth() / 2 - radius) << 3;
                y += (bodySprite.getHeight() / 2 - radius) << 3;
                width = radius << 5;
                height = width;
                break;

            case 12:
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);
                width = (bodySprite.getWidth() / 2) << 4;
                height = (bodySprite.getHeight() / 2) << 4;
                // 8 shards, each starting at its offset from the centre with a random diameter
                // between 8 and 18 and a growth step of 2.
                shards = new short[32];
                for (int i = 0; i < (shards.length / 4); i++) {
                    shards[i << 2] = (short) ((x >> 4) + shardOffsets[i << 1]);
                    shards[(i << 2) + 1] = (short) ((y >> 4) + shardOffsets[(i << 1) + 1]);
                    shards[(i << 2) + 2] = (short) GameEngine.randomRange(8, 18);
                    shards[(i << 2) + 3] = 2;
                }
                // Start values for the pulse and core animations that onIdle bounces between fixed
                // limits.
                pulseSize = 86;
                coreWidth = 52;
                coreHeight = 12;
                pulseStep = 1;
                coreStepX = 4;
                coreStepY = -2;
                radius = width;
                break;

            case 6:
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);
                // Half extents here, unlike the full extents used for types 0 to 5 and 7.
                width = (bodySprite.getWidth() << 4) / 2;
                height = (bodySprite.getHeight() << 4) / 2;
                radius = width;
                break;

            case 10:
                spin = 10000;
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);
                // The hit size is 23/25 of the sprite width; for a 25-pixel sprite that is 400 *
                // 23 / 25 = 368 sixteenths.
                width = (bodySprite.getWidth() << 4) * 23 / 25;
                height = width;
                break;

            case 0: case 1: case 2: case 3: case 4: case 5: case 7:
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);
                width = bodySprite.getWidth() << 4;
                height = bodySprite.getHeight() << 4;
                if (type < 20 || type > 28) {
                    // Index 2 of the type row is the looping idle sprite and index 1 is the
                    // overlay played after a hit.
                    animSprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][2]);
                    overlaySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][1]);
                    radius = width;
                }
                break;

            case 14:
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                // The sprite is not positioned here, because paint places it at each end point in
                // turn.
                radius = bodySprite.getWidth() / 2;
                // The box spans the end-to-end distance plus a sprite radius on each side, in
                // sixteenths of a pixel.
                width = (radius + Math.abs(startX2 - endX) + radius) << 4;
                height = (radius + Math.abs(startY2 - endY) + radius) << 4;
                animTick = 0;
                tickDelay = 0;
                overlayTick = 0;
                spin = 10000;
                break;

            case 15: case 16:
                // These types have no sprite; paint draws them as concentric circles up to this
                // radius.
                radius = 100;
                width = radius << 4;
                height = width;
                break;

            default:
                bodySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][0]);
                bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);
                spin = 10000;
                if (type == 9) {
                    overlaySprite = ScreenManager.makeSprite(GameEngine.entityTypes[type][1]);
                    // Type 9 uses 7/8 of the sprite size for collisions and also loads an overlay
                    // sprite.
                    width = (bodySprite.getWidth() * 7 / 8) << 4;
                    height = (bodySprite.getHeight() * 7 / 8) << 4;
                } else {
                    width = bodySprite.getWidth() << 4;
                    height = bodySprite.getHeight() << 4;
                }
                break;
        }
        bobPhase = 0;
    }

    /**
     * Has no body; all per-tick changes in this class happen in onIdle.
     */
    public final void update() { }

    public final void onIdle() {
        switch (type) {
            case 26: case 27: case 28:
                // Shaking types only set offsets here, then break to the shared positioning code
                // at the end.
                if (shakeTime > 0) {
                    shakeX = GameEngine.randomRange(-1, 1);
                    shakeY = GameEngine.randomRange(-1, 1);
                    shakeTime--;
                } else {
                    shakeY = 0;
                    shakeX = 0;
                }
                break;

            case 15:
                // Adding 23 modulo 24 steps back by one, so 0 wraps to 23 and the type 15 rings
                // shrink, while type 16 below grows.
                animTick = (animTick + 23) % 24;
                return;

            case 16:
                animTick = (animTick + 1) % 24;
                return;

            case 11:
                if (dirty || stopped) {
                    // Counts to twice the frame count because paint shows animTick >> 1, so each
                    // body frame lasts two calls.
                    animTick = (animTick + 1) % (2 * bodySprite.getFrameSequenceLength());
                    if (stopped) {
                        // When burstC has played its last frame, the hit animation ends: dirty is
                        // flipped and the stages are reset for the next hit.
                        if (stage3 >= burstC.getFrameSequenceLength()) {
                            dirty = !dirty;
                            stopped = false;
                            stage1 = 0;
                            stage2 = 0;
                            stage3 = 0;
                        } else {
                            if (stage1 < burstA.getFrameSequenceLength()) burstA.setFrame(stage1);
                            // burstB starts once burstA is two frames in, and burstC starts once
                            // burstB is two frames in, giving a staggered burst.
                            if (stage1 >= 2 && stage2 < burstB.getFrameSequenceLength()) {
                                burstB.setFrame(stage2);
                                stage2++;
                            }
                            if (stage2 >= 2 && stage3 < burstC.getFrameSequenceLength()) {
                                burstC.setFrame(stage3);
                                stage3++;
                            }
                            stage1++;
                        }
                    }
                }
                return;

            case 6:
                if (dirty) {
                    animTick = (animTick + 1) % bodySprite.getFrameSequenceLength();
                    bodySprite.setFrame(animTick);
                }
                return;

            case 12:
                for (int i = 0; i < shards.length / 4; i++) {
                    // Each shard diameter grows or shrinks by 2 and reverses at 6 or 20 or beyond.
                    // For example 18 goes to 20, then the step flips and it returns to 18.
                    if (shards[(i << 2) + 2] <= 6 || shards[(i << 2) + 2] >= 20) {
                        shards[(i << 2) + 3] = (short) (-shards[(i << 2) + 3]);
                    }
                    shards[(i << 2) + 2] += shards[(i << 2) + 3];
                }
                // Starting at 86 with step 1, the pulse rises to 95, flips, and falls back to 85.
                if (pulseSize <= 85 || pulseSize >= 95) pulseStep = -pulseStep;
                pulseSize += pulseStep;
                // The first call flips both steps because coreWidth starts at 52. The width then
                // shrinks by 4 to 12 over 10 calls while the height grows by 2 from 12 to 32.
                if (coreWidth <= 12 || coreWidth >= 52) {
                    coreStepX = -coreStepX;
                    coreStepY = -coreStepY;
                }
                coreWidth += coreStepX;
                coreHeight += coreStepY;
                return;

            case 0: case 1: case 2: case 3: case 4: case 5: case 7: case 9:
                if (type != 6 && type != 9 && !stopped) {
                    // While not hit, animSprite loops one frame per call; type 1 is drawn one
                    // pixel left and one pixel lower.
                    animSprite.setFrame(frameIndex);
                    frameIndex = (frameIndex + 1) % animSprite.getFrameSequenceLength();
                    if (type == 1) {
                        animSprite.setPosition((x >> 4) - animSprite.getWidth() / 2 - 1,
                            (y >> 4) - animSprite.getHeight() / 2 + 1);
                    } else {
                        animSprite.setPosition((x >> 4) - animSprite.getWidth() / 2,
                            (y >> 4) - animSprite.getHeight() / 2);
                    }
                } else if (stopped) {
                    // After a hit the overlay advances every second call, as overlayTick goes 0 to
                    // 1 and then to 2. After its last frame the object is cleared from play by
                    // resetting dirty and stopped.
                    overlayTick++;
                    if (overlayTick > 1) {
                        overlayTick = 0;
                        overlayFrame++;
                        if (overlayFrame >= overlaySprite.getFrameSequenceLength()) {
                            dirty = false;
                            stopped = false;
                        } else {
                            overlaySprite.setFrame(overlayFrame);
                        }
                    }
                    overlaySprite.setPosition((x >> 4) - overlaySprite.getWidth() / 2,
                        (y >> 4) - overlaySprite.getHeight() / 2);
                }
                // fall through: these types also run the body animation below

            case 14:
                if (dirty) {
                    // tickDelay goes 0, 1, 2 and the frame advances only at 2, so the body
                    // animation runs at a third of the call rate.
                    if (tickDelay > 1) {
                        tickDelay = 0;
                        animTick = (animTick + 1) % bodySprite.getFrameSequenceLength();
                        bodySprite.setFrame(animTick);
                    } else {
                        tickDelay++;
                    }
                }
                return;

            default: break;
        }

        // Reached only by types whose case above breaks rather than returns; the shake offsets are
        // added to the centred sprite position.
        if (floating) {
            bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2 + shakeX,
                (y >> 4) + GameEngine.scaledSin((x + bobPhase) * 10, 2) - bodySprite.getHeight() / 2 + shakeY);
            bobPhase = (bobPhase + 2) % 72;
        } else {
            bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2 + shakeX,
                (y >> 4) - bodySprite.getHeight() / 2 + shakeY);
        }
    }

    public final void paint(Graphics g) {
        switch (type) {
            case 14:
                // The end points are used directly as pixels here. Stroke style 1 is MIDP DOTTED
                // while the link is unhit and 0 is SOLID once stopped, and the style is set back
                // to SOLID after the line.
                if (dirty) {
                    g.setColor(0x00FF00);
                    if (!stopped) g.setStrokeStyle(1);
                    g.drawLine(startX2, startY2, endX, endY);
                    g.setStrokeStyle(0);
                    bodySprite.setPosition(startX2 - radius, startY2 - radius);
                    bodySprite.paint(g);
                    bodySprite.setPosition(endX - radius, endY - radius);
                    bodySprite.paint(g);
                }
                break;

            case 9:
                if (dirty) {
                    bodySprite.paint(g);
                    if (stopped) overlaySprite.paint(g);
                }
                break;

            case 0: case 1: case 2: case 3: case 5: case 4: case 7:
                if (dirty) {
                    bodySprite.paint(g);
                    if (!stopped) animSprite.paint(g);
                    if (stopped) overlaySprite.paint(g);
                }
                break;

            case 11:
                // Shows the doubled counter at half rate; the burst sprites are drawn before the
                // body so the body covers them.
                bodySprite.setFrame(animTick >> 1);
                if (stopped) {
                    if (stage1 < burstA.getFrameSequenceLength()) {
                        // burstA is drawn twice, above and below the centre, by radius / 2 pixels;
                        // burstB is drawn to the left and right.
                        burstA.setPosition((x >> 4) - burstA.getWidth() / 2, (y >> 4) - (radius + burstA.getHeight()) / 2);
                        burstA.paint(g);
                        burstA.setPosition((x >> 4) - burstA.getWidth() / 2, (y >> 4) - (burstA.getHeight() - radius) / 2);
                        burstA.paint(g);
                    }
                    if (stage1 > 2 && stage2 < burstB.getFrameSequenceLength()) {
                        burstB.setPosition((x >> 4) - (burstB.getWidth() + radius) / 2, (y >> 4) - burstB.getHeight() / 2);
                        burstB.paint(g);
                        burstB.setPosition((x >> 4) - (burstB.getWidth() - radius) / 2, (y >> 4) - burstB.getHeight() / 2);
                        burstB.paint(g);
                    }
                    if (stage2 >= 2 && stage3 < burstC.getFrameSequenceLength()) {
                        burstC.setPosition((x >> 4) - burstC.getWidth() / 2, (y >> 4) - burstC.getHeight() / 2);
                        burstC.paint(g);
                    }
                }
                if (dirty) bodySprite.paint(g);
                break;

            case 6:
                if (dirty) bodySprite.paint(g);
                break;

            case 15: case 16:
                if (dirty) {
                    g.setColor(0);
                    // Draws rings whose diameters grow by 0, 2, 4 and so on: 1, 3, 7, 13 up to 111
                    // for radius 100, which makes 11 rings. Each ring is widened by animTick so
                    // that the rings appear to move.
                    int diameter = 1, step = 0;
                    while (diameter < radius) {
                        diameter += step * 2;
                        g.drawArc((x >> 4) - (diameter + animTick) / 2, (y >> 4) - (diameter + animTick) / 2,
                            diameter + animTick, diameter + animTick, 0, 360);
                        step++;
                    }
                }
                break;

            case 12:
                if (dirty) {
                    g.setColor(0);
                    for (int i = 0; i < shards.length / 4; i++) {
                        // Each shard is a black disc of its current diameter, centred on its
                        // stored pixel position.
                        g.fillArc(shards[i << 2] - shards[(i << 2) + 2] / 2,
                            shards[(i << 2) + 1] - shards[(i << 2) + 2] / 2,
                            shards[(i << 2) + 2], shards[(i << 2) + 2], 0, 360);
                    }
                    // Layering order is shards, then the black pulse disc, then the sprite, then
                    // the white core ellipse on top.
                    g.fillArc((x >> 4) - pulseSize / 2, (y >> 4) - pulseSize / 2,
                        pulseSize, pulseSize, 0, 360);
                    bodySprite.paint(g);
                    g.setColor(0xFFFFFF);
                    g.fillArc((x >> 4) - coreWidth / 2, (y >> 4) - coreHeight / 2,
                        coreWidth, coreHeight, 0, 360);
                }
                break;

            default:
                if (dirty) bodySprite.paint(g);
                break;
        }
    }

    public final void onCollide(Body b) {
        // The cast comes before the state check, so every caller must pass a Ball.
        Ball ball = (Ball) b;
        // Ignores hits while the object is hidden or already playing its hit animation, so each
        // object rewards once per appearance.
        if (stopped || !dirty) return;
        switch (type) {
            case 0:
                stopped = true;
                // Marking the object stopped makes onIdle play the overlay and then clear dirty,
                // so the object disappears.
                ball.extraValue += 100;
                break;

            case 1:
                stopped = true;
                ball.extraValue += 250;
                break;

            case 7:
                GameEngine.setBonusType(type);
                // Types 4, 5 and 7 call back into the ball before marking this object stopped, so
                // the ball still sees it as unhit during that call.
                b.onCollide(this);
                stopped = true;
                ball.extraValue += 25;
                break;

            case 3:
                stopped = true;
                ball.extraValue += 25;
                ball.extraCount += 3;
                break;

            case 2:
                ball.extraValue += 25;
                GameEngine.setBonusType(type);
                GameEngine.muted = true;
                stopped = true;
                break;

            case 4:
                ball.extraValue += 25;
                GameEngine.setBonusType(type);
                b.onCollide(this);
                stopped = true;
                break;

            case 5:
                ball.extraValue += 25;
                GameEngine.setBonusType(type);
                GameEngine.paused = true;
                b.onCollide(this);
                stopped = true;
                break;

            case 6:
                // Type 6 only forwards the hit to the ball and never becomes stopped, so it can be
                // hit repeatedly.
                b.onCollide(this);
                break;

            case 11: case 14:
            default: break;
        }
    }
}
