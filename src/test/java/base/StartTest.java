/*
 * Two JUnit tests. The first starts a fresh GameHost and reads named fields of its MainCanvas and
 * PuzzleBoard to check the loaded settings, key bindings, screen size, texts, font coverage and
 * starting screen, then runs two frames and samples one pixel. The second loads a settings file
 * containing a blank line and expects the keys on both sides of it.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import base.engine.StringTable;

public class StartTest {
    @Test
    public void startPaintsTheCanvasAndLoadsTheConfiguration() throws Exception {
        GameHost host = GameHost.fresh();
        Object canvas = host.canvas;
        assertEquals("MainCanvas", canvas.getClass().getSimpleName());
        // cfg.d: STAGE 3 is layout column 2, size class 1; rotation allowed; the host's key codes
        assertEquals(2, host.get("MainCanvas", "scale"));
        assertEquals(1, host.get("PuzzleBoard", "sizeClass"));
        assertEquals(1, host.get("MainCanvas", "rotateSetting"));
        // Column 0 of each checked row must hold the host key code; rows 8 and above 11 are not
        // checked.
        int[][] keys = (int[][]) host.get("MainCanvas", "keyBindings");
        int[] expected = { GameHost.RIGHT, GameHost.LEFT, GameHost.UP, GameHost.DOWN, GameHost.LEFT_SOFT, GameHost.SELECT, GameHost.RIGHT_SOFT };
        int[] rows = { 4, 5, 6, 7, 9, 10, 11 };
        for (int i = 0; i < rows.length; i++)
            assertEquals(expected[i], keys[rows[i]][0]);
        assertEquals(176, host.get("MainCanvas", "screenWidth"));
        assertEquals(220, host.get("MainCanvas", "screenHeight"));
        // t.txt: every text id the code uses is there
        String[] texts = (String[]) host.get("MainCanvas", "texts");
        assertEquals(55, texts.length);
        // A text equal to its own "T"+id placeholder counts as missing, the same as an empty one.
        for (int id : new int[] { 41, 42, 43, 46, 47, 48, 49, 50, 52, 53, 54 })
            assertTrue("T" + id, texts[id].length() > 0 && !texts[id].equals("T" + id));
        // fonts f0 to f2: every character of the texts has a glyph
        Object[] fonts = (Object[]) host.get("MainCanvas", "fonts");
        assertEquals(3, fonts.length);
        for (Object font : fonts) {
            // Only the first charSets entry is searched, and space is exempt because it needs no
            // glyph.
            String chars = ((String[]) GameHost.get(font, "charSets"))[0];
            for (String text : texts)
                for (char c : text.toCharArray())
                    assertTrue("glyph " + c, c == ' ' || chars.indexOf(c) >= 0);
            assertTrue((Integer) GameHost.call(font, "getHeight") > 0);
        }
        // the menu pages are loaded and page 1 is painted
        assertEquals(0, host.mapKind());
        assertEquals(1, host.get("MainCanvas", "screenId"));
        host.frames(2);
        // Two frames let page 1 paint before the pixel at (88, 200) is read.
        assertEquals(0x102050, host.rgb(88, 200));
    }

    @Test
    public void aBlankLineInASettingsFileKeepsTheEntriesAfterIt() throws Exception {
        StringTable table = new StringTable("/blank-line.txt", false);
        // A default of -1 makes a key lost after the blank line fail the test instead of passing
        // silently.
        assertEquals(1, table.getInt("FIRST", -1));
        assertEquals(2, table.getInt("LAST", -1));
    }
}
