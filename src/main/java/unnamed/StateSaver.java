/*
 * Keeps a score table and per-slot byte snapshots of chain layouts in memory. init sizes the table
 * with empty names and ranks 1..capacity. save packs a slot's state word, score and each chain
 * into a big-endian buffer, and loadChains and getMode read those buffers back. The buffers array
 * is never allocated here, so it must be assigned before save is called, while the readers treat a
 * null array or slot as empty.
 */
package unnamed;

public class StateSaver {
    /** Score table: names, scores, ranks and icons of entryCount entries. */
    public String[] names;
    public int[] values;
    public int[] ranks;
    public Object[] icons;
    public int entryCount;

    /** Saved ball layouts: per slot state word, score, then 10 ints per chain. */
    public byte[][] buffers;

    /**
     * Ten 4-byte ints per chain, in the order front x, y, z, back x, y, z, flags, size, low, high.
     */
    private static final int CHAIN_BYTES = 40;

    /**
     * profile is not read. Every entry starts with score 0, a null icon and an empty name; a
     * capacity of 3 gives ranks 1, 2, 3.
     */
    public void init(int capacity, int profile) {
        names = new String[capacity];
        values = new int[capacity];
        ranks = new int[capacity];
        icons = new Object[capacity];
        for (int i = 0; i < capacity; i++) {
            names[i] = "";
            ranks[i] = i + 1;
        }
        entryCount = capacity;
    }

    public StateSaver getAlternate() {
        return null;
    }

    public void save(int slot, int state, int score, Chain[] chains) {
        // The first eight bytes hold the state word and then the score, so three chains need 8 + 3
        // * 40 = 128 bytes. Each save builds a new array that replaces whatever the slot held.
        byte[] buf = new byte[8 + chains.length * CHAIN_BYTES];
        BigEndianBytes.writeInt(state, buf, 0);
        BigEndianBytes.writeInt(score, buf, 4);
        int pos = 8;
        for (int i = 0; i < chains.length; i++) {
            Chain c = chains[i];
            BigEndianBytes.writeInt(c.front.x, buf, pos);
            BigEndianBytes.writeInt(c.front.y, buf, pos + 4);
            BigEndianBytes.writeInt(c.front.z, buf, pos + 8);
            BigEndianBytes.writeInt(c.back.x, buf, pos + 12);
            BigEndianBytes.writeInt(c.back.y, buf, pos + 16);
            BigEndianBytes.writeInt(c.back.z, buf, pos + 20);
            BigEndianBytes.writeInt(c.flags, buf, pos + 24);
            BigEndianBytes.writeInt(c.size, buf, pos + 28);
            BigEndianBytes.writeInt(c.low, buf, pos + 32);
            BigEndianBytes.writeInt(c.high, buf, pos + 36);
            pos += CHAIN_BYTES;
        }
        buffers[slot] = buf;
    }

    /** Fills out from the layout saved in slot; returns its state word, or -1 if none. */
    public int loadChains(int slot, Chain[] out) {
        if (buffers == null || slot < 0 || slot >= buffers.length || buffers[slot] == null) {
            return -1;
        }
        byte[] buf = buffers[slot];
        // The chain count comes from the buffer length, and only min(count, out.length) entries
        // are filled; null entries are created with their index.
        int count = (buf.length - 8) / CHAIN_BYTES;
        int pos = 8;
        for (int i = 0; i < count && i < out.length; i++) {
            if (out[i] == null) {
                out[i] = new Chain(i);
            }
            Chain c = out[i];
            c.front.x = BigEndianBytes.readInt(buf, pos);
            c.front.y = BigEndianBytes.readInt(buf, pos + 4);
            c.front.z = BigEndianBytes.readInt(buf, pos + 8);
            c.back.x = BigEndianBytes.readInt(buf, pos + 12);
            c.back.y = BigEndianBytes.readInt(buf, pos + 16);
            c.back.z = BigEndianBytes.readInt(buf, pos + 20);
            c.flags = BigEndianBytes.readInt(buf, pos + 24);
            c.size = BigEndianBytes.readInt(buf, pos + 28);
            c.low = BigEndianBytes.readInt(buf, pos + 32);
            c.high = BigEndianBytes.readInt(buf, pos + 36);
            pos += CHAIN_BYTES;
        }
        // As a side effect, the saved score is copied into FormationLayout.savedScore before the
        // state word is returned.
        FormationLayout.savedScore = BigEndianBytes.readInt(buf, 4);
        return BigEndianBytes.readInt(buf, 0);
    }

    /** State word of the layout saved in slot (0 if none). */
    public int getMode(int slot) {
        if (buffers == null || slot < 0 || slot >= buffers.length || buffers[slot] == null) {
            return 0;
        }
        return BigEndianBytes.readInt(buffers[slot], 0);
    }
}
