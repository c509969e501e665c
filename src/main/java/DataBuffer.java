/*
 * Wraps a byte array as a view from start to end, exclusive, with a cursor pos for reading and
 * writing bytes, shorts and ints, whole resources and record-store records. Offsets given to seek,
 * position and copyRange are relative to start, while pos, start and end are absolute indexes into
 * data. The table constructor and readJump read 4-byte offsets from the data and open or move to
 * those spots, sharing the same array. A loaded record is accepted only when its last byte equals
 * the checksum that writeChecksum stores there.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class DataBuffer {

   public final byte[]  data;
   public int           start;
   public int           end;
   public int           pos;

   public DataBuffer(byte[] data, int start, int end) {
      this.data = data;
      this.start = start;
      this.end = end;
      this.pos = this.start;
   }

   /**
    * Skips 2 bytes at the parent's cursor, then reads 4-byte absolute offsets, where entries index
    * and index+1 give this view's start and end. With the parent at 10 and index 3, it reads ints
    * at 24 and 28. The parent's cursor is restored afterwards.
    */
   public DataBuffer(DataBuffer other, int index) {
      int prevPos = other.pos;
      other.seek((prevPos - other.start) + 2 + (index << 2));
      start = 0 + other.readInt();
      end = 0 + other.readInt();
      data = other.data;
      this.pos = start;
      other.pos = prevPos;
   }

   /**
    * Reads a count n, skips n 4-byte entries after it, and jumps to the absolute offset stored
    * there. From pos 100 with n 2, the int is read at 110.
    */
   public final void readJump() {
      int jumpCount = readUnsignedShort();
      seek((pos - start) + (jumpCount << 2));
      pos = readInt();
   }

   public final int peekUnsignedShort() {
      int savedPos = this.pos;
      int val = readUnsignedShort();
      this.pos = savedPos;
      return val;
   }

   /**
    * Reads in 1024-byte chunks; a read error keeps what was read so far, and a resource that
    * cannot be opened leaves an empty buffer. pos keeps its default 0, which equals start.
    */
   public DataBuffer(String resourceName) {
      byte[] bytes = null;
      try {
         InputStream in = openResource(resourceName);
         byte[] chunk = new byte[1024];
         ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
         try {
            int read;
            while ((read = in.read(chunk)) >= 1) {
               out.write(chunk, 0, read);
            }
         } catch (Exception e) {
         }
         bytes = out.toByteArray();
         in.close();
      } catch (Exception e) {
         bytes = new byte[0];
      }
      data = bytes;
      start = 0;
      end = data.length;
      System.gc();
   }

   public DataBuffer(int size) {
      data = new byte[size];
      start = 0;
      end = data.length;
      pos = 0;
   }

   private DataBuffer(byte[] data) {
      this.data = data;
      start = 0;
      end = data.length;
      pos = 0;
   }

   public final ByteArrayInputStream asInputStream() {
      return new ByteArrayInputStream(data, pos, end - pos);
   }

   /**
    * Hands back the backing array itself, not a copy, when pos is 0 and the view runs to the
    * array's end; otherwise it copies pos to end.
    */
   public final byte[] toByteArray() {
      if (pos == 0 && end == data.length) {
         return data;
      }
      byte[] arr = new byte[end - pos];
      System.arraycopy(data, pos, arr, 0, end - pos);
      return arr;
   }

   public final int viewLength() {
      return end - start;
   }

   /**
    * Clamps into the view: with start 10 and end 20, seek(-5) gives pos 10 and seek(15) gives 20.
    */
   public final void seek(int offset) {
      pos = start + offset;
      if (pos < start) {
         pos = start;
      }
      if (pos > end) {
         pos = end;
      }
   }

   public final int position() {
      return pos - start;
   }

   public final void writeByte(int value) {
      data[pos++] = (byte)value;
   }

   public final void writeShort(short value) {
      writeByte(value >> 8);
      writeByte(value);
   }

   public final void writeBytes(byte[] src, int srcStart, int length) {
      System.arraycopy(src, srcStart, data, pos, length);
      pos += length;
   }

   public final byte readByte() {
      return data[pos++];
   }

   /**
    * Little-endian, unlike the other reads: the first byte is the low one.
    */
   public final short readShort() {
      return (short)((readByte() & 0xff) | (readByte() << 8));
   }

   public final short readShortBigEndian() {
      return (short)((readByte() << 8) | (readByte() & 0xff));
   }

   public final int readUnsignedShort() {
      return ((readByte() & 0xff) << 8) | (readByte() & 0xff);
   }

   public final int readInt() {
      return (readByte() << 24) | ((readByte() << 16) & 0xff0000) | ((readByte() << 8) & 0xff00) | (readByte() & 0xff);
   }

   /**
    * Returns false at the end of the view instead of reading past it.
    */
   public final boolean readBoolean() {
      if (this.pos >= end) {
         return false;
      }
      byte val = data[this.pos++];
      if (val == 0) {
         return false;
      }
      return true;
   }

   public final void readBytes(byte[] dest, int count) {
      for (int i = 0; i < count; ++i) {
         dest[i] = readByte();
      }
   }

   public final byte[] copyRange(int offset, int length) {
      // A length of 0 means the rest of the view, from offset to its end.
      if (length == 0) {
         length = end - start - offset;
      }
      byte[] arr = new byte[length];
      System.arraycopy(data, offset + start, arr, 0, length);
      return arr;
   }

   private static InputStream openResource(String name) {
      return AppUtil.midlet.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
   }

   /**
    * Adds every byte from index end-2 down to 0 into the seed with byte wraparound, leaving out
    * the last byte where the sum is kept.
    */
   private byte checksum(byte seed) {
      for (int i = end - 2; i >= 0; --i) {
         seed += data[i];
      }
      return seed;
   }

   public final void writeChecksum(byte seed) {
      data[end - 1] = checksum(seed);
   }

   /**
    * Writes data[0..end) as record 1, overwriting it when the store has issued an ID before and
    * adding it otherwise. Any failure closes the store and returns false.
    */
   public final boolean saveToRecordStore(String name) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(name, true);
      } catch (Exception e) {
         return false;
      }
      try {
         if (rs.getNextRecordID() > 1) {
            rs.setRecord(1, data, 0, end);
         } else {
            rs.addRecord(data, 0, end);
         }
      } catch (Exception e) {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e2) {
         }
         return false;
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns null when record 1 is missing or null, when a positive expectedLength differs, or
    * when the last byte does not match the checksum for this seed.
    */
   public static DataBuffer loadFromRecordStore(String name, int expectedLength, byte seed) {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore(name, true);
         byte[] data = rs.getRecord(1);
         rs.closeRecordStore();
         if (data == null || (expectedLength > 0 && data.length != expectedLength)) {
            return null;
         }
         DataBuffer buf = new DataBuffer(data);
         if (buf.data[buf.end - 1] != buf.checksum(seed)) {
            return null;
         }
         return buf;
      } catch (Exception e) {
         if (rs != null) {
            try {
               rs.closeRecordStore();
            } catch (Exception e2) {
            }
         }
         return null;
      }
   }
}
