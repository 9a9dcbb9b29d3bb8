/*
 * Starts the game on the first startApp by creating a GameCanvas, showing it and starting it; a
 * later startApp only shows the same canvas again, and destroyApp closes GameCanvas's shared
 * record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

public class CMIDlet extends MIDlet
{
    private GameCanvas canvas;

    protected void startApp()
    {
        if(canvas != null)
        {
            // resumed: the same canvas again
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        try
        {
            if(GameCanvas.db != null)
                GameCanvas.db.closeRecordStore();
        }
        catch(RecordStoreException e) { }
        // Cleared even when closing fails, so db is null once the MIDlet has ended.
        GameCanvas.db = null;
    }
}
