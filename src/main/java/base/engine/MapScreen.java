/*
 * Loads a packed binary screen description from a resource and draws from it: sprite frames cut
 * from PNG images, sprite groups, animated items, menu pages with text, a node map, a name
 * keyboard and a high-score list. loadMap fills seven offset tables pointing into one shared byte
 * array. Each draw method moves the cursor pos to a table entry, parses records with readByte and
 * readShort, and most restore the cursor afterwards so calls can nest. drawSpriteGroup and
 * drawItem both call drawSprite for each placed sprite. When a level is shown rotated,
 * rebuildBounds rewrites frame and placement records in place right after loading.
 */
package base.engine;

import base.PuzzleBoard;
import base.MainCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {
	/**
	 * Whole resource file, static and so shared by every instance; loadMap replaces it and
	 * rebuildBounds writes into it.
	 */
	private static byte[] data;
	/**
	 * Read cursor into data used by readByte and readShort; most draw methods save it on entry and
	 * restore it before returning.
	 */
	private int pos;
	private int section;
	public Image[] images;
	/**
	 * Screen type from the file's first byte, compared with the MainCanvas STATE constants;
	 * static, so it reflects the most recent load.
	 */
	public static byte kind = MainCanvas.STATE_INIT;
	/**
	 * Seven tables of 16-bit byte offsets into data: 0 frame records per image, 1 sprite groups or
	 * level records, 2 items, 4 pages, 5 the map header.
	 */
	public int[][] tables;
	/**
	 * Animation frame per item position on the current page; cleared on load and whenever the page
	 * changes.
	 */
	public int[] states;
	public int currentState;
	/**
	 * Set when drawPage meets a new page, so that page's key targets are read once.
	 */
	public boolean stateChanged;
	// The page's targets for mapped keys 0 to 6 and any key (7), then a timed jump's target (8) and
	// ticks (9); 255 is none. A target of 100 or more is an action.
	public int[] keyTargets;
	public static int width;
	public static int height;
	/**
	 * When positive, replaces a sprite's clip width, or its height in rotated mode.
	 */
	public int clipOverride = -1;
	/**
	 * Image id n loads the PNG named by the letter 'a' + n, so id 2 loads /img/c.png.
	 */
	public int[] imageIds;
	/**
	 * Map node indices drawn with the alternate marker frame.
	 */
	public static final byte[] skipIds = { 3, 15, 20, 26, 32, 33, 39 };
	/**
	 * Highlight box sizes: rows 0 and 3 hold the default box for small and large scale, the next
	 * two rows the boxes for items 17 and 4; columns 0-1 are width and height, columns 2-3 the
	 * same swapped for rotated mode.
	 */
	private static int[][] sizeTable = {
		{ 86, 30, 30, 86 },
		{ 116, 74, 74, 116 },
		{ 64, 24, 64, 24 },
		{ 108, 46, 46, 108 },
		{ 137, 97, 97, 137 },
		{ 128, 48, 128, 48 }
	};
	/**
	 * While true, drawItemHighlighted stores sprite positions in hitBoxes instead of drawing;
	 * drawMap sets it for a single call.
	 */
	private boolean recording = false;
	/**
	 * 40 map node positions, recorded on the first drawMap and then offset by the map base on each
	 * draw.
	 */
	public int[][] hitBoxes = null;
	/**
	 * Flipped on every drawPage call, so blinking text and the pending high-score row alternate
	 * from draw to draw.
	 */
	private boolean blinkOn = true;
	private int extentX = 0;
	private int extentY = 0;
	/**
	 * High-score row spacing, indexed by PuzzleBoard.sizeClass.
	 */
	private int[] rowHeights = { 9, 12, 20, 15, 20 };
	
	/**
	 * Allocates the outer table array, 100 state slots and 10 key targets for loadMap to fill;
	 * currentState -1 makes the first drawPage treat any page as new.
	 */
	public MapScreen(String fileName) {
		this.tables = new int[7][];
		this.states = new int[100];
		this.currentState = -1;
		this.stateChanged = true;
		this.keyTargets = new int[10];
		this.loadMap(fileName);
	}

	/**
	 * Header layout: kind byte, image count, that many image ids, then seven tables, each a count
	 * byte followed by that many 16-bit offsets. The old images and data are dropped and garbage
	 * collection requested before reading, and MainCanvas.running stays false until a map has
	 * loaded.
	 */
	public void loadMap(String fileName) {
		this.images = null;
		data = null;
		System.gc();
		MainCanvas.running = false;
		data = this.readResource(fileName);
		ImageTransformer transformer = new ImageTransformer();
		this.pos = 0;
		this.section = 0;
		kind = (byte)this.readByte();
		// The file map.l is forced to map kind whatever its header byte says.
		if(fileName.equals("map.l")) {
			kind = MainCanvas.STATE_MAP;
		}

		this.images = new Image[this.readByte()];
		this.imageIds = new int[this.images.length];

		for(int i = 0; i < this.images.length; ++i) {
			try {
				this.imageIds[i] = this.readByte();
				String path = "/img/" + (char)(this.imageIds[i] + 'a') + ".png";
				// On page screens images stay null, and drawSprite then draws nothing for them.
				if(kind != MainCanvas.STATE_PAGE) {
					this.images[i] = Image.createImage(path);
				}

				if(kind == MainCanvas.STATE_LEVEL && MainCanvas.options[2] == 1) {
					this.images[i] = transformer.rotate(this.images[i]);
				}
			} catch(Exception e) {
				;
			}
		}

		for(int t = 0; t < this.tables.length; ++t) {
			this.tables[t] = new int[this.readByte()];

			for(int j = 0; j < this.tables[t].length; ++j) {
				this.tables[t][j] = this.readShort();
			}
		}

		if(kind == MainCanvas.STATE_MAP) {
			// For the map, tables[5][0] points at the map's width and height shorts.
			this.pos = this.tables[5][0];
			width = this.readShort();
			height = this.readShort();
			MainCanvas.running = true;
		}

		for(int i = 0; i < this.states.length; ++i) {
			this.states[i] = 0;
		}

		// Must run after images are loaded and rotated, because it reads their widths; it changes
		// data in place, so a second call would rotate the records again.
		if(MainCanvas.rotateSetting == 1 && MainCanvas.options[2] == 1 && kind == MainCanvas.STATE_LEVEL) {
			this.rebuildBounds();
		}

	}

	/**
	 * Reads at most 5000 bytes, looping because read may return fewer bytes than asked; a longer
	 * file is cut off, and a missing resource or read error leaves the rest of the buffer zero.
	 */
	private byte[] readResource(String fileName) {
		InputStream stream = null;
		byte[] buffer = new byte[5000];

		try {
			stream = this.getClass().getResourceAsStream("/" + fileName);
			int count = 0;
			int got;
			while(count < buffer.length && (got = stream.read(buffer, count, buffer.length - count)) != -1) {
				count += got;
			}
		} catch(Exception e) {
			;
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException e) {
					;
				}
			}

		}

		return buffer;
	}

	/**
	 * Unsigned value 0 to 255, advancing pos by one.
	 */
	private int readByte() {
		return data[this.pos++] & 255;
	}

	/**
	 * Big-endian unsigned 16-bit value; the left operand is evaluated first, so bytes 1 then 44
	 * give 300.
	 */
	private int readShort() {
		return (this.readByte() << 8) + this.readByte();
	}

	/**
	 * Frame records are 9 bytes at tables[0][image] + frame*9: an image byte (skipped), then
	 * source x, source y, width and height within the image. Clipping to that size at (x, y) and
	 * drawing the whole image shifted by the source offset shows only that region: a frame at
	 * source (40,10), size 16x16, drawn at (100,50) clips (100,50,16,16) and draws the image at
	 * (60,40).
	 */
	public void drawSprite(Graphics graphics, int image, int frame, int x, int y) {
		int savedPos = this.pos;
		this.pos = this.tables[0][image] + frame * 9;
		this.readByte();
		int offsetX = this.readShort();
		int offsetY = this.readShort();
		int clipWidth = this.readShort();
		int clipHeight = this.readShort();
		// On the scrolling map, sprites entirely outside the canvas are skipped
		if(kind != MainCanvas.STATE_MAP || x + clipWidth >= 0 && y + clipHeight >= 0 && x <= MainCanvas.screenWidth && y <= MainCanvas.screenHeight) {
			if(this.clipOverride > 0) {
				if(MainCanvas.options[2] == 0) {
					clipWidth = this.clipOverride;
				} else {
					clipHeight = this.clipOverride;
				}
			}

			// The clip stays set after return, so full-screen drawing elsewhere resets it first.
			graphics.setClip(x, y, clipWidth, clipHeight);
			if(this.images[image] != null) {
				graphics.drawImage(this.images[image], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
			}

			this.pos = savedPos;
		} else {
			this.pos = savedPos;
		}
	}

	/**
	 * Group record: count byte, then per sprite an image byte, a frame byte and x, y shorts
	 * relative to the origin; the arguments below are evaluated left to right, matching that
	 * order.
	 */
	public void drawSpriteGroup(Graphics graphics, int group, int x, int y) {
		int savedPos = this.pos;
		this.pos = this.tables[1][group];
		int count = this.readByte();

		for(int i = 0; i < count; ++i) {
			this.drawSprite(graphics, this.readByte(), this.readByte(), this.readShort() + x, this.readShort() + y);
		}

		this.pos = savedPos;
	}

	public int drawItem(Graphics graphics, int item, int frame, int x, int y) {
		return this.drawItemHighlighted(graphics, item, frame, x, y, -1);
	}

	/**
	 * Item record: frame count, a width byte used only by rebuildBounds, two bytes per frame
	 * (first sprite index, sprite count), then 6-byte sprite placements. With a color, a centered
	 * filled box is drawn first and the item is placed at the box's corner instead of at x, y.
	 */
	public int drawItemHighlighted(Graphics graphics, int item, int frame, int x, int y, int color) {
		int drawX = x;
		int drawY = y;
		if(color != -1) {
			int column = MainCanvas.options[2] == 0 ? 0 : 2;
			this.recording = false;
			int row = 0;
			if(MainCanvas.scale > 3) {
				row = 3;
			}

			// Example: scale 2, not rotated, item 17 uses row 1, column 0, a 116x74 box, centered
			// on a 176-wide screen at x (176-116)>>1 = 30.
			int boxWidth = sizeTable[row][column];
			int boxHeight = sizeTable[row][column + 1];
			if(item == 17) {
				boxWidth = sizeTable[row + 1][column];
				boxHeight = sizeTable[row + 1][column + 1];
			} else if(item == 4) {
				boxWidth = sizeTable[row + 2][column];
				boxHeight = sizeTable[row + 2][column + 1];
			}

			drawX = MainCanvas.screenWidth - boxWidth >> 1;
			drawY = MainCanvas.screenHeight - boxHeight >> 1;
			// Resets the clip left by earlier sprites so the box is not cut off.
			graphics.setClip(0, 0, 352, 416);
			graphics.setColor(color);
			graphics.fillRect(drawX, drawY, boxWidth, boxHeight);
		}

		int savedPos = this.pos;
		this.pos = this.tables[2][item];
		int frameCount = this.readByte();
		// An out-of-range frame restarts at 0, so a state left from another page can't read past
		// the item.
		if(frame >= frameCount) {
			frame = 0;
		}

		// For an item at offset 200, frame 1 reads its start index at 204 and its count at 205;
		// sprites begin at 200 + 2 + 2*frameCount, six bytes each.
		int frameEntry = this.pos + (frame << 1) + 1;
		int spriteCount = data[frameEntry + 1];
		this.pos = this.tables[2][item] + 2 + (frameCount << 1) + (data[frameEntry] & 255) * 6;

		for(int i = 0; i < spriteCount; ++i) {
			int image = this.readByte();
			int imageFrame = this.readByte();
			int spriteX = this.readShort() + drawX;
			int spriteY = this.readShort() + drawY;
			if(this.recording) {
				this.hitBoxes[i][0] = spriteX;
				this.hitBoxes[i][1] = spriteY;
			} else {
				this.drawSprite(graphics, image, imageFrame, spriteX, spriteY);
			}
		}

		// Plain draws and item 4 return the next frame, wrapping after the last: with 3 frames, 0
		// gives 1, 1 gives 2, 2 gives 0. Other highlighted draws return the box's top y.
		if(color == -1 || item == 4) {
			this.pos = savedPos;
			--frameCount;
			return frameCount > frame ? frame + 1 : 0;
		} else {
			return drawY;
		}
	}

	/**
	 * Page record at tables[4][state]: group count and 8-byte entries, item count and 8-byte
	 * entries, text count and 10-byte text entries, then 10 key-target bytes; reading is
	 * sequential, so this order must match the file.
	 */
	public void drawPage(Graphics graphics, int state) {
		int savedPos = this.pos;
		this.pos = this.tables[4][state];
		this.blinkOn = !this.blinkOn;

		int groupCount = this.readByte();
		for(int i = 0; i < groupCount; ++i) {
			int[] entry = this.readSpriteEntry();
			this.drawSpriteGroup(graphics, entry[0], entry[1], entry[2]);
		}

		int itemCount = this.readByte();
		// Switching pages resets all item animations and requests the new page's key targets.
		if(this.currentState != state) {
			for(int i = 0; i < this.states.length; ++i) {
				this.states[i] = 0;
			}

			this.currentState = state;
			this.stateChanged = true;
		}

		for(int i = 0; i < itemCount; ++i) {
			int[] entry = this.readSpriteEntry();
			// Pages 16 to 19 show option toggles: frame 1 when options[i] is 0, frame 0 when it is
			// 1.
			if(state >= 16 && state <= 19) {
				int frame = 1 - MainCanvas.options[i];
				this.drawItem(graphics, entry[0], frame, entry[1], entry[2]);
			} else {
				this.states[i] = this.drawItem(graphics, entry[0], this.states[i], entry[1], entry[2]);
			}
		}

		boolean visible = true;
		int textCount = this.readByte();

		for(int i = 0; i < textCount; ++i) {
			int font = this.readByte();
			int textId = this.readByte();
			int x = this.readShort();
			int y = this.readShort();
			int anchor = this.readByte();
			int align = this.readByte();
			int maxWidth = this.readByte();
			int spacing = this.readByte();
			graphics.setClip(0, 0, 352, 416);
			// Align 0 keeps x, 1 offsets from the center, 2 measures from the right; 3 to 5 do the
			// same but measure y from the bottom. Align 5 with x 10 on a 176-wide screen gives
			// 166.
			if(align >= 3) {
				y = GameCanvas.screenHeight - y;
			}

			if(align == 1 || align == 4) {
				x += GameCanvas.screenWidth >> 1;
			}

			if(align == 2 || align == 5) {
				x = GameCanvas.screenWidth - x;
			}

			boolean wasVisible = visible;
			boolean inputBox = state == 50;
			// On state 22 with scale above 1, or state 25 with scale 1 or less, the first text
			// follows blinkOn; visibility is restored after each text, so only text 0 is affected.
			if(visible && (inputBox || state == 22 && MainCanvas.scale > 1 || state == 25 && MainCanvas.scale <= 1) && i == 0) {
				visible = this.blinkOn;
			}

			// The input page, state 50, draws a white outlined box behind each text, sized by
			// sizeClass.
			if(inputBox) {
				graphics.setColor(16777215);
				if(PuzzleBoard.sizeClass < 2) {
					graphics.fillRect(x - 30, y - 10, 59, 12);
					this.drawOutline(graphics, x - 30, y - 10, 59, 12);
				} else {
					graphics.fillRect(x - 50, y - 15, 99, 18);
					this.drawOutline(graphics, x - 50, y - 15, 99, 18);
				}

				visible = true;
			}

			if(visible) {
				this.drawWrappedText(graphics, MainCanvas.texts[textId], font, x, y, anchor, maxWidth, spacing);
			}

			visible = wasVisible;
		}

		if(state == 24) {
			graphics.setClip(0, 0, 352, 416);
			this.drawKeyboard(graphics, MainCanvas.layout[8][MainCanvas.scale], MainCanvas.nameCursor);
		} else if(state == 21) {
			this.drawHighScores(graphics);
		}

		// The key targets follow the text entries, so they are read only here, after every entry,
		// and only on a page's first draw; later draws keep them, so the countdown in
		// keyTargets[9] carries on.
		if(this.stateChanged) {
			for(int i = 0; i < 10; ++i) {
				this.keyTargets[i] = this.readByte();
			}

			this.stateChanged = false;
		}

		// With a timed target set, each draw takes one tick, so 30 ticks jump on the 30th draw.
		if(this.keyTargets[8] != 255) {
			--this.keyTargets[9];
			if(this.keyTargets[9] <= 0) {
				MainCanvas.screenId = this.keyTargets[8];
			}
		}

		this.pos = savedPos;
	}

	/**
	 * 8-byte entry: id, from-bottom flag, height, x, y; returns id, x, y. With the flag set, y
	 * counts up from the bottom: screen height 208, height 20 and y 4 give 184.
	 */
	private int[] readSpriteEntry() {
		int[] entry = new int[3];
		entry[0] = this.readByte();
		int fromBottom = this.readByte();
		int height = this.readShort();
		entry[1] = this.readShort();
		entry[2] = this.readShort();
		if(fromBottom == 1) {
			entry[2] = GameCanvas.screenHeight - height - entry[2];
		}

		return entry;
	}

	/**
	 * Draws on one line when the text fits or has no space; otherwise it grows a prefix word by
	 * word and, once it is wider than maxWidth, draws what came before the last word, drops it and
	 * restarts on the rest. Returns the line count.
	 */
	public int drawWrappedText(Graphics graphics, String text, int font, int x, int y, int anchor, int maxWidth, int spacing) {
		if(MainCanvas.fonts[font].getStringWidth(text) < maxWidth || text.indexOf(" ", 0) == -1) {
			MainCanvas.fonts[font].drawString(graphics, text, x, y, anchor);
			return 1;
		} else {
			boolean lastWord = false;
			int next = 0;
			int lines = 0;
			int offsetY = 0;

			while(true) {
				int start = next;
				next = text.indexOf(" ", next);
				if(next == -1) {
					next = text.length();
					lastWord = true;
					++lines;
				}

				String candidate = text.substring(0, next);
				if(start > 0 && MainCanvas.fonts[font].getStringWidth(candidate) > maxWidth) {
					MainCanvas.fonts[font].drawString(graphics, text.substring(0, start - 1), x, y + offsetY, anchor);
					text = text.substring(start, text.length());
					// Line step is spacing plus font height; in rotated mode outside pages the
					// height is subtracted, so with spacing 2 and height 12 lines move +14
					// normally and -10 rotated.
					offsetY += spacing + MainCanvas.fonts[font].getHeight() * (MainCanvas.options[2] != 0 && kind != MainCanvas.STATE_PAGE ? -1 : 1);
					++lines;
					// Becomes 0 after the increment below, restarting the search at the start of
					// the shortened text.
					next = -1;
				} else if(lastWord) {
					MainCanvas.fonts[font].drawString(graphics, text.substring(0, next), x, y + offsetY, anchor);
					// Example "aa bb cc" where only "aa bb" fits: reaching the end counts 1, the
					// overflow draws "aa bb" for 2, the remainder "cc" counts 3, and as it has no
					// space one is taken back, returning 2.
					if(text.substring(0, next).indexOf(" ") == -1) {
						--lines;
					}

					return lines;
				}

				++next;
			}
		}
	}

	/**
	 * Draws group 0 as the background, then handles page 0's 15-byte entries (item, x, y, ten
	 * skipped bytes) by position: 0 sets node positions, 1 draws node markers, 2 the cursor on the
	 * selected node, 4 sets the lock message; the rest, except 3, 5, 6, 13 and 14, are animated
	 * items. Fixed bars, badge and lock message box follow.
	 */
	public void drawMap(Graphics graphics, int entryOffset, int offsetX, int offsetY, int selected) {
		int baseX = offsetX + MainCanvas.layout[3][MainCanvas.scale];
		int baseY = offsetY + MainCanvas.layout[4][MainCanvas.scale];
		this.drawSpriteGroup(graphics, 0, baseX, baseY);
		this.pos = this.tables[4][0];
		int count = this.readByte();

		for(int i = 0; i < count; ++i) {
			int item = this.readByte();
			int itemX = this.readShort();
			int itemY = this.readShort();
			this.pos += 10;
			int itemState = this.states[i];
			if(i == 0) {
				// First draw only: item 0 is not drawn; its sprite positions, less layout[18],
				// become the node positions.
				if(this.hitBoxes == null) {
					this.hitBoxes = new int[40][2];
					this.recording = true;
					this.drawItem(graphics, item, 0, itemX - MainCanvas.layout[18][MainCanvas.scale], itemY - MainCanvas.layout[18][MainCanvas.scale]);
					this.recording = false;
				}
			} else if(i == 1) {
				for(int node = 0; node < 40; ++node) {
					boolean skipped = false;

					for(int k = 0; k < skipIds.length; ++k) {
						if(skipIds[k] == node) {
							skipped = true;
							break;
						}
					}

					// Marker frame is 0, or 1 for a skipIds node, plus 2 when visited.
					int frame = skipped ? 1 : 0;
					if(MainCanvas.visitedNodes[node] == 1) {
						frame += 2;
					}

					this.drawItem(graphics, item, frame, this.hitBoxes[node][0] + baseX, this.hitBoxes[node][1] + baseY);
				}
			} else if(i == 2) {
				this.states[i] = this.drawItem(graphics, item, this.states[i], this.hitBoxes[selected][0] + baseX, this.hitBoxes[selected][1] + baseY);
			} else if(i == 4) {
				MainCanvas.lockedTextId = -1;
				// For an unvisited selection, node 33 without bonus level 2 selects text 53 and
				// node 20 without bonus level 1 selects text 54.
				if(MainCanvas.visitedNodes[selected] == 0) {
					if(selected == 33 && MainCanvas.bonusLevel != 2) {
						MainCanvas.lockedTextId = 53;
					} else if(selected == 20 && MainCanvas.bonusLevel != 1) {
						MainCanvas.lockedTextId = 54;
					}
				}
			} else if(i != 3 && i != 5 && i != 6 && i != 13 && i != 14) {
				this.states[i] = this.drawItem(graphics, item, itemState, itemX + baseX, itemY + baseY);
			}
		}

		int edgeX = 0;
		// On 128-pixel-wide screens the top and bottom bars shift 2 pixels left.
		if(MainCanvas.screenWidth == 128) {
			edgeX = -2;
		}

		this.drawItem(graphics, 5, 0, edgeX, 0);
		this.drawItem(graphics, 6, 0, edgeX, GameCanvas.screenHeight - MainCanvas.layout[2][MainCanvas.scale]);
		// The badge is item 13 for bonus level 1 and item 14 for level 2.
		if(MainCanvas.bonusLevel == 2 || MainCanvas.bonusLevel == 1) {
			this.drawItem(graphics, MainCanvas.bonusLevel + 12, 0, GameCanvas.screenWidth - MainCanvas.layout[6][MainCanvas.scale], MainCanvas.layout[21][MainCanvas.scale]);
		}

		this.drawItem(graphics, 3, 0, MainCanvas.screenWidth - MainCanvas.layout[16][MainCanvas.scale], MainCanvas.screenHeight - MainCanvas.layout[17][MainCanvas.scale]);
		if(MainCanvas.lockedTextId != -1) {
			this.drawItemHighlighted(graphics, 4, 0, MainCanvas.screenWidth - MainCanvas.layout[14][MainCanvas.scale] >> 1, MainCanvas.screenHeight - MainCanvas.layout[15][MainCanvas.scale] >> 1, 5776387);
			graphics.setClip(0, 0, 352, 416);
			this.drawWrappedText(graphics, MainCanvas.texts[MainCanvas.lockedTextId], 1, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 14 >> 1, 17, 176, 20);
		}

	}

	/**
	 * Returns a frame's source x, source y, width and height, leaving pos unchanged.
	 */
	public int[] readQuad(int image, int frame) {
		int savedPos = this.pos;
		this.pos = this.tables[0][image] + frame * 9 + 1;
		int[] quad = new int[4];

		for(int i = 0; i < 4; ++i) {
			quad[i] = this.readShort();
		}

		this.pos = savedPos;
		return quad;
	}

	// Rewrites frame bounds and sprite placements in place for the rotated screen orientation
	public void rebuildBounds() {
		int[] source = new int[4];
		int[] target = new int[4];
		int frameTableLength = this.tables[0].length;
		// Frame count is the gap between the first frame record and the first group record divided
		// by 9, so the frames must lie back to back right before the groups.
		int frameCount = (this.tables[1][0] - this.tables[0][0]) / 9;

		for(int i = 0; i < frameCount; ++i) {
			this.pos = this.tables[0][0] + i * 9;
			int image = this.readByte();

			for(int j = 0; j < 4; ++j) {
				source[j] = this.readShort();
			}

			int imageWidth = 100;
			if(this.images[image] != null) {
				imageWidth = this.images[image].getWidth();
			}

			// New source x is image width minus (old y plus height), new y is old x, and width and
			// height swap: width 100, source (10,20) with size 30x40 becomes (40,10) with size
			// 40x30.
			target[0] = imageWidth - (source[1] + source[3]);
			target[1] = source[0];
			target[2] = source[3];
			target[3] = source[2];
			this.pos = this.tables[0][0] + i * 9;
			this.writeByte((byte)image);

			for(int j = 0; j < 4; ++j) {
				this.writeShort(target[j]);
			}
		}

		try {
			// Groups are walked back to back from the first one; frames are already rewritten, so
			// readQuad gives the rotated width. Map width 176, placement (8,50) and rotated width
			// 40 give (86,8).
			this.pos = this.tables[1][0];
			int groupCount = this.tables[1].length;

			for(int i = 0; i < groupCount; ++i) {
				int spriteCount = this.readByte();

				for(int j = 0; j < spriteCount; ++j) {
					source[0] = this.readByte();
					source[1] = this.readByte();
					int coordPos = this.pos;
					source[2] = this.readShort();
					source[3] = this.readShort();
					int[] quad = this.readQuad(source[0], source[1]);
					target[2] = width - (source[3] + quad[2]);
					target[3] = source[2];
					// Writing moves pos back over the coordinates, so the read position is kept to
					// resume after them.
					int nextPos = this.pos;
					this.pos = coordPos;
					this.writeShort(target[2]);
					this.writeShort(target[3]);
					this.pos = nextPos;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		int savedPos = this.pos;
		int itemCount = this.tables[2].length;

		for(int i = 0; i < itemCount; ++i) {
			// Items rotate against their own width byte; the two bytes at 2*frames are the last
			// frame's start index and count, whose sum is the item's sprite total, and the
			// placements follow them.
			this.pos = this.tables[2][i];
			int itemFrames = this.readByte();
			int itemWidth = this.readByte();
			this.pos = this.tables[2][i] + (itemFrames << 1);
			int spriteTotal = this.readByte() + this.readByte();

			for(int j = 0; j < spriteTotal; ++j) {
				source[0] = this.readByte();
				source[1] = this.readByte();
				int coordPos = this.pos;
				source[2] = this.readShort();
				source[3] = this.readShort();
				int[] quad = this.readQuad(source[0], source[1]);
				target[2] = itemWidth - (source[3] + quad[2]);
				target[3] = source[2];
				int nextPos = this.pos;
				this.pos = coordPos;
				this.writeShort(target[2]);
				this.writeShort(target[3]);
				this.pos = nextPos;
			}
		}

	}

	private void writeByte(byte value) {
		data[this.pos++] = value;
	}

	/**
	 * High byte then low byte, the reverse of readShort for values 0 to 65535.
	 */
	private void writeShort(int value) {
		this.writeByte((byte)(value / 256));
		this.writeByte((byte)(value % 256));
	}

	/**
	 * Level records are 67 bytes from the first tables[1] offset: a first byte, columns, rows,
	 * then rows*columns cells; 8x8 gives 3 + 64 = 67 bytes. pos is left after the record.
	 */
	public byte[] readLevel(int index) {
		this.pos = this.tables[1][0] + index * 67;
		int first = this.readByte();
		int columns = this.readByte();
		int rows = this.readByte();
		byte[] result = new byte[rows * columns + 3];
		int offset = 0;
		result[offset++] = (byte)first;
		result[offset++] = (byte)columns;
		result[offset++] = (byte)rows;

		for(int i = 3; i < result.length; ++i) {
			result[i] = (byte)this.readByte();
		}

		return result;
	}

	private void drawOutline(Graphics graphics, int x, int y, int w, int h) {
		int white = 16777215;
		graphics.setClip(0, 0, 352, 416);
		graphics.setColor(white);
		graphics.drawRect(x, y, w, h);
	}

	/**
	 * Letters A to Z in two rows of 13, then DEL and SAVE; cursor 0 to 25 outlines a letter, 26
	 * DEL, 27 SAVE. A white field eight key widths wide above shows nameInput; size class 2 or
	 * more uses larger keys and moves down 30.
	 */
	private void drawKeyboard(Graphics graphics, int top, int cursor) {
		int keyWidth = 9;
		int rowHeight = 14;
		int saveOffset = 24;
		if(PuzzleBoard.sizeClass >= 2) {
			keyWidth = 15;
			rowHeight = 20;
			saveOffset = 35;
			top += 30;
		}

		// Centers 12 key widths: width 176 with key width 9 gives (176-108)>>1 = 34.
		int left = MainCanvas.screenWidth - 12 * keyWidth >> 1;
		int fontHeight = MainCanvas.fonts[0].getHeight();
		int letter = 0;

		int labelWidth;
		int fieldX;
		for(int row = 0; row < 2; ++row) {
			for(int col = 0; col < 13; ++col) {
				String key = new String(new byte[] { (byte)('A' + letter) });
				int keyTextWidth = MainCanvas.fonts[0].getStringWidth(key);
				if(letter == cursor) {
					this.drawOutline(graphics, col * keyWidth + left - (keyTextWidth >> 1) - 2, row * rowHeight + top, keyTextWidth + 2, fontHeight);
				}

				this.drawWrappedText(graphics, key, 1, col * keyWidth + left, row * rowHeight + top, 17, 176, 20);
				++letter;
			}
		}

		this.drawWrappedText(graphics, "DEL", 1, left + 10, 2 * rowHeight + top, 17, 176, 20);
		this.drawWrappedText(graphics, "SAVE", 1, left + saveOffset + 10, 2 * rowHeight + top, 17, 176, 20);
		if(cursor == 26) {
			labelWidth = MainCanvas.fonts[0].getStringWidth("DEL");
			this.drawOutline(graphics, left - 2 - (labelWidth >> 1) + 10, 2 * rowHeight + top - 1, labelWidth + 1, fontHeight);
		}

		if(cursor == 27) {
			labelWidth = MainCanvas.fonts[0].getStringWidth("SAVE");
			this.drawOutline(graphics, left + saveOffset - 2 - (labelWidth >> 1) + 10, 2 * rowHeight + top - 1, labelWidth + 1, fontHeight);
		}

		graphics.setColor(16777215);
		labelWidth = keyWidth << 3;
		fieldX = MainCanvas.screenWidth - labelWidth >> 1;
		graphics.fillRect(fieldX, top - rowHeight - 10, labelWidth, fontHeight + 2);
		this.drawOutline(graphics, fieldX, top - rowHeight - 10, labelWidth, fontHeight + 2);
		if(MainCanvas.nameInput != null) {
			this.drawWrappedText(graphics, MainCanvas.nameInput, 0, MainCanvas.screenWidth >> 1, top - rowHeight + 2 - 10, 17, 176, 20);
		}

	}

	/**
	 * One row per slot; the pending slot is hidden while blinkOn, so it flashes. The top centers
	 * eight rows, except at scale 0 where it is 10.
	 */
	private void drawHighScores(Graphics graphics) {
		for(int i = 0; i < MainCanvas.slotNames.length; ++i) {
			boolean shown = true;
			if(this.blinkOn && MainCanvas.pendingNameSlot == i) {
				shown = false;
			}

			int top = GameCanvas.screenHeight - 8 * this.rowHeights[PuzzleBoard.sizeClass] >> 1;
			if(MainCanvas.scale == 0) {
				top = 10;
			}

			if(shown) {
				if(PuzzleBoard.sizeClass >= 2) {
					this.drawWrappedText(graphics, (i + 1) + ".", 1, 20, top + i * this.rowHeights[PuzzleBoard.sizeClass], 20, 176, 20);
					this.drawWrappedText(graphics, MainCanvas.slotNames[i], 1, 40, top + i * this.rowHeights[PuzzleBoard.sizeClass], 20, 176, 20);
					this.drawWrappedText(graphics, (new Long(MainCanvas.slotScores[i])).toString(), 1, GameCanvas.screenWidth - 20, top + i * this.rowHeights[PuzzleBoard.sizeClass], 24, 176, 20);
				} else {
					this.drawWrappedText(graphics, (i + 1) + ".", 1, 2, top + i * this.rowHeights[PuzzleBoard.sizeClass], 20, 176, 20);
					this.drawWrappedText(graphics, MainCanvas.slotNames[i], 1, 15, top + i * this.rowHeights[PuzzleBoard.sizeClass], 20, 176, 20);
					this.drawWrappedText(graphics, (new Long(MainCanvas.slotScores[i])).toString(), 1, GameCanvas.screenWidth - 5, top + i * this.rowHeights[PuzzleBoard.sizeClass], 24, 176, 20);
				}
			}
		}

	}

	/**
	 * First slot with a strictly lower score, so a tie ranks below the existing entry; -1 when
	 * none is lower.
	 */
	public int findScoreRank(long score) {
		for(int i = 0; i < MainCanvas.slotNames.length; ++i) {
			if(MainCanvas.slotScores[i] < score) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Shifts slots rank to 8 down one, dropping slot 9, then stores the entry, so both slot arrays
	 * need ten entries; rank 2 moves slot 8 to 9 through 2 to 3. pendingNameSlot gets the rank, or
	 * -1 when the score does not place.
	 */
	public void insertScore(String name, long score) {
		int rank = this.findScoreRank(score);
		MainCanvas.pendingNameSlot = rank;
		if(rank != -1) {
			for(int i = 8; i >= rank; --i) {
				MainCanvas.slotScores[i + 1] = MainCanvas.slotScores[i];
				MainCanvas.slotNames[i + 1] = MainCanvas.slotNames[i];
			}

			MainCanvas.slotScores[rank] = score;
			MainCanvas.slotNames[rank] = name;
		}
	}
}
