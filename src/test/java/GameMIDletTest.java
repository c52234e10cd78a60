/*
 * Checks a fresh launch in the emulator. The canvas must be current, carrying the menu commands
 * with labels taken from a stored settings record, and Play must start the game and walk through
 * the four intro pages in turn. The MIDlet is destroyed after each test that started one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class GameMIDletTest {
   private GameMIDlet midlet;

   @After
   public void tearDown() {
      if (this.midlet != null) {
         this.midlet.destroyApp(true);
      }
   }

   @Test
   public void startShowsTheCanvasWithItsCommandsAndTheStoredSettings() throws Exception {
      // Passing true creates the store if it is missing; on an empty store addRecord gets id 1,
      // which setRecord overwrites otherwise, so start finds these bytes in record 1.
      RecordStore store = RecordStore.openRecordStore("AppData", true);
      // Sound at index 1 is 0 and vibration at index 2 is 1, so the labels must read Sound Off and
      // Vibrate On.
      byte[] soundOff = new byte[]{1, 0, 1};
      if (store.getNumRecords() == 0) {
         store.addRecord(soundOff, 0, 3);
      } else {
         store.setRecord(1, soundOff, 0, 3);
      }
      store.closeRecordStore();

      this.midlet = Emulator.start();
      LevelScreen screen = Emulator.screen(this.midlet);
      assertSame(screen, Display.getDisplay(this.midlet).getCurrent());
      assertEquals(Arrays.asList("Play", "Options", "Help", "Sound Off", "Vibrate On", "About", "Exit"), Emulator.labels(screen));
      assertFalse(screen.isRunning());
   }

   @Test
   public void playShowsTheFourIntroPagesInTurn() throws Exception {
      this.midlet = Emulator.start();
      LevelScreen screen = Emulator.screen(this.midlet);
      this.midlet.commandAction(GameCanvas2.cmdPlay, screen);
      assertTrue(screen.isRunning());
      assertTrue(Emulator.labels(screen).contains("Menu"));
      // the loop thread stands still while paused; the test ticks the screen itself
      screen.pause();
      StoryScreen story = (StoryScreen) Emulator.get(screen, "story");

      // Texts 29 to 32 are the intro story and must appear in this order.
      for (int page = 29; page <= 32; page++) {
         assertEquals(GameMIDlet.getText(page), Emulator.get(story, "text"));
         assertFalse(story.isDone());
         // One tick of 100 must not finish a page.
         screen.onTick(100, 0);
         assertFalse(story.isDone());
         if (page == 30) {
            // a key finishes the page, a second one turns it
            screen.keyPressed(Canvas.KEY_NUM5);
            assertTrue(story.isDone());
            screen.onTick(100, 0);
            screen.keyPressed(Canvas.KEY_NUM5);
            screen.onTick(100, 0);
         } else {
            // Ticks until the page text changes or the story is gone, at most 100 times; == works
            // because each page is the same String object from the texts array.
            for (int i = 0; i < 100 && Emulator.get(screen, "story") != null && Emulator.get(story, "text") == GameMIDlet.getText(page); i++) {
               screen.onTick(100, 0);
            }
         }
      }

      // after the last page the first level is queued
      assertEquals(0, Emulator.get(screen, "gameState"));
      assertEquals(0, Emulator.get(screen, "nextLevel"));
   }
}
