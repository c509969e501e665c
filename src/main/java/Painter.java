import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

   public static Graphics graphics;

   private static int anchor = Graphics.TOP | Graphics.LEFT;

   static {
      (new int[1])[0] = 0xFFFF0000;
   }

   public static Graphics swapGraphics(Graphics gr) {
      Graphics vCached = graphics;
      graphics = gr;
      return vCached;
   }

   public static void drawImage(Image image, int x, int y) {
      graphics.drawImage(image, x, y, anchor);
   }

   public static void drawFrameAt(CacheEntry entry, int x, int y) {
      drawImage((Image)entry.value, x, y);
   }

   public static void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public static void drawFrameRegion(CacheEntry entry, int srcX, int srcY, int width, int height, int transform, int x, int y) {
      Image image = (Image)entry.value;

      graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
   }

   public static final void writeChecksum(byte[] data, int offset) {
      int length = ((data[offset + 35] & 0xFF) << 8) + (data[offset + 36] & 0xFF);

      int checksum = RandomUtil.crc32(0x4BA88955, data, offset + 41, length);

      int pos = (offset + 41) + length;

      data[pos++] = (byte)(checksum >> 24);
      data[pos++] = (byte)(checksum >> 16);
      data[pos++] = (byte)(checksum >> 8);
      data[pos] = (byte)checksum;
   }

   private static boolean hasValidSignature(CacheEntry image) {
      byte[] data = (byte[])image.value;

      int length = (data[35] & 0xFF) << 8;
      length += data[36] & 0xFF;

      int pos = 41 + length + 8;
      int sum = data[pos] + data[pos + 1] + data[pos + 2] + data[pos + 3];

      if (sum == 359) {
         return true;
      }

      return false;
   }

   public static final void updateChecksum(CacheEntry image, int offset) {
      byte[] data = (byte[])image.value;

      int length = (data[offset + 35] & 0xFF) << 8;
      length += data[offset + 36] & 0xFF;

      int checksum = RandomUtil.crc32(0x4BA88955, data, offset + 41, length);
      int dataStart = 41;

      int pos = (offset + dataStart) + length;
      data[pos++] = (byte)(checksum >> 24);
      data[pos++] = (byte)(checksum >> 16);
      data[pos++] = (byte)(checksum >> 8);
      data[pos] = (byte)checksum;
   }

   public static final void setPaletteEntry(CacheEntry entry, int index, int color) {
      byte[] data = (byte[])entry.value;

      int pos = 41 + (3 * index);
      data[pos++] = (byte)(color >> 16);
      data[pos++] = (byte)(color >> 8);
      data[pos] = (byte)color;
   }

   public static final CacheEntry loadCachedImage(short id, short templateId, byte[] data) {
      CacheEntry entry = ImageCache.peek(id);
      if (entry == null) {
         CacheEntry template = ImageCache.acquireById(templateId, 5);
         System.arraycopy(data, 0, (byte[])template.value, 41, data.length);

         Image vImage = Image.createImage((byte[])template.value, 0, ((byte[])template.value).length);

         ImageCache.release(template.index);

         entry = ImageCache.acquireObject(vImage, id);
      } else {
         ImageCache.acquireObject((Object)null, id);
      }

      return entry;
   }

   public static final void replaceColor(CacheEntry image, int oldColor, int newColor) {
      byte[] data = (byte[])image.value;
      int length = (data[35] & 0xFF) << 8;
      length += data[36] & 0xFF;
      int end = 41 + length;
      int vR = (newColor & 0xFF0000) >> 16;
      int vG = (newColor & 0xFF00) >> 8;
      int vB = newColor & 0xFF;
      int pos = 41;
      if (oldColor == -1 && hasValidSignature(image)) {
         pos += 3;
      }

      // -1 replaces every entry, otherwise only the first match
      while (pos < end) {
         int vColor = (data[pos] & 0xFF) << 16;
         vColor |= (data[pos + 1] & 0xFF) << 8;
         vColor |= data[pos + 2] & 0xFF;

         if (vColor == oldColor || oldColor == -1) {
            data[pos++] = (byte)vR;
            data[pos++] = (byte)vG;
            data[pos++] = (byte)vB;

            if (oldColor != -1) {
               return;
            }
         } else {
            pos += 3;
         }
      }

   }

   public static Image createImageWithRetry(int width, int height) {
      Image image = Image.createImage(width, height);
      if (image != null && image.getWidth() == width && image.getHeight() == height) {
         return image;
      }

      System.gc();

      image = Image.createImage(width, height);
      if (image != null && image.getWidth() == width && image.getHeight() == height) {
         return image;
      }

      return null;
   }

   public static CacheEntry wrapImage(CacheEntry entry) {
      Image image = Image.createImage((byte[])entry.value, 0, ((byte[])entry.value).length);

      return ImageCache.putObject(image);
   }

   public static Image createGradient(int steps, int fromColor, int toColor, boolean vertical) {
      return buildGradient(steps, fromColor, toColor, vertical);
   }

   private static Image buildGradient(int steps, int fromColor, int toColor, boolean vertical) {
      if (steps < 1) {
         steps = 1;
      }

      int[] buffer = new int[steps << 1];

      int vW;
      int vH;
      if (vertical) {
         vW = 8;
         vH = steps;
      } else {
         vW = steps;
         vH = 8;
      }

      Image image = Image.createImage(vW, vH);

      if (image == null) {
         return null;
      }

      Graphics vGraphics = image.getGraphics();

      int red = fromColor & 0xF00000;
      int redEnd = toColor & 0xF00000;
      int green = (fromColor << 8) & 0xF00000;
      int greenEnd = (toColor << 8) & 0xF00000;
      int blue = (fromColor << 16) & 0xF00000;
      int blueEnd = (toColor << 16) & 0xF00000;

      int vDR = (redEnd - red) / steps;
      int vDG = (greenEnd - green) / steps;
      int vDB = (blueEnd - blue) / steps;

      for (int ix = 0; ix < steps; ix++, red += vDR, green += vDG, blue += vDB) {
         int color = (red >> 16) << 16;
         color |= (green >> 16) << 8;
         color |= blue >> 16;

         // alternate the brighter shade between the two rows for dithering
         int altColor = color;
         if ((ix & 1) == 0) {
            color += 0x080808;
         } else {
            altColor += 0x080808;
         }

         if (vertical) {
            buffer[ix * 2] = 0xFF000000 | color;
            buffer[ix * 2 + 1] = 0xFF000000 | altColor;
         } else {
            buffer[ix] = 0xFF000000 | color;
            buffer[ix + steps] = 0xFF000000 | altColor;
         }
      }

      if (vertical) {
         vGraphics.drawRGB(buffer, 0, 2, 0, 0, 2, steps, false);
         vGraphics.drawRGB(buffer, 0, 2, 2, 0, 2, steps, false);
         vGraphics.drawRGB(buffer, 0, 2, 4, 0, 2, steps, false);
         vGraphics.drawRGB(buffer, 0, 2, 6, 0, 2, steps, false);
      } else {
         vGraphics.drawRGB(buffer, 0, steps, 0, 0, steps, 2, false);
         vGraphics.drawRGB(buffer, 0, steps, 0, 2, steps, 2, false);
         vGraphics.drawRGB(buffer, 0, steps, 0, 4, steps, 2, false);
         vGraphics.drawRGB(buffer, 0, steps, 0, 6, steps, 2, false);
      }

      return image;
   }

   public static GlyphSet primaryFont;
   public static GlyphSet shadowFont;
   public static boolean shadowEnabled;
   public static int shadowDx;
   public static int shadowDy;

   public static int stringWidth(char[] chars, int offset, int length) {
      int vWidth = primaryFont.stringWidth(chars, offset, length);

      if (shadowEnabled) {
         int shadowWidth = shadowFont.stringWidth(chars, offset, length) + shadowDx;

         if (shadowWidth > vWidth) {
            vWidth = shadowWidth;
         }
      }

      return vWidth;
   }


   public static int getLineHeight() {
      return primaryFont.bitsPerPixel;
   }

   public static void drawText(char[] chars, int offset, int length, int x, int y) {
      if (length <= 0) {
         return;
      }

      if (shadowEnabled) {
         drawGlyphs(shadowFont, chars, offset, length, x + shadowDx, y + shadowDy);
      }

      drawGlyphs(primaryFont, chars, offset, length, x, y);
   }

   private static void drawGlyphs(GlyphSet font, char[] chars, int offset, int length, int x, int y) {
      int startX = x;

      for (; length > 0; length--) {
         char vCh = chars[offset];

         switch (vCh) {
            case '\u0003':
               vCh = ' ';
               break;
            case '\n':
               x = startX;
               y += font.bitsPerPixel;
               break;
         }

         int vI = vCh & 0xFF;
         byte glyphWidth = font.charWidths[vI + 0x100];

         if (glyphWidth != 0) {
            byte vH = font.charWidths[vI + 0x200];

            if (vH > 0) {
               byte offsetY = font.charWidths[vI];
               byte glyphX = font.charWidths[vI + 0x300];
               int glyphY = font.charWidths[vI + 0x400] & 255;
               Image vImage = font.images[vI >> font.bitShift];

               drawRegion(vImage, glyphX, glyphY, glyphWidth, vH, 0, x, y + offsetY);

               if (font.transparent) {
                  x++;

                  drawRegion(vImage, glyphX, glyphY, glyphWidth, vH, 0, x, y + offsetY);
               }
            }

            x += glyphWidth + 1;
         }

         offset++;
      }

   }
}
