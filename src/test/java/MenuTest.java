/*
 * Walks the main menu from boot: logo and splash timing, the title slide, cursor moves over the
 * five items, About paging, Help and both answers of the exit prompt. Each job starts from the
 * state the one before left, and each return to the menu puts its cursor back at 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one emulator session, the jobs in their order: start, menu, about, help, exit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone
{
    @BeforeClass
    public static void boot() throws Exception
    {
        start();
    }

    @Test
    public void job01LogoForAboutTwoSecondsThenSplashThenKey5OpensTheMenu() throws Exception
    {
        waitFor(TITLE, 2000);
        assertNotNull(((Object[])get("GameCanvas", "imgs"))[0]);
        // 20 frames at 70 ms is 1.4 s, still inside the logo's time.
        waitFrames(20);
        assertEquals("the logo stays about 2 s", TITLE, state());
        waitFor(SELECT, 2000);
        // 22 frames, about 1.5 s, pass before key 5 is pressed on the splash.
        waitFrames(22);
        press(KEY_5);
        waitFor(MENU, 1000);
        assertEquals(Boolean.TRUE, get(display().getCurrent(), "titleIntro"));
        // 52 frames, about 3.6 s, is long enough for the slide to finish.
        waitFrames(52);
        assertEquals("the title slides in once", Boolean.FALSE, get(display().getCurrent(), "titleIntro"));
    }

    @Test
    public void job02CursorMovesAndWrapsRound() throws Exception
    {
        press(UP);
        // Up from item 0 wraps to item 4.
        assertEquals(4, getInt("GameCanvas", "CursorPosition"));
        press(DOWN);
        assertEquals(0, getInt("GameCanvas", "CursorPosition"));
        // Keys 8 and 2 move like down and up: 0, 1, 2, then back to 1.
        press(KEY_8);
        press(KEY_8);
        press(KEY_2);
        assertEquals(1, getInt("GameCanvas", "CursorPosition"));
        // Ten frames of holding move it once, since KeyInput reports only the moment a key goes
        // down.
        hold(DOWN, 10);
        assertEquals("a held key moves once", 2, getInt("GameCanvas", "CursorPosition"));
        press(UP);
        press(UP);
    }

    @Test
    public void job09AboutTurnsPagesAndGoesBack() throws Exception
    {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(ABOUT, 1000);
        assertTrue(getInt("GameCanvas", "pageCount") > 2);
        // On page 0, left stays there rather than wrapping.
        press(LEFT);
        assertEquals(0, getInt("GameCanvas", "pageIndex"));
        press(RIGHT);
        press(KEY_6);
        assertEquals(2, getInt("GameCanvas", "pageIndex"));
        press(KEY_4);
        assertEquals(1, getInt("GameCanvas", "pageIndex"));
        press(RIGHT_SOFT);
        assertEquals(MENU, state());
        assertEquals(0, getInt("GameCanvas", "pageIndex"));
    }

    @Test
    public void job10HelpGoesBack() throws Exception
    {
        // From item 0, up twice wraps to item 3, Help.
        press(UP);
        press(UP);
        press(FIRE);
        waitFor(HELP, 1000);
        press(RIGHT_SOFT);
        assertEquals(MENU, state());
    }

    @Test
    public void job11ExitPromptNoGoesBackYesEndsTheMIDlet() throws Exception
    {
        press(UP);
        press(FIRE);
        assertEquals(EXIT_PROMPT, state());
        press(RIGHT_SOFT);
        assertEquals(MENU, state());
        press(UP);
        press(FIRE);
        assertEquals(EXIT_PROMPT, state());
        // Left soft answers yes, as right soft answered no.
        press(LEFT_SOFT);
        assertFalse(running());
        assertNull("destroyApp closed the record store", get("GameCanvas", "db"));
    }
}
