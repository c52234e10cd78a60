/*
 * Plays single tones through Manager.playTone, one fixed note and length per game event, and plays
 * nothing while sound is turned off.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {
   private static boolean enabled = true;

   public static void setEnabled(boolean enabled) {
      Sound.enabled = enabled;
   }

   // a short tone: note 60 is middle C
   private static void play(int note, int duration) {
      if (enabled) {
         try {
            // The duration is in milliseconds and the volume is 80 of 100; a MediaException from a
            // device that cannot play the tone is dropped, so the game goes on silently.
            Manager.playTone(note, duration, 80);
         } catch (MediaException e) {
         }
      }

   }

   public static void playAlarm() {
      play(84, 300);
   }

   public static void playAlert() {
      play(76, 60);
   }

   public static void playRescue() {
      play(72, 80);
   }

   public static void playDeath() {
      play(40, 250);
   }

   public static void playBurn() {
      play(52, 120);
   }

   public static void playCollect() {
      play(79, 60);
   }

   public static void playPowerUp() {
      play(88, 150);
   }

   public static void playExit() {
      play(67, 200);
   }

   public static void playTick() {
      play(60, 30);
   }

   public static void playLevelStart() {
      play(64, 100);
   }
}
