/*
 * Runs a phone puzzle game as one canvas whose behaviour depends on MapScreen.kind: an init pass,
 * a scrolling node map, a puzzle level and menu pages. The run loop repaints on its own thread,
 * and render both draws and advances the active state; the first init paint loads config, text,
 * fonts, the map and the save, then starts that loop. keyPressed turns raw key codes into actions
 * 0 to 6 through keyBindings and passes them to the map, the board or the menu. Progress, options
 * and a ten-slot score table live in one 172-byte RecordStore record written by saveRecord and
 * read by loadRecord.
 */
package base;

import base.engine.BitmapFont;
import base.engine.GameCanvas;
import base.engine.MapScreen;
import base.engine.StringTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends GameCanvas implements Runnable {

	private gameMIDlet midlet;

	/**
	 * The run loop keeps going only while this field still holds its own thread, so stopThread
	 * (setting null) or startThread (replacing it) ends an older loop once its current frame
	 * finishes.
	 */
	private volatile Thread gameThread = null;

	/**
	 * Holds three fonts, or four when scale is 6 (loadConfig swaps the array). loadFonts reloads
	 * every slot from "/f0/", "/f1/" and so on.
	 */
	public static BitmapFont fonts[] = new BitmapFont[3];
	public int currentNode = 0;
	public MapScreen map;
	private PuzzleBoard board;
	private int boardX = 0;
	private int boardY = 0;
	private int pendingStage = 0;
	public static long score = 0;
	public int hudOffset = 0;
	/**
	 * Indexed by scale, which is STAGE from the config minus one, so STAGE must be 1 to 7. The
	 * values 0 to 4 become PuzzleBoard.sizeClass and pick entries in drawHud's five-entry tables.
	 */
	private int stageSizeClasses[] = { 0, 0, 1, 1, 2, 3, 4 };

	public static int frameDelay = 100;
	/**
	 * The row is chosen by options[2]. Row 1 turns actions 0,1,2,3 into 2,3,1,0 for the rotated
	 * layout, so right (0) arrives at the board as 2; actions 4 to 6 pass through unchanged.
	 */
	private int[][] keyRemap = { { 0, 1, 2, 3, 4, 5, 6 }, { 2, 3, 1, 0, 4, 5, 6 } };
	public static int[] pairDefaults = { -1, 0 };

	public int pressedKey = 0;
	public int lastKey = 0;

	public static byte STATE_PAGE = 0;
	public static byte STATE_LEVEL = 1;
	public static byte STATE_INIT = 2;

	public static byte STATE_MAP = 3;

	/**
	 * While false, render draws nothing except in the init state, so screen changes clear it
	 * before swapping resources and set it again afterwards.
	 */
	public static boolean running;

	/**
	 * options[0] gates playSound, options[1] gates vibrate, and options[2] selects the rotated
	 * layout (keyRemap row, rotated fonts, board placement). Menu targets 102 to 104 toggle them
	 * and each is saved as one byte.
	 */
	public static int[] options = { 1, 1, 0 };
	public static int rotateSetting = 0;
	public static int actionState = 0;
	public static int screenId = 1;
	public int cameraX = 0;
	public int cameraY = 0;
	public int spareX = 0;
	public int spareY = 0;
	public int queuedKey = -1;
	public byte[] saveBuffer = null;
	private boolean frameToggle = true;
	public static String nameInput = null;
	public static int pendingNameSlot = -1;
	public static long pendingScore = 0;
	public static int bonusLevel = 0;
	/**
	 * While this is not -1, moveOnMap will not enter a stage with the select action.
	 */
	public static int lockedTextId = -1;

	/**
	 * One row per map node, 40 in all to match visitedNodes. moveOnMap skips element 0 and reads
	 * the rest as (action, target node) pairs, so row 3 {1,1,4,0,10,3,2} sends action 1 to node 4,
	 * action 0 to node 10 and action 3 to node 2.
	 */
	public static final byte mapData[][] = { { 0, 2, 1 }, { 0, 2, 2, 3, 0, },

			{ 0, 2, 3, 3, 1, },

			{ 1, 1, 4, 0, 10, 3, 2, },
			{ 0, 1, 5, 2, 5, 0, 3, },
			{ 0, 2, 6, 3, 4, 0, 4, },
			{ 0, 0, 7, 3, 5, 1, 5, },

			{ 0, 1, 6, 0, 8, },
			{ 0, 1, 7, 0, 9, },

			{ 0, 1, 8, 0, 33, },
			{ 0, 1, 3, 0, 11, },
			{ 0, 1, 10, 0, 12, },
			{ 0, 1, 11, 0, 13, },
			{ 0, 1, 12, 0, 14, },
			{ 0, 1, 13, 0, 15, },

			{ 1, 1, 14, 0, 22, 3, 16, },
			{ 0, 2, 15, 3, 17, },
			{ 0, 2, 16, 3, 18, },
			{ 0, 2, 17, 3, 19, },

			{ 0, 2, 18, 3, 20, 1, 20, },

			{ 0, 1, 21, 0, 19, 2, 19, },

			{ 1, 1, 27, 0, 20, },

			{ 0, 1, 15, 0, 23, },
			{ 0, 1, 22, 0, 24, },

			{ 0, 1, 23, 0, 25, 3, 25, },
			{ 0, 1, 24, 0, 26, 3, 26, },

			{ 1, 1, 25, 2, 25, },

			{ 0, 1, 28, 0, 21, },
			{ 0, 1, 29, 0, 27, },

			{ 0, 1, 30, 0, 28, 2, 30, },

			{ 0, 2, 31, 0, 29, 3, 29, },
			{ 0, 2, 32, 3, 30, },
			{ 1, 3, 31, },

			{ 1, 1, 9, 0, 34, },

			{ 0, 1, 33, 0, 35, },
			{ 0, 1, 34, 0, 36, },
			{ 0, 1, 35, 0, 37, },

			{ 0, 1, 36, 0, 38, 3, 38, },
			{ 0, 1, 37, 0, 39, 3, 39, },

			{ 1, 1, 38, 2, 38, },

	};

	/**
	 * One byte per map node, with 1 meaning cleared. endLevel sets it, resetProgress zeroes it,
	 * and saveRecord stores it as the last 40 bytes.
	 */
	public static byte[] visitedNodes = null;
	/**
	 * One row per map node (40 rows). Row N goes whole to the PuzzleBoard built for stage N, which
	 * is the current node.
	 */
	private int[][] stageSettings = {
			{ 4, 3, 300, 6 }, { 4, 5, 300, 6 }, { 4, 5, 300, 8 }, { 4, 5, 300, 8 }, { 5, 5, 300, 8 }, { 5, 5, 300, 8 },
			{ 5, 5, 300, 8 },

			{ 5, 10, 300, 10 }, { 5, 10, 300, 10 }, { 5, 10, 300, 10 }, { 5, 10, 300, 10 }, { 5, 10, 300, 12 },
			{ 5, 10, 200, 12 },

			{ 5, 15, 250, 12 }, { 5, 15, 200, 12 }, { 5, 15, 250, 12 }, { 5, 15, 190, 12 }, { 5, 15, 190, 12 },
			{ 5, 15, 300, 12 }, { 5, 15, 300, 12 },

			{ 5, 20, 150, 15 }, { 5, 20, 180, 15 }, { 5, 20, 300, 5 }, { 5, 20, 150, 15 }, { 5, 20, 180, 15 },
			{ 5, 20, 170, 14 }, { 5, 20, 170, 14 }, { 5, 20, 170, 14 }, { 5, 20, 160, 13 }, { 5, 20, 160, 13 },
			{ 5, 20, 180, 15 },

			{ 5, 30, 180, 15 }, { 5, 30, 170, 15 }, { 5, 30, 170, 15 }, { 5, 30, 170, 15 }, { 5, 30, 170, 15 },
			{ 5, 30, 160, 12 }, { 5, 30, 160, 15 },

			{ 5, 10, 150, 11 },

			{ 5, 10, 150, 12 },

	};

	public int[] keyCodes = { 55, 50, 54, 49, 51, 56 };

	public int spareCount = 0;
	public boolean saved = false;
	public boolean spareFlag = false;
	public static String slotNames[];
	public static long slotScores[];
	/**
	 * Pairs of raw key code and action. Entries 4 to 7 take the arrow codes from the config
	 * (right, left, up, down map to 0, 1, 2, 3, the same as keypad 6, 4, 2, 8), and entries 9 to
	 * 11 take the soft keys. Action 4 is select and action 6 is back. handleKey scans every pair,
	 * so if two pairs share a code the later one wins.
	 */
	private static int[][] keyBindings = { { KEY_NUM6, 0 }, { KEY_NUM4, 1 }, { KEY_NUM2, 2 }, { KEY_NUM8, 3 },
			{ 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { KEY_NUM5, 4 }, { 0, 5 },

			{ 0, 4 }, { 0, 6 }, { 0, 5 }, { 0, 6 } };
	public static String[] texts;

	/**
	 * Each row is one placement measure with a value for each scale 0 to 6, always read as
	 * layout[row][scale]. Row 3 gives the horizontal map margin, row 4 the vertical map margin,
	 * and rows 0 and 1 the top and bottom space around the portrait board.
	 */
	public static int[][] layout = { { 0, 26, 33, 33, 42, 0, 50 }, { 6, 6, 9, 9, 12, 12, 15 },
			{ 75, 75, 83, 83, 113, 113, 187 }, { 7, 7, 10, 10, 10, 10, 10 }, { 12, 12, 18, 18, 25, 25, 35 },
			{ 14, 14, 14, 14, 30, 0, 30 }, { 19, 19, 27, 27, 37, 37, 52 }, { 2, 2, 4, 4, 12, 12, 15 },
			{ 65, 65, 80, 80, 80, 80, 120 }, { 3, 3, 14, 14, 20, 0, 23 }, { 0, 0, 4, 4, 10, 10, 15 },
			{ 2, 2, 4, 4, 10, 10, 15 }, { 5, 5, -2, -2, -8, -8, -15 }, { 13, 13, 13, 13, 15, 32, 26, },
			{ 64, 64, 64, 64, 128, 128, 128, }, { 24, 24, 24, 24, 48, 48, 48, }, { 9, 9, 13, 13, 23, 23, 23 },
			{ 7, 7, 13, 13, 14, 14, 21 }, { 5, 5, 5, 5, 10, 10, 10, }, { 55, 55, 55, 55, 80, 80, 110, },
			{ 4, 4, 4, 4, 4, 10, 0 }, { 8, 8, 8, 8, 8, 8, 15 }, };

	public static int nameCursor = 0;

	public MainCanvas(gameMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Runs from the first render in the init state. Config values set the key codes, scale and
	 * screen height, the strings are read as T0 to T(LEN_TEXT-1), and then the fonts are loaded.
	 * Any exception in that block is printed and setup carries on.
	 */
	private void loadConfig() {
		try {
			StringTable table = new StringTable("/cfg.d", false);
			rotateSetting = table.getInt("ISROTATE", 0);

			initSound("SOUND_PRIORITY");
			keyBindings[9][0] = table.getInt("SOFT1", -6);
			keyBindings[11][0] = table.getInt("SOFT2", -7);
			keyBindings[10][0] = table.getInt("SOFT3", -5);

			keyBindings[6][0] = table.getInt("KEYARROWUP", -1);
			keyBindings[7][0] = table.getInt("KEYARROWDOWN", -2);
			keyBindings[5][0] = table.getInt("KEYARROWLEFT", -3);
			keyBindings[4][0] = table.getInt("KEYARROWRIGHT", -4);

			scale = table.getInt("STAGE", 1);
			// STAGE is 1-based in the config but scale indexes zero-based tables, so STAGE=1 gives
			// scale 0.
			scale--;
			PuzzleBoard.sizeClass = stageSizeClasses[scale];

			int customHeight = table.getInt("HEIGHT", -1);
			if (customHeight != -1)
				GameCanvas.screenHeight = customHeight;

			StringTable table1 = new StringTable("/t.txt", true);
			int textCount = table1.getInt("LEN_TEXT", 0);
			texts = new String[textCount];
			for (int i = 0; i < textCount; i++)
				texts[i] = table1.getString("T" + new Integer(i).toString());
			table1 = null;
			if (scale == 6)
				fonts = new BitmapFont[4];
			loadFonts(false);
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		// On a 128-pixel-wide screen, shrinks the horizontal map margins (rows 3 and 6) for scales
		// 0 and 1 by 2 pixels each.
		if (screenWidth == 128) {
			// Adjust layout for 128-width screens
			layout[3][0] = layout[3][0] - 2;
			layout[3][1] = layout[3][1] - 2;
			layout[6][0] = layout[6][0] - 2;
			layout[6][1] = layout[6][1] - 2;
		}

		map = new MapScreen("m.n");
		// The save has to be loaded before the loop starts, because map frames index visitedNodes
		// and read currentNode.
		loadRecord();
		startThread();
		playSound(0, options[0] == 1);
	}

	private void loadFonts(boolean rotated) {
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = new BitmapFont();
			fonts[i].load(midlet, "/f" + new Integer(i).toString() + "/", rotated);
			fonts[i].useSystemFont = false;
		}
	}

	public void render(Graphics graphics) {
		try {
			frameToggle = !frameToggle;

			// The init state only performs setup, and loadConfig starts the loop that produces
			// later frames.
			if (MapScreen.kind == STATE_INIT) {
				loadConfig();
				return;
			}

			if (!running)
				return;

			// Handle map scroll/navigation state
			if (MapScreen.kind == STATE_MAP) {
				graphics.setColor(0x00);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				// Smoothly animate camera scrolling to the selected map node
				scrollX += velocityX;
				scrollY += velocityY;
				if (map.hitBoxes != null) {
					if (Math.abs(scrollX - map.hitBoxes[currentNode][0]) < 5)
						velocityX = 0;
					if (Math.abs(scrollY - map.hitBoxes[currentNode][1]) < 5)
						velocityY = 0;
				}

				clampCamera(scrollX, scrollY);
				map.drawMap(graphics, 0, -cameraX, -cameraY, currentNode);
				// Recomputes the velocity for the next frame toward the current node's hit box.
				setScrollVelocity(map.hitBoxes[currentNode][0], map.hitBoxes[currentNode][1]);

				graphics.setClip(0, 0, 352, 416);
				map.drawWrappedText(graphics, texts[48] + new Long(score).toString(), 2, GameCanvas.screenWidth >> 1, 3,
						17, 176, 20);

				return;
			}

			// Handle the level state
			if (MapScreen.kind == STATE_LEVEL) {
				graphics.setColor(0x00);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				if (options[2] == 0) {
					if (scale != 0 && scale != 5) {
						map.drawItem(graphics, PuzzleBoard.spriteIds[14], 0, 0, 0);
						map.drawItem(graphics, PuzzleBoard.spriteIds[15], 0, GameCanvas.screenWidth - layout[19][scale], 0);
						graphics.setClip(0, 0, 352, 416);
					}
				}
				if (options[2] == 1 && scale == 5) {
					map.drawItem(graphics, PuzzleBoard.spriteIds[14], 0, GameCanvas.screenWidth - 57, 0);
					map.drawItem(graphics, PuzzleBoard.spriteIds[15], 0, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 84);
					graphics.setClip(0, 0, 352, 416);
				}

				board.drawBoard(graphics, boardX, boardY);
				drawHud(graphics);

				// At most one queued action reaches the board per frame, and it is consumed here,
				// so several presses between frames keep only the last one.
				board.handleInput(queuedKey);
				queuedKey = -1;
				byte[] events = board.takeSoundEvents();

				// -56 in the event bytes means "no event"; byte 0 is a sound id and byte 1
				// triggers vibration.
				if (options[1] == 1 && events[1] != -56) {
					vibrate(midlet);
				}
				if (options[0] == 1 && events[0] != -56) {
					playSound(events[0], options[0] == 1);
				}

				int scoreFont = 2;
				if (scale == 6)
					scoreFont = 3;

				graphics.setClip(0, 0, 352, 416);
				if (options[2] == 0) {
					map.drawWrappedText(graphics, new Long(PuzzleBoard.scoreAccum).toString(), scoreFont, GameCanvas.screenWidth - 4,
							layout[9][scale], 24, 176, 20);

					map.drawItem(graphics, PuzzleBoard.spriteIds[11], 0, GameCanvas.screenWidth - layout[16][scale],
							GameCanvas.screenHeight - layout[17][scale]);
				} else {
					map.drawWrappedText(graphics, new Long(PuzzleBoard.scoreAccum).toString(), scoreFont,
							GameCanvas.screenHeight - layout[20][scale], GameCanvas.screenWidth - layout[13][scale],
							24, 176, 20);

					map.drawItem(graphics, PuzzleBoard.spriteIds[11], 0, 1,
							GameCanvas.screenHeight - layout[17][scale]);
				}
			} else if (MapScreen.kind == STATE_PAGE) {
				// Screen 22 with actionState 1 leaves the menu for the map instead of drawing a
				// page.
				if (screenId == 22 && actionState == 1) {
					stopThread();
					reloadMap();
				} else {
					graphics.setColor(0x00);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					selectImage(screenId);
					map.drawPage(graphics, screenId);
				}
			}
		} catch (Exception exc) {
		}

	}

	/**
	 * Gives an easing step of one eighth of the distance: a gap of 80 moves 10 pixels, and the
	 * next frame's gap of 70 moves 8.
	 */
	private void setScrollVelocity(int targetX, int targetY) {
		velocityX = (targetX - scrollX) >> 3;
		velocityY = (targetY - scrollY) >> 3;
	}

	public void keyPressed(int keyCode) {
		pressedKey = keyCode;
		lastKey = keyCode;

		handleKey(keyCode);
	}

	public void keyReleased(int keyCode) {
		pressedKey = 0;
	}

	/**
	 * Translates the raw code into an action (-1 if no binding matches) and routes it by state. In
	 * a level, any key pressed while the board shows a result overlay ends the level with that
	 * result, and action 6 abandons the level for menu page 1.
	 */
	public void handleKey(int keyCode) {
		int mappedKey = -1;

		for (int i = 0; i < keyBindings.length; i++) {
			if (keyBindings[i][0] == keyCode)
				mappedKey = keyBindings[i][1];
		}

		if (MapScreen.kind == STATE_MAP) {
			moveOnMap(mappedKey);
		} else if (MapScreen.kind == STATE_LEVEL) {
			if (mappedKey != -1)
				mappedKey = keyRemap[options[2]][mappedKey];

			if (board.lastOverlay != 0) {
				running = false;
				endLevel(board.lastOverlay);
				playSound(0, options[0] == 1);
				board = null;
			} else if (mappedKey == 6) {
				board.releaseImage();
				running = false;
				playSound(0, options[0] == 1);
				screenId = 1;
				openPages();
			}

			// Saved for render, which passes it to the board on the next frame.
			queuedKey = mappedKey;
		} else if (MapScreen.kind == STATE_PAGE) {
			handleMenuAction(mappedKey);
			return;
		}

	}

	/**
	 * Places the target point, offset by half of (view size minus 16), near the middle of the
	 * view, which is the screen minus a margin on each side, then clamps to the map edges. A map
	 * smaller than the view is centred with a negative camera: viewW 100 and map width 80 give
	 * cameraX -10.
	 */
	private void clampCamera(int x, int y) {
		int viewW = GameCanvas.screenWidth - (layout[3][scale] << 1);
		int viewH = GameCanvas.screenHeight - (layout[4][scale] << 1);

		cameraX = x - ((viewW - 16) >> 1);
		if (cameraX < 0)
			cameraX = 0;
		if (cameraX > map.width - viewW)
			cameraX = map.width - viewW;

		cameraY = y - ((viewH - 16) >> 1);
		if (cameraY < 0)
			cameraY = 0;
		if (cameraY > map.height - viewH)
			cameraY = map.height - viewH;

		if (map.width < viewW)
			cameraX = (map.width - viewW) >> 1;
		if (map.height < viewH)
			cameraY = (map.height - viewH) >> 1;
	}

	/**
	 * Switches to the menu pages. Setting loadedImage to -1 makes the next selectImage reload even
	 * if the same image was loaded before.
	 */
	private void openPages() {
		stopThread();
		running = false;
		loadedImage = -1;
		loadFonts(false);
		map.loadMap("m.n");
		startThread();
	}

	private void exitGame() {
		midlet.notifyDestroyed();
	}

	public void startThread() {
		MainCanvas.running = true;
		gameThread = new Thread(this);
		gameThread.start();
	}

	private void stopThread() {
		MainCanvas.running = false;
		gameThread = null;
	}

	/**
	 * Paces frames to frameDelay. A frame that took 30 ms with a 100 ms delay waits 70 ms, and a
	 * slower frame does not wait. wait needs the monitor, hence the synchronized block, and
	 * nothing here notifies, so each wait runs to its timeout.
	 */
	public void run() {
		Thread loopThread = Thread.currentThread();
		try {
			while (loopThread == gameThread) {
				long start = System.currentTimeMillis();
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();

				long frameTime = System.currentTimeMillis() - start;
				if (frameTime < (long) frameDelay) {
					synchronized (this) {
						wait((long) frameDelay - frameTime);
					}
				}
			}
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Returns to the node map from "map.l", clearing the image slots first and loading portrait
	 * fonts.
	 */
	private void reloadMap() {
		MainCanvas.running = false;
		map.images = null;
		map.loadMap("map.l");
		loadFonts(false);
		startThread();
		MainCanvas.running = true;

	}

	/**
	 * Loads fonts for the current orientation and the board, then centres the eight-cell-wide
	 * board. In rotated mode the screen axes swap, so boardX comes from screenHeight. Subtraction
	 * binds tighter than the shift: width 176 and cellSize 20 give (176-160)>>1 = 8.
	 */
	private void enterStage(int stageIdx) {

		loadFonts(options[2] == 1);
		openBoard(stageIdx);

		if (options[2] == 1) {

			boardX = screenHeight - (PuzzleBoard.cellSize << 3) >> 1;
			boardY = screenWidth - (PuzzleBoard.cellSize << 3) >> 1;
			hudOffset = (boardX - 9) >> 1;

			if (scale <= 1)
				hudOffset = 6;
			if (scale == 5) {
				boardY = boardY + 20;
				hudOffset = 10;
			}

		} else {

			boardX = screenWidth - (PuzzleBoard.cellSize << 3) >> 1;
			// Centres the board vertically within the space left between the top margin layout[0]
			// and the bottom margin layout[1], then moves it down by the top margin.
			boardY = (screenHeight - layout[0][scale] - layout[1][scale] - (PuzzleBoard.cellSize << 3) >> 1) + layout[0][scale];
			hudOffset = 0;
		}

		// On screens 116 pixels tall or less, hudOffset 200 moves the portrait progress bar 200
		// pixels further up.
		if (screenHeight <= 116)
			hudOffset = 200;

		playSound(0, false);
		startThread();
	}

	/**
	 * Reuses the existing board when the same stage is reopened, so its state carries over through
	 * resume; any other stage gets a new board built from the level data and that stage's settings
	 * row.
	 */
	private void openBoard(int stageIdx) {
		pendingStage = stageIdx;
		map.loadMap("a.l");

		if (board != null && board.level == stageIdx) {
			board.resume();
		} else {
			board = new PuzzleBoard(this, map.readLevel(stageIdx), stageSettings[stageIdx]);
		}
	}

	/**
	 * Draws the progress bar as a full frame-0 sprite with frame 1 drawn over it, clipped to the
	 * unfinished share. With progress 25 and sizeClass 1, the clip is 75*106/100 = 79.
	 */
	private void drawHud(Graphics graphics) {

		int[] hudSizes = { 74, 106, 153, 153, 212 };
		int[] hudShapes = { 74, 106, 153, 153, 212 };

		int x;
		int y;
		if (options[2] == 0) {
			x = ((screenWidth - hudSizes[PuzzleBoard.sizeClass]) >> 1);
			y = (screenHeight - hudOffset - 10);
			if (scale == 6)
				y = screenHeight - 15;
			if (scale == 0)
				y = screenHeight - 6;
		} else {
			x = scale <= 1 ? 0 : hudOffset - 6;
			y = ((screenHeight - hudSizes[PuzzleBoard.sizeClass]) >> 1);
			if (scale == 6)
				x = -250;
		}

		map.drawItem(graphics, PuzzleBoard.spriteIds[9], 0, x, y);

		map.clipOverride = 100 - board.getProgress();
		map.clipOverride = (map.clipOverride * hudShapes[PuzzleBoard.sizeClass]) / 100;

		if (map.clipOverride > 1) {
			map.drawItem(graphics, PuzzleBoard.spriteIds[9], 1, x, y);
		}
		// Reset to -1 before any other drawItem call.
		map.clipOverride = -1;
	}

	/**
	 * Action 6 goes to menu page 1 and action 4 enters the current node's stage if it is
	 * uncleared. Nobody can leave an uncleared node except back the way they came: queueStart
	 * records the cleared node that was left, and queueEnd records the uncleared node that was
	 * reached.
	 */
	private void moveOnMap(int direction) {

		if (direction == 6) {
			screenId = 1;
			openPages();
			return;
		}

		if (direction == 4 && visitedNodes[currentNode] == 0 && lockedTextId == -1) {
			enterStage(currentNode);
			MainCanvas.running = true;
			return;
		}

		// Standing on an uncleared node with no pending move, such as node 0 at the start of a
		// game, allows no movement.
		if (visitedNodes[currentNode] == 0 && queueStart == -1)
			return;

		if (queueStart == -1)
			queueStart = currentNode;

		byte[] neighbors = mapData[currentNode];

		int choices = (neighbors.length - 1) >> 1;
		for (int i = 0; i < choices; i++)
			if (neighbors[1 + (i << 1)] == direction) {
				currentNode = neighbors[1 + (i << 1) + 1];
				break;
			}

		// This is a first step. Landing on a cleared node drops the pending move; landing on an
		// uncleared one records it in queueEnd.
		if (queueStart == -1 || queueEnd == -1) {
			setScrollVelocity(map.hitBoxes[currentNode][0], map.hitBoxes[currentNode][1]);

			if (visitedNodes[currentNode] == 1) {
				queueStart = -1;
			} else {
				queueEnd = currentNode;
			}

			return;
		}

		// During a pending move, only the step back to queueStart is kept and it clears the
		// pending move; any other step snaps back to queueEnd. From node 3 with action 1 the
		// player reaches node 4, a further action 1 returns them to 4, and action 0 goes back to
		// 3.
		if (currentNode == queueStart) {
			currentNode = queueStart;
			queueStart = -1;
			queueEnd = -1;
		} else {
			currentNode = queueEnd;
		}
	}

	/**
	 * Screen 24 sends keys to name entry. Screen 23 sends a ranking score to name entry and
	 * otherwise resets progress. keyTargets maps each action to a page id below 100 or to command
	 * 100 to 105, with 255 meaning none; entry 7, if set, is followed whatever key is pressed.
	 */
	private void handleMenuAction(int direction) {

		if (screenId == 21 && direction == 6)
			pendingNameSlot = -1;

		if (screenId == 24) {
			updateNameInput(direction);
		} else if (screenId == 23) {
			if (map.findScoreRank(score) != -1) {
				pendingScore = score;
				score = 0;
				screenId = 24;
				return;
			} else {
				resetProgress();
			}
		}

		// && binds tighter than ||, so this is entered when the pressed action has a target or an
		// automatic target exists. The automatic case returns before keyTargets is indexed with
		// -1.
		if (direction != -1 && map.keyTargets[direction] != 255 || map.keyTargets[7] != 255) {

			if (map.keyTargets[7] != 255) {
				screenId = map.keyTargets[7];
				return;
			}

			if (map.keyTargets[direction] == 100) {
				stopThread();
				if (actionState == 0) {
					actionState = 1;
					saveRecord();
				}
				reloadMap();
				return;
			}

			if (map.keyTargets[direction] == 101) {
				screenId = 3;
				board = null;
				resetProgress();
				return;
			}

			if (map.keyTargets[direction] == 102 || map.keyTargets[direction] == 103 || map.keyTargets[direction] == 104) {
				// Codes 102 to 104 flip options[0] to options[2]. The rotated-layout toggle (104)
				// is forced back to 0 when the ISROTATE config value is 0.
				options[map.keyTargets[direction] - 102] = 1 - options[map.keyTargets[direction] - 102];
				if (map.keyTargets[direction] == 104 && rotateSetting == 0)
					options[2] = 0;
				saveRecord();
				playSound(0, options[0] == 1);
				return;

			}

			if (map.keyTargets[direction] == 105) {
				exitGame();
				return;
			}

			if (map.keyTargets[direction] < 100) {
				screenId = map.keyTargets[direction];
			}
		}

	}

	/**
	 * Clears the game progress but keeps options and the score table. The progress-related fields
	 * are reset before saveRecord is called, so the record written holds the cleared state.
	 */
	private void resetProgress() {
		actionState = 0;
		score = 0;
		saved = false;
		bonusLevel = 0;

		for (int i = 0; i < 40; i++)
			visitedNodes[i] = 0;

		currentNode = 0;
		queueStart = -1;
		queueEnd = -1;
		cameraX = 0;
		cameraY = 0;
		scrollX = 0;
		scrollY = 0;
		saveRecord();
	}

	/**
	 * Writes 3 option bytes, 5 state bytes, a 4-byte score, 10 slots of 8 name bytes plus 4 score
	 * bytes, and 40 node bytes: 3+5+4+120+40 = 172. That total is the size loadRecord checks for.
	 * The whole write is skipped while saved is true.
	 */
	private void saveRecord() {
		if (saved)
			return;
		int offset = 0;
		byte[] data = new byte[172];

		for (int i = 0; i < 3; i++)
			data[offset++] = (byte) options[i];

		data[offset++] = (byte) currentNode;
		data[offset++] = (byte) actionState;
		data[offset++] = (byte) bonusLevel;
		// -1 is stored as 100
		data[offset++] = (byte) (queueStart == -1 ? 100 : queueStart);
		data[offset++] = (byte) (queueEnd == -1 ? 100 : queueEnd);

		byte[] numBytes = longToBytes(score);
		for (int i = 0; i < numBytes.length; i++)
			data[offset++] = numBytes[i];

		for (int i = 0; i < 10; i++) {
			String name = padString(slotNames[i], 8);
			char[] chars = name.toCharArray();

			for (int j = 0; j < chars.length; j++)
				data[offset++] = (byte) chars[j];

			byte[] b = longToBytes(slotScores[i]);
			for (int j = 0; j < b.length; j++)
				data[offset++] = b[j];
		}

		for (int i = 0; i < 40; i++)
			data[offset++] = visitedNodes[i];

		try {
			RecordStore store = RecordStore.openRecordStore("sun20", true);
			// setRecord needs record 1 to exist, so an empty store first gets an empty record.
			if (store.getNumRecords() == 0)
				store.addRecord(null, 0, 0);
			store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A missing record, an unreadable store or a record shorter than 172 bytes leads to defaults:
	 * options on, on, off, an empty progress state and ten "Empty" slots. Fields are read in the
	 * same order saveRecord writes them.
	 */
	private void loadRecord() {
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore("sun20", true);
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
		}

		slotNames = new String[10];
		slotScores = new long[10];

		if (data == null || data.length < 172) {
			currentNode = 0;
			actionState = 0;
			options[0] = 1;
			options[1] = 1;
			options[2] = 0;
			bonusLevel = 0;

			for (int i = 0; i < 10; i++) {
				slotNames[i] = "Empty";
				slotScores[i] = 0;
			}

			visitedNodes = new byte[40];
			for (int i = 0; i < 40; i++)
				visitedNodes[i] = 0;
			return;
		}

		int offset = 0;

		for (int i = 0; i < 3; i++)
			options[i] = data[offset++];

		currentNode = data[offset++];
		actionState = data[offset++];
		bonusLevel = data[offset++];
		queueStart = data[offset++];
		if (queueStart == 100)
			queueStart = -1;
		queueEnd = data[offset++];
		if (queueEnd == 100)
			queueEnd = -1;

		byte[] scoreBytes = new byte[4];
		for (int i = 0; i < scoreBytes.length; i++)
			scoreBytes[i] = data[offset++];

		score = bytesToLong(scoreBytes);

		for (int i = 0; i < 10; i++) {
			byte[] nameBytes = new byte[8];
			for (int j = 0; j < nameBytes.length; j++)
				nameBytes[j] = data[offset++];

			// Names keep the trailing spaces that padString added when they were saved.
			slotNames[i] = new String(nameBytes);

			byte[] scoreB = new byte[4];
			for (int j = 0; j < scoreB.length; j++)
				scoreB[j] = data[offset++];

			slotScores[i] = bytesToLong(scoreB);
		}

		visitedNodes = new byte[40];

		for (int i = 0; i < 40; i++)
			visitedNodes[i] = data[offset++];
	}

	/**
	 * Makes every stored name exactly length characters: null becomes all spaces, "BOB" becomes
	 * "BOB" plus five spaces, and longer names are cut. A fixed width keeps record offsets fixed.
	 */
	private String padString(String str, int length) {
		String padChar = " ";
		if (str == null) {
			String result = "";
			for (int i = 0; i < length; i++)
				result += padChar;
			return result;
		}
		if (str.length() == length)
			return str;
		if (str.length() > length)
			return str.substring(0, length);

		int diff = length - str.length();
		for (int i = 0; i < diff; i++)
			str += padChar;
		return str;
	}

	/**
	 * Keeps only the low 32 bits, least significant byte first: 300 becomes {44, 1, 0, 0}.
	 */
	private byte[] longToBytes(long value) {
		byte[] buffer = new byte[4];
		int shift = 0;
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = (byte) ((value >> shift) & 0xFF);
			shift += 8;
		}
		return buffer;
	}

	/**
	 * Reassembles the little-endian bytes, so {44, 1, 0, 0} gives 44 + (1 << 8) = 300.
	 */
	private long bytesToLong(byte[] bytes) {
		long value = 0;
		int shift = 0;
		for (int i = 0; i < 4; i++) {
			value += (long) ((bytes[i] & 0xFF) << shift);
			shift += 8;
		}
		return value;
	}

	/**
	 * Only result 1 counts as a win. A win adds the level's score and time bonus, and clearing
	 * node 39 ends the game on page 23. Other wins mark the node cleared, drop the pending move
	 * and save. Every case except the final win returns to the map, and a loss leaves the player
	 * on the same node.
	 */
	public void endLevel(int result) {

		if (result == 1) {

			if (currentNode == 26)
				bonusLevel = 1;
			if (currentNode == 32)
				bonusLevel = 2;
			if (currentNode == 20 || currentNode == 33)
				bonusLevel = 0;

			score += PuzzleBoard.scoreAccum + PuzzleBoard.bonusTime;

			if (currentNode == 39) {
				MainCanvas.running = false;
				playSound(0, options[0] == 1);
				board = null;
				screenId = 23;
				openPages();
				return;
			}

			visitedNodes[currentNode] = 1;
			queueStart = -1;
			queueEnd = -1;
			saveRecord();
		}

		reloadMap();
	}

	/**
	 * The cursor moves on a 13-column grid clamped to 0..27: left and right step by 1, up and down
	 * by 13. Positions 0 to 25 add 'A' plus the cursor (cursor 18 adds 'S'), 26 deletes, and 27
	 * files the name with the pending score. Names stop at 8 characters, matching the save slot
	 * width.
	 */
	private void updateNameInput(int direction) {
		if (nameInput == null) {
			nameInput = "";
			nameCursor = 0;
		}

		if (direction == 0)
			nameCursor++;
		if (direction == 1)
			nameCursor--;
		if (direction == 2)
			nameCursor -= 13;
		if (direction == 3)
			nameCursor += 13;

		if (direction == 4) {
			if (nameCursor == 27) {

				map.insertScore(nameInput, pendingScore);

				nameInput = null;
				resetProgress();
				screenId = 21;
				saveRecord();
			} else if (nameCursor == 26) {
				if (nameInput.length() > 0)
					nameInput = nameInput.substring(0, nameInput.length() - 1);

			} else {
				if (nameInput.length() < 8)
					nameInput = "" + nameInput + (char) ('A' + nameCursor);

			}
		}

		if (nameCursor > 27)
			nameCursor = 27;
		if (nameCursor < 0)
			nameCursor = 0;
	}

	/**
	 * Page image index 0 loads "/img/a.png", index 1 loads "/img/b.png" and so on. A failed load
	 * is ignored and leaves the slot null.
	 */
	private void loadImage(int index) {
		try {
			String path = "/img/" + (char) (index + 'a') + ".png";
			map.images[index] = Image.createImage(path);
		} catch (Exception ex) {
		}
	}

	/**
	 * Only one page image is kept at a time: when the page needs a different image, all slots are
	 * cleared before it is loaded.
	 */
	private void selectImage(int id) {
		if (imageIndex[id] == loadedImage)
			return;
		for (int i = 0; i < map.images.length; i++)
			map.images[i] = null;
		loadedImage = imageIndex[id];
		loadImage(imageIndex[id]);
	}

	/**
	 * Always clears running, but only leaves for menu page 1 while a level is active.
	 */
	public void returnToMenu() {
		MainCanvas.running = false;
		if (MapScreen.kind == STATE_LEVEL) {
			board.releaseImage();
			screenId = 1;
			openPages();
		}
	}

	/**
	 * Maps a page screenId to its background image index. For example, page 21 uses index 2.
	 */
	public static int[] imageIndex = { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 3, 2, 0, };
	public static int loadedImage = -1;

	private int velocityX = 0;
	private int velocityY = 0;
	private int scrollX = 0;
	private int scrollY = 0;
	private int pendingFlag = 0;
	/**
	 * Hold the pending move used by moveOnMap, with -1 for none. saveRecord stores -1 as 100.
	 */
	int queueStart = -1;
	int queueEnd = -1;
}
