package unnamed;

/**
 * Places balls for the predefined formation layouts and racks, and keeps
 * the packed layout state word together with the Calc slot list.
 *
 * Formation kinds 0-14 are handled by {@link #placeFormation(int, Ball[])}.
 */
public class FormationLayout {


    /* ---- lookup tables ---- */

    /** Maps a rack position (1-indexed) to its row. */
    private static final int[] SLOT_ROW =
        {0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};

    /** Maps a rack position (1-indexed) to its column. */
    private static final int[] SLOT_COL =
        {0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 4};

    /** Ball index for each rack position when all fifteen object balls are racked. */
    public static final int[] SLOT_ORDER_A =
        {1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14, 7, 15};

    /** Ball index for each rack position in the short rack; indices 10 and up are taken off the table. */
    private static final int[] SLOT_ORDER_B =
        {1, 2, 3, 4, 9, 5, 10, 6, 7, 11, 12, 13, 8, 14, 15};

    /** RGB colour table with eight entries. */
    public static final int[] PALETTE_A =
        {0xFFFFFF, 0xFF2020, 0xFFCC00, 0x9933,
         0x806000, 0x4040FF, 0xFF20F0, 0x404040 };

    /** RGB colour table with ten entries. */
    public static final int[] PALETTE_B =
        {0xFFFFFF, 0xFFCC00, 0x4040FF, 0xFF2020, 0x9900CC, 0xFF6600, 0x9933, 0x990033,
         0x404040, 0xFFCC00};


    /* -------------------------------------------------------------------------
     * Table geometry
     * ------------------------------------------------------------------------- */

    /** Fourteen reference coordinates derived from the table dimensions; filled by {@link #initPositions()}. */
    public static int[] POSITIONS;

    /** First table dimension, cached from BilliardsControl. */
    private static int boardWidth;

    /** Second table dimension, cached from BilliardsControl. */
    private static int boardHeight;

    /** Half of boardWidth; derived in initPositions. */
    private static int halfWidth;

    /** Half of boardHeight; derived in initPositions. */
    private static int halfHeight;

    /** Quarter of boardWidth; derived in initPositions. */
    private static int quarterWidth;

    /** Quarter of boardHeight; derived in initPositions. */
    private static int quarterHeight;

    /** Value returned by the most recent placeFormation call. */
    private static int slotTotal;


    /* -------------------------------------------------------------------------
     * Per-entry tables
     * ------------------------------------------------------------------------- */

    /** Six entries, all 1. */
    public static final int[] UNIT_SCALES = {1, 1, 1, 1, 1, 1};

    /** Fifteen flag words. */
    public static final int[] FLAG_TABLE =
        {0x80000, 0x8001, 0x8000, 0, 8, 0x8000, 0, 0, 0, 4, 0x8000, 0, 0, 0, 0};

    /** Per-level timing triples. */
    public static final int[][] LEVEL_TIMINGS =
        {{100, 3000, 11600}, {100, 300, 1350}, {100, 3375, 3300},
         {100, 11000, 19600}, {100, 3000, 7350}, {100, 2000, 4000},
         {100, 2500, 6800}, {100, 6000, 15000}, {100, 2000, 5600},
         {100, 1500, 3800}, {100, 4000, 7000}, {100, 3000, 6500},
         {100, 4000, 7000}, {100, 1000, 1500}, {100, 200, 450},
         {100, 450, 900}, {100, 450, 900}, {100, 450, 900}
        };

    /** Fifteen time limits. */
    public static final int[] TIME_LIMITS =
        {86000, 86000, 86000, 86000, 86000, 86000, 86000,
         86000, 86000, 86000, 86000, 86000, 86000, 86000,
         86000
        };

    /** Three per-stage timing triples. */
    public static final int[][] STAGE_TIMINGS =
        {{2000, 5000, 12000}, {2000, 5000, 12000}, {2000, 5000, 12000}};

    /** Speed value per entry; the first six are -1. */
    public static final int[] SPEED_LIMITS =
        {-1,-1,-1,-1,-1,-1, 30, 40, 30, 30, 20, 30, 30, 20, 30, 30};

    /** 0/1 mask per entry. */
    public static final int[] KIND_MASKS =
        {0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0};

    /** Value pair per entry; {-1, -1} where no pair is set. */
    public static final int[][] RANGE_PAIRS =
        {{100,0},{100,0},{-1,-1},{100,0},{-1,-1},{100,50},{-1,-1},{100,50},
         {100,0},{100,0},{-1,-1},{100,0},{-1,-1},{-1,-1},{-1,-1},{-1,-1}
        };

    /** Six threshold values. */
    public static final int[] THRESHOLDS =
        {100, 100, 100, 150, 150, 500};

    /** Stage index. */
    public static int stageIndex = 0;

    /** Formation kind passed to placeFormation in phase 2. */
    public static int selectedVariant;

    /** Number of active Calc slots. */
    public static int activeCount;

    /** The slot whose Calc is currently focused. */
    private static int focusIndex;

    /** Array of Calc instances, one per slot. */
    private static Calc[] views;

    public static int reserved = 0;

    public static int bestOf;

    public static int baseLevel;

    /** Number of balls in the current layout. */
    public static int activeSlots = 0;

    public static int selectedPlayer;

    /** Pots in the current run; cleared with each shot result. */
    public static int runCount;

    /** Ball layouts read from the score tables (ActionSlot). */
    public static Chain[] chains;


    /* -------------------------------------------------------------------------
     * Layout state
     * ------------------------------------------------------------------------- */

    /** Packed 32-bit state word; layout is documented in the setters below. */
    private static int stateBits;

    /** Saved slot array for all 16 balls; allocated on first use by {@link #allocSavedSlots()}. */
    public static Chain[] savedSlots = null;

    /** State word captured at the last layout save. */
    public static int savedState = 0;

    /** Score of the focused Calc captured at the last layout save. */
    public static int savedScore = 0;

    /** Pending layout-command bitmask consumed by the next {@link #applyLayout} call. */
    public static int pendingMask = 0;


    /* ---- formation methods ---- */

    /**
     * Cache the table dimensions from BilliardsControl, derive the halves,
     * quarters and reference positions, and set up two Calc slots.
     */
    public static final void initPositions() {
        boardWidth     = BilliardsControl.tableDims[0];
        boardHeight     = BilliardsControl.tableDims[1];
        halfWidth      = boardWidth >> 1;
        halfHeight      = boardHeight >> 1;
        // Equals boardWidth >> 2; for example 20000 gives half 10000 and quarter 5000.
        quarterWidth   = halfWidth >> 1;
        quarterHeight   = halfHeight >> 1;

        POSITIONS = new int[14];

        // Multiplication comes before the truncating division. boardWidth 12000 gives -2200 here,
        // -4400 for index 2 and 4400 for index 4.
        POSITIONS[0] = -boardWidth * 11 / 60;
        // boardHeight 21000 gives -12000 here and in indexes 3, 5 and 7, 10500 for index 11 and
        // 17500 for index 13.
        POSITIONS[1] = -boardHeight * 4 / 7;
        POSITIONS[2] = -boardWidth * 11 / 30;
        POSITIONS[3] = -boardHeight * 4 / 7;
        POSITIONS[4] =  boardWidth * 11 / 30;
        POSITIONS[5] =  POSITIONS[3];
        POSITIONS[6] =  0;
        POSITIONS[7] =  POSITIONS[3];
        POSITIONS[8] =  0;
        POSITIONS[9] =  0;
        POSITIONS[10] =  0;
        POSITIONS[11] =  boardHeight / 2;
        POSITIONS[12] =  0;
        POSITIONS[13] =  boardHeight * 5 / 6;

        initSlots(2);
    }

    /**
     * Clamp the ball's position to the allowed region and store the result
     * of BattleScreen.canPlaceBall in BattleScreen.cuePlacementValid.
     *
     * @param ball Cue ball.
     */
    public static final void clampAndMove(Ball ball) {
        Vector2 pos = new Vector2();
        pos.set(ball.getPosition());

        int zero = 0;
        int margin = 128;
        int limitY;

        if (BattleScreen.turnMode == 0) {
            limitY = zero + (-(boardHeight >> 1) - 1000);
        } else {
            limitY = boardHeight - margin;
        }

        int px = pos.x;
        int py = pos.y;

        // Example with boardHeight 20000 and turnMode 0: y is held to -19872..-11000. In other
        // modes the range is -19872..19872. x is held to ±(boardWidth - 128).
        if (py < zero + (-boardHeight + margin)) {
            pos.y = zero + (-boardHeight + margin);
        } else if (py > limitY) {
            pos.y = limitY;
        }

        if (px > boardWidth - margin) {
            pos.x = boardWidth - margin;
        } else if (px < zero + (-boardWidth + margin)) {
            pos.x = zero + (-boardWidth + margin);
        }

        // The clamped position is stored even when canPlaceBall then reports it invalid.
        ball.setPosition(pos);
        BattleScreen.cuePlacementValid = BattleScreen.canPlaceBall(ball);
    }

    /**
     * Read the mode field and forward to dispatchIdle for values 0 to 2.
     * All other values do nothing.
     *
     * @param ball Cue ball (forwarded to dispatchIdle).
     */
    public static final void dispatchState(Ball ball) {
        // Modes 3-7 leave the ball where it is.
        switch (getModeBits(-1)) {
            case 0: case 1: case 2:
                dispatchIdle(ball);
                break;
        }
    }

    /**
     * Reset the cue ball: clears flag bits 1-3, places it at two thirds of
     * boardHeight and stops it. Ball 0 then gets a random x position; any
     * other ball moves along x until BattleScreen.isBlocked reports true.
     *
     * @param ball Cue ball.
     */
    public static final void dispatchIdle(Ball ball) {
        // Bits 1-3 are the off-table flags that placeFormation and applyLayout set, so clearing
        // them puts the ball back in play.
        ball.flags &= ~0xE;
        ball.setCoords(0, boardHeight * 2 / 3, -1000);
        ball.setVelocity(0, 0, 0);

        ScrollMenu.selectItem(ball.index);
        if (ball.index == 0) {
            int roll = FixedMath.nextRandom(boardWidth, true);
            // The parity of the roll picks the side: 4 gives x = -4, 7 gives x = 7.
            if ((roll & 1) == 0) roll = -roll;
            ball.setCoords(roll, POSITIONS[1], -1000);
        } else {
            int step = 1;
            // The loop ends only when canPlaceBall returns true. It steps up 3000 at a time from
            // 2/3 of boardHeight; past boardHeight - 2070 it restarts at 2/3 and steps down.
            while (!BattleScreen.canPlaceBall(ball)) {
                ball.position.y += 3000 * step;
                if (ball.position.y > boardHeight - 2070) {
                    ball.position.y = boardHeight * 2 / 3;
                    step = -1;
                }
            }
        }
    }


    /* -------------------------------------------------------------------------
     * State-field getters and setters
     * ------------------------------------------------------------------------- */

    /** Return the raw packed 32-bit state word. */
    public static final int getStateBits() {
        return stateBits;
    }

    /** Overwrite the raw packed state word. Use with care. */
    public static final void setStateBits(int b) {
        stateBits = b;
    }

    /**
     * Write the 3-bit phase field (bits 29-31).
     *
     * @param v Phase to store (0-7).
     */
    public static final void setPhaseBits(int v) {
        // Only the low three bits of v survive the shift to bit 29; the rest fall off the int.
        stateBits = stateBits & 0x1FFFFFFF | v << 29;
    }

    /**
     * Read the 3-bit phase field from bits 29-31.
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return Phase (0-7).
     */
    public static final int getPhaseBits(int b) {
        if (b == -1) b = stateBits;
        // The field holds the sign bit, so the unsigned >>> is needed; >> would return a negative
        // phase.
        return (b & 0xE0000000) >>> 29;
    }

    /**
     * Write the 3-bit mode field (bits 26-28).
     *
     * @param v Mode ordinal to store (0-7).
     */
    public static final void setModeBits(int v) {
        // v must stay in 0-7; larger values shift into the phase field at bits 29-31.
        stateBits = stateBits & 0xE3FFFFFF | v << 26;
    }

    /**
     * Read the 3-bit mode field from bits 26-28.
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return Mode ordinal (0-7).
     */
    public static final int getModeBits(int b) {
        if (b == -1) b = stateBits;
        return (b & 0x1C000000) >>> 26;
    }

    /**
     * Write the 3-bit kind code (bits 21-23) and adjust the low flag bits
     * (1-15) to match the new kind.
     *
     * @param v Kind code (0x200000=A, 0x400000=B, 0x800000=C).
     */
    public static final void setSlotKind(int v) {
        // v is ORed in unmasked, so it must only hold bits 21-23. Each branch leaves bit 0
        // untouched.
        int oldKind = stateBits & 0xE00000;
        stateBits = stateBits & ~0xE00000 | v;
        // Kind A clears bits 8-15 and sets bits 1-7.
        if ((stateBits & 0xE00000) == 0x200000) {
            stateBits = (stateBits & ~0xFF00) | 0xFE;
        } else if ((stateBits & 0xE00000) == 0x400000) {
            stateBits = (stateBits & ~0x1FE) | 0xFE00;
        } else if ((stateBits & 0xE00000) == 0x800000) {
            // Kind C sets only bit 8 of bits 1-15, then ORs back the previous kind code, so bits
            // 21-22 still say A or B.
            stateBits = (stateBits & ~0xFEFE) | 0x100;
            stateBits |= oldKind;
        } else {
            // Any other code, including 0x600000 and 0, clears bit 8 and sets bits 1-7 and 9-15.
            stateBits = (stateBits & ~0x100) | 0xFE | 0xFE00;
        }
    }

    /**
     * Invert the kind code; switch to kind A or B when the inverted code
     * matches one, and switch to kind C (keeping the inverted code) when
     * phaseBits has none of the low bits belonging to that kind.
     *
     * @param phaseBits Bits tested against the kind's low flag bits.
     */
    public static final void updateSlotKind(int phaseBits) {
        // Inverting the kind bits swaps A and B. Kind B (0x400000) inverts to 0xA00000; isKindA
        // ignores bit 23, so the word switches to A. Bit 23 from the inversion stays in oldKind.
        int oldKind = (stateBits ^ 0xE00000) & 0xE00000;
        int tmp = 0x100;

        if (isKindA(oldKind)) {
            setSlotKind(0x200000);
            tmp = 0xFE;
        } else if (isKindB(oldKind)) {
            setSlotKind(0x400000);
            tmp = 0xFE00;
        }

        // tmp is the kind's low flag mask: 0xFE for A, 0xFE00 for B, 0x100 otherwise. If phaseBits
        // shares no bit with it, the kind becomes C and the inverted code is ORed back, bit 23
        // included.
        if ((phaseBits & tmp) == 0) {
            setSlotKind(0x800000);
            stateBits |= oldKind;
        }
    }

    /** Set bit 25 of the state word. */
    public static final void setExtraFlag() {
        stateBits |= 0x2000000;
    }

    /** Clear the extra flag bit set by setExtraFlag(). */
    public static final void clearExtraFlag() {
        stateBits = stateBits & 0xFDFFFFFF;
    }

    /**
     * Clear bits 1-15 of the state word and set bit n.
     *
     * @param n Bit index (0-15).
     */
    public static final void setSlotBit(int n) {
        // & binds before |, so bits 1-15 are cleared first and bit 0 survives. n must stay in 0-15
        // or the OR reaches the kind, mode or phase fields.
        stateBits = stateBits & ~0xFFFE | 1 << n;
    }

    /**
     * Return true when bits 21-22 encode kind A (0x200000).
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return True for kind A, false otherwise.
     */
    public static final boolean isKindA(int b) {
        if (b == -1) b = stateBits;
        // Only bits 21-22 are tested, so a kind C word that kept kind A (0xA00000) reads true here
        // and also true in isHighFlagSet.
        return (b & 0x600000) == 0x200000;
    }

    /**
     * Return true when the formation kind code is B (0x400000).
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return True for formation kind B, false otherwise.
     */
    public static final boolean isKindB(int b) {
        if (b == -1) b = stateBits;
        return (b & 0x600000) == 0x400000;
    }

    /**
     * Return true when bits 21-22 both are set (0x600000).
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return True when both bits are set, false otherwise.
     */
    public static final boolean isKindC(int b) {
        if (b == -1) b = stateBits;
        return (b & 0x600000) == 0x600000;
    }

    /**
     * Return true when bit 23 is set.
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return True when bit 23 is set, false otherwise.
     */
    public static final boolean isHighFlagSet(int b) {
        if (b == -1) b = stateBits;
        return (b & 0x800000) == 0x800000;
    }

    /**
     * Return true when the n-th bit of the state word is set.
     *
     * @param n Bit index (0-15).
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return True when bit n is set.
     */
    public static final boolean isSlotBitSet(int n, int b) {
        if (b == -1) b = stateBits;
        return (b & 1 << n) != 0;
    }

    /**
     * Return true when bit 25 (the bit cleared by clearExtraFlag) is set,
     * represented by the constant 0x2000000.
     *
     * @param b State word to read from, or -1 to use the current stateBits.
     * @return True when bit 25 is set, false otherwise.
     */
    public static final boolean isExtraFlagSet(int b) {
        if (b == -1) b = stateBits;
        return (b & 0x2000000) == 0x2000000;
    }


    /* -------------------------------------------------------------------------
     * Scene orchestration and state application
     * ------------------------------------------------------------------------- */

    /**
     * Build or restore the table layout according to the command bits in
     * pendingMask.
     *
     * Bits 2/4: Reset the cue ball and rack the object balls.
     * Bit 16:   Restore the state word and ball positions from GameState.
     * Bit 1:    Move the active balls off the table and set their layer to 14.
     *
     * In phases 2 and 3 OptionsScreen.resetLayout runs; phase 2 also places
     * the selected formation. Afterwards BattleScreen.commitState,
     * ScrollMenu.initItems and ShotPlanner.initialize run, and in phase 3
     * bit 24 of the state word is set.
     *
     * @param layoutMask  Command bits, or -1 to reuse the existing pendingMask.
     * @param forceShot  When true, proceed even if BilliardsControl.isSettled() reports true.
     */
    public static final void applyLayout(Ball[] balls, int layoutMask, boolean forceShot) {
        int c;
        BattleScreen.subState = 4;

        if (layoutMask != -1) pendingMask = layoutMask;

        // subState and pendingMask are already updated when this returns, so a settled table keeps
        // the mask for a later call. pendingMask is never cleared here, only by a new mask or
        // reset().
        if (!forceShot && BilliardsControl.isSettled()) return;

        if ((pendingMask & 6) != 0) {
            dispatchState(balls[0]);
            balls[0].setVelocity(0, 0, 0);
            balls[0].setSpin(0, 0);
            balls[0].setWeight(1000);
            balls[0].setBallNumber(0);
            balls[0].flags = 0;

            Vector2 pos = new Vector2();
            int mode = getModeBits(-1);
            // Phase 2 forces mode 1, so the full fifteen-ball rack is used unless bit 4 is set.
            if (getPhaseBits(-1) == 2) mode = 1;
            boolean noReset = (mode == 2 || mode == 1);

            // The short rack runs for modes other than 1 and 2, or whenever bit 4 asks for it.
            // Otherwise all fifteen balls are racked by SLOT_ORDER_A.
            if (!noReset || (pendingMask & 4) != 0) {
                for (int i = 1; i < 16; i++) {
                    c = SLOT_ORDER_B[i - 1];
                    if (c < 10) {
                        // Each row is centred by shifting half a spacing per row. Rows are
                        // 2070*222/256 apart, about 0.867 of the spacing (near √3/2), so the rack
                        // packs as equilateral triangles. Row 2, column 1 gives x = 0, y =
                        // boardHeight/3 + 3590.
                        pos.setCoords(
                            2070 * SLOT_COL[i - 1] - 1035 * SLOT_ROW[i - 1],
                            boardHeight / 3 + SLOT_ROW[i - 1] * 1035 * 2 * 222 / 256,
                            -1000);
                        balls[c].setPosition(pos);
                        balls[c].setVelocity(0, 0, 0);
                        balls[c].setWeight(1000);
                        balls[c].setBallNumber(c);
                        balls[c].flags = 0;
                        // Ball 9 is renumbered 1 in group 1; the earlier setBallNumber(c) is
                        // overwritten.
                        if (c == 9) {
                            balls[c].setGroup(1);
                            balls[c].setBallNumber(c - 8);
                        } else {
                            balls[c].setGroup(2);
                        }
                    } else {
                        // Balls 10-15 are parked at z = 5000 with flag bits 1-3 set and group 0.
                        balls[c].setCoords(0, 0, 5000);
                        balls[c].flags |= 0xE;
                        balls[c].setGroup(0);
                    }
                }
            } else {
                c = 0;
                for (int i = 1; i < 16; i++) {
                    c = SLOT_ORDER_A[i - 1];
                    pos.setCoords(
                        2070 * SLOT_COL[i - 1] - 1035 * SLOT_ROW[i - 1],
                        boardHeight / 3 + SLOT_ROW[i - 1] * 2070 * 222 / 256,
                        -1000);
                    balls[c].setPosition(pos);
                    balls[c].setVelocity(0, 0, 0);
                    balls[c].setWeight(1000);
                    balls[c].setGroup(0);
                    // Mode 2 gives ball 8 number 8, balls 1-7 number 3 and balls 9-15 number 1,
                    // all in group 0. Mode 1 keeps 1-8 in group 2 and renumbers 9-15 as 1-7 in
                    // group 1.
                    if (c == 8) {
                        if (mode == 2) {
                            balls[c].setBallNumber(8);
                            balls[c].setGroup(0);
                        } else {
                            balls[c].setBallNumber(c);
                            balls[c].setGroup(2);
                        }
                    } else if (c < 8) {
                        if (mode == 2) {
                            balls[c].setBallNumber(3);
                        } else {
                            balls[c].setBallNumber(c);
                            balls[c].setGroup(2);
                        }
                    } else {
                        if (mode == 2) {
                            balls[c].setBallNumber(1);
                        } else {
                            balls[c].setBallNumber(c - 8);
                            balls[c].setGroup(1);
                        }
                    }
                    balls[c].flags = 0;
                }
            }
        }

        if ((pendingMask & 16) != 0) {
            // This restore runs after the rack, so the saved positions of all 16 balls win. The
            // phase test below then sees the restored phase.
            setStateBits(GameState.savedStateBits);
            int mask = 0;
            for (int i = 0; i < 16; i++) {
                int x, y, z;
                if (GameState.ballOffTable[i]) {
                    x = 0; y = 0; z = 5000;
                    balls[i].flags |= 0xE;
                    BilliardsControl.simBalls[i].flags |= 0xE;
                } else {
                    x = GameState.ballX[i];
                    y = GameState.ballY[i];
                    z = -1000;
                    // The mask gets one bit per ball still on the table; balls and simBalls get
                    // the same flags.
                    mask |= 1 << i;
                    balls[i].flags = 0;
                    BilliardsControl.simBalls[i].flags = 0;
                }
                balls[i].setCoords(x, y, z);
            }
            BattleScreen.updateTargets(mask);
            if (getModeBits(-1) == 0) {
                activeSlots = 10;
            } else {
                activeSlots = 16;
            }
        } else if (getModeBits(-1) == 0) {
            setSlotBit(1);
            BattleScreen.targetSlot = 1;
            activeSlots = 10;
        } else {
            // 0x600000 matches none of setSlotKind's cases, so bit 8 is cleared and bits 1-7 and
            // 9-15 are set.
            setSlotKind(0x600000);
            activeSlots = 16;
        }

        if (getPhaseBits(-1) == 2 || getPhaseBits(-1) == 3) {
            OptionsScreen.resetLayout();
            if (getPhaseBits(-1) == 2) {
                // The formation overrides both the rack and the restore, and activeSlots becomes
                // 16 even in mode 0.
                placeFormation(selectedVariant, balls);
                activeSlots = 16;
                BattleScreen.chooseTarget(-1);
            }
        }

        // Bit 1 runs after all placement, so it removes the first activeSlots balls, cue ball
        // included, whatever was placed.
        if ((pendingMask & 1) != 0) {
            for (int i = 0; i < activeSlots; i++) {
                balls[i].setCoords(0, 0, 5000);
                balls[i].setLayer(14);
            }
        }

        BattleScreen.copyToSim();

        ScrollMenu.initItems();
        // ShotPlanner gets activeSlots as last set above: 10, or 16.
        ShotPlanner.initialize(activeSlots, 6, BilliardsControl.cushionEnds,
                                 BilliardsControl.pocketDirs, BilliardsControl.balls, 1000);

        // Bit 24 is set only here and is cleared by reset().
        if (getPhaseBits(-1) == 3) stateBits |= 0x1000000;
    }


    /* -------------------------------------------------------------------------
     * Saved-layout snapshot management
     * ------------------------------------------------------------------------- */

    /** Allocate savedSlots with one Chain per ball (16). */
    public static final void allocSavedSlots() {
        savedSlots = new Chain[16];
        for (int i = 0; i < 16; i++) savedSlots[i] = new Chain(i);
    }

    /**
     * Copy the positions, velocities, flags and identities of the active
     * balls into savedSlots, record the state word and the focused Calc's
     * score, and pass them to StateSaver.save.
     *
     * @param balls  Ball array whose state will be captured.
     */
    public static final void saveLayout(Ball[] balls) {
        // Only the first activeSlots entries are overwritten; later entries keep data from an
        // earlier save.
        if (savedSlots == null) allocSavedSlots();
        for (int i = 0; i < activeSlots; i++) {
            savedSlots[i].front.set(balls[i].position);
            savedSlots[i].back.set(balls[i].velocity);
            savedSlots[i].flags = balls[i].flags;
            savedSlots[i].size = balls[i].slotType;
            savedSlots[i].low = balls[i].rank;
            savedSlots[i].high = balls[i].subIndex;
        }
        savedState = stateBits;
        // getFocusedSlot needs initSlots to have run first.
        savedScore = getFocusedSlot().getScore();

        StateSaver stateSaver = new StateSaver();
        stateSaver.buffers = new byte[1][];
        stateSaver.save(0, savedState, savedScore, savedSlots);
    }

    /**
     * Write back the active balls' states from slotData, updating position,
     * velocity, flags and identity, and resetting lastHit and stepCount.
     * Does nothing while savedSlots has not been allocated.
     *
     * @param balls  Ball array to overwrite.
     * @param slotData Saved ball states to restore.
     */
    public static final void restoreLayout(Ball[] balls, Chain[] slotData) {
        // The guard checks savedSlots, not slotData; slotData must hold at least activeSlots
        // entries.
        if (savedSlots == null) return;
        for (int i = 0; i < activeSlots; i++) {
            balls[i].position.set(slotData[i].front);
            balls[i].setVelocity(slotData[i].back);
            balls[i].flags = slotData[i].flags;
            balls[i].slotType = slotData[i].size;
            balls[i].rank = slotData[i].low;
            balls[i].subIndex = slotData[i].high;
            // lastHit and stepCount are not saved, so they restart at -1 and 0.
            balls[i].lastHit = -1;
            balls[i].stepCount = 0;
        }
    }


    /* -------------------------------------------------------------------------
     * placeFormation
     * ------------------------------------------------------------------------- */

    /**
     * Calculate and assign ball positions for the given formation kind.
     * Every ball starts off the table (z = 5000); balls left there are
     * flagged as out of play.
     *
     * @param modeKind  Formation kind index (0-14).
     * @param balls     Ball array to write positions into.
     * @return slotTotal (always 16).
     */
    private static final int placeFormation(int modeKind, Ball[] balls) {
        int i = 0;
        int margin = 2031;


        Vector2 pos = new Vector2();

        // Every ball starts parked. Any ball a case does not place stays at z = 5000 and is
        // flagged below. A kind above 14 therefore leaves the whole table empty.
        for (int i2 = balls.length - 1; i2 >= 0; i2--) {
            balls[i2].position.z = 5000;
        }

        switch (modeKind) {
            case 0:
                balls[i++].setCoords(       0,  halfHeight, -1000);
                balls[i++].setCoords(-boardWidth + margin,  0, -1000);
                balls[i++].setCoords(-boardWidth + margin, -boardHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - margin,  0, -1000);
                balls[i++].setCoords( boardWidth - margin, -boardHeight + margin, -1000);
                balls[i++].setCoords(-boardWidth + margin,  boardHeight - margin, -1000);
                balls[i++].setCoords( boardWidth - margin,  boardHeight - margin, -1000);
                break;

            case 1:
                balls[i++].setCoords( halfWidth + 2070, -2070 * 3, -1000);
                // 1 + i++ skips ball 1; balls 0, 2, 3 and 4 are placed.
                balls[1 + i++].setCoords(-boardWidth + 4140, -boardHeight / 2, -1000);
                balls[1 + i++].setCoords( 0, 0, -1000);
                balls[1 + i++].setCoords(-boardWidth + 4140,  boardHeight / 2, -1000);
                // Toggles bit 1 and sets bit 2 of the state word.
                setStateBits((stateBits ^ 0x2) | 4);
                break;

            case 2:
                balls[i++].setCoords( boardWidth - margin * 2,  boardHeight - margin * 2, -1000);
                balls[i++].setCoords( boardWidth, -boardHeight, -1000);
                balls[i++].setCoords(-halfWidth, -halfHeight - margin, -1000);
                balls[i++].setCoords(-halfWidth, -halfHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - margin * 2,  0, -1000);
                balls[i++].setCoords( boardWidth - margin,  0, -1000);
                break;

            case 3:
                balls[i++].setCoords( 0, -halfHeight, -1000);
                balls[i++].setCoords(-boardWidth + margin,  0, -1000);
                balls[i++].setCoords( boardWidth - margin,  0, -1000);
                balls[i++].setCoords(-boardWidth + margin, -boardHeight + margin, -1000);
                balls[i++].setCoords(-boardWidth + margin,  boardHeight - margin, -1000);
                balls[i++].setCoords( boardWidth - margin, -boardHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - margin,  boardHeight - margin, -1000);
                balls[i++].setCoords( 0,  halfHeight, -1000);
                balls[i++].setCoords( 0, 0, -1000);
                break;

            case 4: {
                int k = 0;
                balls[i++].setCoords( 0, -halfHeight, -1000);
                // Balls 1-6 fill the first six rack positions, starting at boardHeight/2. Then k
                // is 7, so balls 7 and 8 follow.
                for (k = 1; k < 7; k++) {
                    pos.setCoords(
                        2070 * SLOT_COL[k - 1] - 1035 * SLOT_ROW[k - 1],
                        boardHeight / 2 + SLOT_ROW[k - 1] * 2070 * 222 / 256,
                        -1000);
                    balls[k].setPosition(pos);
                }
                balls[k++].setCoords( 0, boardHeight - 4140, -1000);
                balls[k++].setCoords(-boardWidth + margin,  boardHeight - margin, -1000);
                break;
            }

            case 5:
                balls[i++].setCoords( boardWidth - margin,  boardHeight - 4140, -1000);
                balls[i++].setCoords( 0, -halfHeight + 1000, -1000);
                balls[i++].setCoords(-boardWidth + margin,  0, -1000);
                balls[i++].setCoords( 0, -halfHeight - 2070, -1000);
                balls[i++].setCoords( boardWidth - margin,  4140, -1000);
                balls[i++].setCoords( 0,  halfHeight + 2070, -1000);
                balls[i++].setCoords( 0,  halfHeight - 1000, -1000);
                // Uses index 8, so ball 7 stays off the table.
                balls[1 + i++].setCoords(-boardWidth + margin,  boardHeight - 6210, -1000);
                break;

            case 6:
                balls[i++].setCoords(-boardWidth + 2070 / 2, -boardHeight + 6210, -1000);
                balls[i++].setCoords( boardWidth - 2070 / 2,  boardHeight - 4140 / 2, -1000);
                balls[i++].setCoords( boardWidth - 3105,  boardHeight - 4140, -1000);
                balls[i++].setCoords( boardWidth - 5175,  boardHeight - 4140, -1000);
                balls[i++].setCoords( boardWidth - 5175,  boardHeight - 6210, -1000);
                balls[i++].setCoords( boardWidth - 7245,  boardHeight - 6210, -1000);
                break;

            case 7:
                balls[i++].setCoords( 0, 0, -1000);
                balls[i++].setCoords( boardWidth - margin,  boardHeight - margin, -1000);
                balls[i++].setCoords(-boardWidth + 4140,  boardHeight - 4140, -1000);
                balls[i++].setCoords(-boardWidth + margin,  0, -1000);
                balls[i++].setCoords( 6210, -6210, -1000);
                balls[i++].setCoords(-6210, -6210, -1000);
                balls[i++].setCoords(-boardWidth + margin, -boardHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - margin, -boardHeight + margin, -1000);
                balls[i++].setCoords( 0, -halfHeight, -1000);
                balls[i++].setCoords( 0,  halfHeight, -1000);
                balls[i++].setCoords( boardWidth - margin,  0, -1000);
                setSlotKind(0x200000);
                break;

            case 8:
                balls[i++].setCoords( 0,  boardHeight - 4140, -1000);
                balls[i++].setCoords(-boardWidth + 4140, -boardHeight + 4140, -1000);
                balls[i++].setCoords( boardWidth - margin, -2070, -1000);
                balls[i++].setCoords(-boardWidth + margin, -2070, -1000);
                balls[i++].setCoords( 0, -boardHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - 4140, -boardHeight + 4140, -1000);
                // From here the indices are 8-12, so balls 6 and 7 stay off the table.
                balls[2 + i++].setCoords(-boardWidth + 2070,  boardHeight - 2070, -1000);
                balls[2 + i++].setCoords( boardWidth - 2070,  boardHeight - 2070, -1000);
                balls[2 + i++].setCoords(-boardWidth + 1000, -boardHeight + 1000, -1000);
                balls[2 + i++].setCoords( 0, 0, -1000);
                balls[2 + i++].setCoords( boardWidth, -boardHeight, -1000);
                setSlotKind(0x400000);
                break;

            case 9:
                balls[i++].setCoords( boardWidth - 2070,  boardHeight - halfHeight, -1000);
                // Indices jump to 5-9, leaving balls 1-4 off the table.
                balls[4 + i++].setCoords( 0,  halfHeight + (halfHeight >> 1), -1000);
                balls[4 + i++].setCoords( 0,  halfHeight - (halfHeight >> 1), -1000);
                balls[4 + i++].setCoords( 0, 0, -1000);
                balls[4 + i++].setCoords( 0, -halfHeight + (halfHeight >> 1), -1000);
                balls[4 + i++].setCoords( 0, -halfHeight - (halfHeight >> 1), -1000);
                setSlotBit(5);
                break;

            case 10: {
                int k = 0;
                balls[i++].setCoords(-boardWidth + margin, -halfHeight, -1000);
                // Balls 1-9 fill the first nine rack positions at boardHeight/3, then ball 10 goes
                // on the long axis.
                for (k = 1; k < 10; k++) {
                    pos.setCoords(
                        2070 * SLOT_COL[k - 1] - 1035 * SLOT_ROW[k - 1],
                        boardHeight / 3 + SLOT_ROW[k - 1] * 2070 * 222 / 256,
                        -1000);
                    balls[k].setPosition(pos);
                }
                balls[k++].setCoords( 0, boardHeight - 4140, -1000);
                setSlotKind(0x200000);
                break;
            }

            case 11:
                balls[i++].setCoords( 0, -halfHeight + 2070, -1000);
                balls[i++].setCoords( 0, -boardHeight + 4140, -1000);
                balls[i++].setCoords( halfWidth, -halfHeight + 4140, -1000);
                balls[i++].setCoords(-halfWidth, -halfHeight + 4140, -1000);
                balls[i++].setCoords( boardWidth - 2070,  halfHeight, -1000);
                balls[i++].setCoords(-boardWidth + 2070,  halfHeight, -1000);
                balls[i++].setCoords( 0,  boardHeight - 4140, -1000);
                break;

            case 12:
                balls[i++].setCoords( 0, -boardHeight + margin, -1000);
                balls[i++].setCoords( quarterWidth, -halfHeight - quarterHeight, -1000);
                balls[i++].setCoords(-quarterWidth, -halfHeight - quarterHeight, -1000);
                balls[i++].setCoords( quarterWidth, -quarterHeight, -1000);
                balls[i++].setCoords(-quarterWidth, -quarterHeight, -1000);
                balls[i++].setCoords( quarterWidth,  quarterHeight, -1000);
                balls[i++].setCoords(-quarterWidth,  quarterHeight, -1000);
                balls[i++].setCoords( quarterWidth,  halfHeight + quarterHeight, -1000);
                balls[i++].setCoords(-quarterWidth,  halfHeight + quarterHeight, -1000);
                break;

            case 13:
                balls[i++].setCoords( boardWidth - margin * 2, -boardHeight + margin + 2070, -1000);
                balls[i++].setCoords( boardWidth - margin,  boardHeight - margin, -1000);
                balls[i++].setCoords(-boardWidth + margin, -boardHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - margin, -boardHeight + margin, -1000);
                balls[i++].setCoords(-boardWidth + margin, -halfHeight, -1000);
                balls[i++].setCoords( boardWidth - margin * 2, -boardHeight + margin, -1000);
                balls[i++].setCoords( boardWidth - margin, -4140, -1000);
                break;

            case 14:
                balls[i++].setCoords( 0, 0, -1000);
                // quarterHeight is used on both axes, so the four balls sit on a square around the
                // centre ball whatever boardWidth is.
                balls[i++].setCoords( quarterHeight,  quarterHeight, -1000);
                balls[i++].setCoords(-quarterHeight,  quarterHeight, -1000);
                balls[i++].setCoords( quarterHeight, -quarterHeight, -1000);
                balls[i++].setCoords(-quarterHeight, -quarterHeight, -1000);
                break;
        }

        // The return value is 16 for every kind, however many balls were placed.
        slotTotal = 16;

        // Flags are only set here, never cleared, so a placed ball keeps whatever flags it already
        // had.
        for (int i2 = balls.length - 1; i2 >= 0; i2--) {
            if (balls[i2].position.z > 0) {
                balls[i2].flags |= 0xE;
            }
        }

        return slotTotal;
    }


    /** New table: clear the shot state, keeping the game mode and phase (bits 26-31). */
    public static final void reset() {
        // Keeps bits 26-31 (mode and phase) and clears the kind, bits 24-25 and the slot bits.
        stateBits &= 0xFC000000;
        pendingMask = 0;
        // With savedSlots null, restoreLayout does nothing until saveLayout allocates it again.
        savedSlots = null;
        runCount = 0;
    }

    /** New frame: every player's frame score and run start again. */
    public static final void resetTurnState() {
        // Before initSlots, activeCount is 0, so the loop never touches the null views.
        for (int i = 0; i < activeCount; i++) views[i].resetFrames();
        runCount = 0;
    }

    /* ---- Calc slot list ---- */

    /**
     * Get the number of active Calc slots.
     */
    public static int getLayoutCount() {
        return activeCount;
    }

    /**
     * Initialise the slot list, creating missing Calc instances and setting
     * each active slot's state to 0.
     *
     * @param count Number of slots to activate.
     */
    public static void initSlots(int count) {
        activeCount = count;
        // views has two entries and is never regrown, so a count above 2 throws
        // ArrayIndexOutOfBoundsException.
        if (views == null) views = new Calc[2];

        for (int i = 0; i < activeCount; i++) {
            if (views[i] == null) views[i] = new Calc(0, i);
            // Every active slot is set back to controller 0 on each call, including Calcs that
            // already existed.
            views[i].setController(0);
        }
    }

    /**
     * Set the slot that is focused.
     *
     * @param idx 0-based slot index.
     */
    public static final void setFocusIndex(int idx) {
        focusIndex = idx;
    }

    /** Call tick on every active Calc. */
    public static final void tickAll() {
        for (int i = 0; i < activeCount; i++) views[i].resetRace();
    }

    /** Call render on every active Calc. */
    public static final void renderAll() {
        for (int i = 0; i < activeCount; i++) views[i].render();
    }

    /**
     * Get the Calc for the given slot index.
     *
     * @param idx 0-based slot index.
     * @return Calc for that slot.
     */
    public static final Calc getSlot(int idx) {
        return views[idx];
    }

    /**
     * Get the value of the given slot.
     *
     * @param idx 0-based slot index.
     * @return The value stored in that slot.
     */
    public static final int getSlotValue(int idx) {
        return views[idx].getCharacter();
    }

    /**
     * Get the state of the currently focused slot.
     *
     * @return The state of the focused slot, or 0 if no slots exist.
     */
    public static final int getFocusedValue() {
        // Returns 0 until initSlots has created the first Calc.
        if (views != null && views[0] != null) {
            return views[focusIndex].getController();
        }
        return 0;
    }

    /**
     * Get the Calc for the currently focused slot.
     *
     * @return Focused Calc.
     */
    public static final Calc getFocusedSlot() {
        return views[focusIndex];
    }

    /**
     * Get current state of the given slot.
     *
     * @param idx 0-based slot index.
     * @return State of that slot.
     */
    public static final int getSlotState(int idx) {
        return views[idx].getController();
    }

    /**
     * Get the ids of all active slots.
     *
     * @return int[] of ids, one per active slot.
     */
    public static final int[] getSlotIds() {
        int[] s = new int[activeCount];
        for (int i = 0; i < activeCount; i++) s[i] = views[i].getScore();
        return s;
    }

    /**
     * Get the counts of all active slots.
     *
     * @return int[] of counts, one per active slot.
     */
    public static final int[] getSlotCounts() {
        int[] s = new int[activeCount];
        for (int i = 0; i < activeCount; i++) s[i] = views[i].getFrames();
        return s;
    }

    /**
     * Set the value of a slot by index.
     *
     * @param idx 0-based slot index.
     * @param val New value.
     */
    public static final void setSlotValue(int idx, int val) {
        views[idx].setCharacter(val);
    }

    /**
     * Set the state of a slot by index.
     *
     * @param idx    0-based slot index.
     * @param state  New state.
     */
    public static final void setSlotState(int idx, int state) {
        views[idx].setController(state);
    }

    /**
     * Get index of currently focused slot (0-based).
     *
     * @return Focused slot index.
     */
    public static final int getFocusIndex() {
        return focusIndex;
    }

}
