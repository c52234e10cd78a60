/*
 * Supplies the fixed layout: a 176 by 176 view, 8 by 8 tiles, pixel sizes for each sprite, two
 * small fonts and the tile images cut from one sheet.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// the layout of the game: view, tile and sprite frame sizes in pixels
public class LevelData {
   private static final int WIDTH = 176;
   private static final int HEIGHT = 176;
   private static final int TILE_WIDTH = 8;
   private static final int TILE_HEIGHT = 8;

   public int getWidth() {
      return WIDTH;
   }

   public int getHeight() {
      return HEIGHT;
   }

   public int getTileWidth() {
      return TILE_WIDTH;
   }

   public int getTileHeight() {
      return TILE_HEIGHT;
   }

   public int getPlayerTileW() {
      return 8;
   }

   public int getPlayerTileH() {
      return 16;
   }

   public int getWalkerWidth() {
      return 16;
   }

   public int getWalkerH() {
      return 16;
   }

   public int getEnemyTileW() {
      return 8;
   }

   public int getEnemyTileH() {
      return 8;
   }

   public int getJuniorW() {
      return 8;
   }

   public int getJuniorH() {
      return 8;
   }

   public int getRocketWidth() {
      return 16;
   }

   public int getRocketHeight() {
      return 24;
   }

   public int getShipWidth() {
      return 24;
   }

   public int getShipHeight() {
      return 24;
   }

   public int getFlameW() {
      return 8;
   }

   public int getFlameH() {
      return 8;
   }

   public int getDigitWidth() {
      return 6;
   }

   public int getTimeDigitWidth() {
      return 6;
   }

   public int getLifeWidth() {
      return 8;
   }

   public int getStoryWidth() {
      return WIDTH;
   }

   public int getStoryHeight() {
      return HEIGHT;
   }

   // the TileMap buffer: the view in tiles plus one
   public int getTileSetWidth() {
      // With a 176 pixel view and 8 pixel tiles this gives 22 + 1 = 23, the number of columns a
      // view that is not aligned to tile edges can touch.
      return WIDTH / TILE_WIDTH + 1;
   }

   public int getTileSetHeight() {
      return HEIGHT / TILE_HEIGHT + 1;
   }

   public Font getFont() {
      // Font.getFont returns the closest font the device has, so the text metrics differ from one
      // device to another.
      return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   }

   public Font getStory() {
      return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   // the tiles of /tiles.png, row by row
   public Image[] getLevelImages() throws Exception {
      Image sheet = Image.createImage("/tiles.png");
      // Integer division drops a partial tile at the right or bottom edge; for example, a 60 by 20
      // sheet gives 7 columns, 2 rows and 14 tiles.
      int columns = sheet.getWidth() / TILE_WIDTH;
      Image[] images = new Image[columns * (sheet.getHeight() / TILE_HEIGHT)];

      for (int i = 0; i < images.length; i++) {
         // Index i goes row by row: with 7 columns, tile 9 is cut at x = 2 * 8 = 16, y = 1 * 8 =
         // 8, untransformed.
         images[i] = Image.createImage(sheet, i % columns * TILE_WIDTH, i / columns * TILE_HEIGHT, TILE_WIDTH, TILE_HEIGHT, 0);
      }

      return images;
   }
}
