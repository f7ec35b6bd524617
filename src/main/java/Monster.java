/*
 * Game object whose behaviour switches on its type code: types 13, 18 and 19 travel along a list
 * of waypoints, type 29 expires after a countdown, and type 30 plays an effect after a collision.
 * reset must run before the other methods, since it builds the sprites, child objects and size for
 * the type. While dirty is set, update steers along the path, onIdle steps animations and places
 * sprites, and paint draws them. Once dirty is cleared, types 18 and 19 only drive their children
 * through the same methods, and particles from initParticles fade out. Positions are kept at 16
 * units per pixel, as the shifts by 4 show.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Monster extends Body
{
    /**
     * Hand sprite offsets from the base sprite as x,y pairs, one pair per hand frame aFrame.
     */
    private static byte[] offsets = {-12, -4, -12, -6, -12, -4, -12, -6};
    /**
     * Weapon offsets from the base sprite, one row per state, as x,y pairs indexed by bFrame.
     */
    private static byte[][] offsetTable = {{18, -3, 18, -5, 18, -3, 18, -5}, {18, -3, 18, -5, 18, -3, 18, -5}, {18, -1, 18, -1, 16, -10, 16, -10}, {18, -3, 18, -5, 18, -3, 18, -5}};
    
    private int state;
    
    private Sprite bodySprite;
    private Sprite handSprite;
    private Sprite weaponSprite;
    private Sprite baseSprite;
    private Sprite shadowSprite;
    private Sprite effectSprite;
    private int effectFrame;
    
    /**
     * Index of the waypoint last snapped to; pathIndex is the one being headed for.
     */
    private int pathIndexB;
    /**
     * Current travel speed: speedA is used moving forward along the path and speedB moving back.
     */
    private short speed;
    private short speedA;
    private short speedB;    
    private int pathIndex;
    /**
     * pathIndex and pathIndexB as they were at the start of the last update, so restore can undo a
     * waypoint step.
     */
    private int savedPathIndex;
    private int savedOtherIndex;
    /**
     * For type 13, reset turns this into a tick count of 500 / interval, so 10 becomes 50 updates
     * between requests for state 2.
     */
    public int interval;    
    /**
     * Set when the first waypoint repeats as the last one, making the path a loop.
     */
    private boolean pathLoops;
    private boolean reverse;    
    private int frame;
    private int animTick;
    private int subTickX;
    private int cFrame;
    private int aTick;
    private int aFrame;
    private int bTick;
    private int bFrame;

    /**
     * Updates left before a type 29 object clears dirty.
     */
    private int dieTimer;    
    
    /**
     * Type 29 objects owned by type 18 (four) and type 19 (two); this object updates, moves and
     * paints them once it is no longer dirty.
     */
    public Body[] children;    
    /**
     * Type 30 object that type 13 creates when interval is positive; its dirty flag gates entry to
     * state 2.
     */
    public Body child;
    
    /**
     * Pixel x,y pairs for 30 particles, spread by initParticles.
     */
    private int[] particleXY;
    /**
     * Palette the particles pick from at random on every paint.
     */
    private int[] colors = { 4202496, 6303744, 8404992, 10506240, 10526880, 9474192, 7368816, 5263440 };    
    
    //Hand
    private short[][] animSeqA = 
    {
            { 0, 0, 8,  0, 0, 8,  0, 1, 8,  0, 0, 8 }
    };
    
    //Weapon
    private short[][] animSeqB = 
    { 
            { 0, 0, 8,  0, 0, 8,  0, 1, 8,  0, 0, 8 },
            { 0, 0, 8,  0, 0, 8,  0, 1, 8,  0, 0, 8 },
            { 1, 0, 8,  1, 1, 8,  2, 0, 8,  2, 1, 8 },
            { 0, 0, 8,  0, 0, 8,  0, 1, 8,  0, 0, 8 }
    };
    
    //Shadow
    private short[][] animSeqC = 
    { 
            { 0, 0, 24,  0, 1, 2,  0, 2, 2,  0, 1, 2 },
            { 0, 0, 8,  0, 3, 8 },
            { 0, 0, 24,  0, 1, 2,  0, 2, 2,  0, 1, 2 },
            { 0, 4, 8,  0, 5, 8 }
    };
    
    /**
     * Weapon sprites, chosen by the first value of each animSeqB triple. In every animSeq table, a
     * triple's second value is the sprite frame and its third is the hold count.
     */
    private Sprite[] frames2;
    /**
     * Drops by 2 per idle call while particles fade; paint draws particleCount / 2 of them.
     */
    private int particleCount;
    /**
     * Updates since type 13 last tried to enter state 2.
     */
    private int childTimer;
    /**
     * Set when the state 2 weapon sequence completes; reset clears it.
     */
    public boolean attackDone;
    
    /**
     * Used for child objects: they are placed at the origin, and speedA and speedB stay 0 unless
     * reset sets them.
     */
    private Monster(int posX, int posY, int bodyType)
    {
        super(0, 0, bodyType);
    }
    
    public Monster(int posX, int posY, int speed1, int speed2, int bodyType)
    {
        super(posX, posY, bodyType);
        speedA = (short)speed1;
        speedB = (short)speed2;
    }
    
    /**
     * frames holds waypoints as x,y pairs. Example: {10,20, 30,40, 10,20} has six values and its
     * first pair equals its last, so pathLoops is set; a one-point path never loops.
     */
    private void checkClosedPath()
    {
        if (frames != null && frames.length > 2 && frames[0] == frames[frames.length - 2] && frames[1] == frames[frames.length - 1])
        {
            pathLoops = true;
        }
        else
        {
            pathLoops = false;
        }
    }
    
    public final void reset()
    {
        super.reset();
        
        pathIndexB = 0;
        pathIndexB = 0;
        if (frames != null)
        {
            // Heads for waypoint 1 from waypoint 0 (pathIndexB), or stays on waypoint 0 if the
            // path has only one point.
            pathIndex = Math.min((frames.length / 2) - 1, 1);        
        }
        savedPathIndex = 0;
        savedOtherIndex = 0;
        reverse = false;        
        particleCount = 0;
        childTimer = 0;
        effectFrame = 0;
        attackDone = false;
        speed = speedA;
        switch (type)
        {        
            case 13:
            {
                if (interval > 0)
                {
                    interval = (500 / interval);
                    // The child starts with dirty cleared; while it stays that way, update may
                    // move this monster into state 2.
                    child = new Monster(0, 0, 30);
                    child.reset();
                    child.dirty = false;
                }
                checkClosedPath();
                pause(0);
                bodySprite = ScreenManager.makeSprite(25);
                frames2 = new Sprite[] { ScreenManager.makeSprite(60), ScreenManager.makeSprite(63), ScreenManager.makeSprite(47) };
                baseSprite = ScreenManager.makeSprite(66);
                shadowSprite = ScreenManager.makeSprite(44);
                handSprite = ScreenManager.makeSprite(61);
                break;
            }
            
            case 18: 
            {
                bodySprite = ScreenManager.makeSprite(13);
                checkClosedPath();
                break;
            }            
            case 19:
            {
                bodySprite = ScreenManager.makeSprite(20);
                checkClosedPath();
                break;
            }
            case 29:
            {
                bodySprite = ScreenManager.makeSprite(24);
                dieTimer = 100;
                break;
            }
            case 30:
            {
                bodySprite = ScreenManager.makeSprite(33);
                speedA = 5;
                speed = speedA;
                effectSprite = ScreenManager.makeSprite(12);
                break;
            }
        }
        
        switch (type)
        {            
            case 13:
            {                
                // Sizes use 1/16-pixel units like x and y, so 18 << 4 is 288 for an 18-pixel body.
                width = 18 << 4;
                height = 18 << 4;
                spin = 1000;
                radius = width / 2;
                break;
            }            
            case 18:
            case 19:            
            {
                // Types 18 and 19 have no break: after building their children they fall into the
                // 29/30 block to take their size from bodySprite.
                if (type == 18)
                {
                    children = new Body[4];
                }
                else
                {
                    children = new Body[2];
                }
                for (int i = 0; i < children.length; i++)                    
                {
                   children[i] = new Monster(0, 0, 29);
                   children[i].reset();
                   children[i].dirty = false;
                }
            }            
            
            case 29:
            case 30:
            {    
                width = bodySprite.getWidth() << 4; 
                height = bodySprite.getHeight() << 4; 
                if (type == 29 || type == 18 || type == 19)
                {
                    spin = 5;
                }
                else
                {
                    spin = 10;
                }
                break;
            }            
        }
        radius = width;
    }
    
    /**
     * When the position is within one step of the target on both axes, the waypoints advance, the
     * position snaps to the point just reached, and then velocity is aimed at the new target. Open
     * paths ping-pong: with points 0, 1, 2 the target runs 1, 2, then the indices swap and the
     * direction flips to 1, 0, switching between speedA and speedB at each end.
     */
    public final void update()
    {        
        if (dirty)
        {            
            super.update();            
            switch (type)
            {               
                case 13:
                case 18:                    
                case 19:
                {          
                    savedPathIndex = pathIndex;
                    savedOtherIndex = pathIndexB;
                    if (Math.abs(x - (frames[pathIndex << 1] << 4)) <= Math.abs(velX) && Math.abs(y - (frames[(pathIndex << 1) + 1] << 4)) <= Math.abs(velY))
                    {
                        if (!pathLoops)
                        {
                            if (pathIndex < (frames.length / 2) - 1 && pathIndex > 0)
                            {
                                if (reverse)
                                {
                                    pathIndex--;
                                    pathIndexB--;
                                }
                                else
                                {
                                    pathIndex++;
                                    pathIndexB++;
                                }                                
                            }
                            else
                            {
                                int temp = pathIndex;
                                pathIndex = pathIndexB;
                                pathIndexB = temp;
                                reverse = !reverse;
                                speed = reverse ? speedB : speedA;
                            }                            
                        }
                        else
                        {
                            // Loop paths skip the duplicate final point: with four pairs whose
                            // last equals the first, the modulus is 3 and the target runs 1, 2, 0,
                            // 1.
                            pathIndex = (pathIndex + 1) % ((frames.length / 2) - 1);
                            pathIndexB = (pathIndexB + 1) % ((frames.length / 2) - 1);
                        }
                        x = frames[pathIndexB << 1] << 4;
                        y = frames[(pathIndexB << 1) + 1] << 4;
                    }     
                    velX = (frames[pathIndex << 1] << 4) - x;
                    velY = (frames[(pathIndex << 1) + 1] << 4) - y;  
                    // Scales the vector to the target to a length of speed * 15. When dist is that
                    // vector's length, speed 2 gives 30, so (300, 400) with dist 500 becomes (18,
                    // 24). A dist of 0 means the target has been reached, and zeroing the velocity
                    // avoids dividing by it.
                    int base = (speed * 30) >> 1;
                    int dist;
                    if ((dist = GameEngine.isqrt((velX * velX) + (velY * velY))) > 0)
                    {
                        velX = (velX * base) / dist;
                        velY = (velY * base) / dist;
                    }
                    else
                    {
                        velX = 0;
                        velY = 0;                        
                    }
                    if (child != null && type == 13)
                    {
                        // The timer wraps every interval + 2 updates (52 for interval 50), and
                        // state 2 is requested only if the child is not dirty at that moment.
                        if (childTimer > interval)
                        {
                            childTimer = 0;
                            if (!child.dirty)
                            {
                                pause(2);    
                            }
                        }
                        else
                        {
                            childTimer++;
                        }
                    }
                    break;
                }
                case 29:
                {
                    // Starting from 100, dirty clears on the 101st update, when the timer reaches
                    // -1.
                    dieTimer--;
                    if (dieTimer < 0)
                    {
                        dirty = false;
                    }
                    break;
                }
            }
            switch (type)
            {
                case 13:
                {                    
                    switch (state)
                    {
                        case 1:
                        case 0:
                        {
                            return;
                        }
                        case 2:
                        {
                            // Ends state 2 on the last weapon frame (index 3) once its hold
                            // counter reaches 7, one below that frame's hold of 8. The monster
                            // then returns to state 0 and reports attackDone.
                            if (bFrame >= 3 && bTick >= animSeqB[state][(bFrame * 3) + 2] - 1)
                            {
                                pause(0);
                                attackDone = true;
                            }
                            break;
                        }
                    }
                    break;                    
                }
            }
        }
        else
        {                      
            // An inactive type 18 or 19 keeps driving those children that are still dirty or
            // stopped.
            switch (type)
            {              
                case 18:            
                case 19:
                {
                    for (int i = 0; i < children.length; i++)
                    {
                        if (children[i].dirty || children[i].stopped)
                        {
                            children[i].update();
                        }
                    }
                    break;
                }                    
            }
        }
    }
    
    /**
     * A triple holds for its hold count plus one calls, because each counter is tested before it
     * is incremented. With a hold of 8, each weapon frame shows for 9 calls, so the four-frame
     * state 2 sequence takes 36.
     */
    public final void onIdle()
    {  
        if (dirty)
        {
            switch (type)
            { 
                case 13:
                {                    
                    // The first value of the current weapon triple chooses which frames2 sprite is
                    // drawn.
                    weaponSprite = frames2[animSeqB[state][bFrame * 3]];                    
                    if (subTickX > animSeqC[state][(cFrame * 3) + 2])
                    {
                        cFrame = (cFrame + 1) % (animSeqC[state].length / 3);
                        subTickX = 0;
                    }                    
                    if (bTick > animSeqB[state][(bFrame * 3) + 2])
                    {
                        bFrame = (bFrame + 1) % (animSeqB[state].length / 3);
                        bTick = 0;
                    }
                    if (aTick > animSeqA[0][(aFrame * 3) + 2])
                    {
                        aFrame = (aFrame + 1) % (animSeqA[0].length / 3);
                        aTick = 0;
                    }                    
                    aTick++;
                    bTick++;
                    subTickX++;                 
                    // The base is centred horizontally on x with its top at y; body, shadow,
                    // weapon and hand are placed from it in pixels.
                    baseSprite.setPosition((x >> 4) - baseSprite.getWidth() / 2, y >> 4);
                    bodySprite.setPosition(baseSprite.getX() - 4, baseSprite.getY() - 26);
                    shadowSprite.setPosition(bodySprite.getX() + 6, bodySprite.getY() + 12);
                    weaponSprite.setPosition(baseSprite.getX() + offsetTable[state][bFrame * 2], baseSprite.getY() + offsetTable[state][(bFrame * 2) + 1]);
                    handSprite.setPosition(baseSprite.getX() + offsets[aFrame << 1], baseSprite.getY() + offsets[(aFrame << 1) + 1]);
                    break;
                }
                case 30:
                {
                    // After a collision, a type 30 effect plays one frame per call through its
                    // whole frame sequence, and then the object clears dirty. There is no break,
                    // so the body sprite is positioned as well.
                    if (stopped)
                    {
                        if (effectFrame >= effectSprite.getFrameSequenceLength())
                        {
                            dirty = false;
                            effectFrame = 0;
                            return;
                        }
                        effectSprite.setPosition((x >> 4) - effectSprite.getWidth() / 2, (y >> 4) - effectSprite.getHeight() / 2);
                        effectSprite.setFrame(effectFrame);
                        effectFrame++;
                    }
                }
                case 18:
                case 19:                
                case 29:
                {
                    bodySprite.setPosition((x >> 4) - bodySprite.getWidth() / 2, (y >> 4) - bodySprite.getHeight() / 2);                    
                    // Advances the body frame on every call and wraps at the sequence length.
                    frame = (frame + 1) % bodySprite.getFrameSequenceLength();
                    break;
                }
            }
        }
        else
        {                       
            switch (type)
            {
                case 18:
                case 19:
                {
                    for (int i = 0; i < children.length; i++)
                    {
                        if (children[i].dirty || children[i].stopped)
                        {
                            children[i].onIdle();
                        }
                    }
                }
                // Types 18 and 19 fall through here too. From 60, particleCount reaches -2 on the
                // 31st call, and then stopped clears.
                case 29:
                {
                    particleCount -= 2;
                    if (particleCount < 0)
                    {
                        stopped = false;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Active objects move themselves; an inactive 18 or 19 moves only dirty children, while update
     * and paint also take stopped ones.
     */
    public final void move()
    {        
        if (dirty)
        {            
            super.move();            
        }
        else
        {   
            switch (type)
            {
                case 18:
                case 19:
                {
                    for (int i = 0; i < children.length; i++)
                    {
                        if (children[i].dirty)
                        {
                            children[i].move();
                        }
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Layers are drawn body, base, hand, weapon, shadow, so each later one covers the earlier
     * ones.
     */
    public final void paint(Graphics g)
    {        
        if (dirty)
        {
            switch (type)
            {
                case 13:
                {
                    bodySprite.setFrame(frame);
                    bodySprite.paint(g);
                    baseSprite.paint(g);
                    handSprite.setFrame(animSeqA[0][(aFrame * 3) + 1]);
                    handSprite.paint(g);
                    weaponSprite.setFrame(animSeqB[state][(bFrame * 3) + 1]);
                    weaponSprite.paint(g);
                    shadowSprite.setFrame(animSeqC[state][(cFrame * 3) + 1]);
                    shadowSprite.paint(g);
                    break;
                }            
                default:
                {
                    // A stopped object that has an effect shows the effect in place of its body.
                    if (stopped && effectSprite != null)
                    {
                        effectSprite.paint(g);
                    }
                    else
                    {
                        bodySprite.setFrame(frame);
                        bodySprite.paint(g);
                    }
                }
            }
        }
        else
        {
            switch (type)
            {
                case 18:
                case 19:                
                {
                    for (int i = 0; i < children.length; i++)
                    {
                        if (children[i].dirty || children[i].stopped)
                        {
                            children[i].paint(g);
                        }
                    }
                    break;
                }
            }
            // Particles are drawn as 3-pixel crosses in a random palette colour. Each paint nudges
            // every particle by GameEngine.randomRange(-1, 1) on both axes, and fewer are drawn as
            // onIdle lowers particleCount.
            if (stopped)
            {
                for (int i = 0; i < particleCount / 2; i++)
                {
                    g.setColor(colors[GameEngine.randomRange(0, colors.length - 1)]);
                    g.drawLine(particleXY[i * 2] - 1, particleXY[(i * 2) + 1], particleXY[i * 2] + 1, particleXY[(i * 2) + 1]);
                    g.drawLine(particleXY[i * 2], particleXY[(i * 2) + 1] - 1, particleXY[i * 2], particleXY[(i * 2) + 1] + 1);
                    particleXY[i*2] += GameEngine.randomRange(-1, 1);
                    particleXY[(i * 2) + 1] += GameEngine.randomRange(-1, 1);
                }
            }
        }
    }
    
    public final void onCollide(Body object)
    {
        switch (type)
        {
            case 30:
            {
                // A type 30 object stops on hitting anything but type 17, which starts its effect
                // in onIdle and paint.
                if (object.type != 17)
                {
                    stopped = true;
                }
                break;
            }
        }
    }
    
    /**
     * Type 13 also returns to the waypoint indices saved at the start of the last update, undoing
     * any step taken then.
     */
    public final void restore()
    {
        super.restore();
        
        switch (type)
        {
            case 13:
            {
                this.pathIndex = savedPathIndex;
                this.pathIndexB = savedOtherIndex;
                break;
            }
        }
    }
    
    /**
     * Scatters 30 points around the pixel position (x >> 4, y >> 4), offset by
     * GameEngine.randomRange(-10, 10) on each axis, and sets the countdown to 60.
     */
    public final void initParticles(int px, int py)
    {
        particleXY = new int[60];
        for (int i = 0; i < particleXY.length / 2; i++)
        {
            particleXY[i*2] = (x >> 4) + GameEngine.randomRange(-10, 10);
            particleXY[(i * 2) + 1] = (y >> 4) + GameEngine.randomRange(-10, 10);
        }
        particleCount = particleXY.length;
    }
    
    /**
     * Switches the animation state and restarts every sequence at its first triple. A request for
     * the current state is ignored so a running sequence is not restarted, and state 1 cannot
     * interrupt state 2. The restart matters because rows differ in length: animSeqC[1] has two
     * triples, so a cFrame of 3 left over from state 0 would read past its end.
     */
    public final void pause(int state)
    {
        if (this.state == state || (this.state == 2 && state == 1))
        {
            return;
        }
        this.state = state;
        
        cFrame = 0;
        subTickX = 0;
        aFrame = 0;
        aTick = 0;
        bFrame = 0;
        bTick = 0;
        frame = 0;
        animTick = 0;
    }
}
