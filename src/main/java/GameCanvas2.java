/*
 * Base canvas for a game screen: it keeps sound, vibration and an optional menu command in step
 * with a shared settings array, loaded from and saved to record 1 of the "AppData" record store,
 * and drives subclasses through empty hook methods. Each gameLoop call performs one step. It
 * measures the time since the previous step, smooths it over recent steps, passes it to onTick and
 * repaints when this canvas is on screen. gameLoop does nothing until start or resume clears the
 * initial pause, and hideNotify and showNotify pause and resume an active canvas. paint routes
 * drawing through onRender, using a private back buffer when the device does not double-buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends Canvas implements CommandListener {
   /**
    * Starts true, so gameLoop does nothing until start or resume clears it.
    */
   private boolean paused = true;
   /**
    * Created only when the platform lacks double buffering; paint draws into it and then copies it
    * to the screen in one call.
    */
   private Image backBuffer;
   protected GameMIDlet midlet;
   boolean active = false;
   /**
    * Five rolling sums of recent frame durations in milliseconds; each slot is read and zeroed in
    * turn, so it holds the deltas added since it was last cleared.
    */
   private int[] frameTimes = new int[5];
   /**
    * Smoothed frame duration handed to onTick as frameTime.
    */
   private int avgFrameTime = 20;
   private int sampleIndex;
   /**
    * Frame length in milliseconds used to prefill the samples, so the first averages start near 20
    * instead of 0.
    */
   private int frameInterval = 20;
   /**
    * Upper bound on one measured delta, so a long stall counts as at most 500 ms.
    */
   private int maxStep = 500;
   /**
    * Sum of capped deltas since the last start, passed to onTick as totalTime.
    */
   private int elapsedTotal;
   /**
    * Commands are static and built once, so every instance shares the same objects, and addCommand
    * and removeCommand match them by reference.
    */
   static Command cmdPlay;
   static Command cmdMenu;
   static Command cmdOptions;
   static Command cmdAbout;
   static Command cmdExit;
   static Command cmdResume;
   static Command cmdSoundOn;
   static Command cmdSoundOff;
   static Command cmdVibrateOn;
   static Command cmdVibrateOff;
   static Command cmdHelp;
   static Command cmdBack;
   /**
    * Index 1 holds the sound flag and index 2 the vibration flag, 1 meaning on; this static array
    * is what saveSettings writes back.
    */
   static byte[] settings = new byte[]{1, 1, 1};
   /**
    * Sound flag whose command is currently attached; refreshCommands compares it with settings to
    * know which command to swap out.
    */
   byte soundState;
   byte vibrateState;
   /**
    * Read only by refreshCommands, so a change shows on the next start or resume.
    */
   static boolean menuEnabled = false;
   private long lastTimeMillis;

   public GameCanvas2() {
      if (!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
      }

   }

   public void setMidlet(GameMIDlet midlet) {
      this.midlet = midlet;
   }

   /**
    * Loads settings and builds the commands only on the first call, since cmdPlay stays non-null
    * afterwards; later calls only attach the shared commands to this canvas.
    */
   public void initCommands(Object owner) throws Exception {
      if (cmdPlay == null) {
         try {
            // With create set to true a missing store opens empty, and the default settings are
            // then stored as record 1; otherwise record 1 replaces the defaults.
            RecordStore store = RecordStore.openRecordStore("AppData", true);
            if (store.getNumRecords() == 0) {
               store.addRecord(settings, 0, settings.length);
            } else {
               settings = store.getRecord(1);
            }

            store.closeRecordStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

         Vibration.setEnabled(settings[2] == 1);
         this.vibrateState = settings[2];
         Sound.setEnabled(settings[1] == 1);
         this.soundState = settings[1];
         cmdBack = new Command(this.midlet.getText(4), Command.OK, 1);
         cmdResume = new Command(this.midlet.getText(5), Command.BACK, 2);
         cmdPlay = new Command(this.midlet.getText(10), Command.SCREEN, 2);
         cmdMenu = new Command(this.midlet.getText(0), Command.SCREEN, 1);
         cmdOptions = new Command(this.midlet.getText(1), Command.SCREEN, 3);
         cmdHelp = new Command(this.midlet.getText(2), Command.SCREEN, 4);
         // Toggle labels join a prefix text with a state text, e.g. text 14 followed by text 12
         // for the sound-on command.
         cmdSoundOn = new Command(this.midlet.getText(14) +
         this.midlet.getText(12), Command.SCREEN, 5);
         cmdSoundOff = new Command(this.midlet.getText(14) + this.midlet
         .getText(13), Command.SCREEN, 5);
         cmdVibrateOn = new Command(this.midlet.getText(15) + this.midlet
         .getText(12), Command.SCREEN, 6);
         cmdVibrateOff = new Command(this.midlet.getText(15) + this.midlet
         .getText(13), Command.SCREEN, 6);
         cmdAbout = new Command(this.midlet.getText(11), Command.SCREEN, 7);
         cmdExit = new Command(this.midlet.getText(3), Command.EXIT, 8);
      }

      this.addCommand(cmdPlay);
      this.addCommand(cmdOptions);
      this.addCommand(cmdHelp);
      // Attaches whichever toggle matches the loaded flag and records it in soundState, which
      // refreshCommands later relies on to remove the right one.
      if (settings[1] == 1) {
         this.addCommand(cmdSoundOn);
      } else {
         this.addCommand(cmdSoundOff);
      }

      this.soundState = settings[1];
      if (settings[2] == 1) {
         this.addCommand(cmdVibrateOn);
      } else {
         this.addCommand(cmdVibrateOff);
      }

      this.vibrateState = settings[2];
      if (cmdAbout != null) {
         this.addCommand(cmdAbout);
      }

      this.addCommand(cmdExit);
   }

   public void onRender(Graphics graphics) {
   }

   public void onKeyPress(int keyCode, int gameAction) {
   }

   public void onKeyRelease(int keyCode, int gameAction) {
   }

   public void onKeyRepeat(int keyCode, int gameAction) {
   }

   /**
    * Prepares the canvas for gameLoop: syncs commands, clears the pause, restarts the timing
    * samples and takes a fresh time base, so the first delta measures only the time since this
    * call.
    */
   public void start() {
      this.refreshCommands();
      this.active = true;
      this.paused = false;
      this.resetFrameTimes();
      this.lastTimeMillis = System.currentTimeMillis();
   }

   /**
    * Prefills the slots with 100, 80, 60, 40 and 20 when frameInterval is 20: slot i receives
    * frameInterval once for each outer pass from i upward, i.e. five minus i times.
    */
   private void resetFrameTimes() {
      this.elapsedTotal = 0;
      this.sampleIndex = 0;
      this.frameTimes = new int[this.frameTimes.length];

      for (int outer = this.frameTimes.length - 1; outer >= 0; outer--) {
         for (int inner = outer; inner >= 0; inner--) {
            this.frameTimes[inner] += this.frameInterval;
         }
      }

      this.avgFrameTime = this.frameInterval;
   }

   // running average of the last frame durations, each step capped at maxStep
   private void updateFrame(int delta) {
      // Every delta is added to all slots; the slot at sampleIndex is divided by five, cleared,
      // and the index advances. After the prefill a first delta of 20 gives (100 + 20) / 5 = 24,
      // and in steady use a run of 30 ms frames gives 150 / 5 = 30.
      if (delta > this.maxStep) {
         delta = this.maxStep;
      }

      this.elapsedTotal += delta;

      for (int index = 0; index < this.frameTimes.length; index++) {
         this.frameTimes[index] += delta;
      }

      int average = this.frameTimes[this.sampleIndex] / this.frameTimes
      .length;
      this.frameTimes[this.sampleIndex] = 0;
      // Increments first, then wraps, so the index cycles from 0 to 4.
      this.sampleIndex = ++this.sampleIndex % this.frameTimes.length;
      this.avgFrameTime = average;
   }

   public void pause() {
      if (!this.paused) {
         this.paused = true;
      }

   }

   /**
    * Resets the time base so the time spent paused is not measured as one long frame, and
    * reapplies any setting changes to the commands.
    */
   public void resume() {
      if (this.paused) {
         this.paused = false;
         this.refreshCommands();
         this.lastTimeMillis = System.currentTimeMillis();
      }

   }

   /**
    * Also leaves paused false, so hideNotify and showNotify stop acting and paint only clears the
    * screen.
    */
   public void deactivate() {
      this.active = false;
      this.paused = false;
   }

   public void onUpdate() {
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   /**
    * Opens without create, so it depends on initCommands having created the store; record 1 is
    * overwritten with the current settings and any failure is only printed.
    */
   public void saveSettings() {
      try {
         RecordStore store = RecordStore.openRecordStore("AppData", false);
         store.setRecord(1, settings, 0, settings.length);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void onEnter() {
   }

   public void onLeave() {
   }

   public void onTick(int frameTime, int totalTime) {
   }

   public boolean isPaused() {
      return this.paused;
   }

   public boolean isReady() {
      return true;
   }

   public void paint(Graphics graphics) {
      if (this.active) {
         if (this.backBuffer != null) {
            this.onRender(this.backBuffer.getGraphics());
            graphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else {
            this.onRender(graphics);
         }
      } else {
         // While inactive the screen is just filled, black on colour displays and white otherwise.
         if (Display.getDisplay(this.midlet).isColor()) {
            graphics.setColor(0, 0, 0);
         } else {
            graphics.setColor(255, 255, 255);
         }

         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

   }

   protected void keyPressed(int keyCode) {
      this.onKeyPress(keyCode, this.getGameAction(keyCode));
   }

   protected void keyReleased(int keyCode) {
      this.onKeyRelease(keyCode, this.getGameAction(keyCode));
   }

   protected void keyRepeated(int keyCode) {
      this.onKeyRepeat(keyCode, this.getGameAction(keyCode));
   }

   public void hideNotify() {
      // Only an active canvas is paused automatically when hidden, and resumed again by
      // showNotify.
      if (this.active && !this.isPaused()) {
         this.pause();
      }

   }

   public void showNotify() {
      if (this.active && this.isPaused()) {
         this.resume();
      }

   }

   public void gameLoop() {
      try {
         if (!this.isPaused()) {
            long now = System.currentTimeMillis();
            // The delta runs from the time base set by the previous step, start or resume.
            this.updateFrame((int)(now - this.lastTimeMillis));
            this.lastTimeMillis = now;
            this.onTick(this.avgFrameTime, this.elapsedTotal);
            // Painting is skipped when another displayable is current; serviceRepaints blocks
            // until the queued paint has run, so onRender sees the state onTick just produced.
            if (Display.getDisplay(this.midlet).getCurrent() == this) {
               this.repaint();
               this.serviceRepaints();
            }
         }

         // Yields on every call, paused or not, so other threads get time between steps.
         Thread.yield();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Swaps a toggle command only when its flag has changed since it was attached, removing the one
    * recorded in soundState or vibrateState and adding the one that matches settings.
    */
   void refreshCommands() {
      if (this.soundState != settings[1]) {
         if (this.soundState == 1) {
            this.removeCommand(cmdSoundOn);
         } else {
            this.removeCommand(cmdSoundOff);
         }

         if (settings[1] == 1) {
            this.addCommand(cmdSoundOn);
         } else {
            this.addCommand(cmdSoundOff);
         }

         this.soundState = settings[1];
      }

      if (this.vibrateState != settings[2]) {
         if (this.vibrateState == 1) {
            this.removeCommand(cmdVibrateOn);
         } else {
            this.removeCommand(cmdVibrateOff);
         }

         if (settings[2] == 1) {
            this.addCommand(cmdVibrateOn);
         } else {
            this.addCommand(cmdVibrateOff);
         }

         this.vibrateState = settings[2];
      }

      // The menu command is removed each time and re-added only while menuEnabled is set; removing
      // a command that is not attached has no effect.
      this.removeCommand(cmdMenu);
      if (menuEnabled) {
         this.addCommand(cmdMenu);
      }

   }

   public static void setMenuEnabled(boolean enabled) {
      menuEnabled = enabled;
   }
}
