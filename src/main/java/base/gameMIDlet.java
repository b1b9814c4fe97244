/*
 * MIDlet entry point. startApp runs Bootstrap.init and shows the MainCanvas, rebuilding it if
 * destroyApp cleared it. pauseApp sends the canvas back to its menu, and destroyApp drops it,
 * collects garbage and waits 200 ms before notifying destruction.
 */
package base;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;

public class gameMIDlet extends MIDlet {
    private static gameMIDlet instance;
    private MainCanvas canvas;

    public gameMIDlet() {
        instance = this;
        this.canvas = new MainCanvas(this);
    }

    public void startApp() {
        Bootstrap.init(this);
        if (this.canvas == null) {
            this.canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    public void pauseApp() {
        this.canvas.returnToMenu();
    }

    public void destroyApp(boolean unconditional) {
        this.canvas = null;
        System.gc();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        notifyDestroyed();
    }
}
