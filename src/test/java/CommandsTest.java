/*
 * Calls GameMIDlet.commandAction directly on a MIDlet started in the emulator, then checks the
 * canvas command labels, the screens shown over it and the settings record in AppData. Each test
 * starts from a deleted AppData store and destroys the MIDlet afterwards, so its loop thread
 * stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CommandsTest {
   private GameMIDlet midlet;
   private LevelScreen screen;

   @Before
   public void setUp() throws Exception {
      // settings on and off as a first launch has them
      Emulator.deleteStore("AppData");

      this.midlet = Emulator.start();
      this.screen = Emulator.screen(this.midlet);
   }

   @After
   public void tearDown() {
      // destroyApp clears alive, so the loop thread ends after its current 30 ms sleep.
      this.midlet.destroyApp(true);
   }

   /**
    * Back from any screen over the canvas must bring back the same LevelScreen; shown waits
    * because setCurrent takes effect on the event thread.
    */
   private void back(Displayable from) throws Exception {
      this.midlet.commandAction(GameCanvas2.cmdBack, from);
      assertSame(this.screen, Emulator.shown(this.midlet, LevelScreen.class));
   }

   /**
    * Record 1 holds the settings bytes; index 1 is read as sound and index 2 as vibration.
    */
   private static byte[] stored() throws Exception {
      RecordStore store = RecordStore.openRecordStore("AppData", false);
      byte[] settings = store.getRecord(1);
      store.closeRecordStore();
      return settings;
   }

   private boolean shows(String label) throws Exception {
      return Emulator.labels(this.screen).contains(label);
   }

   @Test
   public void soundAndVibrateTogglesAreSavedAndHoldAfterARestart() throws Exception {
      // Emulator.start sets both settings to 1, so each command flips its setting to 0, and the
      // store must then hold 0.
      this.midlet.commandAction(GameCanvas2.cmdSoundOn, this.screen);
      this.midlet.commandAction(GameCanvas2.cmdVibrateOn, this.screen);
      assertTrue(this.shows("Sound Off"));
      assertFalse(this.shows("Sound On"));
      assertTrue(this.shows("Vibrate Off"));
      assertEquals(0, stored()[1]);
      assertEquals(0, stored()[2]);
      this.midlet.destroyApp(true);

      // start resets GameCanvas2.settings to all ones, so Sound Off and Vibrate Off here can only
      // come from the saved record.
      this.midlet = Emulator.start();
      this.screen = Emulator.screen(this.midlet);
      assertTrue(this.shows("Sound Off"));
      assertTrue(this.shows("Vibrate Off"));
      this.midlet.commandAction(GameCanvas2.cmdSoundOff, this.screen);
      assertTrue(this.shows("Sound On"));
      assertEquals(1, stored()[1]);
   }

   @Test
   public void optionsShowsTheSettingsAndAppliesTheChoices() throws Exception {
      // Vibration is 0 when the list opens, so only the sound entry starts checked.
      this.midlet.commandAction(GameCanvas2.cmdVibrateOn, this.screen);
      this.midlet.commandAction(GameCanvas2.cmdOptions, this.screen);
      List options = Emulator.shown(this.midlet, List.class);
      assertEquals("Options", options.getTitle());
      assertEquals("Sound ", options.getString(0));
      assertEquals("Vibrate ", options.getString(1));
      assertTrue(options.isSelected(0));
      assertFalse(options.isSelected(1));
      // Back from the List applies the checks it holds: sound 0, vibration 1.
      options.setSelectedIndex(0, false);
      options.setSelectedIndex(1, true);
      this.back(options);
      assertTrue(this.shows("Sound Off"));
      assertTrue(this.shows("Vibrate On"));
      assertEquals(0, stored()[1]);
      assertEquals(1, stored()[2]);
   }

   @Test
   public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
      this.midlet.commandAction(GameCanvas2.cmdHelp, this.screen);
      Form help = Emulator.shown(this.midlet, Form.class);
      assertEquals("Help", help.getTitle());
      assertEquals(GameMIDlet.getText(6), ((StringItem) help.get(0)).getText());
      this.back(help);
      this.midlet.commandAction(GameCanvas2.cmdAbout, this.screen);
      Form about = Emulator.shown(this.midlet, Form.class);
      assertEquals("About", about.getTitle());
      assertEquals(GameMIDlet.getText(7), ((StringItem) about.get(0)).getText());
      this.back(about);
   }

   // the letters of the story shown so far: the loop thread's ticks reveal them
   private int shownAfterAWhile() throws Exception {
      // The sleep gives the loop thread time to run; a paused game must reveal no letters during
      // it.
      Thread.sleep(300);
      return (Integer) Emulator.get(Emulator.get(this.screen, "story"), "shown");
   }

   @Test
   public void menuPausesResumeContinuesAndLeavingTheCanvasPauses() throws Exception {
      this.midlet.commandAction(GameCanvas2.cmdPlay, this.screen);
      assertTrue(this.shownAfterAWhile() > 0);
      this.midlet.commandAction(GameCanvas2.cmdMenu, this.screen);
      assertTrue(this.screen.isPaused());
      assertTrue(this.shows("Resume"));
      assertFalse(this.shows("Menu"));
      int shown = this.shownAfterAWhile();
      // Two reads taken while paused must match, because the loop thread leaves the story alone.
      assertEquals(shown, this.shownAfterAWhile());

      this.midlet.commandAction(GameCanvas2.cmdResume, this.screen);
      assertFalse(this.shows("Resume"));
      assertTrue(this.shows("Menu"));
      assertTrue(this.shownAfterAWhile() > shown);

      // a screen above the canvas pauses the game, going back resumes it
      this.midlet.commandAction(GameCanvas2.cmdHelp, this.screen);
      Form help = Emulator.shown(this.midlet, Form.class);
      Thread.sleep(100);
      assertTrue(this.screen.isPaused());
      this.back(help);
      Thread.sleep(100);
      assertFalse(this.screen.isPaused());
      // pauseApp calls hideNotify, and startApp with the canvas still current calls showNotify, so
      // the pair must undo each other.
      this.midlet.pauseApp();
      assertTrue(this.screen.isPaused());
      this.midlet.startApp();
      Thread.sleep(100);
      assertFalse(this.screen.isPaused());

      // Play while paused starts a new game and leaves no Resume behind
      this.midlet.commandAction(GameCanvas2.cmdMenu, this.screen);
      this.midlet.commandAction(GameCanvas2.cmdPlay, this.screen);
      assertFalse(this.screen.isPaused());
      assertFalse(this.shows("Resume"));
      assertTrue(this.shows("Menu"));
   }

   @Test
   public void exitEndsTheMIDlet() throws Exception {
      // The thread is read before Exit so it can still be joined; destroyed is not declared in
      // GameMIDlet, and Emulator.get finds it by walking up the superclasses.
      Thread loop = (Thread) Emulator.get(this.midlet, "loop");
      this.midlet.commandAction(GameCanvas2.cmdExit, this.screen);
      // Allows up to one second for run to see that alive is false and return.
      loop.join(1000);
      assertFalse(loop.isAlive());
      assertTrue((Boolean) Emulator.get(this.midlet, "destroyed"));
   }
}
