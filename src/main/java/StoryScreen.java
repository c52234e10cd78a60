/*
 * Holds one page of text and a clock. update adds elapsed time and reveals one letter per 50 of
 * it, skip reveals everything, and draw wraps the whole text but prints only the revealed letters.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a page of story text typed out letter by letter
public class StoryScreen {
   private static final int LETTER_TIME = 50;
   private static final int MARGIN = 4;
   private Font font;
   private String text = "";
   private int shown;
   private int time;

   public StoryScreen(Font font) {
      this.font = font;
   }

   public void setText(String text) {
      this.text = text;
      this.shown = 0;
      this.time = 0;
   }

   public void update(int elapsed) {
      if (this.shown < this.text.length()) {
         this.time += elapsed;
         // For example, 120 elapsed gives 120 / 50 = 2 letters; min keeps shown within the text.
         this.shown = Math.min(this.text.length(), this.time / LETTER_TIME);
      }

   }

   public boolean isDone() {
      return this.shown == this.text.length();
   }

   public void skip() {
      this.shown = this.text.length();
   }

   // lines break between words on the whole page, so letters appear where they will stay
   public void draw(Graphics graphics, int width, int height) {
      graphics.setClip(0, 0, width, height);
      graphics.setFont(this.font);
      graphics.setColor(255, 255, 255);
      int y = MARGIN;
      int start = 0;

      while (start < this.shown) {
         int end = start;
         int next = start;

         while (next >= 0) {
            int space = this.text.indexOf(' ', next);
            int wordEnd = space < 0 ? this.text.length() : space;
            // The end != start test lets the first word of a line through even when it is too
            // wide, so a long word overflows instead of looping forever; usable width is width -
            // 8, such as 168 of 176.
            if (end != start && this.font.substringWidth(this.text, start, wordEnd - start) > width - 2 * MARGIN) {
               break;
            }

            end = wordEnd;
            next = space < 0 ? -1 : space + 1;
         }

         graphics.drawSubstring(this.text, start, Math.min(end, this.shown) - start, MARGIN, y, Graphics.TOP | Graphics.LEFT);
         y += this.font.getHeight();
         // Adding 1 skips the space that ended the line.
         start = end + 1;
      }

   }
}
