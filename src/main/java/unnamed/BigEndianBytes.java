/*
 * Packs and unpacks 32-bit ints as four bytes, most significant first, at offsets the caller
 * gives.
 */
package unnamed;

public class BigEndianBytes {
    public static int readInt(byte[] b, int i) {
        // Masking with 0xFF stops sign extension, so a byte of -1 adds 255 rather than all ones.
        return ((b[i] & 0xFF) << 24)
                | ((b[i+1] & 0xFF) << 16)
                | ((b[i+2] & 0xFF) <<8)
                | (b[i+3] & 0xFF);
    }

    public static int readUnsignedByte(byte[] buf, int i) {
        return buf[i] & 0xff;
    }

    public static void writeInt(int value, byte[] buf, int position) {
        // Each cast to byte keeps only the low eight bits, so 0x01020304 is written as 1, 2, 3, 4.
        buf[position] = (byte)(value >> 24);
        buf[position + 1] = (byte)(value >> 16);
        buf[position + 2] = (byte)(value >> 8);
        buf[position + 3] = (byte)(value);
    }
}
