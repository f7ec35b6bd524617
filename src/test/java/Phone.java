import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: starts the game's MIDlet (Main) inside MicroEmulator without a window, as
 * org.microemu.app.Headless does, presses the phone's keys and reads the game's fields. The game's
 * classes live in MicroEmulator's MIDlet class loader, so they are reached by reflection.
 * The record store is kept from one start to the next, like a phone's memory.
 */
final class Phone
{
    static final int LEFT = -3, UP = -1, RIGHT = -4, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static RecordStoreManager memory;

    final MIDlet midlet;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /** A first start: an empty record store. */
    static Phone firstStart()
    {
        memory = null;
        return start();
    }

    /** A start that finds the record store of the previous start. */
    static Phone start()
    {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext()
        {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() { return display; }

            public InputMethod getDeviceInputMethod() { return input; }

            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }

            public FontManager getDeviceFontManager() { return fonts; }

            public java.io.InputStream getResourceAsStream(String name)
            {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("Main");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (memory != null)
        {
            emulator.setRecordStoreManager(memory);
        }
        memory = emulator.getRecordStoreManager();
        emulator.initMIDlet(true);
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        return phone;
    }

    /** Ends the MIDlet as the phone does when it is switched off. */
    void stop()
    {
        try
        {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        MIDletBridge.notifyDestroyed();
    }

    void press(int key)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        sleep(150);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(150);
    }

    /** Plays the level that runs now as the player does: reads each text on, shoots (angle, power pairs) and confirms the end; with no shots left it returns when aiming. */
    void play(int... shots)
    {
        int shot = 0;
        long end = System.currentTimeMillis() + 90000;
        while ((state() == 7 || state() == 0) && System.currentTimeMillis() < end)
        {
            if (state() == 0)
            {
                sleep(50);
                continue;
            }
            int phase = engineInt("gameState");
            boolean reading = ((Boolean) field(engine(), "tutorialActive")).booleanValue();
            int step = engineInt("tutorialIndex");
            if (reading || phase == 4 || phase == 5 || phase == 6 || phase == 8 || phase == 9)
            {
                press(FIRE);
            }
            else if (phase == 1 && engineInt("levelWorld") == 6 && step == 3)
            {
                press(RIGHT);
            }
            else if (phase == 1 && engineInt("levelWorld") == 6 && step == 4)
            {
                press(LEFT);
            }
            else if (phase == 1 && shot == shots.length)
            {
                return;
            }
            else if (phase == 1)
            {
                shoot(shots[shot], shots[shot + 1]);
                shot += 2;
            }
            else
            {
                sleep(50);
            }
        }
    }

    /** In a level: turns the aim to the angle, then holds fire until the power bar shows the power. */
    void shoot(final int angle, final int power)
    {
        waitUntil(new Check() { public boolean ok() { return engineInt("gameState") == 1; } }, 20000);
        int turn = ((angle - engineInt("ballAimAngle")) + 360) % 360 <= 180 ? RIGHT : LEFT;
        if (engineInt("ballAimAngle") != angle)
        {
            holdUntil(turn, new Check() { public boolean ok() { return engineInt("ballAimAngle") == angle; } });
        }
        holdUntil(FIRE, new Check() { public boolean ok() { return engineInt("sliderValue") >= power; } });
    }

    private void holdUntil(int key, Check check)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        while (!check.ok())
        {
            sleep(2);
        }
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sleep(150);
    }

    int engineInt(String name)
    {
        return ((Integer) field(engine(), name)).intValue();
    }

    void type(String keys)
    {
        for (int i = 0; i < keys.length(); i++)
        {
            press(keys.charAt(i));
        }
    }

    /** From a first start: picks the language at the cursor, says no to music, reaches the main menu. */
    static Phone toMainMenu()
    {
        Phone phone = firstStart();
        phone.waitForState(2, 10000);
        phone.press(FIRE);
        phone.noMusicToMainMenu();
        return phone;
    }

    /** At the music question: says no and passes the title to the main menu. */
    private void noMusicToMainMenu()
    {
        waitForScreen(3, 61, 10000);
        press(SOFT_RIGHT);
        waitForState(5, 10000);
        press(FIRE);
        waitForScreen(6, 20, 10000);
    }

    /** A later start that finds a saved player and progress, up to the Play menu. */
    static Phone withProgress(String progress)
    {
        Phone phone = toMainMenu();
        call(phone.manager(), "writeRecord", progress, Integer.valueOf(3));
        call(phone.manager(), "writeRecord", "ANNA 123456789 11", Integer.valueOf(7));
        phone.stop();
        phone = start();
        phone.noMusicToMainMenu();
        phone.press(FIRE);
        phone.waitForScreen(6, 21, 10000);
        phone.press(DOWN);
        return phone;
    }

    /** Waits for the galaxy map to stand still; it takes no keys while it zooms or slides. */
    void mapStill()
    {
        waitForState(11, 10000);
        waitUntil(new Check()
        {
            public boolean ok()
            {
                Object map = manager();
                return !((Boolean) field(map, "zoomingIn")).booleanValue() && !((Boolean) field(map, "zoomingOut")).booleanValue()
                    && !((Boolean) field(map, "returning")).booleanValue() && !((Boolean) field(map, "moving")).booleanValue();
            }
        }, 10000);
    }

    /** From a later start with the progress, the level of the saved map node, ready to aim. */
    static Phone inLevel(String progress)
    {
        Phone phone = withProgress(progress);
        phone.press(FIRE);
        phone.mapStill();
        phone.press(FIRE);
        phone.waitForScreen(7, 51, 10000);
        phone.play();
        return phone;
    }

    /** Moves the menu's cursor to the line and selects it. */
    void select(int line)
    {
        for (int i = 0; i < 8 && line() != line; i++)
        {
            press(line() < line ? DOWN : UP);
        }
        press(FIRE);
    }

    /** The line of the menu's cursor. */
    int line()
    {
        return ((Integer) field(manager(), "menu", "currentLine")).intValue();
    }

    String[] strings()
    {
        return (String[]) get("ScreenManager", "strings");
    }

    /** A static field of one of the game's classes. */
    Object get(String className, String field)
    {
        try
        {
            return field(midlet.getClass().getClassLoader().loadClass(className), field).get(null);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    int state()
    {
        return ((Integer) get("ScreenManager", "state")).intValue();
    }

    int screen()
    {
        return ((Integer) get("ScreenManager", "screenId")).intValue();
    }

    Object manager()
    {
        return get("ScreenManager", "instance");
    }

    Object engine()
    {
        return field(manager(), "engine");
    }

    /** Follows a chain of instance fields from an object. */
    static Object field(Object from, String... names)
    {
        try
        {
            for (int i = 0; i < names.length; i++)
            {
                from = field(from.getClass(), names[i]).get(from);
            }
            return from;
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void set(Object on, String name, Object value)
    {
        try
        {
            field(on.getClass(), name).set(on, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static Object call(Object on, String name, Object... args)
    {
        try
        {
            for (Class<?> c = on.getClass(); c != null; c = c.getSuperclass())
            {
                for (Method m : c.getDeclaredMethods())
                {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                    {
                        m.setAccessible(true);
                        return m.invoke(on, args);
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException
    {
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The text of record slot n of store "ds", as the game reads it. */
    String record(int slot)
    {
        return (String) call(manager(), "readRecord", Integer.valueOf(slot));
    }

    interface Check
    {
        boolean ok();
    }

    void waitForState(final int state, long millis)
    {
        waitUntil(new Check() { public boolean ok() { return state() == state; } }, millis);
    }

    void waitForScreen(final int state, final int screen, long millis)
    {
        waitUntil(new Check() { public boolean ok() { return state() == state && screen() == screen; } }, millis);
    }

    static void waitUntil(Check check, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
