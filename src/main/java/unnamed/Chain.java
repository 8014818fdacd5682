/*
 * Holds a numbered chain's two endpoint vectors, bit flags and integer counters, all zeroed on
 * construction, plus a flag test.
 */
package unnamed;

public class Chain {
    public int index = 0;

    public Vector2 front;
    public Vector2 back;
    public int flags;
    public int size;
    public int low;
    public int high;

    public Chain( int index )
    {
        this.index = index;
        front = new Vector2();
        back = new Vector2();
        flags = 0x00;
        size = 0;
        low = 0;
        high = 0;
    }

    /**
     * True only when bits 2, 4 and 8 are all set and bit 1 is ignored, so flags 0x00F passes but
     * 0x00C fails.
     */
    public final boolean isFull() {
        return ( flags & 0x00E ) == 0x00E;
    }
}
