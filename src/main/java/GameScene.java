import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameScene
{
    public static GameScene instance = null;
    private boolean transitioning = false;
    public int frameCounter;
    public int scrollOffset;
    public int frameTime;
    public boolean needsRedraw;
    public static CacheEntry diaSprite;
    public static int maxSpriteHeight;
    private static byte bannerX;
    private static byte bannerY;
    private static CacheEntry bannerSprite;
    private static CacheEntry overlaySprite;
    public static int difficultyLevel3 = 4;
    /**
     * flags, blockTypes, blockColors and imageNames all have 17 entries.
     */
    public static short[] flags = new short[] {
            2051,
            2054,
            -1,
            -1,
            2052,
            -1,
            -1,
            2053,
            -1,
            -1,
            2052,
            2054,
            -1,
            2057,
            2058,
            2053,
            2051 };
    public static final short[] blockTypes = (new short[] {
            13,
            -1,
            -1,
            -1,
            13,
            -1,
            -1,
            13,
            -1,
            -1,
            14,
            -1,
            -1,
            14,
            13,
            14,
            14 });
    public static short blockColors[] = {
            133,
            139,
            137,
            136,
            152,
            135,
            136,
            140,
            141,
            141,
            152,
            139,
            136,
            135,
            136,
            140,
            133 };
    private byte cursorState = -1;
    public static final String imageNames[] = {
            null, "1.png", null, "2.png", "4.png", null, null, null, "8.png", null, null,
            null, "12.png", "13.png", null, null, "16.png" };
    public boolean cursorMoved = false;
    public static byte columns = 5;
    public Animation2 bitmapLayerA;
    public Animation2 bitmapLayerB;
    public byte bonusPoints = 0;
    private byte lastKeyState = 0;
    public byte direction = 0;
    public byte difficultyLevel2 = 0;
    public byte direction2 = 1;
    public boolean compact = false;
    public boolean animating2;
    public boolean confirmed2 = false;
    public boolean flagged = false;
    private CacheEntry iconSprite;
    private CacheEntry buffer;
    private CacheEntry buttonSprite;
    public CacheEntry arrowImage;
    private int lockCounter = 0;
    private boolean loaded = false;
    public boolean locked = false;
    private int barHeight;
    public int barValue = 0;
    private int knobY = -1;
    public int barX = 0;
    private int barY = 0;
    public int arrowX;
    private int arrowY;
    public int arrowWidth;
    public int cellWidth = -1;
    /**
     * Colours are 0xRRGGBB values, running from yellow to red.
     */
    public static final int[] colorPalette = (new int[] {
            0xfdcb01, 0xfdad00, 0xfe7702, 0xff4f03, 0xfd3301, 0xff0101
    });
    private int backgroundColor2 = 0xedc738;
    private int textX;
    private int textY;
    private boolean hasPending = false;
    public static CacheEntry dialSprite;
    private CacheEntry backgroundSprite = null;
    private int rowSpeeds[] = null;
    private byte cellStates[] = null;
    private Animation2 actors[] = null;
    private int dropTimer = 3000;
    private int animationScript[][][] = (int[][][]) null;
    private int animTick = 0;
    private byte comboLevel = 0;
    public boolean exitRequested = false;
    public static int keyCodes[] = {
            0x431, 0x433, 0x435, 0x801
    };
    public static String sceneNames[] = {
            "GAMEOVER", "LEVEL_BEGIN", "LEVEL_END", "TITLE"
    };
    private byte state;
    private static final byte stateCodes[] = {
            11, 52, 53
    };
    private byte subState = 0;
    private boolean keepMenu = false;
    private Menu dialogA;
    private Menu dialog;
    private Menu activeDialog2;
    private Menu dialogD;
    public Menu activeWidget;
    public static byte gameMode = 0;
    public static byte bonusLevel;
    public static byte gameType;
    public static short flags2 = 0;
    public static String bannerText;
    public static byte bannerAlign;
    public static boolean active2 = false;
    private byte lastPhase;
    public static int pendingIds[] = {
            -1, -1
    };
    public static int pendingValues[] = {
            -1, -1
    };
    public static byte health;
    public static byte ammo;
    private PuzzleBoard boardView = null;
    private PuzzleBoard bonusStats = null;
    public static boolean loadDone = false;
    public static short highScore;
    public static short bestScore1;
    private int bonusTimer;
    private int bonusCount;
    private StringBuffer logBuffer;
    public static short bestScore2;
    public byte gameSpeed = 0;
    private boolean finished;
    private boolean confirmed;
    private boolean forceQuit = false;
    private boolean wasMuted = false;
    private int elapsedTicks;
    private int lastTick = -1;
    private CacheEntry backgroundImage2;
    public static CacheEntry backgroundImage;
    public static CacheEntry creditsSprite;
    private CacheEntry buttonImage;
    private CacheEntry cachedImage;
    public boolean canDrop = true;
    public boolean keepImages = false;
    private int elapsedTime;
    private int fadeAlpha;
    public static byte stage = 0;
    public static boolean busy = false;
    public static boolean allowInput = true;
    public static boolean optionsOpen = false;
    public static boolean resumeFlag = false;
    public static boolean gcPending = false;
    public static byte musicTrack = -1;
    public static byte nextStateCode = -1;
    public static boolean musicPlaying = false;
    public static boolean loadingOverlay = false;
    public static boolean exiting;
    public static boolean exitAfterDialog;
    public boolean flashing = false;
    public int progress = 0;
    private static DialogScript activeDialog;
    public static int backgroundColor = 0;
    private int colA = -1;
    private int colB = -1;
    private int colC = -1;
    private int colD = -1;
    private int colE = -1;
    private int buttonX = -1;
    private int buttonY = -1;
    private int colF = -1;
    private int colG = -1;
    private int colH = -1;
    private CacheEntry buttonImage2;
    private CacheEntry buttonImageAlt;
    private boolean buttonPressed;
    private CacheEntry colorSampleImage2;
    private CacheEntry colorSampleImage3;
    private boolean animating = true;
    private byte entryIndex = 0;
    private short entryTable[][] = (short[][]) null;
    private String firstLabel;
    private String hintTextB;
    public boolean soundOn = true;
    private String checkLabel;
    private byte labelIndex;
    private boolean hasSaved = false;
    private boolean hasExtraOption = false;
    private boolean allowContinue = true;
    private boolean optionD = false;
    private static int counter = 0;
    private boolean active = true;
    private DataBuffer menuItems;
    public static byte optionBits = 0;
    private byte difficultyLevel = 1;
    public byte boardCells[][] = (byte[][]) null;
    private CacheEntry helperSprite;
    private String levelName;

    public GameScene() {
        // instance is set before enterState so code reached from there can use it.
        instance = this;
        frameCounter = 0;
        needsRedraw = true;
        enterState((byte) 0);        
    }
    // Loads resources step by step; each call advances one stage.
    private void runStage() {
        // Set again on every call, before any stage loads images.
        Animation.setCacheEnabled(true);
        switch (stage) {
            case 0:
                // Stages 0 to 4 each add 20, so one pass through them takes progress from 0 (set
                // in startGame) to 100.
                instance.progress += 20;
                // These sprites are static, so they are acquired once and shared by every later
                // loading run.
                if (overlaySprite == null) {
                    overlaySprite = ImageCache.acquireById((short) 1063, 1);
                    bannerSprite = ImageCache.acquireById((short) 1064, 1);
                    // The overlay image holds two rows and the banner three, so one row of each is
                    // compared: heights 40 and 45 give rows of 20 and 15, and maxSpriteHeight
                    // becomes 19.
                    int numberImageHight = ((Image) overlaySprite.image).getHeight() / 2;
                    int spinner = ((Image) bannerSprite.image).getHeight() / 3;
                    maxSpriteHeight = (numberImageHight > spinner ? numberImageHight : spinner) - 1;
                }
                diaSprite = ImageCache.loadResource("s.dia", 125);
                confirmed = true;
                SoundPlayer.pause();
                // keyCodes is the list handed to SoundPlayer.load here.
                SoundPlayer.load(keyCodes);
                dialSprite = ImageCache.acquireById((short) 1065, 125);
                // While activeDialog already holds groups, stage stays 0 and the next call repeats
                // this case, adding another 20 to progress.
                if (activeDialog != null && activeDialog.groups != null) {
                    break;
                }
                DialogScript.initBitBuffer();
                stage++;
                break;

            case 1:
                instance.progress += 20;
                Menu.loadIcons();
                stage++;
                break;

            case 2:
                instance.progress += 20;
                stage++;
                break;

            case 3:
                instance.progress += 20;
                stage++;
                break;

            case 4:
                instance.progress += 20;
                stage++;
                break;

            case 5:
                stage++;
                break;

            case 6:
                stage++;
                break;

            case 7:
                stage++;
                break;

            case 8:
                stage++;
                break;

            // Reached after stage 8: loading ends, stage goes to -1 and input is turned off before
            // stopGame releases the loader.
            default:
                stage = -1;
                allowInput = false;
                stopGame();
                break;
        }
    }
    private static void repaintScreen() {
        // Needs GameCanvas.instance to exist; the repaint request goes to that canvas.
        GameCanvas.instance.repaint();
    }
    private void startGame() {
        exiting = true;
        exitAfterDialog = false;
        stage = 0;
        instance.flashing = true;
        instance.progress = 0;
        // The loading menu is built only when dialogA is null; stopGame clears it so the next
        // start creates a fresh one.
        if (dialogA == null) {
            canDrop = true;
            // The menu starts at half the screen height and spans the full screen width.
            dialogA = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, 1, true, 1);
            if (loadingOverlay) {
                dialogA.setTextAndLayout(levelText(1351));
            } else {
                dialogA.setTextAndLayout(levelText(628));
            }
        }
        GameScene.repaintScreen();
    }
    private void stopGame() {
        // With keepImages set, the credits and background sprites stay cached after loading stops.
        if (!keepImages) {
            if (creditsSprite != null) {
                ImageCache.release(creditsSprite.key);
                creditsSprite = null;
            }
            if (backgroundImage != null) {
                ImageCache.release(backgroundImage.key);
                backgroundImage = null;
            }
        }
        // stage -1 marks that no loading is running.
        stage = -1;
        instance.flashing = false;
        exitAfterDialog = true;
        dialogA = null;
    }
    private void updateSoundLabel() {
        firstLabel = levelText(SoundPlayer.active ? 639 : 647);
    }
    private void updateVibrateLabel() {
        // The vibrate label follows soundOn, the same flag that gates vibrate2.
        hintTextB = levelText(soundOn ? 1323 : 1331);
    }
    public final void vibrate2(int length) {
        // Vibration happens only while soundOn is true; otherwise the call does nothing.
        if (soundOn) {
            Display.getDisplay(AppUtil.midlet).vibrate(length);
        }
    }


    private void updateCheckLabel() {
        // Only bit 0 of optionBits decides this label.
        checkLabel = levelText((optionBits & 0x1) != 0 ? 655 : 663);
    }

    public final boolean isDone() {
        // 11 is the first of stateCodes.
        return this.state == 11;
    }
}
