/*
 * Runs a side-scrolling platform game on a MIDP GameCanvas. A dedicated thread calls flushGraphics
 * about twenty times a second, and each paint call that results advances the world, reads the held
 * key and draws one frame. Levels come from map resources with three layers: a ground tile layer
 * whose tileset is compacted to the tiles the map actually uses, a collision layer, and an object
 * layer (mapCells) whose byte ids spawn creatures, pick-ups and platforms, or act as teleports and
 * level exits as they come into view. Level changes are requested through levelChange and
 * carried out by run between frames, and progress is saved to the record store on each change.
 * Menus, shops, dialogs, the end screen and a crash screen are chosen in paint by flags checked in
 * a fixed order.
 */
package unnamed;

import EvsaRen.JAmain;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The canvas is also the Runnable of the game thread started in the constructor, so run and paint
 * share all the fields below.
 */
public final class GameCanvas
    extends javax.microedition.lcdui.game.GameCanvas
    implements Runnable
{
	/**
	 * Cleared only by stopRunning; once false, the run loop exits, releases the world objects and
	 * destroys the MIDlet.
	 */
	private static boolean running;
    private Thread gameThread;
    private Graphics gameGraphics;
    /**
     * frameStart and frameEnd bracket one flushGraphics call so run can sleep for the rest of the
     * frame.
     */
    private long frameStart;
    private long frameEnd;
    /**
     * Target frames per second. It is read once in the static block to fix frameDelayMs at 1000 /
     * 20 = 50 ms, so changing it later does not change the pacing.
     */
    public static int frameRate = 20;
    /**
     * Prefix for every image resource name, taken from the constructor's second argument.
     */
    private static String resourcePath;
    /**
     * Taken from the constructor's third argument and passed on to MenuScreen.
     */
    private static String resourceRoot;
    /**
     * Current level, 1-based, from 1 to 17. It indexes levelKinds, storyTexts and shopTexts as
     * level - 1 and selects the map resource Map(level - 1).
     */
    public static int level;
    /**
     * When true, paint draws nothing and run skips its frame work.
     */
    private static boolean paused;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Visible tile layer built from map layer 0 with the compacted tileset; updateTiles also
     * rewrites its cells to animate them.
     */
    private TiledLayer groundLayer;
    /**
     * Layer built from map layer 1 over a blank 1120 x 35 strip. It is handed to creatures through
     * setLayers and hidden while the layer manager paints.
     */
    private TiledLayer collisionLayer;
    private LayerManager layerManager;
    private PlayerSprite player;
    /**
     * World pixel position of the top-left corner of the 175 x 210 view window. It is recomputed
     * each frame from the player's position and clamped to the map.
     */
    private int cameraX;
    private int cameraY;
    /**
     * offsetX and offsetY translate the fixed 176 x 208 play area so it is centred on the real
     * screen.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Scratch image reused in turn for the level tileset, the blank collision strip and the
     * player image. buildLayer reads it, so it must hold the right image before each call.
     */
    private Image tileImage;
    /**
     * Frame counts for object ids 1 to 14, parallel to enemyFileNames; spawnSprite indexes both
     * arrays with id - 1.
     */
    private static final int enemyFrameCounts[] = {
        6, 5, 4, 5, 5,
        4, 4, 5, 4, 3,
        3, 5, 4, 7
    };
    private static final String enemyFileNames[] = {
        "e1", "e2", "e3", "e4", "e5",
        "e6", "e7", "e8", "e9", "e10",
        "e11", "e12", "b1", "b2"
    };
    /**
     * Used only to report memory in use (total minus free) on the crash screen.
     */
    private Runtime runtime;
    /**
     * Frame sequences in d1.png for object ids 36, 37 and 38, indexed by id - 36; d1FrameCount
     * gives the number of frames in the image.
     */
    private static final int d1FrameGroups[][] = {
        {
            0, 0, 0, 1, 1, 1, 1, 1
        }, {
            2, 3, 4, 4, 3
        }, {
            5, 5, 6, 6
        }
    };
    /**
     * mapCols and mapRows are the map size in cells, taken from the last layer passed to
     * buildLayer. The first array index of every map layer is the column.
     */
    private static int mapCols;
    private static int mapRows;
    /**
     * World pixel position of the start cell found by spawnPlayer. If a map has no start marker,
     * the previous level's value is kept.
     */
    public static int startPosition[] = {
        0, 0
    };
    /**
     * Raw code of the key currently held. keyReleased clears it, and menus and dialogs zero it
     * after taking one press.
     */
    public int lastKey;
    /**
     * True while a level is being built. During that time input, tile and sprite updates are
     * skipped and paint shows the progress bar.
     */
    private boolean loading = false;
    /**
     * Fixed pool of 15 creature slots. An empty slot is null; a finished non-enemy is kept in its
     * slot but hidden, so findSpriteSlot can reuse it.
     */
    public static Creature sprites[];
    /**
     * Counts the frames of play, so the projectile set that every creature updates moves once a
     * frame.
     */
    public static int playFrame;
    /**
     * Pending level change: 1 for next, -1 for previous, 0 for none. run performs the change after
     * the current frame.
     */
    public byte levelChange = 0;
    /**
     * Object layer of the current map, indexed [column][row]. 0 is empty, 1 to 44 spawn sprites,
     * larger ids are teleports, 126 and 127 switch level, and -2 marks the start cell.
     */
    public static byte mapCells[][];
    /**
     * Frame index of iconImage that is drawn as the continue marker at the corner of the dialog.
     */
    public static int arrowMultiplier = 2;
    /**
     * Number of frames in iconImage; dividing the image width by it gives one frame's width.
     */
    public static int hudFrameCount = 4;
    private static int playerFrameCount = 18;
    private static int d1FrameCount = 7;
    /**
     * Frame sequences in obj.png (15 frames) for object ids 17 to 29, indexed by id - 17. For
     * example, id 23 alternates frames 6 and 7, and id 24 cycles frames 8 to 11.
     */
    private static final int[][] objFrameGroups = {
        {
            0
        }, {
            1
        }, {
            2
        }, {
            3
        }, {
            4
        }, {
            5
        }, {
            6, 7
        }, {
            8, 9, 10, 11
        }, {
            12
        }, {
            13
        }, {
            14
        }, {
            15
        }, {
            16
        }
    };
    /**
     * Scratch value shared by cellAt and updateTiles: the id that updateTiles should act on for
     * the cell just read.
     */
    private static int hitTile;
    /**
     * Countdown from 3 to 0. Tile animation toggles on the frame where it reaches 0.
     */
    public int animTick = 3;
    private Random random;
    /**
     * Pending end-of-level or game-over text. When it is non-empty and no dialog is open, paint
     * turns it into a dialog and acts on it once the dialog closes.
     */
    public static String message = "";
    public static String debugInfo;
    /**
     * Marker of the last stage entered; the crash screen shows it to locate where an error was
     * thrown.
     */
    public static int debugStep;
    /**
     * Set after an uncaught error in loading or painting; from then on paint draws only the crash
     * screen.
     */
    public static boolean crashed;
    /**
     * 0 outside shops. Otherwise it holds the value returned by player.advance, and 15 and 16
     * select the two shop screens.
     */
    private int shopMode = 0;
    private static Image shopImage;
    /**
     * Highlighted shop entry: 0 is the top item, 1 is EXIT and 2 is the bottom item.
     * handleShopAction keeps it in that range.
     */
    private int shopSelection = 1;
    /**
     * Layer-manager index of the player, refreshed before each spawned sprite is inserted.
     */
    public static int playerLayerIndex;
    private static final int frameDelayMs;
    public SoundPlayer soundPlayer;
    /**
     * True while MenuScreen owns input and drawing.
     */
    public static boolean inMenu;
    public JAmain midlet = null;
    public Image iconImage = null;
    public Image barImage = null;
    /**
     * Percentage shown by the loading bar. loadLevel and loadMap raise it step by step and call
     * flushGraphics so the bar is redrawn during loading.
     */
    public int loadProgress = 0;
    public static InputStream inputStream;
    /**
     * Left true by findSpriteSlot only when it returns a hidden sprite built from the same image.
     * spawnSprite then reinitialises that sprite without reloading the image.
     */
    public static boolean foundHiddenMatch;
    public MenuScreen menu = null;
    public Graphics currentGraphics = null;
    public int boxFlags = 0x1300;
    /**
     * Live dust particles. Each one is an int[5] holding world x, world y, remaining life, bar.png
     * frame and rise speed.
     */
    public Vector dustParticles = null;
    public static String debugMemory;
    /**
     * Active text box. While it is open during play, updateSprites stops moving sprites, the
     * player is held still, and keys go to it.
     */
    public PagedTextBox dialog = null;
    public Image objectImage = null;
    /**
     * Intro text for each of the 17 levels, indexed by level - 1 and shown when the level loads.
     * The caret sequences are left for PagedTextBox to handle.
     */
    private String storyTexts[] = {
        "\u041D\u0443 \u0432\u043E\u0442, ^a:\u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E, \u0442\u044B \u0438 \u043F\u043E\u0439\u0434\u0451\u0448\u044C \u0432 \u0448\u043A\u043E\u043B\u0443! ^c:\u0411\u0443\u0434\u044C \u043F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430 \u043E\u0441\u0442\u043E\u0440\u043E\u0436\u0435\u043D, ^c:\u0434\u043E\u0440\u043E\u0433\u0430 \u043F\u043E\u043B\u043D\u0430 \u043E\u043F\u0430\u0441\u043D\u043E\u0441\u0442\u0435\u0439, \u043D\u0435 \u0441\u0431\u0435\u0439\u0441\u044F \u0441 \u043F\u0443\u0442\u0438. ^a:\u041F\u043E\u043C\u043D\u0438 - \u0414\u0436\u0435\u043F\u043F\u0435\u0442\u0442\u043E \u0431\u0443\u0434\u0435\u0442 \u0436\u0434\u0430\u0442\u044C \u0442\u0435\u0431\u044F. \u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439 ^b:\u043A\u043D\u043E\u043F\u043A\u0443 5 \u0447\u0442\u043E\u0431\u044B \u043E\u0442\u0431\u0438\u0432\u0430\u0442\u044C\u0441\u044F \u043E\u0442 \u043F\u043B\u043E\u0445\u0438\u0445 \u043C\u0430\u043B\u044C\u0447\u0438\u0448\u0435\u043A \u0438\u043B\u0438 \u043F\u0440\u043E\u0441\u0442\u043E ^b:\u043F\u043E\u043F\u0440\u044B\u0433\u0430\u0439 \u0443 \u043D\u0438\u0445 \u043D\u0430 \u0433\u043E\u043B\u043E\u0432\u0435.", "^a:\u0411\u0443\u0434\u044C ^a:\u043E\u0441\u0442\u043E\u0440\u043E\u0436\u0435\u043D \u0441 ^b:\u041F\u043E\u0436\u0438\u0440\u0430\u0442\u0435\u043B\u0435\u043C ^b:\u041E\u0433\u043D\u044F, \u043E\u043D \u0441\u0436\u0438\u0433\u0430\u0435\u0442 \u043A\u0443\u043A\u043E\u043B!", "\u0410 \u0432\u0435\u0434\u044C \u044F \u043F\u0440\u0435\u0434\u0443\u043F\u0440\u0435\u0436\u0434\u0430\u043B \u0442\u0435\u0431\u044F, ^a:\u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E, \u043D\u0435\u043F\u043E\u0441\u043B\u0443\u0448\u043D\u044B\u0445 \u0434\u0435\u0442\u0435\u0439 \u0436\u0434\u0443\u0442 \u0431\u043E\u043B\u044C\u0448\u0438\u0435 \u043D\u0435\u043F\u0440\u0438\u044F\u0442\u043E\u0441\u0442\u0438. \u0422\u0435\u043F\u0435\u0440\u044C \u043F\u0440\u043E\u0442\u0438\u0432 \u0442\u0435\u0431\u044F ^a:\u041A\u043E\u0442, ^a:\u041B\u0438\u0441\u0430 \u0438 \u0434\u0440\u0443\u0433\u0438\u0435 \u0431\u0430\u043D\u0434\u0438\u0442\u044B. ^c:\u0416\u0435\u043B\u0430\u044E ^c:\u0443\u0434\u0430\u0447\u0438!", "\u0442\u044B \u0432 \u0422\u0430\u0432\u0435\u0440\u043D\u0435 ^a:\u041A\u0440\u0430\u0441\u043D\u0430\u044F ^a:\u041A\u0440\u0435\u0432\u0435\u0442\u043A\u0430, \u041A\u043E\u0442 \u0438 \u041B\u0438\u0441\u0430 \u043F\u044B\u0442\u0430\u044E\u0442\u0441\u044F \u0437\u0430\u0441\u0442\u0430\u0432\u0438\u0442\u044C \u0442\u0435\u0431\u044F \u043F\u043E\u0442\u0440\u0430\u0442\u0438\u0442\u044C \u043C\u043D\u043E\u0433\u043E \u0434\u0435\u043D\u0435\u0433!", "^c:\u0414\u043E\u0431\u0440\u043E ^c:\u041F\u043E\u0436\u0430\u043B\u043E\u0432\u0430\u0442\u044C \u0432 \u0434\u043E\u043C ^b:\u0413\u043E\u043B\u0443\u0431\u043E\u0439 ^b:\u0424\u0435\u0438. \u0411\u0443\u0434\u044C \u043E\u0447\u0435\u043D\u044C \u0432\u043D\u0438\u043C\u0430\u0442\u0435\u043B\u0435\u043D \u0441 ^a:\u043A\u0440\u043E\u043B\u0438\u043A\u043E\u043C!", "\u0422\u044B \u043D\u0430 ^a:\u041F\u043E\u043B\u0435 ^a:\u0427\u0443\u0434\u0435\u0441,  \u0441\u043E\u0431\u0435\u0440\u0438 \u043A\u0430\u043A \u043C\u043E\u0436\u043D\u043E \u0431\u043E\u043B\u044C\u0448\u0435 ^b:\u0436\u0435\u0442\u043E\u043D\u043E\u0432! ^a:\u041D\u043E ^a:\u0431\u0435\u0440\u0435\u0433\u0438\u0441\u044C \u041A\u043E\u0442\u0430 \u0438 \u041B\u0438\u0441\u044B, \u043E\u043D\u0438 \u0445\u043E\u0442\u044F\u0442 ^a:\u0443\u043A\u0440\u0430\u0441\u0442\u044C \u0432\u0441\u0435 \u0442\u0432\u043E\u0438 ^a:\u0434\u0435\u043D\u044C\u0433\u0438!", "\u041F\u0440\u0438\u0448\u043B\u043E \u0432\u0440\u0435\u043C\u044F \u0432\u0441\u0442\u0440\u0435\u0442\u0438\u0442\u0441\u044F \u0441\u043E ^a:\u0437\u043C\u0435\u044F\u043C\u0438, \u043E\u0441\u0442\u043E\u0440\u043E\u0436\u043D\u0435\u0439 ^b:\u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E, \u043E\u043D\u0438 ^a:\u043E\u0447\u0435\u043D\u044C ^a:\u0431\u044B\u0441\u0442\u0440\u044B\u0435!", "\u0411\u0435\u0441\u043F\u043E\u043A\u043E\u044F\u0441\u044C \u043E \u0442\u0435\u0431\u0435, ^c:\u0414\u0436\u0435\u043F\u043F\u0435\u0442\u0442\u043E \u043D\u0430\u043D\u044F\u043B \u043B\u043E\u0434\u043A\u0443 \u0434\u043B\u044F \u0442\u0432\u043E\u0438\u0445 \u043F\u043E\u0438\u0441\u043A\u043E\u0432. \u0418\u0434\u0438 \u043A \u043D\u0435\u043C\u0443!", "\u042D\u0442\u043E \u043E\u0441\u0442\u0440\u043E\u0432 ^b:\u0413\u043E\u043B\u0443\u0431\u043E\u0439 ^b:\u0424\u0435\u0438. \u0422\u044B ^c:\u043E\u0431\u0435\u0449\u0430\u043B \u0431\u044B\u0442\u044C \u0445\u043E\u0440\u043E\u0448\u0438\u043C, \u043D\u043E \u043F\u043B\u043E\u0445\u043E \u043F\u043E\u0432\u0451\u043B \u0441\u0435\u0431\u044F \u0441 \u0434\u0440\u0443\u0437\u044C\u044F\u043C\u0438.", "\u0422\u044B \u0441\u043D\u043E\u0432\u0430 \u0443 \u0441\u0432\u043E\u0435\u0433\u043E \u0434\u0440\u0443\u0433\u0430 \u0413\u043E\u043B\u0443\u0431\u043E\u0439 \u0424\u0435\u0438. \u041D\u043E \u044D\u0442\u043E \u043D\u0435 \u0437\u043D\u0430\u0447\u0438\u0442 \u0447\u0442\u043E \u0442\u0432\u043E\u0438 ^a:\u0432\u0440\u0430\u0433\u0438 \u0431\u0443\u0434\u0443\u0442 ^a:\u0449\u0430\u0434\u0438\u0442\u044C  \u0442\u0435\u0431\u044F.", "\u0422\u044B \u0441\u0438\u043B\u044C\u043D\u043E \u043D\u0430\u043F\u0440\u043E\u043A\u0430\u0437\u043D\u0438\u0447\u0430\u043B \u0438 \u0442\u0435\u043F\u0435\u0440\u044C ^a:\u041A\u0430\u0440\u0430\u0431\u0438\u043D\u0435\u0440\u044B \u0438\u0449\u0443\u0442 \u0442\u0435\u0431\u044F.", "\u0422\u044B \u0441\u043D\u043E\u0432\u0430 \u0443\u043F\u0430\u043B \u0432 \u043C\u043E\u0440\u0435. \u0421\u043C\u043E\u0442\u0440\u0438 \u043D\u0435 ^a:\u043F\u043E\u043F\u0430\u0434\u0438\u0441\u044C \u0432 ^a:\u0441\u0435\u0442\u044C ^a:\u0440\u044B\u0431\u043E\u043B\u043E\u0432\u0430!", "\u041F\u043E\u0441\u043C\u043E\u0442\u0440\u0438 \u043A\u0430\u043A ^a:\u0443\u0440\u043E\u0434\u043B\u0438\u0432 \u044D\u0442\u043E\u0442 ^a:\u0440\u044B\u0431\u0430\u043A. \u041E\u043D \u0445\u043E\u0447\u0435\u0442 \u0441\u044A\u0435\u0441\u0442\u044C \u0442\u0435\u0431\u044F, \u0431\u0435\u0433\u0438 \u0436\u0435, \u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E!", "\u0422\u044B \u0434\u043E\u0431\u0440\u0430\u043B\u0441\u044F \u0434\u043E ^b:\u0417\u0435\u043C\u043B\u0438 ^b:\u0418\u0433\u0440\u0443\u0448\u0435\u043A. \u041D\u043E \u0440\u0430\u0441\u0441\u043B\u0430\u0431\u043B\u044F\u0442\u044C\u0441\u044F \u043D\u0435 \u0441\u0442\u043E\u0438\u0442, \u043D\u0435 \u0442\u0430\u043A \u043B\u0438?", "\u0421\u043D\u043E\u0432\u0430 ^a:\u041A\u0430\u0440\u0430\u0431\u0438\u043D\u0435\u0440\u044B! \u0418 \u0432 \u044D\u0442\u043E\u0442 \u0440\u0430\u0437 \u043E\u043D\u0438 \u0441\u0435\u0440\u044C\u0451\u0437\u043D\u043E \u043D\u0430\u0441\u0442\u0440\u043E\u0435\u043D\u044B \u043F\u043E\u0439\u043C\u0430\u0442\u044C \u0442\u0435\u0431\u044F!", "^c:\u0415\u0449\u0451 ^c:\u043E\u0434\u0438\u043D ^c:\u0440\u044B\u0432\u043E\u043A. \u0422\u044B \u0431\u044B\u043B \u043f\u043b\u043e\u0445\u043e\u0439 \u043a\u0443\u043a\u043b\u043e\u0439, \u043D\u043E \u043C\u043E\u0436\u0435\u0442 \u0437\u0430 \u043C\u043E\u0440\u044F\u043C\u0438 \u0442\u044B \u0432\u0441\u0442\u0440\u0435\u0442\u0438\u0448\u044C \u0441\u0432\u043E\u044E \u0441\u0443\u0434\u044C\u0431\u0443. \u041A\u0442\u043E \u0437\u043D\u0430\u0435\u0442 \u0447\u0442\u043E \u0441\u043B\u0443\u0447\u0438\u0442\u0441\u044F \u0435\u0441\u043B\u0438 \u0442\u044B \u0441\u0442\u0430\u043D\u0435\u0448\u044C \u043D\u0430\u0441\u0442\u043E\u044F\u0449\u0438\u043C \u043C\u0430\u043B\u044C\u0447\u0438\u043A\u043E\u043C...", "\u0422\u044B \u043F\u043E\u043F\u0430\u043B \u0432 ^a:\u0436\u0438\u0432\u043E\u0442 \u0445\u0438\u0449\u043D\u043E\u0439 ^a:\u0410\u043A\u0443\u043B\u044B. \u041D\u043E \u043D\u0435 \u0432\u0441\u0451 \u043F\u043E\u0442\u0435\u0440\u044F\u043D\u043E, ^c:\u0414\u0436\u0435\u043F\u043F\u0435\u0442\u0442\u043E \u0437\u0434\u0435\u0441\u044C.^b:\u041E\u0441\u0432\u043E\u0431\u043E\u0434\u0438 ^b:\u0435\u0433\u043E!"
    };
    /**
     * Text for shop mode 16, indexed by level - 1; several levels have an empty entry.
     */
    private String shopTexts[] = {
        "\u0412\u043E\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439\u0441\u044F ^b:\u0433\u043E\u043B\u0443\u0431\u044F\u043C\u0438 \u0447\u0442\u043E\u0431\u044B \u0432\u043E\u0441\u043F\u0430\u0440\u0438\u0442\u044C \u043D\u0430\u0434 ^b:\u043E\u0431\u043B\u0430\u043A\u0430\u043C\u0438, \u043E\u043D\u0438 \u0431\u044B\u0441\u0442\u0440\u043E \u0434\u043E\u043C\u0447\u0430\u0442 \u0442\u0435\u0431\u044F.", "", "\u0441\u043E\u0431\u0435\u0440\u0438 \u0432\u0441\u0435 ^b:\u0436\u0435\u0442\u043E\u043D\u044B, \u043E\u043D\u0438 \u0442\u0435\u0431\u0435 \u043F\u043E\u043D\u0430\u0434\u043E\u0431\u044F\u0442\u0441\u044F", "^a:\u0411\u0435\u0433\u0438, ^a:\u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E, \u0431\u0435\u0433\u0438 \u0441\u043E \u0432\u0441\u0435\u0445 \u043D\u043E\u0433! \u041C\u0447\u0438\u0441\u044C \u0432\u043F\u0435\u0440\u0451\u0434 \u0438 \u043D\u0438 \u0432 \u043A\u043E\u0435\u043C \u0441\u043B\u0443\u0447\u0430\u0435 \u043D\u0435 \u043E\u0431\u043E\u0440\u0430\u0447\u0438\u0432\u0430\u0439\u0441\u044F. ^c:\u0421\u044E\u0440\u043F\u0440\u0438\u0437 \u0436\u0434\u0451\u0442 \u0442\u0435\u0431\u044F!", "\u0412\u0437\u0433\u044F\u043D\u0438 \u043D\u0430 ^a:\u0443\u043B\u0438\u0442\u043E\u043A, \u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E. \u0415\u0441\u043B\u0438 \u043A\u043E\u0441\u043D\u0451\u0448\u044C\u0441\u044F \u0438\u0445, \u0442\u043E \u0441\u0442\u0430\u043D\u0435\u0448\u044C \u0442\u0430\u043A\u0438\u043C \u0436\u0435 \u043C\u0435\u0434\u043B\u0438\u0442\u0435\u043B\u044C\u043D\u044B\u043C!", "^c:\u043F\u0440\u044B\u0433\u0430\u0439 \u0441\u0432\u0435\u0440\u0445\u0443 \u043D\u0430 \u0432\u0440\u0430\u0433\u043E\u0432, \u043E\u0442 \u0442\u0432\u043E\u0438\u0445 \u0434\u0435\u0440\u0435\u0432\u044F\u043D\u043D\u044B\u0445 \u043F\u044F\u0442\u043E\u043A \u0438\u043C \u043F\u0440\u0438\u0434\u0451\u0442\u0441\u044F \u043D\u0435 \u0441\u043B\u0430\u0434\u043A\u043E!", "^a:\u041E\u0441\u0442\u043E\u0440\u043E\u0436\u043D\u0435\u0439l! \u041B\u043E\u0432\u0443\u0448\u043A\u0438! \u0414\u0430\u0436\u0435 ^a:\u043B\u0430\u0441\u043A\u0438 \u043F\u043E\u043F\u0430\u0434\u0430\u044E\u0442 \u0432 \u043D\u0438\u0445, \u0441\u043C\u043E\u0442\u0440\u0438 \u043D\u0435 \u0443\u043F\u0430\u0434\u0438!", "^a:\u041F\u043E\u0441\u043B\u0443\u0448\u0430\u0439 ^a:\u0441\u043E\u0432\u0435\u0442: \u0442\u044B \u043C\u043E\u0436\u0435\u0448\u044C \u043F\u043E\u0434\u0431\u0438\u0440\u0430\u0442\u044C ^b:\u0440\u0430\u043A\u043E\u0432\u0438\u043D\u044B \u0438 \u0431\u0440\u043E\u0441\u0430\u0442\u044C \u0438\u0445 \u0441 \u043F\u043E\u043C\u043E\u0449\u044C\u044E ^b:\u043A\u043D\u043E\u043F\u043A\u0438 5. \u0418\u0441\u043F\u043E\u043B\u044C\u0437\u0443\u0439 \u0440\u0430\u043A\u043E\u0432\u0438\u043D\u044B \u043F\u0440\u043E\u0442\u0438\u0432 ^a:\u043C\u0435\u0434\u0443\u0437, \u0433\u043B\u0430\u0432\u043D\u043E\u0435 \u043D\u0435 \u043A\u0430\u0441\u0430\u0439\u0441\u044F \u0438\u0445, \u043E\u043D\u0438 \u043E\u0447\u0435\u043D\u044C \u043E\u043F\u0430\u0441\u043D\u044B!", "", "", "^a:\u041F\u043E\u0441\u043F\u0435\u0448\u0430\u0439 ^a:\u0436\u0435, ^a:\u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E! \u0422\u0435\u0431\u0435 \u0441\u043D\u043E\u0432\u0430 \u043F\u0440\u0438\u0434\u0451\u0442\u0441\u044F \u043D\u044B\u0440\u043D\u0443\u0442\u044C \u0432 ^b:\u043C\u043E\u0440\u0435 \u0435\u0441\u043B\u0438 \u0442\u044B \u0445\u043E\u0447\u0435\u0448\u044C \u0438\u0437\u0431\u0435\u0436\u0430\u0442\u044C ^a:\u041A\u0430\u0440\u0430\u0431\u0438\u043D\u0435\u0440\u043E\u0432.", "", "", "", "", "", "^a:\u041F\u0438\u043D\u043E\u043A\u043A\u0438\u043E, \u0445\u0432\u0430\u0442\u0438\u0442 \u0431\u0435\u0433\u0430\u0442\u044C \u043E\u0442 \u0432\u0440\u0430\u0433\u043E\u0432. \u041F\u043E\u0431\u0435\u0439 \u0438\u0445 \u0432\u0441\u0435\u0445 \u0438 \u043D\u0430\u043A\u043E\u043D\u0435\u0446 \u0431\u0443\u0434\u0435\u0448\u044C \u0441\u0432\u043E\u0431\u043E\u0434\u0435\u043D!"
    };
    /**
     * Ids of the animated tiles after buildLayer compacts the tileset. updateTiles toggles each of
     * them with the id right after it.
     */
    public static byte remappedA;
    public static byte remappedB;
    public static byte remappedC;
    public static byte remappedD;
    public static byte remappedE;
    public static byte remappedF;
    /**
     * Ids of the animated tiles in the original tileset; the tile just after each one is its
     * second animation frame.
     */
    public static byte swapIdA;
    public static byte swapIdB;
    public static byte swapIdC;
    public static byte swapIdD;
    public static byte swapIdE;
    public static byte swapIdF;
    /**
     * Compacted ids of the l1 pass tiles used by the current map. isPassCell checks only the
     * first passCellCount entries, and dust appears only over these tiles.
     */
    public static int passCellCount;
    public static byte passCellIds[];
    /**
     * Original tileset ids treated as pass tiles, on l1 levels only.
     */
    public static byte l1PassTiles[];
    /**
     * Original ids of climbable tiles on l1 levels; l2ClimbTiles replaces this list on l2 levels.
     */
    public static byte l1ClimbTiles[];
    public static byte l2ClimbTiles[];
    /**
     * climbCellCount and climbCellIds hold the compacted ids of the climbable tiles the current map
     * uses.
     */
    public static int climbCellCount;
    public static byte climbCellIds[];
    /**
     * Translation applied to the world drawing while it is painted into the buffer.
     */
    public int shakeX = 0;
    public int shakeY = 0;
    public Image tempImage = null;
    /**
     * When true, spawnPlayer restores savedHealth, savedCoins and savedPoints. It becomes true
     * after a successful loadSave or whenever loadLevel saves the outgoing player.
     */
    public boolean loadedFromSave = false;
    public int savedHealth = 0;
    public int savedCoins = 0;
    public int savedPoints = 0;
    /**
     * Tileset name for each level (l1 or l2), indexed by level - 1. It chooses the tileset image,
     * the climb and pass tile rules, and whether tiles animate.
     */
    public static String levelKinds[];
    /**
     * Front-most layer-manager index for each moveType from 0 to 7, or -1 when none exists.
     * indexSpriteClasses fills it so spawnSprite can choose an insert depth.
     */
    public int frontIndexByMoveType[] = null;
    /**
     * Enemies defeated in the current level; levels 15 and 17 end once it reaches 3.
     */
    public int killCount = 0;
    /**
     * Number of frames in bar.png; drawHud divides the image width by it.
     */
    public int barSlots = 6;
    public static int textX;
    public static int textY;
    /**
     * Short text drawn rising from textX and textY. drawHud lifts it one pixel per frame and
     * clears it after 10 frames.
     */
    public static String floatingText = "";
    public static int floatingTextAge = 0;
    public boolean endScreen = false;
    public Image endImage = null;
    
    static
    {
        // The same font the dialogs use. The returned font is not kept.
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        debugInfo = "";
        debugStep = -1;
        crashed = false;
        shopImage = null;
        playerLayerIndex = -1;
        // 1000 / 20 gives 50 ms per frame.
        frameDelayMs = 1000 / frameRate;
        inMenu = false;
        inputStream = null;
        debugMemory = "";
        remappedA = 0;
        remappedB = 0;
        remappedC = 0;
        remappedD = 0;
        remappedE = 0;
        remappedF = 0;
        swapIdA = 52;
        swapIdB = 54;
        swapIdC = 56;
        swapIdD = 58;
        swapIdE = 73;
        swapIdF = 75;
        passCellCount = 0;
        passCellIds = null;
        // Original tileset ids; buildLayer maps them to compacted ids each time it builds a ground
        // layer.
        l1PassTiles = (new byte[] {
            60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 
            70, 71, 72, 73, 74, 75, 76, 77
        });
        l1ClimbTiles = (new byte[] {
            2, 15, 16, 36, 51, 77
        });
        l2ClimbTiles = (new byte[] {
            27
        });
        climbCellCount = 0;
        // Seventeen entries, one per level.
        levelKinds = (new String[] {
            "l1", "l2", "l1", "l1", "l2", "l1", "l1", "l1", "l1", "l2",
            "l1", "l1", "l1", "l2", "l1", "l1", "l2"
        });
        textX = 0;
        textY = 0;
    }
    
    /**
     * Sets up the canvas and starts the game thread, which may begin calling flushGraphics while
     * the rest of this constructor is still running. The menu is not built here; the first paint
     * in menu mode creates it.
     */
    public GameCanvas(JAmain jamain,String gfxPath,String resPath)
    {
        // false keeps key events flowing to keyPressed and keyReleased instead of suppressing
        // them.
        super(false);
        setFullScreenMode(true);
        midlet = jamain;
        runtime = Runtime.getRuntime();
        resourcePath = gfxPath;
        resourceRoot = resPath;
        screenWidth = getWidth();
        
        // The play area is laid out for 176 x 208, so the height is treated as at least 208 even
        // on shorter screens. On a 240 x 320 screen the offsets come out as 32 and 56.
        if(getHeight() > 208)
            screenHeight = getHeight();
        else
            screenHeight = 208;
        offsetX = (screenWidth - 176) / 2;
        offsetY = (screenHeight - 208) / 2;
        shakeX = 0;
        gameGraphics = getGraphics();
        // Must be true before the thread starts, or run would exit at once.
        running = true;
        paused = false;
        sprites = new Creature[15];
        layerManager = new LayerManager();

        for(int i = 0; i < sprites.length; i++)
            sprites[i] = null;

        gameThread = new Thread(this);
        gameThread.start();
        
        // Sound is created only when JAmain.mmapienabled is set. Otherwise soundPlayer stays null,
        // and callers here check it before playing.
        if(JAmain.mmapienabled)
        {
            soundPlayer = new SoundPlayer(resPath + "sounds/");
            SoundPlayer.enableSound();
        }
        // Start in the menu. paint creates the MenuScreen on the first frame where menu is null.
        inMenu = true;
        JAmain.Systemgc();
        GameUtil.loadDigits(gfxPath + "numeri.png");
        iconImage = ResourcePack.getImage(gfxPath + "icone.png", JAmain.cacheit);
        barImage = ResourcePack.getImage(gfxPath + "bar.png", false);
        random = new Random();
        // With equal clock readings t, t * t / (t + t) is t / 2, so the seed is about half the
        // current time in milliseconds.
        random.setSeed(System.currentTimeMillis() * System.currentTimeMillis() / (System.currentTimeMillis() + System.currentTimeMillis()));
        GameUtil.reset();
        ResourcePack.resetPosition();
        levelChange = 0;
        message = "";
        // Clears all level state so the first loadLevel starts from nothing.
        level = 1;
        currentGraphics = null;
        dustParticles = null;
        tileImage = null;
        objectImage = null;
        shopImage = null;
        menu = null;
        dialog = null;
        groundLayer = null;
        collisionLayer = null;
        mapCells = null;
        player = null;
        crashed = false;
        JAmain.Systemgc();
    }
    
    /**
     * Starts play at level 1, or, with fromSave true, at the saved level with the saved player
     * values. loading is held true while loadLevel runs, so paint shows the progress bar and keys
     * are ignored.
     */
    private void restart(boolean fromSave)
    {
        level = 1;
        loading = false;
        loadedFromSave = false;
        if(fromSave)
        {
            // The store name must match the one loadLevel writes to.
            GameUtil.openStore("JAPinocchio");
            loadedFromSave = loadSave();
            GameUtil.closeStore();
        }
        inMenu = false;
        loading = true;
        loadLevel(level);
        loading = false;
        JAmain.Systemgc();
    }
    
    // Reads "level;health;coins;points;" from the record store.
    private boolean loadSave()
    {
        // Returns false when there is no record or no first separator; the level field alone is
        // enough for success. Each later field is parsed only if its closing semicolon is found,
        // so "3;80;12;2;" gives level 3, health 80, coins 12 and points 2. A field that is not a
        // number throws NumberFormatException, which this method does not catch.
        String record = GameUtil.readRecord();
        if(record != null)
        {
            int end = record.indexOf(";");
            if(end == -1)
                return false;
            level = Integer.parseInt(record.substring(0, end));
            int start;
            end++;
            start = end;
            if((end = record.indexOf(";", end)) != -1)
                savedHealth = Integer.parseInt(record.substring(start, end));
            end++;
            start = end;
            if((end = record.indexOf(";", end)) != -1)
                savedCoins = Integer.parseInt(record.substring(start, end));
            end++;
            start = end;
            if((end = record.indexOf(";", end)) != -1)
                savedPoints = Integer.parseInt(record.substring(start, end));
            return true;
        } else
        {
            return false;
        }
    }
    
    /**
     * The platform calls this when the canvas leaves the display. During play it opens the pause
     * menu through setMenu.
     */
    public final void hideNotify()
    {
        if(running)
            setMenu(true);
    }
    
    /**
     * Rewrites every cell holding one id with another, across a [column][row] map that has at
     * least one column.
     */
    private static void replaceTileId(byte from, byte to, byte map[][])
    {
        int cols = map.length;
        int rows = map[0].length;
        for(int c = 0; c < cols; c++)
        {
            for(int r = 0; r < rows; r++)
                if(map[c][r] == from)
                    map[c][r] = to;
        }
    }
    /**
     * Compares an original tileset id against the climb list for the current level's tileset, so
     * level must already be set.
     */
    private static boolean isClimbTile(byte id)
    {
        byte tiles[] = l1ClimbTiles;
        if(levelKinds[level - 1].compareTo("l2") == 0)
            tiles = l2ClimbTiles;
        for(int i = 0; i < tiles.length; i++)
            if(tiles[i] == id)
                return true;
        return false;
    }
    /**
     * Only l1 levels have pass tiles; on l2 levels every id returns false.
     */
    private static boolean isPassTile(byte id)
    {
        if(levelKinds[level - 1].compareTo("l1") == 0)
        {
            for(int i = 0; i < l1PassTiles.length; i++)
                if(l1PassTiles[i] == id)
                    return true;
        }
        return false;
    }
    /**
     * Checks compacted ids, the kind stored in the ground layer and in PlayerSprite.groundType.
     */
    public static boolean isPassCell(byte id)
    {
        for(int i = 0; i < passCellCount; i++)
            if(passCellIds[i] == id)
                return true;
        return false;
    }
    // For the ground layer, packs only the tiles the map uses into a new strip and renumbers the cells.
    private void buildLayer(int layer, byte map[][], int cellWidth, int cellHeight)
    {
        // The map array is [column][row], so the outer length is the column count.
        mapCols = map.length;
        mapRows = map[0].length;
        if(layer == 1)
        {
            int tileCount = tileImage.getWidth() / 35;
            int slot;
            int remap;
            // Tileset ids are 1-based: id n is the 35-pixel column starting at x = (n - 1) * 35,
            // so a 700-pixel-wide image holds ids 1 to 20.
            int used[] = new int[tileCount];
            for(int c = 0; c < tileCount; c++)
                used[c] = 0;
            int usedCount = 0;
            for(int c = 0; c < mapCols; c++)
                for(int r = 0; r < mapRows; r++)
                {
                    // An empty cell (0) gives slot -1, which is bumped to 0, so tile 1 is always
                    // counted as used.
                    if((slot = map[c][r] - 1) < 0)
                        slot++;
                    used[slot]++;
                    // When a cell holds an animated id, the tile after it is counted as used too.
                    // For a cell of 52, both used[51] and used[52] count, which keeps ids 52 and
                    // 53. Because the two are adjacent and both kept, they receive consecutive new
                    // ids.
                    if(slot + 1 < tileCount && (slot + 1 == swapIdA || slot + 1 == swapIdB || slot + 1 == swapIdC || slot + 1 == swapIdD || slot + 1 == swapIdE || slot + 1 == swapIdF))
                        used[slot + 1]++;
                }
            for(int c = 0; c < tileCount; c++)
                if(used[c] != 0)
                    usedCount++;
            
            // The arrays are sized by the tileset width, since no more tiles than that can be
            // used.
            climbCellCount = 0;
            passCellCount = 0;
            climbCellIds = new byte[tileCount];
            passCellIds = new byte[tileCount];
            JAmain.Systemgc();
            // The new strip holds only the used tiles, side by side.
            tempImage = Image.createImage(usedCount * 35, 35);
            Graphics g = tempImage.getGraphics();
            remap = 0;
            // The defaults keep an animated id unchanged when the map does not use it.
            remappedA = swapIdA;
            remappedB = swapIdB;
            remappedC = swapIdC;
            remappedD = swapIdD;
            remappedE = swapIdE;
            remappedF = swapIdF;
            // Walks the tileset in ascending order and gives used tiles new ids 1, 2, 3 and so on;
            // for example, if only ids 1, 4 and 9 are used, they become 1, 2 and 3. A new id is
            // never larger than its old id, and every later old id is larger still, so a cell that
            // was already renumbered is never matched again.
            for(int c = 0; c < tileCount; c++)
                if(used[c] != 0)
                {
                    byte oldId = (byte)(c + 1);
                    byte newId = (byte)(remap + 1);
                    // Clips to the target slot and draws the whole tileset shifted so that the old
                    // column lands in that slot.
                    g.setClip(remap * 35, 0, 35, 35);
                    g.drawImage(tileImage, remap * 35 - c * 35, 0, Graphics.TOP | Graphics.LEFT);
                    replaceTileId(oldId, newId, map);
                    // Climb and pass checks use the original id, while the lists record the new id
                    // that will appear in the layer.
                    if(isClimbTile(oldId))
                    {
                        climbCellIds[climbCellCount] = newId;
                        climbCellCount++;
                    }
                    if(isPassTile(oldId))
                    {
                        passCellIds[passCellCount] = newId;
                        passCellCount++;
                    }
                    if(oldId == swapIdA)
                        remappedA = newId;
                    else
                    if(oldId == swapIdB)
                        remappedB = newId;
                    else
                    if(oldId == swapIdC)
                        remappedC = newId;
                    else
                    if(oldId == swapIdD)
                        remappedD = newId;
                    else
                    if(oldId == swapIdE)
                        remappedE = newId;
                    else
                    if(oldId == swapIdF)
                        remappedF = newId;
                    remap++;
                }

            // The ground layer is built from the compacted strip; the full tileset is no longer
            // referenced here.
            tileImage = tempImage;
            tempImage = null;
            JAmain.Systemgc();
        }
        // The layer is mapCols by mapRows cells of cellWidth by cellHeight pixels.
        TiledLayer tiledlayer = new TiledLayer(mapCols, mapRows, tileImage, cellWidth, cellHeight);
        for(int c = 0; c < map.length; c++)
        {
            for(int r = 0; r < map[0].length; r++)
            {
                int cell = map[c][r];
                // A negative value would name an animated TiledLayer tile, which these layers
                // never create, so such cells are stored as 0 (empty).
                if(cell < 0 || cell > 127)
                    cell = 0;
                tiledlayer.setCell(c, r, cell);
            }
        }
        if(layer == 1)
            groundLayer = tiledlayer;
        else
            collisionLayer = tiledlayer;
    }
    /**
     * Handles a game action while a shop is shown: UP (1) and DOWN (6) move the selection, and
     * FIRE (8) confirms. In mode 15, the top item costs 15 coins for 15 health and the bottom item
     * costs 30 for 30, and each purchase also damages the shopkeeper sprite by 50 or 100. In mode
     * 16, confirming EXIT after the text has finished damages the shopkeeper by 1000. Any confirm
     * that is not refused closes the shop.
     */
    private void handleShopAction(int action)
    {
        if(action == UP)
            shopSelection--;
        if(action == DOWN)
            shopSelection++;
        if(shopSelection < 0)
            shopSelection = 0;
        if(shopSelection > 2)
            shopSelection = 2;
        // The key is also passed to the dialog so its text can page.
        if(dialog != null)
            dialog.handleKey(action);
        if(action == FIRE)
        {
            if(shopSelection == 1)
            {
                if(shopMode == 16)
                {
                    // While the text is still paging, FIRE is ignored and the shop stays open.
                    if(dialog.open)
                        return;
                    sprites[PlayerSprite.doorIndex].takeDamage(1000);
                }
            } else
            if(shopSelection == 0)
            {
                if(shopMode == 15)
                {
                    // With too few coins nothing changes and the shop stays open.
                    if(player.coins < 15)
                        return;
                    player.setCoins(player.coins - 15);
                    player.setHealth(player.health + 15);
                    sprites[PlayerSprite.doorIndex].takeDamage(50);
                }
            } else
            if(shopSelection == 2 && shopMode == 15)
            {
                if(player.coins < 30)
                    return;
                player.setCoins(player.coins - 30);
                player.setHealth(player.health + 30);
                sprites[PlayerSprite.doorIndex].takeDamage(100);
            }
            // Clearing the images makes the next shop visit reload the right picture for its mode.
            dialog = null;
            shopImage = null;
            objectImage = null;
            shopSelection = 1;
            shopMode = 0;
        }
    }
    /**
     * Records the held key for handleInput and is ignored while loading. 57 and 55 are the number
     * keys 9 and 7, which request the next or previous level through levelChange.
     */
    public final void keyPressed(int keyCode)
    {
        if(loading)
            return;
        lastKey = keyCode;
        if(keyCode == KEY_NUM9)
            levelChange = 1;
        if(keyCode == KEY_NUM7)
            levelChange = -1;
        super.keyPressed(keyCode);
    }

    /**
     * Releasing any key clears the held key, so movement stops until a key is pressed again.
     */
    public final void keyReleased(int keyCode)
    {
        lastKey = 0;
    }

    /**
     * Turns the held key into at most one action per frame. Input is dropped while loading or
     * while the player is in state 7, 8 or 10, is hurt, or has no health. The key becomes a game
     * action and a one-bit mask actionBit = 1 << action, so LEFT (2) gives 4, RIGHT (5) 0x20, UP
     * (1) 2, DOWN (6) 0x40 and FIRE (8) 0x100.
     */
    private void handleInput()
    {
        debugStep = 20007;
        if(loading || player != null && (player.state == 7 || player.state == 8 || player.state == 10 || player.isHurt() || player.health <= 0))
        {
            lastKey = 0;
            return;
        }
        int action = 0;
        int actionBit = 0;
        // getGameAction throws IllegalArgumentException for an invalid key code; the catch then
        // leaves action and actionBit at 0.
        if(lastKey != 0)
            try
            {
                action = getGameAction(lastKey);
                actionBit = 1 << action;
            }
            catch(Exception exception) { }
        // The menu receives each press once, because lastKey is zeroed after it is delivered.
        if(inMenu)
        {
            menu.handleKey(action);
            lastKey = 0;
            return;
        }
        int code = Math.abs(lastKey);
        // The pound key and these raw codes open the pause menu, except that code 7 is ignored
        // when it maps to DOWN.
        if(code == KEY_POUND || code == 7 && action != DOWN || code == 22)
        {
            setMenu(true);
            return;
        }

        // Shop and dialog each take the key and zero it, so world actions below never run while
        // they are open.
        if(shopMode > 0)
        {
            handleShopAction(action);
            lastKey = 0;
            return;
        }

        if(dialog != null)
        {
            dialog.handleKey(action);
            lastKey = 0;
            return;
        }

        // Keys 1 and 3 (49 and 51) jump unless the player is already in state 2 or 3. They then
        // reach the walking branches below, which move left or right for the same keys.
        if((lastKey == KEY_NUM1 || lastKey == KEY_NUM3) && player.state != 2 && player.state != 3)
        {
            player.state = -1;
            player.jump();
        }

        // FIRE from state 0 enters state 7 and plays the bonk sound when sound is on.
        if((actionBit & (1 << FIRE)) != 0 && player.state == 0)
        {
            if(player.state != 7)
                player.state = -1;
            player.setState(7);
            if(soundPlayer != null)
                soundPlayer.playBonk();
        } else
        if((actionBit & 9) != 0 && player.state == 0)
        {
            if(player.state != 8)
                player.state = -1;
            player.setState(8);
        } else
        if((actionBit & (1 << LEFT)) != 0 || lastKey == KEY_NUM1)
        {
            player.walk(-1);
        } else
        if((actionBit & (1 << RIGHT)) != 0 || lastKey == KEY_NUM3)
        {
            player.walk(1);
        } else
        if((actionBit & (1 << UP)) != 0 && (player.state != 2 && player.state != 3 || player.onLadder))
        {
            if(player.onLadder)
            {
                if(player.state != 11)
                    player.state = -1;
                player.climb(-2);
            } else
            {
                if(player.state != 2)
                    player.state = -1;
                player.jump();
            }
        } else
        if((actionBit & (1 << DOWN)) != 0 && (player.state != 2 && player.state != 3 && !player.isCrouching() || player.onLadder))
        {
            if(player.onLadder)
            {
                if(player.state != 11)
                    player.state = -1;
                player.climb(2);
            } else
            {
                if(player.state != 6)
                    player.state = -1;
                player.crouch();
            }
        } else
        if(player.state != 2 && player.state != 3 && !player.isCrouching())
        {
            if(player.state != 0)
                player.state = -1;
            player.settle();
        }
    }
    /**
     * Ends the game loop; run then releases the world and destroys the MIDlet. It also clears the
     * flags that would otherwise send paint to the menu or the crash screen.
     */
    public static void stopRunning()
    {
        running = false;
        paused = false;
        inMenu = false;
        crashed = false;
    }
    /**
     * Returns a finished game to the start screen: empties the sprite pool and layers and reloads
     * the start screen images. menu must already exist, which the first menu frame in paint
     * ensures.
     */
    public final void resetGame()
    {
        for(int i = 0; i < sprites.length; i++)
            sprites[i] = null;

        ResourcePack.clearCache();
        // Removing index 0 repeatedly empties the manager from the front.
        if(layerManager != null)
            while(layerManager.getSize() > 0) 
                layerManager.remove(layerManager.getLayerAt(0));

        groundLayer = null;
        collisionLayer = null;
        mapCells = null;
        player = null;
        dialog = null;
        message = "";
        GameUtil.reset();
        ResourcePack.resetPosition();
        JAmain.Systemgc();
        levelChange = 0;
        menu.loadStartScreen("inb.png", "int.png");
        inMenu = true;
        crashed = false;
    }
    /**
     * Opening the pause menu requires a running, unpaused game; passing false always leaves the
     * menu.
     */
    public final void setMenu(boolean open)
    {
        if(open && !paused && running)
        {
            menu.loadPauseMenu();
            inMenu = true;
        }
        if(!open)
            inMenu = false;
    }
    /**
     * Called by run between frames. It steps level by one in the given direction (only the sign
     * matters) and rebuilds the level with loading held true. Level 1 has no previous level and
     * the last level no next one, so such a request is dropped.
     */
    private void changeLevel(int direction)
    {
        if(direction > 0 && level >= levelKinds.length || direction < 0 && level <= 1)
        {
            levelChange = 0;
            return;
        }
        loading = true;
        if(direction > 0)
        {
            level++;
        } else
        {
            level--;
        }
        loadLevel(level);
        loading = false;
        // Clearing the request stops run from changing level again on the next frame.
        levelChange = 0;
    }
    /**
     * Builds level number. It saves the outgoing player's values under the new level number, empties
     * the sprite pool, layers and image cache, loads tileset levelKinds[number - 1], then builds the
     * map and player and prepares the level's intro text. Any Exception or OutOfMemoryError is
     * caught, recorded with the memory in use, and sets crashed, so the next paint shows the crash
     * screen instead of a half-built level.
     */
    private void loadLevel(int number)
    {
    	  debugStep = 10001;
          int boxHeight;
          try
          {
        	int j;
            for(j = 0; j < sprites.length; j++)
                sprites[j] = null;
  
            // Only when a player exists, so the first level of a new game writes nothing. The
            // record is "level;health;coins;points;", for example "4;70;25;3;", which is the format
            // loadSave reads.
            if(player != null)
            {
                savedHealth = player.health;
                savedCoins = player.coins;
                savedPoints = player.points;
                String record = number + ";" + savedHealth + ";" + savedCoins + ";" + savedPoints + ";";
                GameUtil.openStore("JAPinocchio");
                GameUtil.writeRecord(record);
                GameUtil.closeStore();
                // Makes the player created by spawnPlayer take over the values just saved.
                loadedFromSave = true;
            }
            ResourcePack.clearCache();
            player = null;
            loadProgress = 5;
            // flushGraphics repaints and waits, so the loading bar advances while this runs on the
            // game thread.
            flushGraphics();
            cameraX = 0;
            cameraY = 0;
            if(layerManager != null)
                while(layerManager.getSize() > 0) 
                    layerManager.remove(layerManager.getLayerAt(0));

            groundLayer = null;
            collisionLayer = null;
            JAmain.Systemgc();
            // Level 2, for example, loads "l2.png" from resourcePath.
            tileImage = ResourcePack.getImage(resourcePath + levelKinds[number - 1] + ".png", JAmain.cacheit);
            JAmain.Systemgc();
            loadProgress = 10;
            flushGraphics();
            loadMap();
            dialog = null;
            // The intro box starts two font lines down and is 52 pixels high, or 104 on level 1.
            if(storyTexts[number - 1] != "")
            {
                boxHeight = 52;
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                if(number == 1)
                    boxHeight = 104;
                dialog = new PagedTextBox(storyTexts[number - 1], 0, font.getHeight() << 1, 172, boxHeight, 4, 6, font, boxFlags);
            }
            killCount = 0;
            dustParticles = null;
            JAmain.Systemgc();
            loadProgress = 100;
            flushGraphics();
            return;
        }
        catch(OutOfMemoryError error)
        {
            dialog = null;
            debugInfo = "OOM:" + error;
            // Memory in use is total minus free, shown on the crash screen.
            debugMemory = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
            crashed = true;
            return;
        }
        catch(Exception exception)
        {
            dialog = null;
            debugInfo = "GAE:" + exception;
            debugMemory = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
            crashed = true;
        }
    }
    /**
     * Creates the player and places it for the current map. loadLevel nulls the player beforehand,
     * so each level builds a new one with health 100 and 0 coins, and saved values are applied
     * afterwards through loadedFromSave.
     */
    private void spawnPlayer()
    {
        debugStep = 10002;
        if(player == null)
        {
            // tileImage is borrowed for the player image and cleared right after, since both
            // buildLayer calls have already run.
            tileImage = ResourcePack.getImage(resourcePath + "1.png", JAmain.cacheit);
            player = new PlayerSprite(tileImage, playerFrameCount);
            tileImage = null;
            player.soundPlayer = soundPlayer;
            Creature.createProjectiles(resourcePath + "a.png", 2);
            Creature.setProjectileFrame(1);
            player.spawnY = 0;
            player.setHealth(100);
            player.setCoins(0);
        }
        // After the state is reset, the reference pixel is centred and the collision rectangle
        // covers the middle half of the width, for example x 8 to 24 on a 32-pixel sprite.
        player.setState(0);
        player.defineReferencePixel(player.getWidth() / 2, player.getHeight() / 2);
        player.defineCollisionRectangle(player.getWidth() / 4, 0, player.getWidth() / 2, player.getHeight());
        // Keeps the player inside the map's pixel width (mapCols * 35), then not left of 0.
        if(player.getX() + player.getWidth() >= mapCols * 35)
            player.setPosition(player.getX() - player.getWidth(), player.getY());
        if(player.getX() < 0)
            player.setPosition(0, player.getY());
        player.setLayers(collisionLayer, groundLayer);
        player.setMapSize(mapCells.length, mapCells[0].length);
        player.setLayers(layerManager);
        // Index 0 is the front-most layer in a LayerManager, so the player is drawn over the tiled
        // layers behind it.
        layerManager.insert(player, 0);
        if(loadedFromSave)
        {
            player.setHealth(savedHealth);
            player.setCoins(savedCoins);
            player.points = savedPoints;
        }
        // A cell value of -2 marks the start position.
        for(int i = 0; i < mapCells.length; i++)
        {
            for(int j = 0; j < mapCells[0].length; j++)
                if(mapCells[i][j] == -2)
                {
                    startPosition[0] = i * 35;
                    startPosition[1] = j * 35;
                    mapCells[i][j] = 0;
                    // The break leaves only the inner loop, so scanning continues. The marker cell
                    // is cleared to 0, and if a map has several markers the last one found wins.
                    break;
                }

        }

        // Progress moves from 65 to 95 before the final placement.
        loadProgress = 95;
        flushGraphics();
        player.setPosition(startPosition[0], startPosition[1] - player.getHeight());
        // The player stands with its feet on top of the start cell. col is its column and row is the
        // row at its feet, and a cell of 40 beside the player makes it face -1.
        int col = player.getX() / 35;
        int row = (player.getY() + player.getHeight()) / 35;
        if(col - 1 > 0 && mapCells[col - 1][row] == 40 || col + 1 < mapCells.length && mapCells[col + 1][row] == 40)
            player.setFacing(-1);
    }

    // Cells 126 and 127 switch level; other ids teleport the player to the cell holding id + 1.
    private void touchCell(int id, int col, int row)
    {
        // Acts only when the player's box overlaps this cell's 35 x 35 square.
        if(!GameUtil.rectsOverlap(col * 35, row * 35, 35, 35, player.getX(), player.getY(), player.getWidth(), player.getHeight()))
            return;
        // 126 and 127 only set levelChange; run performs the level change after the frame.
        if(id == 126)
        {
            levelChange = -1;
            return;
        }
        if(id == 127)
        {
            levelChange = 1;
            return;
        }
        // For any other id, the player is placed on top of a cell holding id + 1, so touching a 50
        // moves the player to the 51. The break ends only the row scan, so with several matches
        // the one in the highest column wins.
        for(int c = 0; c < mapCells.length; c++)
        {
            int x = c * 35;
            for(int r = 0; r < mapCells[0].length; r++)
                if(mapCells[c][r] == id + 1)
                {
                    player.setPosition(x, r * 35 - player.getHeight());
                    // Vertical speed is zeroed so the player does not keep falling after the move.
                    player.jumpTimer = 0;
                    break;
                }
        }
    }
    /**
     * Reads the three layers of resource Map(level - 1). Layer 0 builds the ground layer from the
     * tileset already in tileImage, layer 1 builds the collision layer over a blank strip, and layer 2
     * becomes mapCells. It must run after tileImage holds the level tileset, because buildLayer
     * compacts that image.
     */
    private void loadMap()
    {
        mapCells = null;
        String mapName = "Map" + (level - 1);
        loadProgress = 18;
        flushGraphics();
        debugStep = 10003;
        loadProgress = 19;
        flushGraphics();
        buildLayer(1, GameUtil.readMapLayer(mapName, 0), 35, 35);
        
        tileImage = null;
        JAmain.Systemgc();
        loadProgress = 20;
        flushGraphics();
        try
        {
            // A blank 1120 x 35 image gives the collision layer 32 tile slots. If creation fails,
            // tileImage stays null and the TiledLayer constructor in buildLayer throws, which
            // loadLevel reports as a crash.
            tileImage = Image.createImage(1120, 35);
        }
        catch(Exception exception)
        {
        }
        loadProgress = 25;
        flushGraphics();
        buildLayer(2, GameUtil.readMapLayer(mapName, 1), 35, 35);
        tileImage = null;
        JAmain.Systemgc();
        loadProgress = 40;
        flushGraphics();
        // The object layer is kept raw; updateTiles reads it each frame and updateSprites writes
        // back into it.
        mapCells = GameUtil.readMapLayer(mapName, 2);
        JAmain.Systemgc();
        loadProgress = 50;
        flushGraphics();
        groundLayer.setPosition(0, 0);
        collisionLayer.setPosition(0, 0);
        // Ground is appended before collision, so the two tiled layers are always the last two;
        // spawnSprite relies on that when it inserts at size - 2.
        layerManager.append(groundLayer);
        layerManager.append(collisionLayer);
        layerManager.setViewWindow(0, 0, 175, 210);
        JAmain.Systemgc();
        loadProgress = 65;
        flushGraphics();
        // The player is placed only after both layers exist, since it is given both of them.
        spawnPlayer();
        JAmain.Systemgc();
    }
    /**
     * Chooses a pool slot for a sprite whose image path hashes to nameHash. A hidden sprite with the
     * same hash is returned at once, with foundHiddenMatch left true. Otherwise the last hidden
     * slot is preferred over the last null slot, and -1 means every slot holds a visible sprite.
     */
    private static int findSpriteSlot(int nameHash)
    {
        int hidden = -1;
        int empty = -1;
        foundHiddenMatch = true;
        for(int i = 0; i < sprites.length; i++)
            if(sprites[i] != null)
            {
                if(sprites[i].hidden)
                {
                    if(nameHash == sprites[i].nameHash)
                        return i;
                    hidden = i;
                }
            } else
            {
                empty = i;
            }

        foundHiddenMatch = false;
        if(hidden != -1)
            return hidden;
        else
            return empty;
    }
    private int indexOfPlayer()
    {
        for(int i = 0; i < layerManager.getSize(); i++)
            if(layerManager.getLayerAt(i) == player)
                return i;

        return -1;
    }

    /**
     * Records, for each moveType, the front-most layer index of a layer whose class equals that of
     * sprites[0]. Scanning from the back and overwriting leaves the smallest index. Nothing is
     * recorded when slot 0 is empty, and layers of other classes, such as the tiled layers, are
     * skipped.
     */
    private void indexSpriteClasses()
    {
        if(frontIndexByMoveType == null)
            frontIndexByMoveType = new int[8];
        for(int i = 0; i < 8; i++)
            frontIndexByMoveType[i] = -1;

        for(int j = layerManager.getSize() - 1; j >= 0; j--)
        {
            if(sprites[0] == null || !layerManager.getLayerAt(j).getClass().equals(sprites[0].getClass()))
                continue;
            frontIndexByMoveType[((Creature) layerManager.getLayerAt(j)).moveType] = j;
        }
    }
    /**
     * Creates or reuses a pool sprite for object id at map cell (col, row) and inserts it at a
     * depth chosen by its moveType. Ids 1–14 are enemies from enemyFileNames (moveType 0), 15–16
     * use porta (5), 17–29 obj.png (7), 30–35 b_plat platforms (1, 2 or 4), 36–38 d1 (3) and 39–44
     * c.png (6). Any exception empties the chosen slot; the cell then still reads as unoccupied,
     * so spawning is tried again on a later frame.
     */
    private void spawnSprite(byte id, int col, int row)
    {
        debugStep = 20005;
        int slot = -1;
        try
        {
            if(id > 0)
            {
                String imageFile = null;
                int frames = 0;
                int sequence[] = null;
                int moveType = 0;
                int velX = 0;
                int velY = 0;
                // Enemy images come from enemyFileNames[id - 1] with all their frames in order (no
                // sequence).
                if(id <= 14)
                {
                    imageFile = resourcePath + enemyFileNames[id - 1] + ".png";
                    frames = enemyFrameCounts[id - 1];
                    sequence = null;
                } else
                if(id <= 16)
                {
                    imageFile = resourcePath + "porta.png";
                    frames = 3;
                    sequence = new int[] {
                        0, 1, 2
                    };
                    moveType = 5;
                } else
                if(id <= 29)
                {
                    imageFile = resourcePath + "obj.png";
                    frames = 15;
                    sequence = objFrameGroups[id - 17];
                    moveType = 7;
                } else
                if(id <= 35)
                {
                    // Ids 30–32 show frame 0 and 33–35 frame 1. Ids 30 and 33 get moveType 1 with
                    // vertical speed -3, ids 31 and 34 get moveType 2 with horizontal speed -3,
                    // and ids 32 and 35 get moveType 4 with no speed.
                    int platformFrames[][] = {
                        {
                            0
                        }, {
                            1
                        }
                    };
                    int platform = id - 30;
                    imageFile = resourcePath + "b_plat.png";
                    frames = 2;
                    if(platform < 3)
                        sequence = platformFrames[0];
                    else
                        sequence = platformFrames[1];
                    if(platform == 0 || platform == 3)
                    {
                        moveType = 1;
                        velY = -3;
                    } else
                    if(platform == 1 || platform == 4)
                    {
                        moveType = 2;
                        velX = -3;
                    } else
                    if(platform == 2 || platform == 5)
                        moveType = 4;
                } else
                if(id <= 38)
                {
                    // Id 36 uses group {0, 0, 0, 1, 1, 1, 1, 1}, 37 uses {2, 3, 4, 4, 3} and 38
                    // uses {5, 5, 6, 6}.
                    frames = d1FrameCount;
                    imageFile = resourcePath + "d1.png";
                    sequence = d1FrameGroups[id - 36];
                    moveType = 3;
                } else
                if(id <= 44)
                {
                    // One fixed frame, id - 39, so id 41 shows frame 2 of c.png.
                    imageFile = resourcePath + "c.png";
                    frames = 6;
                    sequence = new int[] {
                        id - 39
                    };
                    moveType = 6;
                }
                // Sprites are matched by the hash of their image path, so every sprite built from
                // one file shares a nameHash.
                int nameHash = imageFile.hashCode();
                slot = findSpriteSlot(nameHash);
                int sameImage = -1;
                // When no hidden match was found, this looks for another sprite already built from
                // the same image so its frames can be copied instead of loading the file again.
                if(!foundHiddenMatch || !foundHiddenMatch && slot != -1 && sprites[slot] == null)
                {
                    for(int other = 0; other < sprites.length; other++)
                    {
                        if(sprites[other] == null || other == slot || sprites[other].nameHash != nameHash)
                            continue;
                        sameImage = other;
                        break;
                    }
                }

                if(slot != -1)
                {
                    // Four cases: a fresh sprite loading its image; a hidden match reinitialised
                    // without an image; a copy of a sprite that shares the image; or a hidden
                    // sprite of another type reinitialised with a newly loaded image.
                    if(sprites[slot] == null && sameImage == -1)
                    {
                        sprites[slot] = new Creature(imageFile, ResourcePack.getImage(imageFile, JAmain.cacheit), frames, sequence, collisionLayer, mapCols, mapRows, layerManager, id);
                        sprites[slot].soundPlayer = soundPlayer;
                    } else
                    {
                        if(foundHiddenMatch)
                            sprites[slot].initSprite(imageFile, null, frames, sequence, collisionLayer, mapCols, mapRows, layerManager, id);
                        else
                        if(sameImage != -1)
                            sprites[slot] = new Creature(sprites[sameImage], sequence, mapCols, mapRows, id);
                        else
                            sprites[slot].initSprite(imageFile, ResourcePack.getImage(imageFile, JAmain.cacheit), frames, sequence, collisionLayer, mapCols, mapRows, layerManager, id);
                        sprites[slot].soundPlayer = soundPlayer;
                    }
                    // poolIndex records the pool index of the sprite.
                    sprites[slot].poolIndex = slot;
                    // Sprites stand on top of their cell. d1 sprites other than id 38 sit lower:
                    // for a 40-pixel sprite y is row * 35 - 30 instead of row * 35 - 40.
                    int x = col * 35;
                    int cellTop = row * 35;
                    int y;
                    if(moveType == 3 && id != 38)
                        y = cellTop - ((sprites[slot].getHeight() >> 1) + (sprites[slot].getHeight() >> 2));
                    else
                        y = cellTop - sprites[slot].getHeight();
                    sprites[slot].setPosition(x, y);
                    sprites[slot].setLayers(collisionLayer, groundLayer);
                    sprites[slot].moveType = moveType;
                    // The anchor cell lets cellAt see that the cell is occupied and lets
                    // updateSprites clear it later.
                    sprites[slot].anchorCol = col;
                    sprites[slot].anchorRow = row;
                    sprites[slot].groundY = y;
                    sprites[slot].velX = velX;
                    sprites[slot].velY = velY;
                    // Indexes are refreshed before each insert, because every insert shifts the
                    // layers behind it.
                    playerLayerIndex = indexOfPlayer();
                    indexSpriteClasses();
                    // Depth by moveType, where index 0 is front. Enemies go just behind the
                    // player. Types 1, 2, 4 and 7 go just behind the front-most enemy, or behind
                    // the player when there is none. Type 3 goes in front of the front-most door
                    // or just before the two tiled layers, type 5 just before the tiled layers,
                    // and type 6 just in front of the player.
                    if(moveType == 0)
                    {
                        layerManager.insert(sprites[slot], playerLayerIndex + 1);
                        sprites[slot].showEffect();
                    } else
                    if(moveType != 1 && moveType != 2 && moveType != 4)
                    {
                        if(moveType == 3)
                        {
                            if(frontIndexByMoveType[5] == -1)
                                layerManager.insert(sprites[slot], layerManager.getSize() - 2);
                            else
                                layerManager.insert(sprites[slot], frontIndexByMoveType[5]);
                        } else
                        if(moveType == 5)
                            layerManager.insert(sprites[slot], layerManager.getSize() - 2);
                        else
                        if(moveType == 6)
                            layerManager.insert(sprites[slot], playerLayerIndex);
                        else
                        if(moveType == 7)
                        {
                            if(frontIndexByMoveType[0] != -1)
                                layerManager.insert(sprites[slot], frontIndexByMoveType[0] + 1);
                            else
                                layerManager.insert(sprites[slot], playerLayerIndex + 1);
                        }
                    } else
                    if(frontIndexByMoveType[0] != -1)
                        layerManager.insert(sprites[slot], frontIndexByMoveType[0] + 1);
                    else
                        layerManager.insert(sprites[slot], playerLayerIndex + 1);
                }
            }
            return;
        }
        catch(Exception exception)
        {
            if(slot != -1)
                sprites[slot] = null;
        }
    }
    /**
     * Returns the object id at (col, row) for updateTiles, or -1 when a visible sprite anchored there
     * already exists, so each object is spawned once. Level-switch ids above 125 are returned even
     * under a sprite. For an occupied trigger cell (id above 44), the id goes into hitTile so its
     * effect still fires.
     */
    private static byte cellAt(int col, int row)
    {
        byte id = mapCells[col][row];
        if(id > 125)
            return id;
        for(int i = 0; i < sprites.length; i++)
        {
            if(sprites[i] == null || sprites[i].hidden || sprites[i].anchorCol != col || sprites[i].anchorRow != row)
                continue;
            if(id > 44)
                hitTile = id;
            return -1;
        }
        return id;
    }
    /**
     * Scans the cells around the view each frame. It spawns sprites for ids 1 to 44, runs
     * touchCell for larger ids, and on l1 levels animates tiles. It is skipped while loading or
     * while a level change is pending. The parameter shadows the static level and receives the
     * same value.
     */
    private void updateTiles(int level)
    {
        if(loading || levelChange != 0)
            return;
        debugStep = 20004;
        // The scan starts one cell left of and above the camera and covers 7 columns by 8 rows,
        // which is the 5 x 6 cells of the 175 x 210 view plus a margin. With cameraX 140 it covers
        // columns 3 to 9; with cameraX 0 it starts at column 0 and covers 6 columns.
        int firstCol = Math.abs(cameraX / 35) - 1;
        int firstRow = Math.abs(cameraY / 35) - 1;
        int cols = 7;
        int rows = 8;
        if(firstCol < 0)
        {
            cols = 7 + firstCol;
            firstCol = 0;
        }
        if(firstRow < 0)
        {
            rows = 8 + firstRow;
            firstRow = 0;
        }
        // Clips the window at the map's right and bottom edges.
        if(firstCol + cols > mapCols)
            cols = mapCols - firstCol;
        if(firstRow + rows > mapRows)
            rows = mapRows - firstRow;
        for(int c = firstCol; c < firstCol + cols; c++)
        {
            for(int r = firstRow; r < firstRow + rows; r++)
            {
                hitTile = -1;
                byte id = cellAt(c, r);
                if(hitTile == -1)
                    hitTile = id;
                // Ids 1 to 44 spawn and larger ids trigger; 0 and negative values do nothing.
                if(hitTile > 0)
                    if(hitTile > 44)
                        touchCell(hitTile, c, r);
                    else
                        spawnSprite(id, c, r);
                // Animated tiles toggle between an id and the next one.
                if(animTick <= 0 && levelKinds[level - 1].compareTo("l1") == 0)
                {
                    int cell = groundLayer.getCell(c, r);
                    if(cell == remappedA)
                        cell = remappedA + 1;
                    else
                    if(cell == remappedA + 1)
                        cell = remappedA;
                    else
                    if(cell == remappedB)
                        cell = remappedB + 1;
                    else
                    if(cell == remappedB + 1)
                        cell = remappedB;
                    else
                    if(cell == remappedC)
                        cell = remappedC + 1;
                    else
                    if(cell == remappedC + 1)
                        cell = remappedC;
                    else
                    if(cell == remappedD)
                        cell = remappedD + 1;
                    else
                    if(cell == remappedD + 1)
                        cell = remappedD;
                    else
                    if(cell == remappedE)
                        cell = remappedE + 1;
                    else
                    if(cell == remappedE + 1)
                        cell = remappedE;
                    else
                    if(cell == remappedF)
                        cell = remappedF + 1;
                    else
                    if(cell == remappedF + 1)
                        cell = remappedF;
                    // Only cells inside the scanned window animate; cells outside it keep their
                    // frame until they are scanned.
                    groundLayer.setCell(c, r, cell);
                }
            }
        }
        // animTick runs 3, 2, 1, 0, so tiles toggle every fourth frame, about five times a second
        // at 20 frames per second.
        if(animTick <= 0)
            animTick = 3;
        else
            animTick--;
    }
    /**
     * Moves and collides every visible sprite, then retires the ones that have finished. Sprites
     * are not updated while a dialog is open. For enemies (moveType 0), a projectile touching it
     * damages the enemy, and a projectile touching the player bounces and damages the player
     * unless updateAndCollide returned true.
     */
    private void updateSprites(Graphics graphics)
    {
        if(loading)
            return;
        debugStep = 20006;
        playFrame++;
        int col = 0;
        int row = 0;
        for(int i = 0; i < sprites.length; i++)
        {
            if(sprites[i] == null || sprites[i].hidden)
                continue;
            boolean culled = false;
            if(dialog == null)
                culled = sprites[i].updateAndCollide(graphics, cameraX, cameraY, 175, 210, player);
            if(sprites[i].moveType == 0)
            {
                if(player.projectileHits(sprites[i]))
                {
                    sprites[i].state = -1;
                    sprites[i].setState(9);
                    sprites[i].takeDamage(Creature.projectiles.damage);
                }
                if(!culled && sprites[i].projectileHits(player))
                {
                    player.state = -1;
                    player.bounce();
                    player.takeDamage(Creature.projectiles.damage);
                }
            }
            // A sprite is retired when updateAndCollide returned true, or when it has no health
            // left and is dead; all others continue.
            if((sprites[i].health > 0 || !sprites[i].dead) && !culled)
                continue;
            if(sprites[i].dead)
            {
                // Clearing the anchor cell stops the sprite from respawning there. A drop is
                // placed at the cell under the sprite's reference pixel.
                mapCells[sprites[i].anchorCol][sprites[i].anchorRow] = 0;
                col = sprites[i].getRefPixelX() / 35;
                row = sprites[i].getRefPixelY() / 35;
                if(sprites[i].moveType == 0)
                {
                    killCount++;
                    // The level ends when kind 12 dies on level 8, when kind 13 or 14 dies on any
                    // level but 17, or on levels 15 and 17 once three enemies have died. paint
                    // acts on the message once its dialog closes.
                    if(sprites[i].kind == 12 && level == 8 || ((sprites[i].kind == 13 || sprites[i].kind == 14) && level != 17 || (level == 15 || level == 17) && killCount >= 3))
                        message = "^:\u0423\u0440\u043E\u0432\u0435\u043D\u044C \u041F\u0440\u043E\u0439\u0434\u0435\u043D!||^:^b:\u041F\u041E\u0417\u0414\u0420\u0410\u0412\u041B\u042F\u0415\u041C";
                    else
                    {
                        // A defeated enemy leaves a random bonus item behind.
                        byte bonusItems[] = {
                            17, 20, 21, 22, 24, 26
                        };
                        // abs(nextInt() % 6) is 0 to 5. For example, nextInt() = -13 gives -1,
                        // then 1, which drops id 20.
                        mapCells[col][row] = bonusItems[Math.abs(random.nextInt() % bonusItems.length)];
                    }
                }
            } else
            if(sprites[i].kind < 45 && (sprites[i].kind < 30 || sprites[i].kind > 35))
            {
                mapCells[sprites[i].anchorCol][sprites[i].anchorRow] = 0;
                if(sprites[i].health > 0)
                {
                    col = sprites[i].getX() / 35;
                    row = (sprites[i].getY() + sprites[i].getHeight()) / 35;
                }
                mapCells[col][row] = (byte)sprites[i].kind;
            }
            // Enemy kinds up to 14 free their slot; other kinds are hidden so findSpriteSlot can
            // reuse them with their image.
            layerManager.remove(sprites[i]);
            if(sprites[i].kind <= 14)
                sprites[i] = null;
            else
                sprites[i].setHidden(true);
        }
    }
    /**
     * Draws a shop over the play area. Mode 16 shows the shop picture at the bottom right with the
     * level's shopTexts entry and forces EXIT as the selection. Otherwise it shows the picture at
     * the right, two items from obj.png at the top and bottom priced 15 and 30, EXIT in the
     * middle, and a blinking ring around the chosen item. The prices drawn match what
     * handleShopAction charges.
     */
    private void drawShop(Graphics graphics)
    {
        int ringY = 0;
        // Mode 15 loads fshop.png and every other mode gshop.png. Images are loaded once per visit
        // and cleared when the shop closes.
        if(shopImage == null)
            if(shopMode == 15)
                shopImage = ResourcePack.getImage(resourcePath + "fshop.png", JAmain.cacheit);
            else
                shopImage = ResourcePack.getImage(resourcePath + "gshop.png", JAmain.cacheit);
        graphics.setColor(0xFFE8E8);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if(shopMode == 16)
        {
            graphics.drawImage(shopImage, 176 - shopImage.getWidth(), 208 - shopImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            shopSelection = 1;
            if(dialog == null)
                dialog = new PagedTextBox(shopTexts[level - 1], 5, 10, 166, 69, 4, 2, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0x3700);
            dialog.draw(graphics);
            return;
        }

        graphics.drawImage(shopImage, 176 - shopImage.getWidth(), 104 - (shopImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        if(objectImage == null)
            objectImage = ResourcePack.getImage(resourcePath + "obj.png", JAmain.cacheit);
        // obj.png holds 15 frames side by side, so this is one frame's width.
        int frameWidth = objectImage.getWidth() / 15;
        int frameHeight = objectImage.getHeight();
        graphics.setColor(0xCCFF00);
        graphics.fillRect(6, 13, 27, 27);
        graphics.setColor(0xFF00FF);
        graphics.drawRect(6, 13, 27, 27);
        graphics.setColor(0xCCFF00);
        graphics.fillRect(6, 168, 27, 27);
        graphics.setColor(0xFF00FF);
        graphics.drawRect(6, 168, 27, 27);
        int highlight = 0xFF2C00;
        // The highlight alternates between its default colour and white whenever bit 7 of the
        // clock flips, which happens every 128 ms.
        if((System.currentTimeMillis() & 128L) > 0L)
            highlight = -1;
        if(shopSelection == 1)
            graphics.setColor(highlight);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        graphics.drawString("EXIT", 13, 104 - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        // Each setClip and drawImage pair shows one frame: drawing at clipX - n * frameWidth puts
        // frame n in the clip. These draw frame 8 twice at the top and three times at the bottom.
        graphics.setClip(6, 38, frameWidth, frameHeight);
        graphics.drawImage(objectImage, 6 - (frameWidth << 3), 38, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(12, 38, frameWidth, frameHeight);
        graphics.drawImage(objectImage, (6 - (frameWidth << 3)) + 6, 38, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(6, (168 - objectImage.getHeight()) - 2, frameWidth, frameHeight);
        graphics.drawImage(objectImage, 6 - (frameWidth << 3), (168 - objectImage.getHeight()) - 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(13, (168 - objectImage.getHeight()) - 2, frameWidth, frameHeight);
        graphics.drawImage(objectImage, (6 - (frameWidth << 3)) + 6, (168 - objectImage.getHeight()) - 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(18, (168 - objectImage.getHeight()) - 2, frameWidth, frameHeight);
        graphics.drawImage(objectImage, (6 - (frameWidth << 3)) + 12, (168 - objectImage.getHeight()) - 2, Graphics.TOP | Graphics.LEFT);
        // The item icons are centred on x 19: frame 2 at the top and frame 1 at the bottom.
        graphics.setClip(19 - (frameWidth >> 1), 26 - (frameHeight >> 1), frameWidth, frameHeight);
        graphics.drawImage(objectImage, ((6 - (frameWidth << 1)) + 13) - (frameWidth >> 1), 26 - (frameHeight >> 1), Graphics.TOP | Graphics.LEFT);
        graphics.setClip(19 - (frameWidth >> 1), (168 - (frameHeight >> 1)) + 13, frameWidth, frameHeight);
        graphics.drawImage(objectImage, ((6 - frameWidth) + 13) - (frameWidth >> 1), (168 - (frameHeight >> 1)) + 13, Graphics.TOP | Graphics.LEFT);
        String toStr1 = "15";
        String toStr2 = "030";
        GameUtil.drawFontText(graphics, toStr1, (6 - (font.stringWidth(toStr1) >> 1)) + 13, 40 + frameHeight);
        GameUtil.drawFontText(graphics, toStr2, (6 - (font.stringWidth(toStr2) >> 1)) + 13, (168 - frameHeight - 2) - 5);
        int ringX = 6;
        if(shopSelection == 0)
            ringY = 13;
        else
        if(shopSelection == 1)
        {
            ringX = (13 + (font.stringWidth("EXIT") >> 1)) - 13;
            ringY = 91;
        } else
        {
            ringY = 168;
        }
        // EXIT gets no ring. For the items, the ring is drawn twice, offset by one pixel, first in
        // black and then in the highlight colour.
        if(shopSelection != 1)
        {
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.drawArc(ringX + 2, ringY + 2, 25, 25, 0, 360);
            graphics.setColor(highlight);
            graphics.drawArc(ringX + 1, ringY + 1, 25, 25, 0, 360);
        }
        // Later drawing must not inherit a clip left by this method.
        graphics.setClip(0, 0, 176, 208);
    }
    /**
     * Starts play from the menu: a new game when fromSave is false, the saved game when true. It
     * then blanks the last screen graphics so the menu frame does not stay visible.
     */
    public final void restoreGame(boolean fromSave)
    {
        restart(fromSave);
        if(currentGraphics != null)
        {
            currentGraphics.setClip(0, 0, getWidth(), getHeight());
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, getWidth(), getHeight());
        }
    }
    /**
     * Adds and animates rising dust while the player stands on a pass tile. At most one particle
     * is added per frame, up to 11 in all, and only where the ground cell under it is also a pass
     * tile. Particles rise by their speed each frame and are removed when their life runs out or
     * they leave pass tiles.
     */
    private void updateDust()
    {
        debugStep = 20005;
        if(dustParticles == null)
            dustParticles = new Vector();
        int last = dustParticles.size() - 1;
        int frameWidth = barImage.getWidth() / barSlots;
        if(isPassCell((byte)PlayerSprite.groundType) && last < 10)
        {
            int particle[] = new int[5];
            particle[0] = Math.abs(random.nextInt() % 175) + cameraX;
            particle[1] = Math.abs(random.nextInt() % 210) + cameraY;
            particle[2] = (210 + Math.abs(random.nextInt() % 210 >> 1)) >> 2;
            particle[3] = Math.abs(random.nextInt() % 3) + 2;
            particle[4] = Math.abs(random.nextInt() % 3) + 1;
            int col = particle[0] / groundLayer.getCellWidth();
            int row = particle[1] / groundLayer.getCellHeight();
            if(col > 0 && row > 0 && col + frameWidth < groundLayer.getCellWidth() * groundLayer.getColumns() && row + barImage.getHeight() < groundLayer.getCellHeight() * groundLayer.getRows() && isPassCell((byte)groundLayer.getCell(col, row)))
                dustParticles.addElement(particle);
        }
        int clipX = gameGraphics.getClipX();
        int clipWidth = gameGraphics.getClipWidth();
        int clipY = gameGraphics.getClipY();
        int clipHeight = gameGraphics.getClipHeight();
        gameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The loop runs backwards from the count taken before this frame's addition. Removals
        // therefore keep lower indexes valid, and a new particle is first drawn on the next frame.
        for(int i2 = last; i2 >= 0; i2--)
        {
            if(dustParticles.size() <= 0)
                return;
            int p[] = (int[])dustParticles.elementAt(i2);
            int col = p[0] / 35;
            int row = p[1] / 35;
            int cell = 0;
            if(col > 0 && row > 0 && col + frameWidth < groundLayer.getCellWidth() * groundLayer.getColumns() && row + barImage.getHeight() < groundLayer.getCellHeight() * groundLayer.getRows())
                cell = groundLayer.getCell(col, row);
            if(p[2] > 0 && col >= 0 && row >= 0 && col + frameWidth <= groundLayer.getCellWidth() * groundLayer.getColumns() && row + barImage.getHeight() <= groundLayer.getCellHeight() * groundLayer.getRows() && isPassCell((byte)cell))
            {
                p[1] -= p[4];
                p[2]--;
                // Clipping to one frame's width shows only frame p[3] of bar.png.
                gameGraphics.clipRect(p[0] - cameraX, p[1] - cameraY, frameWidth, barImage.getHeight());
                gameGraphics.drawImage(barImage, (p[0] - p[3] * frameWidth) - cameraX, p[1] - cameraY, Graphics.TOP | Graphics.LEFT);
                gameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                continue;
            }
            dustParticles.removeElementAt(i2);
        }
    }
    /**
     * Draws points, coins and health at the bottom left of the buffer using frames of bar.png:
     * frame 5 beside points, frame 0 beside coins, and one frame-1 segment per 10 health, each
     * overlapping the last by a pixel. The three rows stack upward from y 208 with 2-pixel gaps.
     */
    private void drawHud()
    {
        debugStep = 20004;
        int frameWidth = barImage.getWidth() / barSlots;
        int pointsY = (208 - barImage.getHeight() * 3) - 6;
        int coinsY = (208 - barImage.getHeight() * 2) - 4;
        int healthY = 208 - barImage.getHeight();
        gameGraphics.setClip(4, pointsY, frameWidth, barImage.getHeight());
        gameGraphics.drawImage(barImage, 4 - frameWidth * 5, pointsY, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawFontText(gameGraphics, String.valueOf(player.points), 6 + frameWidth, pointsY + 3);
        gameGraphics.setClip(4, coinsY, frameWidth, barImage.getHeight());
        gameGraphics.drawImage(barImage, 4, coinsY, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawFontText(gameGraphics, String.valueOf(player.coins), 6 + frameWidth, coinsY + 3);
        // Health 100 draws 10 segments; 35 draws 3, because integer division drops the remainder.
        int bars = player.health / 10;
        for(int i = 0; i < bars; i++)
        {
            int offset = i * (frameWidth - 1);
            gameGraphics.setClip(4 + offset, healthY, frameWidth, barImage.getHeight());
            gameGraphics.drawImage(barImage, (4 - frameWidth) + offset, healthY, Graphics.TOP | Graphics.LEFT);
        }

        gameGraphics.setClip(0, 0, 176, 208);
        // Drawn relative to the camera and lifted by its age in pixels.
        if(floatingText != "")
        {
            GameUtil.drawFontText(gameGraphics, floatingText, textX - cameraX, (textY - cameraY) - floatingTextAge);
            floatingTextAge++;
            if(floatingTextAge >= 10)
                floatingText = "";
        }
    }
    /**
     * Crash screen: shows the memory in use and a text box with the error and the last debugStep.
     * Keys page through the box, and when it finishes the game loop is stopped, which ends the
     * MIDlet.
     */
    private void drawCrashScreen(Graphics graphics)
    {
        graphics.translate(offsetX, offsetY);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(-1);
        graphics.drawString(debugMemory, 2, 2, Graphics.TOP | Graphics.LEFT);
        String text = debugInfo + ": " + debugStep + "|^c:Заново";
        // The box is created on one frame and drawn and fed keys from the next.
        if(debugInfo != "" && dialog == null)
        {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            dialog = new PagedTextBox(text, 0, 0, 176, 208, 4, 2, font, 0);
        } else
        if(dialog != null)
        {
            if(lastKey != 0)
                dialog.handleKey(getGameAction(lastKey));
            if(dialog.draw(graphics))
            {
                dialog = null;
                stopRunning();
            }
        }
        graphics.translate(-offsetX, -offsetY);
    }

    
	/**
	 * Draws one frame and, during play, also advances the game, since run drives it through
	 * flushGraphics. The branches are tried in order: paused, crash screen, menu, loading bar,
	 * shop, play, end screen, and each one undoes the translation it applied. Errors are caught
	 * here, recorded with the memory in use, and turned into the crash screen on the next frame.
	 */
	public final void paint(Graphics graphics)
    {
    	// Kept so restoreGame can blank the screen after leaving the menu.
    	currentGraphics = graphics;
        if(paused)
            return;
        if(crashed)
        {
            drawCrashScreen(graphics);
            return;
        }
	        try
	        {
	            if(paused)
	                return;
	            gameGraphics.setColor(0);
	            gameGraphics.fillRect(0, 0, getWidth(), getHeight());
	            if(inMenu)
	            {
	                debugStep = 20001;
	                // The first menu frame only creates MenuScreen; drawing starts on the next
	                // frame.
	                if(menu == null)
	                    menu = new MenuScreen(this, resourcePath, resourceRoot, "inb.png", "int.png");
	                else
	                    menu.paint(graphics, 176, 208);
	                handleInput();
	                return;
	            }
	            
	            // From here on, coordinates are those of the 176 x 208 play area.
	            graphics.translate(offsetX, offsetY);
	            
	            graphics.setClip(0, 0, 176, 208);
	            if(loading)
	            {
	                debugStep = 20002;
	                graphics.setColor(0);
	                graphics.fillRect(0, 0, getWidth(), getHeight());
	                // The bar width is loadProgress * 172 / 100, so 50 percent gives 86 pixels.
	                int barWidth = loadProgress * 172 / 100;
	                graphics.setColor(0x888888);
	                graphics.fillRect(3, 100, 172, 10);
	                graphics.drawString("ГРУЖУСЬ...", 88 - Font.getDefaultFont().stringWidth("ГРУЖУСЬ...") / 2, 99 - Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.LEFT);
	                graphics.setColor(0x882288);
	                graphics.fillRect(2, 99, barWidth, 10);
	                graphics.translate(-offsetX, -offsetY);
	                return;
	            }
	            if(shopMode > 0)
	            {
	                debugStep = 20003;
	                drawShop(graphics);
	                handleInput();
	                graphics.setClip(0, 0, 176, 208);
	                graphics.translate(-offsetX, -offsetY);
	                return;
	            }
	            
	            if(!endScreen)
	            {
	                // World update order: spawn and trigger from tiles, move sprites, apply input,
	                // then advance the player.
	                updateTiles(level);
	                updateSprites(graphics);
	                handleInput();
	                // player.advance returns the shop mode, so touching a shop sends the next
	                // frame to drawShop. The player is not advanced while a dialog is open unless
	                // it has no health.
	                if(dialog == null || player.health <= 0)
	                    shopMode = player.advance(gameGraphics);
	                // The camera puts the player's centre at (87, 105) in the 175 x 210 view and
	                // is then clamped to the map. A 30-pixel-wide player at x 500 gives cameraX
	                // 428, and on a 20-column map (700 pixels) the largest cameraX is 525.
	                int playerViewX = 87 - (player.getWidth() >> 1);
	                int playerViewY = 105 - (player.getHeight() >> 1);
	                cameraX = player.getX() - playerViewX;
	                cameraY = player.getY() - playerViewY;
	                if(cameraX < 0)
	                    cameraX = 0;
	                if(cameraY < 0)
	                    cameraY = 0;
	                if(cameraX + 175 > mapCols * collisionLayer.getCellWidth())
	                    cameraX = mapCols * collisionLayer.getCellWidth() - 175;
	                if(cameraY + 210 > mapRows * collisionLayer.getCellHeight())
	                    cameraY = mapRows * collisionLayer.getCellHeight() - 210;
	                collisionLayer.setVisible(false);
	                // The collision layer is hidden while the manager paints and shown again
	                // afterwards, so only the ground and sprites are drawn.
	                layerManager.setViewWindow(cameraX, cameraY, 175, 210);
	                gameGraphics.translate(shakeX, shakeY);
	                gameGraphics.setClip(0, 0, 175, 210);
	                layerManager.paint(gameGraphics, 0, 0);
	                updateDust();
	                // Levels 4, 5, 10 and 14 show icon frame 0, 1, 1 and 3 at the top right of the
	                // view.
	                int iconWidth = iconImage.getWidth() / hudFrameCount;
	                int iconFrame = -1;
	                if(level == 4)
	                    iconFrame = 0;
	                else
	                if(level == 5 || level == 10)
	                    iconFrame = 1;
	                else
	                if(level == 14)
	                    iconFrame = 3;
	                if(iconFrame != -1)
	                {
	                    gameGraphics.setClip(175 - iconWidth, 0, iconWidth, iconImage.getHeight());
	                    gameGraphics.drawImage(iconImage, 175 - iconWidth - iconWidth * iconFrame, 0, Graphics.TOP | Graphics.LEFT);
	                }
	                gameGraphics.setClip(0, 0, 175, 210);
	                gameGraphics.translate(-shakeX, -shakeY);
	                collisionLayer.setVisible(true);
	                drawHud();
	                // GameCanvas.paint copies the off-screen buffer that gameGraphics draws into
	                // onto the screen. The enemy bars and dialogs below are drawn straight onto
	                // the screen graphics.
	                super.paint(graphics);
	                graphics.setClip(0, 0, 176, 208);
	                // Enemies in state 9 get a health bar above them: a red base half their width
	                // and a yellow fill of halfWidth * health / maxHealth. With a half-width of 20
	                // at 5 of 10 health, the fill is 10 pixels.
	                for(int i = 0; i < sprites.length; i++)
	                    if(sprites[i] != null && sprites[i].isVisible() && sprites[i].moveType == 0 && sprites[i].state == 9)
	                    {
	                        graphics.setColor(0xFF0000);
	                        graphics.fillRect((sprites[i].getX() - cameraX) + sprites[i].getWidth() / 4, (sprites[i].getY() - 6) - cameraY, sprites[i].getWidth() / 2, 2);
	                        graphics.setColor(0xFFFF00);
	                        graphics.fillRect((sprites[i].getX() - cameraX) + sprites[i].getWidth() / 4, (sprites[i].getY() - 6) - cameraY, (sprites[i].getWidth() / 2 * sprites[i].health) / sprites[i].maxHealth, 2);
	                        graphics.setColor(-1);
	                        graphics.drawRect(((sprites[i].getX() - cameraX) + sprites[i].getWidth() / 4) - 1, (sprites[i].getY() - 6) - cameraY - 1, sprites[i].getWidth() / 2 + 1, 3);
	                    }
	                
	                // A pending message becomes a dialog. Game over uses a 26-pixel box and
	                // a 4-second PagedTextBox timeout.
	                if(message != "" && dialog == null)
	                {
	                    int boxHeight = 52;
	                    if(player.health <= 0)
	                        boxHeight = 26;
	                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	                    dialog = new PagedTextBox(message, 0, 0, 172, boxHeight, 4, 4, font, boxFlags);
	                    if(player.health <= 0)
	                        PagedTextBox.setTimeout(4);
	                }
	                if(dialog != null)
	                {
	                    boolean closed = dialog.draw(graphics);
	                    // While the player is alive and a dialog is open, the continue marker is
	                    // drawn and the player is held in state 0 with no vertical speed.
	                    if(player.health > 0)
	                    {
	                        graphics.setClip((dialog.posX + dialog.width) - iconWidth, (dialog.posY + dialog.height) - (iconImage.getHeight() >> 1), iconWidth, iconImage.getHeight());
	                        graphics.drawImage(iconImage, ((dialog.posX + dialog.width) - iconWidth * arrowMultiplier) - iconWidth, (dialog.posY + dialog.height) - (iconImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
	                        player.jumpTimer = 0;
	                        player.changeState(0, true);
	                    }
	                    // When a message dialog closes: alive and not on level 17 goes to the next
	                    // level, no health returns to the start screen, and finishing level 17
	                    // shows the end screen.
	                    if(closed)
	                    {
	                        dialog = null;
	                        if(message != "")
	                        {
	                            message = "";
	                            if(level != 17 && player.health > 0)
	                            {
	                                levelChange = 1;
	                            } else
	                            if(player.health <= 0)
	                            {
	                            	resetGame();
	                            } else
	                            if(level == 17)
	                                endScreen = true;
	                        }
	                    }
	                }
	                graphics.translate(-offsetX, -offsetY);
	                return;
	            }
	            
	            // The end screen frees the map on first entry and shows end.png at the bottom
	            // centre; FIRE returns to the start screen. The closing text box is created on one
	            // frame and drawn from the next.
	            graphics.setColor(0x000099);
	            graphics.fillRect(0, 0, 176, 208);
	            if(endImage == null)
	            {
	                groundLayer = null;
	                collisionLayer = null;
	                mapCells = null;
	                JAmain.Systemgc();
	                endImage = ResourcePack.getImage(resourcePath + "end.png", JAmain.cacheit);
	            }
	            int endX = (176 - endImage.getWidth()) / 2;
	            int endY = 208 - endImage.getHeight();
	            graphics.drawImage(endImage, endX, endY, Graphics.TOP | Graphics.LEFT);
	            if(lastKey != 0 && getGameAction(lastKey) == FIRE)
	            {
	                endScreen = false;
	                endImage = null;
	                resetGame();
	            }
	            if(dialog == null)
	            {
	                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	                dialog = new PagedTextBox("^:^a:\u041F\u041E\u0417\u0414\u0420\u0410\u0412\u041B\u042F\u0415\u041C|^:\u0422\u044B \u0441\u0442\u0430\u043B \u041D\u0430\u0441\u0442\u043E\u044F\u0449\u0438\u043C \u041C\u0430\u043B\u044C\u0447\u0438\u043A\u043E\u043C!", 0, 0, 176, 52, 0, 0, font, 0x800);
	                dialog.setColors(0, 0x99FF00, 0xFFCCFF, 0, -1, 0);
	            } else
	            {
	                dialog.draw(graphics);
	            }
	            graphics.setClip(0, 0, 176, 208);
	            graphics.translate(-offsetX, -offsetY);
	            return;
	        }
	        catch(OutOfMemoryError error)
	        {
	            // Garbage collection runs first so the memory figure and the crash screen have
	            // room to work.
	            JAmain.Systemgc();
	            debugMemory = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
	            dialog = null;
	            crashed = true;
	            debugInfo = "OOM:" + error + "|" + debugMemory;
	            graphics.setColor(0);
	            graphics.fillRect(0, 0, 176, 208);
	            System.out.println(error);
	            return;
	        }
	        catch(Exception exception)
	        {
	            JAmain.Systemgc();
	            debugMemory = String.valueOf(runtime.totalMemory() - runtime.freeMemory());
	            dialog = null;
	            crashed = true;
	            debugInfo = "GAE::" + exception + "|" + debugMemory;
	            graphics.setColor(0);
	            graphics.fillRect(0, 0, 176, 208);
	            System.out.println(exception);
	        }
    }
	
    
    /**
     * Requests a repaint and waits until paint has run, so both the game loop and the loading
     * steps get a finished frame on screen before they continue.
     */
    public final void flushGraphics()
    {
    	repaint();
    	serviceRepaints();
    }

    /**
     * Game loop: draws a frame, sleeps for the rest of frameDelayMs, then performs any requested
     * level change. A 30 ms frame sleeps 20 ms, and a frame longer than 50 ms does not sleep.
     * After stopRunning it drops the world objects and destroys the MIDlet.
     */
    public final void run()
    {
        while(running) 
        {
            if(!paused)
            {
                frameStart = System.currentTimeMillis();
                flushGraphics();
                frameEnd = System.currentTimeMillis();
                long elapsed = frameEnd - frameStart;
                if(elapsed < frameDelayMs)
                    try
                    {
                        Thread.sleep(frameDelayMs - elapsed);
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                // Level changes run here, outside paint, so that the flushGraphics calls inside
                // loadLevel can draw the loading bar.
                if(levelChange != 0)
                    changeLevel(levelChange);
            }
        }
        sprites = null;
        groundLayer = null;
        collisionLayer = null;
        layerManager = null;
        gameGraphics = null;
        mapCells = null;
        player = null;
        gameThread = null;
        JAmain.Systemgc();
        midlet.notifyDestroyed();
    }

}
