/*
 * Checks the menu pages, the options page and the high-score table through key presses, page
 * numbers read from MainCanvas.screenId and colours sampled from the painted frame. Some tests
 * start from an empty device through fresh, while others write a record first with saveRecord.
 * NAMES and SCORES are that record's table, and LevelTest and MapTest reuse them. The options test
 * stops the MIDlet and starts a new one to see what the next start reads back.
 */
package base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    static final int MENU = 0x102050, BAR = 0xc8961e, ON = 0x28c83c, OFF = 0xc83228, HELP = 0x144628, WHITE = 0xffffff;
    private GameHost host;

    @After
    public void stop() throws Exception {
        if (host != null) host.stop();
    }

    private int page() throws Exception {
        return (Integer) host.get("MainCanvas", "screenId");
    }

    private void assertMarked(int entry) throws Exception {
        // Menu entries 1 to 6 sit 20 pixels apart from y 70; only the marked one shows the bar
        // colour at x 16.
        for (int k = 1; k <= 6; k++)
            assertEquals("entry " + k, k == entry ? BAR : MENU, host.rgb(16, 70 + 20 * (k - 1)));
    }

    @Test
    public void keysMoveBetweenMenuPagesAndBack() throws Exception {
        host = GameHost.fresh();
        assertMarked(1);
        host.key(GameHost.DOWN);
        assertEquals(2, page());
        assertMarked(2);
        // Four more DOWNs reach page 6, and DOWN there wraps to page 1; two UPs from page 1 wrap
        // through 6 to 5.
        for (int i = 0; i < 4; i++) host.key(GameHost.DOWN);
        assertEquals(6, page());
        host.key(GameHost.DOWN);
        assertEquals(1, page());
        host.key(GameHost.UP);
        host.key(GameHost.UP);
        assertEquals(5, page());
        assertMarked(5);
        host.key(GameHost.SELECT);
        assertEquals(7, page());
        assertEquals(HELP, host.rgb(2, 2));
        // a first word wider than the line is drawn on a line of its own
        Object font = ((Object[]) host.get("MainCanvas", "fonts"))[1];
        // HELP doubles to HELPHELP and so on until font 1 draws it wider than 176 pixels.
        String word = "HELP";
        while ((Integer) GameHost.call(font, "getStringWidth", word) <= 176) word += word;
        Graphics graphics = Image.createImage(176, 220).getGraphics();
        // drawWrappedText returns 2 for the overlong word followed by " HELP" in a 176-pixel
        // width.
        assertEquals(2, GameHost.call(GameHost.get(host.canvas, "map"), "drawWrappedText", graphics, word + " HELP", 1, 88, 20, 17, 176, 20));
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(5, page());
        host.key(GameHost.UP);
        host.key(GameHost.SELECT);
        // SELECT on page 4 opens page 16, whose entries are 24 pixels apart; UP from 16 wraps to
        // 19, the fourth entry.
        assertEquals(16, page());
        host.key(GameHost.UP);
        assertEquals(19, page());
        assertEquals(BAR, host.rgb(16, 70 + 24 * 3));
        // SELECT on 19 returns to page 4, three UPs reach page 1, and SELECT there on an empty
        // device opens page 22.
        host.key(GameHost.SELECT);
        assertEquals(4, page());
        host.key(GameHost.UP);
        host.key(GameHost.UP);
        host.key(GameHost.UP);
        host.key(GameHost.SELECT);
        assertEquals(22, page());
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(1, page());
    }

    private void assertToggles(int... colours) throws Exception {
        // Three toggles at x 147, 24 pixels apart from y 74.
        for (int j = 0; j < 3; j++)
            assertEquals("toggle " + j, colours[j], host.rgb(147, 74 + 24 * j));
    }

    private boolean musicPlaying() throws Exception {
        Object sound = GameHost.get(host.canvas, "sound");
        Player music = ((Player[]) GameHost.get(sound, "players"))[0];
        // Music counts as playing only while player 0 exists and is the sound's current player.
        return music != null && GameHost.get(sound, "current") == music;
    }

    @Test
    public void optionsToggleAreDrawnSavedAndReadAtTheNextStart() throws Exception {
        host = GameHost.fresh();
        GameHost.waitFor("the music", new GameHost.Check() { public boolean ok() throws Exception { return musicPlaying(); } });
        for (int i = 0; i < 3; i++) host.key(GameHost.DOWN);
        host.key(GameHost.SELECT);
        assertEquals(16, page());
        // A fresh device starts with the first two toggles on and the third off; SELECT on the
        // first stops the music.
        assertToggles(ON, ON, OFF);
        host.key(GameHost.SELECT);
        assertFalse(musicPlaying());
        host.key(GameHost.DOWN);
        host.key(GameHost.SELECT);
        host.key(GameHost.DOWN);
        host.key(GameHost.SELECT);
        // Page 18 is the third option entry, two DOWNs on from 16.
        assertEquals(18, page());
        assertToggles(OFF, OFF, ON);
        assertArrayEquals(new int[] { 0, 0, 1 }, (int[]) host.get("MainCanvas", "options"));
        byte[] saved = GameHost.record();
        // The options are the record's first three bytes.
        assertArrayEquals(new byte[] { 0, 0, 1 }, new byte[] { saved[0], saved[1], saved[2] });
        host.stop();
        assertTrue("destroyApp ends the MIDlet", GameHost.endedMIDlets.contains(host.midlet));

        // Only this second host is stopped by the @After method; the first was stopped above.
        host = new GameHost();
        assertArrayEquals(new int[] { 0, 0, 1 }, (int[]) host.get("MainCanvas", "options"));
        host.frames(3);
        assertFalse(musicPlaying());
        for (int i = 0; i < 3; i++) host.key(GameHost.DOWN);
        host.key(GameHost.SELECT);
        assertToggles(OFF, OFF, ON);
        host.key(GameHost.SELECT);
        GameHost.waitFor("the music again", new GameHost.Check() { public boolean ok() throws Exception { return musicPlaying(); } });
    }

    /**
     * Ten names of up to eight letters with scores in falling order; FRANZISK fills all eight
     * bytes of a name.
     */
    static final String[] NAMES = { "ANNA", "BO", "CARLOS", "DI", "EVE", "FRANZISK", "GUS", "HU", "IDA", "JO" };
    static final long[] SCORES = { 98765, 8000, 7000, 600, 500, 40, 30, 20, 10, 0 };

    @Test
    public void newGameResetsTheSavedProgress() throws Exception {
        // Node 12, score 4321 and visited nodes including 11, with the play state byte that
        // saveRecord writes as 1.
        GameHost.saveRecord(new int[] { 1, 0, 0 }, 12, 0, 4321, NAMES, SCORES, new int[] { 0, 1, 2, 3, 10, 11 });
        host = new GameHost();
        assertEquals(4321L, host.get("MainCanvas", "score"));
        assertEquals(12, GameHost.get(host.canvas, "currentNode"));
        assertEquals(1, ((byte[]) host.get("MainCanvas", "visitedNodes"))[11]);
        host.key(GameHost.DOWN);
        host.key(GameHost.DOWN);
        // SELECT on page 3 starts a new game and stays on page 3.
        host.key(GameHost.SELECT);
        assertEquals(3, page());
        assertEquals(0L, host.get("MainCanvas", "score"));
        assertEquals(0, host.get("MainCanvas", "actionState"));
        byte[] saved = GameHost.record();
        // A new game zeroes node, play state, score and visited bytes 132 to 171 but keeps the
        // table, whose first name puts 'A' at byte 12.
        assertEquals(0, saved[3]);
        assertEquals(0, saved[4]);
        for (int i = 8; i < 12; i++) assertEquals(0, saved[i]);
        for (int i = 132; i < 172; i++) assertEquals(0, saved[i]);
        assertEquals('A', saved[12]);
    }

    /** How many glyph boxes of font 1 (7 pixels apart) stand in a row from x on, going by step. */
    private int glyphs(int x, int y, int step) {
        // Counting stops at the first pixel that is not white; a step of -7 counts leftward.
        int count = 0;
        while (host.rgb(x + step * count, y) == WHITE) count++;
        return count;
    }

    @Test
    public void highScoresPageListsTheSavedTable() throws Exception {
        GameHost.saveRecord(new int[] { 0, 0, 0 }, 0, 0, 0, NAMES, SCORES, new int[0]);
        host = new GameHost();
        host.key(GameHost.DOWN);
        host.key(GameHost.SELECT);
        assertEquals(21, page());
        host.frames(1);
        for (int i = 0; i < 10; i++) {
            // Table rows are 12 pixels apart from y 62, and y + 4 crosses each glyph box.
            int y = 62 + 12 * i + 4;
            assertEquals("name " + i, NAMES[i].length(), glyphs(17, y, 7));
            // Names are counted rightward from x 17 and scores leftward from x 166, so a score's
            // last glyph must end there.
            assertEquals("score " + i, Long.toString(SCORES[i]).length(), glyphs(166, y, -7));
        }
        // RIGHT_SOFT goes back to page 2, where the table was opened.
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(2, page());
    }
}
