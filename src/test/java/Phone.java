import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game's MIDlet CMIDlet in MicroEmulator's Headless mode on the 240x320
 * device, presses its keys and reads the game's state through the class loader that loaded it.
 */
public class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int KEY_1 = 49, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    // GameCanvas's states
    static final int EXIT_PROMPT = -1, TITLE = 0, SELECT = 1, HELP = 2, MENU = 3, SAVE_LOAD = 5, PLAY_GAME = 6,
        ABOUT = 9, GAME_COMPLETE_SELECT = 11, GAME_OVER = 12, PAUSE_MENU = 999;
    static final long FRAME = 70;
    private static ClassLoader loader;

    static void start() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "CMIDlet"});
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    // starts the MIDlet and goes through the logo and the splash to the main menu, intro played
    static void startToMenu() throws Exception
    {
        start();
        waitFor(SELECT, 5000);
        waitFrames(22);
        press(KEY_5);
        waitFor(MENU, 2000);
        waitFrames(52);
    }

    // from the main menu, cursor at 0: saves the level as the game does, then continues it
    static void continueLevel(int level) throws Exception
    {
        set("GameCanvas", "table_level", new Integer(level));
        Class.forName("GameCanvas", true, loader).getMethod("SaveData").invoke(null);
        press(DOWN);
        press(FIRE);
        waitFor(PLAY_GAME, 3000);
        waitFrames(2);
    }

    static Object player() throws Exception
    {
        return get("SceneManager", "player");
    }

    // hit points left of object i of the level in play
    static short[] hitPoints() throws Exception
    {
        return (short[])get(get("GameCanvas", "moSceneManager"), "cometHitPoints");
    }

    static boolean running()
    {
        return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // a press and release, then time for a frame or two to take it
    static void press(int key) throws Exception
    {
        display().keyPressed(key);
        display().keyReleased(key);
        waitFrames(3);
    }

    static void hold(int key, int frames) throws Exception
    {
        display().keyPressed(key);
        waitFrames(frames);
        display().keyReleased(key);
        waitFrames(1);
    }

    static void waitFrames(int frames) throws Exception
    {
        Thread.sleep(frames * FRAME);
    }

    static int state() throws Exception
    {
        return ((Integer)get("GameCanvas", "gameState")).intValue();
    }

    static void waitFor(int state, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(state() != state && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertTrue("state " + state + " expected, is " + state(), state() == state);
        // the frame that changed the state may still be running
        waitFrames(1);
    }

    static void waitUntilNot(int state, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(state() == state && System.currentTimeMillis() < end)
            Thread.sleep(10);
    }

    static int getInt(Object owner, String name) throws Exception
    {
        return ((Number)get(owner, name)).intValue();
    }

    // a field of an object, or a static field of a class named by a String
    static Object get(Object owner, String name) throws Exception
    {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception
    {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception
    {
        Class c = owner instanceof String ? Class.forName((String)owner, true, loader) : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
