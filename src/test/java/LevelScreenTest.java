import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// level 1 of level.bin: 72 x 30 tiles, the ground's top at y 208, the block to climb at x 112,
// spikes at x 176, a platform at y 184, the fuse at column 31, the door at column 66 up at
// the level of the bridge over the enemies
public class LevelScreenTest {
   private GameMIDlet midlet;
   private LevelScreen screen;

   @Before
   public void setUp() throws Exception {
      this.midlet = Emulator.start();
      this.screen = Emulator.play(this.midlet);
   }

   @After
   public void tearDown() {
      this.midlet.destroyApp(true);
   }

   private int value(String name) throws Exception {
      return (Integer) Emulator.get(this.screen, name);
   }

   private int[] array(String name) throws Exception {
      return (int[]) Emulator.get(this.screen, name);
   }

   private TileMap tiles() throws Exception {
      return (TileMap) Emulator.get(this.screen, "tiles");
   }

   private int tile(int column, int row) throws Exception {
      return this.tiles().getTiles()[column + row * this.tiles().getColumns()];
   }

   /**
    * 35 ms per tick, so 60 ticks are 2.1 s of play.
    */
   private void tick(int count) {
      for (int i = 0; i < count; i++) {
         this.screen.onTick(35, 0);
      }
   }

   // puts the player's feet at pixel (x, y), standing
   private void at(int x, int y) throws Exception {
      // Positions are kept in 1/16 pixel.
      Emulator.set(this.screen, "playerX", x << 4);
      Emulator.set(this.screen, "playerY", y << 4);
      Emulator.set(this.screen, "playerState", 0);
      // Cleared so that a fall in progress does not carry on after the move.
      Emulator.set(this.screen, "verticalVelocity", 0);
   }

   private int x() throws Exception {
      return this.value("playerX") >> 4;
   }

   private int y() throws Exception {
      return this.value("playerY") >> 4;
   }

   @Test
   public void levelOneLoadsWithItsCountsAndPositions() throws Exception {
      assertEquals(72, this.tiles().getColumns());
      assertEquals(30, this.tiles().getRows());
      assertEquals(48, this.x());
      assertEquals(208, this.y());
      assertEquals(16 << 4, this.value("shipX"));
      assertEquals(3, this.value("juniorsTotal"));
      assertEquals(3, this.value("lives"));
      int[] juniors = this.array("juniors");
      // 10 ints per junior: index 1 is x and index 2 is y of the first.
      assertEquals(3 * 10, juniors.length);
      assertEquals(232 << 4, juniors[1]);
      assertEquals(96 << 4, juniors[2]);
      // enemies are dropped onto the floor below them
      assertEquals(7, this.array("walkers").length);
      // 8 ints per crawler.
      assertEquals(2 * 8, this.array("crawlers").length);
      assertEquals(207 << 4, this.array("crawlers")[2]);
      // one rocket that holds every junior
      assertEquals(3, this.array("rockets")[3]);
      // the door is shut and the fuse laid
      assertTrue(this.tile(66, 20) >= 10 && this.tile(66, 20) <= 13);
      assertEquals(41, this.tile(31, 21));
   }

   @Test
   public void keysAndTicksMoveLandAndBlockThePlayer() throws Exception {
      this.screen.keyPressed(Canvas.KEY_NUM6);
      this.tick(10);
      assertTrue(this.x() > 48);
      assertEquals(208, this.y());
      // the block stops the run and the player holds on to its wall, then 2 climbs
      this.tick(60);
      // The block at 112 less the player's 8-pixel width.
      assertEquals(104, this.x());
      // State 11 is holding on to a wall.
      assertEquals(11, this.value("playerState"));
      this.screen.keyPressed(Canvas.KEY_NUM2);
      this.tick(10);
      assertEquals(104, this.x());
      assertTrue(this.y() < 200);
      this.screen.keyReleased(Canvas.KEY_NUM2);
      this.screen.keyReleased(Canvas.KEY_NUM6);
      // a jump goes up and lands again
      this.at(60, 208);
      this.screen.keyPressed(Canvas.KEY_NUM2);
      this.tick(5);
      this.screen.keyReleased(Canvas.KEY_NUM2);
      assertTrue(this.y() < 200);
      this.tick(60);
      assertEquals(208, this.y());
      // the platform holds the player up until 8 drops through it
      this.at(240, 180);
      this.tick(10);
      assertEquals(184, this.y());
      this.screen.keyPressed(Canvas.KEY_NUM8);
      this.tick(20);
      assertEquals(208, this.y());
   }

   @Test
   public void spikesAndCrawlersCostLives() throws Exception {
      this.at(176, 208);
      this.tick(1);
      assertEquals(2, this.value("lives"));
      // a while unharmed after a hit
      this.tick(1);
      assertEquals(2, this.value("lives"));
      this.at(60, 208);
      // 2.1 s away from hazards lets the unharmed time run out.
      this.tick(60);
      assertEquals(2, this.value("lives"));
      // a crawler that walked onto the floor of the player
      int[] crawlers = this.array("crawlers");
      crawlers[2] = 208 << 4;
      this.at(crawlers[1] >> 4, 208);
      this.tick(2);
      assertEquals(1, this.value("lives"));
      // a few crawlers are checked each frame, in turn: with seven, the last one's turn comes too
      this.at(60, 208);
      this.tick(60);
      // Seven crawlers of 8 ints each. Only the last one, from index 48, is put at the player.
      crawlers = new int[7 * 8];
      for (int i = 0; i < crawlers.length; i += 8) {
         crawlers[i] = 6;
         crawlers[i + 4] = 100000;
      }

      Emulator.set(this.screen, "crawlers", crawlers);
      for (int frame = 0; frame < 7; frame++) {
         // Set again every frame, since the game may move it between ticks. Within 7 frames its
         // turn to be checked comes, taking the last life.
         crawlers[48] = 0;
         crawlers[49] = 60 << 4;
         crawlers[50] = 208 << 4;
         this.tick(1);
      }

      assertEquals(0, this.value("lives"));
   }

   @Test
   public void itemsTheFuseAndMessageAreasDoTheirPart() throws Exception {
      // a message area shows its text once
      this.at(88, 208);
      this.tick(1);
      // Text 22 is the climbing hint.
      assertEquals(22, this.value("messageId"));
      // Shown for 3000 ms.
      assertEquals(3000, this.value("messageTimer"));
      this.at(60, 208);
      this.tick(1);
      this.at(88, 208);
      this.tick(1);
      // Entering the area again does not restart the timer.
      assertTrue(this.value("messageTimer") < 3000);
      // the life item gives back a lost life
      Emulator.set(this.screen, "lives", 2);
      this.at(228, 184);
      this.tick(1);
      assertEquals(3, this.value("lives"));
      // The item's tile is replaced once it is taken.
      assertEquals(35, this.tile(29, 22));
      // the fuse opens the door
      this.at(248, 184);
      this.tick(1);
      // Both the door and the fuse become tile 25.
      assertEquals(25, this.tile(66, 20));
      assertEquals(25, this.tile(31, 21));
      // the power-up unlocks the bonus level
      this.at(552, 176);
      this.tick(1);
      assertTrue((Boolean) Emulator.get(this.screen, "bonusUnlocked"));
      assertEquals(21, this.value("messageId"));
      assertEquals(2 + 5, this.screen.getScore());
   }

   // leads the juniors into the rocket, then takes off in the ship and waits for the next level
   private void completeLevel() throws Exception {
      int[] juniors = this.array("juniors");
      this.at(80, 208);
      for (int i = 0; i < juniors.length; i += 10) {
         juniors[i + 1] = 80 << 4;
         juniors[i + 2] = 208 << 4;
      }

      // 300 ticks are 10.5 s for the juniors to follow the player home.
      this.tick(300);
      assertEquals(3, this.value("juniorsHome"));
      assertTrue(this.screen.getScore() > 3);
      // the full rocket launches
      assertTrue(this.array("rockets")[0] != 0);
      this.at(20, 208);
      this.screen.keyPressed(Canvas.KEY_NUM5);
      this.tick(4);
      // gameState 3 is taking off. After it, gameState 1 is the next level running.
      assertEquals(3, this.value("gameState"));
      this.tick(200);
      assertEquals(1, this.value("gameState"));
   }

   @Test
   public void takingOffLeadsToTheBonusLevelOnlyAfterThePowerUp() throws Exception {
      // juniors left: 5 at the ship does nothing
      this.at(20, 208);
      this.screen.keyPressed(Canvas.KEY_NUM5);
      this.tick(8);
      this.screen.keyReleased(Canvas.KEY_NUM5);
      assertEquals(1, this.value("gameState"));
      this.completeLevel();
      assertEquals(2, this.value("levelNumber"));
      assertFalse((Boolean) Emulator.get(this.screen, "bonusRound"));
      // Level 2 is 32 columns wide.
      assertEquals(32, this.tiles().getColumns());

      for (int game = 0; game < 2; game++) {
         // A new game on the same MIDlet.
         this.screen = Emulator.play(this.midlet);
         // a new game started in the bonus round is a normal one again
         assertFalse((Boolean) Emulator.get(this.screen, "bonusRound"));
         assertEquals(7, this.array("walkers").length);
         Emulator.set(this.screen, "bonusUnlocked", true);
         this.completeLevel();
         assertEquals(1, this.value("levelNumber"));
         assertTrue((Boolean) Emulator.get(this.screen, "bonusRound"));
         // The bonus round has no walkers.
         assertEquals(0, this.array("walkers").length);
      }

      // the bonus round ends on its timer, then the level after it follows
      this.tick(900);
      assertEquals(3, this.value("gameState"));
      this.tick(200);
      assertEquals(2, this.value("levelNumber"));
   }

   @Test
   public void noLivesLeftEndsTheGame() throws Exception {
      Emulator.set(this.screen, "lives", 1);
      this.at(176, 208);
      this.tick(1);
      // gameState 2 follows the loss of the last life.
      assertEquals(2, this.value("gameState"));
      this.tick(100);
      assertTrue(this.screen.isFinished());
      assertFalse(this.screen.isRunning());
      // the MIDlet's loop stops the screen and takes Menu away
      for (int i = 0; i < 100 && this.screen.active; i++) {
         Thread.sleep(10);
      }

      assertFalse(this.screen.active);
      assertFalse(Emulator.labels(this.screen).contains("Menu"));
   }

   @Test
   public void theEndingStoryFollowsTheLastLevel() throws Exception {
      // Jumps to the last level by setting the fields directly.
      Emulator.set(this.screen, "levelNumber", 2);
      Emulator.set(this.screen, "nextLevel", 2);
      Emulator.set(this.screen, "resumeState", 1);
      Emulator.set(this.screen, "gameState", 0);
      this.tick(2);
      Emulator.set(this.screen, "juniorsHome", 2);
      // the ship on the hill
      this.at(212, 136);
      this.screen.keyPressed(Canvas.KEY_NUM5);
      this.tick(200);
      // gameState 5 is the ending story, texts 33 to 37.
      assertEquals(5, this.value("gameState"));
      StoryScreen story = (StoryScreen) Emulator.get(this.screen, "story");
      assertEquals(GameMIDlet.getText(33), Emulator.get(story, "text"));
      for (int i = 0; i < 100 && this.screen.isRunning(); i++) {
         this.screen.keyPressed(Canvas.KEY_NUM5);
         this.tick(1);
      }

      assertEquals(GameMIDlet.getText(37), Emulator.get(story, "text"));
      assertTrue(this.screen.isFinished());
   }
}
