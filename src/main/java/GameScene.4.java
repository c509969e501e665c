// Drives the game's scene flow. The per-frame update reads the pressed key, moves between
// game states, runs the menus and dialogs, and plays the scripted animation steps.
public final class GameScene {

    public static GameScene instance;
    private boolean transitioning = false;

    public int frameCounter;
    public int scrollOffset;
    public int frameTime;
    public boolean ready;
    public static CacheEntry diaSprite;

    private static byte savedCode;
    private static byte savedSlot;

    private static CacheEntry overlayImage;
    private static CacheEntry splashImage;

    public static int levelCount = 4;

    /**
     * blockIds, blockTypes, blockColors and imageNames all have 17 entries, so an index valid in
     * one is valid in each.
     */
    public static short[] blockIds = new short[]{2051, 2054, -1, -1, 2052, -1, -1, 2053, -1, -1, 2052, 2054, -1, 2057, 2058, 2053, 2051};
    public static final short[] blockTypes = new short[]{13, -1, -1, -1, 13, -1, -1, 13, -1, -1, 14, -1, -1, 14, 13, 14, 14};
    public static short[] blockColors = new short[]{133, 139, 137, 136, 152, 135, 136, 140, 141, 141, 152, 139, 136, 135, 136, 140, 133};
    private byte pendingState = -1;
    public static final String[] imageNames = new String[]{null, "1.png", null, "2.png", "4.png", null, null, null, "8.png", null, null, null, "12.png", "13.png", null, null, "16.png"};

    public static byte columns = 5;
    public Animation2 bitmapLayerA;
    public Animation2 bitmapLayerB;

    public byte bonusPoints = 0;
    public byte difficultyLevel2 = 0;
    public byte direction2 = 1;
    public boolean flagged = false;

    private CacheEntry buffer;
    public CacheEntry arrowImage;
    private int lockCounter = 0;
    private boolean loaded = false;
    public boolean locked = false;
    public int barValue = 0;
    public int cellWidth = -1;

    public static final int[] colorPalette = new int[]{16632577, 16624896, 16676610, 16731907, 16593665, 16711937};

    private boolean hasPending = false;

    private CacheEntry backgroundSprite = null;


    /**
     * rowSpeeds holds each actor's packed per-frame step; 0 means no move is in progress.
     */
    private int[] rowSpeeds = null;
    /**
     * cellStates holds each actor's speed factor for its current move.
     */
    private byte[] cellStates = null;
    private Animation2[] actors = null;
    private int dropTimer = 3000;
    private int[][][] animationScript = null;
    /**
     * animTick indexes the script step being played.
     */
    private int animTick = 0;
    private byte comboLevel = 0;
    public boolean exitRequested = false;
    /**
     * keyCodes holds the sound ids played by state 74, indexed by menu row.
     */
    public static int[] keyCodes = {1073, 1075, 1077, 2049};
    private byte state;
    /**
     * In subState, values 1 and 2 record the results-menu choice, and the 16 bit marks entry
     * through state 24.
     */
    private byte subState = 0;
    private Menu dialogA;
    private Menu dialog;
    private Menu activeDialog2;
    private Menu dialogD;
    public Menu activeWidget;
    public static byte gameMode = 0;
    public static byte gameType;
    public static String bannerText;
    public static byte bannerAlign;
    public static boolean active2 = false;
    private byte lastPhase;
    public static byte health;
    public static byte ammo;
    private PuzzleBoard boardView = null;
    private PuzzleBoard bonusStats = null;
    public static short highScore;
    private int bonusTimer;
    private int bonusCount;
    private StringBuffer logBuffer;
    public byte lastTick = 0;
    private boolean finished;
    private boolean confirmed;
    private boolean forceQuit = false;
    private CacheEntry backgroundImage2;
    public static CacheEntry backgroundImage;
    public static CacheEntry creditsSprite;
    private CacheEntry buttonImage;
    private CacheEntry cachedImage;
    public boolean needsRedraw = true;
    public boolean lockInput = false;
    private int elapsedTime;
    /**
     * A stage of -1 means no staged load is running.
     */
    public static byte stage = 0;
    public static boolean busy = false;
    public static boolean allowInput = true;
    public static boolean optionsOpen = false;
    public static boolean resumeFlag = false;
    /**
     * gcPending is copied into allowContinue when a load completes.
     */
    public static boolean gcPending = false;

    /**
     * musicTrack holds the level being loaded; -1 means none.
     */
    public static byte musicTrack = -1;
    /**
     * nextStateCode is the state entered when the load completes.
     */
    public static byte nextStateCode = -1;
    public static boolean musicPlaying = false;

    public static boolean loadingOverlay = false;
    public static boolean exiting;
    public static boolean exitAfterDialog;

    public boolean flashing = false;

    private static DialogScript activeDialog;


    private int colB = -1;
    private CacheEntry buttonImage2;
    private CacheEntry buttonImageAlt;
    private boolean buttonPressed;
    private CacheEntry colorSampleImage;
    private CacheEntry backdropImage;
    private byte entryIndex = 0;
    private short[][] entryTable = null;
    private String firstLabel;
    private String hintTextB;
    public boolean soundOn = true;
    private String checkLabel;
    private byte lastPhase2;
    private boolean hasSaved = false;
    private boolean hasExtraOption = false;
    private boolean allowContinue = true;
    private boolean optionD = false;


    private static int counter = 0;
    private boolean active = true;
    public static byte optionBits = 0;
    private byte difficultyLevel = 1;
    public byte[][] boardCells = null;

    /**
     * Runs one frame: visibility and loading handling, the key sequence, then the current state.
     * The GameCanvas input fields are cleared at the end, so each key press is acted on in one
     * frame only.
     */
    public final void update() {
        // counter mirrors state as of the start of the latest update. It is static, so it is
        // shared across instances.
        if (counter != state) {
            counter = state;
        }
        int unusedCount = 0;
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
            needsRedraw = true;
            if (boardView != null) {
                boardView.needsRepaint = true;
            }
            if (bonusStats != null) {
                bonusStats.needsRepaint = true;
            }
        }
        // transitioning covers only the frame straight after it is set; it is cleared here
        // whatever happened.
        transitioning = false;
        // While exiting or flashing, the loading overlay drives the frame, and most states are not
        // handled until the load finishes.
        if (exiting || flashing) {
            GameCanvas.fixedStep = false;
            if (dialogA == null) {
                needsRedraw = true;
                // The dialog is built once and kept in dialogA, so it is not rebuilt every frame.
                // Its top is at screenHeight / 2.
                dialogA = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 2, (byte) 2, 1, true, 1);
                dialogA.setTextAndLayout(levelText(loadingOverlay ? 1351 : 628));
            }
            if (stage != -1) {
                // States 19 and 24 are re-entered every frame during the load and return before
                // any staged step runs.
                if (state == 19 || state == 24) {
                    enterState(state);
                    return;
                }
                // busy means a level load is in progress. musicTrack holds the level passed to
                // updateStage, and nothing else runs this frame.
                if (busy) {
                    updateStage(musicTrack);
                    return;
                }
                // allowInput runs a staged step and then falls through to the finish check.
                // optionsOpen runs the save step and returns.
                if (allowInput) {
                    runStage();
                } else if (optionsOpen) {
                    updateSaveStep();
                    return;
                }
            }
            // stage -1 with musicTrack set means a level load has just completed. The state queued
            // in nextStateCode is entered once, and musicTrack goes back to -1 so this does not
            // repeat. gcPending becomes allowContinue, so state 16 opens with its menu enabled
            // when gcPending was set, as state 26 does.
            if (stage == -1 && musicTrack != -1) {
                // musicPlaying is a one-shot request set in state 56. It sets flagged and flag 117
                // in the dialog script, then is cleared.
                if (musicPlaying) {
                    musicPlaying = false;
                    flagged = true;
                    DialogScript.instance.setFlag((short) 0, (byte) 117);
                }
                // The key that ended the load is dropped so the new state does not handle it.
                GameCanvas.pressedKey = 0;
                enterState(nextStateCode);
                allowContinue = gcPending;
                musicTrack = -1;
            }
            // exitAfterDialog ends the overlay and lets this frame continue. Otherwise the frame
            // stops here unless health is 3 or 4.
            if (exitAfterDialog) {
                exiting = false;
            } else if (health != 3 && health != 4) {
                return;
            }
        }
        // A frameMs of 0 skips this block, so the divisions never divide by zero.
        if (GameCanvas.frameMs > 0) {
            if (frameTime <= 0) {
                // frameTime is the target rate in 16.16 fixed point, computed once. A frameMs of
                // 50 gives 65536000 / 50 = 1310720, which is 20.0.
                frameTime = 65536000 / GameCanvas.frameMs;
            }
            // scrollOffset starts at 1.0 in 16.16 unless the measured rate below replaces it.
            scrollOffset = 65536;
            int candidate;
            // The measured rate uses the same scale as frameTime: an elapsedMillis of 1000 gives
            // 65536, or 1.0.
            if (AppUtil.elapsedMillis > 0 && AppUtil.elapsedMillis >= 1000 && (candidate = 65536000 / AppUtil.elapsedMillis) > frameTime) {
                scrollOffset = (int) ((long) (candidate << 32) / frameTime >> 16);
            }
        }
        // A fixed sequence of key presses sets exitRequested for this frame.
        GameScene self;
        byte nextValue;
        // The sequence is keyState 256, 128, 256, 256, then 512. comboLevel counts matched presses
        // from 0 to 4. A wrong value or any other non-zero keyState resets it to 0, and a frame
        // with keyState 0 keeps the count.
        if (GameCanvas.keyState == 256) {
            if (comboLevel == 0) {
                self = this;
                nextValue = (byte) (self.comboLevel + 1);
            } else if (comboLevel == 2) {
                self = this;
                nextValue = (byte) (self.comboLevel + 1);
            } else if (comboLevel == 3) {
                self = this;
                nextValue = (byte) (self.comboLevel + 1);
            } else {
                self = this;
                nextValue = 0;
            }
            self.comboLevel = nextValue;
        } else if (GameCanvas.keyState == 128) {
            if (comboLevel == 1) {
                self = this;
                nextValue = (byte) (self.comboLevel + 1);
            } else {
                self = this;
                nextValue = 0;
            }
            self.comboLevel = nextValue;
        } else if (GameCanvas.keyState == 512) {
            // 512 ends the sequence either way. After the full sequence it sets exitRequested for
            // this frame, and the count restarts at 0.
            if (comboLevel == 4) {
                exitRequested = true;
            }
            self = this;
            nextValue = 0;
            self.comboLevel = nextValue;
        } else if (GameCanvas.keyState != 0) {
            self = this;
            nextValue = 0;
            self.comboLevel = nextValue;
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
                        musicPlaying = false;
                        flagged = false;
                        // resumeFlag, set by the 620 choice, makes the next frame in this state
                        // start the game instead of reading keys.
                        if (!resumeFlag) {
                            int skipAll = 0;
                            int altFlag = 0;
                            if (GameCanvas.pressedKey == 97) {
                                enterState((byte) 4);
                                activeDialog2.selectItem(levelText(726));
                            } else if (GameCanvas.pressedKey == -7) {
                                enterState((byte) 4);
                                activeDialog2.selectItem(levelText(726));
                            } else if (activeDialog2 != null && activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 4);
                                    activeDialog2.selectItem(levelText(726));
                                } else {
                                    altFlag = 1;
                                    skipAll = 1;
                                }
                            } else if (activeDialog2 == null) {
                                skipAll = 1;
                            }
                            if (skipAll != 0) {
                                // Fresh session: sound is reset, boardCells becomes 6 by 3, the
                                // dialog script gets a 128-bit flag buffer, and level and
                                // difficulty both go back to 1.
                                SoundPlayer.reset();
                                boardCells = new byte[6][3];
                                DialogScript.bitBuffer = AppUtil.newBitSet(128);
                                instance.pendingState = 1;
                                instance.difficultyLevel = 1;
                                if (altFlag != 0) {
                                    resumeFlag = true;
                                    // active is cleared by state 9, and then the save step is not
                                    // run here.
                                    if (active) {
                                        updateSaveStep();
                                    }
                                } else {
                                    // Start of a level load. musicTrack carries the level,
                                    // nextStateCode 16 is entered once stage returns to -1, and
                                    // gcPending false makes state 16 start with allowContinue
                                    // false.
                                    busy = true;
                                    musicTrack = pendingState;
                                    nextStateCode = 16;
                                    gcPending = false;
                                    startGame();
                                    updateStage(instance.pendingState);
                                }
                            }
                            break mainBlock;
                        }
                        // This consumes resumeFlag, then starts loading pendingState.
                        resumeFlag = false;
                        busy = true;
                        musicTrack = pendingState;
                        nextStateCode = 16;
                        gcPending = false;
                        startGame();
                        instance.updateStage(instance.pendingState);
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
                                ImageCache.release(backgroundImage2.entryId);
                                backgroundImage2 = null;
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
                                    exiting = true;
                                    exitAfterDialog = false;
                                } else if (!instance.loadSaveFile()) {
                                    enterState((byte) 9);
                                } else {
                                    enterState((byte) 5);
                                }
                            }
                        }
                        break mainBlock;
                    case 3:
                        // keyState 64 leaves with forceQuit set.
                        if (GameCanvas.keyState == 64) {
                            forceQuit = true;
                            enterState((byte) 4);
                        }
                        break mainBlock;
                    case 4:
                        // The key sequence from the main menu opens state 70.
                        if (exitRequested) {
                            SoundPlayer.reset();
                            enterState((byte) 70);
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey == 97) {
                            enterState((byte) 8);
                            break mainBlock;
                        }
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            Object action;
                            if ((action = activeDialog2.currentItem()).equals(levelText(714))) {
                                enterState((byte) 8);
                            } else if (action.equals(levelText(718))) {
                                enterState((byte) 6);
                            } else if (action.equals(levelText(722))) {
                                enterState((byte) 7);
                            } else if (action.equals(levelText(1174))) {
                                // Loading starts at the stored difficultyLevel, which state 23
                                // advances after a completed level.
                                SoundPlayer.reset();
                                instance.pendingState = difficultyLevel;
                                busy = true;
                                musicTrack = pendingState;
                                nextStateCode = 16;
                                gcPending = false;
                                startGame();
                                instance.updateStage(instance.pendingState);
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
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            if (activeDialog2.currentItem().equals(levelText(620))) {
                                SoundPlayer.resume();
                                confirmed = false;
                                enterState((byte) 3);
                            } else {
                                SoundPlayer.reset();
                                SoundPlayer.pause();
                                confirmed = false;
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
                        boolean accepted = activeWidget.acceptsKey(GameCanvas.pressedKey);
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
                            menu = activeDialog2;
                            labelText = text;
                            break innerBlock;
                        }
                        break mainBlock;
                    }
                    case 8:
                        // activeDialog2 may be null here, and then no key is handled.
                        if (activeDialog2 != null) {
                            if (GameCanvas.pressedKey == 97 || GameCanvas.pressedKey == -7) {
                                enterState((byte) 4);
                                menu = activeDialog2;
                                textId = 714;
                                break;
                            }
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 4);
                                    menu = activeDialog2;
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
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            if (activeDialog2.currentItem().equals(levelText(620))) {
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
                        setDirY((byte) 1);
                        // Dismissing the end-of-script widget goes to 19 when the script ended
                        // running, and to 24 otherwise.
                        if (activeWidget != null && (GameCanvas.pressedKey == 97 || activeWidget.acceptsKey(GameCanvas.pressedKey))) {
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
                        if (exitRequested) {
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
                                            buffer.append(Menu.buildText(levelText(1182), pendingState));
                                            buffer.append("\n");
                                            buffer.append(levelText(1195));
                                        } else {
                                            buffer.append(levelText(760));
                                        }
                                        int flagSet = 0;
                                        activeWidget = Menu.create(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, false, true, buffer.toString(), "", (byte) 0, (byte) 2, true, true);
                                        if (activeWidget.boxHeightInner < DialogScript.canvasMain.boxHeightInner + 8) {
                                            activeWidget.setBounds(0, DialogScript.canvasMain.boxHeightInner + 8);
                                        }
                                    } else {
                                        // While the script is paused, only key 8 reaches it; other
                                        // keys are replaced by 0.
                                        if (activeDialog.paused && GameCanvas.pressedKey != 8) {
                                            GameCanvas.pressedKey = 0;
                                        }
                                        activeDialog.update(GameCanvas.pressedKey);
                                        updateNodeColor();
                                        resetPanel();
                                        refreshDirection();
                                        if (bitmapLayerB != null) {
                                            bitmapLayerB.advance();
                                        }
                                        // Layer B always advances; layer A holds still while the
                                        // script is paused.
                                        if (!activeDialog.paused && bitmapLayerA != null) {
                                            bitmapLayerA.advance();
                                        }
                                    }
                                } else {
                                    // With a widget showing, the script still updates each frame,
                                    // but with key 0.
                                    resetPanel();
                                    activeDialog.update(0);
                                    refreshDirection();
                                    if (bitmapLayerB != null) {
                                        bitmapLayerB.advance();
                                    }
                                    if (!activeDialog.paused && bitmapLayerA != null) {
                                        bitmapLayerA.advance();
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
                            if (creditsSprite != null) {
                                ImageCache.release(creditsSprite.entryId);
                                creditsSprite = null;
                            }
                            if (backgroundImage != null) {
                                ImageCache.release(backgroundImage.entryId);
                                backgroundImage = null;
                            }
                            instance.enterState((byte) 11);
                            break mainBlock;
                        }
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            Object action;
                            // Unmatched choices resume the script the same way as -7. Text 635
                            // opens the options as state 112 so they return here.
                            if ((action = activeDialog2.currentItem()).equals(levelText(1178))) {
                                instance.enterState((byte) 13);
                            } else if (action.equals(levelText(635))) {
                                enterState((byte) 112);
                            } else if (action.equals(levelText(754))) {
                                instance.enterState((byte) 14);
                            } else if (action.equals(levelText(714))) {
                                instance.enterState((byte) 15);
                            } else {
                                if (creditsSprite != null) {
                                    ImageCache.release(creditsSprite.entryId);
                                    creditsSprite = null;
                                }
                                if (backgroundImage != null) {
                                    ImageCache.release(backgroundImage.entryId);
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
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 12);
                                    menu = activeDialog2;
                                    textId = 1178;
                                    break;
                                }
                                releaseAll();
                                busy = true;
                                musicTrack = pendingState;
                                nextStateCode = 16;
                                startGame();
                                updateStage(instance.pendingState);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 12);
                        menu = activeDialog2;
                        textId = 1178;
                        break;
                    case 14:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 12);
                                    menu = activeDialog2;
                                    textId = 754;
                                    break;
                                }
                                enterState((byte) 4);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 12);
                        menu = activeDialog2;
                        textId = 754;
                        break;
                    case 15:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 12);
                                    menu = activeDialog2;
                                    textId = 714;
                                    break;
                                }
                                releaseAll();
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 12);
                        menu = activeDialog2;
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
                        if (allowContinue && activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            Object action;
                            // Text 1170 enters play. Level 1 goes through state 25 first; other
                            // levels go straight to the script in state 11.
                            if ((action = activeDialog2.currentItem()).equals(levelText(1170))) {
                                if (creditsSprite != null) {
                                    ImageCache.release(creditsSprite.entryId);
                                    creditsSprite = null;
                                }
                                if (backgroundImage != null) {
                                    ImageCache.release(backgroundImage.entryId);
                                    backgroundImage = null;
                                }
                                if (pendingState != 1) {
                                    enterState((byte) 11);
                                    break mainBlock;
                                }
                                flagged = false;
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
                        if (activeWidget.acceptsKey(GameCanvas.pressedKey)) {
                            allowContinue = true;
                            setDirY((byte) 2);
                            setDirX((byte) 1);
                        }
                        break mainBlock;
                    case 17:
                        // States 17 and 18 confirm items 754 and 714 of state 16, and return there
                        // with that item selected and the menu enabled.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    releaseAll();
                                    instance.enterState((byte) 4);
                                } else {
                                    enterState((byte) 16);
                                    activeDialog2.selectItem(levelText(754));
                                    allowContinue = true;
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 16);
                        activeDialog2.selectItem(levelText(754));
                        allowContinue = true;
                        break mainBlock;
                    case 18:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    exitScene();
                                } else {
                                    enterState((byte) 16);
                                    activeDialog2.selectItem(levelText(714));
                                    allowContinue = true;
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 16);
                        activeDialog2.selectItem(levelText(714));
                        allowContinue = true;
                        break mainBlock;
                    case 24:
                        // Entering as 24 sets the 16 bit of subState, which state 23 reads to tear
                        // down at once without asking. The case then runs the same code as 19.
                        subState |= 16;
                    case 19:
                        // While allowContinue is false the script plays one step per animTick. A
                        // step ends only when every entry in it has bit 0 of its flags set.
                        // Entries within a step run side by side, last index first.
                        if (!allowContinue) {
                            // Each script entry is {command, actor, arg1, arg2, flags}; bit 0 of flags marks it done.
                            if (animationScript != null && animTick < animationScript.length) {
                                // rowDone stays 1 only if no entry was pending when checked this
                                // frame, so a step ends one frame after its last entry finishes.
                                int rowDone = 1;
                                for (int rowIndex = animationScript[animTick].length - 1; rowIndex >= 0; rowIndex--) {
                                    if ((animationScript[animTick][rowIndex][4] & 1) == 0) {
                                        rowDone = 0;
                                        int[] row;
                                        int counterIndex;
                                        int newCounter;
                                        switch (animationScript[animTick][rowIndex][0]) {
                                            case 0: {
                                                // Command 0 moves an actor. rowSpeeds of 0 means
                                                // this actor has no move in progress, so the move
                                                // starts here. Bits 1 to 15 of flags become the
                                                // speed factor in cellStates, which is a byte, so
                                                // only the low 8 bits survive.
                                                if (rowSpeeds[animationScript[animTick][rowIndex][1]] == 0) {
                                                    cellStates[animationScript[animTick][rowIndex][1]] = (byte) (animationScript[animTick][rowIndex][4] >> 1 & 32767);
                                                    int startX = actors[animationScript[animTick][rowIndex][1]].posX >> 16;
                                                    int startY = actors[animationScript[animTick][rowIndex][1]].posY >> 16;
                                                    int targetX = animationScript[animTick][rowIndex][2] >> 16;
                                                    int targetY = animationScript[animTick][rowIndex][3] >> 16;
                                                    // The result is unpacked below as x in the high 16
                                                    // bits and y in the low 16 bits, both signed. A
                                                    // result of 0 completes the entry at once.
                                                    rowSpeeds[animationScript[animTick][rowIndex][1]] = computeDistance(startX, startY, targetX, targetY);
                                                    if (rowSpeeds[animationScript[animTick][rowIndex][1]] == 0) {
                                                        row = animationScript[animTick][rowIndex];
                                                        counterIndex = 4;
                                                        newCounter = row[counterIndex] + 1;
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                // Unpacking 0x0003FFFE gives stepX 3 << 2 = 12 and
                                                // stepY -2 << 2 = -8. Each is multiplied by the
                                                // speed factor and added to the 16.16 position.
                                                int stepX = rowSpeeds[animationScript[animTick][rowIndex][1]] >> 16 << 2;
                                                int stepY = rowSpeeds[animationScript[animTick][rowIndex][1]] << 16 >> 16 << 2;
                                                actors[animationScript[animTick][rowIndex][1]].posX += stepX * cellStates[animationScript[animTick][rowIndex][1]];
                                                actors[animationScript[animTick][rowIndex][1]].posY += stepY * cellStates[animationScript[animTick][rowIndex][1]];
                                                int posX = actors[animationScript[animTick][rowIndex][1]].posX >> 16;
                                                int posY = actors[animationScript[animTick][rowIndex][1]].posY >> 16;
                                                int limitX = animationScript[animTick][rowIndex][2] >> 16;
                                                int limitY = animationScript[animTick][rowIndex][3] >> 16;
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
                                                    // Arrival sets bit 0 and clears rowSpeeds, so the
                                                    // actor's next move recomputes its step. If bit 16
                                                    // is set, bits 17 and up index another entry in this
                                                    // step, and that entry's flags are decremented. If
                                                    // that entry had bit 0 set, this clears it, so it
                                                    // becomes pending and starts.
                                                    animationScript[animTick][rowIndex][4]++;
                                                    rowSpeeds[animationScript[animTick][rowIndex][1]] = 0;
                                                    if ((animationScript[animTick][rowIndex][4] >> 16 & 1) != 0) {
                                                        row = animationScript[animTick][animationScript[animTick][rowIndex][4] >> 17];
                                                        counterIndex = 4;
                                                        newCounter = row[counterIndex] - 1;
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
                                                actors[animationScript[animTick][rowIndex][1]].playSequence(animationScript[animTick][rowIndex][2], animationScript[animTick][rowIndex][3] > 0, true);
                                                row = animationScript[animTick][rowIndex];
                                                counterIndex = 4;
                                                newCounter = row[counterIndex] + 1;
                                                break;
                                            case 2:
                                                actors[animationScript[animTick][rowIndex][1]].flipX = animationScript[animTick][rowIndex][2] > 0;
                                                actors[animationScript[animTick][rowIndex][1]].upright = animationScript[animTick][rowIndex][3] > 0;
                                                row = animationScript[animTick][rowIndex];
                                                counterIndex = 4;
                                                newCounter = row[counterIndex] + 1;
                                                break;
                                            case 3:
                                                // The actor slot is emptied here, so later entries
                                                // must not name this actor. The advance loop below
                                                // skips null slots.
                                                actors[animationScript[animTick][rowIndex][1]].release();
                                                actors[animationScript[animTick][rowIndex][1]] = null;
                                                row = animationScript[animTick][rowIndex];
                                                counterIndex = 4;
                                                newCounter = row[counterIndex] + 1;
                                                break;
                                            case 4:
                                                // Commands 4 and 5 set flags to exactly 1 rather
                                                // than incrementing, so any link bits are discarded.
                                                // Command 4 attaches a new Animation2 built from
                                                // arg2 in child slot arg1 and starts the sequence
                                                // held in flags >> 1.
                                                actors[animationScript[animTick][rowIndex][1]].updateChildren = true;
                                                actors[animationScript[animTick][rowIndex][1]].setChild(animationScript[animTick][rowIndex][2], new Animation2((short) animationScript[animTick][rowIndex][3]));
                                                actors[animationScript[animTick][rowIndex][1]].setChildSequence(animationScript[animTick][rowIndex][2], animationScript[animTick][rowIndex][4] >> 1, true);
                                                row = animationScript[animTick][rowIndex];
                                                counterIndex = 4;
                                                newCounter = 1;
                                                break;
                                            case 5:
                                                actors[animationScript[animTick][rowIndex][1]].releaseChild(animationScript[animTick][rowIndex][2]);
                                                row = animationScript[animTick][rowIndex];
                                                counterIndex = 4;
                                                newCounter = 1;
                                                break;
                                            // Command codes other than 0 to 5 are left pending.
                                            default:
                                                continue;
                                        }
                                        row[counterIndex] = newCounter;
                                    }
                                }
                                // When the last step finishes, dropTimer restarts at 3000 ms, the
                                // wait before the results panel opens by itself.
                                if (rowDone != 0) {
                                    animTick++;
                                    if (animTick >= animationScript.length) {
                                        dropTimer = 3000;
                                    }
                                }
                            }
                            // Every live actor advances each frame while allowContinue is false,
                            // including after the last step.
                            for (int rowDoneIndex = 0; rowDoneIndex < actors.length; rowDoneIndex++) {
                                if (actors[rowDoneIndex] != null) {
                                    actors[rowDoneIndex].advance();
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
                                ImageCache.release(backgroundSprite.entryId);
                                backgroundSprite = null;
                                for (int rowIndex = actors.length - 1; rowIndex >= 0; rowIndex--) {
                                    if (actors[rowIndex] != null) {
                                        actors[rowIndex].release();
                                        actors[rowIndex] = null;
                                    }
                                }
                                actors = null;
                                animationScript = null;
                                cellStates = null;
                                enterState((byte) 4);
                                break mainBlock;
                            }
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeDialog2.currentItem()).equals(levelText(714))) {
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
                            setDirY((byte) 2);
                            allowContinue = true;
                            break mainBlock;
                        }
                        // The panel opens on key 97 or keyState 64, or once the script has ended
                        // and dropTimer has run out.
                        if (!allowContinue && activeWidget == null && (GameCanvas.pressedKey == 97 || GameCanvas.keyState == 64 || animTick >= animationScript.length && dropTimer <= 0)) {
                            // Skipping: run every remaining script step at once.
                            if (animTick < animationScript.length) {
                                while (animTick < animationScript.length) {
                                    int rowDone = 1;
                                    for (int rowIndex = animationScript[animTick].length - 1; rowIndex >= 0; rowIndex--) {
                                        if ((animationScript[animTick][rowIndex][4] & 1) == 0) {
                                            rowDone = 0;
                                            int[] row;
                                            int counterIndex;
                                            int newCounter;
                                            switch (animationScript[animTick][rowIndex][0]) {
                                                case 0: {
                                                    // When skipping, moves are not stepped: the actor is
                                                    // placed directly at the target, which is already in
                                                    // 16.16 units.
                                                    int startX = animationScript[animTick][rowIndex][2];
                                                    int startY = animationScript[animTick][rowIndex][3];
                                                    actors[animationScript[animTick][rowIndex][1]].posX = startX;
                                                    actors[animationScript[animTick][rowIndex][1]].posY = startY;
                                                    animationScript[animTick][rowIndex][4]++;
                                                    rowSpeeds[animationScript[animTick][rowIndex][1]] = 0;
                                                    if ((animationScript[animTick][rowIndex][4] >> 16 & 1) != 0) {
                                                        row = animationScript[animTick][animationScript[animTick][rowIndex][4] >> 17];
                                                        counterIndex = 4;
                                                        newCounter = row[counterIndex] - 1;
                                                        break;
                                                    }
                                                    continue;
                                                }
                                                case 1:
                                                    actors[animationScript[animTick][rowIndex][1]].playSequence(animationScript[animTick][rowIndex][2], animationScript[animTick][rowIndex][3] > 0, true);
                                                    row = animationScript[animTick][rowIndex];
                                                    counterIndex = 4;
                                                    newCounter = row[counterIndex] + 1;
                                                    break;
                                                case 2:
                                                    actors[animationScript[animTick][rowIndex][1]].flipX = animationScript[animTick][rowIndex][2] > 0;
                                                    actors[animationScript[animTick][rowIndex][1]].upright = animationScript[animTick][rowIndex][3] > 0;
                                                    row = animationScript[animTick][rowIndex];
                                                    counterIndex = 4;
                                                    newCounter = row[counterIndex] + 1;
                                                    break;
                                                case 3:
                                                    actors[animationScript[animTick][rowIndex][1]].release();
                                                    actors[animationScript[animTick][rowIndex][1]] = null;
                                                    row = animationScript[animTick][rowIndex];
                                                    counterIndex = 4;
                                                    newCounter = row[counterIndex] + 1;
                                                    break;
                                                case 4:
                                                    actors[animationScript[animTick][rowIndex][1]].updateChildren = true;
                                                    actors[animationScript[animTick][rowIndex][1]].setChild(
                                                            animationScript[animTick][rowIndex][2],
                                                            new Animation2((short) animationScript[animTick][rowIndex][3])
                                                    );
                                                    actors[animationScript[animTick][rowIndex][1]].setChildSequence(animationScript[animTick][rowIndex][2], animationScript[animTick][rowIndex][4] >> 1, true);
                                                    row = animationScript[animTick][rowIndex];
                                                    counterIndex = 4;
                                                    newCounter = 1;
                                                    break;
                                                case 5:
                                                    actors[animationScript[animTick][rowIndex][1]].releaseChild(animationScript[animTick][rowIndex][2]);
                                                    row = animationScript[animTick][rowIndex];
                                                    counterIndex = 4;
                                                    newCounter = 1;
                                                    break;
                                                default:
                                                    continue;
                                            }
                                            row[counterIndex] = newCounter;
                                        }
                                    }
                                    if (rowDone != 0) {
                                        animTick++;
                                    }
                                }
                            }
                            // The panel is sized from a 176-pixel-wide layout. panelSize is 30 at
                            // width 176 and 40 at width 240, where the panel is 240 - 80 = 160
                            // wide and starts panelSize / 4 from the top.
                            dropTimer = 3000;
                            int panelSize = 30 * GameCanvas.screenWidth / 176;
                            activeWidget = Menu.create(0, 2, panelSize, panelSize >> 2, GameCanvas.screenWidth - (panelSize << 1), GameCanvas.screenHeight, true, false, true, Menu.buildText(Menu.buildText(levelText(1210), pendingState), levelText(hasExtraOption ? 1221 : 1225)), "", (byte) 0, (byte) 2, false, false);
                            String text = null;
                            int textIdLocal;
                            // difficultyLevel2 values 0 to 5 pick the rating text. Outside that
                            // range text stays null.
                            switch (difficultyLevel2) {
                                case 0:
                                    textIdLocal = 1281;
                                    text = levelText(textIdLocal);
                                    break;
                                case 1:
                                    textIdLocal = 1269;
                                    text = levelText(textIdLocal);
                                    break;
                                case 2:
                                    textIdLocal = 1261;
                                    text = levelText(textIdLocal);
                                    break;
                                case 3:
                                    textIdLocal = 1254;
                                    text = levelText(textIdLocal);
                                    break;
                                case 4:
                                    textIdLocal = 1245;
                                    text = levelText(textIdLocal);
                                    break;
                                case 5:
                                    textIdLocal = 1238;
                                    text = levelText(textIdLocal);
                                    break;
                            }
                            // dialogD sits below activeWidget with a gap of panelSize / 8.
                            dialogD = Menu.create(0, 2, panelSize, (panelSize >> 3) + activeWidget.bottomEdge, GameCanvas.screenWidth - (panelSize << 1), GameCanvas.screenHeight, true, false, true, Menu.buildText(levelText(1229), text), "", (byte) 0, (byte) 2, false, false);
                            break mainBlock;
                        }
                        // This counts down every frame the panel has not opened. It is reset to
                        // 3000 when the script ends, so the wait is measured from there.
                        dropTimer -= AppUtil.elapsedMillis;
                        break mainBlock;
                    case 20: {
                        // Confirm dialogs 20, 21 and 22 serve items 1178, 754 and 714 of the
                        // results menu. Declining sets optionD and returns to 19 when
                        // hasExtraOption is set, otherwise to 24, with the item reselected. Text
                        // 620 in 20 replays the level after freeing the actors; in 21 and 22 it
                        // goes to state 23.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    optionD = true;
                                    GameScene self1;
                                    byte nextCode;
                                    if (hasExtraOption) {
                                        self1 = this;
                                        nextCode = 19;
                                    } else {
                                        self1 = this;
                                        nextCode = 24;
                                    }
                                    self1.enterState(nextCode);
                                    menu = activeDialog2;
                                    textId = 1178;
                                    break;
                                }
                                SoundPlayer.reset();
                                ImageCache.release(backgroundSprite.entryId);
                                backgroundSprite = null;
                                for (int rowIndex = actors.length - 1; rowIndex >= 0; rowIndex--) {
                                    if (actors[rowIndex] != null) {
                                        actors[rowIndex].release();
                                        actors[rowIndex] = null;
                                    }
                                }
                                actors = null;
                                animationScript = null;
                                cellStates = null;
                                busy = true;
                                musicTrack = pendingState;
                                nextStateCode = 16;
                                startGame();
                                updateStage(instance.pendingState);
                            }
                            break mainBlock;
                        }
                        optionD = true;
                        GameScene self1;
                        byte nextCode;
                        if (hasExtraOption) {
                            self1 = this;
                            nextCode = 19;
                        } else {
                            self1 = this;
                            nextCode = 24;
                        }
                        self1.enterState(nextCode);
                        menu = activeDialog2;
                        textId = 1178;
                        break;
                    }
                    case 21: {
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    optionD = true;
                                    GameScene self1;
                                    byte nextCode;
                                    if (hasExtraOption) {
                                        self1 = this;
                                        nextCode = 19;
                                    } else {
                                        self1 = this;
                                        nextCode = 24;
                                    }
                                    self1.enterState(nextCode);
                                    menu = activeDialog2;
                                    textId = 754;
                                    break;
                                }
                                enterState((byte) 23);
                            }
                            break mainBlock;
                        }
                        optionD = true;
                        GameScene self1;
                        byte nextCode;
                        if (hasExtraOption) {
                            self1 = this;
                            nextCode = 19;
                        } else {
                            self1 = this;
                            nextCode = 24;
                        }
                        self1.enterState(nextCode);
                        menu = activeDialog2;
                        textId = 754;
                        break;
                    }
                    case 22: {
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    optionD = true;
                                    GameScene self1;
                                    byte nextCode;
                                    if (hasExtraOption) {
                                        self1 = this;
                                        nextCode = 19;
                                    } else {
                                        self1 = this;
                                        nextCode = 24;
                                    }
                                    self1.enterState(nextCode);
                                    menu = activeDialog2;
                                    textId = 714;
                                    break;
                                }
                                enterState((byte) 23);
                            }
                            break mainBlock;
                        }
                        optionD = true;
                        GameScene self1;
                        byte nextCode;
                        if (hasExtraOption) {
                            self1 = this;
                            nextCode = 19;
                        } else {
                            self1 = this;
                            nextCode = 24;
                        }
                        self1.enterState(nextCode);
                        menu = activeDialog2;
                        textId = 714;
                        break;
                    }
                    case 23: {
                        lockInput = true;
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
                                    setDirY((byte) 2);
                                } else {
                                    ImageCache.release(backgroundSprite.entryId);
                                    backgroundSprite = null;
                                    for (int slot = actors.length - 1; slot >= 0; slot--) {
                                        if (actors[slot] != null) {
                                            actors[slot].release();
                                            actors[slot] = null;
                                        }
                                    }
                                    actors = null;
                                    animationScript = null;
                                    cellStates = null;
                                    enterState((byte) 4);
                                }
                            } else if (GameCanvas.pressedKey == -7 && !hasSaved) {
                                boolean wasAllowed = allowContinue;
                                if (allowContinue) {
                                    allowContinue = false;
                                    if (activeWidget != null) {
                                        activeWidget.firstVisibleLine = 0;
                                    }
                                }
                                if (!wasAllowed || wasAllowed && activeWidget == null) {
                                    // At level 5, bit 0 of optionBits is cleared on the way back.
                                    if (pendingState == 5 && (optionBits & 1) != 0) {
                                        optionBits ^= 1;
                                    }
                                    optionD = true;
                                    if (hasExtraOption) {
                                        enterState((byte) 19);
                                    } else {
                                        enterState((byte) 24);
                                    }
                                }
                            } else if (!allowContinue && activeWidget != null) {
                                if (activeWidget.acceptsKey(GameCanvas.pressedKey)) {
                                    allowContinue = true;
                                    setDirY((byte) 2);
                                }
                            } else if (activeDialog2 != null && activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                // Text 620 sets difficultyLevel to the next level, wrapping from 5
                                // to 1, and runs the save step with resumeFlag set. The rest of
                                // the frame is skipped.
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    SoundPlayer.reset();
                                    GameScene holder;
                                    byte nextValueLocal;
                                    if (instance.pendingState + 1 <= 5) {
                                        holder = instance;
                                        nextValueLocal = (byte) (instance.pendingState + 1);
                                    } else {
                                        holder = instance;
                                        nextValueLocal = 1;
                                    }
                                    holder.difficultyLevel = nextValueLocal;
                                    resumeFlag = true;
                                    releaseLayers();
                                    updateSaveStep();
                                    break mainBlock;
                                }
                                releaseLayers();
                                handled = 1;
                            } else if (activeDialog2 == null) {
                                releaseLayers();
                                handled = 1;
                            }
                        } else {
                            ImageCache.release(backgroundSprite.entryId);
                            backgroundSprite = null;
                            for (int slot = actors.length - 1; slot >= 0; slot--) {
                                if (actors[slot] != null) {
                                    actors[slot].release();
                                    actors[slot] = null;
                                }
                            }
                            actors = null;
                            animationScript = null;
                            cellStates = null;
                            handled = 1;
                        }
                        // After handling, the low four bits of subState choose what follows. 0
                        // loads the next level: state 32 when loadSaveSlot is true, state 10 after
                        // level 5. 1 leaves the scene, and 2 returns to the main menu. subState is
                        // then cleared.
                        if (handled != 0) {
                            hasSaved = false;
                            GameScene self1;
                            byte nextCode;
                            switch (subState & 15) {
                                case 0:
                                    // Levels run from 1 to 5. A pendingState of 5 goes to state 10
                                    // instead of a sixth level.
                                    if (instance.pendingState + 1 <= 5) {
                                        instance.pendingState++;
                                        if (loadSaveSlot()) {
                                            self1 = this;
                                            nextCode = 32;
                                            self1.enterState(nextCode);
                                            break;
                                        }
                                        busy = true;
                                        musicTrack = pendingState;
                                        nextStateCode = 16;
                                        startGame();
                                        instance.updateStage(instance.pendingState);
                                        break;
                                    }
                                    self1 = instance;
                                    nextCode = 10;
                                    self1.enterState(nextCode);
                                    break;
                                case 1:
                                    SoundPlayer.reset();
                                    exitScene();
                                    break;
                                case 2:
                                    SoundPlayer.reset();
                                    self1 = instance;
                                    nextCode = 4;
                                    self1.enterState(nextCode);
                                    break;
                            }
                            subState = 0;
                        }
                        break mainBlock;
                    }
                    case 25: {
                        // Key 97 returns to state 16 with the menu enabled. Key -7 or an accepted
                        // key moves on to 26. Any other key only updates setDirY: 1 at the end of
                        // the text, 0 before it. buttonImage is released on both exits.
                        if (GameCanvas.pressedKey == 97) {
                            ImageCache.release(buttonImage.entryId);
                            buttonImage = null;
                            enterState((byte) 16);
                            allowContinue = true;
                            break mainBlock;
                        }
                        if (GameCanvas.pressedKey != -7 && !activeWidget.acceptsKey(GameCanvas.pressedKey)) {
                            if (activeWidget.isAtEnd()) {
                                setDirY((byte) 1);
                                break mainBlock;
                            }
                            setDirY((byte) 0);
                            break mainBlock;
                        }
                        ImageCache.release(buttonImage.entryId);
                        buttonImage = null;
                        enterState((byte) 26);
                        break mainBlock;
                    }
                    case 26: {
                        // This pages through entryTable rows of {flag, widget text, dialog text};
                        // a flag of 1 sets buttonPressed.
                        int done = 0;
                        // Key 97 skips the rest and starts loading with gcPending set, so state 16
                        // opens with its menu enabled.
                        if (GameCanvas.pressedKey == 97) {
                            releaseAll();
                            busy = true;
                            musicTrack = pendingState;
                            nextStateCode = 16;
                            gcPending = true;
                            startGame();
                            updateStage(instance.pendingState);
                        } else if (activeWidget.acceptsKey(GameCanvas.pressedKey)) {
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
                        ImageCache.release(backdropImage.entryId);
                        backdropImage = null;
                        ImageCache.release(buttonImage2.entryId);
                        buttonImage2 = null;
                        ImageCache.release(buttonImageAlt.entryId);
                        buttonImageAlt = null;
                        ImageCache.release(colorSampleImage.entryId);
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
                        // Texts 1698 and 1702 set health to 3 or 4 before state 32, and 1694 opens
                        // 62. Those choices and any unmatched item free the credits sprite and
                        // background.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeDialog2.currentItem()).equals(levelText(714))) {
                                    enterState((byte) 31);
                                } else {
                                    if (action.equals(levelText(754))) {
                                        instance.enterState((byte) 79);
                                        menu = activeDialog2;
                                        textId = 775;
                                        break;
                                    }
                                    GameScene self1;
                                    byte nextCode;
                                    if (action.equals(levelText(1698))) {
                                        health = 3;
                                        self1 = this;
                                        nextCode = 32;
                                        self1.enterState(nextCode);
                                    } else if (action.equals(levelText(1702))) {
                                        health = 4;
                                        self1 = this;
                                        nextCode = 32;
                                        self1.enterState(nextCode);
                                    } else if (action.equals(levelText(1694))) {
                                        self1 = this;
                                        nextCode = 62;
                                        self1.enterState(nextCode);
                                    }
                                    if (creditsSprite != null) {
                                        ImageCache.release(creditsSprite.entryId);
                                        creditsSprite = null;
                                    }
                                    if (backgroundImage != null) {
                                        ImageCache.release(backgroundImage.entryId);
                                        backgroundImage = null;
                                    }
                                }
                            }
                            break mainBlock;
                        }
                        instance.enterState((byte) 4);
                        menu = activeDialog2;
                        textId = 775;
                        break;
                    case 31:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 30);
                                    menu = activeDialog2;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 30);
                        menu = activeDialog2;
                        textId = 714;
                        break;
                    case 32:
                        if (GameCanvas.pressedKey != -7 && GameCanvas.pressedKey != 97) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                // menuCommand is freed before acting on any choice and before
                                // leaving with 97 or -7.
                                if (activeDialog2.menuCommand != null) {
                                    activeDialog2.menuCommand.release();
                                    activeDialog2.menuCommand = null;
                                }
                                Object action;
                                // Texts 732 and 718 leave through states 51 and 44 and release
                                // cachedImage first. The confirm dialogs reached by 736, 775, 754
                                // and 714 keep it.
                                if ((action = activeDialog2.currentItem()).equals(levelText(732))) {
                                    cachedImage = ImageCache.release(cachedImage.entryId);
                                    enterState((byte) 51);
                                } else if (action.equals(levelText(718))) {
                                    cachedImage = ImageCache.release(cachedImage.entryId);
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
                        if (activeDialog2.menuCommand != null) {
                            activeDialog2.menuCommand.release();
                            activeDialog2.menuCommand = null;
                        }
                        // In gameMode 0, key 97 or -7 returns to state 30 with the item for the
                        // current health selected. Any other health value selects nothing.
                        if (gameMode == 0) {
                            handleInput(health);
                            enterState((byte) 30);
                            switch (health) {
                                case 3:
                                    menu = activeDialog2;
                                    textId = 1698;
                                    break;
                                case 4:
                                    menu = activeDialog2;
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
                                handleInput(health);
                                needsRedraw = true;
                                busy = true;
                                musicTrack = pendingState;
                                nextStateCode = 16;
                                startGame();
                                instance.updateStage(instance.pendingState);
                                break mainBlock;
                            }
                            handleInput(health);
                            bitmapLayerA = null;
                            bitmapLayerB = null;
                            resetPanel();
                            activeDialog.applyMode();
                            enterState((byte) 11);
                            break mainBlock;
                        }
                        enterState((byte) 35);
                        break mainBlock;
                    case 33:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    instance.enterState((byte) 4);
                                    menu = activeDialog2;
                                    textId = 775;
                                    break;
                                }
                                enterState((byte) 32);
                                menu = activeDialog2;
                                textId = 754;
                                break;
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeDialog2;
                        textId = 754;
                        break;
                    case 34:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 32);
                                    menu = activeDialog2;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeDialog2;
                        textId = 714;
                        break;
                    case 35:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 32);
                                    menu = activeDialog2;
                                    textId = 736;
                                    break;
                                }
                                // This is the same exit as key 97 in state 32.
                                if (gameMode == 1) {
                                    handleInput(health);
                                    busy = true;
                                    musicTrack = pendingState;
                                    nextStateCode = 16;
                                    startGame();
                                    instance.updateStage(instance.pendingState);
                                } else {
                                    handleInput(health);
                                    bitmapLayerA = null;
                                    bitmapLayerB = null;
                                    resetPanel();
                                    activeDialog.applyMode();
                                    enterState((byte) 11);
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeDialog2;
                        textId = 736;
                        break;
                    case 36:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    handleInput(health);
                                    enterState((byte) 30);
                                    switch (health) {
                                        case 3:
                                            menu = activeDialog2;
                                            textId = 1698;
                                            break;
                                        case 4:
                                            menu = activeDialog2;
                                            textId = 1702;
                                            break;
                                        default:
                                            break mainBlock;
                                    }
                                    break;
                                }
                                enterState((byte) 32);
                                menu = activeDialog2;
                                textId = 775;
                                break;
                            }
                            break mainBlock;
                        }
                        enterState((byte) 32);
                        menu = activeDialog2;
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
                        } else if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            Object action;
                            if ((action = activeDialog2.currentItem()).equals(levelText(740))) {
                                active2 = true;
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
                                Menu menuRef;
                                String oldText;
                                String newText;
                                // The old label is saved before updateSoundLabel or
                                // updateVibrateLabel replaces the field, because replaceItem needs
                                // it to find the entry to swap.
                                if (action.equals(firstLabel)) {
                                    String savedLabel = firstLabel;
                                    if (SoundPlayer.active) {
                                        SoundPlayer.pause();
                                    } else {
                                        SoundPlayer.resume();
                                    }
                                    updateSoundLabel();
                                    menuRef = activeDialog2;
                                    oldText = savedLabel;
                                    newText = firstLabel;
                                    menuRef.replaceItem(oldText, newText);
                                } else if (action.equals(hintTextB)) {
                                    String savedHint = hintTextB;
                                    soundOn = !soundOn;
                                    updateVibrateLabel();
                                    menuRef = activeDialog2;
                                    oldText = savedHint;
                                    newText = hintTextB;
                                    menuRef.replaceItem(oldText, newText);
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
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeDialog2;
                                    textId = 1178;
                                    break;
                                }
                                handleInput(health);
                                enterState((byte) 51);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeDialog2;
                        textId = 1178;
                        break;
                    case 39:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeDialog2;
                                    textId = 736;
                                    break;
                                }
                                if (gameMode == 1) {
                                    handleInput(health);
                                    busy = true;
                                    musicTrack = pendingState;
                                    nextStateCode = 16;
                                    startGame();
                                    updateStage(pendingState);
                                } else {
                                    handleInput(health);
                                    bitmapLayerA = null;
                                    bitmapLayerB = null;
                                    resetPanel();
                                    activeDialog.applyMode();
                                    enterState((byte) 11);
                                }
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeDialog2;
                        textId = 736;
                        break;
                    case 40:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeDialog2;
                                    textId = 775;
                                    break;
                                }
                                handleInput(health);
                                enterState((byte) 30);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeDialog2;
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
                        // by zeroing gameType. Key -7 opens the matching confirm 43, 46 or 48,
                        // where text 620 also zeroes gameType.
                        if (GameCanvas.pressedKey != 97 && !exitRequested) {
                            if (GameCanvas.pressedKey == -7) {
                                GameScene self1;
                                byte nextCode;
                                if (state == 47) {
                                    self1 = this;
                                    nextCode = 48;
                                    self1.enterState(nextCode);
                                } else if (state == 42) {
                                    self1 = this;
                                    nextCode = 43;
                                    self1.enterState(nextCode);
                                } else if (state == 45) {
                                    self1 = this;
                                    nextCode = 46;
                                    self1.enterState(nextCode);
                                }
                            }
                        } else {
                            gameType = 0;
                        }
                        // A gameType of 0 means the mini-game is over: bonusStats is freed and the
                        // state's exit is taken.
                        if (gameType == 0) {
                            if (bonusStats != null) {
                                bonusStats.release();
                                bonusStats = null;
                            }
                            if (state == 45) {
                                enterState((byte) 32);
                                menu = activeDialog2;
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
                            menu = activeDialog2;
                            textId = 718;
                            break;
                        }
                        if (bannerText != null && active2) {
                            // Banner y: align 1 puts the banner originY / 2 above the bottom,
                            // align 0 at originY / 2, and any other value at mid-screen. A height
                            // of 320 with originY 40 gives 300, 20 and 160.
                            int bannerY = bannerAlign == 1 ? GameCanvas.screenHeight - (Animation.originY >> 1) : (bannerAlign == 0 ? Animation.originY : GameCanvas.screenHeight) >> 1;
                            activeWidget = Menu.create(2, 2, GameCanvas.screenWidth >> 1, bannerY, GameCanvas.screenWidth - 32, GameCanvas.screenHeight, true, false, true, bannerText, "", bannerAlign, (byte) 2, true, false);
                            // The banner appears once per request; active2 is set by text 740 in
                            // state 37.
                            active2 = false;
                        }
                        runMiniGame();
                        if (health != 3 && health != 4) {
                            break mainBlock;
                        }
                        // bonusStats ticks only for health 3 and 4, and must exist in those modes.
                        bonusStats.tick();
                        break mainBlock;
                    case 43:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    gameType = 0;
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
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    gameType = 0;
                                }
                                enterState((byte) 45);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 45);
                        break mainBlock;
                    case 48:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    gameType = 0;
                                }
                                enterState((byte) 47);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 47);
                        break mainBlock;
                    case 49:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeDialog2;
                                    textId = 754;
                                    break;
                                }
                                handleInput(health);
                                enterState((byte) 4);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeDialog2;
                        textId = 754;
                        break;
                    case 50:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 37);
                                    menu = activeDialog2;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 37);
                        menu = activeDialog2;
                        textId = 714;
                        break;
                    case 51:
                        // State 51 builds the puzzle boards over several frames while stage is not
                        // -1, in health 3 or 4. boardView is built while stage is below 13, and
                        // bonusStats while stage % 13 is below 12; stage 13 maps to 0, so the
                        // bonus board is created then. Each initStage call ends the frame.
                        if (stage != -1) {
                            if (health == 3 || health == 4) {
                                if (lastPhase2 == 51 && stage < 13) {
                                    gameType = 0;
                                    if (boardView == null || stage < 12) {
                                        if (stage == 0) {
                                            boardView = new PuzzleBoard();
                                        }
                                        boardView.initStage(false);
                                        break mainBlock;
                                    }
                                    // At stage 12 the first board is finished. stage moves to 13,
                                    // and saveState(true) decides whether the bonus board is built
                                    // (gameType 47).
                                    stage++;
                                    if (boardView.saveState(true)) {
                                        gameType = 47;
                                    }
                                } else if (stage == 0 || stage == 13) {
                                    gameType = 47;
                                }
                                if (gameType != 0) {
                                    if (bonusStats == null || stage % 13 < 12) {
                                        if (stage % 13 == 0) {
                                            bonusStats = new PuzzleBoard();
                                        }
                                        bonusStats.initStage(true);
                                        break mainBlock;
                                    }
                                    // The bonus board is saved unless the previous phase was also
                                    // 51.
                                    if (lastPhase2 != 51) {
                                        bonusStats.saveState(false);
                                    }
                                }
                            }
                            // Building is interleaved with the saved phase: activeDialog2 is
                            // dropped, state is set straight back to lastPhase rather than through
                            // enterState, and resumeState picks it up.
                            activeDialog2 = null;
                            state = lastPhase;
                            resumeState();
                            break mainBlock;
                        }
                        // Once stage is -1, the next state is the mini-game 47 if gameType is set;
                        // otherwise 52 in mode 0 and 53 in the other modes.
                        if (gameType != 0) {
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
                            if (activeWidget.acceptsKey(GameCanvas.pressedKey)) {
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
                        // The key sequence forces lastTick 2, which leads to the tally in 54;
                        // lastTick 1 leads to 55 instead.
                        if (exitRequested) {
                            lastTick = 2;
                        } else if (health == 3 || health == 4) {
                            boardView.tick();
                        }
                        if (lastTick == 1) {
                            enterState((byte) 55);
                            break mainBlock;
                        }
                        if (lastTick == 2) {
                            enterState((byte) 54);
                        }
                        break mainBlock;
                    case 54:
                        // In the tally, lastTick counts phases and bonusTimer runs down in phases
                        // 3 to 7. In phase 7 one bonus point moves into highScore each frame, and
                        // the four-line summary of score, bonus, remaining bonus and highScore is
                        // rebuilt. A bonusCount of 3 takes three frames at this rate.
                        if (lastTick > 2 && lastTick < 8) {
                            bonusTimer -= AppUtil.elapsedMillis;
                        }
                        if (lastTick == 7 && bonusCount > 0) {
                            bonusCount--;
                            highScore++;
                            logBuffer.setLength(0);
                            logBuffer.append(boardView.score).append("\n");
                            logBuffer.append(boardView.bonus).append("\n");
                            logBuffer.append(bonusCount).append("\n");
                            logBuffer.append(highScore).append("\n");
                            dialogD.setTextAndLayout(logBuffer.toString());
                        }
                        // Mode 0 waits while there is no key and bonusTimer > 0. Key 97 at phase 2
                        // jumps to 7 and banks the bonus; key 97 later banks it and leaves for 61.
                        // An accepted key before phase 7 jumps to 7. From phase 8 on the tally
                        // leaves for 61; otherwise it moves to the next phase.
                        if (gameMode == 0) {
                            if (!activeWidget.acceptsKey(GameCanvas.pressedKey) && GameCanvas.pressedKey != 97 && bonusTimer > 0) {
                                break mainBlock;
                            }
                            if (GameCanvas.pressedKey == 97 && lastTick == 2) {
                                lastTick = 7;
                                highScore += bonusCount;
                                bonusCount = 0;
                                bonusTimer = 0;
                                break mainBlock;
                            }
                            if (GameCanvas.pressedKey == 97) {
                                lastTick = 8;
                                highScore += bonusCount;
                                bonusCount = 0;
                                bonusTimer = 0;
                                enterState((byte) 61);
                                break mainBlock;
                            }
                            if (activeWidget.acceptsKey(GameCanvas.pressedKey) && lastTick < 7) {
                                lastTick = 7;
                                highScore += bonusCount;
                                bonusCount = 0;
                                break mainBlock;
                            }
                            if (lastTick >= 8) {
                                enterState((byte) 61);
                                break mainBlock;
                            }
                            if (lastTick == 7) {
                                highScore += bonusCount;
                                bonusCount = 0;
                            }
                            lastTick++;
                            enterState((byte) 54);
                            break mainBlock;
                        }
                        // The other modes wait for a key, then go to results menu 56.
                        if (!activeWidget.acceptsKey(GameCanvas.pressedKey) && GameCanvas.pressedKey != 97) {
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        break mainBlock;
                    case 55:
                        // This waits for 97, -7 or an accepted key, then goes through 61 to 56.
                        if (!activeWidget.acceptsKey(GameCanvas.pressedKey) && GameCanvas.pressedKey != -7 && GameCanvas.pressedKey != 97) {
                            break mainBlock;
                        }
                        enterState((byte) 61);
                        break mainBlock;
                    case 56: {
                        // allowAdd is false when play ended with lastTick 1. Then the counter is
                        // left alone and musicPlaying stays false.
                        boolean allowAdd = lastTick != 1;
                        // Key 97: mode 0 goes back to 30, mode 1 reloads the level, and other
                        // modes return to the script in 11.
                        if (GameCanvas.pressedKey == 97) {
                            if (gameMode == 0) {
                                handleInput(health);
                                enterState((byte) 30);
                                break mainBlock;
                            }
                            if (gameMode == 1) {
                                handleInput(health);
                                busy = true;
                                musicTrack = pendingState;
                                startGame();
                                busy = true;
                                musicTrack = pendingState;
                                nextStateCode = 16;
                                musicPlaying = allowAdd;
                                startGame();
                                updateStage(instance.pendingState);
                                break mainBlock;
                            }
                            // The player's counter (index 1 when bonusPoints is non-zero) moves by
                            // ScriptEvent.tuneIndex, and difficultyLevel2 is its negation, clamped
                            // to 0..columns. A counter ending at 2 gives -2, which clamps to 0,
                            // zeroes the counter and sets script flag 117. A counter ending at -7
                            // gives 7, which clamps to columns 5 and sets the counter to -5.
                            // barValue is cellWidth times the level in 16.16, so 0 in the first
                            // case.
                            if (allowAdd) {
                                int playerIndex = bonusPoints != 0 ? 1 : 0;
                                activeDialog.counters[playerIndex] += ScriptEvent.tuneIndex;
                                difficultyLevel2 = (byte) -activeDialog.counters[playerIndex];
                                if (difficultyLevel2 < 0) {
                                    difficultyLevel2 = 0;
                                    activeDialog.counters[playerIndex] = 0;
                                    flagged = true;
                                    DialogScript.instance.setFlag((short) 0, (byte) 117);
                                    barValue = cellWidth * difficultyLevel2 << 16;
                                } else if (difficultyLevel2 > columns) {
                                    difficultyLevel2 = columns;
                                    activeDialog.counters[playerIndex] = -columns;
                                    barValue = cellWidth * difficultyLevel2 << 16;
                                }
                            }
                            // Both layers and the lock state are reset before the script is
                            // reapplied, so nothing from them carries into state 11.
                            handleInput(health);
                            bitmapLayerA = null;
                            bitmapLayerB = null;
                            lockCounter = 0;
                            loaded = false;
                            locked = false;
                            resetPanel();
                            activeDialog.applyMode();
                            activeDialog.update(0);
                            enterState((byte) 11);
                            break mainBlock;
                        }
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            Object action;
                            if ((action = activeDialog2.currentItem()).equals(levelText(1174))) {
                                // Text 1174 adds one to ammo and, in health 3 or 4, rebuilds the
                                // boards in 51.
                                ammo++;
                                if (health == 3 || health == 4) {
                                    handleInput(health);
                                    enterState((byte) 51);
                                }
                            } else if (action.equals(levelText(1178))) {
                                enterState((byte) 58);
                            } else if (action.equals(levelText(744))) {
                                handleInput(health);
                                busy = true;
                                musicTrack = pendingState;
                                nextStateCode = 16;
                                musicPlaying = allowAdd;
                                startGame();
                                instance.updateStage(instance.pendingState);
                            } else if (action.equals(levelText(833))) {
                                // Text 833 continues the script the same way as key 97 in the
                                // script mode.
                                if (allowAdd) {
                                    int playerIndex = bonusPoints != 0 ? 1 : 0;
                                    activeDialog.counters[playerIndex] += ScriptEvent.tuneIndex;
                                    difficultyLevel2 = (byte) -activeDialog.counters[playerIndex];
                                    if (difficultyLevel2 < 0) {
                                        difficultyLevel2 = 0;
                                        activeDialog.counters[playerIndex] = 0;
                                        flagged = true;
                                        DialogScript.instance.setFlag((short) 0, (byte) 117);
                                        barValue = cellWidth * difficultyLevel2 << 16;
                                    } else if (difficultyLevel2 > columns) {
                                        difficultyLevel2 = columns;
                                        activeDialog.counters[playerIndex] = -columns;
                                        barValue = cellWidth * difficultyLevel2 << 16;
                                    }
                                }
                                handleInput(health);
                                bitmapLayerA = null;
                                bitmapLayerB = null;
                                lockCounter = 0;
                                loaded = false;
                                locked = false;
                                resetPanel();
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
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 56);
                                    menu = activeDialog2;
                                    textId = 1178;
                                    break;
                                }
                                // In mode 0, restarting also resets ammo to 31 and highScore to 0.
                                handleInput(health);
                                if (gameMode == 0) {
                                    ammo = 31;
                                    highScore = 0;
                                }
                                enterState((byte) 51);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        menu = activeDialog2;
                        textId = 1178;
                        break;
                    case 59:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 56);
                                    menu = activeDialog2;
                                    textId = 754;
                                    break;
                                }
                                handleInput(health);
                                instance.enterState((byte) 4);
                            }
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        menu = activeDialog2;
                        textId = 754;
                        break;
                    case 60:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (!activeDialog2.currentItem().equals(levelText(620))) {
                                    enterState((byte) 56);
                                    menu = activeDialog2;
                                    textId = 714;
                                    break;
                                }
                                exitScene();
                            }
                            break mainBlock;
                        }
                        enterState((byte) 56);
                        menu = activeDialog2;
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
                            activeWidget.acceptsKey(GameCanvas.pressedKey);
                            break mainBlock;
                        }
                        enterState((byte) 30);
                        menu = activeDialog2;
                        textId = 1694;
                        break;
                    case 70:
                        // State 70 is reached from the main menu by the key sequence. Its toggle
                        // entry flips bit 0 of optionBits and swaps the label text in place.
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeDialog2.currentItem()).equals(levelText(809))) {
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
                                    activeDialog2.replaceItem(savedCheck, checkLabel);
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
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            // Menu rows map to levels: row 0 loads level 1.
                            instance.pendingState = (byte) (activeDialog2.selectedIndex + 1);
                            busy = true;
                            musicTrack = pendingState;
                            nextStateCode = 16;
                            startGame();
                            updateStage(instance.pendingState);
                        }
                        break mainBlock;
                    // With no accepted key, state 72 continues into the state 77 check.
                    case 72:
                        if (activeWidget != null && activeWidget.acceptsKey(GameCanvas.pressedKey)) {
                            enterState((byte) 70);
                            activeDialog2.selectItem(levelText(823));
                        }
                    case 77:
                        if (activeWidget != null && activeWidget.acceptsKey(GameCanvas.pressedKey)) {
                            enterState((byte) 70);
                            menu = activeDialog2;
                            textId = 829;
                            break;
                        }
                        break mainBlock;
                    case 73:
                        if (GameCanvas.pressedKey != -7 && !activeWidget.acceptsKey(GameCanvas.pressedKey)) {
                            break mainBlock;
                        }
                        enterState((byte) 70);
                        menu = activeDialog2;
                        textId = 785;
                        break;
                    case 74:
                        if (GameCanvas.pressedKey == -7) {
                            enterState((byte) 70);
                            activeDialog2.selectItem(levelText(797));
                            System.out.println("chu icitte");
                            break mainBlock;
                        }
                        if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                            // The row index picks from keyCodes, so this menu must have at most
                            // four rows.
                            SoundPlayer.play((short) keyCodes[activeDialog2.selectedIndex], false);
                        }
                        break mainBlock;
                    case 75:
                        // The last raw key code is shown each time one arrives; the key sequence
                        // is the way out.
                        if (exitRequested) {
                            enterState((byte) 70);
                            menu = activeDialog2;
                            textId = 791;
                            break;
                        }
                        if (GameCanvas.lastKey != 0) {
                            needsRedraw = true;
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
                                ImageCache.release(backgroundImage2.entryId);
                                backgroundImage2 = null;
                                enterState((byte) 1);
                            }
                        }
                        break mainBlock;
                    case 79:
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                if (activeDialog2.currentItem().equals(levelText(620))) {
                                    instance.enterState((byte) 4);
                                    menu = activeDialog2;
                                    textId = 775;
                                    break;
                                }
                                enterState((byte) 30);
                                menu = activeDialog2;
                                textId = 754;
                                break;
                            }
                            break mainBlock;
                        }
                        enterState((byte) 30);
                        menu = activeDialog2;
                        textId = 754;
                        break;
                    case 80:
                    // Options are entered as 112 from pause menu 12 and as 80 from the main menu.
                    // Each returns where it came from, with 635 selected.
                    case 112: {
                        if (GameCanvas.pressedKey != 97 && GameCanvas.pressedKey != -7) {
                            if (activeDialog2.acceptsKey(GameCanvas.pressedKey)) {
                                Object action;
                                if ((action = activeDialog2.currentItem()).equals(levelText(1339))) {
                                    GameScene self1;
                                    byte nextCode;
                                    if (state == 112) {
                                        self1 = this;
                                        nextCode = 12;
                                    } else {
                                        self1 = this;
                                        nextCode = 4;
                                    }
                                    self1.enterState(nextCode);
                                    menu = activeDialog2;
                                    textId = 635;
                                    break;
                                }
                                if (action.equals(firstLabel)) {
                                    String savedLabel = firstLabel;
                                    if (SoundPlayer.active) {
                                        SoundPlayer.pause();
                                    } else {
                                        SoundPlayer.resume();
                                    }
                                    updateSoundLabel();
                                    activeDialog2.replaceItem(savedLabel, firstLabel);
                                } else if (action.equals(hintTextB)) {
                                    String savedHint = hintTextB;
                                    soundOn = !soundOn;
                                    updateVibrateLabel();
                                    activeDialog2.replaceItem(savedHint, hintTextB);
                                }
                            }
                            break mainBlock;
                        }
                        GameScene self1;
                        byte nextCode;
                        if (state == 112) {
                            self1 = this;
                            nextCode = 12;
                        } else {
                            self1 = this;
                            nextCode = 4;
                        }
                        self1.enterState(nextCode);
                        menu = activeDialog2;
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
        exitRequested = false;
        // State 53 keeps keyState between frames; every other state has it cleared.
        if (state != 53) {
            GameCanvas.keyState = 0;
        }
    }
}
