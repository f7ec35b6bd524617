/*
 * Runs the game's fixed-rate loop on its own thread and turns device input into the game's key
 * codes. The constructor builds the ScreenManager and starts the thread. Each pass calls
 * ScreenManager.update, bumps its tick counter, then repaints and blocks until paint has run, so
 * update and paint alternate. Size callbacks write the screen size and centre into ScreenManager's
 * static fields, and visibility changes pause the game. mapKey reads a static table that
 * initKeyMap fills by probing key codes, so its results depend on initKeyMap having run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that owns the game loop thread and maps device key codes onto the game's own key codes;
 * one instance drives one ScreenManager.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{
    /**
     * Loop flag for run(). It is static and public, so setting it anywhere ends the loop after the
     * current pass; then music is handled and the MIDlet exits.
     */
    public static boolean stopped = false;
    
    private ScreenManager game;
    
    /**
     * Measured duration of the last pass in milliseconds, clamped and overwritten in run().
     */
    private static int frameTime;
    
    private Thread loopThread;
    
    /**
     * Ten slots of device key codes, filled by initKeyMap and searched by mapKey. Slots 0–3 hold
     * left, up, right and down and 4 the fire key. Slots 5 and 6 hold the left and right soft or
     * selection keys, 7 a third soft key, 8 an end/back key and 9 a clear key. Integer.MAX_VALUE
     * marks a slot with no key yet.
     */
    private static int[] keyMap = new int[10];
    
    public MainCanvas() 
    {
        // GameCanvas(false) keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);

        setFullScreenMode(true);
                
        game = new ScreenManager(this);
        // The loop starts inside the constructor, so ScreenManager must be fully built before this point
        // because run() calls game.update() right away.
        loopThread = new Thread(this);
                
        loopThread.start();
    }
    
    
    /**
     * Copies the current canvas size into ScreenManager; the centre uses integer division, so a
     * 175-pixel width gives centerX 87.
     */
    public final void updateScreenSize()
    {
        ScreenManager.screenWidth = getWidth();
        ScreenManager.screenHeight = getHeight();
        
        ScreenManager.centerX = ScreenManager.screenWidth / 2;
        ScreenManager.centerY = ScreenManager.screenHeight/ 2;
    }
    
    /**
     * Same computation as updateScreenSize, but with the size the platform passes to the callback.
     */
    protected final void sizeChanged(int w, int h)
    {
        ScreenManager.screenWidth = w;
        ScreenManager.screenHeight = h;
        
        ScreenManager.centerX = ScreenManager.screenWidth / 2;
        ScreenManager.centerY = ScreenManager.screenHeight/ 2;
    }
    
    /**
     * Game loop aiming at one pass per 62 ms. Exceptions from update are printed and swallowed so
     * one failing frame does not end the loop, and the tick counter still advances.
     */
    public final void run() 
    {
        while (!stopped) 
        {
             long startTime = System.currentTimeMillis();
            
             try
             {                 
                game.update();
             }
             catch (Exception e)
             {
                 e.printStackTrace();
             }
             
             ScreenManager.lastTickTime++;          
             
             // serviceRepaints blocks until paint has finished, so the measured frame time
             // includes drawing and the next update never overlaps a paint.
             repaint();
             serviceRepaints();
            
                 long endTime = System.currentTimeMillis();                 
                 frameTime = (int)(endTime - startTime);
                 // A pass over 500 ms is treated as exactly 62 ms, which gives a wait of 0 and so
                 // no sleep. Otherwise a 20 ms pass sleeps 42 ms, and a 70 ms pass gives a
                 // negative wait, so the next pass starts at once.
                 if (frameTime > 500)
                 {
                     frameTime = 62;
                 }
                 long waitTime = (62 - frameTime);

                 if (waitTime > 0)
                 {
                     frameTime = 62;
                     try 
                     {
                         Thread.sleep(waitTime);
                     } 
                     catch (InterruptedException e)
                     {
                        e.printStackTrace();
                     }   
                 }
        }
        // Reached only after stopped is set; the music call and exitMidlet both run on the loop
        // thread.
        if (ScreenManager.musicEnabled)
        {
            ScreenManager.playMusic(-1);
        }
        Main.main.exitMidlet();
    }
    
    public final void paint(Graphics g)
    {   
        // Clips and clears the whole screen to black before the game draws, so anything the game
        // leaves undrawn, or a paint that throws, shows as black.
        g.setClip(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, ScreenManager.screenWidth, ScreenManager.screenHeight);
         
        try
        {
            game.paint(g);
        }
        catch (Exception e)
        {
            e.printStackTrace();        
        }
    }  
   
    public final void keyPressed(int keyCode)
    {
        game.keyPressed(mapKey(keyCode));
    }
    
    public final void keyReleased(int keyCode) 
    {
        game.keyReleased(mapKey(keyCode));
    }   
    
    /**
     * Becoming visible and becoming hidden both pause the game.
     */
    public final void showNotify()
    {   
        pauseGame();
    }
    
    public final void hideNotify()
    {        
        pauseGame();
    }
    
    /**
     * Pauses with state 8 unless the state is already 8, 10 or 1, so a repeated notification does
     * not pause again.
     */
    public final void pauseGame()
    {       
        if (ScreenManager.state != 8 && ScreenManager.state != 10 && ScreenManager.state != 1)
        {
            game.pause(8);
        }
    }

    public final void commandAction(Command command, Displayable displayable) 
    {
    }
     
    /**
     * Finds the slot whose stored code matches by linear search and returns that slot's fixed game
     * code. An unmatched code, and a match in slot 9, fall to the default and come back unchanged.
     * Example: initKeyMap presets slot 4 to -5 and turns it into 5, so a press of -5 is looked up
     * as 5, found at index 4 and returned as 21.
     */
    private static int mapKey(int keyCode) 
    { 
        int index = Integer.MAX_VALUE;
        int absCode = Math.abs(keyCode);
        // code 8 is looked up with its sign, all others by absolute value
        int lookupCode = (absCode == 8) ? keyCode : absCode;
        // initKeyMap stores codes in the same form, so a stored -8 only matches a press of -8,
        // while a stored 3 matches both 3 and -3.
        for (int i = 0; i < keyMap.length; i++)
        {
            if (keyMap[i] == lookupCode)
            {
                index = i;
                break;
            }
        }
        switch (index) 
        {
           case 0 : return 18;
           case 1 : return 15;
           case 2 : return 16;
           case 3 : return 17;
           case 4 : return 21;
           case 5 : return 19;
           case 6 : return 20;  
           case 7 : return 22;  
           case 8 : return 31;  
           default: return keyCode;
        }
    }
        
    /**
     * Builds keyMap by probing every code from -127 to 126 with getGameAction and getKeyName. A
     * slot goes to the first code in ascending order that qualifies and is not overwritten later,
     * so negative codes win over positive ones for the same slot. Digit, star and pound keys are
     * never mapped.
     */
    public final void initKeyMap()
    { 
        for (int i = 0; i < keyMap.length; i++)
        {
            // Integer.MAX_VALUE is the unbound mark that isKeyBound tests.
            keyMap[i] = Integer.MAX_VALUE;        
        }
        // These presets are not the mark, so isKeyBound already reports slots 4, 5 and 6 as taken.
        keyMap[5] = -6;
        keyMap[6] = -7;        
        keyMap[4] = -5;
        
        int keyCode;
        int gameCode;
        String keyName;
        boolean hasGameCode;
        boolean hasKeyName;
        for (int i = -127; i < 127; i++) 
        {
            gameCode = Integer.MAX_VALUE;
            keyCode = i;
            hasGameCode = false;
            keyName = "n/a";
            hasKeyName = false;
            // getGameAction and getKeyName throw IllegalArgumentException for codes the device
            // does not have; catching it lets the probe move on with the matching flag left false.
            try
            {
                gameCode = getGameAction(keyCode);
                hasGameCode = true;
            }
            catch (Exception ex)
            {                                
            }
            try
            {
                // Lower-casing makes the name tests case-insensitive; a null name would throw here
                // and leave hasKeyName false.
                keyName = getKeyName(keyCode).toLowerCase();
                hasKeyName = true;
            }
            catch (Exception ex)
            {                 
            }
            
            // Direction slots reject keys whose name contains "selection", and the fire slot
            // rejects soft, call, send and confirm keys. When no name could be read, keyName stays
            // "n/a", which passes these tests.
            if (hasGameCode && gameCode != Integer.MAX_VALUE && !isNumericKey(keyCode))
            {
                switch (gameCode)
                {        
                    case Canvas.LEFT: 
                        if (!isKeyBound(0) && !contains(keyName, "selection")) { keyMap[0] = keyCode; } 
                        break;
                    case Canvas.UP:
                        if (!isKeyBound(1) && !contains(keyName, "selection")) { keyMap[1] = keyCode; } 
                        break;
                    case Canvas.RIGHT:
                        if (!isKeyBound(2) && !contains(keyName, "selection")) { keyMap[2] = keyCode; } 
                        break;
                    case Canvas.DOWN:
                        if (!isKeyBound(3) && !contains(keyName, "selection")) { keyMap[3] = keyCode; } 
                        break;
                    case Canvas.FIRE:
                        if (!isKeyBound(4) && !contains(keyName, "soft") && !contains(keyName, "call") && !contains(keyName, "send") && !contains(keyName, "confirm")) { keyMap[4] = keyCode; } 
                        break;
                }    
            }
            if (hasKeyName && keyName != null && !keyName.equals("n/a") && !isNumericKey(keyCode))
            {    
                // Soft key names are tested with separate ifs, so a name containing both "1" and
                // "right" can fill two slots.
                if (contains(keyName, "soft"))
                {
                    if (!isKeyBound(5) && (contains(keyName, "1") || contains(keyName, "left"))) { keyMap[5] = keyCode; }
                    if (!isKeyBound(6) && (contains(keyName, "2") || contains(keyName, "right"))) { keyMap[6] = keyCode; }
                    if (!isKeyBound(7) && contains(keyName, "3")) { keyMap[7] = keyCode; }
                }
                else if (contains(keyName, "selection"))
                {
                    if (!isKeyBound(5) && contains(keyName, "left")) { keyMap[5] = keyCode; }
                    if (!isKeyBound(6) && contains(keyName, "right")) { keyMap[6] = keyCode; }
                }
                else
                {                                                             
                    // An else-if chain: a name fills at most one slot, the first in this order
                    // that is free and matches. "up" and "down" are skipped when the name also
                    // contains "side", and a bare "c" counts as clear only when getGameAction
                    // returned 0, meaning no game action.
                    if (!isKeyBound(4) && (contains(keyName, "navi-center") || contains(keyName, "center") || contains(keyName, "select"))) { keyMap[4] = keyCode; }
                    else if (!isKeyBound(0) && contains(keyName, "left")) { keyMap[0] = keyCode; }
                    else if (!isKeyBound(2) && contains(keyName, "right")) { keyMap[2] = keyCode; }
                    else if (!isKeyBound(1) && contains(keyName, "up") && !contains(keyName, "side")) { keyMap[1] = keyCode; }
                    else if (!isKeyBound(3) && contains(keyName, "down") && !contains(keyName, "side")) { keyMap[3] = keyCode; }
                    else if (!isKeyBound(8) && (contains(keyName, "end") || contains(keyName, "on/off") || contains(keyName, "back"))) { keyMap[8] = keyCode; }
                    else if (!isKeyBound(9) && (contains(keyName, "clear") || (keyName.equals("c") && gameCode == 0))) { keyMap[9] = keyCode; }
                }       
            }            
        }
        // Stores absolute values to match mapKey's lookup; ±8 keeps its sign, and the MAX_VALUE
        // mark stays unchanged.
        for (int i = 0; i < keyMap.length; i++)
        {
            if (Math.abs(keyMap[i]) != 8)
            {
                keyMap[i] = Math.abs(keyMap[i]);
            }
        }
    }
    
    /**
     * MIDP defines the numeric key codes as 48–57 for digits 0–9, 42 for star and 35 for pound.
     */
    private static boolean isNumericKey(int keyCode)
    {
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) { return true; }
        return false;
    }
    
    private static boolean contains(String str, String what)
    {
        if (str.indexOf(what) != -1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * True when the slot holds anything but the MAX_VALUE mark.
     */
    private static boolean isKeyBound(int slot)
    {
        if (keyMap[slot] != Integer.MAX_VALUE) { return true; }
        
        return false;
    }
    
    
}
