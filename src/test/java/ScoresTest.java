/*
 * Plays whole games to their end and follows the score through the name prompt, the high-score
 * Form and the RecordTable store. Each finished game shows either a TextBox for the name or, with
 * a score of nothing, the list at once; the back command moves from prompt to list and from list
 * to the level screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

public class ScoresTest {
   private GameMIDlet midlet;

   @After
   public void tearDown() {
      this.midlet.destroyApp(true);
   }

   // plays a game that ends on the spikes with the given score
   private void finishGame(int score) throws Exception {
      // Positions are kept 16 times finer than pixels, hence the shift by 4; with one life left,
      // the spikes at (176, 208) end the game, and up to 200 ticks of 35 let it reach its finished
      // state.
      LevelScreen screen = Emulator.play(this.midlet);
      Emulator.set(screen, "score", score);
      Emulator.set(screen, "lives", 1);
      Emulator.set(screen, "playerX", 176 << 4);
      Emulator.set(screen, "playerY", 208 << 4);
      for (int i = 0; i < 200 && !screen.isFinished(); i++) {
         screen.onTick(35, 0);
      }
   }

   private static String entry(Form table, int index) {
      return ((StringItem) table.get(index)).getText().trim();
   }

   @Test
   public void aFinishedGamesScoreIsAskedForSavedAndListed() throws Exception {
      // Starting from an empty store makes 42 the only real entry, with the rest at "-" and 0.
      Emulator.deleteStore("Scores");

      this.midlet = Emulator.start();
      this.finishGame(42);
      TextBox name = Emulator.shown(this.midlet, TextBox.class);
      assertEquals("Your name", name.getTitle());
      assertEquals(10, name.getMaxSize());
      name.setString("Ann");
      // The back command on the prompt stores the name and shows the list.
      this.midlet.commandAction(GameCanvas2.cmdBack, name);
      Form table = Emulator.shown(this.midlet, Form.class);

      assertEquals("High scores", table.getTitle());
      // Five items match the five entries the stored table is read with below.
      assertEquals(5, table.size());
      assertEquals("1. Ann 42", entry(table, 0));
      assertEquals("2. - 0", entry(table, 1));
      this.midlet.commandAction(GameCanvas2.cmdBack, table);
      // Leaving the list returns to the level screen the MIDlet holds.
      assertSame(Emulator.screen(this.midlet), Emulator.shown(this.midlet, LevelScreen.class));

      // a lower score that still beats the last entry lands below
      this.finishGame(7);
      name = Emulator.shown(this.midlet, TextBox.class);
      name.setString("Bob");
      this.midlet.commandAction(GameCanvas2.cmdBack, name);
      this.midlet.commandAction(GameCanvas2.cmdBack, Emulator.shown(this.midlet, Form.class));
      // a game that ends with nothing goes straight to the list
      Emulator.shown(this.midlet, LevelScreen.class);
      this.finishGame(0);
      table = Emulator.shown(this.midlet, Form.class);
      // Bob's 7 beats the default 0 in the last place, so it lands second, below Ann.
      assertEquals("2. Bob 7", entry(table, 1));
      assertTrue(entry(table, 2).endsWith(" 0"));

      // saved: a new table on the same store reads it back
      RecordTable stored = new RecordTable("Scores", "-", 0, 1, 5, true);
      assertEquals("Ann", stored.getName(0, 0));
      assertEquals(7, stored.getScore(0, 1));
   }
}
