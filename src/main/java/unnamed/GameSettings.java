/*
 * Keeps the player's options, unlocks and progress counters in static fields and stores them
 * through SaveStore. save writes the fields in a fixed order and load reads them back in that same
 * order, so the two must change together. countBytes puts the stored fields back to their defaults
 * and returns a fixed byte total. Fields outside that order, such as difficulty, bestScore and
 * firstRun, are not stored.
 */
package unnamed;

public class GameSettings
{

    /**
     * The order of these writes is the record layout, and load follows it field for field. The int
     * selectedLevel sits between invertY and vibrateOn, not with the other ints at the end.
     */
    public static final void save() {
        SaveStore.writeBoolean(soundOn,false);
                 SaveStore.writeBoolean(musicOn,false);
                 SaveStore.writeBoolean(hintsOn,false) ;
                 SaveStore.writeBoolean(fullScreen,false);
                 SaveStore.writeBoolean(showFps,false);
                 SaveStore.writeBoolean(invertY,false);
                 SaveStore.writeInt(selectedLevel,false);
          	     SaveStore.writeBoolean(vibrateOn,false);
                 for (int i = 0; i < 12; i++)
                 {
                       SaveStore.writeBoolean(unlocked[i],false) ;
                 }
                 SaveStore.writeInt(cupRound,false);
                 SaveStore.writeInt(playerCount,false);
                 SaveStore.writeInt(seasonCount,false);
    }

    /**
     * Puts the stored fields back to their defaults while adding 1 or 4 to body at each step.
     * Hints and autoSave turn on, every level is unlocked, the counters go to zero and the other
     * flags go off. The sum always comes to 36.
     */
    public static final int countBytes() {
        body = 0;
              soundOn = false;
              body +=1;
              musicOn = false;
              body +=1;
              hintsOn = true;
              body +=1;
              fullScreen = false;
              body +=1;
              body += 1;
              invertY = false;
              body +=1;
              vibrateOn = false;
              body +=1;
              body += 4;
              body += 1;
              autoSave = true;
              // All twelve unlocked entries become true, so a reset opens every level.
              for (int i = 0; i < 12; i++)
              {
                    body += 1;
                    unlocked[i] = true;
              }
              body += 4;
              cupRound = 0;
              body +=4;
              playerCount = 0;
              body += 4;
              seasonCount = 0;
        return body;
    }

    /**
     * These reads must mirror save exactly, because a reordered or missing read shifts every value
     * read after it.
     */
    public static final void load() {
        soundOn = SaveStore.readBoolean();
             musicOn= SaveStore.readBoolean();
             hintsOn = SaveStore.readBoolean();
             fullScreen = SaveStore.readBoolean();
             showFps = SaveStore.readBoolean();
             invertY = SaveStore.readBoolean();
             selectedLevel = SaveStore.readInt();
          	 vibrateOn = SaveStore.readBoolean();
             for (int i = 0; i < 12; i++)
             {
                  unlocked[i] = SaveStore.readBoolean();
             }
             cupRound = SaveStore.readInt();
             playerCount = SaveStore.readInt();
             seasonCount = SaveStore.readInt();
    }

   public static boolean soundOn = false;
   public static boolean musicOn = false;
   public static boolean hintsOn = false;
   public static boolean fullScreen = false;
   public static boolean showFps = false;
   public static boolean invertY = false;
   public static boolean vibrateOn = false;
   public static boolean firstRun = true;
   public static boolean autoSave = true;
   public static final int[] NO_INTS = new int[0];
   /**
    * Indexed 0 to 11, and save, load and countBytes each loop over exactly twelve entries.
    */
   public static boolean[] unlocked = new boolean[12];
   public static int selectedLevel = -1;
   public static int difficulty = 3;
   public static int bestScore = 0;
   public static int lastResult = 0;
   public static int cupRound = 0;
   public static int playerCount = 0;
   public static int seasonCount = 0;
   private static int body;
   private static int savedSlot = 0;

}
