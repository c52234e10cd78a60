import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// MicroEmulator in-process, set up as org.microemu.app.Headless does, with the in-memory record store
public class Emulator {
   /**
    * The emulator is set up once for the whole test run.
    */
   private static boolean ready;

   public static synchronized void init() throws Exception {
      if (!ready) {
         // Reuses the Common instance Headless keeps in its private field.
         Common emulator = (Common) get(new Headless(), "emulator");
         List<String> params = new ArrayList<String>();
         // Record stores stay in memory: they last across restarts within the run, so tests clear
         // or overwrite them.
         params.add("--rms");
         params.add("memory");
         emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
         ready = true;
      }
   }

   // a record store as a first launch finds it: not there
   public static void deleteStore(String name) throws Exception {
      init();
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreNotFoundException e) {
      }
   }

   // a started GameMIDlet whose canvas is current, as after a fresh launch of the emulator
   public static GameMIDlet start() throws Exception {
      init();
      // a new launch loads the classes afresh: commands and settings are read again
      GameCanvas2.cmdPlay = null;
      GameCanvas2.settings = new byte[]{1, 1, 1};
      GameCanvas2.setMenuEnabled(false);
      GameMIDlet midlet = new GameMIDlet();
      midlet.startApp();
      // Returns only once the canvas is current, or after the wait in shown runs out.
      shown(midlet, LevelScreen.class);
      return midlet;
   }

   // Play, then keys through the intro story until level 1 runs; the loop thread is held by a pause
   // so that the test ticks the screen itself
   public static LevelScreen play(GameMIDlet midlet) throws Exception {
      LevelScreen screen = screen(midlet);
      midlet.commandAction(GameCanvas2.cmdPlay, screen);
      screen.pause();
      // Each round finishes or turns a story page. gameState 1 is a level running, and 100 rounds
      // bound the wait.
      for (int i = 0; i < 100 && (Integer) get(screen, "gameState") != 1; i++) {
         screen.keyPressed(Canvas.KEY_NUM5);
         screen.keyReleased(Canvas.KEY_NUM5);
         screen.onTick(100, 0);
      }

      return screen;
   }

   public static LevelScreen screen(GameMIDlet midlet) throws Exception {
      return (LevelScreen) get(midlet, "screen");
   }

   // Display.setCurrent takes effect on the emulator's event thread: waits for a screen of the type
   public static <T> T shown(GameMIDlet midlet, Class<T> type) throws Exception {
      Display display = Display.getDisplay(midlet);
      // Waits at most 200 × 10 ms = 2 s. A wrong screen then makes the cast throw, and null passes
      // through as null.
      for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++) {
         Thread.sleep(10);
      }

      return type.cast(display.getCurrent());
   }

   public static List<String> labels(Displayable displayable) throws Exception {
      // getCommands is not public in the emulator's Displayable, so it is reached by reflection.
      Method method = Displayable.class.getDeclaredMethod("getCommands");
      method.setAccessible(true);
      List<String> labels = new ArrayList<String>();
      for (Object command : (Vector<?>) method.invoke(displayable)) {
         labels.add(((Command) command).getLabel());
      }

      return labels;
   }

   // reads and writes private fields of the game's classes
   public static Object get(Object owner, String name) throws Exception {
      return field(owner, name).get(owner);
   }

   public static void set(Object owner, String name, Object value) throws Exception {
      field(owner, name).set(owner, value);
   }

   private static Field field(Object owner, String name) throws Exception {
      // Walks the superclasses so inherited private fields are found. The nearest class declaring
      // the name wins.
      for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
         }
      }

      throw new NoSuchFieldException(name);
   }
}
