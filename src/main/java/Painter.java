import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

   public static Graphics graphics;

   private static int anchor = Graphics.TOP | Graphics.LEFT;

   static {
      (new int[1])[0] = 0xFFFF0000;
   }

   public static Graphics swapGraphics(Graphics gr) {
      Graphics previous = graphics;
      graphics = gr;
      return previous;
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

   private static boolean hasTransparencyChunk(CacheEntry image) {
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

         Image newImage = Image.createImage((byte[])template.value, 0, ((byte[])template.value).length);

         ImageCache.release(template.index);

         entry = ImageCache.acquireObject(newImage, id);
      } else {
         ImageCache.acquireObject(null, id);
      }

      return entry;
   }

   public static final void replaceColor(CacheEntry image, int oldColor, int newColor) {
      byte[] data = (byte[])image.value;
      int length = (data[35] & 0xFF) << 8;
      length += data[36] & 0xFF;
      int end = 41 + length;
      int newRed = (newColor & 0xFF0000) >> 16;
      int newGreen = (newColor & 0xFF00) >> 8;
      int newBlue = newColor & 0xFF;
      int pos = 41;
      if (oldColor == -1 && hasTransparencyChunk(image)) {
         pos += 3;
      }

      // -1 replaces every entry, otherwise only the first match
      while (pos < end) {
         int entryColor = (data[pos] & 0xFF) << 16;
         entryColor |= (data[pos + 1] & 0xFF) << 8;
         entryColor |= data[pos + 2] & 0xFF;

         if (entryColor == oldColor || oldColor == -1) {
            data[pos++] = (byte)newRed;
            data[pos++] = (byte)newGreen;
            data[pos++] = (byte)newBlue;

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

      int imageWidth;
      int imageHeight;
      if (vertical) {
         imageWidth = 8;
         imageHeight = steps;
      } else {
         imageWidth = steps;
         imageHeight = 8;
      }

      Image image = Image.createImage(imageWidth, imageHeight);

      if (image == null) {
         return null;
      }

      Graphics imageGraphics = image.getGraphics();

      int red = fromColor & 0xF00000;
      int redEnd = toColor & 0xF00000;
      int green = (fromColor << 8) & 0xF00000;
      int greenEnd = (toColor << 8) & 0xF00000;
      int blue = (fromColor << 16) & 0xF00000;
      int blueEnd = (toColor << 16) & 0xF00000;

      int redStep = (redEnd - red) / steps;
      int greenStep = (greenEnd - green) / steps;
      int blueStep = (blueEnd - blue) / steps;

      for (int ix = 0; ix < steps; ix++, red += redStep, green += greenStep, blue += blueStep) {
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
         imageGraphics.drawRGB(buffer, 0, 2, 0, 0, 2, steps, false);
         imageGraphics.drawRGB(buffer, 0, 2, 2, 0, 2, steps, false);
         imageGraphics.drawRGB(buffer, 0, 2, 4, 0, 2, steps, false);
         imageGraphics.drawRGB(buffer, 0, 2, 6, 0, 2, steps, false);
      } else {
         imageGraphics.drawRGB(buffer, 0, steps, 0, 0, steps, 2, false);
         imageGraphics.drawRGB(buffer, 0, steps, 0, 2, steps, 2, false);
         imageGraphics.drawRGB(buffer, 0, steps, 0, 4, steps, 2, false);
         imageGraphics.drawRGB(buffer, 0, steps, 0, 6, steps, 2, false);
      }

      return image;
   }

   public static GlyphSet primaryFont;
   public static GlyphSet shadowFont;
   public static boolean shadowEnabled;
   public static int shadowDx;
   public static int shadowDy;

   public static int stringWidth(char[] chars, int offset, int length) {
      int textWidth = primaryFont.stringWidth(chars, offset, length);

      if (shadowEnabled) {
         int shadowWidth = shadowFont.stringWidth(chars, offset, length) + shadowDx;

         if (shadowWidth > textWidth) {
            textWidth = shadowWidth;
         }
      }

      return textWidth;
   }


   public static int getLineHeight() {
      return primaryFont.fontHeight;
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
         char ch = chars[offset];

         switch (ch) {
            case '\u0003':
               ch = ' ';
               break;
            case '\n':
               x = startX;
               y += font.fontHeight;
               break;
         }

         int code = ch & 0xFF;
         byte glyphWidth = font.glyphMetrics[code + 0x100];

         if (glyphWidth != 0) {
            byte glyphHeight = font.glyphMetrics[code + 0x200];

            if (glyphHeight > 0) {
               byte offsetY = font.glyphMetrics[code];
               byte glyphX = font.glyphMetrics[code + 0x300];
               int glyphY = font.glyphMetrics[code + 0x400] & 255;
               Image glyphImage = font.images[code >> font.bitShift];

               drawRegion(glyphImage, glyphX, glyphY, glyphWidth, glyphHeight, 0, x, y + offsetY);

               if (font.bold) {
                  x++;

                  drawRegion(glyphImage, glyphX, glyphY, glyphWidth, glyphHeight, 0, x, y + offsetY);
               }
            }

            x += glyphWidth + 1;
         }

         offset++;
      }

   }
}
