/*
 * Walks a byte buffer as a chain of chunks, each a big-endian length, a type, a payload and a
 * checksum, and computes CRC-32 sums. findChunk follows nextChunk from a start offset until a type
 * matches, returning -1 when the chain ends. The CRC table is built lazily once and shared.
 */
package unnamed;

public class ChunkParser {
    private static int[] crcTable = null;

    /**
     * Shifts each byte value right eight times, folding in the reflected polynomial 0xedb88320
     * whenever the low bit is set.
     */
    private static void initCrcTable() {
        if (crcTable == null) {
            int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                table[n] = c;
            }
            crcTable = table;
        }
    }

    /**
     * The chunk at start is tested first, so a match there returns start unchanged.
     */
    public static int findChunk(byte[] buf, int start, int chunkType) {
        int position = start;
        while(readChunkType(buf, position) != chunkType) {
            position = nextChunk(buf, position);
            if(position == -1) {
                break;
            }
        }
        return position;
    }

    public static int nextChunk(byte[] buf, int chunkPosition) {
        int chunkLength = readChunkLength(buf, chunkPosition);
        // A length field with its top bit set reads as negative and ends the chain.
        if(chunkLength < 0) {
            return -1;
        }
        // length field, type field, payload and trailing checksum
        long nextPosition = (long) chunkPosition + 4 + 4 + chunkLength + 4;
        // the next chunk must leave room for its length and type fields
        if(nextPosition >= buf.length || nextPosition + 8 > buf.length) {
            return -1;
        }
        // A chunk at 8 with length 13 gives 33, accepted only when buf.length is at least 41;
        // summing in long stops huge lengths wrapping.
        return (int) nextPosition;
    }

    public static int readChunkLength(byte[] buf, int chunkPosition) {
        return BigEndianBytes.readInt(buf, chunkPosition);
    }

    public static int readChunkType(byte[] buf, int chunkPosition) {
        return BigEndianBytes.readInt(buf, chunkPosition + 4);
    }

    public static int readColorType(byte[] buf, int imageStart) {
        return BigEndianBytes.readUnsignedByte(buf, imageStart + 25);
    }

    public static boolean hasTransparency(byte[] buf, int imageStart) {
        int colorType = readColorType(buf, imageStart);
        // These two values return true without scanning chunks.
        if(colorType == 4 || colorType == 6) {
            return true;
        } else {
            return findChunk(buf, imageStart + 8, 1951551059) != -1;
        }
    }

    public static int crc32(byte[] buf, int startPosition, int endPosition) {
        initCrcTable();
        int crc = 0xffffffff;
        for (int k = startPosition; k < endPosition; k++) {
            crc = crcTable[(crc ^ (buf[k])) & 0xFF] ^ (crc >>> 8);
        }
        // The final inversion matches the all-ones starting register.
        return crc ^ 0xffffffff;
    }
}
