// The debug switches that GameCanvas reads.
public class GameMIDlet
{
    public static boolean loadDataLog = false;
    public static boolean keyEventLog = false;
    public static boolean memory_data_log = false;
    public static long mem_free_before;
    public static long mem_used;
}
