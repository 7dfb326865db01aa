/*
 * Reads string tables from resources stored as a big-endian int count followed by that many
 * DataInputStream UTF entries, each a two-byte length followed by its bytes. An instance keeps the
 * whole table in memory and returns null for lookups outside its range. The static helpers read a
 * single int, a whole table or a single entry straight from a resource, closing the stream each
 * time and ignoring errors on close.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {
   public String[] strings;

   public StringTable(String path) throws IOException {
      this(GameCanvas.openResource(path.getClass(), path));
   }

   private StringTable(InputStream in) throws IOException {
      this.strings = readStrings(in);
   }

   public final int getCount() {
      return this.strings.length;
   }

   public final String getString(int index) {
      return index < 0 || index >= this.strings.length ? null : this.strings[index];
   }

   /**
    * Keeps the order of indices; an out-of-range index puts null in that slot instead of failing.
    */
   public final String[] getStrings(int[] indices) {
      String[] result = new String[indices.length];

      for(int i = 0; i < result.length; ++i) {
         result[i] = indices[i] < 0 || indices[i] >= this.strings.length ? null : this.strings[indices[i]];
      }

      return result;
   }

   public static int readIntResource(String path) throws IOException {
      // The resource is looked up through String.class, since path.getClass() is always that
      // class.
      return readInt(path.getClass().getResourceAsStream(path));
   }

   private static int readInt(InputStream in) throws IOException {
      DataInputStream data = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);

      int result;
      try {
         int value = data.readInt();
         result = value;
      } finally {
         if (data != null) {
            try {
               data.close();
            } catch (IOException ignored) {
            }
         }

      }

      return result;
   }

   public static String[] readStringsResource(String path) throws IOException {
      return readStrings(path.getClass().getResourceAsStream(path));
   }

   // Reads a count followed by that many UTF strings.
   private static String[] readStrings(InputStream in) throws IOException {
      DataInputStream data = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);

      String[] result;
      try {
         // A negative count makes this allocation throw before any string is read.
         String[] values = new String[data.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = data.readUTF();
         }

         result = values;
      } finally {
         if (data != null) {
            try {
               data.close();
            } catch (IOException ignored) {
            }
         }

      }

      return result;
   }

   public static String readStringAtResource(String path, int index) throws IOException {
      return readStringAt(path.getClass().getResourceAsStream(path), index);
   }

   // Skips the UTF entries before the wanted index without decoding them.
   private static String readStringAt(InputStream in, int index) throws IOException {
      DataInputStream data = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);

      String result;
      try {
         String value = null;
         int count = data.readInt();

         for(int i = 0; i < count; ++i) {
            if (i == index) {
               value = data.readUTF();
               break;
            }

            // readUnsignedShort consumes an entry's length prefix, so skipping that many bytes
            // lands on the next entry. A negative index, or one at or past count, leaves null as
            // the result.
            data.skipBytes(data.readUnsignedShort());
         }

         result = value;
      } finally {
         if (data != null) {
            try {
               data.close();
            } catch (IOException ignored) {
            }
         }

      }

      return result;
   }

   /**
    * Two tables are equal when they hold the same strings in the same order.
    */
   public final boolean equals(Object other) {
      if (other instanceof StringTable) {
         StringTable table = (StringTable)other;
         if (this.strings.length != table.strings.length) {
            return false;
         } else {
            for(int i = 0; i < this.strings.length; ++i) {
               if (!this.strings[i].equals(table.strings[i])) {
                  return false;
               }
            }

            return true;
         }
      } else {
         return false;
      }
   }
}
