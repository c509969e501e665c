import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

	private int panelX = -1;
	private int panelY = -1;
	private int panelWidth = -1;
	private int colA = -1;
	private int colB = -1;
	private int colC = -1;
	private int colD = -1;
	private int colE = -1;
	private int buttonX = -1;
	private int buttonY = -1;
	private static DialogScript activeDialog;
	public Menu activeWidget;
	public static boolean active2;
	public static short flags;
	public static String bannerText;
	public static byte bannerAlign;
	public static byte gameType;
	public static int[] pendingIds;
	public static short[] blockIds;
	public static short[] blockColors;
	public static GameScene instance;
	public byte direction = 0;
	public byte direction2 = 1;
	private PuzzleBoard boardView = null;
	public byte bonusPoints = 0;
	private byte cursorState = -1;
	public byte gameSpeed = 0;
	private CacheEntry buttonImage2;
	private CacheEntry colorSampleImage;
	private CacheEntry buttonImageAlt;
	private CacheEntry backdropImage;
	private CacheEntry auxEntry;
	public boolean cursorMoved = false;
	private Menu dialog;
	public static int backgroundColor;
	public int frameCounter;
	private byte lastKeyState = 0;
	private boolean buttonPressed;
	private boolean animating = true;

	static {
		instance = null;
		GameScene.flags = 0;
		GameScene.active2 = false;
		GameScene.pendingIds = new int[] { -1, -1 };
		GameScene.blockIds = new short[] { 2051, 2054, -1, -1, 2052, -1, -1,
				2053, -1, -1, 2052, 2054, -1, 2057, 2058, 2053, 2051 };
		GameScene.blockColors = new short[] { 133, 139, 137, 136, 152, 135,
				136, 140, 141, 141, 152, 139, 136, 135, 136, 140, 133 };
		GameScene.backgroundColor = 0;
	}

	private static byte pendingMode;
	private static byte pendingMask;

	public final void refreshDirection() {
		// Slots 1 and 11 swap roles with cursorMoved: n is refreshed and n2 is discarded.
		final int n = this.cursorMoved ? 11 : 1;
		final int n2 = this.cursorMoved ? 1 : 11;
		if (GameScene.activeDialog != null
				&& GameScene.activeDialog.groups != null
				&& GameScene.activeDialog.groups[n] != null) {
			boolean b = false;
			this.lastKeyState = this.direction;
			// With bonusPoints 0 this divides by direction2, so direction2 must not be zero then.
			this.direction = (byte) ((this.bonusPoints == 0) ? (-GameScene.activeDialog.counters[0]
					/ this.direction2)
					: (-GameScene.activeDialog.counters[0]));
			if (GameScene.activeDialog.groups[n2] != null) {
				GameScene.activeDialog.groups[n2].dispose();
				GameScene.activeDialog.groups[n2] = null;
				b = true;
			}
			// Disposing the other slot forces a refresh even when the direction is unchanged.
			if (b || this.direction != this.lastKeyState) {
				// Direction 0 maps to 2054, 5 to 2050 and anything else to 2055. blockIds[1] and
				// blockIds[11] are always set to the same id.
				switch (this.direction) {
				case 0: {
					if (GameScene.activeDialog.groups[n] == null) {
						GameScene.blockColors[n] = 139;
						GameScene.activeDialog.slotState[n][1] = 0;
						GameScene.blockIds[1] = 2054;
						GameScene.blockIds[11] = 2054;
						break;
					}
					if (GameScene.activeDialog.groups[n].resource.id != 2054) {
						GameScene.blockColors[n] = 139;
						GameScene.activeDialog.slotState[n][1] = 0;
						GameScene.activeDialog.loadGroup((short) n,
								(short) 2054);
						GameScene.blockIds[1] = 2054;
						GameScene.blockIds[11] = 2054;
						break;
					}
					break;
				}
				case 5: {
					if (GameScene.activeDialog.groups[n] == null) {
						GameScene.blockColors[n] = 165;
						GameScene.activeDialog.slotState[n][1] = 0;
						GameScene.blockIds[1] = 2050;
						GameScene.blockIds[11] = 2050;
						break;
					}
					if (GameScene.activeDialog.groups[n].resource.id != 2050) {
						GameScene.blockColors[n] = 165;
						GameScene.activeDialog.slotState[n][1] = 0;
						GameScene.activeDialog.loadGroup((short) n,
								(short) 2050);
						GameScene.blockIds[1] = 2050;
						GameScene.blockIds[11] = 2050;
						break;
					}
					break;
				}
				default: {
					if (GameScene.activeDialog.groups[n] == null) {
						GameScene.blockColors[n] = 139;
						GameScene.activeDialog.slotState[n][1] = 0;
					} else {
						if (GameScene.activeDialog.groups[n].resource.id == 2055) {
							break;
						}
						GameScene.blockColors[n] = 139;
						GameScene.activeDialog.slotState[n][1] = 0;
						GameScene.activeDialog.loadGroup((short) n,
								(short) 2055);
					}
					GameScene.blockIds[1] = 2055;
					GameScene.blockIds[11] = 2055;
					break;
				}
				}
				this.refreshSlot(n);
				GameScene.activeDialog.groups[n].activate();
			}
		}
	}

	private void paintFrame(final Graphics graphics) {
		if (this.animating) {
			int i = 0;
			int j = 0;
			final int width = ((Image) this.backdropImage.data).getWidth();
			final int height = ((Image) this.backdropImage.data).getHeight();
			int n = width;
			int n2 = height;
			graphics.setColor(16119284);
			graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			graphics.setColor(GameScene.backgroundColor);
			graphics.fillRect(0, 0, GameCanvas.screenWidth,
					((Image) this.colorSampleImage.data).getHeight());
			Painter.drawFrameAt(this.colorSampleImage, GameCanvas.screenWidth - ((Image) this.colorSampleImage.data).getWidth(), i);
			j += ((Image) this.colorSampleImage.data).getHeight() << 1;
			int n3 = GameCanvas.screenWidth
					- ((Image) this.backdropImage.data).getWidth() >> 1;
			Painter.drawFrameAt(this.backdropImage, n3, j);
			j += ((Image) this.backdropImage.data).getHeight() + 2;
			graphics.setColor(12105650);
			graphics.fillRect(n3, j, n, n2);
			++n3;
			++j;
			n2 -= 2;
			// Five pixels go to four 1-pixel gaps plus a border. With width 80 the bands are 20,
			// 10, 40 and 5 wide, filling 79 of the 80 pixels.
			n -= 5;
			// four bands side by side inside the bordered strip
			graphics.setColor(16777215);
			graphics.fillRect(n3, j, width >> 2, n2);
			n -= width >> 2;
			n3 += (width >> 2) + 1;
			graphics.setColor(14407889);
			graphics.fillRect(n3, j, width >> 3, n2);
			n -= width >> 3;
			n3 += (width >> 3) + 1;
			graphics.setColor(16777215);
			graphics.fillRect(n3, j, width >> 1, n2);
			n -= width >> 1;
			n3 += (width >> 1) + 1;
			graphics.setColor(14407889);
			graphics.fillRect(n3, j, n, n2);
			int n4 = GameCanvas.screenWidth
					- ((Image) this.backdropImage.data).getWidth() >> 1;
			int n5 = j + (n2 + 1 + 2);
			int n6 = ((Image) this.backdropImage.data).getWidth();
			int n7 = GameCanvas.screenHeight - n5 - getHalfHeight() - 2;
			graphics.setColor(7500402);
			graphics.fillRect(n4, n5, n6, n7);
			n4 += 2;
			n5 += 2;
			n7 -= 4;
			n6 -= 4;
			graphics.setColor(16777215);
			graphics.fillRect(n4, n5, n6, n7);
			graphics.setColor(3618615);
			// Button and panel positions are computed on the first frame only, with -1 as the "not
			// yet laid out" marker. Later frames reuse them.
			if (this.buttonX == -1) {
				this.buttonX = n4 + (((Image) this.buttonImage2.data).getWidth() >> 1)
						- 2;
				// The button sits 6 pixels above the bottom of the white box, leaving room for the
				// taller of the button image and the dialog text box.
				this.buttonY = n5
						+ n7
						- ((((Image) this.buttonImage2.data).getHeight() > this.dialog.boxHeightInner) ? ((Image) this.buttonImage2.data)
								.getHeight() : this.dialog.boxHeightInner)
						- 4 - 2;
			}
			graphics.fillRect(this.buttonX, this.buttonY,
					((Image) this.buttonImage2.data).getWidth() + 4,
					((Image) this.buttonImage2.data).getHeight() + 4);
			Painter.drawFrameAt(
					this.buttonPressed ? this.buttonImage2 : this.buttonImageAlt,
					this.buttonX + 2, this.buttonY + 2);
			final int n8 = n4
					+ ((((Image) this.buttonImage2.data).getWidth() >> 1) - 2);
			if (this.panelX == -1) {
				this.panelX = n8;
				this.panelY = n5 + 4;
				this.panelWidth = GameCanvas.screenWidth - (n8 << 1);
				this.colA = this.buttonY - this.panelY - 4;
				if (this.activeWidget != null) {
					this.activeWidget.setPosition(this.panelX, this.panelWidth);
					this.activeWidget.setExtent(this.panelY, this.colA);
					this.activeWidget.layoutText();
				}
				this.colB = this.buttonX + ((Image) this.buttonImage2.data).getWidth()
						+ 4 + 2;
				this.colD = this.panelWidth
						- ((Image) this.buttonImage2.data).getWidth() - 4 - 2;
				this.colC = this.buttonY;
				this.colE = this.dialog.boxHeightInner;
				if (this.dialog != null) {
					this.dialog.setPosition(this.colB, this.colD);
					this.dialog.setExtent(this.colC, this.colE);
					this.dialog.layoutText();
				}
			}
		} else {
			// Without animation only the two text boxes and the button are repainted, using the
			// stored layout.
			graphics.setColor(16777215);
			graphics.fillRect(this.activeWidget.originX,
					this.activeWidget.originY, this.activeWidget.boxWidth,
					this.activeWidget.boxHeightInner);
			graphics.fillRect(this.dialog.originX, this.dialog.originY,
					this.dialog.boxWidth, this.dialog.boxHeightInner);
			graphics.setColor(3618615);
			graphics.fillRect(this.buttonX, this.buttonY,
					((Image) this.buttonImage2.data).getWidth() + 4,
					((Image) this.buttonImage2.data).getHeight() + 4);
			Painter.drawFrameAt(
					this.buttonPressed ? this.buttonImage2 : this.buttonImageAlt,
					this.buttonX + 2, this.buttonY + 2);
		}
	}

	private void handleInput(final byte b) {
		this.gameSpeed = 0;
		// Only inputs 3 and 4 release the board view, while gameSpeed is reset for every input.
		if ((b == 3 || b == 4) && this.boardView != null) {
			this.boardView.release();
			this.boardView = null;
		}
	}

	public static void startGame(final String bannerText, final short flags,
			final byte bannerAlign, final byte gameType, final boolean b) {
		GameScene.bannerText = bannerText;
		GameScene.flags = flags;
		GameScene.bannerAlign = bannerAlign;
		GameScene.active2 = true;
		GameScene.instance.activeWidget = null;
		GameScene.gameType = gameType;
		GameScene.pendingIds[0] = -1;
		GameScene.pendingIds[1] = -1;
		setDirY(b ? (byte) 1 : 0);
		// Clearing the key state stops a key pressed before the start from matching the new flags
		// at once.
		GameCanvas.keyState = 0;
	}

	private static void resetIfFinished() {
		if (GameScene.gameType != 0 && GameScene.flags != -1) {
			// A key matching any flag bit ends the prompt. Otherwise the key state is discarded so
			// that only a matching key counts.
			if ((GameScene.flags & GameCanvas.keyState) != 0x0) {
				GameScene.instance.activeWidget = null;
				GameScene.bannerText = null;
				GameScene.pendingIds[0] = -1;
				GameScene.pendingIds[1] = -1;
				GameScene.flags = 0;
				return;
			}
			GameCanvas.keyState = 0;
		}
	}

	// Unit vector from (n, n2) towards (n3, n4) in fixed point, both
	// components packed into 16 bits each; the length comes from Newton steps.
	private static int computeDistance(final int n, final int n2, final int n3,
			final int n4) {
		// Both deltas are halved before squaring; direction is unchanged, but the squared sum
		// shifted left by 16 must still fit an int, so n5² + n6² has to stay below 32768.
		final int n5 = n3 - n >> 1;
		final int n6 = n4 - n2 >> 1;
		int n7 = n5 * n5 + n6 * n6 << 16;
		int n8 = n7 + 65536 >> 1;
		// Eight fixed Newton steps for the square root in 16.16. From (0,0) to (6,8) the halved
		// deltas are 3 and 4, n7 is 25 << 16, and n8 settles at 5 << 16.
		for (int i = 0; i < 8; ++i) {
			n8 = n8 + (int) (((long) n7 << 32) / n8 >> 16) >> 1;
		}
		// The x component goes in the high 16 bits and y in the low 16, each shifted right by 2
		// and masked, so callers must split and sign-extend each half themselves.
		return (FixedMath.fixedDivide(n5 << 16, n8) >> 2 & 0xFFFF) << 16 | (FixedMath
				.fixedDivide(n6 << 16, n8) >> 2 & 0xFFFF);
	}

	private static void drawGauge(final Graphics graphics, int n,
			final int n2, final int n3, final int n4, final int n5,
			final int color, final int color2) {
		// Clamping to 127 keeps the fill no wider than the box.
		if (n > 127) {
			n = 127;
		}
		graphics.setColor(color2);
		graphics.fillRect(n2 - 3, n3 - 3, n4 + 6, n5 + 6);
		graphics.setColor(0);
		graphics.fillRect(n2 - 1, n3 - 1, n4 + 2, n5 + 2);
		graphics.setColor(color);
		graphics
				.fillRect(
						n2,
						n3,
						((int) (((long) (n << 16) * (long) ((n4 << 16) >> 7)) >> 16) >> 16) + 2,
						n5);
	}

	// Tints the palette of raw PNG bytes (PLTE data starts at offset 41)
	// with the given RGB colour.
	public static final void tintImage(final CacheEntry entry, final int n) {
		final byte[] array = (byte[]) entry.data;
		final int n2 = 0xFF & n >> 16;
		final int n3 = 0xFF & n >> 8;
		final int n4 = 0xFF & n;
		// Bytes 35 and 36 are the low half of the big-endian PLTE length that follows the 33-byte
		// signature and IHDR, so this only works when PLTE comes directly after IHDR. The body
		// advances i twice more, so each pass handles one 3-byte entry.
		for (int n5 = 41 + ((array[35] & 0xFF) << 8) + (array[36] & 0xFF), i = 41; i < n5; ++i) {
			// Brightness is r/4 + g/2 + b/4, at most 253.
			final int n6 = (array[i] & 0xFF) >> 2;
			final int n7 = n6 + ((array[i + 1] & 0xFF) >> 1)
					+ ((array[i + 2] & 0xFF) >> 2);
			int n8;
			// Dividing by 192 makes an entry of brightness 192 take exactly the tint colour.
			// Brighter entries would overshoot, hence the clamp to 255.
			if ((n8 = n2 * n7 / 192) > 255) {
				n8 = 255;
			}
			array[i++] = (byte) n8;
			int n9;
			if ((n9 = n3 * n7 / 192) > 255) {
				n9 = 255;
			}
			array[i++] = (byte) n9;
			int n10;
			if ((n10 = n4 * n7 / 192) > 255) {
				n10 = 255;
			}
			array[i] = (byte) n10;
		}
	}
}
