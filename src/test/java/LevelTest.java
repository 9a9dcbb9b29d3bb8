/*
 * Clears every level in turn: a shot ends level 1, which saves index 1 as the first int of record
 * 1, then levels 1 to 9 are each ended by zeroing their hit points, and after the last one the
 * game-complete screen's right soft key closes the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest extends Phone
{
    @BeforeClass
    public static void boot() throws Exception
    {
        startToMenu();
    }

    @Test
    public void job05ClearedLevelsLoadTheNextAndSaveItThenTheGameIsWon() throws Exception
    {
        press(FIRE);
        waitFor(PLAY_GAME, 3000);
        // Key 5 fires straight ahead at level 1's only object, which has one hit point.
        press(KEY_5);
        waitUntilNot(PLAY_GAME, 2000);
        waitFor(PLAY_GAME, 3000);
        assertEquals(1, getInt("GameCanvas", "table_level"));
        byte[] record = ((RecordStore)get("GameCanvas", "db")).getRecord(1);
        assertEquals(1, new DataInputStream(new ByteArrayInputStream(record)).readInt());

        Object scene = get("GameCanvas", "moSceneManager");
        for(int level = 1; level < 10; level++)
        {
            assertEquals(level, getInt("GameCanvas", "table_level"));
            short[] data = (short[])get(scene, "comet_index_data");
            short[] index = (short[])get(scene, "comet_LUT");
            byte[] animationOf = (byte[])get(scene, "typeAnimation");
            for(int i = 0; i < hitPoints().length; i++)
                assertNotNull("level " + (level + 1) + " loaded the animation of object " + i,
                    ((Object[])get(scene, "animation"))[animationOf[data[index[i]]]]);
            short[] hitPoints = hitPoints();
            // Zeroing the array in place works because SceneManager.update reads this same array
            // and, finding no object left, completes the level on the next frame.
            for(int i = 0; i < hitPoints.length; i++)
                hitPoints[i] = 0;
            waitUntilNot(PLAY_GAME, 2000);
            // After index 9 no further level starts.
            if(level < 9)
                waitFor(PLAY_GAME, 3000);
        }
        waitFor(GAME_COMPLETE_SELECT, 2000);
        press(RIGHT_SOFT);
        assertFalse(running());
    }
}
