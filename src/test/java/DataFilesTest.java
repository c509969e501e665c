/*
 * Starts the phone once and waits for state 5, then reads the game's data through ImageCache and
 * GameScene: which Java type each pak item comes back as for a type argument, palette tinting of a
 * PNG template, a merged image read from a hand-written 3.pak, font widths and texts at fixed ids.
 * Entries taken for tinting are released by their index once their bytes are decoded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's data files, read through the game's own readers once the phone has started it. */
public class DataFilesTest {

	@BeforeClass
	public static void launch() {
		Phone.start();
		// State 5 is the sound prompt, which LaunchAndMenusTest reaches only after loading has
		// ended under the splashes.
		Phone.untilState(5);
	}

	private static Object item(int id, int type) {
		CacheEntry entry = ImageCache.acquireById((short) id, type);
		assertNotNull("item " + id, entry.value);
		return entry.value;
	}

	@Test
	public void pakItemsHaveTheTypesTheirReadersAskFor() {
		Image tiles = (Image) item(1058, 1);
		assertTrue(tiles.getWidth() >= 81 && tiles.getHeight() >= 44);
		Image softKeys = (Image) item(1064, 1);
		assertEquals(0, softKeys.getHeight() % 3);
		byte[] template = (byte[]) item(1069, 5);
		// Item 1069 is PNG bytes: the PLTE chunk type sits at 37 to 40, after its 4-byte length,
		// so the palette data begins at 41.
		assertEquals("PLTE", new String(template, 37, 4));
		Animation player = (Animation) item(2060, 4);
		assertEquals(2060, player.spriteId);
		assertTrue(item(1065, 125) instanceof DataBuffer);
		assertTrue(item(2049, 125) instanceof DataBuffer);
	}

	private static int[] tinted(int color) {
		CacheEntry source = ImageCache.acquireById((short) 1069, 5);
		GameScene.tintImage(source, color);
		// Tinting rewrites the palette bytes, so the chunk's CRC is written again before
		// Image.createImage decodes them.
		Painter.updateChecksum(source, 0);
		Image image = Image.createImage((byte[]) source.value, 0, ((byte[]) source.value).length);
		ImageCache.release(source.index);
		return pixels(image);
	}

	private static int[] pixels(Image image) {
		int[] rgb = new int[126 * 18];
		image.getRGB(rgb, 0, 126, 0, 0, 126, 18);
		return rgb;
	}

	@Test
	public void tintedPuzzleTilesComeOutInDifferentColours() {
		assertFalse(java.util.Arrays.equals(tinted(0xC00000), tinted(0x0000C0)));
	}

	@Test
	public void aMergedImageIsReadPastItem127() throws Exception {
		CacheEntry source = ImageCache.acquireById((short) 1069, 5);
		byte[] png = ((byte[]) source.value).clone();
		ImageCache.release(source.index);
		// The tinted copy gets its own entry, so png keeps the untinted palette, which the merged
		// read overwrites with item 128.
		CacheEntry red = ImageCache.putObject(png.clone());
		GameScene.tintImage(red, 0xC00000);
		Painter.updateChecksum(red, 0);
		byte[] redPng = (byte[]) red.value;
		ImageCache.release(red.index);
		// The palette and its checksum, as the merge writes them over the PNG at 41.
		byte[] palette = java.util.Arrays.copyOfRange(redPng, 41, 41 + ((png[35] & 0xFF) << 8 | png[36] & 0xFF) + 4);
		// 3.pak on the class path: 130 items, 128 the red palette (stored type 6), 129 the PNG.
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream pak = new java.io.DataOutputStream(bytes);
		// The table holds the count and then 131 boundaries, one more than the items; start is 2 +
		// 524 = 526, so items 0 to 127 span 526 to 526 and are empty, item 128 is two leading
		// bytes plus the palette, item 129 the PNG.
		int start = 2 + 131 * 4;
		pak.writeShort(130);
		for (int i = 0; i <= 128; i++) {
			pak.writeInt(start);
		}
		pak.writeInt(start + 2 + palette.length);
		pak.writeInt(start + 2 + palette.length + png.length);
		pak.write(new byte[] { 6, 0 });
		pak.write(palette);
		pak.write(png);
		java.nio.file.Files.write(java.nio.file.Paths.get(DataFilesTest.class.getResource("/").toURI()).resolve("3.pak"), bytes.toByteArray());
		// Each 16-bit half is 3 shifted past bit 10 plus an item number: 3201 in the low half for
		// the PNG, 3200 in the high half for the palette.
		Image merged = (Image) ImageCache.acquire(3 << 10 | 129 | (3 << 10 | 128) << 16, 1).value;
		assertArrayEquals(pixels(Image.createImage(redPng, 0, redPng.length)), pixels(merged));
	}

	@Test
	public void fontsMeasureTheTexts() {
		for (String font : new String[] { "00.fpak", "01.fpak" }) {
			GlyphSet glyphs = (GlyphSet) ImageCache.loadResource(font, 3).value;
			char[] text = "Yes".toCharArray();
			assertTrue(font, glyphs.stringWidth(text, 0, 3) > glyphs.stringWidth(text, 0, 1));
		}
	}

	@Test
	public void textsSitAtTheirIds() {
		assertEquals("Yes", GameScene.levelText(620));
		assertEquals("No", GameScene.levelText(624));
		assertTrue(GameScene.levelText(974).indexOf('~') >= 0);
	}
}
