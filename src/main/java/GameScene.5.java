import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
   public static GameScene instance;
   public int sceneState;
   public boolean loaded;
   public static CacheEntry textEntry;
   private static byte volumeA;
   private static byte volumeB;
   private static CacheEntry overlaySprite;
   public static int difficultyLevel3 = 4;
   public static short[] blockIds = new short[]{2051, 2054, -1, -1, 2052, -1, -1, 2053, -1, -1, 2052, 2054, -1, 2057, 2058, 2053, 2051};
   public static final short[] blockTypes = new short[]{13, -1, -1, -1, 13, -1, -1, 13, -1, -1, 14, -1, -1, 14, 13, 14, 14};
   public static short[] blockColors = new short[]{133, 139, 137, 136, 152, 135, 136, 140, 141, 141, 152, 139, 136, 135, 136, 140, 133};
   private byte cursorState = -1;
   public boolean flashing = false;
   public static byte arrows = 5;
   public Animation2 bitmapLayerA;
   public Animation2 bitmapLayerB;
   public byte direction = 0;
   public byte stageNumber = 0;
   public byte information = 0;
   public byte direction2 = 1;
   public boolean compact = false;
   public boolean needsRedraw;
   public boolean invalid = false;
   public boolean transitioning = false;
   private CacheEntry iconSprite;
   private CacheEntry buffer;
   private CacheEntry buttonSprite;
   public CacheEntry arrowImage;
   private int barValue = 0;
   private boolean paused = false;
   public boolean animating2 = false;
   private int barHeight;
   public int barX = 0;
   private int barTextY = -1;
   public int barEndX = 0;
   private int barY = 0;
   public int arrowX;
   private int arrowY;
   public int arrowWidth;
   public int cellWidth = -1;
   private int backgroundColor2 = 15583032;
   private boolean locked = false;
   public static CacheEntry dialSprite;
   private CacheEntry backgroundSprite = null;
   private byte[] cellStates = null;
   private Animation2[] actors = null;
   private int[][][] animationScript = (int[][][])null;
   public Menu activeWidget;
   public static byte gameMode = 0;
   public static byte health;
   public static byte ammo;
   public static short highScore;
   public static short bestScore1;
   public static short bestScore2;
   public byte gameSpeed = 0;
   private boolean forceQuit = false;
   private boolean wasMuted = false;
   private int lastTick = -1;
   public static CacheEntry backgroundImage;
   public static CacheEntry creditsSprite;
   public boolean keepImages = false;
   public static byte stage = 0;
   public static boolean busy = false;
   public static boolean optionsOpen = false;
   public static boolean loadingOverlay = false;
   public static boolean exiting;
   public int progress = 0;
   private static DialogScript activeDialog;
   private boolean active = true;
   private DataBuffer menuItems;
   public static byte optionBits = 0;
   private byte difficultyLevel = 1;
   public byte[][] boardCells = (byte[][])null;
   private CacheEntry srcImage;
   private String levelName;
   
   private void releaseLayers() {
      ImageCache.release(this.backgroundSprite.key);
      this.backgroundSprite = null;
      
      for(int index = this.actors.length - 1; index >= 0; --index) {
         if (this.actors[index] != null) {
            this.actors[index].release();
            this.actors[index] = null;
         }
      }
      
      this.actors = null;
      this.animationScript = (int[][][])null;
      this.cellStates = null;
   }
   
   /**
    * Reads the two-byte record of the selected slot. cursorState is 1-based, so slot 3 reads
    * offsets 4 and 5. A first byte of 0 or 2 marks the slot as empty, and the method then returns
    * false without reading the second byte.
    */
   private boolean loadSaveSlot() {
      ((DataBuffer)dialSprite.data).seek(0 + (this.cursorState - 1) * 2 + 0);
      health = ((DataBuffer)dialSprite.data).readByte();
      if (health == 0) {
         health = -1;
      }
      
      if (health == 2) {
         health = -1;
      }
      
      if (health != -1) {
         gameMode = 1;
         ((DataBuffer)dialSprite.data).seek(0 + (this.cursorState - 1) * 2 + 1);
         ammo = ((DataBuffer)dialSprite.data).readByte();
         highScore = 0;
         return true;
      } else {
         return false;
      }
   }
   
   // Writes the save record one step per call, advancing the shared progress counter.
   private void updateSaveStep() {
      if (this.active) {
         // Only the first call of a save starts the game and shows the overlay. Stage 0 sets
         // optionsOpen so later calls skip this. Stage 6 clears it again.
         if (!optionsOpen) {
            loadingOverlay = true;
            this.startGame();
         }
         
         switch(stage) {
         case 0:
            optionsOpen = true;
            ++stage;
            break;
         case 1:
            ++stage;
            instance.progress += 40;
            // seek(0) rewinds a reused buffer so the new record overwrites the old one from the
            // start.
            if (this.menuItems == null) this.menuItems = new DataBuffer(41); else this.menuItems.seek(0);

            break;
         case 2:
            ++stage;
            instance.progress += 20;
            this.menuItems.writeByte(this.difficultyLevel);

            for(int row = 0; row < this.boardCells.length; ++row) {
               this.menuItems.writeBytes(this.boardCells[row], 0, this.boardCells[row].length);
            }
            break;
         case 3:
            ++stage;
            instance.progress += 20;
            this.menuItems.writeByte(optionBits);
            this.menuItems.writeShort(bestScore1);
            this.menuItems.writeShort(bestScore2);
            this.menuItems.writeBytes(DialogScript.bitBuffer, 0, DialogScript.bitBuffer.length);
            break;
         case 4:
            ++stage;
            instance.progress += 20;
            // The checksum byte 76 must match the one loadFromRecordStore checks in loadSaveFile.
            this.menuItems.writeChecksum((byte)76);
            break;
         case 5:
            ++stage;
            instance.progress += 20;
            this.menuItems.saveToRecordStore("bzsave");
            break;
         case 6:
            // A stage of -1 matches no case, so further calls do nothing until stage is reset.
            // Across the seven steps progress grows by 147 in all.
            stage = -1;
            instance.progress += 27;
            loadingOverlay = false;
            this.stopGame();
            optionsOpen = false;
         }
         
      }
   }
   
   private boolean loadSaveFile() {
      // When no valid record comes back, a fresh 41-byte buffer with its checksum is stored first.
      // The fields below are then read from that new buffer. The method returns false only when
      // that store fails.
      this.menuItems = DataBuffer.loadFromRecordStore("bzsave", 41, (byte)76);
      if (this.menuItems == null) {
         this.menuItems = new DataBuffer(41);
         this.menuItems.writeChecksum((byte)76);

         if (!this.menuItems.saveToRecordStore("bzsave")) {
            return false;
         }
      }
      
      this.menuItems.seek(0);
      this.difficultyLevel = this.menuItems.readByte();
      // boardCells is always rebuilt as 6 rows of 3 bytes. This gives 18 bytes after the
      // difficulty byte.
      this.boardCells = new byte[6][3];
      
      for(int row = 0; row < this.boardCells.length; ++row) {
         this.boardCells[row][0] = this.menuItems.readByte();
         this.boardCells[row][1] = this.menuItems.readByte();
         this.boardCells[row][2] = this.menuItems.readByte();
      }
      
      optionBits = this.menuItems.readByte();
      bestScore1 = this.menuItems.readShortBigEndian();
      bestScore2 = this.menuItems.readShortBigEndian();
      
      for(int index = 0; index < DialogScript.bitBuffer.length; ++index) {
         DialogScript.bitBuffer[index] = this.menuItems.readByte();
      }
      
      return true;
   }
   
   public static String levelText(int index) {
      ((DataBuffer)textEntry.data).seek(index + 1);
      return AppUtil.decodeText((DataBuffer)textEntry.data);
   }

   public final void exitScene() {
      this.enterState((byte)127);
      GameCanvas.setVisible(false);
      SoundPlayer.unload();
      GameCanvas.running = false;
   }
   
   private static Menu createMenu(String title, boolean yesDefault, int top, byte style) {
      String[] options = new String[] {levelText(620), levelText(624)};
      Menu dialog = Menu.createDialog(0, 1, -1, -1, style, (byte)2, top, GameCanvas.screenHeight, title, yesDefault ? 0 : 1, options, false);
      return dialog;
   }
   
   private void drawLogo(Graphics graphics) {
      // wasMuted records which variant of the images is loaded. When forceQuit no longer matches
      // it, both images are dropped so the other variant loads below.
      if (this.wasMuted != this.forceQuit) {
         if (creditsSprite != null) {
            ImageCache.release(creditsSprite.key);
            creditsSprite = null;
         }
         
         if (backgroundImage != null) {
            ImageCache.release(backgroundImage.key);
            backgroundImage = null;
         }
      }
      
      if (creditsSprite == null) {
         if (this.forceQuit) {
            this.wasMuted = true;
            CacheEntry rawEntry = ImageCache.acquireById((short)30, 5);
            backgroundImage = Painter.loadCachedImage((short)43, (short)1038, (byte[])rawEntry.data);
            // The raw entries are only needed to build the images and are released right after.
            ImageCache.release(rawEntry.key);
            rawEntry = ImageCache.acquireById((short)32, 5);
            creditsSprite = Painter.loadCachedImage((short)44, (short)1040, (byte[])rawEntry.data);
            ImageCache.release(rawEntry.key);
         } else {
            this.wasMuted = false;
            backgroundImage = ImageCache.acquireById((short)1037, 1);
            creditsSprite = ImageCache.acquireById((short)1039, 1);
         }
      }
      
      graphics.setColor(11828444);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      // The vertical offset is worked out once and kept in lastTick. A 200-pixel image on a
      // 320-pixel screen gives (320 - 200) >> 1 = 60. Subtraction binds before the shift.
      if (this.lastTick < 0) {
         if (((Image)backgroundImage.data).getHeight() < GameCanvas.screenHeight) {
            this.lastTick = GameCanvas.screenHeight - ((Image)backgroundImage.data).getHeight() >> 1;
         } else {
            this.lastTick = 0;
         }
      }
      
      int left = GameCanvas.screenWidth - ((Image)backgroundImage.data).getWidth() >> 1;
      
      Painter.drawFrameAt(backgroundImage, left, this.lastTick);
      // Frame the picture when it does not fill the screen.
      if (((Image)backgroundImage.data).getHeight() < GameCanvas.screenHeight || ((Image)backgroundImage.data).getWidth() < GameCanvas.screenWidth) {
         // The three nested rectangles are inset one pixel each. If the image plus a 6-pixel
         // border fits, the frame sits 3 pixels above and below the image. Otherwise it spans the
         // full screen height.
         if (((Image)backgroundImage.data).getHeight() + 6 < GameCanvas.screenHeight) {
            graphics.drawRect(left, this.lastTick - 3, ((Image)backgroundImage.data).getWidth() - 1, ((Image)backgroundImage.data).getHeight() + 5);
            graphics.setColor(7219338);
            graphics.drawRect(left + 1, this.lastTick - 2, ((Image)backgroundImage.data).getWidth() - 3, ((Image)backgroundImage.data).getHeight() + 3);
            graphics.setColor(13411579);
            graphics.drawRect(left + 2, this.lastTick - 1, ((Image)backgroundImage.data).getWidth() - 5, ((Image)backgroundImage.data).getHeight() + 1);
         } else {
            graphics.drawRect(left, 0, ((Image)backgroundImage.data).getWidth() - 1, GameCanvas.screenHeight - 1);
            graphics.setColor(7219338);
            graphics.drawRect(left + 1, 1, ((Image)backgroundImage.data).getWidth() - 3, GameCanvas.screenHeight - 3);
            graphics.setColor(13411579);
            graphics.drawRect(left + 2, 2, ((Image)backgroundImage.data).getWidth() - 5, GameCanvas.screenHeight - 5);
         }
      }
      
      Painter.drawFrameAt(creditsSprite, GameCanvas.screenWidth - ((Image)creditsSprite.data).getWidth() >> 1, this.lastTick);
      // Unless keepImages or exiting is set, both images are released after each draw and reloaded
      // on the next one.
      if (!this.keepImages && !exiting) {
         ImageCache.release(creditsSprite.key);
         creditsSprite = null;
         if (backgroundImage != null) {
            ImageCache.release(backgroundImage.key);
            backgroundImage = null;
         }
      }
   }
   
   private static void setDirX(byte value) {
      if (volumeA != value) instance.canDrop = true;
      volumeA = value;
   }
   
   public static void setVolumeB(byte value) {
      if (volumeB != value) instance.canDrop = true;
      volumeB = value;
   }
   
   public static byte getVolumeB() {
      return volumeB;
   }
   
   private static void resetDirections() {
      if (volumeB != 0 || volumeA != 0) instance.canDrop = true;
      volumeB = 0;
      volumeA = 0;
   }
   
   private static int getHalfHeight() {
      return ((Image)overlaySprite.data).getHeight() / 2;
   }
   
   // Draws one horizontal strip (1-based page) of a vertically stacked image at the bottom of the screen.
   private static void drawPage(CacheEntry entry, byte page, byte pageCount, int align) {
      // Pages start at 1, and a page below 1 draws nothing. For a 90-pixel image with 3 pages,
      // page 2 draws rows 30 to 59. Align 1 centers the strip horizontally; any other value
      // right-aligns it.
      if (page >= 1) {
         byte pageIndex = (byte)(page - 1);
         int pageHeight = ((Image)entry.data).getHeight() / pageCount;
         int width = ((Image)entry.data).getWidth();
         int top = GameCanvas.screenHeight - pageHeight;
         int left = GameCanvas.screenWidth - width;
         if (align == 1) {
            left >>= 1;
         }

         Painter.drawFrameRegion(entry, 0, pageHeight * pageIndex, width, pageHeight, 0, left, top);
      }
   }
   
   /**
    * Menu.menuStack is released without a null check, so it must be set when this runs.
    */
   private void releaseAll() {
      arrows = 5;
      DialogScript.releaseAll();
      DialogScript.canvasMain = null;
      DialogScript.canvasOverlay = null;
      activeDialog = null;
      DialogScript.instance = null;
      if (this.bitmapLayerB != null) {
         this.bitmapLayerB.release();
         this.bitmapLayerB = null;
      }
      
      if (this.bitmapLayerA != null) {
         this.bitmapLayerA.release();
         this.bitmapLayerA = null;
      }
      
      for(int index = Menu.menuStack.length - 1; index >= 0; --index) {
         ImageCache.release(Menu.menuStack[index].key);
      }
      
      Menu.menuStack = null;
      if (this.buttonSprite != null) {
         ImageCache.release(this.buttonSprite.key);
         this.buttonSprite = null;
      }
      
      if (this.arrowImage != null) {
         ImageCache.release(this.arrowImage.key);
         this.arrowImage = null;
      }
      
      if (this.iconSprite != null) {
         ImageCache.release(this.iconSprite.key);
         this.iconSprite = null;
      }
      
      if (this.buffer != null) {
         ImageCache.release(this.buffer.key);
         this.buffer = null;
      }
      
   }
   
   // Loads a level one step per call, advancing the shared progress counter.
   private void loadLevelStep(int level) {
      // The locked flag is cleared on every step.
      this.locked = false;
      switch(stage) {
      case 0:
         ++stage;
         return;
      case 1:
         instance.progress += 14;
         ImageCache.trim();
         // When layer A already exists, stages 2 to 4 are skipped. The layers and images from the
         // previous load are reused.
         if (this.bitmapLayerA == null) {
            // Layer B is built first because layer A attaches it at slot 0 in the next stage.
            this.bitmapLayerB = new Animation2((short)2061);
            this.bitmapLayerB.setFrame(10, false, false);
            this.bitmapLayerB.prepare();
            ++stage;
            return;
         }
         stage = 5;
         return;
      case 2:
         instance.progress += 14;
         this.bitmapLayerA = new Animation2((short)2060);
         this.bitmapLayerA.attach(0, this.bitmapLayerB);
         this.bitmapLayerA.setFrame(0, false, false);
         this.bitmapLayerA.prepare();
         ++stage;
         return;
      case 3:
         instance.progress += 14;
         this.srcImage = ImageCache.acquireById((short)1053, 5);
         // The icon is copied before the recolor so it keeps the source colors. buffer is copied
         // after the recolor, and only then is the source released.
         this.iconSprite = Painter.copyImage(this.srcImage);
         Painter.replaceColor(this.srcImage, 14155776, 7675977);
         Painter.refreshImage(this.srcImage, 0);
         ++stage;
         return;
      case 4:
         instance.progress += 14;
         this.buffer = Painter.copyImage(this.srcImage);
         this.arrowImage = ImageCache.acquireById((short)1048, 1);
         this.backgroundColor2 = -1;
         ImageCache.release(this.srcImage.key);
         this.srcImage = null;
         ++stage;
         return;
      case 5:
         instance.progress += 14;
         this.levelName = new StringBuffer().append("bz_level").append(level).toString();
         if (level > 5) {
            this.levelName = "sceneTest";
         }
         this.barValue = 0;
         this.paused = false;
         this.animating2 = false;
         this.barHeight = ((Image)this.iconSprite.data).getHeight();
         // These values need iconSprite, arrowImage and bitmapLayerA, so they come from stages 2
         // to 4 or from an earlier load.
         this.barTextY = GameCanvas.screenHeight - getHalfHeight();
         this.barY = GameCanvas.screenHeight - this.barHeight - getHalfHeight() - this.bitmapLayerA.sprite.frameHeight / 5;
         this.arrowWidth = ((Image)this.arrowImage.data).getWidth();
         this.barX = 0;
         // With screen width 176, arrow width 8 and 5 arrows: cellWidth = 32, barEndX = 168,
         // arrowX = 168 - 160 - 4 = 4.
         this.cellWidth = (GameCanvas.screenWidth - this.arrowWidth * 2) / arrows;
         this.barEndX = this.arrowWidth + this.cellWidth * arrows;
         this.arrowX = this.barEndX + (-1 * (this.cellWidth * arrows) - (((Image)this.arrowImage.data).getWidth() >> 1));
         this.arrowY = this.barY + (this.barHeight >> 1) - (((Image)this.arrowImage.data).getHeight() >> 1);
         // Entries 1 and 11 are reset on every load, so the stage-5 colors do not carry over to
         // other stages.
         blockColors[1] = 139;
         blockColors[11] = 139;
         if (this.stageNumber == 5) {
            blockColors[11] = 165;
            blockColors[1] = 165;
         }
         this.needsRedraw = false;
         this.direction = 0;
         this.information = 0;
         this.direction2 = 1;
         this.transitioning = false;
         this.flashing = false;
         this.invalid = false;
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
         activeDialog.load();
         activeDialog.setBlock((short)activeDialog.blockIndex, blockIds[activeDialog.blockIndex]);
         ++stage;
         return;
      default:
         // The default case does not reset stage.
         this.stopGame();
         busy = false;
      }
   }
   
   private static void createBoards() {
      int targetHeight = GameCanvas.screenHeight / 3;
      int lines;
      
      // The box shows at least difficultyLevel3 lines. One more line is added when that height
      // still falls short of a third of the screen.
      if ((lines = Menu.linesForHeight(Menu.fontById(0).lineStarts, targetHeight, 5, 5, 0)) < difficultyLevel3) {
         lines = difficultyLevel3;
      }
      
      if (Menu.heightForLines(Menu.fontById(0).lineStarts, lines, 5, 5, 0) < targetHeight) {
         ++lines;
      }
      
      int boxHeight = Menu.heightForLines(Menu.fontById(0).lineStarts, lines, 5, 5, 0);
      Menu mainBox;
      (mainBox = new Menu((byte)0, 0, -1, (byte)0, 2, 4, GameCanvas.screenWidth - 4, boxHeight)).setSize(5, 5);
      mainBox.setPadding(5, 5);
      mainBox.setCursorVisible(true, 2);
      mainBox.setMode((byte)1);
      mainBox.wrapEnabled = true;
      mainBox.setInteractive(false);
      mainBox.foregroundColor = 13819903;
      mainBox.backgroundColor = 0;
      mainBox.outlined = false;
      mainBox.lineSpacing = 1;
      mainBox.fixedScroll = true;
      mainBox.setTextAndLayout("");
      Menu altBox;
      (altBox = new Menu((byte)0, 0, -1, (byte)0, 2, 4, GameCanvas.screenWidth - 4, boxHeight)).setSize(5, 5);
      altBox.setPadding(5, 5);
      altBox.setCursorVisible(true, 2);
      altBox.setMode((byte)1);
      altBox.wrapEnabled = true;
      altBox.setInteractive(false);
      altBox.foregroundColor = 13819903;
      altBox.backgroundColor = 0;
      altBox.outlined = false;
      altBox.lineSpacing = 1;
      altBox.fixedScroll = true;
      altBox.setTextAndLayout("");
      altBox.configureScroll(false, 0, 0, false);
      Menu overlayBox;
      (overlayBox = new Menu((byte)1, 1, 0, (byte)0, 2, 4, GameCanvas.screenWidth - 4, boxHeight)).setSize(5, 5);
      overlayBox.setPadding(5, 5);
      overlayBox.setCursorVisible(true, 2);
      overlayBox.wrapEnabled = true;
      overlayBox.setInteractive(true);
      overlayBox.foregroundColor = 16748951;
      overlayBox.backgroundColor = 0;
      overlayBox.highlightColor = 16748951;
      overlayBox.titleVisible = true;
      overlayBox.outlined = true;
      overlayBox.boxed = true;
      overlayBox.lineSpacing = 1;
      overlayBox.initIcons();
      DialogScript.canvasMain = mainBox;
      DialogScript.canvasAlt = altBox;
      DialogScript.canvasOverlay = overlayBox;
      DialogScript.canvasMain.setScrollAmount(0);
      // lastSlot is computed only while it is -1, and it is never less than the screen height.
      if (DialogScript.lastSlot == -1) {
         DialogScript.lastSlot = DialogScript.canvasMain.bottomEdge + 5 + 140 + 12;
         if (DialogScript.lastSlot < GameCanvas.screenHeight) {
            DialogScript.lastSlot = GameCanvas.screenHeight;
         }
      }
      
   }
   
   private static void updateNodeColor() {
      if (activeDialog != null && activeDialog.currentNode != null) {
         // Nodes of kind 2 keep the current text color. Slots 0 and 16 use the same base color
         // that createBoards gives the main box.
         if (activeDialog.currentNode.kind != 2) {
            if (activeDialog.activeSlot == -1 || ScriptEvent.layer == 17) {
               DialogScript.canvasMain.foregroundColor = 16748951;
            } else if (activeDialog.activeSlot != 0 && activeDialog.activeSlot != 16) {
               if (activeDialog.slotState[activeDialog.activeSlot][4] == 3) {
                  DialogScript.canvasMain.foregroundColor = 16764053;
               } else {
                  DialogScript.canvasMain.foregroundColor = 16772274;
               }
            } else {
               DialogScript.canvasMain.foregroundColor = 13819903;
            }
            
         }
      }
   }
}
