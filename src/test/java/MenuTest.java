/*
 * Checks the menus by pressing keys and reading the menu object that ScreenManager holds: its
 * header rows, item rows, cursor line and enabled flags. Expected texts come from
 * ScreenManager.strings, so the checks follow whatever language is loaded. The one exception is
 * the language switch, which checks a single German word. open moves down from wherever the cursor
 * already is, so each call's count depends on where the previous step left the cursor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    @Test
    public void mainMenuCursorEntersASubmenuAndBackRestoresIt() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        String[] s = phone.strings();
        assertEquals(s[12], header(phone));
        assertArrayEquals(new String[] {s[0], s[1], s[14], s[5], s[6], s[7]}, items(phone));
        keys(phone, Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, phone.line());
        open(phone, 0, 6, 22);
        assertEquals(s[1], header(phone));
        assertArrayEquals(new String[] {s[149], s[28]}, items(phone));
        assertEquals(0, phone.line());
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(6, 20, 2000);
        assertEquals(1, phone.line());
        assertEquals(s[0], items(phone)[0]);
        // an index past the last item selects the last item
        final Object menu = menu(phone);
        Thread seek = new Thread() { public void run() { Phone.call(menu, "scrollBy", Integer.valueOf(9)); } };
        seek.start();
        seek.join(5000);
        assertFalse(seek.isAlive());
        assertEquals(5, phone.line());
        phone.stop();
    }

    @Test
    public void highScoreTablesShowTheDefaults() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        open(phone, 1, 6, 22);
        open(phone, 0, 6, 28);
        assertEquals(phone.strings()[149], header(phone));
        assertEquals("DEXTER 75000\nKATE 70000\nCHRIS 65000\nROCKY 60000\nKELLY 50000\n", undotted(phone));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(6, 22, 2000);
        open(phone, 1, 6, 29);
        open(phone, 1, 6, 47);
        assertEquals(phone.strings()[142], header(phone));
        assertEquals("DEXTER 5000\nKATE 4500\nCHRIS 4000\nROCKY 3500\nKELLY 3000\n", undotted(phone));
        phone.stop();
    }

    @Test
    public void optionsToggleMusicChangeLanguageAndResetProgress() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        // Options is screen 33. Item 1 shows the music label with s[17] because toMainMenu
        // answered no; DOWN and FIRE turn music on and the label switches to s[16].
        open(phone, 2, 6, 33);
        String[] s = phone.strings();
        assertEquals(s[3] + ": " + s[17], items(phone)[1]);
        keys(phone, Phone.DOWN, Phone.FIRE);
        assertTrue(((Boolean) phone.get("ScreenManager", "musicEnabled")).booleanValue());
        assertEquals(s[3] + ": " + s[16], items(phone)[1]);

        open(phone, 1, 6, 36);
        open(phone, 1, 6, 33);
        assertEquals("Spielen", phone.strings()[0]);
        assertEquals(phone.strings()[13], items(phone)[0]);
        assertEquals("1", phone.record(0));

        // a saved profile, so that the reset has something to undo
        Object manager = phone.manager();
        // writeRecord and playerName fake a saved player directly. UP, UP and FIRE reach the reset
        // item, which first shows a message and leaves slot 7 unchanged.
        Phone.call(manager, "writeRecord", "ANNA 123456789 11", Integer.valueOf(7));
        Phone.set(manager, "playerName", "ANNA");
        keys(phone, Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue(((Boolean) Phone.field(manager, "messageVisible")).booleanValue());
        assertEquals("ANNA 123456789 11", phone.record(7));
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 33, 2000);
        assertEquals(" 123456789 11", phone.record(7));
        assertEquals("1", phone.record(0));
        phone.press(Phone.SOFT_RIGHT);
        keys(phone, Phone.UP, Phone.UP);
        open(phone, 0, 6, 21);
        assertFalse(((boolean[]) Phone.field(menu(phone), "itemEnabled"))[1]);
        phone.stop();
    }

    @Test
    public void bothHelpPagesShowTheirText() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        String[] s = phone.strings();
        open(phone, 3, 6, 23);
        open(phone, 0, 6, 27);
        assertEquals(s[29], header(phone));
        assertEquals(s[103], text(phone));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(6, 23, 2000);
        open(phone, 1, 6, 25);
        assertEquals(s[28], header(phone));
        assertEquals(s[104], text(phone));
        phone.stop();
    }

    @Test
    public void aboutShowsTheVersionAndTyping8776UnlocksTheMaps() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        open(phone, 4, 6, 24);
        String about = phone.strings()[34];
        assertTrue(about.contains("[Ver]"));
        assertEquals(about.replace("[Ver]", "1.0"), text(phone));
        phone.type("8776");
        phone.waitForScreen(6, 20, 2000);
        assertArrayEquals(new int[] {1023, 2047, 1023}, (int[]) phone.get("ScreenManager", "unlockMasks"));
        assertTrue(phone.record(3), phone.record(3).endsWith(" 1023 2047 1023"));
        phone.stop();
    }

    @Test
    public void exitAsksThenBackKeepsTheCursorAndYesEndsTheMidlet() throws Exception
    {
        final Phone phone = Phone.toMainMenu();
        open(phone, 5, 3, 63);
        assertEquals(phone.strings()[35], join((String[]) Phone.field(phone.manager(), "textLines")));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitForScreen(6, 20, 2000);
        assertEquals(5, phone.line());
        open(phone, 0, 3, 63);
        // the MIDlet is gone before a release could be sent
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.SOFT_LEFT);
        // Answering yes takes the game to state 9 and sets MainCanvas.stopped.
        phone.waitForState(9, 2000);
        assertTrue(((Boolean) phone.get("MainCanvas", "stopped")).booleanValue());
        // Main.exitMidlet: destroyApp, then notifyDestroyed drops the MIDlet's context
        Phone.waitUntil(new Phone.Check() { public boolean ok() { return MIDletBridge.getMIDletContext(phone.midlet) == null; } }, 2000);
        // exitMidlet's call to destroyApp set exiting. The test has no phone.stop because the
        // MIDlet has already ended.
        assertTrue((Boolean) Phone.field(phone.midlet, "exiting"));
    }

    /**
     * Presses each key in turn, with the pauses of Phone.press, so every key finishes before the
     * next.
     */
    private static void keys(Phone phone, int... keys)
    {
        for (int key : keys)
        {
            phone.press(key);
        }
    }

    /** Moves the cursor down, selects, and waits for the screen. */
    private static void open(Phone phone, int downs, int state, int screen)
    {
        for (int i = 0; i < downs; i++)
        {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen(state, screen, 5000);
    }

    /**
     * Reads the menu from the manager on every call, so the helpers always see the menu currently
     * shown, including one rebuilt after a language change.
     */
    private static Object menu(Phone phone)
    {
        return Phone.field(phone.manager(), "menu");
    }

    /**
     * Joins the header rows, which the help pages and tables compare against single strings.
     */
    private static String header(Phone phone)
    {
        return join((String[]) Phone.field(menu(phone), "headerLines"));
    }

    /** The menu's items, each with its wrapped rows joined back. */
    private static String[] items(Phone phone)
    {
        Object[] lines = (Object[]) Phone.field(menu(phone), "lines");
        String[] items = new String[lines.length];
        for (int i = 0; i < lines.length; i++)
        {
            items[i] = join((String[]) lines[i]);
        }
        return items;
    }

    /**
     * Puts all of a page's or table's item rows together as one string.
     */
    private static String text(Phone phone)
    {
        return join(items(phone));
    }

    /** A score table's text with each row's dots read as one space. */
    private static String undotted(Phone phone)
    {
        return text(phone).replaceAll("\\.+", " ");
    }

    /**
     * Joins with nothing between the rows, so the result equals the original string only if
     * wrapping kept every character, spaces included, in the rows.
     */
    private static String join(String[] rows)
    {
        StringBuilder b = new StringBuilder();
        for (String row : rows)
        {
            b.append(row);
        }
        return b.toString();
    }
}
