/*
 * Runs one step of a dialog script. The constructor reads a short list of values and then fields
 * that depend on kind from a DataBuffer, and several kinds write straight into
 * DialogScript.instance or into static fields instead of the new object. update applies the step
 * when it becomes current and ends by calling chooseNext on it, unless its kind waits for input, a
 * timer or a fade; onInput then handles keys for those waiting kinds and calls chooseNext itself.
 * resolveKey lets counter and flag conditions hide a step by returning -1. The static part keeps
 * five shared SpriteState layers with one picture, one animation and a bouncing scroll offset;
 * tickTracks advances them each frame and paintTrack draws them, reaching paintSelf through the
 * script's current node.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptEvent
{
  /**
   * Returned by resolveKey unless a kind 5 or kind 6 condition rejects this event.
   */
  public short key;
  /**
   * Read before any kind-specific data, as a count byte followed by big-endian shorts; stays null
   * when the count is 0. Kinds 5 and 19 can replace it at run time with a single entry.
   */
  public short values[];
  
  /**
   * Selects both which fields the constructor reads and which branch update, onInput and paintSelf
   * take.
   */
  public int kind;
  
  /**
   * Pixels added to or taken from scrollOffset per tick at normal speed; kind 8 sets it to
   * scrollAmount + 1.
   */
  private static byte scrollStep = 5;
  
  /**
   * scrollOffset turns around once it reaches twice this value, and is then set back to this
   * value.
   */
  private static byte scrollLimit = 1;
  
  /**
   * Direction of the scroll bounce; tickTracks flips it at each end of the range.
   */
  public static boolean rising = true;
  
  /**
   * Horizontal offset added to every track whose followsScroll is set, shared by all tracks.
   */
  public static int scrollOffset = 0;
  
  public static boolean scrolling = true;
  
  /**
   * Speed multiplier in 16.16 fixed point, where 65536 is 1.0; tickTracks recomputes it every
   * tick.
   */
  public static int speedFactor;
  
  /**
   * Computed lazily by tickTracks as 65536000 / frameMs; for example, frameMs 50 gives 1310720,
   * which is 20 in 16.16.
   */
  public static int frameTime;
  
  public short flagBank;
  public byte mode;
  public short flagIndex;
  public boolean flagValue;
  public byte op;
  public short index;
  public short value;
  public short maxValue;
  public byte trackIndex;
  public boolean trackVisible;
  public short targetValue;
  public short timer;
  public short xPercent;
  public short yPercent;
  /**
   * Five shared layers indexed 0 to 4. Code that reads this field directly, rather than through
   * getTracks, relies on getTracks having created them first.
   */
  public static SpriteState tracks[];
  /**
   * The full-screen picture shown on track 0. It is released through ImageCache.release with its
   * index before each replacement.
   */
  public static CacheEntry cacheEntry = null;
  /**
   * RGB with the alpha byte masked off, taken from the picture's top-left pixel.
   */
  public static int bgColor = 0;
  /**
   * One animation shared by every track; tickTracks releases it once it reports finished.
   */
  public static AnimatedSprite animation = null;
  public byte anchorSlot;
  public byte anchorFrame;
  public String text;
  public short addIds[];
  public short removeIds[];
  public boolean pausing;
  /**
   * Cleared at the start of every update and set only by a kind 1 event whose text begins with
   * '+'. paintSelf reads it to choose between drawAt and drawAtCentered.
   */
  public static boolean appendMode;
  /**
   * textSlot, textFrame and pendingText are static, so the kind 1 event read most recently decides
   * what update and paintSelf use.
   */
  public static byte textSlot;
  public static byte textFrame;
  public static String pendingText;
  public byte targetSlot;
  public byte targetFrame;
  public byte repeat;
  public short selectValue;
  public byte phase;
  public byte scrollTarget;
  public byte scrollAmount;
  public short duration;
  /**
   * Blink period in milliseconds, equal to eight frames; for example, frameMs 50 gives 400.
   */
  public static final int timerLimit = GameCanvas.frameMs << 3;
  public boolean instant;
  public byte slotIndex;
  public boolean clearSlot;
  public byte slotLevel;
  public byte barMode;
  public boolean barMoving;
  public static byte winDelta;
  /**
   * Built by update for kind 16 and used by onInput and paintSelf, so update must run before
   * either of them.
   */
  private Menu menu = null;
  
  /**
   * Milliseconds left until blinkPhase flips; onInput counts it down and refills it from
   * timerLimit.
   */
  private int countdown = 0;
  
  private boolean blinkPhase = false;
  
  /**
   * posX and posY are read as percentages and scaled in place to pixels by update when an icon is
   * set.
   */
  private int posX = 0;
  
  private int posY = 0;
  
  /**
   * -1 means no icon is drawn beside the kind 16 menu.
   */
  private byte iconIndex = -1;
  
  private String label;
  public byte listOp;
  
  /**
   * Reads this event from ds in a fixed order: the values list first, then the fields of the given
   * kind. Kinds 0, 1 and 11 fill shared DialogScript or static state, so the order in which events
   * are constructed matters.
   */
  public ScriptEvent(int kind, DataBuffer ds, short key)
  {
    byte count;
    
    this.kind = kind;
    this.key = key;
    
    // A count byte of 0 leaves values null instead of allocating an empty array.
    if ((count = ds.readByte()) != 0) {
      this.values = new short[count];
      
      for (int j = 0; j < count; j++) {
        this.values[j] = ds.readShortBigEndian();
      }
    } 
    
    switch (this.kind) {
      
      case 0:
        // Kind 0 sets up the whole dialog on DialogScript.instance: two labels, the current slot,
        // an optional sequence, and one sprite group per slot.
        DialogScript.instance.label = AppUtil.decodeText(ds);
        DialogScript.instance.altLabel = AppUtil.decodeText(ds);
        
        // A third text is decoded only to move past it in the stream.
        AppUtil.decodeText(ds);
        
        // Later kind 2 events copy this value into anchorSlot while they are being read.
        DialogScript.instance.currentSlot = ds.readByte();
        
        if ((count = ds.readByte()) > 0) {
          
          DialogScript.instance.sequence = new short[count];
          for (int j = 0; j < count; j++) {
            DialogScript.instance.sequence[j] = ds.readShortBigEndian();
          }
        } 
        DialogScript.instance.slotCount = ds.readByte();
        // slotCount is the count of slot groups read next.
        DialogScript.instance.slotIds = new byte[DialogScript.instance.slotCount];
        // two extra groups follow the slot groups
        DialogScript.instance.extraGroups = new AnimatedSprite[DialogScript.instance.slotCount + 2];
        
        if (DialogScript.instance.slotCount > 0) {
          for (int j = 0; j < DialogScript.instance.slotCount; j++) {
            DialogScript.instance.slotIds[j] = ds.readByte();
            // Each slot id indexes GameScene.slotSpriteIds. The group is started on sequence 0 and
            // advanced once, so it has a frame ready before the first paint.
            DialogScript.instance.extraGroups[j] = new AnimatedSprite(GameScene.slotSpriteIds[DialogScript.instance.slotIds[j]]);
            DialogScript.instance.extraGroups[j].playSequence(0, false, false);
            DialogScript.instance.extraGroups[j].advance();
          } 
        }
        
        // The two fixed groups fill the indexes slotCount and slotCount + 1; for example, with 3
        // slots they sit at 3 and 4.
        DialogScript.instance.extraGroups[DialogScript.instance.slotCount] = new AnimatedSprite((short)2050);
        DialogScript.instance.extraGroups[DialogScript.instance.slotCount].playSequence(0, false, false);
        DialogScript.instance.extraGroups[DialogScript.instance.slotCount].advance();
        
        DialogScript.instance.extraGroups[DialogScript.instance.slotCount + 1] = new AnimatedSprite((short)2056);
        DialogScript.instance.extraGroups[DialogScript.instance.slotCount + 1].playSequence(0, false, false);
        DialogScript.instance.extraGroups[DialogScript.instance.slotCount + 1].advance();
        return;
      
      case 1:
        // Stored in statics rather than on this event; update reads them back from there.
        textSlot = ds.readByte();
        textFrame = ds.readByte();
        pendingText = AppUtil.decodeText(ds);
        return;
      
      case 2:
        // Taken from whatever currentSlot holds at read time, so a kind 0 event read earlier
        // decides it.
        this.anchorSlot = DialogScript.instance.currentSlot;
        this.anchorFrame = ds.readByte();
        this.text = AppUtil.decodeText(ds);
        
        // addIds and removeIds each stay null when their count byte is 0 or less.
        if ((count = ds.readByte()) > 0) {
          
          this.addIds = new short[count];
          
          for (int j = 0; j < count; j++) {
            this.addIds[j] = ds.readShortBigEndian();
          }
        } 
        
        if ((count = ds.readByte()) > 0) {
          
          this.removeIds = new short[count];
          
          for (int j = 0; j < count; j++) {
            this.removeIds[j] = ds.readShortBigEndian();
          }
        } 
        
        // When set, update surrounds nextNode with pushFrame and popFrame.
        this.pausing = ds.readBoolean();
        return;
      
      case 3:
        this.listOp = ds.readByte();
        return;
      
      case 4:
        this.targetSlot = ds.readByte();
        this.targetFrame = ds.readByte();
        return;
      
      case 5:
        // index selects a counter. op decides what update does with value, and op 2 makes value
        // and maxValue an inclusive range that resolveKey tests.
        this.index = ds.readShortBigEndian();
        this.op = ds.readByte();
        this.value = ds.readShortBigEndian();
        this.maxValue = ds.readShortBigEndian();
        return;
      
      case 6:
        // mode 0 writes the flag in update; mode 1 turns it into a condition checked in
        // resolveKey.
        this.flagBank = ds.readShortBigEndian();
        this.flagIndex = ds.readShortBigEndian();
        this.mode = ds.readByte();
        this.flagValue = ds.readBoolean();
        return;
      
      case 7:
        // The timer arrives in seconds; update converts it for track 0 only.
        this.trackIndex = ds.readByte();
        this.trackVisible = ds.readBoolean();
        this.targetValue = ds.readShortBigEndian();
        this.timer = ds.readShortBigEndian();
        this.xPercent = ds.readShortBigEndian();
        this.yPercent = ds.readShortBigEndian();
        return;
      
      case 8:
        // phase greater than 0 starts a fade; phase 0 starts a scroll bounce.
        this.phase = ds.readByte();
        this.scrollTarget = ds.readByte();
        // Three bytes are read and discarded here to keep the stream aligned.
        ds.readByte();
        ds.readByte();
        ds.readByte();
        this.scrollAmount = ds.readByte();
        this.duration = ds.readShortBigEndian();
        return;
      
      case 9:
        this.instant = ds.readBoolean();
        return;
      
      case 11:
        if ((count = ds.readByte()) > 0) {
          
          // Stores the candidate keys that a kind 5 event later picks from at random once the bar
          // fills.
          DialogScript.instance.params = new int[count];
          for (int j = 0; j < count; j++) {
            DialogScript.instance.params[j] = ds.readShortBigEndian();
          }
        } 
        break;
      
      case 12:
        this.slotIndex = ds.readByte();
        this.clearSlot = ds.readBoolean();
        this.slotLevel = ds.readByte();
        return;
      
      case 13:
        this.barMode = ds.readByte();
        this.barMoving = ds.readBoolean();
        return;
      
      case 14:
        return;
      
      case 15:
        // One byte is skipped; winDelta is static and shared by all events.
        ds.readByte();
        winDelta = ds.readByte();
        return;
      
      case 16:
        // The position bytes are percentages of the screen, converted later by update.
        this.label = AppUtil.decodeText(ds);
        this.posX = ds.readByte();
        this.posY = ds.readByte();
        this.iconIndex = ds.readByte();
        return;
      
      case 17:
        return;
      
      case 19:
        // A byte between repeat and selectValue is read and discarded.
        this.repeat = ds.readByte();
        ds.readByte();
        this.selectValue = ds.readShortBigEndian();
        break;
      
      default:
        break;
    } 
  }

  
  /**
   * Applies this event once it becomes current. The closing test decides whether to call
   * chooseNext at once or to leave the event waiting for onInput.
   */
  public final void update() {
    byte layerCopy;
    DialogScript script = DialogScript.instance;
    // Reset here so that only a kind 1 event in this same update can turn append mode on.
    appendMode = false;
    
    switch (this.kind) {
      
      case 1:
        // textSlot 17 means no text slot; 0 and 16 stand for the current slot.
        if (textSlot != 17) {
          if (textSlot == 0 || textSlot == 16) {
            textSlot = script.currentSlot;
          }
          
          // The slot is switched only if it is not already the active one, and the level -1 is
          // passed.
          if (script.activeSlot != (layerCopy = textSlot))
            script.selectSlot(layerCopy, (byte)-1); 
          // The third argument is the text length; an append later sets it back to 0.
          script.setSlot(layerCopy, textFrame, pendingText.length());
        } 
        
        // a leading '+' marks text appended to the current line
        if (pendingText.startsWith("+")) {
          
          // The trimmed text must be longer than "+" to count as an append.
          pendingText = pendingText.trim();
          if (pendingText.length() > 1) {
            appendMode = true;
          }
          // Drops the leading '+'. For example, "+" alone becomes "" and does not set appendMode,
          // and the empty text then lets update advance straight away.
          pendingText = pendingText.substring(1);
          script.setSlot(textSlot, textFrame, 0);
        } 
        
        // Text is set on canvasMain whether or not a text slot is in use.
        DialogScript.canvasMain.setText(pendingText);
        break;

      
      case 2:
        // Kind 2 is a choice list: the overlay canvas gets its items through nextNode and then
        // waits for onInput.
        DialogScript.canvasOverlay.scrollable = false;
        
        if (this.pausing)
          script.pushFrame(); 
        script.nextNode(this);
        if (this.pausing) {
          script.popFrame();
        }
        break;

      
      case 3:
        // listOp 0 pushes a frame, 1 pops one, 2 clears the frames, and 3 only marks the script
        // for shuffling; any other value does nothing.
        switch (this.listOp) {
          case 0:
            script.pushFrame();
            break;
          case 1:
            script.popFrame();
            break;
          case 2:
            script.clearFrame();
            break;
          case 3:
            script.needsShuffle = true;
            break;
          default:
            break;
        } 
        break;

      
      case 4:
        script.setSlot(this.targetSlot, this.targetFrame, 0);
        break;
      
      case 5: {
        // The value is read before the switch so that op 1 adds to the old count. For example, 4
        // plus value 3 stores 7. op 2 falls into default here because it acts only as a condition
        // in resolveKey.
        int counterValue = script.counters[this.index];
        
        switch (this.op) {
          default:
            
            break;
          case 0:
          case 3:
            script.counters[this.index] = this.value; break;
          case 1:
            script.counters[this.index] = counterValue + this.value; break;
        } 
        // Counter 0 is watched in bar mode 0, and counter 1 in any other mode.
        int idx = (GameScene.instance.barMode != 0) ? 1 : 0;
        
        // When the selected counter has fallen so far that its negation is at least the column
        // count, one entry from params is drawn at random and becomes this event's only branch.
        // params is then discarded so this happens only once. Without params the script
        // stops.
        if (!GameScene.instance.barMoving && -script.counters[idx] >= GameScene.barCells && !GameScene.instance.barFullHandled) {
          
          if (script.params == null) {
            script.exhausted = true;
            script.running = false;
            break;
          } 
          // The flag blocks a second draw until something else clears it.
          GameScene.instance.barFullHandled = true;
          script.exhausted = false;
          // The pick covers every index of params, 0 to length - 1 inclusive.
          int pick = RandomUtil.randomInRange(0, script.params.length - 1);
          
          this.values = null;
          this.values = new short[1];
          this.values[0] = (short)script.params[pick];
          script.params = null;
        } 
        break;
      }

      case 6:
        // Only mode 0 changes anything here; any other mode leaves the flags and the bar
        // untouched.
        if (this.mode == 0) {
          if (this.flagValue) {
            DialogScript.instance.setFlag(this.flagBank, (byte)this.flagIndex);
          } else {
            DialogScript.instance.clearFlag(this.flagBank, (byte)this.flagIndex);
          }
          // Flag 127 is checked before flag 126, so when both are set the bar gets 15 cells. Each
          // branch runs only when barCells differs from its target, so the layout is not rebuilt
          // every time.
          if (GameScene.barCells != 15 && DialogScript.instance.getFlag((short)0, (byte)127)) {
            
            GameScene.barCells = 15;
            GameScene.instance.compact = true;
            GameScene.instance.cellsPerStage = 3;
            // Integer division leaves the remainder unused. For example, with a 240 px screen and
            // 20 px arrows, (240 - 40) / 15 gives cells of 13 px, and barX is then 20 + 195 = 215.
            GameScene.instance.cellWidth = (GameCanvas.screenWidth - (GameScene.instance.arrowWidth << 1)) / GameScene.barCells;
            GameScene.instance.barX = GameScene.instance.arrowWidth + GameScene.instance.cellWidth * GameScene.barCells;
            // This simplifies to arrowWidth minus half the marker width, which places the marker
            // half a width left of the first lane.
            GameScene.instance.arrowX = GameScene.instance.barX + (-1 * (GameScene.instance.cellWidth * GameScene.barCells) - (((Image)GameScene.instance.arrowImage.value).getWidth() >> 1));
            // Multiplication binds tighter than the shift, so this stores cellWidth * barLevel in
            // 16.16 fixed point; for example, 13 * 2 gives 26 << 16.
            GameScene.instance.barValue = GameScene.instance.cellWidth * GameScene.instance.barLevel << 16;
            break;
          } 
          if (GameScene.barCells != 10 && DialogScript.instance.getFlag((short)0, (byte)126)) {
            
            GameScene.instance.compact = true;
            GameScene.barCells = 10;
            GameScene.instance.cellsPerStage = 2;
            GameScene.instance.cellWidth = (GameCanvas.screenWidth - (GameScene.instance.arrowWidth << 1)) / GameScene.barCells;
            GameScene.instance.barX = GameScene.instance.arrowWidth + GameScene.instance.cellWidth * GameScene.barCells;
            GameScene.instance.arrowX = GameScene.instance.barX + (-1 * (GameScene.instance.cellWidth * GameScene.barCells) - (((Image)GameScene.instance.arrowImage.value).getWidth() >> 1));
            GameScene.instance.barValue = GameScene.instance.cellWidth * GameScene.instance.barLevel << 16;
            break;
          } 
          // The bar falls back to 5 cells only when neither flag is set.
          if (GameScene.barCells != 5 && !DialogScript.instance.getFlag((short)0, (byte)127) && !DialogScript.instance.getFlag((short)0, (byte)126)) {
            
            // With 5 cells, compact depends on the bar mode, while the larger bars always set it.
            GameScene.instance.compact = !(GameScene.instance.barMode == 0);
            GameScene.barCells = 5;
            GameScene.instance.cellsPerStage = 1;
            GameScene.instance.cellWidth = (GameCanvas.screenWidth - GameScene.instance.arrowWidth * 2) / GameScene.barCells;
            GameScene.instance.barValue = GameScene.instance.cellWidth * GameScene.instance.barLevel << 16;
            GameScene.instance.barX = GameScene.instance.arrowWidth + GameScene.instance.cellWidth * GameScene.barCells;
            GameScene.instance.arrowX = GameScene.instance.barX + (-1 * (GameScene.instance.cellWidth * GameScene.barCells) - (((Image)GameScene.instance.arrowImage.value).getWidth() >> 1));
          } 
        }
        break;

      
      case 7: {
        // Every track shares the visibility, timer and frame updates below; track 0 then loads a
        // picture and the other tracks may start the shared animation.
        SpriteState trackRef = getTracks()[this.trackIndex];
        
        trackRef.onScreen = this.trackVisible;
        trackRef.holdTimer = this.timer;
        trackRef.frameIndex = this.targetValue;
        
        // restFrame changes only for a zero timer; with a timer it keeps its earlier value, which
        // onInput later reloads.
        if (this.timer == 0)
          trackRef.restFrame = this.targetValue; 
        switch (this.trackIndex) {
          case 0:
            // Only frames 1 to 16 select a full-screen picture from imageNames. Other values leave
            // the current picture in place.
            if (trackRef.frameIndex > 0 && trackRef.frameIndex < 17) {
              
              // The old picture is released even when the new name turns out to be null, which
              // leaves track 0 without a picture.
              if (cacheEntry != null) {
                ImageCache.release(cacheEntry.index);
                cacheEntry = null;
              } 
              if (GameScene.imageNames[trackRef.frameIndex] != null) {
                if (trackRef.holdTimer != 0) {
                  
                  if (trackRef.holdTimer != -1) {
                    // The timer arrives in seconds and is turned into milliseconds here. -1 is
                    // kept as-is to mean waiting for a key.
                    trackRef.holdTimer = trackRef.holdTimer * 1000;
                  }
                  (getTracks()[3]).onScreen = false; (getTracks()[1]).onScreen = false; (getTracks()[2]).onScreen = false; (getTracks()[4]).onScreen = false;
                  // A timed picture hides tracks 1 to 4, pauses the script and stops all scrolling
                  // until onInput or the timer ends it.
                  script.paused = true;
                  (getTracks()[4]).followsScroll = false; (getTracks()[3]).followsScroll = false; (getTracks()[1]).followsScroll = false; (getTracks()[2]).followsScroll = false; trackRef.followsScroll = false;
                } 
                cacheEntry = ImageCache.loadResource(GameScene.imageNames[trackRef.frameIndex], 1);
                // Subtraction binds tighter than the shift, so this centres horizontally; for
                // example, (240 - 200) >> 1 gives 20.
                trackRef.trackX = GameCanvas.screenWidth - ((Image)cacheEntry.value).getWidth() >> 1;
                
                // A timed picture is centred vertically, while an untimed one sits on the bottom
                // edge.
                if (this.timer != 0) {
                  trackRef.trackY = GameCanvas.screenHeight - ((Image)cacheEntry.value).getHeight() >> 1;
                } else {
                  trackRef.trackY = GameCanvas.screenHeight - ((Image)cacheEntry.value).getHeight();
                } 
                // the top-left pixel of the picture fills the background
                int[] argb = new int[1];
                ((Image)cacheEntry.value).getRGB(argb, 0, 1, 0, 0, 1, 1);
                bgColor = argb[0] & 0xFFFFFF;
              }
            } 
            break;
          default:
            // Tracks other than 0 never wait, so zeroing the timer makes update advance
            // immediately.
            this.timer = 0;
            trackRef.holdTimer = 0;
            if (trackRef.frameIndex > 17) {
              
              if (animation != null) {
                animation.release();
                animation = null;
              } 
              
              // Only frames above 17 start the animation, which replaces any animation already
              // running.
              animation = new AnimatedSprite((short)1078);
              animation.setSequence(0, false, false, false);
              // For example, xPercent 50 on a 240 px screen gives 120; 0 stays at the left edge.
              trackRef.trackX = (this.xPercent == 0) ? 0 : (this.xPercent * GameCanvas.screenWidth / 100);
              trackRef.trackY = (this.yPercent == 0) ? 0 : (this.yPercent * GameCanvas.screenHeight / 100);
            } 
            break;
        } 
        
        // Without a shared animation the frame is marked -1, so paintTrack draws no animation on
        // this track; the track 0 picture is drawn separately.
        if (animation == null) {
          trackRef.frameIndex = -1;
        }
        break;
      }

      
      case 8:
        // A fade skips the scroll part entirely, and the event then waits until script.fading
        // turns false.
        if (this.phase > 0) {
          script.fadeTimer = -1;
          script.fading = true;
          script.fadeDone = false;
          script.fadeMode = this.phase;
          
          // The level is kept only for phase 1 at 15 and phase 3 at 31; any other case restarts it
          // at -1.
          if (this.phase == 1 && script.fadeLevel == 15 || this.phase == 3 && script.fadeLevel == 31)
            break;
          
          script.fadeLevel = -1;
          
          break;
        } 
        // Scrolling starts only when scrollAmount is positive. A duration given in seconds also
        // drives the vibration, in milliseconds.
        if (this.scrollAmount > 0) {
          if (this.duration <= 0) {
            this.scrollAmount = 0;
          } else {
            // scrollAmount plus one sets both the scroll step and the scroll limit. For example, scrollAmount
            // 2 gives a step of 3 and a limit of 3. A scrollAmount value with a duration of 0 or less
            // is turned off instead.
            scrollLimit = (byte)(1 * (this.scrollAmount + 1));
            scrollStep = (byte)(this.scrollAmount + 1);
            scrollOffset = 0;
            GameScene.instance.vibrateIfEnabled(this.duration * 1000);
          } 
        }
        // Target 0 sets every track when the duration is positive, even if scrollAmount was
        // zeroed. The others map 1 to track 0, 2 to track 3, 3 to track 1 and 4 to track 2, and
        // only when scrollAmount is positive.
        switch (this.scrollTarget) {
          case 0:
            if (this.duration > 0) {
              for (int j = tracks.length - 1; j >= 0; j--) {
                (tracks[j]).followsScroll = true;
                (tracks[j]).holdTimer = this.duration * 1000;
              } 
            }
            break;
          
          case 1: {
            SpriteState trackRef = getTracks()[0];
            if (this.scrollAmount > 0) {
              trackRef.followsScroll = true;
              trackRef.holdTimer = this.duration * 1000;
            } 
            break;
          }
          
          case 4:
            if (this.scrollAmount > 0) {
              (tracks[2]).followsScroll = true;
              (tracks[2]).holdTimer = this.duration * 1000;
            } 
            break;
          
          case 3:
            if (this.scrollAmount > 0) {
              (tracks[1]).followsScroll = true;
              (tracks[1]).holdTimer = this.duration * 1000;
            } 
            break;
          
          case 2:
            if (this.scrollAmount > 0) {
              (tracks[3]).followsScroll = true;
              (tracks[3]).holdTimer = this.duration * 1000;
            } 
            break;
          
          default:
            break;
        } 
        break;

      
      // Both branches mark the script exhausted; instant decides whether it keeps running.
      case 9:
        script.exhausted = true;
        if (this.instant) {
          script.running = true;
        } else {
          script.running = false;
        } 
        break;
      
      case 12:
        // Slot 17 means no slot, and the event does nothing.
        if (this.slotIndex != 17) {
          if (this.clearSlot) {
            // Clearing releases the group if one exists and always resets pendingSlot to -1, so
            // track 2 draws nothing.
            if (script.groups[this.slotIndex] != null) {
              script.groups[this.slotIndex].release();
              script.groups[this.slotIndex] = null;
            } 
            script.pendingSlot = -1;
            break;
          } 
          script.selectSlot(this.slotIndex, this.slotLevel);
        }
        break;
      
      case 13:
        // A knob is rebuilt only when the current one is missing or was built from a different
        // sprite id, so repeating the same mode keeps the running sprite.
        GameScene.instance.barMode = this.barMode;
        GameScene.instance.barMoving = this.barMoving;
        
        if (GameScene.instance.barMode == 0 && (GameScene.instance.knobSprite == null || GameScene.instance.knobSprite.sprite.spriteId != 2060)) {
          
          if (GameScene.instance.knobSprite != null) {
            GameScene.instance.knobSprite.release();
            GameScene.instance.knobSprite = null;
          } 
          GameScene.instance.compact = false;
          
          // The mode 0 knob carries a child sprite started on sequence 10 and attached as child 0
          // before the parent starts.
          GameScene.instance.knobChildSprite = new AnimatedSprite((short)2061);
          GameScene.instance.knobChildSprite.playSequence(10, false, false);
          GameScene.instance.knobChildSprite.advance();
          
          GameScene.instance.knobSprite = new AnimatedSprite((short)2060);
          GameScene.instance.knobSprite.setChild(0, GameScene.instance.knobChildSprite);
          GameScene.instance.knobSprite.playSequence(0, false, false);
          GameScene.instance.knobSprite.advance();
          
          break;
        } 
        
        // Modes 1 and 2 release both the child and the knob before building a single sprite
        // without a child.
        if (GameScene.instance.barMode == 1 && (GameScene.instance.knobSprite == null || GameScene.instance.knobSprite.sprite.spriteId != 2062)) {
          if (GameScene.instance.knobChildSprite != null) {
            GameScene.instance.knobChildSprite.release();
            GameScene.instance.knobChildSprite = null;
          } 
          if (GameScene.instance.knobSprite != null) {
            GameScene.instance.knobSprite.release();
            GameScene.instance.knobSprite = null;
          } 
          GameScene.instance.compact = true;
          GameScene.instance.knobSprite = new AnimatedSprite((short)2062);
          GameScene.instance.knobSprite.playSequence(0, false, false);
          GameScene.instance.knobSprite.advance();
          break;
        } 
        
        if (GameScene.instance.barMode == 2 && (GameScene.instance.knobSprite == null || GameScene.instance.knobSprite.sprite.spriteId != 2063)) {
          if (GameScene.instance.knobChildSprite != null) {
            GameScene.instance.knobChildSprite.release();
            GameScene.instance.knobChildSprite = null;
          } 
          if (GameScene.instance.knobSprite != null) {
            GameScene.instance.knobSprite.release();
            GameScene.instance.knobSprite = null;
          } 
          GameScene.instance.compact = true;
          
          GameScene.instance.knobSprite = new AnimatedSprite((short)2063);
          GameScene.instance.knobSprite.playSequence(0, false, false);
          GameScene.instance.knobSprite.advance();
        } 
        break;

      
      case 16: {
        // The icon image is loaded only on first use and then kept on the script.
        if (script.menuIcon == null)
          script.menuIcon = ImageCache.acquireById((short)1045, 1); 
        int iconHeight = ((Image)script.menuIcon.value).getHeight() >> 1;
        int top = DialogScript.canvasMain.originY + 10;
        int maxHeight = GameCanvas.screenHeight / 3;
        int rowHeight;
        
        // The result is used as a line count, not pixels: it is raised to at least
        // GameScene.minTextLines, and one more line is added when the computed height still falls
        // short of a third of the screen.
        if ((rowHeight = Menu.countFittingLines(Menu.fontById(0).fontHeight, maxHeight, 5, iconHeight, 0)) < GameScene.minTextLines) {
          rowHeight = GameScene.minTextLines;
        }
        if (Menu.computeHeight(Menu.fontById(0).fontHeight, rowHeight, 5, iconHeight, 0) < maxHeight) {
          rowHeight++;
        }
        int contentHeight = Menu.computeHeight(Menu.fontById(0).fontHeight, rowHeight, 5, iconHeight, 0);
        
        // The menu spans the screen minus 2 px on each side and starts 10 px below canvasMain's
        // origin.
        this.menu = new Menu((byte)0, 0, -1, (byte)0, 2, top, GameCanvas.screenWidth - 4, contentHeight);
        this.menu.setVerticalInsets(5, 5);
        this.menu.setVerticalInsets(5, iconHeight);
        this.menu.setMode((byte)1);
        this.menu.decorated = true;
        this.menu.setScrollable(false);
        this.menu.highlightColor = 54745;
        this.menu.selectedIndex = 0;
        this.menu.wrapAround = false;
        this.menu.slotsPerRow = 1;
        this.menu.rowCount = 2;
        this.menu.hasText = true;
        this.menu.wordWrap = true;
        // The blink countdown starts full, so the first flip comes one timerLimit after the menu
        // opens.
        this.countdown = timerLimit;
        
        // icon position is given in percent of the screen
        if (this.iconIndex != -1) {
          // For example, posX 50 on a 240 px screen gives 120. The scaling happens here, not when
          // the event is read.
          this.posX = this.posX * GameCanvas.screenWidth / 100;
          this.posY = this.posY * GameCanvas.screenHeight / 100;
        } 
        
        this.menu.setText(this.label);
        break;
      }

      
      case 17:
        // Advances with the item the overlay currently selects, not with this event.
        script.chooseNext((ScriptEvent)DialogScript.canvasOverlay.currentItem());
        break;

      
      case 19:
        // repeat 0 narrows the follow-ups to selectValue alone.
        if (this.repeat == 0) {
          this.values = null;
          this.values = new short[1];
          this.values[0] = this.selectValue;
        } 
        break;
      
      default:
        break;
    } 

    
    // Kind 8 advances once no fade is running. Kind 1 advances only with empty text, and kind 7
    // only with a zero timer. Kinds 2, 9, 15 and 16 always wait, and every other kind advances at
    // once.
    if ((this.kind == 8) ? 
      !script.fading : (
      
      (this.kind == 1 && pendingText.length() == 0) || ((this.kind == 7) ? (
      
      (this.timer == 0)) : ((this.kind != 1 && this.kind != 2 && this.kind != 9 && this.kind != 15 && this.kind != 16)))))
    {
      script.chooseNext(this);
    }
  }


  
  /**
   * Receives the key for the event that update left waiting. Each handled kind either returns to
   * keep waiting or falls through to chooseNext; any kind not listed ignores input.
   */
  public final void onInput(int key) {
    DialogScript script = DialogScript.instance;
    
    switch (this.kind) {
      
      case 16:
        // Blinking is driven by elapsed time here, so it only runs while input calls keep
        // arriving.
        this.countdown -= AppUtil.elapsedMillis;
        
        if (this.countdown <= 0) {
          this.blinkPhase = !this.blinkPhase;
          this.countdown = timerLimit;
        } 
        
        // The event advances once the menu reports that it handled the key.
        if (this.menu.handleKey(key)) {
          break;
        }
        return;
      
      case 17:
        return;
      
      case 1:
        // When canvasMain finishes, the slot returns to text length 0 and append mode is cleared
        // before advancing.
        if (DialogScript.canvasMain.handleKey(key)) {
          script.setSlot(script.activeSlot, textFrame, 0);
          appendMode = false;
          break;
        } 
        return;
      
      case 2: {
        // The current item is compared before and after the key. A change moves the slot to the
        // new item's anchor, and completion advances with that item rather than with this event.
        ScriptEvent before = (ScriptEvent)DialogScript.canvasOverlay.currentItem();
        boolean done = DialogScript.canvasOverlay.handleKey(key);
        ScriptEvent after;
        
        if ((after = (ScriptEvent)DialogScript.canvasOverlay.currentItem()) != before)
          script.setSlot(after.anchorSlot, after.anchorFrame, this.text.length()); 
        if (done) {
          script.setSlot(after.anchorSlot, after.anchorFrame, 0);
          script.chooseNext(after);
        } 
        return;
      }
      
      case 15:
        break;
      
      case 8:
        // Without a key, the event keeps waiting until fadeDone is set; any non-zero key advances
        // at once.
        if (!DialogScript.instance.fadeDone && key == 0) {
          return;
        }
        break;
      
      case 7: {
        SpriteState trackRef = getTracks()[this.trackIndex];
        
        // This reduces to key 0 with a non-zero timer. For example, a hold of 1500 ms or -1 keeps
        // waiting without a key, while a key press or a timer that has run out to 0 continues.
        if ((trackRef.holdTimer != -1 || key == 0) && trackRef.holdTimer != 0 && key == 0) {
          return;
        }
        
        // Ending the hold shows tracks 1 to 4 again and lets the script run.
        trackRef.holdTimer = 0;
        
        (getTracks()[3]).onScreen = true; (getTracks()[1]).onScreen = true; (getTracks()[2]).onScreen = true; (getTracks()[4]).onScreen = true;
        script.paused = false;
        
        if (cacheEntry != null) {
          ImageCache.release(cacheEntry.index);
          cacheEntry = null;
        } 
        // Loads the image for trackRef.restFrame, the frame that update stored as the follow-up when
        // the timer was not 0. It is anchored at the bottom, not centred vertically.
        cacheEntry = ImageCache.loadResource(GameScene.imageNames[trackRef.restFrame], 1);
        // Centred horizontally as in update; for example, (240 - 200) >> 1 gives 20.
        trackRef.trackX = GameCanvas.screenWidth - ((Image)cacheEntry.value).getWidth() >> 1;
        trackRef.trackY = GameCanvas.screenHeight - ((Image)cacheEntry.value).getHeight();
        
        int[] argb = new int[1];
        ((Image)cacheEntry.value).getRGB(argb, 0, 1, 0, 0, 1, 1);
        bgColor = argb[0] & 0xFFFFFF;
        break;
      }
      
      default:
        return;
    } 
    
    // Reached by kinds 1, 7, 8, 15 and 16 once their wait ends.
    script.chooseNext(this);
  }


  
  /**
   * Gives the key under which this event is offered, or -1 when its condition fails.
   */
  public final short resolveKey() {
    // Conditions read in mode 1 select this event only when the flag differs from flagValue.
    // Otherwise -1 is returned, meaning the event is skipped.
    if (this.kind == 6 && this.mode == 1 && DialogScript.instance.getFlag(this.flagBank, (byte)this.flagIndex) != this.flagValue)
    {
      return -1;
    }
    // op 2 keeps the event only when the counter lies within value to maxValue inclusive; for
    // example, with 2 to 5 a counter of 6 gives -1.
    if (this.kind == 5 && this.op == 2 && (DialogScript.instance.counters[this.index] < this.value || DialogScript.instance.counters[this.index] > this.maxValue))
    {
      return -1;
    }
    return this.key;
  }


  
  /**
   * Creates the five layers on first call and returns the same array after that.
   */
  public static SpriteState[] getTracks() {
    if (tracks == null) {
      tracks = new SpriteState[5];
      
      for (int j = 0; j < 5; j++) {
        tracks[j] = new SpriteState();
      }
    } 
    return tracks;
  }


  
  /**
   * Makes every track visible, without a frame, a timer or an offset.
   */
  public static void resetTracks() {
    SpriteState states[] = getTracks();
    
    for (int t = 0; t < states.length; t++) {
      (states[t]).onScreen = true;
      (states[t]).restFrame = 0;
      (states[t]).frameIndex = -1;
      (states[t]).holdTimer = 0;
      (states[t]).trackX = 0;
      (states[t]).trackY = 0;
    } 
  }


  
  /**
   * Draws one layer, and trackId must lie from 0 to 4. The shared animation is drawn first on any
   * visible track that has a frame, then the layer's own content: 0 the picture over a background
   * fill, 1 the current slot, 2 the pending slot, 3 the alternate canvas and the current node, 4
   * the fade.
   */
  public static void paintTrack(Graphics g, int trackId) {
    int ox = 0;
    DialogScript script = DialogScript.instance;
    SpriteState state = getTracks()[trackId];
    
    // onScreen acts as the track's visibility flag, and a hidden track draws nothing.
    if (!state.onScreen) {
      return;
    }
    
    if (state.frameIndex != -1 && animation != null) {
      animation.drawAt(state.trackX, state.trackY, false, false);
    }
    
    switch (trackId) {
      
      case 0:
        if (cacheEntry != null) {
          
          // Only the horizontal offset follows the scroll; the vertical offset is always 0.
          ox = (tracks[trackId]).followsScroll ? scrollOffset : 0;
          
          g.setColor(bgColor);
          g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          Painter.drawFrameAt(cacheEntry, state.trackX + ox, state.trackY + 0);
        } 
        return;
      
      case 1:
        ox = (tracks[trackId]).followsScroll ? scrollOffset : 0;
        DialogScript.instance.drawSlot(script.currentSlot, ox, 0);
        return;
      
      case 3:
        ox = (tracks[trackId]).followsScroll ? scrollOffset : 0;
        DialogScript.canvasAlt.drawOffsetX = ox;
        DialogScript.canvasAlt.drawOffsetY = 0;
        DialogScript.canvasAlt.paint(g);
        
        if (script.currentNode != null) {
          
          // With no text slot, a black band 4 px larger than canvasMain on each side is filled
          // behind the node.
          if (textSlot == 17) {
            g.setColor(0);
            g.fillRect(0, DialogScript.canvasMain.originY - 4, GameCanvas.screenWidth, DialogScript.canvasMain.outerHeight + 8);
          } 
          
          script.currentNode.paintSelf(g, ox, 0);
        } 
        return;
      
      case 2:
        ox = (tracks[trackId]).followsScroll ? scrollOffset : 0;
        
        // pendingSlot -1 draws nothing.
        if (script.pendingSlot != -1) {
          script.drawSlot(script.pendingSlot, ox, 0);
        }
        return;
      
      case 4:
        // Track 4 draws the fade only while one is running.
        if (script.fading)
          script.paintFade(g); 
        return;
    } 
  }


  
  /**
   * Runs once per frame: it counts down the hold timers, works out the speed factor, moves the
   * scroll bounce and advances or releases the shared animation.
   */
  public static void tickTracks() {
    SpriteState states[] = getTracks();
    
    for (int j = 0; j < states.length; j++) {
      int remaining;
      SpriteState state = states[j];

      
      // holdTimer works as a countdown in milliseconds. A value of 0 or less is left unchanged, so a
      // value of -1 keeps its meaning of waiting for a key.
      if ((remaining = state.holdTimer) > 0) {
        
        // Negative results are clamped to 0.
        remaining = remaining - AppUtil.elapsedMillis;
        
        if (remaining < 0) {
          remaining = 0;
        }
      } 
      
      // Once the countdown has run out and the track has not reached its restFrame, the scroll flag is
      // cleared. For track 3 this also puts both text canvases back at the origin.
      if (remaining == 0 && state.restFrame != state.frameIndex) {
        
        state.followsScroll = false;
        
        if (j == 3) {
          DialogScript.canvasOverlay.drawOffsetX = 0;
          DialogScript.canvasOverlay.drawOffsetY = 0;
          
          DialogScript.canvasMain.drawOffsetX = 0;
          DialogScript.canvasMain.drawOffsetY = 0;
        } 
      } 
      
      // The value is written back even when unchanged, so a timer at 0 or -1 stays where it was.
      state.holdTimer = remaining;
    } 

    
    // nominal frame rate in 16.16 fixed point
    if (frameTime <= 0) {
      frameTime = 65536000 / GameCanvas.frameMs;
    }

    
    // The factor starts each tick at 1.0 and changes only after a frame that took a full second or
    // more.
    speedFactor = 65536;

    
    if (AppUtil.elapsedMillis > 0 && AppUtil.elapsedMillis >= 1000) {
      int idealStep = 65536000 / AppUtil.elapsedMillis;
      if (idealStep > frameTime) {
        // The ratio of the two rates in 16.16. This branch only runs when a frame took at least a
        // second, so idealStep is at most 65536.
        speedFactor = (int)(((long)idealStep << 32) / frameTime >> 16);
      }
    } 

    
    // The offset rises only while both rising and scrolling are set, and falls only while both are
    // clear. For example, with step 3 and limit 3 it goes 3, then 6, reaches 6 >= 6, is set back
    // to 3 and turns.
    if (rising && scrolling) {
      
      // scrollStep times speedFactor, shifted right by 16, gives whole pixels per tick. With
      // scrollStep 3 and speedFactor 65536 the offset grows by 3 each tick.
      scrollOffset += scrollStep * speedFactor >> 16;
      if (scrollOffset >= scrollLimit << 1) {
        
        scrollOffset = scrollLimit;
        rising = !rising;
      }
    
    } else if (!rising && !scrolling) {
      
      // The offset is clamped at 0, where the direction flips back.
      scrollOffset -= scrollStep * speedFactor >> 16;
      if (scrollOffset <= 0) {
        
        scrollOffset = 0;
        rising = !rising;
      } 
    } 
    
    // A finished animation is released at once, and paintTrack then skips it because the field is
    // null.
    if (animation != null) {
      
      if (animation.finished) {
        animation.release();
        animation = null;
      } else {
        
        animation.advance();
      } 
    }
  }


  
  /**
   * Draws the node that paintTrack reaches through script.currentNode, at the given offset.
   */
  private void paintSelf(Graphics g, int offsetX, int offsetY) {
    DialogScript script = DialogScript.instance;
    
    boolean drawWrapped = false;
    boolean drawPlain = false;
    
    switch (this.kind) {
      
      // Appended text goes through drawAt and plain text through drawAtCentered; with no text slot
      // neither is called and the pointer trail is turned off.
      case 1:
        if (textSlot != 17) {
          if (appendMode) {
            drawWrapped = true;
          } else {
            drawPlain = true;
          } 
        }
        
        if (drawWrapped) {
          script.drawAt(DialogScript.canvasMain, offsetX, offsetY);
        } else if (drawPlain) {
          script.drawAtCentered(DialogScript.canvasMain, offsetX, offsetY);
        } else {
          
          DialogScript.canvasMain.setPointerTrail(false, 0, 0, false);
        } 
        
        DialogScript.canvasMain.drawOffsetX = offsetX;
        DialogScript.canvasMain.drawOffsetY = offsetY;
        
        DialogScript.canvasMain.paint(g);
        return;

      
      case 2:
        char txt[];
        
        // The choice is made from the first character of the overlay's current line, where '+'
        // selects drawAt.
        if ((txt = DialogScript.canvasOverlay.currentLineChars())[0] == '+') {
          drawWrapped = true;
        } else {
          
          drawPlain = true;
        } 
        
        if (drawWrapped) {
          script.drawAt(DialogScript.canvasOverlay, offsetX, offsetY);
        }
        
        if (drawPlain) {
          script.drawAtCentered(DialogScript.canvasOverlay, offsetX, offsetY);
        }
        
        DialogScript.canvasOverlay.drawOffsetX = offsetX;
        DialogScript.canvasOverlay.drawOffsetY = offsetY;
        
        DialogScript.canvasOverlay.paint(g);
        return;

      
      case 11:
        return;
      
      case 13:
        return;
      
      case 14:
        return;
      
      case 12:
        return;
      
      case 17:
        return;
      
      case 15:
        return;
      
      // The icon is centred horizontally and straddles the menu's bottom edge by half its height.
      case 16:
        this.menu.paint(g);
        
        if (script.menuIcon == null) {
          script.menuIcon = ImageCache.acquireById((short)1045, 1);
        }
        
        Painter.drawFrameAt(script.menuIcon, GameCanvas.screenWidth - ((Image)script.menuIcon.value).getWidth() >> 1, this.menu.bottomEdge - (((Image)script.menuIcon.value).getHeight() >> 1));
        
        if (this.iconIndex != -1) {
          // The marker alternates between frames 0 and 1 as blinkPhase flips.
          Menu.drawIcon(this.posX, this.posY, this.iconIndex, this.blinkPhase ? (byte)0 : (byte)1);
        }
        
        return;
    } 
  }
}
