/*
 * Drives the puzzle level through the emulator. Each test writes a saved record with a game under
 * way, starts the game, enters a map node's level, and then reaches into the board's fields to lay
 * out pieces, shift timers and read back cells, cursor and the painted frame. Layouts are set
 * through nextBoard, cellKinds and cursor, while moves are made by key presses, so each check runs
 * through the game's own input and cascade code. The helpers need an order: open or enter sets
 * host and board, and lay needs an idle board.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class LevelTest {
    /**
     * Colours the board draws for piece values 0 to 4; the tests compare a cell's centre pixel
     * with PIECES[piece].
     */
    static final int[] PIECES = { 0xdc2828, 0x28b43c, 0x325ae6, 0xe6d228, 0xaa3cc8 };
    static final int HINT = 0xff00ff, BAR = 0x3cdc3c, BAR_EMPTY = 0x5a5a5a, CLEARED = 0x14286e;
    private GameHost host;
    private Object board;
    /**
     * JUnit builds a new LevelTest for each test method, so reassigning table in one test leaves
     * the others with MenuTest's scores.
     */
    private long[] table = MenuTest.SCORES;

    @After
    public void stop() throws Exception {
        // host stays null when a test fails before open, and then there is nothing to stop.
        if (host != null) host.stop();
    }

    /** Starts with a game under way at the node, goes to the map and enters its level. */
    private void open(int node, int rotated, long score, int... visited) throws Exception {
        // The third option value is the one that turns the board when it is 1, as the rotated test
        // shows; the bonus byte is 0.
        GameHost.saveRecord(new int[] { 1, 1, rotated }, node, 0, score, MenuTest.NAMES, table, visited);
        host = new GameHost();
        // SELECT on the first menu page goes to the map at the saved node, and three frames pass
        // before the second SELECT enters the node's level, mapKind 1.
        host.key(GameHost.SELECT);
        host.frames(3);
        host.key(GameHost.SELECT);
        assertEquals(1, host.mapKind());
        // Read once here; the resume tests check that the canvas still holds this same instance
        // after leaving and coming back.
        board = GameHost.get(host.canvas, "board");
    }

    /** Enters the node's level and waits for its board. */
    private void enter(int node, int rotated, long score, int... visited) throws Exception {
        open(node, rotated, score, visited);
        idle();
    }

    private Object field(String name) throws Exception {
        return GameHost.get(board, name);
    }

    /** Waits until the board is ready and no cascade or effect runs. */
    private void idle() throws Exception {
        GameHost.waitFor("an idle board", new GameHost.Check() {
            public boolean ok() throws Exception {
                // phase is a static of PuzzleBoard, read through the game's class loader, while
                // boardReady and effectCount belong to this board object.
                return (Boolean) field("boardReady") && (Integer) host.get("PuzzleBoard", "phase") == 0 && (Integer) field("effectCount") == 0;
            }
        });
        // Two more frames so the screen shows the idle board before any pixel is read.
        host.frames(2);
    }

    /** Lays out pieces (c + 2r) % 4, which hold no run of three and no move, and puts the given
     *  pieces on it; the idle timer starts anew, so no hint search ends the level meanwhile. */
    private void lay(int... cells) throws Exception {
        byte[][] pieces = new byte[8][8];
        // Row 0 reads 0,1,2,3,0,...: neighbours in a row differ by 1 and in a column by 2 modulo
        // 4, so no three match.
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++) pieces[c][r] = (byte) ((c + 2 * r) % 4);
        // cells come in triples of column, row and piece, so lay(0, 0, 3) puts piece 3 at column
        // 0, row 0.
        for (int i = 0; i < cells.length; i += 3) pieces[cells[i]][cells[i + 1]] = (byte) cells[i + 2];
        // Tests that want the hint or the no-move end push lastMoveTime a minute back after
        // calling lay.
        GameHost.set(board, "lastMoveTime", System.currentTimeMillis() + 60000);
        host.frames(1);
        GameHost.set(board, "nextBoard", pieces);
        GameHost.set(board, "hintShown", false);
    }

    private byte piece(int c, int r) throws Exception {
        return ((byte[][]) field("nextBoard"))[c][r];
    }

    private int kind(int c, int r) throws Exception {
        return ((byte[][]) field("cellKinds"))[c][r];
    }

    private int[] cursor() throws Exception {
        return (int[]) field("cursor");
    }

    private void keys(int... codes) throws Exception {
        for (int code : codes) host.key(code);
    }

    @Test
    public void enteringALevelShowsItsNumberThenTheBoardAndCursor() throws Exception {
        open(1, 0, 0, 0);
        assertTrue(!(Boolean) field("boardReady"));
        assertEquals(MapTest.MESSAGE, host.rgb(47, 97));
        idle();
        assertArrayEquals(new int[] { 3, 3 }, cursor());
        // Cells are 20 pixels square from (8, 42), so cell (c, r) has its centre at (18 + 20c, 52
        // + 20r).
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                assertEquals(PIECES[piece(c, r)], host.rgb(18 + 20 * c, 52 + 20 * r));
        // Cell column 3 starts at x 68, so x 67 is just left of the cursor cell, at its middle
        // row, where yellow is drawn.
        assertEquals(0xffff00, host.rgb(8 + 60 - 1, 42 + 60 + 10));
    }

    @Test
    public void swapsClearRunsScoreRefillAndSlideBackWithoutARun() throws Exception {
        enter(1, 0, 0, 0);
        // Row 0 of the base layout is 0,1,2,3; pieces 3 at columns 0 and 1 make it 3,3,2,3, and
        // swapping columns 2 and 3 gives a run of 3 at columns 0 to 2.
        lay(0, 0, 3, 1, 0, 3);
        // From the start cursor (3, 3), three UPs and a LEFT reach (2, 0).
        keys(GameHost.UP, GameHost.UP, GameHost.UP, GameHost.LEFT);
        assertArrayEquals(new int[] { 2, 0 }, cursor());
        keys(GameHost.SELECT, GameHost.RIGHT);
        idle();
        // Kind 2 is the cleared state; its colour is then checked inside the top-left cell.
        for (int c = 0; c < 3; c++) assertEquals(2, kind(c, 0));
        assertEquals(CLEARED, host.rgb(8 + 1, 42 + 1));
        assertTrue((Long) host.get("PuzzleBoard", "scoreAccum") >= 750);
        // After the refill no cell holds the value 9.
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++) assertTrue(piece(c, r) != 9);
        Object sound = GameHost.get(host.canvas, "sound");
        assertTrue(GameHost.get(sound, "current") != null);

        lay();
        // The swap left the cursor on (3, 0), so four DOWNs and a RIGHT bring it to (4, 4).
        keys(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.RIGHT);
        assertArrayEquals(new int[] { 4, 4 }, cursor());
        // On the base layout (4, 4) holds 0 and (5, 4) holds 1; swapped, row 4 reads
        // 0,1,2,3,1,0,2,3 with no run, so both slide back and the cursor stays.
        keys(GameHost.SELECT, GameHost.RIGHT);
        assertArrayEquals(new int[] { 4, 4 }, cursor());
        assertEquals(0, piece(4, 4));
        assertEquals(1, piece(5, 4));
        // A swap with no run plays the second of the sound's players.
        assertSame(((Object[]) GameHost.get(sound, "players"))[1], GameHost.get(sound, "current"));
    }

    @Test
    public void theHintShowsWhenIdleThenMovedSpecialsClearTheirCells() throws Exception {
        enter(1, 0, 0, 0);
        // Row 7 of the base layout is 2,3,0,1; with pieces 3 at columns 0, 1 and 3 it reads
        // 3,3,0,3, and a swap of columns 2 and 3 would make a run, so the hint marks cell (2, 7).
        lay(0, 7, 3, 1, 7, 3, 3, 7, 3);
        GameHost.set(board, "lastMoveTime", System.currentTimeMillis() - 60000);
        GameHost.waitFor("the hint", new GameHost.Check() { public boolean ok() throws Exception { return (Boolean) field("hintShown"); } });
        host.frames(2);
        assertEquals(HINT, host.rgb(8 + 20 * 2 + 10, 42 + 20 * 7 + 10));

        // DOWN and RIGHT take the cursor from (3, 3) to (4, 4), and the swap moves piece 27 to (5,
        // 4), clearing columns 4 to 6 of rows 3 to 5 while (3, 4) keeps kind 1.
        lay(4, 4, 27);
        keys(GameHost.DOWN, GameHost.RIGHT, GameHost.SELECT, GameHost.RIGHT);
        idle();
        for (int c = 4; c <= 6; c++)
            for (int r = 3; r <= 5; r++) assertEquals(c + "," + r, 2, kind(c, r));
        assertEquals(1, kind(3, 4));
    }

    @Test
    public void theBonusPieceClearsOnTheLastRowOfABoardWithFewerRows() throws Exception {
        enter(26, 0, 0, 0);
        // Node 26's board is cut to six rows with every cell kind 1, and piece 30 goes on row 5,
        // the last; the wait ends once that cell reaches kind 2.
        byte[][] kinds = new byte[8][6];
        for (byte[] column : kinds) Arrays.fill(column, (byte) 1);
        host.set("PuzzleBoard", "boardRows", 6);
        GameHost.set(board, "cellKinds", kinds);
        lay(0, 5, 30);
        GameHost.waitFor("the piece 30 cleared", new GameHost.Check() { public boolean ok() throws Exception { return kind(0, 5) == 2; } });
    }

    @Test
    public void noMoveLeftEndsTheLevel() throws Exception {
        enter(1, 0, 0, 0);
        // The bare layout has no move, so once the hint search runs it ends the level; lastOverlay
        // -1 marks the end overlay.
        lay();
        GameHost.set(board, "lastMoveTime", System.currentTimeMillis() - 60000);
        GameHost.waitFor("no move left", new GameHost.Check() { public boolean ok() throws Exception { return (Integer) field("lastOverlay") == -1; } });
        assertEquals(true, field("noMoveLeft"));
        host.key(GameHost.SELECT);
        // SELECT on the end overlay returns to the map, mapKind 3.
        assertEquals(3, host.mapKind());
    }

    @Test
    public void theTimeBarDrainsAndTimeUpReturnsToTheMapWithTheNodeOpen() throws Exception {
        enter(1, 0, 0, 0);
        // The time bar runs along y 212; x 37 lies near its start and x 139 further along.
        assertEquals(BAR, host.rgb(37, 212));
        long start = (Long) field("startTime");
        // Moving startTime back by half of levelTime leaves the bar full at x 37 and empty at x
        // 139.
        GameHost.set(board, "startTime", start - (Long) field("levelTime") / 2);
        host.frames(2);
        assertEquals(BAR, host.rgb(37, 212));
        assertEquals(BAR_EMPTY, host.rgb(139, 212));
        // A whole levelTime back runs the time out.
        GameHost.set(board, "startTime", start - (Long) field("levelTime"));
        GameHost.waitFor("the end overlay", new GameHost.Check() { public boolean ok() throws Exception { return (Integer) field("lastOverlay") == -1; } });
        assertEquals(MapTest.MESSAGE, host.rgb(47, 97));
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(3, host.mapKind());
        // Node 1 stays unvisited after time ran out, so SELECT can enter its level again.
        assertEquals(0, ((byte[]) host.get("MainCanvas", "visitedNodes"))[1]);
        host.key(GameHost.SELECT);
        assertEquals("the game still takes keys, and the node can be played again", 1, host.mapKind());
    }

    /** Marks every cell but three of the second row as cleared, then clears those three by a swap
     *  down; the layout holds no other run, so nothing clears before the swap. A bonus node's
     *  piece 30 has come down and cleared already, so the refill brings no new one. */
    private void completeBoard() throws Exception {
        GameHost.set(board, "forceSpecial", false);
        byte[][] kinds = (byte[][]) field("cellKinds");
        byte[][] cleared = new byte[8][8];
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++) cleared[c][r] = (byte) (kinds[c][r] == 0 ? 0 : r == 1 && c < 3 ? 1 : 2);
        // Row 1 of the base layout starts 2,3,0; pieces 3 at (0, 1), (1, 1) and (2, 2) mean that
        // swapping (2, 1) down with (2, 2) makes 3,3,3 on row 1.
        lay(0, 1, 3, 1, 1, 3, 2, 1, 0, 2, 2, 3);
        GameHost.set(board, "cellKinds", cleared);
        GameHost.set(board, "cursor", new int[] { 2, 1 });
        keys(GameHost.SELECT, GameHost.DOWN);
        // lastOverlay 1 marks the results overlay, as -1 marks the end one.
        GameHost.waitFor("the results", new GameHost.Check() { public boolean ok() throws Exception { return (Integer) field("lastOverlay") == 1; } });
    }

    @Test
    public void aClearedBoardGivesResultsThenScoresMarksAndSaves() throws Exception {
        enter(1, 0, 100, 0);
        completeBoard();
        // The points won are scoreAccum plus bonusTime, both statics of PuzzleBoard; leaving the
        // results adds them to the saved 100.
        long won = (Long) host.get("PuzzleBoard", "scoreAccum") + (Long) host.get("PuzzleBoard", "bonusTime");
        assertTrue(won > 0);
        assertEquals("the results box", MapTest.MESSAGE, host.rgb(32, 140));
        host.key(GameHost.SELECT);
        assertEquals(3, host.mapKind());
        assertEquals(100 + won, host.get("MainCanvas", "score"));
        assertEquals(1, ((byte[]) host.get("MainCanvas", "visitedNodes"))[1]);
        // Bytes 0 to 11 hold options, node, play state, bonus, markers and score, and 12 to 131
        // hold ten 12-byte table entries, so visited flags start at 132 and byte 133 is node 1.
        assertEquals(1, GameHost.record()[132 + 1]);
    }

    @Test
    public void leavingKeepsTheBoardToResumeAndPauseAppDoesTheSame() throws Exception {
        enter(1, 0, 0, 0);
        byte[][] pieces = (byte[][]) field("nextBoard");
        long played = System.currentTimeMillis() - (Long) field("startTime");
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(1, host.get("MainCanvas", "screenId"));
        assertEquals(0, host.mapKind());
        // A second and a half away from the level; the check below lets less than one second of it
        // count as played.
        Thread.sleep(1500);
        keys(GameHost.SELECT);
        host.frames(3);
        keys(GameHost.SELECT);
        assertSame(board, GameHost.get(host.canvas, "board"));
        assertSame(pieces, field("nextBoard"));
        assertTrue("the time away is not counted", System.currentTimeMillis() - (Long) field("startTime") - played < 1000);

        // pauseApp, sent through the emulator's MIDlet access, also returns to menu page 1 and
        // keeps the board.
        host.access().pauseApp();
        host.frames(3);
        assertEquals(1, host.get("MainCanvas", "screenId"));
        assertEquals(0, host.mapKind());
        keys(GameHost.SELECT);
        host.frames(3);
        keys(GameHost.SELECT);
        assertSame(board, GameHost.get(host.canvas, "board"));
    }

    @Test
    public void rotatedPlayDrawsTheBoardAndTimeBarTurned() throws Exception {
        enter(1, 1, 0, 0);
        // Turned, cell (c, r) is centred at x 158 - 20r, y 40 + 20c: rows run right to left and
        // columns top to bottom.
        for (int c = 0; c < 8; c++)
            for (int r = 0; r < 8; r++)
                assertEquals(c + "," + r, PIECES[piece(c, r)], host.rgb(158 - 20 * r, 40 + 20 * c));
        assertEquals(BAR, host.rgb(7, 59));
        assertEquals(true, GameHost.get(((Object[]) host.get("MainCanvas", "fonts"))[0], "vertical"));
        // RIGHT on the turned board lowers the row, so (3, 3) becomes (3, 2).
        keys(GameHost.RIGHT);
        assertArrayEquals(new int[] { 3, 2 }, cursor());
    }

    @Test
    public void finishingTheLastNodeLeadsToNameEntryAndTheTable() throws Exception {
        // Node 39 with a saved score of 50000 against MenuTest's table, so the final score lands
        // in slot 1, below 98765.
        enter(39, 0, 50000, 0);
        completeBoard();
        host.key(GameHost.SELECT);
        // Leaving node 39's results shows screen 23, and SELECT then opens name entry, screen 24.
        assertEquals(23, host.get("MainCanvas", "screenId"));
        host.key(GameHost.SELECT);
        assertEquals(24, host.get("MainCanvas", "screenId"));
        // These keys spell "ABO" and the next three take its last letter away, as the assertions
        // show; RIGHT and SELECT then put "AB" in the table.
        keys(GameHost.SELECT, GameHost.RIGHT, GameHost.SELECT, GameHost.DOWN, GameHost.SELECT);
        assertEquals("ABO", host.get("MainCanvas", "nameInput"));
        keys(GameHost.DOWN, GameHost.LEFT, GameHost.SELECT);
        assertEquals("AB", host.get("MainCanvas", "nameInput"));
        keys(GameHost.RIGHT, GameHost.SELECT);
        assertEquals(21, host.get("MainCanvas", "screenId"));
        assertEquals("second place, under 98765", 1, host.get("MainCanvas", "pendingNameSlot"));
        assertEquals("AB", ((String[]) host.get("MainCanvas", "slotNames"))[1]);
        // Slot 1's name starts at byte 12 + 12 = 24 and is padded with spaces to eight bytes, so
        // byte 26, its third letter, is a space.
        assertEquals('A', GameHost.record()[24]);
        assertEquals(' ', GameHost.record()[26]);
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(-1, host.get("MainCanvas", "pendingNameSlot"));
        host.stop();

        // Every table score is 9000000, so this run's score misses the table and no name entry
        // comes.
        table = new long[] { 9000000, 9000000, 9000000, 9000000, 9000000, 9000000, 9000000, 9000000, 9000000, 9000000 };
        // Nodes 0, 5 and 38 are saved as visited; after the last node, node 5 reads 0 in memory
        // and in the record, and the canvas holds a new board.
        enter(39, 0, 0, 0, 5, 38);
        completeBoard();
        host.key(GameHost.SELECT);
        host.key(GameHost.SELECT);
        assertEquals(21, host.get("MainCanvas", "screenId"));
        assertEquals(0, ((byte[]) host.get("MainCanvas", "visitedNodes"))[5]);
        assertEquals(0, GameHost.record()[132 + 5]);
        assertNotSame(board, GameHost.get(host.canvas, "board"));
    }
}
