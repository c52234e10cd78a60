import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {
   // a 4 x 4 map of 8 x 8 tiles, ids 0-15 row by row, packed 4 bits each
   private static final int[] PACKED = new int[]{0x01234567, 0x89ABCDEF};
   private Image[] images;
   private TileMap map;

   @Before
   public void setUp() throws Exception {
      Emulator.init();
      this.images = new Image[16];
      for (int id = 0; id < 16; id++) {
         this.images[id] = Image.createImage(8, 8);
         Graphics graphics = this.images[id].getGraphics();
         graphics.setColor(this.colour(id));
         graphics.fillRect(0, 0, 8, 8);
      }

      this.map = new TileMap();
   }

   private int colour(int id) {
      // Red id * 16, green 255 - id * 16, blue 128: a distinct colour for each id 0-15, e.g. id 3
      // gives 0x30CF80.
      return id * 16 << 16 | 255 - id * 16 << 8 | 128;
   }

   private static byte[] ids(int count) {
      byte[] ids = new byte[count];
      for (int i = 0; i < count; i++) {
         ids[i] = (byte) i;
      }

      return ids;
   }

   // draws a 16 x 16 view of the map scrolled to (x, y) and gives the tile seen at each of its four corners
   private int[] view(int x, int y) {
      Image target = Image.createImage(16, 16);
      this.map.drawMap(target.getGraphics(), 0, 0, 16, 16, x, y);
      int[] seen = new int[4];
      for (int corner = 0; corner < 4; corner++) {
         int[] pixel = new int[1];
         // Corner 0 is (0, 0), 1 is (15, 0), 2 is (0, 15), 3 is (15, 15).
         target.getRGB(pixel, 0, 1, corner % 2 * 15, corner / 2 * 15, 1, 1);
         // -1 when the pixel matches no tile colour.
         seen[corner] = -1;
         for (int id = 0; id < 16; id++) {
            if ((pixel[0] & 0xFFFFFF) == this.colour(id)) {
               seen[corner] = id;
            }
         }
      }

      return seen;
   }

   @Test
   public void unpackTilesReadsFourOrEightBitsFromTheHighestFirst() {
      byte[] tiles = new byte[16];
      TileMap.unpackTiles(tiles, PACKED, TileMap.NIBBLE_BITS, 4, 4);
      assertArrayEquals(ids(16), tiles);
      tiles = new byte[6];
      // 3 x 2 tiles take six bytes; the trailing 0xFFFF of the second int lies past the last tile
      // and is left out.
      TileMap.unpackTiles(tiles, new int[]{0x00010203, 0x0405FFFF}, TileMap.BYTE_BITS, 3, 2);
      assertArrayEquals(ids(6), tiles);
   }

   @Test
   public void readMapAndReadMapSectionFindTheirMap() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // three sections: the offsets of sections 1 and 2, then the maps of 2 x 1, 1 x 1 and 4 x 4 tiles
      out.writeByte(3);
      // Each offset counts from the end of its own short: 2 + 9 skips the other offset and the 9
      // bytes of section 0, and 9 + 9 skips sections 0 and 1.
      out.writeShort(2 + 9);
      out.writeShort(9 + 9);
      out.writeShort(2);
      out.writeShort(1);
      // Bits per tile: 8 gives tiles 7 and 8 from 0x0708, and 4 gives tile 9 from the top nibble.
      out.writeByte(8);
      out.writeInt(0x07080000);
      out.writeShort(1);
      out.writeShort(1);
      out.writeByte(4);
      out.writeInt(0x90000000);
      out.writeShort(4);
      out.writeShort(4);
      out.writeByte(4);
      out.writeInt(PACKED[0]);
      out.writeInt(PACKED[1]);
      byte[] data = bytes.toByteArray();

      this.map.readMapSection(new DataInputStream(new ByteArrayInputStream(data)), 0);
      assertArrayEquals(new byte[]{7, 8}, this.map.getTiles());
      this.map.readMapSection(new DataInputStream(new ByteArrayInputStream(data)), 1);
      assertArrayEquals(new byte[]{9}, this.map.getTiles());
      this.map.readMapSection(new DataInputStream(new ByteArrayInputStream(data)), 2);
      assertEquals(4, this.map.getColumns());
      assertArrayEquals(ids(16), this.map.getTiles());
   }

   @Test
   public void mapsFromIntsOrBytesDrawClampedToTheEdges() {
      this.map.setMapFromInts(this.images, PACKED, TileMap.NIBBLE_BITS, 4, 4, 3, 3);
      // A 16 x 16 view of 8 x 8 tiles shows 2 x 2 tiles.
      assertArrayEquals(new int[]{0, 1, 4, 5}, this.view(0, 0));
      // one tile on: the buffer shifts and draws the new edge
      assertArrayEquals(new int[]{1, 2, 5, 6}, this.view(8, 0));
      assertArrayEquals(new int[]{5, 6, 9, 10}, this.view(8, 8));
      // scrolling past an edge stops at it
      assertArrayEquals(new int[]{10, 11, 14, 15}, this.view(100, 100));
      assertArrayEquals(new int[]{0, 1, 4, 5}, this.view(-20, -20));

      this.map.setMapFromBytes(this.images, ids(16), TileMap.BYTE_BITS, 4, 4, 3, 3);
      // Tile (1, 1) is id 5, which the bottom right corner shows at (0, 0).
      this.map.setTile(1, 1, (byte) 15);
      assertArrayEquals(new int[]{0, 1, 4, 15}, this.view(0, 0));
      // a change inside the drawn part is drawn at once
      this.map.setTile(0, 0, (byte) 3);
      assertArrayEquals(new int[]{3, 1, 4, 15}, this.view(0, 0));
      // The change is written into the tile array itself.
      assertEquals(3, this.map.getTiles()[0]);
   }

   @Test
   public void mapsWrapAroundWhenClampingIsOff() {
      this.map.setMapFromInts(this.images, PACKED, TileMap.NIBBLE_BITS, 4, 4, 3, 3);
      this.map.setClampX(false);
      this.map.setClampY(false);
      // the first view after a clear is drawn whole
      assertArrayEquals(new int[]{0, 1, 4, 5}, this.view(0, 0));
      // left of and above the map lie its right column and bottom row
      assertArrayEquals(new int[]{15, 12, 3, 0}, this.view(-8, -8));
      // 16 and 24 are column 2 and row 3; the row below row 3 wraps to row 0, giving 14, 15, 2, 3.
      assertArrayEquals(new int[]{14, 15, 2, 3}, this.view(16, 24));
   }
}
