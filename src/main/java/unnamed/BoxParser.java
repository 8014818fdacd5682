package unnamed;

public class BoxParser {
    private static int[] crcTable = null;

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

    public static int findBox(byte[] buf, int start, int boxType) {
        int position = start;
        while(readBoxType(buf, position) != boxType) {
            position = nextBox(buf, position);
            if(position == -1) {
                break;
            }
        }
        return position;
    }

    public static int nextBox(byte[] buf, int boxPosition) {
        int boxSize = readBoxSize(buf, boxPosition);
        if(boxSize < 0) {
            return -1;
        }
        // length field, type field, payload and trailing checksum
        long nextPosition = (long) boxPosition + 4 + 4 + boxSize + 4;
        // the next box must leave room for its length and type fields
        if(nextPosition >= buf.length || nextPosition + 8 > buf.length) {
            return -1;
        }
        return (int) nextPosition;
    }

    public static int readBoxSize(byte[] buf, int boxPosition) {
        return BigEndianBytes.readInt(buf, boxPosition);
    }

    public static int readBoxType(byte[] buf, int boxPosition) {
        return BigEndianBytes.readInt(buf, boxPosition + 4);
    }

    public static int readVersionByte(byte[] buf, int boxPosition) {
        return BigEndianBytes.readUnsignedByte(buf, boxPosition + 25);
    }

    public static boolean isContainerBox(byte[] buf, int boxPosition) {
        int version = readVersionByte(buf, boxPosition);
        if(version == 4 || version == 6) {
            return true;
        } else {
            return findBox(buf, boxPosition + 8, 1951551059) != -1;
        }
    }

    public static int crc32(byte[] buf, int startPosition, int endPosition) {
        initCrcTable();
        int crc = 0xffffffff;
        int MOD_ADLER = 65521;
        for (int k = startPosition; k < endPosition; k++) {
            crc = crcTable[(crc ^ (buf[k])) & 0xFF] ^ (crc >>> 8);
        }
        return crc ^ 0xffffffff;
    }
}
