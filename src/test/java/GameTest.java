import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest
{
    @Test
    public void newGameTakesANameThenPlaysTheTutorialAndOpensTheMap() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 21, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(6, 39, 5000);
        for (int i = 0; i < 6; i++)
        {
            phone.press(Phone.SOFT_RIGHT);
        }
        phone.press(Phone.SOFT_LEFT);
        assertEquals(6, phone.state());
        assertTrue(((Boolean) Phone.field(phone.manager(), "messageVisible")).booleanValue());
        phone.press(Phone.SOFT_LEFT);
        phone.press('2');
        phone.press('2');
        Phone.sleep(1500);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(7, 51, 10000);
        assertEquals(6, phone.engineInt("levelWorld"));
        phone.play(180, 44);
        phone.waitForState(11, 10000);
        assertTrue(((Boolean) Phone.field(phone.manager(), "tutorialActive")).booleanValue());
        assertEquals("B 123456789 11", phone.record(7));
        phone.stop();
    }
}
