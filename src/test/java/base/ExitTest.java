package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Ending the MIDlet leaves the emulator without it, so this runs in a JVM of its own. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameHost host = GameHost.fresh();
        host.key(GameHost.UP);
        assertEquals(6, host.get("MainCanvas", "screenId"));
        host.key(GameHost.SELECT);
        assertTrue(GameHost.endedMIDlets.contains(host.midlet));
    }
}
