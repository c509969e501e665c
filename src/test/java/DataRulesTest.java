import static org.junit.Assert.*;

import org.junit.Test;

public class DataRulesTest {

	@Test
	public void bitSetKeepsEachBitApart() {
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
		DataBuffer item = new DataBuffer(new DataBuffer(data, 0, data.length), 1);
		assertEquals(2, item.remaining());
		assertEquals(7, item.readByte());
		assertEquals(9, item.readByte());
	}
}
