package unnamed;

import com.iplay.wcp2010.WCP2010;

/**
 * Match screen.
 * Drives the game states and the shot, turn and frame events of a match.
 */
public class BattleScreen extends BilliardsControl {

    /** Current, sub and previous game state. */
    public static int gameState = 11;
    /**
     * subState 1 runs the simulation, 2 waits for evaluation, 3 plays the replay, and 4 follows
     * it.
     */
    public static int subState = 11;
    public static int previousState = 11;

    public static int lastSlot = 1;
    public static int modeFlag = 0;
    public static boolean restarting = false;
    private static boolean paused = false;
    public static int occupiedMask;
    private static boolean flagA = false;
    public static int lastIndex = -1;
    /**
     * -1 while a head entry exists. In mode 0 it is a zero-based ball index; otherwise a group
     * code from chooseTarget.
     */
    public static int targetSlot = -1;
    /**
     * 2 blocks the switch to cue placement, and handleShotResult sets 0 or 1.
     */
    public static int turnMode = 0;
    public static boolean inputBlocked = false;
    public static boolean checked = false;
    public static boolean resetPending = true;
    public static boolean breakDone = false;
    /**
     * Input to getPower and to the strength set on entering state 5.
     */
    public static int timeLeft;
    public static boolean exitFlag = false;
    private static int baseSlots = 20;
    private static int extraSlots = 10;
    /**
     * 30 slots: 20 base plus 10 extra.
     */
    public static int totalSlots = baseSlots + extraSlots;
    public static int[] slotX = new int[totalSlots];
    public static int[] slotY = new int[totalSlots];
    public static int[] slotFlags = new int[totalSlots];
    public static int[] slotTimes = new int[totalSlots];
    public static boolean cuePlaced;
    public static int focusBall = 0;
    public static boolean waitingInput = false;
    public static boolean shotReady = false;
    public static boolean aiPending = false;
    public static boolean hintShown = false;
    public static boolean shotAllowed = true;
    public static boolean sentinelFlag = false;
    private static boolean ready = false;
    /** Floating score labels: points, label text id and age. */
    public static int[][] scoreEntries = new int[10][3];
    public static GameEvent[] eventPool;
    /** Positions of the floating score labels. */
    public static Vector2[] pointPool;
    /** Text widths of the floating score labels. */
    public static int[] entryWidths = new int[10];
    public static int entryBase = 0;
    /**
     * The first entryCount labels, from index 0, are live.
     */
    public static int entryCount = 0;

    public static OptionsScreen hud;
    public static boolean finishing = false;
    public static boolean suspended = false;
    public static boolean aborted = false;
    /**
     * Indexed by award id, and granted and cleared by flushSoundFlags after playback.
     */
    public static boolean[] pendingAwards = new boolean[21];
    /** Cue ball placement is valid. */
    public static boolean cuePlacementValid = false;
    public static boolean aimChanged = false;
    public static boolean hintVisible = false;
    public static boolean enabled = false;
    public static boolean turbo = false;
    /** Playback frame bookkeeping. */
    public static boolean newFrame = true;
    public static int frameIndex = 0;
    /** Power/spin widget flags. */
    public static boolean needsRefresh = false;
    public static boolean pendingAction = false;
    public static boolean confirmed = false;
    public static boolean animationDone = false;
    public static boolean showHints = false;
    public static boolean hintsDismissed = false;
    public static boolean soundBlocked = false;
    public static int matchState = 0;
    public static int battleState = 0;
    public static int restoredGame = 0;

    public BattleScreen(int x, int y, int w, int h) {
        super(x, y, w, h);
        // Same value that refreshState and entering state 0 write back.
        flags = 1611661311;
        setAFlag(65733, true);
        setRank(0);
    }

    /* Creates the balls and their solvers and arranges the table. */
    public final void setupBoard() {
        CommandBuffer.initPool();
        BilliardsControl.balls = new Ball[16];
        BilliardsControl.simBalls = new Ball[16];
        BilliardsControl.engines = new Solver[16];
        // Each index shares one Solver between the live ball and its simulation twin. Every ball
        // starts parked at z 5000 with all 0xe bits set.
        for (int i = 15; i >= 0; i--) {
            BilliardsControl.engines[i] = new Solver();
            BilliardsControl.balls[i] = new Ball(0, i, BilliardsControl.engines[i]);
            BilliardsControl.balls[i].flags |= 0xe;
            BilliardsControl.balls[i].setCoords(0, 0, 5000);
            BilliardsControl.simBalls[i] = new Ball(0, i, BilliardsControl.engines[i]);
            BilliardsControl.simBalls[i].flags |= 0xe;
        }
        // Cursors are reset only once all 32 balls exist. Each Solver is reset twice, once through
        // each of its balls.
        for (int i = 15; i >= 0; i--) {
            BilliardsControl.balls[i].solver.resetCursor();
            BilliardsControl.simBalls[i].solver.resetCursor();
        }
        FormationLayout.reset();
        FormationLayout.applyLayout(BilliardsControl.balls, 5, false);
        BilliardsControl.initTable();
        BilliardsControl.initCamera();
        BilliardsControl.initCue();
        System.gc();
    }

    public static void copyToSim() {
        // Only indices below activeSlots are copied; simulation balls beyond that keep whatever
        // they held.
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
            BilliardsControl.simBalls[i].position.set(BilliardsControl.balls[i].position);
            BilliardsControl.simBalls[i].setVelocity(BilliardsControl.balls[i].velocity);
            BilliardsControl.simBalls[i].flags = BilliardsControl.balls[i].flags;
            BilliardsControl.simBalls[i].slotType = BilliardsControl.balls[i].slotType;
            BilliardsControl.simBalls[i].rank = BilliardsControl.balls[i].rank;
            BilliardsControl.simBalls[i].syncState();
            // Both sides sync after the copy, and the simulation scale goes back to 1000.
            BilliardsControl.balls[i].syncState();
            BilliardsControl.simBalls[i].setScale(1000);
        }
    }

    public static void clearDrawFlags() {
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
            BilliardsControl.balls[i].drawFlags = -1;
        }
    }

    /* Prepares the shot simulation. */
    public static final void prepareSimulation() {
        BilliardsControl.simTime = 0;
        CommandBuffer.reset();
        CommandBuffer.setPhase(FormationLayout.getStateBits());
        resetScoreEntries();
        Solver.resetAll();
    }

    public static final void restoreBoard() {
        // Rewinds for the replay. Solver slots, draw flags and the command cursor are reset, and
        // subState 3 hands the rest to playback in onTimeAdvance.
        Solver.resetSlots(BilliardsControl.simBalls, FormationLayout.activeSlots);
        clearDrawFlags();
        CommandBuffer.resetCursor();
        CommandBuffer.setPhase(FormationLayout.getStateBits());
        BilliardsControl.simTime = 0;
        newFrame = true;
        frameIndex = 0;
        restarting = true;
        modeFlag = 0;
        subState = 3;
        FormationLayout.restoreLayout(BilliardsControl.balls, FormationLayout.savedSlots);
        FormationLayout.getFocusedSlot().setActive(false);
    }

    public static final void loadBoard(Chain[] bounds, int state, int value) {
        // Phase and state bits are set before anything reads them. After the layout is copied to
        // the simulation, the steps of prepareSimulation apart from setPhase follow.
        CommandBuffer.setPhase(state);
        FormationLayout.setStateBits(state);
        Solver.resetSlots(BilliardsControl.simBalls, FormationLayout.activeSlots);
        clearDrawFlags();
        CommandBuffer.resetCursor();
        BilliardsControl.simTime = 0;
        newFrame = true;
        frameIndex = 0;
        restarting = true;
        modeFlag = 0;
        FormationLayout.restoreLayout(BilliardsControl.balls, bounds);
        copyToSim();
        BilliardsControl.simTime = 0;
        CommandBuffer.reset();
        resetScoreEntries();
        Solver.resetAll();
        FormationLayout.getFocusedSlot().setActive(false);
        FormationLayout.getFocusedSlot().restoreTotal(value);
    }

    /* Tells whether the ball can stand where it is without touching another ball. */
    public static final boolean canPlaceBall(Ball ball) {
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
            // Parked balls, with all three 0xe bits set, are skipped, and so is the ball itself.
            // findCollision returning anything but -1 counts as contact. With no active slots the
            // method returns true.
            if ((BilliardsControl.balls[i].flags & 0xe) != 14) {
                if (i != ball.index && BilliardsControl.balls[i].findCollision(ball, false) != -1) {
                    return false;
                }
            }
        }
        return true;
    }

    /* Sets up a new shot. */
    private final void beginShot() {
        inputBlocked = false;
        // Phase 2 starts in turnMode 2. That makes prepareTurn skip cue placement and stops
        // hitTestChild from switching to it.
        if (FormationLayout.getPhaseBits(-1) == 2) {
            turnMode = 2;
        } else {
            turnMode = 0;
        }
        // timeLeft feeds getPower and the state 5 strength. It is 750 at a new shot and 1000 at
        // each turn.
        timeLeft = 750;
        BilliardsControl.setAimAngle(0);
        targetSlot = 0;
        waitingInput = false;
        aiPending = false;
        shotReady = false;
        FormationLayout.resetTurnState();
        setGameState(11);
        ShotPlanner.initialize(FormationLayout.activeSlots, 6, BilliardsControl.cushionEnds, BilliardsControl.pocketDirs, BilliardsControl.balls, 1000);
    }

    private final void beginTurn() {
        targetSlot = 0;
        focusBall = -1;
        CommandBuffer.reset();
        BilliardsControl.setAimAngle(0);
        waitingInput = false;
        aiPending = false;
        shotReady = false;
        FormationLayout.tickAll();
        OptionsScreen.layoutWidgets();
    }

    private final void prepareTurn() {
        timeLeft = 1000;
        BilliardsControl.zoom = 256;
        BilliardsControl.resetView();
        // XOR 1 names the other side, whose track is reset if its button is still pressed.
        if (hud.isPressed(FormationLayout.getFocusIndex() ^ 1)) {
            OptionsScreen.resetTrack(FormationLayout.getFocusIndex() ^ 1);
        }
        Config.update();
        hud.setPressed(FormationLayout.getFocusIndex());
        hud.updateInput();
        if (CommandBuffer.hasPositionalFlag()) {
            if (FormationLayout.getPhaseBits(-1) == 2) {
            }
        }
        // Only phase 0 saves the game between turns.
        if (FormationLayout.getPhaseBits(-1) == 0) {
            GameState.captureState(BilliardsControl.balls, FormationLayout.getFocusIndex(),
                            FormationLayout.getSlotIds(), FormationLayout.getSlotCounts(), turnMode,
                            CommandBuffer.getRecordEntry(), FormationLayout.getStateBits());
        }
        setFrameHigh(-1);
        // turnMode 2, or a nonzero slot state, goes straight to aiming (state 0). Otherwise cue
        // placement (state 6) comes first.
        if (turnMode == 2 || FormationLayout.getSlotState(FormationLayout.getFocusIndex()) != 0) {
            setGameState(0);
        } else {
            setGameState(6);
        }
    }

    public static void flushSoundFlags() {
        // pendingAwards is indexed by award id. Each set entry is granted once and cleared.
        for (int i = 0; i < pendingAwards.length; i++) {
            if (pendingAwards[i]) {
                GameScreen.view.grantAward(i, 0);
                pendingAwards[i] = false;
            }
        }
    }

    public static final void checkFrameWinner() {
        FormationLayout.getSlot(CommandBuffer.getSelectValue()).recordFrame();
        int winner = -1;
        // diff is the number of frames still to play. A side wins once the other cannot reach it
        // even by winning all of them. At bestOf 5 and 3 to 1, diff is 1 and 1 + 1 < 3, so 0 wins;
        // at 2 to 1, diff is 2 and nobody has won yet.
        int diff = FormationLayout.bestOf - (FormationLayout.getSlot(0).getFrames() + FormationLayout.getSlot(1).getFrames());
        if (FormationLayout.getSlot(0).getFrames() + diff < FormationLayout.getSlot(1).getFrames()) {
            winner = 1;
        }
        if (FormationLayout.getSlot(1).getFrames() + diff < FormationLayout.getSlot(0).getFrames()) {
            winner = 0;
        }
        // handleTurnEvent treats a linked value of -1 as no winner yet.
        if (winner != -1) {
            CommandBuffer.setLinkedValue(winner);
        }
        if (FormationLayout.getPhaseBits(-1) == 0) {
            // Phase 0 only. A win by index 1 clears the saved game. Otherwise the state is saved
            // for the other player with a fresh entry: it is flagged 134217728, the bit
            // processEvent sends to handleBreakEvent, when index 0 won, and 262144 otherwise.
            if (winner == 1) {
                GameState.resetState();
            } else {
                GameEvent event = CommandBuffer.createValued(FormationLayout.getFocusIndex());
                if (FormationLayout.getPhaseBits(-1) != 2) {
                    if (winner == 0) {
                        event.addFlags(134217728);
                    } else {
                        event.addFlags(262144);
                    }
                }
                OptionsScreen.setTrackText(0, 1);
                OptionsScreen.setTrackText(1, 1);
                FormationLayout.resetTurnState();
                OptionsScreen.setTrackMarker(0, 0);
                OptionsScreen.setTrackMarker(1, 0);
                GameState.captureState(BilliardsControl.balls, FormationLayout.selectedPlayer ^ 1,
                                FormationLayout.getSlotIds(), FormationLayout.getSlotCounts(), turnMode,
                                event, FormationLayout.getStateBits());
            }
        }
    }

    private static final void finishFrame() {
        resetFrame();
    }

    private static final void resetFrame() {
        // Only phase 0 keeps frames. Slot 1 resets its frames before Deck.advance, then both
        // counts are set to 0. The saved state then starts from a break entry for the other
        // player.
        if (FormationLayout.getPhaseBits(-1) != 0) {
            return;
        }
        OptionsScreen.setTrackText(0, 1);
        OptionsScreen.setTrackOffset(0, 0);
        OptionsScreen.setTrackText(1, 1);
        OptionsScreen.setTrackOffset(1, 0);
        FormationLayout.getSlot(1).resetFrames();
        Deck.advance();
        FormationLayout.getSlot(0).setFrames(0);
        FormationLayout.getSlot(1).setFrames(0);
        GameState.playerCounters[1] = 0;
        GameEvent event = CommandBuffer.createValued(FormationLayout.getFocusIndex());
        event.addFlags(134217728);
        GameState.captureState(BilliardsControl.balls, FormationLayout.selectedPlayer ^ 1,
                        FormationLayout.getSlotIds(), FormationLayout.getSlotCounts(), turnMode,
                        event, FormationLayout.getStateBits());
    }

    public static final void restoreGameState() {
        // bestOf and the two slot values come from Deck, not from the saved state.
        FormationLayout.bestOf = Deck.weights[Deck.getIndex()];
        FormationLayout.setSlotValue(0, Deck.pick);
        FormationLayout.setSlotValue(1, Deck.current());
        CommandBuffer.getCurrent().markSettled();
        CommandBuffer.getCurrent().setParent(CommandBuffer.createLinked(FormationLayout.getSlotValue(0), FormationLayout.getSlotValue(1), Deck.weights[Deck.getIndex()]));
        FormationLayout.setStateBits(GameState.savedStateBits);
        // Bit 27 is the break bit, and a state saved with it keeps only the linked entry. With
        // 262144 set, the linked and select entries are rebuilt. Otherwise the valued entry, the
        // record flags and layout 18 follow as well.
        if ((GameState.eventFlags & (1 << 27)) == 0) {
            if ((GameState.eventFlags & 262144) != 0) {
                CommandBuffer.getLinkedEntry().markSettled();
                CommandBuffer.getLinkedEntry().setParent(CommandBuffer.createSelect(GameState.currentPlayer));
            } else {
                CommandBuffer.getLinkedEntry().markSettled();
                CommandBuffer.getLinkedEntry().setParent(CommandBuffer.createSelect(GameState.currentPlayer));
                CommandBuffer.getSelectEntry().markSettled();
                CommandBuffer.getSelectEntry().setParent(CommandBuffer.createValued(GameState.currentPlayer));
                CommandBuffer.getRecordEntry().setFlags(GameState.eventFlags);
                FormationLayout.applyLayout(BilliardsControl.balls, 18, false);
            }
        }
        turnMode = GameState.activeBall;
        if (CommandBuffer.hasPositionalFlag()) {
        }
        ShotPlanner.initialize(FormationLayout.activeSlots, 6, BilliardsControl.cushionEnds, BilliardsControl.pocketDirs, BilliardsControl.balls, 1000);
        OptionsScreen.layoutWidgets();
        OptionsScreen.setTrackOffset(0, GameState.playerCounters[0]);
        OptionsScreen.setTrackOffset(1, GameState.playerCounters[1]);
        FormationLayout.getSlot(0).setScore(GameState.playerScores[0]);
        FormationLayout.getSlot(1).setScore(GameState.playerScores[1]);
        for (int i = 0; i < 2; i++) {
            // Streaks are rebuilt by calling incrementStreak playerStats[i] times.
            for (int k = 0; k < GameState.playerStats[i]; k++) {
                FormationLayout.getSlot(i).incrementStreak();
            }
            FormationLayout.getSlot(i).setActive(true);
            OptionsScreen.setTrackMarker(i, GameState.playerScores[i]);
            OptionsScreen.setTrackText(i, GameState.playerStats[i] + 1);
        }
        FormationLayout.getSlot(0).setFrames(GameState.playerCounters[0]);
        FormationLayout.getSlot(1).setFrames(GameState.playerCounters[1]);
        // The last write wins, so the state bits end as saved whatever the calls above changed.
        FormationLayout.setStateBits(GameState.savedStateBits);
    }

    /* Leaves only the cue ball on the table, at its start position. */
    private static final void setupSingleBall() {
        // With activeSlots at 1, every loop over the active slots sees only the cue ball. The
        // other 15 balls are parked at z 5000 with all 0xe bits set in both arrays, which
        // canPlaceBall and the table masks skip.
        FormationLayout.activeSlots = 1;
        BilliardsControl.balls[0].setVelocity(0, 0, 0);
        BilliardsControl.balls[0].setSpin(0, 0);
        BilliardsControl.balls[0].setScale(1000);
        BilliardsControl.balls[0].setMoveStage(0);
        BilliardsControl.balls[0].flags = 0;
        BilliardsControl.balls[0].setPosition(new Vector2(FormationLayout.POSITIONS[6], FormationLayout.POSITIONS[7], -1000));
        for (int j = 1; j < 16; j++) {
            BilliardsControl.balls[j].position.z = 5000;
            BilliardsControl.balls[j].flags |= 0xe;
            BilliardsControl.simBalls[j].position.z = 5000;
            BilliardsControl.simBalls[j].flags |= 0xe;
        }
        // turnMode 2 blocks the switch to cue placement.
        turnMode = 2;
        ShotPlanner.initialize(FormationLayout.activeSlots, 6, BilliardsControl.cushionEnds, BilliardsControl.pocketDirs, BilliardsControl.balls, 1000);
        BilliardsControl.setAimAngle(0);
    }

    private static final void evaluateChallengeShot() {
        GameEvent event = CommandBuffer.getRecordEntry();
        int idx = CommandBuffer.findPartnerFrom(0, 0, 16384);
        boolean cfell = CommandBuffer.findWithFlag(0, 0) != -1;
        // 0x800 is set in any of these cases: no partner with 16384 exists from index 0, the cue
        // ball fell, the first partner's second value is not 3, or a second partner follows it.
        if (idx == -1 || cfell != false) {
            event.setFlags(event.getFlags() | 0x800);
        } else if (CommandBuffer.secondOf(idx) != 3) {
            event.setFlags(event.getFlags() | 0x800);
        }
        if (CommandBuffer.findPartnerFrom(idx + 1, 0, 16384) != -1) {
            event.setFlags(event.getFlags() | 0x800);
        }
        // The head value is the distance of the simulated cue ball's y from -tableDims[1]. For
        // example, y -2500 with tableDims[1] 3000 gives 500. handleShotResult treats the smaller
        // value as the winner.
        int delta = Math.abs(BilliardsControl.simBalls[0].getPosition().y + BilliardsControl.tableDims[1]);
        CommandBuffer.addToHead(FormationLayout.getFocusIndex(), delta);
    }

    private static final void evaluateBlackballShot() {
        occupiedMask = FormationLayout.getStateBits();
        boolean earlyFoul = (FormationLayout.getSlotState(FormationLayout.getFocusIndex() ^ 1) == 1);
        GameEvent event = CommandBuffer.getRecordEntry();
        paused = FormationLayout.isExtraFlagSet(-1);
        int slot = CommandBuffer.buildMask();
        int mask = 0;
        // Bit j is set for each object ball still on the table in the simulation, meaning all its
        // 0xe bits are clear. For example, balls 3 and 8 left give 0x108. The cue ball, index 0,
        // is never in the mask.
        for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
            if ((BilliardsControl.simBalls[j].flags & 0xe) == 0) {
                mask |= 1 << j;
            }
        }
        // groupMask keeps only the balls on the table whose bits are also set in the state bits.
        int groupMask = mask & occupiedMask;
        int numz = 1;
        // With the positional flag, or while paused, numz is 0, and cmoved then needs
        // firstOfKind() below 0.
        if (CommandBuffer.hasPositionalFlag() || paused) {
            numz = 0;
        }
        int b = CommandBuffer.countBase();
        int B = CommandBuffer.countAlt();
        boolean cmoved = (CommandBuffer.firstOfKind() < numz && slot == 0);
        boolean covered = CommandBuffer.hasRecord() && !paused || CommandBuffer.isEmpty();
        boolean cfell = CommandBuffer.findWithFlag(0, 0) != -1;
        boolean bfell = CommandBuffer.findWithFlag(0, 8) != -1;
        // mismatch means a ball flagged 8 was pocketed while covered held, while group balls
        // stayed on the table, or while the cue ball fell.
        boolean mismatch = bfell && (covered || groupMask != 0 || cfell);
        // While paused, the cmoved and covered results are dropped and the alt count is folded
        // into the base count, so the B > 0 && b == 0 case cannot fire.
        if (paused) {
            cmoved = false;
            covered = false;
            if (B != 0) {
                b += B;
                B = 0;
            }
        }
        if (bfell) {
            event.addFlags(65536);
        }
        if (covered || cfell || mismatch || cmoved || (B > 0 && b == 0)) {
            event.addFlags(2048);
            CommandBuffer.markBonus();
            FormationLayout.setExtraFlag();
            if (covered)
                event.addFlags(32768);
            if (cfell)
                event.addFlags(131072);
            // Under the positional flag, a mismatch takes back 2048 and 524288 and clears the
            // extra flag set just above.
            if (mismatch && CommandBuffer.hasPositionalFlag()) {
                FormationLayout.clearExtraFlag();
                event.removeFlags(2048);
                event.removeFlags(524288);
            }
            if (cmoved)
                event.addFlags(16384);
        } else if (b > 0 || paused) {
            if (!CommandBuffer.hasPositionalFlag()
                    && !paused
                    && FormationLayout.isKindC(occupiedMask)
                    && (FormationLayout.getStateBits() & 0x1000000) == 0) {
                // Bits 1 to 7 (0xfe) and 9 to 15 (0xfe00) of the pocketed mask are the two groups.
                // A group is assigned only when the pocketed balls all come from one group, never
                // on a mixed shot, and not once state bit 0x1000000 is set. Flag 512 makes
                // handleShotEvent call assignGroup.
                if ((slot & 0xfe) != 0
                        && (slot & 0xfe00) == 0) {
                    FormationLayout.setSlotKind(2097152);
                    event.addFlags(512);
                } else if ((slot & 0xfe00) != 0
                        && (slot & 0xfe) == 0) {
                    FormationLayout.setSlotKind(4194304);
                    event.addFlags(512);
                }
            }
        } else {
            // Nothing was pocketed. In phase 2 the focused slot's turn also ends.
            CommandBuffer.markBonus();
            if (FormationLayout.getPhaseBits(-1) == 2) {
                OptionsScreen.setTrackText(0, 1);
                FormationLayout.getFocusedSlot().endTurn();
            }
        }
        updateTargets(mask);
        // The extra flag is cleared only after updateTargets has run with it still set.
        if (paused) {
            FormationLayout.clearExtraFlag();
        }
    }

    private static final void evaluateEightBallShot() {
        GameEvent timing = CommandBuffer.getRecordEntry();
        occupiedMask = FormationLayout.getStateBits();
        int mask = 0;
        int slot = CommandBuffer.buildMask();
        for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
            if ((BilliardsControl.simBalls[j].flags & 0xe) == 0) {
                mask |= 1 << j;
            }
        }
        int numz = 1;
        // With the positional flag numz is 4, so cleared holds for firstOfKind() values up to 3
        // when nothing was pocketed.
        if (CommandBuffer.hasPositionalFlag()) {
            numz = 4;
        }

        int b = CommandBuffer.countBase();
        int B = CommandBuffer.countAlt();
        boolean cmoved = CommandBuffer.hasRecord();
        boolean cfell = CommandBuffer.findWithFlag(0, 0) != -1;
        boolean bfell = CommandBuffer.findWithFlag(0, 8) != -1;
        boolean mismatch = bfell && (CommandBuffer.findSlot(0, 8) != -1 || cmoved || cfell);
        boolean cleared = (CommandBuffer.firstOfKind() < numz && slot == 0);
        if (bfell)
            timing.addFlags(65536);
        if (cmoved || cfell || mismatch || cleared) {
            timing.addFlags(2048);
            CommandBuffer.markBonus();
            if (cmoved)
                timing.addFlags(32768);
            if (cfell)
                timing.addFlags(131072);
            // Here the positional flag takes back 2048 and 524288 on a mismatch only when the cue
            // ball did not fall.
            if (mismatch && CommandBuffer.hasPositionalFlag() && !cfell) {
                timing.removeFlags(2048);
                timing.removeFlags(524288);
            }
            if (cleared)
                timing.addFlags(16384);
        } else if (b > 0) {
            if (!CommandBuffer.hasPositionalFlag()) {
                if (FormationLayout.isKindC(occupiedMask) && (FormationLayout.getStateBits() & 0x1000000) == 0) {
                    if ((slot & 0xfe) != 0
                            && (slot & 0xfe00) == 0) {
                        timing.addFlags(512);
                        FormationLayout.setSlotKind(2097152);
                    } else if ((slot & 0xfe00) != 0
                            && (slot & 0xfe) == 0) {
                        timing.addFlags(512);
                        FormationLayout.setSlotKind(4194304);
                    }
                }
            } else {
                timing.removeFlags(524288);
            }
        } else {
            CommandBuffer.markBonus();
            if (FormationLayout.getPhaseBits(-1) == 2) {
                OptionsScreen.setTrackText(0, 1);
                FormationLayout.getFocusedSlot().endTurn();
            }
        }
        updateTargets(mask);
    }

    private static final void evaluateNineBallShot() {
        FormationLayout.getStateBits();

        GameEvent event = CommandBuffer.getRecordEntry();
        int slot = CommandBuffer.buildMask();
        int numz = 1;
        if (CommandBuffer.hasPositionalFlag()) {
            numz = 4;
        }
        // The marked flag overrides the positional flag. numz becomes 0, and both covered and
        // cleared are forced false.
        if (CommandBuffer.hasMarkedFlag()) {
            numz = 0;
        }
        boolean covered = CommandBuffer.isEmpty() || CommandBuffer.hasRecord();
        if (CommandBuffer.hasMarkedFlag()) {
            covered = false;
        }
        boolean cfell = CommandBuffer.findWithFlag(0, 0) != -1;
        // Ball 9 pocketed adds 8192 both in the 2048 branch and in the pocketing branch.
        boolean q9in = CommandBuffer.findWithFlag(0, 9) != -1;
        boolean mismatch = q9in && (covered || cfell);
        boolean cleared = (CommandBuffer.firstOfKind() < numz && !CommandBuffer.hasMarkedFlag() && slot == 0);
        if (covered || cfell || mismatch || cleared) {
            event.addFlags(2048);
            CommandBuffer.markBonus();
            if (covered)
                event.addFlags(32768);
            if (cfell)
                event.addFlags(131072);
            if (cleared)
                event.addFlags(16384);
            if (q9in)
                event.addFlags(8192);
        } else if (CommandBuffer.hasMarkedFlag()) {
            // Under the marked flag with no other condition, 4096 is swapped for 2048.
            event.removeFlags(4096);
            event.addFlags(2048);
        } else if (slot != 0) {
            if (q9in)
                event.addFlags(8192);
            // Something was pocketed without any of the conditions above, so 524288 is removed.
            event.removeFlags(524288);
        } else {
            CommandBuffer.markBonus();
            if (FormationLayout.getPhaseBits(-1) == 2) {
                OptionsScreen.setTrackText(0, 1);
                FormationLayout.getFocusedSlot().endTurn();
            }
        }
        // Mode 0 targets are taken from the simulated balls, so no mask is passed.
        updateTargets(0);
    }

    private final void handleShotResult(GameEvent event) {
        turnMode = 2;
        int resultFlags = 0;
        FormationLayout.getFocusedSlot().shotCount++;
        // Controller 1 is the ShotPlanner side, and it gets no tip.
        int cpuTurn = FormationLayout.getSlot(FormationLayout.getFocusIndex()).getController() == 1 ? 1 : 0;
        if (CommandBuffer.canAct() && cpuTurn == 0 && CommandBuffer.hasHeadFlag() == false) {
            showTip(6, CommandBuffer.pendingEvent(), 8192, false);
        }
        int mask = 0;
        for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
            if ((BilliardsControl.balls[j].flags & 0xe) == 0) {
                mask |= 1 << j;
            }
        }
        // With the bias flag, turnMode becomes 0 in mode 2 and 1 otherwise. Without it, turnMode
        // stays 2 unless a branch below changes it.
        if (CommandBuffer.hasBiasFlag()) {
            if (FormationLayout.getModeBits(-1) == 2) {
                turnMode = 0;
            } else {
                turnMode = 1;
            }
        }
        // Head-flag (lag) shots end here, without captureState and without zeroing runCount. The
        // first valid one only sets breakDone and parks every ball but the cue ball. The next one
        // compares the two head values, and the smaller wins.
        if (CommandBuffer.hasHeadFlag()) {
            if (CommandBuffer.canAct()) {
            }
            if ((event.getFlags() & 0x800) == 0) {
                if (!breakDone) {
                    BilliardsControl.cameraTarget.set(BilliardsControl.balls[0].position);
                    BilliardsControl.cameraTarget.x = BilliardsControl.tableDims[0] * 2 / 3;
                    breakDone = true;
                    CommandBuffer.markBonus();
                    setupSingleBall();
                } else if (CommandBuffer.getHeadValueAt(0) < CommandBuffer.getHeadValueAt(1)) {
                    CommandBuffer.setHeadValue(0);
                    if (FormationLayout.getPhaseBits(-1) != 1) {
                        // lagsWon counts lags won by index 0 outside phase 1. Award 13 is granted
                        // on the tenth win and on every win after it.
                        Progress.lagsWon++;
                        if (Progress.lagsWon >= 10) {
                            GameScreen.view.grantAward(13, 0);
                        }
                    }
                } else {
                    CommandBuffer.setHeadValue(1);
                }
                // Award 0 needs index 0 to have shot with a head value below 2710.
                if (FormationLayout.getFocusIndex() == 0 && CommandBuffer.getHeadValueAt(0) < 2710 && FormationLayout.getPhaseBits(-1) != 1) {
                    GameScreen.view.grantAward(0, 0);
                }
            } else {
                // A lag shot carrying 0x800 gives the lag to the other side at once.
                if (FormationLayout.getPhaseBits(-1) != 1 && FormationLayout.getFocusIndex() == 1) {
                    Progress.lagsWon++;
                    if (Progress.lagsWon >= 10) {
                        GameScreen.view.grantAward(13, 0);
                    }
                }
                CommandBuffer.setHeadValue(FormationLayout.getFocusIndex() ^ 1);
            }
            return;
        }
        if (CommandBuffer.canAct()) {
            if (CommandBuffer.hasPositionalFlag() && FormationLayout.getModeBits(-1) != 0) {
                resultFlags |= 0x40000;
                if (CommandBuffer.hasSkipFlag() && FormationLayout.getModeBits(-1) == 1) {
                    resultFlags |= 0x10000;
                }
            } else {
                if (FormationLayout.getModeBits(-1) != 2) {
                    turnMode = 1;
                }
                if (!CommandBuffer.hasSkipFlag() && FormationLayout.getModeBits(-1) == 2 && !CommandBuffer.hasBiasFlag()) {
                    resultFlags |= 0x800;
                }
                if (CommandBuffer.hasAltFlag()) {
                    FormationLayout.dispatchState(BilliardsControl.balls[9]);
                }
            }
            int msgi = 164;
            if (!CommandBuffer.hasBiasFlag()) {
                if (CommandBuffer.hasSkipFlag()) {
                    msgi = 179;
                } else if (CommandBuffer.hasChainFlag()) {
                    msgi = 157;
                } else if (CommandBuffer.hasLinkFlag()) {
                    msgi = 167;
                }
            }
            // Text 164 is shown as it is. The other texts are passed as the argument of text 156.
            if (msgi == 164) {
                showMessage(4, BitmapFont.getString(msgi), CommandBuffer.pendingEvent(), 8192, null);
            } else {
                int[] args = new int[1];
                args[0] = msgi;
                showMessage(4, BitmapFont.formatWithInts(156, args), CommandBuffer.pendingEvent(), 8192, null);
            }
            BilliardsControl.resetView();
        } else {
            if (CommandBuffer.hasPositionalFlag()) {
                if (FormationLayout.getModeBits(-1) != 0 && CommandBuffer.hasSkipFlag()) {
                    if (FormationLayout.getModeBits(-1) != 2) {
                        FormationLayout.dispatchState(BilliardsControl.balls[8]);
                        resultFlags |= 0x40000;
                    }
                }
                if (FormationLayout.getPhaseBits(-1) == 3 && CommandBuffer.hasBonusFlag()) {
                    event.removeFlags(524288);
                }
            }
            if (FormationLayout.getFocusedValue() == 0) {
                GameData.recordStats(FormationLayout.getFocusedSlot().getBreaks());
            }
        }
        // resultFlags is stored in value 2 of the event even when it is 0.
        event.setValue(2, resultFlags);
        if (FormationLayout.getPhaseBits(-1) == 0) {
            GameState.captureState(BilliardsControl.balls, FormationLayout.getFocusIndex(),
                            FormationLayout.getSlotIds(), FormationLayout.getSlotCounts(), turnMode,
                            CommandBuffer.getRecordEntry(), FormationLayout.getStateBits());
        }
        // runCount drives awards 4 and 5 in addScore and starts over after each shot result.
        FormationLayout.runCount = 0;
    }

    public static final void applyShotOutcome() {
        if (CommandBuffer.canAct()) {
            if (CommandBuffer.hasPositionalFlag() && FormationLayout.getModeBits(-1) != 0) {
                if (CommandBuffer.hasSkipFlag())
                    FormationLayout.dispatchState(BilliardsControl.balls[8]);
            } else {
                if (CommandBuffer.hasSkipFlag())
                    CommandBuffer.setCurrentValue(FormationLayout.getFocusIndex() ^ 1);
                if (CommandBuffer.hasAltFlag()) {
                    FormationLayout.dispatchState(BilliardsControl.balls[9]);
                }
            }
        } else {
            if (CommandBuffer.hasPositionalFlag()) {
                if (FormationLayout.getModeBits(-1) != 0) {
                    if (CommandBuffer.hasSkipFlag()) {
                        if (FormationLayout.getModeBits(-1) == 2) {
                            GameEvent event = CommandBuffer.createSelect(FormationLayout.getFocusIndex());
                            CommandBuffer.getLinkedEntry().setParent(event);
                        } else {
                            FormationLayout.dispatchState(BilliardsControl.balls[8]);
                        }
                    }
                }
            } else if (CommandBuffer.hasSkipFlag()) {
                CommandBuffer.setCurrentValue(FormationLayout.getFocusIndex());
            }
            if (CommandBuffer.hasAltFlag()) {
                CommandBuffer.setCurrentValue(FormationLayout.getFocusIndex());
            }
        }
        // In phase 2, canAct finishes the current entry with 1048576 at once. Otherwise, once no
        // ball in the state bits is left on the table, it finishes with 2097152 if slot 0's total
        // reached the variant's first LEVEL_TIMINGS entry, and with 1048576 if not.
        if (FormationLayout.getPhaseBits(-1) == 2) {
            int stillmask = 0;
            for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
                if ((BilliardsControl.balls[j].flags & 0xe) == 0) {
                    stillmask |= 1 << j;
                }
            }
            if (CommandBuffer.canAct()) {
                CommandBuffer.getCurrent().addFlags(1048576);
                CommandBuffer.getCurrent().markFinished();
            } else {
                if ((stillmask & FormationLayout.getStateBits()) == 0) {
                    if (FormationLayout.getSlot(0).getTotal() >= FormationLayout.LEVEL_TIMINGS[FormationLayout.selectedVariant][0]) {
                        CommandBuffer.getCurrent().addFlags(2097152);
                    } else {
                        CommandBuffer.getCurrent().addFlags(1048576);
                    }
                    CommandBuffer.getCurrent().markFinished();
                }
            }
        }
        if (CommandBuffer.hasPositionalFlag()) {
            CommandBuffer.getRecordEntry().removeFlags(262144);
        }
    }

    public static final void updateTargets(int tableMask) {
        // In mode 0 the lowest-numbered simulated ball from 1 to 9 still on the table becomes the
        // slot bit. If none is left, nothing is set.
        if (FormationLayout.getModeBits(-1) == 0) {
            for (int j = 1; j <= 9; j++) {
                if ((BilliardsControl.simBalls[j].flags & 0xe) == 0) {
                    FormationLayout.setSlotBit(j);
                    return;
                }
            }
        } else {
            if (FormationLayout.getPhaseBits(-1) != 3 &&
                FormationLayout.getPhaseBits(-1) != 2 && !FormationLayout.isKindC(-1)) {
                if (CommandBuffer.hasBonusFlag()) {
                    FormationLayout.updateSlotKind(tableMask);
                }
            }
            // When none of the state-bit balls is in tableMask, kind 8388608 is set. chooseTarget
            // uses the same value for an empty high group.
            if ((tableMask & FormationLayout.getStateBits()) == 0) {
                FormationLayout.setSlotKind(8388608);
            }
        }
    }

    /** Chooses the target ball or ball group for the aiming helper. */
    public static final void chooseTarget(int cond) {

        // No target is chosen while a head entry exists.
        if (CommandBuffer.getHeadEntry() != null) {
            targetSlot = -1;
            return;
        }
        // -1 means the target is derived from the table. Kind A aims at 2097152, or at 19 once
        // balls 1 to 7 are gone. Kind B aims at 4194304, or at 8388608 once balls 9 to 15 are
        // gone. Kind C, or paused, allows both groups.
        if (cond == -1) {
            int stillmask = 0;
            for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
                if ((BilliardsControl.balls[j].flags & 0xe) == 0) {
                    stillmask |= 1 << j;
                }
            }
            if (!FormationLayout.isKindC(-1) && !paused) {
                if (FormationLayout.isKindA(-1)) {
                    cond = 2097152;
                    if ((stillmask & 0xfe) == 0) {
                        cond = 19;
                    }
                } else if (FormationLayout.isKindB(-1)) {
                    cond = 4194304;
                    if ((stillmask & 0xfe00) == 0) {
                        cond = 8388608;
                    }
                }
            } else {
                cond = 2097152 | 4194304;
            }
        }

        // Mode 0 takes the first ball from 1 to 10 still on the table and falls back to 1. The
        // decrement below makes it zero-based, so balls 1 and 2 gone with 3 live give 2.
        if (FormationLayout.getModeBits(-1) == 0) {
            targetSlot = 1;
            for (; targetSlot <= 10; targetSlot++) {
                if ((BilliardsControl.balls[targetSlot].flags & 0xe) == 0) {
                    break;
                }
            }
            if (targetSlot > 10) {
                targetSlot = 1;
            }
        } else {
            targetSlot = cond;
        }
        if (FormationLayout.getModeBits(-1) == 0) {
            targetSlot--;
        }
    }

    private static final void assignGroup(int emask) {
        if (FormationLayout.getPhaseBits(-1) == 3 ||
            FormationLayout.getPhaseBits(-1) == 2) {
            return;
        }
        int offset = 0;
        int empty = 0;
        int slot = 0;

        if (FormationLayout.getSlotState(1) == 1) {
            if (FormationLayout.getSlotState(FormationLayout.getFocusIndex()) == 0) {
                slot = emask == 2097152 ? empty : offset;
            } else {
                slot = emask == 2097152 ? offset : empty;
            }
        } else {
            slot = emask == 2097152 ? empty : offset;
        }
    }

    /** Plays a sound if sound effects are turned on. */
    public static final void playSound(int id, int volume) {
        if (!GameSettings.soundOn) {
            return;
        }
        SoundBank.playSound(id, volume);
    }

    /** Returns the next ball on the table that may be targeted, cycling from the last one. */
    public static final int nextTargetBall() {
        int slot0 = targetSlot;
        // In mode 1 the codes 20 and 21 become 16 and 17. 16 limits the search to balls 1 to 7 and
        // 17 to balls 9 and up; any other value searches 1 to activeSlots - 1.
        if (FormationLayout.getModeBits(-1) == 1) {
            slot0 -= 4;
        }
        int slot1 = 1;
        int slot = lastSlot + 1;
        int ohigher = FormationLayout.activeSlots - 1;
        if (slot0 == 16) {
            ohigher = 7;
        } else if (slot0 == 17) {
            slot1 = 9;
        }
        // A lastSlot outside the range restarts at the low end of the range, which is then checked
        // last.
        if (lastSlot > ohigher || lastSlot < slot1) {
            lastSlot = slot1;
            slot = slot1 + 1;
        }
        if (slot > ohigher) {
            slot = slot1;
        }
        // Searches cyclically from the ball after lastSlot for one that is on the table and has
        // its bit in the state bits. For example, range 1 to 7 with lastSlot 3 and ball 5
        // qualifying returns 5. If none qualifies, the loop ends back at lastSlot and returns it
        // unchanged, whether or not it qualifies.
        while (slot != lastSlot) {
            if ((BilliardsControl.balls[slot].flags & 0xe) == 0 &&
                (FormationLayout.getStateBits() & 1 << slot) != 0) {
                lastSlot = slot;
                return slot;
            }
            slot++;
            if (slot > ohigher) {
                slot = slot1;
            }
        }
        lastSlot = slot;
        return slot;
    }

    /* Evaluates the finished shot by the current rule set. */
    private static final void evaluateShot() {
        if (CommandBuffer.getHeadEntry() != null) {
            evaluateChallengeShot();
            return;
        }
        switch (FormationLayout.getModeBits(-1)) {
            case 0: {
                evaluateNineBallShot();
                break;
            }
            case 1: {
                evaluateEightBallShot();
                break;
            }
            case 2: {
                evaluateBlackballShot();
                break;
            }
            case 3: {
                return;
            }
        }
    }

    /** Computes the points for a scoring event. */
    public final static int computePoints(GameEvent event) {
        int points = 0;
        // Flag 0x8000 adds 50 and bumps the streak, so every call changes the streak. From the
        // second in a row, THRESHOLDS[5] is added, and in state 5 the record gets 1024, which
        // addScore turns into award 3. For example, the first gives 50 * 2 = 100 and the second
        // (50 + THRESHOLDS[5]) * 3.
        if ((event.getFlags() & 0x8000) != 0) {
            points += 50;
            FormationLayout.getFocusedSlot().incrementStreak();
            if (FormationLayout.getFocusedSlot().getStreak() > 1) {
                if (gameState == 5) {
                    CommandBuffer.getRecordEntry().addFlags(1024);
                }
                points += FormationLayout.THRESHOLDS[5];
            }
            return points * (FormationLayout.getFocusedSlot().getStreak() + 1);
        }
        // Other events add one threshold per type present and are multiplied by streak + 1 without
        // changing the streak.
        if (event.isTypeOne()) {
            points += FormationLayout.THRESHOLDS[0];
        }
        if (event.isTypeFour()) {
            points += FormationLayout.THRESHOLDS[3];
        }
        if (event.isTypeTwo()) {
            points += FormationLayout.THRESHOLDS[1];
        }
        if (event.isTypeEight()) {
            points += FormationLayout.THRESHOLDS[2];
        }
        if (event.hasFlagSixteen()) {
            points += FormationLayout.THRESHOLDS[4];
        }

        return points * (FormationLayout.getFocusedSlot().getStreak() + 1);
    }

    /* Creates the score label pools once and empties them. */
    private final static void resetScoreEntries() {
        if (pointPool == null) {
            pointPool = new Vector2[10];
            eventPool = new GameEvent[10];
            for (int i = 0; i < 10; i++) {
                pointPool[i] = new Vector2();
                eventPool[i] = new GameEvent(1);
            }
        }
        entryCount = 0;
        entryBase = 0;
    }

    /* Returns the text id of the label for a trick shot, or -1. */
    public final static int pointsLabel(GameEvent event) {
        // Only the first matching type gets a label, while computePoints adds all of them.
        if ((event.getFlags() & 0x8000) == 0) {
            if (event.isTypeOne()) {
                return 174;
            } else if (event.isTypeFour()) {
                return 175;
            } else if (event.isTypeTwo()) {
                return 177;
            } else if (event.isTypeEight()) {
                return 176;
            } else if (event.hasFlagSixteen()) {
                return 178;
            }
        }
        return -1;
    }

    /** Adds the points for a scoring event and queues a floating label for them. */
    public final static void addScore(GameEvent event) {
        int points = 0;
        // No points are added while canAct, the bias flag or the head flag holds.
        boolean noscore = CommandBuffer.canAct() || CommandBuffer.hasBiasFlag() || CommandBuffer.hasHeadFlag();
        if (noscore && FormationLayout.getPhaseBits(-1) == 2) {
            return;
        }
        if (noscore) {
            return;
        }
        if (points == 0) {
            points = computePoints(event);
        }
        // Awards count only in state 5 with focused value 0, in phases 0 and 2, without the
        // positional flag. Award 10 needs a 9-ball win in mode 0 or an 8-ball win in modes 1 and 2
        // while slot 1 has no breaks and no score. Awards 11 and 12 are granted from the 50th such
        // win on.
        if (gameState == 5 && FormationLayout.getFocusedValue() == 0) {
            if (!noscore && !CommandBuffer.hasPositionalFlag()
                && (FormationLayout.getPhaseBits(-1) == 0 || FormationLayout.getPhaseBits(-1) == 2)) {
                if ((event.getFlags() & 0x8000) == 0) {
                    FormationLayout.runCount++;
                    if ((event.getFlags() & 0x2000) != 0
                        && (event.getFlags() & 0x20) != 0) {
                            GameScreen.view.grantAward(1, 0);
                    }
                } else {
                    if (FormationLayout.getPhaseBits(-1) == 0) {
                        if (FormationLayout.getModeBits(-1) == 0 && event.getFirstValue() == 9) {
                            if (FormationLayout.getSlot(1).getBreaks() == 0 && FormationLayout.getSlot(1).getScore() == 0) {
                                GameScreen.view.grantAward(10, 0);
                            }
                            Progress.nineBallWins++;
                            if (Progress.nineBallWins >= 50)
                                GameScreen.view.grantAward(11, 0);
                        } else if ((FormationLayout.getModeBits(-1) == 1 || FormationLayout.getModeBits(-1) == 2) && event.getFirstValue() == 8) {
                            if (FormationLayout.getSlot(1).getBreaks() == 0 && FormationLayout.getSlot(1).getScore() == 0) {
                                GameScreen.view.grantAward(10, 0);
                            }
                            Progress.eightBallWins++;
                            if (Progress.eightBallWins >= 50)
                                GameScreen.view.grantAward(12, 0);
                        }
                    }
                    if ((CommandBuffer.getRecordEntry().getFlags() & 0x400) != 0)
                        GameScreen.view.grantAward(3, 0);
                    if ((CommandBuffer.getRecordEntry().getFlags() & 0x040) != 0)
                        GameScreen.view.grantAward(2, 0);
                }
                if (FormationLayout.runCount >= 3)
                    GameScreen.view.grantAward(4, 0);
                if (FormationLayout.runCount >= 6)
                    GameScreen.view.grantAward(5, 0);
            }
        }
        // At most 10 labels are kept. Later points are still scored but get no label.
        if (entryCount < 10) {
            scoreEntries[entryCount][0] = points;
            scoreEntries[entryCount][1] = pointsLabel(event);
            scoreEntries[entryCount][2] = 0;
            pointPool[entryCount].set(event.getPayload());
            int text = pointsLabel(event);
            if (text != -1) {
                entryWidths[entryCount] = BitmapFont.getStringWidth(text);
            } else {
                // Without a label the width is that of "+points".
                entryWidths[entryCount] = BitmapFont.measureWidth(new String("+" + Integer.toString(points)).toCharArray());
            }
            entryCount++;
        }
        FormationLayout.getFocusedSlot().addPoints(points);
        // In states 10, 12 and 13 points go only to addPoints, not to the slot's score.
        if (gameState == 10 || gameState == 12 || gameState == 13) {
            return;
        }
        FormationLayout.getSlot(FormationLayout.getFocusIndex()).addScore(points, true);

        // In phase 3 the counter gets 3, or 13 with a type mask.
        if (FormationLayout.getPhaseBits(-1) == 3 && (event.getFlags() & 0x8000) != 0) {
            int pts = 3;
            if (event.hasTypeMask())
                pts += 10;
            OptionsScreen.setCounterFlag(pts);
        }
    }

    /** Removes one score entry, moving the later entries down. */
    private final static void removeScoreEntry(int i) {
        for (int j = i + 1; j < entryCount; j++) {
            scoreEntries[j - 1][0] = scoreEntries[j][0];
            scoreEntries[j - 1][1] = scoreEntries[j][1];
            scoreEntries[j - 1][2] = scoreEntries[j][2];
            entryWidths[j - 1] = entryWidths[j];
            // pointPool entries are moved with set rather than reassigned, so each slot keeps its
            // own Vector2.
            pointPool[j - 1].set(pointPool[j]);
        }
        entryCount--;
    }

    /** Ages the score entries, raises them and removes the expired ones. */
    private final void updateScoreEntries(int dt) {
        for (int i = 0; i < entryCount; i++) {
            scoreEntries[i][2] += dt;
            // z drops by 2 per time unit (3000 per 1500), so dt 30 lowers it by 60. Entries expire
            // at age 1500.
            pointPool[i].z -= dt * 3000 / 1500;
            if (scoreEntries[i][2] >= 1500) {
                // i-- makes the next pass read index i again, which now holds the entry moved
                // down.
                removeScoreEntry(i--);
            }
        }
    }

    /** Draws the score entries, kept inside the screen. */
    private final void drawScoreEntries(Graphics2 g) {
        Vector2 vec = Vector2.obtain();
        Vector2 screenPos = Vector2.obtain();
        boolean col = false;
        for (int i = 0; i < entryCount; i++) {
            if ((scoreEntries[i][2] * 10) / 1500 == 0) {
                col = true;
            }
            vec.set(pointPool[i]);
            BilliardsControl.worldToScreen(vec, screenPos, 0);
            // Zero shows as "0", and a negative value carries its own sign.
            String text = "" + (scoreEntries[i][0] > 0 ? "+" : "") + Integer.toString(scoreEntries[i][0]);
            // Clamped so the text, centred on x, stays within the width, and the label two lines
            // up and the bottom line stay within the height.
            if (screenPos.x - (entryWidths[i] >> 1) < 0)
                screenPos.x = (entryWidths[i] >> 1);
            else if (screenPos.x + (entryWidths[i] >> 1) > width)
                screenPos.x = width - (entryWidths[i] >> 1);
            if (screenPos.y - (BitmapFont.lineHeight << 1) < 0)
                screenPos.y = (BitmapFont.lineHeight << 1);
            else if (screenPos.y + BitmapFont.lineHeight > height)
                screenPos.y = height - BitmapFont.lineHeight;
            if (scoreEntries[i][1] != -1)
                BitmapFont.drawString(g, BitmapFont.getString(scoreEntries[i][1]), -1, screenPos.x, screenPos.y - (BitmapFont.lineHeight << 1), 1, 0);
            BitmapFont.drawString(g, text.toCharArray(), -1, screenPos.x, screenPos.y - BitmapFont.lineHeight, 1, 0);
        }
        // Both temporaries go back to the pool.
        Vector2.release(vec);
        Vector2.release(screenPos);
    }

    /** Copies the cue ball and the focused ball to the simulation and parks the other simulation balls. */
    public static void prepareSafetySim() {
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
            // This reads as i == 0 || (i == focusBall && focusBall > 0). With focusBall -1, only
            // the cue ball is copied.
            if (i == 0 || i == focusBall && focusBall > 0) {
                BilliardsControl.simBalls[i].position.set(BilliardsControl.balls[i].position);
                BilliardsControl.simBalls[i].setVelocity(BilliardsControl.balls[i].velocity);
                BilliardsControl.simBalls[i].flags = BilliardsControl.balls[i].flags;
                BilliardsControl.simBalls[i].syncState();
                BilliardsControl.simBalls[i].setScale(1000);
            } else {
                BilliardsControl.simBalls[i].setVelocity(0, 0, 0);
                // Parked like the unused balls in setupSingleBall, with z 5000 and all 0xe bits
                // set, so the preview ignores them.
                BilliardsControl.simBalls[i].position.z = 5000;
                BilliardsControl.simBalls[i].flags = 14;
            }
        }
    }

    /** Runs the aiming preview simulation when it is out of date. */
    private final static void updatePreview() {
        try {
            // Runs only once counters[3] reaches 1000, and only once per change. checked stays
            // true until an aim input or a state change clears it, and resetPending decides
            // whether the shot is simulated again to rest in this frame or the last result is
            // stored again.
            if (GameScreen.counters[3] >= 1000) {
                if (!checked) {
                    if (aiPending) {
                        if (resetPending) {
                            prepareSafetySim();
                            prepareSimulation();
                            int power = FormationLayout.getFocusedSlot().getPower(timeLeft);
                            BilliardsControl.simBalls[0].shoot(power, BilliardsControl.aimAngle, Config.spinX, Config.spinY, Config.elevation);
                            while (simulateStep(BilliardsControl.simBalls, FormationLayout.activeSlots, false) != 0);
                            resetPending = false;
                        }
                        BilliardsControl.storePreview();
                        checked = true;
                    }
                }
            }
        } catch (Throwable t) {
            // A throw leaves checked false, so the preview is tried again on the next tick.
            checked = false;
        }
    }

    public final boolean showTip(int idx, GameEvent event, int flags, boolean force) {
        // Each tip shows once, because its unlocked entry is cleared when shown. Only force
        // bypasses that.
        if (!GameSettings.unlocked[idx] && !force)
            return false;
        if (FormationLayout.getSlot(FormationLayout.getFocusIndex()).getController() == 1) {
            return false;
        }
        // Ids 0 to 11 map to texts 301 to 312. Tip 4 is never shown, and tip 7 only on the first
        // run.
        if (idx >= 0 && idx < 12) {
            if (GameSettings.hintsOn == false || (idx == 7 && GameSettings.firstRun == false)) {
                return false;
            }
            if (idx == 4) {
                return false;
            }
            showMessage(24, BitmapFont.getString(301 + idx), event, flags, null);
            GameSettings.unlocked[idx] = false;
            return true;
        }
        return false;
    }

    /* Takes the shot. */
    public final boolean takeShot() {
        // The simulation is reset before the live balls are copied into it, and the shot is
        // applied to the simulated cue ball only. The live balls stay still until the replay.
        prepareSimulation();
        // Controller 1 is the side whose shot ShotPlanner applies. Any other side shoots with the
        // power from timeLeft and the aim, spin and elevation in Config.
        if (FormationLayout.getSlot(FormationLayout.getFocusIndex()).getController() == 1) {
            copyToSim();
            ShotPlanner.applyShot(BilliardsControl.simBalls[0]);
        } else {
            int power = FormationLayout.getSlot(FormationLayout.getFocusIndex()).getPower(timeLeft);

            copyToSim();
            BilliardsControl.simBalls[0].shoot(power, BilliardsControl.aimAngle, Config.spinX, Config.spinY, Config.elevation);
        }
        setGameState(4);
        CommandBuffer.getRecordEntry().markFinished();

        return true;
    }

    private final boolean finishSimulation() {
        // When aborted, subState is left unchanged, so handleShotEvent does not see 2 for this
        // shot. The flags below are cleared either way.
        if (!aborted) {
            // Runs the whole simulation in one go until simulateStep reports no moving ball, with
            // no step limit. A throw ends the loop early, and the shot is still treated as done.
            try {
                while (simulateStep(BilliardsControl.simBalls, FormationLayout.activeSlots, false) != 0);
            } catch (Throwable t) {
            }
            subState = 2;
        }
        finishing = false;
        aiPending = false;
        checked = false;
        shotReady = false;
        return true;
    }

    /** Advances the simulation by one step and returns how many balls are still moving. */
    public static final int simulateStep(Ball[] bals, int count, boolean forCueAngle) {
        bals[0].prepare();
        int retVal = 0;
        BilliardsControl.simulate(bals, forCueAngle);
        // Only the first count balls are counted. A moving ball without bit 4 in its flags has its
        // move stage reset to 0 on every step. Callers loop until the count reaches 0.
        for (int j = count - 1; j >= 0; j--) {
            Ball b1 = bals[j];
            if (b1.isMoving()) {
                retVal++;
                if ((b1.flags & 4) == 0)
                    b1.setMoveStage(0);
            }
        }
        for (int j = count - 1; j >= 0; j--) {
            if (bals[j].isMoving()) {
                if (!bals[j].isSettled() && !forCueAngle) {
                }
            }
        }

        return retVal;
    }

    /** Changes the game state and runs the exit and entry actions of the states. */
    public final void setGameState(int state) {
        // Returns before previousState is touched, so asking for the current state runs no exit or
        // entry action.
        if (gameState == state)
            return;
        previousState = gameState;
        gameState = state;
        // Entering 8 sets the frames before the exit switch runs, and the entry case sets the same
        // values again.
        if (gameState == 8) {
            setFrameHigh(2);
            setFrameLow(4);
        }
        switch (previousState) {
            // Releases the resource that entering state 6 acquires, so the two numbers must stay
            // equal.
            case 6: {
                releaseResource(1073741848);
            } break;
            // Leaving state 8 returns here. The new state is stored, but its entry actions below
            // never run; refreshState only picks the frame for it.
            case 8:
                setFrameLow(6);
                GameScreen.screenId = -1;
                refreshState();
                return;
            case 10: {
                OptionsScreen.refreshAll();
            } break;
        }
        switch (gameState) {
            case 0: {
                inputBlocked = false;
                if (CommandBuffer.hasHeadFlag()) {
                    showTip(5, CommandBuffer.pendingEvent(), 8192, false);
                }
                if (FormationLayout.getFocusedValue() == 1) {
                    // For the ShotPlanner side, a head-flag shot only gets a random power, and
                    // turnMode 2 or the positional flag only gets an aim. Any other shot gets a
                    // full search. All of them read the same two stats of the shooter's character.
                    if (CommandBuffer.getHeadEntry() != null) {
                        ShotPlanner.chooseRandomPower(Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 1), Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 0));
                    } else if (turnMode != 2 && !CommandBuffer.hasPositionalFlag()) {
                        ShotPlanner.searchShot(FormationLayout.getStateBits(), FormationLayout.getPhaseBits(-1), turnMode, Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 1), Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 0));
                    } else {
                        ShotPlanner.aimShot(FormationLayout.getStateBits(), FormationLayout.getPhaseBits(-1), Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 1), Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 0), 6);
                    }
                    BilliardsControl.setAimAngle(ShotPlanner.getAimAngle());
                    shotReady = false;
                    aiPending = false;
                } else {
                    // showTip returns true only when it shows a tip, so this chain shows at most
                    // one tip per turn, in this order. Tip 9 is tried only in mode 0.
                    if (CommandBuffer.hasHeadFlag() == false
                        && showTip(1, CommandBuffer.pendingEvent(), 8192, false) == false
                        && showTip(2, CommandBuffer.pendingEvent(), 8192, false) == false
                        && showTip(4, CommandBuffer.pendingEvent(), 8192, false) == false
                        && showTip(7, CommandBuffer.pendingEvent(), 8192, false) == false
                        && showTip(3, CommandBuffer.pendingEvent(), 8192, false) == false
                        && showTip(8, CommandBuffer.pendingEvent(), 8192, false) == false
                        && FormationLayout.getModeBits(-1) == 0) {
                        showTip(9, CommandBuffer.pendingEvent(), 8192, false);
                    }
                    shotReady = false;
                    aiPending = false;
                }
                if (FormationLayout.getPhaseBits(-1) == 3) {
                    OptionsScreen.hideCounter();
                }
                BilliardsControl.resetShot();
                resetPending = false;
                checked = false;
                flags = 1611661311;
                // State 0 passes straight on to state 1 by recursion, so callers see gameState 1
                // on return.
                setGameState(1);
            } break;
            case 1: {
                waitingInput = true;
                if (FormationLayout.getFocusedValue() != 1) {
                    // This is where shotReady and aiPending become true, which lets
                    // handleShotEvent advance the cue and updatePreview run.
                    shotReady = true;
                    aiPending = true;
                }
                if (FormationLayout.getFocusedValue() != 1)
                    BilliardsControl.findNearestBall(-1);
                resetPending = true;
                waitingInput = true;
                checked = false;
                hud.onCancel();
            } break;
            case 4: {
                if (FormationLayout.getPhaseBits(-1) == 3) {
                    OptionsScreen.showCounter();
                }
                // The simulation layout is saved after takeShot has shot the simulated cue ball.
                // restoreBoard, on entering state 5, puts the live balls back to it for the
                // replay. subState 1 makes onTimeAdvance run the simulation to rest.
                FormationLayout.saveLayout(BilliardsControl.simBalls);
                focusBall = -1;
                subState = 1;
                aiPending = false;
            } break;
            case 5: {
                // Starts the replay. restoreBoard rewinds the command cursor and sets subState 3,
                // and the hold mark on the record entry stays until onTimeAdvance sees playback
                // finish.
                restoreBoard();
                if (FormationLayout.getSlotState(FormationLayout.getFocusIndex()) == 0) {
                    if (Config.savedSpinX == 0 && Config.savedSpinY == 0 && Config.savedElevation == 0) {
                        Config.spinUsed = false;
                    } else {
                        Config.spinUsed = true;
                    }
                }
                waitingInput = false;
                CommandBuffer.getRecordEntry().addMark(8192);
                // Strength is 0 up to 750 and timeLeft * 256 / 1500 above it. For example, 1000
                // gives 170 and 1500 gives 256.
                if (timeLeft > 750) {
                    Calc.strength = (timeLeft << 8) / 1500;
                } else {
                    Calc.strength = 0;
                }
                Config.update();
                // Sound level 2 plays from 1000 up, level 1 from 500 to 999, and level 0 below
                // 500.
                if (timeLeft >= 500) {
                    if (timeLeft < 1000) {
                        playSound(9, 1);
                    } else {
                        playSound(9, 2);
                    }
                } else {
                    playSound(9, 0);
                }
            } break;
            case 6: {
                acquireResource(1073741848);
                setFrameHigh(-1);
                shotReady = false;
                aiPending = false;
                checked = false;
                focusBall = -1;
                BilliardsControl.resetShot();
                cuePlaced = true;
                showTip(0, CommandBuffer.pendingEvent(), 8192, false);
            } break;
            case 8: {
                setFrameHigh(2);
                setFrameLow(4);
            } break;
            case 10: {
                OptionsScreen.initScene();
            } break;
            case 13:
            // Both states go straight to the simulation step, and onTimeAdvance then sends them on
            // to playback.
            case 12: {
                subState = 1;
            } break;
        }
        if (gameState == 0 || gameState == 2 ||
          gameState == 4 || gameState == 5 ||
          gameState == 1 || gameState == 3 ||
          gameState == 9 || gameState == 6) {
            return;
        }
        else if (gameState == 10)
            ;
        else if (gameState == 12) ;
    }

    /** Runs one event step (debug actions 15/16); the shot on show stops, as the frame it belongs to ends. */
    public static void step() {
        subState = 4;
        GameScreen2.battleScreen.processEvent(0);
    }

    /**
     * Each handler runs again on every tick while its event is pending. One-shot work is therefore
     * guarded by marks (32, 8, 16), and progress waits while the hold mark 8192 is set, or 256
     * where it is tested. showMessage sets 8192 when called with it, entering state 5 sets it on
     * the record entry, and onTimeAdvance removes it from the record entry when playback ends.
     */
    private final void processEvent(int dt) {
        GameEvent info = CommandBuffer.pendingEvent();
        if (info != null) {
            // Once the current entry carries mark 32768, no handler runs, so the shot on show
            // stops where it is.
            boolean ended = CommandBuffer.getCurrent().hasMark(32768);
            if (ended)
                return;
            // The top five flag bits pick the handler. 0x80000000 is written as -2147483648
            // because it does not fit a positive int. A value with two of these bits set, such as
            // 0x18000000, matches no case and is ignored.
            switch (info.getFlags() & 0xf8000000) {
                case -2147483648: handleMatchEvent(info); break;
                case 0x08000000: handleBreakEvent(info); break;
                case 0x10000000: handleShotEvent(dt, info); break;
                case 0x20000000: handleTurnEvent(info); break;
                case 0x40000000: handleFrameEvent(info); break;
            }
        }
    }

    private final void handleMatchEvent(GameEvent event) {
        switch (FormationLayout.getPhaseBits(-1)) {
            case 0: handleStandardMatchEnd(event);
            break;

            case 1: handleTrainingEnd(event);
            break;

            case 2: handleChallengeEnd(event);
            break;

            case 3: handleCasinoEnd(event);
            break;
        }
    }

    private final void handleStandardMatchEnd(GameEvent data) {
        if (data.isSettled() == false) {
            if (data.hasMark(32) == false) {
                data.addMark(32);
                setupSingleBall();
            }
            BilliardsControl.playRackIntro(data);
            if (!data.hasMark(8192)) {
                CommandBuffer.getCurrent().setParent(CommandBuffer.createLinked(FormationLayout.getSlotValue(0),
                                   FormationLayout.getSlotValue(1),
                                   Deck.weights[Deck.getIndex()]));
                data.markSettled();
            }
        } else if (data.isFinished() == false) {
            BilliardsControl.resetView();
            // One tick shows item 24 and returns; mark 2048 skips it.
            if (!data.hasMark(2048) && !data.hasMark(8)) {
                data.addMark(8);
                GameScreen.view.addItem(2, 24, true);
                return;
            }
            if (!data.hasMark(8192)) {
                FormationLayout.setSlotValue(0, Deck.pick);
                FormationLayout.setSlotValue(1, Deck.current());
                CommandBuffer.getCurrent().setParent(CommandBuffer.createLinked(FormationLayout.getSlotValue(0),
                            FormationLayout.getSlotValue(1),
                            Deck.weights[Deck.getIndex()]));
                data.markSettled();
            }
        }
        if (data.isFinished() == true) {
            if (!data.hasMark(4096) && !data.hasMark(16)) {
                data.addMark(16);
                // 0x200000 picks the win path: message 22, then message 35 if an unlock is pending
                // (which is then cleared), then sound 23.
                if ((data.getFlags() & 0x200000) != 0) {
                    showMessage(22, null, data, 8192, null);
                    int level = FormationLayout.getSlotValue(1) - 6;
                    if (Progress.lastUnlocked != -1) {
                        showMessage(35, null, data, 8192, null);
                        Progress.lastUnlocked = -1;
                    }
                    playSound(23, 0);
                } else {
                    playSound(22, 0);
                }
                // The saved game is cleared and a new deck round starts whatever the result.
                GameState.resetState();
                Deck.newRound();
            }
            BilliardsControl.playGameOver(data);
            if (!data.hasMark(8192)) {
                GameScreen.view.addItem(2, 0, true);
                MenuItem.performAction(4, -1);
            }
        }
    }

    private final void handleTrainingEnd(GameEvent data) {
        if (!data.isSettled()) {
            if (data.hasMark(32) == false) {
                data.addMark(32);
            }
            BilliardsControl.playTrainingIntro(data);
            if (!data.hasMark(8192 | 256)) {
                CommandBuffer.getCurrent().setParent(CommandBuffer.createLinked(FormationLayout.getSlotValue(0),
                            FormationLayout.getSlotValue(1),
                            1));
                data.markSettled();
            }
        }
        if (data.isFinished()) {
            BilliardsControl.playGameOver(data);
            if (!data.hasMark(8192)) {
                GameScreen.view.addItem(2, 0, true);
                MenuItem.performAction(4, -1);
            }
        }
    }

    private final void handleChallengeEnd(GameEvent dat) {
        if (!dat.isSettled()) {
            BilliardsControl.playChallengeIntro(dat);
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
            }
            if (!dat.hasMark(8192 | 256)) {
                CommandBuffer.getCurrent().setParent(CommandBuffer.createSelect(0));
                dat.markSettled();
            }
        }
        if (dat.isFinished()) {
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
                int c = FormationLayout.getSlot(0).getTotal();
                int rank = GameData.getRank(FormationLayout.selectedVariant, c);
                GameData.recordStage(FormationLayout.selectedVariant, c);
                GameScreen.view.addItem(2, 32, true);
                if (rank >= 0) {
                    playSound(18, 0);
                    GameScreen.view.addItem(2, 31, false);
                    // Award 18 + j needs every variant from 0 to 14 to rank at least j, so j 2
                    // needs no variant below rank 2.
                    for (int j = 0; j <= 2; j++) {
                        boolean all = false;
                        for (int i = 14; i >= 0; i--) {
                            if (GameData.getRank(i, -1) < j) {
                                all = true;
                            }
                        }
                        if (all == false) {
                            GameScreen.view.grantAward(18 + j, 0);
                        }
                    }
                } else {
                    if (GameData.getRank(FormationLayout.selectedVariant, -1) == -1) {
                        CommandBuffer.getCurrent().addFlags(1048576);
                        playSound(22, 0);
                    }
                }
            }
            if (!dat.hasMark(8192) && !dat.hasMark(8)) {
                dat.addMark(8);
                GameScreen.view.addItem(2, 29, false);
            }
        }
    }

    private final void handleCasinoEnd(GameEvent dat) {
        if (!dat.isSettled()) {
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
                OptionsScreen.setTrackMarker(0, 0);
                OptionsScreen.setCounterLevel(60);
                OptionsScreen.updateCounter();
            }
            if (!dat.hasMark(8192)) {
                CommandBuffer.getCurrent().setParent(CommandBuffer.createSelect(0));
                dat.markSettled();
            }
        }
        if (dat.isFinished()) {
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
                GameScreen.view.addItem(4, 32, true);
                int prev = GameData.getHighScore(FormationLayout.getModeBits(-1));
                // Called for its effect of recording the score; the high score is read before and
                // after it.
                GameData.isHighScore(FormationLayout.getFocusedSlot().getScore());
                if (GameData.getHighScore(FormationLayout.getModeBits(-1)) > prev) {
                    prev = GameData.getHighScore(FormationLayout.getModeBits(-1)) + 274;
                }
            }
            if (!dat.hasMark(8192)) {
                GameScreen.view.addItem(2, 0, true);
                MenuItem.performAction(4, -1);
            }

        }
    }

    private final void handleFrameEvent(GameEvent dat) {
        if (dat.hasMark(32768)) {
            return;
        }
        if (!dat.isSettled()) {
            BilliardsControl.playTurnIntro(dat);
            if (dat.hasMark(8) == false) {
                dat.addMark(8);
                beginTurn();
            }
            if (!dat.hasMark(8448)) {
                setupSingleBall();
                dat.setParent(CommandBuffer.createEmpty());
                dat.markSettled();
            }
        } else if (dat.isFinished() == false) {
            // While settled and not finished, a select entry for the other player is linked on
            // each tick.
            CommandBuffer.getLinkedEntry().setParent(CommandBuffer.createSelect(FormationLayout.selectedPlayer ^ 1));
        }
        if (dat.isFinished()) {
            if (dat.hasMark(16) == false) {
                dat.addMark(16);
                int player = CommandBuffer.getLinkedValue();
                finishFrame();
                // The winner's slot state picks the outcome. State 0 gives sound 19 and message 9
                // unless 0x200000 is set. Otherwise sound 21 plays, and in phase 0 message 23 and
                // a new round follow.
                if (FormationLayout.getSlotState(player) == 0) {
                    if ((CommandBuffer.getCurrent().getFlags() & 0x200000) == 0) {
                        playSound(19, 0);
                        showMessage(9, null, dat, 8192, null);
                    }
                } else {
                    playSound(21, 0);
                    if (FormationLayout.getPhaseBits(-1) == 0) {
                        showMessage(23, null, dat, 8192, null);
                        GameState.resetState();
                        Deck.newRound();
                    } else if (FormationLayout.getPhaseBits(-1) == 1) {
                        showMessage(9, null, dat, 8192, null);
                    }
                }
            }
            BilliardsControl.playTurnOutro(dat);
            // Removal waits until no kind-6 child remains.
            if (dat.hasMark(8192) == false && firstChildOfKind(6) == null) {
                if (FormationLayout.getPhaseBits(-1) == 1) {
                    CommandBuffer.getCurrent().markFinished();
                } else if (FormationLayout.getPhaseBits(-1) == 0) {
                    // Phase 0 finishes the match only when index 1 took the frame or 0x200000 is
                    // set.
                    if (CommandBuffer.getLinkedValue() == 1 || (CommandBuffer.getCurrent().getFlags() & 0x200000) != 0) {
                        CommandBuffer.getCurrent().markFinished();
                    }
                }
                dat.markRemoved();
            }
        }
    }

    private final void handleTurnEvent(GameEvent dat) {
        if (dat.hasMark(32768)) {
            return;
        }
        if (dat.isSettled() == false) {
            if (dat.hasMark(32) == false) {
                beginShot();
                dat.addMark(32);
            }
            BilliardsControl.playShotIntro(dat);
            if (!dat.hasMark(8192)) {
                dat.setParent(CommandBuffer.createValued(FormationLayout.selectedPlayer));
                if (FormationLayout.getPhaseBits(-1) != 2) {
                    // Outside phase 2 the record entry gets 262144, which applyShotOutcome removes
                    // under the positional flag.
                    CommandBuffer.getRecordEntry().addFlags(262144);
                }
                dat.markSettled();
            }
        }
        if (dat.isFinished() == true) {
            // The input and aim flags are cleared on every tick while finished.
            checked = false;
            waitingInput = false;
            aiPending = false;
            shotReady = false;
            OptionsScreen.updateStatus();
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
                if (FormationLayout.getPhaseBits(-1) == 3) {
                    GameEvent other = CommandBuffer.createSelect(0);
                    CommandBuffer.getCurrent().setParent(other);
                    OptionsScreen.setCounterFlag(20);
                } else if (FormationLayout.getPhaseBits(-1) != 2) {
                    // The shooter is read before checkFrameWinner records the frame for the same
                    // select value.
                    int shooter = CommandBuffer.getSelectValue();
                    checkFrameWinner();
                    if (CommandBuffer.getLinkedValue() == -1) {
                        showMessage(8, null, dat, 8192, null);
                        if (FormationLayout.getSlotState(shooter) == 0) {
                            playSound(18, 0);
                        }
                    }
                }
            }
            if (!dat.hasMark(8192)) {
                // A frame winner finishes the linked entry.
                if (CommandBuffer.getLinkedValue() != -1) {
                    CommandBuffer.getLinkedEntry().markFinished();
                }
                dat.markRemoved();
            }
        }
    }

    private final void handleShotEvent(int dt, GameEvent data) {

        // 0x100000 marks the turn-start part and 0x200000 the shot-result part. An event with both
        // runs the turn part first.
        if ((data.getFlags() & 0x100000) != 0) {
            if (!data.isSettled()) {
                BilliardsControl.playAim(data);
                if (data.hasMark(8) == false) {
                    data.addMark(8);
                    // On the first pass, value 2 carries the result flags of the last shot, which
                    // pick the message. It is cleared and the method returns, so the rest waits
                    // for the next tick.
                    if (data.getValue(2) != 0) {
                        if ((data.getValue(2) & 0x40000) != 0) {
                            if (FormationLayout.getSlotState(FormationLayout.getFocusIndex()) == 0) {
                                GameScreen.view.addItem(4, 26, true);
                            } else if (ShotPlanner.fallback) {
                                showMessage(37, null, data, 8192, null);
                                // When ShotPlanner.fallback is set, the frame goes to the other
                                // side and action 6 follows.
                                CommandBuffer.awardFrame(FormationLayout.getFocusIndex() ^ 1);
                                MenuItem.performAction(6, -1);
                            }
                        } else if (FormationLayout.getSlotState(FormationLayout.getFocusIndex()) == 0) {
                            if (FormationLayout.getModeBits(-1) != 2) {
                                GameScreen.view.addItem(4, 27, true);
                            } else {
                                GameScreen.view.addItem(4, 58, true);
                            }
                        }
                    } else if (GameData.hasPendingFlag()) {
                        GameData.recordScore();
                    }
                    data.setValue(2, 0);
                    return;
                }
                if (!data.hasMark(16384) && !data.hasMark(32)) {
                    data.addMark(32);
                    if (CommandBuffer.hasBonusFlag() || CommandBuffer.hasPositionalFlag()) {
                        data.removeFlags(524288);
                        FormationLayout.getFocusedSlot().endTurn();
                        inputBlocked = false;
                    }
                    if ((data.getFlags() & 0x00000200) != 0) {
                        data.removeFlags(512);
                        assignGroup(FormationLayout.getStateBits() & 0x600000);
                    }
                }
                // 8448 is 8192 | 256, so either mark holds the turn set-up.
                if (!data.hasMark(8448)) {
                    // An off-table cue ball is handed to dispatchState before the turn starts.
                    if (BilliardsControl.balls[0].isOffTable()) {
                        FormationLayout.dispatchState(BilliardsControl.balls[0]);
                    }
                    prepareTurn();
                    data.removeFlags(257567);
                    data.markSettled();
                }
            }
            // Between settle and finish, each tick advances the slot timer, the cue when
            // shotReady, and the preview on the first run.
            if (!data.isFinished() && data.isSettled()) {
                FormationLayout.getFocusedSlot().update((long) dt);
                if (shotReady) {
                    BilliardsControl.advanceShot();
                }
                if (GameSettings.firstRun) {
                    updatePreview();
                }
            }
            if (data.isFinished()) {
                CommandBuffer.closeRecord();
            }
        }
        if ((data.getFlags() & 0x200000) != 0) {
            if (!data.isSettled()) {
                // Waits until finishSimulation has set subState 2. It then evaluates the shot once
                // and enters state 5 for the replay.
                if (subState == 2) {
                    if (!data.hasMark(16384) && !data.hasMark(32)) {
                        data.addMark(32);
                        evaluateShot();
                        BilliardsControl.playShotStart(data);
                    }
                    if (!data.hasMark(8192)) {
                        data.markSettled();
                        setGameState(5);
                    }
                }
            } else {
                if (data.isFinished() == true) {
                } else if (data.hasMark(8192) == true) {
                } else if (data.hasMark(256) == true) {
                } else {
                    // Only flags and positions are copied back from the simulation. Velocities are
                    // left as they are and move stages are zeroed, and handleShotResult then reads
                    // the live balls.
                    for (int j = FormationLayout.activeSlots - 1; j >= 0; j--) {
                        BilliardsControl.balls[j].flags = BilliardsControl.simBalls[j].flags;
                        BilliardsControl.balls[j].position.x = BilliardsControl.simBalls[j].position.x;
                        BilliardsControl.balls[j].position.y = BilliardsControl.simBalls[j].position.y;
                        BilliardsControl.balls[j].position.z = BilliardsControl.simBalls[j].position.z;
                        BilliardsControl.balls[j].moveStage = 0;
                    }
                    data.markFinished();
                    handleShotResult(data);
                }
            }
            if (data.isFinished()) {
                if (data.hasMark(32) == false) {
                    data.addMark(32);
                }
                if (!data.hasMark(8192)) {
                    BilliardsControl.playShotEnd(data);
                    applyShotOutcome();

                    if (FormationLayout.getPhaseBits(-1) == 3 && CommandBuffer.canAct()) {
                        CommandBuffer.getCurrent().markFinished();
                    }
                    // State 11 and pushRecord(-1) close the shot.
                    setGameState(11);
                    CommandBuffer.pushRecord(-1);
                }
            }
        }
    }

    private final void handleBreakEvent(GameEvent dat) {
        if (!dat.isSettled()) {
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
                setupSingleBall();
                // With breakDone false, the next valid lag shot only parks the balls instead of
                // deciding.
                breakDone = false;
            }
            if (!dat.hasMark(8192)) {
                CommandBuffer.pushRecord(FixedMath.nextRandom(2, false));
                dat.markSettled();
            }
        }
        if (dat.isFinished()) {
            if (dat.hasMark(32) == false) {
                dat.addMark(32);
            }
            if (!dat.hasMark(8192)) {
                // The lag winner stored by handleShotResult with setHeadValue gets the first
                // select entry.
                CommandBuffer.getLinkedEntry().setParent(CommandBuffer.createSelect(CommandBuffer.getHeadValue()));
                breakDone = false;
            }
        }
    }

    public static void resetEffects() {
        MenuItem.performAction(4, -1);
        BilliardsControl.resetView();
        SoundBank.releaseAll();
        if (GameSettings.soundOn) {
        }
    }

    public final void showMessage(int id, char[] args, GameEvent data, int flags, int[] coordinates) {
        int w = width;
        int h = height * 90 / 100 - GameScreen2.getMaxY();
        if (gameState != 11) {
            h -= BitmapFont.lineHeight;
        }
        TextScreen obj = TextScreen.createScreen(id, this.width >> 1, h >> 1, width, height, w, h, args, coordinates);
        if (id == 30) {
            BilliardsControl.findNearestBall(-1);
            if (data != null) {
                // For message 30, value 0 of the event becomes 0 or 1 from the parity of the
                // current time.
                boolean which = (System.currentTimeMillis() & 1) == 0;
                data.setValue(0, which ? 0 : 1);
                CommandBuffer.markBonus();
            }
        }
        obj.setListener(data, flags);
        // flags is added as a mark, so passing 8192 holds the event's handler while that mark is
        // set.
        if (data != null && flags != -1) {
            data.addMark(flags);
        }
        // c is the first kind-6 child with a nonzero rank; f is the highest-ranked kind-6 child
        // with a rank above 0.
        Sprite c = firstChild;
        while (c != null) {
            if (c.getKind() == 6) {
                if (c.rank != 0) {
                    break;
                }
            }
            c = c.getNextSibling();
        }
        int hipr = 0;
        Sprite f = null;
        Sprite s = firstChild;
        while (s != null) {
            if (s.getKind() == 6) {
                if (s.rank > hipr) {
                    hipr = s.rank;
                    f = s;
                }
            }
            s = s.getNextSibling();
        }
        // When a child ranks above 1, every child above 1 moves up one, so the new message at rank
        // 2 sits beneath them. It is laid out at once only when no ranked kind-6 child exists.
        if (hipr > 1) {
            s = firstChild;
            while (s != null) {
                if (s.rank > 1) {
                    s.rank++;
                }
                s = s.getNextSibling();
            }
        }
        obj.setRank(2);
        addChild(obj, false, c == null && f == null);
        if (isActiveF() == true && c == null && f == null) {
            obj.layoutNode(268435456);
        }
    }

    public boolean isOverlay() {
        return false;
    }

    public int measureSize() {
        int flags = 0;
        flags |= super.measureSize();
        return flags;
    }

    public final int hitTestChild(int id, int action, boolean a) {
        // id 12 with left soft key 8 blocks input and consumes the key before any state handling.
        if (id == 12 && GameScreen2.getLeftSoftKey() == 8 && a == false) {
            inputBlocked = true;
            setFrameHigh(-1);
            return 0x01000000;
        }
        int status = 0;
        // With focused value 1 only id 15 gets through, and state 0 turns it into 14, the move to
        // state 1.
        if (FormationLayout.getFocusedValue() == 1) {
            if (id != 15) {
                return status;
            }
        }

        // Cue placement moves by action * 4 per press. Ids 16 and 17 add to x and y; 18 and 19
        // subtract.
        int opt = action * 4;
        int t0 = 0;
        int t1 = 0;
        int m = 0;

        switch (gameState) {
            case 6: {
                switch (id) {
                    case 14: {
                        if (a == false) {
                            // The cue ball is placed only where canPlaceBall allows, but the press
                            // is consumed either way.
                            if (canPlaceBall(BilliardsControl.balls[0])) {
                                BilliardsControl.findNearestBall(-1);
                                setGameState(0);
                                setFrameHigh(4);
                            }
                            return 0x01000000;
                        }
                        break;
                    }
                    case 16: t0 = opt; break;
                    case 17: t1 = opt; break;
                    case 18: t0 = -opt; break;
                    case 19: t1 = -opt; break;
                }
                if (t0 != 0) {
                    m = 1;
                }
                if (t1 != 0) {
                    m = 1;
                }
                if (m != 0) {
                    Vector2 pos = BilliardsControl.balls[0].getPosition();
                    status |= 0x01000000;
                    pos.x = pos.x + t0;
                    pos.y = pos.y + t1;
                    BilliardsControl.balls[0].setCoords(pos.x, pos.y, pos.z);
                    // clampAndMove runs after the raw move, so the ball can end away from the
                    // requested spot.
                    FormationLayout.clampAndMove(BilliardsControl.balls[0]);
                }
            } break;
            case 0: {
                if (id == 15) {
                    id = 14;
                }
                switch (id) {
                    case 0: {
                        if (CommandBuffer.hasHeadFlag()) {
                            BilliardsControl.setAimAngle(0);
                        } else {
                            if (FormationLayout.getModeBits(-1) == 0) {
                                BilliardsControl.findNearestBall(-1);
                            } else {
                                BilliardsControl.findNearestBall(nextTargetBall());
                            }
                        }
                    } break;
                    case 7: {
                        // State 0 turns in coarse steps (2 or 3 times action), state 1 in fine
                        // ones (action / 2 or action * 2). For example, action 4 with id 7 gives 8
                        // in state 0 and 2 in state 1.
                        BilliardsControl.aimStep = action * 2;
                        resetPending = true;
                    } break;
                    case 9: {
                        BilliardsControl.aimStep = -action * 2;
                        resetPending = true;
                    } break;
                    case 16: {
                        BilliardsControl.aimStep = action * 3;
                        resetPending = true;
                    } break;
                    case 18: {
                        BilliardsControl.aimStep = -action * 3;
                        resetPending = true;
                    } break;
                    case 14: {
                        if (a == false) {
                            setGameState(1);
                        }
                    } break;
                    case 12: {
                        // The switch to cue placement is refused while turnMode is 2.
                        if (turnMode != 2 && !a) {
                            setGameState(6);
                        }
                    } break;
                }
                if (BilliardsControl.aimStep != 0) {
                    BilliardsControl.setAimAngle(BilliardsControl.aimAngle + BilliardsControl.aimStep);
                    status |= 0x01000000;
                }
                // aimStep is zeroed after every press so it never carries into the next one.
                BilliardsControl.aimStep = 0;
            } break;
            case 1: {
                switch (id) {
                    case 0: {
                        if (!a) {
                            if (CommandBuffer.hasHeadFlag()) {
                                BilliardsControl.setAimAngle(0);
                                break;
                            }
                            if (FormationLayout.getModeBits(-1) == 0) {
                                BilliardsControl.findNearestBall(-1);
                            } else {
                                BilliardsControl.findNearestBall(nextTargetBall());
                            }
                            resetPending = true;
                        }
                    } break;
                    case 7: {
                        BilliardsControl.aimStep = action >> 1;
                        resetPending = true;
                    } break;
                    case 9: {
                        BilliardsControl.aimStep = -(action >> 1);
                        resetPending = true;
                    } break;
                    case 16: {
                        BilliardsControl.aimStep = action << 1;
                        resetPending = true;
                    } break;
                    case 18: {
                        BilliardsControl.aimStep = -(action << 1);
                        resetPending = true;
                    } break;
                    case 10: {
                        if (!a) {
                            hud.onConfirm();
                        }
                    } break;
                    case 12: {
                        if (turnMode != 2 && !a) {
                            setGameState(0);
                        }
                    } break;
                }
                if (BilliardsControl.aimStep != 0) {
                    BilliardsControl.setAimAngle(BilliardsControl.aimAngle + BilliardsControl.aimStep);
                    status |= 0x01000000;
                }
                BilliardsControl.aimStep = 0;
            } break;
        }

        int rt = status | super.hitTestChild(id, action, a);
        // Any aim change marks the preview out of date.
        if (resetPending) {
            checked = false;
        }
        return rt;
    }

    public final int applyModifier(int result) {
        return result;
    }

    public void refreshState() {
        flags = 1611661311;
        // The high frame is 4 while aiming outside turnMode 2 and 8 during simulation or replay.
        // State 8 leaves it unchanged, and anything else gets -1.
        if ((turnMode != 2 && gameState == 0) ||
            (gameState == 1 && turnMode != 2)) {
            setFrameHigh(4);
        } else if (gameState == 5 || gameState == 4) {
            setFrameHigh(8);
        } else if (gameState == 8) {
        } else {
            setFrameHigh(-1);
        }
    }

    public void clearState() {
        setFrameHigh(-1);
    }

    public void onLayoutPass(int b) {
        // Moves any rank-1 child to the top. Children above 1 move up one, and rank-1 children get
        // one more than the highest, so ranks 1, 2, 3 become 5, 3, 4. Without a rank-1 child
        // nothing changes.
        boolean isNext = false;
        Sprite c = firstChild;
        while (c != null) {
            if (c.rank == 1) {
                isNext = true;
                break;
            }
            c = c.getNextSibling();
        }
        c = firstChild;
        int pr = 1;
        if (isNext) {
            while (c != null) {
                if (c.rank > 1) {
                    c.setRank(c.rank + 1);
                    if (c.rank > pr) {
                        pr = c.rank;
                    }
                }
                c = c.getNextSibling();
            }
        }
        c = firstChild;
        while (c != null) {
            if (c.rank == 1) {
                c.setRank(pr + 1);
            }
            c = c.getNextSibling();
        }
    }

    public void onIdle() {
    }

    public boolean isReady() {
        if (super.isReady() == false) {
            return false;
        }
        // hud is built here once the base is ready. prepareTurn and state 1 use it, so no turn may
        // start before this.
        hud = new OptionsScreen(0, 0, width, height, 20);
        addChild(hud, false, false);
        hud.buildWidgets();
        setupBoard();
        setAFlag(256, true);
        setJFlag(64, true);
        return true;
    }

    public final void onReset() {
        super.onReset();
    }

    public void onLayoutDone() {
        setRank(1);
        GameScreen.view.setIndex(getSlot());
        if (gameState == 12) {
            setFrameLow(-1);
        } else {
            setFrameLow(6);
        }
        super.onLayoutDone();
    }

    public void onUpdate(boolean cancelled) {
        setAFlag(256, true);
        Sprite c = firstChild;
        // Lays out every child at the highest rank above 2, or those at rank 2 if none is higher.
        int hipr = 2;
        Sprite max = null;
        while (c != null) {
            if (c.rank > hipr) {
                hipr = c.rank;
                max = c;
            }
            c = c.getNextSibling();
        }
        c = firstChild;
        while (c != null) {
            if (c.rank == hipr) {
                c.layoutNode(268435456);
            }
            c = c.getNextSibling();
        }
    }

    public void onChildAttached(Sprite opened) {
        if (opened.getKind() == 6) {
            if (opened.getSlot() == 4) {
                setFrameLow(-1);
            }
        }
    }

    public void onTimeAdvance(int dt) {
        if (isActiveA()) {
            // Events run before the base class and the label ageing, so a state change made by an
            // event already counts in this tick's subState step.
            processEvent(dt);
        }

        super.onTimeAdvance(dt);
        updateScoreEntries(dt);

        if (isActiveA()) {
            switch (subState) {
                case 1: {
                    // finishSimulation always returns true. States 12 and 13 move on to playback
                    // at once and never pass through the subState 2 evaluation; the others stay at
                    // 2 until handleShotEvent evaluates the shot.
                    if (finishSimulation()) {
                        if (gameState == 12 || gameState == 13) {
                            subState = 3;
                        }
                        setFrameHigh(8);
                    }
                }
                break;
                case 3:
                    if (BilliardsControl.advanceTime(dt)) {
                        // Awards queued during the shot are granted only once playback is over.
                        flushSoundFlags();
                        if (gameState == 12) {
                            subState = 4;
                            GameScreen.view.addItem(2, 43, true);
                            BilliardsControl.resetView();
                        } else if (gameState == 13) {
                            // State 13 returns to the state it was entered from; previousState
                            // then becomes 13.
                            setGameState(previousState);
                            subState = 4;
                            GameScreen.view.addItem(3, 14, true);
                            BilliardsControl.resetView();
                        } else if (gameState == 10) {
                            // In state 10 the hold is lifted and subState moves on only when the
                            // record entry lacks mark 256. Until then playback keeps being ticked.
                            if (CommandBuffer.getRecordEntry().hasMark(256) == false) {
                                CommandBuffer.getRecordEntry().removeMark(8192);
                                subState = 4;
                            }
                            BilliardsControl.resetView();
                        } else {
                            subState = 4;
                            CommandBuffer.getRecordEntry().removeMark(8192);
                            if (FormationLayout.getModeBits(-1) != 0) {
                                OptionsScreen.disposeScene();
                            }
                        }
                    }
                break;
            }
            // With focused value 1 in an aiming state, counters[3] reaching 4000 switches to
            // screen 15.
            if (FormationLayout.getFocusedValue() == 1 && (gameState == 0 || gameState == 1)) {
                if (GameScreen.counters[3] >= 4000) {
                    WCP2010.instance.showScreen(15);
                }
            }
        }
        // Any open screen other than 2 forces state 8, and leaving 8 later runs only refreshState.
        if (GameScreen.screenId != -1) {
            if (gameState != 8) {
                if (GameScreen.screenId != 2) {
                    setGameState(8);
                }
                return;
            }
        }
    }

    public void paintSelf(Graphics2 g, int x, int y, boolean forceRedraw) {
        forceRedraw |= wasDrawn;
        if (forceRedraw) {
            super.paintSelf(g, x, y, forceRedraw);
            drawScoreEntries(g);
        }
    }

    public void onChildAdded(Sprite child) {
        if (child.getKind() == 6) {
            if (child.getSlot() == 4) {
                setFrameLow(6);
            }
        }
        // Same choice as onUpdate, and each chosen child is also selected.
        Sprite c = firstChild;
        int hipr = 2;
        Sprite max = null;
        while (c != null) {
            if (c.rank > hipr) {
                hipr = c.rank;
                max = c;
            }
            c = c.getNextSibling();
        }
        c = firstChild;
        while (c != null) {
            if (c.rank == hipr) {
                setSelectedIndex(c.getDepth());
                c.layoutNode(268435456);
            }
            c = c.getNextSibling();
        }
    }
}
