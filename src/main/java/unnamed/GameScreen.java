/*
 * Drives a MIDP canvas game screen: key events become bitmasks, each update turns those into
 * per-key hold timers and passes them to the shared GameScreen2 view through hitTest, then
 * advances and paints that view. Screen geometry, key state, counters and debug flags live in
 * static fields, so other classes read them directly. Pause and resume flow through hideNotify,
 * stopGame, resume and the needsReset flag, which update handles before any other work. While the
 * view reports loading, update and drawProgress take turns so the progress bar is painted before
 * loading steps run. Key presses also feed two sequence matchers that toggle debug output.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Acts as the canvas and static hub for input, layout and updates; initGame must run before
 * update, because update uses the view without a null check.
 */
public class GameScreen extends BaseCanvas implements CommandListener {

    /**
     * Set by layoutScreen. centerX and centerY are half the size, and bottomLimit and rightLimit
     * are 90% of it, truncated.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int bottomLimit;
    public static int rightLimit;
    
    /**
     * When false, update returns 1 without touching input or the view. resize sets it back to true
     * even when layout throws.
     */
    public static boolean canUpdate = true;
    
    public static WCP2010 midlet;

    private static TextField loader = null;

    public static GameScreen2 view;
    public static boolean useAltText = false;
    
    private static boolean needsReset = false;

    /**
     * Each key code sets one bit, from bit 0 to bit 20. keysHeld is cleared on release, but
     * keysPressed stays set until updateHolds consumes it, so a press and release between two
     * updates still registers for one update.
     */
    public static int keysHeld;
    public static int keysPressed;
    /**
     * Per-bit hold time, grown by updateHolds and capped at 100; only slots 0 to 20 are used.
     * prevHoldTimers keeps the previous update's values so a new press can be told apart from a
     * continued hold.
     */
    private static int[] holdTimers = new int[24];
    public static int[] prevHoldTimers = new int[24];
    
    public static boolean paintLocked = false;
    public static boolean ignoreKeys = false;

    /**
     * Slot 3 adds up update deltas and is zeroed whenever any key hold is active, so it measures
     * the time since the last key input.
     */
    public static int[] counters = new int[11];

    /**
     * progress counts loading steps up to progressMax, which update takes from the view's active
     * count when a load starts.
     */
    public static int progress = 0, progressMax = 0;
    
    public static Calc[] widgets = null;
    
    /**
     * Key codes that must arrive in this order; codeIndex counts how many have matched so far.
     */
    private static final int[] codeSequence = { 35, 56, 51, 55, 
                                                56, 51, 55, 55, 
                                                54, 54, 53, 57 };
    private static int codeIndex = 0;
    /**
     * Bit flags toggled by pattern matches. render reads bits 2, 16 and 4096 to draw its debug
     * lines.
     */
    public static int debugFlags = 0;
    
    /**
     * Sliding window of the last five key codes, oldest first, used by checkCheatCode.
     */
    private static int[] recentKeys = new int[5];
    /**
     * Each four-code row is compared with the four keys that follow a 35 in recentKeys. The row
     * index selects the action in checkCheatCode.
     */
    private static final int[][] cheatCodes = {
                                                { 49, 57, 55, 57 },
                                                { 55, 51, 55, 55 },
                                                { 54, 54, 55, 57 },
                                                { 55, 53, 50, 57 },
                                                { 50, 48, 48, 54 },
                                                { 51, 48, 48, 48 },
                                                { 55, 56, 51, 55 },
                                                { 55, 50, 56, 51 },
                                                { 52, 52, 54, 51 },
                                                { 56, 51, 55, 56 },
                                                { 57, 54, 54, 54 },
                                                { 51, 51, 55, 56 },
                                                { 55, 52, 54, 56 },
                                                };


    /**
     * One row per stage. Column 0 is the text id passed to BitmapFont, and column 1 is nonzero
     * when that text takes an argument; in every row it equals the length of the matching argTable
     * row.
     */
    public static final int[][] bindings = {
    		{143,1},
    		{144,1},
    		{301,0},
    		{302,0},
    		{303,0},
    		{304,0},
    		{305,0},
    		{306,0},
    		{307,0},
    		{308,0},
    		{309,0},
    		{310,0},
    		{311,0},
    		{312,0},
    		{147,4},
    		{25,21},
    		{23,1},
    		{24,1},
    		{171,0},
    		{173,4},
    };
    /**
     * Argument ids per stage, picked by subIndex in currentText. Rows for stages whose binding
     * flag is 0 are empty.
     */
    public static final int[][] argTable = {
    		{48},
    		{48},
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[0],
    		new int[] { 90, 91, 92, 93 },
    		new int[] {
    				197,
    				198,
    				199,
    				200,
    				201,
    				202,
    				203,
    				204,
    				205,
    				206,
    				207,
    				208,
    				209,
    				210,
    				211,
    				212,
    				213,
    				214,
    				215,
    				216,
    				217,
    		},
    		new int[] { 48 },
    		new int[] { 48 },
    		new int[0],
    		new int[] {
    				90,
    				91,
    				92,
    				93,
    		}
    	};
    
    /**
     * When 13, render adds the billiards ball readout.
     */
    public static int screenId = -1;
    private static int bestDist = 0x7fffffff;
    
    /**
     * stage selects a row of bindings and argTable, and subIndex selects an entry within that
     * argTable row; currentText reads both.
     */
    public static int stage = 0;
    public static int subIndex = 0;

    private static boolean initialized = false;
    public static boolean landscape = false;
    public static boolean showDebug = false;
    public static boolean exiting = false;
    
    /**
     * Position of the cross-hair lines that render draws when showDebug is set.
     */
    private static int markerX = 0, markerY = 0;
    /**
     * Set by drawProgress. update will not run loading steps until the bar has been painted once
     * after progressMax changes.
     */
    private static boolean barDrawn = false;

	public static boolean running = true;
	
    public int stepCount;
    public int lastKey;

    private static final int[] digitKeys = { 49, 50, 51, 
                                                52, 53, 54, 
                                                55, 56, 57, 
                                                35, 48, 42 };

    public static int frames = 0;
    public static int ticks = 0;
    public static int syncedTick = 0;


    /**
     * Constructs a new GameScreen.
     * @param midlet The owning midlet.
     */
    public GameScreen(boolean paintLocked, WCP2010 midlet) {
        // Turns off image caching through CachedImage's static switch. The midlet is stored
        // statically because the static isLicensed reads it.
        super(paintLocked);
        CachedImage.setCacheEnabled(false);
        this.stepCount = 0;
        this.lastKey = -1;
        GameScreen.midlet = midlet;
    }

    /**
     * Handles UI command events.
     */
    public final void commandAction(Command command, Displayable displayable) {
    	// Commands are only logged; no action follows.
    	TableGraphics.logEvent("GOT A COMMAND");
    }

    /**
     * Initializes the game canvas.
     */
    public final void initGame() {
        // Lays out for the fixed 176x208 hint, not the real canvas size; sizeChanged lays out
        // again later from the reported size.
        this.layoutScreen(this.getWidthHint(), this.getHeightHint());
        // -1 is outside 0–10, so every counter is cleared.
        GameScreen.clearCounter(-1);
        ActionButton.setUiHost(this);
        MenuItem.screen = this;
        // The view is static and built only once, so calling initGame again keeps the existing
        // view and its state.
        if (GameScreen.view == null) {
            GameScreen.view = new GameScreen2(0, 0, screenWidth, screenHeight);
            GameScreen.view.layoutNode(0);
        }
    }

    /**
     * Resumes the canvas.
     */
    public final void showNotify() {
        // While paused, resuming waits for keyReleased to see key 53, which clears paused and then
        // calls showNotify again.
        if (BaseCanvas.paused) {
            return;
        }
        resume();
    }

    /**
     * Hides the canvas and stops the game.
     */
    public final void hideNotify() {
        // stopGame runs before paused is set.
        stopGame();
        BaseCanvas.paused = true;
    }

    /**
     * Stops game execution.
     */
    public static final void stopGame() {
        // Input is cleared and gameState set to 3 before the view is touched, so input and sound
        // are stopped even when there is no view.
        try {
            GameScreen.clearKeys();
            WCP2010.gameState = 3;
            SoundBank.releaseAll();
            if (GameScreen.view == null) {
                return;
            }
            int viewIndex = GameScreen2.currentIndex;
            // A -7 key tap goes through WCP2010.inputHandler only when the view is at index 0 and
            // no menu is open. Any exception is swallowed, so stopping never throws.
            if (viewIndex != 0 || WCP2010.menuOpen) {
                return;
            }
            WCP2010.inputHandler.tapKey(-7);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Resumes game execution.
     */
    public static final void resume() {
        // The loader node is unlinked and dropped only when the game was suspended; gameState 2 is
        // set in the same case.
        if (WCP2010.suspended) {
            WCP2010.gameState = 2;
            if (loader != null) {
                loader.unlinkNode();
                loader = null;
            }
        }
        // The view's onResume is deferred to the next update instead of being called here.
        GameScreen.needsReset = true;
    }

    /**
     * Handles canvas resize.
     */
    public final void resize(int width, int height) {
        try {
            // Exceptions are printed and swallowed, and the finally block still re-enables
            // updates.
            this.layoutScreen(width, height);
        } catch (Throwable t) {
        	t.printStackTrace();
            return;
        } finally {
            GameScreen.canUpdate = true;
        }
    }

    /**
     * Calculates layout dimensions.
     */
    public final void layoutScreen(int width, int height) {
        GameScreen.screenWidth = width;
        GameScreen.screenHeight = height;
        // Example: for 176x208, padding is 29, centerX 88, centerY 104, bottomLimit 187 and
        // rightLimit 158.
        BackgroundMenu.padding = GameScreen.screenHeight / 7;
        GameScreen.centerX = GameScreen.screenWidth >> 1;
        GameScreen.centerY = GameScreen.screenHeight >> 1;
        GameScreen.bottomLimit = (GameScreen.screenHeight * 90) / 100;
        GameScreen.rightLimit = (GameScreen.screenWidth * 90) / 100;
        // The root view and its first child are sized to the full screen; any other children are
        // left to the view's own layout.
        if (GameScreen.view != null) {
            GameScreen.view.setWidth(width);
            GameScreen.view.setHeight(height);
            if (GameScreen.view.firstChild != null) {
                GameScreen.view.firstChild.setWidth(width);
                GameScreen.view.firstChild.setHeight(height);
            }
        }
        // Orientation is checked last so that it sees the new width and height.
        checkOrientation();
    }

    /**
     * Checks screen orientation.
     */
    public static final void checkOrientation() {
        landscape = screenWidth > screenHeight;
        // A landscape size stops the game and at once queues a resume, so the view gets onResume
        // on the next update. Example: 220x176 is landscape.
        if (landscape) {
            stopGame();
            resume();
        }
    }

    /**
     * Checks if application is licensed.
     */
    public static final boolean isLicensed() {
        // Delegates to WCP2010 with the stored midlet, so the constructor must have run first.
        return WCP2010.checkLicense(midlet);
    }
    
    /**
     * Builds the text for the current stage from bindings and argTable.
     */
    public static final char[] currentText(){
    	// t[1] stays 0 unless stage is 15.
    	int[] t = new int[2];
    	switch(stage){
    	// Stage 15 passes a fixed first argument of 196 and the chosen entry second. Example:
    	// subIndex 2 gives formatWithInts(25, {196, 199}).
    	case 15:
    		t[0] = 196;
    		t[1] = argTable[stage][subIndex];
    		return BitmapFont.formatWithInts(bindings[stage][0], t);
        default:
        	// Example: stage 0 gives formatWithInts(143, {48, 0}), while stage 2 has flag 0 and
        	// returns getString(301). subIndex must be less than the argTable row length or the
        	// lookup throws.
        	if(bindings[stage][1] != 0){
        		t[0] = argTable[stage][subIndex];
        		return BitmapFont.formatWithInts(bindings[stage][0], t);
        	}else{
        		return BitmapFont.getString(bindings[stage][0]);
        	}
        	
    	}
    		
    }
    
    
    

    /**
     * Checks for cheat code sequences.
     */
    public final void checkCheatCode(int key) {
        GameScreen.bestDist = 0x7fffffff;
        int patternIndex = 0;
        // A key that matches the next expected code advances codeIndex. Completing all twelve
        // turns on the FPS display and restarts the sequence.
        if (key == codeSequence[codeIndex]) {
            codeIndex++;
            if (codeIndex == codeSequence.length) {
                GameSettings.showFps = true;
                codeIndex = 0;
            }
            // Once two or more codes of the sequence have matched, the key is kept out of
            // recentKeys.
            if (codeIndex > 1) {
                return;
            }
        } else {
            codeIndex = 0;
        }
        // Shifts the window left by one through a temporary array, dropping the oldest key.
        // Example: {a,b,c,d,e} followed by key k becomes {b,c,d,e,k}.
        int[] shifted = new int[recentKeys.length];
        System.arraycopy(recentKeys, 1, shifted, 0, recentKeys.length - 1);
        System.arraycopy(shifted, 0, recentKeys, 0, shifted.length);
        recentKeys[recentKeys.length - 1] = key;
        // Patterns are checked only when the oldest key in the window is 35, so a match means 35
        // followed by the row's four codes.
        if (recentKeys[0] != 35) {
            return;
        }
        int matchIndex = -1;
        int found = 0;
        // A mismatch moves on to the next row; a match at the last position records the row and
        // stops. If no row matches, patternIndex runs past the end and matchIndex stays -1.
        while (found == 0 && patternIndex < cheatCodes.length) {
            for (int pos = 0; pos < cheatCodes[patternIndex].length; pos++) {
                if (recentKeys[pos + 1] != cheatCodes[patternIndex][pos]) {
                    patternIndex++;
                    break;
                }
                if (pos == cheatCodes[patternIndex].length - 1) {
                    matchIndex = patternIndex;
                    found = 1;
                    break;
                }
            }
        }
        if (matchIndex == -1) {
            return;
        }
        // Row 0 resets the save store, and rows 1, 4 and 12 toggle debug bits 2, 16 and 4096; the
        // other rows do nothing.
        switch (matchIndex) {
            case 0:
                SaveStore.resetAll();
                return;
            case 1:
                GameScreen.debugFlags ^= 2;
                return;
            case 4:
                GameScreen.debugFlags ^= 0x10;
                return;
            case 12:
                GameScreen.debugFlags ^= 4096;
                return;
            default:
                return;
        }
    }

    /**
     * Clears all held and pressed keys.
     */
    public static final void clearKeys() {
        // Zeroing prevHoldTimers as well makes updateHolds treat the next hold as a new press.
        GameScreen.keysPressed = 0;
        GameScreen.keysHeld = 0;
        for (int index = 0; index < holdTimers.length; index++) {
            GameScreen.holdTimers[index] = 0;
            GameScreen.prevHoldTimers[index] = 0;
        }
    }

    /**
     * Handles key press events.
     */
    public final void keyPressed(int key) {
        // While paused, presses are ignored entirely, including by the sequence matchers.
        if (BaseCanvas.paused) {
            return;
        }
        // Sequence matching sees every raw key code before it is mapped to a bit.
        checkCheatCode(key);
        // Each code sets the same bit in both masks, and positive and negative codes 6 and 7 share
        // bits. Bits match the slot numbers in updateHolds; for example, 32768 is slot 15.
        // Unlisted codes set no bit but have already reached checkCheatCode.
        switch (key) {
            case -7:
            case 7:
                GameScreen.keysHeld |= 8192;
                GameScreen.keysPressed |= 8192;
                break;
            case -6:
            case 6:
                GameScreen.keysHeld |= 4096;
                GameScreen.keysPressed |= 4096;
                break;
            case -5: {
                GameScreen.keysHeld |= 16384;
                GameScreen.keysPressed |= 16384;
                break;
            }
            case -4: {
                GameScreen.keysHeld |= 262144;
                GameScreen.keysPressed |= 262144;
                break;
            }
            case -3: {
                GameScreen.keysHeld |= 65536;
                GameScreen.keysPressed |= 65536;
                break;
            }
            case -2: {
                GameScreen.keysHeld |= 524288;
                GameScreen.keysPressed |= 524288;
                break;
            }
            case -1: {
                GameScreen.keysHeld |= 131072;
                GameScreen.keysPressed |= 131072;
                break;
            }
            case 15:
                GameScreen.keysHeld |= 32768;
                GameScreen.keysPressed |= 32768;
                break;
            case 35:
                GameScreen.keysHeld |= 2048;
                GameScreen.keysPressed |= 2048;
                break;
            case 42:
                GameScreen.keysHeld |= 1024;
                GameScreen.keysPressed |= 1024;
                break;
            case 48:
                GameScreen.keysHeld |= 1;
                GameScreen.keysPressed |= 1;
                break;
            case 49:
                GameScreen.keysHeld |= 2;
                GameScreen.keysPressed |= 2;
                break;
            case 50:
                GameScreen.keysHeld |= 4;
                GameScreen.keysPressed |= 4;
                break;
            case 51:
                GameScreen.keysHeld |= 8;
                GameScreen.keysPressed |= 8;
                break;
            case 52:
                GameScreen.keysHeld |= 16;
                GameScreen.keysPressed |= 16;
                break;
            case 53:
                GameScreen.keysHeld |= 32;
                GameScreen.keysPressed |= 32;
                break;
            case 54:
                GameScreen.keysHeld |= 64;
                GameScreen.keysPressed |= 64;
                break;
            case 55:
                GameScreen.keysHeld |= 128;
                GameScreen.keysPressed |= 128;
                break;
            case 56:
                GameScreen.keysHeld |= 256;
                GameScreen.keysPressed |= 256;
                break;
            case 57:
                GameScreen.keysHeld |= 512;
                GameScreen.keysPressed |= 512;
                break;
            case 240:
                GameScreen.keysHeld |= 1048576;
                GameScreen.keysPressed |= 1048576;
                break;
        }
    }

    /**
     * Handles key release events.
     */
    public final void keyReleased(int key) {
        // While paused, only key 53 has an effect: it unpauses and calls showNotify, which then
        // runs resume.
        if (BaseCanvas.paused) {
            if (key == 53) {
                BaseCanvas.paused = false;
                showNotify();
            }
            return;
        }
        // Releases clear keysHeld only. keysPressed stays set, so the next updateHolds still sees
        // a quick tap.
        switch (key) {
            case -7:
            case 7:
                GameScreen.keysHeld &= ~8192;
                return;
            case -6:
            case 6:
                GameScreen.keysHeld &= ~4096;
                return;
            case -5:
                GameScreen.keysHeld &= ~16384;
                return;
            case -4:
                GameScreen.keysHeld &= ~262144;
                return;
            case -3:
                GameScreen.keysHeld &= ~65536;
                return;
            case -2:
                GameScreen.keysHeld &= ~524288;
                return;
            case -1:
                GameScreen.keysHeld &= ~131072;
                return;
            case 9:
            case 35:
                GameScreen.keysHeld &= ~2048;
                return;
            case 10:
            case 42:
                GameScreen.keysHeld &= ~1024;
                return;
            case 15:
                GameScreen.keysHeld &= ~32768;
                // Also zeroes the slot 15 timer at once.
                GameScreen.holdTimers[15] = 0;
                return;
            case 48:
                GameScreen.keysHeld &= ~1;
                return;
            case 49:
                GameScreen.keysHeld &= ~2;
                return;
            case 50:
                GameScreen.keysHeld &= ~4;
                return;
            case 51:
                GameScreen.keysHeld &= ~8;
                return;
            case 52:
                GameScreen.keysHeld &= ~16;
                return;
            case 53:
                GameScreen.keysHeld &= ~32;
                return;
            case 54:
                GameScreen.keysHeld &= ~64;
                return;
            case 55:
                GameScreen.keysHeld &= ~128;
                return;
            case 56:
                GameScreen.keysHeld &= ~256;
                return;
            case 57:
                GameScreen.keysHeld &= ~512;
                return;
            case 240:
                GameScreen.keysHeld &= ~1048576;
                return;
            default:
                return;
        }
    }

    /**
     * Simulates a key tap (press and release).
     */
    public final void tapKey(int key) {
        // The tap still registers because keysPressed keeps the bit after release until the next
        // update.
        keyPressed(key);
        keyReleased(key);
    }

    /**
     * Updates key hold timers.
     */
    private final void updateHolds(int delta) {
        // Adds the frame delta to the idle counter before keys are scanned.
        GameScreen.counters[3] += delta;
        // Hold timers grow by 5% of delta per update, at least 1. Example: delta 50 gives 2, and
        // delta 10 gives 0, which is raised to 1.
        int step = (5 * delta) / 100;
        if (step < 1) {
            step = 1;
        }
        // Saves last update's timer first, then grows it for active bits or zeroes it. Clearing
        // keysPressed here is what ends a tap after one update.
        for (int slot = 20; slot >= 0; slot--) {
            GameScreen.prevHoldTimers[slot] = holdTimers[slot];
            if (((GameScreen.keysHeld | GameScreen.keysPressed) & (1 << slot)) != 0) {
                holdTimers[slot] += step;
                GameScreen.keysPressed &= ~(1 << slot);
            } else {
                holdTimers[slot] = 0;
            }
        }
        // Each active slot is capped at 100 and reported to the view. The last argument is false
        // on the first update of a press, when the previous timer was 0, and true while the key
        // stays held; any activity zeroes the idle counter.
        for (int slot = 20; slot >= 0; slot--) {
            if (holdTimers[slot] != 0) {
                if (holdTimers[slot] > 100) {
                    holdTimers[slot] = 100;
                }
                GameScreen.counters[3] = 0;
                if (GameScreen.prevHoldTimers[slot] == 0) {
                    GameScreen.view.hitTest(slot, holdTimers[slot], false);
                } else {
                    GameScreen.view.hitTest(slot, holdTimers[slot], true);
                }
            }
        }
    }

    /**
     * Handles pointer press events.
     */
    public final void pointerPressed(int pointerX, int pointerY) {
    }

    /**
     * Handles pointer release events.
     */
    public final void pointerReleased(int pointerX, int pointerY) {
    }

    /**
     * Handles pointer drag events.
     */
    public final void pointerDragged(int pointerX, int pointerY) {
    }

    /**
     * Returns the current view.
     */
    public static final GameScreen2 getView() {
        return GameScreen.view;
    }

    /**
     * Updates game logic.
     */
    public int update(int delta) {
        // The deferred onResume from resume runs even when updates are disabled.
        if (needsReset) {
            GameScreen.view.onResume();
            needsReset = false;
        }
        // Returns 1 here and 2 on every other path.
        if (!canUpdate) {
            return 1;
        }
        updateHolds(delta);
        // When the view has flag 8192 the loader restarts: progressMax takes the view's active
        // count and progress returns to 0. barDrawn is reset only when there is work to show.
        if (GameScreen.view.hasAllJ(8192)) {
            GameScreen.progressMax = GameScreen.view.countActive();
            if (GameScreen.progressMax > 0) {
                barDrawn = false;
            }
            GameScreen.progress = 0;
        }
        if (GameScreen.view.isLoading()) {
            long startMillis = System.currentTimeMillis();
            // Loading waits until drawProgress has run at least once, so the bar appears before
            // the view's loading work starts.
            if (!barDrawn) {
                return 2;
            }
            // Each update in which the view cannot finish yet moves progress one step, never past
            // progressMax. When it can finish, the time since startMillis is added to
            // WCP2010.elapsedMillis.
            if (!GameScreen.view.canFinish()) {
                if (GameScreen.progress < GameScreen.progressMax) {
                    GameScreen.progress++;
                }
                return 2;
            }
            WCP2010.elapsedMillis += System.currentTimeMillis() - startMillis;
        }
        // This is a second check rather than an else, so a load that finishes in this update lets
        // the view advance in the same update.
        if (!GameScreen.view.isLoading()) {
            GameScreen.view.advance(delta);
            GameScreen.ticks++;
        }
        // The value returned by updateCache is added to elapsedMillis.
        if (Sprite.needsLoading()) {
            WCP2010.elapsedMillis += (long) Sprite.updateCache(false);
        }
        return 2;
    }

    /**
     * Clears a counter or all counters.
     */
    public static final void clearCounter(int index) {
        // Any index outside 0–10, such as -1, clears all eleven counters.
        if (index >= 0 && index < 11) {
            GameScreen.counters[index] = 0;
        } else {
            for (int slot = 0; slot < 11; slot++) {
                GameScreen.counters[slot] = 0;
            }
        }
    }

    /**
     * Triggers a repaint.
     */
    public void refresh() {
        // serviceRepaints blocks until the pending paint has run, so the frame has been drawn when
        // refresh returns.
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Renders the current view.
     */
    public final void render(Graphics2 canvas) {
        // The clip is reset to the full screen before the view paints.
        BitmapFont.resetClip(canvas, GameScreen.screenWidth, GameScreen.screenHeight);
        if (GameScreen.view != null) {
            GameScreen.view.paintNode(canvas, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, false);
            // The bar is drawn over the view only while it is loading; drawing it sets barDrawn,
            // which update waits for.
            if (GameScreen.view.isLoading()) {
                drawProgress(canvas, GameScreen.screenWidth, GameScreen.screenHeight);
            }
        } else {
            canvas.setColor(16777215);
            canvas.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (showDebug) {
            canvas.setColor(16777215);
            canvas.drawLine(markerX, 0, markerX, GameScreen.screenHeight);
            canvas.drawLine(0, markerY, GameScreen.screenWidth, markerY);
        }
        // Debug lines stack from one line height down, and each enabled item moves the next one a
        // line lower.
        int drawY = BitmapFont.lineHeight;
        if ((debugFlags & 2) != 0) {
            BitmapFont.drawString(canvas, Integer.toString(WCP2010.fps).toCharArray(), -1, 5, drawY, 20, 0);
            drawY += BitmapFont.lineHeight;
        }
        if ((debugFlags & 16) != 0) {
            BitmapFont.drawString(canvas, Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray(), -1, 5, drawY, 20, 0);
            drawY += BitmapFont.lineHeight;
        }
        if ((debugFlags & 4096) != 0) {
            BitmapFont.drawString(canvas, Integer.toString(FormationLayout.getFocusedSlot().getDebugValue()).toCharArray(), -1, 5, drawY, 20, 0);
            drawY += BitmapFont.lineHeight;
        }
        // The two extra lines appear only after a ball has been hit, because -1 cannot index
        // balls.
        if (GameScreen.screenId == 13) {
            BitmapFont.drawString(canvas, (new String("Current Ball: ") + Integer.toString(BilliardsControl.lastHitBall)).toCharArray(), -1, 5, drawY, 20, 0);
            drawY += BitmapFont.lineHeight;
            if (BilliardsControl.lastHitBall != -1) {
	            BitmapFont.drawString( canvas, ( new String( "xPos: " ) + Integer.toString( BilliardsControl.balls[ BilliardsControl.lastHitBall ].chain.flags ) ).toCharArray(), -1, 5, drawY, 20, 0);
	            drawY += BitmapFont.lineHeight;
	            BitmapFont.drawString( canvas, ( new String( "yPos: " ) + Integer.toString( BilliardsControl.balls[ BilliardsControl.lastHitBall ].chain.size ) ).toCharArray(), -1, 5, drawY, 20, 0);
	            drawY += BitmapFont.lineHeight;
            }
        }
    }

    /**
     * Draws the progress bar.
     */
    private static final void drawProgress(Graphics2 canvas, int width, int height) {
        // Example: for 176x208 the bar spans x 17 to 159 and y 197 to 205. With progress 3 of 10
        // the fill is 3*140/10 = 42 pixels wide and 6 high, inset by one pixel.
        int left = width / 10;
        int right = width - left;
        int top = (height * 95) / 100;
        int bottom = top + ((height * 4) / 100);
        BitmapFont.pushClip(canvas, left, top, right, bottom);
        canvas.setColor(811858);
        canvas.fillRect(left, top, right - left, bottom - top);
        // A progressMax of 0 draws an empty bar rather than dividing by zero.
        int fillWidth = GameScreen.progressMax > 0 ? ((GameScreen.progress * (right - left - 2)) / GameScreen.progressMax) : 0;
        canvas.setColor(10168874);
        canvas.fillRect(left + 1, top + 1, fillWidth, bottom - (top + 2));
        BitmapFont.popClip(canvas);
        // Marks the bar as shown, so update may start loading steps.
        barDrawn = true;
    }

    /**
     * Disposes the view.
     */
    public static final void disposeView() {
        if (GameScreen.view != null) {
            // The view is unlinked before the reference is dropped, and initGame builds a new one
            // the next time it runs.
            GameScreen.view.unlinkNode();
            GameScreen.view = null;
        }
    }
    
    /**
     * get desired screen width.
     */
    public int getWidthHint(){
     	// Fixed layout hint used by initGame.
     	return 176;
     }
     
    /**
     * get desired screen height.
     */
     public int getHeightHint(){
     	return 208;
     }
    
	public void sizeChanged(int w, int h) {
		// The reported size is halved before layout. Example: 352x416 becomes 176x208.
		this.resize(w/2, h/2);
	}
	
	/**
	 * Paint the scene, or the continue prompt while paused.
	 * 
	 * @param g
	 *            the Graphics object representing the back buffer.
	 */
	public void paint(final Graphics g) {
	        // While paused, the canvas shows only the continue prompt in five languages on a black
	        // background, then restores the previous font.
	        if (paused) {
	            final String[] info = new String[]{"Press 5 to Continue", "Appuie sur 5 pour continuer", "Premi 5 per continuare", "Drücke 5 zum Fortfahren", "Pulsa 5 para continuar"};
	            final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	            final Font previousFont = g.getFont ();
	            g.setFont(bodyFont);
	            g.setColor(0);
	            g.fillRect(0, 0, this.getWidth (), this.getHeight());
	            g.setColor(0xFFFFFF);
	            // Example: a canvas 208 high with a 14 pixel font starts at 208/70 + 28 = 2 + 28 =
	            // 30.
	            int drawY = (this.getHeight() / ( (g.getFont().getHeight() * info.length) )) + (g.getFont().getHeight() * 2);
	            for (int i = 0; i < info.length; i++) {
	                g.drawString(info[i], (this.getWidth() >> 1) - (g.getFont().stringWidth(info[i]) >> 1), drawY, Graphics.TOP | Graphics.LEFT);
	                drawY += 5 + Font.getDefaultFont().getHeight();
	            }
	            g.setFont(previousFont);
	            return;
	        }
		// Wraps the platform Graphics on each paint and draws through render.
		Graphics2 gx = new Graphics2(g);
		render(gx);
	}
}
