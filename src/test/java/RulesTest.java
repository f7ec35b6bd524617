/*
 * Checks the rules the game relies on by calling its methods and setting its fields by reflection
 * inside a running game: the key map, record formats, level data, the end-of-level tally, music
 * rotation, timers, accented text and enemy fire. Several tests set a field, then let the game's
 * own loop act on it for a while before asserting. These checks therefore depend on the loop
 * running between the set and the assertion.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // Arrow, fire and soft keys arrive as negative device codes and map to game codes 15 to
        // 21; LEFT (-3) gives 18 and FIRE (-5) gives 21. Digit keys arrive as their character
        // codes and stay unchanged: '5' gives 53 and '8' gives 56.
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
        // By the time of the music question, the first start has written the defaults. Slot 0
        // reads 7, slot 1 holds five name and score pairs, slot 3 holds seven zeros and slot 5
        // holds eleven.
        assertEquals("7", phone.record(0));
        assertEquals("DEXTER 75000 KATE 70000 CHRIS 65000 ROCKY 60000 KELLY 50000", phone.record(1));
        assertEquals("0 0 0 0 0 0 0", phone.record(3));
        assertEquals("0 0 0 0 0 0 0 0 0 0 0", phone.record(5));
        Object engine = phone.engine();
        // loadData reads slot 3's text 1500 8 1 2 1023 3 0 as totalScore 1500, an unchecked second
        // field, currentMap 1, selectedNode 2 and unlockMasks {1023, 3, 0}. Slot 7 gives the name
        // ANNA and, from its last field, nextScreenDelay 9.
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
        // With stageComplete set, saveData must write both slots back character for character,
        // including the second field 8, which no assertion here reads.
        Phone.set(engine, "stageComplete", Boolean.TRUE);
        Phone.call(engine, "saveData", Integer.valueOf(3), Boolean.FALSE);
        Phone.call(engine, "saveData", Integer.valueOf(7), Boolean.FALSE);
        assertEquals("1500 8 1 2 1023 3 0", phone.record(3));
        assertEquals("ANNA 123456789 9", phone.record(7));
        phone.stop();
    }

    @Test
    public void everyLevelLoadsWithItsTargetsInOrder() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        Object engine = phone.engine();
        // These are the node counts for worlds 0 to 6, 35 levels in all. Every level must load
        // with targets of type 11, each target's cooldown equal to its index, and at least one
        // ball. The message world_node, such as 1_10, names the level that fails.
        int[] nodes = { 10, 11, 10, 1, 1, 1, 1 };
        for (int world = 0; world < nodes.length; world++)
        {
            for (int node = 0; node < nodes[world]; node++)
            {
                Phone.call(engine, "startLevel", Integer.valueOf(world), Integer.valueOf(node));
                assertEquals(world + "_" + node, world, phone.engineInt("levelWorld"));
                Object[] targets = (Object[]) Phone.field(engine, "targets");
                for (int i = 0; i < targets.length; i++)
                {
                    assertEquals(world + "_" + node, 11, ((Integer) Phone.field(targets[i], "type")).intValue());
                    assertEquals(world + "_" + node, i, ((Integer) Phone.field(targets[i], "cooldown")).intValue());
                }
                assertTrue(((Integer) Phone.field(engine, "ball", "extraCount")).intValue() > 0);
            }
        }
        phone.stop();
    }

    @Test
    public void theTallyCountsPointsTimeOverAMinuteAndShotsAtAHundredEach() throws Exception
    {
        final Phone phone = Phone.inLevel("0 0 0 0 0 0 0");
        Object engine = phone.engine();
        // Forces the end of a won level: a score of 250 in extraValue, 3 balls left and timeTicks
        // 1500, with gameState 4 and stageComplete set.
        Phone.set(Phone.field(engine, "ball"), "extraValue", Integer.valueOf(250));
        Phone.set(Phone.field(engine, "ball"), "extraCount", Integer.valueOf(3));
        Phone.set(engine, "timeTicks", Integer.valueOf(1500));
        Phone.set(engine, "stageComplete", Boolean.TRUE);
        Phone.set(engine, "gameState", Integer.valueOf(4));
        // FIRE (game code 21) moves gameState to 5, and a second FIRE adds the tally. The expected
        // total is 250 kept, 1300 for the time and 300 for three balls at 100 each.
        Phone.call(engine, "onKeyDown", Integer.valueOf(21));
        phone.waitUntil(new Phone.Check() { public boolean ok() { return phone.engineInt("gameState") == 5; } }, 2000);
        Phone.call(engine, "onKeyDown", Integer.valueOf(21));
        assertEquals(250 + 1300 + 300, ((Integer) Phone.field(engine, "ball", "extraValue")).intValue());
        phone.stop();
    }

    @Test
    public void theLevelMusicCyclesThroughTheThreeLevelTracks() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        String[] files = (String[]) phone.get("ScreenManager", "musicFiles");
        String[] played = new String[4];
        for (int i = 0; i < played.length; i++)
        {
            phone.select(0);
            phone.waitForScreen(6, 21, 5000);
            phone.select(2);
            phone.waitForScreen(6, 32, 5000);
            phone.select(0);
            phone.waitForScreen(7, 51, 10000);
            played[i] = files[((Integer) phone.get("ScreenManager", "currentMusic")).intValue()];
            phone.play();
            phone.press(Phone.SOFT_LEFT);
            phone.select(3);
            phone.waitForScreen(6, 20, 10000);
        }
        assertArrayEquals(new String[] { "t1.mid", "t2.mid", "t3.mid", "t1.mid" }, played);
        phone.stop();
    }

    @Test
    public void aPowerUpAndAMonsterPauseRunOut() throws Exception
    {
        Phone phone = Phone.inLevel("0 0 2 5 1023 2047 1023");
        Object ball = Phone.field(phone.engine(), "ball");
        // The saved node is map 2, node 5. powerTimer 3 with powered set, and every enemy paused,
        // must all run out within a second of the game loop. powered is static, since Phone.get
        // reads it through Ball with no object, and reflection ignores the instance passed to set
        // for a static field.
        Phone.set(ball, "powerTimer", Integer.valueOf(3));
        Phone.set(ball, "powered", Boolean.TRUE);
        List<Object> enemies = enemies(phone);
        for (Object enemy : enemies)
        {
            Phone.set(enemy, "paused", Boolean.TRUE);
        }
        Phone.sleep(1000);
        assertFalse(((Boolean) phone.get("Ball", "powered")).booleanValue());
        for (Object enemy : enemies)
        {
            assertFalse(((Boolean) Phone.call(enemy, "isPaused")).booleanValue());
        }
        phone.stop();
    }

    @Test
    public void theHintFontDrawsAnAccentWithNoSecondFont() throws Exception
    {
        Phone phone = Phone.toMainMenu();
        // Draws the accented a with languageId 4 into a 20 by 20 image. The test has no assertion:
        // it passes if drawText throws nothing, because Phone.call turns any exception into a
        // failure.
        Phone.set(phone.manager(), "languageId", Integer.valueOf(4));
        Graphics g = Image.createImage(20, 20).getGraphics();
        Phone.call(phone.get("ScreenManager", "hintRenderer"), "drawText", g, "\u00e0", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(20));
        phone.stop();
    }

    @Test
    public void twoFiringEnemiesBothKeepFiringAfterTheirShotsEnd() throws Exception
    {
        Phone phone = Phone.inLevel("0 0 2 5 1023 2047 1023");
        assertEquals(2, phone.engineInt("levelWorld"));
        assertEquals(5, phone.engineInt("levelIndex"));
        final List<Object> enemies = enemies(phone);
        assertEquals(2, enemies.size());
        // Counts a shot only when an enemy's child turns dirty after not being dirty, so a shot
        // seen on many 20 ms polls counts once. For example, the sequence false, true, true,
        // false, true counts 2. Both enemies must reach two shots within 30 s, so each fires again
        // after its first shot ends.
        final int[] shots = new int[2];
        final boolean[] flying = new boolean[2];
        Phone.waitUntil(new Phone.Check()
        {
            public boolean ok()
            {
                for (int i = 0; i < 2; i++)
                {
                    boolean live = ((Boolean) Phone.field(enemies.get(i), "child", "dirty")).booleanValue();
                    shots[i] += live && !flying[i] ? 1 : 0;
                    flying[i] = live;
                }
                return shots[0] >= 2 && shots[1] >= 2;
            }
        }, 30000);
        phone.stop();
    }

    /** The level's walking enemies (type 13). */
    private static List<Object> enemies(Phone phone)
    {
        List<Object> enemies = new ArrayList<Object>();
        for (Object body : (Object[]) Phone.field(phone.engine(), "entities"))
        {
            // Only the type decides membership. The list holds the entity objects themselves, so
            // the firing test builds it once and polls the same enemies each time.
            if (((Integer) Phone.field(body, "type")).intValue() == 13)
            {
                enemies.add(body);
            }
        }
        return enemies;
    }
}
