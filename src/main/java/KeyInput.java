public class KeyInput
{
    // bits of the keys held now, kept by GameCanvas.keyPressed and keyReleased
    public static int keyState;
    private static int lastState;
    private static int pending;
    private static int pressed;

    // up/2 1, down/8 2, left/4 4, right/6 8, key 1 16, left soft 4096, right soft 8192,
    // fire/5 16384, clear 32768
    public static int keyMask(int keyCode)
    {
        switch(keyCode)
        {
        case -1:
        case 50:
            return 1;
        case -2:
        case 56:
            return 2;
        case -3:
        case 52:
            return 4;
        case -4:
        case 54:
            return 8;
        case 49:
            return 16;
        case -6:
            return 4096;
        case -7:
            return 8192;
        case -5:
        case 53:
            return 16384;
        case -8:
            return 32768;
        default:
            return 0;
        }
    }

    // notes the bits that went on since the last call
    public static synchronized void applyKeys(int state)
    {
        pending |= state & ~lastState;
        lastState = state;
    }

    // once a frame: the presses noted since the last poll become this frame's
    public static synchronized void poll()
    {
        pressed = pending;
        pending = 0;
    }

    public static boolean isPressed(int mask)
    {
        return (pressed & mask) != 0;
    }
}
