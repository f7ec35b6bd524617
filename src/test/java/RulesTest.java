import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the jobs rest on, checked inside the running game. */
public class RulesTest
{
    @Test
    public void keysMapToTheGameCodesAndDigitsStayRaw() throws Exception
    {
        Phone phone = Phone.firstStart();
        phone.waitForState(2, 10000);
        Object canvas = Phone.field(phone.get("Main", "main"), "canvas");
        int[] device = { Phone.LEFT, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_RIGHT, '5', '8' };
        int[] game = { 18, 15, 16, 17, 21, 19, 20, 53, 56 };
        for (int i = 0; i < device.length; i++)
        {
            assertEquals(game[i], ((Integer) Phone.call(canvas, "mapKey", Integer.valueOf(device[i]))).intValue());
        }
        phone.stop();
    }

    @Test
    public void recordsKeepTheirFormatsFromSaveToLoad() throws Exception
    {
        Phone phone = Phone.firstStart();
        phone.waitForState(2, 10000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(3, 61, 10000);
        assertEquals("7", phone.record(0));
        assertEquals("DEXTER 75000 KATE 70000 CHRIS 65000 ROCKY 60000 KELLY 50000", phone.record(1));
        assertEquals("0 0 0 0 0 0 0", phone.record(3));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0", phone.record(5));
        Object engine = phone.engine();
        Phone.call(phone.manager(), "writeRecord", "1500 8 1 2 1023 3 0", Integer.valueOf(3));
        Phone.call(phone.manager(), "writeRecord", "ANNA 123456789 9", Integer.valueOf(7));
        Phone.call(engine, "loadData", Integer.valueOf(3), Boolean.FALSE);
        Phone.call(engine, "loadData", Integer.valueOf(7), Boolean.FALSE);
        assertEquals(1500, ((Integer) phone.get("GameEngine", "totalScore")).intValue());
        assertEquals(1, ((Integer) phone.get("ScreenManager", "currentMap")).intValue());
        assertEquals(2, ((Integer) phone.get("ScreenManager", "selectedNode")).intValue());
        assertArrayEquals(new int[] { 1023, 3, 0 }, (int[]) phone.get("ScreenManager", "unlockMasks"));
        assertEquals("ANNA", phone.get("ScreenManager", "playerName"));
        assertEquals(9, ((Integer) phone.get("ScreenManager", "nextScreenDelay")).intValue());
        Phone.set(engine, "stageComplete", Boolean.TRUE);
        Phone.call(engine, "saveData", Integer.valueOf(3), Boolean.FALSE);
        Phone.call(engine, "saveData", Integer.valueOf(7), Boolean.FALSE);
        assertEquals("1500 8 1 2 1023 3 0", phone.record(3));
        assertEquals("ANNA 123456789 9", phone.record(7));
        phone.stop();
    }
}
