/*
 * Runs one board of a tile-clearing puzzle on a MIDP screen. initStage builds the board over
 * twelve successive calls, tick advances input and animation, paint draws it, and release returns
 * its cached images. Every method shares the cells array, 48 bytes of flag bits. A fire press
 * marks cells through markGroup or markWithEffect, and removeCell clears them. The board then
 * slides one cell per step toward facing (state 2), closes whole empty lines toward prevFacing
 * (state 3), and checkEnd decides whether play goes on. While a tutorial step is set,
 * advanceScript swaps in demo boards and gates input.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sliding-tile puzzle board: an 8×6 grid of coloured tiles. Groups of equal
 * tiles are cleared under the cursor, then the board slides in the current
 * direction until the gaps are closed.
 */
public final class PuzzleBoard {

    /**
     * Palette entries of the base tile sprite that buildTileImages overwrites: colour slot j of a
     * kind's four palette colours goes into entry slotIndices[j].
     */
    private static final int[] slotIndices = { 2, 6, 5, 3 };

    /** Play mode: 0 = limited ammo, 1 = timed. */
    private byte playMode;
    /** Ammo of the character; also selects its animation sequence. */
    private byte ammo;
    /** Number of tile kinds active in this stage. */
    private byte kinds;

    /**
     * Gems, coins and keys still on the board. initStage reads them from the stage table, or
     * randomises them past stage 45. Cases 9 and 10 place that many, removeCell counts them down,
     * and checkEnd only ends the board once all three are zero.
     */
    private byte gemCount;
    private byte coinCount;
    private byte keyCount;

    /** Tiles still to clear; shown in the caption. */
    public byte tilesLeft;

    /** Sprite frame of each tile kind; a negative value ends the list. */
    private byte[] tileFrames;

    /** Time limit of the timed mode in ms. */
    private int timeLimit;

    /** Board colours followed by four colours per tile kind. */
    private int[] palette;
    /** Direction the board slides in (0-3). */
    private byte facing;
    /** Facing before the last turn; state 3 slides this way. */
    private byte prevFacing;

    /** Direction of the slide currently animated. */
    private byte orientation;

    /** Slide animation offset in fixed point (>> 14 gives pixels). */
    private int slideOffset;
    /** Cursor grid column/row. */
    private int cursorX;
    private int cursorY;
    /** Last position where cursor was rendered (to restore under cursor on move). */
    private int drawX;
    private int drawY;

    /**
     * Icons drawn at the four board edges (indices 0-3, -1 = none);
     * index 4 makes the hint counter blink when not -1.
     */
    private byte[] markers;

    /** 0=input, 1=clearing, 2=slide, 3=second slide, 4=direction select, 5=timer push. */
    private int state;
    /** Elapsed time of the timed mode in ms. */
    private int timerElapsed;
    /** Cleared tiles next to the character in the last move. */
    private int combo;
    /** Highlight timer in ms. */
    private int highlightTime;
    /** Index of currently highlighted (target) cell; -1 = none. */
    private int selected;

    /** True when the board needs to be fully repainted. */
    public boolean dirty;
    /** Forces one more full repaint after a dirty frame. */
    private boolean wasDirty;

    /** Points scored on this board. */
    public int score;
    /** End-of-stage bonus for few remaining tiles. */
    public int bonus;

    /**
     * Flat 48-cell board (8 columns × 6 rows). 8 = plain tile (low bits = kind),
     * 16 = gem, 32 = coin, 33 = key, 64 = character.
     */
    public byte[] cells;
    /** Plain tiles left on the board. */
    private int freeCells;

    /** Cells that need repainting. */
    public boolean[] needsRepaint;
    /** Cells selected for removal in the current move. */
    private boolean[] marked;

    /** Set when a key is selected; lengthens the next clear animation. */
    private boolean pendingKey;

    /** Cells collected in the current clear operation. */
    private int[] chain;
    /** Number of cells in the current chain. */
    private int chainLength;

    /** Tiles of each kind still to deal. */
    private int[] pieceCounts;
    /** Tiles still to deal in total. */
    private int piecesLeft;

    /** Gradient backdrop strip (cache id 10). */
    private CacheEntry backdrop;
    /**
     * Tile sprites. Indices 0..kinds-1 = tile kinds; kinds = highlight;
     * kinds+1 = grey tiles.
     */
    private CacheEntry[] tileImages;
    private CacheEntry[] coinImages;   // [0]=normal, [1]=highlight
    private CacheEntry[] keyImages;    // [0]=normal, [1]=highlight
    private CacheEntry hintIcon;       // 18×18 icon tile next to the hint counter
    /** Character animation. */
    private AnimatedSprite characterSprite;

    /** Caption text with the tiles-left count. */
    private char[] caption;
    /** Hint counter text: 'x' and the digit of turns left. */
    private char[] hudText;
    /** Position of the count inside the caption. */
    private int captionIndex;

    /** Larger screen dimension: used to size the backdrop. */
    private static int viewSize;
    /** Left/top pixel of the playing board area on screen. */
    private static int boardX;
    /**
     * These layout statics are computed in initStage case 5 only when the backdrop is not cached
     * yet; later boards reuse the values already stored.
     */
    private static int boardY;
    /** Pixel width of the caption box. */
    private static int captionWidth;
    /** Top-left position of the caption box. */
    private static int captionX;
    private static int captionY;
    /** Slide speed (fixed-point units per ms). */
    private static int slideSpeed;
    /**
     * Screen centres of the four board edges, indexed like facing: 0 bottom, 1 right, 2 top, 3
     * left. paint draws markers[i] at slot i, so slot i lies on the edge that facing i slides
     * toward.
     */
    private static int[] slotX;
    private static int[] slotY;
    /**
     * Four 48-cell boards for canSolve, one row per remaining turn count. Each recursion level
     * writes its own row and never overwrites the board its caller is still reading.
     */
    private static byte[][] scratch;

    /** Tutorial page counter. */
    private int tutorialPage;
    /** Hides the hint counter during the tutorial introduction. */
    private boolean hintHidden;

    /**
     * Runs one loading step per call, chosen by GameScene.stage % 13, and each step moves stage
     * and the loading progress on. Later steps rely on earlier ones: the palette needs kinds and
     * tileFrames from step 0, the images need the palette, dealing needs pieceCounts from step 8,
     * and step 11 calls setState(2), which needs markers. isLastStage leaves out the tiles,
     * specials and character.
     */
    public final void initStage(boolean isLastStage) {
        switch (GameScene.stage % 13) {
            case 0: {
                this.hudText = new char[2];
                this.hudText[0] = 'x';
                // Records are 12 bytes per GameScene.puzzleStage from offset 10: seven single bytes, then
                // up to five tile frames. Values above 45 reuse the record at 550, the one for 45
                // (10 + 45 × 12).
                if (GameScene.puzzleStage <= 45)
                    ((DataBuffer) GameScene.puzzleTable.value).seek(10 + GameScene.puzzleStage * 12);
                else
                    ((DataBuffer) GameScene.puzzleTable.value).seek(550);

                // puzzleMode 3 selects limited mode (0); every other value selects timed mode (1).
                this.playMode = (byte) (GameScene.puzzleMode == 3 ? 0 : 1);
                this.timeLimit = ((DataBuffer) GameScene.puzzleTable.value).readByte() & 0xff;
                // The stored byte scales 0-255 onto 0-10000 ms: 255 gives 10000 ms and 128 gives
                // 1280000 / 255 = 5019 ms.
                this.timeLimit = this.timeLimit * 10000 / 255;
                this.ammo = ((DataBuffer) GameScene.puzzleTable.value).readByte();
                this.gemCount = ((DataBuffer) GameScene.puzzleTable.value).readByte();
                this.coinCount = ((DataBuffer) GameScene.puzzleTable.value).readByte();
                this.keyCount = ((DataBuffer) GameScene.puzzleTable.value).readByte();
                // The byte is added to '0' (48) to form the digit shown after 'x'; state 4 spends
                // one per change of direction.
                this.hudText[1] = (char) (48 + ((DataBuffer) GameScene.puzzleTable.value).readByte());
                this.tilesLeft = ((DataBuffer) GameScene.puzzleTable.value).readByte();

                this.tileFrames = new byte[5];

                byte kindIdx;
                for (kindIdx = 0; kindIdx < 5; kindIdx++) {
                    this.tileFrames[kindIdx] = ((DataBuffer) GameScene.puzzleTable.value).readByte();
                    if (this.tileFrames[kindIdx] < 0)
                        break;
                }
                // The loop stops at a negative frame or after five, so kinds is the number of
                // frames read before the terminator, 5 when none is negative.
                this.kinds = kindIdx;

                // Every step adds 5 to the loading progress and moves stage on, so the next call
                // runs the next case.
                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 1: {
                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 2: {
                // Timed mode fixes ammo at 5, which keeps the ammo > 0 test for combos true (timed
                // combos never spend ammo), and needs one tile fewer.
                if (this.playMode == 1) {
                    this.ammo = 5;
                    this.tilesLeft--;
                }

                // Past table stage 45 the frames are random: kinds 0 and 2 share one frame and
                // kinds 1 and 3 another, so those pairs differ only by palette colours.
                if (GameScene.puzzleStage > 45) {
                    this.tileFrames[0] = this.tileFrames[2] = (byte) RandomUtil.randomInRange(0, 5);
                    this.tileFrames[1] = this.tileFrames[3] = (byte) RandomUtil.randomInRange(0, 5);
                    this.tileFrames[4] = (byte) RandomUtil.randomInRange(0, 5);

                    int extraSteps;
                    // extraSteps is 1 for stages 46-49, 2 for 50-54 and 3 or more from 55; e.g.
                    // stage 52 gives 1 + 7 / 5 = 2. A value of 1 splits two specials at random
                    // between gem, key and coin, 2 gives two coins, and higher keeps stage 45's
                    // gems and keys and sets one coin.
                    if ((extraSteps = 1 + (GameScene.puzzleStage - 45) / 5) < 1) {
                        this.gemCount = (byte) RandomUtil.randomInRange(0, 1);
                        this.keyCount = (byte) (2 - this.gemCount);
                        this.coinCount = 0;
                    } else if (extraSteps < 2) {
                        this.gemCount = (byte) RandomUtil.randomInRange(0, 1);
                        this.keyCount = (byte) RandomUtil.randomInRange(0, 2 - this.gemCount);
                        this.coinCount = (byte) (2 - this.gemCount - this.keyCount);
                    } else if (extraSteps < 3) {
                        this.gemCount = this.keyCount = 0;
                        this.coinCount = 2;
                    } else {
                        this.coinCount = 1;
                    }

                    // Harder stages need extraSteps more tiles, capped at 47 minus the specials
                    // (48 cells less the character and specials). They also allow that many fewer
                    // direction changes, never below '0'.
                    this.tilesLeft += extraSteps;
                    if (this.tilesLeft > 47 - this.gemCount - this.keyCount - this.coinCount)
                        this.tilesLeft = (byte) (47 - this.gemCount - this.keyCount - this.coinCount);

                    if (this.hudText[1] >= 48 + extraSteps)
                        this.hudText[1] -= extraSteps;
                    else
                        this.hudText[1] = 48;
                }

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 3: {
                this.score = 0;
                this.bonus = 0;

                // loadCaption(true) picks the caption text and finds its '~' slot before the count
                // digits are written into it.
                loadCaption(true);

                ImageCache.clearPendingArrays();

                // Four board colours plus four per kind. The seek goes to the record of the first
                // kind's frame, at 562 + frame × 72 (24 colours of 3 bytes each); case 4 reads
                // that record's first four colours as the board colours.
                this.palette = new int[4 + this.kinds * 4];
                ((DataBuffer) GameScene.puzzleTable.value).seek(562 + this.tileFrames[0] * 24 * 3);

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 4: {
                // Entries 0-3 are read in sequence from the position set in case 3. Entry i
                // belongs to kind (i - 4) / 4 and comes from colour i of that kind's frame record;
                // e.g. i = 9 (kind 1, slot 1) reads bytes 27-29 of tileFrames[1]'s record.
                for (int i = 0; i < this.palette.length; i++) {
                    if (i >= 4)
                        ((DataBuffer) GameScene.puzzleTable.value)
                                .seek(562 + this.tileFrames[(i - 4) / 4] * 24 * 3 + i * 3);

                    // Three bytes make one 0xRRGGBB value; masking with 0xff stops sign extension
                    // of bytes above 127.
                    this.palette[i] = (0xff & ((DataBuffer) GameScene.puzzleTable.value).readByte()) << 16;
                    this.palette[i] += (0xff & ((DataBuffer) GameScene.puzzleTable.value).readByte()) << 8;
                    this.palette[i] += 0xff & ((DataBuffer) GameScene.puzzleTable.value).readByte();
                }

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 5: {
                // The board starts sliding down (facing 0) with prevFacing 3, so the two lie on
                // different axes. State 4 keeps that true by moving facing into prevFacing only
                // when the new direction is on the other axis.
                this.facing = 0;
                this.prevFacing = 3;
                this.cursorX = 4;
                this.cursorY = 3;

                // Cache id 10 doubles as a flag: when it is already present, the layout statics
                // from an earlier board are kept and only acquireObject(null, 10) is called, as
                // for every other cached image here.
                this.backdrop = ImageCache.peek((short) 10);
                if (this.backdrop == null) {
                    viewSize = GameCanvas.screenWidth > GameCanvas.screenHeight ? GameCanvas.screenWidth
                            : GameCanvas.screenHeight;

                    // The board is 8 × 21 by 6 × 21 pixels, centred horizontally and placed 10 px
                    // below the vertical centre, since (H + 20 - 126) / 2 = (H - 126) / 2 + 10. A
                    // 176 × 208 screen gives boardX 4 and boardY 51.
                    boardX = (GameCanvas.screenWidth - 168) / 2;
                    boardY = (GameCanvas.screenHeight + 20 - 126) / 2;

                    // The caption box fits the wider of its two texts (1675 while the count is 0
                    // or more, 1685 below zero), plus 20 px.
                    captionWidth = Painter.primaryFont.stringWidth(GameScene.levelText(1675).toCharArray(), 0, GameScene.levelText(1675).toCharArray().length);
                    int width;
                    if ((width = Painter.primaryFont.stringWidth(GameScene.levelText(1685).toCharArray(), 0, GameScene.levelText(1685).toCharArray().length)) > captionWidth)
                        captionWidth = width;

                    captionWidth += 20;

                    // 1376 units per ms is 344064 / 250, so one 21-pixel cell step (21 << 14 =
                    // 344064) takes 250 ms.
                    slideSpeed = 1376;
                    // The caption box is right-aligned with the board's right edge and sits 18 px
                    // above it.
                    captionX = GameCanvas.screenWidth - boardX - captionWidth;
                    captionY = boardY - 18;

                    slotX = new int[4];
                    slotY = new int[4];
                    slotX[0] = slotX[2] = boardX + 84;
                    slotY[0] = boardY + 126;
                    slotY[2] = boardY;
                    slotY[1] = slotY[3] = boardY + 63;
                    slotX[1] = boardX + 168;
                    slotX[3] = boardX;

                    scratch = new byte[4][48];

                    // The gradient runs from palette[0] to palette[1] over viewSize, the larger
                    // screen side, so an 8-px strip of it spans the screen whichever way paint
                    // lays it.
                    this.backdrop = ImageCache
                            .acquireObject(Painter.createGradient(viewSize, this.palette[0], this.palette[1], true), (short) 10);
                } else {
                    ImageCache.acquireObject(null, (short) 10);
                }

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 6: {
                // Two slots follow the kinds: the highlight copy (index kinds) tinted with
                // palette[2], and the grey copy (kinds + 1) used for tiles the character pushed.
                this.tileImages = new CacheEntry[this.kinds + 2];

                this.buildTileImages();
                this.tileImages[this.kinds] = loadTileImage((short) 1069, (short) 17, this.palette[2]);
                this.tileImages[this.kinds + 1] = loadTileImage((short) 1069, (short) 20, 10526880);

                this.keyImages = new CacheEntry[2];
                this.keyImages[1] = loadTileImage((short) 1071, (short) 18, this.palette[2]);
                // Index 0 holds the untinted sprite and index 1 the tinted one that paint shows on
                // the blink phase.
                this.keyImages[0] = ImageCache.acquireById((short) 1070, 1);

                this.coinImages = new CacheEntry[2];
                this.coinImages[1] = loadTileImage((short) 1051, (short) 19, this.palette[2]);
                this.coinImages[0] = ImageCache.acquireById((short) 1050, 1);

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 7: {
                this.hintIcon = ImageCache.peek((short) 16);
                if (this.hintIcon == null) {
                    Image image;
                    Graphics imageGraphics;
                    // Painter drawing is redirected into an 18 × 18 offscreen image and the
                    // previous Graphics is restored afterwards, so the gradient and Menu.drawIcon
                    // land in the icon.
                    Graphics previousGraphics = Painter.swapGraphics(
                            imageGraphics = (image = Image.createImage(18, 18)).getGraphics());

                    Image gradient = Painter.createGradient(18, 16711680, 65280, true);
                    // The gradient is repeated at x = 0, 8 and 16 to cover the icon's width, as
                    // paint does with the backdrop strips.
                    for (int x = 0; x < 18; x += 8)
                        Painter.drawImage(gradient, x, 0);

                    Menu.drawIcon(9, 9, (byte) 1, (byte) 0);
                    imageGraphics.setColor(0);
                    imageGraphics.drawRect(0, -1, 17, 18);

                    Painter.swapGraphics(previousGraphics);
                    this.hintIcon = ImageCache.acquireObject(image, (short) 16);
                } else {
                    ImageCache.acquireObject(null, (short) 16);
                }

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 8: {
                // Index 4 stays -1 until canSolve or the tutorial sets it to make the hint counter
                // blink.
                this.markers = new byte[5];
                for (int i = 0; i < this.markers.length; i++)
                    this.markers[i] = -1;

                this.highlightTime = 0;
                this.selected = -1;

                this.characterSprite = new AnimatedSprite((short) 2060);
                // Sequence 2 × ammo shows the current ammo. After a combo, tick alternates this
                // with 2 × (ammo + combo).
                this.characterSprite.playSequence(0 + this.ammo * 2, false, false);
                this.characterSprite.setChild(0, new AnimatedSprite((short) 2061));
                this.characterSprite.setChildSequence(0, 10, false);
                this.characterSprite.visible = true;

                this.pieceCounts = new int[this.kinds];
                this.piecesLeft = 48;
                for (int i = 0; i < this.kinds; i++)
                    this.pieceCounts[i] = 48 / this.kinds + 5 - 1;

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 9: {
                this.cells = new byte[48];
                this.needsRepaint = new boolean[48];
                this.marked = new boolean[48];

                for (int cell = 0; cell < 48; cell++)
                    this.cells[cell] = (byte) (isLastStage ? 0 : randomPiece());

                this.freeCells = 48;

                // Each gem replaces a tile whose kind no other gem has taken.
                int usedKinds = 0;
                for (int gem = 0; gem < this.gemCount; gem++) {
                    if (!isLastStage) {
                        while (true) {
                            int cell;
                            int bit;
                            // For a plain tile, cells & ~8 is its kind, so bit marks that kind.
                            // Random cells are drawn until one holds a plain tile of a kind no gem
                            // has taken; that cell then loses bit 8 and gains 16, keeping the kind
                            // in the low bits.
                            if ((usedKinds & (bit = 1 << (this.cells[cell = pickSpawnCell()] & ~8))) == 0) {
                                usedKinds |= bit;
                                this.cells[cell] &= ~8;
                                this.cells[cell] |= 16;
                                this.freeCells--;
                                break;
                            }
                        }
                    }
                }

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 10: {
                // Coins and keys overwrite random plain tiles; pickSpawnCell only returns plain
                // cells, so a gem or earlier special is never overwritten.
                for (int i = 0; i < this.coinCount; i++) {
                    if (!isLastStage) {
                        this.cells[pickSpawnCell()] = 32;
                        this.freeCells--;
                    }
                }

                for (int i = 0; i < this.keyCount; i++) {
                    if (!isLastStage) {
                        this.cells[pickSpawnCell()] = 33;
                        this.freeCells--;
                    }
                }

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
            case 11: {
                // Last sub-stage: place the character, then start the first slide.
                if (!isLastStage) {
                    // The character goes last, onto one of the remaining plain tiles.
                    this.cells[pickSpawnCell()] = 64;
                    this.freeCells--;
                }

                this.chain = new int[48];
                this.chainLength = 0;
                this.hintHidden = false;

                this.drawX = this.cursorX;
                this.drawY = this.cursorY;

                // The board starts in state 2 so it settles before input. With no gaps, state 2
                // passes straight to state 3, then to checkEnd and state 0.
                setState(2);

                GameScene.instance.progress += 5;
                GameScene.stage++;
                break;
            }
        }
    }

    /** Pick a random cell holding a plain tile. */
    private int pickSpawnCell() {
        // Random cells from 0 to 47 inclusive are drawn until one has bit 8, the plain-tile flag,
        // set.
        int cell;
        do
            cell = RandomUtil.randomInRange(0, 47);
        while ((this.cells[cell] & 8) == 0);

        return cell;
    }

    /** Builds a copy of a sprite tinted with the given RGB and caches it under {@code cacheId}. */
    private static CacheEntry loadTileImage(short sourceId, short cacheId, int color) {
        // When cacheId is already cached, that entry is returned. Otherwise the source sprite data
        // is tinted by GameScene.tintImage, its checksum is refreshed, the bytes are decoded into
        // a new Image cached under cacheId, and the source entry is released.
        CacheEntry entry;
        if ((entry = ImageCache.peek(cacheId)) == null) {
            CacheEntry source;
            GameScene.tintImage(source = ImageCache.acquireById(sourceId, 5), color);
            Painter.updateChecksum(source, 0);
            entry = ImageCache.acquireObject(
                    Image.createImage((byte[]) source.value, 0, ((byte[]) source.value).length), cacheId);

            ImageCache.release(source.index);
        } else {
            ImageCache.acquireObject(null, cacheId);
        }

        return entry;
    }

    /**
     * Build one sprite per tile kind by overriding palette slots of the base
     * sprite with this.palette[4+kind*4+j]; magenta entries keep the original.
     */
    private void buildTileImages() {
        // src is loaded at most once, for the first kind not yet cached, and released after the
        // loop. Each uncached kind writes its non-magenta colours into src before its bytes are
        // decoded.
        CacheEntry src = null;
        for (int kind = 0; kind < this.kinds; kind++) {
            // Kind sprites use cache ids 11 to 10 + kinds. With at most five kinds they stay clear
            // of 16 (hintIcon) and 17-20.
            CacheEntry cached = ImageCache.peek((short) (11 + kind));
            this.tileImages[kind] = cached;
            if (cached == null) {
                if (src == null)
                    src = ImageCache.acquireById((short) 1069, 5);

                for (int slot = 0; slot < 4; slot++) {
                    int color;
                    if ((color = this.palette[4 + kind * 4 + slot]) != 16711935)
                        Painter.setPaletteEntry(src, slotIndices[slot], color);
                }

                // Painter.updateChecksum runs after the palette edits and before Image.createImage
                // decodes the bytes.
                Painter.updateChecksum(src, 0);
                this.tileImages[kind] = ImageCache.acquireObject(Image.createImage((byte[]) src.value, 0, ((byte[]) src.value).length), (short) (11 + kind));
            } else {
                ImageCache.acquireObject(null, (short) (11 + kind));
            }
        }
        if (src != null)
            ImageCache.release(src.index);
    }

    /**
     * Fonts are reset every frame because the hint counter may switch primaryFont to font 1 for
     * its blink.
     */
    public final void paint(Graphics graphics) {
        Painter.primaryFont = Menu.fontById(0);
        Painter.shadowFont = null;
        Painter.shadowEnabled = false;

        // dirty forces a full repaint: always during the tutorial, for one more frame after any
        // dirty frame (through wasDirty), and in every state except 0 and 4, so slide animations
        // redraw each frame.
        this.dirty |= GameScene.tutorialStep != 0;
        if (this.dirty)
            this.wasDirty = true;
        else if (this.wasDirty) {
            this.dirty = true;
            this.wasDirty = false;
        }
        this.dirty |= this.state != 0 && this.state != 4;

        // ---- Draw current frame ----
        if (this.dirty || this.drawX != this.cursorX || this.drawY != this.cursorY) {
            // On a cursor move only, redraw the 3×3 cells around the old cursor position.
            if (!this.dirty) {
                // On a cursor-only move, the clip shrinks to the 24 × 24 square the old cursor
                // frame covered, so the backdrop is redrawn only there. The old cell and its
                // neighbours, clamped at the board edges, are queued for repaint.
                graphics.clipRect(boardX + (this.drawX * 21) - 1, boardY + (this.drawY * 21) - 1, 24, 24);
                for (int row = this.drawY == 0 ? this.drawY : this.drawY - 1; row <= (this.drawY == 5 ? this.drawY
                        : this.drawY + 1); row++) {
                    for (int col = this.drawX == 0 ? this.drawX : this.drawX - 1; col <= (this.drawX == 7 ? this.drawX
                            : this.drawX + 1); col++)
                        this.needsRepaint[col + row * 8] = true;
                }
            }

            // The new position is stored so the next frame redraws only after a further move.
            this.drawX = this.cursorX;
            this.drawY = this.cursorY;

            // -- Draw the backdrop gradient along the slide direction --
            int iconFrame = 0;
            // The same code (0, 6, 3 or 5) is passed as the drawing transform for the 8-px
            // backdrop strips and for the hint icon, so both change with facing. Strips repeat
            // every 8 px across the clip: along x for facing 0 and 2, along y for 1 and 3.
            switch (this.facing) {
                case 0: {
                    iconFrame = 0;
                    int end = graphics.getClipX() + graphics.getClipWidth();
                    for (int x = graphics.getClipX(); x < end; x += 8)
                        Painter.drawFrameRegion(this.backdrop, 0, 0, 8, viewSize, 0, x, 0);

                    break;
                }
                case 1: {
                    iconFrame = 6;
                    int end = graphics.getClipY() + graphics.getClipHeight();
                    for (int y = graphics.getClipY(); y < end; y += 8)
                        Painter.drawFrameRegion(this.backdrop, 0, 0, 8, viewSize, 6, 0, y);

                    break;
                }
                case 2: {
                    iconFrame = 3;
                    int end = graphics.getClipX() + graphics.getClipWidth();
                    for (int x = graphics.getClipX(); x < end; x += 8)
                        Painter.drawFrameRegion(this.backdrop, 0, 0, 8, viewSize, 3, x, 0);

                    break;
                }
                case 3: {
                    iconFrame = 5;
                    int end = graphics.getClipY() + graphics.getClipHeight();
                    for (int y = graphics.getClipY(); y < end; y += 8)
                        Painter.drawFrameRegion(this.backdrop, 0, 0, 8, viewSize, 5, 0, y);

                    break;
                }
            }

            if (!this.hintHidden)
                Painter.drawFrameRegion(this.hintIcon, 0, 0, 18, 18, iconFrame, boardX + 1, captionY - 1);

            // The caption box is filled with palette[3] and outlined with palette[2], and its text
            // is right-aligned 4 px inside. The clip is reset afterwards so the cells below can
            // draw anywhere.
            graphics.setColor(this.palette[3]);
            graphics.fillRect(captionX, captionY, captionWidth, 16);
            graphics.setColor(this.palette[2]);
            graphics.drawRect(captionX, captionY, captionWidth, 16);
            int textX = captionX + captionWidth - 4 - Painter.stringWidth(this.caption, 0, this.caption.length);
            Painter.drawText(this.caption, 0, this.caption.length, textX, captionY);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        // Sliding tiles are offset along y for directions 0/2 and along x for 1/3.
        boolean verticalSlide = (this.orientation & 1) == 0;
        int cell = 0;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 8; col++) {
                // Render every cell when globally dirty; otherwise only cells that
                // need repainting, are marked, or are the highlighted cell.
                if (this.dirty || this.marked[cell] || this.needsRepaint[cell] || this.selected == cell) {
                    // blink is true in the first 200 ms of every 400 ms, and only in state 0, for
                    // marked cells and the selected cell.
                    boolean blink = this.state == 0 && (this.marked[cell] || this.selected == cell)
                            && AppUtil.startTime % 400L < 200L;

                    // The low three bits give the kind for plain, gem and grey tiles. On its blink
                    // phase a grey (bit 128) tile is drawn with its own kind's coloured sprite, so
                    // it flashes between grey and colour; plain tiles and gems flash to the
                    // highlight sprite instead.
                    int kind = this.cells[cell] & 7;

                    // In the input state, needsRepaint is cleared once drawn. During slides it stays
                    // set, so moved cells keep the slide offset until the next step resets it.
                    this.needsRepaint[cell] &= this.state != 0;

                    // Each item is inset 2 px in its 21-px cell. It is shifted by slideOffset >>
                    // 14 along the slide axis only while needsRepaint marks it as moving; e.g.
                    // -344064 >> 14 is -21, one full cell back.
                    if (this.cells[cell] == 32)
                        Painter.drawFrameAt(this.coinImages[blink ? 1 : 0],
                                2 + boardX + col * 21 + (!verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0),
                                2 + boardY + row * 21 + (verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0));
                    else if (this.cells[cell] == 33)
                        Painter.drawFrameRegion(this.keyImages[blink ? 1 : 0], 0, 0, 18, 18, 0,
                                2 + boardX + col * 21 + (!verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0),
                                2 + boardY + row * 21
                                        + (verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0));
                    else if (this.cells[cell] == 64) {
                        // The character stands on this cell.
                        this.characterSprite.posX = 10 + boardX + col * 21
                                + (!verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0);
                        // The sprite's anchor goes 10 px right and 20 px down in the cell. The
                        // sprite is drawn after the grid, so it stays above the tiles.
                        this.characterSprite.posY = 20 + boardY + row * 21
                                + (verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0);
                    } else if ((this.cells[cell] & 128) != 0 && !blink)
                        // Tile pushed by the character: grey copy.
                        Painter.drawFrameRegion(this.tileImages[this.kinds + 1], this.tileFrames[kind] * 18, 0, 18, 18, 0,
                                2 + boardX + col * 21 + (!verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0),
                                2 + boardY + row * 21
                                        + (verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0));
                    else if ((this.cells[cell] & 16) != 0)
                        Painter.drawFrameRegion(this.tileImages[blink ? this.kinds : kind], 108, 0, 18, 18, 0,
                                2 + boardX + col * 21 + (!verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0),
                                2 + boardY + row * 21
                                        + (verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0));
                    else if ((this.cells[cell] & 8) != 0 || ((this.cells[cell] & 128) != 0 && blink))
                        Painter.drawFrameRegion(
                                this.tileImages[((this.cells[cell] & 128) == 0 && blink) ? this.kinds : kind],
                                this.tileFrames[kind] * 18, 0, 18, 18, 0,
                                2 + boardX + col * 21 + (!verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0),
                                2 + boardY + row * 21
                                        + (verticalSlide && this.needsRepaint[cell] ? this.slideOffset >> 14 : 0));
                }
                cell++;
            }
        }

        // ---- Fill the margins around the board ----
        int sideWidth = boardX / 2;
        // Half of each margin is covered in palette[2]: the top and bottom bands are (boardY - 20)
        // / 2 high and the side bands boardX / 2 wide. The board gets a 168 × 126 frame.
        int bandHeight = (boardY - 20) / 2;
        graphics.setColor(this.palette[2]);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, bandHeight);
        graphics.fillRect(0, GameCanvas.screenHeight - bandHeight, GameCanvas.screenWidth, bandHeight);
        graphics.fillRect(0, 0, sideWidth, GameCanvas.screenHeight);
        graphics.fillRect(GameCanvas.screenWidth - sideWidth, 0, sideWidth, GameCanvas.screenHeight);
        graphics.drawRect(boardX, boardY, 168, 126);

        // ---- Draw blinking cursor square around cursor cell ----
        if (this.state == 0 && GameScene.tutorialStep != 67) {
            // The frame is shown only in state 0 and not on tutorial step 67. Its colour switches
            // between white and red every 200 ms; since 33488895 is 16777215 + 16711680,
            // subtracting the current colour gives the other one, so the three nested rectangles
            // alternate.
            int color = AppUtil.startTime % 400L < 200L ? 16777215 : 16711680;
            graphics.setColor(color);
            graphics.drawRect(boardX + this.cursorX * 21 - 1, boardY + this.cursorY * 21 - 1, 23, 23);
            color = 33488895 - color;
            graphics.setColor(color);
            graphics.drawRect(boardX + this.cursorX * 21, boardY + this.cursorY * 21, 21, 21);
            graphics.setColor(33488895 - color);
            graphics.drawRect(boardX + this.cursorX * 21 + 1, boardY + this.cursorY * 21 + 1, 19, 19);
        }

        // ---- Draw the hint counter ----
        if (!this.hintHidden && (this.dirty || this.markers[4] != -1)) {
            // While markers[4] is set, the counter switches to font 1 for half of each 400 ms.
            if (this.markers[4] != -1 && AppUtil.startTime % 400L < 200L)
                Painter.primaryFont = Menu.fontById(1);

            // Draws the two characters of hudText ('x' and the digit) just right of the 18-px hint
            // icon.
            Painter.drawText(this.hudText, 0, 2, boardX + 18 + 2, captionY);
        }

        // ---- Draw the character ----
        if (this.characterSprite.visible) {
            this.characterSprite.draw(false);
            // Timed mode: timer bar beside the character.
            if (this.playMode == 1 && this.state != 5) {
                // A 3 × 28 bar 8 px left of the sprite anchor, with a white background, a red fill
                // growing from the bottom and a black outline.
                graphics.setColor(16777215);
                graphics.fillRect(this.characterSprite.posX - 8, this.characterSprite.posY - 28, 3, 28);
                if (this.timerElapsed > 0) {
                    // Fills 1-28 px of the 28 px bar; e.g. half the limit gives 1 + 13 = 14. A
                    // negative timerElapsed after a combo shows no fill.
                    int barHeight = 1 + 27 * this.timerElapsed / this.timeLimit;
                    graphics.setColor(16711680);
                    graphics.fillRect(this.characterSprite.posX - 8, this.characterSprite.posY - barHeight, 3, barHeight);
                }

                graphics.setColor(0);
                graphics.drawRect(this.characterSprite.posX - 8, this.characterSprite.posY - 28, 3, 28);
            }
        }

        // ---- Draw marker icons on the board edges ----
        for (int slot = 0; slot < slotX.length; slot++) {
            // markers[slot] is the icon code passed to Menu.drawIcon; the last argument switches
            // between 1 and 0 every 200 ms.
            if (this.markers[slot] != -1)
                Menu.drawIcon(slotX[slot], slotY[slot], this.markers[slot],
                        AppUtil.startTime % 400L < 200L ? (byte) 1 : 0);
        }

        // dirty is cleared once everything is drawn; tick and setState set it again when a full
        // repaint is needed.
        this.dirty = false;
    }

    /**
     * Resets slideOffset and related state for the new state, then stores it. tick sets state 5
     * directly, bypassing this method, so the push's starting offset is kept.
     */
    private void setState(int newState) {
        int cell;
        switch (newState) {
            case 0: {
                this.slideOffset = 0;
                this.dirty = true;

                // Old marks are dropped first, so only the preview for the current cursor cell
                // stays marked. In state 0 paint makes those marks blink, and a fire press removes
                // exactly them.
                this.clearHighlights();

                cell = this.cursorX + this.cursorY * 8;
                // Preview what a press would take when the cursor rests on a coin or gem.
                if (this.cells[cell] == 32 || (this.cells[cell] & 16) != 0)
                    this.markWithEffect(cell);

                // A zero highlightTime lets the next tick drop the selected cell and, in limited
                // mode, end an ammo flash, so any cursor move cancels both.
                this.highlightTime = 0;

                break;
            }
            case 1: {
                // A key stretches the clearing state to 1376256 / 1376 = 1000 ms, during which
                // tick reshuffles the plain tiles every frame. Without a key, slideOffset starts
                // at 0, goes negative on the first tick, and state 2 follows at once.
                if (this.pendingKey) {
                    this.pendingKey = false;
                    this.slideOffset = 1376256;
                } else {
                    this.slideOffset = 0;
                }

                break;
            }
            case 2: {
                this.slideOffset = 0;
                // A new slide animates along facing, and every marker, the hint blink included, is
                // hidden.
                this.orientation = this.facing;

                for (int i = 0; i < this.markers.length; i++)
                    this.markers[i] = -1;

                break;
            }
            case 3: {
                this.slideOffset = 0;
                // The second slide animates along prevFacing, the axis closeEmptyLines moves
                // along.
                this.orientation = this.prevFacing;
                break;
            }
            case 4: {
                // Direction select: show an arrow on every edge but the current one.
                this.dirty = true;

                // Icon codes 1, 3, 0 and 2 go to slots 0-3, and the slot equal to facing gets -1;
                // choosing that direction again costs nothing.
                this.markers[0] = (byte) (this.facing == 0 ? -1 : 1);
                this.markers[1] = (byte) (this.facing == 1 ? -1 : 3);
                this.markers[2] = (byte) (this.facing == 2 ? -1 : 0);
                this.markers[3] = (byte) (this.facing == 3 ? -1 : 2);
                this.markers[4] = -1;

                break;
            }
        }

        this.state = newState;
    }

    /**
     * Runs one frame in this order: the tutorial script, the timed-mode clock, the highlight
     * countdown, the current state's input or animation step, then the ammo flash and sprite
     * animation. keyState is cleared after the state switch so each press is handled in one tick
     * only.
     */
    public final void tick() {
        // Run the tutorial script while one is active.
        if (GameScene.tutorialStep != 0)
            advanceScript();

        // Timed mode: advance the timer (twice as fast during the tutorial).
        if (this.state == 0 && this.playMode == 1 && (GameScene.tutorialStep == 0
                || GameScene.tutorialStep == 67 && this.highlightTime <= 0)) {
            // elapsedMillis is added a second time during the tutorial, so the clock runs at
            // double speed.
            this.timerElapsed += AppUtil.elapsedMillis;
            if (GameScene.tutorialStep != 0)
                this.timerElapsed += AppUtil.elapsedMillis;

            if (this.timerElapsed >= this.timeLimit) {
                // Timer expired: the character pushes a neighbouring tile.
                this.pushTile();
                // neighbor() numbers directions the opposite way to facing (neighbor 0 is the cell
                // above, facing 0 slides down), so after pushTile adds 2 the orientation is the
                // character's move in facing terms. The offset starts one cell (21 << 14 = 344064)
                // back from the new cell and runs to 0 in state 5.
                this.slideOffset = (this.orientation & 2) == 2 ? 344064 : -344064;
                // Set directly rather than through setState, which would zero the slideOffset just
                // chosen.
                this.state = 5;
            }
        }

        // Highlight timer: clear the highlighted cell when it expires.
        if (this.highlightTime > 0)
            this.highlightTime -= AppUtil.elapsedMillis;
        else if (this.selected != -1) {
            // Once the countdown has run out, the highlighted cell is released and the board
            // repainted.
            this.selected = -1;
            this.dirty = true;
        }

        switch (this.state) {
            case 0: {
                // Key codes: 128 opens direction select only while the digit is above '0'; 8, 16,
                // 2 and 4 move the cursor up, down, left and right; 64 fires.
                if (GameCanvas.keyState == 128 && this.hudText[1] > '0')
                    this.setState(4);
                else if (GameCanvas.keyState == 8) {
                    // The old position is noted before moving, and setState(0) refreshes the
                    // preview marks. dirty is then cleared again so paint redraws only around the
                    // old cursor, not the whole board.
                    this.drawY = this.cursorY;
                    this.moveCursor(0, -1);
                    this.setState(0);
                    this.dirty = false;
                } else if (GameCanvas.keyState == 16) {
                    this.drawY = this.cursorY;
                    this.moveCursor(0, 1);
                    this.setState(0);
                    this.dirty = false;
                } else if (GameCanvas.keyState == 2) {
                    this.drawX = this.cursorX;
                    this.moveCursor(-1, 0);
                    this.setState(0);
                    this.dirty = false;
                } else if (GameCanvas.keyState == 4) {
                    this.drawX = this.cursorX;
                    this.moveCursor(1, 0);
                    this.setState(0);
                    this.dirty = false;
                } else if (GameCanvas.keyState == 64) {
                    // Fire button: clear the group under the cursor.
                    int points = 0;
                    int cell = this.cursorX + this.cursorY * 8;
                    // A plain tile clears its connected group of equal cells when the group has 2
                    // or more; a lone tile is unmarked and nothing is removed. A key is marked
                    // here, while a coin or gem was already marked as the state-0 preview.
                    if ((this.cells[cell] & 8) != 0) {
                        this.markGroup(cell);
                        if (this.chainLength >= 2) {
                            // Points: chain length plus one each at 4, 6, 7, 8 and 9 tiles.
                            points = this.chainLength;
                            // e.g. 6 tiles score 6 + 2 = 8 and 9 tiles score 9 + 5 = 14.
                            if (this.chainLength >= 4)
                                points++;
                            if (this.chainLength >= 6)
                                points++;
                            if (this.chainLength >= 7)
                                points++;
                            if (this.chainLength >= 8)
                                points++;
                            if (this.chainLength >= 9)
                                points++;
                        } else {
                            this.clearHighlights();
                        }
                    } else if (this.cells[cell] == 33)
                        this.markWithEffect(cell);

                    // removeCell lowers tilesLeft for each plain tile and counts in combo the
                    // removed tiles next to the character.
                    byte oldSteps = this.tilesLeft;
                    this.combo = 0;
                    for (int i = 0; i < this.chainLength; i++)
                        this.removeCell(this.chain[i]);

                    this.chainLength = 0;

                    // The caption text is reloaded only when the count first drops below zero,
                    // which switches to text 1685; otherwise only its digits change.
                    if (this.tilesLeft != oldSteps)
                        this.loadCaption(this.tilesLeft < 0 && oldSteps >= 0);

                    if (this.combo > 0 && this.ammo > 0) {
                        if (this.playMode == 1) {
                            // Timed mode: double the points and set the timer back.
                            points *= 2;
                            // A negative elapsed time leaves the bar empty and delays the next
                            // push. E.g. with a 9000 ms limit the clock restarts at -3000, so
                            // 12000 ms (4/3 of the limit) pass before it expires.
                            this.timerElapsed = -this.timeLimit / 3;
                        } else {
                            // Limited mode: multiply by the tiles hit, paid for with ammo.
                            if (this.combo > this.ammo)
                                this.combo = this.ammo;

                            // combo is capped at the ammo left: 3 tiles next to the character with
                            // 2 ammo doubles the points and leaves 0 ammo. highlightTime starts
                            // the 1500 ms ammo flash run at the end of tick.
                            points *= this.combo;
                            this.ammo -= this.combo;
                            this.highlightTime = 1500;
                        }
                    }

                    this.score += points;
                    // Every fire press enters state 1, even when nothing was removed, and then
                    // passes on through the slides to checkEnd.
                    this.setState(1);
                }

                break;
            }
            case 1: {
                // slideOffset counts down at the slide speed; state 2 follows once it drops below
                // 0.
                this.slideOffset -= this.slideSpeed * AppUtil.elapsedMillis;
                if (this.slideOffset < 0)
                    this.setState(2);
                else {
                    // While clearing: recount the plain tiles and deal them again.
                    this.piecesLeft = 0;
                    int i;
                    for (i = 0; i < this.kinds; i++)
                        this.pieceCounts[i] = 0;

                    // The counts found become the deck for randomPiece, so each reshuffle keeps
                    // the number of tiles of each kind and only moves kinds between plain cells.
                    // Grey, special and empty cells stay where they are.
                    for (i = 0; i < 48; i++) {
                        if ((this.cells[i] & 8) != 0) {
                            this.piecesLeft++;
                            this.pieceCounts[this.cells[i] & 7]++;
                        }
                    }

                    for (i = 0; i < 48; i++) {
                        if ((this.cells[i] & 8) != 0)
                            this.cells[i] = this.randomPiece();
                    }
                }

                break;
            }
            case 2: {
                // sign is +1 for facing 0 and 1 (down, right) and -1 for 2 and 3; a step ends when
                // slideOffset crosses 0 in that sign.
                int sign = (this.orientation & 2) == 0 ? 1 : -1;
                this.slideOffset += this.slideSpeed * AppUtil.elapsedMillis * sign;
                if (this.slideOffset * sign > 0) {
                    // Each crossing shifts the board one more cell. The moved cells then start one
                    // cell back (344064) and run toward 0 over 250 ms, and the clamp catches a
                    // frame that covered more than a cell. When nothing moves, the second slide
                    // (state 3) starts.
                    if (!this.slideBoard())
                        this.setState(3);
                    else {
                        this.slideOffset -= 344064 * sign;
                        if (this.slideOffset * sign > 0)
                            this.slideOffset = 0;
                    }
                }

                break;
            }
            case 3: {
                int sign = (this.orientation & 2) == 0 ? 1 : -1;
                this.slideOffset += this.slideSpeed * AppUtil.elapsedMillis * sign;
                if (this.slideOffset * sign > 0) {
                    // When no empty line is left the move is over: checkEnd may end the board, and
                    // input resumes in state 0.
                    if (!this.closeEmptyLines()) {
                        this.checkEnd();
                        this.setState(0);
                    } else {
                        this.slideOffset -= 344064 * sign;
                        if (this.slideOffset * sign > 0)
                            this.slideOffset = 0;
                    }
                }

                break;
            }
            case 4: {
                // Keys map to facing codes: up 2, left 3, down 0, right 1, and the direction key
                // again keeps facing. Any other key leaves state 4 waiting.
                byte direction = -1;
                if (GameCanvas.keyState == 8)
                    direction = 2;
                else if (GameCanvas.keyState == 2)
                    direction = 3;
                else if (GameCanvas.keyState == 16)
                    direction = 0;
                else if (GameCanvas.keyState == 4)
                    direction = 1;
                else if (GameCanvas.keyState == 128)
                    direction = this.facing;

                if (direction == -1)
                    break;

                // Only a real change costs a digit. prevFacing takes the old facing only when the
                // new direction lies on the other axis, so an about-turn keeps the second slide on
                // the same axis.
                if (direction != this.facing) {
                    this.hudText[1]--;
                    if ((this.facing & 1) != (direction & 1))
                        this.prevFacing = this.facing;
                }

                this.facing = direction;
                this.setState(2);
                break;
            }
            case 5: {
                int sign = (this.orientation & 2) == 0 ? 1 : -1;
                this.slideOffset += this.slideSpeed * AppUtil.elapsedMillis * sign;
                if (this.slideOffset * sign > 0) {
                    // At the end of the push animation the clock restarts from 0, then checkEnd
                    // runs and input resumes.
                    this.timerElapsed = 0;
                    this.checkEnd();
                    this.setState(0);
                }

                break;
            }
        }

        // Clearing here means a key seen this tick is not read again by the next one.
        GameCanvas.keyState = 0;

        // Limited mode: flash the character between the new and the previous ammo count.
        if (this.playMode == 0 && this.combo > 0) {
            if (this.highlightTime <= 0)
                this.combo = 0;

            // During the 1500 ms flash, the sprite shows ammo + combo (the count before spending)
            // in the second half of each 400 ms and the current ammo otherwise. Once highlightTime
            // runs out, combo is reset and the current count stays.
            if (this.highlightTime > 0 && AppUtil.startTime % 400L >= 200L || this.characterSprite.sequence == 0 + this.ammo * 2) {
                if (AppUtil.startTime % 400L >= 200L && this.characterSprite.sequence == 0 + this.ammo * 2) {
                    this.characterSprite.playSequence(0 + (this.ammo + this.combo) * 2, false, false);
                    this.dirty = true;
                }
            } else {
                this.characterSprite.playSequence(0 + this.ammo * 2, false, false);
                this.dirty = true;
            }
        }

        // Advanced every tick, so the character animates in every state.
        this.characterSprite.advance();
    }

    /** Moves the cursor to the next occupied cell in the given direction, also searching nearby rows/columns. */
    private void moveCursor(int dx, int dy) {
        int shiftedRow = this.cursorY;
        int upperRow = this.cursorY;
        int shiftedCol = this.cursorX;
        int leftCol = this.cursorX;
        int pass;
        // Only cursorX changes. upperRow widens the search to rows above, one more per pass, wrapping
        // back to cursorY below row 0. After 6 × 8 steps the cursor is back where it started, so
        // an empty board leaves it unchanged.
        if (dx != 0)
            for (pass = 0; pass < 6; pass++) {
                for (int step = 0; step < 8; step++) {
                    // Adding 8 before % 8 keeps the index non-negative when dx is -1: from column
                    // 0 it wraps to 7.
                    this.cursorX += 8 + dx;
                    this.cursorX %= 8;
                    // The search stops at the first column where either searched row holds
                    // anything, special or character included.
                    if (this.cells[this.cursorX + upperRow * 8] != 0 || this.cells[this.cursorX + shiftedRow * 8] != 0)
                        return;
                }

                if ((shiftedRow = (shiftedRow + 6 + dy) % 6) == 0)
                    shiftedRow = this.cursorY;

                if (--upperRow < 0)
                    upperRow = this.cursorY;
            }

        // The vertical search mirrors the horizontal one. cursorY steps with wrap-around over 6
        // rows and checks two columns: leftCol, which moves one column left per pass and wraps
        // back to cursorX below 0, and shiftedCol, which stays at cursorX when dx is 0.
        if (dy != 0) {
            for (pass = 0; pass < 8; pass++) {
                for (int step = 0; step < 6; step++) {
                    this.cursorY += 6 + dy;
                    this.cursorY %= 6;
                    if (this.cells[leftCol + this.cursorY * 8] != 0 || this.cells[shiftedCol + this.cursorY * 8] != 0)
                        return;
                }

                if ((shiftedCol = (shiftedCol + 8 + dx) % 8) == 0)
                    shiftedCol = this.cursorX;

                if (--leftCol < 0)
                    leftCol = this.cursorX;
            }

        }
    }

    /** Return the cell index adjacent to {@code cell} in {@code direction} (0=up,1=left,2=down,3=right), or -1 at the edge. */
    private static int neighbor(int direction, int cell) {
        // Bounds per direction: row 0 is cells 0-7, row 5 is cells 40-47, column 0 has cell % 8 ==
        // 0 and column 7 has cell % 8 == 7. E.g. neighbor(3, 15) is -1 and neighbor(2, 15) is 23.
        switch (direction) {
            case 0:
                if (cell < 8)
                    return -1;

                return cell - 8;
            case 1:
                if (cell % 8 == 0)
                    return -1;

                return cell - 1;
            case 2:
                if (cell >= 40)
                    return -1;

                return cell + 8;
            default:
                if (cell % 8 == 7)
                    return -1;

                return cell + 1;
        }
    }

    /**
     * Marked cells are queued for repaint so their blink is erased, and the chain is emptied;
     * pendingKey is cleared even when there is no chain.
     */
    private void clearHighlights() {
        if (this.chainLength > 0) {
            for (int i = 0; i < 48; i++) {
                this.needsRepaint[i] |= this.marked[i];
                this.marked[i] = false;
            }
            this.chainLength = 0;
        }
        this.pendingKey = false;
    }

    /**
     * Adds pos to chain only once. The false result tells callers the cell was already taken,
     * which stops markWithEffect from recursing back and forth between specials.
     */
    private boolean markCell(int pos) {
        if (!this.marked[pos]) {
            this.marked[pos] = true;
            this.chain[this.chainLength++] = pos;
            return true;
        }
        return false;
    }

    /**
     * Updates the count for whatever pos held, then empties the cell. A plain tile also adds one
     * to combo for each of its four neighbours holding the character (value 64).
     */
    private void removeCell(int pos) {
        int adjacent;
        if ((this.cells[pos] & 8) != 0) {
            for (int direction = 0; direction < 4; direction++) {
                if ((adjacent = neighbor(direction, pos)) >= 0 && this.cells[adjacent] == 64)
                    this.combo++;
            }

            this.tilesLeft--;
            this.freeCells--;
        } else if ((this.cells[pos] & 16) != 0)
            this.gemCount--;
        else if (this.cells[pos] == 32)
            this.coinCount--;
        else if (this.cells[pos] == 33)
            this.keyCount--;

        this.marked[pos] = false;
        this.cells[pos] = 0;
    }

    /**
     * Marks pos and whatever a special pulls in, recursing through neighbouring specials.
     * Character and empty cells are never passed in by this method, and grey tiles match none of
     * the branches, so they stay unmarked.
     */
    private void markWithEffect(int pos) {
        int i;
        if ((this.cells[pos] & 8) != 0)
            this.markCell(pos);
        else if ((this.cells[pos] & 16) != 0) {
            // A gem takes every tile of its kind.
            int tile = (this.cells[pos] & ~16) | 8;
            if (this.markCell(pos))
                for (i = 0; i < 48; i++) {
                    if (this.cells[i] == tile)
                        this.markWithEffect(i);
                }
        } else if (this.cells[pos] == 32) {
            // A coin takes the eight surrounding cells.
            if (this.markCell(pos)) {
                // vertical takes directions 0 and 2 (the rows above and below) and horizontal
                // takes 1 and 3, which reaches the four diagonal cells; the loop below adds the
                // four orthogonal ones.
                for (int vertical = 0; vertical <= 2; vertical += 2) {
                    int rowCell;
                    int diag;
                    if ((rowCell = neighbor(vertical, pos)) >= 0)
                        for (int horizontal = 1; horizontal <= 3; horizontal += 2) {
                            if ((diag = neighbor(horizontal, rowCell)) >= 0
                                    && (this.cells[diag] & 64) == 0 && this.cells[diag] != 0)
                                this.markWithEffect(diag);
                        }
                }

                for (i = 0; i < 4; i++) {
                    int next;
                    if ((next = neighbor(i, pos)) >= 0 && (this.cells[next] & 64) == 0
                            && this.cells[next] != 0)
                        this.markWithEffect(next);
                }
            }
        } else if (this.cells[pos] == 33)
            if (this.markCell(pos))
                this.pendingKey = true;
    }

    /**
     * A breadth-first flood fill in which chain doubles as the queue, so cells appended by
     * markCell are scanned later in the same loop. Only cells whose byte equals the start cell
     * join, so grey and plain tiles of one kind stay apart.
     */
    private void markGroup(int pos) {
        byte tile = this.cells[pos];
        this.markCell(pos);
        for (int index = 0; index < this.chainLength; index++) {
            for (int direction = 0; direction < 4; direction++) {
                int next;
                if ((next = neighbor(direction, this.chain[index])) >= 0 && this.cells[next] == tile)
                    this.markCell(next);
            }
        }
    }

    /**
     * Moves cells one step toward facing wherever a gap lies ahead of them and returns whether any
     * non-empty cell moved. tick calls it once per 250 ms step until it returns false.
     */
    private boolean slideBoard() {
        boolean moved = false;
        switch (this.facing) {
            case 0: {
                for (int col = 0; col < 8; col++) {
                    // The scan starts at the edge the column slides toward, and gap turns true at
                    // the first empty cell; every later cell shifts one step into the space behind
                    // it. E.g. rows 0-5 holding A, B, empty, C, D, E: rows 3-5 stay, B moves to
                    // row 2 and A to row 1.
                    boolean gap = false;
                    for (int row = 5; row >= 0; row--) {
                        // needsRepaint is cleared before the move check and set only on a cell
                        // that received a non-empty value, so paint offsets exactly the moved
                        // cells.
                        this.needsRepaint[col + row * 8] = false;
                        if (gap) {
                            // The cursor follows a non-empty cell it sits on when that cell moves.
                            if (col == this.cursorX && row == this.cursorY
                                    && this.cells[col + row * 8] != 0)
                                this.cursorY++;

                            this.cells[col + (row + 1) * 8] = this.cells[col + row * 8];
                            this.cells[col + row * 8] = 0;
                            this.needsRepaint[col + (row + 1) * 8] = this.cells[col + (row + 1) * 8] != 0;
                            moved |= this.needsRepaint[col + (row + 1) * 8];
                        }

                        gap |= this.cells[col + row * 8] == 0;
                    }
                }

                // With nothing left to move and the cursor on an empty cell, moveCursor looks for
                // an occupied cell in the slide direction.
                if (!moved && this.cells[this.cursorX + this.cursorY * 8] == 0)
                    this.moveCursor(0, 1);

                return moved;
            }
            case 1: {
                for (int row = 0; row < 6; row++) {
                    boolean gap = false;
                    // Same as case 0 along each row, scanning from column 7 leftward so cells move
                    // right.
                    for (int col = 7; col >= 0; col--) {
                        this.needsRepaint[col + row * 8] = false;
                        if (gap) {
                            if (col == this.cursorX && row == this.cursorY
                                    && this.cells[col + row * 8] != 0)
                                this.cursorX++;

                            this.cells[col + 1 + row * 8] = this.cells[col + row * 8];
                            this.cells[col + row * 8] = 0;
                            this.needsRepaint[col + 1 + row * 8] = this.cells[col + 1 + row * 8] != 0;
                            moved |= this.needsRepaint[col + 1 + row * 8];
                        }

                        gap |= this.cells[col + row * 8] == 0;
                    }
                }

                if (!moved && this.cells[this.cursorX + this.cursorY * 8] == 0)
                    this.moveCursor(1, 0);

                return moved;
            }
            case 2: {
                for (int col = 0; col < 8; col++) {
                    boolean gap = false;
                    // Scans from row 0 downward so cells move up.
                    for (int row = 0; row < 6; row++) {
                        this.needsRepaint[col + row * 8] = false;
                        if (gap) {
                            if (col == this.cursorX && row == this.cursorY
                                    && this.cells[col + row * 8] != 0)
                                this.cursorY--;

                            this.cells[col + (row - 1) * 8] = this.cells[col + row * 8];
                            this.cells[col + row * 8] = 0;
                            this.needsRepaint[col + (row - 1) * 8] = this.cells[col + (row - 1) * 8] != 0;
                            moved |= this.needsRepaint[col + (row - 1) * 8];
                        }

                        gap |= this.cells[col + row * 8] == 0;
                    }
                }

                if (!moved && this.cells[this.cursorX + this.cursorY * 8] == 0)
                    this.moveCursor(0, -1);

                return moved;
            }
            case 3: {
                for (int row = 0; row < 6; row++) {
                    boolean gap = false;
                    // Scans from column 0 rightward so cells move left.
                    for (int col = 0; col < 8; col++) {
                        this.needsRepaint[col + row * 8] = false;
                        if (gap) {
                            if (col == this.cursorX && row == this.cursorY
                                    && this.cells[col + row * 8] != 0)
                                this.cursorX--;

                            this.cells[col - 1 + row * 8] = this.cells[col + row * 8];
                            this.cells[col + row * 8] = 0;
                            this.needsRepaint[col - 1 + row * 8] = this.cells[col - 1 + row * 8] != 0;
                            moved |= this.needsRepaint[col - 1 + row * 8];
                        }

                        gap |= this.cells[col + row * 8] == 0;
                    }
                }

                if (!moved && this.cells[this.cursorX + this.cursorY * 8] == 0)
                    this.moveCursor(-1, 0);

                return moved;
            }
        }
        return moved;
    }

    /** Second slide, towards prevFacing: closes empty whole columns or rows. */
    private boolean closeEmptyLines() {
        boolean moved = false;
        int startCol;
        int startRow;
        int endRow;
        int endCol;
        int step;
        // prevFacing 0 or 1 scans from the high end (column 7 or row 5) with step -1, so lines
        // move toward higher indices (down or right). prevFacing 2 or 3 scans from 0 with step +1,
        // so lines move toward 0.
        if ((this.prevFacing & 2) == 0) {
            startCol = 7;
            startRow = 5;
            endRow = -1;
            endCol = -1;
            step = -1;
        } else {
            startRow = 0;
            startCol = 0;
            endCol = 8;
            endRow = 6;
            step = 1;
        }

        // Odd prevFacing works on whole columns. Once a fully empty column has been found, every
        // later column shifts one step into the column before it (col - step), so one empty column
        // closes per call. gapFound stays true for the rest of the scan.
        if ((this.prevFacing & 1) == 1) {
            boolean gapFound = false;
            for (int col = startCol; col != endCol; col += step) {
                for (int row = 0; row < 6; row++) {
                    this.needsRepaint[col + row * 8] = false;

                    if (gapFound) {
                        if (col == this.cursorX && row == this.cursorY
                                && this.cells[col + row * 8] != 0)
                            this.cursorX -= step;

                        this.cells[col - step + row * 8] = this.cells[col + row * 8];
                        this.cells[col + row * 8] = 0;
                        this.needsRepaint[col - step + row * 8] = this.cells[col - step + row * 8] != 0;
                        moved |= this.needsRepaint[col - step + row * 8];
                    }
                }

                if (!gapFound) {
                    int row;
                    for (row = 0; row < 6 && this.cells[col + row * 8] == 0; row++)
                        ;

                    if (row == 6)
                        gapFound = true;
                }
            }

            // When nothing moved and the cursor cell is empty, the cursor searches along facing
            // first, then toward prevFacing.
            if (moved || this.cells[this.cursorX + this.cursorY * 8] != 0)
                return moved;

            this.moveCursor(0, (this.facing & 2) == 0 ? 1 : -1);
            if (this.cells[this.cursorX + this.cursorY * 8] != 0)
                return moved;

            this.moveCursor(-step, 0);
        } else {
            // Even prevFacing does the same with whole rows.
            boolean gapFound = false;
            for (int row = startRow; row != endRow; row += step) {
                for (int col = 0; col < 8; col++) {
                    this.needsRepaint[col + row * 8] = false;

                    if (gapFound) {
                        if (col == this.cursorX && row == this.cursorY
                                && this.cells[col + row * 8] != 0)
                            this.cursorY -= step;

                        this.cells[col + (row - step) * 8] = this.cells[col + row * 8];
                        this.cells[col + row * 8] = 0;
                        this.needsRepaint[col + (row - step) * 8] = this.cells[col + (row - step) * 8] != 0;
                        moved |= this.needsRepaint[col + (row - step) * 8];
                    }
                }

                if (!gapFound) {
                    int col;
                    for (col = 0; col < 8 && this.cells[col + row * 8] == 0; col++)
                        ;

                    if (col == 8)
                        gapFound = true;
                }
            }

            if (moved || this.cells[this.cursorX + this.cursorY * 8] != 0)
                return moved;

            this.moveCursor((this.facing & 2) == 0 ? 1 : -1, 0);
            if (this.cells[this.cursorX + this.cursorY * 8] != 0)
                return moved;

            this.moveCursor(0, -step);
        }

        return moved;
    }

    /**
     * Play goes on while any gem, coin or key remains, while canSolve still finds a clearable pair
     * within the remaining direction changes, or during the tutorial. Otherwise the bonus follows
     * the plain tiles left: 0 gives 50, 1-3 give 30 and 4-6 give 10.
     */
    private void checkEnd() {
        if (this.gemCount > 0)
            return;

        if (this.coinCount > 0)
            return;

        if (this.keyCount > 0)
            return;

        if (canSolve(this.cells, this.facing, this.prevFacing, this.hudText[1] - 48))
            return;

        if (GameScene.tutorialStep != 0)
            return;

        if (this.freeCells == 0)
            this.bonus = 50;
        else if (this.freeCells <= 3)
            this.bonus = 30;
        else if (this.freeCells <= 6)
            this.bonus = 10;
        else
            this.bonus = 0;

        // puzzlePhase is 2 when the tile target is met (tilesLeft 0 or below) and, in limited
        // mode, all ammo is spent; any other end gives 1. Clearing markers[4] undoes the blink
        // canSolve sets on its way to failing.
        GameScene.instance.puzzlePhase = (byte) (this.tilesLeft <= 0 && (this.playMode != 0 || this.ammo == 0) ? 2 : 1);

        this.markers[4] = -1;
        // Leaves 1 ms of highlight, so the next tick ends it.
        if (this.playMode == 0)
            this.highlightTime = 1;
    }

    /** Returns true if a pair can be cleared now or after up to {@code turns} more slides. */
    private boolean canSolve(byte[] board, byte direction, byte previous, int turns) {
        // Two equal plain-tile bytes side by side (right or below) mean a group of two can be
        // cleared now. Grey tiles lack bit 8, so they never count.
        int cell;
        int other;
        for (cell = 0; cell < 48; cell++) {
            if ((board[cell] & 8) != 0) {
                if ((other = neighbor(3, cell)) >= 0 && board[other] == board[cell])
                    return true;

                if ((other = neighbor(2, cell)) >= 0 && board[other] == board[cell])
                    return true;
            }
        }

        // Each simulated slide uses a turn, and with none left the search fails. Reaching this
        // point with turns to spare sets markers[4] to 2, so the hint counter blinks.
        if (--turns < 0)
            return false;

        this.markers[4] = 2;

        // With 4 or more turns still left after this one, scratch has no row for them, so a
        // solution is assumed without searching.
        if (turns >= scratch.length)
            return true;

        // Each direction other than the current one is tried in turn (down, right, up, left). The
        // board is compacted toward it into scratch[turns] and searched with the turns left. Only
        // the main slide is simulated, not closeEmptyLines.
        if (direction != 0) {
            for (int col = 0; col < 8; col++) {
                // target starts at row 5 and moves up once per tile, so the tiles keep their order
                // and gather at the bottom. Cells above the last tile keep the zeros written as
                // the scan passed them.
                int target = 5;
                for (int row = 5; row >= 0; row--) {
                    scratch[turns][col + row * 8] = 0;
                    if (board[col + row * 8] != 0)
                        scratch[turns][col + target-- * 8] = board[col + row * 8];
                }
            }

            // For this move, previous stays the same after a reversal from 2 to 0 and otherwise
            // becomes the old direction, as state 4 does with prevFacing.
            if (canSolve(scratch[turns], (byte) 0, direction == 2 ? previous : direction, turns))
                return true;
        }

        if (direction != 1) {
            for (int row = 0; row < 6; row++) {
                int target = 7;
                for (int col = 7; col >= 0; col--) {
                    scratch[turns][col + row * 8] = 0;
                    if (board[col + row * 8] != 0)
                        scratch[turns][target-- + row * 8] = board[col + row * 8];
                }
            }

            if (canSolve(scratch[turns], (byte) 1, direction == 3 ? previous : direction, turns))
                return true;
        }

        if (direction != 2) {
            for (int col = 0; col < 8; col++) {
                int target = 0;
                for (int row = 0; row < 6; row++) {
                    scratch[turns][col + row * 8] = 0;
                    if (board[col + row * 8] != 0)
                        scratch[turns][col + target++ * 8] = board[col + row * 8];
                }
            }

            if (canSolve(scratch[turns], (byte) 2, direction != 0 ? previous : direction, turns))
                return true;
        }

        if (direction != 3) {
            for (int row = 0; row < 6; row++) {
                int target = 0;
                for (int col = 0; col < 8; col++) {
                    scratch[turns][col + row * 8] = 0;
                    if (board[col + row * 8] != 0)
                        scratch[turns][target++ + row * 8] = board[col + row * 8];
                }
            }

            if (canSolve(scratch[turns], (byte) 3, direction == 1 ? previous : direction, turns))
                return true;
        }

        return false;
    }

    /** The character swaps places with a neighbouring tile, which turns grey. */
    private void pushTile() {
        // Finds the first cell holding the character (bit 64).
        int pushed = 0;
        int from;
        for (from = 0; from < 48; from++) {
            if ((this.cells[from] & 64) != 0)
                break;
        }

        if (GameScene.tutorialStep == 0) {
            // Starting from a random direction, up to 8 tries go round the neighbours twice. The
            // first four accept only a plain tile, which turns grey (bit 8 cleared, 128 set); from
            // the fifth try on, any non-empty neighbour ends the search without turning grey.
            this.orientation = (byte) RandomUtil.randomInRange(0, 3);

            for (byte attempt = 0; attempt < 8; attempt++) {
                this.selected = neighbor(this.orientation, from);
                if (this.selected >= 0 && (this.cells[this.selected] & 8) != 0) {
                    this.cells[this.selected] &= ~8;
                    this.cells[this.selected] |= 128;
                    pushed = 1;
                    break;
                }
                if (this.selected >= 0 && attempt >= 4 && this.cells[this.selected] != 0)
                    break;

                this.orientation++;
                this.orientation &= 3;
            }

            this.orientation += 2;
            this.orientation &= 3;
        } else {
            // The tutorial push is fixed: the character at 34 swaps with the tile at 33 to its
            // left. Orientation 3 (left) is already in facing terms, so no +2 is applied.
            from = 34;
            this.orientation = 3;
            this.selected = 33;
            this.cells[this.selected] &= ~8;
            this.cells[this.selected] |= 128;
            pushed = 1;
        }

        // The swap moves the character into selected and the other cell to the character's old
        // place. needsRepaint on the character's new cell makes paint draw it with the push
        // offset, and after a grey push the tile's new cell becomes selected for the 1500 ms
        // blink.
        byte swap = this.cells[from];
        this.cells[from] = this.cells[this.selected];
        this.cells[this.selected] = swap;
        this.needsRepaint[this.selected] = true;
        this.selected = pushed != 0 ? from : -1;
        this.highlightTime = 1500;
    }

    private byte randomPiece() {
        // Draws a kind at random and, while the deck still has pieces, redraws until the kind has
        // a count left. Each call takes one from the counts and returns the plain tile 8 | kind,
        // e.g. 10 for kind 2.
        int kind = RandomUtil.randomInRange(0, this.kinds - 1);
        if (this.piecesLeft > 0) {
            while (this.pieceCounts[kind] == 0)
                kind = RandomUtil.randomInRange(0, this.kinds - 1);
        }

        this.pieceCounts[kind]--;
        this.piecesLeft--;

        return (byte) (kind | 8);
    }

    private void loadCaption(boolean reload) {
        // reload picks text 1675 for a count of 0 or more and 1685 below zero. captionIndex is
        // then set to the first '~', the two-character slot for the count.
        if (reload) {
            this.caption = GameScene.levelText(this.tilesLeft >= 0 ? 1675 : 1685)
                    .toCharArray();
            for (this.captionIndex = 0; this.captionIndex < this.caption.length && this.caption[this.captionIndex] != '~'; this.captionIndex++)
                ;
        }

        // The count is written as two characters of its magnitude only: 12 gives '1','2', 7 gives
        // ' ','7', and -3 gives ' ','3'. The sign shows only through the choice of text.
        if (this.tilesLeft >= 10) {
            this.caption[this.captionIndex] = (char) (48 + this.tilesLeft / 10);
            this.caption[this.captionIndex + 1] = (char) (48 + this.tilesLeft % 10);
        } else if (this.tilesLeft >= 0) {
            this.caption[this.captionIndex] = ' ';
            this.caption[this.captionIndex + 1] = (char) (48 + this.tilesLeft);
        } else if (this.tilesLeft <= -10) {
            this.caption[this.captionIndex] = (char) (48 + -this.tilesLeft / 10);
            this.caption[this.captionIndex + 1] = (char) (48 + -this.tilesLeft % 10);
        } else {
            this.caption[this.captionIndex] = ' ';
            this.caption[this.captionIndex + 1] = (char) (48 + -this.tilesLeft);
        }
    }

    /**
     * Each cached image is handed back by index and its field takes release's return value. The
     * array fields are then set to null, so a repeated call skips them.
     */
    public final void release() {
        if (this.backdrop != null)
            this.backdrop = ImageCache.release(this.backdrop.index);

        int i;
        if (this.coinImages != null) {
            for (i = 0; i < this.coinImages.length; i++)
                this.coinImages[i] = ImageCache.release(this.coinImages[i].index);

            this.coinImages = null;
        }

        if (this.keyImages != null) {
            for (i = 0; i < this.keyImages.length; i++)
                this.keyImages[i] = ImageCache.release(this.keyImages[i].index);

            this.keyImages = null;
        }

        if (this.hintIcon != null)
            this.hintIcon = ImageCache.release(this.hintIcon.index);

        if (this.tileImages != null) {
            for (i = 0; i < this.tileImages.length; i++) {
                if (this.tileImages[i] != null)
                    this.tileImages[i] = ImageCache.release(this.tileImages[i].index);
            }

            this.tileImages = null;
        }

        if (this.characterSprite != null) {
            this.characterSprite.release();
            this.characterSprite = null;
        }

    }

    /** Tutorial script: sets up demo boards and shows the help pages step by step. */
    private void advanceScript() {
        switch (GameScene.tutorialStep) {
            // tutorialPagesSeen bits mark pages already seen: 2 any earlier board, 4 limited mode, 8
            // timed mode, 0x10 coin, 0x20 key, 0x40 gem.
            case 47: {
                // Introduction board.
                if ((GameScene.tutorialPagesSeen & 2) == 0) {
                    // Clears the board and lays out a small demo with no character or hint
                    // counter: kind 0 at cells 24, 32 and 33, kind 1 at 34 and 35, kind 2 at 36
                    // and 44, and kind 3 at 40-43. That is 3 + 2 + 2 + 4 = 11 tiles, matching
                    // tilesLeft, and setState(2) starts a slide along facing.
                    for (int i = 0; i < 48; i++)
                        this.cells[i] = 0;

                    this.hintHidden = true;
                    this.characterSprite.visible = false;
                    this.cells[33] = this.cells[32] = this.cells[24] = 8;
                    this.cells[35] = this.cells[34] = 9;
                    this.cells[44] = this.cells[36] = 10;
                    this.cells[43] = this.cells[42] = this.cells[41] = this.cells[40] = 11;

                    this.tilesLeft = 11;
                    this.setState(2);
                    this.loadCaption(true);

                    GameScene.showPrompt(GameScene.levelText(1706), (short) 64, (byte) 2, (byte) 54, true);
                    return;
                }

                // Once the intro has been seen, the script jumps to the page for the board's mode:
                // 65 for timed, 61 for limited.
                if (this.playMode == 1) {
                    GameScene.tutorialStep = 65;
                    GameCanvas.keyState = 0;
                    return;
                }

                GameScene.tutorialStep = 61;
                GameCanvas.keyState = 0;
                return;
            }
            case 51: {
                // Pages for the special cells present on this board.
                int demoCell = 0;
                // tutorialPage walks 0-3: a general page for special cells unless one of their pages
                // was seen, then the coin, key and gem pages for kinds present and unseen.
                // Anything else moves to the next stage.
                if (this.tutorialPage <= 3 && (this.coinCount > 0 || this.keyCount > 0 || this.gemCount > 0)) {
                    if (this.tutorialPage == 0 && (GameScene.tutorialPagesSeen & 0x70) == 0)
                        GameScene.showPrompt(GameScene.levelText(1992), (short) 64, (byte) 2, (byte) 52, true);
                    else if (this.tutorialPage == 1 && this.coinCount > 0 && (GameScene.tutorialPagesSeen & 0x10) == 0) {
                        GameScene.tutorialPagesSeen |= 0x10;
                        demoCell = 32;
                        GameScene.showPrompt(GameScene.levelText(2014), (short) 64, (byte) 2, (byte) 78, true);
                    } else if (this.tutorialPage == 2 && this.keyCount > 0 && (GameScene.tutorialPagesSeen & 0x20) == 0) {
                        GameScene.tutorialPagesSeen |= 0x20;
                        demoCell = 33;
                        GameScene.showPrompt(GameScene.levelText(2035), (short) 64, (byte) 2, (byte) 79, true);
                    } else if (this.tutorialPage == 3 && this.gemCount > 0 && (GameScene.tutorialPagesSeen & 0x40) == 0) {
                        GameScene.tutorialPagesSeen |= 0x40;
                        demoCell = 16;
                        GameScene.showPrompt(GameScene.levelText(2057), (short) 64, (byte) 2, (byte) 80, true);
                    } else {
                        this.tutorialPage++;
                    }
                } else if ((GameScene.tutorialPagesSeen & 2) == 0) {
                    GameScene.tutorialStep = 71;
                    GameCanvas.keyState = 0;
                } else {
                    GameScene.tutorialStep = 76;
                    GameCanvas.keyState = 0;
                }

                // A page with a demo replaces the board. The special chosen above sits at cell 34
                // among plain tiles, and step 53 waits until it is gone.
                if (demoCell != 0) {
                    for (int i = 0; i < 48; i++) {
                        this.cells[i] = 0;
                        this.marked[i] = false;
                        this.needsRepaint[i] = false;
                        this.selected = -1;
                    }

                    this.characterSprite.visible = false;
                    this.cells[40] = this.cells[44] = this.cells[18] = 11;
                    this.cells[42] = this.cells[36] = this.cells[27] = this.cells[25] = 8;
                    this.cells[35] = this.cells[33] = 9;
                    this.cells[32] = this.cells[41] = this.cells[26] = this.cells[43] = 10;
                    this.cells[34] = (byte) demoCell;
                    this.setState(2);
                }
                return;
            }
            case 52:
                if (GameCanvas.keyState == 64) {
                    this.tutorialPage++;
                    GameScene.tutorialStep = 51;
                    GameCanvas.keyState = 0;
                }
                return;
            case 53:
                // Cell 34 empty or holding a plain tile means the special was cleared and
                // something slid into its place, so the next page follows. Until then promptKeys
                // is 94, the sum of the cursor codes 2, 4, 8 and 16 and the fire code 64 that tick
                // reads in state 0.
                if (this.state == 0 && (this.cells[34] == 0 || (this.cells[34] & 8) != 0)) {
                    this.tutorialPage++;
                    GameScene.tutorialStep = 51;
                    GameCanvas.keyState = 0;
                    return;
                }
                GameScene.promptKeys = 94;
                return;
            case 54:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(GameScene.levelText(1719), (short) 64, (byte) 2, (byte) 55, true);
                return;
            case 55:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 94, (byte) 2, (byte) 56, false);
                return;
            case 56:
                // Waits for the first clear: tilesLeft under the 11 set in step 47, with the board
                // settled in state 0.
                if (this.tilesLeft < 11 && this.state == 0) {
                    GameScene.showPrompt(GameScene.levelText(1737), (short) 64, (byte) 2, (byte) 57, true);
                    // Point at the tiles-left count in the caption.
                    GameScene.hintArrowX[0] = captionX + captionWidth - Painter.stringWidth(this.caption, 1, this.caption.length - 1)
                            - (Painter.stringWidth(this.caption, 0, 1) >> 1);
                    GameScene.hintArrowY[0] = -(captionY + 16 + Painter.getLineHeight() / 3 + 1);
                    return;
                }
                GameScene.promptKeys = 94;
                return;
            case 57:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(GameScene.levelText(1758), (short) 64, (byte) 2, (byte) 58, true);
                return;
            case 58:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 94, (byte) 2, (byte) 59, false);
                return;
            case 59:
                // Waits until the tile target is met and the board has settled.
                if (this.tilesLeft <= 0 && this.state == 0) {
                    GameScene.showPrompt(GameScene.levelText(1769), (short) 64, (byte) 2, (byte) 60, true);
                    return;
                }
                GameScene.promptKeys = 94;
                return;
            case 60:
                if (GameCanvas.keyState == 64) {
                    // Moves on to the page for the board's mode.
                    GameScene.tutorialStep = this.playMode == 0 ? (byte) 61 : (byte) 65;
                    GameCanvas.keyState = 0;
                }
                return;
            case 61: {
                // Limited-mode page.
                if ((GameScene.tutorialPagesSeen & 4) == 0) {
                    GameScene.tutorialPagesSeen |= 4;
                    for (int i = 0; i < 48; i++) {
                        this.cells[i] = 0;
                        this.marked[i] = false;
                        this.needsRepaint[i] = false;
                        this.selected = -1;
                    }

                    this.characterSprite.visible = true;
                    // Limited demo: the character at cell 33 with 3 ammo, and its sprite sequence
                    // set to match.
                    this.ammo = 3;
                    this.characterSprite.playSequence(0 + this.ammo * 2, false, false);
                    this.cells[33] = 64;
                    this.cells[24] = this.cells[25] = this.cells[26] = this.cells[41] = 8;
                    this.cells[32] = this.cells[40] = 9;
                    this.cells[34] = this.cells[42] = 10;
                    this.setState(2);

                    GameScene.showPrompt(GameScene.levelText(1774), (short) 64, (byte) 2, (byte) 62, true);
                    return;
                }

                this.tutorialPage = 0;
                GameScene.tutorialStep = 51;
                GameCanvas.keyState = 0;
                return;
            }
            case 62:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(GameScene.levelText(1787), (short) 64, (byte) 2, (byte) 63, true);
                return;
            case 63:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 94, (byte) 2, (byte) 64, false);
                return;
            case 64:
                // Waits until all ammo is spent and the 1500 ms flash has ended.
                if (this.ammo <= 0 && this.highlightTime <= 0 && this.state == 0) {
                    GameScene.showPrompt(GameScene.levelText(1809), (short) 64, (byte) 2, (byte) 70, true);
                    return;
                }
                GameScene.promptKeys = 94;
                return;
            case 65: {
                // Timed-mode page.
                if ((GameScene.tutorialPagesSeen & 8) == 0) {
                    GameScene.tutorialPagesSeen |= 8;
                    for (int i = 0; i < 48; i++) {
                        this.cells[i] = 0;
                        this.marked[i] = false;
                        this.needsRepaint[i] = false;
                        this.selected = -1;
                    }

                    this.characterSprite.visible = true;
                    // The timed demo starts the clock half full, and tilesLeft 7 matches the 4 + 1
                    // + 2 plain tiles placed.
                    this.timerElapsed = this.timeLimit / 2;
                    this.cells[34] = 64;
                    this.cells[32] = this.cells[35] = this.cells[40] = this.cells[43] = 8;
                    this.cells[33] = 9;
                    this.cells[41] = this.cells[42] = 10;
                    this.tilesLeft = 7;
                    this.setState(2);
                    this.loadCaption(true);

                    GameScene.showPrompt(GameScene.levelText(1832), (short) 64, (byte) 2, (byte) 66, true);
                    return;
                }

                this.tutorialPage = 0;
                GameScene.tutorialStep = 51;
                GameCanvas.keyState = 0;
                return;
            }
            case 66:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 0, (byte) 2, (byte) 67, false);
                return;
            case 67:
                // This page runs the clock at double speed (see tick). It ends when a push or a
                // combo has set timerElapsed to 0 or below and the highlight has ended.
                if (this.timerElapsed <= 0 && this.highlightTime <= 0) {
                    // The clock is set back to half full for the next step.
                    this.timerElapsed = this.timeLimit / 2;
                    GameScene.showPrompt(GameScene.levelText(1860), (short) 64, (byte) 2, (byte) 68, true);
                }
                return;
            case 68:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 94, (byte) 2, (byte) 69, false);
                return;
            case 69:
                // Waits for the next push or combo to bring the clock to 0 or below, with the
                // board settled.
                if (this.timerElapsed <= 0 && this.state == 0) {
                    GameScene.showPrompt(GameScene.levelText(1882), (short) 64, (byte) 2, (byte) 70, true);
                    return;
                }
                GameScene.promptKeys = 94;
                return;
            case 70:
                if (GameCanvas.keyState == 64) {
                    this.tutorialPage = 0;
                    GameScene.tutorialStep = 51;
                    GameCanvas.keyState = 0;
                }
                return;
            case 71: {
                // Direction-change page.
                for (int i = 0; i < 48; i++) {
                    this.cells[i] = 0;
                    this.marked[i] = false;
                    this.needsRepaint[i] = false;
                    this.selected = -1;
                }

                this.hintHidden = false;
                this.characterSprite.visible = true;
                // Direction demo: the character at 34 with plain tiles around it. The hint counter
                // shows again so its digit can be spent.
                this.cells[34] = 64;
                this.cells[33] = this.cells[35] = this.cells[26] = this.cells[40] = this.cells[44] = 8;
                this.cells[41] = this.cells[43] = 9;
                this.cells[42] = 10;
                this.setState(2);

                GameScene.showPrompt(GameScene.levelText(1902), (short) 64, (byte) 2, (byte) 72, true);
                return;
            }
            case 72:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 158, (byte) 2, (byte) 73, false);
                return;
            case 73:
                // Waits until facing has changed and the board has settled; markers[4] then makes
                // the counter blink while the prompt explains it. promptKeys 158 is the direction
                // code 128 plus the four cursor codes.
                if (this.facing != 0 && this.state == 0) {
                    GameScene.showPrompt(GameScene.levelText(1934), (short) 64, (byte) 2, (byte) 74, true);
                    this.markers[4] = 2;
                    return;
                }
                GameScene.promptKeys = 158;
                return;
            case 74:
                if (GameCanvas.keyState == 64) {
                    this.markers[4] = -1;
                    GameScene.showPrompt(GameScene.levelText(1958), (short) 64, (byte) 2, (byte) 75, true);
                }
                return;
            case 75:
                if (GameCanvas.keyState == 64) {
                    GameScene.tutorialStep = 76;
                    GameCanvas.keyState = 0;
                }
                return;
            case 76:
                GameScene.showPrompt(GameScene.levelText(1976), (short) 64, (byte) 2, (byte) 77, true);
                return;
            case 77:
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 30, (byte) 2, (byte) 0, false);
                return;
            case 78:
            case 79:
            case 80:
                // Each special-cell page leads to step 53, which waits for the demo special to be
                // cleared.
                if (GameCanvas.keyState == 64)
                    GameScene.showPrompt(null, (short) 94, (byte) 2, (byte) 53, false);
                return;
            default:
                return;
        }
    }

    /** Records which tutorial pages this board needs; returns true if any was not seen yet. */
    public final boolean recordTutorialPages(boolean keepSeen) {
        // tutorialPagesSeen gets the flags from earlier boards when keepSeen, otherwise 0, so every page
        // shows again. The result is then always true when keepSeen is false, since bit 2 is set
        // below.
        GameScene.tutorialPagesSeen = keepSeen ? GameScene.optionBits : 0;
        // optionBits gathers the bits for this board's pages: 2 for any board, 4 or 8 for the
        // mode, and 16, 32 and 64 for coins, keys and gems. The result is true when this board
        // adds a bit tutorialPagesSeen lacks; e.g. seen bits 2|4 and a timed board with a key give
        // 2|4|8|32, so there is a new page.
        GameScene.optionBits |= 2;

        if (this.playMode == 0)
            GameScene.optionBits |= 4;
        else if (this.playMode == 1)
            GameScene.optionBits |= 8;

        if (this.coinCount > 0)
            GameScene.optionBits |= 16;

        if (this.keyCount > 0)
            GameScene.optionBits |= 32;

        if (this.gemCount > 0)
            GameScene.optionBits |= 64;

        return GameScene.tutorialPagesSeen != GameScene.optionBits;
    }
}
