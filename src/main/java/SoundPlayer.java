/*
 * Plays one sound at a time through a single MIDP Player, built from data held in ImageCache
 * entries. currentIndex and looping record the requested track even while active is false, so
 * resume can restart a looping track after pause has closed the player. The player is built lazily
 * when a track starts, and only data whose first two bytes read as the MIDI header gets one.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

   public static boolean        active       = false;
   private static Player        player;

   private static CacheEntry[]  entries      = null;
   private static short         currentIndex = -1;
   private static boolean       looping;

   public static void load(int[] ids) {
      // Once entries exist, a second load does nothing, so unload must run first to load a
      // different list.
      if (ids != null && entries != null) {
         return;
      }
      entries = new CacheEntry[ids.length];
      for (short i = 0; i < ids.length; ++i) {
         entries[i] = ImageCache.acquireById((short)ids[i], 0x7d);
      }
   }

   public static void unload() {
      if (entries != null) {
         for (short i = 0; i < entries.length; ++i) {
            entries[i] = ImageCache.release(entries[i].index);
         }
         entries = null;
      }
   }

   /**
    * Same index with loop set is a no-op while that track loops, so it is not restarted from zero.
    */
   public static void play(short index, boolean loop) {
      if (currentIndex != index) {
         setIndex(index);
         if (active) {
            stopPlayer();
         }
         looping = loop;
         // While inactive, only the request is recorded; resume starts it later if it loops.
         if (!active) {
            return;
         }
      } else {
         if (loop && looping) {
            return;
         }
         looping = loop;
         if (!active) {
            return;
         }
      }
      startPlayer();
   }

   public static void reset() {
      // A looping track's player is closed, while a one-shot one is only stopped. Clearing
      // currentIndex makes the next play of any index set it up again.
      if (looping) {
         if (active) {
            stopPlayer();
            closePlayer();
         }
      } else if (active) {
         stopPlayer();
      }
      looping = false;
      currentIndex = -1;
   }

   public static void pause() {
      if (active) {
         stopPlayer();
         closePlayer();
         active = false;
      }
   }

   public static void resume() {
      if (!active) {
         active = true;
         if (looping) {
            startPlayer();
         }
      }
   }

   /**
    * Reads the first two bytes little-endian and restores the caller's position.
    */
   private static String mimeType(DataBuffer buf) {
      int pos = buf.position();
      buf.seek(0);
      short type = buf.readShort();
      buf.seek(pos);
      if (type == 0) {
         return "";
      }
      // "MT" header bytes read little-endian
      if (type == 0x544D) {
         return "audio/midi";
      }
      return "";
   }

   private static void setIndex(short index) {
      if (currentIndex != index) {
         if (active) {
            closePlayer();
         }
         currentIndex = index;
         if (active) {
            createPlayer();
         }
      }
      // Always clears looping; play sets it again after this call.
      looping = false;
   }

   private static void createPlayer() {
      closePlayer();
      if (currentIndex < 0) {
         return;
      }
      try {
         // The entry is held only while its data is taken; a player that fails to build is closed.
         CacheEntry entry = ImageCache.acquireById(currentIndex, 0x7d);
         DataBuffer data = (DataBuffer)entry.value;
         entry = ImageCache.release(entry.index);
         String type = mimeType(data);
         if (type.equals("")) {
            return;
         }
         player = Manager.createPlayer(data.asInputStream(), type);
         player.realize();
         player.prefetch();
      } catch (Exception e) {
         closePlayer();
         return;
      }
   }

   private static void closePlayer() {
      if (player == null) {
         return;
      }
      // Each step is guarded on its own, so a failure still lets the rest run and the reference be
      // dropped.
      try {
         player.stop();
      } catch (Exception e) {}
      try {
         player.deallocate();
      } catch (Exception e) {}
      try {
         player.close();
      } catch (Exception e) {}
      player = null;
      System.gc();
   }

   private static void startPlayer() {
      if (player == null) {
         createPlayer();
      }
      if (player == null) {
         return;
      }
      try {
         player.prefetch();
      } catch (Exception e) {}
      try {
         player.setMediaTime(0L);
      } catch (Exception e) {}
      try {
         // A loop count of -1 repeats until stopped, and 1 plays once. The media time is rewound
         // first, so every start begins at zero.
         player.setLoopCount(looping ? -1 : 1);
      } catch (Exception e) {}
      try {
         player.start();
      } catch (Exception e) {}
   }

   private static void stopPlayer() {
      if (player == null) {
         return;
      }
      try {
         player.stop();
      } catch (Exception e) {}
   }
}
