/*
 * Drives a Phone harness through startup by pressing keys and waiting for numbered states or
 * screens, then checks the displayed strings, stored records and a ScreenManager field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void firstStartChoosesALanguage() throws Exception
    {
        Phone phone = Phone.firstStart();
        phone.waitForState(2, 10000);
        assertEquals("Play", phone.strings()[0]);
        // DOWN then FIRE picks the second entry, and the asserts below confirm it by the changed
        // first string.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 61, 10000);
        assertEquals("Spielen", phone.strings()[0]);
        assertEquals("1", phone.record(0));
        assertEquals(" 123456789 11", phone.record(7));
        phone.stop();
    }

    @Test
    public void everyStartAsksForMusicThenShowsLogoAndTitle() throws Exception
    {
        // Reaching the main menu once first means the start below is not a first start.
        Phone.toMainMenu().stop();
        Phone phone = Phone.start();
        phone.waitForScreen(3, 61, 10000);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForState(4, 10000);
        phone.waitForState(5, 10000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 20, 10000);
        assertTrue(((Boolean) phone.get("ScreenManager", "musicEnabled")).booleanValue());
        phone.stop();
    }
}
