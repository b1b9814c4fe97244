/*
 * Draws each frame off-screen: paint has renderScene, which subclasses override, draw into buffer
 * and then copies buffer to the screen. Nothing is drawn while buffer is null. Sounds go through a
 * SoundPlayer that loadSounds creates, so loadSounds must run before playSound or vibrate.
 */
package base.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {
   private SoundPlayer sound;
   public static int version = 2;
   public static int width = 128;
   public static int height = 128;
   public Image buffer = null;
   private String[] soundPaths = new String[]{"/s/0", "/s/1", "/s/2", "/s/3", "/s/4", "/s/5"};
   /**
    * Each entry is passed to play as its loop argument.
    */
   private int[] loopCounts = new int[]{1000, 1, 1, 1, 1, 1};

   public GameCanvas() {
      width = this.getWidth();
   }

   public void loadSounds(String resourceDir) {
      SoundPlayer.soundsLoaded = true;
      this.sound = new SoundPlayer(this.soundPaths);
      this.sound.prepare(resourceDir);
   }

   // Plays the given sound, or stops the current one when the flag is false.
   public void playSound(int index, boolean play) {
      if (!play) {
         this.sound.stop();
      } else {
         // Sound 0 gets a loop count of 1000, and the others get 1.
         this.sound.play(index, this.loopCounts[index]);
      }

   }

   public void paint(Graphics g) {
      if (this.buffer != null) {
         // Limits the copy to width by height, where width comes from the canvas and height starts
         // at 128.
         g.setClip(0, 0, width, height);
         this.renderScene(this.buffer.getGraphics());
         g.drawImage(this.buffer, 0, 0, 0);
      }
   }

   public void renderScene(Graphics g) {
   }

   public void vibrate(MIDlet midlet) {
      this.sound.vibrate();
   }
}
