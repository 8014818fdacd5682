/*
 * Plays scripted pool shots in the running MIDlet and checks the rule calls that follow for
 * 9-ball, 8-ball and Blackball. Each test reaches the main menu, starts a Quick Match through its
 * pages, then calls shot(). shot() lets the game aim and simulate, drops the simulated events and
 * feeds CommandBuffer a hand-written list of cue-ball hits, rail contacts and pots. The game's
 * judgement is read back from the record entry's flags, shooter(), BattleScreen.turnMode and the
 * winner in getLinkedValue(). booted, flags and the game itself are shared by every test, so each
 * test starts from wherever the last one left off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MatchRulesTest {

    /**
     * Set on the first toMainMenu call, so the fresh-store boot runs once for this class; later
     * calls only navigate back.
     */
    static boolean booted;
    /**
     * Flags of the record entry, copied one frame after the scripted events of the latest shot();
     * tests check single bits such as 0x8000 (wrong ball first) or 0x20000 (scratch).
     */
    static int flags;

    /**
     * Runs up to 200 frames waiting for the page and does not fail if it never shows; 10 more
     * frames always follow.
     */
    static void waitPage(int page) {
        for (int i = 0; i < 200 && Play.page() != page; i++) Play.frames(1);
        Play.frames(10);
    }

    /** The boot of a fresh store: splash, language list, sound question; FIRE on each. */
    static void boot() throws InterruptedException {
        Play.takeOver();
        waitPage(11);
        Play.press(Play.FIRE);
        waitPage(4);
        Play.press(Play.FIRE);
        waitPage(3);
        Play.press(Play.FIRE);
    }

    static void toMainMenu() throws Exception {
        if (!booted) {
            booted = true;
            boot();
            waitPage(0);
        }
        // Presses the right soft key up to 30 times, 20 frames apart, until page 0 shows; if page
        // 14 turns up, item 60 is picked there, page 53 awaited and the left soft key pressed
        // before going on.
        for (int i = 0; i < 30 && Play.page() != 0; i++) {
            Play.press(Play.RIGHT_SOFT);
            Play.frames(20);
            if (Play.page() == 14) {
                choose(14, 60);
                waitPage(53);
                Play.press(Play.LEFT_SOFT);
            }
        }
        // Hints are forced off on every call, whatever the saved settings or an earlier test left.
        GameSettings.hintsOn = false;
    }

    /**
     * Unlike MenuJobsTest.choose, this waits for the page first, stops after six DOWN presses, and
     * presses FIRE whether or not the item got the focus.
     */
    static void choose(int page, int item) {
        waitPage(page);
        Sprite node = GameScreen.view.findNode(10, GameScreen2.currentIndex).findNode(5, page);
        for (int i = 0; i < 6 && MenuJobsTest.focused(node) != item; i++) Play.press(Play.DOWN);
        Play.press(Play.FIRE);
    }

    /** Main menu: Quick Match, game (0 9-ball, 1 8-ball, 2 Blackball), players, characters, versus screen. */
    static void startMatch(int game, boolean twoPlayers) throws Exception {
        toMainMenu();
        choose(0, 1);
        // The game index picks the item from the array: game 0 chooses 39, game 1 chooses 37, game
        // 2 chooses 38.
        choose(12, new int[] {39, 37, 38}[game]);
        choose(7, twoPlayers ? 47 : 46);
        waitPage(40);
        Play.press(Play.FIRE);
        if (twoPlayers) {
            waitPage(41);
            Play.press(Play.RIGHT);
            Play.press(Play.FIRE);
        }
        // Runs up to 300 frames until the aim state (1) or ball-in-hand state (6), pressing FIRE
        // on every 20th frame (i = 19, 39, ...) to get past the screens in between.
        for (int i = 0; i < 300 && BattleScreen.gameState != 1 && BattleScreen.gameState != 6; i++) {
            Play.frames(1);
            if (i % 20 == 19) Play.press(Play.FIRE);
        }
    }

    /**
     * Shoots (the human fires, the CPU fires itself), then replaces what the simulation made with a scripted shot:
     * {'b', ball} the cue ball hits a ball, {'r', ball, rail} a ball hits a rail, {'p', ball, pocket} a pot.
     */
    static void shot(int[][] log, int[] potted) {
        // Phase one, reaching the aim state: in state 6 FIRE is pressed at once; otherwise FIRE
        // goes out on every 25th iteration unless the state is 4, with single frames in between.
        for (int i = 0; i < 400 && BattleScreen.gameState != 1; i++) {
            if (BattleScreen.gameState == 6 || (i % 25 == 24 && BattleScreen.gameState != 4)) Play.press(Play.FIRE);
            else Play.frames(1);
        }
        assertEquals("aiming", 1, BattleScreen.gameState);
        BattleScreen.timeLeft = 16;
        // Phase two: with timeLeft set to 16, FIRE is pressed only while getFocusedValue() is 0
        // and the game aims; otherwise frames run, and a CPU shooter fires by itself until
        // subState 2.
        for (int i = 0; i < 200 && BattleScreen.subState != 2; i++) {
            if (FormationLayout.getFocusedValue() == 0 && BattleScreen.gameState == 1) Play.press(Play.FIRE);
            else Play.frames(1);
        }
        assertEquals("simulated", 2, BattleScreen.subState);
        // The scripted pots are marked on simBalls, the set the simulation used, not on
        // BilliardsControl.balls.
        Ball[] b = BilliardsControl.simBalls;
        // Resetting the buffer drops every event the simulation logged, so the rules judge only
        // the list added below.
        CommandBuffer.reset();
        for (int i = 0; i < potted.length; i++) {
            // Bits 0xe are the ones ModesTest reads as a ball having gone down; z is set to 5000
            // as well.
            b[potted[i]].flags |= 0xe;
            b[potted[i]].position.z = 5000;
        }
        // Events are added in log order. Example: {'p', 9, 2} becomes addPot(2, 9, 0, ball 9's
        // position), pocket 2 first and ball 9 second; {'b', 5} hits ball 5 from the cue ball's
        // position.
        for (int i = 0; i < log.length; i++) {
            int[] e = log[i];
            if (e[0] == 'b') CommandBuffer.addBallHit(0, e[1], 0, b[0].position, 0, 0);
            if (e[0] == 'r') CommandBuffer.addRailHit(e[2], e[1], 0, b[e[1]].position, 0);
            if (e[0] == 'p') CommandBuffer.addPot(e[2], e[1], 0, b[e[1]].position);
        }
        // One frame lets the game judge the events before the record entry's flags are copied.
        Play.frames(1);
        flags = CommandBuffer.getRecordEntry().getFlags();
        // Waits up to 400 frames for state 11, the first point after the judgement that the loop
        // below keys on.
        for (int i = 0; i < 400 && BattleScreen.gameState != 11; i++) Play.frames(1);
        // Runs on while no winner is set (getLinkedValue -1), page 26 is not up and the state is
        // 11 or 5. FIRE every 25th frame with no page on show steps through messages. The method
        // returns with the next turn set up, a winner named or page 26 waiting.
        for (int i = 0; i < 400 && CommandBuffer.getLinkedValue() == -1 && Play.page() != 26 && (BattleScreen.gameState == 11 || BattleScreen.gameState == 5); i++) {
            Play.frames(1);
            if (i % 25 == 24 && Play.page() == -1) Play.press(Play.FIRE);
        }
    }

    /**
     * Two lag shots, each only the cue ball on rail 3; afterwards shooter() names the player who
     * breaks.
     */
    static void lags() {
        shot(new int[][] {{'r', 0, 3}}, NONE);
        shot(new int[][] {{'r', 0, 3}}, NONE);
    }

    /**
     * The index of the player on turn, 0 or 1, so p ^ 1 is the other player.
     */
    static int shooter() {
        return FormationLayout.getFocusIndex();
    }

    /**
     * Shared empty pot list; shot() only reads it.
     */
    static final int[] NONE = new int[0];

    @Test
    public void nineBallAgainstTheCpuTheNineOnTheBreakWins() throws Exception {
        startMatch(0, false);
        // Read before the lag. An empty lag gives the break to the other player, so the breaker is
        // the current shooter flipped.
        int breaker = shooter() ^ 1;
        shot(new int[0][], NONE);
        assertEquals("a lag that misses the far rail gives the break away", breaker, shooter());
        assertEquals("ball in hand behind the line for the break", 0, BattleScreen.turnMode);
        // The break: cue ball on the 1, the 1 to rail 3, the 9 into pocket 2.
        shot(new int[][] {{'b', 1}, {'r', 1, 3}, {'p', 9, 2}}, new int[] {9});
        assertEquals("the breaker wins the race", breaker, CommandBuffer.getLinkedValue());
        assertEquals(1, FormationLayout.getSlot(breaker).getFrames());
    }

    @Test
    public void nineBallFoulsGiveBallInHandAnywhere() throws Exception {
        startMatch(0, true);
        lags();
        int p = shooter();
        shot(new int[][] {{'b', 1}, {'r', 1, 3}, {'p', 1, 2}}, new int[] {1});
        assertEquals("a pot keeps the turn", p, shooter());
        // Hitting the 5 first, with the 1 still the lowest ball on the table, is the wrong-ball
        // foul.
        shot(new int[][] {{'b', 5}, {'r', 5, 3}}, NONE);
        assertTrue("wrong ball first", (flags & 0x8000) != 0);
        assertEquals("the turn passes", p ^ 1, shooter());
        assertEquals("ball in hand anywhere", 1, BattleScreen.turnMode);
        // The cue ball's x before the arrow presses; the assertion below needs it to grow.
        int x = BilliardsControl.balls[0].position.x;
        Play.press(Play.LEFT);
        System.out.println("ARROW gs " + BattleScreen.gameState + " x " + x + " -> " + BilliardsControl.balls[0].position.x + " y " + BilliardsControl.balls[0].position.y);
        Play.press(Play.UP);
        System.out.println("ARROW gs " + BattleScreen.gameState + " x " + BilliardsControl.balls[0].position.x + " y " + BilliardsControl.balls[0].position.y);
        assertTrue("the arrows move the cue ball", BilliardsControl.balls[0].position.x > x);
        // The cue ball reaches the 2 but nothing meets a rail.
        shot(new int[][] {{'b', 2}}, NONE);
        assertTrue("no rail", (flags & 0x4000) != 0);
        assertEquals(p, shooter());
        shot(new int[][] {{'b', 2}, {'r', 2, 1}, {'p', 0, 0}}, new int[] {0});
        assertTrue("scratch", (flags & 0x20000) != 0);
        assertEquals(p ^ 1, shooter());
        assertEquals(1, BattleScreen.turnMode);
        shot(new int[][] {{'b', 2}, {'r', 2, 1}, {'p', 9, 0}}, new int[] {9});
        assertEquals("a legal 9 wins", p ^ 1, CommandBuffer.getLinkedValue());
    }

    @Test
    public void eightBallGroupsOnTheFirstCleanPotAndAnEarlyEightLoses() throws Exception {
        startMatch(1, true);
        lags();
        int p = shooter();
        // The break sends four different balls to rails and pots nothing, which keeps it legal but
        // passes the turn.
        shot(new int[][] {{'b', 1}, {'r', 2, 3}, {'r', 3, 2}, {'r', 4, 1}, {'r', 5, 0}}, NONE);
        assertEquals("four rails on the break, nothing potted: the turn passes", p ^ 1, shooter());
        assertTrue("the table stays open", FormationLayout.isKindC(-1));
        // The first clean pot, the 10, gives the shooter stripes; isKindB(-1) and isKindA(-1) read
        // the group of the player on turn.
        shot(new int[][] {{'b', 10}, {'r', 10, 3}, {'p', 10, 2}}, new int[] {10});
        assertEquals(p ^ 1, shooter());
        assertTrue("stripes to the shooter", FormationLayout.isKindB(-1));
        shot(new int[][] {{'b', 9}, {'r', 9, 3}}, NONE);
        assertEquals(p, shooter());
        assertTrue("solids to the other", FormationLayout.isKindA(-1));
        // The 8 goes down while p's group is still on the table, so the other player is named
        // winner.
        shot(new int[][] {{'b', 2}, {'r', 2, 3}, {'p', 8, 2}}, new int[] {8});
        assertEquals("the 8 before the group loses", p ^ 1, CommandBuffer.getLinkedValue());
    }

    @Test
    public void blackballFoulsGiveAFreeBallAndTheBlackOnTheBreakReracks() throws Exception {
        startMatch(2, true);
        lags();
        int p = shooter();
        // getSelectEntry() is kept by identity; a different object afterwards means a new rack was
        // set up.
        GameEvent frame = CommandBuffer.getSelectEntry();
        shot(new int[][] {{'b', 1}, {'r', 1, 3}, {'p', 8, 2}}, new int[] {8});
        assertTrue("a new rack", frame != CommandBuffer.getSelectEntry());
        assertEquals("the same breaker", p, shooter());
        assertEquals(0, BattleScreen.turnMode);
        // Three rails and no pot on the re-break: legal, but the turn passes.
        shot(new int[][] {{'b', 1}, {'r', 2, 3}, {'r', 3, 2}, {'r', 4, 1}}, NONE);
        assertEquals(p ^ 1, shooter());
        shot(new int[][] {{'b', 3}}, NONE);
        assertEquals("no rail: foul", p, shooter());
        assertTrue("free ball", FormationLayout.isExtraFlagSet(-1));
        assertEquals("no ball in hand", 2, BattleScreen.turnMode);
        shot(new int[][] {{'b', 3}, {'r', 3, 1}, {'p', 0, 0}}, new int[] {0});
        assertEquals(p ^ 1, shooter());
        assertEquals("scratch: in hand behind the line", 0, BattleScreen.turnMode);
    }

    @Test
    public void eightBallTheEightWinsOnceTheGroupIsCleared() throws Exception {
        startMatch(1, true);
        lags();
        int p = shooter();
        shot(new int[][] {{'b', 1}, {'r', 2, 3}, {'r', 3, 2}, {'r', 4, 1}, {'r', 5, 0}}, NONE);
        // One shot pots 1 to 7 into pockets 0 to 5 and 0 again, clearing the group while the same
        // player keeps the turn.
        shot(new int[][] {{'b', 1}, {'p', 1, 0}, {'p', 2, 1}, {'p', 3, 2}, {'p', 4, 3}, {'p', 5, 4}, {'p', 6, 5}, {'p', 7, 0}},
                        new int[] {1, 2, 3, 4, 5, 6, 7});
        assertEquals(p ^ 1, shooter());
        // Only bit 8 left in the low 16 state bits: the 8 is the one ball still to play.
        assertEquals("on the 8", 0x100, FormationLayout.getStateBits() & 0xffff);
        shot(new int[][] {{'b', 8}, {'p', 8, 2}}, new int[] {8});
        assertEquals("the legal 8 wins", p ^ 1, CommandBuffer.getLinkedValue());
    }

    @Test
    public void eightBallFoulOnTheBreakOffersTheChoice() throws Exception {
        startMatch(1, true);
        lags();
        int p = shooter();
        GameEvent frame = CommandBuffer.getSelectEntry();
        // Potting the cue ball on the break leads to page 26, where item 62 is chosen below.
        shot(new int[][] {{'b', 1}, {'r', 1, 3}, {'p', 0, 0}}, new int[] {0});
        waitPage(26);
        assertEquals(p ^ 1, shooter());
        choose(26, 62);
        for (int i = 0; i < 300 && BattleScreen.gameState != 6; i++) Play.frames(1);
        assertTrue("a new rack", frame != CommandBuffer.getSelectEntry());
        assertEquals("the opponent breaks again", p, shooter());
    }
}
