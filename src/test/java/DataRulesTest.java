/*
 * Checks small data rules directly: bit set sizing and bit isolation, DataBuffer's item table and
 * unsigned reads, an empty ImageCache queue, and the palette CRC written by Painter.writeChecksum.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DataRulesTest {

	@Test
	public void bitSetKeepsEachBitApart() {
		// 129 bits need 17 bytes, 16.125 rounded up, so bit 128 sits alone in the last byte.
		byte[] bits = AppUtil.newBitSet(129);
		assertEquals(17, bits.length);
		AppUtil.setBit(bits, 10, true);
		AppUtil.setBit(bits, 128, true);
		assertTrue(AppUtil.getBit(bits, 10));
		assertTrue(AppUtil.getBit(bits, 128));
		assertFalse(AppUtil.getBit(bits, 11));
		AppUtil.setBit(bits, 10, false);
		assertFalse(AppUtil.getBit(bits, 10));
		assertTrue(AppUtil.getBit(bits, 128));
	}

	@Test
	public void subBufferReadsItsSpanFromTheTable() {
		// A count, then the items' boundaries as big-endian ints: item 1 spans bytes 14..16.
		byte[] data = { 0, 2, 0, 0, 0, 14, 0, 0, 0, 14, 0, 0, 0, 16, 7, 9 };
		// Boundaries 14, 14, 16 leave item 0 empty and give item 1 bytes 14 and 15.
		DataBuffer item = new DataBuffer(new DataBuffer(data, 0, data.length), 1);
		assertEquals(2, item.viewLength());
		assertEquals(7, item.readByte());
		assertEquals(9, item.readByte());
	}

	@Test
	public void unsignedShortKeepsItsHighBit() {
		byte[] data = { (byte) 0x80, 1 };
		// 0x80 0x01 must read as 32769; a signed read would give -32767.
		assertEquals(0x8001, new DataBuffer(data, 0, 2).readUnsignedShort());
	}

	@Test
	public void anEmptyQueueYieldsNothing() {
		assertNull(ImageCache.pollQueued());
		assertNull(ImageCache.pollQueued());
	}

	@Test
	public void paletteChecksumIsPngsCrc() {
		// A PLTE chunk's data starts at 41; its length sits at 35, big-endian.
		byte[] png = new byte[41 + 6 + 4];
		png[36] = 6;
		for (int i = 0; i < 6; i++) {
			png[41 + i] = (byte) (i * 40 + 3);
		}
		// The CRC over "PLTE" and the 6 data bytes goes right after the data, at 47.
		Painter.writeChecksum(png, 0);
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update("PLTE".getBytes(), 0, 4);
		crc.update(png, 41, 6);
		assertEquals((int) crc.getValue(), java.nio.ByteBuffer.wrap(png, 47, 4).getInt());
	}
}
