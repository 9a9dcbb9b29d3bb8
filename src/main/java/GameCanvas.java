/*
 * Runs a 240x320 game as a state machine. A background thread polls keys, repaints and paces
 * frames. Each paint first calls update, which advances the current state and may switch to
 * another through changeState, and then draws the screen of whatever state results. changeState
 * resets the cursor and frame counter and loads the images the new state draws into the shared
 * imgs slots. Level loading is spread across frames by loadStep, which reads config, map and
 * animation data from bundled binary resources into the SceneManager, and the reached level is
 * kept in record 1 of a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so that run can serve as the frame loop on the thread that start creates.
 */
public class GameCanvas extends Canvas
implements Runnable
{
    /**
     * Set by the constructor; quit uses it to destroy and notify the MIDlet.
     */
    public static CMIDlet moCMIDlet;
    /**
     * Static and created only when still null, so every GameCanvas shares the first SceneManager
     * made.
     */
    public static SceneManager moSceneManager;
    /**
     * The Graphics of the current paint call; drawPagedText and drawShadowText draw through it, so
     * paint has to store it before they run.
     */
    public static Graphics cGraphics;
    /**
     * Seven slots filled by changeState by file name: 0 holds "logo" and later "bg", 1 "gamename",
     * 2 "zi", 3 "curor", 4 "UI", 5 "bg1" and 6 "zi1".
     */
    public static Image[] imgs;
    public static int gameState;
    /**
     * Holds the state that was current before the latest changeState call.
     */
    public static int lastGameState;
    /**
     * Selected entry of the current menu; changeState resets it to 0 and moveSelection wraps it.
     */
    public static int CursorPosition;
    /**
     * While true, run loops without polling keys, repainting or sleeping.
     */
    public static boolean _isPaused;
    /**
     * Once gameState reaches this value, run leaves its loop and quits the application.
     */
    static final int EXIT = -2;
    /**
     * Initial state from the static initializer and the constructor; update leaves it on the first
     * frame.
     */
    static final int LOGO = -3;
    static final int TITLE = 0;
    static final int SELECT = 1;
    static final int HELP = 2;
    static final int MENU = 3;
    static final int OPTION = 911;
    static final int SAVE_LOAD = 5;
    static final int PLAY_GAME = 6;
    static final int ASK = 7;
    static final int ABOUT = 9;
    static final int PAUSE_MENU = 999;
    static final int LEVEL_COMPLETE = 10;
    static final int GAME_COMPLETE_SELECT = 11;
    static final int GAME_OVER = 12;
    public int rowHeight = 17 * 2;
    private String translatorCredits = "Перевод:^Translator^translator.example^ICQ:^123456789^translator@mail.example";
    private String introText = "Террористы^завладели^страшным^вирусом,^который может^уничтожить^половину мира!^ООН оперативно^отреагировала^на^сложившуюся^ситуацию.^И вот,^вам, как^лучшему^из лучших,^поручена^важная миссия -^отныне вы^командир^карательной^экспедиции.^Враг должен^быть уничтожен!^Управление:^2 - скалолазание, прыжок^8 - пригнуться^4,6 - движение^5 - выстрел, удар^1 - выстрел вверх под углом^Левая софт^- меню.";
    /**
     * Flipped by the OPTION state and read when that screen is drawn.
     */
    private boolean hardDifficulty = false;
    /**
     * Picks where HELP, ABOUT, OPTION and the exit prompt return to: PAUSE_MENU when set, MENU
     * otherwise. The pause menu sets it when it opens those screens and clears it when it leaves
     * for play or the main menu.
     */
    private boolean fromPauseMenu = false;
    /**
     * When true, the next loadStep rereads /config.bin. The static initializer and GAME_OVER set
     * it, and it is cleared once a level has finished loading.
     */
    public static boolean _IsLoadOK;
    private boolean titleIntro = true;
    // image sources: image index, x, y, width, height
    public static short[][] imageRegions = {
        {2, 0, 0, 58, 113}, {3, 0, 0, 15, 21}, {6, 0, 0, 58, 113}, {4, 0, 10, 176, 25},
        {4, 54, 0, 4, 10}
    };
    // per mode and selection: triples of image source index, dx, dy
    public static short[][][][] pieceLayouts = {
        {{{0, 0, 0, 1, -41, -49}, {0, 0, 0, 1, -41, -23}, {0, 0, 0, 1, -41, 1},
        {0, 0, 0, 1, -41, 25}, {0, 0, 0, 1, -41, 48}}},
        {{{2, 0, 0, 1, -41, -49}, {2, 0, 0, 1, -41, -23}, {2, 0, 0, 1, -41, 1}, {2, 0, 0, 1, -41, 25},
        {2, 0, 0, 1, -41, 48}}},
        {{{3, 0, -108}, {3, 0, -108, 4, -41, -107}, {3, 0, -108, 4, -41, -107, 4, -34, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107, 4, -13, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107, 4, -13, -107, 4, -6, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107, 4, -13, -107, 4, -6, -107, 4, 1, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107, 4, -13, -107, 4, -6, -107, 4, 1, -107,
        4, 8, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107, 4, -13, -107, 4, -6, -107, 4, 1, -107,
        4, 8, -107, 4, 15, -107},
        {3, 0, -108, 4, -41, -107, 4, -34, -107, 4, -27, -107, 4, -20, -107, 4, -13, -107, 4, -6, -107, 4, 1, -107,
        4, 8, -107, 4, 15, -107, 4, 22, -107}}}
    };
    public static boolean IsFinsh_Looper_flag;
    /**
     * Frames spent in the current state. changeState zeroes it and update increments it first, so
     * the first update in a new state sees 1.
     */
    public static int stateFrame;
    /**
     * Level loaded before the current one, or -1 on a fresh start; LoadData_sprite uses it to skip
     * animations that are already loaded.
     */
    public static int table_levelold;
    /**
     * Zero-based current level, advanced by LEVEL_COMPLETE up to 9 and shown plus one on the
     * loading screen.
     */
    public static int table_level;
    /**
     * loadStep progress, moving through 0, 10, 20, 40, 60, 70, 80 and 100; the loading screen
     * shows it, and it is reset to 0 after a load.
     */
    public static int onload_state;
    public static int levelNum;
    /**
     * levelNum + 1 byte offsets into /scenes.bin; LoadData_mapdata skips level_LUT[level] bytes to
     * reach a level.
     */
    public static int[] level_LUT;
    public static int spriteNum;
    public static int cometTypeNum;
    /**
     * One mask per level, where bit i set means the level needs animation i; LoadData_index forces
     * bit 0 on in each one.
     */
    public static long[] levelAnimMask;
    public static int map_col_num;
    public static int nMap_All_Pixel_Height;
    /**
     * Start time of the current frame in ms; time_interval is its measured length, and run uses
     * both to pace frames.
     */
    public static long frame_last_time;
    public static long time_interval;
    /**
     * Small system font used for all text measuring and drawing in this class.
     */
    public static Font font;
    /**
     * Paging state of drawPagedText; the ABOUT keys move pageIndex, and it is reset to 0 when
     * ABOUT is left.
     */
    public static int pageCount;
    public static int pageIndex;
    /**
     * Wrapped lines cached by drawPagedText. Each text screen sets it to null on exit so the next
     * screen wraps its own text.
     */
    public static String[] lines;
    public static boolean leftAligned;
    public static final int order[] = {
        0, 6, 3, 5, 2, 1, 7, 4
    };
    /**
     * Maps transform codes 0..7 to DirectGraphics constants, in the same order as the cases of
     * drawTransformed.
     */
    public static final int trans[] = {
        0, DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270,
        DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
        DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270
    };
    /**
     * Opened or created by the constructor. It stays null if that fails, and LoadData and SaveData
     * then end in their own catch blocks.
     */
    public static RecordStore db;

    /**
     * Stores the MIDlet and creates the shared SceneManager on first use. Opens the save store,
     * creating it when it is missing, and ignores any failure to do so. Then enters LOGO, which
     * loads the logo into slot 0.
     */
    public GameCanvas(CMIDlet c)
    {
        moCMIDlet = c;
        if(moSceneManager == null)
            moSceneManager = new SceneManager(this);
        try
        {
            db = RecordStore.openRecordStore("c1s1", true);
        }
        catch(RecordStoreFullException record_storefullexception) { }
        catch(RecordStoreNotFoundException record_storenotfoundexception) { }
        catch(RecordStoreException record_exception) { }
        changeState(LOGO);
    }

    /**
     * Calls Stage.enter and switches to full screen before starting the thread that runs the frame
     * loop in run.
     */
    public void start()
    {
        Stage.enter(0, 0, true);
        setFullScreenMode(true);
        (new Thread(this)).start();
    }

    /**
     * Called at the end of run once the state is EXIT.
     */
    public void quit()
    {
        moCMIDlet.destroyApp(true);
        moCMIDlet.notifyDestroyed();
    }

    /**
     * Loads images only into slots that are still null, so loaded images stay cached across
     * visits; states without a case load nothing. SELECT first drops slot 0 so that the logo is
     * replaced by "bg", which MENU then draws.
     */
    public static void changeState(int state)
    {
        CursorPosition = 0;
        stateFrame = 0;
        lastGameState = gameState;
        gameState = state;
        switch(gameState)
        {
        case LOGO:
            // Loaded unconditionally, overwriting whatever slot 0 held.
            imgs[0] = loadImage("logo");
            break;
        case SELECT:
            unloadImage(0);
            if(imgs[0] == null)
                imgs[0] = loadImage("bg");
            if(imgs[1] == null)
                imgs[1] = loadImage("gamename");
            break;
        case HELP:
            if(imgs[5] == null)
                imgs[5] = loadImage("bg1");
            break;
        case PAUSE_MENU:
            if(imgs[6] == null)
                imgs[6] = loadImage("zi1");
            if(imgs[5] == null)
                imgs[5] = loadImage("bg1");
            break;
        case ABOUT:
            if(imgs[5] == null)
                imgs[5] = loadImage("bg1");
            break;
        case GAME_COMPLETE_SELECT:
            if(imgs[5] == null)
                imgs[5] = loadImage("bg1");
            break;
        case MENU:
            if(imgs[2] == null)
                imgs[2] = loadImage("zi");
            if(imgs[3] == null)
                imgs[3] = loadImage("curor");
            break;
        case PLAY_GAME:
            if(imgs[4] == null)
                imgs[4] = loadImage("UI");
            break;
        default:
            break;
        }
    }

    /**
     * Runs from paint, so the state logic advances exactly once per drawn frame, and stateFrame
     * counts frames.
     */
    public void update()
    {
        stateFrame++;
        switch(gameState)
        {
        // LOGO lasts only one update, so the very first paint already draws TITLE.
        case LOGO:
            changeState(TITLE);
            break;

        // State -1 has no constant and shows the exit prompt. Key mask 40960 returns to the menu
        // it came from, and mask 4096 ends the game.
        case -1:
            if(KeyInput.isPressed(40960))
            {
                if(!fromPauseMenu)
                    changeState(MENU);
                else
                    changeState(PAUSE_MENU);
                // Clears the wrapped-line cache so the next text screen does not show these lines.
                lines = null;
                break;
            }
            if(KeyInput.isPressed(4096))
                changeState(EXIT);
            break;

        case TITLE:
            // With frames padded to at least 70 ms, 31 frames keep the title up for at least 2.17
            // s.
            if(stateFrame > 30)
                changeState(SELECT);
            break;

        case SELECT:
            if(stateFrame >= 20)
            {
                // Pinning the counter at 20 stops it from growing while the screen waits; keys are
                // ignored for the first 20 frames.
                stateFrame = 20;
                if(KeyInput.isPressed(16384))
                    changeState(MENU);
            }
            break;

        case HELP:
            if(KeyInput.isPressed(40960))
            {
                if(!fromPauseMenu)
                    changeState(MENU);
                else
                    changeState(PAUSE_MENU);
                lines = null;
            }
            break;

        case MENU:
            {
                moveSelection(5);
                if(!titleIntro)
                    stateFrame = 50;
                // Confirm is ignored until frame 50, while paint is still sliding the game name
                // in.
                if(KeyInput.isPressed(20480) && stateFrame >= 50)
                {
                    switch(CursorPosition)
                    {
                    // New game: with no previous level, LoadData_sprite reads every animation that
                    // level 0 needs.
                    case 0:
                        table_level = 0;
                        table_levelold = -1;
                        changeState(SAVE_LOAD);
                        IsFinsh_Looper_flag = true;
                        break;

                    case 1:
                        // Continue: reads the saved level into table_level before the load starts.
                        LoadData();
                        changeState(SAVE_LOAD);
                        break;

                    case 2:
                        changeState(ABOUT);
                        break;

                    case 3:
                        changeState(HELP);
                        break;

                    case 4:
                        changeState(-1);
                        break;

                    default:
                        break;
                    }
                }
                break;
            }

        case SAVE_LOAD:
            Animation.speed = -1;
            // loadStep does one step per call, so the loading screen repaints between steps; it
            // returns 100 when it is done.
            if(loadStep(table_level, table_levelold) == 100)
            {
                changeState(PLAY_GAME);
                // Only levels past the first are saved, so starting a fresh game writes nothing to
                // the store.
                if(table_level > 0)
                    SaveData();
                onload_state = 0;
                _IsLoadOK = false;
                IsFinsh_Looper_flag = false;
                // Runs after switching to PLAY_GAME, once all level data is in place.
                moSceneManager.initData();
            }
            break;

        case PLAY_GAME:
            {
                SceneManager.update();
                if(KeyInput.isPressed(4096))
                    changeState(PAUSE_MENU);
                break;
            }

        case ASK:
            if(KeyInput.isPressed(16384))
            {
                if(CursorPosition == 0)
                {
                    changeState(PLAY_GAME);
                    break;
                }
                if(CursorPosition == 1)
                {
                    changeState(ABOUT);
                    break;
                }
                if(CursorPosition == 2)
                    changeState(MENU);
            }
            break;

        case ABOUT:
            {
                // Mask 40960 leaves. Masks 4 and 8 page back and forward, and paging stops at the
                // first and last page.
                if(KeyInput.isPressed(40960))
                {
                    if(!fromPauseMenu)
                        changeState(MENU);
                    else
                        changeState(PAUSE_MENU);
                    lines = null;
                    pageIndex = 0;
                }
                else if(KeyInput.isPressed(4)) {
                    if(pageIndex > 0)
                        pageIndex--;
                } else
                if(KeyInput.isPressed(8))
                    if(pageIndex < pageCount - 1)
                        pageIndex++;
                break;
            }

        // Lasts a single frame. It records the finished level as the previous one and loads the
        // next, and once level 9 is finished the win screen follows instead.
        case LEVEL_COMPLETE:
            table_levelold = table_level;
            if(table_level < 9)
            {
                table_level++;
                changeState(SAVE_LOAD);
                break;
            }
            changeState(GAME_COMPLETE_SELECT);
            break;

        case GAME_COMPLETE_SELECT:
            if(KeyInput.isPressed(40960))
                changeState(EXIT);
            break;

        case GAME_OVER:
            // Both flags are set again so that the next load rereads /config.bin. The scene is
            // reset on frame 2, and after frame 25 the game returns to MENU.
            _IsLoadOK = true;
            IsFinsh_Looper_flag = true;
            if(stateFrame == 2)
                SceneManager.reset(true);
            if(stateFrame > 25)
                changeState(MENU);
            break;

        case OPTION:
            if(KeyInput.isPressed(40960))
            {
                if(!fromPauseMenu)
                    changeState(MENU);
                else
                    changeState(PAUSE_MENU);
                lines = null;
                break;
            }
            if(KeyInput.isPressed(4096))
                hardDifficulty = !hardDifficulty;
            break;

        case PAUSE_MENU:
            {
                // The pause menu has five entries, and they wrap the same way as in MENU.
                moveSelection(5);
                if(KeyInput.isPressed(20480))
                {
                    switch(CursorPosition)
                    {
                    case 0:
                        changeState(PLAY_GAME);
                        // Cleared so that text screens opened later from the main menu return
                        // there.
                        fromPauseMenu = false;
                        break;

                    case 1:
                        changeState(MENU);
                        SceneManager.reset(true);
                        fromPauseMenu = false;
                        break;

                    case 2:
                        changeState(ABOUT);
                        // Set so that ABOUT, HELP and the exit prompt return to the pause menu.
                        fromPauseMenu = true;
                        break;

                    case 3:
                        changeState(HELP);
                        fromPauseMenu = true;
                        break;

                    case 4:
                        changeState(-1);
                        fromPauseMenu = true;
                        break;

                    default:
                        break;
                    }
                }
                break;
            }

        default:
            break;
        }
    }

    /**
     * Mask 5 moves the cursor up and mask 10 moves it down, wrapping within 0..bound-1. For bound
     * 5, up from 0 gives 4 and down from 4 gives 0. It returns true only for an upward move.
     */
    public boolean moveSelection(int bound)
    {
        if(KeyInput.isPressed(5))
        {
            CursorPosition = CursorPosition != 0 ? CursorPosition - 1 : bound - 1;
            return true;
        }
        if(KeyInput.isPressed(10))
            CursorPosition = CursorPosition != bound - 1 ? CursorPosition + 1 : 0;
        return false;
    }

    public void showNotify()
    {
    }

    /**
     * When the canvas is hidden during play, the game switches to the pause menu, so play does not
     * run on while hidden.
     */
    public void hideNotify()
    {
        if(gameState == PLAY_GAME)
        {
            // Setting gameState first makes changeState record PAUSE_MENU as lastGameState; the
            // call still loads slots 5 and 6 for the pause screen.
            gameState = PAUSE_MENU;
            changeState(gameState);
        }
    }

    /**
     * Stores g for the text helpers and runs update before drawing, so a state entered during
     * update is drawn in the same frame.
     */
    public void paint(Graphics g)
    {
        cGraphics = g;
        update();
        // The full-screen clip is restored because the helpers change it while drawing.
        g.setClip(0, 0, 240, 320);
        switch(gameState)
        {
        case -1:
            fillBackground(g, 0);
            // Wraps the prompt once into a single 160-pixel line, and that line stays cached in
            // lines until the prompt is left.
            drawPagedText("Выход?", 0xffffff, 160, 1, 160);
            drawShadowText("Да", 3, 295, 0xff0000, 0xff);
            drawShadowText("Нет", 202, 295, 0xff0000, 0xff);
            break;

        case TITLE:
            g.drawImage(imgs[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            break;

        case SELECT:
            g.drawImage(imgs[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xffffff);
            g.drawString("Кл.5", 120, 270, Graphics.HCENTER | Graphics.TOP);
            break;

        case HELP:
            g.drawImage(imgs[5], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            drawPagedText(translatorCredits, 0xff, 25, 8, 160);
            drawShadowText(" X", 207, 295, 0xff0000, 0xff);
            break;

        case MENU:
            g.drawImage(imgs[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            if(stateFrame < 50 && titleIntro)
            {
                // Slides the game name in from x 240 at 2 px per frame; at stateFrame 49 its
                // centre is at x 142.
                g.drawImage(imgs[1], 240 - stateFrame * 2, 60, Graphics.HCENTER | Graphics.TOP);
                break;
            }
            // Mode 0 draws region 0, centred on Layout.bounds, plus the region-1 piece at dx -41.
            // Its dy is chosen by CursorPosition, from -49 for entry 0 to 48 for entry 4.
            drawFreeStyleFont(g, 0, 0, CursorPosition, Layout.bounds);
            // The intro plays only once per run. From then on, update forces stateFrame to 50 in
            // MENU.
            titleIntro = false;
            break;

        case SAVE_LOAD:
            fillBackground(g, 0);
            g.setColor(0xffffff);
            // Shows the one-based level and the loadStep progress value.
            g.drawString((new StringBuffer()).append("Ур.").append(table_level + 1).append(" пр.").append(onload_state).toString(), 120, 100, Graphics.HCENTER | Graphics.TOP);
            break;

        case PLAY_GAME:
            moSceneManager.paint(g);
            // Mode 2 uses player health as the layout index: region 3 plus one region-4 piece per
            // point, starting at dx -41 and moving 7 px right for each. Layouts exist for health 0
            // to 10.
            drawFreeStyleFont(g, 2, 0, SceneManager.player.health, Layout.bounds);
            break;

        case ABOUT:
            g.drawImage(imgs[5], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            drawShadowText(" X", 202, 295, 0xff0000, 0xff);
            // ABOUT pages hold 9 lines of 17 px, which also turns on the page arrows.
            drawPagedText(introText, 0xff, 20, 9, 170);
            break;

        case GAME_COMPLETE_SELECT:
            g.drawImage(imgs[5], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0xffffff);
            g.drawString("Вы победили!", 120, 140, Graphics.HCENTER | Graphics.TOP);
            drawShadowText("Выход", 160, 295, 0xff0000, 0xff);
            break;

        case GAME_OVER:
            fillBackground(g, 0);
            g.setColor(0xffffff);
            g.drawString("Конец игры", 120, 140, Graphics.HCENTER | Graphics.TOP);
            break;

        case OPTION:
            fillBackground(g, 0);
            drawShadowText((new StringBuffer()).append("Сложность:").append(hardDifficulty ? "" : "Низкий").toString(), 60, 140, 0xff0000, 65280);
            drawShadowText("Да", 3, 295, 0xff0000, 0xff);
            drawShadowText(" X", 202, 295, 0xff0000, 0xff);
            break;

        case PAUSE_MENU:
            g.drawImage(imgs[5], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            // Mode 1 uses the same row offsets as the main menu, with region 2 in place of region
            // 0.
            drawFreeStyleFont(g, 1, 0, CursorPosition, Layout.bounds);
            break;

        default:
            break;
        }
    }

    // loads one part of the level per call; returns 100 once everything is loaded
    public int loadStep(int level, int prevLevel)
    {
        // Each call does the first step whose bound onload_state is below, then jumps to the next
        // bound. Starting from 0, the seventh call returns 100.
        if(onload_state < 10)
        {
            SceneManager.reset(false);
            onload_state = 10;
        } else
        if(onload_state < 20)
        {
            // /config.bin is read only while _IsLoadOK is set, which is on the first load and
            // after game over; later levels reuse the tables it filled.
            if(_IsLoadOK)
                LoadData_index();
            onload_state = 20;
        } else
        if(onload_state < 40)
        {
            // Needs level_LUT, which the config step has already filled on some earlier load.
            LoadData_mapdata(level);
            onload_state = 40;
        } else
        if(onload_state < 60)
        {
            onload_state = 60;
        } else
        if(onload_state < 70)
        {
            Stage.load(level);
            onload_state = 70;
        } else
        if(onload_state < 80)
        {
            // Runs after Stage.load; prevLevel lets it skip animations that the previous level
            // already loaded.
            LoadData_sprite(level, prevLevel);
            onload_state = 80;
        } else
        {
            onload_state = 100;
        }
        return onload_state;
    }

    // loads only the animations needed by the level that the previous level did not have
    private static void LoadData_sprite(int level, int prevLevel)
    {
        // Picks the bits the new level needs that the previous one lacked. With a previous mask of
        // 1011 and a new one of 0111, xor is 1100 and select is 0100, so only animation 2 is read.
        long xor = (prevLevel != -1 ? levelAnimMask[prevLevel] : 0L) ^ levelAnimMask[level];
        long select = xor & levelAnimMask[level];
        if(select != 0L)
        {
            DataInputStream in = null;
            try
            {
                in = new DataInputStream("".getClass().getResourceAsStream("/animation.bin"));
                short count = in.readShort();
                spriteNum = count;
                // Holds count + 1 offsets, and animation i takes bytes sprite_LUT[i] to
                // sprite_LUT[i+1]; each unselected animation is skipped by reading exactly that
                // many bytes.
                int sprite_LUT[] = new int[count + 1];
                for(int i = 0; i < sprite_LUT.length; i++)
                    sprite_LUT[i] = in.readInt();

                for(int i = 0; i < spriteNum; i++)
                    if((select & 1L << i) != 0L)
                    {
                        if(GameMIDlet.memory_data_log)
                        {
                            GameMIDlet.mem_free_before = Runtime.getRuntime().freeMemory();
                            System.out.println((new StringBuffer()).append("before read a ANIMATION free memory is:").append(GameMIDlet.mem_free_before).toString());
                        }
                        // Only selected slots are replaced, so animations loaded earlier stay in
                        // their slots.
                        moSceneManager.animation[i] = new Animation();
                        moSceneManager.animation[i].load(in);
                        if(GameMIDlet.memory_data_log)
                        {
                            GameMIDlet.mem_used = GameMIDlet.mem_free_before - Runtime.getRuntime().freeMemory();
                            System.out.println((new StringBuffer()).append("after read a ANIMATION used memory is:").append(GameMIDlet.mem_used).toString());
                        }
                    } else {
                        in.readFully(new byte[sprite_LUT[i + 1] - sprite_LUT[i]]);
                    }

                in.close();
                in = null;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads /config.bin in this order: level count and levelNum + 1 scene offsets, the animation
     * count, one mask per level, and three bytes per type into typeAnimation, typeHitPoints and
     * wakeup_comets. The counts are single signed bytes, so each must be in 0..127.
     */
    private static void LoadData_index()
    {
        DataInputStream in = null;
        try
        {
            in = new DataInputStream("".getClass().getResourceAsStream("/config.bin"));
            int i = 0;
            levelNum = in.readByte();
            level_LUT = new int[levelNum + 1];
            for(i = 0; i < level_LUT.length; i++)
                level_LUT[i] = in.readInt();

            spriteNum = in.readByte();
            // The animation array is created once and kept, so animations already in it survive a
            // reread of the config.
            if(moSceneManager.animation == null)
                moSceneManager.animation = new Animation[spriteNum];
            levelAnimMask = new long[levelNum];
            for(i = 0; i < levelNum; i++)
            {
                levelAnimMask[i] = in.readLong();
                // Forcing bit 0 makes every level count animation 0 as needed.
                levelAnimMask[i] |= 1L;
            }

            cometTypeNum = in.readByte();
            moSceneManager.typeAnimation = new byte[cometTypeNum];
            moSceneManager.typeHitPoints = new byte[cometTypeNum];
            moSceneManager.wakeup_comets = new byte[cometTypeNum];
            for(i = 0; i < cometTypeNum; i++)
            {
                moSceneManager.typeAnimation[i] = in.readByte();
                moSceneManager.typeHitPoints[i] = in.readByte();
                moSceneManager.wakeup_comets[i] = in.readByte();
            }

            in.close();
            in = null;
        }
        catch(Exception e)
        {
            if(GameMIDlet.loadDataLog)
            {
                System.out.println("/config.binis  failing Load");
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads one level's header from /scenes.bin: column count, pixel height and comet count,
     * followed by comet_num + 1 byte offsets into the short index data that comes next. comet_LUT
     * holds the offsets halved, as short indexes; offsets 0, 12 and 20 give 0, 6 and 10, and 10
     * shorts of data.
     */
    private static void LoadData_mapdata(int level)
    {
        DataInputStream in = null;
        try
        {
            int i = 0;
            in = new DataInputStream("".getClass().getResourceAsStream("/scenes.bin"));
            // level_LUT comes from LoadData_index, so /config.bin must have been read at least
            // once before any map load.
            in.readFully(new byte[level_LUT[level]]);
            map_col_num = in.readShort();
            nMap_All_Pixel_Height = in.readInt();
            moSceneManager.comet_num = in.readShort();
            moSceneManager.cometHitPoints = new short[moSceneManager.comet_num];
            int bytelen[] = new int[moSceneManager.comet_num + 1];
            moSceneManager.comet_LUT = new short[moSceneManager.comet_num + 1];
            moSceneManager.cometLastHit = new long[moSceneManager.comet_num];
            for(i = 0; i < bytelen.length; i++)
            {
                bytelen[i] = in.readInt();
                moSceneManager.comet_LUT[i] = (short)(bytelen[i] >> 1);
            }

            int datalen = bytelen[moSceneManager.comet_num] >> 1;
            moSceneManager.comet_index_data = new short[datalen];
            for(i = 0; i < moSceneManager.comet_index_data.length; i++)
                moSceneManager.comet_index_data[i] = in.readShort();

            in.close();
            in = null;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the whole 240x320 screen and restores the previous colour; the clip is left at full
     * screen.
     */
    public void fillBackground(Graphics g, int color)
    {
        int oldcolor = g.getColor();
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
        g.setColor(oldcolor);
    }

    public void run()
    {
        // The loop ends only when the state becomes EXIT, and the application then quits.
        while(gameState != EXIT)
        {
            frame_last_time = System.currentTimeMillis();
            if(!_isPaused)
            {
                KeyInput.poll();
                // Calling serviceRepaints after repaint makes paint, and so update, finish before
                // the frame time is measured.
                repaint();
                serviceRepaints();
                time_interval = System.currentTimeMillis() - frame_last_time;
                // Pads each frame to 70 ms. A frame that took 20 ms sleeps 50 ms. A frame of 70 ms
                // and more does not sleep.
                if(time_interval >= 0L && time_interval < 70L)
                    try
                    {
                        Thread.sleep(70L - time_interval);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
            }
        }
        quit();
    }

    public void keyPressed(int k)
    {
        // Sets this key's bit in the shared state, and keyReleased clears it, so a held key stays
        // set until it is released; both pass the whole state to applyKeys.
        KeyInput.keyState |= KeyInput.keyMask(k);
        if(GameMIDlet.keyEventLog)
            System.out.print("press -----> ");
        KeyInput.applyKeys(KeyInput.keyState);
    }

    public void keyReleased(int k)
    {
        KeyInput.keyState &= ~KeyInput.keyMask(k);
        if(GameMIDlet.keyEventLog)
            System.out.print("release <----- ");
        KeyInput.applyKeys(KeyInput.keyState);
    }

    /**
     * Loads "/name.png" from the resources. Any failure yields null, which changeState treats as
     * not loaded, so the load is tried again on the next entry to that state.
     */
    public static Image loadImage(String filename)
    {
        try
        {
            return Image.createImage((new StringBuffer()).append("/").append(filename).append(".png").toString());
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Drops the slot's image and requests garbage collection so the memory can be reused before
     * the next image loads.
     */
    public static void unloadImage(int index)
    {
        imgs[index] = null;
        System.gc();
    }

    public static void drawFreeStyleFont(Graphics g, int mode, int type, int selectValue, int rect[])
    {
        // The center of the rect is used. Each entry in pieceLayouts is a triple of
        // (imageRegions index, dx, dy), and each piece is centered on center + (dx, dy).
        int x = rect[1] + (rect[3] >> 1);
        int y = rect[2] + (rect[4] >> 1);
        // A layout's length is a multiple of 3, and each loop pass consumes one triple.
        int end = pieceLayouts[mode][type][selectValue].length;
        for(int i = 0; i < end;)
        {
            int index = pieceLayouts[mode][type][selectValue][i++];
            int transform = 0;
            // A sixth column in imageRegions would give a transform 0..7. All current rows have
            // five columns, so the transform is 0.
            if(imageRegions[index].length > 5)
                transform = imageRegions[index][5];
            int dx = pieceLayouts[mode][type][selectValue][i++];
            int dy = pieceLayouts[mode][type][selectValue][i++];
            // A region row holds the image slot, source x and y, width and height. A region-1
            // piece of 15x21 at dx -41 and dy -49 lands with its top-left at (cx-48, cy-59).
            drawTransformed(g, imgs[imageRegions[index][0]], imageRegions[index][1], imageRegions[index][2], imageRegions[index][3], imageRegions[index][4], x + dx - (imageRegions[index][3] >> 1), y + dy - (imageRegions[index][4] >> 1), Graphics.TOP | Graphics.LEFT, transform);
        }

    }

    /**
     * Text is wrapped only while lines is null. Until a caller resets lines, the text argument is
     * ignored and the cached lines are drawn.
     */
    public static void drawPagedText(String text, int color, int y, int maxlines, int width)
    {
        if(lines == null)
            lines = wrapText(text, font, width);
        // Page count rounds up: 20 lines at 9 per page give 19 / 9 + 1 = 3 pages.
        pageCount = (lines.length -1) / maxlines + 1;
        if(pageIndex >= pageCount || pageIndex < 0)
            pageIndex = (pageIndex + pageCount) % pageCount;
        int firstline = pageIndex * maxlines;
        // 0xffffffff is -1 as an int, so these lines are drawn without an outline, 17 px apart.
        for(int i = 0; i < maxlines; i++)
        {
            if(firstline + i >= lines.length) break;
            // When leftAligned is false, each line is centered horizontally. Otherwise lines start
            // at x 10.
            if(!leftAligned)
                drawShadowText(lines[firstline + i], (240 - font.stringWidth(lines[firstline + i])) / 2, y + i * 17 + 1, color, 0xffffffff);
            else
                drawShadowText(lines[firstline + i], 10, y + i * 17 + 1, color, 0xffffffff);
        }

        cGraphics.setColor(0xff0000);
        // Arrows appear only on 9-line pages: << unless on the first page and >> unless on the
        // last.
        if(maxlines == 9)
        {
            if(pageIndex != 0)
                cGraphics.drawString("<<", 110, 296, Graphics.HCENTER | Graphics.TOP);
            if(pageIndex != pageCount - 1)
                cGraphics.drawString(">>", 130, 296, Graphics.HCENTER | Graphics.TOP);
        }
    }

    // splits on '^' and wraps lines wider than the given width
    public static String[] wrapText(String s, Font font, int width)
    {
        Vector vector = new Vector(10, 5);
        StringBuffer buffer = new StringBuffer();
        int len = s.length();
        for(int index = 0; index < len; index++)
        {
            char ch = s.charAt(index);
            if(ch == '^')
            {
                vector.addElement(buffer.toString());
                buffer.delete(0, buffer.length());
            } else
            {
                // A character that would push the line past width starts a new line, so wrapping
                // can split a word.
                if(font.stringWidth(buffer.toString()) + font.charWidth(ch) > width)
                {
                    vector.addElement(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
                buffer.append(ch);
            }
        }

        // A trailing '^' adds no empty line, while '^^' inside the text gives one.
        if(buffer.length() > 0)
        {
            vector.addElement(buffer.toString());
        }
        int items = vector.size();
        if(items > 0)
        {
            String strs[] = new String[items];
            for(int j = 0; j < items; j++)
                strs[j] = (String)vector.elementAt(j);

            vector.removeAllElements();
            return strs;
        }
        // Returned only when the input is empty.
        return null;
    }

    public static void drawShadowText(String s, int x, int y, int color, int outlineColor)
    {
        // An x of -1 centres the string within the 240-pixel width.
        if(x == -1)
            x = (240 - font.stringWidth(s)) / 2;
        cGraphics.setFont(font);
        cGraphics.setClip(0, 0, 240, 320);
        // A negative outlineColor skips the four 1 px offset copies that form the outline.
        if(outlineColor >= 0)
        {
            cGraphics.setColor(outlineColor);
            cGraphics.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            cGraphics.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            cGraphics.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
            cGraphics.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        cGraphics.setColor(color);
        cGraphics.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the width x height region at (x_src, y_src) of img, transformed, with its top-left at
     * (x_dest, y_dest). The clip is set to the destination box, with width and height swapped for
     * the cases that include a 90 or 270 degree turn. The whole image is then drawn shifted so
     * that only the region shows. Flipped axes use mirrored source offsets; in a 100-px-wide
     * image, a region at x 10 and 20 wide starts at 70 after rotating 180. A transform outside
     * 0..7 draws nothing.
     */
    public static void drawTransformed(Graphics g, Image img, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor, int transform)
    {
        DirectGraphics dgr = DirectUtils.getDirectGraphics(g);
        switch(transform)
        {
        case 0:
            g.setClip(x_dest, y_dest, width, height);
            g.drawImage(img, x_dest - x_src, y_dest - y_src, anchor);
            break;

        case 1:
            g.setClip(x_dest, y_dest, height, width);
            dgr.drawImage(img, x_dest - y_src, y_dest - (img.getWidth() - x_src - width), anchor, DirectGraphics.ROTATE_90);
            break;

        case 2:
            g.setClip(x_dest, y_dest, width, height);
            dgr.drawImage(img, x_dest - (img.getWidth() - x_src - width), y_dest - (img.getHeight() - y_src - height), anchor, DirectGraphics.ROTATE_180);
            break;

        case 3:
            g.setClip(x_dest, y_dest, height, width);
            dgr.drawImage(img, x_dest - (img.getHeight() - y_src - height), y_dest - x_src, anchor, DirectGraphics.ROTATE_270);
            break;

        case 4:
            g.setClip(x_dest, y_dest, width, height);
            dgr.drawImage(img, x_dest - (img.getWidth() - x_src - width), y_dest - y_src, anchor, DirectGraphics.FLIP_HORIZONTAL);
            break;

        case 5:
            g.setClip(x_dest, y_dest, width, height);
            dgr.drawImage(img, x_dest - x_src, y_dest - (img.getHeight() - y_src - height), anchor, DirectGraphics.FLIP_VERTICAL);
            break;

        case 6:
            g.setClip(x_dest, y_dest, height, width);
            dgr.drawImage(img, x_dest - (img.getHeight() - y_src - height), y_dest - (img.getWidth() - x_src - width), anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
            break;

        case 7:
            g.setClip(x_dest, y_dest, height, width);
            dgr.drawImage(img, x_dest - y_src, y_dest - x_src, anchor, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
            break;

        default:
            break;
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Reads the saved level from record 1. On any failure, such as there being no record yet,
     * table_level keeps its current value.
     */
    public static void LoadData()
    {
        try
        {
            byte recData[] = db.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recData));
            table_level = dis.readInt();
            dis.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes table_level as a 4-byte int, replacing record 1 or adding the first record when the
     * store is empty. The first record added to a store gets id 1, which is the record LoadData
     * reads.
     */
    public static void SaveData()
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeInt(table_level);
            dos.close();
            byte data[] = bos.toByteArray();
            if(db.getNumRecords() > 0)
                db.setRecord(1, data, 0, data.length);
            else
                db.addRecord(data, 0, data.length);
            bos.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs before the constructor. It sets LOGO, sets both load flags so the first level load
     * reads /config.bin, sets -1 as the previous level, and creates seven empty image slots and
     * the small system font.
     */
    static
    {
        gameState = LOGO;
        _isPaused = false;
        _IsLoadOK = true;
        IsFinsh_Looper_flag = true;
        stateFrame = 0;
        table_levelold = -1;
        table_level = 0;
        imgs = new Image[7];
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
