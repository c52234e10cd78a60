// tile collision for boxes; coordinates are pixels << shift, a box covers [x, x + w) x [y, y + h)
public class CollisionWorld {
   public static final byte SOLID = 1;
   public static final byte PLATFORM = 2;
   private byte[] tiles;
   private int columns;
   private int rows;
   private int tileWidth;
   private int tileHeight;
   private byte[] kinds;
   private int shift;
   private int hitDx;
   private int hitDy;
   private boolean wall;

   public void reset() {
      this.tiles = null;
      this.kinds = null;
   }

   // kinds gives each tile id: 0 empty, 1 solid, 2 platform
   public void setTiles(byte[] tiles, int columns, int rows, int tileWidth, int tileHeight, byte[] kinds) {
      this.tiles = tiles;
      this.columns = columns;
      this.rows = rows;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
      this.kinds = kinds;
   }

   public void setStep(int shift) {
      this.shift = shift;
   }

   public byte[] getSolidTable() {
      return this.kinds;
   }

   public int getHitDx() {
      return this.hitDx;
   }

   public int getHitDy() {
      return this.hitDy;
   }

   public boolean hitWall() {
      return this.wall;
   }

   // moves horizontally, then vertically from the new x; platforms stop only a fall onto their top
   public boolean move(int x, int y, int w, int h, int dx, int dy) {
      return this.move(x, y, w, h, dx, dy, this.kinds, PLATFORM);
   }

   // as move, but only tiles whose entry in solid is 1 stop the box
   public boolean moveSolid(int x, int y, int w, int h, int dx, int dy, byte[] solid) {
      return this.move(x, y, w, h, dx, dy, solid, SOLID);
   }

   private boolean move(int x, int y, int w, int h, int dx, int dy, byte[] table, byte platform) {
      int cellW = this.tileWidth << this.shift;
      int cellH = this.tileHeight << this.shift;
      this.hitDx = this.sweep(x, w, dx, cellW, y, h, cellH, true, table, SOLID);
      this.hitDy = this.sweep(y, h, dy, cellH, x + this.hitDx, w, cellW, false, table, platform);
      this.wall = this.hitDx != dx;
      return this.wall || this.hitDy != dy;
   }

   // the part of a move along one axis that the first blocking line of cells allows;
   // cells the box already overlaps do not stop it
   private int sweep(int start, int size, int delta, int cell, int across, int acrossSize, int acrossCell, boolean horizontal, byte[] table, byte stopDown) {
      int first = floorDiv(across, acrossCell);
      int last = floorDiv(across + acrossSize - 1, acrossCell);
      if (delta > 0) {
         int edge = start + size;
         int end = floorDiv(edge + delta - 1, cell);

         for (int line = floorDiv(edge + cell - 1, cell); line <= end; line++) {
            if (this.blocked(line, first, last, horizontal, table, stopDown)) {
               return line * cell - edge;
            }
         }
      } else if (delta < 0) {
         int end = floorDiv(start + delta, cell);

         for (int line = floorDiv(start, cell) - 1; line >= end; line--) {
            if (this.blocked(line, first, last, horizontal, table, SOLID)) {
               return (line + 1) * cell - start;
            }
         }
      }

      return delta;
   }

   // CLDC has no Math.floorDiv; cells left of or above the map have negative indexes
   private static int floorDiv(int value, int divisor) {
      return (value >= 0 ? value : value - divisor + 1) / divisor;
   }

   // whether a cell of the line stops the box; cells outside the map are solid
   private boolean blocked(int line, int first, int last, boolean horizontal, byte[] table, byte stop) {
      for (int other = first; other <= last; other++) {
         int column = horizontal ? line : other;
         int row = horizontal ? other : line;
         if (column < 0 || row < 0 || column >= this.columns || row >= this.rows) {
            return true;
         }

         byte kind = table[this.tiles[column + row * this.columns]];
         if (kind == SOLID || kind == stop) {
            return true;
         }
      }

      return false;
   }
}
