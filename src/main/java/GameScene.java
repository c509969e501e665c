import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScene
{
    public static GameScene instance = null;
    private boolean transitioning = false;
    public int frameCounter;
    public int frameScale;
    public int targetRate;
    public boolean needsRedraw;
    public static CacheEntry textData;
    public static int hintBarHeight;
    private static byte rightHint;
    private static byte centerHint;
    private static CacheEntry rightHintImage;
    private static CacheEntry centerHintImage;
    public static int minTextLines = 4;
    /**
     * slotSpriteIds, slotSequences, slotHeights and imageNames all have 17 entries, so an index valid in
     * one is valid in each.
     */
    public static short[] slotSpriteIds = new short[] {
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
    /**
     * Indexed by slotIndex for every slot other than 1 and 11, so slotIndex must be below 17.
     */
    public static final short[] slotSequences = (new short[] {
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
    public static short slotHeights[] = {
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
    private byte levelNumber = -1;
    public static final String imageNames[] = {
            null, "1.png", null, "2.png", "4.png", null, null, null, "8.png", null, null,
            null, "12.png", "13.png", null, null, "16.png" };
    public boolean cursorMoved = false;
    /**
     * This is the highest level the bar may hold, and it is used when clamping the stored target.
     */
    public static byte barCells = 5;
    public AnimatedSprite knobSprite;
    public AnimatedSprite knobChildSprite;
    public byte barMode = 0;
    private byte lastBarStage = 0;
    public byte barStage = 0;
    public byte barLevel = 0;
    public byte cellsPerStage = 1;
    public boolean compact = false;
    public boolean animating2;
    public boolean barFullHandled = false;
    public boolean barUnderflow = false;
    private CacheEntry barMarkerImage;
    private CacheEntry dimBarMarkerImage;
    private CacheEntry flashArrowImage;
    public CacheEntry arrowImage;
    private int knobSequence = 0;
    private boolean barFalling = false;
    public boolean barMoving = false;
    private int barHeight;
    /**
     * This is a 16.16 fixed-point pixel offset leftwards from barX.
     */
    public int barValue = 0;
    private int knobY = -1;
    public int barX = 0;
    private int barY = 0;
    public int arrowX;
    private int arrowY;
    public int arrowWidth;
    /**
     * The value stays -1 until the bar layout is set; the bar spans barCells * cellWidth.
     */
    public int cellWidth = -1;
    /**
     * Colours are 0xRRGGBB values, running from yellow to red.
     * This holds one colour per palette index, as computed in updateBar.
     */
    public static final int[] colorPalette = (new int[] {
            0xfdcb01, 0xfdad00, 0xfe7702, 0xff4f03, 0xfd3301, 0xff0101
    });
    /**
     * This starts as the colour that is replaced in image 1049 and is not in colorPalette, so the
     * first updateBar always recolours.
     */
    private int arrowColor = 0xedc738;
    private int flashTimeLeft;
    private int blinkTimeLeft;
    private boolean flashVisible = false;
    public static CacheEntry puzzleTable;
    private CacheEntry backgroundSprite = null;
    /**
     * actorSteps holds each actor's packed per-frame step; 0 means no move is in progress.
     */
    private int actorSteps[] = null;
    /**
     * actorSpeeds holds each actor's speed factor for its current move.
     */
    private byte actorSpeeds[] = null;
    private AnimatedSprite actors[] = null;
    private int resultsDelay = 3000;
    private int animationScript[][][] = null;
    /**
     * scriptStep indexes the script step being played.
     */
    private int scriptStep = 0;
    private byte keySequenceStep = 0;
    public boolean keySequenceDone = false;
    /**
     * soundIds holds the sound ids played by state 74, indexed by menu row.
     */
    public static int soundIds[] = {
            0x431, 0x433, 0x435, 0x801
    };
    public static String soundNames[] = {
            "GAMEOVER", "LEVEL_BEGIN", "LEVEL_END", "TITLE"
    };
    private byte state;
    private static final byte stateCodes[] = {
            11, 52, 53
    };
    /**
     * In subState, values 1 and 2 record the results-menu choice, and the 16 bit marks entry
     * through state 24.
     */
    private byte subState = 0;
    private boolean keepLoadingMenu = false;
    private Menu loadingMenu;
    private Menu dialog;
    private Menu activeMenu;
    private Menu summaryMenu;
    public Menu activeWidget;
    public static byte gameMode = 0;
    public static byte tutorialPagesSeen;
    public static byte tutorialStep;
    public static short promptKeys = 0;
    public static String bannerText;
    public static byte bannerAlign;
    public static boolean promptPending = false;
    private byte lastPhase;
    /**
     * These are parallel arrays: the value at index i belongs to id i, and the first negative id
     * ends the list.
     */
    public static int hintArrowX[] = {
            -1, -1
    };
    public static int hintArrowY[] = {
            -1, -1
    };
    public static byte puzzleMode;
    public static byte puzzleStage;
    private PuzzleBoard boardView = null;
    private PuzzleBoard tutorialBoard = null;
    public static boolean newBestScore = false;
    public static short puzzleScore;
    public static short bestLimitedScore;
    private int tallyTimer;
    private int bonusCount;
    private StringBuffer tallyText;
    public static short bestTimedScore;
    public byte puzzlePhase = 0;
    private boolean finished;
    private boolean firstSoundPrompt;
    private boolean titleDismissed = false;
    private boolean dismissedLogoLoaded = false;
    private int titleImageHeight;
    private int logoY = -1;
    private CacheEntry splashImage;
    public static CacheEntry backgroundImage;
    public static CacheEntry titleImage;
    private CacheEntry buttonImage;
    private CacheEntry tileImage;
    public boolean fullRedraw = true;
    public boolean keepImages = false;
    private int elapsedTime;
    private int fadeAlpha;
    /**
     * A stage of -1 means no staged load is running.
     */
    public static byte stage = 0;
    public static boolean levelLoading = false;
    public static boolean resourcesLoading = true;
    public static boolean saveRunning = false;
    public static boolean resumeFlag = false;
    /**
     * menuAfterLoad is copied into allowContinue when a load completes.
     */
    public static boolean menuAfterLoad = false;
    public static boolean loadRequested = false;
    /**
     * loadingLevel holds the level being loaded; -1 means none.
     */
    public static byte loadingLevel = -1;
    /**
     * nextStateCode is the state entered when the load completes.
     */
    public static byte nextStateCode = -1;
    public static boolean underflowAfterLoad = false;
    public static boolean savingMessage = false;
    public static boolean loadingShown;
    public static boolean loadingFinished;
    public boolean gaugeShown = false;
    public int progress = 0;
    private static DialogScript activeDialog;
    public static int backgroundColor = 0;
    private int panelHeight = -1;
    private int buttonTextX = -1;
    private int buttonTextY = -1;
    private int buttonTextWidth = -1;
    private int buttonTextHeight = -1;
    private int buttonX = -1;
    private int buttonY = -1;
    private int panelX = -1;
    private int panelY = -1;
    private int panelWidth = -1;
    private CacheEntry buttonOnImage;
    private CacheEntry buttonOffImage;
    private boolean buttonPressed;
    private CacheEntry colorSampleImage;
    private CacheEntry backdropImage;
    private CacheEntry auxEntry;
    private static byte pendingMode;
    private static byte pendingMask;
    private boolean animating = true;
    private byte entryIndex = 0;
    private short entryTable[][] = null;
    private String soundItemLabel;
    private String vibrateItemLabel;
    public boolean vibrationOn = true;
    private String checkLabel;
    private byte boardEntryState;
    private boolean unlockShown = false;
    private boolean levelWon = false;
    private boolean allowContinue = true;
    private boolean returningToResults = false;
    private static int lastUpdateState = 0;
    private boolean active = true;
    private DataBuffer saveData;
    public static byte optionBits = 0;
    private byte savedLevel = 1;
    public byte levelResults[][] = null;
    private CacheEntry srcImage;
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
                // in startLoading) to 100.
                instance.progress += 20;
                // These sprites are static, so they are acquired once and shared by every later
                // loading run.
                if (centerHintImage == null) {
                    centerHintImage = ImageCache.acquireById((short) 1063, 1);
                    rightHintImage = ImageCache.acquireById((short) 1064, 1);
                    // The overlay image holds two rows and the banner three, so one row of each is
                    // compared: heights 40 and 45 give rows of 20 and 15, and hintBarHeight
                    // becomes 19.
                    int overlayRowHeight = ((Image) centerHintImage.value).getHeight() / 2;
                    int bannerRowHeight = ((Image) rightHintImage.value).getHeight() / 3;
                    hintBarHeight = (overlayRowHeight > bannerRowHeight ? overlayRowHeight : bannerRowHeight) - 1;
                }
                textData = ImageCache.loadResource("s.dia", 125);
                firstSoundPrompt = true;
                SoundPlayer.pause();
                // soundIds is the list handed to SoundPlayer.load here.
                SoundPlayer.load(soundIds);
                puzzleTable = ImageCache.acquireById((short) 1065, 125);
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
            // finishLoading releases the loader.
            default:
                stage = -1;
                resourcesLoading = false;
                finishLoading();
                break;
        }
    }
    private static void repaintScreen() {
        // Needs GameCanvas.instance to exist; the repaint request goes to that canvas.
        GameCanvas.instance.repaint();
    }
    private void startLoading() {
        loadingShown = true;
        loadingFinished = false;
        stage = 0;
        instance.gaugeShown = true;
        instance.progress = 0;
        // The loading menu is built only when loadingMenu is null; finishLoading clears it so the next
        // start creates a fresh one.
        if (loadingMenu == null) {
            fullRedraw = true;
            // The menu starts at half the screen height and spans the full screen width.
            loadingMenu = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, 1, true, 1);
            if (savingMessage) {
                loadingMenu.setTextAndLayout(levelText(1351));
            } else {
                loadingMenu.setTextAndLayout(levelText(628));
            }
        }
        GameScene.repaintScreen();
    }
    private void finishLoading() {
        // With keepImages set, the credits and background sprites stay cached after loading stops.
        if (!keepImages) {
            if (titleImage != null) {
                ImageCache.release(titleImage.index);
                titleImage = null;
            }
            if (backgroundImage != null) {
                ImageCache.release(backgroundImage.index);
                backgroundImage = null;
            }
        }
        // stage -1 marks that no loading is running.
        stage = -1;
        instance.gaugeShown = false;
        loadingFinished = true;
        loadingMenu = null;
    }
    private void updateSoundLabel() {
        soundItemLabel = levelText(SoundPlayer.active ? 639 : 647);
    }
    private void updateVibrateLabel() {
        // The vibrate label follows vibrationOn, the same flag that gates vibrateIfEnabled.
        vibrateItemLabel = levelText(vibrationOn ? 1323 : 1331);
    }
    public final void vibrateIfEnabled(int length) {
        // Vibration happens only while vibrationOn is true; otherwise the call does nothing.
        if (vibrationOn) {
            Display.getDisplay(AppUtil.midlet).vibrate(length);
        }
    }


    private void updateCheckLabel() {
        // Only bit 0 of optionBits decides this label.
        checkLabel = levelText((optionBits & 0x1) != 0 ? 655 : 663);
    }

    public final boolean isPlayingScript() {
        // 11 is the first of stateCodes.
        return this.state == 11;
    }

    private void enterState(byte newState) {
        transitioning = true;
        clearHints();
        GameCanvas.frameMs = 30;
        frameCounter = 0;
        elapsedTime = -1;
        fullRedraw = true;
        keepImages = false;
        dialog = null;
        activeWidget = null;
        summaryMenu = null;
        if (!keepLoadingMenu) {
            loadingMenu = null;
        }
        activeMenu = null;
        if (boardView != null) {
            boardView.dirty = true;
        }
        if (tutorialBoard != null) {
            tutorialBoard.dirty = true;
        }
        String[] elements = null;
        String title = null;
        String subtitle = null;
        String text = "";
        this.state = newState;
        GameCanvas.paused = false;
        switch (newState) {
            case -1:
                keepImages = true;
                if (savedLevel > 1) {
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    activeMenu = createConfirmMenu(levelText(839), false, GameCanvas.screenHeight >> 1, (byte) 2);
                    activeMenu.modal = true;
                    return;
                }
                return;
            case 0:
                enterState((byte) 78);
                return;
            case 1:
                finished = false;
                splashImage = ImageCache.acquireById((short) 1041, 1);
                return;
            case 2:
                {
                    keepImages = true;
                    finished = false;
                    CacheEntry img = ImageCache.acquireById((short) 1039, 1);
                    titleImageHeight = ((Image) img.value).getHeight();
                    ImageCache.release(img.index);
                    return;
                }
            case 3:
                keepImages = true;
                setCenterHint((byte) 1);
                return;
            case 4:
                {
                    keepImages = true;
                    gameMode = 0;
                    if (activeDialog != null) {
                        releaseAll();
                    }
                    setCenterHint((byte) 2);
                    SoundPlayer.play((short) 2049, true);
                    String[] labels = {levelText(1174), levelText(726), levelText(775), levelText(635),
                            levelText(718), levelText(722), levelText(714)};
                    if (savedLevel <= 1) {
                        labels[0] = null;
                    }
                    if ((optionBits & 1) == 0) {
                        labels[2] = null;
                    }
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight * 3 >> 2, "", 0,
                            labels, false);
                    return;
                }
            case 5:
                keepImages = true;
                setCenterHint((byte) 2);
                if (!firstSoundPrompt) {
                    setRightHint((byte) 2);
                }
                activeMenu = createConfirmMenu(levelText(680), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 6:
                keepImages = true;
                setCenterHint((byte) 0);
                setRightHint((byte) 2);
                activeWidget = Menu.create(3, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true,
                        true, levelText(1378), levelText(718), (byte) 0, (byte) 0, true, true);
                activeWidget.modal = true;
                return;
            case 7:
                keepImages = true;
                setCenterHint((byte) 0);
                setRightHint((byte) 2);
                activeWidget = Menu.create(3, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true,
                        true, levelText(40), levelText(722), (byte) 0, (byte) 2, true, true);
                activeWidget.modal = true;
                return;
            case 8:
            case 15:
            case 18:
            case 22:
            case 31:
                keepImages = true;
                // same menu as the states below
            case 34:
            case 50:
            case 60:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(689), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 9:
                keepImages = true;
                setCenterHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(848), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 10:
                {
                    setCenterHint((byte) 1);
                    setRightHint((byte) 3);
                    int ratingSum = 0;
                    int pointsTotal = 0;
                    StringBuffer sb = new StringBuffer();
                    String rating = null;
                    for (int i = 0; i < 5; i++) {
                        switch (levelResults[i][0]) {
                            case 0:
                                rating = levelText(1281);
                                break;
                            case 1:
                                rating = levelText(1269);
                                break;
                            case 2:
                                rating = levelText(1261);
                                break;
                            case 3:
                                rating = levelText(1254);
                                break;
                            case 4:
                                rating = levelText(1245);
                                break;
                            case 5:
                                rating = levelText(1238);
                                break;
                            default:
                                break;
                        }
                        sb.append('\u0001');
                        sb.append(Menu.format(levelText(1300), i + 1) + "\n");
                        sb.append(Menu.format(levelText(1306), rating) + "\n");
                        sb.append(Menu.format(levelText(1314), levelResults[i][1]) + "\n");
                        sb.append("\n");
                        rating = null;
                        ratingSum += levelResults[i][0];
                        pointsTotal += levelResults[i][1];
                    }
                    int average = ratingSum / 5;
                    levelResults[levelResults.length - 1][0] = (byte) average;
                    levelResults[levelResults.length - 1][1] = (byte) pointsTotal;
                    sb.append('\u0001');
                    sb.append(levelText(1296) + "\n");
                    sb.append(Menu.format(levelText(1306), levelText(new short[] {1281, 1269, 1261, 1254, 1245, 1238}[average])) + "\n");
                    sb.append(Menu.format(levelText(1314), pointsTotal) + "\n");
                    activeWidget = Menu.create(0, 1, sb.toString(), levelText(1292));
                    activeWidget.modal = true;
                    return;
                }
            case 11:
                setCenterHint((byte) 1);
                setRightHint((byte) 1);
                return;
            case 12:
                {
                    keepImages = true;
                    updateSoundLabel();
                    // pick the wider of each pair of labels
                    char[] soundOnChars = levelText(639).toCharArray();
                    int soundOnWidth = Menu.fontById(0).stringWidth(soundOnChars, 0, soundOnChars.length);
                    char[] soundOffChars = levelText(647).toCharArray();
                    String soundLabel = levelText(soundOnWidth > Menu.fontById(0).stringWidth(soundOffChars, 0, soundOffChars.length) ? 639 : 647);
                    char[] vibrateOnChars = levelText(1323).toCharArray();
                    int vibrateOnWidth = Menu.fontById(0).stringWidth(vibrateOnChars, 0, vibrateOnChars.length);
                    char[] vibrateOffChars = levelText(1331).toCharArray();
                    String vibrateLabel = levelText(vibrateOnWidth > Menu.fontById(0).stringWidth(vibrateOffChars, 0, vibrateOffChars.length) ? 1323 : 1331);
                    updateVibrateLabel();
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    String[] labels = {levelText(740), levelText(1178), levelText(635), levelText(754), levelText(714)};
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenHeight, "", 0, labels, false);
                    activeMenu.replaceItem(soundLabel, soundItemLabel);
                    activeMenu.replaceItem(vibrateLabel, vibrateItemLabel);
                    return;
                }
            case 13:
                keepImages = true;
                // same menu as state 20
            case 20:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(707), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 14:
            case 17:
            case 21:
            case 33:
            case 49:
            case 59:
                keepImages = true;
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(697), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 16:
                {
                    subState = 0;
                    SoundPlayer.play((short) 1075, false);
                    keepImages = true;
                    String label = activeDialog.label;
                    String caption = activeDialog.altLabel;
                    String[] labels = {levelText(1170), levelText(754), levelText(714)};
                    setCenterHint((byte) 2);
                    setRightHint((byte) 1);
                    int top;
                    if ((top = logoY + titleImageHeight + 5) < 0) {
                        top = 0;
                    }
                    if (label != null) {
                        dialog = Menu.create(1, 0, 0, top, GameCanvas.screenWidth, GameCanvas.screenHeight - top,
                                (byte) 0, (byte) 2, label, true, 2);
                    }
                    if (caption != null) {
                        int bottom = dialog != null ? dialog.bottomEdge : 0;
                        activeWidget = Menu.create(1, 0, 0, bottom + GameCanvas.screenHeight >> 1,
                                GameCanvas.screenWidth, GameCanvas.screenHeight - bottom, (byte) 2, (byte) 2, caption,
                                true, 2);
                    }
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight / 2, text, 0, labels,
                            false);
                    if (activeWidget != null && activeWidget.bottomEdge + 10 > activeMenu.originY) {
                        setCenterHint((byte) 1);
                        setRightHint((byte) 1);
                        allowContinue = false;
                        return;
                    }
                    return;
                }
            case 19:
            case 24:
                {
                    if (!returningToResults) {
                        if (!loadingShown) {
                            keepLoadingMenu = true;
                            startLoading();
                        }
                        if (this.state == 24) {
                            levelWon = false;
                            // The staged load below enters this state again every frame; the
                            // failure is counted on the first entry only, before releaseAll below.
                            if (activeDialog != null) {
                                levelResults[levelNumber - 1][1]++;
                            }
                            barLevel = 5;
                            cellsPerStage = 1;
                        } else {
                            levelWon = true;
                            if (activeDialog != null) {
                                if (levelNumber - 1 == 4) {
                                    barLevel = (byte) (activeDialog.counters[2] >> 1);
                                    cellsPerStage = 1;
                                } else if (levelNumber - 1 == 5) {
                                    barLevel = (byte) activeDialog.counters[2];
                                    cellsPerStage = 1;
                                }
                            }
                            levelResults[levelNumber - 1][0] = (byte) (barLevel / cellsPerStage);
                        }
                        levelResults[levelNumber - 1][2] = barMode;
                        if (activeDialog != null) {
                            releaseAll();
                        }
                    }
                    String[] labels;
                    if (levelWon) {
                        labels = new String[4];
                        labels[0] = levelText(1174);
                        labels[1] = levelText(1178);
                        labels[2] = levelText(754);
                        labels[3] = levelText(714);
                    } else {
                        labels = new String[3];
                        labels[0] = levelText(1178);
                        labels[1] = levelText(754);
                        labels[2] = levelText(714);
                    }
                    setCenterHint((byte) 1);
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight, "", 0, labels, false);
                    allowContinue = true;
                    if (returningToResults) {
                        returningToResults = false;
                        return;
                    }
                    allowContinue = false;
                    System.gc();
                    loadRequested = false;
                    // the level-end scene is prepared in several steps, one per call
                    switch (stage) {
                        case 0:
                            stage++;
                            return;
                        case 1:
                            instance.progress += 27;
                            stage++;
                            return;
                        case 2:
                            {
                                CacheEntry frame = ImageCache.acquireById((short) 1047, 1);
                                backgroundSprite = ImageCache.createBlank(GameCanvas.screenWidth, GameCanvas.screenHeight);
                                Graphics graphics = ((Image) backgroundSprite.value).getGraphics();
                                Graphics previous = Painter.swapGraphics(graphics);
                                graphics.setColor(10971816);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                graphics.setColor(15254516);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, 27);
                                graphics.setColor(14462442);
                                graphics.fillRect(0, 27, GameCanvas.screenWidth, 7);
                                graphics.setColor(12554956);
                                graphics.fillRect(0, 34, GameCanvas.screenWidth, 3);
                                Painter.drawFrameRegion(frame, 0, 26, 7, 39, 0, 0, 0);
                                Painter.drawFrameRegion(frame, 0, 26, 7, 39, 2, GameCanvas.screenWidth - 7, 0);
                                graphics.setColor(8404860);
                                graphics.drawRect(6, 37, GameCanvas.screenWidth - 12 - 1, GameCanvas.screenHeight - 37);
                                graphics.setColor(7157354);
                                graphics.drawRect(7, 38, GameCanvas.screenWidth - 14 - 1, GameCanvas.screenHeight - 38);
                                graphics.setClip(8, 39, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 39);
                                for (int y = 39; y < GameCanvas.screenHeight; y += 16) {
                                    for (int x = 8; x < GameCanvas.screenWidth - 8; x += 16) {
                                        Painter.drawFrameRegion(frame, 0, 65, 16, 16, 0, x, y);
                                    }
                                }
                                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                graphics.setColor(0);
                                graphics.drawRect(0, 0, GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1);
                                graphics.setColor(8404860);
                                graphics.drawRect(1, 1, GameCanvas.screenWidth - 3, GameCanvas.screenHeight - 3);
                                graphics.setColor(0);
                                graphics.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
                                Painter.drawFrameRegion(frame, 35, 28, 9, 32, 0, (GameCanvas.screenWidth >> 1) - 9, 2);
                                Painter.drawFrameRegion(frame, 36, 60, 8, 21, 0, GameCanvas.screenWidth >> 1, 13);
                                Painter.drawFrameRegion(frame, 40, 0, 4, 11, 0, GameCanvas.screenWidth >> 1, 2);
                                Painter.drawFrameRegion(frame, 40, 11, 4, 9, 0, (GameCanvas.screenWidth >> 1) + 4, 4);
                                Painter.drawFrameRegion(frame, 25, 0, 15, 28, 0, (GameCanvas.screenWidth >> 1) - 9 - 3 - 15, 6);
                                Painter.drawFrameRegion(frame, 25, 0, 15, 28, 0, (GameCanvas.screenWidth >> 1) + 8 + 3, 6);
                                Painter.drawFrameRegion(frame, 0, 0, 25, 23, 0, (GameCanvas.screenWidth >> 1) - 25, 42);
                                Painter.drawFrameRegion(frame, 0, 0, 25, 23, 2, GameCanvas.screenWidth >> 1, 42);
                                Painter.drawFrameRegion(frame, 16, 48, 2, 6, 0, (GameCanvas.screenWidth >> 1) - 25 + 1, 65);
                                Painter.drawFrameRegion(frame, 16, 48, 2, 6, 2, (GameCanvas.screenWidth >> 1) - 1, 65);
                                Painter.drawFrameRegion(frame, 16, 48, 2, 6, 0, (GameCanvas.screenWidth >> 1) + 25 - 2 - 1, 65);
                                Painter.drawFrameRegion(frame, 17, 54, 18, 27, 0, (GameCanvas.screenWidth >> 1) - 25 - 18 - 2, 42);
                                Painter.drawFrameRegion(frame, 17, 54, 18, 27, 2, (GameCanvas.screenWidth >> 1) + 25 + 2, 42);
                                int boxWidth = GameCanvas.screenWidth >> 2;
                                int boxHeight = GameCanvas.screenHeight - 14 - 27 - 3 - 39 - 8 - getCenterHintHeight();
                                int boxLeft = GameCanvas.screenWidth - boxWidth >> 1;
                                int row = 0;
                                while (row <= boxHeight) {
                                    int col = 0;
                                    while (col <= boxWidth) {
                                        if (col == 0) {
                                            if (row == 0) {
                                                Painter.drawFrameRegion(frame, 16, 28, 19, 20, 0, col + boxLeft, row + 83);
                                                col += 19;
                                            } else if (row >= boxHeight - 20) {
                                                row = boxHeight - 20;
                                                Painter.drawFrameRegion(frame, 16, 28, 19, 20, 1, col + boxLeft, row + 83);
                                                col += 19;
                                            } else {
                                                Painter.drawFrameRegion(frame, 16, 31, 19, 16, 0, col + boxLeft, row + 83);
                                                col += 19;
                                            }
                                        } else if (col >= boxWidth - 19) {
                                            if (row == 0) {
                                                Painter.drawFrameRegion(frame, 16, 28, 19, 20, 2, boxWidth + boxLeft - 19, row + 83);
                                                col += boxWidth;
                                                row += 20;
                                            } else if (row >= boxHeight - 20) {
                                                Painter.drawFrameRegion(frame, 16, 28, 19, 20, 3, boxWidth + boxLeft - 19, row + 83);
                                                col += boxWidth + 1;
                                                row += boxHeight;
                                            } else {
                                                Painter.drawFrameRegion(frame, 16, 31, 19, 16, 2, boxWidth + boxLeft - 19, row + 83);
                                                col += boxWidth;
                                                row += 16;
                                            }
                                        } else if (row == 0) {
                                            Painter.drawFrameRegion(frame, 19, 28, 16, 20, 0, col + boxLeft, row + 83);
                                            col += 16;
                                        } else if (row >= boxHeight - 20) {
                                            Painter.drawFrameRegion(frame, 19, 28, 16, 20, 3, col + boxLeft, row + 83);
                                            col += 16;
                                        } else {
                                            Painter.drawFrameRegion(frame, 19, 31, 16, 16, 0, col + boxLeft, row + 83);
                                            col += 16;
                                        }
                                    }
                                }
                                for (int y = 75; y + 36 + 6 < GameCanvas.screenHeight; y += 42) {
                                    Painter.drawFrameRegion(frame, 7, 29, 9, 36, 0, 15, y);
                                    Painter.drawFrameRegion(frame, 7, 29, 9, 36, 2, GameCanvas.screenWidth - 15 - 9, y);
                                }
                                ImageCache.release(frame.index);
                                Painter.swapGraphics(previous);
                                instance.progress += 80;
                                stage++;
                                return;
                            }
                        case 3:
                            {
                                SoundPlayer.play(this.state == 24 ? (short) 1073 : (short) 1077, false);
                                instance.progress += 20;
                                actors = new AnimatedSprite[11];
                                actors[0] = new AnimatedSprite((short) 2059);
                                actors[1] = new AnimatedSprite((short) 2059);
                                actors[2] = new AnimatedSprite((short) 2059);
                                actors[3] = new AnimatedSprite((short) 2059);
                                actors[4] = new AnimatedSprite((short) 2059);
                                actors[5] = new AnimatedSprite((short) 2059);
                                actors[6] = new AnimatedSprite((short) 2059);
                                actors[7] = new AnimatedSprite((short) 2059);
                                actors[10] = new AnimatedSprite((short) 2059);
                                actors[9] = new AnimatedSprite((short) 2059);
                                actors[8] = new AnimatedSprite((short) 2059);
                                // 16.16 fixed-point positions scaled from a 176x220 layout
                                actors[0].playSequence(6, false, true);
                                actors[0].posX = GameCanvas.screenWidth >> 1 << 16;
                                actors[0].posY = (int) (((long) (100 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[1].playSequence(3, false, true);
                                actors[1].posX = (int) (((long) (46 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[1].posY = (int) (((long) (123 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[2].playSequence(1, false, true);
                                actors[2].posX = (int) (((long) (126 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[2].posY = (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[3].playSequence(15, false, true);
                                actors[3].posX = (GameCanvas.screenWidth >> 1) - 16 << 16;
                                actors[3].posY = GameCanvas.screenHeight << 16;
                                actors[4].playSequence(0, false, true);
                                actors[4].posX = (int) (((long) (138 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[4].posY = (int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[5].playSequence(5, false, true);
                                actors[5].posX = (int) (((long) (53 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[5].posY = (int) (((long) (146 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[6].playSequence(2, false, true);
                                actors[6].posX = (int) (((long) (45 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[6].posY = (int) (((long) (159 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[7].playSequence(4, false, true);
                                actors[7].posX = (int) (((long) (127 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[7].posY = (int) (((long) (158 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[9].playSequence(7, false, true);
                                actors[9].flipX = true;
                                actors[9].posX = (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[9].posY = (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L);
                                actors[8].playSequence(8, false, true);
                                actors[8].flipX = true;
                                actors[8].posX = GameCanvas.screenWidth >> 1 << 16;
                                actors[8].posY = GameCanvas.screenHeight << 16;
                                actors[10].playSequence(16, false, true);
                                actors[10].flipX = true;
                                actors[10].posX = (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L);
                                actors[10].posY = (int) (((long) (180 * GameCanvas.screenHeight) << 16) / 220L);
                                actorSpeeds = new byte[11];
                                actorSteps = new int[11];
                                scriptStep = 0;
                                switch (barLevel / cellsPerStage) {
                                    case 0:
                                        animationScript = new int[][][]{{{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{4, 8, 1, 2059, 36}, {4, 9, 1, 2059, 34}}};
                                        break;
                                    case 1:
                                        animationScript = new int[][][]{{{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 9, 0, 0}, {4, 9, 0, 2059, 38},
                                                {0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 2}}};
                                        break;
                                    case 2:
                                        animationScript = new int[][][]{{{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 9, 0, 0}, {4, 9, 0, 2059, 38},
                                                {0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 10, 0, 0}, {4, 9, 0, 2059, 40},
                                                {0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
                                                {{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4}},
                                                {{1, 9, 7, 0, 0}}};
                                        break;
                                    case 3:
                                        animationScript = new int[][][]{{{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 9, 0, 0},
                                                {0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 10, 0, 0}, {4, 9, 0, 2059, 38},
                                                {0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 11, 0, 0}, {4, 9, 0, 2059, 40},
                                                {0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
                                                {{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 458760},
                                                {0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (160 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {1, 9, 7, 0, 1}},
                                                {{4, 2, 0, 2059, 40}, {4, 0, 0, 2059, 40},
                                                {4, 4, 0, 2059, 40}, {4, 7, 0, 2059, 40},
                                                {4, 6, 0, 2059, 40}, {4, 5, 0, 2059, 40},
                                                {4, 1, 0, 2059, 40}},
                                                {{0, 1, (int) (((long) (46 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (133 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 2, (int) (((long) (126 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 4, (int) (((long) (138 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (146 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 5, (int) (((long) (53 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (156 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 6, (int) (((long) (45 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 7, (int) (((long) (127 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (168 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 10, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (190 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (120 * GameCanvas.screenHeight) << 16) / 220L), 8},
                                                {0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (170 * GameCanvas.screenHeight) << 16) / 220L), 4}},
                                                {{5, 2, 0, 0, 0}, {5, 0, 0, 0, 0}, {5, 4, 0, 0, 0},
                                                {5, 7, 0, 0, 0}, {5, 6, 0, 0, 0}, {5, 5, 0, 0, 0},
                                                {5, 1, 0, 0, 0}}};
                                        break;
                                    case 4:
                                        animationScript = new int[][][]{{{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 9, 0, 0}, {1, 10, 14, 0, 0},
                                                {0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 10, 0, 0},
                                                {0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 11, 0, 0}, {4, 9, 0, 2059, 38},
                                                {0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 12, 0, 0}, {4, 9, 0, 2059, 40},
                                                {0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
                                                {{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 458760},
                                                {0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (160 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {1, 9, 7, 0, 1}},
                                                {{4, 2, 0, 2059, 40}, {4, 0, 0, 2059, 40},
                                                {4, 4, 0, 2059, 40}, {4, 7, 0, 2059, 40},
                                                {4, 6, 0, 2059, 40}, {4, 5, 0, 2059, 40},
                                                {4, 1, 0, 2059, 40}},
                                                {{0, 2, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (115 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 0, (int) (((long) (160 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (55 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 10, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (200 * GameCanvas.screenHeight) << 16) / 220L), 458756},
                                                {1, 10, 14, 0, 1},
                                                {0, 4, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 7, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (158 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 6, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (175 * GameCanvas.screenHeight) << 16) / 220L), 6},
                                                {0, 5, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (100 * GameCanvas.screenHeight) << 16) / 220L), 6},
                                                {0, 1, (int) (((long) (37 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (148 * GameCanvas.screenHeight) << 16) / 220L), 6}},
                                                {{5, 2, 0, 0, 0}, {5, 0, 0, 0, 0}, {5, 4, 0, 0, 0},
                                                {5, 7, 0, 0, 0}, {5, 6, 0, 0, 0}, {5, 5, 0, 0, 0},
                                                {5, 1, 0, 0, 0}}};
                                        break;
                                    case 5:
                                        animationScript = new int[][][]{{{0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (194 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 9, 0, 0}, {1, 10, 14, 0, 0},
                                                {0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (169 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 10, 0, 0},
                                                {0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (143 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 11, 0, 0},
                                                {0, 8, GameCanvas.screenWidth >> 1 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (GameCanvas.screenWidth >> 1) - 16 << 16,
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{4, 9, 0, 2059, 38},
                                                {0, 8, (int) (((long) (80 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2},
                                                {0, 3, (int) (((long) (68 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (118 * GameCanvas.screenHeight) << 16) / 220L), 2}},
                                                {{1, 8, 12, 0, 0}, {4, 9, 0, 2059, 40},
                                                {0, 3, (int) (((long) (60 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (126 * GameCanvas.screenHeight) << 16) / 220L), 4}},
                                                {{0, 9, (int) (((long) (116 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (110 * GameCanvas.screenHeight) << 16) / 220L), 458760},
                                                {0, 0, (int) (((long) (100 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (96 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 3, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (160 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {1, 9, 7, 0, 1}},
                                                {{4, 2, 0, 2059, 40}, {4, 0, 0, 2059, 40},
                                                {4, 4, 0, 2059, 40}, {4, 7, 0, 2059, 40},
                                                {4, 6, 0, 2059, 40}, {4, 5, 0, 2059, 40},
                                                {4, 1, 0, 2059, 40}},
                                                {{1, 8, 13, 0, 0},
                                                {0, 2, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (115 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 0, (int) (((long) (160 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (55 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 10, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (200 * GameCanvas.screenHeight) << 16) / 220L), 589828},
                                                {1, 10, 14, 0, 1},
                                                {0, 4, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (136 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 7, (int) (((long) (142 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (158 * GameCanvas.screenHeight) << 16) / 220L), 4},
                                                {0, 6, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (175 * GameCanvas.screenHeight) << 16) / 220L), 6},
                                                {0, 5, (int) (((long) (30 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (100 * GameCanvas.screenHeight) << 16) / 220L), 6},
                                                {0, 1, (int) (((long) (37 * GameCanvas.screenWidth) << 16) / 176L),
                                                (int) (((long) (148 * GameCanvas.screenHeight) << 16) / 220L), 6}},
                                                {{0, 8, GameCanvas.screenWidth >> 1 << 16, GameCanvas.screenHeight + 30 << 16, 458754},
                                                {0, 9, GameCanvas.screenWidth >> 1 << 16, GameCanvas.screenHeight + 30 << 16, 327686},
                                                {3, 9, 0, 0, 1}, {3, 8, 0, 0, 1}}};
                                        break;
                                    default:
                                        break;
                                }
                                stage++;
                                return;
                            }
                        case 4:
                            stage = -1;
                            keepLoadingMenu = false;
                            finishLoading();
                            loadingShown = false;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 23:
                {
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    if (active) {
                        activeMenu = createConfirmMenu(levelText(671), true, GameCanvas.screenHeight >> 1, (byte) 2);
                        activeMenu.modal = false;
                    }
                    String unlockTitle = null;
                    String unlockText = null;
                    // A failed level 5 (subState bit 16, set in state 24) unlocks nothing.
                    if (levelNumber == 5 && (optionBits & 1) == 0 && (subState & 16) == 0) {
                        optionBits |= 1;
                        unlockTitle = levelText(969);
                        unlockText = Menu.format(levelText(974), levelNumber);
                        setRightHint((byte) 0);
                        unlockShown = true;
                    }
                    if (unlockText != null) {
                        activeWidget = Menu.create(3, 2, 0, (GameCanvas.screenHeight >> 1) - 4, GameCanvas.screenWidth,
                                GameCanvas.screenHeight - getCenterHintHeight(), true, false, false, unlockText, unlockTitle,
                                (byte) 2, (byte) 2, true, true);
                        activeWidget.originY = GameCanvas.screenHeight - activeWidget.outerHeight - getCenterHintHeight() >> 1;
                        setCenterHint((byte) 1);
                        allowContinue = false;
                        return;
                    }
                    return;
                }
            case 25:
                setCenterHint((byte) 1);
                setRightHint((byte) 3);
                buttonImage = ImageCache.acquireById((short) 1046, 1);
                activeWidget = Menu.create(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true,
                        "", "", (byte) 0, (byte) 2, true, true);
                setCenterHint(activeWidget.isAtEnd() ? (byte) 1 : (byte) 0);
                activeWidget.scrollsForward = true;
                return;
            case 26:
                {
                    setCenterHint((byte) 1);
                    setRightHint((byte) 3);
                    animating = true;
                    panelX = -1;
                    panelY = -1;
                    panelWidth = -1;
                    panelHeight = -1;
                    buttonTextX = -1;
                    buttonTextY = -1;
                    buttonTextWidth = -1;
                    buttonTextHeight = -1;
                    buttonX = -1;
                    buttonY = -1;
                    backdropImage = ImageCache.acquireById((short) 1057, 1);
                    buttonOnImage = ImageCache.acquireById((short) 1054, 1);
                    buttonOffImage = ImageCache.acquireById((short) 1055, 1);
                    colorSampleImage = ImageCache.acquireById((short) 1056, 1);
                    int[] rgb = new int[1];
                    ((Image) colorSampleImage.value).getRGB(rgb, 0, 1, 0, 0, 1, 1);
                    backgroundColor = rgb[0] & 0xffffff;
                    entryTable = new short[][]{{1, 1016, 1060}, {0, 1064, 1092}, {1, 1097, 1119},
                            {0, 1123, 1135}, {1, 1140, 1166}};
                    entryIndex = 0;
                    buttonPressed = entryTable[entryIndex][0] == 1;
                    activeWidget = Menu.create(3, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0,
                            (byte) 0, levelText(entryTable[entryIndex][1]), false, 0);
                    dialog = Menu.create(3, -1, 0, 0,
                            GameCanvas.screenWidth - (((Image) buttonOffImage.value).getWidth() << 2),
                            GameCanvas.screenHeight, (byte) 0, (byte) 0, levelText(entryTable[entryIndex][2]), false, 0);
                    return;
                }
            case 30:
                {
                    keepImages = true;
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    SoundPlayer.reset();
                    String[] labels = new String[5];
                    if ((optionBits & 1) != 0) {
                        labels[0] = levelText(1698);
                        labels[1] = levelText(1702);
                        labels[2] = levelText(1694);
                    }
                    labels[3] = levelText(754);
                    labels[4] = levelText(714);
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight, levelText(775), 0,
                            labels, false);
                    return;
                }
            case 32:
                {
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    int titleColor = 0;
                    int menuColor = 0;
                    int menuHighlight = 0;
                    int tintColor = 0;
                    int iconStyle = 0;
                    if (puzzleMode == 3 || puzzleMode == 4) {
                        if (boardView != null) {
                            boardView.release();
                            boardView = null;
                        }
                        if (gameMode == 0) {
                            puzzleStage = 31;
                            puzzleScore = 0;
                        }
                        if (puzzleMode == 3) {
                            title = levelText(1698);
                        } else if (puzzleMode == 4) {
                            title = levelText(1702);
                        }
                        ((DataBuffer) puzzleTable.value).seek(10 + puzzleStage % 4 * 12 + 7);
                        switch (((DataBuffer) puzzleTable.value).readByte()) {
                            case 0:
                                titleColor = 14797809;
                                menuColor = 13345508;
                                menuHighlight = 11695052;
                                tintColor = 13345508;
                                iconStyle = 10;
                                break;
                            case 1:
                                titleColor = 15910883;
                                menuColor = 14133448;
                                menuHighlight = 13010090;
                                tintColor = 14133448;
                                iconStyle = 11;
                                break;
                            case 2:
                                titleColor = 14797809;
                                menuColor = 13345508;
                                menuHighlight = 11695052;
                                tintColor = 13345508;
                                iconStyle = 12;
                                break;
                            default:
                                titleColor = 15910883;
                                menuColor = 14133448;
                                menuHighlight = 13010090;
                                tintColor = 14133448;
                                iconStyle = 13;
                                break;
                        }
                    }
                    if (gameMode == 0) {
                        elements = new String[5];
                        elements[0] = levelText(732);
                        elements[1] = levelText(718);
                        elements[2] = levelText(775);
                        elements[3] = levelText(754);
                        elements[4] = levelText(714);
                    } else if (gameMode == 1 || gameMode == 2) {
                        setRightHint((byte) 3);
                        elements = new String[5];
                        elements[0] = levelText(732);
                        elements[1] = levelText(736);
                        elements[2] = levelText(718);
                        elements[3] = levelText(754);
                        elements[4] = levelText(714);
                    }
                    activeWidget = Menu.create(0, 3, 0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false,
                            true, title, "", (byte) 0, (byte) 2, false, false);
                    activeWidget.edgeColor = 0;
                    activeWidget.faceColor = titleColor;
                    activeMenu = Menu.create(3, 4, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight, "", 0, elements, true);
                    activeMenu.edgeColor = 0;
                    activeMenu.faceColor = menuColor;
                    activeMenu.highlightColor = menuHighlight;
                    activeMenu.setIconStyle((byte) iconStyle);
                    if (activeMenu.outerHeight + activeWidget.outerHeight > GameCanvas.screenHeight) {
                        activeWidget = null;
                    }
                    if (tileImage == null) {
                        CacheEntry image = ImageCache.acquireById((short) 1067, 5);
                        tintImage(image, tintColor);
                        Painter.updateChecksum(image, 0);
                        tileImage = Painter.wrapImage(image);
                        ImageCache.release(image.index);
                        return;
                    }
                    return;
                }
            case 35:
            case 39:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(882), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 36:
            case 40:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(1343), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 37:
                {
                    updateSoundLabel();
                    char[] soundOnChars = levelText(639).toCharArray();
                    int soundOnWidth = Menu.fontById(0).stringWidth(soundOnChars, 0, soundOnChars.length);
                    char[] soundOffChars = levelText(647).toCharArray();
                    String soundLabel = levelText(soundOnWidth > Menu.fontById(0).stringWidth(soundOffChars, 0, soundOffChars.length) ? 639 : 647);
                    char[] vibrateOnChars = levelText(1323).toCharArray();
                    int vibrateOnWidth = Menu.fontById(0).stringWidth(vibrateOnChars, 0, vibrateOnChars.length);
                    char[] vibrateOffChars = levelText(1331).toCharArray();
                    String vibrateLabel = levelText(vibrateOnWidth > Menu.fontById(0).stringWidth(vibrateOffChars, 0, vibrateOffChars.length) ? 1323 : 1331);
                    updateVibrateLabel();
                    setRightHint((byte) 2);
                    setCenterHint((byte) 2);
                    if (gameMode == 0) {
                        elements = new String[7];
                        elements[0] = levelText(740);
                        elements[1] = levelText(718);
                        elements[2] = soundLabel;
                        elements[3] = vibrateLabel;
                        elements[4] = levelText(775);
                        elements[5] = levelText(754);
                        elements[6] = levelText(714);
                    } else if (gameMode == 1 || gameMode == 2) {
                        elements = new String[7];
                        elements[0] = levelText(740);
                        elements[1] = levelText(736);
                        elements[2] = levelText(718);
                        elements[3] = soundLabel;
                        elements[4] = vibrateLabel;
                        elements[5] = levelText(754);
                        elements[6] = levelText(714);
                    }
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenHeight, levelText(750), 0, elements, false);
                    activeMenu.replaceItem(soundLabel, soundItemLabel);
                    activeMenu.replaceItem(vibrateLabel, vibrateItemLabel);
                    return;
                }
            case 38:
            case 58:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(890), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 41:
            case 44:
            case 51:
                instance.vibrateIfEnabled(0);
                startLoading();
                lastPhase = this.state;
                this.state = 51;
                if (this.state == 51) {
                    newBestScore = false;
                    puzzlePhase = 0;
                }
                SoundPlayer.reset();
                GameCanvas.keyState = 0;
                boardEntryState = newState;
                return;
            case 42:
            case 45:
            case 47:
                setRightHint(this.state == 47 ? (byte) 3 : (byte) 2);
                GameCanvas.frameMs = 40;
                promptPending = true;
                if (tutorialBoard != null) {
                    tutorialBoard.dirty = true;
                    return;
                }
                return;
            case 43:
            case 46:
            case 48:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(897), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 52:
                if (puzzleMode == 3 || puzzleMode == 4) {
                    title = "";
                    subtitle = Menu.format(levelText(957), puzzleStage - 31 + 1);
                }
                activeWidget = Menu.create(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, false, false, true, subtitle, title, (byte) 2, (byte) 2, true, true);
                setCenterHint((byte) 1);
                setRightHint((byte) 1);
                return;
            case 53:
                setRightHint(tutorialStep == 0 ? (byte) 1 : (byte) 3);
                GameCanvas.frameMs = 40;
                promptPending = true;
                if (boardView != null) {
                    boardView.dirty = true;
                    return;
                }
                return;
            case 54:
                {
                    if (tallyText == null) {
                        tallyText = new StringBuffer(32);
                    }
                    tallyText.setLength(0);
                    StringBuffer sb = new StringBuffer();
                    int layout = 2;
                    if (gameMode == 2) {
                        sb.append(levelText(923));
                    } else if (gameMode == 1) {
                        sb.append(levelText(904));
                    } else {
                        tallyTimer = 1000;
                        layout = 0;
                        if (puzzlePhase == 2) {
                            if (boardView.bonus == 50) {
                                sb.append("\n");
                                sb.append(levelText(1660));
                            } else if (boardView.bonus == 30) {
                                sb.append("\n");
                                sb.append(levelText(1665));
                            } else if (boardView.bonus == 10) {
                                sb.append("\n");
                                sb.append(levelText(1671));
                            }
                            if (boardView.bonus != 0) {
                                sb.append("\n+");
                                sb.append(boardView.bonus);
                                sb.append("\n\n");
                                layout = 2;
                            } else {
                                puzzlePhase++;
                            }
                            if (boardView.tilesLeft < 0) {
                                boardView.bonus -= boardView.tilesLeft;
                            }
                            bonusCount = boardView.score + boardView.bonus;
                        }
                        text = levelText(871);
                        if (puzzlePhase > 3) {
                            sb.append(levelText(1645));
                            tallyText.append(boardView.score);
                        }
                        if (puzzlePhase != 2) {
                            sb.append("\n");
                            tallyText.append("\n");
                        }
                        if (puzzlePhase > 4) {
                            sb.append(levelText(1655));
                            tallyText.append(boardView.bonus);
                        }
                        if (puzzlePhase != 2) {
                            sb.append("\n");
                            tallyText.append("\n");
                        }
                        if (puzzlePhase > 5) {
                            sb.append(levelText(1650));
                            tallyText.append(bonusCount);
                        }
                        if (puzzlePhase != 2) {
                            sb.append("\n");
                            tallyText.append("\n");
                        }
                        if (puzzlePhase > 2) {
                            sb.append(levelText(1640));
                            tallyText.append(puzzleScore);
                        }
                        if (puzzlePhase != 2) {
                            sb.append("\n");
                            tallyText.append("\n");
                        }
                    }
                    activeWidget = Menu.create(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, sb.toString(), text,
                            (byte) 2, (byte) layout, true, true);
                    if (layout == 0) {
                        summaryMenu = Menu.create(0, 2, activeWidget.originX, activeWidget.originY, activeWidget.boxWidth,
                                activeWidget.outerHeight, true, true, false, tallyText.toString(), text, (byte) 0, (byte) 1,
                                true, true);
                    }
                    setCenterHint((byte) 1);
                    setRightHint((byte) 0);
                    return;
                }
            case 55:
                {
                    StringBuffer sb = gameMode == 2 ? new StringBuffer(levelText(942))
                            : boardView.tilesLeft > 0 ? new StringBuffer(levelText(1619)) : new StringBuffer(levelText(1629));
                    activeWidget = Menu.create(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, sb.toString(), "",
                            (byte) 2, (byte) 2, true, true);
                    setCenterHint((byte) 1);
                    setRightHint((byte) 0);
                    return;
                }
            case 56:
                {
                    setRightHint((byte) 0);
                    setCenterHint((byte) 2);
                    String caption = "";
                    String[] labels;
                    if (puzzlePhase == 1 && gameMode == 0) {
                        caption = newBestScore ? Menu.format(levelText(2077), puzzleScore) : levelText(760);
                        labels = new String[4];
                        labels[0] = levelText(1694);
                        labels[1] = levelText(1178);
                        labels[2] = levelText(754);
                        labels[3] = levelText(714);
                        activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                                GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight, caption, 0, labels,
                                false);
                        return;
                    }
                    int firstItem;
                    if (puzzlePhase != 1 && gameMode == 0) {
                        caption = levelText(871);
                        firstItem = 1174;
                    } else if (gameMode == 1) {
                        firstItem = 744;
                    } else {
                        firstItem = 833;
                    }
                    labels = new String[3];
                    labels[0] = levelText(firstItem);
                    labels[1] = levelText(754);
                    labels[2] = levelText(714);
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight, caption, 0, labels,
                            false);
                    return;
                }
            case 61:
                if (gameMode == 0) {
                    if (puzzleMode == 3 && puzzleScore > bestLimitedScore) {
                        bestLimitedScore = puzzleScore;
                        newBestScore = true;
                    } else if (puzzleMode == 4 && puzzleScore > bestTimedScore) {
                        bestTimedScore = puzzleScore;
                        newBestScore = true;
                    }
                }
                updateSaveStep();
                return;
            case 62:
                {
                    setRightHint((byte) 2);
                    StringBuffer sb = new StringBuffer();
                    if ((optionBits & 1) != 0) {
                        sb.append(levelText(1698));
                        sb.append(":\n");
                        sb.append(bestLimitedScore);
                        sb.append("\n");
                        sb.append(levelText(1702));
                        sb.append(":\n");
                        sb.append(bestTimedScore);
                        sb.append("\n");
                    }
                    activeWidget = Menu.create(3, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth - 32, GameCanvas.screenHeight, true, false, true, sb.toString(),
                            levelText(1694), (byte) 2, (byte) 2, true, false);
                    return;
                }
            case 70:
                {
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    String longest = levelText(levelText(655).length() > levelText(663).length() ? 655 : 663);
                    updateCheckLabel();
                    String[] items = {levelText(809), levelText(813), levelText(817), "----", longest, levelText(829),
                            levelText(823), "----", levelText(797), levelText(785), levelText(791), levelText(1339)};
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - hintBarHeight, GameCanvas.screenHeight, levelText(779), 0,
                            items, false);
                    activeMenu.replaceItem(longest, checkLabel);
                    return;
                }
            case 71:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                elements = new String[5];
                for (int i = 4; i >= 0; i--) {
                    elements[i] = "bz_level" + (i + 1);
                }
                activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - hintBarHeight,
                        GameCanvas.screenHeight, levelText(809), 0, elements, false);
                return;
            case 72:
                setCenterHint((byte) 1);
                instance.levelNumber = 1;
                instance.savedLevel = 1;
                levelResults = new byte[6][3];
                optionBits = 0;
                bestLimitedScore = 0;
                bestTimedScore = 0;
                DialogScript.bitBuffer = AppUtil.newBitSet(128);
                if (active) {
                    instance.updateSaveStep();
                }
                activeWidget = Menu.create(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, false, false, true, "Done", levelText(823), (byte) 2, (byte) 2, true,
                        true);
                return;
            case 73:
                {
                    setCenterHint((byte) 1);
                    setRightHint((byte) 2);
                    String info = GameCanvas.screenWidth + "x" + GameCanvas.screenHeight + "\n"
                            + (int) Runtime.getRuntime().totalMemory();
                    String[] supportedContentTypes = Manager.getSupportedContentTypes(null);
                    for (int i = 0; i < supportedContentTypes.length; i++) {
                        info = info + "\n" + supportedContentTypes[i];
                    }
                    activeWidget = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                            GameCanvas.screenHeight, (byte) 2, (byte) 2, info, true, 1);
                    return;
                }
            case 74:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                SoundPlayer.reset();
                SoundPlayer.resume();
                activeMenu = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - hintBarHeight,
                        GameCanvas.screenHeight, levelText(797), 0, soundNames, false);
                return;
            case 75:
                activeWidget = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, (byte) 2, (byte) 2,
                        "*3-1-3-3-7 to escape*\n\n" + GameCanvas.lastKey, true, 1);
                return;
            case 77:
                setCenterHint((byte) 1);
                if (active) {
                    instance.updateSaveStep();
                }
                activeWidget = Menu.create(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, false, false, true, "Done", levelText(829), (byte) 2, (byte) 2, true,
                        true);
                return;
            case 78:
                finished = false;
                splashImage = ImageCache.acquireById((short) 1042, 1);
                return;
            case 79:
                setCenterHint((byte) 2);
                setRightHint((byte) 2);
                activeMenu = createConfirmMenu(levelText(697), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeMenu.modal = true;
                return;
            case 80:
            case 112:
                {
                    keepImages = true;
                    updateSoundLabel();
                    char[] soundOnChars = levelText(639).toCharArray();
                    int soundOnWidth = Menu.fontById(0).stringWidth(soundOnChars, 0, soundOnChars.length);
                    char[] soundOffChars = levelText(647).toCharArray();
                    String soundLabel = levelText(soundOnWidth > Menu.fontById(0).stringWidth(soundOffChars, 0, soundOffChars.length) ? 639 : 647);
                    char[] vibrateOnChars = levelText(1323).toCharArray();
                    int vibrateOnWidth = Menu.fontById(0).stringWidth(vibrateOnChars, 0, vibrateOnChars.length);
                    char[] vibrateOffChars = levelText(1331).toCharArray();
                    String vibrateLabel = levelText(vibrateOnWidth > Menu.fontById(0).stringWidth(vibrateOffChars, 0, vibrateOffChars.length) ? 1323 : 1331);
                    updateVibrateLabel();
                    setCenterHint((byte) 2);
                    setRightHint((byte) 2);
                    String[] labels = {soundLabel, vibrateLabel, levelText(1339)};
                    activeMenu = Menu.create(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenHeight, levelText(635), 0, labels, false);
                    activeMenu.replaceItem(soundLabel, soundItemLabel);
                    activeMenu.replaceItem(vibrateLabel, vibrateItemLabel);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Paints the current screen by dispatching on state, then layers widgets and dialogs, and finally
     * the banners.
     */
    public void paint(final Graphics g) {
        if (!GameCanvas.visible) {
            return;
        }
        if (!GameScene.loadingShown && !this.gaugeShown) {
            switch (this.state) {
                case 16: {
                    if (this.allowContinue) {
                        setCenterHint((byte)2);
                    }
                    if (this.fullRedraw) {
                        drawLogo(g);
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                    }
                    if (this.dialog != null) {
                        this.dialog.paint(g);
                    }
                    if (this.activeMenu != null && this.allowContinue) {
                        this.activeMenu.paint(g);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.elapsedTime == -1) {
                        this.elapsedTime = 0;
                    }
                    // The alpha drops one step per 64 time units and reaches 0 at 960; for
                    // example, 640 gives 15 - 10 = 5. Negative times would give more than 15,
                    // hence the clamp. Zero marks the fade finished.
                    this.fadeAlpha = 15 - (this.elapsedTime >> 6);
                    if (this.fadeAlpha > 15) {
                        this.fadeAlpha = 15;
                    }
                    if (this.fadeAlpha <= 0) {
                        this.fadeAlpha = 0;
                        this.finished = true;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Subtraction binds tighter than >>, so this is (screen - image) / 2, which
                    // centres the image. A 240-wide screen with a 176-wide image gives 32.
                    final int x = GameCanvas.screenWidth - ((Image)this.splashImage.value).getWidth() >> 1;
                    final int y = GameCanvas.screenHeight - ((Image)this.splashImage.value).getHeight() >> 1;
                    Painter.drawFrameAt(this.splashImage, x, y);
                    if (this.fadeAlpha > 0) {
                        ((Image)this.splashImage.value).getHeight();
                    }
                    break;
                }
                case 78: {
                    if (this.elapsedTime == -1) {
                        this.elapsedTime = 0;
                    }
                    this.fadeAlpha = 15 - (this.elapsedTime >> 6);
                    if (this.fadeAlpha > 15) {
                        this.fadeAlpha = 15;
                    }
                    if (this.fadeAlpha <= 0) {
                        this.fadeAlpha = 0;
                        this.finished = true;
                    }
                    // 16777215 is 0xFFFFFF, white, so this fade runs over white, while state 1
                    // uses black.
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    final int x = GameCanvas.screenWidth - ((Image)this.splashImage.value).getWidth() >> 1;
                    final int y = GameCanvas.screenHeight - ((Image)this.splashImage.value).getHeight() >> 1;
                    Painter.drawFrameAt(this.splashImage, x, y);
                    if (this.fadeAlpha > 0) {
                    }
                    break;
                }
                case 2: {
                    if (this.elapsedTime == -1) {
                        this.elapsedTime = 0;
                    }
                    // This fade shifts by 7, so it runs twice as slow as states 1 and 78 and
                    // reaches 0 only at 1920.
                    this.fadeAlpha = 15 - (this.elapsedTime >> 7);
                    if (this.fadeAlpha > 15) {
                        this.fadeAlpha = 15;
                    }
                    if (this.fadeAlpha <= 0) {
                        this.fadeAlpha = 0;
                        this.finished = true;
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // The panel is rebuilt on every frame of state 2 and centred on half the
                    // screen height.
                    this.dialog = Menu.create(1, -1, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte)2, (byte)2, levelText(609), false, 1);
                    this.dialog.paint(g);
                    if (this.fadeAlpha > 0) {
                    }
                    break;
                }
                case -1:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 12:
                case 13:
                case 14:
                case 15:
                case 17:
                case 18:
                case 30:
                case 31:
                case 62:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 77:
                case 79:
                case 80:
                case 112: {
                    // State 10 shares this branch but sets the centre hint instead of
                    // drawing the logo.
                    if (this.state == 10) {
                        if (this.activeWidget.isAtEnd()) {
                            setCenterHint((byte)1);
                        }
                        else {
                            setCenterHint((byte)0);
                        }
                    }
                    else if (this.fullRedraw) {
                        drawLogo(g);
                    }
                    if (this.activeMenu != null) {
                        this.activeMenu.paint(g);
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                        break;
                    }
                    break;
                }
                case 37:
                case 38:
                case 39:
                case 40:
                case 49:
                case 50:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 58:
                case 59:
                case 60: {
                    // The board is drawn only when puzzleMode is 3 or 4; state 53 draws it even
                    // without a fullRedraw request.
                    if ((this.state == 53 || this.fullRedraw) && (GameScene.puzzleMode == 3 || GameScene.puzzleMode == 4)) {
                        this.boardView.paint(g);
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                    }
                    if (this.summaryMenu != null) {
                        this.summaryMenu.paintItems(g);
                    }
                    if (this.activeMenu != null) {
                        this.activeMenu.paint(g);
                        break;
                    }
                    break;
                }
                case 42:
                case 43:
                case 45:
                case 46:
                case 47:
                case 48: {
                    if (GameScene.puzzleMode == 3 || GameScene.puzzleMode == 4) {
                        this.tutorialBoard.paint(g);
                    }
                    if (this.activeWidget != null) {
                        // negative values are drawn by magnitude with the up arrow (dir 0), pointing above
                        for (int i = 0; i < GameScene.hintArrowX.length && GameScene.hintArrowX[i] >= 0; ++i) {
                            Menu.drawIcon(GameScene.hintArrowX[i], (GameScene.hintArrowY[i] >= 0) ? GameScene.hintArrowY[i] : (-GameScene.hintArrowY[i]), (byte)((GameScene.hintArrowY[i] >= 0) ? 1 : 0), (byte)((AppUtil.startTime % 400L < 200L) ? 1 : 0));
                        }
                        // The widget is hidden while activeMenu is up or while it has no
                        // characters to show.
                        if (this.activeMenu == null && this.activeWidget.bodyText.length != 0) {
                            this.activeWidget.paint(g);
                        }
                    }
                    if (this.activeMenu != null) {
                        this.activeMenu.paint(g);
                        break;
                    }
                    break;
                }
                case 32:
                case 33:
                case 34:
                case 35:
                case 36: {
                    if (this.fullRedraw) {
                        // tile the background with 22x22 frames
                        for (int tileY = 0; tileY < GameCanvas.screenHeight; tileY += 22) {
                            for (int tileX = 0; tileX < GameCanvas.screenWidth; tileX += 22) {
                                // Both loops step by 22, so (tileX + tileY) % 88 is only ever 0, 22, 44
                                // or 66; 66 is folded back to 22, giving the source columns 0, 22,
                                // 44, 22 along each diagonal. For example, tileX = 44 and tileY = 22
                                // gives 66, so column 22 is used.
                                Painter.drawFrameRegion(this.tileImage, ((tileX + tileY) % 88 == 66) ? 22 : ((tileX + tileY) % 88), 0, 22, 22, 0, tileX, tileY);
                            }
                        }
                    }
                    if (this.activeMenu != null) {
                        this.activeMenu.paint(g);
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                        break;
                    }
                    break;
                }
                case 11: {
                    if (GameScene.activeDialog != null) {
                        GameScene.activeDialog.paint(g);
                        if (!GameScene.activeDialog.paused) {
                            // segmented bar with its markers, filled part and knob
                            g.setColor(0);
                            // The track is half barHeight tall and starts a quarter of barHeight
                            // down, so it is centred vertically. With barHeight 16 it spans y + 4
                            // to y + 12, and the coloured fill below is inset one pixel on each
                            // side.
                            g.fillRect(this.arrowWidth, this.barY + (this.barHeight >> 2), GameScene.barCells * this.cellWidth, this.barHeight >> 1);
                            for (int i = 0; i <= this.barLevel; ++i) {
                                // In compact mode only the two end markers, index 0 and index
                                // barCells, are drawn.
                                if (!this.compact || (this.compact && (i == 0 || i == GameScene.barCells))) {
                                    // Markers step leftwards from barX by cellWidth, shifted left
                                    // by half barHeight. Indices up to barLevel use dimBarMarkerImage,
                                    // and indices from barLevel to barCells use barMarkerImage.
                                    // The marker at barLevel is drawn by both loops, with
                                    // the icon on top.
                                    Painter.drawFrameAt(this.dimBarMarkerImage, this.barX + -1 * (this.cellWidth * i) - (this.barHeight >> 1), this.barY);
                                }
                            }
                            g.setColor(7675977);
                            g.fillRect(this.arrowWidth, this.barY + (this.barHeight >> 2) + 1, GameScene.barCells * this.cellWidth, (this.barHeight >> 1) - 2);
                            for (int i = this.barLevel; i <= GameScene.barCells; ++i) {
                                if (!this.compact || (this.compact && (i == 0 || i == GameScene.barCells))) {
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                    g.drawImage((Image)this.barMarkerImage.value, this.barX + -1 * (this.cellWidth * i) - (this.barHeight >> 1), this.barY, 20);
                                }
                            }
                            if (this.barLevel >= 0) {
                                g.setColor(14155776);
                                // barValue is 16.16 fixed point, and the knob sits barValue >> 16
                                // pixels left of barX. For example, 0x50000 puts it 5 pixels left.
                                // The fill runs from arrowWidth to the knob, so its width shrinks as
                                // barValue grows.
                                g.fillRect(this.arrowWidth, this.barY + (this.barHeight >> 2) + 1, this.barX + -1 * (this.barValue >> 16) - this.arrowWidth, (this.barHeight >> 1) - 2);
                            }
                            Painter.drawFrameAt(this.flashVisible ? this.flashArrowImage : this.arrowImage, this.arrowX, this.arrowY);
                            this.knobSprite.drawAt(this.barX + -1 * (this.barValue >> 16), this.knobY, !this.barFalling, false);
                        }
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                        break;
                    }
                    break;
                }
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    Painter.drawFrameAt(this.backgroundSprite, 0, 0);
                    // Actor positions are 16.16 fixed point, and empty slots are skipped.
                    for (int i = 0; i < this.actors.length; ++i) {
                        if (this.actors[i] != null) {
                            this.actors[i].drawAt(this.actors[i].posX >> 16, this.actors[i].posY >> 16, this.actors[i].flipX, false);
                        }
                    }
                    // in these sub-states of state 23 only the scene itself is drawn
                    if (this.state == 23 && (this.subState & 0xFFFFFFF0) == 0x10) {
                        // The mask matches subState 16 to 31 only; a negative byte sign-extends
                        // and never matches. Only the widget and dialog layers are skipped; the
                        // banners after the switch are still drawn.
                        break;
                    }
                    // The widget and summaryMenu appear only when allowContinue is false, and
                    // activeMenu only when it is true, so these layers never show together.
                    if (this.activeWidget != null && !this.allowContinue) {
                        this.activeWidget.paint(g);
                    }
                    if (this.summaryMenu != null && !this.allowContinue) {
                        this.summaryMenu.paint(g);
                    }
                    if (this.activeMenu != null && this.allowContinue) {
                        this.activeMenu.paint(g);
                        break;
                    }
                    break;
                }
                case 25: {
                    this.activeWidget.paint(g);
                    Painter.drawFrameAt(this.buttonImage, GameCanvas.screenWidth - ((Image)this.buttonImage.value).getWidth() >> 1, GameCanvas.screenHeight - ((Image)this.buttonImage.value).getHeight() >> 1);
                    break;
                }
                case 26: {
                    // The centre hint is 1 once there is no widget or it has reached its end, and 3
                    // otherwise.
                    setCenterHint((this.activeWidget == null || this.activeWidget.isAtEnd()) ? (byte)1 : (byte)3);
                    paintFrame(g);
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                    }
                    if (this.dialog != null) {
                        this.dialog.paint(g);
                        break;
                    }
                    break;
                }
            }
            // Banner value 3 replaces the overlay with a counter centred half an item height above
            // the bottom edge.
            if (GameScene.centerHint == 3) {
                Menu.drawIcon(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (Menu.iconSize >> 1), (byte)1, (byte)0);
            }
            else {
                drawPage(GameScene.centerHintImage, GameScene.centerHint, (byte)2, 1);
            }
            drawPage(GameScene.rightHintImage, GameScene.rightHint, (byte)3, 8);
            // fullRedraw is a one-shot request cleared after every frame. The logo, board and tiled
            // background are redrawn only on frames where it was set again, except for state 53's
            // board.
            this.fullRedraw = false;
            // This flag is set only after a normal frame, never on the loadingShown or gaugeShown path.
            GameCanvas.fixedStep = true;
            return;
        }
        if (this.fullRedraw) {
            drawLogo(g);
        }
        if (this.loadingMenu != null) {
            this.loadingMenu.paint(g);
        }
        if (this.gaugeShown) {
            // The gauge spans the middle three fifths of the width at three quarters of the
            // height. On a 240x320 screen that is x 48, y 240, width 144.
            drawGauge(g, this.progress, GameCanvas.screenWidth / 5, 3 * GameCanvas.screenHeight / 4, 3 * GameCanvas.screenWidth / 5, 10, 16739839, 11141290);
        }
        this.fullRedraw = false;
    }

    // Drives the game's scene flow. The per-frame update reads the pressed key, moves between
    // game states, runs the menus and dialogs, and plays the scripted animation steps.
    /**
     * Runs one frame: visibility and loading handling, the key sequence, then the current state.
     * The GameCanvas input fields are cleared at the end, so each key press is acted on in one
     * frame only.
     */
    public final void update() {
        // lastUpdateState mirrors state as of the start of the latest update. It is static, so it is
        // shared across instances.
        if (lastUpdateState != state) {
            lastUpdateState = state;
        }
        // While the canvas is not visible nothing is handled. pressedKey and keyState are left for
        // the first visible frame because the end-of-frame clear is skipped too.
        if (!GameCanvas.visible) {
            return;
        }
        // After a lag or a hide, everything including both puzzle boards is marked for repaint.
        if (GameCanvas.lagged || GameCanvas.hidden) {
            if (GameCanvas.hidden && !transitioning) {
                // Integer.MAX_VALUE acts as a made-up key. States 11, 52 and 53 treat it like keys
                // 97 and -7 and leave for their menus, so coming back from hidden interrupts play.
                // It is not posted when transitioning was set since the previous frame.
                GameCanvas.pressedKey = Integer.MAX_VALUE;
            }
            GameCanvas.lagged = false;
            GameCanvas.hidden = false;
            GameCanvas.fixedStep = false;
            fullRedraw = true;
            if (boardView != null) {
                boardView.dirty = true;
            }
            if (tutorialBoard != null) {
                tutorialBoard.dirty = true;
            }
        }
        // transitioning covers only the frame straight after it is set; it is cleared here
        // whatever happened.
        transitioning = false;
        // While loadingShown or gaugeShown, the loading overlay drives the frame, and most states are not
        // handled until the load finishes.
        if (loadingShown || gaugeShown) {
            GameCanvas.fixedStep = false;
            if (loadingMenu == null) {
                fullRedraw = true;
                // The dialog is built once and kept in loadingMenu, so it is not rebuilt every frame.
                // Its top is at screenHeight / 2.
                loadingMenu = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, 1, true, 1);
                loadingMenu.setTextAndLayout(levelText(savingMessage ? 1351 : 628));
            }
            if (stage != -1) {
                // States 19 and 24 are re-entered every frame during the load and return before
                // any staged step runs.
                if (state == 19 || state == 24) {
                    enterState(state);
                    return;
                }
                // levelLoading means a level load is in progress. loadingLevel holds the level passed to
                // updateStage, and nothing else runs this frame.
                if (levelLoading) {
                    updateStage(loadingLevel);
                    return;
                }
                // resourcesLoading runs a staged step and then falls through to the finish check.
                // saveRunning runs the save step and returns.
                if (resourcesLoading) {
                    runStage();
                } else if (saveRunning) {
                    updateSaveStep();
                    return;
                }
            }
            // stage -1 with loadingLevel set means a level load has just completed. The state queued
            // in nextStateCode is entered once, and loadingLevel goes back to -1 so this does not
            // repeat. menuAfterLoad becomes allowContinue, so state 16 opens with its menu enabled
            // when menuAfterLoad was set, as state 26 does.
            if (stage == -1 && loadingLevel != -1) {
                // underflowAfterLoad is a one-shot request set in state 56. It sets barUnderflow and flag 117
                // in the dialog script, then is cleared.
                if (underflowAfterLoad) {
                    underflowAfterLoad = false;
                    barUnderflow = true;
                    DialogScript.instance.setFlag((short) 0, (byte) 117);
                }
                // The key that ended the load is dropped so the new state does not handle it.
                GameCanvas.pressedKey = 0;
                enterState(nextStateCode);
                allowContinue = menuAfterLoad;
                loadingLevel = -1;
            }
            // loadingFinished ends the overlay and lets this frame continue. Otherwise the frame
            // stops here unless puzzleMode is 3 or 4.
            if (loadingFinished) {
                loadingShown = false;
            } else if (puzzleMode != 3 && puzzleMode != 4) {
                return;
            }
        }
        // A frameMs of 0 skips this block, so the divisions never divide by zero.
        if (GameCanvas.frameMs > 0) {
            if (targetRate <= 0) {
                // targetRate is the target rate in 16.16 fixed point, computed once. A frameMs of
                // 50 gives 65536000 / 50 = 1310720, which is 20.0.
                targetRate = 65536000 / GameCanvas.frameMs;
            }
            // frameScale starts at 1.0 in 16.16 unless the measured rate below replaces it.
            frameScale = 65536;
            int candidate;
            // The measured rate uses the same scale as targetRate: an elapsedMillis of 1000 gives
            // 65536, or 1.0.
            if (AppUtil.elapsedMillis > 0 && AppUtil.elapsedMillis >= 1000 && (candidate = 65536000 / AppUtil.elapsedMillis) > targetRate) {
                frameScale = (int) (((long) candidate << 32) / targetRate >> 16);
            }
        }
        // A fixed sequence of key presses sets keySequenceDone for this frame.
        // The sequence is keyState 256, 128, 256, 256, then 512. keySequenceStep counts matched presses
        // from 0 to 4. A wrong value or any other non-zero keyState resets it to 0, and a frame
        // with keyState 0 keeps the count.
        if (GameCanvas.keyState == 256) {
            if (keySequenceStep == 0) {
                keySequenceStep = (byte) (keySequenceStep + 1);
            } else if (keySequenceStep == 2) {
                keySequenceStep = (byte) (keySequenceStep + 1);
            } else if (keySequenceStep == 3) {
                keySequenceStep = (byte) (keySequenceStep + 1);
            } else {
                keySequenceStep = 0;
            }
        } else if (GameCanvas.keyState == 128) {
            if (keySequenceStep == 1) {
                keySequenceStep = (byte) (keySequenceStep + 1);
            } else {
                keySequenceStep = 0;
            }
        } else if (GameCanvas.keyState == 512) {
            // 512 ends the sequence either way. After the full sequence it sets keySequenceDone for
            // this frame, and the count restarts at 0.
            if (keySequenceStep == 4) {
                keySequenceDone = true;
            }
            keySequenceStep = 0;
        } else if (GameCanvas.keyState != 0) {
            keySequenceStep = 0;
        }
        // Cases leave the switch in one of three ways. break mainBlock skips item selection, break
        // innerBlock supplies labelText directly, and a plain break supplies textId, which is
        // looked up below. The last two both select that text in menu, which is how coming back
        // from a confirm dialog puts the cursor back on the item that opened it.
        mainBlock:
        {
            Menu menu;
            String labelText;
            innerBlock:
            {
                int textId;
                switch (state) {
                    // State -1 is the title menu. Key 97 or -7, or choosing anything but text 620,
                    // goes to main menu 4 with text 726 selected. Choosing 620 takes the resume
                    // path, and with no dialog a new game starts at level 1.
                    case -1:
                        underflowAfterLoad = false;
                        barUnderflow = false;
                        // resumeFlag, set by the 620 choice, makes the next frame in this state
                        // start the game instead of reading keys.
                        if (!resumeFlag) {
                            int beginSession = 0;
                            int resumeChosen = 0;
                            if (GameCanvas.pressedKey == 97) {
                                enterState((byte) 4);
                                activeMenu.selectItem(levelText(726));
                            } else if (GameCanvas.pressedKey == -7) {
                                enterState((byte) 4);
                                activeMenu.selectItem(levelText(726));
                            } else if (activeMenu != null && activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 4);
                                    activeMenu.selectItem(levelText(726));
                                } else {
                                    resumeChosen = 1;
                                    beginSession = 1;
                                }
                            } else if (activeMenu == null) {
                                beginSession = 1;
                            }
                            if (beginSession != 0) {
                                // Fresh session: sound is reset, levelResults becomes 6 by 3, the
                                // dialog script gets a 128-bit flag buffer, and level and
                                // difficulty both go back to 1.
                                SoundPlayer.reset();
                                levelResults = new byte[6][3];
                                DialogScript.bitBuffer = AppUtil.newBitSet(128);
                                instance.levelNumber = 1;
                                instance.savedLevel = 1;
                                if (resumeChosen != 0) {
                                    resumeFlag = true;
                                    // active is cleared by state 9, and then the save step is not
                                    // run here.
                                    if (active) {
                                        updateSaveStep();
                                    }
                                } else {
                                    // Start of a level load. loadingLevel carries the level,
                                    // nextStateCode 16 is entered once stage returns to -1, and
                                    // menuAfterLoad false makes state 16 start with allowContinue
                                    // false.
                                    levelLoading = true;
                                    loadingLevel = levelNumber;
                                    nextStateCode = 16;
                                    menuAfterLoad = false;
                                    startLoading();
                                    updateStage(instance.levelNumber);
                                }
                            }
                            break mainBlock;
                        }
                        // This consumes resumeFlag, then starts loading levelNumber.
                        resumeFlag = false;
                        levelLoading = true;
                        loadingLevel = levelNumber;
                        nextStateCode = 16;
                        menuAfterLoad = false;
                        startLoading();
                        instance.updateStage(instance.levelNumber);
                        break mainBlock;
                    case 1:
                        // An elapsedTime of -1 pauses the splash timer.
                        if (elapsedTime != -1) {
                            elapsedTime += AppUtil.elapsedMillis;
                        }
                        // In the splash sequence 78, 1, 2, each state waits until finished is set
                        // and 4500 ms have accumulated, then releases its background image and
                        // moves on.
                        if (finished) {
                            if (stage != -1) {
                                runStage();
                            }
                            if (elapsedTime >= 4500L) {
                                ImageCache.release(splashImage.index);
                                splashImage = null;
                                enterState((byte) 2);
                            }
                        }
                        break mainBlock;
                    case 2:
                        if (elapsedTime != -1) {
                            elapsedTime += AppUtil.elapsedMillis;
                        }
                        if (finished) {
                            if (stage != -1) {
                                runStage();
                            }
                            if (elapsedTime >= 4500L) {
                                // If a staged load is still running, control passes to the loading
                                // overlay. Otherwise loadSaveFile true gives state 5 and false
                                // gives state 9.
                                if (stage != -1) {
                                    loadingShown = true;
                                    loadingFinished = false;
                                } else if (!instance.loadSaveFile()) {
                                    enterState((byte) 9);
                                } else {
                                    enterState((byte) 5);
                                }
                            }
                        }
                        break mainBlock;
                    case 3:
                        // keyState 64 leaves with titleDismissed set.
                        if (GameCanvas.keyState == 64) {
                            titleDismissed = true;
                            enterState((byte) 4);
                        }
                        break mainBlock;
                    case 4:
                        // The key sequence from the main menu opens state 70.
                        if (keySequenceDone) {
                            SoundPlayer.reset();
                            enterState((byte) 70);
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey == 97) {
                            enterState((byte) 8);
                            break mainBlock;
                        }
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            Object action;
                            if ((action = activeMenu.currentItem()).equals(levelText(714))) {
                                enterState((byte) 8);
                            } else if (action.equals(levelText(718))) {
                                enterState((byte) 6);
                            } else if (action.equals(levelText(722))) {
                                enterState((byte) 7);
                            } else if (action.equals(levelText(1174))) {
                                // Loading starts at the stored savedLevel, which state 23
                                // advances after a completed level.
                                SoundPlayer.reset();
                                instance.levelNumber = savedLevel;
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                nextStateCode = 16;
                                menuAfterLoad = false;
                                startLoading();
                                instance.updateStage(instance.levelNumber);
                            } else if (action.equals(levelText(726))) {
                                enterState((byte) -1);
                            } else if (action.equals(levelText(635))) {
                                enterState((byte) 80);
                            } else if (action.equals(levelText(775))) {
                                enterState((byte) 30);
                            }
                        }
                        break mainBlock;
                    case 5:
                        // Both choices go to state 3. Text 620 resumes sound; any other choice
                        // resets and pauses it.
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            if (activeMenu.currentItem().equals(levelText(620))) {
                                SoundPlayer.resume();
                                firstSoundPrompt = false;
                                enterState((byte) 3);
                            } else {
                                SoundPlayer.reset();
                                SoundPlayer.pause();
                                firstSoundPrompt = false;
                                enterState((byte) 3);
                            }
                        }
                        break mainBlock;
                    case 6:
                    case 7:
                    case 10: {
                        // Keys 97 and -7 always leave. An accepted key leaves only in state 10,
                        // whose widget is then disposed. States 6 and 7 return with the item that
                        // opened them selected.
                        boolean accepted = activeWidget.handleKey(GameCanvas.pressedKey);
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7 && (!accepted || state != 10)) {
                            break mainBlock;
                        }
                        String text = null;
                        if (state != 10) {
                            if (state == 7) {
                                text = levelText(722);
                            } else {
                                text = levelText(718);
                            }
                        } else {
                            activeWidget.dispose();
                        }
                        enterState((byte) 4);
                        if (text != null) {
                            menu = activeMenu;
                            labelText = text;
                            break innerBlock;
                        }
                        break mainBlock;
                    }
                    case 8:
                        // activeMenu may be null here, and then no key is handled.
                        if (activeMenu != null) {
                            if (GameCanvas.pressedKey == 97 || GameCanvas.pressedKey == -7) {
                                enterState((byte) 4);
                                menu = activeMenu;
                                textId = 714;
                                break;
                            }
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 4);
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                        }
                        break mainBlock;
                    case 9:
                        // Text 620 clears active and goes to state 5; any other choice leaves the
                        // scene.
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            if (activeMenu.currentItem().equals(levelText(620))) {
                                active = false;
                                enterState((byte) 5);
                            } else {
                                instance.exitScene();
                            }
                        }
                        break mainBlock;
                    case 11:
                        // Script playback. Keys -7 and 97 and the MAX_VALUE key open pause menu
                        // 12; other keys go to the script.
                        setCenterHint((byte) 1);
                        // Dismissing the end-of-script widget goes to 19 when the script ended
                        // running, and to 24 otherwise.
                        if (activeWidget != null && (GameCanvas.pressedKey == 97 || activeWidget.handleKey(GameCanvas.pressedKey))) {
                            activeWidget = null;
                            if (activeDialog.running) {
                                enterState((byte) 19);
                                break mainBlock;
                            }
                            enterState((byte) 24);
                            break mainBlock;
                        }
                        // The key sequence ends the script at once by marking it exhausted and
                        // running, which produces the same end widget as a normal finish.
                        if (keySequenceDone) {
                            activeDialog.exhausted = true;
                            activeDialog.running = true;
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey != -7 && GameCanvas.pressedKey != Integer.MAX_VALUE && GameCanvas.pressedKey != 97) {
                            if (activeDialog != null) {
                                if (activeWidget == null) {
                                    if (activeDialog.exhausted) {
                                        // This is built once the script is exhausted; a non-null
                                        // activeWidget stops it being rebuilt. A running script
                                        // shows text 1182 with the level number inserted and 1195
                                        // below it; otherwise text 760 is shown.
                                        StringBuffer buffer = new StringBuffer();
                                        if (activeDialog.running) {
                                            buffer.append(Menu.format(levelText(1182), levelNumber));
                                            buffer.append("\n");
                                            buffer.append(levelText(1195));
                                        } else {
                                            buffer.append(levelText(760));
                                        }
                                        activeWidget = Menu.create(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, false, true, buffer.toString(), "", (byte) 0, (byte) 2, true, true);
                                        if (activeWidget.outerHeight < DialogScript.canvasMain.outerHeight + 8) {
                                            activeWidget.setBounds(0, DialogScript.canvasMain.outerHeight + 8);
                                        }
                                    } else {
                                        // While the script is paused, only key 8 reaches it; other
                                        // keys are replaced by 0.
                                        if (activeDialog.paused && GameCanvas.pressedKey != 8) {
                                            GameCanvas.pressedKey = 0;
                                        }
                                        activeDialog.update(GameCanvas.pressedKey);
                                        // A script node of kind 15 plays, in mode 2, the puzzle
                                        // the level table names for this level; state 56 hands
                                        // a win back as counter += ScriptEvent.winDelta.
                                        if (activeDialog.currentNode != null && activeDialog.currentNode.kind == 15 && loadLevelPuzzle()) {
                                            gameMode = 2;
                                            enterState((byte) 32);
                                            break mainBlock;
                                        }
                                        updateNodeColor();
                                        updateBar();
                                        refreshDirection();
                                        if (knobChildSprite != null) {
                                            knobChildSprite.advance();
                                        }
                                        // Layer B always advances; layer A holds still while the
                                        // script is paused.
                                        if (!activeDialog.paused && knobSprite != null) {
                                            knobSprite.advance();
                                        }
                                    }
                                } else {
                                    // With a widget showing, the script still updates each frame,
                                    // but with key 0.
                                    updateBar();
                                    activeDialog.update(0);
                                    refreshDirection();
                                    if (knobChildSprite != null) {
                                        knobChildSprite.advance();
                                    }
                                    if (!activeDialog.paused && knobSprite != null) {
                                        knobSprite.advance();
                                    }
                                }
                            }
                            break mainBlock;
                        }
                        instance.enterState((byte) 12);
                        break mainBlock;
                    case 12:
                        // Pause menu. Key 97 frees everything and goes to the main menu. Key -7
                        // drops the credits sprite and background and resumes the script.
                        if (GameCanvas.pressedKey == 97) {
                            releaseAll();
                            instance.enterState((byte) 4);
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey == -7) {
                            if (titleImage != null) {
                                ImageCache.release(titleImage.index);
                                titleImage = null;
                            }
                            if (backgroundImage != null) {
                                ImageCache.release(backgroundImage.index);
                                backgroundImage = null;
                            }
                            instance.enterState((byte) 11);
                            break mainBlock;
                        }
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            Object action;
                            // Unmatched choices resume the script the same way as -7. Text 635
                            // opens the options as state 112 so they return here.
                            if ((action = activeMenu.currentItem()).equals(levelText(1178))) {
                                instance.enterState((byte) 13);
                            } else if (action.equals(levelText(635))) {
                                enterState((byte) 112);
                            } else if (action.equals(levelText(754))) {
                                instance.enterState((byte) 14);
                            } else if (action.equals(levelText(714))) {
                                instance.enterState((byte) 15);
                            } else {
                                if (titleImage != null) {
                                    ImageCache.release(titleImage.index);
                                    titleImage = null;
                                }
                                if (backgroundImage != null) {
                                    ImageCache.release(backgroundImage.index);
                                    backgroundImage = null;
                                }
                                instance.enterState((byte) 11);
                            }
                        }
                        break mainBlock;
                    case 13:
                        // Confirm dialogs 13, 14 and 15 return to pause menu 12, with the opening
                        // item selected, on key 97, key -7 or any choice but 620. Text 620
                        // restarts the level, goes to the main menu, or leaves the scene,
                        // respectively.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 12);
                                    menu = activeMenu;
                                    textId = 1178;
                                    break;
                                }
                                releaseAll();
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                nextStateCode = 16;
                                startLoading();
                                updateStage(instance.levelNumber);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 12);
                        menu = activeMenu;
                        textId = 1178;
                        break;
                    case 14:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 12);
                                    menu = activeMenu;
                                    textId = 754;
                                    break;
                                }
                                enterState((byte) 4);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 12);
                        menu = activeMenu;
                        textId = 754;
                        break;
                    case 15:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 12);
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                releaseAll();
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 12);
                        menu = activeMenu;
                        textId = 714;
                        break;
                    case 16:
                        // State 16 is entered after a level load.
                        if (GameCanvas.pressedKey == 97) {
                            releaseAll();
                            instance.enterState((byte) 4);
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey == -7) {
                            instance.enterState((byte) 17);
                            break mainBlock;
                        }
                        // The menu takes keys only once allowContinue is set. Until then keys go
                        // to activeWidget, which must exist, and an accepted key enables the menu.
                        if (allowContinue && activeMenu.handleKey(GameCanvas.pressedKey)) {
                            Object action;
                            // Text 1170 enters play. Level 1 goes through state 25 first; other
                            // levels go straight to the script in state 11.
                            if ((action = activeMenu.currentItem()).equals(levelText(1170))) {
                                if (titleImage != null) {
                                    ImageCache.release(titleImage.index);
                                    titleImage = null;
                                }
                                if (backgroundImage != null) {
                                    ImageCache.release(backgroundImage.index);
                                    backgroundImage = null;
                                }
                                if (levelNumber != 1) {
                                    enterState((byte) 11);
                                    break mainBlock;
                                }
                                barUnderflow = false;
                                enterState((byte) 25);
                                break mainBlock;
                            }
                            if (action.equals(levelText(754))) {
                                instance.enterState((byte) 17);
                                break mainBlock;
                            }
                            if (action.equals(levelText(714))) {
                                enterState((byte) 18);
                            }
                            break mainBlock;
                        }
                        if (activeWidget.handleKey(GameCanvas.pressedKey)) {
                            allowContinue = true;
                            setCenterHint((byte) 2);
                            setRightHint((byte) 1);
                        }
                        break mainBlock;
                    case 17:
                        // States 17 and 18 confirm items 754 and 714 of state 16, and return there
                        // with that item selected and the menu enabled.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    releaseAll();
                                    instance.enterState((byte) 4);
                                } else {
                                    enterState((byte) 16);
                                    activeMenu.selectItem(levelText(754));
                                    allowContinue = true;
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 16);
                        activeMenu.selectItem(levelText(754));
                        allowContinue = true;
                        break mainBlock;
                    case 18:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    exitScene();
                                } else {
                                    enterState((byte) 16);
                                    activeMenu.selectItem(levelText(714));
                                    allowContinue = true;
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 16);
                        activeMenu.selectItem(levelText(714));
                        allowContinue = true;
                        break mainBlock;
                    case 24:
                        // Entering as 24 sets the 16 bit of subState, which state 23 reads to tear
                        // down at once without asking. The case then runs the same code as 19.
                        subState |= 16;
                    case 19:
                        // While allowContinue is false the script plays one step per scriptStep. A
                        // step ends only when every entry in it has bit 0 of its flags set.
                        // Entries within a step run side by side, last index first.
                        if (!allowContinue) {
                            // Each script entry is {command, actor, arg1, arg2, flags}; bit 0 of flags marks it done.
                            if (animationScript != null && scriptStep < animationScript.length) {
                                // stepDone stays 1 only if no entry was pending when checked this
                                // frame, so a step ends one frame after its last entry finishes.
                                int stepDone = 1;
                                for (int rowIndex = animationScript[scriptStep].length - 1; rowIndex >= 0; rowIndex--) {
                                    if ((animationScript[scriptStep][rowIndex][4] & 1) == 0) {
                                        stepDone = 0;
                                        int[] row;
                                        int newFlags;
                                        switch (animationScript[scriptStep][rowIndex][0]) {
                                            case 0: {
                                                // Command 0 moves an actor. actorSteps of 0 means
                                                // this actor has no move in progress, so the move
                                                // starts here. Bits 1 to 15 of flags become the
                                                // speed factor in actorSpeeds, which is a byte, so
                                                // only the low 8 bits survive.
                                                if (actorSteps[animationScript[scriptStep][rowIndex][1]] == 0) {
                                                    actorSpeeds[animationScript[scriptStep][rowIndex][1]] = (byte) (animationScript[scriptStep][rowIndex][4] >> 1 & 32767);
                                                    int startX = actors[animationScript[scriptStep][rowIndex][1]].posX >> 16;
                                                    int startY = actors[animationScript[scriptStep][rowIndex][1]].posY >> 16;
                                                    int targetX = animationScript[scriptStep][rowIndex][2] >> 16;
                                                    int targetY = animationScript[scriptStep][rowIndex][3] >> 16;
                                                    // The result is unpacked below as x in the high 16
                                                    // bits and y in the low 16 bits, both signed. A
                                                    // result of 0 completes the entry at once.
                                                    actorSteps[animationScript[scriptStep][rowIndex][1]] = computeUnitVector(startX, startY, targetX, targetY);
                                                    if (actorSteps[animationScript[scriptStep][rowIndex][1]] == 0) {
                                                        row = animationScript[scriptStep][rowIndex];
                                                        newFlags = row[4] + 1;
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                // Unpacking 0x0003FFFE gives stepX 3 << 2 = 12 and
                                                // stepY -2 << 2 = -8. Each is multiplied by the
                                                // speed factor and added to the 16.16 position.
                                                int stepX = actorSteps[animationScript[scriptStep][rowIndex][1]] >> 16 << 2;
                                                int stepY = actorSteps[animationScript[scriptStep][rowIndex][1]] << 16 >> 16 << 2;
                                                actors[animationScript[scriptStep][rowIndex][1]].posX += stepX * actorSpeeds[animationScript[scriptStep][rowIndex][1]];
                                                actors[animationScript[scriptStep][rowIndex][1]].posY += stepY * actorSpeeds[animationScript[scriptStep][rowIndex][1]];
                                                int posX = actors[animationScript[scriptStep][rowIndex][1]].posX >> 16;
                                                int posY = actors[animationScript[scriptStep][rowIndex][1]].posY >> 16;
                                                int limitX = animationScript[scriptStep][rowIndex][2] >> 16;
                                                int limitY = animationScript[scriptStep][rowIndex][3] >> 16;
                                                int reachedX = 0;
                                                int reachedY = 0;
                                                // Each axis counts as reached within 1 pixel of the
                                                // target, checked in the direction of travel, so a
                                                // frame that passes the target still ends the move.
                                                if (stepX >= 0 && posX >= limitX - 1 || stepX < 0 && posX <= limitX + 1) {
                                                    reachedX = 1;
                                                }
                                                if (stepY >= 0 && posY >= limitY - 1 || stepY < 0 && posY <= limitY + 1) {
                                                    reachedY = 1;
                                                }
                                                if (reachedX != 0 && reachedY != 0) {
                                                    // Arrival sets bit 0 and clears actorSteps, so the
                                                    // actor's next move recomputes its step. If bit 16
                                                    // is set, bits 17 and up index another entry in this
                                                    // step, and that entry's flags are decremented. If
                                                    // that entry had bit 0 set, this clears it, so it
                                                    // becomes pending and starts.
                                                    animationScript[scriptStep][rowIndex][4]++;
                                                    actorSteps[animationScript[scriptStep][rowIndex][1]] = 0;
                                                    if ((animationScript[scriptStep][rowIndex][4] >> 16 & 1) != 0) {
                                                        row = animationScript[scriptStep][animationScript[scriptStep][rowIndex][4] >> 17];
                                                        newFlags = row[4] - 1;
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            case 1:
                                                // Commands 1, 2 and 3 act once and complete in the
                                                // same pass by incrementing flags. Command 1 starts
                                                // sequence arg1 with arg2 > 0 as its second
                                                // argument.
                                                actors[animationScript[scriptStep][rowIndex][1]].playSequence(animationScript[scriptStep][rowIndex][2], animationScript[scriptStep][rowIndex][3] > 0, true);
                                                row = animationScript[scriptStep][rowIndex];
                                                newFlags = row[4] + 1;
                                                break;
                                            case 2:
                                                actors[animationScript[scriptStep][rowIndex][1]].flipX = animationScript[scriptStep][rowIndex][2] > 0;
                                                actors[animationScript[scriptStep][rowIndex][1]].upright = animationScript[scriptStep][rowIndex][3] > 0;
                                                row = animationScript[scriptStep][rowIndex];
                                                newFlags = row[4] + 1;
                                                break;
                                            case 3:
                                                // The actor slot is emptied here, so later entries
                                                // must not name this actor. The advance loop below
                                                // skips null slots.
                                                actors[animationScript[scriptStep][rowIndex][1]].release();
                                                actors[animationScript[scriptStep][rowIndex][1]] = null;
                                                row = animationScript[scriptStep][rowIndex];
                                                newFlags = row[4] + 1;
                                                break;
                                            case 4:
                                                // Commands 4 and 5 set flags to exactly 1 rather
                                                // than incrementing, so any link bits are discarded.
                                                // Command 4 attaches a new AnimatedSprite built from
                                                // arg2 in child slot arg1 and starts the sequence
                                                // held in flags >> 1.
                                                actors[animationScript[scriptStep][rowIndex][1]].updateChildren = true;
                                                actors[animationScript[scriptStep][rowIndex][1]].setChild(animationScript[scriptStep][rowIndex][2], new AnimatedSprite((short) animationScript[scriptStep][rowIndex][3]));
                                                actors[animationScript[scriptStep][rowIndex][1]].setChildSequence(animationScript[scriptStep][rowIndex][2], animationScript[scriptStep][rowIndex][4] >> 1, true);
                                                row = animationScript[scriptStep][rowIndex];
                                                newFlags = 1;
                                                break;
                                            case 5:
                                                actors[animationScript[scriptStep][rowIndex][1]].releaseChild(animationScript[scriptStep][rowIndex][2]);
                                                row = animationScript[scriptStep][rowIndex];
                                                newFlags = 1;
                                                break;
                                            // Command codes other than 0 to 5 are left pending.
                                            default:
                                                continue;
                                        }
                                        row[4] = newFlags;
                                    }
                                }
                                // When the last step finishes, resultsDelay restarts at 3000 ms, the
                                // wait before the results panel opens by itself.
                                if (stepDone != 0) {
                                    scriptStep++;
                                    if (scriptStep >= animationScript.length) {
                                        resultsDelay = 3000;
                                    }
                                }
                            }
                            // Every live actor advances each frame while allowContinue is false,
                            // including after the last step.
                            for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
                                if (actors[actorIndex] != null) {
                                    actors[actorIndex].advance();
                                }
                            }
                        }
                        // With allowContinue set, the results menu takes keys. Key 97 frees the
                        // background and all actors and goes to the main menu. Texts 714 and 754
                        // set subState value 1 or 2 before their confirm dialogs, so state 23
                        // knows where to go afterwards.
                        if (allowContinue) {
                            if (GameCanvas.pressedKey == 97) {
                                SoundPlayer.reset();
                                ImageCache.release(backgroundSprite.index);
                                backgroundSprite = null;
                                for (int actorIndex = actors.length - 1; actorIndex >= 0; actorIndex--) {
                                    if (actors[actorIndex] != null) {
                                        actors[actorIndex].release();
                                        actors[actorIndex] = null;
                                    }
                                }
                                actors = null;
                                animationScript = null;
                                actorSpeeds = null;
                                enterState((byte) 4);
                                break mainBlock;
                            }
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeMenu.currentItem()).equals(levelText(714))) {
                                    subState |= 1;
                                    enterState((byte) 22);
                                } else if (action.equals(levelText(754))) {
                                    subState |= 2;
                                    enterState((byte) 21);
                                } else if (action.equals(levelText(1178))) {
                                    enterState((byte) 20);
                                } else if (action.equals(levelText(1174))) {
                                    enterState((byte) 23);
                                }
                            }
                            break mainBlock;
                        }
                        // If the results panel is up but the menu is not yet enabled, key 97 or
                        // keyState 64 enables it.
                        if (!allowContinue && activeWidget != null && (GameCanvas.pressedKey == 97 || GameCanvas.keyState == 64)) {
                            setCenterHint((byte) 2);
                            allowContinue = true;
                            break mainBlock;
                        }
                        // The panel opens on key 97 or keyState 64, or once the script has ended
                        // and resultsDelay has run out.
                        if (!allowContinue && activeWidget == null && (GameCanvas.pressedKey == 97 || GameCanvas.keyState == 64 || scriptStep >= animationScript.length && resultsDelay <= 0)) {
                            // Skipping: run every remaining script step at once.
                            if (scriptStep < animationScript.length) {
                                while (scriptStep < animationScript.length) {
                                    int stepDone = 1;
                                    for (int rowIndex = animationScript[scriptStep].length - 1; rowIndex >= 0; rowIndex--) {
                                        if ((animationScript[scriptStep][rowIndex][4] & 1) == 0) {
                                            stepDone = 0;
                                            int[] row;
                                            int newFlags;
                                            switch (animationScript[scriptStep][rowIndex][0]) {
                                                case 0: {
                                                    // When skipping, moves are not stepped: the actor is
                                                    // placed directly at the target, which is already in
                                                    // 16.16 units.
                                                    int destX = animationScript[scriptStep][rowIndex][2];
                                                    int destY = animationScript[scriptStep][rowIndex][3];
                                                    actors[animationScript[scriptStep][rowIndex][1]].posX = destX;
                                                    actors[animationScript[scriptStep][rowIndex][1]].posY = destY;
                                                    animationScript[scriptStep][rowIndex][4]++;
                                                    actorSteps[animationScript[scriptStep][rowIndex][1]] = 0;
                                                    if ((animationScript[scriptStep][rowIndex][4] >> 16 & 1) != 0) {
                                                        row = animationScript[scriptStep][animationScript[scriptStep][rowIndex][4] >> 17];
                                                        newFlags = row[4] - 1;
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                case 1:
                                                    actors[animationScript[scriptStep][rowIndex][1]].playSequence(animationScript[scriptStep][rowIndex][2], animationScript[scriptStep][rowIndex][3] > 0, true);
                                                    row = animationScript[scriptStep][rowIndex];
                                                    newFlags = row[4] + 1;
                                                    break;
                                                case 2:
                                                    actors[animationScript[scriptStep][rowIndex][1]].flipX = animationScript[scriptStep][rowIndex][2] > 0;
                                                    actors[animationScript[scriptStep][rowIndex][1]].upright = animationScript[scriptStep][rowIndex][3] > 0;
                                                    row = animationScript[scriptStep][rowIndex];
                                                    newFlags = row[4] + 1;
                                                    break;
                                                case 3:
                                                    actors[animationScript[scriptStep][rowIndex][1]].release();
                                                    actors[animationScript[scriptStep][rowIndex][1]] = null;
                                                    row = animationScript[scriptStep][rowIndex];
                                                    newFlags = row[4] + 1;
                                                    break;
                                                case 4:
                                                    actors[animationScript[scriptStep][rowIndex][1]].updateChildren = true;
                                                    actors[animationScript[scriptStep][rowIndex][1]].setChild(
                                                            animationScript[scriptStep][rowIndex][2],
                                                            new AnimatedSprite((short) animationScript[scriptStep][rowIndex][3])
                                                    );
                                                    actors[animationScript[scriptStep][rowIndex][1]].setChildSequence(animationScript[scriptStep][rowIndex][2], animationScript[scriptStep][rowIndex][4] >> 1, true);
                                                    row = animationScript[scriptStep][rowIndex];
                                                    newFlags = 1;
                                                    break;
                                                case 5:
                                                    actors[animationScript[scriptStep][rowIndex][1]].releaseChild(animationScript[scriptStep][rowIndex][2]);
                                                    row = animationScript[scriptStep][rowIndex];
                                                    newFlags = 1;
                                                    break;
                                                default:
                                                    continue;
                                            }
                                            row[4] = newFlags;
                                        }
                                    }
                                    if (stepDone != 0) {
                                        scriptStep++;
                                    }
                                }
                            }
                            // The panel is sized from a 176-pixel-wide layout. panelSize is 30 at
                            // width 176 and 40 at width 240, where the panel is 240 - 80 = 160
                            // wide and starts panelSize / 4 from the top.
                            resultsDelay = 3000;
                            int panelSize = 30 * GameCanvas.screenWidth / 176;
                            activeWidget = Menu.create(0, 2, panelSize, panelSize >> 2, GameCanvas.screenWidth - (panelSize << 1), GameCanvas.screenHeight, true, false, true, Menu.format(Menu.format(levelText(1210), levelNumber), levelText(levelWon ? 1221 : 1225)), "", (byte) 0, (byte) 2, false, false);
                            String text = null;
                            // barLevel values 0 to 5 pick the rating text. Outside that
                            // range text stays null.
                            switch (barLevel) {
                                case 0:
                                    text = levelText(1281);
                                    break;
                                case 1:
                                    text = levelText(1269);
                                    break;
                                case 2:
                                    text = levelText(1261);
                                    break;
                                case 3:
                                    text = levelText(1254);
                                    break;
                                case 4:
                                    text = levelText(1245);
                                    break;
                                case 5:
                                    text = levelText(1238);
                                    break;
                            }
                            // summaryMenu sits below activeWidget with a gap of panelSize / 8.
                            summaryMenu = Menu.create(0, 2, panelSize, (panelSize >> 3) + activeWidget.bottomEdge, GameCanvas.screenWidth - (panelSize << 1), GameCanvas.screenHeight, true, false, true, Menu.format(levelText(1229), text), "", (byte) 0, (byte) 2, false, false);
                            break mainBlock;
                        }
                        // This counts down every frame the panel has not opened. It is reset to
                        // 3000 when the script ends, so the wait is measured from there.
                        resultsDelay -= AppUtil.elapsedMillis;
                        break mainBlock;
                    case 20: {
                        // Confirm dialogs 20, 21 and 22 serve items 1178, 754 and 714 of the
                        // results menu. Declining sets returningToResults and returns to 19 when
                        // levelWon is set, otherwise to 24, with the item reselected. Text
                        // 620 in 20 replays the level after freeing the actors; in 21 and 22 it
                        // goes to state 23.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    returningToResults = true;
                                    if (levelWon) {
                                        enterState((byte) 19);
                                    } else {
                                        enterState((byte) 24);
                                    }
                                    menu = activeMenu;
                                    textId = 1178;
                                    break;
                                }
                                SoundPlayer.reset();
                                ImageCache.release(backgroundSprite.index);
                                backgroundSprite = null;
                                for (int actorIndex = actors.length - 1; actorIndex >= 0; actorIndex--) {
                                    if (actors[actorIndex] != null) {
                                        actors[actorIndex].release();
                                        actors[actorIndex] = null;
                                    }
                                }
                                actors = null;
                                animationScript = null;
                                actorSpeeds = null;
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                nextStateCode = 16;
                                startLoading();
                                updateStage(instance.levelNumber);
                            }
                            break mainBlock;
                        }
                        returningToResults = true;
                        if (levelWon) {
                            enterState((byte) 19);
                        } else {
                            enterState((byte) 24);
                        }
                        menu = activeMenu;
                        textId = 1178;
                        break;
                    }
                    case 21: {
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    returningToResults = true;
                                    if (levelWon) {
                                        enterState((byte) 19);
                                    } else {
                                        enterState((byte) 24);
                                    }
                                    menu = activeMenu;
                                    textId = 754;
                                    break;
                                }
                                enterState((byte) 23);
                            }
                            break mainBlock;
                        }
                        returningToResults = true;
                        if (levelWon) {
                            enterState((byte) 19);
                        } else {
                            enterState((byte) 24);
                        }
                        menu = activeMenu;
                        textId = 754;
                        break;
                    }
                    case 22: {
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    returningToResults = true;
                                    if (levelWon) {
                                        enterState((byte) 19);
                                    } else {
                                        enterState((byte) 24);
                                    }
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                enterState((byte) 23);
                            }
                            break mainBlock;
                        }
                        returningToResults = true;
                        if (levelWon) {
                            enterState((byte) 19);
                        } else {
                            enterState((byte) 24);
                        }
                        menu = activeMenu;
                        textId = 714;
                        break;
                    }
                    case 23: {
                        keepImages = true;
                        int handled = 0;
                        // subState & -16 keeps bit 4 and above. Only the value 16 means the entry
                        // came through state 24, and then the script's resources are freed without
                        // asking.
                        if ((subState & -16) != 16) {
                            // A pending resumeFlag left by the save step counts as handled.
                            if (resumeFlag) {
                                resumeFlag = false;
                                handled = 1;
                            } else if (GameCanvas.pressedKey == 97) {
                                if (!allowContinue && activeWidget != null) {
                                    allowContinue = true;
                                    setCenterHint((byte) 2);
                                } else {
                                    ImageCache.release(backgroundSprite.index);
                                    backgroundSprite = null;
                                    for (int slot = actors.length - 1; slot >= 0; slot--) {
                                        if (actors[slot] != null) {
                                            actors[slot].release();
                                            actors[slot] = null;
                                        }
                                    }
                                    actors = null;
                                    animationScript = null;
                                    actorSpeeds = null;
                                    enterState((byte) 4);
                                }
                            } else if (GameCanvas.pressedKey == -7 && !unlockShown) {
                                boolean wasAllowed = allowContinue;
                                if (allowContinue) {
                                    allowContinue = false;
                                    if (activeWidget != null) {
                                        activeWidget.firstVisibleLine = 0;
                                    }
                                }
                                if (!wasAllowed || wasAllowed && activeWidget == null) {
                                    // At level 5, bit 0 of optionBits is cleared on the way back.
                                    if (levelNumber == 5 && (optionBits & 1) != 0) {
                                        optionBits ^= 1;
                                    }
                                    returningToResults = true;
                                    if (levelWon) {
                                        enterState((byte) 19);
                                    } else {
                                        enterState((byte) 24);
                                    }
                                }
                            } else if (!allowContinue && activeWidget != null) {
                                if (activeWidget.handleKey(GameCanvas.pressedKey)) {
                                    allowContinue = true;
                                    setCenterHint((byte) 2);
                                }
                            } else if (activeMenu != null && activeMenu.handleKey(GameCanvas.pressedKey)) {
                                // Text 620 sets savedLevel to the next level, wrapping from 5
                                // to 1, and runs the save step with resumeFlag set. The rest of
                                // the frame is skipped.
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    SoundPlayer.reset();
                                    if (instance.levelNumber + 1 <= 5) {
                                        instance.savedLevel = (byte) (instance.levelNumber + 1);
                                    } else {
                                        instance.savedLevel = 1;
                                    }
                                    resumeFlag = true;
                                    releaseLayers();
                                    updateSaveStep();
                                    break mainBlock;
                                }
                                releaseLayers();
                                handled = 1;
                            } else if (activeMenu == null) {
                                releaseLayers();
                                handled = 1;
                            }
                        } else {
                            ImageCache.release(backgroundSprite.index);
                            backgroundSprite = null;
                            for (int slot = actors.length - 1; slot >= 0; slot--) {
                                if (actors[slot] != null) {
                                    actors[slot].release();
                                    actors[slot] = null;
                                }
                            }
                            actors = null;
                            animationScript = null;
                            actorSpeeds = null;
                            handled = 1;
                        }
                        // After handling, the low four bits of subState choose what follows. 0
                        // loads the next level: state 32 when loadLevelPuzzle is true, state 10 after
                        // level 5. 1 leaves the scene, and 2 returns to the main menu. subState is
                        // then cleared.
                        if (handled != 0) {
                            unlockShown = false;
                            GameScene targetScene;
                            byte nextCode;
                            switch (subState & 15) {
                                case 0:
                                    // Levels run from 1 to 5. A levelNumber of 5 goes to state 10
                                    // instead of a sixth level.
                                    if (instance.levelNumber + 1 <= 5) {
                                        instance.levelNumber++;
                                        if (loadLevelPuzzle()) {
                                            targetScene = this;
                                            nextCode = 32;
                                            targetScene.enterState(nextCode);
                                            break;
                                        }
                                        levelLoading = true;
                                        loadingLevel = levelNumber;
                                        nextStateCode = 16;
                                        startLoading();
                                        instance.updateStage(instance.levelNumber);
                                        break;
                                    }
                                    targetScene = instance;
                                    nextCode = 10;
                                    targetScene.enterState(nextCode);
                                    break;
                                case 1:
                                    SoundPlayer.reset();
                                    exitScene();
                                    break;
                                case 2:
                                    SoundPlayer.reset();
                                    targetScene = instance;
                                    nextCode = 4;
                                    targetScene.enterState(nextCode);
                                    break;
                            }
                            subState = 0;
                        }
                        break mainBlock;
                    }
                    case 25: {
                        // Key 97 returns to state 16 with the menu enabled. Key -7 or an accepted
                        // key moves on to 26. Any other key only updates setCenterHint: 1 at the end of
                        // the text, 0 before it. buttonImage is released on both exits.
                        if (GameCanvas.pressedKey == 97) {
                            ImageCache.release(buttonImage.index);
                            buttonImage = null;
                            enterState((byte) 16);
                            allowContinue = true;
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey != -7 && !activeWidget.handleKey(GameCanvas.pressedKey)) {
                            if (activeWidget.isAtEnd()) {
                                setCenterHint((byte) 1);
                                break mainBlock;
                            }
                            setCenterHint((byte) 0);
                            break mainBlock;
                        }
                        ImageCache.release(buttonImage.index);
                        buttonImage = null;
                        enterState((byte) 26);
                        break mainBlock;
                    }
                    case 26: {
                        // This pages through entryTable rows of {flag, widget text, dialog text};
                        // a flag of 1 sets buttonPressed.
                        int done = 0;
                        // Key 97 skips the rest and starts loading with menuAfterLoad set, so state 16
                        // opens with its menu enabled.
                        if (GameCanvas.pressedKey == 97) {
                            releaseAll();
                            levelLoading = true;
                            loadingLevel = levelNumber;
                            nextStateCode = 16;
                            menuAfterLoad = true;
                            startLoading();
                            updateStage(instance.levelNumber);
                        } else if (activeWidget.handleKey(GameCanvas.pressedKey)) {
                            entryIndex++;
                            if ((done = entryIndex >= entryTable.length ? 1 : 0) == 0) {
                                buttonPressed = entryTable[entryIndex][0] == 1;
                                activeWidget.setText(levelText(entryTable[entryIndex][1]));
                                dialog.setText(levelText(entryTable[entryIndex][2]));
                            }
                        }
                        // The cleanup below runs after the last row or on -7. The script then
                        // resumes in 11, or in state 70 when there is no script.
                        if (done == 0 && GameCanvas.pressedKey != -7) {
                            break mainBlock;
                        }
                        entryTable = null;
                        ImageCache.release(backdropImage.index);
                        backdropImage = null;
                        ImageCache.release(buttonOnImage.index);
                        buttonOnImage = null;
                        ImageCache.release(buttonOffImage.index);
                        buttonOffImage = null;
                        ImageCache.release(colorSampleImage.index);
                        colorSampleImage = null;
                        if (activeDialog == null) {
                            enterState((byte) 70);
                            break mainBlock;
                        }
                        enterState((byte) 11);
                        break mainBlock;
                    }
                    case 30:
                        // State 30 menu. Keys 97 and -7 go to the main menu with 775 selected.
                        // Texts 1698 and 1702 set puzzleMode to 3 or 4 before state 32, and 1694 opens
                        // 62. Those choices and any unmatched item free the credits sprite and
                        // background.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeMenu.currentItem()).equals(levelText(714))) {
                                    enterState((byte) 31);
                                } else {
                                    if (action.equals(levelText(754))) {
                                        instance.enterState((byte) 79);
                                        menu = activeMenu;
                                        textId = 775;
                                        break;
                                    }
                                    if (action.equals(levelText(1698))) {
                                        puzzleMode = 3;
                                        enterState((byte) 32);
                                    } else if (action.equals(levelText(1702))) {
                                        puzzleMode = 4;
                                        enterState((byte) 32);
                                    } else if (action.equals(levelText(1694))) {
                                        enterState((byte) 62);
                                    }
                                    if (titleImage != null) {
                                        ImageCache.release(titleImage.index);
                                        titleImage = null;
                                    }
                                    if (backgroundImage != null) {
                                        ImageCache.release(backgroundImage.index);
                                        backgroundImage = null;
                                    }
                                }
                            }
                            break mainBlock;
                        }
                        instance.enterState((byte) 4);
                        menu = activeMenu;
                        textId = 775;
                        break;
                    case 31:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 30);
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 30);
                        menu = activeMenu;
                        textId = 714;
                        break;
                    case 32:
                        if (GameCanvas.pressedKey != -7 && GameCanvas.pressedKey != 97) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                // menuCommand is freed before acting on any choice and before
                                // leaving with 97 or -7.
                                if (activeMenu.menuCommand != null) {
                                    activeMenu.menuCommand.release();
                                    activeMenu.menuCommand = null;
                                }
                                Object action;
                                // Texts 732 and 718 leave through states 51 and 44 and release
                                // tileImage first. The confirm dialogs reached by 736, 775, 754
                                // and 714 keep it.
                                if ((action = activeMenu.currentItem()).equals(levelText(732))) {
                                    tileImage = ImageCache.release(tileImage.index);
                                    enterState((byte) 51);
                                } else if (action.equals(levelText(718))) {
                                    tileImage = ImageCache.release(tileImage.index);
                                    enterState((byte) 44);
                                } else if (action.equals(levelText(736))) {
                                    enterState((byte) 35);
                                } else if (action.equals(levelText(775))) {
                                    enterState((byte) 36);
                                } else if (action.equals(levelText(754))) {
                                    enterState((byte) 33);
                                } else if (action.equals(levelText(714))) {
                                    enterState((byte) 34);
                                }
                            }
                            break mainBlock;
                        }
                        if (activeMenu.menuCommand != null) {
                            activeMenu.menuCommand.release();
                            activeMenu.menuCommand = null;
                        }
                        // In gameMode 0, key 97 or -7 returns to state 30 with the item for the
                        // current puzzleMode selected. Any other puzzleMode value selects nothing.
                        if (gameMode == 0) {
                            releaseBoard(puzzleMode);
                            enterState((byte) 30);
                            switch (puzzleMode) {
                                case 3:
                                    menu = activeMenu;
                                    textId = 1698;
                                    break;
                                case 4:
                                    menu = activeMenu;
                                    textId = 1702;
                                    break;
                                default:
                                    break mainBlock;
                            }
                            break;
                        }
                        // In the other modes, key 97 reloads the level in mode 1 or returns to the
                        // script in state 11; key -7 opens confirm 35.
                        if (GameCanvas.pressedKey == 97) {
                            if (gameMode == 1) {
                                releaseBoard(puzzleMode);
                                fullRedraw = true;
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                nextStateCode = 16;
                                startLoading();
                                instance.updateStage(instance.levelNumber);
                                break mainBlock;
                            }
                            releaseBoard(puzzleMode);
                            knobSprite = null;
                            knobChildSprite = null;
                            updateBar();
                            activeDialog.applyMode();
                            enterState((byte) 11);
                            break mainBlock;
                        }
                        enterState((byte) 35);
                        break mainBlock;
                    case 33:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    instance.enterState((byte) 4);
                                    menu = activeMenu;
                                    textId = 775;
                                    break;
                                }
                                enterState((byte) 32);
                                menu = activeMenu;
                                textId = 754;
                                break;
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeMenu;
                        textId = 754;
                        break;
                    case 34:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 32);
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeMenu;
                        textId = 714;
                        break;
                    case 35:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 32);
                                    menu = activeMenu;
                                    textId = 736;
                                    break;
                                }
                                // This is the same exit as key 97 in state 32.
                                if (gameMode == 1) {
                                    releaseBoard(puzzleMode);
                                    levelLoading = true;
                                    loadingLevel = levelNumber;
                                    nextStateCode = 16;
                                    startLoading();
                                    instance.updateStage(instance.levelNumber);
                                } else {
                                    releaseBoard(puzzleMode);
                                    knobSprite = null;
                                    knobChildSprite = null;
                                    updateBar();
                                    activeDialog.applyMode();
                                    enterState((byte) 11);
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeMenu;
                        textId = 736;
                        break;
                    case 36:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    releaseBoard(puzzleMode);
                                    enterState((byte) 30);
                                    switch (puzzleMode) {
                                        case 3:
                                            menu = activeMenu;
                                            textId = 1698;
                                            break;
                                        case 4:
                                            menu = activeMenu;
                                            textId = 1702;
                                            break;
                                        default:
                                            break mainBlock;
                                    }
                                    break;
                                }
                                enterState((byte) 32);
                                menu = activeMenu;
                                textId = 775;
                                break;
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeMenu;
                        textId = 775;
                        break;
                    case 37:
                        // State 37, the in-game menu. Key -7 resumes play in 53. Key 97 goes back
                        // to 32 in mode 0, or to the main menu in modes 1 and 2.
                        if (GameCanvas.pressedKey == -7) {
                            enterState((byte) 53);
                        } else if (GameCanvas.pressedKey == 97) {
                            if (gameMode == 0) {
                                enterState((byte) 32);
                            } else if (gameMode == 1 || gameMode == 2) {
                                enterState((byte) 4);
                            }
                        } else if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            Object action;
                            if ((action = activeMenu.currentItem()).equals(levelText(740))) {
                                promptPending = true;
                                enterState((byte) 53);
                            } else if (action.equals(levelText(736))) {
                                enterState((byte) 39);
                            } else if (action.equals(levelText(775))) {
                                enterState((byte) 40);
                            } else if (action.equals(levelText(1178))) {
                                enterState((byte) 38);
                            } else if (action.equals(levelText(718))) {
                                enterState((byte) 41);
                            } else if (action.equals(levelText(754))) {
                                enterState((byte) 49);
                            } else if (action.equals(levelText(714))) {
                                enterState((byte) 50);
                            } else {
                                // The old label is saved before updateSoundLabel or
                                // updateVibrateLabel replaces the field, because replaceItem needs
                                // it to find the entry to swap.
                                if (action.equals(soundItemLabel)) {
                                    String savedLabel = soundItemLabel;
                                    if (SoundPlayer.active) {
                                        SoundPlayer.pause();
                                    } else {
                                        SoundPlayer.resume();
                                    }
                                    updateSoundLabel();
                                    activeMenu.replaceItem(savedLabel, soundItemLabel);
                                } else if (action.equals(vibrateItemLabel)) {
                                    String savedHint = vibrateItemLabel;
                                    vibrationOn = !vibrationOn;
                                    updateVibrateLabel();
                                    activeMenu.replaceItem(savedHint, vibrateItemLabel);
                                }
                            }
                        }
                        // keyState is cleared here as well because the end-of-frame clear is
                        // skipped when this frame entered state 53, and keyState would otherwise
                        // carry into the next frame.
                        GameCanvas.keyState = 0;
                        break mainBlock;
                    case 38:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeMenu;
                                    textId = 1178;
                                    break;
                                }
                                releaseBoard(puzzleMode);
                                enterState((byte) 51);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeMenu;
                        textId = 1178;
                        break;
                    case 39:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeMenu;
                                    textId = 736;
                                    break;
                                }
                                if (gameMode == 1) {
                                    releaseBoard(puzzleMode);
                                    levelLoading = true;
                                    loadingLevel = levelNumber;
                                    nextStateCode = 16;
                                    startLoading();
                                    updateStage(levelNumber);
                                } else {
                                    releaseBoard(puzzleMode);
                                    knobSprite = null;
                                    knobChildSprite = null;
                                    updateBar();
                                    activeDialog.applyMode();
                                    enterState((byte) 11);
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeMenu;
                        textId = 736;
                        break;
                    case 40:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeMenu;
                                    textId = 775;
                                    break;
                                }
                                releaseBoard(puzzleMode);
                                enterState((byte) 30);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeMenu;
                        textId = 775;
                        break;
                    case 41:
                        // States 41 and 44 only forward to 42 and 45 on the next frame.
                        enterState((byte) 42);
                        break mainBlock;
                    case 42:
                    case 45:
                    case 47:
                        // Mini-game states 42, 45 and 47. Key 97 or the key sequence ends the game
                        // by zeroing tutorialStep. Key -7 opens the matching confirm 43, 46 or 48,
                        // where text 620 also zeroes tutorialStep.
                        if (GameCanvas.pressedKey != 97 && !keySequenceDone) {
                            if (GameCanvas.pressedKey == -7) {
                                if (state == 47) {
                                    enterState((byte) 48);
                                } else if (state == 42) {
                                    enterState((byte) 43);
                                } else if (state == 45) {
                                    enterState((byte) 46);
                                }
                            }
                        } else {
                            tutorialStep = 0;
                        }
                        // A tutorialStep of 0 means the mini-game is over: tutorialBoard is freed and the
                        // state's exit is taken.
                        if (tutorialStep == 0) {
                            if (tutorialBoard != null) {
                                tutorialBoard.release();
                                tutorialBoard = null;
                            }
                            if (state == 45) {
                                enterState((byte) 32);
                                menu = activeMenu;
                                textId = 718;
                                break;
                            }
                            // State 47 leaves for 52 in mode 0 and for 53 otherwise. State 42, and
                            // state 47 on key 97, go back to menu 37.
                            if (state != 42 && GameCanvas.pressedKey != 97) {
                                if (state == 47 && gameMode == 0) {
                                    enterState((byte) 52);
                                    break mainBlock;
                                }
                                if (state == 47) {
                                    enterState((byte) 53);
                                }
                                break mainBlock;
                            }
                            enterState((byte) 37);
                            menu = activeMenu;
                            textId = 718;
                            break;
                        }
                        if (bannerText != null && promptPending) {
                            // Banner y: align 1 puts the banner originY / 2 above the bottom,
                            // align 0 at originY / 2, and any other value at mid-screen. A height
                            // of 320 with originY 40 gives 300, 20 and 160.
                            int bannerY = bannerAlign == 1 ? GameCanvas.screenHeight - (Animation.originY >> 1) : (bannerAlign == 0 ? Animation.originY : GameCanvas.screenHeight) >> 1;
                            activeWidget = Menu.create(2, 2, GameCanvas.screenWidth >> 1, bannerY, GameCanvas.screenWidth - 32, GameCanvas.screenHeight, true, false, true, bannerText, "", bannerAlign, (byte) 2, true, false);
                            // The banner appears once per request; promptPending is set by text 740 in
                            // state 37.
                            promptPending = false;
                        }
                        runMiniGame();
                        if (puzzleMode != 3 && puzzleMode != 4) {
                            break mainBlock;
                        }
                        // tutorialBoard ticks only for puzzleMode 3 and 4, and must exist in those modes.
                        tutorialBoard.tick();
                        break mainBlock;
                    case 43:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    tutorialStep = 0;
                                }
                                enterState((byte) 42);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 42);
                        break mainBlock;
                    case 44:
                        enterState((byte) 45);
                        break mainBlock;
                    case 46:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    tutorialStep = 0;
                                }
                                enterState((byte) 45);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 45);
                        break mainBlock;
                    case 48:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    tutorialStep = 0;
                                }
                                enterState((byte) 47);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 47);
                        break mainBlock;
                    case 49:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeMenu;
                                    textId = 754;
                                    break;
                                }
                                releaseBoard(puzzleMode);
                                enterState((byte) 4);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeMenu;
                        textId = 754;
                        break;
                    case 50:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeMenu;
                        textId = 714;
                        break;
                    case 51:
                        // State 51 builds the puzzle boards over several frames while stage is not
                        // -1, in puzzleMode 3 or 4. boardView is built while stage is below 13, and
                        // tutorialBoard while stage % 13 is below 12; stage 13 maps to 0, so the
                        // bonus board is created then. Each initStage call ends the frame.
                        if (stage != -1) {
                            if (puzzleMode == 3 || puzzleMode == 4) {
                                if (boardEntryState == 51 && stage < 13) {
                                    tutorialStep = 0;
                                    if (boardView == null || stage < 12) {
                                        if (stage == 0) {
                                            boardView = new PuzzleBoard();
                                        }
                                        boardView.initStage(false);
                                        break mainBlock;
                                    }
                                    // At stage 12 the first board is finished. stage moves to 13,
                                    // and recordTutorialPages(true) decides whether the bonus board is built
                                    // (tutorialStep 47).
                                    stage++;
                                    if (boardView.recordTutorialPages(true)) {
                                        tutorialStep = 47;
                                    }
                                } else if (stage == 0 || stage == 13) {
                                    tutorialStep = 47;
                                }
                                if (tutorialStep != 0) {
                                    if (tutorialBoard == null || stage % 13 < 12) {
                                        if (stage % 13 == 0) {
                                            tutorialBoard = new PuzzleBoard();
                                        }
                                        tutorialBoard.initStage(true);
                                        break mainBlock;
                                    }
                                    // The bonus board is saved unless the previous phase was also
                                    // 51.
                                    if (boardEntryState != 51) {
                                        tutorialBoard.recordTutorialPages(false);
                                    }
                                }
                            }
                            // Building is interleaved with the saved phase: activeMenu is
                            // dropped, state is set straight back to lastPhase rather than through
                            // enterState; finishLoading ends the load so it runs from the next frame.
                            activeMenu = null;
                            state = lastPhase;
                            finishLoading();
                            break mainBlock;
                        }
                        // Once stage is -1, the next state is the mini-game 47 if tutorialStep is set;
                        // otherwise 52 in mode 0 and 53 in the other modes.
                        if (tutorialStep != 0) {
                            enterState((byte) 47);
                            break mainBlock;
                        }
                        if (gameMode != 0) {
                            enterState((byte) 53);
                            break mainBlock;
                        }
                        enterState((byte) 52);
                        break mainBlock;
                    case 52:
                        // Keys 97, -7 and the MAX_VALUE key go to menu 37, and an accepted key
                        // starts play in 53. keyState is cleared by hand because the end-of-frame
                        // clear is skipped once the state is 53.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7 && GameCanvas.pressedKey != Integer.MAX_VALUE) {
                            if (activeWidget.handleKey(GameCanvas.pressedKey)) {
                                GameCanvas.keyState = 0;
                                enterState((byte) 53);
                            }
                            break mainBlock;
                        }
                        GameCanvas.keyState = 0;
                        enterState((byte) 37);
                        break mainBlock;
                    case 53:
                        // Play state. Key 97, key -7 or the MAX_VALUE key opens menu 37. keyState
                        // is kept between frames in this state.
                        if (GameCanvas.pressedKey == 97) {
                            enterState((byte) 37);
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey == -7) {
                            enterState((byte) 37);
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey == Integer.MAX_VALUE) {
                            enterState((byte) 37);
                            break mainBlock;
                        }
                        // The key sequence forces puzzlePhase 2, which leads to the tally in 54;
                        // puzzlePhase 1 leads to 55 instead.
                        if (keySequenceDone) {
                            puzzlePhase = 2;
                        } else if (puzzleMode == 3 || puzzleMode == 4) {
                            boardView.tick();
                        }
                        if (puzzlePhase == 1) {
                            enterState((byte) 55);
                            break mainBlock;
                        }
                        if (puzzlePhase == 2) {
                            enterState((byte) 54);
                        }
                        break mainBlock;
                    case 54:
                        // In the tally, puzzlePhase counts phases and tallyTimer runs down in phases
                        // 3 to 7. In phase 7 one bonus point moves into puzzleScore each frame, and
                        // the four-line summary of score, bonus, remaining bonus and puzzleScore is
                        // rebuilt. A bonusCount of 3 takes three frames at this rate.
                        if (puzzlePhase > 2 && puzzlePhase < 8) {
                            tallyTimer -= AppUtil.elapsedMillis;
                        }
                        if (puzzlePhase == 7 && bonusCount > 0) {
                            bonusCount--;
                            puzzleScore++;
                            tallyText.setLength(0);
                            tallyText.append(boardView.score).append("\n");
                            tallyText.append(boardView.bonus).append("\n");
                            tallyText.append(bonusCount).append("\n");
                            tallyText.append(puzzleScore).append("\n");
                            summaryMenu.setTextAndLayout(tallyText.toString());
                        }
                        // Mode 0 waits while there is no key and tallyTimer > 0. Key 97 at phase 2
                        // jumps to 7 and banks the bonus; key 97 later banks it and leaves for 61.
                        // An accepted key before phase 7 jumps to 7. From phase 8 on the tally
                        // leaves for 61; otherwise it moves to the next phase.
                        if (gameMode == 0) {
                            if (!activeWidget.handleKey(GameCanvas.pressedKey) && GameCanvas.pressedKey != 97 && tallyTimer > 0) {
                                break mainBlock;
                            }
                            if (GameCanvas.pressedKey == 97 && puzzlePhase == 2) {
                                puzzlePhase = 7;
                                puzzleScore += bonusCount;
                                bonusCount = 0;
                                tallyTimer = 0;
                                break mainBlock;
                            }
                            if (GameCanvas.pressedKey == 97) {
                                puzzlePhase = 8;
                                puzzleScore += bonusCount;
                                bonusCount = 0;
                                tallyTimer = 0;
                                enterState((byte) 61);
                                break mainBlock;
                            }
                            if (activeWidget.handleKey(GameCanvas.pressedKey) && puzzlePhase < 7) {
                                puzzlePhase = 7;
                                puzzleScore += bonusCount;
                                bonusCount = 0;
                                break mainBlock;
                            }
                            if (puzzlePhase >= 8) {
                                enterState((byte) 61);
                                break mainBlock;
                            }
                            if (puzzlePhase == 7) {
                                puzzleScore += bonusCount;
                                bonusCount = 0;
                            }
                            puzzlePhase++;
                            enterState((byte) 54);
                            break mainBlock;
                        }
                        // The other modes wait for a key, then go to results menu 56.
                        if (!activeWidget.handleKey(GameCanvas.pressedKey) && GameCanvas.pressedKey != 97) {
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        break mainBlock;
                    case 55:
                        // This waits for 97, -7 or an accepted key, then goes through 61 to 56.
                        if (!activeWidget.handleKey(GameCanvas.pressedKey) && GameCanvas.pressedKey != -7 && GameCanvas.pressedKey != 97) {
                            break mainBlock;
                        }
                        enterState((byte) 61);
                        break mainBlock;
                    case 56: {
                        // allowAdd is false when play ended with puzzlePhase 1. Then the counter is
                        // left alone and underflowAfterLoad stays false.
                        boolean allowAdd = puzzlePhase != 1;
                        // Key 97: mode 0 goes back to 30, mode 1 reloads the level, and other
                        // modes return to the script in 11.
                        if (GameCanvas.pressedKey == 97) {
                            if (gameMode == 0) {
                                releaseBoard(puzzleMode);
                                enterState((byte) 30);
                                break mainBlock;
                            }
                            if (gameMode == 1) {
                                releaseBoard(puzzleMode);
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                startLoading();
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                nextStateCode = 16;
                                underflowAfterLoad = allowAdd;
                                startLoading();
                                updateStage(instance.levelNumber);
                                break mainBlock;
                            }
                            // The player's counter (index 1 when barMode is non-zero) moves by
                            // ScriptEvent.winDelta, and barLevel is its negation, clamped
                            // to 0..barCells. A counter ending at 2 gives -2, which clamps to 0,
                            // zeroes the counter and sets script flag 117. A counter ending at -7
                            // gives 7, which clamps to barCells 5 and sets the counter to -5.
                            // barValue is cellWidth times the level in 16.16, so 0 in the first
                            // case.
                            if (allowAdd) {
                                int playerIndex = barMode != 0 ? 1 : 0;
                                activeDialog.counters[playerIndex] += ScriptEvent.winDelta;
                                barLevel = (byte) -activeDialog.counters[playerIndex];
                                if (barLevel < 0) {
                                    barLevel = 0;
                                    activeDialog.counters[playerIndex] = 0;
                                    barUnderflow = true;
                                    DialogScript.instance.setFlag((short) 0, (byte) 117);
                                    barValue = cellWidth * barLevel << 16;
                                } else if (barLevel > barCells) {
                                    barLevel = barCells;
                                    activeDialog.counters[playerIndex] = -barCells;
                                    barValue = cellWidth * barLevel << 16;
                                }
                            }
                            // Both layers and the lock state are reset before the script is
                            // reapplied, so nothing from them carries into state 11.
                            releaseBoard(puzzleMode);
                            knobSprite = null;
                            knobChildSprite = null;
                            knobSequence = 0;
                            barFalling = false;
                            barMoving = false;
                            updateBar();
                            activeDialog.applyMode();
                            activeDialog.update(0);
                            enterState((byte) 11);
                            break mainBlock;
                        }
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            Object action;
                            if ((action = activeMenu.currentItem()).equals(levelText(1174))) {
                                // Text 1174 adds one to puzzleStage and, in puzzleMode 3 or 4, rebuilds the
                                // boards in 51.
                                puzzleStage++;
                                if (puzzleMode == 3 || puzzleMode == 4) {
                                    releaseBoard(puzzleMode);
                                    enterState((byte) 51);
                                }
                            } else if (action.equals(levelText(1178))) {
                                enterState((byte) 58);
                            } else if (action.equals(levelText(744))) {
                                releaseBoard(puzzleMode);
                                levelLoading = true;
                                loadingLevel = levelNumber;
                                nextStateCode = 16;
                                underflowAfterLoad = allowAdd;
                                startLoading();
                                instance.updateStage(instance.levelNumber);
                            } else if (action.equals(levelText(833))) {
                                // Text 833 continues the script the same way as key 97 in the
                                // script mode.
                                if (allowAdd) {
                                    int playerIndex = barMode != 0 ? 1 : 0;
                                    activeDialog.counters[playerIndex] += ScriptEvent.winDelta;
                                    barLevel = (byte) -activeDialog.counters[playerIndex];
                                    if (barLevel < 0) {
                                        barLevel = 0;
                                        activeDialog.counters[playerIndex] = 0;
                                        barUnderflow = true;
                                        DialogScript.instance.setFlag((short) 0, (byte) 117);
                                        barValue = cellWidth * barLevel << 16;
                                    } else if (barLevel > barCells) {
                                        barLevel = barCells;
                                        activeDialog.counters[playerIndex] = -barCells;
                                        barValue = cellWidth * barLevel << 16;
                                    }
                                }
                                releaseBoard(puzzleMode);
                                knobSprite = null;
                                knobChildSprite = null;
                                knobSequence = 0;
                                barFalling = false;
                                barMoving = false;
                                updateBar();
                                activeDialog.applyMode();
                                enterState((byte) 11);
                                activeDialog.update(0);
                            } else if (action.equals(levelText(1694))) {
                                enterState((byte) 62);
                            } else if (action.equals(levelText(754))) {
                                enterState((byte) 59);
                            } else if (action.equals(levelText(714))) {
                                enterState((byte) 60);
                            }
                        }
                        break mainBlock;
                    }
                    case 58:
                        // Confirm dialogs 58, 59 and 60 return to 56 with the opening item
                        // selected unless text 620 is chosen.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 56);
                                    menu = activeMenu;
                                    textId = 1178;
                                    break;
                                }
                                // In mode 0, restarting also resets puzzleStage to 31 and puzzleScore to 0.
                                releaseBoard(puzzleMode);
                                if (gameMode == 0) {
                                    puzzleStage = 31;
                                    puzzleScore = 0;
                                }
                                enterState((byte) 51);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        menu = activeMenu;
                        textId = 1178;
                        break;
                    case 59:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 56);
                                    menu = activeMenu;
                                    textId = 754;
                                    break;
                                }
                                releaseBoard(puzzleMode);
                                instance.enterState((byte) 4);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        menu = activeMenu;
                        textId = 754;
                        break;
                    case 60:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (!activeMenu.currentItem().equals(levelText(620))) {
                                    enterState((byte) 56);
                                    menu = activeMenu;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        menu = activeMenu;
                        textId = 714;
                        break;
                    case 61:
                        // State 61 forwards to 56 on the next frame.
                        enterState((byte) 56);
                        break mainBlock;
                    case 62:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            // Keys other than 97 and -7 go to the widget; 97 or -7 returns to 30
                            // with 1694 selected.
                            activeWidget.handleKey(GameCanvas.pressedKey);
                            break mainBlock;
                        }
                        enterState((byte) 30);
                        menu = activeMenu;
                        textId = 1694;
                        break;
                    case 70:
                        // State 70 is reached from the main menu by the key sequence. Its toggle
                        // entry flips bit 0 of optionBits and swaps the label text in place.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeMenu.currentItem()).equals(levelText(809))) {
                                    enterState((byte) 71);
                                } else if (action.equals(levelText(813))) {
                                    enterState((byte) 26);
                                } else if (action.equals(levelText(817))) {
                                    enterState((byte) 10);
                                } else if (action.equals(levelText(823))) {
                                    enterState((byte) 72);
                                } else if (action.equals(levelText(829))) {
                                    enterState((byte) 77);
                                } else if (action.equals(levelText(797))) {
                                    enterState((byte) 74);
                                } else if (action.equals(levelText(785))) {
                                    enterState((byte) 73);
                                } else if (action.equals(levelText(791))) {
                                    enterState((byte) 75);
                                } else if (action.equals(levelText(1339))) {
                                    enterState((byte) 4);
                                } else if (action.equals(checkLabel)) {
                                    String savedCheck = checkLabel;
                                    optionBits ^= 1;
                                    updateCheckLabel();
                                    activeMenu.replaceItem(savedCheck, checkLabel);
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 4);
                        break mainBlock;
                    case 71:
                        if (GameCanvas.pressedKey == -7) {
                            instance.enterState((byte) 70);
                            break mainBlock;
                        }
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            // Menu rows map to levels: row 0 loads level 1.
                            instance.levelNumber = (byte) (activeMenu.selectedIndex + 1);
                            levelLoading = true;
                            loadingLevel = levelNumber;
                            nextStateCode = 16;
                            startLoading();
                            updateStage(instance.levelNumber);
                        }
                        break mainBlock;
                    // With no accepted key, state 72 continues into the state 77 check.
                    case 72:
                        if (activeWidget != null && activeWidget.handleKey(GameCanvas.pressedKey)) {
                            enterState((byte) 70);
                            activeMenu.selectItem(levelText(823));
                        }
                    case 77:
                        if (activeWidget != null && activeWidget.handleKey(GameCanvas.pressedKey)) {
                            enterState((byte) 70);
                            menu = activeMenu;
                            textId = 829;
                            break;
                        }
                        break mainBlock;
                    case 73:
                        if (GameCanvas.pressedKey != -7 && !activeWidget.handleKey(GameCanvas.pressedKey)) {
                            break mainBlock;
                        }
                        enterState((byte) 70);
                        menu = activeMenu;
                        textId = 785;
                        break;
                    case 74:
                        if (GameCanvas.pressedKey == -7) {
                            enterState((byte) 70);
                            activeMenu.selectItem(levelText(797));
                            System.out.println("chu icitte");
                            break mainBlock;
                        }
                        if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                            // The row index picks from soundIds, so this menu must have at most
                            // four rows.
                            SoundPlayer.play((short) soundIds[activeMenu.selectedIndex], false);
                        }
                        break mainBlock;
                    case 75:
                        // The last raw key code is shown each time one arrives; the key sequence
                        // is the way out.
                        if (keySequenceDone) {
                            enterState((byte) 70);
                            menu = activeMenu;
                            textId = 791;
                            break;
                        }
                        if (GameCanvas.lastKey != 0) {
                            fullRedraw = true;
                            activeWidget = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, new StringBuffer().append("*3-1-3-3-7 to escape*\n\n").append(GameCanvas.lastKey).toString(), true, 1);
                        }
                        break mainBlock;
                    case 78:
                        // Splash 78 is the first of three and leads to 1.
                        if (elapsedTime != -1) {
                            elapsedTime += AppUtil.elapsedMillis;
                        }
                        if (finished) {
                            if (stage != -1) {
                                runStage();
                            }
                            if (elapsedTime >= 4500L) {
                                ImageCache.release(splashImage.index);
                                splashImage = null;
                                enterState((byte) 1);
                            }
                        }
                        break mainBlock;
                    case 79:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                if (activeMenu.currentItem().equals(levelText(620))) {
                                    instance.enterState((byte) 4);
                                    menu = activeMenu;
                                    textId = 775;
                                    break;
                                }
                                enterState((byte) 30);
                                menu = activeMenu;
                                textId = 754;
                                break;
                            }
                            break mainBlock;
                        }
                        enterState((byte) 30);
                        menu = activeMenu;
                        textId = 754;
                        break;
                    case 80:
                    // Options are entered as 112 from pause menu 12 and as 80 from the main menu.
                    // Each returns where it came from, with 635 selected.
                    case 112: {
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeMenu.handleKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeMenu.currentItem()).equals(levelText(1339))) {
                                    if (state == 112) {
                                        enterState((byte) 12);
                                    } else {
                                        enterState((byte) 4);
                                    }
                                    menu = activeMenu;
                                    textId = 635;
                                    break;
                                }
                                if (action.equals(soundItemLabel)) {
                                    String savedLabel = soundItemLabel;
                                    if (SoundPlayer.active) {
                                        SoundPlayer.pause();
                                    } else {
                                        SoundPlayer.resume();
                                    }
                                    updateSoundLabel();
                                    activeMenu.replaceItem(savedLabel, soundItemLabel);
                                } else if (action.equals(vibrateItemLabel)) {
                                    String savedHint = vibrateItemLabel;
                                    vibrationOn = !vibrationOn;
                                    updateVibrateLabel();
                                    activeMenu.replaceItem(savedHint, vibrateItemLabel);
                                }
                            }
                            break mainBlock;
                        }
                        if (state == 112) {
                            enterState((byte) 12);
                        } else {
                            enterState((byte) 4);
                        }
                        menu = activeMenu;
                        textId = 635;
                        break;
                    }
                    default:
                        break mainBlock;
                }
                // textId is assigned on every path that reaches here; the others leave with break
                // mainBlock.
                labelText = levelText(textId);
            }
            menu.selectItem(labelText);
        }
        // Every handled key is cleared so it is not acted on again next frame.
        GameCanvas.pressedKey = 0;
        GameCanvas.lastKey = 0;
        keySequenceDone = false;
        // State 53 keeps keyState between frames; every other state has it cleared.
        if (state != 53) {
            GameCanvas.keyState = 0;
        }
    }
   
   private void releaseLayers() {
      ImageCache.release(this.backgroundSprite.index);
      this.backgroundSprite = null;
      
      for(int index = this.actors.length - 1; index >= 0; --index) {
         if (this.actors[index] != null) {
            this.actors[index].release();
            this.actors[index] = null;
         }
      }
      
      this.actors = null;
      this.animationScript = null;
      this.actorSpeeds = null;
   }
   
   /**
    * Reads the two-byte record of the selected slot. levelNumber is 1-based, so slot 3 reads
    * offsets 4 and 5. A first byte of 0 or 2 marks the slot as empty, and the method then returns
    * false without reading the second byte.
    */
   private boolean loadLevelPuzzle() {
      ((DataBuffer)puzzleTable.value).seek(0 + (this.levelNumber - 1) * 2 + 0);
      puzzleMode = ((DataBuffer)puzzleTable.value).readByte();
      if (puzzleMode == 0) {
         puzzleMode = -1;
      }
      
      if (puzzleMode == 2) {
         puzzleMode = -1;
      }
      
      if (puzzleMode != -1) {
         gameMode = 1;
         ((DataBuffer)puzzleTable.value).seek(0 + (this.levelNumber - 1) * 2 + 1);
         puzzleStage = ((DataBuffer)puzzleTable.value).readByte();
         puzzleScore = 0;
         return true;
      } else {
         return false;
      }
   }
   
   // Writes the save record one step per call, advancing the shared progress counter.
   private void updateSaveStep() {
      if (this.active) {
         // Only the first call of a save starts the game and shows the overlay. Stage 0 sets
         // saveRunning so later calls skip this. Stage 6 clears it again.
         if (!saveRunning) {
            savingMessage = true;
            this.startLoading();
         }
         
         switch(stage) {
         case 0:
            saveRunning = true;
            ++stage;
            break;
         case 1:
            ++stage;
            instance.progress += 40;
            // seek(0) rewinds a reused buffer so the new record overwrites the old one from the
            // start.
            if (this.saveData == null) this.saveData = new DataBuffer(41); else this.saveData.seek(0);

            break;
         case 2:
            ++stage;
            instance.progress += 20;
            this.saveData.writeByte(this.savedLevel);

            for(int row = 0; row < this.levelResults.length; ++row) {
               this.saveData.writeBytes(this.levelResults[row], 0, this.levelResults[row].length);
            }
            break;
         case 3:
            ++stage;
            instance.progress += 20;
            this.saveData.writeByte(optionBits);
            this.saveData.writeShort(bestLimitedScore);
            this.saveData.writeShort(bestTimedScore);
            this.saveData.writeBytes(DialogScript.bitBuffer, 0, DialogScript.bitBuffer.length);
            break;
         case 4:
            ++stage;
            instance.progress += 20;
            // The checksum byte 76 must match the one loadFromRecordStore checks in loadSaveFile.
            this.saveData.writeChecksum((byte)76);
            break;
         case 5:
            ++stage;
            instance.progress += 20;
            this.saveData.saveToRecordStore("bzsave");
            break;
         case 6:
            // A stage of -1 matches no case, so further calls do nothing until stage is reset.
            // Across the seven steps progress grows by 147 in all.
            stage = -1;
            instance.progress += 27;
            savingMessage = false;
            this.finishLoading();
            saveRunning = false;
         }
         
      }
   }
   
   private boolean loadSaveFile() {
      // When no valid record comes back, a fresh 41-byte buffer with its checksum is stored first.
      // The fields below are then read from that new buffer. The method returns false only when
      // that store fails.
      this.saveData = DataBuffer.loadFromRecordStore("bzsave", 41, (byte)76);
      if (this.saveData == null) {
         this.saveData = new DataBuffer(41);
         this.saveData.writeChecksum((byte)76);

         if (!this.saveData.saveToRecordStore("bzsave")) {
            return false;
         }
      }
      
      this.saveData.seek(0);
      this.savedLevel = this.saveData.readByte();
      // levelResults is always rebuilt as 6 rows of 3 bytes. This gives 18 bytes after the
      // difficulty byte.
      this.levelResults = new byte[6][3];
      
      for(int row = 0; row < this.levelResults.length; ++row) {
         this.levelResults[row][0] = this.saveData.readByte();
         this.levelResults[row][1] = this.saveData.readByte();
         this.levelResults[row][2] = this.saveData.readByte();
      }
      
      optionBits = this.saveData.readByte();
      bestLimitedScore = this.saveData.readShortBigEndian();
      bestTimedScore = this.saveData.readShortBigEndian();
      
      for(int index = 0; index < DialogScript.bitBuffer.length; ++index) {
         DialogScript.bitBuffer[index] = this.saveData.readByte();
      }
      
      return true;
   }
   
   public static String levelText(int index) {
      ((DataBuffer)textData.value).seek(index + 1);
      return AppUtil.decodeText((DataBuffer)textData.value);
   }

   public final void exitScene() {
      this.enterState((byte)127);
      GameCanvas.setVisible(false);
      SoundPlayer.unload();
      GameCanvas.running = false;
   }
   
   private static Menu createConfirmMenu(String title, boolean yesDefault, int top, byte style) {
      String[] options = new String[] {levelText(620), levelText(624)};
      return Menu.create(0, 1, -1, -1, style, (byte)2, top, GameCanvas.screenHeight, title, yesDefault ? 0 : 1, options, false);
   }
   
   private void drawLogo(Graphics graphics) {
      // dismissedLogoLoaded records which variant of the images is loaded. When titleDismissed no longer matches
      // it, both images are dropped so the other variant loads below.
      if (this.dismissedLogoLoaded != this.titleDismissed) {
         if (titleImage != null) {
            ImageCache.release(titleImage.index);
            titleImage = null;
         }
         
         if (backgroundImage != null) {
            ImageCache.release(backgroundImage.index);
            backgroundImage = null;
         }
      }
      
      if (titleImage == null) {
         if (this.titleDismissed) {
            this.dismissedLogoLoaded = true;
            CacheEntry rawEntry = ImageCache.acquireById((short)30, 5);
            backgroundImage = Painter.loadCachedImage((short)43, (short)1038, (byte[])rawEntry.value);
            // The raw entries are only needed to build the images and are released right after.
            ImageCache.release(rawEntry.index);
            rawEntry = ImageCache.acquireById((short)32, 5);
            titleImage = Painter.loadCachedImage((short)44, (short)1040, (byte[])rawEntry.value);
            ImageCache.release(rawEntry.index);
         } else {
            this.dismissedLogoLoaded = false;
            backgroundImage = ImageCache.acquireById((short)1037, 1);
            titleImage = ImageCache.acquireById((short)1039, 1);
         }
      }
      
      graphics.setColor(11828444);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The vertical offset is worked out once and kept in logoY. A 200-pixel image on a
      // 320-pixel screen gives (320 - 200) >> 1 = 60. Subtraction binds before the shift.
      if (this.logoY < 0) {
         if (((Image)backgroundImage.value).getHeight() < GameCanvas.screenHeight) {
            this.logoY = GameCanvas.screenHeight - ((Image)backgroundImage.value).getHeight() >> 1;
         } else {
            this.logoY = 0;
         }
      }
      
      int left = GameCanvas.screenWidth - ((Image)backgroundImage.value).getWidth() >> 1;
      
      Painter.drawFrameAt(backgroundImage, left, this.logoY);
      // Frame the picture when it does not fill the screen.
      if (((Image)backgroundImage.value).getHeight() < GameCanvas.screenHeight || ((Image)backgroundImage.value).getWidth() < GameCanvas.screenWidth) {
         // The three nested rectangles are inset one pixel each. If the image plus a 6-pixel
         // border fits, the frame sits 3 pixels above and below the image. Otherwise it spans the
         // full screen height.
         if (((Image)backgroundImage.value).getHeight() + 6 < GameCanvas.screenHeight) {
            graphics.drawRect(left, this.logoY - 3, ((Image)backgroundImage.value).getWidth() - 1, ((Image)backgroundImage.value).getHeight() + 5);
            graphics.setColor(7219338);
            graphics.drawRect(left + 1, this.logoY - 2, ((Image)backgroundImage.value).getWidth() - 3, ((Image)backgroundImage.value).getHeight() + 3);
            graphics.setColor(13411579);
            graphics.drawRect(left + 2, this.logoY - 1, ((Image)backgroundImage.value).getWidth() - 5, ((Image)backgroundImage.value).getHeight() + 1);
         } else {
            graphics.drawRect(left, 0, ((Image)backgroundImage.value).getWidth() - 1, GameCanvas.screenHeight - 1);
            graphics.setColor(7219338);
            graphics.drawRect(left + 1, 1, ((Image)backgroundImage.value).getWidth() - 3, GameCanvas.screenHeight - 3);
            graphics.setColor(13411579);
            graphics.drawRect(left + 2, 2, ((Image)backgroundImage.value).getWidth() - 5, GameCanvas.screenHeight - 5);
         }
      }
      
      Painter.drawFrameAt(titleImage, GameCanvas.screenWidth - ((Image)titleImage.value).getWidth() >> 1, this.logoY);
      // Unless keepImages or loadingShown is set, both images are released after each draw and reloaded
      // on the next one.
      if (!this.keepImages && !loadingShown) {
         ImageCache.release(titleImage.index);
         titleImage = null;
         if (backgroundImage != null) {
            ImageCache.release(backgroundImage.index);
            backgroundImage = null;
         }
      }
   }
   
   private static void setRightHint(byte value) {
      if (rightHint != value) instance.fullRedraw = true;
      rightHint = value;
   }
   
   public static void setCenterHint(byte value) {
      if (centerHint != value) instance.fullRedraw = true;
      centerHint = value;
   }
   
   public static byte getCenterHint() {
      return centerHint;
   }
   
   private static void clearHints() {
      if (centerHint != 0 || rightHint != 0) instance.fullRedraw = true;
      centerHint = 0;
      rightHint = 0;
   }
   
   private static int getCenterHintHeight() {
      return ((Image)centerHintImage.value).getHeight() / 2;
   }
   
   // Draws one horizontal strip (1-based page) of a vertically stacked image at the bottom of the screen.
   private static void drawPage(CacheEntry entry, byte page, byte pageCount, int align) {
      // Pages start at 1, and a page below 1 draws nothing. For a 90-pixel image with 3 pages,
      // page 2 draws rows 30 to 59. Align 1 centers the strip horizontally; any other value
      // right-aligns it.
      if (page >= 1) {
         byte pageIndex = (byte)(page - 1);
         int pageHeight = ((Image)entry.value).getHeight() / pageCount;
         int width = ((Image)entry.value).getWidth();
         int top = GameCanvas.screenHeight - pageHeight;
         int left = GameCanvas.screenWidth - width;
         if (align == 1) {
            left >>= 1;
         }

         Painter.drawFrameRegion(entry, 0, pageHeight * pageIndex, width, pageHeight, 0, left, top);
      }
   }
   
   /**
    * Menu.slotImages is released without a null check, so it must be set when this runs.
    */
   private void releaseAll() {
      barCells = 5;
      DialogScript.releaseAll();
      DialogScript.canvasMain = null;
      DialogScript.canvasOverlay = null;
      activeDialog = null;
      DialogScript.instance = null;
      if (this.knobChildSprite != null) {
         this.knobChildSprite.release();
         this.knobChildSprite = null;
      }
      
      if (this.knobSprite != null) {
         this.knobSprite.release();
         this.knobSprite = null;
      }
      
      for(int index = Menu.slotImages.length - 1; index >= 0; --index) {
         ImageCache.release(Menu.slotImages[index].index);
      }
      
      Menu.slotImages = null;
      if (this.flashArrowImage != null) {
         ImageCache.release(this.flashArrowImage.index);
         this.flashArrowImage = null;
      }
      
      if (this.arrowImage != null) {
         ImageCache.release(this.arrowImage.index);
         this.arrowImage = null;
      }
      
      if (this.barMarkerImage != null) {
         ImageCache.release(this.barMarkerImage.index);
         this.barMarkerImage = null;
      }
      
      if (this.dimBarMarkerImage != null) {
         ImageCache.release(this.dimBarMarkerImage.index);
         this.dimBarMarkerImage = null;
      }
      
   }
   
   // Loads a level one step per call, advancing the shared progress counter.
   private void updateStage(int level) {
      // The flashVisible flag is cleared on every step.
      this.flashVisible = false;
      switch(stage) {
      case 0:
         ++stage;
         return;
      case 1:
         instance.progress += 14;
         ImageCache.resetLoaders();
         // When layer A already exists, stages 2 to 4 are skipped. The layers and images from the
         // previous load are reused.
         if (this.knobSprite == null) {
            // Layer B is built first because layer A attaches it at slot 0 in the next stage.
            this.knobChildSprite = new AnimatedSprite((short)2061);
            this.knobChildSprite.playSequence(10, false, false);
            this.knobChildSprite.advance();
            ++stage;
            return;
         }
         stage = 5;
         return;
      case 2:
         instance.progress += 14;
         this.knobSprite = new AnimatedSprite((short)2060);
         this.knobSprite.setChild(0, this.knobChildSprite);
         this.knobSprite.playSequence(0, false, false);
         this.knobSprite.advance();
         ++stage;
         return;
      case 3:
         instance.progress += 14;
         this.srcImage = ImageCache.acquireById((short)1053, 5);
         // The icon is copied before the recolor so it keeps the source colors. dimBarMarkerImage is copied
         // after the recolor, and only then is the source released.
         this.barMarkerImage = Painter.wrapImage(this.srcImage);
         Painter.replaceColor(this.srcImage, 14155776, 7675977);
         Painter.updateChecksum(this.srcImage, 0);
         ++stage;
         return;
      case 4:
         instance.progress += 14;
         this.dimBarMarkerImage = Painter.wrapImage(this.srcImage);
         this.arrowImage = ImageCache.acquireById((short)1048, 1);
         this.arrowColor = -1;
         ImageCache.release(this.srcImage.index);
         this.srcImage = null;
         ++stage;
         return;
      case 5:
         instance.progress += 14;
         this.levelName = new StringBuffer().append("bz_level").append(level).toString();
         if (level > 5) {
            this.levelName = "sceneTest";
         }
         this.knobSequence = 0;
         this.barFalling = false;
         this.barMoving = false;
         this.barHeight = ((Image)this.barMarkerImage.value).getHeight();
         // These values need barMarkerImage, arrowImage and knobSprite, so they come from stages 2
         // to 4 or from an earlier load.
         this.knobY = GameCanvas.screenHeight - getCenterHintHeight();
         this.barY = GameCanvas.screenHeight - this.barHeight - getCenterHintHeight() - this.knobSprite.sprite.boundsHeight / 5;
         this.arrowWidth = ((Image)this.arrowImage.value).getWidth();
         this.barValue = 0;
         // With screen width 176, arrow width 8 and 5 arrows: cellWidth = 32, barX = 168,
         // arrowX = 168 - 160 - 4 = 4.
         this.cellWidth = (GameCanvas.screenWidth - this.arrowWidth * 2) / barCells;
         this.barX = this.arrowWidth + this.cellWidth * barCells;
         this.arrowX = this.barX + (-1 * (this.cellWidth * barCells) - (((Image)this.arrowImage.value).getWidth() >> 1));
         this.arrowY = this.barY + (this.barHeight >> 1) - (((Image)this.arrowImage.value).getHeight() >> 1);
         // Entries 1 and 11 are reset on every load, so the stage-5 colors do not carry over to
         // other stages.
         slotHeights[1] = 139;
         slotHeights[11] = 139;
         if (this.barStage == 5) {
            slotHeights[11] = 165;
            slotHeights[1] = 165;
         }
         this.animating2 = false;
         this.barMode = 0;
         this.barLevel = 0;
         this.cellsPerStage = 1;
         this.barUnderflow = false;
         this.cursorMoved = false;
         this.barFullHandled = false;
         ++stage;
         return;
      case 6:
         instance.progress += 14;
         createBoards();
         this.compact = false;
         ++stage;
         return;
      case 7:
         // The last step sets progress to 127 directly instead of adding to it.
         instance.progress = 127;
         activeDialog = new DialogScript(this.levelName);
         activeDialog.startSession();
         activeDialog.loadGroup(activeDialog.currentSlot, slotSpriteIds[activeDialog.currentSlot]);
         ++stage;
         return;
      default:
         // The default case does not reset stage.
         this.finishLoading();
         levelLoading = false;
      }
   }
   
   private static void createBoards() {
      int targetHeight = GameCanvas.screenHeight / 3;
      int lines;
      
      // The box shows at least minTextLines lines. One more line is added when that height
      // still falls short of a third of the screen.
      if ((lines = Menu.countFittingLines(Menu.fontById(0).fontHeight, targetHeight, 5, 5, 0)) < minTextLines) {
         lines = minTextLines;
      }
      
      if (Menu.computeHeight(Menu.fontById(0).fontHeight, lines, 5, 5, 0) < targetHeight) {
         ++lines;
      }
      
      int boxHeight = Menu.computeHeight(Menu.fontById(0).fontHeight, lines, 5, 5, 0);
      Menu mainBox;
      (mainBox = new Menu((byte)0, 0, -1, (byte)0, 2, 4, GameCanvas.screenWidth - 4, boxHeight)).setHorizontalInsets(5, 5);
      mainBox.setVerticalInsets(5, 5);
      mainBox.setRounded(true, 2);
      mainBox.setMode((byte)1);
      mainBox.wordWrap = true;
      mainBox.setScrollable(false);
      mainBox.faceColor = 13819903;
      mainBox.edgeColor = 0;
      mainBox.hasBorder = false;
      mainBox.lineSpacing = 1;
      mainBox.fixedScroll = true;
      mainBox.setTextAndLayout("");
      Menu altBox;
      (altBox = new Menu((byte)0, 0, -1, (byte)0, 2, 4, GameCanvas.screenWidth - 4, boxHeight)).setHorizontalInsets(5, 5);
      altBox.setVerticalInsets(5, 5);
      altBox.setRounded(true, 2);
      altBox.setMode((byte)1);
      altBox.wordWrap = true;
      altBox.setScrollable(false);
      altBox.faceColor = 13819903;
      altBox.edgeColor = 0;
      altBox.hasBorder = false;
      altBox.lineSpacing = 1;
      altBox.fixedScroll = true;
      altBox.setTextAndLayout("");
      altBox.setPointerTrail(false, 0, 0, false);
      Menu overlayBox;
      (overlayBox = new Menu((byte)1, 1, 0, (byte)0, 2, 4, GameCanvas.screenWidth - 4, boxHeight)).setHorizontalInsets(5, 5);
      overlayBox.setVerticalInsets(5, 5);
      overlayBox.setRounded(true, 2);
      overlayBox.wordWrap = true;
      overlayBox.setScrollable(true);
      overlayBox.faceColor = 16748951;
      overlayBox.edgeColor = 0;
      overlayBox.highlightColor = 16748951;
      overlayBox.hasTitle = true;
      overlayBox.hasBorder = true;
      overlayBox.decorated = true;
      overlayBox.lineSpacing = 1;
      overlayBox.initIcons();
      DialogScript.canvasMain = mainBox;
      DialogScript.canvasAlt = altBox;
      DialogScript.canvasOverlay = overlayBox;
      DialogScript.canvasMain.setTypingSpeed(0);
      // slotBaseY is computed only while it is -1, and it is never less than the screen height.
      if (DialogScript.slotBaseY == -1) {
         DialogScript.slotBaseY = DialogScript.canvasMain.bottomEdge + 5 + 140 + 12;
         if (DialogScript.slotBaseY < GameCanvas.screenHeight) {
            DialogScript.slotBaseY = GameCanvas.screenHeight;
         }
      }
      
   }
   
   private static void updateNodeColor() {
      if (activeDialog != null && activeDialog.currentNode != null) {
         // Nodes of kind 2 keep the current text color. Slots 0 and 16 use the same base color
         // that createBoards gives the main box.
         if (activeDialog.currentNode.kind != 2) {
            if (activeDialog.activeSlot == -1 || ScriptEvent.textSlot == 17) {
               DialogScript.canvasMain.faceColor = 16748951;
            } else if (activeDialog.activeSlot != 0 && activeDialog.activeSlot != 16) {
               if (activeDialog.slotState[activeDialog.activeSlot][4] == 3) {
                  DialogScript.canvasMain.faceColor = 16764053;
               } else {
                  DialogScript.canvasMain.faceColor = 16772274;
               }
            } else {
               DialogScript.canvasMain.faceColor = 13819903;
            }
            
         }
      }
   }

    /**
     * Scene state for a sliding level bar, whose target is kept negated in activeDialog.counters, and
     * for the child animations of dialog slot groups.
     */
    private void updateBar() {
        // Without layer A there is nothing to animate, so no state is updated.
        if (this.knobSprite == null) {
            return;
        }

        boolean canSlide = true;
        // Any nonzero barMode selects the second entry of counters.
        int index = this.barMode != 0 ? 1 : 0;
        if (!this.barMoving) {
            // The slash binds tighter than the shift, so this is (level / cellsPerStage) * 2 + 1;
            // level 3 with cellsPerStage 1 gives 7. Odd sequence numbers are used while the bar moves
            // and even ones at rest, so cellsPerStage must never be zero.
            this.knobSequence = (this.barLevel / this.cellsPerStage << 1) + 1;
            // The stored target in counters is negated, so -counters[index] is the target level. A
            // current level above the target starts a downward move unless barUnderflow is set.
            if (this.barLevel > -activeDialog.counters[index]) {
                if (!this.barUnderflow) {
                    this.barFalling = true;
                    this.barMoving = true;
                    canSlide = false;
                } else {
                    activeDialog.counters[index] = -this.barLevel;
                }
            } else if (this.barLevel < -activeDialog.counters[index]) {
                this.barFalling = false;
                this.barMoving = true;
                canSlide = false;
                if (this.barUnderflow) {
                    activeDialog.counters[index]++;
                    this.barMoving = false;
                    this.barUnderflow = false;
                    DialogScript.instance.clearFlag((short) 0, (byte) 117);
                }
            } else {
                // At rest the even sequence is capped at 10, while a move caps at 11. Sequence 12
                // is reached only through barUnderflow.
                this.knobSequence = this.barLevel / this.cellsPerStage << 1;
                if (this.knobSequence > 10) {
                    this.knobSequence = 10;
                }
            }

            if (this.barMoving && this.knobSequence > 11) {
                this.knobSequence = 11;
            }
        }

        // This is the whole cell the bar is drawn in, the integer part of barValue divided by
        // cellWidth. For example, barValue 120 << 16 with cellWidth 40 gives 3. cellWidth starts
        // at -1 and must be set to a positive width before this runs.
        byte currentLevel = (byte) ((this.barValue >> 16) / this.cellWidth);
        if (this.barMoving && canSlide) {
            // While a move is under way, if the target lies behind the bar's drawn cell, the odd
            // sequence follows the drawn cell instead of the target.
            if (!this.barFalling && this.barLevel > currentLevel || this.barFalling && this.barLevel < currentLevel) {
                this.knobSequence = (currentLevel / this.cellsPerStage << 1) + 1;
            }

            if (this.barMoving && this.knobSequence > 11) {
                this.knobSequence = 11;
            }
        }

        // At rest at either end, the next direction is fixed: upward at 0 and downward at barCells.
        if (!this.barMoving) {
            if (this.barLevel == 0) {
                this.barFalling = false;
            } else if (this.barLevel == barCells) {
                this.barFalling = true;
            }
        }

        // While barUnderflow is set, sequence 12 is replayed on every call. Clearing canSlide also
        // keeps the bar from sliding.
        if (this.barUnderflow) {
            this.knobSequence = 12;
            canSlide = false;
            this.knobSprite.playSequence(this.knobSequence, false, false);
        } else if (this.knobSequence != this.knobSprite.sequence) {
            // Layer B mirrors only sequences 10 and 11, and only without bonus points and when
            // layer A's sprite is not 2061.
            if (this.barMode == 0 && (this.knobSequence == 10 || this.knobSequence == 11) && this.knobSprite.sprite.spriteId != 2061) {
                this.knobChildSprite.playSequence(this.knobSequence, this.barMoving, false);
            }

            this.knobSprite.playSequence(this.knobSequence, this.barMoving, false);
        }

        // The target is re-read from counters on every call and clamped to 0..barCells, and the
        // clamped value is written back in negated form. A clamp starts a move but blocks sliding
        // for this call, because canSlide is cleared.
        this.barLevel = (byte) -activeDialog.counters[index];
        if (this.barLevel < 0 || this.barLevel > barCells) {
            if (this.barLevel < 0) {
                this.barLevel = 0;
                activeDialog.counters[index] = 0;
            } else {
                this.barLevel = barCells;
                activeDialog.counters[index] = -barCells;
            }

            this.knobSequence = (this.barLevel / this.cellsPerStage << 1) + 1;
            this.barFalling = false;
            this.barMoving = true;
            canSlide = false;
        }

        // barValue is a fixed-point position with 16 fractional bits
        if (this.barMoving && canSlide) {
            if (this.barFalling) {
                this.barValue -= 1 * this.frameScale;
                if (this.barValue >> 16 <= this.cellWidth * this.barLevel) {
                    this.barValue = this.cellWidth * this.barLevel << 16;
                    this.barMoving = false;
                }
            } else {
                this.barValue += 1 * this.frameScale;
                if (this.barValue >> 16 >= this.cellWidth * this.barLevel) {
                    this.barValue = this.cellWidth * this.barLevel << 16;
                    this.barMoving = false;
                }
            }
        }

        CacheEntry recolored = null;
        // The palette index is the level divided by cellsPerStage. With cellsPerStage 1 and barCells 5 it
        // spans 0..5, which matches the six palette entries.
        byte paletteIndex = (byte) (this.barLevel / this.cellsPerStage);
        // Image 1049 is recoloured only when the palette colour changes. The old arrowImage is
        // released first so only one recoloured copy is held.
        if (this.arrowColor != colorPalette[paletteIndex]) {
            if (this.arrowImage != null) {
                ImageCache.release(this.arrowImage.index);
                this.arrowImage = null;
            }

            this.arrowColor = colorPalette[paletteIndex];
            Painter.replaceColor(recolored = ImageCache.acquireById((short) 1049, 5), 15583032, colorPalette[paletteIndex]);
            Painter.updateChecksum(recolored, 0);
            this.arrowImage = Painter.wrapImage(recolored);
            // Only at palette index 4 while not moving down, a second recolour to white is kept as
            // flashArrowImage. It starts a 5000 ms lifetime in flashTimeLeft and a 550 ms blink period in
            // blinkTimeLeft.
            if (paletteIndex == 4 && !this.barFalling) {
                Painter.replaceColor(recolored, 395531, 16777215);
                Painter.updateChecksum(recolored, 0);
                this.flashArrowImage = Painter.wrapImage(recolored);
                this.flashTimeLeft = 5000;
                this.blinkTimeLeft = 550;
                this.flashVisible = true;
            } else if (this.flashArrowImage != null) {
                ImageCache.release(this.flashArrowImage.index);
                this.flashArrowImage = null;
                this.flashVisible = false;
            }

            // The entry acquired from the cache is released here, after the wrapped images have
            // been built from it.
            ImageCache.release(recolored.index);
        } else if (paletteIndex == 4 && this.flashTimeLeft > 0 && !this.barFalling) {
            this.flashTimeLeft -= AppUtil.elapsedMillis;
            this.blinkTimeLeft -= AppUtil.elapsedMillis;
            if (this.flashTimeLeft <= 0) {
                this.flashVisible = false;
                ImageCache.release(this.flashArrowImage.index);
                this.flashArrowImage = null;
            } else if (this.blinkTimeLeft <= 0) {
                this.flashVisible = !this.flashVisible;
                this.blinkTimeLeft = 550;
            }
        }
    }

    /**
     * Nothing happens unless the dialog, its groups and the group for slotIndex all exist. Slots 1
     * and 11 rebuild their children according to barStage, from 0 to 4. Every other slot just
     * plays its slotSequences sequence on child 0.
     */
    public final void setupSlotLayout(int slotIndex) {
        if (activeDialog == null || activeDialog.groups == null || activeDialog.groups[slotIndex] == null) {
            return;
        }

        if (slotIndex == 1) {
            this.cursorMoved = false;
            // Children are created only when missing, so repeated calls keep the playback of
            // animations that already exist. Unlisted children are released.
            switch (barStage) {
                case 0:
                    // With barStage 0 the layout is set up only once, keyed on child 0 being
                    // empty. Children other than 0 to 3 are left as they are.
                    if (activeDialog.groups[slotIndex].children[0] == null) {
                        activeDialog.groups[slotIndex].releaseChild(1);
                        activeDialog.groups[slotIndex].releaseChild(3);
                        activeDialog.groups[slotIndex].setChild(0, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(0, 1, false);
                        activeDialog.groups[slotIndex].setChild(2, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 11, false);
                    }
                    return;
                case 1:
                    if (activeDialog.groups[slotIndex].children[0] == null) {
                        activeDialog.groups[slotIndex].setChild(0, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(0, 1, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(1);
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    if (activeDialog.groups[slotIndex].children[4] == null) {
                        activeDialog.groups[slotIndex].setChild(4, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(4, 0, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(5);
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].releaseChild(9);
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 2:
                    if (activeDialog.groups[slotIndex].children[0] == null) {
                        activeDialog.groups[slotIndex].setChild(0, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(0, 1, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(1);
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].releaseChild(9);
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 3:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 4:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    if (activeDialog.groups[slotIndex].children[6] == null) {
                        activeDialog.groups[slotIndex].setChild(6, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(6, 6, false);
                    }
                    if (activeDialog.groups[slotIndex].children[7] == null) {
                        activeDialog.groups[slotIndex].setChild(7, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(7, 4, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(8);
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    if (activeDialog.groups[slotIndex].children[12] == null) {
                        activeDialog.groups[slotIndex].setChild(12, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(12, 5, false);
                    }
                    return;
                default:
                    return;
            }
        } else if (slotIndex == 11) {
            // Slot 11 marks the cursor as moved, while slot 1 clears the mark.
            this.cursorMoved = true;
            switch (barStage) {
                case 0:
                    // With barStage 0 this slot is keyed on child 1, and only children 0 to 3 are
                    // touched.
                    if (activeDialog.groups[slotIndex].children[1] == null) {
                        activeDialog.groups[slotIndex].releaseChild(0);
                        activeDialog.groups[slotIndex].releaseChild(2);
                        activeDialog.groups[slotIndex].setChild(1, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(1, 12, false);
                        activeDialog.groups[slotIndex].setChild(3, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(3, 3, false);
                    }
                    return;
                case 1:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    if (activeDialog.groups[slotIndex].children[1] == null) {
                        activeDialog.groups[slotIndex].setChild(1, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(1, 12, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    if (activeDialog.groups[slotIndex].children[4] == null) {
                        activeDialog.groups[slotIndex].setChild(4, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(4, 0, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(5);
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].releaseChild(9);
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 2:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    if (activeDialog.groups[slotIndex].children[1] == null) {
                        activeDialog.groups[slotIndex].setChild(1, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(1, 12, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].setChild(9, null);
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 3:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    if (activeDialog.groups[slotIndex].children[3] == null) {
                        activeDialog.groups[slotIndex].setChild(3, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(3, 10, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 4:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    if (activeDialog.groups[slotIndex].children[3] == null) {
                        activeDialog.groups[slotIndex].setChild(3, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(3, 10, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    if (activeDialog.groups[slotIndex].children[6] == null) {
                        activeDialog.groups[slotIndex].setChild(6, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(6, 6, false);
                    }
                    if (activeDialog.groups[slotIndex].children[7] == null) {
                        activeDialog.groups[slotIndex].setChild(7, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(7, 4, false);
                    }
                    if (activeDialog.groups[slotIndex].children[8] == null) {
                        activeDialog.groups[slotIndex].setChild(8, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(8, 5, false);
                    }
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new AnimatedSprite((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                default:
                    return;
            }
        } else {
            activeDialog.groups[slotIndex].setChildSequence(0, slotSequences[slotIndex], false);
        }
    }

	public final void refreshDirection() {
		// Slots 1 and 11 swap roles with cursorMoved: keptSlot is refreshed and droppedSlot is discarded.
		final int keptSlot = this.cursorMoved ? 11 : 1;
		final int droppedSlot = this.cursorMoved ? 1 : 11;
		if (GameScene.activeDialog != null
				&& GameScene.activeDialog.groups != null
				&& GameScene.activeDialog.groups[keptSlot] != null) {
			boolean dropped = false;
			this.lastBarStage = this.barStage;
			// With barMode 0 this divides by cellsPerStage, so cellsPerStage must not be zero then.
			this.barStage = (byte) ((this.barMode == 0) ? (-GameScene.activeDialog.counters[0]
					/ this.cellsPerStage)
					: (-GameScene.activeDialog.counters[0]));
			if (GameScene.activeDialog.groups[droppedSlot] != null) {
				GameScene.activeDialog.groups[droppedSlot].release();
				GameScene.activeDialog.groups[droppedSlot] = null;
				dropped = true;
			}
			// Disposing the other slot forces a refresh even when barStage is unchanged.
			if (dropped || this.barStage != this.lastBarStage) {
				// barStage 0 maps to 2054, 5 to 2050 and anything else to 2055. slotSpriteIds[1] and
				// slotSpriteIds[11] are always set to the same id.
				switch (this.barStage) {
				case 0: {
					if (GameScene.activeDialog.groups[keptSlot] == null) {
						GameScene.slotHeights[keptSlot] = 139;
						GameScene.activeDialog.slotState[keptSlot][1] = 0;
						GameScene.slotSpriteIds[1] = 2054;
						GameScene.slotSpriteIds[11] = 2054;
						break;
					}
					if (GameScene.activeDialog.groups[keptSlot].sprite.spriteId != 2054) {
						GameScene.slotHeights[keptSlot] = 139;
						GameScene.activeDialog.slotState[keptSlot][1] = 0;
						GameScene.activeDialog.loadGroup((short) keptSlot,
								(short) 2054);
						GameScene.slotSpriteIds[1] = 2054;
						GameScene.slotSpriteIds[11] = 2054;
						break;
					}
					break;
				}
				case 5: {
					if (GameScene.activeDialog.groups[keptSlot] == null) {
						GameScene.slotHeights[keptSlot] = 165;
						GameScene.activeDialog.slotState[keptSlot][1] = 0;
						GameScene.slotSpriteIds[1] = 2050;
						GameScene.slotSpriteIds[11] = 2050;
						break;
					}
					if (GameScene.activeDialog.groups[keptSlot].sprite.spriteId != 2050) {
						GameScene.slotHeights[keptSlot] = 165;
						GameScene.activeDialog.slotState[keptSlot][1] = 0;
						GameScene.activeDialog.loadGroup((short) keptSlot,
								(short) 2050);
						GameScene.slotSpriteIds[1] = 2050;
						GameScene.slotSpriteIds[11] = 2050;
						break;
					}
					break;
				}
				default: {
					if (GameScene.activeDialog.groups[keptSlot] == null) {
						GameScene.slotHeights[keptSlot] = 139;
						GameScene.activeDialog.slotState[keptSlot][1] = 0;
					} else {
						if (GameScene.activeDialog.groups[keptSlot].sprite.spriteId == 2055) {
							break;
						}
						GameScene.slotHeights[keptSlot] = 139;
						GameScene.activeDialog.slotState[keptSlot][1] = 0;
						GameScene.activeDialog.loadGroup((short) keptSlot,
								(short) 2055);
					}
					GameScene.slotSpriteIds[1] = 2055;
					GameScene.slotSpriteIds[11] = 2055;
					break;
				}
				}
				this.setupSlotLayout(keptSlot);
				GameScene.activeDialog.groups[keptSlot].advance();
			}
		}
	}

	private void paintFrame(final Graphics graphics) {
		if (this.animating) {
			int rowY = 0;
			final int width = ((Image) this.backdropImage.value).getWidth();
			final int height = ((Image) this.backdropImage.value).getHeight();
			int stripWidth = width;
			int stripHeight = height;
			graphics.setColor(16119284);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(GameScene.backgroundColor);
			graphics.fillRect(0, 0, GameCanvas.screenWidth,
					((Image) this.colorSampleImage.value).getHeight());
			Painter.drawFrameAt(this.colorSampleImage, GameCanvas.screenWidth - ((Image) this.colorSampleImage.value).getWidth(), 0);
			rowY += ((Image) this.colorSampleImage.value).getHeight() << 1;
			int stripX = GameCanvas.screenWidth
					- ((Image) this.backdropImage.value).getWidth() >> 1;
			Painter.drawFrameAt(this.backdropImage, stripX, rowY);
			rowY += ((Image) this.backdropImage.value).getHeight() + 2;
			graphics.setColor(12105650);
			graphics.fillRect(stripX, rowY, stripWidth, stripHeight);
			++stripX;
			++rowY;
			stripHeight -= 2;
			// Five pixels go to four 1-pixel gaps plus a border. With width 80 the bands are 20,
			// 10, 40 and 5 wide, filling 79 of the 80 pixels.
			stripWidth -= 5;
			// four bands side by side inside the bordered strip
			graphics.setColor(16777215);
			graphics.fillRect(stripX, rowY, width >> 2, stripHeight);
			stripWidth -= width >> 2;
			stripX += (width >> 2) + 1;
			graphics.setColor(14407889);
			graphics.fillRect(stripX, rowY, width >> 3, stripHeight);
			stripWidth -= width >> 3;
			stripX += (width >> 3) + 1;
			graphics.setColor(16777215);
			graphics.fillRect(stripX, rowY, width >> 1, stripHeight);
			stripWidth -= width >> 1;
			stripX += (width >> 1) + 1;
			graphics.setColor(14407889);
			graphics.fillRect(stripX, rowY, stripWidth, stripHeight);
			int frameX = GameCanvas.screenWidth
					- ((Image) this.backdropImage.value).getWidth() >> 1;
			int frameY = rowY + (stripHeight + 1 + 2);
			int frameWidth = ((Image) this.backdropImage.value).getWidth();
			int frameHeight = GameCanvas.screenHeight - frameY - getCenterHintHeight() - 2;
			graphics.setColor(7500402);
			graphics.fillRect(frameX, frameY, frameWidth, frameHeight);
			frameX += 2;
			frameY += 2;
			frameHeight -= 4;
			frameWidth -= 4;
			graphics.setColor(16777215);
			graphics.fillRect(frameX, frameY, frameWidth, frameHeight);
			graphics.setColor(3618615);
			// Button and panel positions are computed on the first frame only, with -1 as the "not
			// yet laid out" marker. Later frames reuse them.
			if (this.buttonX == -1) {
				this.buttonX = frameX + (((Image) this.buttonOnImage.value).getWidth() >> 1)
						- 2;
				// The button sits 6 pixels above the bottom of the white box, leaving room for the
				// taller of the button image and the dialog text box.
				this.buttonY = frameY
						+ frameHeight
						- ((((Image) this.buttonOnImage.value).getHeight() > this.dialog.outerHeight) ? ((Image) this.buttonOnImage.value)
								.getHeight() : this.dialog.outerHeight)
						- 4 - 2;
			}
			graphics.fillRect(this.buttonX, this.buttonY,
					((Image) this.buttonOnImage.value).getWidth() + 4,
					((Image) this.buttonOnImage.value).getHeight() + 4);
			Painter.drawFrameAt(
					this.buttonPressed ? this.buttonOnImage : this.buttonOffImage,
					this.buttonX + 2, this.buttonY + 2);
			final int panelLeft = frameX
					+ ((((Image) this.buttonOnImage.value).getWidth() >> 1) - 2);
			if (this.panelX == -1) {
				this.panelX = panelLeft;
				this.panelY = frameY + 4;
				this.panelWidth = GameCanvas.screenWidth - (panelLeft << 1);
				this.panelHeight = this.buttonY - this.panelY - 4;
				if (this.activeWidget != null) {
					this.activeWidget.setPosition(this.panelX, this.panelWidth);
					this.activeWidget.setBounds(this.panelY, this.panelHeight);
					this.activeWidget.layoutText();
				}
				this.buttonTextX = this.buttonX + ((Image) this.buttonOnImage.value).getWidth()
						+ 4 + 2;
				this.buttonTextWidth = this.panelWidth
						- ((Image) this.buttonOnImage.value).getWidth() - 4 - 2;
				this.buttonTextY = this.buttonY;
				this.buttonTextHeight = this.dialog.outerHeight;
				if (this.dialog != null) {
					this.dialog.setPosition(this.buttonTextX, this.buttonTextWidth);
					this.dialog.setBounds(this.buttonTextY, this.buttonTextHeight);
					this.dialog.layoutText();
				}
			}
		} else {
			// Without animation only the two text boxes and the button are repainted, using the
			// stored layout.
			graphics.setColor(16777215);
			graphics.fillRect(this.activeWidget.originX,
					this.activeWidget.originY, this.activeWidget.boxWidth,
					this.activeWidget.outerHeight);
			graphics.fillRect(this.dialog.originX, this.dialog.originY,
					this.dialog.boxWidth, this.dialog.outerHeight);
			graphics.setColor(3618615);
			graphics.fillRect(this.buttonX, this.buttonY,
					((Image) this.buttonOnImage.value).getWidth() + 4,
					((Image) this.buttonOnImage.value).getHeight() + 4);
			Painter.drawFrameAt(
					this.buttonPressed ? this.buttonOnImage : this.buttonOffImage,
					this.buttonX + 2, this.buttonY + 2);
		}
	}

	private void releaseBoard(final byte selection) {
		this.puzzlePhase = 0;
		// Only inputs 3 and 4 release the board view, while puzzlePhase is reset for every input.
		if ((selection == 3 || selection == 4) && this.boardView != null) {
			this.boardView.release();
			this.boardView = null;
		}
	}

	public static void showPrompt(final String bannerText, final short promptKeys,
			final byte bannerAlign, final byte tutorialStep, final boolean showOverlay) {
		GameScene.bannerText = bannerText;
		GameScene.promptKeys = promptKeys;
		GameScene.bannerAlign = bannerAlign;
		GameScene.promptPending = true;
		GameScene.instance.activeWidget = null;
		GameScene.tutorialStep = tutorialStep;
		GameScene.hintArrowX[0] = -1;
		GameScene.hintArrowX[1] = -1;
		setCenterHint(showOverlay ? (byte) 1 : 0);
		// Clearing the key state stops a key pressed before the start from matching the new promptKeys
		// at once.
		GameCanvas.keyState = 0;
	}

	private static void runMiniGame() {
		if (GameScene.tutorialStep != 0 && GameScene.promptKeys != -1) {
			// A key matching any flag bit ends the prompt. Otherwise the key state is discarded so
			// that only a matching key counts.
			if ((GameScene.promptKeys & GameCanvas.keyState) != 0x0) {
				GameScene.instance.activeWidget = null;
				GameScene.bannerText = null;
				GameScene.hintArrowX[0] = -1;
				GameScene.hintArrowX[1] = -1;
				GameScene.promptKeys = 0;
				return;
			}
			GameCanvas.keyState = 0;
		}
	}

	// Unit vector from (fromX, fromY) towards (toX, toY) in fixed point, both
	// components packed into 16 bits each; the length comes from Newton steps.
	private static int computeUnitVector(final int fromX, final int fromY, final int toX,
			final int toY) {
		// Both deltas are halved before squaring; direction is unchanged, but the squared sum
		// shifted left by 16 must still fit an int, so deltaX² + deltaY² has to stay below 32768.
		final int deltaX = toX - fromX >> 1;
		final int deltaY = toY - fromY >> 1;
		int lengthSquared = deltaX * deltaX + deltaY * deltaY << 16;
		int distance = lengthSquared + 65536 >> 1;
		// Eight fixed Newton steps for the square root in 16.16. From (0,0) to (6,8) the halved
		// deltas are 3 and 4, lengthSquared is 25 << 16, and distance settles at 5 << 16.
		for (int i = 0; i < 8; ++i) {
			distance = distance + (int) (((long) lengthSquared << 32) / distance >> 16) >> 1;
		}
		// The x component goes in the high 16 bits and y in the low 16, each shifted right by 2
		// and masked, so callers must split and sign-extend each half themselves.
		return (RandomUtil.fixedDivide(deltaX << 16, distance) >> 2 & 0xFFFF) << 16 | (RandomUtil
				.fixedDivide(deltaY << 16, distance) >> 2 & 0xFFFF);
	}

	private static void drawGauge(final Graphics graphics, int amount,
			final int gaugeX, final int gaugeY, final int gaugeWidth, final int gaugeHeight,
			final int fillColor, final int frameColor) {
		// Clamping to 127 keeps the fill no wider than the box.
		if (amount > 127) {
			amount = 127;
		}
		graphics.setColor(frameColor);
		graphics.fillRect(gaugeX - 3, gaugeY - 3, gaugeWidth + 6, gaugeHeight + 6);
		graphics.setColor(0);
		graphics.fillRect(gaugeX - 1, gaugeY - 1, gaugeWidth + 2, gaugeHeight + 2);
		graphics.setColor(fillColor);
		graphics
				.fillRect(
						gaugeX,
						gaugeY,
						((int) (((long) (amount << 16) * ((gaugeWidth << 16) >> 7)) >> 16) >> 16) + 2,
						gaugeHeight);
	}

	// Tints the palette of raw PNG bytes (PLTE data starts at offset 41)
	// with the given RGB colour.
	public static final void tintImage(final CacheEntry entry, final int tint) {
		final byte[] pngBytes = (byte[]) entry.value;
		final int tintR = 0xFF & tint >> 16;
		final int tintG = 0xFF & tint >> 8;
		final int tintB = 0xFF & tint;
		// Bytes 35 and 36 are the low half of the big-endian PLTE length that follows the 33-byte
		// signature and IHDR, so this only works when PLTE comes directly after IHDR. The body
		// advances i twice more, so each pass handles one 3-byte entry.
		for (int paletteEnd = 41 + ((pngBytes[35] & 0xFF) << 8) + (pngBytes[36] & 0xFF), i = 41; i < paletteEnd; ++i) {
			// Brightness is r/4 + g/2 + b/4, at most 253.
			final int brightness = ((pngBytes[i] & 0xFF) >> 2) + ((pngBytes[i + 1] & 0xFF) >> 1)
					+ ((pngBytes[i + 2] & 0xFF) >> 2);
			int newRed;
			// Dividing by 192 makes an entry of brightness 192 take exactly the tint colour.
			// Brighter entries would overshoot, hence the clamp to 255.
			if ((newRed = tintR * brightness / 192) > 255) {
				newRed = 255;
			}
			pngBytes[i++] = (byte) newRed;
			int newGreen;
			if ((newGreen = tintG * brightness / 192) > 255) {
				newGreen = 255;
			}
			pngBytes[i++] = (byte) newGreen;
			int newBlue;
			if ((newBlue = tintB * brightness / 192) > 255) {
				newBlue = 255;
			}
			pngBytes[i] = (byte) newBlue;
		}
	}
}
