/*
 * Builds a bitmap font from a resource whose sub-resource 0 holds glyph metrics and each later one
 * a glyph image, tinted by patching bytes before decoding. Widths come from metrics entry 0x100
 * plus a character's low byte, and the height comes from entry 32. Variants share the metrics and
 * images and differ only in bold.
 */
import javax.microedition.lcdui.Image;

public final class GlyphSet {

   public Image[]    images;
   public byte       bitShift        = 0;
   public boolean    bold;
   public int        fontHeight;
   public int        tint;
   public byte[]     glyphMetrics;
   private static int tintRed        = 0;
   private static int tintGreen      = 0;
   private static int tintBlue       = 0;
   private static boolean defaultBold = false;

   public GlyphSet(DataBuffer data) {
      this(data, defaultBold, tintRed, tintGreen, tintBlue);
   }

   private GlyphSet(DataBuffer data, boolean bold, int r, int g, int b) {
      this.bold = bold;
      // Packs the tint as 0xRRGGBB: 255, 128 and 0 give 0xFF8000.
      tint = (r << 16) | (g << 8) | b;
      int count = ImageCache.peekShort(data);
      --count;
      DataBuffer fontData = ImageCache.subResource(data, (short)0);
      glyphMetrics = fontData.copyRange(1, fontData.viewLength());
      fontHeight = glyphMetrics[32];
      if (fontHeight <= 8) {
         this.bold = false;
      }
      images = new Image[count];
      int rest = count;
      byte shift = 0;
      // bitShift is 8 minus the trailing zero bits of count, at most 4: count 4 gives 6, count 6
      // gives 7, and count 0 gives 4.
      while (shift < 4 && (rest & 1) == 0) {
         rest >>= 1;
         ++shift;
      }
      bitShift = (byte)(8 - shift);
      int imgIdx = 0;
      for (int i = 0; i < count; ++i) {
         Image img = null;
         DataBuffer itemData = ImageCache.subResource(data, (short)(i + 1));
         // Items of 1 byte or less leave a null image; otherwise bytes 44 to 46 of the copy get
         // the tint's red, green and blue.
         if (itemData.viewLength() > 1) {
            byte[] imgBytes = itemData.copyRange(1, itemData.viewLength() - 1);
            imgBytes[44] = (byte)r;
            imgBytes[45] = (byte)g;
            imgBytes[46] = (byte)b;
            Painter.writeChecksum(imgBytes, 0);
            img = Image.createImage(imgBytes, 0, imgBytes.length);
         }
         images[imgIdx++] = img;
      }
   }

   private GlyphSet(GlyphSet other, boolean bold) {
      glyphMetrics = other.glyphMetrics;
      images = other.images;
      bitShift = other.bitShift;
      this.bold = bold;
      tint = other.tint;
      fontHeight = other.fontHeight;
   }

   /**
    * Builds a variant only when ImageCache has nothing at index, with flag bit 0 choosing bold;
    * otherwise null is passed to acquireObject.
    */
   public final CacheEntry acquireVariant(short index, int flags) {
      GlyphSet variant = null;
      CacheEntry entry = ImageCache.peek(index);
      if (entry == null) {
         variant = new GlyphSet(this, (flags & 1) == 1);
      }
      return ImageCache.acquireObject(variant, index);
   }

   public final int charWidth(char ch) {
      int width = glyphMetrics[(ch & 0xff) + 0x100];
      // Zero-width glyphs stay 0. Others get 1 pixel of spacing, plus one more when bold.
      if (width == 0) {
         return 0;
      }
      // Metric 5 gives 6, or 7 when bold.
      if (bold) {
         ++width;
      }
      return width + 1;
   }

   public static final void setTint(int r, int g, int b) {
      tintRed = r;
      tintBlue = b;
      tintGreen = g;
   }

   public static final void setBoldDefault(boolean val) {
      defaultBold = val;
   }

   public final int stringWidth(char[] chars, int offset, int length) {
      int total = 0;
      while (length > 0) {
         total += charWidth(chars[offset]);
         ++offset;
         --length;
      }
      return total;
   }
}
