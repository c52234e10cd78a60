/*
 * Draws a scrolling window onto a grid of byte tile indices, each index selecting an image from
 * tileImages. Each loader, whether it reads packed ints, a byte array or a stream, ends by
 * clearing the off-screen buffers, which forces a full redraw. drawMap renders whole tiles into
 * one of two buffers of viewCols by viewRows tiles. When the view moves by at most one tile, it
 * copies the other buffer shifted by one tile and draws only the uncovered edge. That buffer then
 * goes to the screen offset by the sub-tile scroll remainder, and each axis either stops at the
 * map edge or wraps.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   public static final int NIBBLE_BITS = 4;
   public static final int BYTE_BITS = 8;
   /**
    * Row-major tile indices: the tile at column c and row r is at c + r * columns.
    */
   private byte[] tiles;
   private int columns;
   private int rows;
   /**
    * Two images used alternately by drawMap; bufferIndex names the one holding the current view.
    */
   private Image[] buffers;
   private int bufferIndex;
   private Image[] tileImages;
   private int tileWidth;
   private int tileHeight;
   private int viewCols;
   private int viewRows;
   /**
    * Map column and row of the tile at the buffer's top-left corner, or -1 after clearBuffers to
    * mark the buffer contents as stale.
    */
   private int viewX;
   private int viewY;
   // true clamps the scroll position to the map edges, false wraps around
   private boolean clampX = true;
   private boolean clampY = true;

   public void releaseData() {
      this.tiles = null;
      this.tileImages = null;
   }

   /**
    * Sizes the buffers from the first image, e.g. 11 by 10 tiles of 16 by 16 pixels give 176 by
    * 160, and keeps existing buffers that already have that size.
    */
   public void setViewSize(Image[] images, int viewCols, int viewRows) {
      int width = viewCols * images[0].getWidth();
      int height = viewRows * images[0].getHeight();
      if (this.buffers == null || this.buffers[0].getWidth() != width || this.buffers[0].getHeight() != height) {
         this.buffers = new Image[2];
         this.buffers[0] = Image.createImage(width, height);
         this.buffers[1] = Image.createImage(width, height);
      }

      this.tileImages = images;
      this.tileWidth = images[0].getWidth();
      this.tileHeight = images[0].getHeight();
      this.viewCols = viewCols;
      this.viewRows = viewRows;
   }

   public void setMapFromInts(Image[] images, int[] packed, int bits, int columns, int rows, int viewCols, int viewRows) {
      this.setViewSize(images, viewCols, viewRows);
      this.initMapFromInts(images, this.buffers, packed, bits, columns, rows);
   }

   /**
    * The view size is derived from the buffers, e.g. 176-pixel-wide buffers with 16-pixel tiles
    * give 11 columns; the tile array is reused when its length still equals columns times rows.
    */
   public void initMapFromInts(Image[] images, Image[] buffers, int[] packed, int bits, int columns, int rows) {
      this.buffers = buffers;
      this.tileImages = images;
      this.columns = columns;
      this.rows = rows;
      this.tileWidth = images[0].getWidth();
      this.tileHeight = images[0].getHeight();
      this.viewCols = buffers[0].getWidth() / this.tileWidth;
      this.viewRows = buffers[0].getHeight() / this.tileHeight;
      if (this.tiles == null || this.tiles.length != this.columns * this.rows) {
         this.tiles = new byte[this.columns * this.rows];
      }

      unpackTiles(this.tiles, packed, bits, this.columns, this.rows);
      this.clearBuffers();
   }

   public void setMapFromBytes(Image[] images, byte[] data, int bits, int columns, int rows, int viewCols, int viewRows) {
      // Builds replacement buffers in a local array, so existing buffers of the right size are
      // kept; initMapFromBytes then installs them.
      Image[] target = this.buffers;
      int width = viewCols * images[0].getWidth();
      int height = viewRows * images[0].getHeight();
      if (target == null || target[0].getWidth() != width || target[0].getHeight() != height) {
         target = new Image[2];
         target[0] = Image.createImage(width, height);
         target[1] = Image.createImage(width, height);
      }

      this.initMapFromBytes(images, target, data, bits, columns, rows);
   }

   public void initMapFromBytes(Image[] images, Image[] buffers, byte[] data, 
      int bits, int columns, int rows) {
      this.buffers = buffers;
      this.tileImages = images;
      this.columns = columns;
      this.rows = rows;
      this.tileWidth = images[0].getWidth();
      this.tileHeight = images[0].getHeight();
      this.viewCols = buffers[0].getWidth() / this.tileWidth;
      this.viewRows = buffers[0].getHeight() / this.tileHeight;
      // The caller's array becomes the map itself, so later setTile calls write into it.
      this.tiles = data;
      this.clearBuffers();
   }

   public byte[] getTiles() {
      return this.tiles;
   }

   public int getColumns() {
      return this.columns;
   }

   public int getRows() {
      return this.rows;
   }

   public void clearBuffers() {
      // -1 makes the next drawMap take the full redraw path.
      this.viewX = -1;
      this.viewY = -1;
      if (this.buffers != null) {
         for (int index = 0; index < this.buffers.length; index++) {
            Graphics graphics = this.buffers[index].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.buffers[index].getWidth(), this.buffers[index].getHeight());
         }
      }
   }

   public void setTile(int col, int row, byte tile) {
      this.tiles[col + row * this.columns] = tile;
      // A tile inside the currently drawn window is drawn into the current buffer at once, so the
      // change shows without a full redraw.
      if (col >= this.viewX && col < this.viewX + this.viewCols && row >= this.viewY && row < this.viewY + this.viewRows) {
         Graphics graphics = this.buffers[this.bufferIndex].getGraphics();
         graphics.drawImage(this.tileImages[tile], (col - this.viewX) * this.tileWidth, (row - this.viewY) * this.tileHeight, Graphics.TOP | Graphics.LEFT);
      }
   }

   public void setClampX(boolean clampX) {
      this.clampX = clampX;
   }

   public void setClampY(boolean clampY) {
      this.clampY = clampY;
   }

   public void drawMap(Graphics graphics, int x, int y, int width, int height, int scrollX, int scrollY) {
      // Clamping limits scrollX to the range from 0 to the map width minus width, e.g. 40 columns
      // of 16 pixels with width 176 allow at most 640 - 176 = 464. Without clamping, a negative
      // value is moved into range: -10 becomes -10 % 640 + 640 = 630.
      if (this.clampX) {
         if (scrollX < 0) {
            scrollX = 0;
         } else if (scrollX >= this.columns * this.tileWidth - width) {
            scrollX = this.columns * this.tileWidth - width;
         }
      } else if (scrollX < 0) {
         scrollX = scrollX % (this.columns * this.tileWidth) + this.columns * this.tileWidth;
      }

      if (this.clampY) {
         if (scrollY < 0) {
            scrollY = 0;
         } else if (scrollY >= this.rows * this.tileHeight - height) {
            scrollY = this.rows * this.tileHeight - height;
         }
      } else if (scrollY < 0) {
         scrollY = scrollY % (this.rows * this.tileHeight) + this.rows * this.tileHeight;
      }

      // With 16-pixel tiles, scrollX 50 gives tile column 3 and offset 2, and the buffer is later
      // drawn 2 pixels left of x.
      int tileCol = scrollX / this.tileWidth;
      int tileRow = scrollY / this.tileHeight;
      int offsetX = scrollX % this.tileWidth;
      int offsetY = scrollY % this.tileHeight;
      int deltaCol = tileCol - this.viewX;
      int deltaRow = tileRow - this.viewY;
      // a move of at most one tile shifts the previous buffer and draws only the new edge
      if (this.viewX != -1 && deltaCol <= 1 && deltaCol >= -1 && deltaRow <= 1 && deltaRow >= -1) {
         if (deltaCol != 0 || deltaRow != 0) {
            Image previous = this.buffers[this.bufferIndex];
            // Switching buffers keeps the previous view intact as the source of the shifted copy.
            this.bufferIndex = ++this.bufferIndex % 2;
            Image current = this.buffers[this.bufferIndex];
            Graphics currentGraphics = current.getGraphics();
            int shiftX = 0;
            int shiftY = 0;
            int newCol = -1;
            int newRow = -1;
            // Moving right by a tile shifts the old image one tile left and leaves the last column
            // to fill; moving left shifts it right and fills column 0. Rows work the same way
            // vertically.
            if (tileCol < this.viewX) {
               shiftX = this.tileWidth;
               newCol = 0;
            } else if (tileCol > this.viewX) {
               shiftX = -this.tileWidth;
               newCol = this.viewCols - 1;
            }

            if (tileRow < this.viewY) {
               shiftY = this.tileHeight;
               newRow = 0;
            } else if (tileRow > this.viewY) {
               shiftY = -this.tileHeight;
               newRow = this.viewRows - 1;
            }

            currentGraphics.drawImage(previous, shiftX, shiftY, Graphics.TOP | Graphics.LEFT);
            if (newCol != -1) {
               // The new column wraps around the map width; index then walks down one map row per
               // screen row.
               int mapCol = (tileCol + newCol) % this.columns;
               int drawX = newCol * this.tileWidth;
               int drawY = 0;
               int index = mapCol + tileRow * this.columns;
               int visibleRows = this.viewRows;
               if (tileRow + visibleRows > this.rows) {
                  visibleRows = this.rows - tileRow;
               }

               for (int row = 0; row < this.viewRows; row++) {
                  if (!this.clampY) {
                     index %= this.tiles.length;
                  }

                  byte tile = this.tiles[index];
                  currentGraphics.drawImage(this.tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  index += this.columns;
                  drawY += this.tileHeight;
                  // Past the last map row, index drops back to row 0 of the same column, so the
                  // wrapped part of the column comes from the top of the map.
                  if (row == visibleRows - 1) {
                     index %= this.columns;
                  }
               }
            }

            if (newRow != -1) {
               // The new row wraps around the map height and is drawn across the whole view.
               int mapRow = (tileRow + newRow) % this.rows;
               int drawX = 0;
               int drawY = newRow * this.tileHeight;
               int index = tileCol + mapRow * this.columns;
               int visibleCols = this.viewCols;
               if (tileCol + visibleCols > this.columns) {
                  visibleCols = this.columns - tileCol;
               }

               for (int col = 0; col < this.viewCols; col++) {
                  if (!this.clampX) {
                     index %= this.tiles.length;
                  }

                  byte tile = this.tiles[index];
                  currentGraphics.drawImage(this.tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                  index++;
                  drawX += this.tileWidth;
                  // After the last map column, index points at the start of the next row;
                  // subtracting columns returns it to column 0 of the same row for the wrapped
                  // part.
                  if (col == visibleCols - 1) {
                     index -= this.columns;
                  }
               }
            }
         }
      } else {
         // A full redraw splits the view into up to four regions: the part inside the map and, on
         // unclamped axes, the parts wrapped from column 0, row 0 or both. With 40 columns,
         // tileCol 35 and 11 view columns, 5 columns come from map columns 35 to 39 and 6 from
         // columns 0 to 5.
         Graphics bufferGraphics = this.buffers[this.bufferIndex].getGraphics();
         int visibleRows = this.viewRows;
         int hiddenRows = 0;
         if (tileRow + visibleRows > this.rows) {
            visibleRows = this.rows - tileRow;
            hiddenRows = this.viewRows - visibleRows;
         }

         int visibleCols = this.viewCols;
         int hiddenCols = 0;
         if (tileCol + visibleCols > this.columns) {
            visibleCols = this.columns - tileCol;
            hiddenCols = this.viewCols - visibleCols;
         }

         this.drawTileRegion(bufferGraphics, 0, 0, tileCol, tileRow, visibleCols, visibleRows);
         if (!this.clampX) {
            this.drawTileRegion(bufferGraphics, visibleCols * this.tileWidth, 0, 0, tileRow, hiddenCols, visibleRows);
         }

         if (!this.clampY) {
            this.drawTileRegion(bufferGraphics, 0, visibleRows * this.tileHeight, tileCol, 0, visibleCols, hiddenRows);
         }

         if (!this.clampX && !this.clampY) {
            this.drawTileRegion(bufferGraphics, visibleCols * this.tileWidth, visibleRows * this.tileHeight, 0, 0, hiddenCols, hiddenRows);
         }
      }

      // Recording the drawn origin lets the next call measure how far the view moved.
      this.viewX = tileCol;
      this.viewY = tileRow;
      graphics.drawImage(this.buffers[this.bufferIndex], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Copies a block of cols by rows tiles, starting at map cell startCol, startRow, into the
    * buffer at destX, destY, one map row per screen row.
    */
   private void drawTileRegion(Graphics graphics, int destX, int destY, int startCol, int startRow, int cols, int rows) {
      int drawY = destY;
      int rowStart = startCol + startRow * this.columns;

      for (int row = 0; row < rows; row++) {
         int drawX = destX;
         int index = rowStart;

         for (int col = 0; col < cols; index++) {
            byte tile = this.tiles[index];
            graphics.drawImage(this.tileImages[tile], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            drawX += this.tileWidth;
            col++;
         }

         drawY += this.tileHeight;
         rowStart += this.columns;
      }
   }

   // each int holds eight 4-bit tiles, or four 8-bit tiles when bits is 8, highest bits first
   public static void unpackTiles(byte[] dest, int[] packed, int bits, int columns, int rows) {
      // For 4-bit tiles, part p starts at bit 32 - (p + 1) * 4, so the word 0x12345678 yields 1,
      // 2, 3, 4, 5, 6, 7, 8; for 8-bit tiles the shifts are 24, 16, 8 and 0. The mask also drops
      // the sign bits that >> copies down.
      int perWord = 8;
      int shift = NIBBLE_BITS;
      int mask = 15;
      if (bits == BYTE_BITS) {
         perWord = 4;
         shift = BYTE_BITS;
         mask = 255;
      }

      int wordIndex = 0;
      int tileIndex = 0;

      while (tileIndex < columns * rows) {
         int word = packed[wordIndex];

         // Stops inside a word once dest is full, so any remaining parts of the last word are
         // ignored.
         for (int part = 0; part < perWord && tileIndex < dest.length; tileIndex++) {
            dest[tileIndex] = (byte)(word >> 32 - (part + 1) * shift & mask);
            part++;
         }

         wordIndex++;
      }
   }

   /**
    * Reads a count byte. For section 0 it skips count - 1 two-byte values; otherwise it skips
    * section - 1 of them, reads the next as a short and skips that many bytes. For example,
    * section 2 skips 2 bytes, reads n and skips n bytes before readMap parses from there.
    */
   public void readMapSection(DataInputStream in, int section) throws Exception {
      byte count = in.readByte();
      if (section == 0) {
         in.skip((count - 1) * 2);
      } else {
         in.skip((section - 1) * 2);
         in.skip(in.readShort());
      }

      this.readMap(in);
   }

   /**
    * Expects two shorts for columns and rows, then a byte for bits per tile (8, or 4 for any other
    * value), then packed ints unpacked the same way as in unpackTiles.
    */
   public void readMap(DataInputStream in) throws Exception {
      this.columns = in.readShort();
      this.rows = in.readShort();
      byte bits = in.readByte();
      if (this.tiles == null || this.tiles.length != this.columns * this.rows) {
         this.tiles = new byte[this.columns * this.rows];
      }

      int perWord = 8;
      int shift = NIBBLE_BITS;
      int mask = 15;
      if (bits == BYTE_BITS) {
         perWord = 4;
         shift = BYTE_BITS;
         mask = 255;
      }

      int index = 0;

      while (index < this.columns * this.rows) {
         int word = in.readInt();

         for (int part = 0; part < perWord && index < this.tiles.length; index++) {
            this.tiles[index] = (byte)(word >> 32 - (part + 1) * shift & mask);
            part++;
         }
      }

      // Clears the buffers so the next drawMap redraws the new map in full.
      this.clearBuffers();
   }
}
