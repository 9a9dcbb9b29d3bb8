/**
 * The camera over the level, in map pixels: the top-left of the 240x320 view and the size of the
 * map.
 */
public class Stage
{
    public static int x;
    public static int y;
    public static int width;
    public static int height;

    // aims the view so that (px, py) is at its centre, kept inside the map; now jumps there, else
    // it moves a quarter of the way
    public static void enter(int px, int py, boolean now)
    {
        int tx = Math.max(0, Math.min(px - 120, width - 240));
        int ty = Math.max(0, Math.min(py - 160, height - 320));
        if(now)
        {
            x = tx;
            y = ty;
        } else
        {
            x += (tx - x) / 4;
            y += (ty - y) / 4;
        }
    }

    // takes the map size just read for the level and enters at its start, the bottom-left corner
    public static void load(int level)
    {
        width = GameCanvas.map_col_num * 16;
        height = GameCanvas.nMap_All_Pixel_Height;
        enter(0, height, true);
    }
}
