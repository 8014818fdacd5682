/*
 * Plays the game modes in the running MIDlet: a Quick Match against the CPU, tournament cups won,
 * lost and saved, and challenge medals. The boot and page waits come from MatchRulesTest and the
 * focus search from MenuJobsTest; toMainMenu also leaves a match in progress. untilAim and
 * pastTheLag run frames until a player may aim, and menu actions through MenuItem.performAction
 * win, lose, save or restart a race in one step. Tests run in name order and share booted and the
 * one game, and some set ball positions, scores and flags directly before letting the game go on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InEmulator.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {

    /**
     * Set once MatchRulesTest.boot has run for this class.
     */
    static boolean booted;

    /** Picks an item of the page on show (DOWN until it has the focus), or FIRE on the page when item is -1. */
    static void choose(int page, int item) {
        MatchRulesTest.waitPage(page);
        // The focus is searched in the whole layer, not only the page node; an item of -1 skips
        // the search, and up to 10 DOWN presses are tried.
        for (int i = 0; i < 10 && item >= 0 && MenuJobsTest.focused(MenuJobsTest.layer()) != item; i++) Play.press(Play.DOWN);
        Play.press(Play.FIRE);
    }

    /**
     * The boot is called through a method that throws InterruptedException, so it is wrapped here
     * to keep toMainMenu free of checked exceptions.
     */
    static void toMainMenu() {
        if (!booted) {
            booted = true;
            try {
                MatchRulesTest.boot();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // On screen index 0, where a match runs, page 0 of screen 2 is added and action 4
        // performed, then 50 frames run.
        if (GameScreen2.currentIndex == 0) {
            GameScreen.view.addItem(2, 0, true);
            MenuItem.performAction(4, -1);
            Play.frames(50);
        }
        // Up to 100 rounds of 5 frames until screen 2 shows page 0, with FIRE pressed whenever
        // page 3 is up.
        for (int i = 0; i < 100 && !(GameScreen2.currentIndex == 2 && Play.page() == 0); i++) {
            Play.frames(5);
            if (Play.page() == 3) Play.press(Play.FIRE);
        }
        MatchRulesTest.waitPage(0);
        GameSettings.hintsOn = false;
    }

    /** Runs frames (FIRE through the messages) until the aim or ball-in-hand phase. */
    static void untilAim() {
        // First waits up to 300 frames for the match screen (index 0), then up to 600 frames for
        // state 1 or 6, with FIRE on every 30th frame.
        for (int i = 0; i < 300 && GameScreen2.currentIndex != 0; i++) Play.frames(1);
        for (int i = 0; i < 600 && BattleScreen.gameState != 1 && BattleScreen.gameState != 6; i++) {
            Play.frames(1);
            if (i % 30 == 29) Play.press(Play.FIRE);
        }
    }

    /** Plays on (the human fires at once, the CPU by itself) until the lag is over and the CPU (or the human) aims. */
    static void pastTheLag(boolean cpu) {
        for (int i = 0; i < 40; i++) {
            untilAim();
            // Done when no head entry is left, the game aims, and the side on turn is the one
            // wanted (getFocusedValue 1 for the CPU, 0 for the human); a CPU turn also needs
            // hasPositionalFlag() false.
            if (CommandBuffer.getHeadEntry() == null && BattleScreen.gameState == 1
                    && FormationLayout.getFocusedValue() == (cpu ? 1 : 0) && (!cpu || !CommandBuffer.hasPositionalFlag())) return;
            // Otherwise the human fires and frames run, up to 400, until the state leaves aim and
            // ball in hand; up to 40 rounds are tried.
            if (FormationLayout.getFocusedValue() == 0) Play.press(Play.FIRE);
            for (int j = 0; j < 400 && (BattleScreen.gameState == 1 || BattleScreen.gameState == 6); j++) Play.frames(1);
        }
    }

    /** Main menu, Tournament, the first cup, 8-ball, the first character, the versus screen. */
    static void startCup() {
        toMainMenu();
        choose(0, 3);
        choose(38, 99);
        choose(8, 37);
        choose(39, -1);
        untilAim();
    }

    @Test
    public void j1_theCpuPlansAndPotsAClearStraightShot() {
        toMainMenu();
        // FIRE on the main menu's first focused item opens page 12; item 37 is 8-ball, and item 46
        // on page 7 a single player.
        Play.press(Play.FIRE);
        choose(12, 37);
        choose(7, 46);
        choose(40, -1);
        pastTheLag(true);
        assertEquals("the CPU aims", 1, FormationLayout.getFocusedValue());
        // target is the lowest ball from 1 up whose bit is set in the state bits, skipping the 8.
        // Example: with bit 1 clear and bit 2 set, target is 2; the loop stops at 15 without
        // checking its bit.
        int mask = FormationLayout.getStateBits();
        int target = 1;
        while (target < 15 && (target == 8 || (mask & 1 << target) == 0)) target++;
        // Every ball but the cue ball, the target and the 8 is taken off the table with bits 0xe
        // and z = 5000, as shot() does.
        Ball[] b = BilliardsControl.balls;
        for (int i = 1; i < 16; i++) {
            if (i != target && i != 8) {
                b[i].flags |= 0xe;
                b[i].position.z = 5000;
            }
        }
        // a straight line: cue ball, target ball, corner pocket 5; the 8 out of the way at the other end
        Vector2 p = BilliardsControl.cushionEnds[5];
        // len is the pocket's distance from the table origin, so 6000 / len and 15000 / len set
        // the distances from the pocket in place().
        double len = Math.sqrt((double) p.x * p.x + (double) p.y * p.y);
        place(b[target], p, 6000 / len);
        place(b[0], p, 15000 / len);
        b[8].flags &= ~0xe;
        // The 8 goes halfway from the origin in the opposite direction, away from the line of the
        // shot.
        b[8].position.x = -p.x / 2;
        b[8].position.y = -p.y / 2;
        b[8].position.z = 0;
        // State 0 restarts the turn so the CPU plans again on the new layout; up to 800 frames are
        // allowed for it to fire (state 4).
        BattleScreen.turnMode = 2;
        int score = FormationLayout.getSlot(1).getScore();
        GameScreen2.battleScreen.setGameState(0);
        for (int i = 0; i < 800 && BattleScreen.gameState != 4; i++) Play.frames(1);
        assertEquals("the CPU fired by itself", 4, BattleScreen.gameState);
        untilAim();
        assertTrue("the target ball went down", (b[target].flags & 0xe) != 0);
        assertTrue("the CPU scored", FormationLayout.getSlot(1).getScore() > score);
        assertEquals("a pot keeps the turn", 1, FormationLayout.getFocusedValue());
    }

    /** Debug "win match" for the human, then FIRE through the messages until the next race or the menu. */
    static void winRace() {
        // Debug action 15 wins the match for the human.
        pastTheLag(false);
        MenuItem.performAction(15, -1);
        for (int i = 0; i < 60; i++) {
            Play.frames(20);
            // Stops on the main menu, or when the next race is on the match screen, aiming, with a
            // head entry present.
            if (GameScreen2.currentIndex == 2 && Play.page() == 0) return;
            if (GameScreen2.currentIndex == 0 && BattleScreen.gameState == 1 && CommandBuffer.getHeadEntry() != null) return;
            Play.press(Play.FIRE);
        }
    }

    @Test
    public void j2_aCupRaceWonBringsTheNextOpponentAndTheLastWinsTheCup() {
        startCup();
        // Deck.getIndex() is 2 in the first round; getSlotValue(1) names the opponent that
        // Deck.current() holds.
        assertEquals("the rookie cup has two rounds", 2, Deck.getIndex());
        int first = Deck.current();
        assertEquals(first, FormationLayout.getSlotValue(1));
        // bestOf is 3, so the race is to 2 frames.
        assertEquals("race to 2", 3, FormationLayout.bestOf);
        winRace();
        assertEquals("the next round", 3, Deck.getIndex());
        assertEquals("the boss of the rookie cup", 6, Deck.current());
        assertEquals(6, FormationLayout.getSlotValue(1));
        assertEquals("frames reset", 0, FormationLayout.getSlot(0).getFrames());
        assertTrue(!Progress.isBadgeEarned(6));
        winRace();
        // Bit 0x200000 of the current entry's flags marks the cup as won.
        assertTrue("the cup is won", (CommandBuffer.getCurrent().getFlags() & 0x200000) != 0);
        assertTrue("the boss is unlocked", Progress.isBadgeEarned(6));
        assertTrue("the cup award", Progress.isUnlocked(14));
        assertEquals("the next cup is announced", -1, Progress.lastUnlocked);
        assertEquals("the cup is over", -1, Deck.current());
    }

    @Test
    public void j2_aLostRaceEndsTheCup() {
        startCup();
        pastTheLag(false);
        // Debug action 16 loses the race; FIRE every 20 frames goes through the messages until the
        // main menu shows.
        MenuItem.performAction(16, -1);
        for (int i = 0; i < 60 && !(GameScreen2.currentIndex == 2 && Play.page() == 0); i++) {
            Play.frames(20);
            Play.press(Play.FIRE);
        }
        assertEquals("back to the menu", 0, Play.page());
        assertEquals("the cup is abandoned", -1, Deck.current());
        // GameSettings.musicOn is false here and true in j3 once a saved cup can be continued.
        assertTrue("nothing to continue", !GameSettings.musicOn);
    }

    @Test
    public void j3_aSavedCupComesBackWithItsRace() {
        startCup();
        pastTheLag(false);
        // Debug action 13 gives the human a frame; the loop waits until that frame is counted and
        // a new one can be aimed.
        MenuItem.performAction(13, -1);
        for (int i = 0; i < 60 && !(FormationLayout.getSlot(0).getFrames() == 1 && GameScreen2.currentIndex == 0
                && (BattleScreen.gameState == 1 || BattleScreen.gameState == 6)); i++) {
            Play.frames(20);
            Play.press(Play.FIRE);
        }
        int opponent = Deck.current();
        Ball[] b = BilliardsControl.balls;
        // The x and y of all 16 balls, two slots per ball, recorded to compare after the reload.
        int[] xy = new int[32];
        for (int i = 0; i < 16; i++) {
            xy[2 * i] = b[i].position.x;
            xy[2 * i + 1] = b[i].position.y;
        }
        // leave the cup, then forget it all and read the store back as a new start does
        toMainMenu();
        // newRound and zeroed positions clear what is in memory, so the checks below can only pass
        // if SaveStore.load restores them.
        Deck.newRound();
        for (int i = 0; i < 16; i++) b[i].position.x = b[i].position.y = 0;
        SaveStore.load();
        assertTrue("a cup to continue", GameSettings.musicOn);
        choose(0, 3);
        // Item 9 on page 52 continues the saved cup.
        choose(52, 9);
        untilAim();
        assertEquals("the same round", 2, Deck.getIndex());
        assertEquals("the same opponent", opponent, FormationLayout.getSlotValue(1));
        assertEquals("the frame won", 1, FormationLayout.getSlot(0).getFrames());
        // Balls 1 to 15 must come back where they were; the cue ball is not compared.
        for (int i = 1; i < 16; i++) {
            assertEquals("ball " + i, xy[2 * i], b[i].position.x);
            assertEquals("ball " + i, xy[2 * i + 1], b[i].position.y);
        }
    }

    /** Ends the challenge with the given score, as the debug "force a result" does, and FIREs back to the menu. */
    static void finishChallenge(int score) {
        untilAim();
        // The total, the finished mark and flag 2097152 (0x200000, the same bit j2 reads for a cup
        // won) stand in for playing the challenge out.
        FormationLayout.getSlot(0).setTotal(score);
        CommandBuffer.getCurrent().markFinished();
        CommandBuffer.getCurrent().addFlags(2097152);
        // FIRE every 20 frames, up to 40 times, until the match screen is left.
        for (int i = 0; i < 40 && GameScreen2.currentIndex == 0; i++) {
            Play.frames(20);
            Play.press(Play.FIRE);
        }
    }

    @Test
    public void j4_aChallengeScoredAtEachThresholdGetsItsMedalAndKeepsItsBest() {
        toMainMenu();
        choose(0, 41);
        choose(42, -1);
        choose(29, -1);
        int v = FormationLayout.selectedVariant;
        // getRank returns -1 until a medal has been earned for variant v.
        assertEquals("no medal yet", -1, GameData.getRank(v, -1));
        for (int rank = 0; rank < 3; rank++) {
            // Action 6 restarts the challenge before each run after the first; scores come from
            // LEVEL_TIMINGS[v][rank], the thresholds for ranks 0 to 2.
            if (rank > 0) MenuItem.performAction(6, -1);
            int score = FormationLayout.LEVEL_TIMINGS[v][rank];
            finishChallenge(score);
            assertEquals("medal", rank, GameData.getRank(v, -1));
            assertEquals("best", score, GameData.getBest(v));
            boolean listed = false;
            // Profile v + 1 holds the variant's table; its first five values must include the
            // score.
            for (int i = 0; i < 5; i++) listed |= GameData.profiles[v + 1].values[i] == score;
            assertTrue("in the high-score table", listed);
        }
        MenuItem.performAction(6, -1);
        assertEquals("a restart clears the score", 0, FormationLayout.getSlot(0).getTotal());
        // After the restart, a lower score, the rank 0 threshold, must leave the rank 2 medal and
        // best score unchanged.
        finishChallenge(FormationLayout.LEVEL_TIMINGS[v][0]);
        assertEquals("the best medal is kept", 2, GameData.getRank(v, -1));
        assertEquals(FormationLayout.LEVEL_TIMINGS[v][2], GameData.getBest(v));
    }

    /**
     * Moves the ball from the pocket toward the origin by fromPocket times the pocket's offset.
     * Example: pocket (30000, 40000), len 50000, fromPocket 6000 / 50000 = 0.12 gives (26400,
     * 35200), 6000 units from the pocket. Clearing bits 0xe and z = 0 puts a ball taken off back
     * on the table.
     */
    static void place(Ball ball, Vector2 pocket, double fromPocket) {
        ball.flags &= ~0xe;
        ball.position.x = pocket.x - (int) (pocket.x * fromPocket);
        ball.position.y = pocket.y - (int) (pocket.y * fromPocket);
        ball.position.z = 0;
    }
}
