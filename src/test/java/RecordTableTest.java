/*
 * Checks RecordTable's sort order, its strict beats test, how empty names survive a save, and its
 * fallback to defaults when a stored table has another layout or a bad record. Each test builds
 * tables with a store name, a default name, a default score, a row count, an entry count and an
 * order flag, then reads row 0 back through the row helper.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class RecordTableTest {
   @Before
   public void setUp() throws Exception {
      // Deleting the store first makes every new table start from its defaults rather than from an
      // earlier test's save.
      Emulator.deleteStore("Table");
   }

   /**
    * Joins name and score of each entry in row 0, so three entries give a string such as "b9 c7
    * a5"; trim drops the last space.
    */
   private static String row(RecordTable table) {
      StringBuffer row = new StringBuffer();
      for (int col = 0; col < table.getCols(); col++) {
         row.append(table.getName(0, col)).append(table.getScore(0, col)).append(' ');
      }

      return row.toString().trim();
   }

   @Test
   public void higherScoresComeFirstWhenAscendingAndLowerOnesWhenNot() throws Exception {
      // With the flag true, 5, 9 and 7 fill the three slots in falling order, and "d" with 1 beats
      // none of them, so it is dropped.
      RecordTable high = new RecordTable("Table", "-", 0, 1, 3, true);
      high.insertEntry(0, "a", 5);
      high.insertEntry(0, "b", 9);
      high.insertEntry(0, "c", 7);
      high.insertEntry(0, "d", 1);
      assertEquals("b9 c7 a5", row(high));

      // With the flag false, the three default 100s give way to 50, 20 and 90 in rising order, and
      // 120 is worse than the last entry, 90.
      RecordTable low = new RecordTable("Times", "-", 100, 1, 3, false);
      low.insertEntry(0, "a", 50);
      low.insertEntry(0, "b", 20);
      low.insertEntry(0, "c", 90);
      low.insertEntry(0, "d", 120);
      assertEquals("b20 a50 c90", row(low));
   }

   @Test
   public void aScoreBeatsTheTableOnlyWhenItBeatsTheLastEntry() throws Exception {
      RecordTable high = new RecordTable("Table", "-", 0, 1, 2, true);
      high.insertEntry(0, "a", 5);
      high.insertEntry(0, "b", 3);
      // The comparison is strict: 3 only equals the last entry, so it does not beat it.
      assertFalse(high.beats(0, 3));
      assertTrue(high.beats(0, 4));
      RecordTable low = new RecordTable("Times", "-", 10, 1, 2, false);
      // An empty table is full of its default 10, so only a lower time such as 9 gets in.
      assertFalse(low.beats(0, 10));
      assertTrue(low.beats(0, 9));
   }

   @Test
   public void anEmptyNameIsStoredAsASpace() throws Exception {
      RecordTable table = new RecordTable("Table", "-", 0, 1, 2, true);
      table.insertEntry(0, "", 5);
      table.insertEntry(0, null, 3);
      table.save();
      // A second table on the same store loads what save wrote.
      RecordTable stored = new RecordTable("Table", "-", 0, 1, 2, true);
      assertEquals(" ", stored.getName(0, 0));
      assertEquals(" ", stored.getName(0, 1));
      assertEquals(3, stored.getScore(0, 1));
   }

   @Test
   public void aStoredTableOfAnotherLayoutOrACorruptRecordStartsOver() throws Exception {
      RecordTable table = new RecordTable("Table", "-", 0, 1, 2, true);
      table.insertEntry(0, "a", 5);
      table.save();
      // The slot left empty keeps the default name and score.
      assertEquals("a5 -0", row(new RecordTable("Table", "-", 0, 1, 2, true)));
      // another number of entries
      assertEquals("x1 x1 x1", row(new RecordTable("Table", "x", 1, 1, 3, true)));

      RecordStore store = RecordStore.openRecordStore("Table", true);
      // Five bytes that do not form a valid table are written over record 1 before a fresh table
      // is opened.
      byte[] corrupt = new byte[]{1, 3, 1, 0, 9};
      store.setRecord(1, corrupt, 0, corrupt.length);
      store.closeRecordStore();
      assertEquals("y2 y2 y2", row(new RecordTable("Table", "y", 2, 1, 3, true)));
   }
}
