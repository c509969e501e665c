import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
	public byte scrollMode = 2;
	private static int minTypingSpeed;
	public int fontId;
	public int altFontId;
	public int selectedFontId;
	public int selectedAltFontId;
	public byte layoutType;
	public int alignY;
	public int heightLimit;
	public int drawOffsetX;
	public int drawOffsetY;
	public int originX;
	public int originY;
	public int boxWidth;
	public int outerHeight;
	public int bottomEdge;
	public int contentX;
	public int contentY;
	public int contentWidth;
	public int contentHeight;
	public int wrapSlack;
	public int insetLeft;
	public int insetTop;
	public int insetRight;
	public int insetBottom;
	public int lineSpacing;
	public boolean typing = true;
	public boolean hasText;
	public boolean fixedScroll = false;
	public int visibleLineCount;
	public byte alignMode;
	public boolean scrollable;
	public int textInset;
	public byte textAlign;
	public boolean wordWrap;
	public boolean shadowEnabled;
	public int typingSpeed;
	public int typingAcceleration = 0;
	public char[] bodyText;
	public int[] lineStarts;
	public int[] lineLengths;
	public int lineCount;
	public int firstVisibleLine;
	public int typedChars;
	public boolean indentFirst = false;
	public int charOffset;
	public int pageOffset;
	public char[][] lines;
	public Object[] items;
	public int selectedIndex;
	public int topIndex;
	public boolean selectedOnly;
	public boolean wrapAround = true;
	public boolean oneLinePerItem;
	public boolean scrollsForward;
	public boolean modal;
	public boolean pointerTail;
	public boolean pointerTrail;
	public int pointerX;
	public int pointerY;
	public boolean tailFlipped;
	public boolean trailFlipped;
	public static CacheEntry[] iconImages;
	public static byte iconSize;
	public byte iconStyleDefault = 0;
	public byte iconStyleAlt = 0;
	public int borderWidth;
	private boolean arrowDrawn;
	public boolean endReached = true;
	public static CacheEntry[] fontCache = new CacheEntry[5];
	private byte mode = 0;
	public boolean shortLayout;
	private boolean withRatings;
	public boolean decorated;
	public boolean hasBorder;
	public boolean hasTitle;
	private boolean rounded;
	public boolean flatStyle;
	private boolean drawEnabled;
	public boolean showButtons;
	private char[] titleChars;
	public int titleOffset;
	public int titleOffsetY;
	private char[] currentLine = null;
	private String currentLineText = null;
	private char[] remainingText = null;
	private static int barOutlineColor = 0;
	private static int barThumbColor = 0xFFFFFF;
	public int faceColor;
	public int edgeColor;
	public int highlightColor;
	public boolean highlightVisible = true;
	public boolean cursorShown;
	public int cursorWidth;
	public int cursorX;
	public boolean showArrow;
	public byte iconStyle = 0;
	public AnimatedSprite menuCommand;
	private static CacheEntry spriteSheet;
	private AnimatedSprite ratingAnimMode0;
	private AnimatedSprite ratingAnimMode1;
	private AnimatedSprite ratingAnimMode2;
	private AnimatedSprite topRatingAnimMode0;
	private int maxRatingAnimWidth;
	private int[] ratingLines;
	public static final int[] rowColors = new int[]{0x26B734, 0xDD88EF, 0x4ABCF8, 0xD52228};
	public static CacheEntry[] slotImages;
	public static CacheEntry markerImage;
	public static CacheEntry thumbImage;
	public int iconCellWidth;
	public int iconCellHeight;
	public byte slotsPerRow;
	public byte rowCount;
	public byte[] rowStarts;
	public byte[] rowSizes;
	public int initialTop = -1;
	public static int defaultFaceColor;
	public static int defaultEdgeColor;
	public static int defaultHighlight;
	private int blinkPeriod = GameCanvas.frameMs << 3;
	private int dotTimer = blinkPeriod;
	private boolean dotBlink = false;
	private int bottomArrowTimer = blinkPeriod;
	private boolean bottomArrowBlink = false;
	private boolean spacedLine = false;

	public static final GlyphSet fontById(int i) {
		if (i == -1) {
			return null;
		}

		if (fontCache[i] == null) {
			switch (i) {
				case 1:
					GlyphSet.setBoldDefault(false);
					GlyphSet.setTint(0xff, 0xff, 0xff);
					fontCache[i] = ImageCache.loadResource("00.fpak", 3);
					break;
				case 2:
					GlyphSet.setBoldDefault(false);
					GlyphSet.setTint(0, 0, 0);
					fontCache[i] = ImageCache.loadResource("01.fpak", 3);
					break;
				case 3:
					fontCache[i] = fontById(2).acquireVariant((short) 22, 1);
					break;
				case 4:
					GlyphSet.setBoldDefault(true);
					GlyphSet.setTint(0xff, 0xff, 0xff);
					fontCache[i] = ImageCache.loadResource("01.fpak", 3);
					break;
				default:
					i = 0;
					GlyphSet.setBoldDefault(false);
					GlyphSet.setTint(0, 0, 0);
					fontCache[0] = ImageCache.loadResource("00.fpak", 3);
					break;
			}
		}

		return (GlyphSet) (fontCache[i].value);
	}

	public static final void loadIcons() {
		defaultFaceColor = 0xFFFFFF;
		defaultEdgeColor = 0x7D3B3F;
		defaultHighlight = 0xC59A92;
		fontById(0);
		fontById(1);
		fontById(2);
		fontById(3);
		fontById(4);
		iconImages = new CacheEntry[3];
		CacheEntry sheet = ImageCache.acquireById((short) 1060, 5);
		iconImages[0] = Painter.wrapImage(sheet);
		iconSize = (byte) (((Image) iconImages[0].value).getWidth() >> 1);
		Painter.setPaletteEntry(sheet, 1, 0xFF0000);
		Painter.updateChecksum(sheet, 0);
		iconImages[1] = Painter.wrapImage(sheet);
		Painter.replaceColor(sheet, 0xFF0000, defaultHighlight);
		Painter.replaceColor(sheet, 0x010101, defaultEdgeColor);
		Painter.updateChecksum(sheet, 0);
		iconImages[2] = Painter.wrapImage(sheet);
		ImageCache.release(sheet.index);
		sheet = ImageCache.acquireById((short) 1062, 5);
		Painter.replaceColor(sheet, 0xC81717, 0);
		Painter.updateChecksum(sheet, 0);
		thumbImage = Painter.wrapImage(sheet);
		ImageCache.release(sheet.index);
		spriteSheet = ImageCache.acquireById((short) 1058, 1);
	}

	public Menu(byte layoutType, int font, int altFont, byte align, int originX, int alignY, int boxW, int boxH) {
		this.layoutType = layoutType;
		this.fontId = font;
		this.altFontId = altFont;
		this.alignMode = align;
		wordWrap = true;
		oneLinePerItem = false;
		textAlign = 0;
		wrapSlack = 0;
		wrapSlack = 0;
		lineSpacing = 0;
		textInset = 0;
		this.alignY = alignY;
		this.heightLimit = boxH;
		switch (this.alignMode) {
			case 0:
				if (this.alignY + this.heightLimit > GameCanvas.screenHeight) {
					this.heightLimit = GameCanvas.screenHeight - this.alignY;
				}
				break;
			case 1:
				if (this.heightLimit > this.alignY) {
					this.heightLimit = this.alignY;
				}
				break;
			default:
				if (this.heightLimit > GameCanvas.screenHeight) {
					this.heightLimit = GameCanvas.screenHeight;
				}
				break;
		}

		setPosition(originX, boxW);
		setHorizontalInsets(2, 2);
		setVerticalInsets(1, 1);
		titleChars = null;
		hasTitle = false;
		drawEnabled = true;
		decorated = false;
		hasBorder = true;
		faceColor = 0;
		edgeColor = 0;
		highlightColor = 0;
		textInset = 0;
		showButtons = true;
	}

	public final boolean handleKey(int key) {
		if (this.layoutType == 0) {
			if (this.typing) {
				this.typingSpeed += typingAcceleration;
				if (key != 8) {
					return false;
				}
				this.typing = false;
			} else {
				switch (key) {
					case 8:
						if (!this.fixedScroll && this.firstVisibleLine < this.lineCount - this.visibleLineCount) {
							final int pageEnd = this.firstVisibleLine + this.visibleLineCount;
							this.firstVisibleLine += this.visibleLineCount;
							if (this.firstVisibleLine > this.lineCount - this.visibleLineCount) {
								this.firstVisibleLine = this.lineCount - this.visibleLineCount;
								this.endReached = true;
							} else if (this.firstVisibleLine == this.lineCount - this.visibleLineCount) {
								this.endReached = true;
							}
							if (this.typingSpeed != 0) {
								this.typing = true;
								this.typedChars = 0;
								for (int line = this.firstVisibleLine; line < pageEnd; ++line) {
									this.typedChars += this.lineLengths[line];
								}
							}
						} else if (GameScene.instance.isPlayingScript()) {
							if (this.endReached) return true;
						} else return true;
						break;
					case 1:
						if (firstVisibleLine > 0) {
							--firstVisibleLine;
						}
						break;
					case 6:
						if (firstVisibleLine < lineCount - visibleLineCount) {
							++firstVisibleLine;
						}
						if (firstVisibleLine >= lineCount - visibleLineCount) {
							endReached = true;
						}
						break;
				}
			}
		} else {
			switch (key) {
				case 8:
					if (GameScene.instance.isPlayingScript()) {
						if (this.endReached) return true;
					} else return true;
					break;
				case 1:  //UP
					stepUp();
					break;
				case 6:  //DOWN
					stepDown();
					break;
				case 2:  //LEFT
					this.endReached = false;
					stepBack();
					break;
				case 5:  //RIGHT
					this.endReached = false;
					stepForward();
					break;
				case -6:
					if (this.modal) {
						this.selectedIndex = lines.length - 1;
					} else if (this.scrollsForward) {
						this.selectedIndex = 0;
					}
					break;
				case Integer.MAX_VALUE:
					if (this.modal) {
						this.selectItem(GameScene.levelText(624));
					}
					break;
			}
		}
		return false;
	}

	private void stepBack() {
		if (mode == 3) {
			currentLineText = null;
			currentLine = null;
			remainingText = null;
			if (selectedIndex > 0) {
				--selectedIndex;
				charOffset = 0;
				if (topIndex > selectedIndex) {
					topIndex = selectedIndex;
				}
			} else if (wrapAround) {
				selectedIndex = lines.length - 1;
				charOffset = 0;
				pageOffset = 0;
				topIndex = selectedIndex;
				int linesUsed = 1;
				if (!oneLinePerItem) {
					linesUsed = itemLineCount(lines[topIndex]);
				}

				while (topIndex > 0) {
					--topIndex;
					if (oneLinePerItem) {
						linesUsed++;
					} else {
						linesUsed += itemLineCount(lines[topIndex]);
					}

					if (linesUsed > visibleLineCount) {
						++topIndex;
						break;
					}
				}
			}
			currentLine = lines[selectedIndex];
			currentLineText = new String(currentLine);
			remainingText = currentLineText.substring(charOffset, currentLine.length).toCharArray();
			highlightColor = rowColors[selectedIndex];
			faceColor = rowColors[selectedIndex];
		} else if (charOffset > 0) {
			// find the line break just before the current offset
			int previousBreak = 0;
			char[] lineChars = lines[selectedIndex];
			for (int pos = 0; pos < charOffset; pos = findBreak(fontId, lineChars, pos, contentWidth, contentWidth, wordWrap)) {
				previousBreak = pos;
			}
			charOffset = previousBreak;
		}
	}

	private void stepUp() {
		if (mode == 3) {
			if (charOffset > 0) {
				int previousBreak = 0;
				char[] lineChars = lines[selectedIndex];
				for (int pos = 0; pos < charOffset; pos = findBreak(fontId, lineChars, pos, contentWidth, contentWidth, wordWrap)) {
					previousBreak = pos;
				}
				charOffset = previousBreak;
				remainingText = currentLineText.substring(charOffset, currentLine.length).toCharArray();
			}
		} else if (charOffset > 0 && !oneLinePerItem) {
			stepBack();
		} else if (selectedIndex > 0) {
			--selectedIndex;
			charOffset = 0;
			if (topIndex > selectedIndex) {
				topIndex = selectedIndex;
			}
		} else if (wrapAround) {
			selectedIndex = lines.length - 1;
			charOffset = 0;
			pageOffset = 0;
			topIndex = selectedIndex;
			int linesUsed = 1;
			if (!oneLinePerItem) {
				linesUsed = itemLineCount(lines[topIndex]);
			}
			while (topIndex > 0) {
				--topIndex;
				if (oneLinePerItem) {
					linesUsed++;
				} else {
					linesUsed += itemLineCount(lines[topIndex]);
				}
				if (linesUsed > visibleLineCount) {
					++topIndex;
					return;
				}
			}
		}
	}

	private void stepForward() {
		if (mode == 3) {
			currentLineText = null;
			currentLine = null;
			remainingText = null;
			if (selectedIndex < lines.length - 1) {
				++selectedIndex;
				charOffset = 0;
				pageOffset = 0;
				int linesUsed = 0;

				for (int itemIndex = topIndex; itemIndex <= selectedIndex; ++itemIndex) {
					if (oneLinePerItem) {
						linesUsed++;
					} else {
						linesUsed += itemLineCount(lines[itemIndex]);
					}
				}

				while (linesUsed > visibleLineCount && topIndex < selectedIndex) {
					if (oneLinePerItem) {
						linesUsed--;
					} else {
						linesUsed -= itemLineCount(lines[topIndex]);
					}
					++topIndex;
				}
			} else if (wrapAround) {
				selectedIndex = 0;
				charOffset = 0;
				pageOffset = 0;
				topIndex = 0;
			}
			currentLine = lines[selectedIndex];
			currentLineText = new String(currentLine);
			remainingText = currentLineText.substring(charOffset, currentLine.length).toCharArray();
			highlightColor = rowColors[selectedIndex];
			faceColor = rowColors[selectedIndex];
		} else if (pageOffset > 0) {
			charOffset = pageOffset;
		}
	}

	private void stepDown() {
		if (mode == 3) {
			if (pageOffset > 0) {
				charOffset = pageOffset;
				remainingText = currentLineText.substring(charOffset, currentLine.length).toCharArray();
			}
		} else if (pageOffset > 0 && !oneLinePerItem) {
			stepForward();
		} else if (selectedIndex < lines.length - 1) {
			++selectedIndex;
			charOffset = 0;
			pageOffset = 0;
			int linesUsed = 0;

			for (int itemIndex = topIndex; itemIndex <= selectedIndex; ++itemIndex) {
				if (oneLinePerItem) {
					linesUsed++;
				} else {
					linesUsed += itemLineCount(lines[itemIndex]);
				}
			}

			while (linesUsed > visibleLineCount && topIndex < selectedIndex) {
				if (oneLinePerItem) {
					linesUsed--;
				} else {
					linesUsed -= itemLineCount(lines[topIndex]);
				}

				++topIndex;
			}
		} else {
			if (wrapAround) {
				selectedIndex = 0;
				charOffset = 0;
				pageOffset = 0;
				topIndex = 0;
			}
		}
	}

	private void paintBackground(Graphics g) {
		if (!drawEnabled) {
			return;
		}
		if (rounded) {
			g.setColor(edgeColor);
			g.fillArc(originX + drawOffsetX, originY + drawOffsetY, 10, 10, 90, 90);
			g.fillRect(originX + drawOffsetX + 5, originY + drawOffsetY, boxWidth - 10, 5);
			g.fillArc(originX + drawOffsetX + (boxWidth - 5 - 5), originY + drawOffsetY, 10, 10, 0, 90);
			g.fillRect(originX + drawOffsetX, originY + drawOffsetY + 5, boxWidth, outerHeight - 10);
			g.fillArc(originX + drawOffsetX, originY + drawOffsetY + (outerHeight - 5 - 5), 10, 10, 180, 90);
			g.fillRect(originX + drawOffsetX + 5, originY + drawOffsetY + (outerHeight - 5), boxWidth - 10, 5);
			g.fillArc(originX + drawOffsetX + (boxWidth - 5 - 5), originY + drawOffsetY + (outerHeight - 5 - 5), 10, 10, 270, 90);
			g.setColor(faceColor);
			g.fillArc(originX + borderWidth + drawOffsetX, originY + borderWidth + drawOffsetY, 10, 10, 90, 90);
			g.fillRect(originX + borderWidth + drawOffsetX + 5, originY + borderWidth + drawOffsetY, boxWidth - (borderWidth << 1) - 10, 5);
			g.fillArc(originX + borderWidth + drawOffsetX + (boxWidth - (borderWidth << 1) - 5 - 5), originY + borderWidth + drawOffsetY, 10, 10, 0, 90);
			g.fillRect(originX + borderWidth + drawOffsetX, originY + borderWidth + drawOffsetY + 5, boxWidth - (borderWidth << 1), outerHeight - (borderWidth << 1) - 10);
			g.fillArc(originX + borderWidth + drawOffsetX, originY + borderWidth + drawOffsetY + (outerHeight - (borderWidth << 1) - 5 - 5), 10, 10, 180, 90);
			g.fillRect(originX + borderWidth + drawOffsetX + 5, originY + borderWidth + drawOffsetY + (outerHeight - (borderWidth << 1) - 5), boxWidth - (borderWidth << 1) - 10, 5);
			g.fillArc(originX + borderWidth + drawOffsetX + (boxWidth - (borderWidth << 1) - 5 - 5), originY + borderWidth + drawOffsetY + (outerHeight - (borderWidth << 1) - 5 - 5), 10, 10, 270, 90);
		} else if (flatStyle) {
			g.setColor(edgeColor);
			g.fillRect(originX + drawOffsetX, originY + drawOffsetY, boxWidth, outerHeight);
			g.setColor(faceColor);
			g.fillRect(originX + borderWidth + drawOffsetX, originY + borderWidth + drawOffsetY, boxWidth - (borderWidth << 1), outerHeight - (borderWidth << 1));
		} else {
			int minX = originX + borderWidth + drawOffsetX;
			int minY = originY + borderWidth + drawOffsetY;
			int maxX = minX + boxWidth - (borderWidth << 1);
			int maxY = minY + outerHeight - (borderWidth << 1);
			if (decorated) {
				if (spriteSheet == null) {
					spriteSheet = ImageCache.acquireById((short) 1058, 1);
				}
				g.setClip(minX, minY, boxWidth - ((borderWidth - 1) << 1), outerHeight - ((borderWidth - 1) << 1));
				for (int tileX = minX; tileX <= maxX; tileX += 24) {
					for (int tileY = minY; tileY <= maxY; tileY += 24) {
						Painter.drawFrameRegion(spriteSheet, 52, 11, 24, 24, 0, tileX, tileY);
					}
				}
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (showButtons) {
					int buttonY = originY + 2;
					if (shortLayout) {
						Painter.drawFrameRegion(spriteSheet, 0, 20, 24, 24, 3, originX + boxWidth - 24 - 4 - 2, originY + 4 + 2);
					} else {
						Painter.drawFrameRegion(spriteSheet, 37, 0, 44, 10, 0, originX + boxWidth - 44 - 2 - 3, buttonY);
						Painter.drawFrameRegion(spriteSheet, 37, 12, 15, 31, 0, originX + boxWidth - 15 - 2, buttonY + 10);
					}
					Painter.drawFrameRegion(spriteSheet, 0, 20, 24, 24, 5, originX + 4 + 2, buttonY + 4);
					Painter.drawFrameRegion(spriteSheet, 0, 20, 24, 24, 0, originX + 4 + 2, originY + outerHeight - 24 - 4 - 2);
					Painter.drawFrameRegion(spriteSheet, 0, 20, 24, 24, 2, originX + boxWidth - 24 - 4 - 2, originY + outerHeight - 24 - 4 - 2);
					Painter.drawFrameRegion(spriteSheet, 25, 0, 11, 43, 0, originX + 1, minY + (maxY - minY - 43 >> 1));
					Painter.drawFrameRegion(spriteSheet, 25, 0, 11, 43, 2, originX + boxWidth - 11 - 1, minY + (maxY - minY - 43 >> 1));
				}
				if (hasTitle) {
					Painter.drawFrameRegion(spriteSheet, 25, 0, 11, 43, 5, originX + (boxWidth - 43 >> 1), originY + titleOffsetY);
					int titlePadding = 15 + borderWidth << 1;
					int lineY = originY + titleOffsetY - titleOffset;
					int end = 0;
					for (int start = 0; start < titleChars.length; start = end) {
						if ((end = findBreak(0, titleChars, end, boxWidth - titlePadding, boxWidth - titlePadding, true)) < 0) {
							end = titleChars.length;
						}
						int lineX = originX + (boxWidth - fontById(0).stringWidth(titleChars, start, end - start) >> 1);
						Painter.primaryFont = fontById(0);
						Painter.shadowFont = null;
						Painter.shadowEnabled = false;
						Painter.drawText(titleChars, start, end - start, lineX, lineY);
						lineY += fontById(0).fontHeight + lineSpacing;
					}
				}
			}
			if (hasBorder) {
				g.setColor(edgeColor);
				for (int j = borderWidth - 1; j >= 0; --j) {
					g.drawRect(originX + j, originY + j, boxWidth - (j << 1), outerHeight - (j << 1) - 1);
				}
			}
		}
	}

	private void paintLines(Graphics g) {
		int y = contentY + drawOffsetY;
		int iconIndex = 0;
		g.setClip(contentX, contentY, contentX + contentWidth + 2 + maxRatingAnimWidth + 4 + 4, contentHeight);
		int iconLine;
		// nearest icon line above the first visible line
		for (iconLine = firstVisibleLine - 1; iconLine >= 0 && bodyText[lineStarts[iconLine]] != '\u0001'; iconLine--);

		if (iconLine >= 0 && iconLine < firstVisibleLine) {
			for (int i = 0; i < ratingLines.length; i++) {
				if (ratingLines[i] == iconLine) {
					iconIndex = i;
					break;
				}
			}

			int iconY = y - (firstVisibleLine - iconLine) * (fontById(fontId).fontHeight + lineSpacing);
			int iconX = contentX + contentWidth + 2 + maxRatingAnimWidth;
			byte frame;
			if ((frame = (byte) (GameScene.instance.levelResults[iconIndex][0] << 1)) > 10) {
				frame = 10;
			}
			int dx;
			int dy;
			switch (GameScene.instance.levelResults[iconIndex][2]) {
				case 1:
					ratingAnimMode1.playSequence(frame, false, true);
					ratingAnimMode1.advance();
					dx = RandomUtil.abs(ratingAnimMode1.getRightEdge());
					dy = RandomUtil.abs(ratingAnimMode1.getTopEdge());
					ratingAnimMode1.drawAt(iconX - dx, iconY + dy, false, false);
					break;
				case 2:
					ratingAnimMode2.playSequence(frame, false, true);
					ratingAnimMode2.advance();
					dx = RandomUtil.abs(ratingAnimMode2.getRightEdge());
					dy = RandomUtil.abs(ratingAnimMode2.getTopEdge());
					ratingAnimMode2.drawAt(iconX - dx, iconY + dy, false, false);
					break;
				default:
					if (frame == 10) {
						topRatingAnimMode0.playSequence(frame, false, true);
						topRatingAnimMode0.advance();
						dx = RandomUtil.abs(topRatingAnimMode0.getRightEdge());
						dy = RandomUtil.abs(topRatingAnimMode0.getTopEdge());
						topRatingAnimMode0.drawAt(iconX - dx, iconY + dy, false, false);
					} else {
						ratingAnimMode0.playSequence(frame, false, true);
						ratingAnimMode0.advance();
						dx = RandomUtil.abs(ratingAnimMode0.getRightEdge());
						dy = RandomUtil.abs(ratingAnimMode0.getTopEdge());
						ratingAnimMode0.drawAt(iconX - dx, iconY + dy, false, false);
					}
			}

			iconX += 2;
			for (int col = GameScene.barCells; col > 0; col--) {
				Painter.drawFrameRegion(spriteSheet, 77, 15, 4, 4, 0, iconX, iconY);
				if (col <= GameScene.instance.levelResults[iconIndex][0]) {
					g.setColor(0x259538);
					g.fillRect(iconX + 1, iconY + 1, 2, 2);
				}
				iconY += 6;
			}
			iconIndex++;
		}

		int drawn = 0;
		for (int i = firstVisibleLine; i < lineCount && i < firstVisibleLine + visibleLineCount; i++) {
			if (typing && drawn >= typedChars) {
				break;
			}

			int length = lineLengths[i];
			if (typing && lineLengths[i] + drawn > typedChars) {
				length = typedChars - drawn;
			}

			if (bodyText[lineStarts[i]] == '\u0001' && iconIndex < GameScene.instance.levelResults.length) {
				int iconY = y;
				int iconX = contentX + contentWidth + 2 + maxRatingAnimWidth;
				byte frame;
				if ((frame = (byte) (GameScene.instance.levelResults[iconIndex][0] << 1)) > 10) {
					frame = 10;
				}
				int dx;
				int dy;
				switch (GameScene.instance.levelResults[iconIndex][2]) {
					case 1:
						ratingAnimMode1.playSequence(frame, false, true);
						ratingAnimMode1.advance();
						dx = RandomUtil.abs(ratingAnimMode1.getRightEdge());
						dy = RandomUtil.abs(ratingAnimMode1.getTopEdge());
						ratingAnimMode1.drawAt(iconX - dx, iconY + dy, false, false);
						break;
					case 2:
						ratingAnimMode2.playSequence(frame, false, true);
						ratingAnimMode2.advance();
						dx = RandomUtil.abs(ratingAnimMode2.getRightEdge());
						dy = RandomUtil.abs(ratingAnimMode2.getTopEdge());
						ratingAnimMode2.drawAt(iconX - dx, iconY + dy, false, false);
						break;
					default:
						if (frame == 10) {
							topRatingAnimMode0.playSequence(frame, false, true);
							topRatingAnimMode0.advance();
							dx = RandomUtil.abs(topRatingAnimMode0.getRightEdge());
							dy = RandomUtil.abs(topRatingAnimMode0.getTopEdge());
							topRatingAnimMode0.drawAt(iconX - dx, iconY + dy, false, false);
						} else {
							ratingAnimMode0.playSequence(frame, false, true);
							ratingAnimMode0.advance();
							dx = RandomUtil.abs(ratingAnimMode0.getRightEdge());
							dy = RandomUtil.abs(ratingAnimMode0.getTopEdge());
							ratingAnimMode0.drawAt(iconX - dx, iconY + dy, false, false);
						}
				}

				iconX += 2;
				for (int col = GameScene.barCells; col > 0; col--) {
					Painter.drawFrameRegion(spriteSheet, 77, 15, 4, 4, 0, iconX, iconY);
					if (col <= GameScene.instance.levelResults[iconIndex][0]) {
						g.setColor(0x259538);
						g.fillRect(iconX + 1, iconY + 1, 2, 2);
					}
					iconY += 6;
				}
				iconIndex++;
			}

			Painter.drawText(bodyText, lineStarts[i], length, contentX + drawOffsetX, y);
			drawn += length;
			y += fontById(fontId).fontHeight + lineSpacing;
		}

		if (typing) {
			if (drawn >= typedChars) {
				typedChars += typingSpeed;
			} else {
				typing = false;
			}
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final void selectItem(String s) {
		int itemIndex = items.length - 1;
		boolean found = false;

		for (; !found && itemIndex >= 0; --itemIndex) {
			if (items[itemIndex].equals(s)) {
				selectedIndex = itemIndex;
				if (itemIndex + 1 > visibleLineCount) {
					topIndex = itemIndex - visibleLineCount + 1;
				}
				found = true;
			}
		}
	}

	public final void setText(String text) {
		bodyText = text.toCharArray();
		layoutText();
	}

	public final void setItems(Object[] labels, Object[] values) {
		currentLine = null;
		currentLineText = null;
		remainingText = null;
		hasText = true;
		topIndex = 0;
		selectedIndex = 0;
		lines = new char[labels.length][];
		int i;
		for (i = 0; i < labels.length; i++) {
			lines[i] = ((String) (labels[i])).toCharArray();
		}

		if (values != null) {
			this.items = values;

			if (this.items != null && this.items.length > 0 && this.items[0] instanceof ScriptEvent) {
				byte rowStart = 0;
				rowCount = (byte) ((this.items.length + slotsPerRow - 1) / slotsPerRow);
				rowStarts = new byte[rowCount];
				this.rowSizes = new byte[rowCount];
				for (i = 0; i < rowCount; i++) {
					rowStarts[i] = rowStart;
					rowStart += slotsPerRow;
					this.rowSizes[i] = (byte) ((rowStart < this.items.length ? rowStart : this.items.length) - rowStarts[i]);
				}

				if (initialTop == -1) {
					initialTop = contentY;
				}
				charOffset = 0;
				insetTop = rowCount * iconCellHeight - 4;
				int maxHeight = heightLimit;
				visibleLineCount = countFittingLines(fontById(this.fontId).fontHeight, maxHeight, insetTop, insetBottom, lineSpacing);
				int top = alignY;
				switch (this.alignMode) {
					case 0:
						break;
					case 1:
						top -= zeroOffset();
						top -= maxHeight;
						break;
					default:
						top -= maxHeight >> 1;
						break;
				}
				setBounds(top, maxHeight);
				highlightColor = rowColors[this.selectedIndex];
				faceColor = rowColors[this.selectedIndex];
			}
		}

		if (!scrollable) {
			int linesUsed = 0;

			if (!oneLinePerItem) {
				for (i = 0; i < labels.length && (linesUsed += itemLineCount(lines[i])) <= visibleLineCount; i++);
			}

			setScrollable(i < labels.length);
		}
	}

	public final void layoutText() {
		lineCount = 0;
		alignY = originY;
		heightLimit = outerHeight;
		relayout();
		lineCount = countLines(fontId, bodyText, contentWidth - wrapSlack, contentWidth, 0, false);
		if (setScrollable(lineCount > visibleLineCount)) {
			lineCount = 0;
			for (int pos = 0; pos >= 0; pos = findBreak(fontId, bodyText, pos, contentWidth - wrapSlack, contentWidth, wordWrap)) {
				++lineCount;
			}
		}

		int p = 0;
		lineStarts = new int[lineCount];
		lineLengths = new int[lineCount];
		for (int line = 0; line < lineCount; ++line) {
			lineStarts[line] = p;
			p = findBreak(fontId, bodyText, p, contentWidth - wrapSlack, contentWidth, wordWrap);
			if (p >= 0) {
				lineLengths[line] = p;
			} else {
				lineLengths[line] = bodyText.length;
			}

			lineLengths[line] -= lineStarts[line];
		}

		firstVisibleLine = 0;
		typedChars = 0;
		setTypingSpeed(typingSpeed);
	}

	private void layoutWithIcons(String text) {
		int availableWidth = 0;
		if (GameScene.instance.levelResults[0][2] == 0) {
			if (GameScene.instance.levelResults[0][0] << 1 >= 10) {
				availableWidth = contentWidth + maxRatingAnimWidth - topRatingAnimMode0.sprite.boundsWidth;
			} else {
				availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode0.sprite.boundsWidth;
			}
		} else if (GameScene.instance.levelResults[0][2] == 1) {
			availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode1.sprite.boundsWidth;
		} else if (GameScene.instance.levelResults[0][2] == 2) {
			availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode2.sprite.boundsWidth;
		}
		hasText = true;
		bodyText = text.toCharArray();
		lineCount = 0;
		lineCount = countLines(0, bodyText, availableWidth - wrapSlack, availableWidth, 0, false);
		if (setScrollable(lineCount > visibleLineCount)) {
			lineCount = 0;
			int iconCursor = 0;
			for (int pos = 0; pos >= 0; pos = findBreak(0, bodyText, pos, availableWidth - wrapSlack, availableWidth, wordWrap)) {
				// lines starting with an icon marker are narrower
				if (bodyText[pos] == '\u0001') {
					if (GameScene.instance.levelResults[iconCursor][2] == 0) {
						if (GameScene.instance.levelResults[iconCursor][0] << 1 >= 10) {
							availableWidth = contentWidth + maxRatingAnimWidth - topRatingAnimMode0.sprite.boundsWidth;
						} else {
							availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode0.sprite.boundsWidth;
						}
					} else if (GameScene.instance.levelResults[iconCursor][2] == 1) {
						availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode1.sprite.boundsWidth;
					} else if (GameScene.instance.levelResults[iconCursor][2] == 2) {
						availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode2.sprite.boundsWidth;
					}
					iconCursor++;
				}
				lineCount++;
			}
		}
		int p = 0;
		int iconCursor = 0;
		lineStarts = new int[lineCount];
		lineLengths = new int[lineCount];
		for (int line = 0; line < lineCount; line++) {
			lineStarts[line] = p;
			int lineFont = 0;
			if (bodyText[p] == '\u0001') {
				if (GameScene.instance.levelResults[iconCursor][2] == 0) {
					if (GameScene.instance.levelResults[iconCursor][0] << 1 >= 10) {
						availableWidth = contentWidth + maxRatingAnimWidth - topRatingAnimMode0.sprite.boundsWidth;
					} else {
						availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode0.sprite.boundsWidth;
					}
				} else if (GameScene.instance.levelResults[iconCursor][2] == 1) {
					availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode1.sprite.boundsWidth;
				} else if (GameScene.instance.levelResults[iconCursor][2] == 2) {
					availableWidth = contentWidth + maxRatingAnimWidth - ratingAnimMode2.sprite.boundsWidth;
				}
				lineFont = 2;
				iconCursor++;
			}

			p = findBreak(lineFont, bodyText, p, availableWidth - wrapSlack, availableWidth, wordWrap);
			if (p >= 0) {
				lineLengths[line] = p;
			} else {
				lineLengths[line] = bodyText.length;
			}
			lineLengths[line] -= lineStarts[line];
		}

		firstVisibleLine = 0;
		typedChars = 0;
		setTypingSpeed(typingSpeed);
	}

	private void paintScrollIndicator(Graphics g) {
		if (layoutType == 0) {
			paintScroll(g, firstVisibleLine, firstVisibleLine + visibleLineCount, lineCount, mode);
		} else if (mode == 3) {
			paintScroll(g, selectedIndex, selectedIndex + 1, lines.length, mode);
		} else {
			paintScroll(g, topIndex, topIndex + visibleLineCount, lines.length, mode);
		}
	}

	private void paintSelection(Graphics g, int y) {
		if (!drawEnabled) {
			return;
		}
		int gapAbove = spacedLine ? lineSpacing : 0;
		if (highlightVisible) {
			g.setColor(highlightColor);
			g.fillRect(originX + borderWidth, y - gapAbove, boxWidth - (borderWidth << 1), fontById(fontId).fontHeight + gapAbove);
		}
		if (cursorShown) {
			g.setColor(highlightColor);
			g.fillRect(cursorX, y - gapAbove, cursorWidth, fontById(fontId).fontHeight + gapAbove);
		}
		if (showArrow && !arrowDrawn) {
			arrowDrawn = true;
			Painter.drawFrameRegion(spriteSheet, 0, 0, 21, 19, 0, cursorX - 21, y + (fontById(fontId).fontHeight >> 1) - 9);
		}
	}

	// speech-bubble trail of ellipses from the pointer towards the box
	private void paintBubbleTrail(Graphics g, int x, int y, boolean flip, boolean inner)
	{
		int halfWidth = GameCanvas.screenWidth / 2;
		int tipX = flip ? x - halfWidth / 7 : x + halfWidth / 7;
		int dirY = originY > y ? 1 : -1;
		int bend = tipX > x ? -1 : 1;
		int length = (originY - y) * dirY;
		int maxSize = length / 5;
		int minSize = maxSize / 4;
		int gap = maxSize / 3;
		int size;
		for (int step = 0; step < length; step += Math.max(size + gap, 1))
		{
			size = minSize + (maxSize - minSize) * step / length;
			int centerX = x + (tipX - x) * step / length;
			int left = centerX - (size >> 1);
			int ellipseX = left + bend * ((length - step) * step) / length;
			int ellipseY = y + step * dirY;
			if (ellipseY + size > bottomEdge && size > 2) {
				if (!inner) {
					g.setColor(edgeColor);
					g.fillArc(ellipseX, ellipseY, size * 4 / 3, size, 0, 360);
				} else {
					g.setColor(faceColor);
					g.fillArc(ellipseX + 1, ellipseY + 1, size * 4 / 3 - 2, size - 2, 0, 360);
				}
			}
		}
	}

	// triangular speech-bubble tail towards the pointer
	private void paintBubbleTail(Graphics g, int x, int y, boolean flip)
	{
		int dirY = originY > y ? 1 : -1;
		int side = !flip ? 1 : -1;
		int far;
		int near;
		if (dirY == 1) {
			far = originY;
			near = y;
		} else {
			far = y;
			near = bottomEdge;
		}
		int size = (far - near) / 3;
		int apexY = dirY == 1 ? originY - size : bottomEdge + size;
		int left = x;
		int baseY = dirY == 1 ? originY : bottomEdge - borderWidth;
		int right = x - side * size / 2;
		g.setColor(faceColor);
		if (left > right) {
			int t = left;
			left = right;
			right = t;
		}
		for (int lineX = left + 1; lineX < right; lineX++) {
			g.drawLine(x, apexY, lineX, baseY);
		}
		g.drawLine(left, baseY, right, baseY);
		g.setColor(edgeColor);
		g.drawLine(x, apexY, left, baseY);
		g.drawLine(x, apexY, right, baseY);
		g.drawLine(right, baseY, right + 1, baseY);
		g.setColor(0xFF0000);
	}

	private void paintScroll(Graphics g, int shownFrom, int shownTo, int total, byte type) {
		if (scrollable && scrollMode != 0) {
			if (type == 0) {
				int topY = originY + (shownFrom * outerHeight / total) + drawOffsetY;
				int bottomY = originY + (shownTo * outerHeight / total) + drawOffsetY;
				int x = 0 + drawOffsetX;
				if (scrollMode == 2) {
					x = originX + boxWidth - 3 - 1 + drawOffsetX;
				}

				g.setColor(0xDBD8D1);
				g.fillRect(x + 1, topY + 1, 2, bottomY - topY - 2);
				g.setColor(barOutlineColor);
				g.drawRect(x, originY + drawOffsetY, 3, outerHeight - 1);
				g.fillRect(x + 1, topY, 2, 1);
				g.fillRect(x + 1, bottomY - 1, 2, 1);
			} else if (type == 1) {
				if (endReached) {
					bottomArrowBlink = true;
				} else {
					bottomArrowTimer -= GameCanvas.accumulatedMs;
					if (bottomArrowTimer <= 0) {
						bottomArrowBlink = !bottomArrowBlink;
						bottomArrowTimer = blinkPeriod;
					}
				}

				int topY = contentY + ((Image) thumbImage.value).getHeight() + drawOffsetY;
				int bottomY = contentY + contentHeight - ((Image) thumbImage.value).getHeight() - 1 + drawOffsetY;
				int x = originX + boxWidth - borderWidth - 2 - ((Image) thumbImage.value).getWidth() + (((Image) thumbImage.value).getWidth() - 4 >> 1) + drawOffsetX;
				int barLength = bottomY - topY;
				int thumbTop = contentY + shownFrom * barLength / total + ((Image) thumbImage.value).getHeight() + 1 + drawOffsetY;
				int thumbBottom = contentY + shownTo * barLength / total + ((Image) thumbImage.value).getHeight() + drawOffsetY;
				g.setColor(barOutlineColor);
				g.drawRect(x, topY, 4, barLength);
				g.setColor(barThumbColor);
				g.fillRect(x + 1, thumbTop + (((thumbTop - 1) == topY) ? 0 : 1), 3, thumbBottom - thumbTop - (((thumbTop - 1) == topY) ? 0 : 1));
				int arrowX = x - (((Image) thumbImage.value).getWidth() - 4 >> 1);
				int arrowY = topY - ((Image) thumbImage.value).getHeight() + 1;
				Painter.drawFrameRegion(thumbImage, 0, 0, ((Image) thumbImage.value).getWidth(), ((Image) thumbImage.value).getHeight(), 0, arrowX, arrowY);
				if (bottomArrowBlink) {
					Painter.drawFrameRegion(thumbImage, 0, 0, ((Image) thumbImage.value).getWidth(), ((Image) thumbImage.value).getHeight(), 3, arrowX, bottomY);
				}
			} else if (type == 2) {
				int arrowX = originX + ((boxWidth - (iconSize >> 1)) >> 1);
				int arrowY = originY + borderWidth + (iconSize >> 1) + 2;
				boolean altDrawn = false;
				if (shownFrom > 0) {
					if (!GameScene.instance.needsRedraw && GameScene.instance.frameCounter == 8) {
						drawIcon(arrowX, arrowY, (byte) 0, iconStyleAlt);
						altDrawn = true;
					}
					if (!altDrawn) {
						drawIcon(arrowX, arrowY, (byte) 0, iconStyleDefault);
					}
				}
				arrowY = originY + outerHeight - borderWidth - (iconSize >> 1) - 1;
				altDrawn = false;
				if (shownTo < total) {
					if (!GameScene.instance.needsRedraw && GameScene.instance.frameCounter == 16) {
						drawIcon(arrowX, arrowY, (byte) 1, iconStyleAlt);
						altDrawn = true;
					}
					if (!altDrawn) {
						drawIcon(arrowX, arrowY, (byte) 1, iconStyleDefault);
					}
				}
			} else if (type == 3) {
				dotTimer -= GameCanvas.accumulatedMs;
				if (dotTimer <= 0) {
					dotBlink = !dotBlink;
					dotTimer = blinkPeriod;
				}

				boolean rowSelected;
				byte slot;
				int startX;
				int cellY = originY - 3;
				for (int i = 0; i < rowCount; i++) {
					startX = originX + ((boxWidth - rowSizes[i] * iconCellWidth) >> 1);
					for (int r = 0; r < rowSizes[i]; r++) {
						rowSelected = (i * slotsPerRow) + r == shownFrom;
						slot = (byte) ((i * slotsPerRow) + r);
						startX++;
						if (rowSelected && dotBlink) {
							Painter.drawFrameRegion(markerImage, 0, 0, ((Image) markerImage.value).getWidth(), ((Image) markerImage.value).getHeight(), 6, startX, cellY + ((((Image) slotImages[slot].value).getHeight() - ((Image) markerImage.value).getHeight()) >> 2));
						}
						startX += ((Image) markerImage.value).getHeight() + 1;
						Painter.drawFrameAt(slotImages[slot], startX, cellY);
						startX += ((Image) slotImages[slot].value).getWidth() + 1;
						if (rowSelected && dotBlink) {
							Painter.drawFrameRegion(markerImage, 0, 0, ((Image) markerImage.value).getWidth(), ((Image) markerImage.value).getHeight(), 5, startX, cellY + ((((Image) slotImages[slot].value).getHeight() - ((Image) markerImage.value).getHeight()) >> 2));
						}
						startX += ((Image) markerImage.value).getHeight() + 1;
					}
					cellY += iconCellHeight;
				}
			}
		}
	}

	public static void drawIcon(int posX, int posY, byte dir, byte style) {
		posX -= iconSize >> 1;
		posY -= iconSize >> 1;
		int cellX = (dir & 1) * iconSize;
		int cellY = ((dir >> 1) & 1) * iconSize;
		if (iconImages[style] != null) {
			Painter.drawFrameRegion(
				iconImages[style],
				cellX, cellY, iconSize, iconSize,
				0, posX, posY
			);
		}
	}

	public final void initIcons() {
		markerImage = ImageCache.acquireById((short) 1061, 1);
		slotImages = new CacheEntry[4];
		CacheEntry sheet = ImageCache.acquireById((short) 1044, 5);
		Painter.replaceColor(sheet, 0xFDCF9A, rowColors[0]);
		Painter.updateChecksum(sheet, 0);
		slotImages[0] = Painter.wrapImage(sheet);
		Painter.replaceColor(sheet, rowColors[0], rowColors[1]);
		Painter.updateChecksum(sheet, 0);
		slotImages[1] = Painter.wrapImage(sheet);
		Painter.replaceColor(sheet, rowColors[1], rowColors[2]);
		Painter.updateChecksum(sheet, 0);
		slotImages[2] = Painter.wrapImage(sheet);
		Painter.replaceColor(sheet, rowColors[2], rowColors[3]);
		Painter.updateChecksum(sheet, 0);
		slotImages[3] = Painter.wrapImage(sheet);
		ImageCache.release(sheet.index);
		int innerW = boxWidth - (borderWidth << 1);
		iconCellWidth = ((Image) slotImages[0].value).getWidth() + (((Image) markerImage.value).getHeight() << 1) + 4;
		iconCellHeight = ((Image) slotImages[0].value).getHeight();
		if (iconCellHeight < ((Image) markerImage.value).getWidth()) iconCellHeight = ((Image) markerImage.value).getWidth();
		iconCellHeight += 2;
		slotsPerRow = (byte) (innerW / iconCellWidth);
		setMode((byte) 3);
	}

	public final void setRounded(boolean on, int border) {
		rounded = on;
		borderWidth = rounded ? border : 0;
	}

	public final void setMode(byte style) {
		mode = style;
		if (mode == 1) {
			contentWidth -= iconSize;
		}
	}

	private void setTitleText(String text) {
		titleChars = (text == null || text.equals("")) ? null : text.toCharArray();
		setVerticalInsets(insetTop, insetBottom);
	}

	public final void setIconStyle(byte style) {
		iconStyle = style;
		menuCommand = null;
		if (menuCommand != null) {
			menuCommand.advance();
		}
	}

	private void paintBox(Graphics g) {
		if (!hasText) {
			return;
		}
		paintBackground(g);
	}

	public final void paint(Graphics g) {
		if (!hasText) {
			return;
		}
		if (withRatings) {
			paintBox(g);
			paintLines(g);
		} else {
			if (pointerTrail) {
				paintBubbleTrail(g, pointerX, pointerY, trailFlipped, false);
			}
			paintBox(g);
			if (pointerTail) {
				paintBubbleTail(g, pointerX, pointerY, tailFlipped);
			} else if (pointerTrail) {
				paintBubbleTrail(g, pointerX, pointerY, trailFlipped, true);
			}
			arrowDrawn = false;
			paintItems(g);
		}
		paintScrollIndicator(g);
		if (mode != 2 && GameScene.getCenterHint() == 1 && endReached == false) {
			GameScene.setCenterHint((byte) 3);
		}
	}

	private static String[] compactNonNull(String[] items)
	{
		int numVisible = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null) {
				items[numVisible++] = items[i];
			}
		}
		String[] visibleItems = new String[numVisible];
		for (int i = 0; i < numVisible; i++) {
			visibleItems[i] = items[i];
		}
		return visibleItems;
	}

	public static String format(String text, String placeholder)
	{
		int idx = text.indexOf('~');
		if (idx >= 0) {
			text = new StringBuffer().append(text.substring(0, idx)).append(placeholder).append(text.substring(idx + 1)).toString();
		}
		return text;
	}

	public static Menu create(int fontId, int lineSpacing, int x, int y, int width, int height, boolean keepWidth, boolean fillHeight, boolean centered, String text, String title, byte alignMode, byte textAlign, boolean styled, boolean withButtons)
	{
		int borderLeft = 5;
		int borderRight = 5;
		int borderTop = iconSize + 2;
		int borderBottom = iconSize + 2;
		if (styled && withButtons)
		{
			borderLeft = 15;
			borderRight = 15;
			borderTop = 15;
			borderBottom = 15;
		}
		int textLeft = borderLeft + 2;
		int textRight = borderRight + 2;
		int textTop = borderTop + 2;
		int textBottom = borderBottom + 2;
		int maxWidth = 0;
		int titleStart = 0;
		int titleEnd = 0;
		int wrapWidth = width - textLeft - textRight;
		int titleHeight = 0;
		int titleMaxWidth = 0;
		int titleOffset = 0;
		int titleOffsetY = 0;
		if (title != null && !title.equals("")) {
			char[] chars = title.toCharArray();
			while (titleStart < chars.length) {
				titleHeight += fontById(fontId).fontHeight + lineSpacing;
				if ((titleEnd = findBreak(fontId, chars, titleEnd, wrapWidth, wrapWidth, true)) < 0) {
					titleEnd = chars.length;
				}
				int lineWidth = fontById(fontId).stringWidth(chars, titleStart, titleEnd - titleStart);
				titleStart = titleEnd;
				if (lineWidth > maxWidth) {
					maxWidth = lineWidth;
				}
			}
			if (maxWidth < 0) {
				maxWidth = 0;
			}
			titleMaxWidth = maxWidth;
			titleOffset = titleHeight;
			titleOffsetY = titleHeight + lineSpacing + 11;
			textTop += titleOffsetY;
		}
		int minHeight = computeHeight(fontById(fontId).fontHeight, 3, textTop, textBottom, 0);
		if (height < minHeight) {
			height = minHeight;
		}
		int start = 0;
		int end = 0;
		int textWrap = width - textLeft - textRight;
		int lines = 0;
		int textHeight = 0;
		char[] textChars = text.toCharArray();
		while (start < textChars.length && textHeight < height) {
			++lines;
			textHeight += fontById(fontId).fontHeight;
			if ((end = findBreak(fontId, textChars, end, textWrap, textWrap, true)) < 0) {
				end = textChars.length;
			}
			int lineWidth = fontById(fontId).stringWidth(textChars, start, end - start);
			start = end;
			if (lineWidth > maxWidth) {
				maxWidth = lineWidth;
			}
		}
		if (maxWidth < titleMaxWidth) {
			maxWidth = titleMaxWidth;
		}
		int totalHeight = textHeight + (lines - 1) * lineSpacing + (textBottom + textTop);
		int totalWidth = maxWidth + (textLeft + textRight);
		if (!keepWidth) {
			width = totalWidth;
		}
		if (width >= GameCanvas.screenWidth) {
			width = GameCanvas.screenWidth - 1;
		}
		if (totalHeight > height) {
			totalHeight = height;
		}
		int leftX = centered ? GameCanvas.screenWidth - width >> 1 : x;
		Menu textBox = new Menu((byte) 0, fontId, -1, alignMode, leftX, y, width, totalHeight);
		if (styled) {
			textBox.hasBorder = true;
			textBox.borderWidth = 2;
			textBox.faceColor = defaultFaceColor;
			textBox.edgeColor = defaultEdgeColor;
			textBox.iconStyleDefault = 2;
			textBox.showButtons = withButtons;
		} else {
			textBox.borderWidth = 2;
			textBox.flatStyle = true;
			textBox.faceColor = -1520924;
			textBox.edgeColor = -4628053;
			textBox.showButtons = false;
		}
		textBox.setHorizontalInsets(textLeft, textRight);
		textBox.setVerticalInsets(textTop, textBottom);
		textBox.setLineSpacing(lineSpacing);
		textBox.setTitleText(title);
		if (fillHeight) {
			int extra = height - textBox.outerHeight;
			textBox.outerHeight += extra;
		}
		textBox.hasTitle = !(textBox.titleChars == null);
		textBox.textAlign = textAlign;
		textBox.setMode((byte) 2);
		textBox.decorated = true;
		textBox.titleOffset = titleOffset;
		textBox.titleOffsetY = titleOffsetY;
		textBox.setTextAndLayout(text);
		return textBox;
	}

	public static Menu create(int fontId, int focusFontId, int altFontId, int accentFontId, byte alignMode, byte textAlign, int y, int maxHeight, String title, int selectedIndex, String[] rawItems, boolean flat)
	{
		String[] items = compactNonNull(rawItems);
		int borderTop;
		int borderBottom;
		int borderLeft;
		int borderRight;
		if (flat)
		{
			borderBottom = borderTop = iconSize + 2;
			borderLeft = 5;
			borderRight = 5;
		}
		else
		{
			borderLeft = 15;
			borderRight = 15;
			borderTop = 15;
			borderBottom = 15;
		}
		if (textAlign != 2) {
			// room for the selection arrow
			borderLeft += 21;
		}
		int textLeft = borderLeft + 2;
		int textRight = borderRight + 2;
		int textTop = borderTop + 2;
		int textBottom = borderBottom + 2;
		int titleMaxWidth = 0;
		int titleStart = 0;
		int titleEnd = 0;
		int wrapWidth = GameCanvas.screenWidth - textLeft - textRight;
		int titleHeight = 0;
		int titleWidth = 0;
		int titleOffset = 0;
		int titleOffsetY = 0;
		if (title != null && !title.equals(""))
		{
			char[] titleChars = title.toCharArray();
			while (titleStart < titleChars.length)
			{
				titleHeight += Menu.fontById(fontId).fontHeight + 4;
				if ((titleEnd = findBreak(fontId, titleChars, titleEnd, wrapWidth, wrapWidth, true)) < 0)
				{
					titleEnd = titleChars.length;
				}
				int lineWidth = Menu.fontById(fontId).stringWidth(titleChars, titleStart, titleEnd - titleStart);
				titleStart = titleEnd;
				if (lineWidth > titleMaxWidth)
				{
					titleMaxWidth = lineWidth;
				}
			}
			if (titleMaxWidth < 0)
			{
				titleMaxWidth = 0;
			}
			titleWidth = titleMaxWidth;
			titleOffset = titleHeight;
			titleOffsetY = titleHeight + 4 + 11;
			textTop += titleOffsetY;
		}
		int minHeight = computeHeight(Menu.fontById(fontId).fontHeight, 3, textTop, textBottom, 0);
		if (maxHeight < minHeight)
		{
			maxHeight = minHeight;
		}
		int widest = 0;
		for (int i = 0; i < items.length; i++)
		{
			int itemWidth;
			if ((itemWidth = Menu.fontById(fontId).stringWidth(items[i].toCharArray(), 0, items[i].length())) > widest)
			{
				widest = itemWidth;
			}
		}
		int lineTotal = items.length;
		int previousWidest;
		Menu menu;
		// rebuild until the measured widest line no longer shrinks
		do
		{
			previousWidest = widest;
			if (widest < titleWidth)
			{
				widest = titleWidth;
			}
			int height;
			if ((height = computeHeight(Menu.fontById(fontId).fontHeight, lineTotal, textTop, textBottom, 4)) > maxHeight)
			{
				height = maxHeight;
			}
			int width;
			if ((width = widest + (textLeft + textRight)) > GameCanvas.screenWidth)
			{
				width = GameCanvas.screenWidth - 1;
			}
			if (width < 60)
			{
				width = 60;
			}
			int leftX = GameCanvas.screenWidth - width >> 1;
			menu = new Menu((byte) 1, fontId, altFontId, alignMode, leftX, y, width, height);
			menu.setSelectedFonts(focusFontId, accentFontId);
			menu.hasBorder = true;
			menu.borderWidth = 2;
			menu.setHorizontalInsets(textLeft, textRight);
			menu.setVerticalInsets(textTop, textBottom);
			menu.setLineSpacing(4);
			menu.setTitleText(title);
			menu.hasTitle = !(menu.titleChars == null);
			menu.textAlign = textAlign;
			menu.setMode((byte) 2);
			menu.decorated = true;
			menu.showArrow = true;
			menu.highlightVisible = false;
			menu.cursorShown = true;
			menu.borderWidth = 2;
			if (flat)
			{
				menu.flatStyle = true;
				menu.faceColor = -1520924;
				menu.edgeColor = -4628053;
			}
			else
			{
				menu.faceColor = defaultFaceColor;
				menu.edgeColor = defaultEdgeColor;
				menu.highlightColor = defaultHighlight;
				menu.iconStyleDefault = 2;
			}
			menu.titleOffset = titleOffset;
			menu.titleOffsetY = titleOffsetY;
			menu.setItems(items, items);
			menu.selectedIndex = selectedIndex;
			int widestLineWidth = 0;
			int widestLineX = 0;
			widest = 0;
			lineTotal = 0;
			for (int item = items.length - 1; item >= 0; item--)
			{
				char[] chars = items[item].toCharArray();
				int length;
				for (int offset = 0; offset < chars.length - 1; offset += length)
				{
					lineTotal++;
					if ((length = findBreak(menu.fontId, chars, offset, menu.contentWidth, menu.contentWidth, menu.wordWrap)) < 0)
					{
						length = chars.length - offset;
					}
					else
					{
						length -= offset;
					}
					int lineWidth;
					if ((lineWidth = Menu.fontById(menu.fontId).stringWidth(chars, offset, length)) > widest)
					{
						widest = lineWidth;
					}
					int textXOffset = menu.contentX + menu.drawOffsetX;
					switch (menu.textAlign)
					{
						case 1:
							textXOffset += menu.contentWidth - lineWidth;
							break;
						case 2:
							textXOffset += menu.contentWidth - lineWidth >> 1;
							break;
					}
					if (lineWidth > widestLineWidth)
					{
						widestLineWidth = lineWidth;
						widestLineX = textXOffset;
					}
				}
			}
			menu.cursorWidth = widestLineWidth + 2;
			menu.cursorX = widestLineX - 1;
		}
		while (previousWidest > widest);

		return menu;
	}

	public static Menu create(int fontId, int altFontId, String text, String title)
	{
		int startY = 17;
		int titleMaxWidth = 0;
		int titleStart = 0;
		int titleEnd = 0;
		int wrapWidth = GameCanvas.screenWidth - 1 - 17 - 17;
		int titleHeight = 0;
		int titleOffset = 0;
		int titleOffsetY = 0;
		if (title != null && !title.equals(""))
		{
			char[] chars = title.toCharArray();
			while (titleStart < chars.length)
			{
				titleHeight += Menu.fontById(fontId).fontHeight + 1;
				if ((titleEnd = findBreak(fontId, chars, titleEnd, wrapWidth, wrapWidth, true)) < 0)
				{
					titleEnd = chars.length;
				}
				int currentWidth = Menu.fontById(fontId).stringWidth(chars, titleStart, titleEnd - titleStart);
				titleStart = titleEnd;
				if (currentWidth > titleMaxWidth)
				{
					titleMaxWidth = currentWidth;
				}
			}
			titleOffset = titleHeight;
			titleOffsetY = 17 + titleOffset + 1 + 11;
			startY = 17 + titleOffsetY;
		}
		int pos = 0;
		int width = GameCanvas.screenWidth - 1;
		int lines = 0;
		int textHeight = 0;
		char[] lineChars = text.toCharArray();
		while (pos >= 0 && textHeight < GameCanvas.screenHeight)
		{
			lines++;
			textHeight += Menu.fontById(fontId).fontHeight;
			pos = findBreak(fontId, lineChars, pos, width, width, true);
		}
		int height = textHeight + (lines - 1) * 1 + (17 + startY);
		if (height > GameCanvas.screenHeight)
		{
			height = GameCanvas.screenHeight;
		}
		Menu menu = new Menu((byte) 0, fontId, altFontId, (byte) 0, 0, 0, width, height);
		menu.ratingAnimMode0 = new AnimatedSprite((short) 2060);
		menu.ratingAnimMode0.playSequence(0, false, true);
		menu.ratingAnimMode0.advance();
		menu.ratingAnimMode1 = new AnimatedSprite((short) 2062);
		menu.ratingAnimMode1.playSequence(0, false, true);
		menu.ratingAnimMode1.advance();
		menu.ratingAnimMode2 = new AnimatedSprite((short) 2063);
		menu.ratingAnimMode2.playSequence(0, false, true);
		menu.ratingAnimMode2.advance();
		menu.topRatingAnimMode0 = new AnimatedSprite((short) 2061);
		menu.topRatingAnimMode0.playSequence(10, false, true);
		menu.topRatingAnimMode0.advance();
		menu.maxRatingAnimWidth = menu.ratingAnimMode0.sprite.boundsWidth;
		if (menu.ratingAnimMode1.sprite.boundsWidth > menu.maxRatingAnimWidth)
		{
			menu.maxRatingAnimWidth = menu.ratingAnimMode1.sprite.boundsWidth;
		}
		if (menu.ratingAnimMode2.sprite.boundsWidth > menu.maxRatingAnimWidth)
		{
			menu.maxRatingAnimWidth = menu.ratingAnimMode2.sprite.boundsWidth;
		}
		if (menu.topRatingAnimMode0.sprite.boundsWidth > menu.maxRatingAnimWidth)
		{
			menu.maxRatingAnimWidth = menu.topRatingAnimMode0.sprite.boundsWidth;
		}
		// right margin leaves room for the icon column
		int rightMargin = 17 + (2 + menu.maxRatingAnimWidth + 4 + 4);
		menu.withRatings = true;
		menu.hasBorder = true;
		menu.borderWidth = 2;
		menu.setHorizontalInsets(17, rightMargin);
		menu.setVerticalInsets(startY, 17);
		menu.setLineSpacing(1);
		menu.setTitleText(title);
		int padding = GameCanvas.screenHeight - menu.outerHeight;
		menu.outerHeight += padding;
		menu.hasTitle = !(menu.titleChars == null);
		menu.textAlign = 0;
		menu.setMode((byte) 2);
		menu.decorated = true;
		menu.faceColor = defaultFaceColor;
		menu.edgeColor = defaultEdgeColor;
		menu.titleOffset = titleOffset;
		menu.titleOffsetY = titleOffsetY;
		menu.iconStyleDefault = 2;
		menu.layoutWithIcons(text);
		menu.ratingLines = new int[6];
		int slot = menu.ratingLines.length - 1;
		int line = menu.lineStarts.length - 1;
		menu.shadowEnabled = altFontId != -1;
		while (slot >= 0 && line >= 0) {
			if (menu.bodyText[menu.lineStarts[line]] == '\u0001') {
				menu.ratingLines[slot] = line;
				slot--;
			}
			line--;
		}
		return menu;
	}

	public final void dispose() {
		ratingAnimMode0.release();
		ratingAnimMode0 = null;
		ratingAnimMode1.release();
		ratingAnimMode1 = null;
		ratingAnimMode2.release();
		ratingAnimMode2 = null;
		topRatingAnimMode0.release();
		topRatingAnimMode0 = null;
	}

	public static Menu create(int fontId, int altFontId, int startX, int startY, int boxWidth, int maxHeight, byte alignMode, byte textAlign, String text, boolean shadow, int margin)
	{
		int wrapWidth = boxWidth - (margin << 1);
		Menu menu = create(fontId, altFontId, startX, startY, boxWidth, maxHeight, alignMode, textAlign, countLines(fontId, text.toCharArray(), wrapWidth, wrapWidth, 0, false), shadow, margin);
		menu.setTextAndLayout(text);
		return menu;
	}

	public static Menu create(int fontId, int altFontId, int startX, int startY, int boxWidth, int maxHeight, byte alignMode, byte textAlign, int lines, boolean shadow, int margin)
	{
		int menuHeight;
		if ((menuHeight = computeHeight(fontById(fontId).fontHeight, lines, margin, margin, 0)) > maxHeight)
		{
			menuHeight = maxHeight;
		}
		Menu menu = new Menu((byte) 0, fontId, altFontId, alignMode, startX, startY, boxWidth, menuHeight);
		menu.textAlign = textAlign;
		menu.setVerticalInsets(margin, margin);
		menu.setScrollable(false);
		menu.decorated = true;
		menu.faceColor = 0;
		menu.edgeColor = 0;
		menu.highlightColor = 0;
		menu.drawEnabled = false;
		menu.shadowEnabled = shadow;
		return menu;
	}

	public final boolean isAtEnd() {
		if (firstVisibleLine >= lineCount - visibleLineCount) {
			return true;
		}
		return false;
	}

	public static String format(String text, int placeholder)
	{
		int idx = text.indexOf('~');
		if (idx >= 0) {
			text = new StringBuffer().append(text.substring(0, idx)).append(placeholder).append(text.substring(idx + 1)).toString();
		}
		return text;
	}

	public static int computeHeight(int lineHeight, int lines, int top, int bottom, int spacing)
	{
		return top + bottom + (lines - 1) * spacing + lines * lineHeight;
	}

	// number of lines fitting in the given height, at least one
	public static int countFittingLines(int lineHeight, int height, int top, int bottom, int spacing)
	{
		int fitCount;
		if ((fitCount = (height - top - bottom + spacing) / (lineHeight + spacing)) < 1) {
			fitCount = 1;
		}
		return fitCount;
	}

	private int itemLineCount(char[] buf)
	{
		return countLines(fontId, buf, contentWidth, contentWidth, textInset, false);
	}

	private static int countLines(int fontId, char[] text, int minWrap, int maxWrap, int indent)
	{
		return countLines(fontId, text, minWrap, maxWrap, indent, false);
	}

	// lines after the first are narrowed by indent; indentFirst narrows the first one too
	private static int countLines(int fontId, char[] text, int minWrap, int maxWrap, int indent, boolean indentFirst)
	{
		int lines = 1;
		int pos;
		if (indentFirst)
		{
			pos = findBreak(fontId, text, 0, minWrap - indent, maxWrap - indent, true);
		}
		else
		{
			pos = findBreak(fontId, text, 0, minWrap, maxWrap, true);
		}
		while (pos >= 0)
		{
			lines++;
			pos = findBreak(fontId, text, pos, minWrap - indent, maxWrap - indent, true);
		}
		return lines;
	}

	// start of the next line after startPos, or -1 when the text ends
	private static int findBreak(int fontId, char[] text, int startPos, int minWrap, int maxWrap, boolean breakOnSpace)
	{
		int pos = startPos;
		int currentWidth = 0;
		int wrapPos = -1;
		while (pos < text.length)
		{
			char c = text[pos];
			if (c == '\n')
			{
				pos++;
				break;
			}
			int nextWidth = currentWidth + fontById(fontId).charWidth(c);
			if (nextWidth > maxWrap)
			{
				if (wrapPos >= 0)
				{
					pos = wrapPos;
				}
				break;
			}
			if (nextWidth > minWrap && wrapPos >= 0)
			{
				pos = wrapPos;
				break;
			}
			currentWidth = nextWidth;
			pos++;
			if ((c == ' ' || c == '-' || c == '\u00ad') && breakOnSpace)
			{
				wrapPos = pos;
			}
		}
		while (pos < text.length)
		{
			if (text[pos] != ' ')
			{
				return pos;
			}
			pos++;
		}
		return -1;
	}

	public final void paintItems(Graphics g)
	{
		applyFontSettings();
		if (layoutType == 0)
		{
			int y = contentY + drawOffsetY;
			int charsDrawn = 0;
			for (int i = firstVisibleLine; i < lineCount; i++)
			{
				if (i >= firstVisibleLine + visibleLineCount)
				{
					break;
				}
				if (typing && charsDrawn >= typedChars)
				{
					break;
				}
				int lineLength = lineLengths[i];
				if (typing)
				{
					if (lineLengths[i] + charsDrawn > typedChars)
					{
						lineLength = typedChars - charsDrawn;
					}
				}
				drawTextLine(bodyText, lineStarts[i], lineLength, y, 0);
				charsDrawn += lineLength;
				y += Painter.getLineHeight() + lineSpacing;
			}
			if (typing)
			{
				if (charsDrawn >= typedChars)
				{
					typedChars += typingSpeed;
				}
				else
				{
					typing = false;
				}
			}
			return;
		}
		if (mode == 3)
		{
			if (currentLine == null)
			{
				currentLine = lines[selectedIndex];
				currentLineText = new String(currentLine);
				remainingText = currentLineText.substring(charOffset, currentLine.length).toCharArray();
			}
			int pos = charOffset;
			int arrowOffset = 0;
			int y = contentY + drawOffsetY;
			char[] unprefixed;
			if (currentLine[0] == '+')
			{
				unprefixed = new char[currentLine.length - 1];
				System.arraycopy(currentLine, 1, unprefixed, 0, unprefixed.length);
			}
			else
			{
				unprefixed = currentLine;
			}
			int drawLines = countLines(fontId, unprefixed, contentWidth, contentWidth, textInset, indentFirst);
			if (drawLines > visibleLineCount)
			{
				drawLines = visibleLineCount;
				arrowOffset = ((Image) markerImage.value).getWidth();
			}
			pageOffset = 0;
			int i = 0;
			for (; i < drawLines; i++)
			{
				paintSelection(g, y);
				if (pos == 0 && currentLine[0] == '+')
				{
					pos = 1;
				}
				int nextBreak = findBreak(fontId, currentLine, pos, contentWidth - arrowOffset, contentWidth - arrowOffset, wordWrap);
				if (i == 0)
				{
					pageOffset = nextBreak;
				}
				drawTextLine(currentLine, pos, nextBreak - pos, y, 0);
				y += fontById(fontId).fontHeight + lineSpacing;
				if (nextBreak >= 0 && !oneLinePerItem)
				{
					pos = nextBreak;
				}
				else
				{
					pageOffset = 0;
					pos = 0;
				}
			}
			int totalLines = countLines(fontId, currentLine, contentWidth - arrowOffset, contentWidth - arrowOffset, 0);
			int linesBefore = totalLines - countLines(fontId, remainingText, contentWidth - arrowOffset, contentWidth - arrowOffset, 0);
			int linesShown = pageOffset > 0 ? linesBefore + i : totalLines;
			if (totalLines > linesShown - linesBefore)
			{
				if (pageOffset == 0)
				{
					endReached = true;
				}
				paintScroll(g, linesBefore, linesShown, totalLines, (byte) 1);
				return;
			}
			endReached = true;
			return;
		}
		int rowStart = selectedOnly ? selectedIndex : topIndex;
		int pos = charOffset;
		int indent = 0;
		int y = contentY + drawOffsetY;
		char[] lineText = lines[rowStart];
		int drawLines = visibleLineCount;
		if (selectedOnly)
		{
			if ((drawLines = countLines(fontId, lineText, contentWidth, contentWidth, textInset, indentFirst)) > visibleLineCount)
			{
				drawLines = visibleLineCount;
			}
		}
		pageOffset = 0;
		for (int i = 0; rowStart < lines.length && i < drawLines; i++)
		{
			boolean isSelected = rowStart == selectedIndex;
			if (isSelected)
			{
				paintSelection(g, y);
			}
			if (indentFirst && isSelected && i == 0 && selectedOnly && (drawLines = countLines(fontId, lineText, contentWidth, contentWidth, textInset, indentFirst)) > visibleLineCount)
			{
				drawLines = visibleLineCount;
			}
			if (pos == 0 && lineText[0] == '+')
			{
				pos = 1;
			}
			int localBreak = findBreak(fontId, lineText, pos, contentWidth - indent, contentWidth - indent, wordWrap);
			if (i == 0 && isSelected)
			{
				pageOffset = localBreak;
			}
			if (isSelected)
			{
				Painter.primaryFont = fontById(selectedFontId);
				Painter.shadowFont = fontById(selectedAltFontId);
			}
			else
			{
				Painter.primaryFont = fontById(fontId);
				Painter.shadowFont = fontById(this.altFontId);
			}
			drawTextLine(lineText, pos, localBreak - pos, y, indent);
			y += Painter.getLineHeight() + lineSpacing;
			if (localBreak >= 0 && !oneLinePerItem)
			{
				pos = localBreak;
				indent = textInset;
				spacedLine = true;
			}
			else
			{
				rowStart++;
				if (rowStart < lines.length)
				{
					lineText = lines[rowStart];
				}
				pos = 0;
				indent = 0;
				spacedLine = false;
			}
		}
		if (rowStart > selectedIndex)
		{
			pageOffset = 0;
		}
	}

	private void drawTextLine(char[] text, int start, int length, int y, int extraPad)
	{
		if (length < 0)
		{
			length = text.length - start;
		}
		while (length > 0 && text[start + length - 1] <= 32)
		{
			length--;
		}
		int widthPx = Painter.stringWidth(text, start, length);
		int x = contentX + drawOffsetX;
		switch (textAlign)
		{
			case 1:
				x += contentWidth - widthPx - extraPad;
				break;
			case 2:
				x += contentWidth - widthPx >> 1;
				break;
			default:
				x += extraPad;
				break;
		}
		Painter.drawText(text, start, length, x, y);
	}

	public final char[] currentLineChars()
	{
		return lines[selectedIndex];
	}

	public final void replaceItem(String oldValue, String newValue)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].equals(oldValue))
			{
				items[i] = newValue;
				lines[i] = newValue.toCharArray();
			}
		}
	}

	public final Object currentItem()
	{
		return items[selectedIndex];
	}

	private void relayout()
	{
		applyFontSettings();
		int maxHeight = heightLimit;
		visibleLineCount = countFittingLines(Painter.getLineHeight(), maxHeight, insetTop, insetBottom, lineSpacing);
		int usedHeight = computeHeight(Painter.getLineHeight(), visibleLineCount, insetTop, insetBottom, lineSpacing);
		int boxTop = alignY;
		switch (alignMode)
		{
			case 0:
				break;
			case 1:
				boxTop -= zeroOffset();
				boxTop -= usedHeight;
				break;
			default:
				boxTop -= usedHeight >> 1;
				break;
		}
		setBounds(boxTop, usedHeight);
	}

	private static int zeroOffset()
	{
		return 0;
	}

	private void setSelectedFonts(int focusFont, int accentFont)
	{
		selectedFontId = focusFont;
		selectedAltFontId = accentFont;
	}

	public final void setHorizontalInsets(int leftPx, int rightPx)
	{
		insetLeft = leftPx;
		insetRight = rightPx;
		setPosition(originX, boxWidth);
	}

	public final void setVerticalInsets(int topPx, int bottomPx)
	{
		insetTop = topPx;
		insetBottom = bottomPx;
		relayout();
	}

	public final void setPosition(int x, int width)
	{
		originX = x;
		boxWidth = width;
		contentX = originX + insetLeft;
		contentWidth = boxWidth - insetLeft - insetRight;
	}

	public final void setBounds(int y, int height)
	{
		originY = y;
		outerHeight = height;
		bottomEdge = y + height;
		contentY = originY + insetTop;
		contentHeight = outerHeight - insetTop - insetBottom;
	}

	private void setLineSpacing(int spacing)
	{
		lineSpacing = spacing;
		relayout();
	}

	public final void setTypingSpeed(int speed)
	{
		if (speed > 0 && speed < minTypingSpeed)
		{
			speed = minTypingSpeed;
		}
		else if (minTypingSpeed < 0)
		{
			speed = 0;
		}
		typingSpeed = speed;
		typing = speed != 0;
	}

	public final boolean setScrollable(boolean enabled)
	{
		endReached = !enabled;
		if (scrollable && !enabled)
		{
			scrollable = false;
			return true;
		}
		else if (!scrollable && enabled)
		{
			scrollable = true;
			return true;
		}
		return false;
	}

	public final void setPointerTrail(boolean enabled, int x, int y, boolean flipped)
	{
		pointerTrail = enabled;
		pointerTail = false;
		if (pointerTrail)
		{
			pointerX = x;
			pointerY = y;
			trailFlipped = flipped;
		}
	}

	public final void setPointerTail(boolean enabled, int x, int y, boolean flipped)
	{
		pointerTail = enabled;
		pointerTrail = false;
		if (pointerTail)
		{
			pointerX = x;
			pointerY = y;
			tailFlipped = flipped;
		}
	}

	public final void setTextAndLayout(String text)
	{
		applyFontSettings();
		hasText = true;
		bodyText = text.toCharArray();
		lineCount = 0;
		int pos = 0;
		lineCount = countLines(fontId, bodyText, contentWidth - wrapSlack, contentWidth, 0, false);
		if (setScrollable(lineCount > visibleLineCount))
		{
			lineCount = 0;
			while (pos >= 0)
			{
				lineCount++;
				pos = findBreak(fontId, bodyText, pos, contentWidth - wrapSlack, contentWidth, wordWrap);
			}
		}
		pos = 0;
		lineStarts = new int[lineCount];
		lineLengths = new int[lineCount];
		for (int i = 0; i < lineCount; i++)
		{
			lineStarts[i] = pos;
			pos = findBreak(fontId, bodyText, pos, contentWidth - wrapSlack, contentWidth, wordWrap);
			if (pos >= 0)
			{
				lineLengths[i] = pos;
			}
			else
			{
				lineLengths[i] = bodyText.length;
			}
			lineLengths[i] -= lineStarts[i];
		}
		firstVisibleLine = 0;
		typedChars = 0;
		setTypingSpeed(typingSpeed);
	}

	private void applyFontSettings() {
		Painter.primaryFont = fontById(fontId);
		Painter.shadowFont = fontById(altFontId);
		Painter.shadowEnabled = shadowEnabled;
		Painter.shadowDx = 1;
		Painter.shadowDy = 1;
	}
}
