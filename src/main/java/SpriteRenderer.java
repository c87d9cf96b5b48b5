/*
 * Draws a MIDP game's screens on one Graphics: images decoded from packed resource files, sprite
 * regions cut from sheets, bordered text panels, paged text lists, and MIDI sound through twelve
 * shared players. loadResource reads a pack whole and parseOffsets indexes it;
 * createRecoloredImage then slices and decodes an entry on demand, and can first rewrite PNG
 * palette colours and repair the chunk CRC. Decoded images may be cached in a 108-slot array.
 * Sprites are drawn by clipping to the destination and shifting the whole sheet, and each clipped
 * draw saves the previous clip in one set of fields, so such calls must not nest.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SpriteRenderer {
	public Graphics graphics;
	public int screenWidth;
	public int screenHeight;
	public int charWidth;
	/**
	 * Line spacing in pixels given to the constructor and used by the centred and boxed text
	 * layouts.
	 */
	public int lineHeight;
	public InputStream resourceStream;
	/**
	 * 256-entry CRC-32 lookup table built by buildCrcTable, used to recompute PNG chunk CRCs after
	 * recolouring.
	 */
	public int[] crcTable;
	/**
	 * Holds each entry's start position in resourceData plus one end position, so entry i spans
	 * resourceOffsets[i] up to resourceOffsets[i + 1]; it is null while no pack is loaded.
	 */
	public int[] resourceOffsets;
	public byte[] resourceData;
	/**
	 * Cache of decoded images filled by loadImage; drawImage and getImageSize ignore indexes
	 * outside 0 to 107 and empty slots.
	 */
	public Image[] images;
	public Image currentImage;
	public Image selectorImage;
	/**
	 * Sheet holding the four panel corner pieces, which drawPanelFrame cuts at x offsets 0, 19, 38
	 * and 45.
	 */
	public Image borderSprites;
	public Image brandImage;
	public Image logoImage;
	public Image arrowImage;
	public Image sloganImage;
	public Image bgImage;
	/**
	 * Sheet that layout table 0 cuts its sprites from.
	 */
	public Image panelImage;
	/**
	 * Sheet that layout table 1 cuts its sprites from.
	 */
	public Image iconImage;
	public Image[] frameImages;
	public int currentImageIndex;
	public int pendingIndex;
	/**
	 * The single saved clip rectangle, written by saveClip and read back by restoreClip.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/**
	 * Number of entries in items; drawList stops at it and the page counts are computed from it.
	 */
	public int itemCount;
	public int pageCount;
	public String[] items;
	protected final Font smallFont;
	protected final Font listFont;
	protected final Font boldFont;
	protected final Font titleFont;
	protected final Font monoFont;
	public int volume;
	public int currentSound;
	/**
	 * Static, so every renderer shares the same twelve players, indexed by sound number.
	 */
	public static Player[] players;
	/**
	 * Two tables of sprite rectangles with four shorts per sprite: x and y within the sheet, then
	 * width and height. Table 0 holds 10 sprites and table 1 holds 12.
	 */
	public short layoutTable[][];

	/**
	 * Fonts and layout tables are fixed here; the image and sound slots start empty, volume starts
	 * at 1, and reset leaves no pack loaded.
	 */
	public SpriteRenderer(boolean largeMemory, Graphics g, int width, int height, int lineGap) {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		layoutTable = (new short[][] {
			{
				0, 0, 32, 16, 0, 16, 32, 16, 0, 32, 
				32, 16, 0, 64, 32, 16, 0, 48, 7, 16, 
				7, 48, 7, 16, 0, 80, 32, 16, 0, 96, 
				32, 16, 0, 112, 32, 16, 0, 128, 32, 16
			}, {
				0, 0, 16, 16, 16, 0, 16, 16, 32, 0, 
				15, 16, 47, 0, 4, 14, 47, 0, 9, 14, 
				47, 0, 14, 14, 47, 0, 19, 14, 67, 0, 
				10, 14, 77, 0, 6, 14, 83, 0, 10, 14, 
				93, 0, 10, 14, 103, 0, 10, 14
			}
		});
		graphics = g;
		screenWidth = width;
		screenHeight = height;
		lineHeight = lineGap;
		charWidth = g.getFont().stringWidth("\u6c49");
		images = new Image[108];
		players = new Player[12];
		volume = 1;
		currentSound = 0;
		// The CRC table must exist before any recoloured image is created.
		buildCrcTable();
		reset();
	}

	/**
	 * Clamps level to 0..4 and applies it to each created player as level * 25, so 4 maps to
	 * VolumeControl's maximum of 100; empty slots are skipped.
	 */
	public void setVolume(int level) {
		volume = level;
		if (volume > 4) {
			volume = 4;
		} else
		if (volume < 0) {
			volume = 0;
		}
		for (int index = 0; index < 12; index++) {
			if (players[index] != null) {
				((VolumeControl) ((Controllable) players[index]).getControl("VolumeControl")).setLevel(volume * 25);
			}
		}

	}

	/**
	 * Does nothing at volume 0. Otherwise it starts the player and records index so that stopSound
	 * knows which one to stop; a failure such as an empty slot is only printed.
	 */
	public void playSound(int index) {
		try {
			if (volume > 0) {
				players[index].start();
				currentSound = index;
				System.out.println("Sound[" + index + "], level[" + volume + "]");
			}
		} catch (Exception exception) {
			System.out.println("" + exception);
		}
	}

	/**
	 * Creates the player for index from /s.mid only if its slot is empty, so a cached player is
	 * reused with the new loop setting; a creation failure returns without playing.
	 */
	public void loadSound(String s, int index, boolean loop, boolean flag1) {
		System.out.println("Create Sound[" + index + "], level[" + volume + "]");
		if (players[index] == null) {
			try {
				InputStream inputstream = getClass().getResourceAsStream("/" + s + ".mid");
				players[index] = Manager.createPlayer(inputstream, "audio/midi");
				players[index].realize();
				// Steps any player above REALIZED back down so that it holds no prefetched
				// resources until it is started.
				while (players[index].getState() > Player.REALIZED) {
					players[index].deallocate();
				}

				System.gc();
			} catch (Exception _ex) {
				_ex.printStackTrace();
				return;
			}
		}
		// A looping sound repeats 255 times; otherwise it plays once.
		if (loop) {
			players[index].setLoopCount(255);
		} else {
			players[index].setLoopCount(1);
		}
		playSound(index);
	}

	/**
	 * Unlike loadSound, this always creates a new player for index from the MIDI file chosen by
	 * the switch, replacing any player already in that slot, and does not start it.
	 */
	public void preloadSound(int index, int loop) {
		String s = null;
		// Indexes 0 to 11 each map to one MIDI resource, one for each of the twelve player slots.
		switch (index) {
		case 0:
			s = "sgame1_0";
			break;

		case 1:
			s = "sgame1_1";
			break;

		case 2:
			s = "sgame2";
			break;

		case 3:
			s = "sgame3_0";
			break;

		case 4:
			s = "sgame3_1";
			break;

		case 5:
			s = "sgame4_0";
			break;

		case 6:
			s = "sgame4_1";
			break;

		case 7:
			s = "sgame4_2";
			break;

		case 8:
			s = "sgame4_3";
			break;

		case 9:
			s = "slogo";
			break;

		case 10:
			s = "sover";
			break;

		case 11:
			s = "sclear";
			break;
		}
		System.out.println("fileName: " + s);
		try {
			InputStream inputstream = getClass().getResourceAsStream("/" + s + ".mid");
			players[index] = Manager.createPlayer(inputstream, "audio/midi");
			players[index].realize();
			while (players[index].getState() > Player.REALIZED) {
				players[index].deallocate();
			}

			System.gc();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		} catch (MediaException mediaexception) {
			mediaexception.printStackTrace();
		}
	}

	public void releaseSound() {
		stopSound();
		System.gc();
	}

	/**
	 * Stops only the most recently started player; errors and empty slots are ignored.
	 */
	public void stopSound() {
		try {
			if (players[currentSound] != null) {
				players[currentSound].stop();
			}
		} catch (Exception _ex) {
		}
	}

	public void drawImage(int imageIndex, int x, int y, int anchor) {
		if (imageIndex >= 0 && imageIndex < 108 && images[imageIndex] != null) {
			graphics.drawImage(images[imageIndex], x, y, anchor);
		}
	}

	/**
	 * Returns the width for dimension 0 and the height for any other value, or 0 for an index
	 * outside 0..107 or an empty slot.
	 */
	public int getImageSize(int dimension, int index) {
		int size = 0;
		if (index >= 0 && index < 108 && images[index] != null) {
			if (dimension == 0) {
				size = images[index].getWidth();
			} else {
				size = images[index].getHeight();
			}
		}
		return size;
	}

	/**
	 * Decodes entry index from the loaded pack on every call without caching it, so a pack must be
	 * loaded first.
	 */
	public void drawFrame(int index, int x, int y, int anchor) {
		graphics.drawImage(getImage(index), x, y, anchor);
	}

	public void drawRgbBlock(int[] rgbData, int offset, int width, int height, int x, int y) {
		graphics.drawRGB(rgbData, offset, width, x, y, width, height, false);
	}

	public void drawSpriteRegion(int imageIndex, int x, int y, int regionX, int regionY, int width, int height) {
		drawSpriteClipped(images[imageIndex], x, y, regionX, regionY, width, height);
	}

	/**
	 * Draws the whole sheet at TOP | LEFT (20), shifted by -regionX and -regionY, while clipped to
	 * the destination rectangle, so only the region of the given size appears at x, y. For
	 * example, region 19,0 of size 19x11 drawn at 100,50 places the sheet at 81,50 with clip
	 * 100,50,19,11.
	 */
	public void drawSpriteClipped(Image image, int x, int y, int regionX, int regionY, int width, int height) {
		if (image != null) {
			saveClip();
			graphics.setClip(x, y, width, height);
			graphics.drawImage(image, x - regionX, y - regionY, 20);
			restoreClip();
		}
	}

	/**
	 * Loads pack s, draws its entry index and then resets, so any previously loaded pack is gone
	 * afterwards and must be loaded again.
	 */
	public void drawPackedImage(String s, int index, int x, int y, int anchor) {
		loadResource(s);
		graphics.drawImage(getImage(index), x, y, anchor);
		reset();
	}

	/**
	 * Caches entry frameIndex of the loaded pack in images[index]; the slot is cleared first so
	 * that a decode failure leaves it empty.
	 */
	public void loadImage(int index, int frameIndex) {
		images[index] = null;
		try {
			images[index] = getImage(frameIndex);
		} catch (Exception exception) {
			System.out.println("Create Image Error: " + exception);
		}
	}

	public Image getImage(int index) {
		return createRecoloredImage(index, null, null);
	}

	/**
	 * Copies the entry out of resourceData using the offsets table, because recolouring changes
	 * the bytes and Image.createImage needs a standalone PNG. srcColors and destColors are
	 * parallel 0xRRGGBB arrays, and a null srcColors leaves the image as stored.
	 */
	public Image createRecoloredImage(int index, int[] srcColors, int[] destColors) {
		byte[] data = new byte[resourceOffsets[index + 1] - resourceOffsets[index]];
		System.arraycopy(resourceData, resourceOffsets[index], data, 0, data.length);
		if (srcColors != null) {
			recolorPalette(data, srcColors, destColors);
		}
		Image image = Image.createImage(data, 0, data.length);
		System.gc();
		return image;
	}

	/**
	 * The clip width is measured with the font that is current before smallFont is set, and the
	 * clip is 20 pixels tall; the text is always white and anchored TOP | LEFT.
	 */
	public void drawText(String text, int x, int y) {
		saveClip();
		graphics.setClip(x, y, graphics.getFont().stringWidth(text), 20);
		graphics.setColor(0xffffff);
		graphics.setFont(smallFont);
		graphics.drawString(text, x, y, 20);
		restoreClip();
	}

	/**
	 * Draws digits from a horizontal strip of 6-pixel glyphs in 0 to 9 order, placing character i
	 * at 7-pixel steps by clipping a 6x9 cell and shifting the strip. For "12", the '2' cell is
	 * clipped at x + 7 and the strip is drawn at x + 7 - 12.
	 */
	public void drawDigits(Image digitImage, String text, int x, int y) {
		if (digitImage != null) {
			saveClip();
			int length = text.length();
			for (int index = 0; index < length; index++) {
				char digitChar = text.charAt(index);
				int digitValue = -1;
				// Characters '(' to '/' pass this test but give negative values and are skipped,
				// as is any character outside the range, so only '0' to '9' are drawn.
				if (digitChar >= '(' && digitChar <= '9') {
					digitValue = digitChar - 48;
				}
				if (digitValue >= 0) {
					graphics.setClip(x + index * 7, y, 6, 9);
					graphics.drawImage(digitImage, (x + index * 7) - digitValue * 6, y, 20);
				}
			}

			restoreClip();
		}
	}

	/**
	 * Anchor 0 draws left-aligned at x, and 1 right-aligned so the text ends at x. Anchor 2
	 * centres the text on x over a black 13-pixel band across the screen, with white rules above
	 * and below it. Any other value draws nothing.
	 */
	public void drawAlignedText(String s, int x, int y, int anchor) {
		switch (anchor) {
		case 0:
			drawText(s, x, y);
			break;

		case 1:
			drawText(s, x - graphics.getFont().stringWidth(s), y);
			break;

		case 2:
			x -= graphics.getFont().stringWidth(s) / 2;
			graphics.setColor(0xffffff);
			graphics.drawLine(0, y - 1, screenWidth, y - 1);
			graphics.drawLine(0, y + 13 + 2, screenWidth, y + 13 + 2);
			graphics.setColor(0);
			graphics.fillRect(0, y, screenWidth, 13);
			drawText(s, x, y);
			break;
		}
	}

	/**
	 * Draws a black band across the full screen width, sized to the line count, with white rules
	 * above and below, then centres each line horizontally, so the x argument is overwritten. Line
	 * height comes from the default font, not from lineHeight.
	 */
	public void drawTextBox(String[] lines, int x, int y) {
		int lineHeight = Font.getDefaultFont().getHeight();
		int lineCount = lines.length;
		graphics.setColor(0xffffff);
		graphics.drawLine(0, y - 2, screenWidth, y - 2);
		graphics.drawLine(0, y + lineCount * lineHeight + 2, screenWidth, y + lineCount * lineHeight + 2);
		graphics.setColor(0);
		graphics.fillRect(0, y - 1, screenWidth, lineHeight * lineCount + 1 + 2);
		for (int index = 0; index < lineCount; index++) {
			x = screenWidth / 2 - graphics.getFont().stringWidth(lines[index]) / 2;
			drawText(lines[index], x, y + index * lineHeight);
			System.out.println("str[" + index + "]: " + lines[index]);
		}

	}

	/**
	 * Centres the block of lines vertically using lineHeight and draws each line at the screen
	 * centre with TOP | HCENTER (17), inside a panel of the given size whose top is the block's
	 * top.
	 */
	public void drawCenteredLines(String[] lines, int width, int height) {
		int lineCount = lines.length;
		int lineGap = lineHeight;
		int y = (screenHeight - lineHeight * lineCount) / 2;
		int x = screenWidth / 2;
		drawPanelFrame(y, width, height);
		y -= 2;
		for (int index = 0; index < lineCount; index++) {
			graphics.drawString(lines[index], x, y + 5 + lineGap * index, 17);
		}

	}

	/**
	 * Draws lines[0] as a centred title at the panel top, the middle lines left-aligned from the
	 * panel's left edge at steps of lineHeight + 2, and the last line centred below them.
	 */
	public void drawStoryBox(String[] lines, int width, int height) {
		int lastIndex = lines.length - 1;
		int top = (screenHeight - height) / 2;
		int lineStep = lineHeight + 2;
		int x = (screenWidth - width) / 2;
		drawPanelFrame((screenHeight - height) / 2, width, height);
		graphics.drawString(lines[0], screenWidth / 2, top, 17);
		int y = top + lineStep + 5;
		for (int index = 1; index < lastIndex; index++) {
			graphics.drawString(lines[index], x, y, 20);
			y += lineStep;
		}

		graphics.drawString(lines[lastIndex], screenWidth / 2, y, 17);
	}

	public void drawPanel(int width, int height) {
		drawPanelFrame((screenHeight - height) / 2, width, height);
	}

	/**
	 * Fills the panel area plus a 4-pixel margin, surrounds it with three nested outlines one
	 * pixel apart, and adds the four corner pieces. y is the panel's top, and the panel is centred
	 * horizontally by width.
	 */
	public void drawPanelFrame(int y, int width, int height) {
		int x = (screenWidth - width) / 2;
		graphics.setColor(0x20b7ff);
		graphics.fillRect(x - 4, y - 4, width + 8, height + 8);
		graphics.setColor(0x40d8ff);
		graphics.drawRect(x - 5, y - 5, width + 9, height + 9);
		graphics.setColor(0xffffff);
		graphics.drawRect(x - 6, y - 6, width + 11, height + 11);
		graphics.setColor(0);
		graphics.drawRect(x - 7, y - 7, width + 13, height + 13);
		drawSpriteClipped(borderSprites, x - 9, y - 7, 0, 0, 19, 11);
		drawSpriteClipped(borderSprites, ((x + width) - 9) - 1, y - 7, 19, 0, 19, 11);
		drawSpriteClipped(borderSprites, x - 7, y + height, 38, 0, 7, 7);
		drawSpriteClipped(borderSprites, x + width, y + height, 45, 0, 7, 7);
	}

	/**
	 * Works like drawStoryBox, except that the title is sprite panelIndex of layout table 0 and
	 * lines[0] is not drawn.
	 */
	public void drawDialog(int panelIndex, String[] lines, int width, int height) {
		int lastIndex = lines.length - 1;
		int top = (screenHeight - height) / 2;
		int lineStep = lineHeight + 2;
		int x = (screenWidth - width) / 2;
		drawPanelFrame((screenHeight - height) / 2, width, height);
		drawLayoutSprite(0, panelIndex, screenWidth / 2, top, 17);
		int y = top + lineStep + 5;
		for (int index = 1; index < lastIndex; index++) {
			graphics.drawString(lines[index], x, y, 20);
			y += lineStep;
		}

		graphics.drawString(lines[lastIndex], screenWidth / 2, y, 17);
	}

	/**
	 * Draws up to itemsPerPage items of page pageIndex, 18 pixels apart, stopping early at
	 * itemCount; for pageIndex 2 with 4 items per page it starts at item 8.
	 */
	public void drawList(int pageIndex, int itemsPerPage, int x, int y, int color) {
		graphics.setColor(color);
		graphics.setFont(listFont);
		int count = 0;
		for (int index = pageIndex * itemsPerPage; count < itemsPerPage && index < itemCount; index++) {
			graphics.drawString(items[index], x, y + count * 18, 20);
			count++;
		}

	}

	/**
	 * Converts the anchor to a top-left corner here, because drawSpriteClipped only places sprites
	 * by their top-left. 36 is BOTTOM | LEFT, 17 TOP | HCENTER, 3 VCENTER | HCENTER, 33 BOTTOM |
	 * HCENTER, 24 TOP | RIGHT and 40 BOTTOM | RIGHT; 20 and any other value are used as top-left.
	 */
	public void drawLayoutSprite(int tableIndex, int spriteIndex, int x, int y, int anchor) {
		short spriteWidth = layoutTable[tableIndex][(spriteIndex << 2) + 2];
		short spriteHeight = layoutTable[tableIndex][(spriteIndex << 2) + 3];
		if (anchor == 36) {
			y -= spriteHeight;
		} else
		if (anchor != 20) {
			if (anchor == 17) {
				x -= spriteWidth / 2;
			} else
			if (anchor == 3) {
				x -= spriteWidth / 2;
				y -= spriteHeight / 2;
			} else
			if (anchor == 33) {
				x -= spriteWidth / 2;
				y -= spriteHeight;
			} else
			if (anchor == 24) {
				x -= spriteWidth;
			} else
			if (anchor == 40) {
				x -= spriteWidth;
				y -= spriteHeight;
			}
		}
		// Table 0 cuts from panelImage and any other table index cuts from iconImage.
		if (tableIndex == 0) {
			drawSpriteClipped(panelImage, x, y, layoutTable[tableIndex][spriteIndex << 2], layoutTable[tableIndex][(spriteIndex << 2) + 1], layoutTable[tableIndex][(spriteIndex << 2) + 2], layoutTable[tableIndex][(spriteIndex << 2) + 3]);
		} else {
			drawSpriteClipped(iconImage, x, y, layoutTable[tableIndex][spriteIndex << 2], layoutTable[tableIndex][(spriteIndex << 2) + 1], layoutTable[tableIndex][(spriteIndex << 2) + 2], layoutTable[tableIndex][(spriteIndex << 2) + 3]);
		}
	}

	/**
	 * Draws header sprite headerIndex above the list, the page's items below it, and then a
	 * navigation row. Sprite 3 is always centred in that row; sprite 4 appears at the left when an
	 * earlier page exists and sprite 5 at the right when a later one does.
	 */
	public void drawPagedList(int headerIndex, int pageIndex, int itemsPerPage, int x, int y, int color) {
		if (pageIndex < 0) {
			pageIndex = 0;
		}
		drawLayoutSprite(0, headerIndex, screenWidth / 2, (y - 2) - 1, 17);
		drawList(pageIndex, itemsPerPage, x, y + 13, color);
		// Ceiling division: 9 items at 4 per page give 3 pages.
		pageCount = itemCount % itemsPerPage == 0 ? itemCount / itemsPerPage : itemCount / itemsPerPage + 1;
		int extraSpace = 4;
		// Places the navigation row one row past a full page, at 17-pixel steps plus 4: with 4
		// items per page it sits at y + 5 * 17 + 4 = y + 89.
		itemsPerPage++;
		if (pageCount >= 2 && pageIndex > 0) {
			drawLayoutSprite(0, 4, x, y + itemsPerPage * 17 + extraSpace, 20);
		}
		drawLayoutSprite(0, 3, screenWidth / 2, y + itemsPerPage * 17 + extraSpace, 17);
		if (pageCount >= 2 && pageIndex < pageCount - 1) {
			drawLayoutSprite(0, 5, (screenWidth - x) - 10, y + itemsPerPage * 17 + extraSpace, 20);
		}
	}

	/**
	 * Drops any loaded pack and items, then loads the text array for key from GameConfig; an
	 * unknown key leaves no items.
	 */
	public void showScreen(String key) {
		clearResources();
		System.out.println("str: " + key);
		if (key.equals("help")) {
			setItems(GameConfig.dialogTextMain);
		} else
		if (key.equals("help1")) {
			setItems(GameConfig.dialogTextIntro);
		} else
		if (key.equals("help2")) {
			setItems(GameConfig.dialogTextControls);
		} else
		if (key.equals("help3")) {
			setItems(GameConfig.dialogTextWarning);
		} else
		if (key.equals("help4")) {
			setItems(GameConfig.dialogTextMove);
		} else
		if (key.equals("help5")) {
			setItems(GameConfig.dialogTextItems);
		} else
		if (key.equals("opening1")) {
			setItems(GameConfig.dialogTextOpening1);
		} else
		if (key.equals("opening2")) {
			setItems(GameConfig.dialogTextOpening2);
		} else
		if (key.equals("opening3")) {
			setItems(GameConfig.dialogTextOpening3);
		} else
		if (key.equals("clear1")) {
			setItems(GameConfig.dialogTextClear1);
		} else
		if (key.equals("clear2")) {
			setItems(GameConfig.dialogTextClear2);
		} else
		if (key.equals("clear3")) {
			setItems(GameConfig.dialogTextClear3);
		} else
		if (key.equals("company")) {
			setItems(GameConfig.dialogTextContact);
		}
	}

	/**
	 * Copies each string into items and computes pageCount for 4 items per page.
	 */
	public void setItems(String s[]) {
		itemCount = s.length;
		pageCount = itemCount % 4 == 0 ? itemCount / 4 : itemCount / 4 + 1;
		items = new String[itemCount];
		for (int index = 0; index < s.length; index++) {
			items[index] = new String(s[index]);
		}

	}

	/**
	 * Replaces any loaded pack with the class resource name + ".dat" and indexes it.
	 */
	public void loadResource(String name) {
		reset();
		resourceData = readResource(name + ".dat");
		parseOffsets();
		System.gc();
	}

	/**
	 * Reads the whole resource in 1 KB chunks; any failure, including a missing resource, returns
	 * null.
	 */
	public byte[] readResource(String path) {
		byte[] data = null;
		try {
			resourceStream = getClass().getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = resourceStream.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} catch (Exception _ex) {
		} finally {
			try {
				if (resourceStream != null) {
					resourceStream.close();
				}
			} catch (Exception _ex) {
			}
		}
		resourceStream = null;
		return data;
	}

	// The packed file starts with the entry count, followed by count + 1 offsets.
	public void parseOffsets() {
		// The offsets are absolute positions in resourceData, read big-endian from byte 4 onward;
		// with a count of 3, four offsets fill bytes 4 to 19.
		resourceOffsets = new int[ByteUtil.readIntAt(resourceData, 0) + 1];
		int offset = 4;
		int length = resourceOffsets.length;
		for (int index = 0; index < length; index++) {
			resourceOffsets[index] = ByteUtil.readIntAt(resourceData, offset);
			offset += 4;
		}

	}

	/**
	 * Drops the loaded pack and items and forgets the current image, but keeps the images cache.
	 */
	public void reset() {
		clearResources();
		currentImage = null;
		currentImageIndex = -1;
		pendingIndex = -1;
		System.gc();
	}

	public void clearResources() {
		itemCount = 0;
		resourceOffsets = null;
		resourceData = null;
		items = null;
		System.gc();
	}

	/**
	 * Also empties every slot of the images cache.
	 */
	public void releaseImages() {
		reset();
		int length = images.length;
		for (int index = 0; index < length; index++) {
			images[index] = null;
		}

		System.gc();
	}

	/**
	 * Empties cache slots start through end inclusive.
	 */
	public void releaseImageRange(int start, int end) {
		for (int index = start; index <= end; index++) {
			images[index] = null;
		}

		System.gc();
	}

	public void fillBackground(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Only one clip is stored, so a second saveClip before restoreClip overwrites it.
	 */
	public void saveClip() {
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
	}

	public void restoreClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) that PNG chunk CRCs use.
	 */
	public void buildCrcTable() {
		crcTable = new int[256];
		for (int index = 0; index < 256; index++) {
			int value = index;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1) == 1) {
					value = 0xedb88320 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}

			crcTable[index] = value;
		}

	}

	// Replaces matching PLTE entries of a PNG and recomputes the chunk CRC.
	public void recolorPalette(byte[] data, int[] srcColors, int[] destColors) {
		// The PLTE chunk's 4-byte length sits just before its type, and each entry is 3 bytes, so
		// a length of 12 means 4 colours.
		int colorCount = srcColors.length;
		int palettePosition = indexOfBytes(data, "PLTE".getBytes());
		int associatedPosition = palettePosition;
		if (palettePosition != -1) {
			int paletteSize = ByteUtil.readIntAt(data, palettePosition - 4) / 3;
			palettePosition += 4;
			for (int index = 0; index < paletteSize; index++) {
				// Reads 4 bytes and drops the lowest one to get this entry's 24-bit RGB; only the
				// first matching srcColors entry is applied.
				int paletteColor = ByteUtil.readIntAt(data, palettePosition) >>> 8;
				for (int colorIndex = 0; colorIndex < colorCount; colorIndex++) {
					if (paletteColor != srcColors[colorIndex]) {
						continue;
					}
					data[palettePosition] = (byte) (destColors[colorIndex] >>> 16 & 0xff);
					data[palettePosition + 1] = (byte) (destColors[colorIndex] >>> 8 & 0xff);
					data[palettePosition + 2] = (byte) (destColors[colorIndex] & 0xff);
					break;
				}

				palettePosition += 3;
			}

			// The PNG chunk CRC covers the type and data, here 4 + paletteSize * 3 bytes starting
			// at the 'P', and is stored right after them; 4 colours give 16 bytes and a CRC at
			// associatedPosition + 16.
			ByteUtil.writeIntAt(data, associatedPosition + (paletteSize * 3 + 4), updateCrc(-1, data, associatedPosition, paletteSize * 3 + 4));
		}
	}

	// Only the first five positions after the PNG header are tried.
	public int indexOfBytes(byte[] data, byte[] pattern) {
		int dataLength = data.length;
		int patternLength = pattern.length;
		int matchLength = 0;
		for (int index = 37; index < dataLength && matchLength <= 4; index++) {
			int innerIndex = 0;
			do {
				if (data[index + innerIndex] != pattern[innerIndex]) {
					break;
				}
				if (++innerIndex == patternLength) {
					break;
				}
			} while (true);
			if (innerIndex == patternLength) {
				return index;
			}
			matchLength++;
		}

		return -1;
	}

	/**
	 * Pass -1 as the start value. The result is complemented before it is returned, giving the
	 * finished CRC-32, so it cannot be passed back in to continue a running CRC.
	 */
	public int updateCrc(int crc, byte[] buffer, int offset, int length) {
		for (int index = 0; index < length; index++) {
			crc = crcTable[(crc ^ buffer[offset + index]) & 0xff] ^ crc >>> 8;
		}

		return ~crc;
	}

}
