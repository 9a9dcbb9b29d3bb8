import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// the rules that play rests on, each on a level that has what it needs
public class RulesTest extends Phone
{
    @BeforeClass
    public static void boot() throws Exception
    {
        startToMenu();
    }

    @Test
    public void jumpsClimbOntoPlatformsAndOnlyDuckingShotsHitLowEnemies() throws Exception
    {
        // level 3: a crawler 16 px tall at x 180, asleep while the player is at the start
        continueLevel(2);
        press(KEY_5);
        waitFrames(40);
        assertEquals("a standing shot goes over it", 1, hitPoints()[1]);
        display().keyPressed(KEY_8);
        waitFrames(2);
        press(KEY_5);
        waitFrames(40);
        display().keyReleased(KEY_8);
        assertEquals("a ducking shot hits it", 0, hitPoints()[1]);

        // level 2: a platform at x 160..224 whose top is 58 px above the floor
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        continueLevel(1);
        set(player(), "x", new Integer(170));
        press(KEY_2);
        waitFrames(40);
        assertEquals(262, getInt(player(), "y"));
        assertEquals(Boolean.TRUE, get(player(), "onGround"));
    }
}
