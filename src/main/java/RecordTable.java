/*
 * Keeps a grid of name and score pairs, rows by cols, in record 1 of a named record store. The
 * constructor reads the stored grid when its header matches the requested rows, cols and ordering;
 * otherwise it deletes the store and writes a grid filled with the default name and score. The
 * record holds a byte each for rows and cols and a boolean for ordering, then each row's entries
 * in column order as a UTF name followed by an int. insertEntry keeps each row ranked, and changes
 * stay in memory until save rewrites the record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RecordTable {
   private int rows;
   private int cols;
   /**
    * True keeps each row highest first, so larger scores win; false keeps it lowest first.
    */
   private boolean ascending;
   private String[][] names;
   private int[][] values;
   private String recordName;

   public RecordTable(String recordName, String defaultName, int defaultScore, int rows, 
      int cols, boolean ascending) throws Exception {
      this.recordName = recordName;
      this.rows = rows;
      this.cols = cols;
      this.ascending = ascending;
      boolean reset = false;
      RecordStore store = null;

      // A store that cannot be opened is deleted and recreated, and reset forces defaults into it.
      try {
         store = RecordStore.openRecordStore(recordName, true);
      } catch (Exception e) {
         RecordStore.deleteRecordStore(recordName);
         store = RecordStore.openRecordStore(recordName, true);
         reset = true;
      }

      DataInputStream in = null;
      if (store.getNumRecords() != 0) {
         byte[] data = store.getRecord(1);

         try {
            in = new DataInputStream(new ByteArrayInputStream(data));
            byte storedRows = in.readByte();
            byte storedCols = in.readByte();
            boolean storedAscending = in.readBoolean();
            // A header that differs from the requested shape cannot be read into these arrays, so
            // the stored grid is discarded.
            if (storedRows == rows && storedCols == cols && ascending == storedAscending) {
               this.names = new String[rows][];
               this.values = new int[rows][];

               for (int row = 0; row < rows; row++) {
                  this.names[row] = new String[cols];
                  this.values[row] = new int[cols];

                  for (int col = 0; col < cols; col++) {
                     this.names[row][col] = in.readUTF();
                     this.values[row][col] = in.readInt();
                  }
               }

               in.close();
               in = null;
            } else {
               // stored layout differs, start over with a fresh store
               in.close();
               in = null;
               store.closeRecordStore();
               RecordStore.deleteRecordStore(recordName);
               store = RecordStore.openRecordStore(recordName, true);
               reset = true;
            }
         } catch (Exception e) {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(recordName);
            store = RecordStore.openRecordStore(recordName, true);
            reset = true;
         } finally {
            if (in != null) {
               in.close();
            }
         }
      }

      // A recreated store is empty, so addRecord gives the defaults record ID 1, which save and
      // the next constructor read.
      if (store.getNumRecords() == 0 || reset) {
         this.names = new String[rows][];
         this.values = new int[rows][];

         for (int row = 0; row < rows; row++) {
            this.names[row] = new String[cols];
            this.values[row] = new int[cols];

            for (int col = 0; col < cols; col++) {
               this.names[row][col] = defaultName;
               this.values[row][col] = defaultScore;
            }
         }

         byte[] bytes = this.serialize();
         store.addRecord(bytes, 0, bytes.length);
      }

      store.closeRecordStore();
   }

   /**
    * Overwrites record 1, which the constructor ensures exists; the store is closed even if
    * writing fails.
    */
   public void save() throws Exception {
      RecordStore store = RecordStore.openRecordStore(this.recordName, 
      true);
      try {
         byte[] bytes = this.serialize();
         store.setRecord(1, bytes, 0, bytes.length);
      } finally {
         store.closeRecordStore();
      }
   }

   private byte[] serialize() throws Exception {
      ByteArrayOutputStream buffer = null;
      byte[] bytes;
      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeByte(this.rows);
         out.writeByte(this.cols);
         out.writeBoolean(this.ascending);

         for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
               out.writeUTF(this.names[row][col]);
               out.writeInt(this.values[row][col]);
            }
         }

         bytes = buffer.toByteArray();
      } finally {
         if (buffer != null) {
            buffer.close();
         }
      }

      return bytes;
   }

   public int getRows() {
      return this.rows;
   }

   public int getCols() {
      return this.cols;
   }

   // compares against the last entry of the row
   public boolean beats(int row, int score) {
      // Only the last column needs checking because rows are ranked; a tie does not beat it.
      int last = this.values[row][this.cols - 1];
      if (this.ascending) {
         return score > last;
      } else {
         return score < last;
      }
   }

   public String getName(int row, int col) {
      return this.names[row][col];
   }

   public int getScore(int row, int col) {
      return this.values[row][col];
   }

   public void setEntry(int row, int col, String name, int score) {
      this.names[row][col] = name;
      this.values[row][col] = score;
   }

   public void insertEntry(int row, String name, int score) {
      // Replacing empty or null names keeps every stored name writable by writeUTF.
      if (name == null || name.equals("")) {
         name = " ";
      }

      // Walks left from the last column past every entry the score beats, then steps back one to
      // the insertion point. With ascending values 90, 70, 50 and score 80 it stops at 90, giving
      // position 1; 70 shifts to column 2, 50 drops off, and the row becomes 90, 80, 70.
      int position = this.cols - 1;
      if (this.ascending) {
         while (position >= 0 && score > this.values[row][position]) {
            position--;
         }
      } else {
         while (position >= 0 && score < this.values[row][position]) {
            position--;
         }
      }

      ++position;

      for (int col = this.cols - 2; col >= position; col--) {
         this.names[row][col + 1] = this.names[row][col];
         this.values[row][col + 1] = this.values[row][col];
      }

      // A score that beats nothing leaves position equal to cols, so the shift loop does not run
      // and the row is unchanged.
      if (position < this.cols) {
         this.names[row][position] = name;
         this.values[row][position] = score;
      }

   }
}
