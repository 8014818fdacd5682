/*
 * Emulator-run JUnit tests of the debug menu, executed in name order, each driving the game only
 * through simulated key presses and frames. debug opens the pause menu's Debug page and picks an
 * item. until steps frames, tapping FIRE periodically, and records each change of dialog or page
 * as text that tests compare with exact strings. lagTarget steps until the human's lag guide is up
 * and returns its focus ball. The tests assert on static game state afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The debug menu (pause menu, Debug), played through its pages as a player picks its items. */
@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugMenuTest {

    /** Pause, Debug, then the item. */
    static void debug(int item) {
        GameSettings.showFps = true;
        Play.press(Play.RIGHT_SOFT);
        ModesTest.choose(14, 78);
        ModesTest.choose(33, item);
    }

    /** Runs frames, FIRE now and then, until the page is on show; returns the messages and pages seen on the way. */
    static String until(int page) {
        String seen = "";
        int last = -1;
        // Stops once the wanted page is shown with GameScreen2.currentIndex at 2, or after 600
        // iterations; the string seen so far is returned either way, so a miss shows up in the
        // caller's assertions.
        for (int i = 0; i < 600 && !(Play.page() == page && GameScreen2.currentIndex == 2); i++) {
            // Every 30th iteration presses FIRE instead of a plain frame, so dialogs on the way
            // are dismissed.
            if (i % 30 == 29) Play.press(Play.FIRE);
            else Play.frames(1);
            int now = MenuJobsTest.dialog();
            // No dialog is folded into 100 + page, so one value covers both; a page of -1 becomes
            // 99 and is never recorded.
            if (now == -1) now = 100 + Play.page();
            // Only changes are recorded, e.g. dialog 8, 8, 9 then page 24 yields "message 8,
            // message 9, page 24, ".
            if (now != last && now != 99) seen += (now >= 100 ? "page " + (now - 100) : "message " + now) + ", ";
            last = now;
        }
        return seen;
    }

    @Test
    public void j1_completeAndFailChallengeEndTheChallengeWithItsResult() {
        ModesTest.toMainMenu();
        ModesTest.choose(0, 41);
        ModesTest.choose(42, -1);
        ModesTest.choose(29, -1);
        int v = FormationLayout.selectedVariant;
        ModesTest.untilAim();
        debug(84);
        until(29);
        assertEquals("Complete Challenge gives the first medal", 0, GameData.getRank(v, -1));
        // The best time recorded for the variant is the first entry of its timings row.
        assertEquals(FormationLayout.LEVEL_TIMINGS[v][0], GameData.getBest(v));

        Play.press(Play.FIRE);
        ModesTest.untilAim();
        debug(85);
        // After a failed challenge the best time and rank must still be the ones left by the
        // completed run above.
        assertEquals("the lost challenge shows its result, then its page", "page 32, page 29, ", until(29));
        assertEquals("no medal for a lost challenge", 0, GameData.getRank(v, -1));
        assertEquals(FormationLayout.LEVEL_TIMINGS[v][0], GameData.getBest(v));
    }

    @Test
    public void j2_editValueChangesTheValueAndLeavingAnEditorBringsThePauseKeyBack() {
        ModesTest.toMainMenu();
        Play.press(Play.FIRE);
        ModesTest.choose(12, 39);
        ModesTest.choose(7, 46);
        ModesTest.choose(40, -1);
        ModesTest.pastTheLag(false);
        debug(87);
        MatchRulesTest.waitPage(57);
        // Value and BattleScreen.timeLeft are sampled first so the UP press can be shown to change
        // only the edited value.
        int value = FormationLayout.getFocusedSlot().getDebugValue();
        int power = BattleScreen.timeLeft;
        Play.press(Play.UP);
        assertTrue("UP raises the value", FormationLayout.getFocusedSlot().getDebugValue() > value);
        assertEquals("not the shot's power", power, BattleScreen.timeLeft);
        Play.press(Play.LEFT_SOFT);
        Play.frames(40);
        assertEquals("back to aiming", 1, BattleScreen.gameState);
        assertEquals("the pause icon", 6, GameScreen2.getRightSoftKey());
        // A full pause and resume cycle after leaving the editor checks the right soft key comes
        // back as icon 6.
        Play.press(Play.RIGHT_SOFT);
        MatchRulesTest.waitPage(14);
        Play.frames(20);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(40);
        assertEquals("resumed, the pause icon again", 6, GameScreen2.getRightSoftKey());
    }

    /** Runs frames (FIRE on the reveal) until the human's lag shows its guide; returns the guide's target ball. */
    static int lagTarget() {
        for (int i = 0; i < 2000 && !(CommandBuffer.getHeadEntry() != null && FormationLayout.getFocusedValue() == 0
                && BattleScreen.gameState == 1 && BattleScreen.checked); i++) {
            // FIRE is pressed only on page 24, every 30th iteration; otherwise frames simply run,
            // up to 2000.
            if (Play.page() == 24 && i % 30 == 29) Play.press(Play.FIRE);
            else Play.frames(1);
        }
        assertTrue("the lag's guide is up", BattleScreen.checked);
        return BattleScreen.focusBall;
    }

    @Test
    public void j3_winAndLoseMatchShowTheRaceMessagesFirstWhetherTheBallsRollOrRest() {
        ModesTest.startCup();
        ModesTest.pastTheLag(true);
        // Waits up to 800 frames for subState 3 so that the debug win is issued while the CPU's
        // shot is still rolling.
        for (int i = 0; i < 800 && BattleScreen.subState != 3; i++) Play.frames(1);
        assertEquals("the CPU's shot rolls", 3, BattleScreen.subState);
        debug(82);
        assertEquals("message 8, message 9, page 24, ", until(24));
        assertEquals("the final", 3, Deck.getIndex());
        // -1 shows that no focus ball survives from the previous race's shot.
        assertEquals("no target from the last race's shot", -1, lagTarget());

        ModesTest.pastTheLag(false);
        debug(83);
        assertEquals("message 8, message 23, page 0, ", until(0));
        ModesTest.startCup();
        // After the loss and a fresh cup, the aim the race ended in must not leave a focus ball
        // either.
        assertEquals("no target from the aim the race ended in", -1, lagTarget());
    }
}
