import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of /animation.bin. There is no sprite art: a frame is a filled rectangle of its size
 * and colour.
 */
public class Animation
{
    // how far the animation clock moves each play frame; -1 stops it while a level loads
    public static int speed;
    public short[] width;
    public short[] height;
    public int[] color;

    // reads exactly one entry: byte frame count, then per frame short w, short h, int 0xRRGGBB
    public void load(DataInputStream in) throws IOException
    {
        int count = in.readByte();
        width = new short[count];
        height = new short[count];
        color = new int[count];
        for(int i = 0; i < count; i++)
        {
            width[i] = in.readShort();
            height[i] = in.readShort();
            color[i] = in.readInt();
        }
    }

    public void paint(Graphics g, int frame, int x, int y)
    {
        frame %= color.length;
        g.setColor(color[frame]);
        g.fillRect(x, y, width[frame], height[frame]);
    }
}
