import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas that runs the game loop and shows it; the loop ends the MIDlet
 * through exitMidlet once MainCanvas.stopped is set.
 */
public final class Main extends MIDlet
{
    public static Main main;

    /** The jar's MIDlet-Version, shown in the About text. */
    public static String version = "1.0";

    private MainCanvas canvas;

    private boolean exiting;

    protected final void startApp()
    {
        if (canvas == null)
        {
            main = this;
            String v = getAppProperty("MIDlet-Version");
            if (v != null)
            {
                version = v;
            }
            canvas = new MainCanvas();
            // Nothing else sets the screen size, and ScreenManager reads it on its second tick.
            canvas.updateScreenSize();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        exiting = true;
        MainCanvas.stopped = true;
    }

    public final void exitMidlet()
    {
        if (exiting)
        {
            return;
        }
        destroyApp(true);
        notifyDestroyed();
    }
}
