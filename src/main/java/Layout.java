public class Layout
{
    // {id, x, y, width, height}: the menu pieces and the health bar are placed around its centre
    public static int[] bounds = {0, 0, 0, 240, 320};
}
