/*
 * CRC-32 over a lazily built table, plus random-number and 16.16 fixed-point helpers.
 */
import java.util.Random;

public final class RandomUtil {

    public static final Random random = new Random();
    private static int[] crcTable;

    public static int crc32(int crc, byte[] data, int offset, int length) {
        if (crcTable == null) {
            // poly[1] stays 0, so the low bit picks either the polynomial or no change.
            int[] poly = new int[2];
            poly[0] = 0xedb88320;
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // The table of the complemented register: callers seed with a finished CRC
                    // (PNG's "PLTE" gives 0x4BA88955) and take the result with no final inversion.
                    c = poly[c & 0x1] ^ (c >> 1 | 0x80000000);
                }
                table[n] = c;
            }
            crcTable = table;
        }
        for (int end = offset + length; offset < end; ++offset) {
            crc = crcTable[(crc ^ data[offset]) & 0xFF] ^ (crc >>> 8);
        }
        return crc;
    }

    public static int nextRandom() {
        return RandomUtil.random.nextInt();
    }

    public static int randomInRange(int lo, int hi) {
        if (lo > hi) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }
        // Both ends are inclusive and reversed bounds are swapped; the mask clears the sign so the
        // remainder is not negative. lo 3 and hi 5 give 3 to 5.
        return lo + (RandomUtil.random.nextInt() & Integer.MAX_VALUE) % (hi - lo + 1);
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Divides two 16.16 values: 1.0 (65536) by 2.0 (131072) gives 32768, which is 0.5.
     */
    public static final int fixedDivide(int a, int b) {
        return (int) (((long) a << 32) / b >> 16);
    }
}
