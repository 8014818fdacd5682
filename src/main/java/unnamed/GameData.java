/*
 * Keeps 16 score tables of up to five name and value entries, a 17-slot score array, per-stage
 * best scores, a current stage and a flags bitmask, all as shared static state. initialize resets
 * everything to defaults and returns a size estimate. save and load move the data through
 * SaveStore in one fixed order, and the two orders must match. A score reaches a table when the
 * caller sets stage and calls submitScore, which parks the score in slot 16, marks it pending and
 * lets recordScore insert it into profiles[stage] before clearing the pending state and saving.
 * isHighScore uses table 0, and recordStage uses tables 1 to 15 for stages 0 to 14.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

public class GameData {
   /**
    * This is null until initialize or the constructor runs, and most methods index it without
    * checking.
    */
   public static StateSaver[] profiles = null;
   public static StateSaver current;
   /**
    * An index into profiles, which selectProfile keeps unchanged when it is passed -1.
    */
   private static int selected = 1;
   public static boolean altMode = false;
   public static final char[] PLAYER_NAME = "Player".toCharArray();
   /**
    * Has 17 slots: 0 to 15 for the tables and 16 for the pending submission.
    */
   private static int[] scores;
   /**
    * Holds the best score for each of the 15 stages, and getBest reports a stored -1 as 0.
    */
   private static int[] stageBest;
   private static int[][] pairs = new int[10][2];
   /**
    * Bits 0 to 15 mark slots set by setScore, and bit 16 (0x10000) marks a pending submission.
    */
   private static int flags = 0;
   public static int stage = 0;
   public static int[] counters = new int[16];
   private static int byteCount;
   private static int reserved = 0;

   public GameData() {
      initialize();
   }

   /**
    * Reads in the same order save writes: for each table a count byte followed by name and value
    * pairs, then 17 scores, 15 stage bests, the stage and the flags. A stored count larger than a
    * table's arrays would index past them. In the trial version the scores, stage and flags are
    * discarded after reading.
    */
   public static final void load() {
      StateSaver copy = new StateSaver();
      copy.init(5, 0);

      for(int profile = 0; profile < 16; ++profile) {
         // Past the end of the buffer SaveStore returns 0, so the table keeps its defaults.
         byte entryCount = SaveStore.readByte();

         for(int entry = 0; entry < entryCount; ++entry) {
            profiles[profile].names[entry] = new String(SaveStore.readChars());
            profiles[profile].values[entry] = SaveStore.readInt();
            copy.names[entry] = new String(profiles[profile].names[entry]);
            copy.values[entry] = profiles[profile].values[entry];
         }
      }

      for(int slot = 0; slot <= 16; ++slot) {
         scores[slot] = SaveStore.readInt();
         if (!WCP2010.fullVersion) {
            scores[slot] = 0;
         }
      }

      for(int stageIndex = 0; stageIndex < 15; ++stageIndex) {
         stageBest[stageIndex] = SaveStore.readInt();
      }

      stage = SaveStore.readInt();
      flags = SaveStore.readInt();
      if (!WCP2010.fullVersion) {
         stage = 0;
         flags = 0;
      }

   }

   /**
    * Uses names.length as the count, so each table needs names and values of equal length, and a
    * null table would throw.
    */
   public static final void save() {
      for(int profile = 0; profile < 16; ++profile) {
         StateSaver saver = profiles[profile];
         SaveStore.writeByte((byte)saver.names.length, false);

         for(int entry = 0; entry < saver.names.length; ++entry) {
            SaveStore.writeChars(saver.names[entry].toCharArray());
            SaveStore.writeInt(saver.values[entry], false);
         }
      }

      for(int slot = 0; slot <= 16; ++slot) {
         SaveStore.writeInt(scores[slot], false);
      }

      for(int stageIndex = 0; stageIndex < 15; ++stageIndex) {
         SaveStore.writeInt(stageBest[stageIndex], false);
      }

      SaveStore.writeInt(stage, false);
      SaveStore.writeInt(flags, false);
   }

   /**
    * Builds the tables on first use. When alt is set, switches to the table's alternate if it has
    * one.
    */
   public static final void selectProfile(int slot, boolean alt) {
      if (slot != -1) {
         selected = slot;
      }

      if (profiles[selected] == null) {
         initProfiles();
      }

      current = profiles[selected];
      altMode = alt;
      if (altMode && current.getAlternate() != null) {
         current = current.getAlternate();
      }

   }

   /**
    * Files every positive slot score into its table, then clears the pending flag and saves. It
    * returns 0 in every case.
    */
   public static final int recordScore() {
      if (!hasPendingFlag()) {
         return 0;
      } else {
         if (scores[0] != 0) {
            ;
         }

         int[] grownValues = null;
         String[] grownNames = null;

         for(int slot = 0; slot <= 16; ++slot) {
            if (scores[slot] > 0) {
               int profile = slot;
               // slot 16 holds the pending score of the current stage
               if (slot == 16) {
                  profile = stage;
               }

               // A table with no values starts with one placeholder entry of 0, and a shorter
               // table grows by one entry, up to a maximum of five.
               if (profiles[profile].values == null) {
                  profiles[profile].values = new int[1];
                  profiles[profile].values[0] = 0;
                  profiles[profile].names = new String[1];
                  profiles[profile].names[0] = new String(BitmapFont.getString(47 + FormationLayout.getSlotValue(0) * 2));
               } else if (profiles[profile].values.length < 5) {
                  grownValues = new int[profiles[profile].values.length + 1];
                  grownNames = new String[profiles[profile].values.length + 1];
                  System.arraycopy(profiles[profile].values, 0, grownValues, 0, profiles[profile].values.length);
                  System.arraycopy(profiles[profile].names, 0, grownNames, 0, profiles[profile].names.length);
                  profiles[profile].values = grownValues;
                  profiles[profile].names = grownNames;
               }

               // Inserts from the bottom: entries whose value is less than or equal to the new
               // score move down one place, and a full table drops its last entry. For example,
               // values 250, 200, 150, 100, 50 with a score of 160 become 250, 200, 160, 150, 100.
               int position = profiles[profile].values.length - 1;

               while(position > 0 && profiles[profile].values[position - 1] <= scores[slot]) {
                  profiles[profile].values[position] = profiles[profile].values[position - 1];
                  profiles[profile].names[position] = new String(profiles[profile].names[position - 1]);
                  --position;
               }

               profiles[profile].values[position] = scores[slot];
               // The new entry's name is a font string chosen by the character in the focused
               // slot.
               profiles[profile].names[position] = new String(BitmapFont.getString(47 + 2 * FormationLayout.getFocusedSlot().getCharacter()));
               // Table 0 also receives an icon taken from a freshly initialised StateSaver.
               if (profile == 0) {
                  StateSaver iconSource = new StateSaver();
                  iconSource.init(1, 0);
                  profiles[profile].icons[position] = iconSource.icons[0];
               }

               // Clears this table's slot and flag bit. setScore also clears slot 16 and the
               // pending bit, and saves.
               setScore(profile, 0, 0);
            }
         }

         clearPending();
         SaveStore.save();
         return 0;
      }
   }

   /**
    * Always returns the top entry of table 0.
    */
   public static final int getHighScore(int rules) {
      return profiles[0].values[0];
   }

   /**
    * Targets table 0 by setting stage to 0 before submitting, and expects table 0 to hold five
    * entries. For example, when the lowest value is 50, a score of 51 qualifies.
    */
   public static final boolean isHighScore(int score) {
      if (score <= 0) {
         return false;
      } else {
         stage = 0;
         boolean qualifies = false;
         if (profiles[0].values[4] < score) {
            qualifies = true;
         }

         // Also marks the score as qualifying when it is at least the second-to-last entry.
         for(int position = profiles[0].values.length - 1; position > 0 && profiles[0].values[position - 1] <= score; --position) {
            qualifies = true;
         }

         if (qualifies) {
            submitScore(stage, score);
         }

         return qualifies;
      }
   }

   /**
    * Only logs the score and always returns false.
    */
   public static final boolean enterSurvivalScore(int score, int rank) {
      TableGraphics.logEvent(new StringBuffer().append("Entering Survival Score: ").append(score).toString());
      return false;
   }

   /**
    * Stage n maps to table n + 1. stageBest changes only on a strictly higher score, and the store
    * is saved even when nothing qualified.
    */
   public static final boolean recordStage(int stageNum, int score) {
      stage = 1 + stageNum;
      int profile = stageNum + 1;
      boolean qualifies = false;
      if (profiles[profile].values[4] < score) {
         qualifies = true;
      }

      for(int position = profiles[profile].values.length - 1; position > 0 && profiles[profile].values[position - 1] <= score; --position) {
         qualifies = true;
      }

      if (qualifies) {
         submitScore(stage, score);
      }

      if (stageBest[stageNum] < score) {
         stageBest[stageNum] = score;
      }

      SaveStore.save();
      return qualifies;
   }

   /**
    * A status of 1 stores the score and sets the slot's bit; any other status zeroes both.
    */
   public static final void setScore(int slot, int status, int score) {
      if (status == 1) {
         scores[slot] = score;
         flags |= 1 << slot;
         flags &= ~0x10000;
      } else {
         scores[slot] = 0;
         flags &= ~(1 << slot);
      }

      // This runs in both branches, so any call to setScore cancels a pending submission.
      scores[16] = 0;
      flags &= ~0x10000;
      SaveStore.save();
   }

   /**
    * recordScore files into profiles indexed by the static stage field, not by this parameter, and
    * callers in this class set the field to the same value first. The trial version skips a score
    * that cannot enter a full table, and the full version skips scores of 0 or below.
    */
   public static final void submitScore(int stage, int score) {
      if (!WCP2010.fullVersion && profiles[stage].values.length == 5 && score <= profiles[stage].values[4]) {
         return;
      }

      if (WCP2010.fullVersion && score <= 0) {
         return;
      }

      scores[16] = score;
      flags |= 65536;
      recordScore();
   }

   public static final boolean hasPendingFlag() {
      // Also returns true when slot 0's bit is set.
      return (flags & 65536) != 0 || (flags & 1) != 0;
   }

   public static final int getScore(int slot) {
      return scores[slot];
   }

   public static final int getStage() {
      return stage;
   }

   public static final void clearPending() {
      // -65537 equals ~0x10000, so this clears only the pending bit.
      flags &= -65537;
      SaveStore.save();
   }

   public static void setProfiles(StateSaver[] profileList) {
   }

   /**
    * Replaces all 16 tables with freshly initialised StateSavers.
    */
   public static final void initProfiles() {
      int first = 0;
      int last = 15;
      if (!WCP2010.fullVersion) {
         --first;
         --last;
      }

      for(int profile = 0; profile < 16; ++profile) {
         profiles[profile] = new StateSaver();
         profiles[profile].init(5, profile);
      }

      setProfiles(profiles);
   }

   public static final int getSelected() {
      return selected;
   }

   public static final int getBest(int stage) {
      int best = stageBest[stage];
      return best == -1 ? 0 : best;
   }

   /**
    * Checks the thresholds in FormationLayout.LEVEL_TIMINGS[stage] from index 2 down and returns
    * the index of the first one the score reaches. It returns -1 for a non-negative score below
    * all of them, and -2 for a negative score or for a stage of 15 or more. A tier of -1 uses the
    * stored stage best. For example, thresholds 100, 200, 300 with a score of 250 give 1.
    */
   public static final int getRank(int stage, int tier) {
      if (stage >= 15) {
         return -2;
      } else {
         int score = tier;
         int profile = stage + 1;
         if (score == -1) {
            score = stageBest[stage];
         }

         if (score >= FormationLayout.LEVEL_TIMINGS[stage][2]) {
            return 2;
         } else if (score >= FormationLayout.LEVEL_TIMINGS[stage][1]) {
            return 1;
         } else if (score >= FormationLayout.LEVEL_TIMINGS[stage][0]) {
            return 0;
         } else {
            return score >= 0 ? -1 : -2;
         }
      }
   }

   public static final int getStageRank(int index) {
      return -2;
   }

   public static final int getStageScore(int index) {
      return 0;
   }

   public static final void recordStats(int stats) {
   }

   /**
    * Refills the names when table 0's first name is empty, which is how initialize leaves them if
    * the font was not loaded yet.
    */
   public static final void ensureDefaultNames() {
      if (profiles[0].names[0].compareTo("") == 0) {
         for(int profile = 0; profile < 16; ++profile) {
            profiles[profile].names = new String[5];

            for(int entry = 0; entry < 5; ++entry) {
               profiles[profile].names[entry] = new String(BitmapFont.getString(47 + 2 * (9 - entry)));
            }
         }
      }

   }

   public static final void reserved() {
   }

   /**
    * Resets every table to five default entries valued 250, 200, 150, 100, 50 with ranks 1 to 5,
    * and zeroes the stage bests, scores, stage and flags. Names come from the font, or are empty
    * while the font is not loaded.
    */
   public static final int initialize() {
      if (profiles == null) {
         profiles = new StateSaver[16];

         for(int profile = 0; profile < 16; ++profile) {
            profiles[profile] = new StateSaver();
            profiles[profile].init(5, profile);
         }
      }

      // The result is 8 + 15*4 + 17*4 + 4 + 1 = 141, and table entries are not counted. SaveStore
      // adds this to its initial buffer size, and writes past the end grow the buffer.
      byteCount = 0;
      stage = 0;
      byteCount += 4;
      byteCount += 4;

      for(int profile = 0; profile < 16; ++profile) {
         profiles[profile].names = new String[5];
         profiles[profile].values = new int[5];
         int entry;
         if (profile >= 1) {
            for(entry = 0; entry < 5; ++entry) {
               if (BitmapFont.isLoaded()) {
                  profiles[profile].names[entry] = new String(BitmapFont.getString(47 + 2 * (9 - entry)));
               } else {
                  profiles[profile].names[entry] = new String("");
               }

               if (profile >= 1) {
                  profiles[profile].values[entry] = 50 * (5 - entry);
               }

               profiles[profile].ranks[entry] = entry + 1;
            }
         } else {
            for(entry = 0; entry < 5; ++entry) {
               if (BitmapFont.isLoaded()) {
                  profiles[profile].names[entry] = new String(BitmapFont.getString(47 + 2 * (9 - entry)));
               } else {
                  profiles[profile].names[entry] = new String("");
               }

               profiles[profile].values[entry] = 50 * (5 - entry);
               profiles[profile].icons[entry] = null;
               profiles[profile].ranks[entry] = entry + 1;
            }
         }
      }

      stageBest = new int[15];

      for(int stageIndex = 0; stageIndex < 15; ++stageIndex) {
         stageBest[stageIndex] = 0;
         byteCount += 4;
      }

      scores = new int[17];

      for(int slot = 0; slot <= 16; ++slot) {
         scores[slot] = 0;
         byteCount += 4;
      }

      flags = 0;
      byteCount += 4;
      ++byteCount;
      return byteCount;
   }
}
