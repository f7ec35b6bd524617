/*
 * End-to-end checks of new games, saved progress, the map, level results, pausing, interruptions
 * and extra mode, driven through Phone. Each test starts the MIDlet in MicroEmulator, walks the
 * screens by pressing keys, waits on ScreenManager's state and screenId pair, then reads game
 * fields and record slots by reflection. Every helper used here begins from Phone.firstStart, so
 * each test starts with an empty record store. Tests that need a saved game get it from
 * withProgress or inLevel, which write slots 3 and 7 and restart. Each test ends with phone.stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest
{
    @Test
    public void newGameTakesANameThenPlaysTheTutorialAndOpensTheMap() throws Exception
    {
        // From the main menu, FIRE twice leads through screen 21 to screen 39. Six right soft-key
        // presses and then the left one must leave state 6 with the manager's message shown.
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
        // SOFT_LEFT closes the message. Pressing '2' twice cycles to the key's second letter, B.
        // The 1.5 s pause ends that tap run, so the next key starts a new letter.
        phone.press(Phone.SOFT_LEFT);
        phone.press('2');
        phone.press('2');
        Phone.sleep(1500);
        // held past the last word, then a new letter after it
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(Phone.RIGHT);
        Phone.sleep(1700);
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(Phone.RIGHT);
        // Each of keys 3 to 9 is pressed once, so each gives its first letter: D G J M P T W. With
        // the B that makes eight letters, and the field counts as full.
        phone.type("3456789");
        // full, with the cursor before the first letter: a key pressed twice is ignored
        for (int i = 0; i < 9; i++)
        {
            phone.press(Phone.LEFT);
        }
        phone.type("22");
        // After nine LEFT presses and two more '2' presses, the text is still exactly the eight
        // letters typed before.
        assertEquals("BDGJMPTW", Phone.field(phone.manager(), "scrollBox", "text").toString());
        phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT accepts the name and starts a level in world 6 on screen 51 of state 7. For
        // this world Phone.play presses RIGHT at tutorial step 3 and LEFT at step 4.
        phone.waitForScreen(7, 51, 10000);
        assertEquals(6, phone.engineInt("levelWorld"));
        // One shot at angle 180 and power 44 ends the tutorial level. The map, state 11, then
        // comes up with the manager's tutorialActive flag set.
        phone.play(180, 44);
        phone.waitForState(11, 10000);
        assertTrue(((Boolean) Phone.field(phone.manager(), "tutorialActive")).booleanValue());
        // Slot 7 now holds the typed name followed by the fields 123456789 and 11.
        assertEquals("BDGJMPTW 123456789 11", phone.record(7));
        phone.stop();
    }

    @Test
    public void continueOpensTheMapOfTheSavedProgress() throws Exception
    {
        Phone phone = Phone.withProgress("300 0 1 0 1023 0 0");
        assertTrue(((boolean[]) Phone.field(phone.manager(), "menu", "itemEnabled"))[1]);
        // FIRE on that line goes straight to the map, with the saved map, score and name loaded.
        phone.press(Phone.FIRE);
        phone.waitForState(11, 10000);
        assertEquals(1, ((Integer) phone.get("ScreenManager", "currentMap")).intValue());
        assertEquals(300, ((Integer) phone.get("GameEngine", "totalScore")).intValue());
        assertEquals("ANNA", phone.get("ScreenManager", "playerName"));
        phone.stop();
    }

    @Test
    public void theMapMovesBetweenOpenNodesAndMapsAndPlaysTheChosenNode() throws Exception
    {
        // The all-zero position puts the selection on map 0, node 0, and RIGHT moves it to node 1.
        // DOWN then moves to map 1, so mapStill must wait before currentMap is read.
        final Phone phone = Phone.withProgress("0 0 0 0 1023 0 0");
        phone.press(Phone.FIRE);
        phone.mapStill();
        phone.press(Phone.RIGHT);
        assertEquals(1, ((Integer) phone.get("ScreenManager", "selectedNode")).intValue());
        phone.press(Phone.DOWN);
        Phone.sleep(500);
        phone.mapStill();
        assertEquals(1, ((Integer) phone.get("ScreenManager", "currentMap")).intValue());
        // On map 1 the selection sits at node 0 and RIGHT leaves it there. A second DOWN keeps
        // currentMap at 1, so FIRE plays world 1, node 0.
        phone.press(Phone.RIGHT);
        assertEquals(0, ((Integer) phone.get("ScreenManager", "selectedNode")).intValue());
        phone.press(Phone.DOWN);
        phone.mapStill();
        assertEquals(1, ((Integer) phone.get("ScreenManager", "currentMap")).intValue());
        phone.press(Phone.FIRE);
        phone.waitForScreen(7, 51, 10000);
        assertEquals(1, phone.engineInt("levelWorld"));
        assertEquals(0, phone.engineInt("levelIndex"));
        phone.stop();
    }

    @Test
    public void aWonLevelIsTalliedAndSavedAndALostOneIsNot() throws Exception
    {
        // Five shots at power 8 lose the level and return to the map; five is the starting
        // extraCount that the pause test shows. Slot 3 keeps its all-zero text, so a lost level
        // writes no progress.
        final Phone phone = Phone.inLevel("0 0 0 0 0 0 0");
        phone.play(180, 8, 180, 8, 180, 8, 180, 8, 180, 8);
        phone.mapStill();
        assertEquals("0 0 0 0 0 0 0", phone.record(3));
        // FIRE replays the same node. After a win the game may stand on the map (state 11) or on a
        // state 6 screen, so the wait accepts either.
        phone.press(Phone.FIRE);
        phone.waitForScreen(7, 51, 10000);
        phone.play(180, 44);
        Phone.waitUntil(new Phone.Check() { public boolean ok() { return phone.state() == 11 || phone.state() == 6; } }, 10000);
        // The win's score goes into totalScore and becomes the first field of both slot 3 and slot
        // 4. The last five fields of slot 3 then read 0 0 1 0 0.
        int score = ((Integer) phone.get("GameEngine", "totalScore")).intValue();
        assertTrue(score > 0);
        assertTrue(phone.record(3).startsWith(score + " "));
        assertTrue(phone.record(3).endsWith(" 0 0 1 0 0"));
        assertTrue(phone.record(4).startsWith(score + " "));
        phone.stop();
    }

    @Test
    public void thePauseMenuContinuesRestartsTogglesMusicAndQuits() throws Exception
    {
        Phone phone = Phone.inLevel("0 0 0 0 0 0 0");
        // One weak shot costs one ball, so extraCount drops from its starting 5 to 4.
        phone.shoot(180, 8);
        Phone.sleep(1500);
        assertEquals(4, ((Integer) Phone.field(phone.engine(), "ball", "extraCount")).intValue());
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(7, 52, 5000);
        phone.select(0);
        phone.waitForScreen(7, 51, 5000);
        assertEquals(4, ((Integer) Phone.field(phone.engine(), "ball", "extraCount")).intValue());
        phone.press(Phone.SOFT_LEFT);
        phone.select(1);
        phone.waitForScreen(7, 51, 5000);
        assertEquals(5, ((Integer) Phone.field(phone.engine(), "ball", "extraCount")).intValue());
        phone.play();
        phone.press(Phone.SOFT_LEFT);
        phone.select(2);
        assertTrue(((Boolean) phone.get("ScreenManager", "musicEnabled")).booleanValue());
        assertEquals(52, phone.screen());
        phone.select(3);
        phone.waitForScreen(6, 20, 10000);
        phone.stop();
    }

    @Test
    public void aSystemInterruptionPausesTheLevelUntilTheLeftSoftKey() throws Exception
    {
        // Calling hideNotify and then showNotify, as the phone does around an interruption, must
        // move the game to state 8. FIRE does not leave that state; SOFT_LEFT returns to the
        // running level on screen 51.
        Phone phone = Phone.inLevel("0 0 0 0 0 0 0");
        Object canvas = Phone.field(phone.get("Main", "main"), "canvas");
        Phone.call(canvas, "hideNotify");
        Phone.call(canvas, "showNotify");
        phone.waitForState(8, 5000);
        phone.press(Phone.FIRE);
        assertEquals(8, phone.state());
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(7, 51, 5000);
        phone.stop();
    }

    @Test
    public void anExtraModeHighScoreGoesIntoItsTable() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        phone.select(0);
        phone.waitForScreen(6, 21, 5000);
        phone.select(2);
        phone.waitForScreen(6, 32, 5000);
        phone.press(Phone.FIRE);
        phone.waitForScreen(7, 51, 10000);
        assertEquals(3, phone.engineInt("levelWorld"));
        Object[] targets = (Object[]) Phone.field(phone.engine(), "targets");
        assertEquals(1, targets.length);
        // The power depends on where the target was placed. If its y shifted right by 4 bits is
        // above 130, the shot uses power 48; otherwise it uses 36.
        phone.play(180, ((Integer) Phone.field(targets[0], "y")).intValue() >> 4 > 130 ? 48 : 36);
        // Screen 49 takes the high-score name. One press of '2' appends A to the text already
        // there, so the entry starts with playerA.
        phone.waitForScreen(6, 49, 10000);
        phone.press('2');
        Phone.sleep(1500);
        phone.press(Phone.SOFT_LEFT);
        phone.waitForScreen(6, 21, 10000);
        // Slot 2 holds the extra-mode table as name and score pairs, and the new entry must come
        // first, ahead of the default DEXTER 5000. The slot's text is passed as the failure
        // message.
        String score = String.valueOf(phone.get("GameEngine", "levelScore"));
        assertTrue(phone.record(2), phone.record(2).startsWith("playerA " + score + " DEXTER 5000 "));
        phone.stop();
    }
}
