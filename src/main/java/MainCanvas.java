/*
 * Runs a grid-based block-pushing arcade game on a MIDP GameCanvas. A thread calls tick() every
 * frame, and tick dispatches on the integer state to one update method per screen: splash,
 * loading, title walk, menus, story pages, play, pause, options and ending screens. Most key
 * handlers only write pendingState; the next update call for the current screen applies the switch
 * and its setup, so screen changes and their loading happen on the loop thread. Static scenery is
 * painted once into the offscreen image and blitted each frame, with moving parts drawn over it
 * into a back buffer that paint() copies to the display. Play runs on an 11×10 cell grid whose
 * values mark walls, blocks, items and special cells, plus parallel per-sprite arrays. Progress,
 * settings and the high score go through RecordStorage, while a purchase counter and two unlock
 * flags live in an RMS record store.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends GameCanvas with key events enabled (super(false)) and implements Runnable, so this
 * object is also the frame loop. startThread must be called after construction for tick() to run,
 * and nothing is drawn until the first paint() has created the renderer.
 */
class MainCanvas extends GameCanvas implements Runnable {
    public Display display;
    /**
     * Current screen, -2 at start (see resetState). The values used are -2, 0 to 8, 10 to 21, 101,
     * 102 and 105, each handled by one case in tick(); any other value leaves tick idle.
     */
    public int state;
    /**
     * -1 means no change requested. Key handlers and timers store the next screen here, and the
     * current screen's update method applies it on the next tick, usually through switchState or
     * switchToPendingState. keyPressed ignores all but the volume keys while a change is pending.
     */
    public int pendingState;
    /**
     * Screen that switchState left from. Help, settings, high score and quit confirm read it to
     * return either to the main menu (1) or to the in-game options (8), and drawMenuCursor uses it
     * to choose the long or short menu panel.
     */
    public int prevState;
    /**
     * Difficulty band 1 to 3, taken from the level by difficultyOf. During story screens it holds
     * the scene number passed to startStage instead, which selects the storyFaces row.
     */
    public int levelTier;
    public int screenWidth;
    public int screenHeight;
    public int centerX;
    public int centerY;
    /**
     * Set only when the screen is wider than 170 pixels. With the fixed 240×320 size it is (240 −
     * 126) / 2 = 57, and boardY is (320 − 160) / 2 = 80; story portraits and text panels are
     * placed from boardX.
     */
    public int boardX;
    public int boardY;
    /**
     * Left edge of the 240×270 play area on screen, 0 for the 240-wide screen. mapLeft is 30
     * pixels further left because sprite coordinates count the grid's border column as cell 0, so
     * a sprite in column 1 (x = 30) lands at mapX.
     */
    public int mapX;
    public int mapLeft;
    /**
     * (320 − 270) / 2 = 25 for the fixed size, which makes mapTop −5. buildLevelMap also uses mapY
     * to decide how the level number and life icons fit below the map.
     */
    public int mapY;
    public int mapTop;
    public int fontHeight;
    /**
     * Per-screen tick counter, reset when a screen is entered. During play it is the elapsed time
     * compared with timeLimit and chaseTime; on story screens every 60 ticks is one page.
     */
    public int frameCounter;
    public int menuIndex;
    public int subIndex;
    /**
     * Ticks spent on the hint message; above 20 play resumes, and a key pressed after the third
     * tick sets it to 1000 so play resumes on the next update.
     */
    public int idleTicks;
    /**
     * Set to 2 by showNotify; each of the next two ticks sets redrawNow so the current screen
     * repaints fully after the app is shown again.
     */
    public int skipFrames;
    /**
     * High-score screen step: 0 on entry, 2 once the score has been drawn. At 2 a full redraw
     * returns to prevState instead of drawing the score again.
     */
    public int pendingAction;
    public int resumeIndex;
    /**
     * Best score, kept in bytes 2 to 5 of the save data by saveHighScore.
     */
    public int highScore;
    /**
     * 0 or 1 flag stored in byte 1 of the save data and flipped by the settings screen.
     */
    public int soundOn;
    /**
     * Target milliseconds per tick for run(); 100 gives about ten ticks a second, so a timeLimit
     * of 600 is roughly one minute.
     */
    public int frameDelay;
    /**
     * The first paint() creates the SpriteRenderer; until then assets is null and the splash and
     * loading screens draw nothing.
     */
    public boolean firstPaint = true;
    /**
     * True until the main menu is first entered. It makes enterIntroScene play the walking intro
     * and skip releasing images and saving settings.
     */
    public boolean firstRun = true;
    /**
     * When true, enterMainMenu redraws the menu backdrop into offscreen. drawPlayfieldFrame clears
     * it, so after the intro has drawn the backdrop it is not drawn a second time.
     */
    public boolean layoutDirty = true;
    /**
     * Set from the total heap at construction. When false, the pause screen shows a single word
     * instead of the box with level, score and lives.
     */
    public boolean largeMemory;
    /**
     * True only above 304×334. With the fixed 240×320 size it stays false, so the extra "big"
     * images and the decorated background path are not used.
     */
    public boolean largeScreen;
    /**
     * Both this and redrawNow are cleared by paint(). needRedraw asks an update method to draw its
     * changing parts; redrawNow asks for a full redraw starting from the offscreen image. Menu key
     * handlers drop keys while needRedraw is still set, so each move is painted before the next.
     */
    public boolean needRedraw;
    public boolean redrawNow;
    /**
     * Set by hideNotify. While true tick() does nothing, except that a pending skipFrames count
     * clears it again.
     */
    public boolean hidden;
    /**
     * Top-left of the current highlight bar, recomputed by drawMenuCursor and drawOptionsMenu.
     */
    int highlightX;
    int highlightY;
    Font savedFont;
    Midlet midlet;
    /**
     * Created by the first paint(). It holds every loaded image and sound and draws through its
     * graphics field, which methods point at offscreenGraphics for a while to paint into the
     * offscreen image, then set back to screen.
     */
    SpriteRenderer assets;
    Thread thread;
    Image offscreen;
    /**
     * Set by paint() to the back buffer's Graphics, and null until the first paint.
     */
    Graphics screen;
    Graphics offscreenGraphics;
    /**
     * Only its length, 5, is read, as the wrap-around size of the in-game options cursor.
     */
    String[] menuItems = {"1.\u7ee7\u7eed ", "2.\u8bf4\u660e ", "3.\u58f0\u97f3", "4.\u4e3b\u83dc\u5355 ", "5.\u9000\u51fa "};
    /**
     * Row 0 is the source palette of the scenery images, and rows 0 to 2 are the target palettes
     * for tiers 1 to 3. createRecoloredImage maps row 0 onto the chosen row, and element 0 of each
     * row is that tier's sky fill colour.
     */
    int[][] tierColors = {
        {
            0x2090FF, 0xB7FF, 0x8FD8FF, 0xD0FFFF
        }, {
            0xFF6800, 0xFF9000, 0xFFB750, 0xFFFF50
        }, {
            0, 0x404750, 0x6F90A0, 0xD0D8FF
        }
    };
    /**
     * Capped at 5 by the extra-life item; the area below the map shows lives − 1 icons.
     */
    public int lives;
    public int score;
    /**
     * Row 0 holds sprite indices and row 1 their y values, sorted every play tick so sprites lower
     * on screen are drawn later. The sprite arrays below are parallel, hold up to 15 sprites, and
     * index 0 is always the player.
     */
    public int[][] drawOrder;
    /**
     * 1 player, 2 and 3 pushed blocks of the two kinds, 5 vanishing effect, 6 an enemy that
     * touched the player, 7 the player's death animation, 8 to 13 enemy kinds. updateGameplay and
     * drawSpriteByType switch on this value.
     */
    public int[] spriteType;
    /**
     * Pixel position in which a cell is 30 pixels and column 0 is the border, so the grid index is
     * y / 30 * 10 + x / 30. A sprite counts as standing on a cell only when both x and y are
     * multiples of 30.
     */
    public int[] spriteX;
    public int[] spriteY;
    /**
     * Pixels moved per tick: 5 or 10 for the player, 10 for pushed blocks, and 2 or 5 for enemies.
     * All of these divide 30, so moving sprites always land exactly on cells.
     */
    public int[] speedX;
    public int[] speedY;
    /**
     * Image index handed to assets.drawImage for types 1, 5, 7 and 8 to 13.
     */
    public int[] frameIndex;
    /**
     * 0 still, 1 left, 2 right, 3 up, 4 down; it indexes gridOffset, dxOffset and dyOffset.
     */
    public int[] moveDir;
    /**
     * Ticks since the sprite was spawned or last changed type. It drives the appear and vanish
     * animations and the intervals at which enemies act.
     */
    public int[] age;
    /**
     * Working grid index: the map's start cell after buildLevelMap, then the cell of whichever
     * sprite updateGameplay is processing.
     */
    public int currentCell;
    public int spriteCount;
    /**
     * Live spawned enemies, counted against spawnLimit. A finished vanish effect decrements it, so
     * destroyed enemies are replaced by later spawns.
     */
    public int spawnedCount;
    public int spawnTimer;
    public int spawnIndex;
    /**
     * Number of levelData ints in use, 4 per spawn record; spawnIndex wraps to 0 when it reaches
     * this value.
     */
    public int spawnDataLength;
    /**
     * Ticks left to blink the item banner chosen by bonusType.
     */
    public int flashTimer;
    /**
     * Used three ways: the held direction (0 to 4) during play, the scenery tier inside
     * drawIntroScene, and the intro animation phase in state 19.
     */
    public int currentFrame;
    public int lastKey;
    /**
     * Count of consecutive releases of the same direction key; on levels 1 and 2 a count above 4
     * opens the hint screen.
     */
    public int repeatTaps;
    public int level;
    /**
     * Target cells cleared in this attempt. The level ends when it reaches totalTargets, the
     * number of value-10 cells in the loaded map.
     */
    public int killCount;
    public int totalTargets;
    /**
     * These three hold grid values read around the player: its own cell, the next cell in the held
     * direction, and the one after that.
     */
    public int cellValue;
    public int nextCell;
    public int farCell;
    /**
     * Grid value of the cell an enemy faces; beyondValue is the cell after it, used by the
     * block-pushing enemy.
     */
    public int targetValue;
    public int beyondValue;
    /**
     * 0 to 4, the collected item value minus 100; it selects banner image 33 + bonusType.
     */
    public int bonusType;
    /**
     * 0 normal spawning; 1 once timeLimit has passed, asking for one chaser (type 13); 2 after the
     * chaser has spawned at speed 2; 3 after chaseTime, when it speeds up to 5.
     */
    public int spawnState;
    /**
     * Ticks before the chaser is requested and the time bonus runs out; chaseTime is when the
     * chaser speeds up. Both are set per tier in buildLevelMap.
     */
    public int timeLimit;
    public int chaseTime;
    /**
     * 110 cells, index = row * 10 + column, with 11 rows of 10. Rows 1 to 9 and columns 1 to 8
     * hold the map and everything else stays 1 as a solid border, so one step from any play cell
     * stays inside the array.
     */
    public int[] gridData;
    /**
     * Index change for moveDir 0 to 4: none, left, right, up, down. dxOffset and dyOffset give the
     * same steps in pixels, 30 per cell.
     */
    public int[] gridOffset = {
        0, -1, 1, -10, 10
    };
    public int[] dxOffset = {
        0, -30, 30, 0, 0
    };
    public int[] dyOffset = {
        0, 0, 0, -30, 30
    };
    /**
     * Maximum enemies alive at once, read from the map's second byte.
     */
    public int spawnLimit;
    /**
     * Up to 15 spawn records of 4 ints: enemy type, grid cell, speedX, speedY. Unused records are
     * all −1.
     */
    public int[] levelData;
    /**
     * Only the first four entries (0, 1, 2, 1) are read, through frameCounter & 3, giving a
     * back-and-forth walk cycle.
     */
    public int[] walkFrames = {
        0, 1, 2, 1, 3, 4,
        5, 4, 6, 7, 8, 7,
        9, 10, 11, 10
    };
    /**
     * Player frames. Entries 0 and 1 are the idle pair, and direction d uses the four entries
     * starting at d * 4 − 2, so left uses entries 2 to 5 and down uses 14 to 17.
     */
    public int[] spinFrames = {
        0, 1, 2, 3, 4, 3,
        5, 6, 7, 6, 8, 9,
        10, 9, 11, 12, 13, 12,
        10, 11
    };
    /**
     * Checkerboard of 0 and 1 per cell, picking floor image 16 or 17 so that neighbouring cells
     * alternate.
     */
    public byte[] mapLayout;
    /**
     * Raw bytes of the current .map resource, kept so a lost life can rebuild the level without
     * reading the file again.
     */
    public byte[] rowData;
    /**
     * x,y pairs for cloud positions, chosen once at construction so the scenery looks the same
     * each time it is drawn. hardSkyDecor holds a second set used only by the tier-3 large-screen
     * background.
     */
    public int[] skyDecor;
    public int[] hardSkyDecor;
    Random random = new Random();
    /**
     * Overwrite prompts for the save dialog: index 0 when the saved level is 50 or lower, index 1
     * otherwise.
     */
    String[] messages = {
        "\u5386\u53f2\u6570\u636e\u5c06\u88ab\u65b0\u7684\u6570\u636e\u8986\u76d61.\u91cd\u65b0\u5f00\u59cb2.\u8fd4\u56de",
        "\u786e\u5b9a\u91cd\u65b0\u5f00\u59cb\u5417\uff1f    1.\u662f2.\u5426"
    };
    /**
     * Two-digit map number within the tier, used to build the "m" + number + ".map" resource name.
     */
    String mapNumber = "";
    /**
     * Level found in the save by checkSavedProgress; it selects which overwrite prompt the save
     * dialog shows.
     */
    public int savedLevel = 0;
    /**
     * Sound throttles. Entry 0 holds the player age after which the block-hit sound may play
     * again; entry 1 drops by one each play tick and must reach 0 before the crush sound replays.
     */
    public int[] soundCooldown = new int[12];
    /**
     * True while a block pushed by the player is moving; enemies crushed during that time build
     * the combo.
     */
    public boolean blockSliding;
    /**
     * Enemies crushed by the current slide. From the second one each crush adds comboCount × 100
     * points, and comboTimer (14 ticks) moves the combo banner.
     */
    public int comboCount;
    public int comboTimer;
    /**
     * Working variables of the draw-order insertion sort in updateGameplay.
     */
    int insertPos = 0;
    int spriteSlot = 0;
    int rowValue = 0;
    /**
     * Portrait for each story page: 0 for none, n for the nth 43×26 region of image 1. Rows 0 to 2
     * are the openings of scenes 1 to 3, and rows 3 to 5 the clear screens reached after levels
     * 50, 100 and 150.
     */
    int[][] storyFaces = {
        {
            0, 2, 2, 2, 2, 2
        }, {
            3, 3, 4, 2
        }, {
            0, 4, 1, 3
        }, {
            2, 2, 0, 3
        }, {
            1, 4, 2
        }, {
            3, 3, 3, 4
        }
    };
    /**
     * The canvas always uses this fixed 240×320 size; the real display size is never queried.
     */
    public int baseWidth = 240;
    public int baseHeight = 320;
    /**
     * Static flag read by the promo and shop screens. When it reads "yes" they apply one purchase
     * and set it back to "no", so each confirmation counts once.
     */
    public static String payConfirmed = "no";
    /**
     * State values of the two promo screens and the shop; tick() and keyPressed switch on them.
     */
    public static final byte stateSplashA = 101;
    public static final byte stateSplashB = 102;
    public static final byte stateShop = 105;
    /**
     * Shop item picked before sending: 1 raises speed, 2 destroys enemies, any other value rewinds
     * 100 ticks of time.
     */
    public int choice;
    /**
     * Unlock flags (0 or 1) and the count of confirmed messages, mirrored in record 1 of the RMS
     * store named by storeName. finishLevel checks the flags after levels 3 and 30.
     */
    public int unlockedPackOne = 0;
    public int paidAmount = 0;
    public int unlockedPackTwo = 0;
    public static final byte stateHint = 10;
    public static final byte stateGameOver = 11;
    public static final byte stateAllClear = 12;
    public static final byte stateHelp = 13;
    public static final byte stateSound = 14;
    /**
     * Set when the app is hidden during splash, loading or intro; the next enterIntroScene then
     * skips the menu music once.
     */
    private boolean suppressMusic = false;
    /**
     * Set when the app is hidden during states 3 or 4; the first gameplay tick turns it into a
     * pause.
     */
    private boolean pendingPause = false;
    public int[] spareValues;
    public int alpha = 256;
    public int logoWidth = 0;
    public int logoHeight = 0;
    public static int sharedCounter = 0;
    /**
     * Declared after baseWidth and baseHeight, so field initialisation has already set them to 240
     * and 320 when this runs. All screen drawing goes into this image through backGraphics, and
     * paint() copies it to the display.
     */
    private Image backBuffer = Image.createImage(baseWidth, baseHeight);
    private Graphics backGraphics = backBuffer.getGraphics();
    public int keyCode;
    /**
     * Cleared by exitGame to end the run() loop.
     */
    boolean running = true;
    /**
     * Opened and closed within each call by loadSaveRecord and saveRecord.
     */
    protected RecordStore recordStore = null;
    String storeName = "iceagesms";

    /**
     * Shows a warning for one second over the canvas; tick() calls it once each time
     * SmsSender.status reads "no".
     */
    public void showSendFailed() {
        final Alert al = new Alert("\u53d1\u9001\u6ca1\u6210\u529f\uff01", "\u53d1\u9001\u6ca1\u6210\u529f\uff01", null,
                AlertType.WARNING);
        al.setTimeout(1000);
        Display.getDisplay(midlet).setCurrent(al, this);
    }

    /**
     * Shows a two-second notice when sendPurchase starts a message.
     */
    public void showSending() {
        final Alert al = new Alert("\u53d1\u9001\u4e2d\uff01", "\u8bf7\u7a0d\u7b49\uff01", null, AlertType.WARNING);
        al.setTimeout(2000);
        Display.getDisplay(midlet).setCurrent(al, this);
    }

    /**
     * Shows a two-second notice once drawPromo has set an unlock flag.
     */
    public void showFullVersion() {
        final Alert al = new Alert("\u6b63\u5f0f\u7248\uff01",
                "\u611f\u8c22\u60a8\u7684\u652f\u6301,\u6e38\u620f\u5df2\u7ecf\u6fc0\u6d3b\u4e3a\u6b63\u5f0f\u7248!",
                null, AlertType.WARNING);
        al.setTimeout(2000);
        Display.getDisplay(midlet).setCurrent(al, this);
    }

    /**
     * Sizes everything for the fixed 240×320 screen, allocates the grid and the 15-slot sprite
     * arrays, and places the clouds. Images and sounds are loaded later, once paint() has created
     * the renderer.
     */
    public MainCanvas(Midlet midlet) {
        super(false);
        this.setFullScreenMode(true);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        long l = Runtime.getRuntime().totalMemory();
        // Heaps below 0x29810 (170,000) bytes count as small memory.
        if (l < 0x29810L) {
            largeMemory = false;
        } else {
            largeMemory = true;
        }
        screenWidth = baseWidth;
        screenHeight = baseHeight;

        if (screenWidth > 170) {
            boardX = (screenWidth - 126) / 2;
            boardY = (screenHeight - 160) / 2;
        }
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        if (screenWidth > 304 || screenHeight > 334) {
            largeScreen = true;
        }
        // Holds the static scenery (backgrounds, map, settled blocks); each screen blits it and
        // draws its moving parts on top.
        offscreen = Image.createImage(screenWidth, screenHeight);
        offscreenGraphics = offscreen.getGraphics();
        gridData = new int[110];
        drawOrder = new int[2][15];
        spriteType = new int[15];
        spriteX = new int[15];
        spriteY = new int[15];
        speedX = new int[15];
        speedY = new int[15];
        frameIndex = new int[15];
        moveDir = new int[15];
        age = new int[15];
        levelData = new int[60];
        mapX = (screenWidth - 240) / 2;
        mapLeft = mapX - 30;
        mapY = (screenHeight - 270) / 2;
        mapTop = mapY - 30;
        mapLayout = new byte[110];
        // For row 1, column 1 (cell 11) the value is (1 + 1) % 2 = 0, floor image 16, and its four
        // neighbours get 1.
        for (int i1 = 0; i1 < 11; i1++) {
            for (int k2 = 0; k2 < 10; k2++) {
                mapLayout[i1 * 10 + k2] = (byte) ((i1 + k2) % 2);
            }
        }

        // Two clouds per third of the width, or four on large screens. Each cloud is an x then a
        // y, so the normal size needs 3 × 2 × 2 = 12 ints.
        int i2 = largeScreen ? 4 : 2;
        skyDecor = new int[(3 * i2) << 1];
        hardSkyDecor = new int[(3 * i2) << 1];
        for (int j3 = 0; j3 < 3; j3++) {
            for (int l3 = 0; l3 < i2; l3++) {
                // x falls within the current third of the width. Clouds in the left third stay
                // between centerY / 2 and centerY − 10, the others anywhere above centerY − 10;
                // with centerY 160 the left third gets y from 80 to 149.
                int i4 = randomRange((screenWidth * j3) / 3, (screenWidth * (j3 + 1)) / 3);
                int j4;
                if (j3 == 0) {
                    j4 = randomRange(centerY / 2, centerY - 10);
                } else {
                    j4 = randomRange(0, centerY - 10);
                }
                skyDecor[(j3 * i2 << 1) + (l3 << 1)] = i4;
                skyDecor[(j3 * i2 << 1) + (l3 << 1) + 1] = j4;
                hardSkyDecor[(j3 * i2 << 1) + (l3 << 1)] = randomRange((screenWidth * j3) / 3, (screenWidth * (j3 + 1)) / 3);
                if (j3 == 0) {
                    hardSkyDecor[(j3 * i2 << 1) + (l3 << 1) + 1] = randomRange(centerY / 2, centerY - 10);
                } else {
                    hardSkyDecor[(j3 * i2 << 1) + (l3 << 1) + 1] = randomRange(0, centerY - 10);
                }
            }
        }

        // Start at the splash screen.
        resetState();
    }

    /**
     * Creates the loop thread once; further calls do nothing while thread is set.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Called when the canvas is hidden. It records how to resume and stops sound; tick() then
     * idles until showNotify.
     */
    protected void hideNotify() {
        // Start-up screens skip the menu music on return, and story or loading screens turn into a
        // pause once play starts.
        if (state == -2 || state == 0 || state == 19) {
            suppressMusic = true;
        }
        if (state == 4 || state == 3) {
            pendingPause = true;
        }
        if (assets != null) {
            assets.stopSound();
        }
        hidden = true;
    }

    /**
     * Called when the canvas is shown again. Play (state 5) goes to the pause screen, and
     * currentFrame is cleared so no direction stays held.
     */
    protected void showNotify() {
        skipFrames = 2;
        hidden = false;
        if (state == 5) {
            pendingState = 7;
        }
        currentFrame = 0;
        repeatTaps = 0;
    }

    /**
     * One frame of work, dispatched on state. Nothing runs while hidden unless skipFrames is still
     * counting down, which also sets redrawNow so the screen rebuilds fully.
     */
    public void tick() {
        if (skipFrames > 0) {
            skipFrames--;
            redrawNow = true;
            hidden = false;
        }
        if (!hidden) {
            // Clearing status before showing the alert keeps it from appearing again on every
            // tick.
            if ("no".equals(SmsSender.status)) {
                SmsSender.status = "";
                showSendFailed();
            }
            switch (state) {
                case -2:
                    drawBrandSplash();
                    return;
                case 0:
                    drawLoadingScreen();
                    return;
                case 1:
                case 2:
                    updateMenu();
                    return;
                case 3:
                    updateStageIntro();
                    return;
                case 4:
                    // The load-save state has no update of its own. A full redraw there is treated
                    // as a fire key press, which returns to the submenu when no save was found.
                    if (redrawNow) {
                        keyPressed(GameConfig.keyFire);
                    }
                    return;
                case 5:
                    updateGameplay();
                    return;
                case 6:
                    updateTimedScreen();
                    return;
                case 7:
                    updatePause();
                    return;
                case 8:
                    updateOptions();
                    return;
                case stateHint:
                    updateHintScreen();
                    return;
                case stateGameOver:
                case stateAllClear:
                    updateStageTransition();
                    return;
                case stateHelp:
                case 16:
                    updatePagedText();
                    return;
                case stateSound:
                    updateSettings();
                    return;
                case 15:
                    updateHighScore();
                    return;
                case 17:
                    updateStatusPause();
                    return;
                case 18:
                    updateSaveDialog();
                    return;
                case 19:
                    updateIntro();
                    return;
                case 20:
                    updateQuitConfirm();
                    break;
                case 21:
                    drawMoreGames();
                    return;
                case stateSplashA:
                    drawPromo(screen, 2, 0);
                    return;
                case stateSplashB:
                    drawPromo(screen, 2, 1);
                    return;
                case stateShop:
                    drawItemShop(screen);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Values for a fresh start: no previous or pending screen, 100 ms frames, and frameCounter −1
     * so the splash loads its images on its first call.
     */
    public void resetState() {
        prevState = -1;
        state = -2;
        pendingState = -1;
        frameDelay = 100;
        frameCounter = -1;
    }

    /**
     * Three phases keyed on frameCounter: load images on the first call, then reveal the slogan by
     * sliding a black cover to the right until 120, then show the icon until 130, after which the
     * loading screen (state 0) starts. Any key jumps straight to state 0.
     */
    public void drawBrandSplash() {
        if (screen != null && assets != null) {
            if (frameCounter++ == -1) {
                try {
                    if (assets.brandImage == null) {
                        assets.brandImage = Image.createImage("/monternet.png");
                    }
                    if (assets.sloganImage == null) {
                        assets.sloganImage = Image.createImage("/slogan.png");
                    }
                } catch (Exception e) {
                    System.out.println("" + e);
                }
                assets.loadResource("icon");
                // The icon goes into the last image slot so the loading screen can later release
                // just that slot.
                assets.loadImage(assets.images.length - 1, 4);
                try {
                    logoWidth = assets.images[assets.images.length - 1].getWidth();
                    logoHeight = assets.images[assets.images.length - 1].getHeight();
                } catch (Exception e) {
                    System.out.println("error:" + e);
                }
                assets.fillBackground(0);
            } else if (frameCounter++ <= 120) {
                screen.drawImage(assets.brandImage, centerX, centerY - 50, 17);
                screen.drawImage(assets.sloganImage, centerX, centerY - 50 + 72 + 8, 17);
                screen.setColor(0);
                // The black box starts 28 pixels in and moves right with frameCounter, uncovering
                // the slogan from the left.
                screen.fillRect(28 + frameCounter, centerY - 50 + 72 + 8, 120, 20);
            } else if (frameCounter < 130) {
                assets.fillBackground(0);
                assets.drawImage(assets.images.length - 1, centerX - logoWidth / 2, centerY - logoHeight / 2, 20);
            } else if (frameCounter > 130) {
                state = 0;
                frameCounter = -1;
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * The first call reads stored settings and loads the menu frame and intro images. Later calls
     * grow a green bar until frameCounter reaches 102, then free the splash images and move on to
     * the title scene.
     */
    public void drawLoadingScreen() {
        if (screen != null && assets != null) {
            if (frameCounter++ == -1) {
                // The saved level read here decides the scenery tier and the badge that
                // drawIntroScene and enterIntroScene use.
                loadSettings(true, false, false);
                try {
                    if (assets.logoImage == null) {
                        assets.logoImage = Image.createImage("/logo.png");
                    }
                } catch (Exception e) {
                    System.out.println("" + e);
                }
                try {
                    assets.borderSprites = Image.createImage("/mesbox.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                assets.frameImages = new Image[2];
                assets.loadResource("icon");
                assets.panelImage = assets.getImage(0);
                assets.iconImage = assets.getImage(1);
                assets.frameImages[0] = assets.getImage(2);
                assets.frameImages[1] = assets.getImage(3);
                assets.loadResource("intro1");
                // Intro sprites fill slots 0 to 20, which drawIntroAnimation draws for the walking
                // group and its markers.
                for (int i = 0, k = 0; i < 21; i++, k++) {
                    assets.loadImage(i, k);
                }
                assets.fillBackground(0);
            } else if (frameCounter >= 102) {
                // Only the icon slot is freed; the intro sprites stay loaded for the walk.
                assets.releaseImageRange(assets.images.length - 1, assets.images.length - 1);
                assets.brandImage = null;
                assets.logoImage = null;
                assets.arrowImage = null;
                assets.sloganImage = null;
                enterIntroScene();
                return;
            }

            frameCounter++;
            screen.setColor(0xffffff);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            screen.drawImage(assets.logoImage, centerX, centerY, 17);
            screen.setColor(0x626257);
            // The bar frame is 104 pixels wide with a 1-pixel border, so the fill, whose width is
            // frameCounter, is full at 102, the value that ends this screen.
            screen.fillRect((screenWidth - 86) / 2 - 10, (screenHeight + 28) / 2 + 20 + 30, 104, 10);
            screen.setColor(0, 255, 0);
            screen.fillRect((screenWidth - 86) / 2 - 10 + 1, (screenHeight + 28) / 2 + 20 + 1 + 30, frameCounter, 8);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Builds the title scenery into offscreen and loads title images 25 to 33, then plays the
     * intro walk on the first run or goes straight to the main menu. Menu music starts unless
     * volume is 0 or the app was hidden during start-up.
     */
    public void enterIntroScene() {
        int i = 0;
        int j = 0;
        // On the first run the intro sprites are still needed and settings were just read, so
        // neither are images released nor settings saved.
        if (!firstRun) {
            assets.releaseImages();
        }
        assets.releaseSound();
        if (!firstRun) {
            loadSettings(false, true, false);
        }
        setupSounds(0);
        drawIntroScene(-1);
        assets.loadResource("intro3");
        // Slots 25 to 33 take resource entries from 0 on, except slot 31, a separate PNG. Slot 32
        // takes entry 8, and slot 33 is a tier badge loaded only above level 50: entry 9 up to
        // level 100, entry 10 beyond.
        for (i = 25, j = 0; i < 34; i++, j++) {
            if (i == 31) {
                try {
                    assets.images[i] = Image.createImage("/title.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (i == 32) {
                assets.loadImage(i, j + 1);
            } else if (i == 33) {
                if (level > 50) {
                    if (level <= 100) {
                        assets.loadImage(i, j + 1);
                    } else {
                        assets.loadImage(i, j + 2);
                    }
                }
            } else {
                assets.loadImage(i, j);
            }
        }
        assets.reset();
        if (firstRun) {
            state = 19;
            currentFrame = 1;
            // The walkers start at the right screen edge.
            spriteX[0] = screenWidth;
            frameCounter = 0;
        } else {
            enterMainMenu();
        }
        if (assets.volume > 0 && !suppressMusic) {
            assets.playSound(9);
        }
        if (suppressMusic) {
            suppressMusic = false;
        }
    }

    /**
     * Paints the tiered title scenery into offscreen: recoloured sky, sun, clouds and a sloped
     * ground strip. f = −1 picks the tier from the saved level, otherwise f is the tier index 0 to
     * 2. Temporary images 21 to 24 are released at the end because the result now lives in
     * offscreen.
     */
    public void drawIntroScene(int f) {
        int i;
        int j;
        if (f == -1) {
            if (level <= 50) {
                currentFrame = 0;
            } else if (level <= 100) {
                currentFrame = 1;
            } else {
                currentFrame = 2;
            }
        } else {
            currentFrame = f;
        }
        assets.loadResource("intro2");
        for (i = 21, j = 0; i < 25; i++, j++) {
            // For tier 3 the fourth image is recoloured from resource entry 4 instead of entry 3.
            if (j == 3 && currentFrame == 2) {
                assets.images[i] = assets.createRecoloredImage(j + 1, tierColors[0], tierColors[currentFrame]);
            } else {
                assets.images[i] = assets.createRecoloredImage(j, tierColors[0], tierColors[currentFrame]);
            }
        }
        assets.graphics = offscreenGraphics;
        offscreenGraphics.setColor(tierColors[currentFrame][0]);
        offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (currentFrame != 2) {
            // Tier 3 draws the sun image three times at fixed spots.
            assets.drawImage(24, 3, 6, 20);
        } else {
            assets.drawImage(24, 3, 10, 20);
            assets.drawImage(24, centerX, 1, 20);
            assets.drawImage(24, screenWidth - 11, centerY, 20);
        }
        // Three cloud source rectangles as x, y, width, height. j is 0, 4 or 8, picking one at
        // random per cloud, which is then centred on its stored point.
        final int ai[] = {
            0, 0, 70, 26, 70, 0, 46, 17, 70, 26, 46, 9
        };
        for (i = 0; i < skyDecor.length; i += 2) {
            j = randomRange(0, 3) << 2;
            assets.drawSpriteRegion(23, skyDecor[i] - ai[j + 2] / 2, skyDecor[i + 1] - ai[j + 3] / 2, ai[j], ai[j + 1], ai[j + 2], ai[j + 3]);
        }
        int k = 0;
        int l = centerY;
        int column = 0;
        // Ground columns are 16 pixels wide and each is 4 pixels lower than the last, so 240
        // pixels take 15 columns and the last top sits at centerY + 60. Every third column gets a
        // top decoration, and each column is filled down to the bottom.
        while (k < screenWidth) {
            if (column % 3 == 0) {
                assets.drawSpriteRegion(21, k, l - 12, 32, 0, 16, 16);
            }
            for (int j1 = l + 16; j1 < screenHeight; j1 += 16) {
                assets.drawSpriteRegion(21, k, j1, 16, 0, 16, 16);
            }
            assets.drawSpriteRegion(21, k, l, 0, 0, 16, 16);
            k += 16;
            l += 4;
            column++;
        }
        // Saved as the walkers' starting height. The walk then moves 1 pixel vertically per 4
        // horizontally, the same slope as the ground.
        spriteY[0] = l - 19;
        assets.drawImage(22, -10, centerY + 15, 20);
        assets.drawImage(22, screenWidth - 10, l + 5, 24);
        assets.drawImage(22, screenWidth - 30, l + 15, 24);
        assets.releaseImageRange(21, 24);
        assets.graphics = screen;
    }

    /**
     * A key press sets pendingState, which cuts the intro short into the main menu.
     */
    public void updateIntro() {
        if (pendingState != -1) {
            enterMainMenu();
            return;
        }
        drawIntroAnimation();
        repaint();
        serviceRepaints();
    }

    /**
     * Paints the menu backdrop into offscreen: six images in two columns anchored BOTTOM|LEFT (36)
     * at the bottom, the title at top right (anchor 24, TOP|RIGHT), and, above level 50, the tier
     * badge below the title.
     */
    public void drawPlayfieldFrame() {
        assets.graphics = offscreenGraphics;
        assets.drawImage(25, 0, screenHeight - 83, 36);
        assets.drawImage(26, 46, screenHeight - 83, 36);
        assets.drawImage(27, 0, screenHeight - 41, 36);
        assets.drawImage(28, 46, screenHeight - 41, 36);
        assets.drawImage(29, 0, screenHeight, 36);
        assets.drawImage(30, 46, screenHeight, 36);
        assets.drawImage(31, screenWidth - 2 + (largeScreen ? -10 : 0), 2 + (largeScreen ? 10 : 0), 24);
        if (level > 50) {
            assets.drawImage(33, screenWidth - 2 + (largeScreen ? -10 : 0), 2 + (largeScreen ? 10 : 0) + (screenHeight <= 140 ? 39 : 47), 24);
        }
        assets.graphics = screen;
        layoutDirty = false;
    }

    /**
     * Phase 1 walks the group left up the slope, phase 2 walks it back right and down, phase 5
     * draws the menu backdrop over two ticks, and phase 6 blinks the prompt for 60 ticks before
     * asking for the main menu. Any other phase goes straight to the menu.
     */
    public void drawIntroAnimation() {
        frameCounter++;
        screen.drawImage(offscreen, 0, 0, 20);
        if (currentFrame == 1) {
            assets.drawImage(19 + (frameCounter & 1), spriteX[0] - 4, spriteY[0] + 5, 20);
            assets.drawImage(18, spriteX[0] - 12, spriteY[0], 20);
            assets.drawImage(12 + walkFrames[frameCounter & 3], spriteX[0] - 24, spriteY[0] + 17, 36);
            assets.drawImage(6 + walkFrames[frameCounter & 3], spriteX[0] + 20, spriteY[0] + 27, 36);
            assets.drawImage(19 + (frameCounter + 1 & 1), spriteX[0] + 38, spriteY[0] + 15, 20);
            assets.drawImage(0 + walkFrames[frameCounter & 3], spriteX[0] + 80, spriteY[0] + 42, 36);
            assets.drawImage(19 + (frameCounter & 1), spriteX[0] + 99, spriteY[0] + 30, 20);
            // 8 left and 2 up per tick; phase 2 starts once x drops below −110.
            spriteX[0] -= 8;
            spriteY[0] -= 2;
            if (spriteX[0] < -110) {
                currentFrame = 2;
            }
        } else if (currentFrame == 2) {
            assets.drawImage(19 + (frameCounter & 1), spriteX[0] + 20, spriteY[0] + 24, 40);
            assets.drawImage(18, spriteX[0] - 12, spriteY[0], 20);
            assets.drawImage(19 + (frameCounter & 1), spriteX[0] - 62, spriteY[0] + 5, 40);
            assets.drawImage(3 + walkFrames[frameCounter & 3], spriteX[0] - 62, spriteY[0] + 8, 36);
            assets.drawImage(19 + (frameCounter + 1 & 1), spriteX[0] - 24, spriteY[0] + 14, 40);
            assets.drawImage(9 + walkFrames[frameCounter & 3], spriteX[0] - 24, spriteY[0] + 17, 36);
            assets.drawImage(15 + walkFrames[frameCounter & 3], spriteX[0] + 20, spriteY[0] + 27, 36);
            // 12 right and 3 down per tick, the same 1-in-4 slope, until the group passes 120
            // pixels beyond the right edge.
            spriteX[0] += 12;
            spriteY[0] += 3;
            if (spriteX[0] > screenWidth + 120) {
                currentFrame = 5;
                frameCounter = 0;
            }
        } else if (currentFrame == 5) {
            if (frameCounter == 1) {
                assets.drawImage(26, 0, screenHeight, 36);
            } else if (frameCounter == 2) {
                drawPlayfieldFrame();
                screen.drawImage(offscreen, 0, 0, 20);
            } else {
                currentFrame = 6;
                frameCounter = 0;
            }
        } else if (currentFrame == 6) {
            if (frameCounter >= 60) {
                pendingState = 1;
                return;
            }
            // (frameCounter & 4) == 0 holds for four ticks and then fails for four, so the prompt
            // blinks with an 8-tick period.
            if ((frameCounter & 4) == 0) {
                assets.drawImage(32, centerX, screenHeight - 22, 3);
            }
        } else {
            pendingState = 1;
        }
    }

    /**
     * Frees all images, loads the two menu panels (long and short) into slots 0 and 1, and shows
     * the main menu with the cursor on the first item.
     */
    public void enterMainMenu() {
        if (layoutDirty) {
            drawPlayfieldFrame();
        }
        // Set back to true so the next entry redraws the backdrop, unless the intro draws it
        // first.
        layoutDirty = true;
        assets.releaseImages();
        firstRun = false;
        assets.loadResource("menu");
        for (int i = 0; i < 2; i++) {
            assets.loadImage(i, i);
        }
        assets.reset();
        frameCounter = 0;
        menuIndex = 0;
        state = 1;
        pendingState = -1;
        drawMainMenu();
    }

    /**
     * Frees slots 2 to 9, then shows the backdrop with the cursor.
     */
    public void drawMainMenu() {
        assets.graphics = offscreenGraphics;
        assets.releaseImageRange(2, 9);
        assets.graphics = screen;
        screen.drawImage(offscreen, 0, 0, 20);
        drawMenuCursor(true);
    }

    /**
     * Draws the menu panel 72 pixels from the right edge and 111 from the bottom, a band behind
     * its rows and a highlight 14 pixels per item; menuIndex 2 puts the highlight at y = 209 + 9 +
     * 28 = 246. The long panel (7 rows, 95 high) shows in the main menu and in screens opened from
     * it, the short one (3 rows, 39 high, 2 pixels further left) elsewhere. redraw = true also
     * asks for a repaint.
     */
    public void drawMenuCursor(boolean redraw) {
        int i = screenWidth - 72;
        int j = screenHeight - 111;
        final int fontSize = 14;
        // the short submenu is used everywhere except the main menu
        boolean shortMenu = state == 1 ? false : (state == 1 || state == 2 || prevState != 1);
        if (shortMenu) {
            highlightX = i + 7 - 2;
        } else {
            highlightX = i + 7;
        }
        highlightY = j + 9 + menuIndex * fontSize;
        screen.setColor(0x6F68A0);
        screen.fillRect(highlightX, j + 9, 58, shortMenu ? 39 : 95);
        screen.setColor(0x6F2050);
        screen.fillRect(highlightX, highlightY, 58, 11);
        assets.drawImage(shortMenu ? 1 : 0, i, j, 20);
        if (redraw) {
            needRedraw = true;
        }
    }

    /**
     * Switches at once without switchState's entry work, restoring the backdrop; used when leaving
     * an overlay whose underlying screen needs no reloading.
     */
    public void commitPendingState() {
        state = pendingState;
        pendingState = -1;
        screen.drawImage(offscreen, 0, 0, 20);
        needRedraw = true;
    }

    /**
     * Draws only when asked; a full redraw restores the backdrop first.
     */
    public void updateMenu() {
        if (pendingState != -1) {
            switchState();
            return;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                screen.drawImage(offscreen, 0, 0, 20);
            }
            drawMenuCursor(false);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Applies pendingState from the menu screens: records the old state, clears the request, and
     * does the entry work for the new screen, such as starting the story, loading the save or
     * reading the high score.
     */
    public void switchState() {
        prevState = state;
        state = pendingState;
        pendingState = -1;
        needRedraw = true;
        subIndex = 0;

        switch (state) {
            case 1:
            case 2:
                redrawNow = true;
                screen.drawImage(offscreen, 0, 0, 20);
                // Returning from quit confirmation leaves the cursor on the quit item (index 6).
                // The submenu highlights its second item when the saved level is 1 or lower,
                // otherwise its first.
                if (prevState == 20) {
                    menuIndex = 6;
                    return;
                }
                if (state != 1 && (state != 2 || level <= 1)) {
                    menuIndex = 1;
                    return;
                }
                menuIndex = 0;
                return;

            case 3:
                startStage(1);
                return;

            case 4:
                loadSaveSlot(0);
                break;

            case stateHelp:
                showHelp();
                return;

            case stateSound:
                loadSettings(false, false, true);
                return;

            case 15:
                saveHighScore(0, true);
                return;

            case 16:
                assets.showScreen("company");
                return;

            case 18:
                checkSavedProgress();
                return;

            default:
                break;
        }
    }

    /**
     * Reached from the submenu's second item. With a save present it shows an overwrite prompt,
     * worded by whether the save is past level 50, and waits in state 18 for key 1 (new game) or 2
     * (back); with none it starts the new game at once.
     */
    public void checkSavedProgress() {
        RecordStorage recordStorage = new RecordStorage();
        // Offset 6 and length 10 match the fields saveProgress writes: level (4 bytes), lives (1),
        // speed (1) and score (4).
        if (recordStorage.load(6, 10)) {
            this.savedLevel = recordStorage.readInt();
            if (savedLevel <= 50) {
                drawWrappedMessage(messages[0]);
                return;
            }
            drawWrappedMessage(messages[1]);
            return;
        }
        pendingState = 3;
    }

    /**
     * Redraws the overwrite prompt after a full redraw; keys are handled in keyPressed.
     */
    public void updateSaveDialog() {
        if (pendingState != -1) {
            switchState();
            return;
        }
        if (redrawNow) {
            screen.drawImage(offscreen, 0, 0, 20);
            drawMenuCursor(false);
            if (savedLevel <= 50) {
                drawWrappedMessage(messages[0]);
            } else {
                drawWrappedMessage(messages[1]);
            }
        }
    }

    /**
     * Plays the opening story of scene frame (1 to 3): paints that tier's scenery and the story
     * panels into offscreen, loads the story sprites and the scene's "opening" text, and leaves
     * updateStageIntro to page through it.
     */
    public void startStage(int frame) {
        drawWrappedMessage("\u8bfb\u53d6\u5267\u60c5");
        drawIntroScene(frame - 1);
        levelTier = frame;
        assets.graphics = offscreenGraphics;
        assets.drawImage(2, 0, screenHeight - 125 <= 0 ? 0 : screenHeight - 125, 20);
        assets.drawImage(3, screenWidth - 4, 4, 24);
        assets.graphics = screen;
        assets.releaseImages();
        drawWrappedMessage("\u8bfb\u53d6\u5e8f\u5e55");
        loadStageAssets();
        assets.showScreen("opening" + frame);
        frameCounter = 0;
        needRedraw = true;
    }

    /**
     * Story sprites go into slots 3 to 15 and the portrait and board images into 0 to 2;
     * redrawStage then paints the board over the scenery.
     */
    public void loadStageAssets() {
        assets.loadResource("open2");
        for (int i = 0; i < 13; i++) {
            assets.loadImage(i + 3, i);
        }
        assets.loadResource("open1");
        for (int j = 0; j < 3; j++) {
            assets.loadImage(j, j);
        }
        assets.reset();
        redrawStage();
    }

    /**
     * Paints the board into offscreen, plus image 2 at top right while in the story state, and
     * shows the result.
     */
    public void redrawStage() {
        assets.graphics = offscreenGraphics;
        drawBoardBase();
        if (state == 3) {
            assets.drawImage(2, screenWidth - 3, 3, 24);
        }
        assets.graphics = screen;
        screen.drawImage(offscreen, 0, 0, 20);
    }

    public void drawBoardBase() {
        assets.drawImage(0, boardX - 12, centerY - 6, 36);
    }

    /**
     * Redraws the board and overlays the portrait for scene row and page col. Portrait n is the
     * 43-pixel-wide region starting at (n − 1) × 43, so portrait 3 starts at x = 86.
     */
    public void drawCellIcon(int row, int col) {
        drawBoardBase();
        assets.drawSpriteRegion(1, boardX - 1, centerY - 35, (storyFaces[row - 1][col] - 1) * 43, 0, 43, 26);
    }

    /**
     * Pages through the story text at 60 ticks a page. At each page start, or after a full redraw,
     * it paints the page's portrait and text into offscreen and blits it; between page starts
     * drawStoryAnimation moves the sprites. After the last page it draws that page once more and
     * starts play.
     */
    public void updateStageIntro() {
        int textX = 4 + boardX;
        int textY = centerY;
        int panelWidth = screenWidth - 40;
        int panelHeight = 4 * (fontHeight + 1) + 4;
        // Clamped to pageCount so a counter pushed past the end by the # key cannot index past the
        // last page.
        int page = frameCounter / 60 >= assets.pageCount ? assets.pageCount : frameCounter / 60;
        int tick = frameCounter % 60;
        // After a full redraw the current page restarts from its first tick.
        if (redrawNow || frameCounter == -1) {
            frameCounter = page * 60;
        }
        // Between page starts nothing is repainted here. Once past the end, the last page (page −
        // 1) is drawn and prepareGame runs, which blocks while images load.
        if (!redrawNow && (tick != 0 || frameCounter >= 60 * assets.pageCount)) {
            if (frameCounter >= 60 * assets.pageCount) {
                assets.graphics = offscreenGraphics;
                int face;
                if ((face = storyFaces[levelTier - 1][page - 1]) != 0) {
                    assets.drawSpriteRegion(1, boardX - 1, centerY - 35, (face - 1) * 43, 0, 43, 26);
                } else {
                    drawBoardBase();
                }
                assets.drawPanelFrame(textY, panelWidth, panelHeight);
                textX += 3;
                textY += 4;
                assets.drawList(frameCounter / 60 - 1, 4, textX, textY, 0);
                assets.graphics = screen;
                if (levelTier == 1) {
                    // Scene 1 is the new-game opening, so level, lives and score are reset; scenes
                    // 2 and 3 follow a loaded save and keep them.
                    prepareGame(true, true);
                    return;
                }
                prepareGame(false, true);
                return;
            }
        } else {
            assets.graphics = offscreenGraphics;
            int face;
            if ((face = storyFaces[levelTier - 1][page]) != 0) {
                assets.drawSpriteRegion(1, boardX - 1, centerY - 35, (face - 1) * 43, 0, 43, 26);
            } else {
                drawBoardBase();
            }
            assets.drawPanelFrame(textY, panelWidth, panelHeight);
            textX += 3;
            textY += 4;
            assets.drawList(page, 4, textX, textY, 0);
            assets.graphics = screen;
            screen.drawImage(offscreen, 0, 0, 20);
            needRedraw = true;
        }
        if (drawStoryAnimation(levelTier, assets.pageCount, page, tick) || needRedraw) {
            repaint();
            serviceRepaints();
        }
        frameCounter++;
    }

    /**
     * Animates the story sprites for one tick over the blitted page and returns true when it drew,
     * so the caller repaints. scene is 1 to 3 for openings, or the level 51, 101 or 150 for clear
     * screens. i1 is the ground line and j1 a spot 40 pixels right of centre; most moves advance 3
     * pixels a tick with frames alternating on tick & 1 and end with one still frame.
     */
    public boolean drawStoryAnimation(int scene, int pageCount, int page, int tick) {
        boolean flag = false;
        if (page >= pageCount) {
            return flag;
        }
        int i1 = centerY - 6;
        int j1 = centerX + 40;
        if (scene == 1) {
            switch (page) {
                case 0:
                    if (tick <= 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(8, centerX, i1, 36);
                        assets.drawImage(15, j1, i1, 36);
                        flag = true;
                    }
                    break;

                case 1: {
                    int pos;
                    // With centerX 120 and j1 160, the walker is still short at tick 13 (pos 159).
                    // At tick 14 (pos 162) the second test draws the stop pose, and from tick 15
                    // (pos 165) nothing more is drawn, so the page holds still.
                    if ((pos = centerX + tick * 3) < j1) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(15, j1, i1, 36);
                        assets.drawImage(8 + (tick & 1), pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= j1 && pos <= j1 + 3) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(8, j1, i1, 36);
                        flag = true;
                    }
                    break;
                }

                case 2: {
                    int pos;
                    // Starts 40 pixels left of centre and snaps to centerX once within 3 pixels,
                    // so the last walking frame (tick 13, pos 119) lands exactly on centre.
                    if ((pos = centerX - 40 + tick * 3) <= centerX) {
                        if (pos > centerX - 3) {
                            pos = centerX;
                        }
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(6 + (tick & 1), pos, i1, 36);
                        assets.drawImage(8, j1, i1, 36);
                        if (storyFaces[scene - 1][page] != 0) {
                            drawCellIcon(scene, page);
                        }
                        flag = true;
                    }
                    break;
                }

                case 3: {
                    int pos;
                    // Walks right from j1 and, after 14 pixels (tick 5, pos j1 + 15), draws a
                    // single frame with only the figure at centre.
                    if ((pos = j1 + tick * 3) < j1 + 14) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(7, centerX, i1, 36);
                        assets.drawImage(8 + (tick & 1), pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= j1 + 14 && pos <= j1 + 17) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(7, centerX, i1, 36);
                        flag = true;
                    }
                    break;
                }

                case 4: {
                    int pos;
                    if ((pos = centerX + tick * 3) < j1 + 14) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(6 + (tick & 1), pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= j1 + 14 && pos <= j1 + 17) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        flag = true;
                    }
                    break;
                }

                default:
                    break;
            }
        } else if (scene == 2) {
            switch (page) {
                case 0:
                    if (tick == 0) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(14, centerX, i1, 36);
                        assets.drawImage(15, centerX + 18, i1, 36);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;

                case 1: {
                    int pos;
                    // Walks left from j1; within 3 pixels of centerX + 18 it is drawn as the still
                    // image 3 at that spot instead of walking.
                    if ((pos = j1 - tick * 3) >= centerX + 18) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(14, centerX, i1, 36);
                        if (pos >= centerX + 21) {
                            assets.drawImage(15, centerX + 18, i1, 36);
                            assets.drawImage(4 + (tick & 1), pos, i1, 36);
                        } else {
                            assets.drawImage(3, centerX + 18, i1, 36);
                        }
                        flag = true;
                    }
                    break;
                }

                case 2:
                    if (tick <= 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(10 + (tick & 1), centerX - 16, i1, 36);
                        if (tick < 10) {
                            assets.drawImage(14, centerX, i1, 36);
                        }
                        assets.drawImage(3, centerX + 18, i1, 36);
                        flag = true;
                    }
                    break;

                case 3: {
                    int pos;
                    // Two figures walk right, the second 34 pixels ahead and no longer drawn once
                    // it passes j1 + 14.
                    if ((pos = centerX - 16 + tick * 3) < j1 + 14) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(10 + (tick & 1), pos, i1, 36);
                        if (pos + 34 < j1 + 14) {
                            assets.drawImage(6 + (tick & 1), pos + 34, i1, 36);
                        }
                        flag = true;
                        break;
                    }
                    if (pos >= j1 + 14 && pos <= j1 + 17) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        flag = true;
                    }
                    break;
                }

                default:
                    break;
            }
        } else if (scene == 3) {
            switch (page) {
                case 0: {
                    int pos;
                    if ((pos = centerX + tick * 3) < j1) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(6 + (tick & 1), pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= j1 && pos <= j1 + 3) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;
                }

                case 1:
                    if (tick <= 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        if (tick != 10) {
                            assets.drawImage(6 + (tick & 1), j1, i1, 36);
                            assets.drawImage(8 + (tick & 1), centerX - 14, i1, 36);
                        } else {
                            assets.drawImage(3, j1, i1, 36);
                            assets.drawImage(8, centerX - 14, i1, 36);
                        }
                        flag = true;
                    }
                    break;

                case 2:
                    if (tick == 0) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        assets.drawImage(14, j1 - 18, i1, 36);
                        assets.drawImage(8, centerX - 14, i1, 36);
                        flag = true;
                    }
                    break;

                case 3: {
                    int pos;
                    // Moves 6 pixels a tick; the figure at centerX − 14 is drawn only while
                    // centerX − tick × 3 is still above centerX − 18, that is for ticks 0 to 5.
                    if ((pos = j1 - 18 - tick * 6) > centerX - 18) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        if (centerX - tick * 3 > centerX - 18) {
                            assets.drawImage(8, centerX - 14, i1, 36);
                        }
                        assets.drawImage(14, pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= centerX - 24 && pos <= centerX - 18) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;
                }

                default:
                    break;
            }
        } else if (scene == 51) {
            switch (page) {
                case 0: {
                    int pos;
                    if ((pos = centerX + tick * 3) < j1) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(6 + (tick & 1), pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= j1 && pos <= j1 + 3) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;
                }

                case 1:
                    if (tick <= 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        if (tick != 10) {
                            assets.drawImage(4 + (tick & 2), j1, i1, 36);
                        } else {
                            assets.drawImage(3, j1, i1, 36);
                        }
                        flag = true;
                    }
                    break;

                case 2:
                    if (tick == 0) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;

                case 3: {
                    int pos;
                    if ((pos = j1 - tick * 3) > centerX - 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(4 + (tick & 1), pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= centerX - 13 && pos <= centerX - 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        flag = true;
                    }
                    break;
                }

                default:
                    break;
            }
        } else if (scene == 101) {
            switch (page) {
                case 0: {
                    int pos;
                    if ((pos = j1 - tick * 6 - 18) > centerX - 18) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(5, j1, i1, 36);
                        assets.drawImage(14, pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= centerX - 24 && pos <= centerX - 18) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;
                }

                case 1: {
                    int pos;
                    if ((pos = centerX + tick * 6 - 18) < j1 + 14) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        if (j1 + tick * 3 < j1 + 18) {
                            assets.drawImage(6 + (tick & 1), j1 + tick * 3, i1, 36);
                        }
                        assets.drawImage(14, pos, i1, 36);
                        flag = true;
                        break;
                    }
                    if (pos >= j1 + 14 && pos <= j1 + 20) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        flag = true;
                    }
                    break;
                }

                case 2: {
                    int pos;
                    if ((pos = centerX + tick * 3) < j1) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(12 + (tick & 1), pos, i1, 36);
                        flag = true;
                    }
                    break;
                }

                default:
                    break;
            }
        } else if (scene == 150) {
            switch (page) {
                case 0:
                    if (tick == 0) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(15, centerX - 17, i1, 36);
                        assets.drawImage(15, centerX - 7, i1, 36);
                        assets.drawImage(3, j1, i1, 36);
                        flag = true;
                    }
                    break;

                case 1: {
                    int pos;
                    if ((pos = j1 - tick * 3) > centerX) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(15, centerX - 17, i1, 36);
                        assets.drawImage(15, centerX - 7, i1, 36);
                        assets.drawImage(4 + (tick & 1), pos, i1, 36);
                        flag = true;
                    }
                    break;
                }

                case 2:
                    if (tick == 0) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(15, centerX - 17, i1, 36);
                        assets.drawImage(15, centerX - 7, i1, 36);
                        assets.drawImage(3, centerX, i1, 36);
                        flag = true;
                    }
                    break;

                case 3:
                    if (tick <= 10) {
                        screen.drawImage(offscreen, 0, 0, 20);
                        assets.drawImage(4 + (tick & 2), centerX, i1, 36);
                        flag = true;
                    }
                    break;

                default:
                    break;
            }
        }
        return flag;
    }

    /**
     * Draws the load bar at the screen bottom during prepareGame. step runs 0 to 10 and each step
     * is screenWidth / 10 = 24 pixels, so step 10 spans all 240. Six lines from each edge of the
     * strip shade from blue toward pale blue; drawPanel false draws nothing.
     */
    public void drawLoadingBar(boolean drawPanel, int step) {
        if (drawPanel) {
            int i = screenHeight - 10 - 3;
            // After the app is shown again, restore the background from offscreen before the bar,
            // using up one skipFrames count.
            if (skipFrames > 0 && !hidden) {
                screen.drawImage(offscreen, 0, 0, 20);
                assets.drawAlignedText("", centerX, i, 2);
                skipFrames--;
            }
            if (step != 0) {
                int block = screenWidth / 10;
                int y1 = screenHeight - 13;
                int y2 = screenHeight - 1;
                System.out.println("y:" + y1 + ",y2: " + y2);
                for (int i2 = 0; i2 < 6; i2++) {
                    screen.setColor(i2 * 40, i2 * 40, 255);
                    screen.drawLine(0, y1 + i2, step * block, y1 + i2);
                    screen.drawLine(0, y2 - i2, step * block, y2 - i2);
                }
                screen.setColor(0xffffff);
                screen.drawLine(0, y2 - 6, step * block, y2 - 6);
                screen.setFont(assets.smallFont);
                screen.drawString("\u8f7d\u5165\u4e2d", centerX, screenHeight - 10 - 2, 17);
            } else {
                assets.drawAlignedText("", centerX, i, 2);
            }
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Levels up to 50 give 1, 51 to 100 give 2, higher give 3; 0 or negative also give 1.
     */
    public int difficultyOf(int lvl) {
        if (lvl <= 50) {
            return 1;
        }
        if (lvl <= 100) {
            return 2;
        }
        return 3;
    }

    /**
     * Sets up a run and then shows the status screen. freshStart resets to level 1, 3 lives, no
     * score and speed 5; otherwise the tier follows the current level. showProgress loads every
     * gameplay image set behind a progress bar and tip page: on the normal screen that is 89
     * loads, each followed by a 100 ms sleep, so about 9 seconds of sleeping alone.
     */
    public void prepareGame(boolean freshStart, boolean showProgress) {
        if (freshStart) {
            levelTier = 1;
            level = 1;
            lives = 3;
            score = 0;
            speedX[0] = 5;
            speedY[0] = 5;
        } else {
            levelTier = difficultyOf(level);
        }
        if (showProgress) {
            drawLoadingBar(showProgress, 0);
            assets.releaseImages();
            // One of five tip pages, help1 to help5, picked at random.
            assets.showScreen("help" + randomRange(1, 6));
            int boardLeft = 7 + boardX;
            int panelTop = centerY - 3 * (fontHeight + 1);
            assets.drawPanel(200, screenHeight - (panelTop << 1));
            assets.drawList(0, 7, boardLeft + 2, panelTop + 2, 0);
            repaint();
            serviceRepaints();
            drawLoadingBar(showProgress, 1);
            assets.loadResource("char");
            // Slots used in play: 0–15 player (14 and 15 are death frames), 16–19 floors, wall and
            // the value-20 cell, 20–27 block stages, 28–32 items, 33–37 item banners, 38 time
            // warning, 39–43 appear frames, 44–67 walkers, 68–71 and 72–79 other enemies, 80–81
            // chaser, 82–92 combo. updateGameplay's frame arithmetic relies on this layout.
            for (int k = 0; k < 16; k++) {
                assets.loadImage(0 + k, k);
                sleepFrame(100L);
            }
            drawLoadingBar(showProgress, 2);
            loadBlockSprites(showProgress, 0);
            // Continuing at a later level replaces floor and wall images with that level's
            // ten-level set.
            if (!freshStart) {
                loadBlockSprites(false, (level - 1) / 10);
            }
            setupSounds(1);
            assets.loadResource("ice");
            for (int l = 0; l < 8; l++) {
                assets.loadImage(20 + l, l);
                sleepFrame(100L);
            }
            drawLoadingBar(showProgress, 3);
            assets.loadResource("item");
            for (int i1 = 0; i1 < 11; i1++) {
                assets.loadImage(28 + i1, i1);
                sleepFrame(100L);
            }
            // Large screens also load the decorated background pieces into slots 93 to 105,
            // picking or recolouring some per tier.
            if (largeScreen) {
                assets.loadResource("big");
                for (int j1 = 0; j1 < 13; j1++) {
                    if (j1 == 0) {
                        assets.loadImage(90 + j1 + 3, j1);
                    } else if (j1 == 1) {
                        assets.loadImage(90 + j1 + 3, j1 + levelTier - 1);
                    } else if (j1 == 2) {
                        assets.loadImage(90 + j1 + 3, j1 + 2);
                    } else if (j1 == 3) {
                        if (levelTier != 3) {
                            assets.loadImage(90 + j1 + 3, j1 + 2);
                        } else {
                            assets.loadImage(90 + j1 + 3, j1 + 3);
                        }
                    } else if (j1 == 5 || j1 == 6) {
                        assets.images[93 + j1] = assets.createRecoloredImage(j1 + 3, tierColors[0], tierColors[levelTier - 1]);
                    } else if (j1 >= 4) {
                        assets.loadImage(90 + j1 + 3, j1 + 3);
                    }
                    sleepFrame(100L);
                }
            }
            drawLoadingBar(showProgress, 4);
            assets.loadResource("enemy");
            for (int k1 = 0; k1 < 5; k1++) {
                assets.loadImage(39 + k1, k1);
                sleepFrame(100L);
            }
            drawLoadingBar(showProgress, 5);
            assets.loadResource("enemya");
            for (int l1 = 0; l1 < 12; l1++) {
                assets.loadImage(44 + l1, l1);
                sleepFrame(100L);
            }
            assets.loadResource("enemyb");
            for (int i2 = 0; i2 < 12; i2++) {
                assets.loadImage(56 + i2, i2);
                sleepFrame(100L);
            }
            drawLoadingBar(showProgress, 6);
            assets.loadResource("enemycd");
            for (int j2 = 0; j2 < 4; j2++) {
                assets.loadImage(68 + j2, j2);
                sleepFrame(100L);
            }
            drawLoadingBar(showProgress, 7);
            assets.loadResource("enemye");
            for (int k2 = 0; k2 < 8; k2++) {
                assets.loadImage(72 + k2, k2);
                sleepFrame(100L);
            }
            drawLoadingBar(showProgress, 8);
            assets.loadResource("enemyf");
            for (int l2 = 0; l2 < 2; l2++) {
                assets.loadImage(80 + l2, l2);
                sleepFrame(100L);
            }
            assets.loadResource("combo");
            for (int l2 = 0; l2 < 11; l2++) {
                assets.loadImage(82 + l2, l2);
                sleepFrame(100L);
            }
            assets.reset();
            drawLoadingBar(showProgress, 9);
        }
        buildLevelMap(true);
        if (showProgress) {
            drawLoadingBar(showProgress, 10);
        }
        enterResultState();
    }

    /**
     * initial loads floors 16 and 17, the wall into 18 and the value-20 cell into 19 from entries
     * 0, 1, 10 and 15. Otherwise tier is the ten-level group (level − 1) / 10, reduced to 0–4
     * within the difficulty band, and slots 16 to 18 are reloaded from entries 2t, 2t + 1 and 10 +
     * t. Level 71 gives 7, minus 5 in tier 2, so 2: entries 4, 5 and 12.
     */
    public void loadBlockSprites(boolean initial, int tier) {
        assets.loadResource("block");
        if (initial) {
            for (int i1 = 0; i1 < 4; i1++) {
                if (i1 == 0 || i1 == 1) {
                    assets.loadImage(16 + i1, i1);
                } else if (i1 == 2) {
                    assets.loadImage(16 + i1, i1 + 8);
                } else {
                    assets.loadImage(16 + i1, i1 + 12);
                }
            }
            return;
        }
        assets.releaseImageRange(16, 18);
        if (levelTier == 2) {
            tier -= 5;
        } else if (levelTier == 3) {
            tier -= 10;
        }
        assets.loadImage(16, tier << 1);
        assets.loadImage(17, (tier << 1) + 1);
        assets.loadImage(18, 10 + tier);
    }

    /**
     * Phase 0 preloads the menu music and two effects; phase 1 drops those and preloads nine sound
     * ids. The second argument is passed through to preloadSound unchanged.
     */
    public void setupSounds(int phase) {
        if (phase == 0) {
            assets.preloadSound(9, 0);
            assets.preloadSound(3, 0);
            assets.preloadSound(4, 1);
        } else if (phase == 1) {
            assets.releaseSound();
            assets.preloadSound(0, 0);
            assets.preloadSound(1, 1);
            assets.preloadSound(2, 0);
            assets.preloadSound(5, 0);
            assets.preloadSound(6, 1);
            assets.preloadSound(7, 2);
            assets.preloadSound(8, 3);
            assets.preloadSound(10, 0);
            assets.preloadSound(11, 0);
        }
    }

    /**
     * Loads the level's map, fills levelData and gridData, paints the whole static playfield into
     * offscreen and resets the run. reloadRows false reuses the cached rowData, restoring the map
     * to its starting layout after a lost life. Map bytes: start cell, spawn limit, 15 spawn
     * records of 4 bytes, then 72 cell values row by row.
     */
    public void buildLevelMap(boolean reloadRows) {
        // Levels past 150 are held at 150.
        if (level >= 150) {
            level = 150;
        }
        totalTargets = 0;
        int k = 0;
        levelTier = difficultyOf(level);
        if (levelTier == 1) {
            timeLimit = 600;
            chaseTime = 750;
            // Map files repeat per tier: levels 7, 57 and 107 all read m07.map, with tier-specific
            // timing and enemy rules.
            int i1 = level;
            if (i1 < 10) {
                mapNumber = "0" + i1;
            } else {
                mapNumber = "" + i1;
            }
        } else if (levelTier == 2) {
            timeLimit = 350;
            chaseTime = 500;
            int j1 = level - 50;
            if (j1 < 10) {
                mapNumber = "0" + j1;
            } else {
                mapNumber = "" + j1;
            }
        } else {
            timeLimit = 200;
            chaseTime = 350;
            int k1 = level - 100;
            if (k1 < 10) {
                mapNumber = "0" + k1;
            } else {
                mapNumber = "" + k1;
            }
        }
        assets.graphics = offscreenGraphics;
        assets.fillBackground(0xffffff);
        if (reloadRows || rowData == null) {
            rowData = assets.readResource("m" + mapNumber + ".map");
        }
        // The start cell is a 0–71 index into the 8-wide map and is converted to the padded
        // 10-wide grid.
        currentCell = cellIndex(rowData[k++]);
        spawnLimit = rowData[k++];
        spawnIndex = 0;
        spawnDataLength = 0;
        // Each 4-byte record becomes type, cell, speedX, speedY. A speed byte of 1 means 5 pixels
        // a tick, anything else 2. Tiers 2 and 3 force faster enemies and replace one kind (11 in
        // tier 2, 8 in tier 3) with type 12.
        for (int l = 0; l < levelData.length; k += 4) {
            if (rowData[k] == -1) {
                levelData[l] = -1;
                levelData[l + 1] = -1;
                levelData[l + 2] = -1;
                levelData[l + 3] = -1;
            } else if (levelTier == 1) {
                levelData[l] = rowData[k];
                levelData[l + 1] = cellIndex(rowData[k + 1]);
                levelData[l + 2] = rowData[k + 2] == 1 ? 5 : 2;
                levelData[l + 3] = rowData[k + 3] == 1 ? 5 : 2;
                spawnDataLength += 4;
            } else if (levelTier == 2) {
                levelData[l] = rowData[k];
                if (levelData[l] == 11) {
                    levelData[l] = 12;
                }
                levelData[l + 1] = cellIndex(rowData[k + 1]);
                levelData[l + 2] = 5;
                levelData[l + 3] = rowData[k + 3] == 1 ? 5 : 2;
                spawnDataLength += 4;
            } else {
                levelData[l] = rowData[k];
                if (levelData[l] == 8) {
                    levelData[l] = 12;
                }
                levelData[l + 1] = cellIndex(rowData[k + 1]);
                levelData[l + 2] = 5;
                levelData[l + 3] = 5;
                spawnDataLength += 4;
            }
            l += 4;
        }

        // Every cell starts solid; the cell loop below overwrites only the 9×8 play area, leaving
        // a border of 1s.
        for (int i2 = 0; i2 < 110; i2++) {
            gridData[i2] = 1;
        }

        int mapRight = mapX + 240;
        int mapBottom = mapY + 270;
        // Large screens get a tier-coloured sky, sun, clouds and stepped water edges around the
        // map.
        if (largeScreen) {
            if (level <= 50) {
                offscreenGraphics.setColor(tierColors[0][0]);
            } else if (level <= 100) {
                offscreenGraphics.setColor(tierColors[1][0]);
            } else {
                offscreenGraphics.setColor(tierColors[2][0]);
            }
            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            int y0 = mapBottom - 18;
            int leftX = assets.getImageSize(0, 100);
            int leftY = assets.getImageSize(1, 102);
            int rightX = 0;
            int stepWidth = assets.getImageSize(0, 103);
            int stepHeight = assets.getImageSize(1, 103);
            int rightY = 0;

            if (level <= 50) {
                assets.drawImage(96, mapX + 14, mapY + 14, 40);
            } else if (level > 100) {
                assets.drawImage(96, mapRight - 16, mapY - 14, 20);
                for (int j3 = 0; j3 < hardSkyDecor.length; j3 += 2) {
                    assets.drawImage(97, hardSkyDecor[j3], hardSkyDecor[j3 + 1], 3);
                }
                assets.drawImage(97, 3, 10, 20);
                assets.drawImage(97, centerX, 1, 20);
                assets.drawImage(97, screenWidth - 11, centerY, 20);
            } else {
                assets.drawImage(96, mapX + 14, mapBottom + 14, 40);
            }
            for (int k3 = 0; k3 < skyDecor.length; k3 += 2) {
                assets.drawImage(98 + (k3 / 2 & 1), skyDecor[k3], skyDecor[k3 + 1], 3);
            }

            offscreenGraphics.setColor(0x1F7FFF);
            assets.drawImage(100, mapX, y0, 24);
            assets.drawImage(101, mapRight, y0, 20);
            assets.drawImage(102, mapX, mapBottom, 20);
            offscreenGraphics.fillRect(mapX - leftX, mapBottom + leftY, mapRight - mapX + (leftX << 1), screenHeight - mapBottom + leftY);
            rightX = mapRight + leftX - 1;
            leftX = mapX - leftX + 1;
            leftY = mapBottom - 2;
            rightY = leftY;
            // the water edge steps down diagonally toward both screen sides
            while (leftX > -stepWidth) {
                assets.drawImage(103, leftX, leftY, 24);
                offscreenGraphics.fillRect(leftX - stepWidth, leftY + stepHeight, stepWidth, screenHeight - leftY - stepHeight);
                assets.drawImage(104, rightX, rightY, 20);
                assets.drawImage(105, rightX, rightY + stepWidth, 20);
                offscreenGraphics.fillRect(rightX, rightY + (stepWidth << 1), stepWidth, screenHeight - rightY - (stepWidth << 1));
                leftX -= stepWidth - 1;
                rightX += stepWidth - 1;
                leftY += 20;
                rightY += 21;
            }

            offscreenGraphics.setColor(0xffffff);
            offscreenGraphics.drawRect(mapX - 1, mapY - 1, 241, 271);
            offscreenGraphics.setColor(0);
            offscreenGraphics.drawRect(mapX - 2, mapY - 2, 243, 273);
        } else if (mapX > 0 || mapY > 0) {
            offscreenGraphics.setColor(0xb0ffff);
            offscreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            int j = mapX / 30 + 1;
            int l3 = mapX % 30 - 30;
            int k4 = mapY / 30 + 1;
            int l4 = mapY % 30 - 30;
            int right = mapX + 240;
            int bottom = mapY + 270;
            for (int i5 = 0; i5 < 9 + (k4 << 1); i5++) {
                for (int j5 = 0; j5 < 8 + (j << 1); j5++) {
                    int k5 = l3 + j5 * 30;
                    int l5 = l4 + i5 * 30;
                    if (mapX <= k5 && k5 + 30 <= right && mapY <= l5 && l5 + 30 <= bottom) {
                        continue;
                    }
                    assets.drawImage(16, k5, l5, 20);
                    assets.drawImage(18, k5, l5, 20);
                }
            }
        }
        // The number shown counts within the tier: level 57 shows 7, and multiples of 50 show 50
        // instead of 0.
        int rest = level % 50;
        int levelNum = rest == 0 ? 50 : rest;
        // A margin of 11 to 24 pixels fits one row with the level number; more than 24 also shows
        // life icons. With mapY 25, offset = ((25 − 2) / 2 − 9) / 2 + 4 = 5.
        if (mapY >= 11 && mapY <= 24) {
            int offset = (mapY - 11) / 2 + 2;
            int digitX = mapX < 0 ? 0 : mapX;
            assets.drawImage(94, digitX, mapBottom + offset, 20);
            digitX = digitX + (6 + assets.getImageSize(0, 94));
            assets.drawImage(93, digitX, mapBottom + offset + 2, 20);
            digitX = digitX + (3 + assets.getImageSize(0, 93));
            assets.drawDigits(assets.images[95], levelNum + "", digitX, mapBottom + offset);
        } else if (mapY > 24) {
            int offset = (((mapY > 29 ? 29 : mapY) - 2) / 2 - 9) / 2 + 2 + 2;
            int digitX = mapX < 0 ? 0 : mapX;
            assets.drawImage(94, digitX, mapBottom + offset, 20);
            for (int p = 0; p < lives - 1; p++) {
                assets.drawImage(30, centerX + p * 17, mapBottom + offset, 20);
            }
            int labelX = mapX < 0 ? 0 : mapX;
            // With mapY 25 this is 5 + (25 / 2 − 2) = 15, so the level label sits 15 pixels below
            // the map, under the life icons.
            int labelY = offset + ((mapY > 29 ? offset + 9 + 6 : mapY) / 2 - 2);
            assets.drawImage(93, labelX, mapBottom + labelY + 2, 20);
            int numberX = labelX + (3 + assets.getImageSize(0, 93));
            assets.drawDigits(assets.images[95], levelNum + "", numberX, mapBottom + labelY);
        }
        // rowData is read from byte 62 on, after the header and records. Each cell gets its floor,
        // then its content: 1 wall (image 18), 20 image 19, 2 a block (image 20), 10 a block
        // counted in totalTargets as a cell to clear (image 24).
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 8; col++) {
                int cell = (row + 1) * 10 + col + 1;
                gridData[cell] = rowData[k];
                int x = mapX + col * 30;
                int y = mapY + row * 30;
                assets.drawImage(16 + mapLayout[cell], x, y, 20);
                if (gridData[cell] == 1) {
                    assets.drawImage(18, x, y, 20);
                } else if (gridData[cell] == 20) {
                    assets.drawImage(19, x, y, 20);
                } else if (gridData[cell] == 2) {
                    assets.drawImage(20, x, y, 20);
                } else if (gridData[cell] == 10) {
                    assets.drawImage(24, x, y, 20);
                    totalTargets++;
                }
                k++;
            }
        }

        assets.graphics = screen;
        resetRunState();
    }

    /**
     * Converts a 0–71 map index in rows of 8 to the padded grid index. Example: 9 is map row 1,
     * column 1, giving (1 + 1) × 10 + 1 + 1 = 22.
     */
    public int cellIndex(byte b) {
        return (b / 8 + 1) * 10 + b % 8 + 1;
    }

    /**
     * Puts the player on the start cell and clears the per-attempt counters. Player speed never
     * drops below 5 but keeps a raised value of 10, so a speed item lasts across lives and levels.
     */
    public void resetRunState() {
        spriteType[0] = 1;
        spriteX[0] = currentCell % 10 * 30;
        spriteY[0] = currentCell / 10 * 30;
        speedX[0] = speedX[0] <= 5 ? 5 : speedX[0];
        speedY[0] = speedY[0] <= 5 ? 5 : speedY[0];
        frameIndex[0] = 0;
        moveDir[0] = 0;
        for (int i = 0; i < 15; i++) {
            age[i] = 0;
        }

        frameCounter = 0;
        spriteCount = 1;
        killCount = 0;
        spawnedCount = 0;
        currentFrame = 0;
        flashTimer = 0;
        spawnTimer = 0;
        spawnState = 0;
        blockSliding = false;
        comboCount = 0;
        comboTimer = 0;
        for (int j = 0; j < 12; j++) {
            soundCooldown[j] = 0;
        }
    }

    /**
     * Goes to state 17, the short status screen shown before each attempt.
     */
    public void enterResultState() {
        state = 17;
        pendingState = -1;
        prevState = -1;
        frameCounter = 0;
        needRedraw = true;
    }

    /**
     * Three centred lines: the tier name with the level counted within the tier, then score, then
     * lives.
     */
    public void drawStatusBar() {
        String[] items = new String[3];
        if (level <= 50) {
            items[0] = "\u7b80\u5355 " + level;
        } else if (level <= 100) {
            items[0] = "\u666e\u901a " + (level - 50);
        } else {
            items[0] = "\u56f0\u96be " + (level - 100);
        }
        items[1] = "\u5206\u6570:" + score;
        items[2] = "\u751f\u547d:" + lives;
        assets.drawCenteredLines(items, 200, (fontHeight + 1) * 3);
    }

    /**
     * Shows the status lines for up to 20 ticks, then play starts; a key starts it at once. Levels
     * 1 to 5 also show the soft-key labels. The switch to play happens here directly, with a
     * sound, not through switchToPendingState.
     */
    public void updateStatusPause() {
        if (pendingState != -1) {
            assets.playSound(8);
            state = pendingState;
            pendingState = -1;
            prevState = -1;
            menuIndex = 0;
            frameCounter = 0;
            return;
        }
        if (++frameCounter < 20) {
            if (needRedraw || redrawNow) {
                screen.drawImage(offscreen, 0, 0, 20);
                drawStatusBar();
                if (level < 6) {
                    screen.setColor(0);
                    screen.fillRect(0, screenHeight - 12, screenWidth, 20);
                    assets.drawAlignedText("\u83dc\u5355", 1, screenHeight - 12, 0);
                    assets.drawAlignedText("\u6682\u505c", screenWidth - 1, screenHeight - 12, 1);
                }
                repaint();
                serviceRepaints();
            }
        } else {
            pendingState = 5;
        }
    }

    /**
     * One tick of play: maybe spawn an enemy, move and update every sprite by type, request the
     * chaser when time runs out, sort and draw the sprites over offscreen, draw banners and check
     * for level clear. Lasting map changes are painted straight into offscreen, so each tick only
     * sprites need drawing.
     */
    public void updateGameplay() {
        if (pendingPause) {
            pendingState = 7;
            pendingPause = false;
        }
        if (pendingState != -1) {
            switchToPendingState();
            return;
        }
        // An attempt happens every 8th counted tick (spawnTimer 1, 9, 17, …) after the first 10
        // ticks while under the limit, or at once when the chaser is requested. spawnTimer only
        // counts on ticks where spawning is allowed.
        if (frameCounter > 10 && spawnedCount < spawnLimit && (++spawnTimer & 7) == 1 || spawnState == 1) {
            if (spawnState == 1) {
                spriteType[spriteCount] = 13;
                speedX[spriteCount] = 2;
                speedY[spriteCount] = 2;
                spawnState = 2;
            } else {
                spriteType[spriteCount] = levelData[spawnIndex];
                speedX[spriteCount] = levelData[spawnIndex + 2];
                speedY[spriteCount] = levelData[spawnIndex + 3];
            }
            spriteX[spriteCount] = levelData[spawnIndex + 1] % 10 * 30;
            spriteY[spriteCount] = levelData[spawnIndex + 1] / 10 * 30;
            currentCell = levelData[spawnIndex + 1];
            moveDir[spriteCount] = 0;
            age[spriteCount] = 0;
            frameIndex[spriteCount] = 43;
            // The record pointer advances even when the spawn is then rejected, so the next
            // attempt uses the next record.
            spawnIndex += 4;
            if (spawnIndex >= spawnDataLength) {
                spawnIndex = 0;
            }
            // no spawn on an occupied or enclosed cell, or right next to the player
            if (spawnState != 2 && (gridData[currentCell] != 0
                    || gridData[currentCell + gridOffset[1]] != 0 && gridData[currentCell + gridOffset[2]] != 0
                    && gridData[currentCell + gridOffset[3]] != 0 && gridData[currentCell + gridOffset[4]] != 0
                    || spriteX[spriteCount] - spriteX[0] <= 45 && spriteX[0] - spriteX[spriteCount] <= 45
                    && spriteY[spriteCount] - spriteY[0] <= 45 && spriteY[0] - spriteY[spriteCount] <= 45)) {
                // The chaser request (spawnState 2) skips these checks. The 45-pixel test rejects
                // cells next to the player, diagonals included, but allows a cell two away (60
                // pixels). A rejection resets spawnTimer to 0, so the next counted tick tries
                // again.
                spawnTimer = 0;
            } else {
                spriteCount++;
                spawnedCount++;
            }
        }
        int dir = currentFrame;
        int temp = 0;
        // Counts down the crush-sound throttle once per tick.
        soundCooldown[1]--;
        for (int i = 0; i < spriteCount; i++) {
            age[i]++;
            // Move first, then update by type from the new position; currentCell is the cell
            // holding the sprite's top-left corner.
            switch (moveDir[i]) {
                case 1:
                    spriteX[i] -= speedX[i];
                    break;
                case 2:
                    spriteX[i] += speedX[i];
                    break;
                case 3:
                    spriteY[i] -= speedY[i];
                    break;
                case 4:
                    spriteY[i] += speedY[i];
                    break;
                default:
                    break;
            }
            currentCell = spriteY[i] / 30 * 10 + spriteX[i] / 30;
            switch (spriteType[i]) {
                case 1:
                    // The player changes direction only when exactly on a cell, or when reversing
                    // along the axis it is moving on; otherwise it carries on to the next cell. On
                    // a cell it stops (moveDir 0) and the held direction is examined below.
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        moveDir[i] = 0;
                    } else if ((moveDir[i] == 1 || moveDir[i] == 2) && (dir == 1 || dir == 2)) {
                        moveDir[i] = dir;
                    } else if ((moveDir[i] == 3 || moveDir[i] == 4) && (dir == 3 || dir == 4)) {
                        moveDir[i] = dir;
                    }
                    if (moveDir[i] == 0) {
                        cellValue = gridData[currentCell];
                        nextCell = gridData[currentCell + gridOffset[dir]];
                        // Two cells ahead is read as solid (1) when it would leave the grid.
                        if (currentCell + 2 * gridOffset[dir] >= 0 && currentCell + 2 * gridOffset[dir] <= 110) {
                            farCell = gridData[currentCell + 2 * gridOffset[dir]];
                        } else {
                            farCell = 1;
                        }
                        // Stepping onto an item collects it: 100 gives +500, 101 +100 and 100
                        // ticks of time back, 102 +100 and a life (max 5), 103 +100 and speed 10,
                        // 104 destroys every enemy of types 8 to 12. The cell is then cleared in
                        // the grid and in offscreen.
                        if (cellValue >= 100 && cellValue <= 104) {
                            bonusType = cellValue - 100;
                            flashTimer = 16;
                            if (cellValue == 100) {
                                score += 500;
                            } else if (cellValue == 101) {
                                score += 100;
                                frameCounter = frameCounter - 100 < 0 ? 0 : frameCounter - 100;
                            } else if (cellValue == 102) {
                                score += 100;
                                lives = ++lives >= 5 ? 5 : lives;
                                // The icons are drawn straight into offscreen with the same offset
                                // formula as buildLevelMap, lives − 1 of them, so the new life
                                // appears.
                                if (mapY > 24 && assets.images[30] != null) {
                                    int half = ((mapY > 29 ? 29 : mapY) - 2) / 2;
                                    int bottom = mapY + 270;
                                    int offset = (half - 9) / 2 + 2 + 2;
                                    for (int p = 0; p < lives - 1; p++) {
                                        offscreenGraphics.drawImage(assets.images[30], centerX + p * 17, bottom + offset, 20);
                                    }
                                }
                            } else if (cellValue == 103) {
                                score += 100;
                                speedX[0] = 10;
                                speedY[0] = 10;
                            } else if (cellValue == 104) {
                                for (temp = 1; temp < spriteCount; temp++) {
                                    if (spriteType[temp] == 8 || spriteType[temp] == 9 || spriteType[temp] == 10
                                            || spriteType[temp] == 11 || spriteType[temp] == 12) {
                                        destroySprite(temp);
                                    }
                                }
                            }
                            int tileX = mapLeft + spriteX[i];
                            int tileY = mapTop + spriteY[i];
                            drawCellTile(currentCell, tileX, tileY);
                            gridData[currentCell] = 0;
                            if (cellValue >= 100 && cellValue <= 103) {
                                assets.playSound(3);
                            } else if (cellValue == 104) {
                                assets.playSound(4);
                            }
                        }
                        // Facing a cell that is not empty, not value 20 and not an item: the
                        // player hits it in place, or pushes it when it is a block of value 2 or
                        // 10 with empty or value-20 space behind. Facing empty, value-20 or item
                        // cells, the player starts moving.
                        if (nextCell != 0 && nextCell != 20 && (nextCell < 100 || nextCell > 104)) {
                            if (nextCell != 2 && nextCell != 10 || farCell != 0 && farCell != 20) {
                                // A hit raises a block by one. Values 3 to 5 are the first kind's
                                // stages (image 18 + value); reaching 6 breaks it for 100 points,
                                // sometimes leaving an item. Values 11 to 13 are the second kind's
                                // stages (image 14 + value); reaching 14 clears it for 300 points
                                // and one killCount. Walls (1) are outside 2–14 and never change.
                                if (nextCell >= 2 && nextCell <= 14) {
                                    nextCell = ++gridData[currentCell + gridOffset[dir]];
                                    int tileX = mapLeft + spriteX[i] + dxOffset[dir];
                                    int tileY = mapTop + spriteY[i] + dyOffset[dir];
                                    if (nextCell >= 2 && nextCell < 6) {
                                        if (soundCooldown[0] < age[i]) {
                                            assets.playSound(0);
                                            soundCooldown[0] = age[i] + 4;
                                        }
                                        drawCellTile(currentCell + gridOffset[dir], tileX, tileY);
                                        drawSprite(18 + nextCell, tileX, tileY);
                                    } else if (nextCell == 6) {
                                        // randomRange(100, 125) gives 100 to 124, so 5 of 25
                                        // values (20%) leave an item. The item then comes from a
                                        // 0–9 roll: 0–3 → 100 (40%), 4–5 → 101, 6 → 102, 7–8 →
                                        // 103, 9 → 104.
                                        temp = randomRange(100, 125);
                                        drawCellTile(currentCell + gridOffset[dir], tileX, tileY);
                                        if (temp >= 100 && temp <= 104) {
                                            int roll;
                                            if ((roll = randomRange(0, 10)) < 4) {
                                                temp = 100;
                                            } else if (roll < 6) {
                                                temp = 101;
                                            } else if (roll < 7) {
                                                temp = 102;
                                            } else if (roll < 9) {
                                                temp = 103;
                                            } else {
                                                temp = 104;
                                            }
                                            // Items are drawn from slots 28 to 32 (value − 72).
                                            offscreenGraphics.drawImage(assets.images[-72 + temp], tileX + 8 + 4, tileY + 8 + 4, 3);
                                            gridData[currentCell + gridOffset[dir]] = temp;
                                        } else {
                                            gridData[currentCell + gridOffset[dir]] = 0;
                                        }
                                        score += 100;
                                    } else if (nextCell >= 10 && nextCell < 14) {
                                        if (soundCooldown[0] < age[i]) {
                                            assets.playSound(0);
                                            soundCooldown[0] = age[i] + 4;
                                        }
                                        drawCellTile(currentCell + gridOffset[dir], tileX, tileY);
                                        drawSprite(14 + nextCell, tileX, tileY);
                                    } else if (nextCell == 14) {
                                        drawCellTile(currentCell + gridOffset[dir], tileX, tileY);
                                        gridData[currentCell + gridOffset[dir]] = 0;
                                        score += 300;
                                        killCount++;
                                        // The sound plays for every cleared target except the last
                                        // one.
                                        if (killCount <= totalTargets - 1) {
                                            assets.playSound(8);
                                        }
                                    }
                                }
                            } else {
                                // push the block in front of the player
                                if (nextCell == 2) {
                                    spriteType[spriteCount] = 2;
                                } else {
                                    spriteType[spriteCount] = 3;
                                }
                                // The block leaves the grid (its cell becomes 0) and becomes a
                                // sprite of type 2 or 3 moving 10 pixels a tick in the push
                                // direction; blockSliding marks the slide for combo scoring.
                                blockSliding = true;
                                spriteX[spriteCount] = spriteX[i] + dxOffset[dir];
                                spriteY[spriteCount] = spriteY[i] + dyOffset[dir];
                                speedX[spriteCount] = 10;
                                speedY[spriteCount] = 10;
                                int tileX = mapLeft + spriteX[spriteCount];
                                int tileY = mapTop + spriteY[spriteCount];
                                drawCellTile(currentCell + gridOffset[dir], tileX, tileY);
                                moveDir[spriteCount] = dir;
                                spriteCount++;
                                gridData[currentCell + gridOffset[dir]] = 0;
                                assets.playSound(5);
                            }
                        } else {
                            moveDir[i] = dir;
                        }
                    }
                    // Facing a solid cell the player animates toward the held direction, or the
                    // idle pair when none is held; while moving it animates in its movement
                    // direction. Standing on open floor with nothing held keeps the last frame.
                    if ((nextCell != 0 && nextCell != 20 || moveDir[i] == 0) && (nextCell < 100 || nextCell > 104)) {
                        if (nextCell != 0) {
                            if (dir == 0) {
                                frameIndex[i] = spinFrames[frameCounter & 1];
                            } else {
                                frameIndex[i] = spinFrames[(dir << 2) - 2 + (frameCounter & 3)];
                            }
                        }
                    } else if (moveDir[i] == 0) {
                        frameIndex[i] = spinFrames[frameCounter & 1];
                    } else {
                        frameIndex[i] = spinFrames[(moveDir[i] << 2) - 2 + (frameCounter & 3)];
                    }
                    // Player collisions: standing on a value-20 cell after its first 10 ticks,
                    // overlapping a block sprite (within 30 pixels on both axes), or touching an
                    // enemy of types 8 to 13 past its 5-tick appearance (within 15 pixels) all
                    // start the death animation. The touching enemy becomes inert type 6, parked
                    // at 0,0.
                    for (int j = 0; j < spriteCount; j++) {
                        if (j == 0 && gridData[currentCell] == 20 && age[0] > 10) {
                            freezeSprite(i);
                        } else if (spriteType[j] != 2 && spriteType[j] != 3
                                || spriteX[j] - spriteX[i] >= 30 || spriteX[i] - spriteX[j] >= 30
                                || spriteY[j] - spriteY[i] >= 30 || spriteY[i] - spriteY[j] >= 30) {
                            if (spriteType[j] >= 8 && spriteType[j] <= 13
                                    && spriteX[j] - spriteX[i] < 15 && spriteX[i] - spriteX[j] < 15
                                    && spriteY[j] - spriteY[i] < 15 && spriteY[i] - spriteY[j] < 15
                                    && age[j] >= 5) {
                                spriteType[j] = 6;
                                moveDir[j] = 0;
                                spriteX[j] = 0;
                                spriteY[j] = 0;
                                freezeSprite(i);
                            }
                        } else {
                            freezeSprite(i);
                        }
                    }
                    break;
                case 2:
                    // A pushed block acts only on reaching a cell. On a value-20 cell it fills it:
                    // both vanish and the cell becomes floor. Otherwise it stops when the next
                    // cell is neither empty nor value 20 and settles as value 2, painted into
                    // offscreen. A slide that crushed just one enemy resets the combo.
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        temp = gridData[currentCell + gridOffset[moveDir[i]]];
                        if (gridData[currentCell] == 20) {
                            int tileX = mapLeft + spriteX[i];
                            int tileY = mapTop + spriteY[i];
                            gridData[currentCell] = 0;
                            drawCellTile(currentCell, tileX, tileY);
                            removeSprite(i);
                            // removeSprite shifts later sprites down into index i, so i is
                            // decremented to process the sprite now at i.
                            i--;
                            blockSliding = false;
                            if (comboCount == 1) {
                                comboCount = 0;
                                comboTimer = 0;
                            }
                            assets.playSound(6);
                            break;
                        }
                        if (temp != 0 && temp != 20) {
                            // When the cell it settles on holds value 10, killCount also rises.
                            if (gridData[currentCell] == 10) {
                                killCount++;
                            }
                            int tileX = mapLeft + spriteX[i];
                            int tileY = mapTop + spriteY[i];
                            gridData[currentCell] = 2;
                            drawSprite(20, tileX, tileY);
                            removeSprite(i);
                            i--;
                            blockSliding = false;
                            if (comboCount == 1) {
                                comboCount = 0;
                                comboTimer = 0;
                            }
                        }
                    }
                    break;
                case 3:
                    // Same as type 2, except that on a value-20 cell it leaves value 13 (image
                    // 27), and when it stops it settles as value 10 (image 24).
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        temp = gridData[currentCell + gridOffset[moveDir[i]]];
                        if (gridData[currentCell] == 20) {
                            gridData[currentCell] = 13;
                            int tileX = mapLeft + spriteX[i];
                            int tileY = mapTop + spriteY[i];
                            drawCellTile(currentCell, tileX, tileY);
                            drawSprite(27, tileX, tileY);
                            removeSprite(i);
                            i--;
                            blockSliding = false;
                            if (comboCount == 1) {
                                comboCount = 0;
                                comboTimer = 0;
                            }
                            assets.playSound(6);
                            break;
                        }
                        if (temp != 0 && temp != 20) {
                            if (gridData[currentCell] == 10) {
                                killCount++;
                            }
                            gridData[currentCell] = 10;
                            drawSprite(24, mapLeft + spriteX[i], mapTop + spriteY[i]);
                            removeSprite(i);
                            i--;
                            blockSliding = false;
                            if (comboCount == 1) {
                                comboCount = 0;
                                comboTimer = 0;
                            }
                        }
                    }
                    break;
                case 5:
                    // Vanish effect: frames 43 down to 39 over ages 0 to 4, then the sprite is
                    // removed and its spawn slot freed.
                    if (age[i] < 5) {
                        frameIndex[i] = 43 - age[i];
                        break;
                    }
                    spawnedCount--;
                    removeSprite(i);
                    i--;
                    break;
                case 7:
                    // Death: a sound on the first tick, frames 14 and 15 alternating until age 16,
                    // then one life is lost. With none left the game-over screen is requested;
                    // otherwise the level is rebuilt from the cached map and the status screen
                    // shown, returning at once because the sprite arrays have been reset.
                    if (age[i] == 1) {
                        assets.playSound(2);
                        toggleSound();
                    }
                    if (age[i] < 16) {
                        frameIndex[i] = 14 + (age[i] & 1);
                        break;
                    }
                    lives--;
                    if (lives <= 0) {
                        pendingState = stateGameOver;
                        break;
                    }
                    for (int j = 0; j < spriteCount; j++) {
                        if (spriteType[j] == 3) {
                            killCount++;
                        }
                        age[j] = 0;
                    }
                    buildLevelMap(false);
                    enterResultState();
                    return;
                case 8:
                case 9:
                    // Walkers show frames 39 to 43 while appearing (age up to 5). Moving, the
                    // frame is 44 (type 8) or 56 (type 9) plus the walk cycle plus 3 per
                    // direction; a still walker picks a random direction 1 to 4.
                    if (age[i] <= 5) {
                        frameIndex[i] = 38 + (age[i] <= 0 ? 1 : age[i]);
                        break;
                    }
                    if (moveDir[i] == 0) {
                        moveDir[i] = randomRange(1, 5);
                        frameIndex[i] = (spriteType[i] == 8 ? 44 : 56) + walkFrames[frameCounter & 3];
                    } else {
                        frameIndex[i] = (spriteType[i] == 8 ? 44 : 56) + walkFrames[frameCounter & 3] + (moveDir[i] - 1) * 3;
                    }
                    // On a cell: a walker inside a block is destroyed. Type 9 turns toward the
                    // player when in the same column or row (within 3 pixels). An obstacle ahead
                    // stops type 8, while type 9 takes the first free side in the order left,
                    // right, up, down; walls (1) and grid edges stop both.
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        if (gridData[currentCell] == 2 || gridData[currentCell] == 10) {
                            destroySprite(i);
                            break;
                        }
                        if (spriteType[i] == 9) {
                            if (spriteX[i] - spriteX[0] < 3 && spriteX[0] - spriteX[i] < 3) {
                                if (spriteY[i] > spriteY[0]) {
                                    moveDir[i] = 3;
                                } else {
                                    moveDir[i] = 4;
                                }
                            } else if (spriteY[i] - spriteY[0] < 3 && spriteY[0] - spriteY[i] < 3) {
                                if (spriteX[i] > spriteX[0]) {
                                    moveDir[i] = 1;
                                } else {
                                    moveDir[i] = 2;
                                }
                            }
                            if (moveDir[i] != 0) {
                                frameIndex[i] = (spriteType[i] == 8 ? 44 : 56) + walkFrames[frameCounter & 3] + (moveDir[i] - 1) * 3;
                            }
                        }
                        if ((temp = currentCell + gridOffset[moveDir[i]]) >= 0 && temp < 110 && gridData[temp] != 1) {
                            if (gridData[temp] != 0) {
                                if (spriteType[i] == 8) {
                                    moveDir[i] = 0;
                                } else {
                                    if (gridData[currentCell + gridOffset[1]] == 0) {
                                        moveDir[i] = 1;
                                    } else if (gridData[currentCell + gridOffset[2]] == 0) {
                                        moveDir[i] = 2;
                                    } else if (gridData[currentCell + gridOffset[3]] == 0) {
                                        moveDir[i] = 3;
                                    } else if (gridData[currentCell + gridOffset[4]] == 0) {
                                        moveDir[i] = 4;
                                    } else {
                                        moveDir[i] = 0;
                                    }
                                    if (moveDir[i] != 0) {
                                        frameIndex[i] = 56 + walkFrames[frameCounter & 3] + (moveDir[i] - 1) * 3;
                                    }
                                }
                            }
                        } else {
                            moveDir[i] = 0;
                        }
                    } else if (gridData[currentCell] != 2 && gridData[currentCell] != 10) {
                        if (spriteX[i] < 30 || spriteX[i] > 240 || spriteY[i] < 30 || spriteY[i] > 270) {
                            destroySprite(i);
                        }
                    } else {
                        destroySprite(i);
                    }
                    // Each enemy then checks whether a sliding block crushes it.
                    checkCollision(i, temp);
                    break;
                case 10:
                case 11:
                    // Types 10 and 11 use frames 68/69 and 70/71. On a cell, type 10 chases the
                    // player when aligned and otherwise heads for an adjacent block at an early
                    // stage; type 11 heads for an adjacent block at a later stage.
                    if (age[i] <= 5) {
                        frameIndex[i] = 38 + (age[i] <= 0 ? 1 : age[i]);
                        break;
                    }
                    if (moveDir[i] == 0) {
                        // A still enemy of these types takes direction (frameCounter & 3) + 1,
                        // which is 1 to 4.
                        moveDir[i] = (frameCounter & 3) + 1;
                    }
                    frameIndex[i] = (spriteType[i] == 10 ? 68 : 70) + (frameCounter & 1);
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        if (spriteType[i] == 10) {
                            if (spriteX[i] - spriteX[0] < 3 && spriteX[0] - spriteX[i] < 3) {
                                if (spriteY[i] > spriteY[0]) {
                                    moveDir[i] = 3;
                                } else {
                                    moveDir[i] = 4;
                                }
                            } else if (spriteY[i] - spriteY[0] < 3 && spriteY[0] - spriteY[i] < 3) {
                                if (spriteX[i] > spriteX[0]) {
                                    moveDir[i] = 1;
                                } else {
                                    moveDir[i] = 2;
                                }
                            } else if (gridData[currentCell + gridOffset[1]] >= 2 && gridData[currentCell + gridOffset[1]] < 6) {
                                moveDir[i] = 1;
                            } else if (gridData[currentCell + gridOffset[2]] >= 2 && gridData[currentCell + gridOffset[2]] <= 6) {
                                moveDir[i] = 2;
                            } else if (gridData[currentCell + gridOffset[3]] >= 2 && gridData[currentCell + gridOffset[3]] < 6) {
                                moveDir[i] = 3;
                            } else if (gridData[currentCell + gridOffset[4]] >= 2 && gridData[currentCell + gridOffset[4]] < 6) {
                                moveDir[i] = 4;
                            }
                        } else if (gridData[currentCell + gridOffset[1]] > 2 && gridData[currentCell + gridOffset[1]] <= 6) {
                            moveDir[i] = 1;
                        } else if (gridData[currentCell + gridOffset[2]] > 2 && gridData[currentCell + gridOffset[2]] <= 6) {
                            moveDir[i] = 2;
                        } else if (gridData[currentCell + gridOffset[3]] > 2 && gridData[currentCell + gridOffset[3]] <= 6) {
                            moveDir[i] = 3;
                        } else if (gridData[currentCell + gridOffset[4]] > 2 && gridData[currentCell + gridOffset[4]] <= 6) {
                            moveDir[i] = 4;
                        }
                        temp = currentCell + gridOffset[moveDir[i]];
                        targetValue = gridData[temp];
                        if (temp >= 0 && temp < 110) {
                            // Facing such a block, type 10 raises it by one every 4 ticks (age & 3
                            // == 1) and empties the cell at 6; type 11 lowers it every 8 ticks
                            // (age & 7 == 1), back to a plain block at 2. Any other non-empty cell
                            // ahead stops the enemy, and an enemy whose own cell is no longer
                            // empty is destroyed.
                            if (spriteType[i] == 10 && (age[i] & 3) == 1 && targetValue >= 2 && targetValue < 6) {
                                int tileX = mapLeft + spriteX[i] + dxOffset[moveDir[i]];
                                int tileY = mapTop + spriteY[i] + dyOffset[moveDir[i]];
                                gridData[temp]++;
                                if (gridData[temp] != 6) {
                                    drawCellTile(temp, tileX, tileY);
                                    drawSprite(18 + gridData[temp], tileX, tileY);
                                } else {
                                    gridData[temp] = 0;
                                    drawCellTile(temp, tileX, tileY);
                                }
                                moveDir[i] = 0;
                            } else if (spriteType[i] == 11 && (age[i] & 7) == 1 && targetValue > 2 && targetValue <= 6) {
                                int tileX = mapLeft + spriteX[i] + dxOffset[moveDir[i]];
                                int tileY = mapTop + spriteY[i] + dyOffset[moveDir[i]];
                                gridData[temp]--;
                                if (gridData[temp] > 2) {
                                    drawCellTile(temp, tileX, tileY);
                                    drawSprite(18 + gridData[temp], tileX, tileY);
                                } else {
                                    drawSprite(20, tileX, tileY);
                                }
                                moveDir[i] = 0;
                            } else if (gridData[temp] != 0) {
                                moveDir[i] = 0;
                            } else if (gridData[currentCell] != 0) {
                                destroySprite(i);
                            }
                        } else {
                            moveDir[i] = 0;
                        }
                    } else if (gridData[currentCell] != 0) {
                        destroySprite(i);
                    } else if (spriteX[i] < 30 || spriteX[i] > 240 || spriteY[i] < 30 || spriteY[i] > 270) {
                        destroySprite(i);
                    }
                    checkCollision(i, temp);
                    break;
                case 12:
                    // Type 12 appears like the walkers and, on each cell, always turns toward the
                    // player when aligned. Frames run 72 to 79, two per direction.
                    if (age[i] <= 5) {
                        frameIndex[i] = 38 + (age[i] <= 0 ? 1 : age[i]);
                        break;
                    }
                    if (moveDir[i] == 0) {
                        moveDir[i] = randomRange(1, 5);
                        frameIndex[i] = 72 + ((frameCounter & 2) >> 1);
                    } else {
                        frameIndex[i] = 72 + ((frameCounter & 2) >> 1) + (moveDir[i] - 1 << 1);
                    }
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        if (gridData[currentCell] == 2 || gridData[currentCell] == 10) {
                            destroySprite(i);
                            break;
                        }
                        if (spriteX[i] - spriteX[0] < 3 && spriteX[0] - spriteX[i] < 3) {
                            if (spriteY[i] > spriteY[0]) {
                                moveDir[i] = 3;
                            } else {
                                moveDir[i] = 4;
                            }
                        } else if (spriteY[i] - spriteY[0] < 3 && spriteY[0] - spriteY[i] < 3) {
                            if (spriteX[i] > spriteX[0]) {
                                moveDir[i] = 1;
                            } else {
                                moveDir[i] = 2;
                            }
                        }
                        if (moveDir[i] != 0) {
                            frameIndex[i] = 72 + ((frameCounter & 2) >> 1) + (moveDir[i] - 1 << 1);
                        }
                        temp = currentCell + gridOffset[moveDir[i]];
                        targetValue = gridData[temp];
                        if (temp >= 0 && temp < 110 && targetValue != 1) {
                            if (moveDir[i] != 0 && (targetValue == 2 || targetValue == 10)) {
                                if (currentCell + 2 * gridOffset[moveDir[i]] >= 0
                                        && currentCell + 2 * gridOffset[moveDir[i]] < 110) {
                                    beyondValue = gridData[currentCell + 2 * gridOffset[moveDir[i]]];
                                    // Every 8 ticks (age & 7 == 0) it pushes a value-2 or value-10
                                    // block ahead when the cell beyond is empty or value 20,
                                    // creating a sliding block sprite like the player's push;
                                    // otherwise a block ahead stops it.
                                    if ((age[i] & 7) == 0 && (targetValue == 2 || targetValue == 10)
                                            && (beyondValue == 0 || beyondValue == 20)) {
                                        // this enemy pushes blocks as well
                                        if (targetValue == 2) {
                                            spriteType[spriteCount] = 2;
                                        } else {
                                            spriteType[spriteCount] = 3;
                                        }
                                        spriteX[spriteCount] = spriteX[i] + dxOffset[moveDir[i]];
                                        spriteY[spriteCount] = spriteY[i] + dyOffset[moveDir[i]];
                                        speedX[spriteCount] = 10;
                                        speedY[spriteCount] = 10;
                                        int tileX = mapLeft + spriteX[spriteCount];
                                        int tileY = mapTop + spriteY[spriteCount];
                                        drawCellTile(currentCell + gridOffset[moveDir[i]], tileX, tileY);
                                        moveDir[spriteCount] = moveDir[i];
                                        spriteCount++;
                                        gridData[currentCell + gridOffset[moveDir[i]]] = 0;
                                    } else {
                                        moveDir[i] = 0;
                                        beyondValue = 1;
                                    }
                                } else {
                                    moveDir[i] = 0;
                                    beyondValue = 1;
                                }
                            } else if (gridData[temp] != 0) {
                                moveDir[i] = 0;
                            }
                        } else {
                            moveDir[i] = 0;
                        }
                    } else if (gridData[currentCell] != 2 && gridData[currentCell] != 10) {
                        if (spriteX[i] < 30 || spriteX[i] > 240 || spriteY[i] < 30 || spriteY[i] > 270) {
                            destroySprite(i);
                        }
                    } else {
                        destroySprite(i);
                    }
                    checkCollision(i, temp);
                    break;
                case 13: {
                    // The chaser: on each cell it heads horizontally toward the player until in
                    // the same column, then vertically, without checking the grid, so it passes
                    // over blocks and walls. Its speed rises from 2 to 5 only on a cell, so it
                    // still lands exactly on cells; it is removed if it leaves the play area.
                    if (age[i] <= 5) {
                        frameIndex[i] = 38 + (age[i] <= 0 ? 1 : age[i]);
                        break;
                    }
                    if (spriteX[i] % 30 == 0 && spriteY[i] % 30 == 0) {
                        if (frameCounter > chaseTime && spawnState == 2) {
                            speedX[i] = 5;
                            speedY[i] = 5;
                            spawnState = 3;
                        }
                        if (spriteX[i] == spriteX[0]) {
                            if (spriteY[i] > spriteY[0]) {
                                moveDir[i] = 3;
                            } else {
                                moveDir[i] = 4;
                            }
                        } else if (spriteX[i] > spriteX[0]) {
                            moveDir[i] = 1;
                        } else {
                            moveDir[i] = 2;
                        }
                    } else if (spriteX[i] < 30 || spriteX[i] > 240 || spriteY[i] < 30 || spriteY[i] > 270) {
                        destroySprite(i);
                    }
                    int column = (temp = currentCell + gridOffset[moveDir[i]]) % 10;
                    if (temp < 0 || temp >= 110) {
                        moveDir[i] = 0;
                    }
                    frameIndex[i] = 80 + (frameCounter & 1);
                    break;
                }
                default:
                    break;
            }
        }

        // After timeLimit ticks, ask for the chaser once.
        if (++frameCounter > timeLimit && spawnState == 0) {
            spawnState = 1;
        }
        // insertion sort by y so lower sprites are drawn on top
        for (int i = 0; i < spriteCount; i++) {
            drawOrder[0][i] = i;
            spriteSlot = i;
            rowValue = drawOrder[1][i] = spriteY[i];
            insertPos = i - 1;
            // Only strictly greater y values shift, so sprites with equal y keep their index
            // order.
            while (insertPos >= 0 && drawOrder[1][insertPos] > rowValue) {
                drawOrder[0][insertPos + 1] = drawOrder[0][insertPos];
                drawOrder[1][insertPos + 1] = drawOrder[1][insertPos];
                insertPos--;
            }
            drawOrder[0][insertPos + 1] = spriteSlot;
            drawOrder[1][insertPos + 1] = rowValue;
        }

        // Each tick starts from the offscreen playfield, so sprites need no erasing.
        screen.drawImage(offscreen, 0, 0, 20);
        for (int i = 0; i < spriteCount; i++) {
            drawSpriteByType(drawOrder[0][i]);
        }

        // The banner shows while bit 1 of the decremented timer is 0: two ticks on, two off, over
        // 16 ticks.
        if (flashTimer > 0 && (--flashTimer & 2) == 0) {
            assets.drawImage(33 + bonusType, centerX, centerY, 3);
        }
        // The combo banner (count image and label) rises from centre as comboTimer counts down
        // from 14, for counts 2 to 9; once the timer is out the count resets.
        if (comboCount > 1 && comboTimer > 0) {
            comboTimer--;
            if (comboCount < 10) {
                assets.drawImage(82 + comboCount, centerX - 22, centerY + comboTimer, 24);
                assets.drawImage(92, centerX - 20, centerY + comboTimer, 20);
            }
        } else if (comboTimer == 0) {
            comboCount = 0;
        }

        // A warning flashes on even ticks between 40 and 30 ticks before timeLimit.
        if (frameCounter > timeLimit - 40 && frameCounter < timeLimit - 30 && (frameCounter & 1) == 0) {
            assets.drawImage(38, centerX, centerY, 3);
        }
        // Clearing every target gives twice the remaining ticks in tier 1, 8× in tier 2 and 16× in
        // tier 3: timeLimit 350 cleared at tick 300 in tier 2 adds 50 × 8 = 400. The last level of
        // a tier (50, 100, 150) leads to the ending screen, any other to the next level.
        if (killCount >= totalTargets) {
            if (frameCounter < timeLimit) {
                if (levelTier == 1) {
                    score += timeLimit - frameCounter << 1;
                } else {
                    score += timeLimit - frameCounter << 1 << levelTier;
                }
            }
            if (levelTier == 1) {
                if (level < 50) {
                    pendingState = 6;
                } else {
                    pendingState = stateAllClear;
                }
            } else if (levelTier == 2) {
                if (level < 100) {
                    pendingState = 6;
                } else {
                    pendingState = stateAllClear;
                }
            } else if (levelTier == 3) {
                if (level < 150) {
                    pendingState = 6;
                } else {
                    pendingState = stateAllClear;
                }
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Erases a cell in offscreen by redrawing its checkerboard floor.
     */
    public void drawCellTile(int cell, int x, int y) {
        offscreenGraphics.drawImage(assets.images[16 + mapLayout[cell]], x, y, 20);
    }

    public void drawSprite(int imageIndex, int x, int y) {
        offscreenGraphics.drawImage(assets.images[imageIndex], x, y, 20);
    }

    /**
     * Turns a sprite into the death animation (type 7); updateGameplay calls it only for the
     * player.
     */
    public void freezeSprite(int i) {
        spriteType[i] = 7;
        age[i] = 0;
        speedX[i] = 0;
        speedY[i] = 0;
    }

    /**
     * Destroys enemy i if any block sprite (type 2 or 3) is within 30 pixels on both axes. While a
     * player push is sliding, each crush extends the combo, and from the second crush on it scores
     * comboCount × 100, so a third crush adds 300.
     */
    public void checkCollision(int i, int k) {
        for (int j = 1; j < spriteCount; j++) {
            if ((spriteType[j] == 2 || spriteType[j] == 3)
                    && spriteX[j] - spriteX[i] < 30 && spriteX[i] - spriteX[j] < 30
                    && spriteY[j] - spriteY[i] < 30 && spriteY[i] - spriteY[j] < 30) {
                if (soundCooldown[1] <= 0) {
                    assets.playSound(1);
                    soundCooldown[1] = 2;
                }
                destroySprite(i);
                if (blockSliding) {
                    comboCount++;
                    comboTimer = 14;
                    if (comboCount > 1) {
                        score += comboCount * 100;
                    }
                }
            }
        }
    }

    /**
     * Scores (type − 7) × 50, from 50 for type 8 up to 300 for type 13, then turns the sprite into
     * the vanish effect (type 5), which later frees its spawn slot.
     */
    public void destroySprite(int i) {
        score += (spriteType[i] - 7) * 50;
        spriteType[i] = 5;
        moveDir[i] = 0;
        speedX[i] = 0;
        speedY[i] = 0;
        age[i] = 0;
        frameIndex[i] = 43;
    }

    /**
     * Draws one sprite on screen. j and k are the top-left of its cell minus 1 (mapX/mapY shifted
     * back by the 30-pixel border). Blocks use the plain block images, effects and appearing
     * enemies are centred (anchor 3), and walking sprites stand on the cell bottom (anchor 33,
     * BOTTOM|HCENTER). Type 6 and unlisted types are not drawn.
     */
    public void drawSpriteByType(int i) {
        int j = mapX + spriteX[i] - 31;
        int k = mapY + spriteY[i] - 31;
        switch (spriteType[i]) {
            case 2:
                assets.drawImage(20, j + 1, k + 1, 20);
                break;

            case 3:
                assets.drawImage(24, j + 1, k + 1, 20);
                break;

            case 5:
                assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                break;

            case 7:
                assets.drawImage(frameIndex[i], j + 15, k - 8, 17);
                break;

            case 1:
                assets.drawImage(frameIndex[i], j + 16, k + 31, 33);
                break;

            case 8:
                if (age[i] <= 5) {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                } else {
                    assets.drawImage(frameIndex[i], j + 15, k + 30, 33);
                }
                break;

            case 10:
                if (age[i] <= 5) {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                } else {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                }
                break;

            case 11:
                if (age[i] <= 5) {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                } else {
                    assets.drawImage(frameIndex[i], j + 16, k + 30, 33);
                }
                break;

            case 12:
                if (age[i] <= 5) {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                } else {
                    assets.drawImage(frameIndex[i], j + 16, k + 30, 33);
                }
                break;

            case 13:
                if (age[i] <= 5) {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                } else {
                    assets.drawImage(frameIndex[i], j + 16, k + 16, 3);
                }
                break;

            case 9:
                if (age[i] <= 5) {
                    assets.drawImage(frameIndex[i], j + 15, k + 15, 3);
                } else {
                    assets.drawImage(frameIndex[i], j + 16, k + 30, 33);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Deletes sprite i by shifting later entries down one, keeping their order; an index at or
     * past spriteCount is ignored.
     */
    public void removeSprite(int i) {
        if (i >= spriteCount) {
            return;
        }
        for (int j = i; j < spriteCount - 1; j++) {
            spriteType[j] = spriteType[j + 1];
            moveDir[j] = moveDir[j + 1];
            spriteX[j] = spriteX[j + 1];
            spriteY[j] = spriteY[j + 1];
            speedX[j] = speedX[j + 1];
            speedY[j] = speedY[j + 1];
            frameIndex[j] = frameIndex[j + 1];
            age[j] = age[j + 1];
        }
        spriteCount--;
    }

    /**
     * Repaints the play screen from offscreen and the last sorted order without updating anything;
     * used when returning to play-related screens.
     */
    public void redrawBoard() {
        screen.drawImage(offscreen, 0, 0, 20);
        for (int i = 0; i < spriteCount; i++) {
            drawSpriteByType(drawOrder[0][i]);
        }
    }

    /**
     * Applies pendingState from play-related screens. Going to the main menu saves the high score
     * and rebuilds the title; 6 runs the level-complete work; 7 and 8 draw pause and options over
     * the board.
     */
    public void switchToPendingState() {
        state = pendingState;
        pendingState = -1;
        needRedraw = true;
        subIndex = 0;
        switch (state) {
            case 1:
                drawWrappedMessage("\u8fd4\u56de\u4e3b\u83dc\u5355");
                saveHighScore(score, false);
                enterIntroScene();
                return;

            case 5:
                redrawBoard();
                return;

            case 6:
                finishLevel();
                return;

            case 7:
                drawPauseMenu();
                repaint();
                serviceRepaints();
                return;

            case 8:
                requestRedraw();
                return;

            case stateHint:
                idleTicks = 0;
                drawWrappedMessage("\u6309\u4f4f\u65b9\u5411\u952e\u4ee5\u4fbf\u8fde\u7eed\u79fb\u52a8");
                return;

            case stateGameOver:
            case stateAllClear:
                showEnding(state);
                return;

            case stateHelp:
                showHelp();
                return;

            case stateSound:
                loadSettings(false, false, true);
                break;

            default:
                break;
        }
    }

    /**
     * With large memory, a box with the pause title, tier and level within the tier, score and
     * lives; otherwise only the pause word.
     */
    public void drawPauseMenu() {
        if (largeMemory) {
            String items[] = new String[4];
            items[0] = "\u6682\u505c";
            levelTier = difficultyOf(level);
            int levelNum = level % 50 == 0 ? 50 : level % 50;
            if (levelTier == 1) {
                items[1] = "\u7b80\u5355 " + levelNum;
            } else if (levelTier == 2) {
                items[1] = "\u666e\u901a " + levelNum;
            } else {
                items[1] = "\u56f0\u96be " + levelNum;
            }
            items[2] = "\u5206\u6570: " + score;
            items[3] = "\u751f\u547d: " + lives;
            assets.drawTextBox(items, centerX, centerY - 13);
            return;
        }
        assets.drawAlignedText("\u6682\u505c", centerX, centerY - 13, 2);
    }

    /**
     * Redraws the pause box when asked; keys are handled in keyPressed.
     */
    public void updatePause() {
        if (pendingState != -1) {
            switchToPendingState();
            return;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                redrawBoard();
            }
            drawPauseMenu();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Level-complete work: shows the status, reads the unlock record, and after level 3 or 30
     * stops at that part's promo screen while it is locked, without advancing the level. Otherwise
     * it saves with the level advanced, swaps floor and wall images every ten levels (at 11, 21,
     * …) and builds the next map.
     */
    public void finishLevel() {
        drawStatusBar();
        repaint();
        serviceRepaints();
        assets.playSound(7);
        loadSaveRecord();
        if (level == 3 && unlockedPackOne == 0) {
            state = stateSplashA;
            return;
        }
        if (level == 30 && unlockedPackTwo == 0) {
            state = stateSplashB;
            return;
        }
        saveProgress(true);
        if (level % 10 == 1) {
            loadBlockSprites(false, (level - 1) / 10);
        }
        buildLevelMap(true);
    }

    /**
     * Writes level, lives, player speed and score to the save data; reenter first advances the
     * level, capped at 150. Lives and speed are stored as single bytes.
     */
    public synchronized void saveProgress(boolean reenter) {
        if (reenter) {
            level = ++level >= 150 ? 150 : level;
        }
        RecordStorage rs = new RecordStorage();
        rs.load(6, 10);
        rs.writeInt(level);
        rs.writeByte((byte) lives);
        rs.writeByte((byte) speedX[0]);
        rs.writeInt(score);
        rs.save();
    }

    /**
     * Holds the level-complete screen for 20 ticks, or until a key or full redraw, then goes to
     * the status screen for the next level.
     */
    public void updateTimedScreen() {
        if (pendingState != -1) {
            enterResultState();
            return;
        }
        if (++frameCounter > 20 || redrawNow) {
            pendingState = 17;
        }
    }

    /**
     * Game over (11): ending sound and picture, high score saved, then the same level saved with 3
     * lives, speed 5 and score 0, so continuing restarts that level fresh. All clear (12): level
     * advanced and saved, story sprites loaded, and the clear text of the finished chapter shown:
     * 51 → 1, 101 → 2, otherwise 3.
     */
    public void showEnding(int endState) {
        assets.releaseImages();
        assets.releaseSound();
        if (endState == stateGameOver) {
            assets.playSound(10);
            assets.drawPackedImage("end", 0, centerX, centerY, 3);
            repaint();
            serviceRepaints();
            saveHighScore(score, false);
            lives = 3;
            speedX[0] = 5;
            score = 0;
            saveProgress(false);
        } else {
            if (level <= 150) {
                saveProgress(true);
            }
            assets.playSound(11);
            loadStageAssets();
            int chapterNum;
            if (level == 51) {
                chapterNum = 1;
            } else if (level == 101) {
                chapterNum = 2;
            } else {
                chapterNum = 3;
            }
            assets.showScreen("clear" + chapterNum);
            saveHighScore(score, false);
        }
        frameCounter = 0;
    }

    /**
     * Game over ends after 60 ticks, a full redraw or a key. The all-clear screen pages through
     * the clear text like updateStageIntro, using storyFaces row level / 50 + 2 (3, 4, 5 for
     * levels 51, 101, 150) and level as the animation scene, then returns to the title.
     */
    public void updateStageTransition() {
        if (pendingState != -1) {
            state = pendingState;
            pendingState = -1;
            enterIntroScene();
            return;
        }
        if (state == stateGameOver) {
            if (redrawNow || frameCounter > 60) {
                pendingState = 1;
            }
        } else {
            int page = frameCounter / 60 >= assets.pageCount ? assets.pageCount : frameCounter / 60;
            int tick;
            if ((tick = frameCounter % 60) == 0 || redrawNow) {
                int listTop = (screenHeight - (80 + (fontHeight << 2))) / 2 + 80;
                int textX = 4 + boardX;
                int textY = centerY;
                int panelWidth = screenWidth - 40;
                int panelHeight = 4 * (fontHeight + 1) + 4;
                if (!redrawNow && (frameCounter % 60 != 0 || frameCounter >= 60 * assets.pageCount)) {
                    pendingState = 1;
                } else {
                    assets.graphics = offscreenGraphics;
                    screen.drawImage(offscreen, 0, 0, 20);
                    int face;
                    if ((face = storyFaces[level / 50 + 2][frameCounter / 60]) != 0) {
                        assets.drawSpriteRegion(1, boardX - 1, centerY - 35, (face - 1) * 43, 0, 43, 26);
                    } else {
                        drawBoardBase();
                    }
                    assets.drawPanelFrame(textY, panelWidth, panelHeight);
                    textX += 2;
                    textY += 4;
                    assets.drawList(frameCounter / 60, 4, textX, textY, 0);
                    assets.graphics = screen;
                    screen.drawImage(offscreen, 0, 0, 20);
                    needRedraw = true;
                }
            }
            if (drawStoryAnimation(level, assets.pageCount, page, tick) || needRedraw) {
                repaint();
                serviceRepaints();
            }
        }
        frameCounter++;
    }

    public void requestRedraw() {
        needRedraw = true;
    }

    /**
     * Draws the in-game options panel centred, the highlight 18 pixels per row, and the volume
     * indicator as layout sprite volume + 7.
     */
    public void drawOptionsMenu() {
        int panelW = assets.frameImages[0].getWidth();
        int panelH = assets.frameImages[0].getHeight();
        int panelX = (screenWidth - panelW) / 2;
        int panelY = (screenHeight - panelH) / 2;
        highlightX = panelX + 5 - 1;
        highlightY = panelY + 4 + 6 + menuIndex * 18;
        screen.drawImage(assets.frameImages[0], panelX, panelY, 20);
        screen.drawImage(assets.frameImages[1], highlightX - 1, highlightY, 20);
        int sliderPos = assets.volume + 7;
        assets.drawLayoutSprite(1, sliderPos, panelX + 67 + 5, panelY + 37 + 1 + 2 + 4, 20);
    }

    /**
     * Redraws the options panel when asked, over the board after a full redraw.
     */
    public void updateOptions() {
        if (pendingState != -1) {
            switchToPendingState();
            return;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                redrawBoard();
            }
            drawOptionsMenu();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Resumes play after 20 ticks, or sooner when a key has set idleTicks to 1000.
     */
    public void updateHintScreen() {
        if (pendingState != -1) {
            switchToPendingState();
            return;
        }
        if (idleTicks++ > 20) {
            pendingState = 5;
        }
    }

    /**
     * Entered from the submenu's first item. With no save it shows a message and sets subIndex −1,
     * so the next key returns to the submenu. With a save, levels 51 and 101 first play the next
     * chapter's opening; other levels go straight to loading play.
     */
    public void loadSaveSlot(int i) {
        RecordStorage recordStorage = new RecordStorage();
        subIndex = -1;
        String[] items = {"\u6ca1\u6709\u5386\u53f2\u6570\u636e"};
        if (!recordStorage.load(6 + 10 * i, 10)) {
            drawWrappedMessage(items[0]);
            return;
        }
        applySave(recordStorage);
        subIndex = 1;
        if (level == 51) {
            state = 3;
            startStage(2);
            return;
        }
        if (level == 101) {
            state = 3;
            startStage(3);
            return;
        }
        prepareGame(false, true);
    }

    /**
     * Reads in the order saveProgress writes and clamps bad values: level and lives at least 1,
     * speed at least 5 on both axes.
     */
    public void applySave(RecordStorage recordStorage) {
        int i = recordStorage.readInt();
        level = i < 1 ? 1 : i;

        i = recordStorage.readByte();
        lives = i < 1 ? 1 : i;

        i = recordStorage.readByte();
        speedX[0] = speedY[0] = i < 5 ? 5 : i;

        score = recordStorage.readInt();
    }

    /**
     * Shows a loading message and loads the help text, to be drawn by updatePagedText.
     */
    public void showHelp() {
        drawWrappedMessage("\u8bfb\u53d6\u5e2e\u52a9");
        assets.showScreen("help");
        needRedraw = true;
    }

    /**
     * Shared by help (13) and state 16. Leaving frees the text and returns to the main menu or,
     * when opened from options, redraws the board and re-enters options. Drawing shows the page of
     * 8 items chosen by subIndex.
     */
    public void updatePagedText() {
        if (pendingState != -1) {
            assets.clearResources();
            if (prevState == 1) {
                commitPendingState();
                return;
            }
            if (prevState == 8) {
                redrawBoard();
                pendingState = prevState;
                switchToPendingState();
            }
            return;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                if (prevState == 1) {
                    screen.drawImage(offscreen, 0, 0, 20);
                    drawMenuCursor(false);
                } else if (prevState == 8) {
                    redrawBoard();
                }
            }
            int k = 7 + boardX;
            int l = centerY - 6 * (fontHeight + 1);
            assets.drawPanel(200, screenHeight - (l << 1));
            assets.drawPagedList(state == stateHelp ? 0 : 9, subIndex, 8, k + 4, l, 0);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Bytes 0 and 1 of the save data hold volume and the sound flag. saveCurrent writes them;
     * loadStored reads them plus the saved level; with no data, defaults volume 2 and sound on are
     * saved. showMenu then draws the settings screen in full.
     */
    public void loadSettings(boolean loadStored, boolean saveCurrent, boolean showMenu) {
        RecordStorage recordStorage;
        if ((recordStorage = new RecordStorage()).load(0, 2)) {
            if (saveCurrent) {
                recordStorage.data[0] = (byte) assets.volume;
                recordStorage.data[1] = (byte) soundOn;
                recordStorage.save();
            } else if (loadStored) {
                assets.volume = recordStorage.data[0];
                soundOn = recordStorage.data[1];
                level = recordStorage.readIntAt(6);
            }
        } else {
            assets.volume = 2;
            soundOn = 1;
            recordStorage.data[0] = (byte) assets.volume;
            recordStorage.data[1] = (byte) soundOn;
            recordStorage.save();
        }
        if (showMenu) {
            redrawNow = true;
            drawSettingsMenu();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * A full redraw draws panel, title and labels; a partial one only paints over the value and
     * cursor columns before drawing them again. Volume 0 shows sprite 2, and volume v shows sprite
     * 2 + v further right. The cursor moves 17 pixels per row.
     */
    public void drawSettingsMenu() {
        int boxWidth = 90;
        int rowHeight = 15;
        int panelWidth = 90;
        int panelHeight = (15 + 1) * 5;
        if (redrawNow) {
            assets.drawPanel(panelWidth, panelHeight);
        } else {
            int frameX = (screenWidth - panelWidth) / 2 - 7;
            int frameY = (screenHeight - panelHeight) / 2 - 7;
            int fillX = (screenWidth - boxWidth) / 2 + 11;
            int fillY = (screenHeight - panelHeight) / 2 + 2 + rowHeight + 2 + 5 - 1;
            screen.setColor(0x20B7FF);
            screen.fillRect(fillX + 40, fillY, 40, (rowHeight + 2 << 1) + 2);
            int cursorFillX = (screenWidth - boxWidth) / 2 + 13 - 13 - 1;
            screen.fillRect(cursorFillX, fillY, 8, (rowHeight + 2 << 1) + 2);
        }
        int titleX = centerX;
        int titleY = (screenHeight - panelHeight) / 2 + 2;
        if (redrawNow) {
            assets.drawLayoutSprite(0, 1, titleX, titleY, 17);
        }
        int rowX = (screenWidth - boxWidth) / 2 + 13;
        int rowY = titleY + (rowHeight + 2 + 5 + 5);
        if (redrawNow) {
            assets.drawLayoutSprite(0, 2, rowX - 4, rowY, 20);
        }
        assets.drawLayoutSprite(1, 0, rowX + 40, rowY, 20);
        if (assets.volume == 0) {
            assets.drawLayoutSprite(1, 2, rowX + 40, rowY, 20);
        } else {
            int level = 2 + assets.volume;
            assets.drawLayoutSprite(1, level, rowX + 42 + 16, rowY, 20);
        }
        int bottomY = rowY + (rowHeight + 2) + (rowHeight + 2 + 2 + 4);
        if (redrawNow) {
            assets.drawLayoutSprite(0, 4, rowX - 2, bottomY, 20);
            assets.drawLayoutSprite(0, 3, centerX - 1, bottomY, 17);
            assets.drawLayoutSprite(0, 5, screenWidth - rowX - 5, bottomY, 20);
        }
        rowX -= 13;
        int cursorY = bottomY - (rowHeight + 2 << 1) + (rowHeight + 2) * subIndex + 1 - 4;
        assets.drawLayoutSprite(0, 5, rowX, cursorY, 20);
    }

    /**
     * Leaving saves volume and the sound flag, then returns to the main menu or options as the
     * help screen does.
     */
    public void updateSettings() {
        if (pendingState != -1) {
            loadSettings(false, true, false);
            if (prevState == 1) {
                commitPendingState();
                return;
            }
            if (prevState == 8) {
                redrawBoard();
                pendingState = prevState;
                switchToPendingState();
            }
            return;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                if (prevState == 1) {
                    screen.drawImage(offscreen, 0, 0, 20);
                    drawMenuCursor(false);
                } else if (prevState == 8) {
                    redrawBoard();
                }
            }
            drawSettingsMenu();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Draws the high-score panel and marks the screen as shown (pendingAction 2).
     */
    public void drawHighScore() {
        final int panelHeight = (fontHeight + 1) * 7 + 8;
        final int panelTop = (screenHeight - panelHeight) / 2;
        assets.drawPanel(180, panelHeight);
        assets.drawLayoutSprite(0, 8, screenWidth / 2, (screenHeight - panelHeight) / 2, 17);
        int textY = panelTop + (fontHeight * 3 + 7);
        screen.drawString("\u6700\u9ad8\u5206\uff1a" + highScore, screenWidth / 2, textY, 17);
        textY += fontHeight * 3;
        assets.drawLayoutSprite(0, 3, centerX - 1, textY, 17);
        pendingAction = 2;
    }

    /**
     * Keeps the best score in bytes 2 to 5. skip(−4) steps back over the 4 bytes readInt consumed,
     * so writeInt writes over the same value; a lower score changes nothing. It also reloads level
     * from the save bytes, and openScreen resets the high-score screen state.
     */
    public void saveHighScore(int newScore, boolean openScreen) {
        RecordStorage recordStorage;
        if ((recordStorage = new RecordStorage()).load(2, 4)) {
            highScore = recordStorage.readInt();
            recordStorage.skip(-4);
            if (newScore > highScore) {
                recordStorage.writeInt(newScore);
                recordStorage.save();
                highScore = newScore;
            }
        } else {
            recordStorage.writeInt(newScore);
            recordStorage.save();
            highScore = newScore;
        }
        level = recordStorage.readIntAt(6);
        if (openScreen) {
            pendingAction = 0;
            resumeIndex = 0;
            needRedraw = true;
        }
    }

    /**
     * After a full redraw once the score has been shown, returns to the previous screen instead of
     * drawing again.
     */
    public void updateHighScore() {
        if (pendingAction == 1) {
            needRedraw = true;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                screen.drawImage(offscreen, 0, 0, 20);
                drawMenuCursor(false);
                if (pendingAction == 2) {
                    pendingState = prevState;
                    commitPendingState();
                    return;
                }
            }
            drawHighScore();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Lays a fixed list of text lines over the menu; the right soft key returns to the main menu.
     */
    public void drawMoreGames() {
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                screen.drawImage(offscreen, 0, 0, 20);
                drawMenuCursor(false);
            }
            String items[] = {"\u7cbe\u5f69\u6e38\u620f\u63a8\u8350:", "\u75af\u72c2\u5766\u514b", "Q\u7248\u8857\u9738",
                    "\u7ecf\u5178\u5766\u514b\u5927\u6218", "\u6df1\u5165\u654c\u540e", "\u9f99\u4e4b\u4f20\u8bf4", ""};
            assets.drawCenteredLines(items, 200, (fontHeight + 1) * items.length - 2);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Shows the quit prompt over the main menu or the options panel, depending on where it was
     * opened; key 1 quits and key 2 goes back.
     */
    public void updateQuitConfirm() {
        if (pendingState != -1) {
            switchState();
            return;
        }
        if (needRedraw || redrawNow) {
            if (redrawNow) {
                screen.drawImage(offscreen, 0, 0, 20);
            }
            if (prevState == 1) {
                drawMenuCursor(false);
            } else {
                drawOptionsMenu();
            }
            String[] items = {"\u9000\u51fa\u6e38\u620f\uff1f", "", "1.\u662f  2.\u5426"};
            assets.drawCenteredLines(items, 200, (fontHeight + 1) * items.length - 2);
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Copies backBuffer to the display and marks the redraw requests as served. screen and
     * assets.graphics are pointed back at the back buffer each time because drawing code switches
     * assets.graphics to offscreen for a while. The first call also records the font height and
     * creates the SpriteRenderer, after which every screen starts working.
     */
    public void paint(Graphics g) {
        screen = backGraphics;
        if (assets != null) {
            assets.graphics = backGraphics;
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        needRedraw = false;
        redrawNow = false;
        if (firstPaint) {
            firstPaint = false;
            savedFont = screen.getFont();
            fontHeight = Font.getDefaultFont().getHeight();
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            assets = new SpriteRenderer(largeMemory, g, screenWidth, screenHeight, fontHeight);
        }
    }

    /**
     * The volume keys work in any state. Other keys are ignored while a state change is pending,
     * so a second key cannot override a queued switch; otherwise they go to the current screen,
     * which mostly just sets pendingState.
     */
    public void keyPressed(int k) {
        keyCode = k;
        switch (k) {
            case GameConfig.keyAltRight:
                assets.setVolume(-1);
                return;
            case GameConfig.keyAltLeft:
                assets.setVolume(1);
                return;
            default:
                if (pendingState == -1) {
                    switch (state) {
                        case -2:
                            state = 0;
                            frameCounter = -1;
                            return;
                        case 1:
                        case 2:
                            assets.stopSound();
                            // Keys are dropped until the previous cursor move has been painted.
                            if (!needRedraw) {
                                handleMenuKey(k);
                                return;
                            }
                            break;
                        case 3:
                            // # jumps to the end of the story; any other key skips to the next
                            // page start, e.g. from tick 75 to 120.
                            if (k == KEY_POUND && frameCounter <= 60 * assets.pageCount) {
                                frameCounter = 60 * assets.pageCount;
                                return;
                            }
                            frameCounter = (frameCounter / 60 + 1) * 60;
                            return;
                        case 4:
                            // subIndex −1 marks the no-save message; any key then returns to the
                            // submenu.
                            if (subIndex == -1) {
                                pendingState = 2;
                                commitPendingState();
                                return;
                            }
                            break;
                        case 5:
                            handlePlayKey(k);
                            return;
                        case 6:
                            pendingState = 17;
                            return;
                        case 7:
                            // Only the right soft key leaves the pause screen.
                            if (k == GameConfig.keySoftRight) {
                                pendingState = 5;
                            }
                            return;
                        case 8:
                            handleOptionKey(k);
                            return;
                        case stateHint:
                            // A key after the third tick ends the hint on the next update.
                            if (idleTicks > 3) {
                                idleTicks = 1000;
                            }
                            return;
                        case stateGameOver:
                            pendingState = 1;
                            return;
                        case stateAllClear:
                            frameCounter = (frameCounter / 60 + 1) * 60;
                            return;
                        case stateHelp:
                        case 16:
                            handlePageKey(k);
                            return;
                        case stateSound:
                            handleSettingKey(k);
                            return;
                        case 15:
                            handleHighScoreKey(k);
                            return;
                        case 17:
                            pendingState = 5;
                            return;
                        case 18:
                            if (k == KEY_NUM1) {
                                pendingState = 3;
                                return;
                            }
                            if (k == KEY_NUM2) {
                                pendingState = 2;
                            }
                            return;
                        case 19:
                            pendingState = 1;
                            return;
                        case 20:
                            if (k == KEY_NUM1) {
                                exitGame();
                                return;
                            }
                            if (k == KEY_NUM2) {
                                if (prevState == 1) {
                                    pendingState = 1;
                                    return;
                                }
                                pendingState = 8;
                            }
                            break;
                        case 21:
                            if (k == GameConfig.keySoftRight) {
                                pendingState = 1;
                                commitPendingState();
                            }
                            return;
                        case stateSplashA:
                        case stateSplashB:
                            handlePurchaseKey(k);
                            return;
                        case stateShop:
                            handleBuyKey(k);
                            return;
                        default:
                            break;
                    }
                }
                return;
        }
    }

    /**
     * Saves the high score and settings, stops the loop and reports destruction to the MIDlet,
     * then sleeps 5 seconds on the calling thread.
     */
    public void exitGame() {
        saveHighScore(score, false);
        loadSettings(false, true, false);
        running = false;
        if (thread != null) {
            thread = null;
            System.gc();
        }
        midlet.notifyDestroyed();
        sleepFrame(5000L);
    }

    /**
     * The main menu (state 1) has 7 items and the submenu (2) has 3; arrows wrap around. Fire and
     * the left soft key act as the number key of the highlighted item, which relies on KEY_NUM1 to
     * KEY_NUM7 being consecutive codes. Main menu: 1 submenu, 2 help, 3 settings, 4 high score, 5
     * state 16, 6 state 21, 7 quit; submenu: 1 load save, 2 new game, 3 back.
     */
    public void handleMenuKey(int k) {
        int l = state == 1 ? 7 : 3;
        switch (k) {
            case GameConfig.keyClear:
                if (state == 2) {
                    menuIndex = 0;
                    pendingState = 1;
                }
                break;

            case GameConfig.keySoftLeft:
            case GameConfig.keyFire:
                keyPressed(menuIndex + KEY_NUM1);
                return;

            case GameConfig.keyRight:
            case GameConfig.keyDown:
                menuIndex++;
                if (menuIndex > l - 1) {
                    menuIndex = 0;
                }
                needRedraw = true;
                return;

            case GameConfig.keyLeft:
            case GameConfig.keyUp:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = l - 1;
                }
                needRedraw = true;
                return;

            case KEY_NUM1:
                menuIndex = 0;
                if (state == 1) {
                    pendingState = 2;
                    return;
                }
                pendingState = 4;
                return;

            case KEY_NUM2:
                menuIndex = 1;
                if (state == 1) {
                    pendingState = stateHelp;
                    return;
                }
                pendingState = 18;
                return;

            case KEY_NUM3:
                menuIndex = 2;
                if (state == 1) {
                    pendingState = stateSound;
                    return;
                }
                menuIndex = 0;
                pendingState = 1;
                return;

            case KEY_NUM4:
                if (state == 1) {
                    menuIndex = 3;
                    pendingState = 15;
                }
                return;

            case KEY_NUM5:
                if (state == 1) {
                    menuIndex = 4;
                    pendingState = 16;
                }
                return;

            case KEY_NUM6:
                if (state == 1) {
                    menuIndex = 5;
                    pendingState = 21;
                }
                return;

            case KEY_NUM7:
                if (state == 1) {
                    menuIndex = 6;
                    if (assets != null) {
                        assets.stopSound();
                    }
                    pendingState = 20;
                }
                return;

            default:
                break;
        }
    }

    /**
     * Right and left turn pages. The page count is itemCount / 8 rounded up, so 17 items give 3
     * pages (subIndex 0 to 2).
     */
    public void handlePageKey(int k) {
        switch (k) {
            case GameConfig.keySoftRight:
            case GameConfig.keyFire:
                pendingState = 1;
                break;

            case GameConfig.keyRight:
                if (!needRedraw) {
                    int l = assets.itemCount % 8 == 0 ? assets.itemCount / 8 : assets.itemCount / 8 + 1;
                    if (subIndex < l - 1) {
                        subIndex++;
                        needRedraw = true;
                    }
                    return;
                }
                break;

            case GameConfig.keyLeft:
                if (!needRedraw) {
                    if (subIndex > 0) {
                        subIndex--;
                        needRedraw = true;
                    }
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Row 0 cycles volume 0 to 4, wrapping 4 → 0 on right and 0 → 4 on left, and plays a sample
     * unless the new value is 0; row 1 flips the sound flag. Fire or the right soft key returns to
     * the previous screen.
     */
    public void handleSettingKey(int k) {
        if (!needRedraw) {
            switch (k) {
                case GameConfig.keySoftRight:
                case GameConfig.keyFire:
                    pendingState = prevState;
                    break;

                case GameConfig.keyRight:
                    if (subIndex == 0) {
                        if (++assets.volume > 4) {
                            assets.volume = 0;
                        }
                        System.out.println("" + subIndex + ":" + assets.volume);
                        if (assets.volume > 0) {
                            assets.playSound(4);
                            assets.setVolume(assets.volume);
                        }
                    } else if (soundOn == 1) {
                        soundOn = 0;
                    } else {
                        soundOn = 1;
                        toggleSound();
                    }
                    needRedraw = true;
                    return;

                case GameConfig.keyLeft:
                    if (subIndex == 0) {
                        assets.volume--;
                        System.out.println("" + subIndex + ":" + assets.volume);
                        if (assets.volume == 0) {
                            assets.stopSound();
                        } else {
                            if (assets.volume < 0) {
                                assets.volume = 4;
                            }
                            assets.playSound(4);
                            assets.setVolume(assets.volume);
                        }
                    } else if (soundOn == 1) {
                        soundOn = 0;
                    } else {
                        soundOn = 1;
                        toggleSound();
                    }
                    needRedraw = true;
                    return;

                default:
                    break;
            }
        }
    }

    /**
     * Fire or the right soft key returns to the previous screen.
     */
    public void handleHighScoreKey(int k) {
        if (k == GameConfig.keyFire || k == GameConfig.keySoftRight) {
            pendingState = prevState;
            commitPendingState();
        }
    }

    /**
     * Direction keys (arrows or 2, 4, 6, 8) set the held direction, which keyReleased clears. The
     * right soft key opens the shop directly, and the left soft key opens options unless the
     * player is dying on the last life.
     */
    public void handlePlayKey(int k) {
        switch (k) {
            case GameConfig.keySoftRight:
                state = stateShop;
                break;

            case GameConfig.keySoftLeft:
                if (spriteType[0] == 7 && lives <= 1) {
                    break;
                }
                pendingState = 8;
                return;

            case GameConfig.keyRight:
            case KEY_NUM6:
                currentFrame = 2;
                return;

            case GameConfig.keyLeft:
            case KEY_NUM4:
                currentFrame = 1;
                return;

            case GameConfig.keyDown:
            case KEY_NUM8:
                currentFrame = 4;
                return;

            case GameConfig.keyUp:
            case KEY_NUM2:
                currentFrame = 3;
                return;

            default:
                break;
        }
    }

    /**
     * Options items: 1 resume, 2 help, 3 volume, 4 main menu, 5 quit; fire and the left soft key
     * act as the highlighted item's number key. Left, right or 3 change volume with wrap-around 0
     * to 4 and play a sample.
     */
    public void handleOptionKey(int k) {
        if (!needRedraw) {
            switch (k) {
                case GameConfig.keySoftRight:
                case KEY_NUM1:
                    menuIndex = 0;
                    pendingState = 5;
                    return;

                case GameConfig.keySoftLeft:
                case GameConfig.keyFire:
                    keyPressed(menuIndex + KEY_NUM1);
                    return;

                case GameConfig.keyRight:
                case GameConfig.keyLeft:
                case KEY_NUM3:
                    needRedraw = true;
                    menuIndex = 2;
                    if (k != KEY_NUM3 && k != GameConfig.keyRight) {
                        if (--assets.volume < 0) {
                            assets.volume = 4;
                        }
                    } else if (++assets.volume > 4) {
                        assets.volume = 0;
                    }
                    assets.playSound(3);
                    assets.setVolume(assets.volume);
                    return;

                case GameConfig.keyDown:
                    menuIndex++;
                    if (menuIndex > menuItems.length - 1) {
                        menuIndex = 0;
                    }
                    needRedraw = true;
                    return;

                case GameConfig.keyUp:
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = menuItems.length - 1;
                    }
                    needRedraw = true;
                    return;

                case KEY_NUM2:
                    menuIndex = 1;
                    prevState = 8;
                    pendingState = stateHelp;
                    return;

                case KEY_NUM4:
                    pendingState = 1;
                    return;

                case KEY_NUM5:
                    if (assets != null) {
                        assets.stopSound();
                    }
                    pendingState = 20;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * During play, releasing a direction key stops the player at the next cell. On levels 1 and 2,
     * six releases in a row of the same key (repeatTaps reaching 5) open the hint screen.
     */
    public void keyReleased(int k) {
        if (state == 5) {
            switch (k) {
                case GameConfig.keyRight:
                case GameConfig.keyLeft:
                case GameConfig.keyDown:
                case GameConfig.keyUp:
                case KEY_NUM2:
                case KEY_NUM4:
                case KEY_NUM6:
                case KEY_NUM8:
                    currentFrame = 0;
                    if (lastKey == k) {
                        repeatTaps++;
                        if (level <= 2 && repeatTaps > 4 && pendingState == -1) {
                            pendingState = stateHint;
                            repeatTaps = 0;
                        }
                    } else {
                        repeatTaps = 0;
                    }
                    lastKey = k;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frame loop: tick, then sleep the rest of frameDelay measured from the frame's planned start.
     * A 30 ms tick sleeps 70 ms; when a tick leaves 10 ms or less it sleeps only 10 ms and
     * restarts timing from now rather than catching up.
     */
    public void run() {
        long frameStart = System.currentTimeMillis();
        while (running) {
            tick();
            long now = System.currentTimeMillis();
            long sleepTime = frameDelay - (now - frameStart);
            if (sleepTime > 10L) {
                frameStart = now + sleepTime;
                sleepFrame(sleepTime);
                continue;
            }
            frameStart = now;
            sleepFrame(10L);
        }
    }

    /**
     * Splits s into lines of 6 characters, the last holding the remaining 1 to 6, draws them
     * centred and repaints at once. 14 characters give 6, 6, 2; 12 give 6, 6. An empty string
     * fails, since lineCount becomes −1.
     */
    public void drawWrappedMessage(String s) {
        int len = s.length();
        int lineCount = len % 6 == 0 ? len / 6 - 1 : len / 6;
        String[] lines = new String[lineCount + 1];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = s.substring(0, 6);
            s = s.substring(6);
        }
        lines[lineCount] = s;
        assets.drawCenteredLines(lines, 200, (fontHeight + 1) * lines.length - 2);
        repaint();
        serviceRepaints();
    }

    /**
     * An interruption ends the sleep early and is ignored.
     */
    public void sleepFrame(long l) {
        try {
            Thread.sleep(l);
        } catch (InterruptedException interruptedexception) {
        }
    }

    /**
     * Returns a value from i to j − 1; j must be greater than i, since j == i divides by zero.
     */
    private int randomRange(int i, int j) {
        return Math.abs(random.nextInt()) % (j - i) + i;
    }

    public void toggleSound() {
        int current = soundOn;
    }

    /**
     * Draws the unlock offer for part 0 (after level 3) or part 1 (after level 30) and applies
     * confirmations. Each payConfirmed "yes" adds one to paidAmount and saves it; at required (2)
     * the count resets, the part's flag is set and saved, a notice is shown, and finishLevel runs
     * again from state 6, now passing the check. The shown figures are paidAmount and the
     * remainder, each times req.
     */
    public void drawPromo(Graphics s, int required, int part) {
        final int req = 2;
        int SW2 = screenWidth;
        int SH2 = screenHeight;
        s.setColor(0);
        s.fillRect(0, 0, SW2, SH2);

        int left = required - paidAmount;
        if (left < 0) {
            left = 0;
        }
        int h = Font.getDefaultFont().getHeight();
        drawOutlinedText(s, "\u98ce\u9761\u5168\u7403\u7ecf\u5178\u6e38\u620f", SW2 / 2, 5, 17, 0x1360B6, 0xFFFFFF);
        if (part == 0) {
            drawOutlinedText(s, "\u8ba9\u60a8\u767e\u73a9\u4e0d\u538c,\u53d1\u9001", SW2 / 2, 5 + h, 17, 0x1360B6, 0xFFFFFF);
            drawOutlinedText(s, "2\u6761\u77ed\u4fe1,\u4ec5\u97004\u5143", SW2 / 2, 5 + (h << 1), 17, 0x1360B6, 0xFFFFFF);
            drawOutlinedText(s, "\u5373\u53ef\u6c38\u4e45\u7545\u73a930\u5173.", SW2 / 2, 5 + h * 3, 17, 0x1360B6, 0xFFFFFF);
            drawOutlinedText(s, "\u5feb\u6765\u6fc0\u6d3b\u5427!", SW2 / 2, 5 + (h << 2), 17, 0x1360B6, 0xFFFFFF);
        } else {
            drawOutlinedText(s, "\u4e30\u5bcc\u5173\u5361,\u4e00\u5171150\u5173", SW2 / 2, 5 + h, 17, 0x1360B6, 0xFFFFFF);
            drawOutlinedText(s, "\u53d12\u6761\u77ed\u4fe1,\u4ec5\u97004\u5143", SW2 / 2, 5 + (h << 1), 17, 0x1360B6, 0xFFFFFF);
            drawOutlinedText(s, "\u5373\u53ef\u6c38\u4e45\u7545\u73a9\u5269\u4f59", SW2 / 2, 5 + h * 3, 17, 0x1360B6, 0xFFFFFF);
            drawOutlinedText(s, "120\u5173.\u5feb\u6765\u6fc0\u6d3b\u5427!", SW2 / 2, 5 + (h << 2), 17, 0x1360B6, 0xFFFFFF);
        }
        drawOutlinedText(s, "\u5df2\u6709" + (paidAmount * req) + "\u5143,\u8fd8\u5dee" + (left * req) + "\u5143",
                SW2 / 2, 10 + h * 6, 17, 0x0A2E57, 0xFFF696);

        drawOutlinedText(s, "\u53d1\u9001", 2, SH2 - h - 2, 0, 0xF95151, 0xFFFFFF);
        drawOutlinedText(s, "\u9000\u51fa", SW2 - 2, SH2 - h - 2, 24, 0xF95151, 0xFFFFFF);
        if ("yes".equals(payConfirmed)) {
            paidAmount++;
            saveRecord();
            if (paidAmount >= required) {
                paidAmount = 0;
                if (part == 0) {
                    unlockedPackOne = 1;
                } else {
                    unlockedPackTwo = 1;
                }
                saveRecord();
                showFullVersion();
                state = 6;
                finishLevel();
            }
            payConfirmed = "no";
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Opened from play by the right soft key. Each frame redraws the item list; once payConfirmed
     * reads "yes" the chosen item is applied (1 speed 10, 2 every sprite after the player
     * destroyed, otherwise 100 ticks of time back) and play resumes.
     */
    public void drawItemShop(Graphics s) {
        int SW2 = screenWidth;
        int SH2 = screenHeight;
        s.setColor(0);
        s.fillRect(0, 0, SW2, SH2);
        int h = Font.getDefaultFont().getHeight();
        drawOutlinedText(s, "\u9053\u5177\u5546\u5e97!", SW2 / 2, 5, 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "\u8d85\u7ea7\u9053\u5177,\u6bcf\u6b21\u4ec5", SW2 / 2, 5 + h, 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "\u97001\u6761\u77ed\u4fe1,\u8d44\u8d392\u5143", SW2 / 2, 5 + (h << 1), 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "\u63091\u952e\u4e70\u901f\u5ea6\u4e4b\u9774", SW2 / 2, 5 + h * 3, 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "(2\u500d\u79fb\u52a8\u901f\u5ea6)", SW2 / 2, 5 + (h << 2), 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "\u63092\u952e\u4e70\u5168\u5c4f\u8f70\u70b8", SW2 / 2, 5 + h * 5, 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "(\u70b8\u6b7b\u6240\u6709\u654c\u4eba)", SW2 / 2, 5 + h * 6, 17, 0x1360B6, 0xFFFFFF);
        drawOutlinedText(s, "\u9000\u51fa", SW2 - 2, SH2 - h - 2, 24, 0xF95151, 0xFFFFFF);
        if ("yes".equals(payConfirmed)) {
            if (choice == 1) {
                speedX[0] = 10;
                speedY[0] = 10;
            } else if (choice == 2) {
                for (int i = 1; i < spriteCount; i++) {
                    destroySprite(i);
                }
            } else {
                frameCounter = frameCounter - 100 < 0 ? 0 : frameCounter - 100;
            }
            state = 5;
            payConfirmed = "no";
        }
        repaint();
        serviceRepaints();
    }

    /**
     * 49 and 50 are the codes of the 1 and 2 keys; each records the choice and sends the request
     * with code 11. Code −7 returns to play.
     */
    public void handleBuyKey(int k) {
        if (k == 49) {
            choice = 1;
            sendPurchase(11);
            return;
        }
        if (k == 50) {
            choice = 2;
            sendPurchase(11);
            return;
        }
        if (k != 51 && k == -7) {
            state = 5;
        }
    }

    /**
     * Codes −6 and −5 send the unlock request with code 10; −7 leaves for the title, saving the
     * high score first.
     */
    public void handlePurchaseKey(int k) {
        if (k != -6 && k != -5) {
            if (k == -7) {
                drawWrappedMessage("\u8fd4\u56de\u4e3b\u83dc\u5355");
                saveHighScore(score, false);
                enterIntroScene();
            }
            return;
        }
        sendPurchase(10);
    }

    /**
     * Draws the text eight times offset by one pixel around (x, y), plus once at (−2, +2), in the
     * outline colour, then once in the fill colour on top, giving an outline with a lower-left
     * shadow.
     */
    public void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outline, int color) {
        g.setColor(outline);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 2, y + 2, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Reads the counter and flags from record 1 of the RMS store, creating the store and a 52-byte
     * zero record on first use so that saveRecord's setRecord(1, …) has a record to replace. On a
     * store error the fields keep their current values.
     */
    private void loadSaveRecord() {
        try {
            // created if missing
            recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] buf = new byte[52];
            if (recordStore.getNumRecords() < 1) {
                for (int i = buf.length - 1; i >= 0; --i) {
                    buf[i] = 0;
                }
                recordStore.addRecord(buf, 0, buf.length);
            } else {
                byte[] record = recordStore.getRecord(1);
                paidAmount = readInt(record, 0);
                unlockedPackOne = readInt(record, 4);
                unlockedPackTwo = readInt(record, 8);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
     */
    private int readInt(byte[] arr, int start) {
        return (arr[start + 0] & 0xFF) << 24 | (arr[start + 1] & 0xFF) << 16 |
                (arr[start + 2] & 0xFF) << 8 | (arr[start + 3] & 0xFF);
    }

    /**
     * Inverse of readInt: the most significant byte goes first.
     */
    private void writeInt(byte[] arr, int start, int v) {
        arr[start + 0] = (byte) ((v >> 24) & 0xFF);
        arr[start + 1] = (byte) ((v >> 16) & 0xFF);
        arr[start + 2] = (byte) ((v >> 8) & 0xFF);
        arr[start + 3] = (byte) ((v >> 0) & 0xFF);
    }

    /**
     * Rewrites the whole 52-byte record with the three ints at offsets 0, 4 and 8; the other bytes
     * are written as zero.
     */
    private void saveRecord() {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] buf = new byte[52];
            writeInt(buf, 0, paidAmount);
            writeInt(buf, 4, unlockedPackOne);
            writeInt(buf, 8, unlockedPackTwo);
            recordStore.setRecord(1, buf, 0, buf.length);
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("Error caught save stage: " + e.toString());
        }
    }

    /**
     * Builds one text message and sends it on a separate SmsSender thread. The destination is the
     * first int of resource /u.u written in decimal; the body is a fixed prefix, a code assembled
     * from three ints of /w.w, a separator and k (10 for unlocks, 11 for shop items). A sending
     * notice is shown at once, and tick() shows the failure alert when SmsSender.status reads
     * "no".
     */
    public void sendPurchase(int k) {
        String phoneNumber = null;
        String message = null;
        int itemsCode;

        InputStream inputStream1 = getClass().getResourceAsStream("/u.u");
        DataInputStream dataInputStream1 = new DataInputStream(inputStream1);
        try {
            message = "ZFM";
            itemsCode = dataInputStream1.readInt();
            phoneNumber = String.valueOf(itemsCode);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                dataInputStream1.close();
                dataInputStream1 = null;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        String codenumber = null;
        InputStream inputStream2 = getClass().getResourceAsStream("/w.w");
        DataInputStream dataInputStream2 = new DataInputStream(inputStream2);
        // The code part is built only when /w.w is present.
        if (inputStream2 != null) {
            try {
                String daili = String.valueOf(dataInputStream2.readInt());
                codenumber = "G" + daili + "W" + dataInputStream2.readInt() + "PS" + dataInputStream2.readInt();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    dataInputStream2.close();
                    dataInputStream2 = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        message = message + codenumber + "PM" + k;
        new SmsSender(phoneNumber, message).start();
        showSending();
    }
}
