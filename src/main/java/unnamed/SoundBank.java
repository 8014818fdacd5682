/*
 * Static sound control built on SoundManager, with 24 sound indices named in SOUND_NAMES. A
 * bitmask picks which indices to load, and the loaders move phase through 0 (cleared), 1 (after
 * the music load), 2 (after the effects load) and 3 (everything loaded). playSound plays an effect
 * only when GameSettings.soundOn is set and BattleScreen.soundBlocked is clear. checkSound
 * restarts the music at index 0 whenever sound is on.
 */
package unnamed;

public class SoundBank extends SoundManager
{
   public SoundBank() {
   }
   public static final void initSounds() {
      SoundManager.initPlayers(24);
   }

   /**
    * Marks index 0, indices 1 to 12 and indices 17 to 23, leaving 13 to 16 unmarked.
    */
   public static final void markAllSounds() {
      soundMask |= 1;
         for (int i = 3; i >= 0; i--)
         {
            soundMask |= 1 << 1 + i;
            soundMask |= 1 << 9 + i;
            soundMask |= 1 << 5 + i;
         }
         soundMask |= 131072;
         soundMask |= 262144;
         soundMask |= 524288;
         soundMask |= 1048576;
         soundMask |= 2097152;
         soundMask |= 4194304;
         soundMask |= 8388608;
   }

   public static final void onEvent(GameEvent e){
    }

   public static final boolean loadMarkedSounds() {

         for (int i = 0; i < 24; i++)
         {
            // Stops at the first loadSound call that returns true and reports false. Only a full
            // pass with no such return sets phase to 3 and returns true, so callers repeat this
            // until it does.
            if (((soundMask & 1 << i) != 0) &&((loadedMask & 1 << i) == 0) &&SoundManager.loadSound(i) )
            {
               return false;
            }
         }
         phase = 3;
         return true;
   }

   public static final void loadEffects() {

         SoundManager.stopSound(0);
         // Once everything is loaded, this call only stops the music. Otherwise it loads the same
         // indices markAllSounds marks, except 0.
         if (phase == 3)
         {
            return;
         }
         mode = 2;
         for (int i = 3; i >= 0; i--)
         {
            SoundManager.loadSound(1 + i);
            SoundManager.loadSound(9 + i);
            SoundManager.loadSound(5 + i);
         }
         SoundManager.loadSound(17);
         SoundManager.loadSound(18);
         SoundManager.loadSound(19);
         SoundManager.loadSound(20);
         SoundManager.loadSound(21);
         SoundManager.loadSound(22);
         SoundManager.loadSound(23);
         phase = 2;
   }

   public static final void loadMusic() {

         // Skipped when the music is already loaded or everything is loaded.
         if (phase != 1 &&phase != 3)
         {
            BattleScreen.soundBlocked= false;
            SoundManager.loadSound(0);
            phase = 1;
         }
   }

   public static final void clearSound() {

         for (int i = 23; i >= 0; i--)
         {
            SoundManager.unloadSound(i);
         }
         currentSound = -1;
         phase = 0;
   }

   public static final void playSound(int group, int offset) {

         lastPlayTime2 = System.currentTimeMillis();
         // The time is recorded even when sound is muted. Group 13 plays nothing, and otherwise
         // index group + offset plays, so (1, 2) plays index 3.
         if (GameSettings.soundOn &&!BattleScreen.soundBlocked)
         {
            int k = group;
            if (k == 13)
            {
               return;
            }
            currentSound = SoundManager.playSound(k + offset);
         }
   }

   public static final void checkSound() {
         if (!GameSettings.soundOn)
         {
            return;
         }
         if (SoundManager.isPlaying(0))
         {
            return;
         }
         // Clears the block that playSound checks, so effects can play again once the music
         // restarts.
         BattleScreen.soundBlocked= false;
         currentSound = SoundManager.playSound(0);
   }

   public static final void releaseAll()
   {
      for (int i = 23; i >= 0; i--)
      {
         SoundManager.stopSound(i);
      }
      currentSound = -1;
   }



   private static int currentSound = -1;


   private static int[] queue2 = new int[20];
   private static int[] queue3 = new int[20];
   private static int queue = 0;
   private static int queue4 = 0;
   public static long lastPlayTime2 = 0L;

   public static final String[] SOUND_NAMES = { "music",
                    "ballsoft", "ballmedium", "ballhard", "ballslow",
                    "potsoft", "potmedium", "pothard", "potslow",
                    "cuesoft", "cuemedium", "cuehard", "cueslow",
                    "cushsoft", "cushmedium", "cushhard", "cushslow",
                    "crowdgoodshot", "crowdframewon", "crowdmatchwon", "crowdoops",
                    "crowdoops2", "crowdooh", "standingovation" };

   /**
    * One group number per sound index, in the same order as SOUND_NAMES.
    */
   public static final int[] SOUND_GROUPS = { 0, 2, 2, 2, 2, 3, 3, 3, 3,
                    1, 1, 1, 1, 0, 0, 0, 0, 4, 4, 4, 4, 4, 4, 4 };
   public static int phase = 0;
   public static int soundMask = 0;
   public static int mode = 1;
}
