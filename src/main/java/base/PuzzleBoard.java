/*
 * Runs one match-three puzzle level on a grid of at most 8 by 8 cells. It builds the board from
 * level bytes and rolls starting pieces until no match is already made. It moves a cursor, swaps
 * pieces, clears runs of three or more and special pieces, then drops and refills columns,
 * animating each step through a pool of effect records. handleInput is the per-tick entry: it
 * moves the cursor and tries swaps through tryMove, then steps updateState's phase machine, which
 * advances only once every effect record has expired. nextBoard holds piece values, cellKinds says
 * which cells exist and how they behave, and matchMask marks cells due to clear (-56 meaning
 * none); drawBoard reads all three each frame. Many fields are static, so only one board's layout
 * and phase can be live at a time.
 */
package base;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleBoard {
    /**
     * Seeded once from the clock when the class loads; randomInt draws from it for starting
     * pieces, refills and bonus placement.
     */
    private static Random random = new Random(System.currentTimeMillis());
    private MainCanvas canvas;
    /**
     * Number of plain piece values; plain pieces are 0 to colorCount-1, and drawCellFrame treats a
     * value of colorCount or more (below 25) as the locked variant of value minus colorCount. It
     * is overwritten from params[0] by every constructor.
     */
    private static int colorCount = 5;
    /**
     * Milliseconds without a completed move before updateState searches for a hint; params[1]
     * seconds times 1000.
     */
    private long hintDelay;
    private final int baseValue = 0x55;
    /**
     * Lowest row that got a new piece in the latest refill, or -1 when none did; drawBoard lifts
     * falling drop-in pieces by dropRow+2 cells.
     */
    private int dropRow = 0;
    /**
     * Total level duration in milliseconds (params[2] seconds); getProgress and the results bonus
     * are measured against it.
     */
    private long levelTime = 0;
    /**
     * Reference point for the time bar; handleInput pushes it forward while a freeze is active and
     * resume moves it so paused time is not counted.
     */
    private long startTime;
    /**
     * Start point for the elapsed time shown on the results overlay; it is kept equal to startTime
     * at construction and on resume.
     */
    private long lastHintTime;
    /**
     * -1 while play is running; once an end overlay is set and the board is idle, updateState sets
     * it to 10, and handleInput counts it down, swallowing keys until it reaches 0.
     */
    private int pauseTicks = -1;
    private final long idleLimit = 30000;
    private final int freezeStep = 5000;
    /**
     * Milliseconds of time-bar freeze still owed; a type-29 special sets it to 30000 and
     * handleInput consumes it in steps of freezeStep.
     */
    private long freezeTime = 0;
    /**
     * Only used as the range of the random bonus roll in refillEmptySlots, giving about a
     * one-in-bonusRollRange chance per refill.
     */
    private int bonusRollRange;
    /**
     * Progress percentage cached so getProgress can keep returning it once an overlay has frozen
     * the bar.
     */
    private int lastPercent;
    /**
     * Screen size class, set from the STAGE setting: the column index into every levelParams row,
     * so valid values are 0 to 4.
     */
    public static int sizeClass = 0;
    /**
     * Results lines built on the first results draw and reused afterwards, so the shown figures do
     * not change while the overlay stays up.
     */
    private String[] statLines = null;
    private int maxCombo;
    private int comboCount;
    private boolean noMoveLeft;
    /**
     * Tuning table: each row is one quantity and each column one size class. Row 0 is the x origin
     * of rotated tile drawing, row 1 the sprite offset, row 2 the marker offset, row 7 the slide
     * step in pixels and row 8 the cell size.
     */
    private int[][] levelParams;
    /**
     * Per slide direction (0 left, 1 right, 2 up, 3 down), six (dx, dy) steps in cells that go out
     * and come back. A slide reads one pair per frame and scales it by levelParams[7].
     */
    private int[][] directions;
    private int[] smallFallSteps;
    private int[] mediumFallSteps;
    private int[] largeFallSteps;
    /**
     * Per-frame y offsets for falling pieces: entries 0 to 3 come from the size class's step
     * table, then entry 4+i is cellSize*(i+2). drawBoard subtracts the fall height from these, so
     * a piece moves down as its frame index grows.
     */
    private int[] fallOffsets;
    /**
     * Indexed by a fall distance or row, giving a frame count equal to that index plus two;
     * spawnEffect uses it as the lifetime of fall records.
     */
    private int[] fallFrames;
    public static int cellSize = 20;
    /**
     * Highest sound code raised since the last takeSoundEvents call, or -56 when none was raised.
     */
    private byte pendingSound;
    /**
     * Set to 1, a vibration, only when sound 1 (a rejected swap) is raised, so that signal
     * survives even if a higher sound code wins pendingSound.
     */
    private byte pendingVibration;
    /**
     * Current step of updateState's phase machine; static, so loadLevel resets it for each new
     * board.
     */
    private static int phase = 0;
    public static int boardCols;
    public static int boardRows;
    private static int theme;
    /**
     * Toggled between 0 and 1 on every input tick; drives the blink of the selected piece and the
     * frame of special pieces.
     */
    private int blink;
    /**
     * True after the select key picks a piece; the next direction key then tries a swap instead of
     * only moving the cursor.
     */
    private boolean selecting;
    public static int[] spriteIds;
    private int hintAnim1;
    private int hintAnim2;
    private int tick;
    /**
     * Score shown to the player; handleInput feeds pendingScore into it at most 85 points per
     * tick.
     */
    public static long scoreAccum;
    public static long bonusTime;
    /**
     * False only during tryMove's trial settle, so that trial finds matches without adding score,
     * combos or special marks.
     */
    private boolean scoring;
    /**
     * Points earned but not yet moved into scoreAccum.
     */
    private int pendingScore;
    /**
     * Row-pair hint patterns, each holding the (dx, dy) of a partner piece relative to the pair's
     * right end, plus the dx of the empty end that partner would be swapped into.
     */
    private int[][] rowPairPatterns;
    /**
     * Column-pair hint patterns: the (dx, dy) of a partner relative to the pair's lower end, plus
     * the dy of the end cell it would be swapped into.
     */
    private int[][] columnPairPatterns;
    /**
     * Left, up, right and down neighbours, in the index order findTriple relies on.
     */
    private int[][] neighborOffsets;
    private int hintCol1;
    private int hintRow1;
    private int hintCol2;
    private int hintRow2;
    /**
     * True while the two hint cells should be marked; every finished cascade clears it.
     */
    private boolean hintShown;
    /**
     * Time of the last completed move or refill; the idle hint timer counts from here.
     */
    private long lastMoveTime;
    /**
     * Per-cell kind: 0 no cell, 1 playable, 2 playable and already cleared once, 3 locked. A
     * locked cell counts in real matches but not in hints and cannot be selected; it becomes 1
     * when matched.
     */
    private byte[][] cellKinds;
    private long sessionStart;
    /**
     * Piece value per cell; 9 marks an empty slot waiting for a refill, 25 to 29 are
     * swap-triggered specials and 30 is a piece that is cleared on reaching the bottom.
     */
    private byte[][] nextBoard;
    /**
     * Snapshot taken by tryMove before a swap, so a swap that makes no match can be undone.
     */
    private byte[][] savedBoard;
    /**
     * 1 once renderBoard has painted the cleared background for that cell; isBoardDone needs every
     * cell at 1.
     */
    private byte[][] drawn;
    /**
     * 1 while an effect record animates that cell, so drawBoard skips the static piece there and
     * draws only the animated one.
     */
    private byte[][] blocked;
    private byte[][] matchMask;
    /**
     * Pool of effect records of seven ints: [0] frames left (0 means free), [1] frame counter, [2]
     * motion type, [3] value drawn, [4] column, [5] row and [6] an extra value (fall distance or
     * combo count).
     */
    private int[][] effects;
    private int effectCount;
    /**
     * Cursor column and row; loadLevel may move it to the marked start cell.
     */
    private int[] cursor;
    private int cursorAnim;
    private byte[] levelData;
    private Image boardImage;
    /**
     * Pixel offset of cell index i, that is i*cellSize; its ten entries give edges for boards up
     * to nine cells wide.
     */
    private static int[] cellPixels;
    /**
     * 0 during play, -1 when time ran out or no move was left, 1 when the level is complete;
     * drawBoard shows the matching overlay.
     */
    public int overlayValue;
    public int lastOverlay;
    /**
     * False during the opening fade; input is ignored and no score is counted until getProgress
     * sets it.
     */
    public boolean boardReady;
    /**
     * Fade gain per getProgress call with no effects running, so the fade takes 20 such calls to
     * reach 100.
     */
    private static int fadeStep;
    private int fadeIn;
    /**
     * Set by swapCells when a special piece is moved: {special value, column, row, value of the
     * other piece}. settleMatches fires it and phase 2 clears it.
     */
    private int[] pendingSwap;
    private int[][] pendingFalls;
    private int pendingCount;
    public int level;
    /**
     * When true, the next refillEmptySlots places a piece 30 among the refilled cells and then clears
     * the flag.
     */
    private boolean forceSpecial;
    /**
     * Added to the piece-30 sprite index to choose its look for the level.
     */
    private byte specialType;
    /**
     * Centre cell of each scoring run from the latest settleMatches, used to place the combo text.
     */
    private int[][] matchCells;
    private int matchCount;
    /**
     * Milliseconds of play elapsed when the image was released, so resume can restore the timer.
     */
    private long pausedElapsed;
    private int lastMode;

    /**
     * Reads the level layout (theme, columns, rows, then cell bytes) and params (colour count,
     * hint delay in seconds, level time in seconds, bonus roll range). It sizes cells by
     * size class, sets up the timers and rolls the first board through loadLevel. The static
     * layout fields are overwritten, so a previous board sharing them is no longer valid.
     */
    public PuzzleBoard(MainCanvas canvas, byte[] levelData, int[] params) {
        this.boardImage = null;
        this.overlayValue = 0;
        this.lastOverlay = 0;
        this.boardReady = false;
        this.fadeIn = 0;
        this.pendingSwap = null;
        this.pendingFalls = new int[20][4];
        this.pendingCount = 0;
        this.level = 0;
        this.forceSpecial = false;
        this.specialType = 0;
        this.matchCells = new int[20][2];
        this.matchCount = 0;
        this.pausedElapsed = 0;
        this.lastMode = 0;
        this.lastPercent = 0;
        this.statLines = null;
        this.maxCombo = 0;
        this.comboCount = 0;
        this.noMoveLeft = false;
        this.levelParams = new int[][] { { 98, 140, 203, 203, 286 }, { 4, 7, 9, 9, 10 }, { 7, 9, 7, 7, 7 }, { 38, 58, 58, 58, 58 }, { 20, 16, 16, 16, 16 }, { 78, 110, 110, 110, 110 }, { 36, 54, 54, 54, 54 }, { 4, 5, 5, 5, 5 }, { 14, 20, 29, 29, 40 } };
        this.directions = new int[][] { { -1, 0, -2, 0, -3, 0, -3, 0, -2, 0, -1, 0 }, { 1, 0, 2, 0, 3, 0, 3, 0, 2, 0, 1, 0 }, { 0, -1, 0, -2, 0, -3, 0, -3, 0, -2, 0, -1 }, { 0, 1, 0, 2, 0, 3, 0, 3, 0, 2, 0, 1 } };
        this.smallFallSteps = new int[] { 4, 8, 14, 21 };
        this.mediumFallSteps = new int[] { 5, 10, 20, 30 };
        this.largeFallSteps = new int[] { 7, 14, 29, 44 };
        this.fallFrames = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
        this.pendingSound = -56;
        this.pendingVibration = -56;
        this.blink = 0;
        this.selecting = false;
        this.hintAnim1 = 0;
        this.hintAnim2 = 0;
        this.tick = 0;
        this.scoring = true;
        this.pendingScore = 0;
        this.rowPairPatterns = new int[][] { { -2, -1, -2 }, { 1, -1, 1 }, { -3, 0, -2 }, { 2, 0, 1 }, { -2, 1, -2 }, { 1, 1, 1 } };
        this.columnPairPatterns = new int[][] { { -1, -2, -2 }, { 0, -3, -2 }, { 1, -2, -2 }, { -1, 1, 1 }, { 0, 2, 1 }, { 1, 1, 1 } };
        this.neighborOffsets = new int[][] { { -1, 0, 0 }, { 0, -1, 0 }, { 1, 0, 0 }, { 0, 1, 0 } };
        this.hintCol1 = 0;
        this.hintRow1 = 0;
        this.hintCol2 = 0;
        this.hintRow2 = 0;
        this.hintShown = false;
        this.lastMoveTime = 0L;
        this.cellKinds = new byte[8][8];
        this.sessionStart = System.currentTimeMillis();
        this.nextBoard = new byte[8][8];
        this.savedBoard = new byte[8][8];
        this.drawn = new byte[8][8];
        this.blocked = new byte[8][8];
        this.matchMask = new byte[8][8];
        this.effects = new int[64][7];
        this.cursor = new int[] { 5, 5 };
        this.cursorAnim = 0;
        this.canvas = canvas;
        theme = levelData[0];
        boardCols = levelData[1];
        boardRows = levelData[2];
        this.levelData = levelData;
        this.level = canvas.currentNode;
        PuzzleBoard.bonusTime = 0L;
        PuzzleBoard.scoreAccum = 0L;
        this.noMoveLeft = false;
        // Cell size comes from levelParams row 8; in size class 0 it is 14, so cellPixels becomes
        // 0, 14, 28 and so on.
        PuzzleBoard.cellSize = this.levelParams[8][PuzzleBoard.sizeClass];
        for (int idx = 0; idx < PuzzleBoard.cellPixels.length; ++idx) {
            PuzzleBoard.cellPixels[idx] = idx * PuzzleBoard.cellSize;
        }
        this.fallOffsets = new int[24];
        // The first four fall offsets come from the step table for the size class; classes 3
        // and 4 reuse the large table.
        for (int idx = 0; idx < 4; ++idx) {
            if (PuzzleBoard.sizeClass == 0) {
                this.fallOffsets[idx] = this.smallFallSteps[idx];
            }
            else if (PuzzleBoard.sizeClass == 1) {
                this.fallOffsets[idx] = this.mediumFallSteps[idx];
            }
            else if (PuzzleBoard.sizeClass == 2) {
                this.fallOffsets[idx] = this.largeFallSteps[idx];
            }
            else if (PuzzleBoard.sizeClass >= 3) {
                this.fallOffsets[idx] = this.largeFallSteps[idx];
            }
        }
        // The remaining fall offsets advance one cell per frame; with cellSize 14 they run 28, 42,
        // 56 and onward.
        for (int idx = 0; idx < 20; ++idx) {
            this.fallOffsets[idx + 4] = PuzzleBoard.cellSize * (idx + 2);
        }
        PuzzleBoard.colorCount = params[0];
        // Both durations are converted from seconds to milliseconds; params must hold at least
        // four entries.
        this.hintDelay = params[1] * 1000;
        this.levelTime = params[2] * 1000;
        this.bonusRollRange = params[3];
        // The time bar starts two seconds late; getProgress clamps the negative elapsed time to 0
        // in the meantime.
        this.startTime = System.currentTimeMillis() + 2000L;
        this.lastHintTime = this.startTime;
        this.lastMoveTime = this.startTime;
        this.hintShown = false;
        PuzzleBoard.scoreAccum = 0L;
        // These level numbers force a piece 30 into the first refill and pick its sprite variant
        // through specialType.
        if (this.level == 26 || this.level == 20) {
            this.specialType = 0;
            this.forceSpecial = true;
        }
        else if (this.level == 32 || this.level == 33) {
            this.specialType = 1;
            this.forceSpecial = true;
        }
        else if (this.level == 39) {
            this.specialType = 2;
            this.forceSpecial = true;
        }
        else {
            this.forceSpecial = false;
        }
        this.loadLevel(levelData);
    }

    /**
     * Level bytes after the three-byte header hold one byte per cell in row-major order. Value 1
     * makes a playable cell, 3 a locked cell, and a value equal to spriteIds[3] makes a playable
     * cell that also becomes the cursor start. Other values leave no cell. Afterwards the pieces
     * are rolled and the base board image is painted.
     */
    private void loadLevel(byte[] data) {
        PuzzleBoard.phase = 0;
        int pos = 3;
        this.cellKinds = new byte[boardCols][boardRows];
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (data[pos] > 0) {
                    if (data[pos] == PuzzleBoard.spriteIds[3]) {
                        this.cellKinds[col][row] = 1;
                        this.cursor[0] = col;
                        this.cursor[1] = row;
                    }
                    if (data[pos] == 1) {
                        this.cellKinds[col][row] = 1;
                    }
                    else if (data[pos] == 3) {
                        this.cellKinds[col][row] = 3;
                    }
                }
                ++pos;
            }
        }
        this.resolveBoard();
        this.renderBoard();
        this.boardReady = false;
    }

    /**
     * Rolls random pieces into every cell and then re-rolls only the cells settleMatches marked,
     * until a pass finds no run. Because boardReady is still false, those checks score nothing.
     * Each piece then gets a drop-in effect from above the board.
     */
    private void resolveBoard() {
        this.nextBoard = new byte[boardCols][boardRows];
        boolean again = true;
        int first = 0;
        // Re-roll matched cells until the starting board holds no match
        while (again) {
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    // On the first pass (first == 0) every cell is rolled, since matchMask still
                    // holds no marks from this board.
                    if (this.cellKinds[col][row] != 0 && (this.matchMask[col][row] != -56 || first == 0)) {
                        this.nextBoard[col][row] = (byte)randomInt(PuzzleBoard.colorCount);
                    }
                }
            }
            this.settleMatches();
            ++first;
            again = false;
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    if (this.matchMask[col][row] != -56) {
                        again = true;
                        break;
                    }
                }
            }
        }
        // The mask is cleared so no cell of the fresh board counts as matched.
        this.matchMask = new byte[boardCols][boardRows];
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                this.matchMask[col][row] = -56;
            }
        }
        // Setting dropRow to 7 makes drawBoard start every drop-in nine cells above its cell.
        this.dropRow = 7;
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.cellKinds[col][row] != 0) {
                    // An extra of boardRows+2 gives each record fallFrames[boardRows+2] frames,
                    // for example 12 frames on an 8-row board.
                    this.spawnEffect((byte)10, col, row, this.nextBoard[col][row], boardRows + 2);
                }
            }
        }
    }

    /**
     * Replaces every column with its compacted form from extractColumn; matched pieces vanish,
     * survivors fall and the top slots become 9, which refillEmptySlots fills later.
     */
    private void collapseColumns() {
        for (int col = 0; col < boardCols; ++col) {
            byte[] column = this.extractColumn(col);
            for (int row = 0; row < boardRows; ++row) {
                this.nextBoard[col][row] = column[row];
            }
        }
    }

    /**
     * A locked cell caught in a match becomes playable instead of being cleared: its mark is
     * removed so the piece stays, and sound 2 is raised.
     */
    private void unlockMatchedCells() {
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.cellKinds[col][row] == 3 && this.matchMask[col][row] != -56) {
                    this.cellKinds[col][row] = 1;
                    this.matchMask[col][row] = -56;
                    this.raiseSoundEvent((byte)2);
                }
            }
        }
    }

    /**
     * Gives every empty slot (value 9) a random plain piece and a drop-in effect, placing at most
     * one special among them. Afterwards all running drop-in records are given the same length,
     * set by the lowest refilled row.
     */
    private void refillEmptySlots() {
        this.dropRow = -1;
        int count = 0;
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.cellKinds[col][row] != 0 && this.nextBoard[col][row] == 9) {
                    ++count;
                }
            }
        }
        byte bonusType = -56;
        int bonusIndex = -1;
        // A special appears when more than eight slots are refilled, or when the roll hits
        // bonusRollRange/2; with bonusRollRange 20 that chance is 1 in 20.
        if (count > 8 || randomInt(this.bonusRollRange) == (this.bonusRollRange >> 1)) {
            bonusType = (byte)(25 + randomInt(5));
            bonusIndex = randomInt(count);
        }
        // A forced piece 30 replaces any rolled special, and is placed only once per level.
        if (this.forceSpecial) {
            bonusType = 30;
            bonusIndex = randomInt(count);
            this.forceSpecial = false;
        }
        int seen = 0;
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.cellKinds[col][row] != 0 && this.nextBoard[col][row] == 9) {
                    this.nextBoard[col][row] = (byte)randomInt(PuzzleBoard.colorCount);
                    if (bonusType != -56 && seen == bonusIndex) {
                        this.nextBoard[col][row] = bonusType;
                    }
                    this.spawnEffect((byte)10, col, row, this.nextBoard[col][row], row);
                    ++seen;
                    if (this.dropRow < row) {
                        this.dropRow = row;
                    }
                }
            }
        }
        // Nothing was refilled, so no fall lengths need adjusting.
        if (this.dropRow == -1) {
            return;
        }
        // With dropRow 5, every running drop-in gets fallFrames[7] = 9 frames, so the new pieces
        // land together.
        for (int k = 0; k < this.effectCount; ++k) {
            if (this.effects[k][2] == 6 && this.effects[k][0] != 0) {
                this.effects[k][0] = this.fallFrames[this.dropRow + 2];
            }
        }
    }

    /**
     * Matched cells become kind 2, which renderBoard paints as cleared and which isBoardDone
     * counts toward completion.
     */
    private void markMatches() {
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.matchMask[col][row] != -56) {
                    this.cellKinds[col][row] = 2;
                }
            }
        }
    }

    /**
     * Each marked cell gets a three-frame flash effect showing the value stored in the mask;
     * spawnEffect raises sound 3 for each.
     */
    private void flashMatches() {
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.matchMask[col][row] != -56) {
                    this.spawnEffect((byte)8, col, row, this.matchMask[col][row], 0);
                }
            }
        }
    }

    /**
     * The level is complete only when every existing cell has had its cleared background painted
     * and no piece 30 is left on the board.
     */
    private boolean isBoardDone() {
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if ((this.cellKinds[col][row] != 0 && this.drawn[col][row] == 0) || this.nextBoard[col][row] == 30) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a column's contents after clearing by walking from the bottom. Each unmatched piece
     * goes to the lowest free destination, and gap counts matched cells passed so far, giving the
     * fall distance. A destination that is not a cell only moves the destination up. For four rows
     * with row 3 matched, rows 2, 1 and 0 land in rows 3, 2 and 1, each falling one row, and row 0
     * stays 9.
     */
    private byte[] extractColumn(int col) {
        byte[] column = new byte[boardRows];
        for (int row = 0; row < boardRows; ++row) {
            column[row] = 9;
        }
        int gap = 0;
        int dest = boardRows - 1;
        int src;
        for (int step = 0; step < boardRows; ++step) {
            src = boardRows - step - 1;
            if (this.matchMask[col][src] == -56) {
                if (this.cellKinds[col][dest] != 0) {
                    int target = dest;
                    --dest;
                    column[target] = this.nextBoard[col][src];
                    // Only pieces that moved down get a fall effect; empty slots are left for
                    // refillEmptySlots to animate.
                    if (gap > 0 && this.nextBoard[col][src] != 9) {
                        this.spawnEffect((byte)9, col, src + gap, this.nextBoard[col][src], gap);
                    }
                }
                else {
                    --dest;
                }
            }
            else {
                ++gap;
            }
        }
        return column;
    }

    /**
     * Rebuilds matchMask from scratch and returns whether anything is due to clear: runs of three
     * or more in rows or columns, a piece 30 at the bottom, or a pending special. When the board
     * is ready and scoring is on, each matched cell adds 250 if its background was never cleared
     * and 50 otherwise. It also adds (length-2)*10 to a run bonus. A cell in both a row run and a
     * column run is scored twice.
     */
    private boolean settleMatches() {
        this.matchCount = 0;
        int count = 0;
        int bonus = 0;
        this.matchMask = new byte[boardCols][boardRows];
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                this.matchMask[col][row] = -56;
            }
        }
        boolean found = false;

        for (int row = 0; row < boardRows; ++row) {
            // Run lengths cover the row left to right, with a 0 entry for each non-cell, which is
            // why col advances by one extra for a 0.
            int[] run = this.findRowRuns(row, true);
            int col = 0;
            for (int r = 0; r < run.length; ++r) {
                if (run[r] >= 3) {
                    for (int k = 0; k < run[r]; ++k) {
                        this.matchMask[col + k][row] = this.nextBoard[col + k][row];
                        if (this.boardReady && this.scoring) {
                            if (this.drawn[col + k][row] == 0) {
                                this.pendingScore += 250;
                            }
                            else {
                                this.pendingScore += 50;
                            }
                            bonus += (run[r] - 2) * 10;
                        }
                    }
                    if (this.boardReady && this.scoring) {
                        ++count;
                        // The run's centre is its start plus half its length; a run of 5 from
                        // column 2 records column 4.
                        this.matchCells[this.matchCount][0] = col + (run[r] >> 1);
                        this.matchCells[this.matchCount][1] = row;
                        ++this.matchCount;
                    }
                    found = true;
                }
                col += run[r];
                if (run[r] == 0) {
                    ++col;
                }
            }
        }
        for (int col = 0; col < boardCols; ++col) {
            int[] run = this.findColumnRuns(col, true);
            int row = 0;
            for (int r = 0; r < run.length; ++r) {
                if (run[r] >= 3) {
                    for (int k = 0; k < run[r]; ++k) {
                        this.matchMask[col][row + k] = this.nextBoard[col][row + k];
                        if (this.boardReady && this.scoring) {
                            if (this.drawn[col][row + k] == 0) {
                                this.pendingScore += 250;
                            }
                            else {
                                this.pendingScore += 50;
                            }
                            bonus += (run[r] - 2) * 10;
                        }
                    }
                    if (this.boardReady && this.scoring) {
                        ++count;
                        this.matchCells[this.matchCount][0] = col;
                        this.matchCells[this.matchCount][1] = row + (run[r] >> 1);
                        ++this.matchCount;
                    }
                    found = true;
                }
                row += run[r];
                if (run[r] == 0) {
                    ++row;
                }
            }
        }
        // A piece of kind 30 is cleared once it reaches the bottom of its column
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.nextBoard[col][row] == 30) {
                    if (row == boardRows - 1 || (row != boardRows - 1 && this.cellKinds[col][row + 1] == 0)) {
                        this.matchMask[col][row] = 30;
                        found = true;
                        break;
                    }
                    break;
                }
            }
        }
        if (this.pendingSwap != null) {
            this.activateSpecial(this.pendingSwap);
            found = true;
        }

        // The run bonus counts only when two or more runs clear together: two runs of three give
        // 6*10 = 60, doubled to 120, and the combo text is placed at the average run centre.
        if (count > 1) {
            int sumX = 0;
            int sumY = 0;
            for (int k = 0; k < this.matchCount; ++k) {
                sumX += this.matchCells[k][0];
                sumY += this.matchCells[k][1];
            }
            this.pendingScore += bonus * count;
            this.addCombo(count, sumX / this.matchCount, sumY / this.matchCount);
            return found;
        }
        return found;
    }

    /**
     * Marks the cells a moved special clears, from info = {special, column, row, other piece's
     * value}. 25 clears the row outward from the special until a missing cell or a piece 30, and
     * 26 does the same for the column. 27 clears the 3x3 block around it, 28 clears every piece
     * whose value matches the other piece, and 29 clears itself and starts a 30-second freeze. 30
     * clears only itself. Marks reach matchMask and add 500 per uncleared cell plus 10 each, but
     * only when the board is ready and scoring is on.
     */
    private void activateSpecial(int[] info) {
        byte[][] marks = new byte[boardCols][boardRows];
        int count = 0;
        if (info[0] == 25) {
            int top = info[1];
            for (int col = info[1]; col < boardCols; ++col) {
                if (this.cellKinds[col][info[2]] == 0) {
                    break;
                }
                if (this.nextBoard[col][info[2]] == 30) {
                    break;
                }
                marks[col][info[2]] = (byte)info[0];
                if (top < col) {
                    top = col;
                }
                ++count;
            }
            int bottom = info[1];
            for (int col = info[1]; col >= 0; --col) {
                if (this.cellKinds[col][info[2]] == 0) {
                    break;
                }
                if (this.nextBoard[col][info[2]] == 30) {
                    break;
                }
                marks[col][info[2]] = (byte)info[0];
                if (bottom > col) {
                    bottom = col;
                }
                ++count;
            }

        }
        else if (info[0] == 26) {
            int top = info[2];
            for (int row = info[2]; row < boardRows; ++row) {
                if (this.cellKinds[info[1]][row] == 0) {
                    break;
                }
                if (this.nextBoard[info[1]][row] == 30) {
                    break;
                }
                marks[info[1]][row] = (byte)info[0];
                if (top < row) {
                    top = row;
                }
                ++count;
            }
            int bottom = info[2];
            for (int row = info[2]; row >= 0; --row) {
                if (this.cellKinds[info[1]][row] == 0) {
                    break;
                }
                if (this.nextBoard[info[1]][row] == 30) {
                    break;
                }
                marks[info[1]][row] = (byte)info[0];
                if (bottom > row) {
                    bottom = row;
                }
                ++count;
            }

        }
        else if (info[0] == 27) {
            int startCol = info[1] - 1;
            int startRow = info[2] - 1;
            for (int col = startCol; col < startCol + 3; ++col) {
                for (int row = startRow; row < startRow + 3; ++row) {
                    if (col >= 0 && col < boardCols && row >= 0 && row < boardRows && this.cellKinds[col][row] != 0 && this.nextBoard[col][row] != 30) {
                        marks[col][row] = (byte)info[0];
                        ++count;
                    }
                }
            }

        }
        else if (info[0] == 28) {
            // Unlike the other specials, the 28 piece's own cell is written to matchMask straight
            // away, even during tryMove's trial.
            this.matchMask[info[1]][info[2]] = (byte)info[0];
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    if (this.cellKinds[col][row] != 0 && this.nextBoard[col][row] == info[3] && this.nextBoard[col][row] != 30) {
                        marks[col][row] = (byte)info[0];
                        ++count;
                    }
                }
            }

        }
        else if (info[0] == 29) {
            marks[info[1]][info[2]] = (byte)info[0];
            ++count;
            this.freezeTime = 30000L;
        }
        else if (info[0] == 30) {
            marks[info[1]][info[2]] = (byte)info[0];
            ++count;
        }
        if (this.boardReady && this.scoring) {
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    if (marks[col][row] != 0) {
                        if (this.drawn[col][row] == 0) {
                            this.pendingScore += 500;
                        }
                        this.pendingScore += 10;
                        this.matchMask[col][row] = marks[col][row];
                    }
                }
            }
        }
    }

    /**
     * Splits one row into run lengths of equal consecutive values, with 0 for each non-cell; a row
     * of A A B, then a missing cell, then C gives [2, 1, 0, 1]. Empty slots (9) never extend a
     * run. With includeLocked false, a locked cell also breaks a run, which keeps locked pieces
     * out of hints. last starts at 100 and is reset to 100 after a missing cell, so runs never
     * join across a gap.
     */
    private int[] findRowRuns(int row, boolean includeLocked) {
        int[] runs = new int[20];
        int idx = -1;
        byte last = 100;
        for (int col = 0; col < boardCols; ++col) {
            if (this.cellKinds[col][row] == 0) {
                ++idx;
                runs[idx] = 0;
                last = 100;
            } else if (this.nextBoard[col][row] == last && this.nextBoard[col][row] != 9 && (includeLocked || this.cellKinds[col][row] != 3)) {
                ++runs[idx];
            }
            else {
                ++idx;
                runs[idx] = 1;
                last = this.nextBoard[col][row];
            }
        }
        ++idx;
        int[] result = new int[idx];
        for (int k = 0; k < idx; ++k) {
            result[k] = runs[k];
        }
        return result;
    }

    /**
     * Column counterpart of findRowRuns, scanning from the top row down with the same 0 entries,
     * empty-slot and locked-cell rules.
     */
    private int[] findColumnRuns(int col, boolean includeLocked) {
        int[] runs = new int[20];
        int idx = -1;
        byte last = 100;
        for (int row = 0; row < boardRows; ++row) {
            if (this.cellKinds[col][row] == 0) {
                ++idx;
                runs[idx] = 0;
                last = 100;
            } else if (this.nextBoard[col][row] == last && this.nextBoard[col][row] != 9 && (includeLocked || this.cellKinds[col][row] != 3)) {
                ++runs[idx];
            }
            else {
                ++idx;
                runs[idx] = 1;
                last = this.nextBoard[col][row];
            }
        }
        ++idx;
        int[] result = new int[idx];
        for (int k = 0; k < idx; ++k) {
            result[k] = runs[k];
        }
        return result;
    }

    /**
     * Copies nextBoard cell by cell, so later swaps on nextBoard do not change the snapshot.
     */
    private void saveBoard() {
        this.savedBoard = new byte[boardCols][boardRows];
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                this.savedBoard[col][row] = this.nextBoard[col][row];
            }
        }
    }

    private void restoreBoard() {
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                this.nextBoard[col][row] = this.savedBoard[col][row];
            }
        }
    }

    /**
     * Looks for a swap that would make a match and returns {col1, row1, col2, row2}, or null. It
     * first tries to extend each pair of two in a row, then each pair in a column, then checks
     * every cell for a split triple. The first hit in that order wins.
     */
    private int[] findHint() {
        for (int row = 0; row < boardRows; ++row) {
            int[] run = this.findRowRuns(row, false);
            int pos = 0;
            for (int k = 0; k < run.length; ++k) {
                pos += run[k];
                if (run[k] == 0) {
                    ++pos;
                }
                // After adding the run, pos is one past the run's end, so pos-1 is the pair's
                // right cell, which findHorizontalMatch uses as its anchor.
                if (run[k] == 2) {
                    int[] hint = this.findHorizontalMatch(pos - 1, row);
                    if (hint != null) {
                        return hint;
                    }
                }
            }
        }
        for (int col = 0; col < boardCols; ++col) {
            int[] run = this.findColumnRuns(col, false);
            int pos = 0;
            for (int k = 0; k < run.length; ++k) {
                pos += run[k];
                if (run[k] == 0) {
                    ++pos;
                }
                if (run[k] == 2) {
                    int[] hint = this.findVerticalMatch(col, pos - 1);
                    if (hint != null) {
                        return hint;
                    }
                }
            }
        }
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                int[] hint = this.findTriple(col, row);
                if (hint != null) {
                    return hint;
                }
            }
        }
        return null;
    }

    /**
     * For a pair ending at (col, row), tests each pattern for a same-valued playable, unlocked
     * partner. The end cell it would move into must exist and not be locked. With the pair at
     * columns 3 and 4, pattern {-2, -1, -2} checks the partner at (2, row-1) and returns the swap
     * of (2, row) with it, which forms columns 2 to 4.
     */
    private int[] findHorizontalMatch(int col, int row) {
        byte value = this.nextBoard[col][row];
        for (int k = 0; k < this.rowPairPatterns.length; ++k) {
            int nx = this.rowPairPatterns[k][0] + col;
            int ny = this.rowPairPatterns[k][1] + row;
            int mx = col + this.rowPairPatterns[k][2];
            if (nx >= 0 && ny >= 0 && nx < boardCols && ny < boardRows && mx >= 0 && mx < boardCols && this.cellKinds[nx][ny] != 0 && this.cellKinds[nx][ny] != 3) {
                if (this.cellKinds[mx][row] == 0) {
                    continue;
                }
                if (this.cellKinds[mx][row] == 3) {
                    continue;
                }
                if (this.nextBoard[nx][ny] != value) {
                    continue;
                }
                return new int[] { mx, row, nx, ny };
            }
        }
        return null;
    }

    /**
     * Column version of findHorizontalMatch: with the pair at rows 3 and 4, pattern {0, -3, -2}
     * checks the partner at (col, 1) and returns the swap of (col, 2) with it.
     */
    private int[] findVerticalMatch(int col, int row) {
        byte value = this.nextBoard[col][row];
        for (int k = 0; k < this.columnPairPatterns.length; ++k) {
            int nx = this.columnPairPatterns[k][0] + col;
            int ny = this.columnPairPatterns[k][1] + row;
            int my = row + this.columnPairPatterns[k][2];
            if (nx >= 0 && ny >= 0 && nx < boardCols && ny < boardRows && my >= 0 && my < boardRows && this.cellKinds[nx][ny] != 0 && this.cellKinds[nx][ny] != 3) {
                if (this.cellKinds[col][my] == 0) {
                    continue;
                }
                if (this.cellKinds[col][my] == 3) {
                    continue;
                }
                if (this.nextBoard[nx][ny] != value) {
                    continue;
                }
                return new int[] { col, my, nx, ny };
            }
        }
        return null;
    }

    /**
     * Finds a centre cell with three equal neighbours on a cross, for example left, right and up.
     * Swapping the centre with the odd one out (up) brings that piece into the middle of the
     * left-right line. A missing or locked neighbour, or an unusable centre, is stored as 50 so it
     * never takes part in a comparison.
     */
    private int[] findTriple(int col, int row) {
        byte value = this.nextBoard[col][row];
        byte[] values = new byte[4];
        int[][] cells = new int[4][2];
        for (int k = 0; k < this.neighborOffsets.length; ++k) {
            int nx = this.neighborOffsets[k][0] + col;
            int ny = this.neighborOffsets[k][1] + row;
            if (nx >= 0 && ny >= 0 && nx < boardCols && ny < boardRows && this.cellKinds[col][row] != 0 && this.cellKinds[col][row] != 3 && this.cellKinds[nx][ny] != 0 && this.cellKinds[nx][ny] != 3) {
                values[k] = this.nextBoard[nx][ny];
                cells[k][0] = nx;
                cells[k][1] = ny;
            }
            else {
                values[k] = 50;
            }
        }
        if (values[0] != 50 && values[0] == values[2] && values[0] == values[1]) {
            return new int[] { col, row, cells[1][0], cells[1][1] };
        }
        if (values[0] != 50 && values[0] == values[2] && values[0] == values[3]) {
            return new int[] { col, row, cells[3][0], cells[3][1] };
        }
        if (values[1] != 50 && values[1] == values[3] && values[1] == values[0]) {
            return new int[] { col, row, cells[0][0], cells[0][1] };
        }
        if (values[1] != 50 && values[1] == values[3] && values[1] == values[2]) {
            return new int[] { col, row, cells[2][0], cells[2][1] };
        }
        return null;
    }

    /**
     * The first call (image released or not yet made) creates an image of the whole board, fills
     * it black and paints the base tile of every cell. It also resets drawn, so every cell counts
     * as unpainted. Later calls paint the cleared tile only for kind-2 cells not yet painted. In
     * rotated mode (options[2] == 1) a cell at (col, row) is drawn at (levelParams[0] - row
     * pixels, col pixels).
     */
    private void renderBoard() {
        if (this.boardImage == null) {
            this.boardImage = Image.createImage(PuzzleBoard.cellPixels[PuzzleBoard.boardCols], PuzzleBoard.cellPixels[PuzzleBoard.boardRows]);
            this.drawn = new byte[boardCols][boardRows];
            final Graphics graphics = this.boardImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, PuzzleBoard.cellPixels[PuzzleBoard.boardCols], PuzzleBoard.cellPixels[PuzzleBoard.boardRows]);
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    if (this.cellKinds[col][row] != 0) {
                        final int sprite = PuzzleBoard.spriteIds[7];
                        if (MainCanvas.options[2] == 0) {
                            this.canvas.map.drawSprite(graphics, PuzzleBoard.theme, sprite, PuzzleBoard.cellPixels[col], PuzzleBoard.cellPixels[row]);
                        }
                        else {
                            this.canvas.map.drawSprite(graphics, PuzzleBoard.theme, sprite, this.levelParams[0][PuzzleBoard.sizeClass] - PuzzleBoard.cellPixels[row], PuzzleBoard.cellPixels[col]);
                        }
                    }
                }
            }
        }
        else {
            final Graphics graphics = this.boardImage.getGraphics();
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < boardCols; ++col) {
                    if (this.cellKinds[col][row] == 2 && this.drawn[col][row] == 0) {
                        int sprite = PuzzleBoard.spriteIds[8];
                        // In these size classes the cleared tile uses spriteIds[13], and theme is
                        // set to 0 from here on, which also changes the theme used by later
                        // base-tile paints.
                        if (PuzzleBoard.sizeClass == 0 || PuzzleBoard.sizeClass == 2 || PuzzleBoard.sizeClass == 3) {
                            sprite = PuzzleBoard.spriteIds[13];
                            PuzzleBoard.theme = 0;
                        }
                        if (MainCanvas.options[2] == 0) {
                            this.canvas.map.drawSprite(graphics, PuzzleBoard.theme, sprite, PuzzleBoard.cellPixels[col], PuzzleBoard.cellPixels[row]);
                        }
                        else {
                            this.canvas.map.drawSprite(graphics, PuzzleBoard.theme, sprite, this.levelParams[0][PuzzleBoard.sizeClass] - PuzzleBoard.cellPixels[row], PuzzleBoard.cellPixels[col]);
                        }
                        this.drawn[col][row] = 1;
                    }
                }
            }
        }
    }

    private void drawCell(final Graphics graphics, final byte value, final int x, final int y) {
        this.drawCellFrame(graphics, value, x, y, 0);
    }

    /**
     * Maps board pixel coordinates to screen coordinates, rotating them when options[2] is 1, then
     * draws the sprite chosen by value. It returns the drawItem result only for the cursor (111)
     * and hint marker (112), which callers store as the next frame; every other value returns 0.
     */
    private int drawCellFrame(Graphics graphics, byte value, int x, int y, int frame) {
        int sx = x - this.levelParams[1][PuzzleBoard.sizeClass];
        int sy = y - this.levelParams[1][PuzzleBoard.sizeClass];
        if (MainCanvas.options[2] == 1) {
            sx = MainCanvas.screenWidth - y - PuzzleBoard.cellSize - this.levelParams[1][PuzzleBoard.sizeClass];
            sy = x - this.levelParams[1][PuzzleBoard.sizeClass];
        }
        // Values 111 and up are overlay markers rather than board pieces
        if (value >= 120) {
            // Values from 120 map to items 18 and up; a special 27 stored as 27+95 = 122 draws
            // item 20.
            this.canvas.map.drawItem(graphics, value - 120 + 18, frame, sx, sy);
            return 0;
        }
        if (value >= 113 && value <= 117) {
            this.canvas.map.drawItem(graphics, value - 113 + 13, frame, sx + this.levelParams[2][PuzzleBoard.sizeClass], sy + this.levelParams[2][PuzzleBoard.sizeClass]);
            return 0;
        }
        if (value == 112) {
            return this.canvas.map.drawItem(graphics, PuzzleBoard.spriteIds[4], frame, sx + this.levelParams[2][PuzzleBoard.sizeClass], sy + this.levelParams[2][PuzzleBoard.sizeClass]);
        }
        if (value == 111) {
            int result;
            if (MainCanvas.options[2] == 1) {
                result = this.canvas.map.drawItem(graphics, PuzzleBoard.spriteIds[0], frame, sx - 6, sy + 10);
            }
            else {
                result = this.canvas.map.drawItem(graphics, PuzzleBoard.spriteIds[0], frame, sx + 8, sy + 8);
            }
            return result;
        }
        // Piece 30 and specials 25 to 29 animate with blink when no frame is given, so they
        // flicker at the input tick rate.
        if (value == 30) {
            int useFrame = frame;
            if (frame == 0) {
                useFrame = this.blink;
            }
            this.canvas.map.drawItem(graphics, PuzzleBoard.spriteIds[16] + this.specialType, useFrame, sx, sy);
        }
        else if (value >= 25 && value <= 29) {
            int useFrame = frame;
            if (frame == 0) {
                useFrame = this.blink;
            }
            this.canvas.map.drawItem(graphics, value - 25 + PuzzleBoard.spriteIds[5], useFrame, sx, sy);
        }
        else if (value >= PuzzleBoard.colorCount) {
            this.canvas.map.drawItem(graphics, value + PuzzleBoard.spriteIds[1] - PuzzleBoard.colorCount, 1, sx, sy);
        }
        else {
            this.canvas.map.drawItem(graphics, value + PuzzleBoard.spriteIds[1], frame, sx, sy);
        }
        return 0;
    }

    /**
     * Draws the board image, then the resting pieces, then every live effect record, then the hint
     * markers and cursor while the level is running, and finally any overlay. Each effect drawn
     * uses up one frame of its record and frees its cell in blocked when it runs out. This drawing
     * therefore also drives the animation clock that updateState waits on.
     */
    public void drawBoard(final Graphics graphics, final int x, final int y) {
        int bx = x;
        int by = y;
        if (MainCanvas.options[2] == 1) {
            bx = y;
            by = x;
        }
        // The other branches pass anchor 0, and the small offsets depend on the view mode in
        // rotated layouts.
        if (MainCanvas.options[2] == 1 && MainCanvas.scale == 5) {
            graphics.drawImage(this.boardImage, bx - 38, by, Graphics.TOP | Graphics.LEFT);
        }
        else if (MainCanvas.options[2] == 1 && MainCanvas.scale == 6) {
            graphics.drawImage(this.boardImage, bx, by + 2, 0);
        }
        else if (MainCanvas.options[2] == 1 && MainCanvas.scale <= 1) {
            graphics.drawImage(this.boardImage, bx + 1, by, 0);
        }
        else {
            graphics.drawImage(this.boardImage, bx, by, 0);
        }
        for (int row = 0; row < boardRows; ++row) {
            for (int col = 0; col < boardCols; ++col) {
                if (this.nextBoard[col][row] == 9) {
                    continue;
                }
                // During phase 4 matched pieces are hidden before the refill moves them; cells
                // under an effect are drawn by the effect loop instead.
                if ((this.matchMask[col][row] != -56 && PuzzleBoard.phase == 4) || this.blocked[col][row] != 0) {
                    continue;
                }
                // The selected piece blinks
                if (this.selecting && this.cursor[0] == col && this.cursor[1] == row && this.blink != 0) {
                    continue;
                }
                // On a missing or locked cell only specials 25 to 30 are drawn normally; a locked
                // plain piece is drawn as its locked variant, and other pieces there are not
                // drawn.
                if (this.cellKinds[col][row] != 1 && this.cellKinds[col][row] != 2) {
                    if (this.nextBoard[col][row] < 25 || this.nextBoard[col][row] > 30) {
                        if (this.cellKinds[col][row] == 3) {
                            this.drawCell(graphics, (byte)(this.nextBoard[col][row] + PuzzleBoard.colorCount), PuzzleBoard.cellPixels[col] + x, PuzzleBoard.cellPixels[row] + y);
                        }
                        continue;
                    }
                }
                this.drawCell(graphics, this.nextBoard[col][row], PuzzleBoard.cellPixels[col] + x, PuzzleBoard.cellPixels[row] + y);
            }
        }
        for (int k = 0; k < this.effectCount; ++k) {
            if (this.effects[k][0] == 0) {
                continue;
            }
            if (this.effects[k][3] >= 120) {
                if (--this.effects[k][0] == 0) {
                    this.blocked[this.effects[k][4]][this.effects[k][5]] = 0;
                }
                this.drawCellFrame(graphics, (byte)this.effects[k][3], PuzzleBoard.cellPixels[this.effects[k][4]] + x, PuzzleBoard.cellPixels[this.effects[k][5]] + y, this.effects[k][1]);
                ++this.effects[k][1];
            }
            else if (this.effects[k][2] == 7) {
                if (--this.effects[k][0] == 0) {
                    this.blocked[this.effects[k][4]][this.effects[k][5]] = 0;
                }
                this.drawCellFrame(graphics, (byte)(113 + this.nextBoard[this.effects[k][4]][this.effects[k][5]]), PuzzleBoard.cellPixels[this.effects[k][4]] + x, PuzzleBoard.cellPixels[this.effects[k][5]] + y, this.effects[k][1]);
                ++this.effects[k][1];
            }
            else if (this.effects[k][2] == 20) {
                graphics.setClip(0, 0, 352, 416);
                int px = PuzzleBoard.cellPixels[this.effects[k][4]];
                int py = PuzzleBoard.cellPixels[this.effects[k][5]];
                if (MainCanvas.options[2] == 1) {
                    px = PuzzleBoard.cellPixels[9] - 70 >> 1;
                    py = PuzzleBoard.cellPixels[9] - 20 >> 1;
                }
                final int ty = py + (this.effects[k][1] += ((MainCanvas.options[2] == 0) ? -5 : 5));
                this.canvas.map.drawWrappedText(graphics, new Integer(this.effects[k][6]).toString() + "xCOMBO", 2, x + px, y + ty, 20, 176, 20);
                --this.effects[k][0];
            }
            else if (this.effects[k][2] >= 5) {
                int dy = this.fallOffsets[this.effects[k][1]];
                ++this.effects[k][1];
                if (this.effects[k][2] == 6) {
                    dy -= (this.dropRow + 2) * PuzzleBoard.cellSize;
                }
                if (this.effects[k][6] > 0) {
                    dy -= this.effects[k][6] * PuzzleBoard.cellSize;
                }
                if (--this.effects[k][0] == 0) {
                    this.blocked[this.effects[k][4]][this.effects[k][5]] = 0;
                }
                this.drawCell(graphics, (byte)this.effects[k][3], PuzzleBoard.cellPixels[this.effects[k][4]] + x, PuzzleBoard.cellPixels[this.effects[k][5]] + y + dy);
            }
            else if (this.effects[k][2] == 4) {
                ++this.effects[k][1];
                if (--this.effects[k][0] == 0) {
                    this.blocked[this.effects[k][4]][this.effects[k][5]] = 0;
                }
                this.drawCellFrame(graphics, (byte)this.effects[k][3], PuzzleBoard.cellPixels[this.effects[k][4]] + x, PuzzleBoard.cellPixels[this.effects[k][5]] + y, this.effects[k][1] + 1);
            }
            else {
                final int dx = this.directions[this.effects[k][2]][this.effects[k][1] * 2] * this.levelParams[7][PuzzleBoard.sizeClass];
                final int dy = this.directions[this.effects[k][2]][this.effects[k][1] * 2 + 1] * this.levelParams[7][PuzzleBoard.sizeClass];
                ++this.effects[k][1];
                if (--this.effects[k][0] == 0) {
                    this.blocked[this.effects[k][4]][this.effects[k][5]] = 0;
                }
                this.drawCell(graphics, (byte)this.effects[k][3], PuzzleBoard.cellPixels[this.effects[k][4]] + x + dx, PuzzleBoard.cellPixels[this.effects[k][5]] + y + dy);
            }
        }
        if (this.pauseTicks == -1) {
            if (this.hintShown == true) {
                if (MainCanvas.options[2] == 0) {
                    this.hintAnim1 = this.drawCellFrame(graphics, (byte)112, PuzzleBoard.cellPixels[this.hintCol1] + x + MainCanvas.layout[7][MainCanvas.scale], PuzzleBoard.cellPixels[this.hintRow1] + y + MainCanvas.layout[11][MainCanvas.scale], this.hintAnim1);
                    this.hintAnim2 = this.drawCellFrame(graphics, (byte)112, PuzzleBoard.cellPixels[this.hintCol2] + x + MainCanvas.layout[7][MainCanvas.scale], PuzzleBoard.cellPixels[this.hintRow2] + y + MainCanvas.layout[11][MainCanvas.scale], this.hintAnim2);
                }
                else {
                    this.hintAnim1 = this.drawCellFrame(graphics, (byte)112, PuzzleBoard.cellPixels[this.hintCol1] + x + MainCanvas.layout[10][MainCanvas.scale], PuzzleBoard.cellPixels[this.hintRow1] + y + MainCanvas.layout[12][MainCanvas.scale], this.hintAnim1);
                    this.hintAnim2 = this.drawCellFrame(graphics, (byte)112, PuzzleBoard.cellPixels[this.hintCol2] + x + MainCanvas.layout[10][MainCanvas.scale], PuzzleBoard.cellPixels[this.hintRow2] + y + MainCanvas.layout[12][MainCanvas.scale], this.hintAnim2);
                }
            }
            if (this.boardReady == true) {
                if (MainCanvas.options[2] == 0) {
                    this.cursorAnim = this.drawCellFrame(graphics, (byte)111, PuzzleBoard.cellPixels[this.cursor[0]] + x - 7, PuzzleBoard.cellPixels[this.cursor[1]] + y - 7, this.cursorAnim);
                }
                else if (MainCanvas.scale == 6) {
                    this.cursorAnim = this.drawCellFrame(graphics, (byte)111, PuzzleBoard.cellPixels[this.cursor[0]] + x - 8, PuzzleBoard.cellPixels[this.cursor[1]] + y - 6, this.cursorAnim);
                }
                else {
                    this.cursorAnim = this.drawCellFrame(graphics, (byte)111, PuzzleBoard.cellPixels[this.cursor[0]] + x - 10, PuzzleBoard.cellPixels[this.cursor[1]] + y - 5, this.cursorAnim);
                }
            }
        }
        if (this.boardReady == false) {
            this.drawOverlay(graphics, 0);
        }
        if (this.overlayValue != 0) {
            this.drawOverlay(graphics, this.overlayValue);
        }
    }

    /**
     * Exchanges two pieces and records a pending special when either moved piece is 25 to 29,
     * keeping the value of the piece it was swapped with for a type-28 special. If both are
     * specials, the piece now at the first cell wins.
     */
    private void swapCells(int col1, int row1, int col2, int row2) {
        final byte tmp = this.nextBoard[col1][row1];
        this.nextBoard[col1][row1] = this.nextBoard[col2][row2];
        this.nextBoard[col2][row2] = tmp;
        this.pendingSwap = null;
        // Moving a special piece (25..29) triggers it on the next settle
        if (this.nextBoard[col1][row1] >= 25 && this.nextBoard[col1][row1] <= 29) {
            this.pendingSwap = new int[] { this.nextBoard[col1][row1], col1, row1, this.nextBoard[col2][row2] };
        }
        else if (this.nextBoard[col2][row2] >= 25 && this.nextBoard[col2][row2] <= 29) {
            this.pendingSwap = new int[] { this.nextBoard[col2][row2], col2, row2, this.nextBoard[col1][row1] };
        }
    }

    /**
     * Swaps the cursor piece with its neighbour in the given direction (0 left, 1 right, 2 up, 3
     * down), provided both cells are playable and neither holds piece 30. It then runs a
     * non-scoring settleMatches. With no match the board is restored, sound 1 is raised and an
     * out-and-back slide plays; with a match a three-frame slide plays. Either way the selection
     * ends.
     */
    private boolean tryMove(final byte dir) {
        boolean moved = false;
        boolean failed = false;
        this.saveBoard();
        if (dir == 0 && this.cursor[0] != 0 && (this.cellKinds[this.cursor[0]][this.cursor[1]] == 1 || this.cellKinds[this.cursor[0]][this.cursor[1]] == 2) && (this.cellKinds[this.cursor[0] - 1][this.cursor[1]] == 1 || this.cellKinds[this.cursor[0] - 1][this.cursor[1]] == 2) && this.nextBoard[this.cursor[0]][this.cursor[1]] != 30 && this.nextBoard[this.cursor[0] - 1][this.cursor[1]] != 30) {
            this.swapCells(this.cursor[0], this.cursor[1], this.cursor[0] - 1, this.cursor[1]);
            moved = true;
        }
        if (dir == 1 && this.cursor[0] < boardCols - 1 && (this.cellKinds[this.cursor[0] + 1][this.cursor[1]] == 1 || this.cellKinds[this.cursor[0] + 1][this.cursor[1]] == 2) && (this.cellKinds[this.cursor[0] + 1][this.cursor[1]] == 1 || this.cellKinds[this.cursor[0] + 1][this.cursor[1]] == 2) && this.nextBoard[this.cursor[0]][this.cursor[1]] != 30 && this.nextBoard[this.cursor[0] + 1][this.cursor[1]] != 30) {
            this.swapCells(this.cursor[0], this.cursor[1], this.cursor[0] + 1, this.cursor[1]);
            moved = true;
        }
        if (dir == 2 && this.cursor[1] != 0 && (this.cellKinds[this.cursor[0]][this.cursor[1]] == 1 || this.cellKinds[this.cursor[0]][this.cursor[1]] == 2) && (this.cellKinds[this.cursor[0]][this.cursor[1] - 1] == 1 || this.cellKinds[this.cursor[0]][this.cursor[1] - 1] == 2) && this.nextBoard[this.cursor[0]][this.cursor[1]] != 30 && this.nextBoard[this.cursor[0]][this.cursor[1] - 1] != 30) {
            this.swapCells(this.cursor[0], this.cursor[1], this.cursor[0], this.cursor[1] - 1);
            moved = true;
        }
        if (dir == 3 && this.cursor[1] < boardRows - 1 && (this.cellKinds[this.cursor[0]][this.cursor[1]] == 1 || this.cellKinds[this.cursor[0]][this.cursor[1]] == 2) && (this.cellKinds[this.cursor[0]][this.cursor[1] + 1] == 1 || this.cellKinds[this.cursor[0]][this.cursor[1] + 1] == 2) && this.nextBoard[this.cursor[0]][this.cursor[1]] != 30 && this.nextBoard[this.cursor[0]][this.cursor[1] + 1] != 30) {
            this.swapCells(this.cursor[0], this.cursor[1], this.cursor[0], this.cursor[1] + 1);
            moved = true;
        }
        // Any pending special makes settleMatches report a match, so a swap that moves a special
        // is never rejected; the real clear happens in updateState's phase 0.
        this.scoring = false;
        if (!this.settleMatches()) {
            failed = true;
            this.restoreBoard();
            this.raiseSoundEvent((byte)1);
        }
        this.scoring = true;
        if (moved) {
            if (failed && dir == 0) {
                this.spawnEffect((byte)0, this.cursor[0] - 1, this.cursor[1], this.nextBoard[this.cursor[0] - 1][this.cursor[1]], 0);
                this.spawnEffect((byte)1, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
            }
            else if (failed && dir == 1) {
                this.spawnEffect((byte)1, this.cursor[0] + 1, this.cursor[1], this.nextBoard[this.cursor[0] + 1][this.cursor[1]], 0);
                this.spawnEffect((byte)0, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
            }
            else if (failed && dir == 2) {
                this.spawnEffect((byte)2, this.cursor[0], this.cursor[1] - 1, this.nextBoard[this.cursor[0]][this.cursor[1] - 1], 0);
                this.spawnEffect((byte)3, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
            }
            else if (failed && dir == 3) {
                this.spawnEffect((byte)3, this.cursor[0], this.cursor[1] + 1, this.nextBoard[this.cursor[0]][this.cursor[1] + 1], 0);
                this.spawnEffect((byte)2, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
            }
            else if (!failed && dir == 0) {
                this.spawnEffect((byte)4, this.cursor[0] - 1, this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
                this.spawnEffect((byte)5, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0] - 1][this.cursor[1]], 0);
            }
            else if (!failed && dir == 1) {
                this.spawnEffect((byte)5, this.cursor[0] + 1, this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
                this.spawnEffect((byte)4, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0] + 1][this.cursor[1]], 0);
            }
            else if (!failed && dir == 2) {
                this.spawnEffect((byte)6, this.cursor[0], this.cursor[1] - 1, this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
                this.spawnEffect((byte)7, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1] - 1], 0);
            }
            else if (!failed && dir == 3) {
                this.spawnEffect((byte)7, this.cursor[0], this.cursor[1] + 1, this.nextBoard[this.cursor[0]][this.cursor[1]], 0);
                this.spawnEffect((byte)6, this.cursor[0], this.cursor[1], this.nextBoard[this.cursor[0]][this.cursor[1] + 1], 0);
            }
        }
        this.selecting = false;
        // Returns false only for a rejected swap, which tells handleInput to keep the cursor where
        // it was; no swap attempt at all counts as success.
        return (!failed && moved) || !moved;
    }

    /**
     * Returns the elapsed share of levelTime as a percentage: with levelTime 120000 the divisor is
     * 1200, so 60000 ms gives 50. levelTime must be at least 100 ms or the division fails.
     * Reaching 100 sets the time-up overlay. During the opening fade it returns the fade's
     * remaining share instead.
     */
    public int getProgress() {
        if (this.overlayValue != 0) {
            return this.lastPercent;
        }
        int percent = (int)((System.currentTimeMillis() - this.startTime) / (this.levelTime / 100L));
        if (percent < 0) {
            percent = 0;
        }
        if (percent >= 100) {
            this.overlayValue = -1;
            this.raiseSoundEvent((byte)5);
        }
        if (!this.boardReady) {
            // The fade advances only when no effect records are in use, so it waits for the
            // opening drop-in to finish before play unlocks.
            if (this.effectCount == 0) {
                this.fadeIn += PuzzleBoard.fadeStep;
            }
            if (this.fadeIn >= 100) {
                this.boardReady = true;
            }
            return 100 - this.fadeIn;
        }
        this.lastPercent = percent;
        return percent;
    }

    /**
     * Called once per tick with a key code: 0 right, 1 left, 2 up, 3 down, 4 select, anything else
     * none. Keys are ignored while pauseTicks counts down or the board is not ready. When
     * pauseTicks reaches 0, lastOverlay is set to the current overlay value.
     */
    public void handleInput(int key) {
        if (this.pauseTicks > 0) {
            --this.pauseTicks;
            key = -1;
            this.selecting = false;
        }
        if (this.pauseTicks == 0) {
            this.lastOverlay = this.overlayValue;
        }
        int cx = this.cursor[0];
        int cy = this.cursor[1];
        // A 30000 ms freeze is paid out as six ticks that each push startTime 5000 ms later,
        // holding the time bar back by 30 seconds in total.
        if (this.freezeTime > 0L) {
            this.startTime += this.freezeStep;
            this.freezeTime -= this.freezeStep;
        }
        else {
            this.freezeTime = 0L;
        }
        if (!this.boardReady) {
            key = -1;
        }
        // With a piece selected, a direction key first tries the swap; the cursor follows the
        // moved piece only if the swap was accepted.
        if (key == 1) {
            --cx;
            if (this.selecting && !this.tryMove((byte)0)) {
                ++cx;
            }
        }
        else if (key == 0) {
            ++cx;
            if (this.selecting && !this.tryMove((byte)1)) {
                --cx;
            }
        }
        else if (key == 2) {
            --cy;
            if (this.selecting && !this.tryMove((byte)2)) {
                ++cy;
            }
        }
        else if (key == 3) {
            ++cy;
            if (this.selecting && !this.tryMove((byte)3)) {
                --cy;
            }
        }
        else if (key == 4 && this.effectCount == 0 && PuzzleBoard.phase == 0) {
            // Select toggles, but a locked cell or a piece 30 can never be selected, and the key
            // is ignored while effects run or a cascade is in progress.
            if (this.cellKinds[this.cursor[0]][this.cursor[1]] == 3 || this.nextBoard[this.cursor[0]][this.cursor[1]] == 30 || this.selecting) {
                this.selecting = false;
            }
            else {
                this.selecting = true;
            }
        }
        // The cursor never leaves the grid or lands on a missing cell; such moves are dropped.
        if (cx >= 0 && cy >= 0 && cx < boardCols && cy < boardRows && this.cellKinds[cx][cy] != 0) {
            this.cursor[0] = cx;
            this.cursor[1] = cy;
        }
        this.blink = 1 - this.blink;
        this.updateState();
        // Pending points are added to the score a little at a time
        if (this.pendingScore > 85) {
            PuzzleBoard.scoreAccum += 85L;
            this.pendingScore -= 85;
        }
        else {
            PuzzleBoard.scoreAccum += this.pendingScore;
            this.pendingScore = 0;
        }
    }

    /**
     * Advances the clear-and-refill cycle by one step, and only when every effect record has
     * expired; it then marks the whole pool free. Phase 0 also runs the idle hint search: if none
     * is found on a ready board, the no-moves overlay is set. Phase 5 loops back to phase 1 while
     * refills create new runs, and phase 6 sets the complete overlay when every cell has been
     * cleared and no piece 30 is left.
     */
    private void updateState() {
        if (!this.effectsFinished()) {
            return;
        }
        this.effectCount = 0;
        // Phases: 0 idle, 1 unlock, 2 flash, 3 mark, 4 drop, 5 re-check, 6 refill
        if (PuzzleBoard.phase == 0) {
            if (!this.hintShown && System.currentTimeMillis() - this.lastMoveTime > this.hintDelay) {
                final int[] hint = this.findHint();
                // During the opening fade the idle timer keeps restarting, so no hint or no-moves
                // result can appear before play begins.
                if (!this.boardReady) {
                    this.lastMoveTime = System.currentTimeMillis();
                }
                if (hint != null && this.boardReady) {
                    this.hintCol1 = hint[0];
                    this.hintRow1 = hint[1];
                    this.hintCol2 = hint[2];
                    this.hintRow2 = hint[3];
                    this.hintShown = true;
                }
                else {
                    if (this.overlayValue == 0 && this.boardReady) {
                        this.noMoveLeft = true;
                        this.overlayValue = -1;
                    }
                    this.hintShown = false;
                }
            }
            this.scoring = true;
            if (this.settleMatches()) {
                PuzzleBoard.phase = 1;
                this.hintShown = false;
            }
            else {
                PuzzleBoard.phase = 0;
                // An end overlay starts the 10-tick input pause only once the board has gone idle,
                // so any cascade still running finishes first.
                if (this.effectCount == 0 && this.overlayValue != 0 && this.pauseTicks == -1) {
                    this.pauseTicks = 10;
                }
            }
        }
        else if (PuzzleBoard.phase == 1) {
            this.unlockMatchedCells();
            PuzzleBoard.phase = 2;
        }
        else if (PuzzleBoard.phase == 2) {
            this.pendingSwap = null;
            this.flashMatches();
            PuzzleBoard.phase = 3;
        }
        else if (PuzzleBoard.phase == 3) {
            this.markMatches();
            this.renderBoard();
            PuzzleBoard.phase = 4;
        }
        else if (PuzzleBoard.phase == 4) {
            this.collapseColumns();
            PuzzleBoard.phase = 5;
        }
        else if (PuzzleBoard.phase == 5) {
            this.scoring = true;
            if (this.settleMatches()) {
                PuzzleBoard.phase = 1;
                return;
            }
            this.refillEmptySlots();
            PuzzleBoard.phase = 6;
        }
        else if (PuzzleBoard.phase == 6) {
            if (this.isBoardDone()) {
                if (this.overlayValue == 0) {
                    this.raiseSoundEvent((byte)4);
                }
                this.overlayValue = 1;
            }
            PuzzleBoard.phase = 0;
            this.lastMoveTime = System.currentTimeMillis();
            this.hintShown = false;
        }
    }

    /**
     * Returns a value from 0 to bound-1 by taking the remainder of a random int's magnitude: a
     * draw of -7 with bound 5 gives 2. bound must be positive.
     */
    public static int randomInt(final int bound) {
        final int next = PuzzleBoard.random.nextInt();
        return (next > 0) ? (next % bound) : ((-next) % bound);
    }

    /**
     * Takes a free record, places it at (col, row) and blocks that cell, then sets its lifetime
     * and motion type from kind. Kinds 0 to 3 are six-frame rejected slides and 4 to 7 three-frame
     * accepted slides (0 and 4 move right, 1 and 5 left, 2 and 6 down, 3 and 7 up). 8 is a flash,
     * 9 a fall of extra rows, 10 a drop-in, 12 an animation of extra frames and 13 the combo text,
     * which does not block its cell. Returns the slot index.
     */
    private int spawnEffect(final byte kind, int col, int row, final byte value, int extra) {
        final int slot = this.freeEffectSlot();
        this.effects[slot][6] = 0;
        this.effects[slot][4] = col;
        this.effects[slot][5] = row;
        this.effects[slot][1] = 0;
        if (col < 8 && row < 8 && kind != 13) {
            this.blocked[col][row] = 1;
        }
        if (kind == 0) {
            this.effects[slot][0] = 6;
            this.effects[slot][2] = 1;
        }
        else if (kind == 1) {
            this.effects[slot][0] = 6;
            this.effects[slot][2] = 0;
        }
        else if (kind == 2) {
            this.effects[slot][0] = 6;
            this.effects[slot][2] = 3;
        }
        else if (kind == 3) {
            this.effects[slot][0] = 6;
            this.effects[slot][2] = 2;
        }
        else if (kind == 4) {
            this.effects[slot][0] = 3;
            this.effects[slot][2] = 1;
        }
        else if (kind == 5) {
            this.effects[slot][0] = 3;
            this.effects[slot][2] = 0;
        }
        else if (kind == 6) {
            this.effects[slot][0] = 3;
            this.effects[slot][2] = 3;
        }
        else if (kind == 7) {
            this.effects[slot][0] = 3;
            this.effects[slot][2] = 2;
        }
        else if (kind == 8) {
            this.effects[slot][0] = 3;
            this.effects[slot][2] = 4;
            this.raiseSoundEvent((byte)3);
        }
        else if (kind == 13) {
            this.effects[slot][0] = 5;
            this.effects[slot][2] = 20;
            this.effects[slot][6] = extra;
        }
        else if (kind == 9) {
            this.effects[slot][0] = this.fallFrames[extra];
            this.effects[slot][2] = 5;
            this.effects[slot][6] = extra;
        }
        else if (kind == 10) {
            this.effects[slot][0] = this.fallFrames[extra];
            this.effects[slot][2] = 6;
        }
        else if (kind == 12) {
            this.effects[slot][0] = extra;
            this.effects[slot][2] = 7;
            // Specials are stored as value+95, which puts them in drawBoard's 120-and-up branch
            // and in drawCellFrame's item range from 18.
            if (value >= 25) {
                this.effects[slot][3] = value + 95;
                return slot;
            }
        }
        this.effects[slot][3] = value;
        return slot;
    }

    /**
     * Reports true when no record in use still has frames left.
     */
    private boolean effectsFinished() {
        boolean pending = false;
        for (int k = 0; k < this.pendingCount; ++k) {
            if (this.pendingFalls[k][2] != 0) {
                pending = true;
            }
        }
        if (!pending) {
            this.pendingCount = 0;
        }
        for (int k = 0; k < this.effectCount; ++k) {
            if (this.effects[k][0] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reuses the first expired record, or grows the pool by one; effectCount goes back to 0 only
     * in updateState, once everything has finished.
     */
    private int freeEffectSlot() {
        if (this.effectCount == 0) {
            ++this.effectCount;
            return 0;
        }
        for (int k = 0; k < this.effectCount; ++k) {
            if (this.effects[k][0] == 0) {
                return k;
            }
        }
        ++this.effectCount;
        return this.effectCount - 1;
    }

    /**
     * Keeps the numerically largest sound code raised since the last take: raising 2 and then 1
     * leaves 2, though the 1 still sets pendingVibration.
     */
    private void raiseSoundEvent(final byte sound) {
        if (this.pendingSound < sound) {
            this.pendingSound = sound;
        }
        if (sound == 1) {
            this.pendingVibration = 1;
        }
    }

    /**
     * Returns {sound, vibration} and resets both to -56, so each request is reported only once.
     */
    public byte[] takeSoundEvents() {
        final byte[] events = { this.pendingSound, this.pendingVibration };
        this.pendingSound = -56;
        this.pendingVibration = -56;
        return events;
    }

    /**
     * Pads a single digit with a leading zero, so 7 becomes 07 in the mm:ss time line.
     */
    private String twoDigits(int value) {
        String s = new Integer(value).toString();
        if (s.length() == 1) {
            s = new StringBuffer().append("0").append(value).toString();
        }
        return s;
    }

    /**
     * Kind 0 shows the level number during the opening fade. Kind -1 shows the end message, using
     * texts[52] instead of texts[43] when no move was left. Kind 1 shows the results. Text is
     * centred on the short screen axis in rotated layout, which is why width and height swap
     * between branches.
     */
    private void drawOverlay(final Graphics graphics, final int kind) {
        if (kind == 0) {
            this.canvas.map.drawItemHighlighted(graphics, 16, 0, 0, 0, 5776387);
            graphics.setClip(0, 0, 352, 416);
            String text = new StringBuffer().append(MainCanvas.texts[41]).append(new Integer(this.canvas.currentNode + 1)).toString();
            if (MainCanvas.options[2] == 0) {
                this.canvas.map.drawWrappedText(graphics, text, 2, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 14 >> 1, 17, 176, 20);
            }
            else {
                this.canvas.map.drawWrappedText(graphics, text, 2, MainCanvas.screenHeight >> 1, MainCanvas.screenWidth - 12 >> 1, 17, 176, 20);
            }
        }
        else if (kind == -1) {
            this.canvas.map.drawItemHighlighted(graphics, 16, 0, 0, 0, 5776387);
            graphics.setClip(0, 0, 352, 416);
            String text = MainCanvas.texts[43];
            if (this.noMoveLeft) {
                text = MainCanvas.texts[52];
            }
            if (MainCanvas.options[2] == 0) {
                this.canvas.map.drawWrappedText(graphics, text, 2, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 14 >> 1, 17, 176, 20);
            }
            else {
                this.canvas.map.drawWrappedText(graphics, text, 2, MainCanvas.screenHeight >> 1, MainCanvas.screenWidth - 12 >> 1, 17, 176, 20);
            }
        }
        if (kind == 1) {
            int top = this.canvas.map.drawItemHighlighted(graphics, 17, 0, 0, 0, 5776387);
            if (this.statLines == null) {
                this.statLines = new String[6];
                this.statLines[0] = MainCanvas.texts[42];
                // Elapsed seconds count from lastHintTime; with a 120 s level finished in 95 s the
                // bonus is (120-95)*250 = 6250, and a slower finish clamps the bonus to 0.
                int elapsed = (int)((System.currentTimeMillis() - this.lastHintTime) / 1000L);
                int minutes = elapsed / 60;
                int seconds = elapsed - minutes * 60;
                PuzzleBoard.bonusTime = (int)(this.levelTime / 1000L - elapsed);
                if (PuzzleBoard.bonusTime < 0L) {
                    PuzzleBoard.bonusTime = 0L;
                }
                PuzzleBoard.bonusTime *= 250L;
                this.statLines[1] = new StringBuffer().append(MainCanvas.texts[46]).append(this.twoDigits(minutes)).append(":").append(this.twoDigits(seconds)).toString();
                this.statLines[2] = new StringBuffer().append(MainCanvas.texts[49]).append(new Integer(this.comboCount).toString()).toString();
                this.statLines[3] = new StringBuffer().append(MainCanvas.texts[50]).append(new Integer(this.maxCombo).toString()).append("x").toString();
                this.statLines[4] = new StringBuffer().append(MainCanvas.texts[47]).append(new Long(PuzzleBoard.bonusTime).toString()).toString();
                this.statLines[5] = new StringBuffer().append(MainCanvas.texts[48]).append(new Long(PuzzleBoard.scoreAccum + PuzzleBoard.bonusTime).toString()).toString();
            }
            int lineStep = 10;
            if (MainCanvas.scale <= 3 && MainCanvas.options[2] == 1) {
                top = (MainCanvas.screenWidth - 64 >> 1) - 9;
            }
            if (MainCanvas.scale == 4) {
                lineStep = 13;
                if (MainCanvas.options[2] == 1) {
                    top -= 24;
                }
            }
            else if (MainCanvas.scale == 5) {
                lineStep = 13;
                if (MainCanvas.options[2] == 1) {
                    top += 60;
                }
            }
            else if (MainCanvas.scale == 6) {
                lineStep = 13;
                if (MainCanvas.options[2] == 1) {
                    top -= 14;
                }
            }
            graphics.setClip(0, 0, 352, 416);
            if (MainCanvas.options[2] == 0) {
                for (int line = 0; line < this.statLines.length; ++line) {
                    this.canvas.map.drawWrappedText(graphics, this.statLines[line], (line == 0) ? 2 : 1, MainCanvas.screenWidth >> 1, top + 5 + line * lineStep, 17, 176, 20);
                    if (line == 0) {
                        top += 5;
                    }
                }
            }
            else {
                // In rotated layout the lines are drawn in reverse order, so the title
                // (statLines[0]) comes last, in the larger font and with extra spacing.
                for (int line = 0; line < this.statLines.length; ++line) {
                    if (line == 5) {
                        top += 5;
                    }
                    this.canvas.map.drawWrappedText(graphics, this.statLines[this.statLines.length - line - 1], (line == 5) ? 2 : 1, MainCanvas.screenHeight >> 1, top + 8 + line * lineStep, 17, 176, 20);
                }
            }
        }
    }

    /**
     * Records a multi-run clear: it raises sound 2, spawns the combo text at the given cell and
     * updates the best and total combo counts shown on the results.
     */
    private void addCombo(final int count, final int x, final int y) {
        this.raiseSoundEvent((byte)2);
        this.spawnEffect((byte)13, x, y, (byte)0, count);
        if (count > this.maxCombo) {
            this.maxCombo = count;
        }
        ++this.comboCount;
    }

    /**
     * Frees the board image and stores the elapsed play time, so resume can rebuild the image and
     * carry the timer on as if no time had passed.
     */
    public void releaseImage() {
        this.boardImage = null;
        System.gc();
        this.pausedElapsed = System.currentTimeMillis() - this.startTime;
        this.lastMode = MainCanvas.options[2];
    }

    /**
     * The first renderBoard call rebuilds the image with base tiles and resets drawn. The second
     * call then repaints the cleared tile of every kind-2 cell, so both calls are needed.
     */
    public void resume() {
        this.startTime = System.currentTimeMillis() - this.pausedElapsed;
        this.lastHintTime = this.startTime;
        this.renderBoard();
        this.renderBoard();
    }

    static {
        PuzzleBoard.boardCols = 0;
        PuzzleBoard.boardRows = 0;
        PuzzleBoard.theme = 0;
        PuzzleBoard.spriteIds = new int[] { 0, 2, 1, 2, 1, 7, 12, 0, 1, 12, 25, 15, 0, 1, 13, 14, 19 };
        PuzzleBoard.scoreAccum = 0L;
        PuzzleBoard.bonusTime = 0L;
        // Ten entries bound the board to nine cells per side for image sizing; the constructor
        // fills them once cellSize is known.
        PuzzleBoard.cellPixels = new int[10];
        // Five per idle call means the opening fade lasts 20 calls of getProgress.
        PuzzleBoard.fadeStep = 5;
    }
}
