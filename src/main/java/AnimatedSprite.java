/**
 * Plays one animation resource as a sprite by tracking a sequence, an entry within it and a tick
 * counter, and passing the resulting frame index and any attached child sprites to
 * Animation.drawFrame. Callers choose a sequence with playSequence or setSequence and then call
 * advance once per tick; advance walks the sequence's (frame, duration) pairs and, when
 * updateChildren is set, advances the children too. For animations with per-slot cached images,
 * slotStates records which image slots are held and needed. A sequence switch that had to load
 * images is deferred to the next advance, which first releases slots the new sequence no longer
 * uses. release hands the resource, its images and its children back to ImageCache.
 */
public final class AnimatedSprite {

   public boolean visible = true;

   public Animation sprite;

   public AnimatedSprite[] children;

   public int posX;
   public int posY;
   public int offsetX;
   public int sequence;

   public CacheEntry resource;

   /**
    * One code per image slot, indexed like sprite.frames: 0 not held, 1 held but unused by the new
    * sequence, 2 held and used, 3 used but not yet acquired.
    */
   public byte[] slotStates;

   /**
    * Number of advance calls spent on the current entry, compared with that entry's duration byte.
    */
   public byte frameTicks;
   /**
    * Index of the current (frame id, duration) pair in sprite.frameEntries[sequence];
    * prepareTransition borrows it temporarily.
    */
   public int entryIndex;
   public int frameIndex;

   public boolean flipX;
   public boolean upright;

   public boolean advancing;
   public boolean finished;
   /**
    * Entry at which the sequence ends: the last entry when playing forward, 0 otherwise.
    */
   private int lastEntry;
   /**
    * Step added to entryIndex; it is only set to 1, in the constructor, so sequences play forward
    * from entry 0.
    */
   private int direction;

   public boolean updateChildren;
   public boolean applyFlip;
   public boolean loop;
   /**
    * True while images for a new sequence have just been acquired and the switch to
    * pendingSequence waits for the next advance.
    */
   public boolean transitionPending;
   public int pendingSequence;

   public AnimatedSprite(short resourceId) {
      pendingSequence = -1;
      resource = ImageCache.acquireById(resourceId, 4);
      sprite = (Animation)resource.value;

      // One state byte per image slot, all starting at 0, meaning not held.
      slotStates = new byte[sprite.frames.length];

      advancing = true;
      applyFlip = true;
      flipX = false;
      upright = true;
      sequence = -1;

      // A negative child count leaves children null.
      if (sprite.childCount >= 0) {
         children = new AnimatedSprite[sprite.childCount];
      }

      updateChildren = false;
      direction = 1;
   }

   public final void release() {
      // Children are released and nulled first, so the child loop inside releaseAll finds only
      // nulls here; the resource is released last and nulled so a repeated call skips it.
      releaseChildren();
      releaseAll();

      if (resource != null) {
         ImageCache.release(resource.index);
         resource = null;
      }
   }

   public final int getRightEdge() {
      // Flipping selects the derived mirrored bound, index 6, which holds -left. With left -10 and
      // right 6, the right edge is posX + 6 unflipped and posX + 10 flipped.
      return posX + sprite.bounds[Animation.SPR_RIGHT + (flipX ? 4 : 0)];
   }

   public final int getTopEdge() {
      // When not upright, index 5 is used, which holds -bottom. With top -20 and bottom 4, the top
      // edge is posY - 20 upright and posY - 4 otherwise.
      return posY + sprite.bounds[Animation.SPR_TOP + (upright ? 0 : 4)];
   }

   private int getEntryFrame(int seqIdx) {
      // Entries are byte pairs; the frame id is masked to read it unsigned, 0 to 255.
      return sprite.frameEntries[seqIdx][entryIndex * 2 + Animation.FRAME_ID] & 0xFF;
   }

   private void applyOffset(boolean flip) {
      // Only sequences flagged SEQ_APPLY_OFFSET change offsetX; others keep the earlier value. The
      // X offset is the first of the sequence's four shorts and is negated when flipped.
      if ((sprite.sequenceFlags[sequence] & Animation.SEQ_APPLY_OFFSET) != 0) {
         offsetX = sprite.sequenceOffsets[sequence * Animation.SEQ_OFFSET_COUNT + Animation.SEQ_OFFSET_X];

         if (flip) {
            offsetX = -offsetX;
         }
      }
   }

   private void releaseChildren() {
      if (children == null) {
         return;
      }

      for (int i = children.length - 1; i >= 0; i--) {
         if (children[i] != null) {
            children[i].release();
            children[i] = null;
         }
      }

   }

   public final void releaseChild(int idx) {
      if (children[idx] != null) {
         children[idx].release();
         children[idx] = null;
      }
   }

   /**
    * The previous child is released before its slot is overwritten.
    */
   public final void setChild(int idx, AnimatedSprite child) {
      releaseChild(idx);
      children[idx] = child;
   }

   public final void setChildSequence(int idx, int seq, boolean looping) {
      AnimatedSprite child;

      if (children == null || idx >= children.length || children[idx] == null) {
         return;
      }

      child = children[idx];
      // The child takes the parent's orientation before starting, so it mirrors and picks odd or
      // even sequence variants the same way.
      child.flipX = flipX;
      child.upright = upright;
      child.playSequence(seq, looping, true);
   }

   public final void playSequence(int seq, boolean looping, boolean force) {
      setSequence(seq, looping, force, true);
   }

   public final void setSequence(int seq, boolean looping, boolean force, boolean allowReverse) {
      if (allowReverse) {
         // A sprite that is not upright plays the odd variant: sequence 4 becomes 5, and 5 stays
         // 5.
         if (!upright && advancing) {
            seq |= 1;
         }
      }

      // Too-large sequence numbers clamp to the last sequence, e.g. 9 with 6 sequences plays 5.
      if (seq >= sprite.entryCounts.length) {
         seq = sprite.entryCounts.length - 1;
      }

      loop = looping;

      // Requesting the current sequence without force keeps its position and only refreshes loop
      // and the offset.
      if (seq == sequence && !force) {
         applyOffset(flipX);
         return;
      }

      pendingSequence = seq;
      transitionPending = false;

      // Cached animations mark the slots the new sequence needs and acquire missing ones;
      // transitionPending becomes true if any were acquired.
      if (sprite.cached) {
         prepareTransition(pendingSequence);
         loadPendingImages();
      }

      // The switch happens at once when nothing was loaded or no sequence has started yet.
      // Otherwise the old frame keeps drawing until advance performs the switch.
      if (!transitionPending || sequence == -1) {
         pendingSequence = -1;
         sequence = seq;

         startSequence();
         applyOffset(flipX);
      } else {
         finished = false;
      }
   }

   private void startSequence() {
      if (direction == 1) {
         lastEntry = sprite.entryCounts[sequence] - 1;
         entryIndex = 0;
      } else {
         lastEntry = 0;
         entryIndex = sprite.entryCounts[sequence] - 1;
      }

      frameIndex = getEntryFrame(sequence);
      frameTicks = 0;
      finished = false;
   }

   public final void advance() {
      if (!transitionPending) {
         frameTicks++;
         // An entry lasts its duration in advance calls. With duration 3, the first two calls
         // return here and the third moves on and resets frameTicks; durations 0 and 1 move on
         // every call.
         if (frameTicks < sprite.frameEntries[sequence][entryIndex * 2 + Animation.FRAME_DURATION]) {
            return;
         }

         // At the last entry, a looping sequence restarts from its start; otherwise finished is
         // set and the last frame stays shown.
         if (entryIndex == lastEntry) {
            if (loop) {
               startSequence();
            } else {
               finished = true;
            }
         } else {
            entryIndex += direction;
            frameIndex = getEntryFrame(sequence);
         }

         frameTicks = 0;
      } else {
         // Deferred switch: slots left at 1 are released and memory collected before the pending
         // sequence starts.
         transitionPending = false;

         if (!transitionPending) {
            // This case arises when the first sequence started immediately despite loading images,
            // because setSequence then clears pendingSequence but not transitionPending; one
            // recursive call advances normally.
            if (pendingSequence == -1) {
               advance();
               return;
            }

            releaseImages();
            System.gc();

            sequence = pendingSequence;

            startSequence();
            applyOffset(flipX);

            pendingSequence = -1;
         }
      }

      if (updateChildren) {
         for (int ix = 0; ix < children.length; ix++) {
            if (children[ix] != null) {
               children[ix].advance();
            }
         }
      }
   }

   public final void draw(boolean mirrorY) {
      // With applyFlip false the sprite is drawn unmirrored whatever flipX says.
      boolean flipped = applyFlip ? flipX : false;
      sprite.drawFrame(posX, posY, flipped, mirrorY, frameIndex, children);
   }

   public final void drawAt(int x, int y, boolean mirrorX, boolean mirrorY) {
      boolean flipped = applyFlip ? mirrorX : false;
      sprite.drawFrame(x, y, flipped, mirrorY, frameIndex, children);
   }

   private void releaseImages() {
      // Only state 1 slots are released; state 2 slots stay held for the sequence now playing.
      for (int i = slotStates.length - 1; i >= 0; i--) {
         if (slotStates[i] == 1) {
            ImageCache.release(sprite.frames[i].index);
            slotStates[i] = 0;
         }
      }
   }

   private void loadPendingImages() {
      // Each slot marked 3 is acquired by its frame id and becomes 2, meaning held and needed.
      for (int i = slotStates.length - 1; i >= 0; i--) {
         if (slotStates[i] == 3) {
            slotStates[i] = 2;

            sprite.frames[i] = ImageCache.acquire(sprite.frameIds[i], 1);

            transitionPending = true;
         }
      }
   }

   private void releaseAll() {
      // Cached animations release every slot they hold (states 1 and 2) and reset all codes to 0;
      // uncached ones let Animation release its shared entry.
      if (sprite.cached) {
         for (int i = slotStates.length - 1; i >= 0; i--) {
            if (slotStates[i] == 1 || slotStates[i] == 2) {
               ImageCache.release(sprite.frames[i].index);
            }

            slotStates[i] = 0;
         }
      } else {
         sprite.releaseFrames();
      }

      for (int i = children.length - 1; i >= 0; i--) {
         if (children[i] != null) {
            children[i].releaseAll();
         }
      }

   }

   // Marks the image slots used by the sequence: 1 -> 2 (loaded, still needed), 0 -> 3 (to be loaded).
   private void prepareTransition(int seq) {
      if (seq == -1) {
         return;
      }

      for (int i = slotStates.length - 1; i >= 0; i--) {
         // Slots used by the previous sequence drop back to 1, so that only those the new sequence
         // also uses are promoted again.
         if (slotStates[i] == 2) {
            slotStates[i] = 1;
         }
      }

      // getEntryFrame reads entryIndex, so the loop uses it to visit every entry and restores it
      // afterwards.
      int savedEntry = entryIndex;

      for (entryIndex = sprite.entryCounts[seq] - 1; entryIndex >= 0; entryIndex--) {
         int frameId = getEntryFrame(seq);
         byte[] cells = sprite.cellData[frameId];

         for (int j = 0; j < cells.length; ) {
            int slot = cells[j + 3];
            // Child markers use no image and are skipped.
            if (slot != Animation.CHILD_MARKER) {
               // With wide indices the record index spans bytes 3 and 4, high byte first. Record 7
               // starts at cellRecords[35], whose first value is the image slot.
               int recordIndex = !sprite.wideIndices ? cells[j + 3] & 0xFF : cells[j + 3] << 8 | cells[j + 3 + 1] & 0xFF;

               recordIndex = recordIndex * 5;

               slot = sprite.cellRecords[recordIndex + Animation.CELL_SLOT];
               if (slotStates[slot] == 1) {
                  slotStates[slot] = 2;
               } else if (slotStates[slot] == 0) {
                  slotStates[slot] = 3;

               }
            }

            j += sprite.stride;
         }
      }

      entryIndex = savedEntry;
   }
}
