/*
 * Plays a new game through: level 1's load steps, moving, jumping, ducking and both shots, an
 * enemy that hurts, the second level, game over and a fresh start, and the pause menu. Jobs share
 * the game's state, so each continues from where the last stopped.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one emulator session: new game, play, game over, pause menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone
{
    @BeforeClass
    public static void boot() throws Exception
    {
        startToMenu();
    }

    @Test
    public void job03NewGameLoadsLevel1StepByStep() throws Exception
    {
        // Pressed without press's wait so the loading steps are watched from their start.
        display().keyPressed(FIRE);
        display().keyReleased(FIRE);
        waitUntilNot(MENU, 1000);
        StringBuffer steps = new StringBuffer();
        int last = -1;
        while(state() == SAVE_LOAD)
        {
            int step = getInt("GameCanvas", "onload_state");
            if(step != last && step != 0)
                steps.append(step).append(' ');
            last = step;
            Thread.sleep(5);
        }
        assertEquals("10 20 40 60 70 80 ", steps.toString());
        waitFor(PLAY_GAME, 100);
        assertEquals(0, getInt("GameCanvas", "table_level"));
        assertArrayEquals(new short[] {1}, hitPoints());
        assertEquals(10, getInt(player(), "health"));
    }

    @Test
    public void job04WalkJumpDuckShootAndTheSoldierComesAndHurts() throws Exception
    {
        int x = getInt(player(), "x");
        // At 3 px a frame, five frames move the player about 15 px right.
        hold(KEY_6, 5);
        assertTrue(getInt(player(), "x") > x);
        press(KEY_2);
        assertTrue("jumps", getInt(player(), "y") < 320);
        // vy starts at -12 and gains 1 a frame up to 8, so 40 frames are enough to come back down.
        waitFrames(40);
        assertEquals("lands on the floor", 320, getInt(player(), "y"));
        display().keyPressed(KEY_8);
        waitFrames(3);
        assertEquals(Boolean.TRUE, get(player(), "ducking"));
        display().keyReleased(KEY_8);
        // Key 1 shoots 6 px up per frame; it is the only shot so far, so it is element 0.
        press(KEY_1);
        int[] shot = (int[])((Vector)get("SceneManager", "shots")).elementAt(0);
        assertEquals(-6, shot[3]);

        // Enemies within their wake-up range step 1 px a frame toward the player, so this waits up
        // to 12 s.
        long end = System.currentTimeMillis() + 12000;
        while(getInt(player(), "health") == 10 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals("the soldier came and hurt", 9, getInt(player(), "health"));
        // 8 frames is about 0.56 s, under the one-second gap between hurts.
        waitFrames(8);
        assertEquals("at most once a second", 9, getInt(player(), "health"));
        // With the soldier still touching, a straight shot ends its single hit point and level
        // index 1 loads.
        press(KEY_5);
        waitUntilNot(PLAY_GAME, 1000);
        waitFor(PLAY_GAME, 3000);
        assertEquals("the shot killed it: level 2", 1, getInt("GameCanvas", "table_level"));

        // 60 frames at 3 px is about 180 px; the view moves a quarter of the way toward player x
        // minus 120 each frame.
        hold(KEY_6, 60);
        assertTrue("the view follows", getInt("Stage", "x") > 0);
    }

    @Test
    public void job06GameOverThenMenuThenNewGameAtFullHealth() throws Exception
    {
        // about from the pause menu first: after the game over, about goes back to the main menu
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        press(RIGHT_SOFT);
        // Back from About the pause menu's cursor is at 0, so fire resumes play.
        press(FIRE);
        set(player(), "health", new Integer(1));
        waitFor(GAME_OVER, 10000);
        waitFor(MENU, 3000);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // About opened from the main menu returns there.
        press(RIGHT_SOFT);
        assertEquals(MENU, state());
        press(FIRE);
        waitFor(PLAY_GAME, 3000);
        assertEquals(0, getInt("GameCanvas", "table_level"));
        assertEquals(10, getInt(player(), "health"));
    }

    @Test
    public void job08PauseMenuResumesShowsAboutAndHelpAndLeaves() throws Exception
    {
        hold(KEY_6, 3);
        int x = getInt(player(), "x");
        press(LEFT_SOFT);
        assertEquals(PAUSE_MENU, state());
        waitFrames(3);
        assertEquals("play stops", x, getInt(player(), "x"));
        press(FIRE);
        assertEquals(PLAY_GAME, state());
        assertEquals("the same level goes on", x, getInt(player(), "x"));

        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(ABOUT, state());
        press(RIGHT);
        assertEquals(1, getInt("GameCanvas", "pageIndex"));
        press(RIGHT_SOFT);
        assertEquals(PAUSE_MENU, state());
        // Back at item 0, three downs reach Help at item 3.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(HELP, state());
        press(RIGHT_SOFT);
        assertEquals(PAUSE_MENU, state());

        // Item 1 leaves to the main menu.
        press(DOWN);
        press(FIRE);
        assertEquals(MENU, state());
        assertEquals("a new player", 10, getInt(player(), "health"));
    }
}
