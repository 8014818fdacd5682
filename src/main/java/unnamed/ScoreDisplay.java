/*
 * A numeric counter sprite that rolls each changed digit from an old value to a new one. It can
 * also count down once per second and blink under a timer rule. Digits are stored least
 * significant first in two arrays: shownDigits holds what is on screen and targetDigits holds the
 * value being moved to. addScore changes score and the target, onTimeAdvance advances the roll and
 * commits the target with setValue after 500 ms, and paintSelf draws both rows offset by the
 * roll's progress. initStatic must run before any instance is built.
 */
package unnamed;

public class ScoreDisplay extends Sprite
{


   public static final int getDigitWidth() {
         return digitWidth;
   }

   public ScoreDisplay(int nodeId, int posX,int posY, int width, int digit, boolean  isEditable)
   {
      // The width is digitWidth times the digit count, so it is zero if initStatic has not yet set
      // digitWidth.
      super(nodeId, 12, posX,  posY, (getDigitWidth() * digit), BitmapFont.lineHeight, width);
         editable = isEditable;
         digitCount =digit;
      shownDigits= new char[digitCount];
      targetDigits = new char[digitCount];
      for(int i=0;i<digitCount;i++) {
            shownDigits[i] = targetDigits[i] ='0';
      }
      // Starts as a single displayed "0". The other slots also hold '0' but lie beyond the length,
      // whereas reset fills them with '#'.
      shownLength =targetLength =1;
         value = score =0;
         dirty = false;
   }

   public void onReset() {
   }

   /**
    * The argument is ignored. Starting turns on the once-per-second countdown in onTimeAdvance.
    */
   public final void start(boolean  bool) {
      running = true ;
      setJFlag(8,false);
   }

   @Override
   public int applyModifier(int modifier) {
      return 0;
   }
   @Override
   public void onChildAdded(Sprite child) {
   }

   @Override
   public void onChildAttached(Sprite child) {
   }

      /**
       * All instances share these sizes, and they are read from BitmapFont, so the font must be
       * ready first.
       */
      public static final void initStatic() {

               digitWidth = BitmapFont.glyphWidth('0', true);
         digitHeight = BitmapFont.lineHeight;
      }

      @Override
      public boolean isReady()
      {
         return false;
      }

   // '#' marks an empty digit slot
   public final void reset() {

         for (int i = 0; i < digitCount; i++)
         {
            shownDigits[i]  = targetDigits[i] = '#';
         }
         shownDigits[0] = targetDigits[0] = '0';
         shownLength =targetLength= 1;
         value = 0;
         score = 0;
         dirty= false;
   }
   @Override
   public void onLayoutDone() {
   }

   /**
    * Sets the shown and target digits together, so nothing rolls. For example, 305 stores '5',
    * '0', '3' in slots 0 to 2 and '#' in the rest, with both lengths set to 3.
    */
   public final void setValue(int  value) {
         this.value = value;
         String valueStr = Integer.toString(this.value);
         shownLength = targetLength =valueStr.length();

         for (int i = 0; i < digitCount; i++)
         {
            if (i < shownLength)
            {
               shownDigits[i] = valueStr.charAt(shownLength - 1 - i);
               targetDigits[i] = valueStr.charAt(shownLength - 1 - i);
            }
            else
            {
               shownDigits[i] = '#';
               targetDigits[i] = '#';
            }
         }
         // After this call, score and value match, and setting dirty to false ends any roll in
         // progress.
         score = this.value;
         dirty = false;
         return;
   }

   /**
    * When relative is false, the argument is a new total and is turned into a delta. With score
    * 40, a call with 50 becomes +10.
    */
   public final void addScore(int score, boolean relative) {

         if (!relative)
         {
            score -=this.score;
         }

         // A display that is not editable ignores every score change, including the countdown's.
         if (editable)
         {
            // A roll still in progress snaps to its target first, so a new roll always starts from
            // the latest score.
            if (dirty)
            {
               setValue(this.score);
            }
            // sign is -1 for a rise or no change and 1 for a fall. paintSelf multiplies the roll
            // offsets by it, so the two cases move the digits in opposite y directions.
            sign = -1;
            if (score < 0) {
                  sign = 1;
         }

            this.score += score;
            String scoreStr = Integer.toString(this.score);
            targetLength = scoreStr.length();
            for (int i = 0; i < digitCount; i++)
            {
               if (i < targetLength)
               {
                  targetDigits[i] = scoreStr.charAt(targetLength - 1 - i);
               }
               else
               {
                  targetDigits[i] = '#';
               }
            }
            // Restarts the 500 ms roll from zero.
            tickCounter = 0;
            dirty = true;
         }
   }

   @Override
   public int hitTestChild(int px, int py, boolean layout) {
      return 0;
   }


   public final int getScore() {
      return score;
   }

   @Override
   public int measureSize() {
      return 0;
   }

   @Override
   public void onLayoutPass(int mode)
   {
   }

   public final void setTimer(int type, int limit) {
         timerActive = false;
         if (type == 1)
         {
            timerActive = true;
         }
         timerMode = type;
         timerElapsed = 0;
         timerLimit = limit;
   }

   @Override
   public void onTick()
   {
   }

   @Override
   public void onTimeAdvance(int deltaTime) {
      // While J flag 16384 is set, the countdown pauses.
      if (running && !hasAllJ(16384))
      {
         timeAccum += deltaTime;
         // Each call takes at most one second off the count. A delta of 2500 ms removes one point
         // and carries 1500 ms over to the next call.
         if (timeAccum > 1000)
         {
            timeAccum -= 1000;
            if (getScore() > 0)
            {
               addScore(-1, true);
            }
         }
         // The check uses the committed value, not score, so it triggers once the final roll has
         // been committed. It fires again on every tick while value stays 0, and in slot 1 it
         // finishes the current command.
         if (value == 0)
         {
            switch (getSlot())
            {
               case 1:
                  CommandBuffer.getCurrent().markFinished();
                  break;
               default:
                  break;
            }
         }
      }

      if (dirty)
      {
         tickCounter += deltaTime;
         ticked = true;
      }
      else
      {
         ticked = false;
      }
      // After 500 ms of rolling, the target becomes the shown value and the animation ends.
      if (tickCounter >= 500)
      {
         tickCounter = 0;
         setValue(score);
      }

      // Mode 3 keeps the timer active while the value is at or above the limit, and mode 2 while
      // it is at or below. Mode 1 turns on in setTimer and turns off once timerElapsed passes
      // timerLimit milliseconds.
      if (timerMode == 3)
      {
         if (value >= timerLimit)
         {
            timerActive = true;
         }
         else
         {
            timerActive = false;
         }
      }
      else if (timerMode == 2)
      {
         if (value <= timerLimit)
         {
            timerActive = true;
         }
         else
         {
            timerActive = false;
         }
      }

      if (timerActive)
      {
         timerElapsed += deltaTime;
         if ((timerMode == 1) &&timerElapsed > timerLimit)
         {
            timerActive = false;
         }
      }
   }

   @Override
   public void onUpdate(boolean active)
   {
   }

   @Override
   public void onDisable()
   {
   }

   @Override
   public void onEnable()
   {
   }

   @Override
   public void paintOverlay(Graphics2 g, int paintFlags, int measureMode, boolean calc)
   {
   }

   @Override
   public void paintSelf(Graphics2 g, int left, int top, boolean forceRedraw) {
      boolean rightAligned = false;
      // Draws as many columns as the longer of the two digit strings.
      int maxLength = shownLength - 1;
      if (targetLength > shownLength)
      {
         maxLength = targetLength - 1;
      }
      int x = left;
      int y = top;
      int w = width;
      int h = height;
      int align =4;
      // Anchor bit 8 selects the right-aligned loop below. Anchor bit 1 also switches the font
      // alignment to 8.
      if ((anchor & 8) != 0)
      {
         align =8;
         x -= digitWidth * digitCount;
         rightAligned = true;
      }
      else if ((anchor & 0x1) != 0)
      {
         align = 8;
         x -= digitWidth * digitCount >> 1;
      }

      if (ticked)
      {
         TableGraphics.logEvent("Clearing score region");
      }
      // Roll progress in pixels. With digitHeight 20 and 250 ms into a roll, the offset is 10.
      int rollOffset = digitHeight * tickCounter / 500;
      int fontFlags = 0;
      // Bit 256 of the elapsed time flips every 256 ms, so an active timer makes the digits blink.
      if (timerActive && (timerElapsed & 256) != 0)
      {
         fontFlags =2;
      }

      if (!rightAligned)
      {
         for (int i = maxLength; i >= 0; i--)
         {
            // Both strings are lined up at their most significant digit in the leftmost column.
            // For example, shown "99" and target "100" give maxLength 2. At i = 0, shownPos is -1,
            // so only the target's last digit is drawn, in the third column, and it counts as
            // rolling.
            int shownPos = shownLength - 1 + (i - maxLength);
            int targetPos = targetLength - 1 + (i - maxLength);
            boolean anim = false;
            boolean paintShown = true;
            boolean paintTarget = true;
            if (shownPos < 0)
            {
               paintShown = false;
               anim = true;
            }
            else
            {
               if (targetPos < 0)
               {
                  paintTarget = false;
                  anim = true;
               }
               else
               {
                  if (shownDigits[shownPos] != targetDigits[targetPos])
                  {
                     anim = true;
                  }
               }
            }
            int dx = left + (digitWidth * (maxLength - i));
            int dy;
            if (anim)
            {
               // A rolling digit moves the shown glyph by rollOffset in the sign direction and
               // draws the target glyph one digit height on the other side. At 500 ms the target
               // reaches the resting position.
               dy = top + (digitHeight >> 1) + rollOffset * sign;
            }
            else {
                  dy = top + (digitHeight >> 1);
            }
            if (paintShown && shownDigits[shownPos] != '#')
            {
               drawChar[0] = shownDigits[shownPos];
               BitmapFont.drawString(g, drawChar, digitWidth, dx, dy, 2 | align, fontFlags);
            }
            if (paintTarget && targetDigits[targetPos] != '#' && anim)
            {
               drawChar[0] =targetDigits[targetPos];
               BitmapFont.drawString(g, drawChar, digitWidth, dx, dy + (digitHeight * (-sign)), 2 | align, fontFlags);
            }
         }
      }
      else
      {
         // Draws slot i at left minus i digit widths, so the ones digit sits at the anchor and
         // higher digits extend leftward. Slots holding '#' are skipped.
         for (int i = 0; i <= maxLength; i++)
         {
            int shownPos = i;
            int targetPos = i;
            boolean anim = false;
            boolean paintShown = true;
            boolean paintTarget = true;
            if (shownPos < 0)
            {
               paintShown = false;
               anim = true;
            }
            else
            {
               if (targetPos < 0)
               {
                  paintTarget =false;
                  anim = true;
               }
               else
               {
                  if (shownDigits[shownPos] != targetDigits[targetPos])
                  {
                     anim = true;
                  }
               }
            }
            int dx = left - (digitWidth * i);
            int dy;
            if (anim) {
               dy = top + (digitHeight >> 1) + rollOffset * sign;
            }
            else {
               dy = top + (digitHeight >> 1);
            }
            if (paintShown && shownDigits[shownPos] != '#')
            {
               drawChar[0] = shownDigits[shownPos];
               BitmapFont.drawString(g,drawChar, digitWidth, dx, dy, 2 | align, fontFlags);
            }
            if (paintTarget && targetDigits[targetPos] != '#' && anim)
            {
               drawChar[0] =targetDigits[targetPos];
               BitmapFont.drawString(g, drawChar, digitWidth, dx, dy + (digitHeight * (-sign)), 2 | align, fontFlags);
            }
         }
      }
   }
   /**
    * A one-character buffer shared by all instances and refilled for each glyph passed to
    * drawString.
    */
   private static char[] drawChar = new char[1];
   private int sign = -1;
   private static int digitWidth = 0;
   private static int digitHeight = 0;
   private boolean editable = true;
   private boolean dirty = false;
   private boolean timerActive = false;
   private boolean ticked = false;
   private boolean running = false;
   private int timerMode = 0;
   private int timerLimit = 0;
   private int timerElapsed = 0;
   private int tickCounter = 0;
   private int timeAccum = 0;
   private char[] shownDigits;
   private char[] targetDigits;
   private int value = 0;
   private int score = 0;
   private int digitCount = 0;
   private int shownLength = 0;
   private int targetLength = 0;
}
