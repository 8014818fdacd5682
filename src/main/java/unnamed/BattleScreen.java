package unnamed;

import com.iplay.wcp2010.WCP2010;

/**
 * Match screen.
 * Drives the game states and the shot, turn and frame events of a match.
 */
public class BattleScreen extends BilliardsControl {

    /** Current, sub and previous game state. */
    public static int gameState = 11;
    public static int subState = 11;
    public static int previousState = 11;

    public static int lastSlot = 1;
    public static int modeFlag = 0;
    public static boolean restarting = false;
    private static boolean paused = false;
    public static int occupiedMask;
    private static boolean flagA = false;
    public static int lastIndex = -1;
    public static int targetSlot = -1;
    public static int turnMode = 0;
    public static boolean inputBlocked = false;
    public static boolean checked = false;
    public static boolean resetPending = true;
    public static boolean breakDone = false;
    public static int timeLeft;
    public static boolean exitFlag = false;
    private static int baseSlots = 20;
    private static int extraSlots = 10;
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
    public static int entryCount = 0;

    public static HudPanel hud;
    public static boolean finishing = false;
    public static boolean suspended = false;
    public static boolean aborted = false;
    public static boolean[] soundFlags = new boolean[21];

    public BattleScreen(int x, int y, int w, int h) {
        super(x, y, w, h);
        flags = 1611661311;
        setFlags(65733, true);
        setRank(0);
    }

    /* Creates the balls and their solvers and arranges the table. */
    public final void setupBoard() {
        BoardRules.startNewMatch();
        BilliardsControl.balls = new Ball[16];
        BilliardsControl.simBalls = new Ball[16];
        BilliardsControl.engines = new Solver[16];
        for (int i = 15; i >= 0; i--) {
            BilliardsControl.engines[i] = new Solver();
            BilliardsControl.balls[i] = new Ball(0, i, BilliardsControl.engines[i]);
            BilliardsControl.balls[i].flags |= 0xe;
            BilliardsControl.balls[i].setPos(0, 0, 5000);
            BilliardsControl.simBalls[i] = new Ball(0, i, BilliardsControl.engines[i]);
            BilliardsControl.simBalls[i].flags |= 0xe;
        }
        for (int i = 15; i >= 0; i--) {
            BilliardsControl.balls[i].engine.reset();
            BilliardsControl.simBalls[i].engine.reset();
        }
        FormationLayout.reset();
        FormationLayout.arrangeBalls(BilliardsControl.balls, 5, false);
        BilliardsControl.initTable();
        BilliardsControl.initCamera();
        BilliardsControl.initCue();
        super.setupBoard();
        System.gc();
    }

    public static void copyToSim() {
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
            BilliardsControl.simBalls[i].pos.set(BilliardsControl.balls[i].pos);
            BilliardsControl.simBalls[i].setVelocity(BilliardsControl.balls[i].vel);
            BilliardsControl.simBalls[i].flags = BilliardsControl.balls[i].flags;
            BilliardsControl.simBalls[i].syncState();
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
        BoardRules.resetShot();
        BoardRules.setTargetMask(FormationLayout.getStateBits());
        resetScoreEntries();
        Solver.resetAll();
    }

    public static final void restoreBoard() {
        Solver.restore(BilliardsControl.simBalls, FormationLayout.activeSlots);
        clearDrawFlags();
        BoardRules.resetTurn();
        BoardRules.setTargetMask(FormationLayout.getStateBits());
        BilliardsControl.simTime = 0;
        restarting = true;
        modeFlag = 0;
        subState = 3;
        FormationLayout.arrangeVariant(BilliardsControl.balls, FormationLayout.defaultVariant);
        FormationLayout.getFocusedSlot().setActive(false);
    }

    public static final void loadBoard(Bounds[] bounds, int state, int value) {
        BoardRules.setTargetMask(state);
        FormationLayout.setRemainingTime(state);
        Solver.restore(BilliardsControl.simBalls, FormationLayout.activeSlots);
        clearDrawFlags();
        BoardRules.resetTurn();
        BilliardsControl.simTime = 0;
        restarting = true;
        modeFlag = 0;
        FormationLayout.restoreLayout(BilliardsControl.balls, bounds);
        copyToSim();
        BilliardsControl.simTime = 0;
        BoardRules.resetShot();
        resetScoreEntries();
        Solver.resetAll();
        FormationLayout.getFocusedSlot().setActive(false);
        FormationLayout.getFocusedSlot().restoreState(value);
    }

    /* Tells whether the ball can stand where it is without touching another ball. */
    public static final boolean canPlaceBall(Ball ball) {
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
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
        if (FormationLayout.getPhaseBits(-1) == 2) {
            turnMode = 2;
        } else {
            turnMode = 0;
        }
        timeLeft = 750;
        BilliardsControl.setAimAngle(0);
        targetSlot = 0;
        waitingInput = false;
        aiPending = false;
        shotReady = false;
        FormationLayout.resetTurnState();
        setGameState(11);
        ShotPlanner.plan(FormationLayout.activeSlots, 6, BilliardsControl.CUSHION_ENDS, BilliardsControl.POCKET_DIRS, BilliardsControl.balls, 1000);
    }

    private final void beginTurn() {
        targetSlot = 0;
        BilliardsControl.setAimAngle(0);
        waitingInput = false;
        aiPending = false;
        shotReady = false;
        FormationLayout.resetFrameState();
        HudPanel.resetCounters();
    }

    private final void prepareTurn() {
        timeLeft = 1000;
        BilliardsControl.zoom = 256;
        BilliardsControl.resetView();
        if (hud.isIndicatorShown(FormationLayout.currentPlayer() ^ 1)) {
            HudPanel.hideIndicator(FormationLayout.currentPlayer() ^ 1);
        }
        Config.update();
        hud.showIndicator(FormationLayout.currentPlayer());
        hud.refresh();
        if (BoardRules.isBreakShot()) {
            if (FormationLayout.getPhaseBits(-1) == 2) {
            }
        }
        if (FormationLayout.getPhaseBits(-1) == 0) {
            GameState.save(BilliardsControl.balls, FormationLayout.currentPlayer(),
                            FormationLayout.getMode(), FormationLayout.getRemainingTime(), turnMode,
                            BoardRules.currentEvent(), FormationLayout.getStateBits());
        }
        setState(-1);
        if (turnMode == 2 || FormationLayout.getControllerType(FormationLayout.currentPlayer()) != 0) {
            setGameState(0);
        } else {
            setGameState(6);
        }
    }

    public static void flushSoundFlags() {
        for (int i = 0; i < soundFlags.length; i++) {
            if (soundFlags[i]) {
                GameScreen.view.unlockAward(i, 0);
                soundFlags[i] = false;
            }
        }
    }

    public static final void checkFrameWinner() {
        FormationLayout.getSlot(BoardRules.shooterIndex()).recordFrame();
        int winner = -1;
        int diff = FormationLayout.scratch - (FormationLayout.getSlot(0).getPoints() + FormationLayout.getSlot(1).getPoints());
        if (FormationLayout.getSlot(0).getPoints() + diff < FormationLayout.getSlot(1).getPoints()) {
            winner = 1;
        }
        if (FormationLayout.getSlot(1).getPoints() + diff < FormationLayout.getSlot(0).getPoints()) {
            winner = 0;
        }
        if (winner != -1) {
            BoardRules.setWinner(winner);
        }
        if (FormationLayout.getPhaseBits(-1) == 0) {
            if (winner == 1) {
                GameState.clear();
            } else {
                GameEvent event = BoardRules.turnEvent(FormationLayout.currentPlayer());
                if (FormationLayout.getPhaseBits(-1) != 2) {
                    if (winner == 0) {
                        event.addFlags(134217728);
                    } else {
                        event.addFlags(262144);
                    }
                }
                HudPanel.setLives(0, 1);
                HudPanel.setLives(1, 1);
                FormationLayout.resetTurnState();
                HudPanel.setScore(0, 0);
                HudPanel.setScore(1, 0);
                GameState.save(BilliardsControl.balls, FormationLayout.currentSide ^ 1,
                                FormationLayout.getMode(), FormationLayout.getRemainingTime(), turnMode,
                                event, FormationLayout.getStateBits());
            }
        }
    }

    private static final void finishFrame() {
        resetFrame();
    }

    private static final void resetFrame() {
        if (FormationLayout.getPhaseBits(-1) != 0) {
            return;
        }
        HudPanel.setLives(0, 1);
        HudPanel.setFrames(0, 0);
        HudPanel.setLives(1, 1);
        HudPanel.setFrames(1, 0);
        FormationLayout.getSlot(1).resetFrames();
        Deck.reset();
        FormationLayout.getSlot(0).setCounter(0);
        FormationLayout.getSlot(1).setCounter(0);
        GameState.playerCounters[1] = 0;
        GameEvent event = BoardRules.turnEvent(FormationLayout.currentPlayer());
        event.addFlags(134217728);
        GameState.save(BilliardsControl.balls, FormationLayout.currentSide ^ 1,
                        FormationLayout.getMode(), FormationLayout.getRemainingTime(), turnMode,
                        event, FormationLayout.getStateBits());
    }

    public static final void restoreGameState() {
        FormationLayout.scratch = Deck.pick[Deck.currentIndex()];
        FormationLayout.setPlayerLevel(0, Deck.firstLevel);
        FormationLayout.setPlayerLevel(1, Deck.secondLevel());
        BoardRules.matchEvent().advance();
        BoardRules.matchEvent().setNext(BoardRules.createScoreEvent(FormationLayout.getPlayerLevel(0), FormationLayout.getPlayerLevel(1), Deck.pick[Deck.currentIndex()]));
        FormationLayout.setRemainingTime(GameState.remainingTime);
        if ((GameState.eventFlags & (1 << 27)) == 0) {
            if ((GameState.eventFlags & 262144) != 0) {
                BoardRules.frameEvent().advance();
                BoardRules.frameEvent().setNext(BoardRules.createFrameEvent(GameState.currentPlayer));
            } else {
                BoardRules.frameEvent().advance();
                BoardRules.frameEvent().setNext(BoardRules.createFrameEvent(GameState.currentPlayer));
                BoardRules.nextEvent().advance();
                BoardRules.nextEvent().setNext(BoardRules.turnEvent(GameState.currentPlayer));
                BoardRules.currentEvent().setFlags(GameState.eventFlags);
                FormationLayout.arrangeBalls(BilliardsControl.balls, 18, false);
            }
        }
        turnMode = GameState.activeBall;
        if (BoardRules.isBreakShot()) {
        }
        ShotPlanner.plan(FormationLayout.activeSlots, 6, BilliardsControl.CUSHION_ENDS, BilliardsControl.POCKET_DIRS, BilliardsControl.balls, 1000);
        HudPanel.resetCounters();
        HudPanel.setFrames(0, GameState.playerCounters[0]);
        FormationLayout.getSlot(0).setScore(GameState.playerScores[0]);
        FormationLayout.getSlot(1).setScore(GameState.playerScores[1]);
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < GameState.playerStats[i]; k++) {
                FormationLayout.getSlot(i).incrementStreak();
            }
            FormationLayout.getSlot(i).setActive(true);
            HudPanel.setScore(i, GameState.playerScores[i]);
            HudPanel.setLives(i, GameState.playerStats[i] + 1);
        }
        FormationLayout.getSlot(0).setCounter(GameState.playerCounters[0]);
        FormationLayout.getSlot(1).setCounter(GameState.playerCounters[1]);
        FormationLayout.setRemainingTime(GameState.remainingTime);
        ScreenFader.start();
    }

    /* Leaves only the cue ball on the table, at its start position. */
    private static final void setupSingleBall() {
        FormationLayout.activeSlots = 1;
        BilliardsControl.balls[0].setMotion(0, 0, 0);
        BilliardsControl.balls[0].setSpin(0, 0);
        BilliardsControl.balls[0].setScale(1000);
        BilliardsControl.balls[0].setMoveStage(0);
        BilliardsControl.balls[0].flags = 0;
        BilliardsControl.balls[0].setPosition(new Vector2(FormationLayout.POSITIONS[6], FormationLayout.POSITIONS[7], -1000));
        for (int j = 1; j < 16; j++) {
            BilliardsControl.balls[j].pos.z = 5000;
            BilliardsControl.balls[j].flags |= 0xe;
            BilliardsControl.simBalls[j].pos.z = 5000;
            BilliardsControl.simBalls[j].flags |= 0xe;
        }
        turnMode = 2;
        ShotPlanner.plan(FormationLayout.activeSlots, 6, BilliardsControl.CUSHION_ENDS, BilliardsControl.POCKET_DIRS, BilliardsControl.balls, 1000);
        BilliardsControl.setAimAngle(0);
    }

    private static final void evaluateChallengeShot() {
        GameEvent event = BoardRules.currentEvent();
        int idx = BoardRules.findContact(0, 0, 16384);
        boolean hasP = BoardRules.findPotted(0, 0) != -1;
        if (idx == -1 || hasP != false) {
            event.setFlags(event.getFlags() | 0x800);
        } else if (BoardRules.contactType(idx) != 3) {
            event.setFlags(event.getFlags() | 0x800);
        }
        if (BoardRules.findContact(idx + 1, 0, 16384) != -1) {
            event.setFlags(event.getFlags() | 0x800);
        }
        int delta = Math.abs(BilliardsControl.simBalls[0].getPosition().y + 21680);
        BoardRules.setChallengeResult(FormationLayout.currentPlayer(), delta);
    }

    private static final void evaluateBlackballShot() {
        occupiedMask = FormationLayout.getStateBits();
        boolean earlyFoul = (FormationLayout.getControllerType(FormationLayout.currentPlayer() ^ 1) == 1);
        GameEvent event = BoardRules.currentEvent();
        paused = FormationLayout.isFreeShot(-1);
        int slot = BoardRules.pottedMask();
        int mask = 0;
        for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
            if ((BilliardsControl.simBalls[j].flags & 0xe) == 0) {
                mask |= 1 << j;
            }
        }
        int cuemask = mask & occupiedMask;
        int numz = 1;
        if (BoardRules.isBreakShot() || paused) {
            numz = 0;
        }
        int b = BoardRules.pottedCount();
        int B = BoardRules.pottedOpponentCount();
        boolean cmoved = (BoardRules.cushionCount() < numz && slot == 0);
        boolean covered = BoardRules.isWrongFirstContact() && !paused || BoardRules.isNoContact();
        boolean cfell = BoardRules.findPotted(0, 0) != -1;
        boolean bfell = BoardRules.findPotted(0, 8) != -1;
        boolean mismatchi = bfell && (covered || cuemask != 0 || cfell);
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
        if (covered || cfell || mismatchi || cmoved || (B > 0 && b == 0)) {
            event.addFlags(2048);
            BoardRules.endTurn();
            FormationLayout.markFoul();
            if (covered)
                event.addFlags(32768);
            if (cfell)
                event.addFlags(131072);
            if (mismatchi && BoardRules.isBreakShot()) {
                FormationLayout.openTable();
                event.clearFlags(2048);
                event.clearFlags(524288);
            }
            if (cmoved)
                event.addFlags(16384);
        } else if (b > 0 || paused) {
            if (!BoardRules.isBreakShot()
                    && !paused
                    && FormationLayout.isTableOpen(occupiedMask)
                    && (FormationLayout.getStateBits() & 0x1000000) == 0) {
                if ((slot & 0xfe) != 0
                        && (slot & 0xfe00) == 0) {
                    FormationLayout.setStateBit(2097152);
                    event.addFlags(512);
                } else if ((slot & 0xfe00) != 0
                        && (slot & 0xfe) == 0) {
                    FormationLayout.setStateBit(4194304);
                    event.addFlags(512);
                }
            }
        } else {
            BoardRules.endTurn();
            if (FormationLayout.getPhaseBits(-1) == 2) {
                HudPanel.setLives(0, 1);
                FormationLayout.getFocusedSlot().endTurn();
            }
        }
        updateTargets(mask);
        if (paused) {
            FormationLayout.openTable();
        }
    }

    private static final void evaluateEightBallShot() {
        GameEvent timing = BoardRules.currentEvent();
        occupiedMask = FormationLayout.getStateBits();
        int mask = 0;
        int slot = BoardRules.pottedMask();
        for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
            if ((BilliardsControl.simBalls[j].flags & 0xe) == 0) {
                mask |= 1 << j;
            }
        }
        int cclear = mask & occupiedMask;
        int numz = 1;
        if (BoardRules.isBreakShot()) {
            numz = 4;
        }

        int b = BoardRules.pottedCount();
        int B = BoardRules.pottedOpponentCount();
        boolean cmoved = BoardRules.isWrongFirstContact();
        boolean cfell = BoardRules.findPotted(0, 0) != -1;
        boolean bfell = BoardRules.findPotted(0, 8) != -1;
        boolean mismatch2 = bfell && (BoardRules.findPottedAfter(0, 8) != -1 || cmoved || cfell);
        boolean cleared = (BoardRules.cushionCount() < numz && slot == 0);
        if (bfell)
            timing.addFlags(65536);
        if (cmoved || cfell || mismatch2 || cleared) {
            timing.addFlags(2048);
            BoardRules.endTurn();
            if (cmoved)
                timing.addFlags(32768);
            if (cfell)
                timing.addFlags(131072);
            if (mismatch2 && BoardRules.isBreakShot() && !cfell) {
                timing.clearFlags(2048);
                timing.clearFlags(524288);
            }
            if (cleared)
                timing.addFlags(16384);
        } else if (b > 0) {
            if (!BoardRules.isBreakShot()) {
                if (FormationLayout.isTableOpen(occupiedMask) && (FormationLayout.getStateBits() & 0x1000000) == 0) {
                    if ((slot & 0xfe) != 0
                            && (slot & 0xfe00) == 0) {
                        timing.addFlags(512);
                        FormationLayout.setStateBit(2097152);
                    } else if ((slot & 0xfe00) != 0
                            && (slot & 0xfe) == 0) {
                        timing.addFlags(512);
                        FormationLayout.setStateBit(4194304);
                    }
                }
            } else {
                timing.clearFlags(524288);
            }
        } else {
            BoardRules.endTurn();
            if (FormationLayout.getPhaseBits(-1) == 2) {
                HudPanel.setLives(0, 1);
                FormationLayout.getFocusedSlot().endTurn();
            }
        }
        updateTargets(mask);
    }

    private static final void evaluateNineBallShot() {
        FormationLayout.getStateBits();

        GameEvent event = BoardRules.currentEvent();
        int slot = BoardRules.pottedMask();
        int numz = 1;
        if (BoardRules.isBreakShot()) {
            numz = 4;
        }
        if (BoardRules.isPushOut()) {
            numz = 0;
        }
        boolean covered = BoardRules.isNoContact() || BoardRules.isWrongFirstContact();
        if (BoardRules.isPushOut()) {
            covered = false;
        }
        boolean cfell = BoardRules.findPotted(0, 0) != -1;
        boolean q9in = BoardRules.findPotted(0, 9) != -1;
        boolean mismatch = q9in && (covered || cfell);
        boolean cleared = (BoardRules.cushionCount() < numz && !BoardRules.isPushOut() && slot == 0);
        if (covered || cfell || mismatch || cleared) {
            event.addFlags(2048);
            BoardRules.endTurn();
            if (covered)
                event.addFlags(32768);
            if (cfell)
                event.addFlags(131072);
            if (cleared)
                event.addFlags(16384);
            if (q9in)
                event.addFlags(8192);
        } else if (BoardRules.isPushOut()) {
            event.clearFlags(4096);
            event.addFlags(2048);
        } else if (slot != 0) {
            if (q9in)
                event.addFlags(8192);
            event.clearFlags(524288);
        } else {
            BoardRules.endTurn();
            if (FormationLayout.getPhaseBits(-1) == 2) {
                HudPanel.setLives(0, 1);
                FormationLayout.getFocusedSlot().endTurn();
            }
        }
        updateTargets(0);
    }

    private final void handleShotResult(GameEvent event) {
        turnMode = 2;
        int resultFlags = 0;
        FormationLayout.getFocusedSlot().shotCount++;
        int cuefall = FormationLayout.getSlot(FormationLayout.currentPlayer()).getControl() == 1 ? 1 : 0;
        if (BoardRules.isFoul() && cuefall == 0 && BoardRules.isLagShot() == false) {
            showTip(6, BoardRules.pendingEvent(), 8192, false);
        }
        int mask = 0;
        for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
            if ((BilliardsControl.balls[j].flags & 0xe) == 0) {
                mask |= 1 << j;
            }
        }
        if (BoardRules.isMiss()) {
            if (FormationLayout.getRuleBits(-1) == 2) {
                turnMode = 0;
            } else {
                turnMode = 1;
            }
        }
        if (BoardRules.isLagShot()) {
            if (BoardRules.isFoul()) {
            }
            if ((event.getFlags() & 0x800) == 0) {
                if (!breakDone) {
                    BilliardsControl.cameraTarget.set(BilliardsControl.balls[0].pos);
                    BilliardsControl.cameraTarget.x = BilliardsControl.tableSize[0] * 2 / 3;
                    breakDone = true;
                    BoardRules.endTurn();
                    setupSingleBall();
                } else if (BoardRules.lagDistance(0) < BoardRules.lagDistance(1)) {
                    BoardRules.setBreaker(0);
                    if (FormationLayout.getPhaseBits(-1) != 1) {
                        Progress.lagCount++;
                        if (Progress.lagCount >= 10) {
                            GameScreen.view.unlockAward(13, 0);
                        }
                    }
                } else {
                    BoardRules.setBreaker(1);
                }
                if (FormationLayout.currentPlayer() == 0 && BoardRules.lagDistance(0) < 2710 && FormationLayout.getPhaseBits(-1) != 1) {
                    GameScreen.view.unlockAward(0, 0);
                }
            } else {
                if (FormationLayout.getPhaseBits(-1) != 1 && FormationLayout.currentPlayer() == 1) {
                    Progress.lagCount++;
                    if (Progress.lagCount >= 10) {
                        GameScreen.view.unlockAward(13, 0);
                    }
                }
                BoardRules.setBreaker(FormationLayout.currentPlayer() ^ 1);
            }
            return;
        }
        if (BoardRules.isFoul()) {
            if (BoardRules.isBreakShot() && FormationLayout.getRuleBits(-1) != 0) {
                resultFlags |= 0x40000;
                if (BoardRules.isBlackPotted() && FormationLayout.getRuleBits(-1) == 1) {
                    resultFlags |= 0x10000;
                }
            } else {
                if (FormationLayout.getRuleBits(-1) != 2) {
                    turnMode = 1;
                }
                if (!BoardRules.isBlackPotted() && FormationLayout.getRuleBits(-1) == 2 && !BoardRules.isMiss()) {
                    resultFlags |= 0x800;
                }
                if (BoardRules.isNinePotted()) {
                    FormationLayout.respotBall(BilliardsControl.balls[9]);
                }
            }
            int msgi = 164;
            if (!BoardRules.isMiss()) {
                if (BoardRules.isBlackPotted()) {
                    msgi = 179;
                } else if (BoardRules.isSafety()) {
                    msgi = 157;
                } else if (BoardRules.isFreeBall()) {
                    msgi = 167;
                }
            }
            if (msgi == 164) {
                showMessage(4, BitmapFont.getText(msgi), BoardRules.pendingEvent(), 8192, null);
            } else {
                int[] coo = new int[1];
                coo[0] = msgi;
                showMessage(4, BitmapFont.format(156, coo), BoardRules.pendingEvent(), 8192, null);
            }
            BilliardsControl.resetView();
        } else {
            if (BoardRules.isBreakShot()) {
                if (FormationLayout.getRuleBits(-1) != 0 && BoardRules.isBlackPotted()) {
                    if (FormationLayout.getRuleBits(-1) != 2) {
                        FormationLayout.respotBall(BilliardsControl.balls[8]);
                        resultFlags |= 0x40000;
                    }
                }
                if (FormationLayout.getPhaseBits(-1) == 3 && BoardRules.keepsTurn()) {
                    event.clearFlags(524288);
                }
            }
            if (FormationLayout.getAutoplay() == 0) {
                GameData.recordStats(FormationLayout.getFocusedSlot().getStats());
            }
        }
        event.setParam(2, resultFlags);
        if (FormationLayout.getPhaseBits(-1) == 0) {
            GameState.save(BilliardsControl.balls, FormationLayout.currentPlayer(),
                            FormationLayout.getMode(), FormationLayout.getRemainingTime(), turnMode,
                            BoardRules.currentEvent(), FormationLayout.getStateBits());
        }
        FormationLayout.runCount = 0;
    }

    public static final void applyShotOutcome() {
        if (BoardRules.isFoul()) {
            if (BoardRules.isBreakShot() && FormationLayout.getRuleBits(-1) != 0) {
                if (BoardRules.isBlackPotted())
                    FormationLayout.respotBall(BilliardsControl.balls[8]);
            } else {
                if (BoardRules.isBlackPotted())
                    BoardRules.declareWinner(FormationLayout.currentPlayer() ^ 1);
                if (BoardRules.isNinePotted()) {
                    FormationLayout.respotBall(BilliardsControl.balls[9]);
                }
            }
        } else {
            if (BoardRules.isBreakShot()) {
                if (FormationLayout.getRuleBits(-1) != 0) {
                    if (BoardRules.isBlackPotted()) {
                        if (FormationLayout.getRuleBits(-1) == 2) {
                            GameEvent event = BoardRules.createFrameEvent(FormationLayout.currentPlayer());
                            BoardRules.frameEvent().setNext(event);
                        } else {
                            FormationLayout.respotBall(BilliardsControl.balls[8]);
                        }
                    }
                }
            } else if (BoardRules.isBlackPotted()) {
                BoardRules.declareWinner(FormationLayout.currentPlayer());
            }
            if (BoardRules.isNinePotted()) {
                BoardRules.declareWinner(FormationLayout.currentPlayer());
            }
        }
        if (FormationLayout.getPhaseBits(-1) == 2) {
            int stillmask = 0;
            for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
                if ((BilliardsControl.balls[j].flags & 0xe) == 0) {
                    stillmask |= 1 << j;
                }
            }
            if (BoardRules.isFoul()) {
                BoardRules.matchEvent().addFlags(1048576);
                BoardRules.matchEvent().trigger();
            } else {
                if ((stillmask & FormationLayout.getStateBits()) == 0) {
                    if (FormationLayout.getSlot(0).getTotal() >= FormationLayout.variantTargets[FormationLayout.selectedVariant][0]) {
                        BoardRules.matchEvent().addFlags(2097152);
                    } else {
                        BoardRules.matchEvent().addFlags(1048576);
                    }
                    BoardRules.matchEvent().trigger();
                }
            }
        }
        if (BoardRules.isBreakShot()) {
            BoardRules.currentEvent().clearFlags(262144);
        }
    }

    public static final void updateTargets(int cuemask) {
        if (FormationLayout.getRuleBits(-1) == 0) {
            for (int j = 1; j <= 9; j++) {
                if ((BilliardsControl.simBalls[j].flags & 0xe) == 0) {
                    FormationLayout.setTargetBall(j);
                    return;
                }
            }
        } else {
            if (FormationLayout.getPhaseBits(-1) != 3 &&
                FormationLayout.getPhaseBits(-1) != 2 && !FormationLayout.isTableOpen(-1)) {
                if (BoardRules.keepsTurn()) {
                    FormationLayout.assignGroups(cuemask);
                }
            }
            if ((cuemask & FormationLayout.getStateBits()) == 0) {
                FormationLayout.setStateBit(8388608);
            }
        }
    }

    /** Chooses the target ball or ball group for the aiming helper. */
    public static final void chooseTarget(int cond) {

        if (BoardRules.currentChallenge() != null) {
            targetSlot = -1;
            return;
        }
        if (cond == -1) {
            int stillmask = 0;
            for (int j = FormationLayout.activeSlots - 1; j > 0; j--) {
                if ((BilliardsControl.balls[j].flags & 0xe) == 0) {
                    stillmask |= 1 << j;
                }
            }
            if (!FormationLayout.isTableOpen(-1) && !paused) {
                if (FormationLayout.isSolidsPlayer(-1)) {
                    cond = 2097152;
                    if ((stillmask & 0xfe) == 0) {
                        cond = 19;
                    }
                } else if (FormationLayout.isStripesPlayer(-1)) {
                    cond = 4194304;
                    if ((stillmask & 0xfe00) == 0) {
                        cond = 8388608;
                    }
                }
            } else {
                cond = 2097152 | 4194304;
            }
        }

        if (FormationLayout.getRuleBits(-1) == 0) {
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
        if (FormationLayout.getRuleBits(-1) == 0) {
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

        if (FormationLayout.getControllerType(1) == 1) {
            if (FormationLayout.getControllerType(FormationLayout.currentPlayer()) == 0) {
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
        SoundBank.play(id, volume);
    }

    /** Returns the next ball on the table that may be targeted, cycling from the last one. */
    public static final int nextTargetBall() {
        int slot0 = targetSlot;
        if (FormationLayout.getRuleBits(-1) == 1) {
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
        if (lastSlot > ohigher || lastSlot < slot1) {
            lastSlot = slot1;
            slot = slot1 + 1;
        }
        if (slot > ohigher) {
            slot = slot1;
        }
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
        if (BoardRules.currentChallenge() != null) {
            evaluateChallengeShot();
            return;
        }
        switch (FormationLayout.getRuleBits(-1)) {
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
        if ((event.getFlags() & 0x8000) != 0) {
            points += 50;
            FormationLayout.getFocusedSlot().incrementStreak();
            if (FormationLayout.getFocusedSlot().getStreak() > 1) {
                if (gameState == 5) {
                    BoardRules.currentEvent().addFlags(1024);
                }
                points += FormationLayout.THRESHOLDS[5];
            }
            return points * (FormationLayout.getFocusedSlot().getMultiplier() + 1);
        }
        if (event.isBankShot()) {
            points += FormationLayout.THRESHOLDS[0];
        }
        if (event.isKickShot()) {
            points += FormationLayout.THRESHOLDS[3];
        }
        if (event.isComboShot()) {
            points += FormationLayout.THRESHOLDS[1];
        }
        if (event.isCaromShot()) {
            points += FormationLayout.THRESHOLDS[2];
        }
        if (event.isJumpShot()) {
            points += FormationLayout.THRESHOLDS[4];
        }

        return points * (FormationLayout.getFocusedSlot().getMultiplier() + 1);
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
        if ((event.getFlags() & 0x8000) == 0) {
            if (event.isBankShot()) {
                return 174;
            } else if (event.isKickShot()) {
                return 175;
            } else if (event.isComboShot()) {
                return 177;
            } else if (event.isCaromShot()) {
                return 176;
            } else if (event.isJumpShot()) {
                return 178;
            }
        }
        return -1;
    }

    /** Adds the points for a scoring event and queues a floating label for them. */
    public final static void addScore(GameEvent event) {
        int points = 0;
        boolean noscore = BoardRules.isFoul() || BoardRules.isMiss() || BoardRules.isLagShot();
        if (noscore && FormationLayout.getPhaseBits(-1) == 2) {
            return;
        }
        if (noscore) {
            return;
        }
        if (points == 0) {
            points = computePoints(event);
        }
        if (gameState == 5 && FormationLayout.getAutoplay() == 0) {
            if (!noscore && !BoardRules.isBreakShot()
                && (FormationLayout.getPhaseBits(-1) == 0 || FormationLayout.getPhaseBits(-1) == 2)) {
                if ((event.getFlags() & 0x8000) == 0) {
                    FormationLayout.runCount++;
                    if ((event.getFlags() & 0x2000) != 0
                        && (event.getFlags() & 0x20) != 0) {
                            GameScreen.view.unlockAward(1, 0);
                    }
                } else {
                    if (FormationLayout.getPhaseBits(-1) == 0) {
                        if (FormationLayout.getRuleBits(-1) == 0 && event.getBall() == 9) {
                            if (FormationLayout.getSlot(1).getBreaks() == 0 && FormationLayout.getSlot(1).getScore() == 0) {
                                GameScreen.view.unlockAward(10, 0);
                            }
                            Progress.nineBallWins++;
                            if (Progress.nineBallWins >= 50)
                                GameScreen.view.unlockAward(11, 0);
                        } else if ((FormationLayout.getRuleBits(-1) == 1 || FormationLayout.getRuleBits(-1) == 2) && event.getBall() == 8) {
                            if (FormationLayout.getSlot(1).getBreaks() == 0 && FormationLayout.getSlot(1).getScore() == 0) {
                                GameScreen.view.unlockAward(10, 0);
                            }
                            Progress.eightBallWins++;
                            if (Progress.eightBallWins >= 50)
                                GameScreen.view.unlockAward(12, 0);
                        }
                    }
                    if ((BoardRules.currentEvent().getFlags() & 0x400) != 0)
                        GameScreen.view.unlockAward(3, 0);
                    if ((BoardRules.currentEvent().getFlags() & 0x040) != 0)
                        GameScreen.view.unlockAward(2, 0);
                }
                if (FormationLayout.runCount >= 3)
                    GameScreen.view.unlockAward(4, 0);
                if (FormationLayout.runCount >= 6)
                    GameScreen.view.unlockAward(5, 0);
            }
        }
        if (entryCount < 10) {
            scoreEntries[entryCount][0] = points;
            scoreEntries[entryCount][1] = pointsLabel(event);
            scoreEntries[entryCount][2] = 0;
            pointPool[entryCount].set(event.getPosition());
            int text = pointsLabel(event);
            if (text != -1) {
                entryWidths[entryCount] = BitmapFont.textWidth(text);
            } else {
                entryWidths[entryCount] = BitmapFont.charsWidth(new String("+" + Integer.toString(points)).toCharArray());
            }
            entryCount++;
        }
        FormationLayout.getFocusedSlot().addPoints(points);
        if (gameState == 10 || gameState == 12 || gameState == 13) {
            return;
        }
        FormationLayout.getSlot(FormationLayout.currentPlayer()).addScore(points, true);

        if (FormationLayout.getPhaseBits(-1) == 3 && (event.getFlags() & 0x8000) != 0) {
            int pts = 3;
            if (event.isBonusBall())
                pts += 10;
            HudPanel.addCredits(pts);
        }
    }

    /** Removes one score entry, moving the later entries down. */
    private final static void removeScoreEntry(int i) {
        for (int j = i + 1; j < entryCount; j++) {
            scoreEntries[j - 1][0] = scoreEntries[j][0];
            scoreEntries[j - 1][1] = scoreEntries[j][1];
            scoreEntries[j - 1][2] = scoreEntries[j][2];
            pointPool[j - 1].set(pointPool[j]);
        }
        entryCount--;
    }

    /** Ages the score entries, raises them and removes the expired ones. */
    private final void updateScoreEntries(int dt) {
        for (int i = 0; i < entryCount; i++) {
            scoreEntries[i][2] += dt;
            pointPool[i].z -= dt * 3000 / 1500;
            if (scoreEntries[i][2] >= 1500) {
                removeScoreEntry(i);
            }
        }
    }

    /** Draws the score entries, kept inside the screen. */
    private final void drawScoreEntries(GraphicsContext g) {
        Vector2 vec = Vector2.obtain();
        Vector2 _norcameffect = Vector2.obtain();
        boolean col = false;
        for (int i = 0; i < entryCount; i++) {
            if ((scoreEntries[i][2] * 10) / 1500 == 0) {
                col = true;
            }
            vec.set(pointPool[i]);
            BilliardsControl.convert3Dto2D(vec, _norcameffect, 0);
            String text = "" + (scoreEntries[i][0] > 0 ? "+" : "") + Integer.toString(scoreEntries[i][0]);
            if (_norcameffect.x - (entryWidths[i] >> 1) < 0)
                _norcameffect.x = (entryWidths[i] >> 1);
            else if (_norcameffect.x + (entryWidths[i] >> 1) > width)
                _norcameffect.x = width - (entryWidths[i] >> 1);
            if (_norcameffect.y - (BitmapFont.lineHeight << 1) < 0)
                _norcameffect.y = (BitmapFont.lineHeight << 1);
            else if (_norcameffect.y + BitmapFont.lineHeight > height)
                _norcameffect.y = height - BitmapFont.lineHeight;
            if (scoreEntries[i][1] != -1)
                BitmapFont.draw(g, BitmapFont.getText(scoreEntries[i][1]), -1, _norcameffect.x, _norcameffect.y - (BitmapFont.lineHeight << 1), 1, 0);
            BitmapFont.draw(g, text.toCharArray(), -1, _norcameffect.x, _norcameffect.y - BitmapFont.lineHeight, 1, 0);
        }
        Vector2.release(vec);
        Vector2.release(_norcameffect);
    }

    /** Copies the cue ball and the focused ball to the simulation and parks the other simulation balls. */
    public static void prepareSafetySim() {
        for (int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
            if (i == 0 || i == focusBall && focusBall > 0) {
                BilliardsControl.simBalls[i].pos.set(BilliardsControl.balls[i].pos);
                BilliardsControl.simBalls[i].setVelocity(BilliardsControl.balls[i].vel);
                BilliardsControl.simBalls[i].flags = BilliardsControl.balls[i].flags;
                BilliardsControl.simBalls[i].syncState();
                BilliardsControl.simBalls[i].setScale(1000);
            } else {
                BilliardsControl.simBalls[i].setMotion(0, 0, 0);
                BilliardsControl.simBalls[i].pos.z = 5000;
                BilliardsControl.simBalls[i].flags = 14;
            }
        }
    }

    /** Runs the aiming preview simulation when it is out of date. */
    private final static void updatePreview() {
        try {
            if (GameScreen.counters[3] >= 1000) {
                if (!checked) {
                    if (aiPending) {
                        Object b1 = null;
                        Object b2 = null;
                        if (resetPending) {
                            prepareSafetySim();
                            prepareSimulation();
                            int angle = FormationLayout.getFocusedSlot().getPower(timeLeft);
                            BilliardsControl.simBalls[0].shoot(angle, BilliardsControl.aimAngle, Config.spinX, Config.spinY, Config.elevation);
                            while (simulateStep(BilliardsControl.simBalls, FormationLayout.activeSlots, false) != 0);
                            resetPending = false;
                        }
                        BilliardsControl.storePreview();
                        checked = true;
                    }
                }
            }
        } catch (Throwable t) {
            checked = false;
        }
    }

    public final boolean showTip(int idx, GameEvent event, int flags, boolean force) {
        if (!GameSettings.tipsEnabled[idx] && !force)
            return false;
        if (FormationLayout.getSlot(FormationLayout.currentPlayer()).getControl() == 1) {
            return false;
        }
        if (idx >= 0 && idx < 12) {
            if (GameSettings.tipsOn == false || (idx == 7 && GameSettings.aimAssist == false)) {
                return false;
            }
            if (idx == 4) {
                return false;
            }
            showMessage(24, BitmapFont.getText(301 + idx), event, flags, null);
            GameSettings.tipsEnabled[idx] = false;
            return true;
        }
        return false;
    }

    /* Takes the shot. */
    public final boolean takeShot() {
        prepareSimulation();
        if (FormationLayout.getSlot(FormationLayout.currentPlayer()).getControl() == 1) {
            copyToSim();
            ShotPlanner.aimAt(BilliardsControl.simBalls[0]);
        } else {
            int angle = FormationLayout.getSlot(FormationLayout.currentPlayer()).getPower(timeLeft);

            copyToSim();
            BilliardsControl.simBalls[0].shoot(angle, BilliardsControl.aimAngle, Config.spinX, Config.spinY, Config.elevation);
        }
        setGameState(4);
        BoardRules.currentEvent().trigger();

        return true;
    }

    private final boolean finishSimulation() {
        if (!aborted) {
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
    public static final int simulateStep(Ball[] bals, int collados, boolean forCueAngle) {
        bals[0].prepare();
        int retVal = 0;
        int bsw = 0;
        BilliardsControl.stepPhysics(bals, forCueAngle);
        for (int j = collados - 1; j >= 0; j--) {
            Ball b1 = bals[j];
            if (b1.isMoving()) {
                retVal++;
                if ((b1.flags & 4) == 0)
                    b1.setMode(0);
            }
        }
        if (subState != 1 || retVal == 0) {
        }
        for (int j = collados - 1; j >= 0; j--) {
            if (bals[j].isMoving()) {
                if (!bals[j].isSettled() && !forCueAngle) {
                }
            }
        }

        return retVal;
    }

    /** Changes the game state and runs the exit and entry actions of the states. */
    public final void setGameState(int state) {
        if (gameState == state)
            return;
        previousState = gameState;
        gameState = state;
        if (gameState == 8) {
            setState(2);
            setMenu(4);
        }
        switch (previousState) {
            case 6: {
                removeStyle(1073741848);
            } break;
            case 8:
                setMenu(6);
                GameScreen.screenId = -1;
                refreshState();
                return;
            case 10: {
                HudPanel.close();
            } break;
        }
        switch (gameState) {
            case 0: {
                inputBlocked = false;
                if (BoardRules.isLagShot()) {
                    showTip(5, BoardRules.pendingEvent(), 8192, false);
                }
                if (FormationLayout.getAutoplay() == 1) {
                    if (BoardRules.currentChallenge() != null) {
                        ShotPlanner.planChallenge(Calc.component(FormationLayout.getSlot(FormationLayout.currentPlayer()).getSkill(), 1), Calc.component(FormationLayout.getSlot(FormationLayout.currentPlayer()).getSkill(), 0));
                    } else if (turnMode != 2 && !BoardRules.isBreakShot()) {
                        ShotPlanner.planTarget(FormationLayout.getStateBits(), FormationLayout.getPhaseBits(-1), turnMode, Calc.component(FormationLayout.getSlot(FormationLayout.currentPlayer()).getSkill(), 1), Calc.component(FormationLayout.getSlot(FormationLayout.currentPlayer()).getSkill(), 0));
                    } else {
                        ShotPlanner.planSafety(FormationLayout.getStateBits(), FormationLayout.getPhaseBits(-1), Calc.component(FormationLayout.getSlot(FormationLayout.currentPlayer()).getSkill(), 1), Calc.component(FormationLayout.getSlot(FormationLayout.currentPlayer()).getSkill(), 0), 6);
                    }
                    BilliardsControl.setAimAngle(ShotPlanner.getAngle());
                    shotReady = false;
                    aiPending = false;
                } else {
                    if (BoardRules.isLagShot() == false
                        && showTip(1, BoardRules.pendingEvent(), 8192, false) == false
                        && showTip(2, BoardRules.pendingEvent(), 8192, false) == false
                        && showTip(4, BoardRules.pendingEvent(), 8192, false) == false
                        && showTip(7, BoardRules.pendingEvent(), 8192, false) == false
                        && showTip(3, BoardRules.pendingEvent(), 8192, false) == false
                        && showTip(8, BoardRules.pendingEvent(), 8192, false) == false
                        && FormationLayout.getRuleBits(-1) == 0) {
                        showTip(9, BoardRules.pendingEvent(), 8192, false);
                    }
                    shotReady = false;
                    aiPending = false;
                }
                if (FormationLayout.getPhaseBits(-1) == 3) {
                    HudPanel.startTimer();
                }
                BilliardsControl.resetAim();
                resetPending = false;
                checked = false;
                flags = 1611661311;
                setGameState(1);
            } break;
            case 1: {
                waitingInput = true;
                if (FormationLayout.getAutoplay() != 1) {
                    shotReady = true;
                    aiPending = true;
                }
                if (FormationLayout.getAutoplay() != 1)
                    BilliardsControl.selectTarget(-1);
                resetPending = true;
                waitingInput = true;
                checked = false;
                hud.onAim();
            } break;
            case 4: {
                if (FormationLayout.getPhaseBits(-1) == 3) {
                    HudPanel.pauseTimer();
                }
                FormationLayout.storeLayout(BilliardsControl.simBalls);
                focusBall = -1;
                subState = 1;
                aiPending = false;
            } break;
            case 5: {
                restoreBoard();
                if (FormationLayout.getControllerType(FormationLayout.currentPlayer()) == 0) {
                    if (Config.savedSpinX == 0 && Config.savedSpinY == 0 && Config.savedElevation == 0) {
                        Config.spinUsed = false;
                    } else {
                        Config.spinUsed = true;
                    }
                }
                waitingInput = false;
                BoardRules.currentEvent().setWait(8192);
                if (timeLeft > 750) {
                    Calc.strength = (timeLeft << 8) / 1500;
                } else {
                    Calc.strength = 0;
                }
                Config.update();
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
                addStyle(1073741848);
                setState(-1);
                shotReady = false;
                aiPending = false;
                checked = false;
                focusBall = -1;
                BilliardsControl.resetAim();
                cuePlaced = true;
                showTip(0, BoardRules.pendingEvent(), 8192, false);
            } break;
            case 8: {
                setState(2);
                setMenu(4);
            } break;
            case 10: {
                HudPanel.open();
            } break;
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

    private final void processEvent(int dt) {
        GameEvent info = BoardRules.pendingEvent();
        if (info != null) {
            boolean ended = BoardRules.matchEvent().isWaiting(32768);
            if (ended)
                return;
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
        if (data.isStarted() == false) {
            if (data.hasStage(32) == false) {
                data.markStage(32);
                setupSingleBall();
            }
            BilliardsControl.playRackIntro(data);
            if (!data.isWaiting(8192)) {
                BoardRules.matchEvent().setNext(BoardRules.createScoreEvent(FormationLayout.getPlayerLevel(0),
                                   FormationLayout.getPlayerLevel(1),
                                   Deck.pick[Deck.currentIndex()]));
                data.advance();
            }
        } else if (data.isFinished() == false) {
            BilliardsControl.resetView();
            if (!data.isWaiting(2048) && !data.hasStage(8)) {
                data.markStage(8);
                GameScreen.view.showPopup(2, 24, true);
                return;
            }
            if (!data.isWaiting(8192)) {
                FormationLayout.setPlayerLevel(0, Deck.firstLevel);
                FormationLayout.setPlayerLevel(1, Deck.secondLevel());
                BoardRules.matchEvent().setNext(BoardRules.createScoreEvent(FormationLayout.getPlayerLevel(0),
                            FormationLayout.getPlayerLevel(1),
                            Deck.pick[Deck.currentIndex()]));
                data.end();
            }
        }
        if (data.isFinished() == true) {
            if (!data.isWaiting(4096) && !data.hasStage(16)) {
                data.markStage(16);
                if ((data.getFlags() & 0x200000) != 0) {
                    showMessage(22, null, data, 8192, null);
                    int level = FormationLayout.getPlayerLevel(1) - 6;
                    if (Progress.pendingMessage != -1) {
                        showMessage(35, null, data, 8192, null);
                        Progress.pendingMessage = -1;
                    }
                    playSound(23, 0);
                } else {
                    playSound(22, 0);
                }
                GameState.clear();
                Deck.discard();
            }
            BilliardsControl.playGameOver(data);
            if (!data.isWaiting(8192)) {
                GameScreen.view.showPopup(2, 0, true);
                InputLock.lock(4, -1);
            }
        }
    }

    private final void handleTrainingEnd(GameEvent data) {
        if (!data.isStarted()) {
            if (data.hasStage(32) == false) {
                data.markStage(32);
            }
            BilliardsControl.playTrainingIntro(data);
            if (!data.isWaiting(8192 | 256)) {
                BoardRules.matchEvent().setNext(BoardRules.createScoreEvent(FormationLayout.getPlayerLevel(0),
                            FormationLayout.getPlayerLevel(1),
                            1));
                data.advance();
            }
        }
        if (data.isFinished()) {
            BilliardsControl.playGameOver(data);
            if (!data.isWaiting(8192)) {
                GameScreen.view.showPopup(2, 0, true);
                InputLock.lock(4, -1);
            }
        }
    }

    private final void handleChallengeEnd(GameEvent dat) {
        if (!dat.isStarted()) {
            BilliardsControl.playChallengeIntro(dat);
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
            }
            if (!dat.isWaiting(8192 | 256)) {
                BoardRules.matchEvent().setNext(BoardRules.createFrameEvent(0));
                dat.advance();
            }
        }
        if (dat.isFinished()) {
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
                int c = FormationLayout.getSlot(0).getTotal();
                int rank = GameData.getRank(FormationLayout.selectedVariant, c);
                GameData.submitScore(FormationLayout.selectedVariant, c);
                GameScreen.view.showPopup(2, 32, true);
                if (rank >= 0) {
                    playSound(18, 0);
                    GameScreen.view.showPopup(2, 31, false);
                    for (int j = 0; j <= 2; j++) {
                        boolean all = false;
                        for (int i = 14; i >= 0; i--) {
                            if (GameData.getRank(i, -1) < j) {
                                all = true;
                            }
                        }
                        if (all == false) {
                            GameScreen.view.unlockAward(18 + j, 0);
                        }
                    }
                } else {
                    if (GameData.getRank(FormationLayout.selectedVariant, -1) == -1) {
                        BoardRules.matchEvent().addFlags(1048576);
                        playSound(22, 0);
                    }
                }
            }
            if (!dat.isWaiting(8192) && !dat.hasStage(8)) {
                dat.markStage(8);
                GameScreen.view.showPopup(2, 29, false);
            }
        }
    }

    private final void handleCasinoEnd(GameEvent dat) {
        if (!dat.isStarted()) {
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
                HudPanel.setScore(0, 0);
                HudPanel.setTimer(60);
                HudPanel.startRound();
            }
            if (!dat.isWaiting(8192)) {
                BoardRules.matchEvent().setNext(BoardRules.createFrameEvent(0));
                dat.advance();
            }
        }
        if (dat.isFinished()) {
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
                GameScreen.view.showPopup(4, 32, true);
                int prev = GameData.getHighScore(FormationLayout.getRuleBits(-1));
                GameData.submitHighScore(FormationLayout.getFocusedSlot().getScore(), FormationLayout.getRuleBits(-1));
                if (GameData.getHighScore(FormationLayout.getRuleBits(-1)) > prev) {
                    prev = GameData.getHighScore(FormationLayout.getRuleBits(-1)) + 274;
                }
            }
            if (!dat.isWaiting(8192)) {
            }

        }
    }

    private final void handleFrameEvent(GameEvent dat) {
        if (dat.isWaiting(32768)) {
            return;
        }
        if (!dat.isStarted()) {
            BilliardsControl.playTurnIntro(dat);
            if (dat.hasStage(8) == false) {
                dat.markStage(8);
                beginTurn();
            }
            if (!dat.isWaiting(8448)) {
                setupSingleBall();
                dat.setNext(BoardRules.rackEvent());
                dat.advance();
            }
        } else if (dat.isFinished() == false) {
            BoardRules.frameEvent().setNext(BoardRules.createFrameEvent(FormationLayout.currentSide ^ 1));
        }
        if (dat.isFinished()) {
            if (dat.hasStage(16) == false) {
                dat.markStage(16);
                int player = BoardRules.frameWinner();
                finishFrame();
                if (FormationLayout.getControllerType(player) == 0) {
                    if ((BoardRules.matchEvent().getFlags() & 0x200000) == 0) {
                        playSound(19, 0);
                        showMessage(9, null, dat, 8192, null);
                    }
                } else {
                    playSound(21, 0);
                    if (FormationLayout.getPhaseBits(-1) == 0) {
                        showMessage(23, null, dat, 8192, null);
                        GameState.clear();
                        Deck.discard();
                    } else if (FormationLayout.getPhaseBits(-1) == 1) {
                        showMessage(9, null, dat, 8192, null);
                    }
                }
            }
            BilliardsControl.playTurnOutro(dat);
            if (dat.isWaiting(8192) == false && findChildByType(6) == null) {
                if (FormationLayout.getPhaseBits(-1) == 1) {
                    BoardRules.matchEvent().trigger();
                } else if (FormationLayout.getPhaseBits(-1) == 0) {
                    if (BoardRules.frameWinner() == 1 || (BoardRules.matchEvent().getFlags() & 0x200000) != 0) {
                        BoardRules.matchEvent().trigger();
                    }
                }
                dat.close();
            }
        }
    }

    private final void handleTurnEvent(GameEvent dat) {
        if (dat.isWaiting(32768)) {
            return;
        }
        if (dat.isStarted() == false) {
            if (dat.hasStage(32) == false) {
                beginShot();
                dat.markStage(32);
            }
            BilliardsControl.playShotIntro(dat);
            if (!dat.isWaiting(8192)) {
                dat.setNext(BoardRules.turnEvent(FormationLayout.currentSide));
                if (FormationLayout.getPhaseBits(-1) != 2) {
                    BoardRules.currentEvent().addFlags(262144);
                }
                dat.advance();
            }
        }
        if (dat.isFinished() == true) {
            checked = false;
            waitingInput = false;
            aiPending = false;
            shotReady = false;
            HudPanel.hideTimer();
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
                if (FormationLayout.getPhaseBits(-1) == 3) {
                    GameEvent other = BoardRules.createFrameEvent(0);
                    BoardRules.matchEvent().setNext(other);
                    HudPanel.addCredits(20);
                } else if (FormationLayout.getPhaseBits(-1) != 2) {
                    int shooter = BoardRules.shooterIndex();
                    checkFrameWinner();
                    if (BoardRules.frameWinner() == -1) {
                        showMessage(8, null, dat, 8192, null);
                        if (FormationLayout.getControllerType(shooter) == 0) {
                            playSound(18, 0);
                        }
                    }
                }
            }
            if (!dat.isWaiting(8192)) {
                if (BoardRules.frameWinner() != -1) {
                    BoardRules.frameEvent().trigger();
                }
                dat.release();
            }
        }
    }

    private final void handleShotEvent(int dt, GameEvent data) {

        if ((data.getFlags() & 0x100000) != 0) {
            if (!data.isStarted()) {
                BilliardsControl.playAim(data);
                if (data.hasStage(8) == false) {
                    data.markStage(8);
                    if (data.getParam(2) != 0) {
                        if ((data.getParam(2) & 0x40000) != 0) {
                            if (FormationLayout.getControllerType(FormationLayout.currentPlayer()) == 0) {
                                GameScreen.view.showPopup(4, 26, true);
                            } else if (ShotPlanner.available) {
                                showMessage(37, null, data, 8192, null);
                                BoardRules.awardFrame(FormationLayout.currentPlayer() ^ 1);
                                InputLock.lock(6, -1);
                            }
                        } else if (FormationLayout.getControllerType(FormationLayout.currentPlayer()) == 0) {
                            if (FormationLayout.getRuleBits(-1) != 2) {
                                GameScreen.view.showPopup(4, 27, true);
                            } else {
                                GameScreen.view.showPopup(4, 58, true);
                            }
                        }
                    } else if (GameData.hasPending()) {
                        GameData.flushPending();
                    }
                    data.setParam(2, 0);
                    return;
                }
                if (!data.isWaiting(16384) && !data.hasStage(32)) {
                    data.markStage(32);
                    if (BoardRules.keepsTurn() || BoardRules.isBreakShot()) {
                        data.clearFlags(524288);
                        FormationLayout.getFocusedSlot().endTurn();
                        inputBlocked = false;
                    }
                    if ((data.getFlags() & 0x00000200) != 0) {
                        data.clearFlags(512);
                        assignGroup(FormationLayout.getStateBits() & 0x600000);
                    }
                }
                if (!data.isWaiting(8448)) {
                    if (BilliardsControl.balls[0].isOffTable()) {
                        FormationLayout.respotBall(BilliardsControl.balls[0]);
                    }
                    prepareTurn();
                    data.clearFlags(257567);
                    data.advance();
                }
            }
            if (!data.isFinished() && data.isStarted()) {
                FormationLayout.getFocusedSlot().update((long) dt);
                if (shotReady) {
                    BilliardsControl.advanceShot();
                }
                if (GameSettings.aimAssist) {
                    updatePreview();
                }
            }
            if (data.isFinished()) {
                BoardRules.commitShot();
            }
        }
        if ((data.getFlags() & 0x200000) != 0) {
            if (!data.isStarted()) {
                if (subState == 2) {
                    if (!data.isWaiting(16384) && !data.hasStage(32)) {
                        data.markStage(32);
                        evaluateShot();
                        BilliardsControl.playShotStart(data);
                    }
                    if (!data.isWaiting(8192)) {
                        data.advance();
                        setGameState(5);
                    }
                }
            } else {
                if (data.isFinished() == true) {
                } else if (data.isWaiting(8192) == true) {
                } else if (data.isWaiting(256) == true) {
                } else {
                    for (int j = FormationLayout.activeSlots - 1; j >= 0; j--) {
                        BilliardsControl.balls[j].flags = BilliardsControl.simBalls[j].flags;
                        BilliardsControl.balls[j].pos.x = BilliardsControl.simBalls[j].pos.x;
                        BilliardsControl.balls[j].pos.y = BilliardsControl.simBalls[j].pos.y;
                        BilliardsControl.balls[j].pos.z = BilliardsControl.simBalls[j].pos.z;
                        BilliardsControl.balls[j].moveStage = 0;
                    }
                    data.trigger();
                    handleShotResult(data);
                }
            }
            if (data.isFinished()) {
                if (data.hasStage(32) == false) {
                    data.markStage(32);
                }
                if (!data.isWaiting(8192)) {
                    BilliardsControl.playShotEnd(data);
                    applyShotOutcome();

                    if (FormationLayout.getPhaseBits(-1) == 3 && BoardRules.isFoul()) {
                        BoardRules.matchEvent().trigger();
                    }
                    setGameState(11);
                    BoardRules.setShotMode(-1);
                }
            }
        }
    }

    private final void handleBreakEvent(GameEvent dat) {
        if (!dat.isStarted()) {
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
                setupSingleBall();
                breakDone = false;
            }
            if (!dat.isWaiting(8192)) {
                BoardRules.setShotMode(TrigConstants.pick(2, false));
                dat.advance();
            }
        }
        if (dat.isFinished()) {
            if (dat.hasStage(32) == false) {
                dat.markStage(32);
            }
            if (!dat.isWaiting(8192)) {
                BoardRules.frameEvent().setNext(BoardRules.createFrameEvent(BoardRules.breakingPlayer()));
                breakDone = false;
            }
        }
    }

    public static void resetEffects() {
        InputLock.lock(4, -1);
        BilliardsControl.resetControls();
        SoundBank.stopAll();
        if (GameSettings.soundOn) {
        }
    }

    public final void showMessage(int id, char[] args, GameEvent data, int flags, int[] coordinates) {
        int w = width;
        int h = height * 90 / 100 - GameScreen2.softkeyHeight();
        if (gameState != 11) {
            h -= BitmapFont.lineHeight;
        }
        TextScreen obj = TextScreen.create(id, this.width >> 1, h >> 1, width, height, w, h, args, coordinates);
        if (id == 30) {
            BilliardsControl.selectTarget(-1);
            if (data != null) {
                boolean which = (System.currentTimeMillis() & 1) == 0;
                data.setParam(0, which ? 0 : 1);
                BoardRules.endTurn();
            }
        }
        obj.bind(data, flags);
        Sprite c = firstChild;
        while (c != null) {
            if (c.getType() == 6) {
                if (c.rank != 0) {
                    break;
                }
            }
            c = c.getNext();
        }
        int hipr = 0;
        Sprite f = null;
        Sprite s = firstChild;
        while (s != null) {
            if (s.getType() == 6) {
                if (s.rank > hipr) {
                    hipr = s.rank;
                    f = s;
                }
            }
            s = s.getNext();
        }
        if (hipr > 1) {
            s = firstChild;
            while (s != null) {
                if (s.rank > 1) {
                    s.rank++;
                }
                s = s.getNext();
            }
        }
        obj.setRank(2);
        addChild(obj, false, c == null && f == null);
        if (hasFocus() == true && c == null && f == null) {
            obj.addFlags(268435456);
        }
    }

    public boolean isOverlay() {
        return false;
    }

    public int getCapabilities() {
        int flags = 0;
        flags |= super.getCapabilities();
        return flags;
    }

    public final int handleKey(int id, int action, boolean a) {
        if (id == 12 && GameScreen2.lastKey() == 8 && a == false) {
            inputBlocked = true;
            setState(-1);
            return 0x01000000;
        }
        int status = 0;
        if (FormationLayout.getAutoplay() == 1) {
            if (id != 15) {
                return status;
            }
        }

        int opt = action * 4;
        int t0 = 0;
        int t1 = 0;
        int m = 0;

        switch (gameState) {
            case 6: {
                switch (id) {
                    case 14: {
                        if (a == false) {
                            if (canPlaceBall(BilliardsControl.balls[0])) {
                                BilliardsControl.selectTarget(-1);
                                setGameState(0);
                                setState(4);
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
                    BilliardsControl.balls[0].moveTo(pos.x + t0, pos.y + t1, pos.z);
                    FormationLayout.clampBall(BilliardsControl.balls[0]);
                }
            } break;
            case 0: {
                if (id == 15) {
                    id = 14;
                }
                switch (id) {
                    case 0: {
                        if (BoardRules.isLagShot()) {
                            BilliardsControl.setAimAngle(0);
                        } else {
                            if (FormationLayout.getRuleBits(-1) == 0) {
                                BilliardsControl.selectTarget(-1);
                            } else {
                                BilliardsControl.selectTarget(nextTargetBall());
                            }
                        }
                    } break;
                    case 7: {
                        BilliardsControl.hitSpeed = action * 2;
                        resetPending = true;
                    } break;
                    case 9: {
                        BilliardsControl.hitSpeed = -action * 2;
                        resetPending = true;
                    } break;
                    case 16: {
                        BilliardsControl.hitSpeed = action * 3;
                        resetPending = true;
                    } break;
                    case 18: {
                        BilliardsControl.hitSpeed = -action * 3;
                        resetPending = true;
                    } break;
                    case 14: {
                        if (a == false) {
                            setGameState(1);
                        }
                    } break;
                    case 12: {
                        if (turnMode != 2 && !a) {
                            setGameState(6);
                        }
                    } break;
                }
                if (BilliardsControl.hitSpeed != 0) {
                    BilliardsControl.setAimAngle(BilliardsControl.aimAngle + BilliardsControl.hitSpeed);
                    status |= 0x01000000;
                }
                BilliardsControl.hitSpeed = 0;
            } break;
            case 1: {
                switch (id) {
                    case 0: {
                        if (!a) {
                            if (BoardRules.isLagShot()) {
                                BilliardsControl.setAimAngle(0);
                                break;
                            }
                            if (FormationLayout.getRuleBits(-1) == 0) {
                                BilliardsControl.selectTarget(-1);
                            } else {
                                BilliardsControl.selectTarget(nextTargetBall());
                            }
                            resetPending = true;
                        }
                    } break;
                    case 7: {
                        BilliardsControl.hitSpeed = action >> 1;
                        resetPending = true;
                    } break;
                    case 9: {
                        BilliardsControl.hitSpeed = -(action >> 1);
                        resetPending = true;
                    } break;
                    case 16: {
                        BilliardsControl.hitSpeed = action << 1;
                        resetPending = true;
                    } break;
                    case 18: {
                        BilliardsControl.hitSpeed = -(action << 1);
                        resetPending = true;
                    } break;
                    case 10: {
                        if (!a) {
                            hud.toggleView();
                        }
                    } break;
                    case 12: {
                        if (turnMode != 2 && !a) {
                            setGameState(0);
                        }
                    } break;
                }
                if (BilliardsControl.hitSpeed != 0) {
                    BilliardsControl.setAimAngle(BilliardsControl.aimAngle + BilliardsControl.hitSpeed);
                    status |= 0x01000000;
                }
                BilliardsControl.hitSpeed = 0;
            } break;
        }

        int rt = status | super.handleKey(id, action, a);
        if (resetPending) {
            checked = false;
        }
        return rt;
    }

    public final int mapKey(int opponent) {
        return opponent;
    }

    public void refreshState() {
        flags = 1611661311;
        if ((turnMode != 2 && gameState == 0) ||
            (gameState == 1 && turnMode != 2)) {
            setState(4);
        } else if (gameState == 5 || gameState == 4) {
            setState(8);
        } else if (gameState == 8) {
        } else {
            setState(-1);
        }
    }

    public void clearState() {
        setState(-1);
    }

    public void promoteDialogs(int b) {
        boolean isNext = false;
        Sprite c = firstChild;
        while (c != null) {
            if (c.rank == 1) {
                isNext = true;
                break;
            }
            c = c.getNext();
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
                c = c.getNext();
            }
        }
        c = firstChild;
        while (c != null) {
            if (c.rank == 1) {
                c.setRank(pr + 1);
            }
            c = c.getNext();
        }
    }

    public void onIdle() {
    }

    public boolean init() {
        if (super.init() == false) {
            return false;
        }
        AchievementTracker.load();
        hud = new HudPanel(0, 0, width, height, 20);
        addChild(hud, false, false);
        hud.layout();
        setupBoard();
        setFlags(256, true);
        setPaintFlags(64, true);
        return true;
    }

    public final void dispose() {
        super.dispose();
    }

    public void onClose() {
        setRank(1);
        GameScreen.view.setTitle(getId());
        if (gameState == 12) {
            setMenu(-1);
        } else {
            setMenu(6);
        }
        super.onClose();
    }

    public void onFocus(boolean cancelled) {
        setFlags(256, true);
        Sprite c = firstChild;
        int hipr = 2;
        Sprite max = null;
        while (c != null) {
            if (c.rank > hipr) {
                hipr = c.rank;
                max = c;
            }
            c = c.getNext();
        }
        c = firstChild;
        while (c != null) {
            if (c.rank == hipr) {
                c.addFlags(268435456);
            }
            c = c.getNext();
        }
    }

    public void onChildOpened(Sprite opened) {
        if (opened.getType() == 6) {
            if (opened.getId() == 4) {
                setMenu(-1);
            }
        }
    }

    public void update(int dt) {
        if (isActive()) {
            processEvent(dt);
        }

        super.update(dt);
        updateScoreEntries(dt);

        if (isActive()) {
            switch (subState) {
                case 1: {
                    if (finishSimulation()) {
                        if (gameState == 12 || gameState == 13) {
                            subState = 3;
                        }
                        setState(8);
                    }
                }
                break;
                case 3:
                    if (BilliardsControl.animateCamera(dt)) {
                        flushSoundFlags();
                        if (gameState == 12) {
                            subState = 4;
                            GameScreen.view.showPopup(2, 43, true);
                            BilliardsControl.resetView();
                        } else if (gameState == 13) {
                            setGameState(previousState);
                            subState = 4;
                            GameScreen.view.showPopup(3, 14, true);
                            BilliardsControl.resetView();
                        } else if (gameState == 10) {
                            if (BoardRules.currentEvent().isWaiting(256) == false) {
                                BoardRules.currentEvent().clearWait(8192);
                                subState = 4;
                            }
                            BilliardsControl.resetView();
                        } else {
                            subState = 4;
                            BoardRules.currentEvent().clearWait(8192);
                            if (FormationLayout.getRuleBits(-1) != 0) {
                                HudPanel.nextRound();
                            }
                        }
                    }
                break;
            }
            if (FormationLayout.getAutoplay() == 1 && (gameState == 0 || gameState == 1)) {
                if (hasElapsed(4)) {
                    WCP2010.instance.showScreen(15);
                }
            }
        }
        if (GameScreen.screenId != -1) {
            if (gameState != 8) {
                if (GameScreen.screenId != 2) {
                    setGameState(8);
                }
                return;
            }
        }
    }

    public void paint(GraphicsContext g, int width, int height, boolean action) {
        action |= wasDrawn;
        if (action) {
            super.paint(g, width, height, action);
            drawScoreEntries(g);
        }
    }

    public void onChildClosed(Sprite child) {
        if (child.getType() == 6) {
            if (child.getId() == 4) {
                setMenu(6);
            }
        }
        Sprite c = firstChild;
        int hipr = 2;
        Sprite max = null;
        while (c != null) {
            if (c.rank > hipr) {
                hipr = c.rank;
                max = c;
            }
            c = c.getNext();
        }
        c = firstChild;
        while (c != null) {
            if (c.rank == hipr) {
                setFocusIndex(c.getFocusId());
                c.addFlags(268435456);
            }
            c = c.getNext();
        }
    }
}
