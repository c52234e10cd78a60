/*
 * Forwards vibration requests to a shared static Display, doing nothing while disabled or before
 * setDisplay has run.
 */
import javax.microedition.lcdui.Display;

public class Vibration {
   /**
    * Starts true, so vibration works as soon as a display is set.
    */
   private static boolean enabled = true;
   private static Display display;

   public static void setDisplay(Display display) {
      Vibration.display = display;
   }

   public static void setEnabled(boolean enabled) {
      Vibration.enabled = enabled;
   }

   // Display.vibrate has no strength, only a duration
   public static void vibrate(int duration, int strength) {
      if (enabled && display != null) {
         display.vibrate(duration);
      }

   }
}
