import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the current screen by dispatching on state, then layers widgets and dialogs, and finally
 * the banners.
 */
public final class GameScene
{
    public static CacheEntry diaSprite;
    
    public Animation2 bitmapLayerA;
    
    private CacheEntry iconSprite;
    
    private CacheEntry buffer;
    
    private CacheEntry buttonSprite;
    
    public CacheEntry arrowImage;
    
    private boolean loaded = false;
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
    public int barLeft;
    /**
     * The value stays -1 until the bar layout is set; the bar spans columns * cellWidth.
     */
    public int cellWidth = -1;
    private boolean hasPending = false;
    private CacheEntry backgroundSprite = null;
    private Animation2[] actors = null;
    private byte state;
    private byte subState = 0;
    private Menu dialogA;
    private Menu dialog;
    private Menu activeDialog2;
    private Menu dialogD;
    public Menu activeWidget;
    /**
     * These are parallel arrays: the value at index i belongs to id i, and the first negative id
     * ends the list.
     */
    public static int[] pendingIds = { -1, -1 };
    public static int[] pendingValues = { -1, -1 };
    private PuzzleBoard boardView = null;
    private PuzzleBoard bonusStats = null;
    private boolean finished;
    private CacheEntry backgroundImage2;
    private CacheEntry buttonImage;
    private CacheEntry cachedImage;
    public boolean canDrop = true;
    private int elapsedTime;
    private int fadeAlpha;
    public static boolean exiting;
    private static DialogScript activeDialog;
    private boolean allowContinue = true;
    
    public void paint(final Graphics g) {
        if (!GameCanvas.visible) {
            return;
        }
        if (!GameScene.exiting && !this.flashing) {
            switch (this.state) {
                case 16: {
                    if (this.allowContinue) {
                        setDirY((byte)2);
                    }
                    if (this.canDrop) {
                        drawLogo(g);
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                    }
                    if (this.dialog != null) {
                        this.dialog.paint(g);
                    }
                    if (this.activeDialog2 != null && this.allowContinue) {
                        this.activeDialog2.paint(g);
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
                    final int x = GameCanvas.screenWidth - ((Image)this.backgroundImage2.image).getWidth() >> 1;
                    final int y = GameCanvas.screenHeight - ((Image)this.backgroundImage2.image).getHeight() >> 1;
                    Painter.drawFrameAt(this.backgroundImage2, x, y);
                    if (this.fadeAlpha > 0) {
                        ((Image)this.backgroundImage2.image).getHeight();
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
                    final int x = GameCanvas.screenWidth - ((Image)this.backgroundImage2.image).getWidth() >> 1;
                    final int y = GameCanvas.screenHeight - ((Image)this.backgroundImage2.image).getHeight() >> 1;
                    Painter.drawFrameAt(this.backgroundImage2, x, y);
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
                    this.dialog = Menu.createPanel(1, -1, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth, GameCanvas.screenHeight, (byte)2, (byte)2, levelText(609), false, 1);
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
                    // State 10 shares this branch but sets the vertical direction instead of
                    // drawing the logo.
                    if (this.state == 10) {
                        if (this.activeWidget.isAtEnd()) {
                            setDirY((byte)1);
                        }
                        else {
                            setDirY((byte)0);
                        }
                    }
                    else if (this.canDrop) {
                        drawLogo(g);
                    }
                    if (this.activeDialog2 != null) {
                        this.activeDialog2.paint(g);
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
                    // The board is drawn only when health is 3 or 4; state 53 draws it even
                    // without a canDrop request.
                    if ((this.state == 53 || this.canDrop) && (GameScene.health == 3 || GameScene.health == 4)) {
                        this.boardView.paint(g);
                    }
                    if (this.activeWidget != null) {
                        this.activeWidget.paint(g);
                    }
                    if (this.dialogD != null) {
                        this.dialogD.paintItems(g);
                    }
                    if (this.activeDialog2 != null) {
                        this.activeDialog2.paint(g);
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
                    if (GameScene.health == 3 || GameScene.health == 4) {
                        this.bonusStats.paint(g);
                    }
                    if (this.activeWidget != null) {
                        // negative values are drawn by magnitude with the blinking flag set
                        for (int i = 0; i < GameScene.pendingIds.length && GameScene.pendingIds[i] >= 0; ++i) {
                            Menu.drawCounter(GameScene.pendingIds[i], (GameScene.pendingValues[i] >= 0) ? GameScene.pendingValues[i] : (-GameScene.pendingValues[i]), (byte)((GameScene.pendingValues[i] >= 0) ? 1 : 0), (byte)((AppUtil.startTime % 400L < 200L) ? 1 : 0));
                        }
                        // The widget is hidden while activeDialog2 is up or while it has no
                        // characters to show.
                        if (this.activeDialog2 == null && this.activeWidget.charWidths.length != 0) {
                            this.activeWidget.paint(g);
                        }
                    }
                    if (this.activeDialog2 != null) {
                        this.activeDialog2.paint(g);
                        break;
                    }
                    break;
                }
                case 32:
                case 33:
                case 34:
                case 35:
                case 36: {
                    if (this.canDrop) {
                        // tile the background with 22x22 frames
                        for (int y2 = 0; y2 < GameCanvas.screenHeight; y2 += 22) {
                            for (int x2 = 0; x2 < GameCanvas.screenWidth; x2 += 22) {
                                // Both loops step by 22, so (x2 + y2) % 88 is only ever 0, 22, 44
                                // or 66; 66 is folded back to 22, giving the source columns 0, 22,
                                // 44, 22 along each diagonal. For example, x2 = 44 and y2 = 22
                                // gives 66, so column 22 is used.
                                Painter.drawFrameRegion(this.cachedImage, ((x2 + y2) % 88 == 66) ? 22 : ((x2 + y2) % 88), 0, 22, 22, 0, x2, y2);
                            }
                        }
                    }
                    if (this.activeDialog2 != null) {
                        this.activeDialog2.paint(g);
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
                            g.fillRect(this.barLeft, this.barY + (this.barHeight >> 2), GameScene.columns * this.cellWidth, this.barHeight >> 1);
                            for (int i = 0; i <= this.difficultyLevel; ++i) {
                                // In compact mode only the two end markers, index 0 and index
                                // columns, are drawn.
                                if (!this.compact || (this.compact && (i == 0 || i == GameScene.columns))) {
                                    // Markers step leftwards from barX by cellWidth, shifted left
                                    // by half barHeight. Indices up to difficultyLevel use buffer,
                                    // and indices from difficultyLevel to columns use iconSprite.
                                    // The marker at difficultyLevel is drawn by both loops, with
                                    // the icon on top.
                                    Painter.drawFrameAt(this.buffer, this.barX + -1 * (this.cellWidth * i) - (this.barHeight >> 1), this.barY);
                                }
                            }
                            g.setColor(7675977);
                            g.fillRect(this.barLeft, this.barY + (this.barHeight >> 2) + 1, GameScene.columns * this.cellWidth, (this.barHeight >> 1) - 2);
                            for (int i = this.difficultyLevel; i <= GameScene.columns; ++i) {
                                if (!this.compact || (this.compact && (i == 0 || i == GameScene.columns))) {
                                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                                    g.drawImage((Image)this.iconSprite.image, this.barX + -1 * (this.cellWidth * i) - (this.barHeight >> 1), this.barY, 20);
                                }
                            }
                            if (this.difficultyLevel >= 0) {
                                g.setColor(14155776);
                                // barValue is 16.16 fixed point, and the knob sits barValue >> 16
                                // pixels left of barX. For example, 0x50000 puts it 5 pixels left.
                                // The fill runs from barLeft to the knob, so its width shrinks as
                                // barValue grows.
                                g.fillRect(this.barLeft, this.barY + (this.barHeight >> 2) + 1, this.barX + -1 * (this.barValue >> 16) - this.barLeft, (this.barHeight >> 1) - 2);
                            }
                            Painter.drawFrameAt(this.hasPending ? this.buttonSprite : this.arrowImage, this.arrowX, this.arrowY);
                            this.bitmapLayerA.drawAt(this.barX + -1 * (this.barValue >> 16), this.knobY, !this.loaded, false);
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
                    // The widget and dialogD appear only when allowContinue is false, and
                    // activeDialog2 only when it is true, so these layers never show together.
                    if (this.activeWidget != null && !this.allowContinue) {
                        this.activeWidget.paint(g);
                    }
                    if (this.dialogD != null && !this.allowContinue) {
                        this.dialogD.paint(g);
                    }
                    if (this.activeDialog2 != null && this.allowContinue) {
                        this.activeDialog2.paint(g);
                        break;
                    }
                    break;
                }
                case 25: {
                    this.activeWidget.paint(g);
                    Painter.drawFrameAt(this.buttonImage, GameCanvas.screenWidth - ((Image)this.buttonImage.image).getWidth() >> 1, GameCanvas.screenHeight - ((Image)this.buttonImage.image).getHeight() >> 1);
                    break;
                }
                case 26: {
                    // The direction is 1 once there is no widget or it has reached its end, and 3
                    // otherwise.
                    setDirY((this.activeWidget == null || this.activeWidget.isAtEnd()) ? (byte)1 : (byte)3);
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
            if (GameScene.bannerY == 3) {
                Menu.drawCounter(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - (Menu.itemHeight >> 1), (byte)1, (byte)0);
            }
            else {
                drawPage(GameScene.overlaySprite, GameScene.bannerY, (byte)2, 1);
            }
            drawPage(GameScene.bannerSprite, GameScene.bannerX, (byte)3, 8);
            // canDrop is a one-shot request cleared after every frame. The logo, board and tiled
            // background are redrawn only on frames where it was set again, except for state 53's
            // board.
            this.canDrop = false;
            // This flag is set only after a normal frame, never on the exiting or flashing path.
            GameCanvas.fixedStep = true;
            return;
        }
        if (this.canDrop) {
            drawLogo(g);
        }
        if (this.dialogA != null) {
            this.dialogA.paint(g);
        }
        if (this.flashing) {
            // The gauge spans the middle three fifths of the width at three quarters of the
            // height. On a 240x320 screen that is x 48, y 240, width 144.
            drawGauge(g, this.progress, GameCanvas.screenWidth / 5, 3 * GameCanvas.screenHeight / 4, 3 * GameCanvas.screenWidth / 5, 10, 16739839, 11141290);
        }
        this.canDrop = false;
    }
    
    public static byte health;
    public static GameScene instance;
    
    public static int difficultyLevel3 = 4;
    public byte difficultyLevel = 0;
    public boolean compact = false;
    public boolean confirmed2 = false;
    
    public static byte columns = 5;
    
    private static byte bannerX;
    private static byte bannerY;
    private static CacheEntry bannerSprite;
    private static CacheEntry overlaySprite;
    public boolean flashing = false;
    public int progress = 0;
    public int counter;
    public boolean confirmed;
}
