/*
 * Holds 21 level-unlock flags, 10 badge flags and three win counters as static state. initProgress
 * must run first because it creates the arrays. It resets them so that only badges 0 to 5 are
 * earned, and returns 31. readProgress and writeProgress move these fields through SaveStore in
 * one shared order.
 */
package unnamed;

public class Progress {
   public static final int[] LEVEL_THRESHOLDS = new int[]{10, 20, 40, 60, 80, 100};
   public static final int[] STAGE_LIMITS = new int[]{2, 5, 10, 15, 20};
   private static boolean[] unlockedLevels;
   private static boolean[] badgeEarned;
   private static int count;
   private static int reserved = 0;
   public static int tally = 0;
   public static int gold = 0;
   public static int eightBallWins = 0;
   public static int nineBallWins = 0;
   public static int lagsWon = 0;
   public static int lastUnlocked = -1;

   /**
    * Reads in the same order writeProgress writes: 21 level flags, 10 badge flags, then three
    * ints. Reads past the end give false and 0.
    */
   public static final void readProgress() {
      int index;
      for(index = 0; index < 21; ++index) {
         unlockedLevels[index] = SaveStore.readBoolean();
      }

      for(index = 0; index < 10; ++index) {
         badgeEarned[index] = SaveStore.readBoolean();
      }

      eightBallWins = SaveStore.readInt();
      nineBallWins = SaveStore.readInt();
      lagsWon = SaveStore.readInt();
   }

   public static final void writeProgress() {
      int index;
      for(index = 0; index < 21; ++index) {
         SaveStore.writeBoolean(unlockedLevels[index], false);
      }

      for(index = 0; index < 10; ++index) {
         SaveStore.writeBoolean(badgeEarned[index], false);
      }

      SaveStore.writeInt(eightBallWins, false);
      SaveStore.writeInt(nineBallWins, false);
      SaveStore.writeInt(lagsWon, false);
   }

   /**
    * Levels outside 0 to 20 count as unlocked.
    */
   public static final boolean isUnlocked(int level) {
      return level < 21 && level >= 0 ? unlockedLevels[level] : true;
   }

   public static final void unlock(int stage) {
      unlockedLevels[stage] = true;
   }

   public static final boolean isBadgeEarned(int badgeId) {
      return badgeEarned[badgeId];
   }

   /**
    * Also sets lastUnlocked to Deck.seed + 1 when the seed is below 3.
    */
   public static final void earnBadge(int badgeId) {
      badgeEarned[badgeId] = true;
      if (Deck.seed < 3) {
         lastUnlocked = Deck.seed + 1;
      }

   }

   public static final int initProgress() {
      count = 0;
      unlockedLevels = new boolean[21];

      for(int level = 0; level < 21; ++level) {
         unlockedLevels[level] = false;
      }

      // Counts one byte per flag, 21 + 10 = 31, and does not count the three ints.
      count += 21;
      badgeEarned = new boolean[10];

      for(int badge = 0; badge < 10; ++badge) {
         // Badges 0 to 5 start out earned and badges 6 to 9 do not.
         if (badge >= 6) {
            badgeEarned[badge] = false;
         } else {
            badgeEarned[badge] = true;
         }

         ++count;
      }

      eightBallWins = 0;
      nineBallWins = 0;
      lagsWon = 0;
      return count;
   }

   /**
    * Changes only memory; the flags are persisted at the next SaveStore.save.
    */
   public static final void unlockAll() {
      for(int level = 0; level < 21; ++level) {
         unlockedLevels[level] = true;
      }

      for(int badge = 0; badge < 10; ++badge) {
         badgeEarned[badge] = true;
      }

   }
}
