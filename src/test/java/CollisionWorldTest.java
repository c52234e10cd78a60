import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class CollisionWorldTest {
   // tile ids: 0 empty, 1 solid, 2 platform; one tile is 8 pixels, 128 in steps of 1/16
   private static final byte[] KINDS = new byte[]{0, 1, 2};
   /**
    * 8 pixels × 16 = 128.
    */
   private static final int TILE = 128;
   private CollisionWorld world;

   @Before
   public void setUp() {
      byte[] map = new byte[]{
         0, 0, 0, 0, 0,
         0, 0, 0, 1, 0,
         0, 2, 2, 0, 0,
         0, 0, 0, 0, 0,
         1, 1, 1, 1, 1};
      this.world = new CollisionWorld();
      this.world.setTiles(map, 5, 5, 8, 8, KINDS);
      this.world.setStep(4);
   }

   @Test
   public void solidTilesStopTheBoxAtTheirEdgeOnEitherAxis() {
      // running right into the wall at column 3
      assertTrue(this.world.move(TILE, TILE, TILE, TILE, 3 * TILE, 0));
      assertEquals(TILE, this.world.getHitDx());
      assertEquals(0, this.world.getHitDy());
      assertTrue(this.world.hitWall());
      // falling onto the floor in row 4 is stopped, but not as a wall
      assertTrue(this.world.move(0, 2 * TILE + 5, TILE, TILE, 0, 2 * TILE));
      // The bottom at 2 × 128 + 5 + 128 = 389 meets the floor at 4 × 128 = 512: 123 = TILE - 5.
      assertEquals(TILE - 5, this.world.getHitDy());
      assertFalse(this.world.hitWall());
      // rising into the wall from below
      assertTrue(this.world.move(3 * TILE, 2 * TILE + 20, TILE, TILE, 0, -TILE));
      // The top at 276 meets the wall's underside at 256.
      assertEquals(-20, this.world.getHitDy());
      // nothing in the way: the whole move is possible
      assertFalse(this.world.move(0, 0, TILE, TILE, 2 * TILE, TILE));
      // With nothing hit, the result is the whole move asked for.
      assertEquals(2 * TILE, this.world.getHitDx());
      assertEquals(TILE, this.world.getHitDy());
   }

   @Test
   public void theBoxMovesAcrossFirstThenDownFromItsNewPlace() {
      // from column 0 the fall is free; from column 1 the platform stops it
      assertTrue(this.world.move(0, 0, TILE, TILE, TILE, 2 * TILE));
      // At x 128 the box is over the platform, whose top at 256 stops a 256 fall after 128.
      assertEquals(TILE, this.world.getHitDx());
      assertEquals(TILE, this.world.getHitDy());
      assertFalse(this.world.hitWall());
   }

   @Test
   public void platformsStopOnlyAFallFromAboveTheirTop() {
      // resting on the platform top: it holds and the box does not overlap it
      assertTrue(this.world.move(TILE, TILE, TILE, TILE, 0, 10));
      assertEquals(0, this.world.getHitDy());
      // jumping up through it from below
      assertFalse(this.world.move(TILE, 3 * TILE, TILE, TILE, 0, -2 * TILE));
      // a box whose bottom is already below the top falls on through
      assertFalse(this.world.move(TILE, TILE + 16, TILE, TILE, 0, TILE));
      // and it does not stop sideways moves
      assertFalse(this.world.move(0, 2 * TILE, TILE, TILE, 2 * TILE, 0));
   }

   @Test
   public void cellsOutsideTheMapAreSolid() {
      assertTrue(this.world.move(10, 0, TILE, TILE, -TILE, -TILE));
      // The cell left of column 0 counts as solid, so only the 10 pixels to the edge are allowed,
      // and nothing upward.
      assertEquals(-10, this.world.getHitDx());
      assertEquals(0, this.world.getHitDy());
      assertTrue(this.world.hitWall());
      assertTrue(this.world.move(4 * TILE, 0, TILE, TILE, TILE, 0));
      // The right edge at 4 × 128 + 128 = 640 is already the map's edge.
      assertEquals(0, this.world.getHitDx());
   }

   @Test
   public void moveSolidIsStoppedOnlyByTilesMarkedOne() {
      // Indexed by tile id: only entries of 1 block.
      byte[] solid = new byte[]{0, 0, 1};
      // the wall of the kinds table is open, the platform is a solid block from every side
      assertFalse(this.world.moveSolid(TILE, TILE, TILE, TILE, 3 * TILE, 0, solid));
      assertTrue(this.world.moveSolid(TILE, 3 * TILE, TILE, TILE, 0, -2 * TILE, solid));
      assertEquals(0, this.world.getHitDy());
      assertTrue(this.world.moveSolid(0, 2 * TILE, TILE, TILE, 2 * TILE, 0, solid));
      assertEquals(0, this.world.getHitDx());
      // The table passed for one move does not replace the one given to setTiles.
      assertArrayEquals(KINDS, this.world.getSolidTable());
   }
}
