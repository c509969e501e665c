import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Shared utility methods used across the whole game.
 * Handles timing, error creation, string decoding, and bitset operations.
 */
public final class AppUtil {
	public static long startTime = System.currentTimeMillis();
	public static int elapsedMillis;
	public static MIDlet midlet;

	/** Updates the elapsed-milliseconds counter and advances startTime by it. */
	public static void updateElapsed() {
		long now = System.currentTimeMillis();
		// Advancing startTime by exactly the measured delta keeps the next call's interval
		// contiguous, so no milliseconds are lost between frames.
		elapsedMillis = (int)(now - startTime);
		startTime += elapsedMillis;
	}

	private static String getErrorMessage()
	{
		return null;
	}

	public static RuntimeException createError(Exception e, String methodName) {
		throw new RuntimeException(AppUtil.getErrorMessage());
	}

	public static void exitApp() {
		if (midlet != null) {
			Display.getDisplay(midlet).setCurrent(null);
			midlet.notifyDestroyed();
			midlet = null;
		}
	}

	public static byte[] newBitSet(int size) {
		// Rounds up to whole bytes, e.g. 128 bits give 16 bytes and 129 give 17.
		return new byte[(size + 7) >> 3];
	}

	public static boolean getBit(byte[] bits, int index) {
		// Bit index maps to byte index>>3 and bit index&7, least significant bit first; index 10
		// is bit 2 of byte 1.
		return (bits[index >> 3] & (1 << (index & 7))) != 0;
	}

	public static void setBit(byte[] bits, int index, boolean value) {
		int mask = 1 << (index & 7);
		int byteIdx = index >> 3;
		// clear or set the bit
		bits[byteIdx] = (byte)((bits[byteIdx] & ~mask) | (value ? mask : 0));
	}

	private static byte[] wordData;
	private static short[] wordIndex;
	private static short[] wordStart;

	/**
	 * Decodes the custom-compressed string data stored in the given DataBuffer.
	 * A code of 1 is followed by a raw character byte. Codes of 2 and above
	 * are looked up in a table at the start of Words.dat. Any other entry
	 * indexes a word in the Words.dat dictionary, with flags for
	 * capitalisation and trailing punctuation or space. A code of 0 ends the text.
	 *
	 * @param input the data buffer containing the encoded string
	 * @return the decoded human-readable string
	 */
	public static String decodeText(DataBuffer input) {
		StringBuffer sb = new StringBuffer(200);
		loadWords();

		byte code;
		while ((code = input.readByte()) != 0) {
			byte param;
			if (code >= 2) {
				// compressed word lookup
				param = wordData[code + 124];
				code = wordData[code - 2];
			} else {
				param = input.readByte();
			}

			if (code == 1) {
				// raw character
				sb.append((char)(param & 255));
				continue;
			}

			// Low nibble of code plus the param byte form a 12-bit word id; bits 4-6 of code
			// select one of eight styles.
			int wordId = ((code & 15) << 8) | (param & 255);
			int style = (code >> 4) & 7;
			// Shifting the constant by the style yields per-style bits: bit 0 capitalises the
			// first letter, bit 8 the rest, bit 16 appends a space.
			int styleMask = 12067894 >> style;

			byte length;
			// Words are grouped by length; the smallest length whose next group starts after
			// wordId is the word's length, capped at 31.
			for (length = 1; length < 31 && wordId >= wordIndex[length + 1]; ++length) {
			}

			// Words of one length are stored back to back at fixed width, so the offset is the
			// group start plus rank times length.
			int pos = wordStart[length] + (wordId - wordIndex[length]) * length;
			// bit 0 of the style capitalises the first letter, bit 8 the letters after it
			int capsMask = 1;
			for (int i = length; i > 0; --i) {
				int ch = wordData[pos++] & 255;
				if ((styleMask & capsMask) != 0 &&
					((ch >= 97 && ch <= 122) || ch >= 224)) {
					ch -= 32;
					// After one letter is capitalised the mask moves to bit 8, so later letters
					// are capitalised only when the style has that bit.
					capsMask = 256;
				}
				sb.append((char)ch);
			}

			if (style == 6) {
				sb.append('.');
			}
			if (style == 7) {
				sb.append(',');
			}
			if ((styleMask & 65536) != 0) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	/** Lazily loads and indexes the Words.dat dictionary file. */
	private static void loadWords() {
		if (wordData != null) {
			return;
		}
		wordData = new DataBuffer("Words.dat").toByteArray();
		wordIndex = new short[32];
		wordStart = new short[32];

		// Dictionary entries start after the 252-byte code table read by decodeText.
		short offset = 252;
		short wordCount = 0;
		for (byte len = 1; len < 32; ++len) {
			wordIndex[len] = wordCount;
			wordStart[len] = offset;
			// Each length group is a run of fixed-width words ended by a zero byte; running off
			// the end steps back so the outer increment lands on the end.
			while (true) {
				if (offset >= wordData.length) {
					--offset;
					break;
				}
				byte marker = wordData[offset];
				if (marker == 0) {
					break;
				}
				++wordCount;
				int end = offset + len;
				while (offset < end) {
					// A byte of 1 means copy the letter at the same position in the previous word,
					// so these are expanded in place once at load.
					if (wordData[offset] == 1) {
						wordData[offset] = wordData[offset - len];
					}
					++offset;
				}
			}
			++offset;
		}
	}
}
