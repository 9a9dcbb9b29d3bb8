import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone
{
    @BeforeClass
    public static void boot() throws Exception
    {
        start();
    }

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception
    {
        waitFor(TITLE, 2000);
        assertNotNull(((Object[])get("GameCanvas", "imgs"))[0]);
        waitFrames(20);
        assertEquals(TITLE, state());
        waitFor(SELECT, 2000);
        waitFrames(22);
        press(KEY_5);
        waitFor(MENU, 2000);
    }
}
