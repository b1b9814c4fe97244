/*
 * A full-screen canvas base: paint calls render, which subclasses override. It stores the real
 * screen size in the static fields and owns a sound player built over six resources.
 */
package base.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {
    private SoundPlayer sound;
    public static int scale = 2;
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    private String[] soundFiles = new String[]{"/s/0", "/s/1", "/s/2", "/s/3", "/s/4", "/s/5"};
    /**
     * Loop counts per sound index: index 0 repeats 1000 times and the rest play once.
     */
    private int[] loopCounts = new int[]{1000, 1, 1, 1, 1, 1};

    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void paint(Graphics g) {
        render(g);
    }

    public void render(Graphics g) {
    }

    public void initSound(String priority) {
        SoundPlayer.enabled = true;
        this.sound = new SoundPlayer(this.soundFiles);
        this.sound.setPriority(priority);
    }

    /**
     * initSound must run first, because sound is only assigned there.
     */
    public void playSound(int soundId, boolean play) {
        if (play) {
            this.sound.play(soundId, this.loopCounts[soundId]);
        } else {
            this.sound.stop();
        }
    }

    public void vibrate(MIDlet midlet) {
        Display.getDisplay(midlet).vibrate(200);
    }
}
