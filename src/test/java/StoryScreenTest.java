/*
 * Checks that StoryScreen reveals a page over time, shows it whole after skip, and wraps words
 * within the width and height it is given. The draw helper renders the screen into an image and
 * measures the white pixels, so each test compares counts and extents rather than exact glyphs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StoryScreenTest {
   private static final String PAGE = "The juniors are lost on the planet and the rocket waits for them";
   private Font font;
   private StoryScreen story;

   @Before
   public void setUp() throws Exception {
      Emulator.init();
      // The font comes from LevelData, so the emulator is initialised first.
      this.font = new LevelData().getStory();
      this.story = new StoryScreen(this.font);
   }

   // the white pixels drawn into a 176 x 176 image, and the rightmost and lowest of them
   private int[] draw(int width, int height) {
      Image image = Image.createImage(176, 176);
      Graphics graphics = image.getGraphics();
      // With no colour set, the fill uses the default black, so only pixels the story draws in
      // white are counted.
      graphics.fillRect(0, 0, 176, 176);
      this.story.draw(graphics, width, height);
      int[] pixels = new int[176 * 176];
      image.getRGB(pixels, 0, 176, 0, 0, 176, 176);
      // Holds the count, the rightmost column and the lowest row; both stay -1 when nothing is
      // drawn, for example right after setText.
      int[] found = new int[]{0, -1, -1};
      for (int i = 0; i < pixels.length; i++) {
         if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF) {
            found[0]++;
            // Index i covers rows of 176, so i % 176 is the column and i / 176 the row.
            found[1] = Math.max(found[1], i % 176);
            found[2] = Math.max(found[2], i / 176);
         }
      }

      return found;
   }

   @Test
   public void lettersAppearOverTimeUntilThePageIsDone() {
      this.story.setText(PAGE);
      assertFalse(this.story.isDone());
      assertEquals(0, this.draw(176, 176)[0]);
      this.story.update(200);
      int some = this.draw(176, 176)[0];
      assertTrue(some > 0);
      assertFalse(this.story.isDone());
      // An update this large runs past the end of the page, so it counts as done.
      this.story.update(100000);
      assertTrue(this.story.isDone());
      assertTrue(this.draw(176, 176)[0] > some);
      // a new page starts empty again
      this.story.setText("Next");
      assertFalse(this.story.isDone());
   }

   @Test
   public void skipShowsTheWholePage() {
      this.story.setText(PAGE);
      this.story.skip();
      assertTrue(this.story.isDone());
      int[] skipped = this.draw(176, 176);
      this.story.setText(PAGE);
      this.story.update(100000);
      // Skipping must draw exactly as many pixels as letting the whole page time in.
      assertEquals(this.draw(176, 176)[0], skipped[0]);
   }

   @Test
   public void linesBreakBetweenWordsInsideTheArea() {
      this.story.setText(PAGE);
      this.story.skip();
      int[] wide = this.draw(176, 176);
      int[] narrow = this.draw(70, 176);
      assertTrue(narrow[1] < 70);
      // Breaking at 70 pixels needs more lines, so the lowest row drops by more than one line
      // height.
      assertTrue(narrow[2] > wide[2] + this.font.getHeight());
      // nothing is drawn below the area
      assertTrue(this.draw(70, 2 * this.font.getHeight())[2] < 2 * this.font.getHeight());
   }
}
