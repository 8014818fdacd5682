/*
 * Persists all game state as a single record in the record store "WCP2010.rms", using a byte
 * buffer with a shared cursor. save resets the cursor, has GameSettings, Deck, Progress, GameState
 * and GameData write in that order, then stores the whole buffer. load reads the record and has
 * the same modules read in the same order. The store is opened for each operation and closed
 * afterwards, and the opened flag refuses a nested open. When the store or record is missing or
 * cannot be read, allocate writes defaults in its place.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class SaveStore {
   private static boolean opened;
   private static RecordStore store;
   /**
    * Set to the record added by createStore, or by openStore to the last assigned ID.
    */
   private static int recordId = 1;
   private static byte[] buffer;
   private static int[] scratch = new int[5];
   private static int bufferSize = 0;
   /**
    * A single cursor for both reading and writing, advanced by every read and write helper.
    */
   public static int position = 0;
   private static int reserved = 0;

   /**
    * Creates the store with one empty record and closes it, then allocate resets the modules and
    * saves their defaults into that record. A full store turns saving off.
    */
   private static final boolean createStore() {
      try {
         opened = true;
         store = RecordStore.openRecordStore("WCP2010.rms", true);
         recordId = store.addRecord(null, 0, 0);
         closeStore();
         allocate();
         return true;
      } catch (RecordStoreFullException e) {
         WCP2010.saveEnabled = false;
         opened = false;
         return false;
      } catch (RecordStoreException e) {
         opened = false;
         return false;
      }
   }

   /**
    * Returns false without opening when the store is already open. It takes the save record to be
    * the most recently added one. On failure it tries to create the store and retries the open if
    * that succeeds.
    */
   private static final synchronized boolean openStore() {
      if (opened) {
         return false;
      } else {
         try {
            opened = true;
            store = RecordStore.openRecordStore("WCP2010.rms", false);
            recordId = store.getNextRecordID() - 1;
            return true;
         } catch (RecordStoreFullException e) {
            WCP2010.saveEnabled = false;
            opened = false;
            if (createStore()) {
               return openStore();
            } else {
               return false;
            }
         } catch (RecordStoreException e) {
            opened = false;
            if (createStore()) {
               return openStore();
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Writes big-endian and grows the buffer by 4 bytes when it is short. With count set, only the
    * cursor moves, but the buffer still grows.
    */
   public static final void writeInt(int value, boolean count) {
      if (buffer.length < position + 4) {
         growBuffer(4);
      }

      if (count) {
         position += 4;
      } else {
         buffer[position++] = (byte)(value >> 24 & 255);
         buffer[position++] = (byte)(value >> 16 & 255);
         buffer[position++] = (byte)(value >> 8 & 255);
         buffer[position++] = (byte)(value & 255);
      }

   }

   public static final void writeByte(byte value, boolean count) {
      if (buffer.length <= position) {
         growBuffer(1);
      }

      if (count) {
         ++position;
      } else {
         buffer[position++] = value;
      }

   }

   public static final void writeBoolean(boolean value, boolean count) {
      if (buffer.length <= position) {
         growBuffer(1);
      }

      if (count) {
         ++position;
      } else if (value) {
         buffer[position++] = 1;
      } else {
         buffer[position++] = 0;
      }

   }

   /**
    * Stores a one-byte length followed by the low 8 bits of each char, and writes null as length
    * 0.
    */
   public static final void writeChars(char[] value) {
      int length = 0;
      if (value != null) {
         length = value.length;
      }

      if (buffer.length < position + length + 1) {
         growBuffer(length + 1);
      }

      buffer[position++] = (byte)length;

      for(int index = 0; index < length; ++index) {
         buffer[position++] = (byte)value[index];
      }

   }

   /**
    * Returns 0 without moving the cursor when fewer than 4 bytes remain, so missing trailing
    * fields load as 0.
    */
   public static final int readInt() {
      return buffer.length < position + 4 ? 0 : (buffer[position++] & 255) << 24 | (buffer[position++] & 255) << 16 | (buffer[position++] & 255) << 8 | buffer[position++] & 255;
   }

   public static final byte readByte() {
      return (byte)(buffer.length <= position ? 0 : buffer[position++]);
   }

   public static final boolean readBoolean() {
      if (buffer.length <= position) {
         return false;
      } else {
         return buffer[position++] == 1;
      }
   }

   public static final char[] readChars() {
      if (buffer.length <= position) {
         return "".toCharArray();
      } else {
         // Reads the length byte written by writeChars and returns an empty array when the data is
         // too short. Each char is read back as a value from 0 to 255.
         byte length = buffer[position++];
         if (buffer.length < position + length) {
            return "".toCharArray();
         } else {
            char[] chars = new char[length];

            for(int index = 0; index < length; ++index) {
               chars[index] = (char)(buffer[position] & 255);
               ++position;
            }

            if (chars.length == 0) {
               return "".toCharArray();
            } else {
               return chars;
            }
         }
      }
   }

   /**
    * Copies the buffer into a larger array; if that allocation fails, the old buffer is kept.
    */
   private static final void growBuffer(int extra) {
      try {
         byte[] grown = new byte[buffer.length + extra];
         System.arraycopy(buffer, 0, grown, 0, buffer.length);
         buffer = grown;
      } catch (Throwable e) {
      }

      bufferSize = buffer.length;
   }

   /**
    * Adds up the sizes reported by each module's setup routine, which for Progress and GameData
    * also resets their state to defaults, then saves those defaults.
    */
   public static final void allocate() {
      bufferSize = 0;
      bufferSize += GameSettings.countBytes();
      bufferSize += Deck.newRound();
      bufferSize += Progress.initProgress();
      bufferSize += GameState.measureSize();
      bufferSize += GameData.initialize();
      buffer = new byte[bufferSize];
      save();
   }

   /**
    * Does the same resets without allocating or saving. load runs it so that every module holds
    * defaults before the record is read.
    */
   private static final void computeSize() {
      bufferSize = 0;
      bufferSize += GameSettings.countBytes();
      bufferSize += Deck.newRound();
      bufferSize += Progress.initProgress();
      bufferSize += GameState.measureSize();
      bufferSize += GameData.initialize();
   }

   /**
    * Unlocks all levels and badges in memory only; GameData.reserved does nothing.
    */
   public static final void resetAll() {
      GameData.reserved();
      Progress.unlockAll();
   }

   /**
    * opened is cleared even when closing fails, so the next openStore can proceed.
    */
   private static final void closeStore() {
      try {
         store.closeRecordStore();
      } catch (RecordStoreException e) {
         return;
      } finally {
         opened = false;
      }

   }

   /**
    * Returns false when saving is off, the store cannot be opened, or a write or setRecord fails;
    * saveFailed marks a setRecord failure. The store is closed on every path.
    */
   public static final synchronized boolean save() {
      if (!WCP2010.saveEnabled) {
         return false;
      } else if (!openStore()) {
         return false;
      } else {
         try {
            position = 0;
            GameSettings.save();
            Deck.save();
            Progress.writeProgress();
            GameState.writeState();
            GameData.save();
         } catch (Exception e) {
            closeStore();
            return false;
         }

         try {
            // Stores the full buffer, including any bytes beyond the cursor.
            store.setRecord(recordId, buffer, 0, buffer.length);
            return true;
         } catch (Throwable e) {
            closeStore();
            WCP2010.saveFailed = true;
            opened = false;
            return false;
         } finally {
            closeStore();
         }
      }
   }

   public static final void load() {
      computeSize();
      if (!openStore()) {
         return;
      }

      try {
         buffer = store.getRecord(recordId);
         // A record with no data gives null, so defaults are written instead. Closing first clears
         // opened, which lets the save inside allocate reopen the store.
         if (buffer == null) {
            closeStore();
            allocate();
            return;
         } else {
            bufferSize = buffer.length;
            position = 0;
            GameSettings.load();
            Deck.load();
            Progress.readProgress();
            GameState.readState();
            GameData.load();
            return;
         }
      } catch (Exception e) {
         closeStore();
         allocate();
         return;
      } finally {
         closeStore();
      }
   }
}
