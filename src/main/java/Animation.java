/*
 * Parses an animation resource from a DataBuffer and draws its frames with MIDP Graphics through
 * Painter. A resource holds a bounding box, image cell records (slot, source x, y, width, height),
 * frames made of placed cells, and sequences of (frame id, duration) pairs with per-sequence flags
 * and offsets. AnimatedSprite chooses a frame and calls drawFrame. Images are embedded or
 * referenced by id; referenced ones load at construction unless caching is on, when AnimatedSprite
 * acquires them per slot. Drawing uses static scratch fields shared by every instance, so a
 * child's nested drawFrame overwrites them.
 */
import javax.microedition.lcdui.Image;

public final class Animation {

   /**
    * Sequence flag bit: starting the sequence sets the sprite's X offset from sequenceOffsets.
    */
   public static final byte SEQ_APPLY_OFFSET = 0x01;

   public static final byte SEQ_OFFSET_X = 0;
   /**
    * Each sequence stores four offset shorts; SEQ_OFFSET_X selects the first.
    */
   public static final byte SEQ_OFFSET_COUNT = 4;

   public short spriteId;

   public static boolean cacheEnabled;

   public static void setCacheEnabled(boolean enabled) { cacheEnabled = enabled; }

   public boolean cached;

   /**
    * Indexes 0 to 3 are read from the resource; 4 to 7 are derived in the constructor as the box
    * mirrored about the anchor.
    */
   public short[] bounds = new short[8];

   public static final byte SPR_LEFT = 0;
   public static final byte SPR_TOP = 1;
   public static final byte SPR_RIGHT = 2;
   public static final byte SPR_BOTTOM = 3;
   public static final byte SPR_TRANS_RIGHT = 4;
   public static final byte SPR_TRANS_BOTTOM = 5;
   public static final byte SPR_TRANS_LEFT = 6;
   public static final byte SPR_TRANS_TOP = 7;

   public short boundsWidth;
   public short boundsHeight;

   public byte childCount;
   /**
    * Five unsigned values per record, in CELL_* order; a cell's record index times 5 gives the
    * record's start.
    */
   public short[] cellRecords;
   public short[] keyTable;

   public static final byte CELL_SLOT = 0;
   public static final byte CELL_X = 1;
   public static final byte CELL_Y = 2;
   public static final byte CELL_W = 3;
   public static final byte CELL_H = 4;

   /**
    * Image per slot; a record's CELL_SLOT value indexes this array.
    */
   public CacheEntry[] frames;
   /**
    * Image ids, filled only for external frames.
    */
   public int[] frameIds;

   public boolean wideIndices = false;
   /**
    * Bytes per cell in cellData: flags, x, y and a one-byte record index, plus one byte when
    * wideIndices is set.
    */
   public byte stride = 4;

   public byte[] cellFlags;
   /**
    * One byte array per frame with stride bytes per cell; x and y are signed offsets from the draw
    * position.
    */
   public byte[][] cellData;

   public byte[] entryCounts;
   /**
    * Per sequence, entryCounts[i] pairs of (frame id, duration) bytes.
    */
   public byte[][] frameEntries;
   public byte[] sequenceFlags;

   public short[] sequenceOffsets;

   public static final byte FRAME_ID = 0;
   public static final byte FRAME_DURATION = 1;

   public static final byte CELL_FLAG_FLIP_X = 0x01;
   public static final byte CELL_FLAG_FLIP_Y = 0x02;
   public static final byte CELL_FLAG_TRANSPOSE = 0x04;

   /**
    * In a cell's index byte, marks where the next attached child sprite is drawn instead of an
    * image.
    */
   public static final byte CHILD_MARKER = -1;
   /**
    * These values match the transform constants of MIDP's Sprite class that Graphics.drawRegion
    * takes.
    */
   public static final byte TRANSFORM_NONE = 0;
   public static final byte TRANSFORM_ROT_90 = 5;
   public static final byte TRANSFORM_ROT_180 = 3;
   public static final byte TRANSFORM_ROT_270 = 6;
   public static final byte TRANSFORM_MIRROR = 2;
   public static final byte TRANSFORM_MIRROR_ROT_90 = 7;
   public static final byte TRANSFORM_MIRROR_ROT_180 = 1;
   public static final byte TRANSFORM_MIRROR_ROT_270 = 4;

   /**
    * Scratch state for drawFrame, static and thus shared by all instances.
    */
   private static int cellBase;

   private static int currentFlags;
   private static int srcX;
   private static int srcY;
   private static int cellWidth;
   private static int cellHeight;
   private static byte[] currentCells;
   private static int drawX;
   private static int drawY;
   private static int transform;

   private static boolean flipX;
   private static boolean flipY;
   private static boolean rotated;
   private static Image currentImage;

   /**
    * Added to every cell position to shift all drawing; subtracted before drawing a child, whose
    * own drawFrame adds it again.
    */
   public static int originX;
   public static int originY;

   public boolean externalFrames;

   private CacheEntry sharedFrame;

   /**
    * Counts only uncached animations; for cached ones AnimatedSprite counts references per slot.
    */
   public final void addRef() {
      if (!cached) {
         for (int i = 0; i < frames.length; i++) {
            frames[i].refCount++;
            sharedFrame.refCount++;
         }
      }
   }

   public final void releaseFrames() {
      // Cached animations release and null each slot still held; uncached ones release only
      // sharedFrame, the entry that addArray returned.
      if (cached) {
         for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i] != null) {
               ImageCache.release(frames[i].index);
               frames[i] = null;
            }
         }
      } else {
         if (sharedFrame != null) {
            ImageCache.release(sharedFrame.index);
         }
      }
   }

   public Animation(DataBuffer reader, short spriteIdIn) {
      int framesPos = 0;
      spriteId = spriteIdIn;
      // The first flag chooses between a list of external image ids and images embedded in the
      // resource.
      externalFrames = reader.readBoolean();
      // Captured once, so changing cacheEnabled later leaves animations that are already built
      // unchanged. Embedded frames are loaded below, so only an external frame list is cached.
      cached = cacheEnabled && externalFrames;
      int count;
      if (externalFrames) {
         count = reader.readByte();

         frameIds = new int[count];
         frames = new CacheEntry[count];

         for (int ix = 0; ix < count; ix++) {
            frameIds[ix] = reader.readShortBigEndian();
         }
      } else {
         // For embedded images the count is peeked, not consumed, and the position is saved so the
         // images can be read from framesPos after all tables are parsed.
         count = (byte)reader.peekUnsignedShort();

         frames = new CacheEntry[count];
         framesPos = reader.pos;

         reader.readJump();
      }

      bounds[SPR_LEFT] = reader.readShortBigEndian();
      bounds[SPR_TOP] = reader.readShortBigEndian();
      bounds[SPR_RIGHT] = reader.readShortBigEndian();
      bounds[SPR_BOTTOM] = reader.readShortBigEndian();

      // Box size, e.g. left -10 and right 6 give width 16.
      boundsWidth = (short)(bounds[SPR_RIGHT] - bounds[SPR_LEFT]);
      boundsHeight = (short)(bounds[SPR_BOTTOM] - bounds[SPR_TOP]);

      // Mirrored bounds: TRANS_RIGHT = -left - width = -right and TRANS_LEFT = -right + width =
      // -left, likewise vertically. With left -10 and right 6 the mirrored box spans -6 to 10.
      bounds[SPR_TRANS_RIGHT] = (short)(-bounds[SPR_LEFT] - boundsWidth);
      bounds[SPR_TRANS_BOTTOM] = (short)(-bounds[SPR_TOP] - boundsHeight);
      bounds[SPR_TRANS_LEFT] = (short)(-bounds[SPR_RIGHT] + boundsWidth);
      bounds[SPR_TRANS_TOP] = (short)(-bounds[SPR_BOTTOM] + boundsHeight);

      childCount = reader.readByte();

      count = reader.readUnsignedShort();
      // more than 254 records need two-byte indices in the cell data
      if (count > 254) {
         wideIndices = true;
         stride++;
      }

      // Each record is five bytes, each stored unsigned in a short.
      count = count * 5;
      cellRecords = new short[count];

      for (int ix = 0; ix < count; ix++) {
         cellRecords[ix] = (short)(reader.readByte() & 0xFF);
      }

      byte keyTableMode = reader.readByte();
      byte hasFlags = 0;
      // Modes 0 and 2 read a count byte and mark that every frame carries a flags byte; other
      // modes read one key. Modes 2 and 3 store four shorts per key, e.g. mode 2 with count 3
      // reads 12 shorts.
      if (keyTableMode != 0 && keyTableMode != 2) {
         count = 1;
      } else {
         count = reader.readByte();
         hasFlags = 1;
      }

      if (keyTableMode == 3 || keyTableMode == 2) {
         count <<= 2;
      }

      keyTable = new short[count];

      for (int ix = 0; ix < count; ix++) {
         keyTable[ix] = reader.readShortBigEndian();
      }

      count = reader.readUnsignedShort();

      cellFlags = new byte[count];
      cellData = new byte[count][];

      for (int ix = 0; ix < count; ix++) {
         if (hasFlags != 0) {
            cellFlags[ix] = reader.readByte();
         }

         byte cellCount = reader.readByte();
         // A frame's cells are read as one block of cellCount * stride bytes.
         cellData[ix] = new byte[cellCount * stride];

         reader.readBytes(cellData[ix], cellCount * stride);
      }

      count = reader.readUnsignedShort();

      entryCounts = new byte[count];
      frameEntries = new byte[count][];

      sequenceFlags = new byte[count];
      sequenceOffsets = new short[count * SEQ_OFFSET_COUNT];

      for (int ix = 0; ix < count; ix++) {
         byte entryCount = reader.readByte();
         entryCounts[ix] = entryCount;

         frameEntries[ix] = new byte[2 * entryCount];
         reader.readBytes(frameEntries[ix], 2 * entryCount);

         // Each sequence's flags byte is followed by its four offset shorts.
         sequenceFlags[ix] = reader.readByte();

         for (int j = 0; j < SEQ_OFFSET_COUNT; j++) {
            sequenceOffsets[ix * SEQ_OFFSET_COUNT + j] = reader.readShortBigEndian();
         }

      }

      if (externalFrames) {
         // Cached animations leave frames null here. AnimatedSprite acquires the slots a sequence
         // needs.
         if (!cached) {
            // Uncached external images are queued together with addArray, then taken back one per
            // slot with pollQueued.
            sharedFrame = ImageCache.addArray(frameIds);

            for (int ix = 0; ix < frames.length; ix++) {
               frames[ix] = ImageCache.pollQueued();
            }
         }
      } else {
         // Embedded images are read last: the buffer returns to the saved position and a
         // sub-reader per index yields each image.
         reader.seek(framesPos);

         for (int ix = 0; ix < frames.length; ix++) {
            DataBuffer frameReader = new DataBuffer(reader, ix);

            frames[ix] = ImageCache.loadFromReader(frameReader);
         }
      }
   }

   /**
    * Draws every cell of the given frame at x, y, mirrored as asked, and draws attached children
    * at child markers in order, so the i-th marker uses attached[i].
    */
   public final void drawFrame(int x, int y, boolean mirrorX, boolean mirrorY, int frame, AnimatedSprite[] attached) {
      int childIndex = 0;
      currentCells = cellData[frame];

      for (int ix = 0; ix < currentCells.length; ix += stride) {
         int cellOffset = ix;

         currentFlags = currentCells[cellOffset + 0] & 0xFF;

         // A cell's own flip flags are XORed with the requested mirroring, so a mirrored cell
         // drawn mirrored comes out unmirrored.
         flipX = mirrorX ^ (currentFlags & CELL_FLAG_FLIP_X) != 0;
         flipY = mirrorY ^ (currentFlags & CELL_FLAG_FLIP_Y) != 0;
         rotated = (currentFlags & CELL_FLAG_TRANSPOSE) != 0;

         drawX = x + originX;
         drawY = y + originY;

         // Mirroring also reflects the cell's offset about the anchor: offset 12 lands at x - 12.
         drawX = mirrorX ? drawX - currentCells[cellOffset + 1] : drawX + currentCells[cellOffset + 1];
         drawY = mirrorY ? drawY - currentCells[cellOffset + 2] : drawY + currentCells[cellOffset + 2];

         if (currentCells[cellOffset + 3] == CHILD_MARKER) {
            // Markers without a child draw nothing but still consume a child index.
            if (attached != null && childIndex < attached.length && attached[childIndex] != null) {
               drawX -= originX;
               drawY -= originY;

               attached[childIndex].drawAt(drawX, drawY, flipX, flipY);

               // The child's drawFrame overwrote the shared currentCells, so it is reset to this
               // frame's cells before the loop continues.
               currentCells = cellData[frame];
            }

            childIndex++;
         } else {
            if (wideIndices) {
               cellBase = currentCells[cellOffset + 3] << 8 | currentCells[cellOffset + 3 + 1] & 0xFF;
            } else {
               cellBase = currentCells[cellOffset + 3] & 0xFF;
            }

            cellBase = cellBase * 5;
            cellWidth = cellRecords[cellBase + CELL_W];
            cellHeight = cellRecords[cellBase + CELL_H];

            if (!rotated) {
               // A flipped cell is shifted back by its size so its mirrored image still ends at
               // the anchor point.
               drawX -= flipX ? cellWidth : 0;
               drawY -= flipY ? cellHeight : 0;

               // Cells lying wholly off screen are skipped.
               if (drawY > GameCanvas.screenHeight || drawY + cellHeight < 0) {
                  continue;
               }

               if (drawX > GameCanvas.screenWidth || drawX + cellWidth < 0) {
                  continue;
               }

               // Flip X alone maps to MIRROR, flip Y alone to MIRROR_ROT_180, which is a vertical
               // flip, and both to ROT_180.
               transform = !flipX && !flipY ? TRANSFORM_NONE : (flipX && !flipY ? TRANSFORM_MIRROR : ((!flipX && flipY ? TRANSFORM_MIRROR_ROT_180 : TRANSFORM_ROT_180)));
            } else {
               // A transposed cell covers height by width on screen, so the two swap roles in the
               // shift and the culling tests.
               drawX -= !flipX ? cellHeight : 0;
               drawY -= flipY ? cellWidth : 0;

               if (drawY >= GameCanvas.screenHeight || drawY + cellWidth < 0) {
                  continue;
               }

               if (drawX >= GameCanvas.screenWidth || drawX + cellHeight < 0) {
                  continue;
               }

               // With the transpose, no flip gives ROT_90, X alone MIRROR_ROT_270, Y alone
               // MIRROR_ROT_90, and both ROT_270.
               if (!flipY) {
                  transform = !flipX ? TRANSFORM_ROT_90 : TRANSFORM_MIRROR_ROT_270;
               } else {
                  transform = flipX ? TRANSFORM_ROT_270 : TRANSFORM_MIRROR_ROT_90;
               }

            }

            currentImage = (Image)frames[cellRecords[cellBase + CELL_SLOT]].value;
            // A missing image ends the whole frame, leaving later cells and children undrawn.
            if (currentImage == null) {
               return;
            }

            srcX = cellRecords[cellBase + CELL_X];
            srcY = cellRecords[cellBase + CELL_Y];

            // untransformed cells are clipped vertically to the screen
            if (transform == TRANSFORM_NONE) {
               // Bottom overflow: with screen height 320, drawY 300 and height 40, only 20 rows
               // are drawn.
               if (drawY + cellHeight > GameCanvas.screenHeight) {
                  Painter.drawRegion(currentImage, srcX, srcY, cellWidth, GameCanvas.screenHeight - drawY, transform, drawX, drawY);

                  continue;
               }

               // Top overflow: at drawY -15 the source starts 15 rows lower, and 25 of 40 rows are
               // drawn at y 0.
               if (drawY < 0) {
                  Painter.drawRegion(currentImage, srcX, srcY - drawY, cellWidth, cellHeight + drawY, transform, drawX, 0);

                  continue;
               }
            }

            Painter.drawRegion(currentImage, srcX, srcY, cellWidth, cellHeight, transform, drawX, drawY);
         }
      }

   }
}
