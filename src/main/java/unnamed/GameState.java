/*
 * Keeps the saved game snapshot in static fields: current player, mode, pairs of scores, stats and
 * counters, the active ball, an event flag word, a state word, and the position and status of 16
 * ball slots. captureState fills the fields from live objects and resetState fills them with
 * defaults, and both then call SaveStore.save. readState and writeState move the fields through
 * SaveStore in one fixed order. measureSize resets the fields and returns a byte count for that
 * record.
 */
package unnamed;

public class GameState {
    /**
     * Running byte total, used only while measureSize runs.
     */
    private static int sizeCounter = 0;
    public static final int[] alternatingFlags = {
            1, 0, 1, 0, 1, 0, 1
    };
    public static int currentPlayer = 0;
    public static int gameMode = 0;
    public static int[] playerScores = new int[2];
    public static int[] playerStats = new int[2];
    public static int[] playerCounters = new int[2];
    public static int activeBall = -1;
    /**
     * Starts at -1, and measureSize resets it to -1.
     */
    public static int eventFlags = -1;
    public static int savedStateBits = 0;
    public static int[] ballX = new int[16];
    public static int[] ballY = new int[16];
    public static boolean[] ballOffTable = new boolean[16];
    private static int paused = 0;


    /**
     * Field order and widths must match writeState exactly: two bytes, six ints, a byte, two ints,
     * then 16 groups of int, int, boolean; any reordering misreads every later field.
     */
    public static final void readState() {
        currentPlayer = SaveStore.readByte();
        gameMode = SaveStore.readByte();
        playerScores[0] = SaveStore.readInt();
        playerScores[1] = SaveStore.readInt();
        playerStats[0] = SaveStore.readInt();
        playerStats[1] = SaveStore.readInt();
        playerCounters[0] = SaveStore.readInt();
        playerCounters[1] = SaveStore.readInt();
        activeBall = SaveStore.readByte();
        eventFlags = SaveStore.readInt();
        savedStateBits = SaveStore.readInt();
        for (int slot = 0; slot < 16; ++slot) {
            ballX[slot] = SaveStore.readInt();
            ballY[slot] = SaveStore.readInt();
            ballOffTable[slot] = SaveStore.readBoolean();
        }
    }


    public static final void writeState() {
        // Mirrors the order in readState, so a change on one side needs the same change on the
        // other.
        SaveStore.writeByte((byte) currentPlayer, false);
        SaveStore.writeByte((byte) gameMode,  false);
        SaveStore.writeInt(playerScores[0], false);
        SaveStore.writeInt(playerScores[1], false);
        SaveStore.writeInt(playerStats[0], false);
        SaveStore.writeInt(playerStats[1], false);
        SaveStore.writeInt(playerCounters[0], false);
        SaveStore.writeInt(playerCounters[1], false);
        SaveStore.writeByte((byte) activeBall, false);
        SaveStore.writeInt(eventFlags,  false);
        SaveStore.writeInt(savedStateBits,  false);
        for (int slot = 0; slot < 16; ++slot) {
            SaveStore.writeInt(ballX[slot],  false);
            SaveStore.writeInt(ballY[slot],  false);
            SaveStore.writeBoolean(ballOffTable[slot],  false);
        }
    }


    /**
     * The music flag is turned on before the phase check, so it stays on even when a nonzero phase
     * makes the method return without saving. balls must hold at least 16 entries, and scores and
     * counters at least two.
     */
    public static final void captureState(Ball[] balls, int player, int[] scores, int[] counters, int activeBallIndex, GameEvent event, int remaining) {
        GameSettings.musicOn = true;
        if (FormationLayout.getPhaseBits(-1) != 0) {
            return;
        }
        boolean offTable = false;
        // Each slot records whether its ball's z is above -1000; offTable is reset after each slot
        // so one ball's result never carries into the next.
        for (int slot = 0; slot < 16; ++slot) {
            if (balls[slot].position.z > -1000) {
                offTable = true;
            }
            ballX[slot] = balls[slot].getPosition().x;
            ballY[slot] = balls[slot].getPosition().y;
            ballOffTable[slot] = offTable;
            offTable = false;
        }
        playerScores[0] = scores[0];
        playerScores[1] = scores[1];
        playerStats[0] = FormationLayout.getSlot(0).getStreak();
        playerStats[1] = FormationLayout.getSlot(1).getStreak();
        playerCounters[0] = counters[0];
        playerCounters[1] = counters[1];
        GameState.currentPlayer = player;
        GameState.activeBall = activeBallIndex;
        eventFlags = event.getFlags();
        // At most one extra bit is added: 0x8000000 when an entry sits at the buffer head,
        // otherwise 0x40000 when the positional flag is set.
        if (CommandBuffer.getHeadEntry() != null) {
            eventFlags |= 0x8000000;
        } else if (CommandBuffer.hasPositionalFlag()) {
            eventFlags |= 0x40000;
        }
        GameState.savedStateBits = remaining;
        SaveStore.save();
    }


    /**
     * Clears every ball slot to the origin with its flag set to true, resets the scalar pairs and
     * then saves; activeBall and eventFlags keep their current values.
     */
    public static final void resetState() {
        GameSettings.musicOn = false;
        for (int slot = 0; slot < 16; ++slot) {
            ballX[slot] = 0;
            ballY[slot] = 0;
            ballOffTable[slot] = true;
        }
        FormationLayout.setPhaseBits(0);
        FormationLayout.setModeBits(1);
        savedStateBits = FormationLayout.getStateBits();
        currentPlayer = 0;
        gameMode = 0;
        playerScores[0] = 0;
        playerScores[1] = 0;
        playerStats[0] = 0;
        playerStats[1] = 0;
        playerCounters[0] = 0;
        playerCounters[1] = 0;
        SaveStore.save();
    }


    /**
     * Zeroes the fields while adding the byte width of each: 16 ball slots at 9 bytes give 144 and
     * the scalar counts add 40, so the result is 184.
     */
    public static final int measureSize() {
        sizeCounter = 0;
        for (int slot = 0; slot < 16; ++slot) {
            ballX[slot] = 0;
            sizeCounter += 4;
            ballY[slot] = 0;
            sizeCounter += 4;
            ballOffTable[slot] = true;
            sizeCounter += 1;
        }
        currentPlayer = 0;
        sizeCounter += 1;
        gameMode = 0;
        sizeCounter += 1;
        sizeCounter += 1;
        playerScores[0] = 0;
        sizeCounter += 4;
        playerScores[1] = 0;
        sizeCounter += 4;
        playerStats[0] = 0;
        sizeCounter += 4;
        playerStats[1] = 0;
        sizeCounter += 4;
        playerCounters[0] = 0;
        sizeCounter += 4;
        playerCounters[1] = 0;
        sizeCounter += 4;
        // Unlike resetState, this sets activeBall to 4 and eventFlags to -1.
        activeBall = 4;
        sizeCounter += 1;
        eventFlags = -1;
        sizeCounter += 4;
        savedStateBits = 0;
        sizeCounter += 4;
        sizeCounter += 4;
        return sizeCounter;
    }
}
