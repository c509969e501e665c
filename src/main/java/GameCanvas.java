/*
 * Full-screen canvas whose run loop drives GameScene.instance, calling update on a frameMs
 * schedule and then painting synchronously. Key presses are turned into the shared static keyState
 * and pressedKey, and the loop clears pressedKey after each update. Stalls over 500 ms cap
 * catch-up and set lagged, and stalls over 3000 ms set hidden. Visibility changes pause
 * SoundPlayer and later resume it if it was active.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

   public static int     screenWidth;
   public static int     screenHeight;
   public static byte    resizeCount;
   public static GameCanvas instance     = null;
   public static boolean paused          = false;
   public static boolean running         = true;
   public static boolean fixedStep       = true;
   /**
    * Milliseconds summed across updates since the last repaint, which sets it back to 0.
    */
   public static int     accumulatedMs   = 0;
   public static int     frameMs;
   /**
    * One-shot movement code from the last press, set to 0 after every update.
    */
   public static int     pressedKey;
   public static short   keyState        = 0;
   public static int     lastKey;
   public static boolean visible         = false;
   public static boolean lagged          = false;
   public static boolean hidden          = false;
   public static boolean soundWasActive  = false;

   static {
      char[] marker = new char[] { 'T', 'E', 'S', 'T', ' ', 'V', 'E', 'R', 'S', 'I', 'O', 'N' };
   }

   public GameCanvas() {
      setFullScreenMode(true);
      instance = this;
      frameMs = 60;
      paused = false;
      screenWidth = getWidth();
      screenHeight = getHeight();
   }

   public final void paint(Graphics g) {
      // Width takes the latest value, but height only grows, taking the larger of getHeight and
      // the clip height.
      if (resizeCount < 10) {
         screenWidth = (short)getWidth();
         short h = (short)getHeight();
         if (h > screenHeight) {
            screenHeight = h;
         }
         short clipH = (short)g.getClipHeight();
         if (clipH > screenHeight) {
            screenHeight = clipH;
         }
         ++resizeCount;
      }
      Painter.swapGraphics(g);
      g.setClip(0, 0, screenWidth, screenHeight);
      GameScene.instance.paint(g);
   }

   public final void run() {
      long now = System.currentTimeMillis();
      long nextDue = now;
      while (running) {
         if (isShown()) {
            AppUtil.updateElapsed();
            accumulatedMs += AppUtil.elapsedMillis;
            int lagFrames = 0;
            // Counts the frameMs steps needed for now to reach AppUtil.startTime. With frameMs 60,
            // now 1000 and startTime 1130, it steps to 1060, 1120 and 1180, giving 3.
            while (now < AppUtil.startTime) {
               now += frameMs;
               ++lagFrames;
            }
            if (lagFrames > 0) {
               boolean more = true;
               do {
                  // A gap over 500 ms sets lagged and caps catch-up at 500 / frameMs frames, which
                  // is 8 at 60 ms; a gap over 3000 ms also sets hidden.
                  if (AppUtil.elapsedMillis > 500) {
                     if (AppUtil.elapsedMillis > 3000) {
                        hidden = true;
                     }
                     int maxLag = 500 / frameMs;
                     if (lagFrames > maxLag) {
                        lagFrames = maxLag;
                     }
                     lagged = true;
                  }
                  // Each update is told that exactly one frame passed, whatever the real gap.
                  AppUtil.elapsedMillis = frameMs;
                  nextDue += frameMs;
                  GameScene.instance.update();
                  pressedKey = 0;
                  --lagFrames;
                  if (lagFrames > 0) {
                     AppUtil.updateElapsed();
                     accumulatedMs += AppUtil.elapsedMillis;
                     // In a do-while, continue jumps to the condition, where more is still true.
                     // So a visible fixed-step game runs one update per missed frame; otherwise it
                     // runs one update and reschedules from the current time.
                     if (fixedStep && visible) {
                        continue;
                     }
                     nextDue = AppUtil.startTime + frameMs - AppUtil.elapsedMillis;
                  }
                  more = false;
               } while (more);
               // Painting follows only a round with at least one update, and serviceRepaints
               // blocks until it is done.
               if (!paused && visible && running) {
                  repaint();
                  serviceRepaints();
                  accumulatedMs = 0;
               }
            }
            now = nextDue;
         }
         Thread.yield();
      }
      AppUtil.exitApp();
   }

   public final void keyPressed(int keyCode) {
      int plainKey = 0;
      // 48 to 57, 42 and 35 are the MIDP key codes for the digits, star and pound. A key either
      // sets a flag value in keyState directly or chooses a movement code. Each press replaces
      // keyState rather than adding a bit, and 0 clears it.
      switch (keyCode) {
         case 48:
            keyState = 0;
            break;
         case 42:
            keyState = -32768;
            break;
         case 35:
            keyState = 1;
            break;
         case 49:
            keyState = 128;
            break;
         case 50:
            plainKey = 1;
            pressedKey = plainKey;
            break;
         case 51:
            keyState = 256;
            break;
         case 52:
            plainKey = 2;
            pressedKey = plainKey;
            break;
         case 53:
            plainKey = 8;
            pressedKey = plainKey;
            break;
         case 54:
            plainKey = 5;
            pressedKey = plainKey;
            break;
         case 55:
            keyState = 512;
            break;
         case 56:
            plainKey = 6;
            pressedKey = plainKey;
            break;
         case 57:
            keyState = 1024;
            break;
         case -1:
            plainKey = 1;
            pressedKey = plainKey;
            break;
         case -2:
            plainKey = 6;
            pressedKey = plainKey;
            break;
         case -3:
            plainKey = 2;
            pressedKey = plainKey;
            break;
         case -4:
            plainKey = 5;
            pressedKey = plainKey;
            break;
         case -5:
            plainKey = 8;
            pressedKey = plainKey;
            break;
         case -202:
            plainKey = -6;
            pressedKey = plainKey;
            break;
         case -203:
            plainKey = -7;
            pressedKey = plainKey;
            break;
         case -204:
            plainKey = 97;
            pressedKey = plainKey;
            break;
         default:
            break;
      }
      // Movement codes map to bit flags; a flag key above leaves plainKey 0 and keeps its keyState.
      switch (plainKey) {
         case 1:
            keyState = 8;
            break;
         case 2:
            keyState = 2;
            break;
         case 5:
            keyState = 4;
            break;
         case 6:
            keyState = 16;
            break;
         case 8:
            keyState = 64;
            break;
      }
      lastKey = keyCode;
      // The loop does not paint while paused, so a key press repaints here instead.
      if (paused) {
         repaint();
      }
   }

   public final void keyReleased(int keyCode) {}

   /**
    * Acts only on a change: hiding remembers whether sound was active and pauses it, and showing
    * resumes it only in that case.
    */
   public static void setVisible(boolean show) {
      if (visible != show) {
         visible = show;
         if (visible) {
            if (soundWasActive) {
               SoundPlayer.resume();
            }
         } else {
            soundWasActive = SoundPlayer.active;
            if (soundWasActive) {
               SoundPlayer.pause();
            }
         }
      }
   }

   public final void hideNotify() {
      // hidden is also set by run after a stall over 3000 ms; nothing in this class sets it back
      // to false.
      if (!hidden) {
         hidden = true;
         setVisible(false);
      }
   }

   public final void showNotify() {
      setVisible(true);
   }
}
