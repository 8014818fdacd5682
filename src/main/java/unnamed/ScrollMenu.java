/*
 * Draws a vertical column of item sprites, one per active formation slot, over a background and
 * under a frame sprite chosen by the level's mode bits. Per-item state lives in static arrays
 * shared by every instance: a selected flag, a timer that is -1 when idle and otherwise counts up
 * to 1000 ms, and a slide shift used once the timer passes 500. The whole column slides in as
 * scrollTimer counts down from 1000, moving scrollOffset from startY to 0. onLayoutDone must run
 * before painting, since it sets the size and item height that the drawing uses.
 */
package unnamed;

public class ScrollMenu extends Sprite {
    private int startY = 0;
    private int scrollOffset = 0;
    private static int level = 0;
    /**
     * The arrays hold 16 entries; indices go up to activeSlots - 1, so activeSlots must not exceed
     * 16.
     */
    private static boolean[] itemSelected = new boolean[16];
    private static int[] itemTimer = new int[16];
    private static int[] itemShift = new int[16];
    /**
     * Set by onTimeAdvance when any item timer is still below 1000.
     */
    public static boolean hasActiveItem = false;
    /**
     * Starts at a value that matches neither painting case, so mode 2 adds no extra rows until
     * updateMemLimit runs.
     */
    private static int memLimit = 6291456;

    /**
     * Acts only on selected items. The timer is set to 0 rather than -1, so onTimeAdvance starts
     * advancing it and the item is still painted until the timer reaches 1000.
     */
    public static void resetItem(int itemID) {
        if (itemSelected[itemID]) {
            itemTimer[itemID] = 0;
            itemSelected[itemID] = false;
            itemShift[itemID] = 0;
        }
    }

    public static void selectItem(int itemID) {
        itemSelected[itemID] = true;
        itemTimer[itemID] = -1;
        itemShift[itemID] = 0;
    }

    public static void initItems() {
        ScrollMenu.scrollTimer = 1000;
        for (int i = 0; i < FormationLayout.activeSlots; ++i) {
            // An item starts selected only when its ball is still on the table; scrollTimer is
            // reset so the column slides in again.
            ScrollMenu.itemSelected[i] = !BilliardsControl.balls[i].isOffTable();
            ScrollMenu.itemTimer[i] = -1;
            ScrollMenu.itemShift[i] = 0;
        }
    }

    public static final void setLevel(int levelNum) {
        level = levelNum;
        updateMemLimit();
    }

    private static int itemHeight = 0;
    private static int firstItemY = 0;
    /**
     * Used only to centre nine rows: firstItemY = (height - 9 * itemHeight) / 2, for example 60
     * for a height of 300 and an itemHeight of 20.
     */
    private static int slotCount = 9;
    /**
     * Milliseconds left in the slide-in, clamped at 0 by onTimeAdvance.
     */
    private static int scrollTimer = 0;

    public ScrollMenu(final int pX, final int pY, final int pWidth, final int pHeight, final int pWindowPos) {
        super(0, 8, pX, pY, pWidth, pHeight, pWindowPos);
        this.setAFlag(66048, true);
    }

    @Override
    public int measureSize() {
        return 0;
    }

    @Override
    public void onLayoutDone() {
        for (int i = 0; i < FormationLayout.activeSlots; ++i) {
            ScrollMenu.itemShift[i] = 0;
            ScrollMenu.itemTimer[i] = -1;
        }
        if (FormationLayout.getModeBits(ScrollMenu.level) != 0) {
            this.width = Sprite.widthOf(1073741830);
            this.height = Sprite.heightOf(1073741830);
        } else {
            this.width = Sprite.widthOf(1073741845);
            this.height = Sprite.heightOf(1073741845);
        }
        // The column starts one full height above its place. With a height of 200, the offset is
        // -200 at timer 1000, -100 at 500 and 0 at 0.
        this.startY = -this.height;
        // Items are square: this width is used as both the row height and the clip size.
        ScrollMenu.itemHeight = Sprite.widthOf(1073741840);
        ScrollMenu.firstItemY = this.height - ScrollMenu.slotCount * ScrollMenu.itemHeight >> 1;
        this.scrollOffset = this.startY * ScrollMenu.scrollTimer / 1000;
        acquireResource(1081802944);
        setDrawFlags(571473920, width);
    }

    @Override
    public void onLayoutPass(final int pPassIndex) {
    }

    @Override
    public void onUpdate(final boolean pIsActive) {
    }

    @Override
    public void onTick() {
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final void onReset() {
    }

    @Override
    public int hitTestChild(final int childTag, final int childKind, final boolean pIsGlobal) {
        return 0;
    }

    @Override
    public int applyModifier(final int pModifier) {
        return pModifier;
    }

    @Override
    public void onChildAttached(final Sprite pChild) {
    }

    @Override
    public void onChildAdded(final Sprite pChild) {
    }

    @Override
    public void onTimeAdvance(final int pElapsed) {
        final Ball[] balls = BilliardsControl.balls;
        ScrollMenu.hasActiveItem = false;
        for (int i = FormationLayout.activeSlots - 1; i >= 0; --i) {
            if (ScrollMenu.itemTimer[i] != -1) {
                // For example, a timer of 900 plus 150 ms elapsed reaches 1050 and goes back to
                // idle (-1).
                ScrollMenu.itemTimer[i] += pElapsed;
                if (ScrollMenu.itemTimer[i] >= 1000) {
                    ScrollMenu.itemTimer[i] = -1;
                } else {
                    ScrollMenu.hasActiveItem = true;
                }
            }
        }
        // items past the first half of their timer slide by a growing fraction of the item height
        for (int k = FormationLayout.activeSlots - 1; k >= 0; --k) {
            if (ScrollMenu.itemTimer[k] > 500) {
                // For example, at timer 750 with itemHeight 20 the shift is 20 * 250 / 500 = 10.
                // The shift is not cleared here when the timer ends.
                ScrollMenu.itemShift[k] = ScrollMenu.itemHeight * (ScrollMenu.itemTimer[k] - 500) / 500;
            }
        }
        ScrollMenu.scrollTimer -= pElapsed;
        if (ScrollMenu.scrollTimer < 0) {
            ScrollMenu.scrollTimer = 0;
        }
        this.scrollOffset = this.startY * ScrollMenu.scrollTimer / 1000;
    }

    public static void updateMemLimit() {
        // These checks pass -1 rather than the stored level.
        if (FormationLayout.isHighFlagSet(-1)) {
            ScrollMenu.memLimit = 8388608;
        } else if (FormationLayout.isKindB(-1)) {
            ScrollMenu.memLimit = 4194304;
        } else {
            ScrollMenu.memLimit = 2097152;
        }
    }

    @Override
    public void paintSelf(final Graphics2 pCanvas, final int pX, final int pY, final boolean drawBg) {
        if (FormationLayout.getModeBits(ScrollMenu.level) != 0) {
            Sprite.drawSprite(pCanvas, 1073741831, pX, pY, this.anchor);
        } else {
            Sprite.drawSprite(pCanvas, 1073741846, pX, pY, this.anchor);
        }
        final Ball[] balls = BilliardsControl.balls;
        int focusY = -1;
        int startIdx = this.drawY + this.drawHeightSnap + this.scrollOffset - ((this.width >> 1) + (ScrollMenu.itemHeight >> 1));
        // In modes 1 and 2, kind B starts at index 9 and kind A stops at 7, and a set high flag
        // narrows the range to index 8 alone. Otherwise indices 1 to activeSlots - 1 are drawn,
        // and index 0 never is.
        int iStart = (FormationLayout.getModeBits(ScrollMenu.level) == 1 || FormationLayout.getModeBits(ScrollMenu.level) == 2) && FormationLayout.isKindB(ScrollMenu.level) ? 9 : 1;
        int iEnd = (FormationLayout.getModeBits(ScrollMenu.level) == 1 || FormationLayout.getModeBits(ScrollMenu.level) == 2) && FormationLayout.isKindA(ScrollMenu.level) ? 7 : FormationLayout.activeSlots - 1;
        if ((FormationLayout.getModeBits(ScrollMenu.level) == 1 || FormationLayout.getModeBits(ScrollMenu.level) == 2) && FormationLayout.isHighFlagSet(ScrollMenu.level)) {
            iStart = iEnd = 8;
        }
        int itemY = this.drawY + this.drawHeightSnap + this.scrollOffset - (this.width >> 1) + (ScrollMenu.itemHeight >> 1) + 1 + (iStart - 1) * ScrollMenu.itemHeight;
        if (FormationLayout.getModeBits(ScrollMenu.level) == 2) {
            // In mode 2 the rows start 15 item heights down, plus 2 more for the 8388608 limit or
            // 1 more for 4194304. Each drawn item then moves itemY up by itemHeight minus its
            // shift.
            itemY = this.drawY + this.drawHeightSnap + this.scrollOffset - (this.width >> 1) + (ScrollMenu.itemHeight >> 1) + 1 + 15 * ScrollMenu.itemHeight;
            if (ScrollMenu.memLimit == 8388608) {
                itemY += 2 * ScrollMenu.itemHeight;
            } else if (ScrollMenu.memLimit == 4194304) {
                itemY += ScrollMenu.itemHeight;
            }
        }
        for (int i = iStart; i <= iEnd; ++i) {
            // An idle, unselected item still leaves an empty row, except in mode 2.
            if (!ScrollMenu.itemSelected[i] && ScrollMenu.itemTimer[i] == -1) {
                if (FormationLayout.getModeBits(ScrollMenu.level) != 2) {
                    itemY += ScrollMenu.itemHeight;
                }
            } else {
                // Clips to an itemHeight square centred horizontally; the item is drawn only if
                // this returns true.
                boolean canDraw = BitmapFont.setClip(pCanvas,
                        pX + (this.width >> 1) - (ScrollMenu.itemHeight >> 1),
                        startIdx, ScrollMenu.itemHeight, ScrollMenu.itemHeight);
                if (canDraw) {
                    // The base sprite shows only during the first half of the timer, and only then
                    // is the focus position recorded.
                    if (ScrollMenu.itemTimer[i] <= 500) {
                        if (i == BattleScreen.focusBall) {
                            focusY = startIdx + (ScrollMenu.itemHeight >> 1);
                        }
                        Sprite.drawSprite(pCanvas, 1073741840, pX + (this.width >> 1), itemY, 33);
                    }
                    // the focused item blinks
                    if (i != BattleScreen.focusBall || (System.currentTimeMillis() & 0x400L) == 0x0L) {
                        // Bit 0x400 of the millisecond clock flips every 1024 ms, so the focused
                        // item's overlay is hidden during alternate 1024 ms spans.
                        Sprite.drawSprite(pCanvas, 1073741843, pX + (this.width >> 1), itemY, 33);
                    }
                }
                // The clip window climbs one row for each drawn item, less that item's slide
                // shift.
                startIdx -= ScrollMenu.itemHeight - ScrollMenu.itemShift[i];
                if (FormationLayout.getModeBits(ScrollMenu.level) == 2) {
                    itemY -= ScrollMenu.itemHeight;
                }
                itemY += ScrollMenu.itemShift[i];
            }
        }
        BitmapFont.reapplyClip(pCanvas);

        // The frame is drawn after the items so it covers their edges.
        if (FormationLayout.getModeBits(ScrollMenu.level) != 0) {
            Sprite.drawSprite(pCanvas, 1073741830, pX, pY, this.anchor);
        } else {
            Sprite.drawSprite(pCanvas, 1073741845, pX, pY, this.anchor);
        }
        if (focusY != -1) {
            // The clip is widened to the full screen so the focus marker can extend past the
            // column, and the marker is drawn fontStyle times at the same point.
            pCanvas.clipRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            for (int j = BitmapFont.fontStyle - 1; j >= 0; --j) {
                Sprite.drawSprite(pCanvas, 1073741841, pX + (this.width >> 1), focusY, 3);
            }
            BitmapFont.reapplyClip(pCanvas);
        }
    }

    @Override
    public void paintOverlay(final Graphics2 pCanvas, final int pX, final int pY, final boolean pIsActive) {
    }
}
