/*
 * Runs the game as a MIDlet. startApp builds one LevelScreen and one high-score RecordTable, then
 * starts a thread whose run loop drives the screen every 30 ms until destroyApp clears alive.
 * Commands from the canvas, and from every screen shown over it, arrive in commandAction. It
 * starts, pauses and resumes play, opens the options list, help, about and score screens, and
 * flips the sound and vibration bytes in GameCanvas2.settings. Each screen opened over the canvas
 * carries cmdBack, and its Back records a name, applies the options or just returns to the canvas.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements CommandListener, Runnable {
   /**
    * Looked up by position through getText, so every text id in the game depends on this order;
    * inserting an entry shifts all later ids, such as the intro pages at 29 to 32.
    */
   private static final String[] texts = new String[]{
      "Menu",
      "Options",
      "Help",
      "Exit",
      "OK",
      "Resume",
      "Find the juniors and walk up to them: they follow you. Lead them to the rocket, "
      + "then fly off in your ship. Keys: 4 and 6 run, 2 jumps, 1 and 3 jump sideways, "
      + "walk into a wall to hold it and 2 climbs, 8 drops through a ledge, 5 at the ship "
      + "takes off. Keep clear of spikes, walkers and crawlers.",
      "Juniors 1.0. Gather the juniors, fill the rocket and leave in your ship.",
      "High scores",
      "Your name",
      "Play",
      "About",
      "On",
      "Off",
      "Sound ",
      "Vibrate ",
      "Loading...",
      "Game over",
      "Level complete",
      "Press 5 to take off",
      "Juniors are still out there",
      "Bonus level unlocked!",
      "Walk into a wall, then 2 climbs",
      "Press 8 to drop through a ledge",
      "Touch the fuse to open the door",
      "Mind the spikes",
      "Walkers throw crawlers",
      "Fill the rocket before time runs out",
      "The ship waits on the hill",
      "A storm scattered the juniors across the planet.",
      "Their rocket stands ready, but it will not fly without them.",
      "Find each junior and lead them home to the rocket.",
      "Then board your ship and fly on to the next valley.",
      "The last rocket climbs into the sky.",
      "Every junior is safe on board.",
      "The walkers and crawlers are left behind.",
      "Your ship follows the rockets home.",
      "The end. Thank you for playing!"
   };
   private LevelScreen screen;
   private RecordTable scores;
   private Display display;
   private Thread loop;
   private boolean alive;

   /**
    * Valid ids run from 0 to 37; any other id throws ArrayIndexOutOfBoundsException.
    */
   public static String getText(int id) {
      return texts[id];
   }

   protected void startApp() throws MIDletStateChangeException {
      // Only the first call builds the screen, scores and thread; a call after pauseApp skips
      // straight to restoring the display.
      if (this.screen == null) {
         this.display = Display.getDisplay(this);
         Vibration.setDisplay(this.display);
         this.screen = new LevelScreen();
         this.screen.setMidlet(this);

         try {
            this.screen.setup(new LevelData());
            this.scores = new RecordTable("Scores", "-", 0, 1, 5, true);
         } catch (Exception e) {
            // Any setup or record store failure is reported to the platform as a failed start.
            throw new MIDletStateChangeException(e.toString());
         }

         this.screen.setCommandListener(this);
         this.alive = true;
         // The thread starts last, after scores is assigned, because run reads scores as soon as a
         // game ends.
         this.loop = new Thread(this);
         this.loop.start();
      }

      // setting the current canvas again would hide it after showing it; showNotify resumes what pauseApp paused,
      // and a screen shown over the canvas (name entry, options) stays
      if (this.display.getCurrent() == this.screen) {
         this.screen.showNotify();
      } else if (this.display.getCurrent() == null) {
         // A first launch has nothing current, so the canvas is shown here.
         this.display.setCurrent(this.screen);
      }
   }

   protected void pauseApp() {
      this.screen.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      // Only stops the loop, which ends after its current sleep; cmdExit adds notifyDestroyed.
      this.alive = false;
   }

   public void run() {
      while (this.alive) {
         if (this.screen.isRunning()) {
            this.screen.gameLoop();
         } else if (this.screen.isFinished() && this.screen.active) {
            this.screen.stop();
            // Once the game has ended, the menu is disabled and the commands are refreshed before
            // the name box or the score table is shown over the canvas.
            GameCanvas2.setMenuEnabled(false);
            this.screen.refreshCommands();
            // a score that beats the table asks for a name first
            if (this.scores.beats(0, this.screen.getScore())) {
               // The name may have at most 10 characters of any kind; its Back is handled in
               // commandAction, which stores the entry.
               this.show(new TextBox(getText(9), "", 10, TextField.ANY));
            } else {
               this.showScores();
            }
         }

         try {
            // Polls about every 30 ms; an interrupt only shortens one pause.
            Thread.sleep(30);
         } catch (InterruptedException e) {
         }
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      // Commands are matched by identity against the shared GameCanvas2 objects, so the TextBox
      // case of cmdBack must come before the general one.
      if (command == GameCanvas2.cmdPlay) {
         // Removing Resume first means a Play pressed while paused leaves no stale Resume behind.
         this.screen.removeCommand(GameCanvas2.cmdResume);
         GameCanvas2.setMenuEnabled(true);
         this.screen.start();
      } else if (command == GameCanvas2.cmdMenu) {
         this.screen.pause();
         this.screen.removeCommand(GameCanvas2.cmdMenu);
         this.screen.addCommand(GameCanvas2.cmdResume);
      } else if (command == GameCanvas2.cmdResume) {
         this.screen.removeCommand(GameCanvas2.cmdResume);
         this.screen.resume();
      } else if (command == GameCanvas2.cmdOptions) {
         List options = new List(getText(1), Choice.MULTIPLE);
         options.append(getText(14), null);
         options.append(getText(15), null);
         options.setSelectedIndex(0, GameCanvas2.settings[1] == 1);
         options.setSelectedIndex(1, GameCanvas2.settings[2] == 1);
         this.show(options);
      } else if (command == GameCanvas2.cmdHelp) {
         this.show(new Form(getText(2), new Item[]{new StringItem(null, getText(6))}));
      } else if (command == GameCanvas2.cmdAbout) {
         this.show(new Form(getText(11), new Item[]{new StringItem(null, getText(7))}));
      } else if (command == GameCanvas2.cmdSoundOn || command == GameCanvas2.cmdSoundOff) {
         // 1 - value flips 1 to 0 and 0 to 1, so the On and Off commands both toggle.
         this.applySettings(1 - GameCanvas2.settings[1], GameCanvas2.settings[2]);
      } else if (command == GameCanvas2.cmdVibrateOn || command == GameCanvas2.cmdVibrateOff) {
         this.applySettings(GameCanvas2.settings[1], 1 - GameCanvas2.settings[2]);
      } else if (command == GameCanvas2.cmdExit) {
         this.destroyApp(true);
         this.notifyDestroyed();
      } else if (command == GameCanvas2.cmdBack && displayable instanceof TextBox) {
         this.scores.insertEntry(0, ((TextBox) displayable).getString(), this.screen.getScore());

         try {
            // A failed save is only printed; the table is still shown with the new entry.
            this.scores.save();
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.showScores();
      } else if (command == GameCanvas2.cmdBack) {
         if (displayable instanceof List) {
            List options = (List) displayable;
            this.applySettings(options.isSelected(0) ? 1 : 0, options.isSelected(1) ? 1 : 0);
         }

         this.display.setCurrent(this.screen);
      }

   }

   private void showScores() {
      Form table = new Form(getText(8));

      for (int col = 0; col < this.scores.getCols(); col++) {
         // One numbered line per entry of row 0, built as the rank, the name and then the score.
         table.append(new StringItem(null, (col + 1) + ". " + this.scores.getName(0, col) + " " + this.scores.getScore(0, col) + "\n"));
      }

      this.show(table);
   }

   // a screen above the canvas, closed with cmdBack
   private void show(Screen screen) {
      // Back and this listener route the close of every such screen to commandAction.
      screen.addCommand(GameCanvas2.cmdBack);
      screen.setCommandListener(this);
      this.display.setCurrent(screen);
   }

   // 1 turns sound or vibration on, 0 off; saved in "AppData"
   private void applySettings(int sound, int vibrate) {
      GameCanvas2.settings[1] = (byte) sound;
      GameCanvas2.settings[2] = (byte) vibrate;
      Sound.setEnabled(sound == 1);
      Vibration.setEnabled(vibrate == 1);
      // The settings are saved and the commands refreshed after both values change, so the store
      // and the labels always see the pair together.
      this.screen.saveSettings();
      this.screen.refreshCommands();
   }
}
