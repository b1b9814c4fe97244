package base.ui;

import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

public final class SoundPlayer {
   public AudioClip[] clips;
   private int currentIndex = 0;
   public static boolean soundsLoaded = false;

   /**
    * Slot i holds the clip for paths[i], and ".mmf" is appended, so paths carry no extension.
    */
   public SoundPlayer(String[] paths) {
      clips = new AudioClip[paths.length];

      for(int i = 0; i < paths.length; ++i) {
         clips[i] = loadClip(paths[i]);
      }

   }

   public void prepare(String resourceDir) {
   }

   // Tries up to three times to create the clip; null when none succeeds.
   public AudioClip loadClip(String name) {
      AudioClip clip = null;
      int tryCount = 0;

      while(clip == null && tryCount < 3) {
         try {
            clip = new AudioClip(1, name + ".mmf");
         } catch (Exception e) {
         }

         ++tryCount;
      }

      return clip;
   }

   public void play(int index, int loop) {
      if (clips[index] == null) {
         return;
      }
      clips[index].play(loop, 5);
      // stop halts this clip. Before any play call it targets clip 0.
      currentIndex = index;
   }

   public void stop() {
      if (clips[currentIndex] != null) {
         clips[currentIndex].stop();
      }
   }

   public void vibrate() {
      Vibration v = new Vibration();
      v.start(1, 4);
   }
}
