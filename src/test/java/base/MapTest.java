/*
 * Checks the map screen. Each test saves a record with a game under way at some node, starts the
 * game, presses SELECT to reach the map and waits for the camera to stop. It then reads
 * currentNode, the camera fields and node hit boxes by reflection and compares frame pixels at
 * node markers. onScreen takes the camera as it stands when called, so settle has to follow any
 * move that shifts the camera before markers are sampled.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MapTest {
    /**
     * Marker colours for the cursor and for open, bonus, visited and visited bonus nodes, and the
     * message box colour that LevelTest also uses.
     */
    static final int CURSOR = 0xff3c3c, OPEN = 0xe6e6e6, BONUS_NODE = 0xf0c800, VISITED = 0x3c5ac8, VISITED_BONUS_NODE = 0xa03cc8, MESSAGE = 0x582403;
    private GameHost host;

    @After
    public void stop() throws Exception {
        if (host != null) host.stop();
    }

    /** Starts with a game under way at the given node and goes to the map through Play. */
    private void playFrom(int node, int bonus, long score, int... visited) throws Exception {
        GameHost.saveRecord(new int[] { 0, 0, 0 }, node, bonus, score, MenuTest.NAMES, MenuTest.SCORES, visited);
        host = new GameHost();
        host.key(GameHost.SELECT);
        host.frames(2);
        assertEquals(3, host.mapKind());
        settle();
    }

    private int node() throws Exception {
        return (Integer) GameHost.get(host.canvas, "currentNode");
    }

    /** Waits for the camera to stop on the current node. */
    private void settle() throws Exception {
        int x;
        do {
            // Camera x and y are packed as x * 1000 + y, so (120, 40) reads 120040; the loop ends
            // once three frames pass with no change.
            x = (Integer) GameHost.get(host.canvas, "cameraX") * 1000 + (Integer) GameHost.get(host.canvas, "cameraY");
            host.frames(3);
        } while (x != (Integer) GameHost.get(host.canvas, "cameraX") * 1000 + (Integer) GameHost.get(host.canvas, "cameraY"));
    }

    /** Where a node's marker stands on the screen. */
    private int[] onScreen(int node) throws Exception {
        int[] box = ((int[][]) GameHost.get(GameHost.get(host.canvas, "map"), "hitBoxes"))[node];
        // The hit box's first two values, offset by 10 and 18 and shifted by the camera, give the
        // screen point the tests sample near.
        return new int[] { box[0] + 10 - (Integer) GameHost.get(host.canvas, "cameraX"), box[1] + 18 - (Integer) GameHost.get(host.canvas, "cameraY") };
    }

    @Test
    public void nodesLieTheWayTheMapDataPoints() throws Exception {
        playFrom(0, 0, 0);
        int[][] boxes = (int[][]) GameHost.get(GameHost.get(host.canvas, "map"), "hitBoxes");
        byte[][] links = (byte[][]) host.get("MainCanvas", "mapData");
        for (int n = 0; n < 40; n++)
            for (int i = 1; i + 1 < links[n].length; i += 2) {
                int[] a = boxes[n], b = boxes[links[n][i + 1]];
                int dir = links[n][i];
                String link = n + " to " + links[n][i + 1] + " by " + dir;
                // Direction 0 puts the target to the right, 1 to the left, 2 above and any other
                // value below.
                assertTrue(link, dir == 0 ? b[0] > a[0] : dir == 1 ? b[0] < a[0] : dir == 2 ? b[1] < a[1] : b[1] > a[1]);
            }
    }

    @Test
    public void playShowsTheMapAtTheSavedNodeWithMarkersAndScore() throws Exception {
        playFrom(3, 0, 1234, 0, 1, 2, 3);
        assertEquals(3, node());
        int[] at = onScreen(3);
        assertEquals(CURSOR, host.rgb(at[0], at[1] + 8));
        assertEquals(VISITED_BONUS_NODE, host.rgb(at[0] + 8, at[1] + 8));
        at = onScreen(2);
        assertEquals(VISITED, host.rgb(at[0] + 8, at[1] + 8));
        at = onScreen(10);
        assertEquals(OPEN, host.rgb(at[0] + 8, at[1] + 8));
        at = onScreen(32);
        assertEquals(BONUS_NODE, host.rgb(at[0] + 8, at[1] + 8));
        // the score line: "Score: 1234" is ten glyph boxes of font 2
        int runs = 0;
        // A run starts at each white pixel whose left neighbour on row y 8 is not white.
        for (int x = 1; x < 176; x++)
            if (host.rgb(x, 8) == MenuTest.WHITE && host.rgb(x - 1, 8) != MenuTest.WHITE) runs++;
        assertEquals(10, runs);
        // RIGHT_SOFT leaves the map for menu page 1.
        host.key(GameHost.RIGHT_SOFT);
        assertEquals(1, host.get("MainCanvas", "screenId"));
        assertEquals(0, host.mapKind());
    }

    @Test
    public void keysFollowTheMapFromVisitedNodesAndOnlyBackFromOthers() throws Exception {
        // Nodes 0 to 7 are visited, and keys move freely from these.
        playFrom(3, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7);
        int cameraX = (Integer) GameHost.get(host.canvas, "cameraX");
        host.key(GameHost.RIGHT);
        assertEquals(10, node());
        settle();
        assertTrue("the camera follows", (Integer) GameHost.get(host.canvas, "cameraX") > cameraX);
        // Node 10 is not visited, so RIGHT and UP do nothing there, while LEFT, the way back,
        // returns to 3.
        host.key(GameHost.RIGHT);
        host.key(GameHost.UP);
        assertEquals(10, node());
        host.key(GameHost.LEFT);
        assertEquals(3, node());
        int[] keys = { GameHost.LEFT, GameHost.UP, GameHost.UP, GameHost.RIGHT, GameHost.RIGHT };
        int[] path = { 4, 5, 6, 7, 8 };
        for (int i = 0; i < keys.length; i++) {
            host.key(keys[i]);
            assertEquals(path[i], node());
        }
        // Node 8 is not visited either; only LEFT back to 7 moves.
        host.key(GameHost.DOWN);
        host.key(GameHost.RIGHT);
        assertEquals(8, node());
        host.key(GameHost.LEFT);
        assertEquals(7, node());
    }

    @Test
    public void lockedNodesRefuseEntryUntilTheirBonus() throws Exception {
        // At node 33 with bonus byte 1, locked text 53 shows in the message box, and SELECT leaves
        // the map in place.
        playFrom(33, 1, 0, 9);
        assertEquals(53, host.get("MainCanvas", "lockedTextId"));
        assertEquals(MESSAGE, host.rgb(60, 119));
        host.key(GameHost.SELECT);
        assertEquals(3, host.mapKind());
        host.stop();

        // Node 20 gives text 54 with bonus byte 0, and no locked text with bonus byte 1.
        playFrom(20, 0, 0, 19);
        assertEquals(54, host.get("MainCanvas", "lockedTextId"));
        host.stop();

        playFrom(20, 1, 0, 19);
        assertEquals(-1, host.get("MainCanvas", "lockedTextId"));
        assertTrue(host.rgb(60, 119) != MESSAGE);
    }
}
