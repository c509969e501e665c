import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public final class GameScene {
    public static GameScene instance;
    private boolean transitioning = false;
    public int frameCounter;
    public boolean needsRedraw;
    public static CacheEntry sharedImage;
    public static int maxSpriteHeight;
    private static byte bannerX;
    private static CacheEntry frameImage;
    private static CacheEntry overlayImage;
    public static int spacing = 4;
    public static short[] blockIds = {2051, 2054, -1, -1, 2052, -1, -1, 2053, -1, -1, 2052, 2054, -1, 2057, 2058, 2053, 2051};
    public static final short[] blockTypes = {13, -1, -1, -1, 13, -1, -1, 13, -1, -1, 14, -1, -1, 14, 13, 14, 14};
    private byte currentLevel = -1;
    public Animation2 bitmapLayerA;
    public byte bonusPoints = 0;
    public byte difficultyLevel2 = 0;
    public byte direction2 = 1;
    private CacheEntry buffer;
    private int lockCounter = 0;
    private int backgroundColor3 = 15583032;
    private boolean hasPending = false;
    public static CacheEntry levelData;
    private CacheEntry backgroundSprite = null;
    private int[] rowSpeeds = null;
    private byte[] cellStates = null;
    private Animation2[] actors = null;
    private int[][][] animationScript = (int[][][]) null;
    private int animTick = 0;
    public static String[] sceneNames = {"GAMEOVER", "LEVEL_BEGIN", "LEVEL_END", "TITLE"};
    private byte state;
    private byte subState = 0;
    private boolean keepMenu = false;
    private Menu dialogA;
    private Menu dialog;
    private Menu activeDialog2;
    private Menu dialogD;
    public Menu activeWidget;
    public static byte gameMode = 0;
    public static byte gameType;
    public static boolean active2 = false;
    private byte lastPhase;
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
    private int elapsedTicks;
    private int lastTick = -1;
    private CacheEntry backgroundImage2;
    private CacheEntry buttonImage;
    private CacheEntry cachedImage;
    public boolean canDrop = true;
    public boolean keepImages = false;
    private int elapsedTime;
    public static byte stage = 0;
    public static boolean loadRequested = false;
    public static boolean exiting;
    public int progress = 0;
    private static DialogScript activeDialog;
    public static int backgroundColor = 0;
    private int panelX = -1;
    private int panelY = -1;
    private int panelWidth = -1;
    private int colA = -1;
    private int colB = -1;
    private int colC = -1;
    private int colD = -1;
    private int colE = -1;
    private int buttonX = -1;
    private int buttonY = -1;
    private CacheEntry buttonImage2;
    private CacheEntry buttonImageAlt;
    private boolean buttonPressed;
    private CacheEntry colorSampleImage;
    private CacheEntry backdropImage;
    private boolean animating = true;
    private byte entryIndex = 0;
    private short[][] entryTable = (short[][]) null;
    private String firstLabel;
    private String hintTextB;
    private String checkLabel;
    private byte labelIndex;
    private boolean hasSaved = false;
    private boolean hasExtraOption = false;
    private boolean allowContinue = true;
    private boolean optionD = false;
    private boolean active = true;
    public static byte optionBits = 0;
    private byte difficultyLevel = 1;
    public byte[][] boardCells = (byte[][]) null;

    private void enterState(byte newState) {
        transitioning = true;
        resetDirections();
        GameCanvas.frameMs = 30;
        frameCounter = 0;
        elapsedTime = -1;
        canDrop = true;
        keepImages = false;
        dialog = null;
        activeWidget = null;
        dialogD = null;
        if (!keepMenu) {
            dialogA = null;
        }
        activeDialog2 = null;
        if (boardView != null) {
            boardView.dirty = true;
        }
        if (bonusStats != null) {
            bonusStats.dirty = true;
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
                if (difficultyLevel > 1) {
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    activeDialog2 = createMenu(levelText(839), false, GameCanvas.screenHeight >> 1, (byte) 2);
                    activeDialog2.modal = true;
                    return;
                }
                return;
            case 0:
                enterState((byte) 78);
                return;
            case 1:
                finished = false;
                backgroundImage2 = CacheManager.getBitmap((short) 1041, 1);
                return;
            case 2:
                {
                    keepImages = true;
                    finished = false;
                    CacheEntry img = CacheManager.getBitmap((short) 1039, 1);
                    elapsedTicks = ((Image) img.payload).getHeight();
                    CacheManager.releaseByKey(img.key);
                    return;
                }
            case 3:
                keepImages = true;
                setDirY((byte) 1);
                return;
            case 4:
                {
                    keepImages = true;
                    gameMode = 0;
                    if (activeDialog != null) {
                        releaseAll();
                    }
                    setDirY((byte) 2);
                    SoundPlayer.play((short) 2049, true);
                    String[] labels = {levelText(1174), levelText(726), levelText(775), levelText(635),
                            levelText(718), levelText(722), levelText(714)};
                    if (difficultyLevel <= 1) {
                        labels[0] = null;
                    }
                    if ((optionBits & 1) == 0) {
                        labels[2] = null;
                    }
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight * 3 >> 2, "", 0,
                            labels, false);
                    return;
                }
            case 5:
                keepImages = true;
                setDirY((byte) 2);
                if (!confirmed) {
                    setDirX((byte) 2);
                }
                activeDialog2 = createMenu(levelText(680), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 6:
                keepImages = true;
                setDirY((byte) 0);
                setDirX((byte) 2);
                activeWidget = Menu.create(3, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true,
                        true, levelText(1378), levelText(718), (byte) 0, (byte) 0, true, true);
                activeWidget.modal = true;
                return;
            case 7:
                keepImages = true;
                setDirY((byte) 0);
                setDirX((byte) 2);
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
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(689), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 9:
                keepImages = true;
                setDirY((byte) 2);
                activeDialog2 = createMenu(levelText(848), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 10:
                {
                    setDirY((byte) 1);
                    setDirX((byte) 3);
                    int ratingSum = 0;
                    int pointsTotal = 0;
                    StringBuffer sb = new StringBuffer();
                    String rating = null;
                    for (int i = 0; i < 5; i++) {
                        switch (boardCells[i][0]) {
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
                        sb.append(Menu.format(levelText(1314), boardCells[i][1]) + "\n");
                        sb.append("\n");
                        rating = null;
                        ratingSum += boardCells[i][0];
                        pointsTotal += boardCells[i][1];
                    }
                    int average = ratingSum / 5;
                    boardCells[boardCells.length - 1][0] = (byte) average;
                    boardCells[boardCells.length - 1][1] = (byte) pointsTotal;
                    sb.append('\u0001');
                    sb.append(levelText(1296) + "\n");
                    sb.append(Menu.format(levelText(1306), levelText(1281 - average)) + "\n");
                    sb.append(Menu.format(levelText(1314), pointsTotal) + "\n");
                    activeWidget = Menu.create(0, 1, sb.toString(), levelText(1292));
                    activeWidget.modal = true;
                    return;
                }
            case 11:
                setDirY((byte) 1);
                setDirX((byte) 1);
                return;
            case 12:
                {
                    keepImages = true;
                    updateSoundLabel();
                    // pick the wider of each pair of labels
                    char[] chars = levelText(639).toCharArray();
                    int width = Menu.fontById(0).stringWidth(chars, 0, chars.length);
                    char[] chars1 = levelText(647).toCharArray();
                    String soundLabel = levelText(width > Menu.fontById(0).stringWidth(chars1, 0, chars1.length) ? 639 : 647);
                    char[] chars2 = levelText(1323).toCharArray();
                    int width2 = Menu.fontById(0).stringWidth(chars2, 0, chars2.length);
                    char[] chars3 = levelText(1331).toCharArray();
                    String vibrateLabel = levelText(width2 > Menu.fontById(0).stringWidth(chars3, 0, chars3.length) ? 1323 : 1331);
                    updateVibrateLabel();
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    String[] labels = {levelText(740), levelText(1178), levelText(635), levelText(754), levelText(714)};
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenHeight, "", 0, labels, false);
                    activeDialog2.setItemValue(soundLabel, firstLabel);
                    activeDialog2.setItemValue(vibrateLabel, hintTextB);
                    return;
                }
            case 13:
                keepImages = true;
                // same menu as state 20
            case 20:
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(707), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 14:
            case 17:
            case 21:
            case 33:
            case 49:
            case 59:
                keepImages = true;
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(697), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 16:
                {
                    subState = 0;
                    SoundPlayer.play((short) 1075, false);
                    keepImages = true;
                    String label = activeDialog.label;
                    String caption = activeDialog.caption;
                    String[] labels = {levelText(1170), levelText(754), levelText(714)};
                    setDirY((byte) 2);
                    setDirX((byte) 1);
                    int top;
                    if ((top = lastTick + elapsedTicks + 5) < 0) {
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
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight / 2, text, 0, labels,
                            false);
                    if (activeWidget != null && activeWidget.bottomEdge + 10 > activeDialog2.originY) {
                        setDirY((byte) 1);
                        setDirX((byte) 1);
                        allowContinue = false;
                        return;
                    }
                    return;
                }
            case 19:
            case 24:
                {
                    if (!optionD) {
                        if (!exiting) {
                            keepMenu = true;
                            startGame();
                        }
                        if (this.state == 24) {
                            hasExtraOption = false;
                            boardCells[currentLevel - 1][1]++;
                            difficultyLevel2 = 5;
                            direction2 = 1;
                        } else {
                            hasExtraOption = true;
                            if (activeDialog != null) {
                                if (currentLevel - 1 == 4) {
                                    difficultyLevel2 = (byte) (activeDialog.counters[2] >> 1);
                                    direction2 = 1;
                                } else if (currentLevel - 1 == 5) {
                                    difficultyLevel2 = (byte) activeDialog.counters[2];
                                    direction2 = 1;
                                }
                            }
                            boardCells[currentLevel - 1][0] = (byte) (difficultyLevel2 / direction2);
                        }
                        boardCells[currentLevel - 1][2] = bonusPoints;
                        if (activeDialog != null) {
                            releaseAll();
                        }
                    }
                    String[] labels;
                    if (hasExtraOption) {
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
                    setDirY((byte) 1);
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight, "", 0, labels, false);
                    allowContinue = true;
                    if (optionD) {
                        optionD = false;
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
                                CacheEntry frame = CacheManager.getBitmap((short) 1047, 1);
                                backgroundSprite = CacheManager.createBitmap(GameCanvas.screenWidth, GameCanvas.screenHeight);
                                Graphics graphics = ((Image) backgroundSprite.payload).getGraphics();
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
                                int boxHeight = GameCanvas.screenHeight - 14 - 27 - 3 - 39 - 8 - getHalfHeight();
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
                                CacheManager.releaseByKey(frame.key);
                                Painter.swapGraphics(previous);
                                instance.progress += 80;
                                stage++;
                                return;
                            }
                        case 3:
                            {
                                SoundPlayer.play(this.state == 24 ? (short) 1073 : (short) 1077, false);
                                instance.progress += 20;
                                actors = new Animation2[11];
                                actors[0] = new Animation2((short) 2059);
                                actors[1] = new Animation2((short) 2059);
                                actors[2] = new Animation2((short) 2059);
                                actors[3] = new Animation2((short) 2059);
                                actors[4] = new Animation2((short) 2059);
                                actors[5] = new Animation2((short) 2059);
                                actors[6] = new Animation2((short) 2059);
                                actors[7] = new Animation2((short) 2059);
                                actors[10] = new Animation2((short) 2059);
                                actors[9] = new Animation2((short) 2059);
                                actors[8] = new Animation2((short) 2059);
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
                                cellStates = new byte[11];
                                rowSpeeds = new int[11];
                                animTick = 0;
                                switch (difficultyLevel2 / direction2) {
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
                            keepMenu = false;
                            stopGame();
                            exiting = false;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 23:
                {
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    if (active) {
                        activeDialog2 = createMenu(levelText(671), true, GameCanvas.screenHeight >> 1, (byte) 2);
                        activeDialog2.modal = false;
                    }
                    String unlockTitle = null;
                    String unlockText = null;
                    if (currentLevel == 5 && (optionBits & 1) == 0) {
                        optionBits |= 1;
                        unlockTitle = levelText(969);
                        unlockText = Menu.format(levelText(974), currentLevel);
                        setDirX((byte) 0);
                        hasSaved = true;
                    }
                    if (unlockText != null) {
                        activeWidget = Menu.create(3, 2, 0, (GameCanvas.screenHeight >> 1) - 4, GameCanvas.screenWidth,
                                GameCanvas.screenHeight - getHalfHeight(), true, false, false, unlockText, unlockTitle,
                                (byte) 2, (byte) 2, true, true);
                        activeWidget.originY = GameCanvas.screenHeight - activeWidget.height - getHalfHeight() >> 1;
                        setDirY((byte) 1);
                        allowContinue = false;
                        return;
                    }
                    return;
                }
            case 25:
                setDirY((byte) 1);
                setDirX((byte) 3);
                buttonImage = CacheManager.getBitmap((short) 1046, 1);
                activeWidget = Menu.create(0, 4, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, true, true,
                        "", "", (byte) 0, (byte) 2, true, true);
                setDirY(activeWidget.isAtEnd() ? (byte) 1 : (byte) 0);
                activeWidget.dismissible = true;
                return;
            case 26:
                {
                    setDirY((byte) 1);
                    setDirX((byte) 3);
                    animating = true;
                    panelX = -1;
                    panelY = -1;
                    panelWidth = -1;
                    colA = -1;
                    colB = -1;
                    colC = -1;
                    colD = -1;
                    colE = -1;
                    buttonX = -1;
                    buttonY = -1;
                    backdropImage = CacheManager.getBitmap((short) 1057, 1);
                    buttonImage2 = CacheManager.getBitmap((short) 1054, 1);
                    buttonImageAlt = CacheManager.getBitmap((short) 1055, 1);
                    colorSampleImage = CacheManager.getBitmap((short) 1056, 1);
                    int[] rgb = new int[1];
                    ((Image) colorSampleImage.payload).getRGB(rgb, 0, 1, 0, 0, 1, 1);
                    backgroundColor = rgb[0] & 0xffffff;
                    entryTable = new short[][]{{1, 1016, 1060}, {0, 1064, 1092}, {1, 1097, 1119},
                            {0, 1123, 1135}, {1, 1140, 1166}};
                    entryIndex = 0;
                    buttonPressed = entryTable[entryIndex][0] == 1;
                    activeWidget = Menu.create(3, -1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte) 0,
                            (byte) 0, levelText(entryTable[entryIndex][1]), false, 0);
                    dialog = Menu.create(3, -1, 0, 0,
                            GameCanvas.screenWidth - (((Image) buttonImageAlt.payload).getWidth() << 2),
                            GameCanvas.screenHeight, (byte) 0, (byte) 0, levelText(entryTable[entryIndex][2]), false, 0);
                    return;
                }
            case 30:
                {
                    keepImages = true;
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    SoundPlayer.reset();
                    String[] labels = new String[5];
                    if ((optionBits & 1) != 0) {
                        labels[0] = levelText(1698);
                        labels[1] = levelText(1702);
                        labels[2] = levelText(1694);
                    }
                    labels[3] = levelText(754);
                    labels[4] = levelText(714);
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight, levelText(775), 0,
                            labels, false);
                    return;
                }
            case 32:
                {
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    int titleColor = 0;
                    int menuColor = 0;
                    int menuHighlight = 0;
                    int tintColor = 0;
                    int iconStyle = 0;
                    if (health == 3 || health == 4) {
                        if (boardView != null) {
                            boardView.release();
                            boardView = null;
                        }
                        if (gameMode == 0) {
                            ammo = 31;
                            highScore = 0;
                        }
                        if (health == 3) {
                            title = levelText(1698);
                        } else if (health == 4) {
                            title = levelText(1702);
                        }
                        ((DataBuffer) levelData.payload).seek(10 + ammo % 4 * 12 + 7);
                        switch (((DataBuffer) levelData.payload).readByte()) {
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
                        setDirX((byte) 3);
                        elements = new String[5];
                        elements[0] = levelText(732);
                        elements[1] = levelText(736);
                        elements[2] = levelText(718);
                        elements[3] = levelText(754);
                        elements[4] = levelText(714);
                    }
                    activeWidget = Menu.create(0, 3, 0, 10, GameCanvas.screenWidth, GameCanvas.screenHeight, false, false,
                            true, title, "", (byte) 0, (byte) 2, false, false);
                    activeWidget.backgroundColor = 0;
                    activeWidget.foregroundColor = titleColor;
                    activeDialog2 = Menu.create(3, 4, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight, "", 0, elements, true);
                    activeDialog2.backgroundColor = 0;
                    activeDialog2.foregroundColor = menuColor;
                    activeDialog2.highlightColor = menuHighlight;
                    activeDialog2.setIconStyle((byte) iconStyle);
                    if (activeDialog2.height + activeWidget.height > GameCanvas.screenHeight) {
                        activeWidget = null;
                    }
                    if (cachedImage == null) {
                        CacheEntry image = CacheManager.getBitmap((short) 1067, 5);
                        setColor(image, tintColor);
                        Painter.updateChecksum(image, 0);
                        cachedImage = Painter.wrapImage(image);
                        CacheManager.releaseByKey(image.key);
                        return;
                    }
                    return;
                }
            case 35:
            case 39:
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(882), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 36:
            case 40:
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(1343), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 37:
                {
                    updateSoundLabel();
                    char[] chars = levelText(639).toCharArray();
                    int width = Menu.fontById(0).stringWidth(chars, 0, chars.length);
                    char[] chars1 = levelText(647).toCharArray();
                    String soundLabel = levelText(width > Menu.fontById(0).stringWidth(chars1, 0, chars1.length) ? 639 : 647);
                    char[] chars2 = levelText(1323).toCharArray();
                    int width2 = Menu.fontById(0).stringWidth(chars2, 0, chars2.length);
                    char[] chars3 = levelText(1331).toCharArray();
                    String vibrateLabel = levelText(width2 > Menu.fontById(0).stringWidth(chars3, 0, chars3.length) ? 1323 : 1331);
                    updateVibrateLabel();
                    setDirX((byte) 2);
                    setDirY((byte) 2);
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
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenHeight, levelText(750), 0, elements, false);
                    activeDialog2.setItemValue(soundLabel, firstLabel);
                    activeDialog2.setItemValue(vibrateLabel, hintTextB);
                    return;
                }
            case 38:
            case 58:
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(890), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 41:
            case 44:
            case 51:
                instance.vibrate2(0);
                startGame();
                lastPhase = this.state;
                this.state = 51;
                if (this.state == 51) {
                    loadDone = false;
                    gameSpeed = 0;
                }
                SoundPlayer.reset();
                GameCanvas.keyState = 0;
                labelIndex = newState;
                return;
            case 42:
            case 45:
            case 47:
                setDirX(this.state == 47 ? (byte) 3 : (byte) 2);
                GameCanvas.frameMs = 40;
                active2 = true;
                if (bonusStats != null) {
                    bonusStats.dirty = true;
                    return;
                }
                return;
            case 43:
            case 46:
            case 48:
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(897), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 52:
                if (health == 3 || health == 4) {
                    title = "";
                    subtitle = Menu.format(levelText(957), ammo - 31 + 1);
                }
                activeWidget = Menu.create(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, false, false, true, subtitle, title, (byte) 2, (byte) 2, true, true);
                setDirY((byte) 1);
                setDirX((byte) 1);
                return;
            case 53:
                setDirX(gameType == 0 ? (byte) 1 : (byte) 3);
                GameCanvas.frameMs = 40;
                active2 = true;
                if (boardView != null) {
                    boardView.dirty = true;
                    return;
                }
                return;
            case 54:
                {
                    if (logBuffer == null) {
                        logBuffer = new StringBuffer(32);
                    }
                    logBuffer.setLength(0);
                    StringBuffer sb = new StringBuffer();
                    int layout = 2;
                    if (gameMode == 2) {
                        sb.append(levelText(923));
                    } else if (gameMode == 1) {
                        sb.append(levelText(904));
                    } else {
                        bonusTimer = 1000;
                        layout = 0;
                        if (gameSpeed == 2) {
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
                                gameSpeed++;
                            }
                            if (boardView.stepsLeft < 0) {
                                boardView.bonus -= boardView.stepsLeft;
                            }
                            bonusCount = boardView.score + boardView.bonus;
                        }
                        text = levelText(871);
                        if (gameSpeed > 3) {
                            sb.append(levelText(1645));
                            logBuffer.append(boardView.score);
                        }
                        if (gameSpeed != 2) {
                            sb.append("\n");
                            logBuffer.append("\n");
                        }
                        if (gameSpeed > 4) {
                            sb.append(levelText(1655));
                            logBuffer.append(boardView.bonus);
                        }
                        if (gameSpeed != 2) {
                            sb.append("\n");
                            logBuffer.append("\n");
                        }
                        if (gameSpeed > 5) {
                            sb.append(levelText(1650));
                            logBuffer.append(bonusCount);
                        }
                        if (gameSpeed != 2) {
                            sb.append("\n");
                            logBuffer.append("\n");
                        }
                        if (gameSpeed > 2) {
                            sb.append(levelText(1640));
                            logBuffer.append(highScore);
                        }
                        if (gameSpeed != 2) {
                            sb.append("\n");
                            logBuffer.append("\n");
                        }
                    }
                    activeWidget = Menu.create(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, sb.toString(), text,
                            (byte) 2, (byte) layout, true, true);
                    if (layout == 0) {
                        dialogD = Menu.create(0, 2, activeWidget.originX, activeWidget.originY, activeWidget.width,
                                activeWidget.height, true, true, false, logBuffer.toString(), text, (byte) 0, (byte) 1,
                                true, true);
                    }
                    setDirY((byte) 1);
                    setDirX((byte) 0);
                    return;
                }
            case 55:
                {
                    StringBuffer sb = gameMode == 2 ? new StringBuffer(levelText(942))
                            : boardView.stepsLeft > 0 ? new StringBuffer(levelText(1619)) : new StringBuffer(levelText(1629));
                    activeWidget = Menu.create(0, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth, GameCanvas.screenHeight, false, false, true, sb.toString(), "",
                            (byte) 2, (byte) 2, true, true);
                    setDirY((byte) 1);
                    setDirX((byte) 0);
                    return;
                }
            case 56:
                {
                    setDirX((byte) 0);
                    setDirY((byte) 2);
                    String caption = "";
                    String[] labels;
                    if (gameSpeed == 1 && gameMode == 0) {
                        caption = loadDone ? Menu.format(levelText(2077), highScore) : levelText(760);
                        labels = new String[4];
                        labels[0] = levelText(1694);
                        labels[1] = levelText(1178);
                        labels[2] = levelText(754);
                        labels[3] = levelText(714);
                        activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                                GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight, caption, 0, labels,
                                false);
                        return;
                    }
                    int firstItem;
                    if (gameSpeed != 1 && gameMode == 0) {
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
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight, caption, 0, labels,
                            false);
                    return;
                }
            case 61:
                if (gameMode == 0) {
                    if (health == 3 && highScore > bestScore1) {
                        bestScore1 = highScore;
                        loadDone = true;
                    } else if (health == 4 && highScore > bestScore2) {
                        bestScore2 = highScore;
                        loadDone = true;
                    }
                }
                saveProgress();
                return;
            case 62:
                {
                    setDirX((byte) 2);
                    StringBuffer sb = new StringBuffer();
                    if ((optionBits & 1) != 0) {
                        sb.append(levelText(1698));
                        sb.append(":\n");
                        sb.append(bestScore1);
                        sb.append("\n");
                        sb.append(levelText(1702));
                        sb.append(":\n");
                        sb.append(bestScore2);
                        sb.append("\n");
                    }
                    activeWidget = Menu.create(3, 2, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenWidth - 32, GameCanvas.screenHeight, true, false, true, sb.toString(),
                            levelText(1694), (byte) 2, (byte) 2, true, false);
                    return;
                }
            case 70:
                {
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    String longest = levelText(levelText(655).length() > levelText(663).length() ? 655 : 663);
                    readJumpHelper();
                    String[] items = {levelText(809), levelText(813), levelText(817), "----", longest, levelText(829),
                            levelText(823), "----", levelText(797), levelText(785), levelText(791), levelText(1339)};
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0,
                            GameCanvas.screenHeight - maxSpriteHeight, GameCanvas.screenHeight, levelText(779), 0,
                            items, false);
                    activeDialog2.setItemValue(longest, checkLabel);
                    return;
                }
            case 71:
                setDirY((byte) 2);
                setDirX((byte) 2);
                elements = new String[5];
                for (int i = 4; i >= 0; i--) {
                    elements[i] = "bz_level" + (i + 1);
                }
                activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - maxSpriteHeight,
                        GameCanvas.screenHeight, levelText(809), 0, elements, false);
                return;
            case 72:
                setDirY((byte) 1);
                instance.currentLevel = 1;
                instance.difficultyLevel = 1;
                boardCells = new byte[6][3];
                optionBits = 0;
                bestScore1 = 0;
                bestScore2 = 0;
                DialogScript.bitBuffer = AppUtil.newBitSet(128);
                if (active) {
                    instance.saveProgress();
                }
                activeWidget = Menu.create(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, false, false, true, "Done", levelText(823), (byte) 2, (byte) 2, true,
                        true);
                return;
            case 73:
                {
                    setDirY((byte) 1);
                    setDirX((byte) 2);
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
                setDirY((byte) 2);
                setDirX((byte) 2);
                SoundPlayer.reset();
                SoundPlayer.resume();
                activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 1, (byte) 0, GameCanvas.screenHeight - maxSpriteHeight,
                        GameCanvas.screenHeight, levelText(797), 0, sceneNames, false);
                return;
            case 75:
                activeWidget = Menu.create(1, 0, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, (byte) 2, (byte) 2,
                        "*3-1-3-3-7 to escape*\n\n" + GameCanvas.debugInfo, true, 1);
                return;
            case 77:
                setDirY((byte) 1);
                if (active) {
                    instance.saveProgress();
                }
                activeWidget = Menu.create(0, 4, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth,
                        GameCanvas.screenHeight, false, false, true, "Done", levelText(829), (byte) 2, (byte) 2, true,
                        true);
                return;
            case 78:
                finished = false;
                backgroundImage2 = CacheManager.getBitmap((short) 1042, 1);
                return;
            case 79:
                setDirY((byte) 2);
                setDirX((byte) 2);
                activeDialog2 = createMenu(levelText(697), false, GameCanvas.screenHeight >> 1, (byte) 2);
                activeDialog2.modal = true;
                return;
            case 80:
            case 112:
                {
                    keepImages = true;
                    updateSoundLabel();
                    char[] chars = levelText(639).toCharArray();
                    int width = Menu.fontById(0).stringWidth(chars, 0, chars.length);
                    char[] chars1 = levelText(647).toCharArray();
                    String soundLabel = levelText(width > Menu.fontById(0).stringWidth(chars1, 0, chars1.length) ? 639 : 647);
                    char[] chars2 = levelText(1323).toCharArray();
                    int width2 = Menu.fontById(0).stringWidth(chars2, 0, chars2.length);
                    char[] chars3 = levelText(1331).toCharArray();
                    String vibrateLabel = levelText(width2 > Menu.fontById(0).stringWidth(chars3, 0, chars3.length) ? 1323 : 1331);
                    updateVibrateLabel();
                    setDirY((byte) 2);
                    setDirX((byte) 2);
                    String[] labels = {soundLabel, vibrateLabel, levelText(1339)};
                    activeDialog2 = Menu.create(0, 1, -1, -1, (byte) 2, (byte) 0, GameCanvas.screenHeight >> 1,
                            GameCanvas.screenHeight, levelText(635), 0, labels, false);
                    activeDialog2.setItemValue(soundLabel, firstLabel);
                    activeDialog2.setItemValue(vibrateLabel, hintTextB);
                    return;
                }
            default:
                return;
        }
    }
}
