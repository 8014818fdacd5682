/*
 * Holds one event record: a type byte, a flag word, five int values, a level, a mark word and, for
 * type 1, a vector payload, all linked into a chain through parent and next. setParent links both
 * ways by pointing the parent's next at the child, so a chain is built from the root down. Several
 * lookups (findWithFlag, findValue, hasFlag, setValueIfFlag) test this event first and then
 * recurse up through its parents, so the nearest event whose flags overlap the mask wins. The mark
 * methods set bits 0x400000, 0x800000 and 0x1000000, and getLinked reads them to decide where a
 * chain resolves.
 */
package unnamed;

public class GameEvent {
    private byte type = 0;
    private int flags = 0;
    /**
     * Five slots; an index outside 0 to 4 throws ArrayIndexOutOfBoundsException in every accessor
     * that takes one.
     */
    private int[] values = new int[5];
    /**
     * Mark bits are kept apart from the flags; markRemoved, markFinished and markSettled each
     * clear them to zero.
     */
    private int marks = 0;
    private byte level = 0;
    /**
     * Allocated for type 1 in the constructor, or on first need when a non-null vector is copied
     * in; getPayload exposes it only for type 1.
     */
    private Vector2 payload;
    private GameEvent next;
    private GameEvent parent;


    /**
     * Indexed by event code from 0x00 to 0x2D; each row comment gives the code of the row's first
     * name.
     */
    public static final String[] eventNames = {
        /* 0x00 */  "TABLE", "LEGAL", "ILLEGAL", "COLLISION", "BALLBALL", "BALL_CUSHION", "BALLPOCKET", "PREDICTED",
        /* 0x08 */  "DOUBLE", "PLANT", "BANK", "CANNON", "PHASE", "MODE", "MATCH", "FRAME",
        /* 0x10 */  "DYNAMIC", "STATIC", "START", "FINISH", "PLAYERCHANGE", "CHALLENGE", "POTWHITE", "POTBLACK",
        /* 0x18 */  "ILLEGALCONTACT", "NORAIL", "POTNINEBALL", "PUSHOUT", "FAIL", "SUCCEED", "CONTINUE", "CAMERA",
        /* 0x20 */  "ANIMATOR", "SPEEDMOD", "MENU", "OVERLAY", "GAMELOGIC", "BREAK_SHOT", "LAG", "CHALLENGE",
        /* 0x28 */  "SURVIVAL", "ARCADE", "EVENTHANDLER", "SHOT", "PUSHOUT_REPLY", "UNKNOWN_EVENT"
    };


    /**
     * The type is narrowed to a byte, so 129 becomes -127 and then matches neither type check
     * against 1 or 2.
     */
    public GameEvent(int type) {
        this.type = (byte) type;
        this.flags = 0;
        values[0] = 0;
        values[1] = 0;
        values[2] = 0;
        level = 0;
        marks = 0;
        if (this.type == 1) {
            payload = new Vector2();
        }
    }


    /**
     * Overwrites every field except the links in place; the payload is copied into this event's
     * own vector, which is allocated on first need, and a null payload leaves any earlier payload
     * as it was.
     */
    public final void initFrom(int type, int flags, int value0, int value1, int value2, int value3, int value4, int value5, int reserved, int level, Vector2 payload) {
        this.type = (byte) type;
        this.flags = flags;
        values[0] = value0;
        values[1] = value1;
        values[2] = value2;
        values[2] = value2;
        values[3] = value3;
        values[4] = value4;
        this.level = (byte) level;
        marks = 0;
        if (payload != null) {
            if (this.payload == null) {
                this.payload = new Vector2();
            }
            this.payload.set(payload);
        }
    }


    public final void setNext(GameEvent next) {
        this.next = next;
        return;
    }


    /**
     * Also sets parent.next to this, so attaching a child replaces the parent's previous next;
     * passing null clears only this side of the link.
     */
    public final void setParent(GameEvent parent) {
        this.parent = parent;
        if (this.parent != null) {
            this.parent.setNext(this);
        }
        return;
    }


    /**
     * Returns the nearest event, starting with this one, whose flags share any bit with the mask,
     * or null once the root is passed without a match.
     */
    public final GameEvent findWithFlag(int flag) {
        if ((this.flags & flag) != 0) {
            return this;
        }
        if (parent != null) {
            return parent.findWithFlag(flag);
        }
        return null;
    }


    /**
     * An event that is not settled and is either finished or not removed answers itself; a settled
     * event answers its next, which may be null; a removed, unfinished, unsettled event defers to
     * its parent, or answers itself at the root. For example, flags 0x800000 with a parent resolve
     * through the parent.
     */
    public final GameEvent getLinked() {
        if (((flags & 0x400000) != 0 || (flags & 0x800000) == 0) && (flags & 0x1000000) == 0) {
            return this;
        }
        if ((flags & 0x1000000) != 0) {
            return next;
        }
        if (parent != null) {
            return parent.getLinked();
        }
        return this;
    }


    public final int getFlags() {
        return flags;
    }


    public final int getValue(int index) {
        return values[index];
    }


    public final int getLevel() {
        return level;
    }


    /**
     * Returns null for any type other than 1, even after setPayload or initFrom stored a vector.
     */
    public final Vector2 getPayload() {
        if (type == 1) {
            return payload;
        }
        return null;
    }


    /**
     * Reads the slot from the nearest event in the chain carrying the flag; -1 means no event up
     * to the root had it.
     */
    public final int findValue(int flag, int index) {
        if ((this.flags & flag) != 0) {
            return values[index];
        }
        if (parent != null) {
            return parent.findValue(flag, index);
        }
        return -1;
    }


    public final int getThirdValue() {
        return values[2];
    }


    public final int getFirstValue() {
        return values[0];
    }


    /**
     * Returns whichever of slots 0 and 1 is not the argument: with values 3 and 7, an argument of
     * 3 gives 7 and any other argument gives 3.
     */
    public final int getOtherValue(int value) {
        return getValue(0) != value ? getValue(0) : getValue(1);
    }


    public final int getSecondValue() {
        return values[1];
    }


    public final GameEvent getNext() {
        return next;
    }


    /**
     * Recurses to the root of the parent chain; an event with no parent is its own root.
     */
    public final GameEvent getTopParent() {
        if (parent != null) {
            return parent.getTopParent();
        }
        return this;
    }


    public final void setFlags(int flags) {
        this.flags = flags;
    }


    public final void addFlags(int flags) {
        this.flags |= flags;
    }


    public final void removeFlags(int flags) {
        this.flags &= ~flags;
    }


    /**
     * For a type-2 event carrying bit 0x10000000, writing slot 0 also forwards the value to
     * FormationLayout.setFocusIndex; every other write only stores.
     */
    public final void setValue(int index, int value) {
        values[index] = value;
        if (type == 2 && (flags & 0x10000000) != 0 && index == 0) {
            FormationLayout.setFocusIndex(value);
        }
    }


    /**
     * Writes into the nearest event with the flag through setValue, so the focus side effect still
     * applies there; nothing happens when no event in the chain has the flag.
     */
    public final void setValueIfFlag(int flag, int index, int value) {
        if ((flags & flag) != 0) {
            setValue(index, value);
            return;
        }
        if (parent != null) {
            parent.setValueIfFlag(flag, index, value);
            return;
        }
        return;
    }


    public final void setLevel(int level) {
        this.level = (byte) level;
    }


    public final void setPayload(Vector2 payload) {
        if (payload != null) {
            if (this.payload == null) {
                this.payload = new Vector2();
            }
            this.payload.set(payload);
        }
    }


    public final void handleEvent(int eventId, int argument) {
    }


    public final void clearMarks() {
        marks = 0;
    }


    /**
     * Chain-wide test, unlike hasAllFlags and equalsFlags, which look only at this event.
     */
    public final boolean hasFlag(int flag) {
        if ((flags & flag) != 0) {
            return true;
        }
        if (parent != null) {
            return parent.hasFlag(flag);
        }
        return false;
    }


    public final boolean equalsFlags(int flags) {
        return this.flags == flags;
    }


    /**
     * True when every bit of the mask is set; an empty mask always passes.
     */
    public final boolean hasAllFlags(int flags) {
        return (this.flags & flags) == flags;
    }


    public final boolean valueEquals(int index, int value) {
        if (getValue(index) == value) {
            return true;
        }
        return false;
    }


    public final boolean hasMark(int mark) {
        if ((marks & mark) != 0) {
            return true;
        }
        return false;
    }


    public final void addMark(int mark) {
        marks |= mark;
    }


    public void removeMark(int mark) {
        marks &= ~mark;
    }


    public void addMarkBits(int bits) {
        marks |= bits;
    }


    /**
     * Each status setter wipes the marks before setting its bit, so marks do not survive these
     * status changes.
     */
    public final void markRemoved() {
        marks = 0;
        flags |= 0x800000;
    }


    public final void markFinished() {
        marks = 0;
        flags |= 0x400000;
    }


    public final void markSettled() {
        marks = 0;
        flags |= 0x1000000;
    }


    public final boolean isRemoved() {
        return (flags & 0x800000) != 0;
    }


    public final boolean isFinished() {
        return (flags & 0x400000) != 0;
    }


    public final boolean isSettled() {
        return (flags & 0x1000000) != 0;
    }


    public final GameEvent getParent() {
        return parent;
    }


    /**
     * Detaches the following event by clearing its parent; this event keeps its next reference,
     * and next must be non-null.
     */
    public final void unlinkNext() {
        next.setParent((GameEvent) null);
    }


    public boolean hasMarkBits(int mark) {
        if ((marks & mark) != 0) {
            return true;
        }
        return false;
    }


    /**
     * With bit 0x4000 only slot 0 is compared; without it a match in slot 0 or slot 1 counts.
     */
    public final boolean matchesValue(int value) {
        if ((flags & 0x4000) != 0) {
            if (valueEquals(0, value)) {
                return true;
            }
        } else {
            if (valueEquals(0, value)) {
                return true;
            }
            if (valueEquals(1, value)) {
                return true;
            }
        }
        return false;
    }


    /**
     * True when any of the low five flag bits, 0x1 to 0x10, is set; each predicate after it tests
     * exactly one of those bits.
     */
    public final boolean hasTypeMask() {
        if ((getFlags() & 0x1F) != 0) {
            return true;
        }
        return false;
    }


    public final boolean isTypeOne() {
        if ((getFlags() & 1) != 0) {
            return true;
        }
        return false;
    }


    public final boolean isTypeFour() {
        if ((getFlags() & 4) != 0) {
            return true;
        }
        return false;
    }


    public final boolean isTypeTwo() {
        if ((getFlags() & 2) != 0) {
            return true;
        }
        return false;
    }


    public final boolean isTypeEight() {
        if ((getFlags() & 8) != 0) {
            return true;
        }
        return false;
    }


    public final boolean hasFlagSixteen() {
        if ((flags & 0x10) != 0) {
            return true;
        }
        return false;
    }
}
