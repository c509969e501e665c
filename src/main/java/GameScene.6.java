/**
 * Scene state for a sliding level bar, whose target is kept negated in activeDialog.dialogA, and
 * for the child animations of dialog slot groups.
 */
public final class GameScene {
    public int frameCounter;
    public int scrollOffset;
    public boolean needsRedraw;
    private static byte lastSlot;
    private static CacheEntry cachedEntry;
    /**
     * Indexed by slotIndex for every slot other than 1 and 11, so slotIndex must be below 17.
     */
    public static final short[] blockTypes = new short[]{13, -1, -1, -1, 13, -1, -1, 13, -1, -1, 14, -1, -1, 14, 13, 14, 14};
    public boolean cursorMoved = false;
    /**
     * This is the highest level the bar may hold, and it is used when clamping the stored target.
     */
    public static byte columns = 5;
    public Animation2 bitmapLayerA;
    public Animation2 bitmapLayerB;
    public byte bonusPoints = 0;
    public byte direction = 0;
    public byte difficultyLevel2 = 0;
    public byte direction2 = 1;
    public boolean flagged = false;
    private CacheEntry buffer;
    private CacheEntry buttonSprite;
    public CacheEntry arrowImage;
    private int lockCounter = 0;
    private boolean loaded = false;
    public boolean locked = false;
    public int barValue = 0;
    public int cellWidth = -1;
    /**
     * This holds one colour per palette index, as computed in updateBar.
     */
    public static final int[] colorPalette = new int[]{16632577, 16624896, 16676610, 16731907, 16593665, 16711937};
    /**
     * This starts as the colour that is replaced in image 1049 and is not in colorPalette, so the
     * first updateBar always recolours.
     */
    private int backgroundColor2 = 15583032;
    private int textX;
    private int textY;
    private boolean hasPending = false;
    private Menu dialogA;
    public Menu activeWidget;
    private static DialogScript activeDialog;

    private void updateBar() {
        // Without layer A there is nothing to animate, so no state is updated.
        if (this.bitmapLayerA == null) {
            return;
        }

        boolean dialogIndex = true;
        // Any nonzero bonusPoints selects the second entry of dialogA.
        int index = this.bonusPoints != 0 ? 1 : 0;
        if (!this.locked) {
            // The slash binds tighter than the shift, so this is (level / direction2) * 2 + 1;
            // level 3 with direction2 1 gives 7. Odd sequence numbers are used while the bar moves
            // and even ones at rest, so direction2 must never be zero.
            this.lockCounter = (this.difficultyLevel2 / this.direction2 << 1) + 1;
            // The stored target in dialogA is negated, so -dialogA[index] is the target level. A
            // current level above the target starts a downward move unless flagged is set.
            if (this.difficultyLevel2 > -activeDialog.dialogA[index]) {
                if (!this.flagged) {
                    this.loaded = true;
                    this.locked = true;
                    dialogIndex = false;
                } else {
                    activeDialog.dialogA[index] = this.difficultyLevel2;
                }
            } else if (this.difficultyLevel2 < -activeDialog.dialogA[index]) {
                this.loaded = false;
                this.locked = true;
                dialogIndex = false;
                if (this.flagged) {
                    activeDialog.dialogA[index]++;
                    this.locked = false;
                    this.flagged = false;
                    DialogScript.instance.clearFlag((short) 0, (byte) 117);
                }
            } else {
                // At rest the even sequence is capped at 10, while a move caps at 11. Sequence 12
                // is reached only through flagged.
                this.lockCounter = this.difficultyLevel2 / this.direction2 << 1;
                if (this.lockCounter > 10) {
                    this.lockCounter = 10;
                }
            }

            if (this.locked && this.lockCounter > 11) {
                this.lockCounter = 11;
            }
        }

        // This is the whole cell the bar is drawn in, the integer part of barValue divided by
        // cellWidth. For example, barValue 120 << 16 with cellWidth 40 gives 3. cellWidth starts
        // at -1 and must be set to a positive width before this runs.
        byte currentLevel = (byte) ((this.barValue >> 16) / this.cellWidth);
        if (this.locked && dialogIndex) {
            // While a move is under way, if the target lies behind the bar's drawn cell, the odd
            // sequence follows the drawn cell instead of the target.
            if (!this.loaded && this.difficultyLevel2 > currentLevel || this.loaded && this.difficultyLevel2 < currentLevel) {
                this.lockCounter = (currentLevel / this.direction2 << 1) + 1;
            }

            if (this.locked && this.lockCounter > 11) {
                this.lockCounter = 11;
            }
        }

        // At rest at either end, the next direction is fixed: upward at 0 and downward at columns.
        if (!this.locked) {
            if (this.difficultyLevel2 == 0) {
                this.loaded = false;
            } else if (this.difficultyLevel2 == columns) {
                this.loaded = true;
            }
        }

        // While flagged is set, sequence 12 is replayed on every call. Clearing dialogIndex also
        // keeps the bar from sliding.
        if (this.flagged) {
            this.lockCounter = 12;
            dialogIndex = false;
            this.bitmapLayerA.playSequence(this.lockCounter, false, false);
        } else if (this.lockCounter != this.bitmapLayerA.currentSequence) {
            // Layer B mirrors only sequences 10 and 11, and only without bonus points and when
            // layer A's sprite is not 2061.
            if (this.bonusPoints == 0 && (this.lockCounter == 10 || this.lockCounter == 11) && this.bitmapLayerA.sprite.id != 2061) {
                this.bitmapLayerB.playSequence(this.lockCounter, this.locked, false);
            }

            this.bitmapLayerA.playSequence(this.lockCounter, this.locked, false);
        }

        // The target is re-read from dialogA on every call and clamped to 0..columns, and the
        // clamped value is written back in negated form. A clamp starts a move but blocks sliding
        // for this call, because dialogIndex is cleared.
        this.difficultyLevel2 = (byte) -activeDialog.dialogA[index];
        if (this.difficultyLevel2 < 0 || this.difficultyLevel2 > columns) {
            if (this.difficultyLevel2 < 0) {
                this.difficultyLevel2 = 0;
                activeDialog.dialogA[index] = 0;
            } else {
                this.difficultyLevel2 = columns;
                activeDialog.dialogA[index] = -columns;
            }

            this.lockCounter = (this.difficultyLevel2 / this.direction2 << 1) + 1;
            this.loaded = false;
            this.locked = true;
            dialogIndex = false;
        }

        // barValue is a fixed-point position with 16 fractional bits
        if (this.locked && dialogIndex) {
            if (this.loaded) {
                this.barValue -= 1 * this.scrollOffset;
                if (this.barValue >> 16 <= this.cellWidth * this.difficultyLevel2) {
                    this.barValue = this.cellWidth * this.difficultyLevel2 << 16;
                    this.locked = false;
                }
            } else {
                this.barValue += 1 * this.scrollOffset;
                if (this.barValue >> 16 >= this.cellWidth * this.difficultyLevel2) {
                    this.barValue = this.cellWidth * this.difficultyLevel2 << 16;
                    this.locked = false;
                }
            }
        }

        CacheEntry recolored = null;
        // The palette index is the level divided by direction2. With direction2 1 and columns 5 it
        // spans 0..5, which matches the six palette entries.
        byte paletteIndex = (byte) (this.difficultyLevel2 / this.direction2);
        // Image 1049 is recoloured only when the palette colour changes. The old arrowImage is
        // released first so only one recoloured copy is held.
        if (this.backgroundColor2 != colorPalette[paletteIndex]) {
            if (this.arrowImage != null) {
                ImageCache.release(this.arrowImage.key);
                this.arrowImage = null;
            }

            this.backgroundColor2 = colorPalette[paletteIndex];
            Painter.replaceColor(recolored = ImageCache.acquireById((short) 1049, 5), 15583032, colorPalette[paletteIndex]);
            Painter.updateChecksum(recolored, 0);
            this.arrowImage = Painter.wrapImage(recolored);
            // Only at palette index 4 while not moving down, a second recolour to white is kept as
            // buttonSprite. It starts a 5000 ms lifetime in textX and a 550 ms blink period in
            // textY.
            if (paletteIndex == 4 && !this.loaded) {
                Painter.replaceColor(recolored, 395531, 16777215);
                Painter.updateChecksum(recolored, 0);
                this.buttonSprite = Painter.wrapImage(recolored);
                this.textX = 5000;
                this.textY = 550;
                this.hasPending = true;
            } else if (this.buttonSprite != null) {
                ImageCache.release(this.buttonSprite.key);
                this.buttonSprite = null;
                this.hasPending = false;
            }

            // The entry acquired from the cache is released here, after the wrapped images have
            // been built from it.
            ImageCache.release(recolored.key);
        } else if (paletteIndex == 4 && this.textX > 0 && !this.loaded) {
            this.textX -= AppUtil.elapsedMillis;
            this.textY -= AppUtil.elapsedMillis;
            if (this.textX <= 0) {
                this.hasPending = false;
                ImageCache.release(this.buttonSprite.key);
                this.buttonSprite = null;
            } else if (this.textY <= 0) {
                this.hasPending = !this.hasPending;
                this.textY = 550;
            }
        }
    }

    /**
     * Nothing happens unless the dialog, its groups and the group for slotIndex all exist. Slots 1
     * and 11 rebuild their children according to direction, from 0 to 4. Every other slot just
     * plays its blockTypes sequence on child 0.
     */
    public final void setupSlotLayout(int slotIndex) {
        if (activeDialog == null || activeDialog.groups == null || activeDialog.groups[slotIndex] == null) {
            return;
        }

        if (slotIndex == 1) {
            this.cursorMoved = false;
            // Children are created only when missing, so repeated calls keep the playback of
            // animations that already exist. Unlisted children are released.
            switch (direction) {
                case 0:
                    // With direction 0 the layout is set up only once, keyed on child 0 being
                    // empty. Children other than 0 to 3 are left as they are.
                    if (activeDialog.groups[slotIndex].children[0] == null) {
                        activeDialog.groups[slotIndex].releaseChild(1);
                        activeDialog.groups[slotIndex].releaseChild(3);
                        activeDialog.groups[slotIndex].setChild(0, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(0, 1, false);
                        activeDialog.groups[slotIndex].setChild(2, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 11, false);
                    }
                    return;
                case 1:
                    if (activeDialog.groups[slotIndex].children[0] == null) {
                        activeDialog.groups[slotIndex].setChild(0, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(0, 1, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(1);
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    if (activeDialog.groups[slotIndex].children[4] == null) {
                        activeDialog.groups[slotIndex].setChild(4, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(4, 0, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(5);
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].releaseChild(9);
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 2:
                    if (activeDialog.groups[slotIndex].children[0] == null) {
                        activeDialog.groups[slotIndex].setChild(0, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(0, 1, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(1);
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].releaseChild(9);
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 3:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 4:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    if (activeDialog.groups[slotIndex].children[6] == null) {
                        activeDialog.groups[slotIndex].setChild(6, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(6, 6, false);
                    }
                    if (activeDialog.groups[slotIndex].children[7] == null) {
                        activeDialog.groups[slotIndex].setChild(7, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(7, 4, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(8);
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(10);
                    if (activeDialog.groups[slotIndex].children[11] == null) {
                        activeDialog.groups[slotIndex].setChild(11, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(11, 11, false);
                    }
                    if (activeDialog.groups[slotIndex].children[12] == null) {
                        activeDialog.groups[slotIndex].setChild(12, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(12, 5, false);
                    }
                    return;
                default:
                    return;
            }
        } else if (slotIndex == 11) {
            // Slot 11 marks the cursor as moved, while slot 1 clears the mark.
            this.cursorMoved = true;
            switch (direction) {
                case 0:
                    // With direction 0 this slot is keyed on child 1, and only children 0 to 3 are
                    // touched.
                    if (activeDialog.groups[slotIndex].children[1] == null) {
                        activeDialog.groups[slotIndex].releaseChild(0);
                        activeDialog.groups[slotIndex].releaseChild(2);
                        activeDialog.groups[slotIndex].setChild(1, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(1, 12, false);
                        activeDialog.groups[slotIndex].setChild(3, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(3, 3, false);
                    }
                    return;
                case 1:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    if (activeDialog.groups[slotIndex].children[1] == null) {
                        activeDialog.groups[slotIndex].setChild(1, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(1, 12, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    if (activeDialog.groups[slotIndex].children[4] == null) {
                        activeDialog.groups[slotIndex].setChild(4, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(4, 0, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(5);
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].releaseChild(9);
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 2:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    if (activeDialog.groups[slotIndex].children[1] == null) {
                        activeDialog.groups[slotIndex].setChild(1, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(1, 12, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(2);
                    activeDialog.groups[slotIndex].releaseChild(3);
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    activeDialog.groups[slotIndex].setChild(9, null);
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 3:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    if (activeDialog.groups[slotIndex].children[3] == null) {
                        activeDialog.groups[slotIndex].setChild(3, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(3, 10, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(6);
                    activeDialog.groups[slotIndex].releaseChild(7);
                    activeDialog.groups[slotIndex].releaseChild(8);
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                case 4:
                    activeDialog.groups[slotIndex].releaseChild(0);
                    activeDialog.groups[slotIndex].releaseChild(1);
                    if (activeDialog.groups[slotIndex].children[2] == null) {
                        activeDialog.groups[slotIndex].setChild(2, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(2, 8, false);
                    }
                    if (activeDialog.groups[slotIndex].children[3] == null) {
                        activeDialog.groups[slotIndex].setChild(3, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(3, 10, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(4);
                    if (activeDialog.groups[slotIndex].children[5] == null) {
                        activeDialog.groups[slotIndex].setChild(5, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(5, 7, false);
                    }
                    if (activeDialog.groups[slotIndex].children[6] == null) {
                        activeDialog.groups[slotIndex].setChild(6, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(6, 6, false);
                    }
                    if (activeDialog.groups[slotIndex].children[7] == null) {
                        activeDialog.groups[slotIndex].setChild(7, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(7, 4, false);
                    }
                    if (activeDialog.groups[slotIndex].children[8] == null) {
                        activeDialog.groups[slotIndex].setChild(8, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(8, 5, false);
                    }
                    if (activeDialog.groups[slotIndex].children[9] == null) {
                        activeDialog.groups[slotIndex].setChild(9, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(9, 9, false);
                    }
                    if (activeDialog.groups[slotIndex].children[10] == null) {
                        activeDialog.groups[slotIndex].setChild(10, new Animation2((short) 2056));
                        activeDialog.groups[slotIndex].setChildSequence(10, 3, false);
                    }
                    activeDialog.groups[slotIndex].releaseChild(11);
                    activeDialog.groups[slotIndex].releaseChild(12);
                    return;
                default:
                    return;
            }
        } else {
            activeDialog.groups[slotIndex].setChildSequence(0, blockTypes[slotIndex], false);
        }
    }
}
