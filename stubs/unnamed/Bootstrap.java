/*
 * Stand-in for outside start-up code that the game calls but that can't be had here. It is not
 * part of the game: it takes the MIDlet and does nothing, so that startApp can go on.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class Bootstrap {
    public static void init(MIDlet midlet) {
    }
}
