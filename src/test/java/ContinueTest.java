/*
 * Checks the main menu's second item, Continue: with no save it starts at level index 0, and after
 * a save of index 4 it loads that level.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContinueTest extends Phone
{
    @BeforeClass
    public static void boot() throws Exception
    {
        startToMenu();
    }

    @Test
    public void job07ContinuePlaysTheSavedLevelOrLevel1() throws Exception
    {
        press(DOWN);
        press(FIRE);
        waitFor(PLAY_GAME, 3000);
        assertEquals("nothing saved: level 1", 0, getInt("GameCanvas", "table_level"));
        // Left soft pauses, and down then fire on the pause menu returns to the main menu with its
        // cursor at 0.
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        assertEquals(MENU, state());

        continueLevel(4);
        assertEquals(4, getInt("GameCanvas", "table_level"));
        assertEquals("level 5's map", 480, getInt("Stage", "height"));
        assertEquals(7, hitPoints().length);
    }
}
