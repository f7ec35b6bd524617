/*
 * Moves one enemy actor along a looping or back-and-forth waypoint path, or runs it as a
 * short-lived effect, with the behaviour chosen by the integer kind passed to the superclass.
 * Positions and velocities are in 1/16-pixel fixed point: waypoints are shifted left by 4 and
 * positions shifted right by 4 before they reach sprites. reset() loads sprites, sizes and
 * children for the kind, and must run before update(), animate(), lateUpdate() and paint(). Kinds
 * 18 and 19 own kind-29 child actors, and kind 13 owns a kind-30 companion plus a stage machine
 * that drives its layered sprite animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MovingEnemy extends Actor
{
    /**
     * Pixel offsets of the kind-13 wheel sprite from the base sprite, as (dx, dy) pairs indexed by
     * wheelFrame; four pairs match the four frames of wheelAnim.
     */
    private static byte wheelOffsets[] = {
        -7, -2, -7, -3, -7, -2, -7, -3
    };
    /**
     * Per-stage (dx, dy) pairs placing the kind-13 paw sprite relative to the base sprite, indexed
     * by armFrame; each row has four pairs to match the four frames of each armAnim row.
     */
    private static byte spinnerOffsets[][] = {
        {
            10, -2, 10, -3, 10, -2, 10, -3
        }, {
            10, -2, 10, -3, 10, -2, 10, -3
        }, {
            10, -1, 10, -1, 9, -6, 9, -6
        }, {
            10, -2, 10, -3, 10, -2, 10, -3
        }
    };
    /**
     * Row index into armAnim, eyeAnim and spinnerOffsets for kind 13; setStage resets all
     * animation counters when it changes.
     */
    private int stage;
    private Sprite bodySprite;
    private Sprite wheelSprite;
    private Sprite pawSprite;
    private Sprite baseSprite;
    private Sprite decorSprite;
    private Sprite effectSprite;
    private int effectFrame;
    private int pathIndexAlt;
    private short currentSpeed;
    private short speedNormal;
    private short speedAlt;
    /**
     * Index of the waypoint being steered toward, while pathIndexAlt trails as the waypoint last
     * reached and is where the position snaps on arrival.
     */
    private int pathIndex;
    /**
     * Indices saved at the start of each path step so restoreState can roll kind 13 back one step.
     */
    private int savedPathIndex;
    private int savedAltIndex;
    /**
     * Set from outside before reset; for kind 13, reset turns it into a tick interval as 500 /
     * spawnRate, so 50 gives 10 ticks between companion triggers.
     */
    public int spawnRate;
    /**
     * True when the path's last point repeats its first, so the path wraps instead of reversing.
     */
    private boolean loopingPath;
    private boolean reversing;
    private int frameIndex;
    private int animTick;
    private int eyeTimer;
    private int eyeFrame;
    private int wheelTimer;
    private int wheelFrame;
    private int armTimer;
    private int armFrame;
    /**
     * Kind-29 countdown set to 100 in reset; the actor deactivates on the 101st active update,
     * when it drops to -1.
     */
    private int lifetime;
    /**
     * Kind-29 actors owned by kinds 18 and 19; they are only updated, animated and painted while
     * the parent is inactive.
     */
    public Actor children[];
    /**
     * Kind-30 actor created for kind 13 when spawnRate is positive; an inactive companion lets the
     * shot timer start stage 2.
     */
    public Actor companion;
    /**
     * Pixel coordinates as (x, y) pairs, 30 particles, filled by initParticles and jittered on
     * every inactive paint.
     */
    private int particlePositions[];
    /**
     * Eight packed RGB colours; each particle picks one at random on every paint.
     */
    private int particleColors[] = {
        4202496, 6303744, 8404992, 10506240, 10526880, 9474192, 7368816, 5263440
    };
    /**
     * Animation tables hold triples per frame: a selector, the sprite frame number and a duration
     * in ticks; for armAnim the selector picks the armSprites entry.
     */
    private short wheelAnim[][] = {
        {
            0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 
            0, 8
        }
    };
    private short armAnim[][] = {
        {
            0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 
            0, 8
        }, {
            0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 
            0, 8
        }, {
            1, 0, 8, 1, 1, 8, 2, 0, 8, 2, 
            1, 8
        }, {
            0, 0, 8, 0, 0, 8, 0, 1, 8, 0, 
            0, 8
        }
    };
    /**
     * Rows 1 and 3 have only two frames, so their eyeFrame wraps after two instead of four.
     */
    private short eyeAnim[][] = {
        {
            0, 0, 24, 0, 1, 2, 0, 2, 2, 0, 
            1, 2
        }, {
            0, 0, 8, 0, 3, 8
        }, {
            0, 0, 24, 0, 1, 2, 0, 2, 2, 0, 
            1, 2
        }, {
            0, 4, 8, 0, 5, 8
        }
    };
    private Sprite armSprites[];
    /**
     * Count of ints still drawn from particlePositions; animate subtracts 2 per inactive call, so
     * one particle vanishes each call.
     */
    private int particleCount;
    /**
     * Ticks since the last kind-13 companion trigger, compared against the converted spawnRate.
     */
    private int shotTimer;
    /**
     * Raised when the kind-13 stage-2 arm animation completes; nothing here clears it except
     * reset.
     */
    public boolean finished;

    /**
     * Used only for internal children and companions; x and y are ignored and the actor starts at
     * the origin until positioned.
     */
    private MovingEnemy(int x, int y, int kind)
    {
        super(0, 0, kind);
    }

    public MovingEnemy(int x, int y, int speedNormal, int speedAlt, int kind)
    {
        super(x, y, kind);
        this.speedNormal = (short)speedNormal;
        this.speedAlt = (short)speedAlt;
    }

    /**
     * Needs at least two points (more than two ints) with the final pair equal to the first pair;
     * a null path counts as not looping.
     */
    private void detectLoop()
    {
        if(pathPoints != null && pathPoints.length > 2 && pathPoints[0] == pathPoints[pathPoints.length - 2] && pathPoints[1] == pathPoints[pathPoints.length - 1])
        {
            loopingPath = true;
            return;
        } else
        {
            loopingPath = false;
            return;
        }
    }

    /**
     * For a single-point path pathIndex becomes 0, otherwise 1, so movement heads from point 0
     * toward point 1.
     */
    public final void reset()
    {
        super.reset();
        pathIndexAlt = 0;
        pathIndexAlt = 0;
        if(pathPoints != null)
            pathIndex = Math.min(pathPoints.length / 2 - 1, 1);
        savedPathIndex = 0;
        savedAltIndex = 0;
        reversing = false;
        particleCount = 0;
        shotTimer = 0;
        effectFrame = 0;
        finished = false;
        currentSpeed = speedNormal;
        switch(kind)
        {
        case 29: // '\035'
            bodySprite = SpriteLoader.loadSprite(28);
            lifetime = 100;
            break;

        case 30: // '\036'
            bodySprite = SpriteLoader.loadSprite(60);
            speedNormal = 5;
            currentSpeed = 5;
            effectSprite = SpriteLoader.loadSprite(13);
            break;

        case 18: // '\022'
            bodySprite = SpriteLoader.loadSprite(12);
            detectLoop();
            break;

        case 19: // '\023'
            bodySprite = SpriteLoader.loadSprite(19);
            detectLoop();
            break;

        case 13: // '\r'
            if(spawnRate > 0)
            {
                // Integer division, so spawnRate values above 500 give an interval of 0 and the
                // timer fires every other tick.
                spawnRate = 500 / spawnRate;
                companion = new MovingEnemy(0, 0, 30);
                companion.reset();
                companion.active = false;
            }
            detectLoop();
            setStage(0);
            bodySprite = SpriteLoader.loadSprite(29);
            armSprites = (new Sprite[] {
                SpriteLoader.loadSprite(52), SpriteLoader.loadSprite(63), SpriteLoader.loadSprite(54)
            });
            baseSprite = SpriteLoader.loadSprite(65);
            decorSprite = SpriteLoader.loadSprite(39);
            wheelSprite = SpriteLoader.loadSprite(53);
            break;
        }
        switch(kind)
        {
        case 13: // '\r'
            // 288 is 18 pixels in fixed point; originX is set to the centre here, while other
            // kinds get the full width below.
            boundWidth = 288;
            boundHeight = 288;
            speedLimit = 1000;
            originX = boundWidth / 2;
            break;

        case 18: // '\022'
        case 19: // '\023'
            // Kind 18 gets four children and kind 19 two; each is reset and deactivated, then the
            // case falls through to size itself from its body sprite.
            if(kind == 18)
                children = new Actor[4];
            else
                children = new Actor[2];
            for(int i = 0; i < children.length; i++)
            {
                children[i] = new MovingEnemy(0, 0, 29);
                children[i].reset();
                children[i].active = false;
            }

            // fall through
        case 29: // '\035'
        case 30: // '\036'
            // Sprite pixel size is shifted into fixed point; only kind 30 reaches the speedLimit
            // of 10.
            boundWidth = bodySprite.getWidth() << 4;
            boundHeight = bodySprite.getHeight() << 4;
            if(kind == 29 || kind == 18 || kind == 19)
                speedLimit = 5;
            else
                speedLimit = 10;
            break;
        }
        if(kind != 13)
            originX = boundWidth;
    }

    /**
     * Does nothing for inactive kinds 13, 29 and 30, which have no inactive branch.
     */
    public final void update()
    {
        if(super.active)
        {
            super.update();
            switch(kind)
            {
            default:
                break;

            case 29: // '\035'
                // Counts down on active updates only, so the actor expires by time rather than by
                // path.
                lifetime--;
                if(lifetime < 0)
                    super.active = false;
                break;

            case 13: // '\r'
            case 18: // '\022'
            case 19: // '\023'
                // Saved before any index change so restoreState can undo this step.
                savedPathIndex = pathIndex;
                savedAltIndex = pathIndexAlt;
                // Arrival means being within one velocity step of the target on both axes, which
                // stops a fast mover overshooting and circling the point.
                if(Math.abs(posX - (pathPoints[2 * pathIndex] << 4)) <= Math.abs(velX) && Math.abs(posY - (pathPoints[2 * pathIndex + 1] << 4)) <= Math.abs(velY))
                {
                    if(!loopingPath)
                    {
                        // Interior targets step both indices one way; reaching either end swaps
                        // them so the just-reached point becomes the trailing index, and the
                        // direction flips along with the speed. Example with 4 points: pathIndex
                        // 3, alt 2 becomes pathIndex 2, alt 3 with speedAlt.
                        if(pathIndex < pathPoints.length / 2 - 1 && pathIndex > 0)
                        {
                            if(reversing)
                            {
                                pathIndex--;
                                pathIndexAlt--;
                            } else
                            {
                                pathIndex++;
                                pathIndexAlt++;
                            }
                        } else
                        {
                            int tmpIndex = pathIndex;
                            pathIndex = pathIndexAlt;
                            pathIndexAlt = tmpIndex;
                            reversing = !reversing;
                            currentSpeed = reversing ? speedAlt : speedNormal;
                        }
                    } else
                    {
                        // The modulus is point count minus one because the last point duplicates
                        // point 0; with 5 pairs, index 3 wraps to 0.
                        pathIndex = (pathIndex + 1) % (pathPoints.length / 2 - 1);
                        pathIndexAlt = (pathIndexAlt + 1) % (pathPoints.length / 2 - 1);
                    }
                    // Snapping to the reached waypoint removes drift left over from the integer
                    // velocity.
                    posX = pathPoints[2 * pathIndexAlt] << 4;
                    posY = pathPoints[2 * pathIndexAlt + 1] << 4;
                }
                // Velocity is the raw vector to the target, then scaled to length currentSpeed *
                // 15; currentSpeed 4 gives 60 units, 3.75 pixels per tick.
                velX = (pathPoints[2 * pathIndex] << 4) - posX;
                velY = (pathPoints[2 * pathIndex + 1] << 4) - posY;
                int speed = (currentSpeed * 30) >> 1;
                int dist = 0;
                // A zero distance would divide by zero, so the actor stands still instead.
                if((dist = MathUtil.sqrt(velX * velX + velY * velY)) > 0)
                {
                    velX = (velX * speed) / dist;
                    velY = (velY * speed) / dist;
                } else
                {
                    velX = 0;
                    velY = 0;
                }
                // Once shotTimer passes the interval it resets, and stage 2 starts only if the
                // companion is not already active.
                if(companion != null && kind == 13)
                {
                    if(shotTimer > spawnRate)
                    {
                        shotTimer = 0;
                        if(!companion.active)
                            setStage(2);
                    } else
                    {
                        shotTimer++;
                    }
                }
                break;
            }
            switch(kind)
            {
            case 13: // '\r'
                switch(stage)
                {
                default:
                    break;

                case 2: // '\002'
                    // Frame 3 is the last of the four stage-2 frames; with duration 8 the stage
                    // ends once armTimer reaches 7, returning to stage 0 and raising finished.
                    if(armFrame >= 3 && armTimer >= armAnim[stage][3 * armFrame + 2] - 1)
                    {
                        setStage(0);
                        finished = true;
                    }
                    break;

                case 0: // '\0'
                case 1: // '\001'
                    break;
                }
                break;
            }
        } else
        {
            // Children keep running only while the parent is inactive.
            switch(kind)
            {
            case 18: // '\022'
            case 19: // '\023'
                for(int i = 0; i < children.length; i++)
                    if(children[i].active || children[i].effectActive)
                        children[i].update();

                break;
            }
        }
    }

    public final void animate()
    {
        if(super.active)
            switch(kind)
            {
            default:
                break;

            case 30: // '\036'
                // Kind 30 plays its effect one frame per call centred on its position, deactivates
                // after the last frame, and otherwise falls through to position the body sprite as
                // well.
                if(effectActive)
                {
                    if(effectFrame >= effectSprite.getFrameSequenceLength())
                    {
                        super.active = false;
                        effectFrame = 0;
                        break;
                    }
                    effectSprite.setPosition((posX >> 4) - effectSprite.getWidth() / 2, (posY >> 4) - effectSprite.getHeight() / 2);
                    effectSprite.setFrame(effectFrame);
                    effectFrame++;
                }

            case 18: // '\022'
            case 19: // '\023'
            case 29: // '\035'
                bodySprite.setPosition((posX >> 4) - bodySprite.getWidth() / 2, (posY >> 4) - bodySprite.getHeight() / 2);
                frameIndex = (frameIndex + 1) % bodySprite.getFrameSequenceLength();
                break;

            case 13: // '\r'
                // Each timer advances its frame only when it exceeds the frame's duration, so a
                // duration of 8 keeps a frame for 9 calls.
                pawSprite = armSprites[armAnim[stage][3 * armFrame]];
                if(eyeTimer > eyeAnim[stage][3 * eyeFrame + 2])
                {
                    eyeFrame = (eyeFrame + 1) % (eyeAnim[stage].length / 3);
                    eyeTimer = 0;
                }
                if(armTimer > armAnim[stage][3 * armFrame + 2])
                {
                    armFrame = (armFrame + 1) % (armAnim[stage].length / 3);
                    armTimer = 0;
                }
                if(wheelTimer > wheelAnim[0][3 * wheelFrame + 2])
                {
                    wheelFrame = (wheelFrame + 1) % (wheelAnim[0].length / 3);
                    wheelTimer = 0;
                }
                wheelTimer++;
                armTimer++;
                eyeTimer++;
                // Base is centred horizontally on posX with its top at posY; the body and decor
                // are placed at fixed offsets from it, so moving the base moves the whole figure.
                baseSprite.setPosition((posX >> 4) - baseSprite.getWidth() / 2, posY >> 4);
                bodySprite.setPosition(baseSprite.getX() - 2, baseSprite.getY() - 14);
                decorSprite.setPosition(bodySprite.getX() + 3, bodySprite.getY() + 7);
                // Paw and wheel positions come from the offset tables using the current frame
                // pairs.
                pawSprite.setPosition(baseSprite.getX() + spinnerOffsets[stage][2 * armFrame], baseSprite.getY() + spinnerOffsets[stage][2 * armFrame + 1]);
                wheelSprite.setPosition(baseSprite.getX() + wheelOffsets[2 * wheelFrame], baseSprite.getY() + wheelOffsets[2 * wheelFrame + 1]);
                break;
            }
        else
        {
            switch(kind)
            {
            case 18: // '\022'
            case 19: // '\023'
                for(int i = 0; i < children.length; i++)
                    if(children[i].active || children[i].effectActive)
                        children[i].animate();

            // Reached directly by kind 29 and by fall-through from kinds 18 and 19, so their
            // particle counts also shrink; effectActive clears once the count goes negative, after
            // 31 calls from 60.
            case 29: // '\035'
                particleCount -= 2;
                if(particleCount < 0)
                    effectActive = false;
                break;
            }
        }
    }

    /**
     * Inactive kinds 18 and 19 forward only to active children, unlike update and animate, which
     * also include children with a running effect.
     */
    public final void lateUpdate()
    {
        if(super.active)
            super.lateUpdate();
        else
            switch(kind)
            {
            case 18: // '\022'
            case 19: // '\023'
                for(int i = 0; i < children.length; i++)
                    if(children[i].active)
                        children[i].lateUpdate();

                break;

            default:
                break;
            }
    }

    /**
     * Active kinds other than 13 paint either the effect sprite or the body at frameIndex.
     */
    public final void paint(Graphics g)
    {
        if(super.active)
            switch(kind)
            {
            default:
                if(effectActive && effectSprite != null)
                {
                    effectSprite.paint(g);
                } else
                {
                    bodySprite.setFrame(frameIndex);
                    bodySprite.paint(g);
                }
                break;

            // Paint order layers body, base, wheel, paw and then decor, each later one drawn over
            // the earlier.
            case 13: // '\r'
                bodySprite.setFrame(frameIndex);
                bodySprite.paint(g);
                baseSprite.paint(g);
                wheelSprite.setFrame(wheelAnim[0][3 * wheelFrame + 1]);
                wheelSprite.paint(g);
                pawSprite.setFrame(armAnim[stage][3 * armFrame + 1]);
                pawSprite.paint(g);
                decorSprite.setFrame(eyeAnim[stage][3 * eyeFrame + 1]);
                decorSprite.paint(g);
                break;
            }
        else
            switch(kind)
            {
            case 18: // '\022'
            case 19: // '\023'
                for(int i = 0; i < children.length; i++)
                    if(children[i].active || children[i].effectActive)
                        children[i].paint(g);

            // After painting the children, kinds 18 and 19 fall through to draw their own
            // particles.
            case 29: // '\035'
            case 30: // '\036'
            default:
                if(effectActive)
                {
                    // Each particle is a 3-pixel plus sign, then moves by -1, 0 or 1 on each axis
                    // so the cloud drifts between paints.
                    for(int i = 0; i < particleCount / 2; i++)
                    {
                        g.setColor(particleColors[MathUtil.random(0, particleColors.length - 1)]);
                        g.drawLine(particlePositions[i * 2] - 1, particlePositions[i * 2 + 1], particlePositions[i * 2] + 1, particlePositions[i * 2 + 1]);
                        g.drawLine(particlePositions[i * 2], particlePositions[i * 2 + 1] - 1, particlePositions[i * 2], particlePositions[i * 2 + 1] + 1);
                        particlePositions[i * 2] += MathUtil.random(-1, 1);
                        particlePositions[i * 2 + 1] += MathUtil.random(-1, 1);
                    }
                }

                break;
            }
    }

    /**
     * Only kind 30 reacts; touching anything but kind 17 starts the effect that animate plays
     * before deactivating it.
     */
    public final void onCollision(Actor other)
    {
        if(kind == 30 && other.kind != 17)
            effectActive = true;
    }

    /**
     * Only kind 13 rolls its path indices back; kinds 18 and 19 keep the indices from the step
     * just taken.
     */
    public final void restoreState()
    {
        super.restoreState();
        switch(kind)
        {
        case 13: // '\r'
            pathIndex = savedPathIndex;
            pathIndexAlt = savedAltIndex;
            break;
        }
    }

    /**
     * The x and y arguments are ignored; 30 particles scatter within 10 pixels of the current
     * position.
     */
    public final void initParticles(int x, int y)
    {
        particlePositions = new int[60];
        for(int i = 0; i < particlePositions.length / 2; i++)
        {
            particlePositions[i * 2] = (posX >> 4) + MathUtil.random(-10, 10);
            particlePositions[i * 2 + 1] = (posY >> 4) + MathUtil.random(-10, 10);
        }

        // Counts ints, not particles, so paint draws particleCount / 2 points.
        particleCount = particlePositions.length;
    }

    /**
     * Calls with the current stage change nothing, so a running animation is not restarted.
     */
    public final void setStage(int newStage)
    {
        if(stage != newStage)
        {
            // Stage 2 cannot be replaced by stage 1, so the stage-2 animation can only end through
            // the check in update or another stage.
            if(stage == 2 && newStage == 1)
                return;
            stage = newStage;
            eyeFrame = 0;
            eyeTimer = 0;
            wheelFrame = 0;
            wheelTimer = 0;
            armFrame = 0;
            armTimer = 0;
            frameIndex = 0;
            animTick = 0;
        }
    }
}
