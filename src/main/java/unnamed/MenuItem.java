/*
 * A menu entry sprite that shows either an image or a text label for its chosen slot, plus a
 * static action dispatcher shared by the menus. runActions splits a packed int into up to three
 * action codes. Codes with the high bit set run at once through performAction, and the rest are
 * queued until flushActions runs them in the order they were queued. performAction switches on an
 * action id and drives the battle screen, formation, command buffer, deck and sound classes. bind
 * sets the static screen and applet references before any action uses them.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

public class MenuItem extends Sprite
{
        private TextField menuSprite;
        private int menuIndex;
        /**
         * Set only by bind, and action 22 calls through it, so bind must have run before that
         * action.
         */
        public static WCP2010 applet;
        public static GameScreen screen;

        /**
         * Text ids indexed by slot, used for entries without an image. selectItem passes them to
         * BitmapFont.getStringWidth and getString, so a slot taking the text path must be below
         * 13.
         */
        public static final int[] menuIcons = { 4, 5, 19, 9, 7, 14, 10, 8, 38, 12, 297, 11, 141 };
        


        public static final void bind(GameScreen gameScreen, WCP2010 app) {
                  screen = gameScreen;
                  applet = app;
        }

        public MenuItem(int menuIndex, int x, int y, int width, int menuItemId) {
           super(-1, 9, x, y,width , 0, menuItemId);
           this.menuIndex = menuIndex;
           menuSprite = new TextField(-1, 1, 0,0, 0, 0, menuItemId,false,false);
           setAFlag(66052,true);
        }

        /**
         * Holds up to three queued action codes packed one per byte, with the first queued code in
         * the lowest byte. pendingCount is the number of bytes in use.
         */
        private static int pendingActions = 0;
        private static int pendingCount = 0;
        public static int iconHalfWidth = 0;
        public static int iconHalfHeight = 0;
        public static int pressCount = 0;
        public static int frameCount = 0;
        // Runs up to three 8-bit action codes; codes with bit 0x80 set run at once, others are queued
        public final static void runActions(int bitfield) {
           // Clearing the queue first drops any codes that were queued earlier and not yet
           // flushed.
           pendingCount = 0;
           pendingActions = 0;
           // The high byte comes first. For example, 0x028500 gives action1 = 2 (queued), action2
           // = 0x85 (action 5 runs at once) and action3 = 0 (skipped as empty). So zero never
           // becomes a queued or run code.
           int action1 = (bitfield >> 16) & 0xff;
                      int action2 = (bitfield >> 8) & 0xff;
                      int action3 = bitfield & 0xff;
                      if (action1 != 0)
                      {
                         if ((action1 & 0x80) == 0)
                         {
                            queueAction(action1);
                         }
                         else
                         {
                            // Clearing the immediate bit turns 0x85 into action 5. Immediate
                            // actions run before any queued ones, which wait for flushActions.
                            performAction(action1 & ~0x80, -1);
                         }
                      }
                      if (action2 != 0)
                      {
                         if ((action2 & 0x80) == 0)
                         {
                            queueAction(action2);
                         }
                         else
                         {
                            performAction(action2 & ~0x80, -1);
                         }
                      }
                      if (action3 != 0)
                      {
                         if ((action3 & 0x80) == 0)
                         {
                            queueAction(action3);
                         }
                         else
                         {
                            performAction(action3 & ~0x80, -1);
                         }
                      }
        }

        public final static void queueAction(int actionCode) {
           // A fourth code is dropped without notice. runActions queues at most three, so only
           // direct callers can reach this limit.
           if (pendingCount >= 3)
           {
              return;
           }
           // The shift is 0, 8, then 16 bits. Codes from runActions are below 0x80, so each one
           // fits in its own byte.
           pendingActions |= (actionCode << 8 * pendingCount);
           pendingCount += 1;
        }

        public final static void flushActions() {
           int action1 = (pendingActions >> 16) & 0xff;
           int action2 = (pendingActions >> 8) & 0xff;
           int action3 = pendingActions & 0xff;
           // The lowest byte holds the first queued code, so reading action3 first runs the queue
           // in arrival order. Queuing 2 then 4 gives 0x0402, which runs 2 and then 4.
           if (action3 != 0)
           {
              performAction(action3, -1);
           }
           if (action2 != 0)
           {
              performAction(action2, -1);
           }
           if (action1 != 0)
           {
              performAction(action1, -1);
           }
           // The queue is emptied after running so that a later flush does not repeat these
           // actions.
           pendingActions = 0;
           pendingCount = 0;
     }

        /**
         * Ids with no matching case do nothing. battleScreen is read up front and used by ids 38,
         * 35, 4 and 5, so GameScreen2.battleScreen must be set before those ids run.
         */
        public final static void performAction(int actionId, int arg) {
           BattleScreen battleScreen = GameScreen2.battleScreen;
           Sprite node = null;
           switch (actionId)
           {
              case 2:
                                            GameScreen.view.focusNext();
                                            SoundBank.releaseAll();
                 break;
              case 38:
                 FormationLayout.dispatchState(BilliardsControl.balls[0]);
                 BattleScreen.turnMode = 0;
                 battleScreen.setGameState(6);
                 break;
              case 35:
                 // Rebuilds the board from the saved slots, state and score. It then picks game
                 // state 12 when currentIndex is 2 and 13 otherwise.
                 BattleScreen.loadBoard(FormationLayout.savedSlots, FormationLayout.savedState, FormationLayout.savedScore);
                                            BattleScreen.restoredGame = 1;
                 if (GameScreen2.currentIndex == 2)
                                            {
                                                  battleScreen.setGameState(12);
                                            }
                                            else
                                            {
                                                  battleScreen.setGameState(13);
                                            }
                                            GameScreen.view.focusNext();
                                            break;
              case 32:
                 // Captures the mode bits and slot 0 before shuffling, writes the deck's current
                 // value into slot 1, then saves. Case 31 repeats only the shuffle and the slot
                 // write, without saving.
                 Deck.stored = FormationLayout.getModeBits(-1);
                                            Deck.pick = FormationLayout.getSlotValue(0);
                                            Deck.shuffle(FormationLayout.reserved);
                                            FormationLayout.setSlotValue(1, Deck.current());
                 SaveStore.save();
                 break;
              case 31:
                                            Deck.shuffle(FormationLayout.reserved);
                                            FormationLayout.setSlotValue(1, Deck.current());
                                            break;
              case 25:
                                            FormationLayout.applyLayout(BilliardsControl.balls, 8, false);
                                            FormationLayout.getSlot(0).setTotal(0);
                                            FormationLayout.getSlot(1).setTotal(0);
                                            ((Sprite) GameScreen.getView()).findNode(5, 33).detachNext();
                                            break;
              case 26:
                                            OptionsScreen.resetAll();
                                            GameScreen.view.focusNext();
                                            SoundBank.releaseAll();
                                            SoundBank.loadEffects();
                                            // Clears the saved board and the restored flag that
                                            // action 35 sets.
                                            FormationLayout.savedSlots = null;
                                            BattleScreen.restoredGame = 0;
                                            break;
              case 29:
                 WCP2010.exitGame();
                                            break;
              case 30:
                                            // Actions 30, 27, 23 and 24 share one pattern. Each
                                            // picks a screen id (15, 11, 13 or 14), looks up node
                                            // (10, 0) in the current view as a BattleScreen and
                                            // moves it to game state 8. Action 23 also clears
                                            // lastHitBall first.
                                            GameScreen.screenId = 15;
                                            node =((Sprite) GameScreen.getView()).findNode(10, 0);
                                            ((BattleScreen) node).setGameState(8);
                                            break;
              case 27:
                                            GameScreen.screenId = 11;
                                            node =((Sprite) GameScreen.getView()).findNode(10,  0);
                                            ((BattleScreen) node).setGameState(8);
                                            break;
              case 21:
                 SaveStore.save();
                 break;
              case 23:
                                            BilliardsControl.lastHitBall = 0;
                                            GameScreen.screenId = 13;
                                            node =((Sprite) GameScreen.getView()).findNode(10, 0);
                                            ((BattleScreen) node).setGameState(8);
                                            break;
              case 24:
                                            GameScreen.screenId = 14;
                                            node =((Sprite) GameScreen.getView()).findNode(10, 0);
                                            ((BattleScreen) node).setGameState(8);
                                            break;
              case 6:
                                            OptionsScreen.resetAll();
                                            FormationLayout.clearExtraFlag();
                                            // When the phase bits are 2, a fresh command is made
                                            // for the selected variant. Otherwise a select command
                                            // for the focused index is attached under the linked
                                            // entry.
                                            if (FormationLayout.getPhaseBits(-1) == 2)
                                            {
                                                  CommandBuffer.setCurrent(CommandBuffer.createFor(FormationLayout.selectedVariant));
                                            }
                                            else
                                            {
                                                  CommandBuffer.getLinkedEntry().setParent(CommandBuffer.createSelect(FormationLayout.getFocusIndex()));
                                            }
                                            break;
              case 4:
                                            OptionsScreen.resetAll();
                                            // Keeps the battle screen's first child and removes
                                            // each sibling after it. It then resets the help menu,
                                            // the shot and aim, and the battle flags.
                                            for(Sprite child = battleScreen.firstChild.getNextSibling();child != null;child = child.getNextSibling()) {
                                                  battleScreen.removeChild(child);
                                            }
                                            GameScreen2.helpMenu.setRank(0);
                                            GameScreen2.helpMenu.detachChild();
                                            BilliardsControl.resetShot();
                                            BilliardsControl.aimAngle = 0;
                                            BilliardsControl.setAimAngle(0);
                                            BilliardsControl.visible = true;
                                            BattleScreen.waitingInput = false;
                                            BattleScreen.pendingAction = false;
                                            BattleScreen.confirmed = false;
                                            BattleScreen.animationDone = false;
                                            break;
              case 5:
                                            battleScreen.takeShot();
                                            break;
              case 22:
                                            SoundBank.releaseAll();
                                            applet.setState(WCP2010.menuState);
                                           break;
              case 14:
                                       // XOR with 1 swaps focus 0 and 1 (0 becomes 1, 1 becomes 0)
                                       // and stores the result as the current command value.
                                       CommandBuffer.setCurrentValue(FormationLayout.getFocusIndex() ^ 1);
                                      node =((Sprite) GameScreen.getView()).findNode(5,  33);
                                       if (node != null) {
                                             node.detachNext();
                                       }
                                       break;
              case 13:
                                         CommandBuffer.setCurrentValue(0);
                                         break;
              case 16:
                                           // Keeps stepping the battle with value 1 until the
                                           // linked entry holds a value other than -1, which
                                           // depends on step eventually setting one. Case 15 does
                                           // the same with value 0.
                                           while(CommandBuffer.getLinkedValue() == -1)
                                           {
                                              CommandBuffer.setCurrentValue(1);
                                              BattleScreen.step();
                                           }
                                           break;
              case 15:
                                            while(CommandBuffer.getLinkedValue() == -1)
                                            {
                                                  CommandBuffer.setCurrentValue(0);
                                                  BattleScreen.step();
                                            }
                                           break;
              case 17:
                                           // Rank moves up one step unless it is already 2, so 0
                                           // becomes 1, 1 becomes 2 and 2 stays 2. The result
                                           // picks the LEVEL_TIMINGS entry for the selected
                                           // variant. The focused slot then gets that total,
                                           // priority 1, a duration of 15000 ms and repeat 1.
                                           int rank = GameData.getRank(FormationLayout.selectedVariant, -1);
                                           if (rank != 2)
                                           {
                                                 rank +=1;
                                           }
                                           int levelTiming = FormationLayout.LEVEL_TIMINGS[FormationLayout.selectedVariant][rank];
                                           FormationLayout.getFocusedSlot().setTotal(levelTiming);
                                           FormationLayout.getFocusedSlot().priority = 1;
                                           FormationLayout.getFocusedSlot().durationMs = 15000L;
                                           FormationLayout.getFocusedSlot().repeat = 1;
                                           // Cases 17 and 18 both finish the current command and
                                           // differ only in the flag added: bit 21 (2097152) here
                                           // and bit 20 (1048576) in case 18.
                                           CommandBuffer.getCurrent().markFinished();
                                           CommandBuffer.getCurrent().addFlags(2097152);
                                           node =((Sprite) GameScreen.getView()).findNode(5,  33);
                                           if (node != null) {
                                                 node.detachNext();
                                           }
                                           break;
              case 18:
                                           CommandBuffer.getCurrent().markFinished();
                                           CommandBuffer.getCurrent().addFlags(1048576);
                                           break;
              case 20:
                                            WCP2010.state = 4;
                                            ((Sprite) GameScreen.view).unlinkNode();
                                            break;
              default:
                                            break;
           }
        }

        public boolean isLockedF(){
           return false;
        }

        public boolean isReady(){
            return true;
        }

        public final int applyModifier(int toFilter){
            return toFilter;
        }

        public void onChildAttached(Sprite child){

        }

        public final void onDisable(){}

        public final void onEnable(){
           menuSprite.setAlignment(0);
        }

        public final void onLayoutDone(){

        }

        public final void onLayoutPass(int mode){}

        public final void onTick() {}

        public void onTimeAdvance(int d) {
        }

        public final void onUpdate(boolean flag) {
        }

        public final void onReset(){
        }

        public void paintOverlay(Graphics2 g, int paintFlags, int measureMode, boolean calc) {}

        public final int hitTestChild(int px, int py, boolean layout){
            return 0;
        }

        public int measureSize() {
              return 0;
        }

        public void onChildAdded(Sprite child) {}

         public final void selectItem(int index) {
               // Choosing the current slot again returns at once, so repeated calls cause no
               // relayout.
               if (index == getSlot())
               {
                  return;
               }
               setSlot(index);
               // Any negative index lays out the children instead of building a label.
               if (index <=-1)
               {
                  layoutChildren(0);
               }
               else
               {
                  menuSprite.resetTree();
                  // A slot whose icon path is the string "none" is drawn as text, and any other
                  // path is loaded as an image.
                  if (Sprite.iconPaths[index].compareTo("none") != 0)
                  {
                     try
                     {
                        // The image id is the slot with bit 28 (0x10000000) set, and the same id
                        // is used for the action and for both size lookups.
                        menuSprite.setAction(index | 0x10000000, 0, 0);
                        menuSprite.setWidth(Sprite.widthOf(index | 0x10000000));
                        menuSprite.setHeight(Sprite.heightOf(index | 0x10000000));
                        Sprite.updateCache(false);
                     }
                     catch (Throwable exception)
                     {
                     }
                     // Any failure during loading is swallowed, so the item takes whatever size
                     // menuSprite holds at this point.
                     width = menuSprite.width;
                     height = menuSprite.height;
                  }
                  else
                  {
                     int fontWidth = BitmapFont.getStringWidth(menuIcons[index]);
                     // Text gets 5 pixels of padding, so a 40-pixel label yields a width of 45 and
                     // a height of one font line.
                     width = fontWidth + 5;
                     height = BitmapFont.lineHeight;
                     menuSprite.setHeight(BitmapFont.lineHeight);
                     menuSprite.setWidth(fontWidth + 5);
                     menuSprite.setText(BitmapFont.getString(menuIcons[index]), false);
                     menuSprite.update();
                  }
                  menuSprite.isReady();
                  menuSprite.setJFlag(64, true);
                  layoutNode(0);
               }
         }
        public void paintSelf(Graphics2 g, int paintFlags, int measureMode, boolean calc) {
           // Draws the label only when a slot is chosen and the parent has none of the J flags
           // 8192, 1024 or 2048 set.
           if(menuSprite != null && getSlot() != -1
                     && !parent.hasAllJ(8192) && !parent.hasAllJ(1024)
                     && !parent.hasAllJ(2048)) {
              menuSprite.paintNode(g, posX, posY, width, height, calc);
        }

           // Bit 64 of GameScreen.debugFlags adds an outline around the item's snapped draw
           // bounds.
           if ((GameScreen.debugFlags & 64) != 0)
           {
              TableGraphics.drawTable(g,  drawX,  drawY,  drawWidthSnap,  drawHeightSnap,16763904);
           }
        }

}
