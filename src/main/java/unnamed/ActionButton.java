/*
 * ActionButton builds one menu screen node per slot id and drives it through its life-cycle
 * callbacks. The packed itemTable gives each slot its parent and background category. The static
 * factory create chooses the child widgets, header message and flags for a slot. onLayoutDone sets
 * the background from the category, runs per-slot setup and adds a header TextField when messageId
 * is set. onTick, onUpdate and onTimeAdvance do per-frame work, and hitTestChild turns an input
 * action into a result code that the caller reads. uiHost must be assigned through setUiHost
 * before slots 1 to 3 tick, since onTimeAdvance calls tapKey on it.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

/**
 * A Sprite of kind 5 whose slot id is both the key into itemTable and the selector for every
 * per-slot branch in the methods below.
 */
public class ActionButton extends Sprite {

    /**
     * onTimeAdvance writes the current slot here on every call; the next three fields are set, to
     * 3, 1 and 2, only for slots 1, 2 and 3.
     */
    public static int lastActionType;
    public static int lastMode;
    public static int lastGroup;
    public static int lastState;

    // Each entry: (parent + 1) | category << 16 | id << 8
    private static final int[] itemTable = new int[]{
            (-1 + 1) | 4 << 16 | (0 << 8),
            (-1 + 1) | 0 << 16 | (1 << 8),
            (-1 + 1) | 1 << 16 | (2 << 8),
            (-1 + 1) | 2 << 16 | (3 << 8),
            (-1 + 1) | 3 << 16 | (4 << 8),
            (10 + 1) | 4 << 16 | (6 << 8),
            (12 + 1) | 4 << 16 | (7 << 8),
            (0 + 1) | 4 << 16 | (12 << 8),
            (38 + 1) | 4 << 16 | (8 << 8),
            (0 + 1) | 4 << 16 | (38 << 8),
            (0 + 1) | 4 << 16 | (10 << 8),
            (-1 + 1) | 3 << 16 | (11 << 8),
            (-1 + 1) | 4 << 16 | (13 << 8),
            (-1 + 1) | 4 << 16 | (14 << 8),
            (0 + 1) | 4 << 16 | (15 << 8),
            (15 + 1) | 4 << 16 | (16 << 8),
            (15 + 1) | 4 << 16 | (17 << 8),
            (15 + 1) | 4 << 16 | (18 << 8),
            (15 + 1) | 4 << 16 | (20 << 8),
            (15 + 1) | 4 << 16 | (19 << 8),
            (14 + 1) | 4 << 16 | (53 << 8),
            (14 + 1) | 4 << 16 | (34 << 8),
            (15 + 1) | 4 << 16 | (21 << 8),
            (15 + 1) | 4 << 16 | (22 << 8),
            (15 + 1) | 4 << 16 | (23 << 8),
            (-1 + 1) | 4 << 16 | (24 << 8),
            (7 + 1) | 4 << 16 | (40 << 8),
            (40 + 1) | 4 << 16 | (41 << 8),
            (0 + 1) | 4 << 16 | (42 << 8),
            (8 + 1) | 4 << 16 | (39 << 8),
            (14 + 1) | 4 << 16 | (33 << 8),
            (0 + 1) | 4 << 16 | (44 << 8),
            (44 + 1) | 4 << 16 | (45 << 8),
            (45 + 1) | 4 << 16 | (46 << 8),
            (44 + 1) | 4 << 16 | (47 << 8),
            (44 + 1) | 4 << 16 | (43 << 8),
            (42 + 1) | 4 << 16 | (28 << 8),
            (42 + 1) | 4 << 16 | (29 << 8),
            (28 + 1) | 4 << 16 | (30 << 8),
            (-1 + 1) | 6 << 16 | (51 << 8),
            (0 + 1) | 4 << 16 | (25 << 8),
            (0 + 1) | 4 << 16 | (52 << 8),
            (17 + 1) | 4 << 16 | (54 << 8),
            (17 + 1) | 4 << 16 | (55 << 8),
            (17 + 1) | 4 << 16 | (56 << 8),
            (33 + 1) | 4 << 16 | (57 << 8)
    };

    /**
     * Read only by onTimeAdvance, which calls tapKey(53) on it for slots 1 to 3 once their timer
     * runs out, so it must be set before those screens tick.
     */
    public static GameScreen uiHost;


    /**
     * Builds a value in the itemTable layout with flags ORed on top. The parent is stored plus
     * one, so "no parent" (-1) becomes 0 in the low byte. The id must stay in 0..255 and the
     * parent in -1..254 to keep out of the neighbouring bytes. Example: packEntry(16, 15, 4, 0) =
     * 0x10 | 0x1000 | 0x40000 = 0x41010, which reads back as id 16, parent 15, category 4.
     */
    public static final int packEntry(int id, int parent, int category, int flags) {
        return flags | (id << 8) | (category << 16) | (parent + 1);
    }

    /**
     * Takes an index into itemTable, not an id. The mask 0xFF00 keeps bits 8 to 15, then the shift
     * drops the parent byte.
     */
    private final static int getEntryId(int i) {
        return (itemTable[i] & 65280) >> 8;
    }

    /**
     * Linear scan that returns the first entry whose id byte matches, or -1 when the id is not in
     * the table.
     */
    public final static int indexOf(int id) {
        for (int i = 0; i < itemTable.length; ++i) {
            if (getEntryId(i) == id) return i;
        }
        return -1;
    }


    /**
     * The argument is a slot id, not a table index. The result is the stored low byte minus one.
     * Example: id 46 sits in the entry built from (45 + 1), so getParent(46) = 46 - 1 = 45.
     */
    public final static int getParent(int i) {
        int index = indexOf(i);

        // An unknown id falls back to entry 0, whose stored parent byte is 0, so the method
        // returns -1 (no parent) instead of reading out of range.
        if (index == -1) index = 0;

        return (itemTable[index] & 255) - 1;
    }

    /**
     * Unknown ids get category 6, the same category as the table entry for id 51. Otherwise the
     * mask 0xFF0000 and the shift extract bits 16 to 23. A known id is scanned for twice, once for
     * the check and once for the lookup.
     */
    public final static int getCategory(int i) {
        if (indexOf(i) == -1) return 6;

        return (itemTable[indexOf(i)] & 16711680) >> 16;
    }


    /**
     * Although this is an instance method, it reads only static table data. It is true when the id
     * has a parent entry. onDisable and the back branch of hitTestChild use it.
     */
    public final boolean hasParent(int idx) {
        return getParent(idx) != -1;
    }


    /**
     * onLayoutDone adds pendingId as a mark on this listener and onTick removes it again; both
     * steps run only when the listener is non-null and pendingId is not -1.
     */
    private GameEvent listener = null;

    /**
     * -1 means no mark is pending, which disables the addMark/removeMark pair.
     */
    private int pendingId = -1;
    /**
     * -1 means no header text. create sets this per slot, and onLayoutDone turns it into a header
     * TextField.
     */
    private int messageId = -1;

    /**
     * kind 5 is passed to super and also assigned directly. The node starts at rank 0;
     * onLayoutDone raises it to 1 and the next onTick lowers it back.
     */
    public ActionButton(int slot, int x, int y, int formWidth, int formHeight) {
        super(slot, 5, x, y, formWidth, formHeight, 20);
        this.kind = 5;
        setAFlag(66565, true);
        setRank(0);
    }

    /**
     * This only stores the id. The header text is built from it in onLayoutDone, so a call made
     * after layout does not change the header already shown.
     */
    public final void setMessageId(int id) {
        this.messageId = id;
    }


    /**
     * Unlike setMessageId, this changes the visible text at once. It fetches the node that
     * findNode returns for (7, 8), the same kind/slot pair that onChildAdded matches, and the
     * header built in onLayoutDone is created with 8 as its first argument. The method therefore
     * relies on that node already existing and being a TextField, or the cast and the calls fail.
     */
    public final void showMessage(int id, boolean _flag) {
        this.messageId = id;
        char[] chars = BitmapFont.getString(id);
        TextField field = (TextField) findNode(7, 8);
        field.setText(chars, false);
        field.layoutChildren(268435456);
        field.setFlagAndPropagate(8388608, false);
    }

    public static final void setUiHost(GameScreen gs) {
        uiHost = gs;
    }


    /**
     * Builds the button, derives child sizes from the form, then switches on the slot to add a
     * ScrollList, InfoPanel or TextField child and to set messageId, timer and flags. Some cases
     * assign flags outright and so replace earlier bits. The parent bit is ORed in after the
     * switch, so no case can remove it.
     */
    public static final ActionButton create(int slot, int x, int y, int formWidth, int formHeight) {
        ActionButton action = new ActionButton(slot, x, y, formWidth, formHeight);

        // Half sizes give the centre of the form; children are anchored there, with x added for
        // lists.
        int halfWidth = formWidth >> 1;
        int halfHeight = formHeight >> 1;

        int w = 2 * Sprite.defaultScale;
        // The content width is the form width minus two default scales, but never less than one
        // row height. Example: formWidth 240 and defaultScale 8 give w 16 and width 224; with a
        // row height of 24 and formWidth 30, 30 - 16 = 14 < 24, so width is 24.
        int width = formWidth - w >= FixedMath.getRowHeight() ? formWidth - w : FixedMath.getRowHeight();

        // Subtracts the menu padding at both top and bottom.
        int height = formHeight - 2 * BackgroundMenu.padding;
        int padding = BackgroundMenu.padding;


        // Slot 5, the unlisted ids 36, 37 and 47, and any id outside the cases fall to default and
        // get a bare button with no child and no header.
        switch (slot) {
            case 0:
                action.setMessageId(106);
                action.addChild(ScrollList.create(0, halfWidth + x, padding, width, height, 1), false, false);
                // Slot 0 ORs 0x2000, the same 8192 bit added after the switch for slots with a
                // parent. Slot 0 has no parent entry, so this is where it gets that bit.
                action.flags |= 0x2000;
                break;
            case 1:
                // Slots 1, 2 and 3 are timed: onTimeAdvance taps key 53 on uiHost once the timer
                // reaches zero. Slot 3 gets a five times longer timer than slots 1 and 2.
                action.setTimer(2000);
                // Assignment, not OR, so every flag bit set before this point is replaced.
                action.flags = 1073758240;
                break;
            case 2:
            case 3:
                TextField textField = new TextField(-1, 1, halfWidth, formHeight, width, 0, 33, false, false);
                // The same centred text field serves slots 2 and 3; only GameScreen.useAltText
                // decides which of the two strings it shows.
                if (GameScreen.useAltText) {
                    textField.setText(BitmapFont.getString(-29), false);
                } else {
                    textField.setText(BitmapFont.getString(104), false);
                }
                action.addChild(textField, false, false);
                if (slot == 2) {
                    action.setTimer(2000);
                } else {
                    action.setTimer(10000);
                }
                action.flags = 1073758240;
                break;
            case 4:
                action.setMessageId(105);
                action.addChild(ScrollList.create(41, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 5:
            default:
                break;
            case 6:
                action.setMessageId(285);
                action.addChild(ScrollList.create(9, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 7:
                action.setMessageId(125);
                action.addChild(ScrollList.create(12, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 12:
            case 8:
                action.setMessageId(116);
                // Slots 8 and 12 offset their list top by y + padding, where most one-column lists
                // use padding alone.
                action.addChild(ScrollList.create(8, halfWidth + x, y + padding, width, height, 1), false, false);
                break;
            case 9:
                action.setMessageId(112);
                action.addChild(ScrollList.create(2, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 10:
                action.setMessageId(18);
                action.addChild(ScrollList.create(4, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 11:
                action.addChild(ScrollList.create(40, halfWidth + x, padding, width, height, 1), false, false);
                break;

            case 13:
                // The header is set only when the phase bits are 0; it is 36 minus the number of
                // deck entries after the current one, and anything below 34 becomes 31. Example:
                // size 10, index 9 gives 36; index 8 gives 35; index 6 gives 33, which becomes 31.
                if (FormationLayout.getPhaseBits(-1) == 0) {
                    int msgId = 36 - ((Deck.size - 1) - Deck.getIndex());
                    if (msgId < 34) msgId = 31;
                    action.setMessageId(msgId);
                }
                action.addChild(new InfoPanel(3, halfWidth, halfHeight, formWidth, height, 3, false, false), false, false);
                break;
            case 14:
                action.setMessageId(142);
                action.addChild(ScrollList.create(21, halfWidth + x, padding, width, height, 1), false, false);
                action.flags = 8192;
                break;
            case 15:
                action.setMessageId(13);
                action.addChild(ScrollList.create(5, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 16:
                action.setMessageId(46);
                // This layout repeats for every text page: the field starts one row below the top
                // padding, loses one row of height to match, and gets draw flags 42 << 24 across
                // the full form width.
                TextField t_name = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                t_name.setText(BitmapFont.getString(269), false);
                t_name.setDrawFlags(42 << 24, formWidth);
                action.addChild(t_name, false, false);
                break;
            case 17:
                action.setMessageId(116);
                action.addChild(ScrollList.create(6, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 18:
                action.setMessageId(117);
                TextField t_text = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                t_text.setText(BitmapFont.getString(-16), false);
                t_text.setDrawFlags(42 << 24, formWidth);
                action.addChild(t_text, false, false);
                break;
            case 53:
            case 19:
                action.setMessageId(67);
                TextField sign = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                sign.setText(BitmapFont.getString(123), false);
                sign.setDrawFlags(42 << 24, formWidth);
                action.addChild(sign, false, false);
                break;
            case 20:
                action.setMessageId(20);
                TextField hint_t = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                if (GameSettings.hintsOn) {
                    hint_t.setText(BitmapFont.getString(298), false);
                } else {
                    hint_t.setText(BitmapFont.getString(313), false);
                }
                hint_t.setDrawFlags(42 << 24, formWidth);
                action.addChild(hint_t, false, false);
                break;
            case 21:
                action.setMessageId(277);
                // Three-column-style lists (last argument 3) are centred vertically at y +
                // halfHeight and narrowed by two row heights, unlike the top-anchored lists that
                // use style 1.
                action.addChild(ScrollList.create(20, halfWidth + x, halfHeight + y, width - FixedMath.getRowHeight() * 2, height, 3), false, false);
                break;
            case 22:
                action.setMessageId(109);
                TextField credits = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                // Joins the midlet name, vendor and version with three localized strings, one per
                // line, into a single text for the field.
                String creds = new StringBuffer().append(WCP2010.midletName).append("\n").append(WCP2010.vendor).append("\n")
                        .append(WCP2010.version).append("\n").append(BitmapFont.getStringAsText(107)).append("\n").append(BitmapFont.getStringAsText(111))
                        .append("\n").append(BitmapFont.getStringAsText(108)).toString();
                credits.setText(creds.toCharArray(), false);
                credits.setDrawFlags(42 << 24, formWidth);
                action.addChild(credits, false, false);
                break;
            case 23:
                action.setMessageId(271);
                TextField levelen_msg = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                levelen_msg.setText(BitmapFont.getString(270), false);
                levelen_msg.setDrawFlags(42 << 24, formWidth);
                action.addChild(levelen_msg, false, false);
                break;
            case 24:
                // Same rule as slot 13, but the value is decremented before the check and the
                // decremented value is kept. Example: size 10, index 9 gives 36 then 35; index 8
                // gives 34; index 7 gives 33, which becomes 31.
                int m = 36 - ((Deck.size - 1) - Deck.getIndex());
                if (--m < 34) m = 31;
                action.setMessageId(m);
                action.addChild(new InfoPanel(0, halfWidth, halfHeight, formWidth, height, 3, false, false), false, false);
                break;
            case 25:
                action.setMessageId(73);
                action.addChild(ScrollList.create(11, halfWidth + x, y + halfHeight, width - FixedMath.getRowHeight() * 2, height, 3), false, false);
                break;

            case 26:
                action.addChild(ScrollList.create(24, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 27:
                action.addChild(ScrollList.create(25, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 28:
                action.setMessageId(40);
                action.addChild(ScrollList.create(13, halfWidth + x, padding, width, height, 1), false, false);
                break;

            case 29:
                action.setMessageId(40);
                action.addChild(ScrollList.create(14, halfWidth + x, y + halfHeight, width - FixedMath.getRowHeight() * 2, height, 3), false, false);
                break;

            case 30:
                action.setMessageId(101);
                action.addChild(ScrollList.create(16, halfWidth + x, y + halfHeight, width - FixedMath.getRowHeight() * 2, height, 3), false, false);
                break;
            case 31:
                action.addChild(new InfoPanel(7, halfWidth, halfHeight, width, 0, 3, true, true), false, false);
                action.flags = -1073721312;
                break;
            case 32:
                action.addChild(new InfoPanel(8, halfWidth, halfHeight, width, 0, 3, true, true), false, false);
                action.flags = -1073721312;
                break;
            case 33:
                action.addChild(ScrollList.create(30, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 34:
                action.setMessageId(3);
                TextField missionDiff = new TextField(-1, 1, halfWidth, halfHeight, width, height, 3, false, false);
                // The string id moves with the selected variant: variant 0 shows 254 and variant 2
                // shows 256.
                missionDiff.setText(BitmapFont.getString(254 + FormationLayout.selectedVariant), false);
                action.addChild(missionDiff, false, false);
                missionDiff.setDrawFlags(42 << 24, formWidth);
                break;
            case 35:
                TextField missionDesc = new TextField(-1, 1, halfWidth, halfHeight, width, height, 3, true, true);
                missionDesc.setText(BitmapFont.getString(1), false);
                action.addChild(missionDesc, false, false);
                action.flags = -1073741792;
                break;


            case 38:
                action.setMessageId(112);
                action.addChild(ScrollList.create(32, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 39:
                action.setMessageId(89);
                action.addChild(new InfoPanel(11, halfWidth, halfHeight, width, height, 3, false, false), false, false);
                break;
            case 40:
                action.setMessageId(87);
                action.addChild(new InfoPanel(9, halfWidth, halfHeight, width, height, 3, false, false), false, false);
                break;
            case 41:
                action.setMessageId(88);
                action.addChild(new InfoPanel(10, halfWidth, halfHeight, width, height, 3, false, false), false, false);
                break;
            case 42:
                action.setMessageId(89);
                action.addChild(new InfoPanel(12, halfWidth, halfHeight, width, height, 3, false, false), false, false);
                break;

            case 43:
                action.setMessageId(96);
                action.addChild(ScrollList.create(37, halfWidth + x, padding, width, height, 1), false, false);
                break;

            case 44:
                action.setMessageId(110);
                // Slot 44 passes the full formHeight rather than the padded height.
                action.addChild(ScrollList.create(28, halfWidth + x, padding, width, formHeight, 1), false, false);
                break;
            case 45:
                action.setMessageId(40);
                action.addChild(ScrollList.create(17, halfWidth + x, y + halfHeight, width, height, 3), false, false);
                break;
            case 46:
                // The header follows the selected entry: getSelected() 1 gives 239, and 3 gives
                // 241.
                action.setMessageId(239 + GameData.getSelected() - 1);
                action.addChild(ScrollList.create(18, halfWidth + x, y + halfHeight, width, height, 3), false, false);
                action.flags = -2147471360;
                break;
            case 48:
                action.setMessageId(29);
                action.addChild(ScrollList.create(18, halfWidth + x, y + halfHeight, width, height, 3), false, false);
                action.flags = -2147471360;
                break;
            case 49:
                action.setMessageId(96);
                action.addChild(ScrollList.create(37, halfWidth + x, y + halfHeight, width, height, 3), false, false);
                action.flags = -2147471360;
                break;


            case 50:
                action.setMessageId(42);
                action.addChild(new InfoPanel(13, halfWidth, halfHeight, width, 0, 3, true, true), false, false);
                action.flags = 12288;
                break;
            case 51:
                action.flags = 1073758240;
                break;

            case 52:
                action.setMessageId(112);
                action.addChild(ScrollList.create(39, halfWidth + x, padding, width, height, 1), false, false);
                break;
            case 54:
                action.setMessageId(130);
                TextField ronTxt = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                ronTxt.setText(BitmapFont.getString(135), false);
                ronTxt.setDrawFlags(42 << 24, formWidth);
                action.addChild(ronTxt, false, false);
                break;
            case 55:
                action.setMessageId(131);
                TextField minigameTxt = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                minigameTxt.setText(BitmapFont.getString(133), false);
                minigameTxt.setDrawFlags(42 << 24, formWidth);
                action.addChild(minigameTxt, false, false);
                break;
            case 56:
                action.setMessageId(132);
                TextField scripTxt = new TextField(-1, 1, halfWidth, BackgroundMenu.padding + FixedMath.getRowHeight(), width, height - FixedMath.getRowHeight(), 17, false, false);
                scripTxt.setText(BitmapFont.getString(134), false);
                scripTxt.setDrawFlags(42 << 24, formWidth);
                action.addChild(scripTxt, false, false);
                break;
            case 57:
                // Slot 57 gets no child and no header. hitTestChild handles it on every action
                // type, not only type 14.
                action.flags = 1611661311;
                action.setAFlag(128, true);
                action.setFrameHigh(4);
                break;
            case 58:
                action.addChild(ScrollList.create(26, halfWidth + x, padding, width, height, 1), false, false);
                break;
        }

        // Every slot with a parent entry gets the 8192 bit here. Unknown slots fall back to entry
        // 0 in getParent, return -1, and get nothing.
        action.flags |= getParent(slot) != -1 ? 8192 : 0;
        return action;
    }

    public final void onEnable() {
    }

    /**
     * Child slots first show low frame 4. Slot 0 then sets low frame 5; it has no parent, so 5 is
     * the only value it sets. Slots 31 and 32 change the high frame instead.
     */
    public final void onDisable() {
        if (hasParent(getSlot())) {
            setFrameLow(4);
        }
        switch (getSlot()) {
            case 0:
                setFrameLow(5);
                break;
            case 31:
            case 32:
                setFrameHigh(2);
                break;
        }
    }

    public int measureSize() {
        return 0;
    }


    /**
     * The parent must be a BackgroundMenu, or the cast fails. Its background is the slot's
     * category, which is 6 for slots missing from the table. The rank is raised to 1 until the
     * next onTick.
     */
    public final void onLayoutDone() {
        BackgroundMenu bgMenu = (BackgroundMenu) parent;
        bgMenu.setBackground(getCategory(getSlot()));
        setRank(1);

        switch (getSlot()) {
            case 14:
                setFrameLow(12);
                break;
            case 31:
                BattleScreen.playSound(18, 0);
                break;
            case 39:
            case 42:
            case 40:
                // Slots 39, 40 and 42 clear formation slots 0 and 1 to -1 each time they finish
                // layout; slot 41 leaves them as they are.
                FormationLayout.setSlotValue(0, -1);
                FormationLayout.setSlotValue(1, -1);
                break;
            case 44:
                GameData.altMode = false;
                break;
            case 51:
                propagateDirty();
                break;
        }

        // Shows the pending mark for as long as this node stays at rank 1; onTick removes it.
        if (this.pendingId != -1 && this.listener != null) {
            this.listener.addMark(this.pendingId);
        }

        if (this.messageId != -1) {
            // The header field takes the whole node width at the top padding. It is created with 8
            // as its first argument, which is what showMessage and onChildAdded look for.
            TextField bottomMsg = new TextField(8, 1, 0, BackgroundMenu.padding, this.width, 0, 36, false, false);
            bottomMsg.setText(BitmapFont.getString(this.messageId), false);
            bottomMsg.setDrawFlags(708837376, this.width);
            addChild(bottomMsg, false, false);
        }

    }

    /**
     * Slots 6 and 11 mark themselves dirty on every layout pass.
     */
    public final void onLayoutPass(int _ignored) {
        if (getSlot() == 6 || getSlot() == 11) markDirtyA();
    }


    /**
     * Slot 0 polls the sound bank only while sound is on. Slot 51 taps key 53 on WCP2010.screen,
     * not on uiHost, on every update.
     */
    public final void onUpdate(boolean _ignored) {
        switch (getSlot()) {
            case 0:
                if (GameSettings.soundOn) {
                    SoundBank.checkSound();
                }
                break;
            case 51:
                WCP2010.screen.tapKey(53);
                break;
        }
    }

    /**
     * Undoes onLayoutDone: it removes the listener mark and drops rank 1 back to 0, so the raised
     * rank lasts a single tick.
     */
    public final void onTick() {
        if (this.pendingId != -1 && this.listener != null) this.listener.removeMark(this.pendingId);
        if (this.rank == 1) setRank(0);
    }

    public boolean isReady() {
        return true;
    }

    public final void onReset() {
    }


    /**
     * Returns 0 when nothing handled the input. Action 14, or any action on slot 57, enters the
     * main branch, whose result always includes 0x1000000. Action 13 is the back branch: a slot
     * with a parent returns that parent id in the low bits plus three high bits. A parentless slot
     * answers according to the right soft key.
     */
    public int hitTestChild(int actionType, int holdTime, boolean isSticky) {
        int result = 0;

        if (actionType == 14 || getSlot() == 57) {
            // The start value is 0x10000000 | 0x01000000. Most slots OR more bits onto it. Slots
            // 13, 24 and the unlicensed branch of slot 3 assign it outright instead.
            int childFlags = 285212672;


            switch (getSlot()) {
                case 1:
                    // The added bits depend on whether language choice is active and, if so,
                    // whether a level is selected, with -1 meaning none.
                    if (WCP2010.chooseLanguage) {
                        if (GameSettings.selectedLevel == -1) {
                            childFlags |= 0x5000000b;
                        } else {
                            childFlags |= 0x50000004;
                        }
                    } else {
                        childFlags |= 0x24;
                    }
                    break;
                case 2:
                    childFlags |= 0x50000003;
                    break;
                case 3:
                    // The order matters: Deck.pick is taken from formation slot 0 before the
                    // shuffle, and slot 1 is set from Deck.current() only after the shuffle with
                    // reserved reset to 0.
                    if (GameScreen.isLicensed()) {
                        FormationLayout.setModeBits(1);
                        CommandBuffer.setCurrent(CommandBuffer.createDefault());
                        Deck.pick = FormationLayout.getSlotValue(0);
                        FormationLayout.reserved = 0;
                        Deck.shuffle(FormationLayout.reserved);
                        FormationLayout.setSlotValue(1, Deck.current());

                        MenuItem.performAction(2, -1);
                        GameScreen2.optionsMenu.applyModifier(1074003968);
                        GameScreen2.optionsMenu.applyModifier(1090519040);

                        childFlags |= 0x10000000;
                    } else {
                        // Without a licence none of the game setup runs, and only the 0x1000000
                        // bit is returned.
                        GameScreen.view.addItem(2, 0, true);
                        childFlags = 16777216;
                    }
                    break;
                case 24:
                    MenuItem.performAction(2, -1);
                    childFlags = 50331648;
                    break;
                case 13:
                    MenuItem.performAction(26, -1);
                    childFlags = 50331648;
                    break;
                case 35:
                    if (GameSettings.selectedLevel == -1) {
                        childFlags |= 0x5000000b;
                    } else {
                        childFlags |= 0x50000004;
                    }
                    break;
                case 51:
                    childFlags |= 0x10000000;
                    break;

                case 57:
                    // Clears 0x10000000, leaving 0x01000000; cases 0 and 12 below set the bit
                    // again when they restore the previous battle state.
                    childFlags &= -268435457;
                    int dx = 0;
                    int dy = 0;
                    // The step grows with hold time: holdTime 3 moves 12 units per call.
                    int ds = 4 * holdTime;

                    boolean modified = false;

                    // On screen 13 the arrow actions 16 to 19 move the selected ball by ds, and
                    // actions 13 and 14 cycle the selection on non-sticky input.
                    if (GameScreen.screenId == 13) {
                        switch (actionType) {
                            case 0:
                            case 12:
                                GameScreen2.battleScreen.setGameState(BattleScreen.previousState);
                                childFlags |= 0x10000000;
                                break;

                            case 16:
                                dx = ds;
                                break;
                            case 17:
                                dy = ds;
                                break;
                            case 18:
                                dx = -ds;
                                break;
                            case 19:
                                dy = -ds;
                                break;

                            case 13:
                                if (!isSticky) {
                                    --BilliardsControl.lastHitBall;
                                    // Wraps below zero to the last active slot. Example: 16 active
                                    // slots, selection 0, action 13 gives -1, which becomes 15.
                                    if (BilliardsControl.lastHitBall < 0) {
                                        BilliardsControl.lastHitBall = FormationLayout.activeSlots - 1;
                                    }
                                }
                                break;
                            case 14:
                                if (!isSticky) {
                                    ++BilliardsControl.lastHitBall;
                                    if (BilliardsControl.lastHitBall >= FormationLayout.activeSlots) {
                                        BilliardsControl.lastHitBall = 0;
                                    }

                                    // Action 14 returns here directly, so the ball-move code and
                                    // the final result combination are skipped for it.
                                    return 16777216;
                                }
                                break;
                        }


                        if (dx != 0) modified = true;
                        if (dy != 0) modified = true;

                        if (modified) {
                            // A selection of -1 means no ball is chosen, and the move is skipped.
                            if (BilliardsControl.lastHitBall != -1) {
                                Vector2 ballPos = BilliardsControl.balls[BilliardsControl.lastHitBall].getPosition();
                                ballPos.x += dx;
                                ballPos.y += dy;

                                // The ball's posX/posY fields and the position passed to
                                // setPosition both get the same delta.
                                BilliardsControl.balls[BilliardsControl.lastHitBall].posX += dx;
                                BilliardsControl.balls[BilliardsControl.lastHitBall].posY += dy;

                                BilliardsControl.balls[BilliardsControl.lastHitBall].setPosition(ballPos.x,
                                        ballPos.y);

                            }
                        }
                    } else if (GameScreen.screenId == 14) {
                        FormationLayout.getSlot(0).isActive();

                        switch (actionType) {
                            case 0:
                            case 12:
                                GameScreen2.battleScreen.setGameState(BattleScreen.previousState);
                                childFlags |= 0x10000000;
                                break;
                            case 17:
                                // On screen 14, actions 17 and 19 raise or lower the focused
                                // slot's debug value by 10.
                                FormationLayout.getFocusedSlot().setDebugValue(10, true);
                                break;
                            case 19:
                                FormationLayout.getFocusedSlot().setDebugValue(-10, true);
                                break;
                        }
                    } else if (GameScreen.screenId == 11) {
                        // On screen 11 actions 16 and 18 cycle tableDimIndex through 1..8, and
                        // actions 17 and 19 change the selected dimension by 5.
                        int ds2 = 5;

                        switch (actionType) {
                            case 12:
                                GameScreen2.battleScreen.setGameState(BattleScreen.previousState);
                                childFlags |= 0x10000000;
                                break;
                            case 16:
                                if (!isSticky) {
                                    --BilliardsControl.tableDimIndex;
                                    // Stepping down from 1 reaches 0, which is not above 0, so it
                                    // wraps to 8.
                                    if (BilliardsControl.tableDimIndex <= 0) {
                                        BilliardsControl.tableDimIndex = 8;
                                    }
                                }

                                break;
                            case 17:
                                BilliardsControl.tableDims[BilliardsControl.tableDimIndex] += ds2;
                                break;
                            case 18:
                                if (!isSticky) {
                                    ++BilliardsControl.tableDimIndex;
                                    if (BilliardsControl.tableDimIndex >= 9) {
                                        BilliardsControl.tableDimIndex = 0;
                                    }
                                    // Stepping up from 8 reaches 9 and wraps to 0, and this bump
                                    // then makes it 1, so these keys never select index 0.
                                    if (BilliardsControl.tableDimIndex == 0) {
                                        ++BilliardsControl.tableDimIndex;
                                    }
                                }
                                break;
                            case 19:
                                BilliardsControl.tableDims[BilliardsControl.tableDimIndex] -= ds2;
                                break;
                        }

                        // Pockets and cushions are rebuilt after every action on this screen,
                        // whether or not a dimension changed.
                        BilliardsControl.initPockets();
                        BilliardsControl.initCushions();
                    }

                    break;
            }

            // The main branch always carries 0x1000000, even where childFlags was replaced.
            result = 0x1000000 | childFlags;
        } else if (actionType == 13) {
            if (hasParent(getSlot())) {
                if (getSlot() == 57) GameScreen.screenId = -1;
                result = getParent(getSlot()) | 0x20000000 | 0x40000000 | 0x1000000;
            } else if (GameScreen2.getRightSoftKey() == 5 && !isSticky) {
                // Only for non-sticky input; a sticky press of the same key returns 0.
                result = 0x80000014 | 0x1000000;
            } else if (GameScreen2.getRightSoftKey() == 12 && !isSticky) {
                // Soft key 12 re-runs layout on the children and reports the input as handled with
                // only 0x1000000.
                layoutChildren(0);
                result |= 0x1000000;
            }
        }


        return result;
    }

    /**
     * Only slot 50 rewrites the result. When the incoming result has 0x10000000 set, it records
     * the score, performs action (2, 0) and returns 0x1000000 in its place. Every other slot
     * returns its input unchanged.
     */
    public int applyModifier(int i_actionResult) {
        switch (getSlot()) {
            case 50:
                if ((i_actionResult & 0x10000000) != 0) {
                    TextField infoPanel = (TextField) findNode(7, 0);
                    GameData.recordScore();
                    MenuItem.performAction(2, 0);
                    i_actionResult = 16777216;
                }
        }

        return i_actionResult;
    }


    /**
     * Runs on every time step. For slots 1 to 3 it taps key 53 on every call made while the timer
     * is at or below zero.
     */
    public final void onTimeAdvance(int _ignored) {
        lastActionType = getSlot();

        switch (getSlot()) {
            case 3:
            case 2:
            case 1:
                lastMode = 3;
                lastGroup = 1;
                lastState = 2;

                if (timer <= 0) uiHost.tapKey(53);
                break;
        }
    }

    /**
     * Draws nothing of its own.
     */
    public void paintSelf(Graphics2 g, int worldX, int worldY, boolean clipped) {}


    public void onChildAttached(Sprite s) {
    }

    /**
     * For slot 24, an added child of kind 7 and slot 8 is laid out at once with the same value
     * that showMessage passes to layoutChildren.
     */
    public void onChildAdded(Sprite s) {
        switch (getSlot()) {
            case 24:
                if (s.getKind() == 7 && s.getSlot() == 8) s.layoutNode(268435456);
                break;

        }
    }

    public void paintOverlay(Graphics2 g, int worldX, int worldY, boolean clipped) {
    }
}
