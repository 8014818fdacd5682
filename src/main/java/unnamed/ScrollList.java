/*
 * Builds and drives a scrollable list of ActionSlot items whose contents and behaviour are looked
 * up by list type in slotTable. The constructor reads the row's flag word into flags2.
 * onLayoutDone calls addItems to create an item for each enabled slot, and isReady then positions
 * the items, sums contentSize and sizes the viewport. Key presses reaching hitTestChild either
 * move offsetY or call selectNext/selectPrevious, which go through setSelection; fling lists
 * instead animate the move in onTimeAdvance. offsetY is the scroll offset along whichever axis the
 * list runs, and paintSelf draws overflow markers from it.
 */
package unnamed;

public class ScrollList extends Sprite {

	// Each row: list type, list flags, then the value of every slot in that list.
	public static final int[][] slotTable = new int[][]{{0, 0x00084262, 1, 3, 41, 5, 36, 6, 7, 8}, {2, 0x00084262, 9, 10},
			{4, 0x00084262, 13, 108, 14, 15, 103, 16, 48, 17}, {5, 0x00084262, 18, 19, 22, 20, 21, 23, 24, 25},
			{6, 0x00084262, 28, 26, 27}, {13, 0x00084262, 29, 30},
			{8, 0x00084262, 39, 37, 38}, {9, 0x00084262, 40}, {40, 0x00082262, 40}, {11, 0x008C20D8, 57}, {12, 0x00084262, 46, 47},
			{21, 0x00084262, 101, 64, 89, 105, 59, 13, 14, 15, 78, 60}, {24, 0x00084262, 58, 61, 62}, {25, 0x00084262, 58, 63},
			{26, 0x00084262, 58, 109}, {26, 0x00084262, 76, 74, 60}, {20, 0x008C20D8, 65},
			{27, 0x00000222, 66}, {28, 0x00084262, 102, 70}, {17, 0x00084262, 71},
			{37, 0x00004222, 104}, {18, 0x00004222, 72},
			{30, 0x00084262, 80, 81, 82, 83, 84, 85, 87, 79, 86, 88, 94}, {32, 0x00084262, 99},
			{35, 0x008E2154, 97}, {33, 0x008E2154, 95}, {34, 0x008E2154, 96}, {36, 0x008E2154, 98},
			{38, 0x01001222, 49, 50, 51, 52, 53}, {14, 0x008C20D8, 55},
			{16, 0x008C20D8, 56}, {39, 0x00084262, 9, 10}, {41, 0x00084262, 106, 107}};
	public static int defaultScale2 = 0x00000001;
	public ActionSlot firstItem;
	public int selected = -1;
	public int target;
	public int itemCount;
	private TextField sprite;
	private int flags2;
	private int itemSpacing;
	private int contentSize;
	private int scrollMode = 0;
	private int pageOffset = -1;
	private int lockCount = 0;
	private int pendingEvents = 0;
	private int busyCount = 0;
	private int lastSelected = 0;

	/**
	 * The listed kinds, plus 9 and 40, repeat a single value, so they return column 2 whatever n
	 * is. Other kinds take column 2 + n, so kind 5 with n 3 gives 20. An unknown kind makes
	 * indexOfType return -1, which throws ArrayIndexOutOfBoundsException here.
	 */
	public static final int slotValue(final int kind, final int n) {
		switch (kind) {
			case 11:
			case 14:
			case 16:
			case 17:
			case 18:
			case 20:
			case 27:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37: {
				return ScrollList.slotTable[ScrollList.indexOfType(kind)][2];
			}
		}
		if (kind == 11) {
			return ScrollList.slotTable[ScrollList.indexOfType(kind)][2];
		}
		if (kind == 9 || kind == 40) {
			return ScrollList.slotTable[ScrollList.indexOfType(kind)][2];
		}
		return ScrollList.slotTable[ScrollList.indexOfType(kind)][2 + n];
	}

	/**
	 * Linear search on column 0. Type 26 has two rows, and only the first of them is ever found.
	 */
	public static final int indexOfType(final int n) {
		for (int i = 0; i < ScrollList.slotTable.length; ++i) {
			if (ScrollList.slotTable[i][0] == n) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The repeating kinds get fixed counts, or GameData.current.entryCount for 18 and 37, whatever
	 * their one-entry rows hold. Other kinds use the row length minus the type and flag columns,
	 * so kind 2 gives 2.
	 */
	public static final int countSlots(final int n) {
		switch (n) {
			case 40:
			case 9: {
				return 5;
			}
			case 37:
			case 18: {
				return GameData.current.entryCount;
			}
			case 36:
			case 35:
			case 34:
			case 33:
			case 27: {
				return 10;
			}
			case 32: {
				return 4;
			}
			case 20: {
				return 8;
			}
			case 17:
			case 14: {
				return 15;
			}
			case 16: {
				return 3;
			}
			case 11: {
				return 21;
			}
			default: {
				return ScrollList.slotTable[ScrollList.indexOfType(n)].length - 2;
			}
		}
	}

	public static final int getFlagsOf(final int n) {
		return ScrollList.slotTable[ScrollList.indexOfType(n)][1];
	}

	public static final ScrollList create(final int slot, final int x, final int y, final int width, final int height, final int anchor) {
		return new ScrollList(slot, x, y, anchor, width, height);
	}

	public ScrollList(final int slot, final int x, final int y, final int anchor, final int width, final int height) {
		super(slot, 2, x, y, width, height, anchor);
		this.contentSize = 0;
		this.offsetY = 0;
		this.selected = 0;
		this.flags2 = getFlagsOf(slot);
		// Lists with flag 0x20000 put 5 units between items.
		this.itemSpacing = (((this.flags2 & 0x20000) != 0x0) ? 5 : 0);
		this.flags = 537547044;
		if ((this.flags2 & 0x10) != 0x0) {
			this.flags ^= 983380;
		}
		// unfocusAround touches pageOffset + 1 items. That makes 0x80 lists work with one item and
		// 0x100 lists with three.
		if ((this.flags2 & 0x80) != 0x0) {
			this.pageOffset = 0;
		}
		else if ((this.flags2 & 0x100) != 0x0) {
			this.pageOffset = 2;
		}
		this.setDrawFlags(708837376, GameScreen.screenWidth);
		this.setAFlag(69764, true);
		if ((this.flags2 & 0x1000000) != 0x0) {
			this.setAFlag(65536, false);
		}
		this.itemCount = 0;
		// The initial selection depends on the list slot. Slot 41 keeps the 0 set above unless
		// sound is off.
		switch (this.getSlot()) {
			case 14: {
				this.setSelected(GameSettings.seasonCount);
				break;
			}
			case 41: {
				if (!GameSettings.soundOn) {
					this.setSelected(1);
					break;
				}
				break;
			}
			case 33:
			case 35:
			case 36: {
				this.setSelected(GameSettings.cupRound);
				break;
			}
			default: {
				this.setSelected(0);
				break;
			}
		}
	}

	/**
	 * Items are created only for enabled slots, and each ActionSlot is handed the running
	 * itemCount rather than the slot index. getItemAt matches that running number through
	 * getDepth(), so selection positions count enabled items only.
	 */
	private void addItems() {
		final int countSlots = countSlots(this.getSlot());
		for (int i = 0; i < countSlots; ++i) {
			final int slotValue = slotValue(this.getSlot(), i);
			if (ActionSlot.isActionEnabled(slotValue, this.getSlot(), i)) {
				int anchor = 0;
				int itemX = 0;
				int itemY = 0;
				final int extent = ((this.flags2 & 0x20) != 0x0) ? this.width : this.height;
				// An item spans the list's width only in 0x20 or 0x80 lists, and its height only
				// in lists without 0x20 or with 0x80. Otherwise that size is 0.
				final int itemWidth = ((this.flags2 & 0x20) == 0x0 && (this.flags2 & 0x80) == 0x0) ? 0 : this.width;
				final int itemHeight = ((this.flags2 & 0x20) != 0x0 && (this.flags2 & 0x80) == 0x0) ? 0 : this.height;
				// Flags 0x1000 and 0x2000 choose the horizontal anchor bit, falling back to 0x8.
				// In 0x20 lists the 0x2000 case shifts itemX to the middle of itemWidth and the
				// fallback shifts it to the right edge.
				if ((this.flags2 & 0x20) != 0x0) {
					if ((this.flags2 & 0x1000) != 0x0) {
						anchor |= 0x4;
					}
					else if ((this.flags2 & 0x2000) != 0x0) {
						anchor |= 0x1;
						itemX += itemWidth >> 1;
					}
					else {
						anchor |= 0x8;
						itemX += itemWidth;
					}
					if ((this.flags2 & 0x8000) != 0x0) {
						anchor |= 0x2;
					}
					else {
						anchor |= 0x10;
					}
				}
				else {
					if ((this.flags2 & 0x1000) != 0x0) {
						anchor |= 0x4;
					}
					else if ((this.flags2 & 0x2000) != 0x0) {
						anchor |= 0x1;
					}
					else {
						anchor |= 0x8;
					}
					// In this orientation only the 0x8000 case shifts the item, down by half its
					// height.
					if ((this.flags2 & 0x8000) != 0x0) {
						anchor |= 0x2;
						itemY += itemHeight >> 1;
					}
					else {
						anchor |= 0x10;
					}
				}
				ActionSlot actionSlot;
				if ((this.flags2 & 0x20) != 0x0) {
					actionSlot = new ActionSlot(slotValue, this.itemCount, this.flags2, itemX, itemY, itemWidth, itemHeight, anchor);
				}
				else {
					actionSlot = new ActionSlot(slotValue, this.itemCount, this.flags2, itemX, itemY, itemWidth, itemHeight, anchor);
				}
				this.addItem(actionSlot);
				// With flag 0x200, items have attribute 512 cleared and the focus window around
				// the selection is not set up.
				if ((this.flags2 & 0x200) != 0x0) {
					actionSlot.setAFlag(512, false);
				}
			}
		}
		if ((this.flags2 & 0x200) == 0x0) {
			this.unfocusAround(this.selected);
		}
	}

	public final void refreshItems() {
		for (ActionSlot actionSlot = this.firstItem; actionSlot != null; actionSlot = (ActionSlot)actionSlot.getNextSibling()) {
			actionSlot.resetState();
		}
	}

	/**
	 * Calls layoutNode(0) on pageOffset + 1 consecutive items, starting pageOffset / 2 before n
	 * and wrapping at both ends. With pageOffset 2, n 0 and five items it visits 4, 0 and 1.
	 */
	private final void unfocusAround(final int n) {
		final int n2 = this.pageOffset + 1;
		int n3 = n - (this.pageOffset >> 1);
		int n4 = 0;
		if (n3 < 0) {
			n3 = this.itemCount + n3;
		}
		for (Sprite itemAt = this.getItemAt(n3); itemAt != null; itemAt = this.getItemAt(n3)) {
			itemAt.layoutNode(0);
			++n3;
			if (++n4 == n2) {
				break;
			}
			if (n3 >= this.itemCount) {
				n3 = 0;
			}
		}
	}

	/**
	 * Calls layoutChildren(0) on the items outside the window n - pageOffset/2 to n +
	 * pageOffset/2, walking from just after the window round to its start. With pageOffset 2, n 2
	 * and five items it visits 4 and 0. When both ends coincide nothing is visited.
	 */
	private final void defocusAround(final int n) {
		int n2 = n + (this.pageOffset >> 1) + 1;
		int n3 = n - (this.pageOffset >> 1);
		if (n2 >= this.itemCount) {
			n2 -= this.itemCount;
		}
		if (n3 < 0) {
			n3 += this.itemCount;
		}
		Sprite itemAt;
		for (itemAt = this.getItemAt(n2); n2 != n3; itemAt = this.getItemAt(n2)) {
			itemAt.layoutChildren(0);
			if (++n2 == n3) {
				break;
			}
			if (n2 >= this.itemCount) {
				n2 = 0;
			}
		}
	}

	public final void setSelected(final int selected) {
		this.selected = selected;
	}

	public final boolean isHorizontal() {
		return (this.flags2 & 0x40) != 0x0;
	}

	public final boolean isDragging() {
		return (this.flags2 & 0x700000) != 0x0;
	}

	public final boolean isFlinging() {
		return (this.flags2 & 0x800000) != 0x0;
	}

	public final int getFlags() {
		return this.flags2;
	}

	/**
	 * Indexes wrap by one list length only, so n must lie in -itemCount to 2*itemCount - 1. The
	 * item is found by its getDepth(), and null is returned when none matches.
	 */
	public final ActionSlot getItemAt(int n) {
		if (n >= this.itemCount) {
			n -= this.itemCount;
		}
		else if (n < 0) {
			n += this.itemCount;
		}
		for (ActionSlot actionSlot = this.firstItem; actionSlot != null; actionSlot = (ActionSlot)actionSlot.getNextSibling()) {
			if (actionSlot.getDepth() == n) {
				return actionSlot;
			}
		}
		return null;
	}

	/**
	 * Returns null both when nothing is selected and when no item's depth equals selected.
	 */
	public final ActionSlot getSelectedItem() {
		if (this.selected == -1) {
			return null;
		}
		ActionSlot firstItem;
		for (firstItem = this.firstItem; firstItem != null; firstItem = (ActionSlot)firstItem.getNextSibling()) {
			if (firstItem.getDepth() == this.selected) {
				return firstItem;
			}
		}
		return firstItem;
	}

	public final int getSelected() {
		return this.selected;
	}

	/**
	 * The item whose position equals selected is attached with the last addChild argument true.
	 * Lists without 0x40 clear attribute 5 on each item.
	 */
	public final void addItem(final ActionSlot actionSlot) {
		if (this.firstItem == null) {
			this.firstItem = actionSlot;
		}
		if (!this.isHorizontal()) {
			actionSlot.setAFlag(5, false);
		}
		if (this.itemCount == this.selected) {
			this.addChild(actionSlot, false, true);
		}
		else {
			this.addChild(actionSlot, false, false);
		}
		++this.itemCount;
	}

	/**
	 * Clears selectedIndex, deactivates the current item and aims at the next position, wrapping
	 * past the end to 0. With no selected item it starts at 0.
	 */
	public final void selectNext() {
		this.selectedIndex = -1;
		if (this.getSelectedItem() != null) {
			this.getSelectedItem().tryActivate(false, 0);
			this.target = this.selected + 1;
		}
		else {
			this.selected = 0;
			this.target = this.selected;
		}
		if (this.target >= this.itemCount) {
			this.target -= this.itemCount;
			// Fling lists do not move yet: the scrollMode timer restarts and the 0x300000 bits are
			// set to 0x100000. onTimeAdvance then animates to target and commits it.
			if (this.isFlinging()) {
				this.scrollMode = 0;
				this.flags2 = ((this.flags2 & 0xFFCFFFFF) | 0x100000);
			}
			else {
				this.setSelection(0);
				if ((this.flags2 & 0x200) != 0x0) {
					this.offsetY = 0;
				}
			}
		}
		else {
			if (this.isFlinging()) {
				this.scrollMode = 0;
				this.flags2 = ((this.flags2 & 0xFFCFFFFF) | 0x100000);
			}
			else {
				this.setSelection(this.target);
				// Lists with 0x200 scroll so the bottom of the new item is inside the viewport.
				if ((this.flags2 & 0x200) != 0x0) {
					final ActionSlot selectedItem = this.getSelectedItem();
					if (selectedItem.posY + selectedItem.getHeightValue() > this.height + this.offsetY) {
						this.offsetY = selectedItem.posY + selectedItem.getHeightValue() - this.height;
					}
				}
			}
		}
		// Lays out the item entering the window: the target itself for 0x80 lists, or the item
		// pageOffset / 2 ahead of it for 0x100 lists.
		if ((this.flags2 & 0x80) != 0x0) {
			this.getItemAt(this.target).layoutNode(0);
		}
		else if ((this.flags2 & 0x100) != 0x0) {
			this.getItemAt(this.target + (this.pageOffset >> 1)).layoutNode(0);
		}
	}

	/**
	 * Mirrors selectNext going backwards. With no selected item it starts from the last one,
	 * wrapping below 0 lands on itemCount - 1, and fling lists mark the move with 0x200000.
	 */
	public final void selectPrevious() {
		this.selectedIndex = -1;
		if (this.getSelectedItem() != null) {
			this.target = this.selected - 1;
			this.getSelectedItem().tryActivate(false, 0);
		}
		else {
			this.target = (this.selected = this.itemCount - 1);
		}
		if (this.target < 0) {
			this.target += this.itemCount;
			if (this.isFlinging()) {
				this.getSelectedItem().tryActivate(false, this.rank);
				this.scrollMode = 0;
				this.flags2 = ((this.flags2 & 0xFFCFFFFF) | 0x200000);
			}
			else {
				this.selected = this.target;
				final ActionSlot selectedItem = this.getSelectedItem();
				if (selectedItem.posY + selectedItem.getHeightValue() > this.height + this.offsetY) {
					this.offsetY = selectedItem.posY + selectedItem.getHeightValue() - this.height;
				}
				this.setSelection(this.itemCount - 1);
			}
		}
		else if (this.isFlinging()) {
			this.getSelectedItem().tryActivate(false, this.rank);
			this.scrollMode = 0;
			this.flags2 = ((this.flags2 & 0xFFCFFFFF) | 0x200000);
		}
		else {
			this.selected = this.target;
			final ActionSlot selectedItem2 = this.getSelectedItem();
			// Moving up only needs the item's top in view, so offsetY drops to its posY when the
			// item lies above.
			if (selectedItem2.posY < this.offsetY) {
				this.offsetY = selectedItem2.posY;
			}
			this.setSelection(this.target);
		}
		if ((this.flags2 & 0x80) != 0x0) {
			this.getItemAt(this.target).layoutNode(0);
		}
		else if ((this.flags2 & 0x100) != 0x0) {
			this.getItemAt(this.target - (this.pageOffset >> 1)).layoutNode(0);
		}
	}

	/**
	 * -1 deactivates the current item and clears both selected and target, and does nothing when
	 * there is no selection. Any other value becomes selected, target, lastSelected and
	 * selectedIndex, and then the item is activated with its own priority.
	 */
	public void setSelection(final int n) {
		if (n == -1) {
			if (this.selected == -1) {
				return;
			}
			this.getSelectedItem().tryActivate(false, 0);
			this.target = (this.selected = -1);
			return;
		}
		else {
			final Sprite itemAt = this.getItemAt(n);
			this.target = (this.selected = n);
			this.lastSelected = this.selected;
			if ((this.flags2 & 0x40000) != 0x0) {
				this.scrollToSelected();
			}
			final int slot = this.parent.getSlot();
			// A parent of kind 11 in slots 9 to 12 is cast to InfoPanel and told the new index.
			if (this.parent.getKind() == 11 && (slot == 12 || slot == 11 || slot == 9 || slot == 10)) {
				((InfoPanel)this.parent).updateSlot(this.selected);
			}
			if ((this.flags2 & 0x200) == 0x0) {
				this.defocusAround(this.selected);
			}
			this.selectedIndex = this.selected;
			itemAt.tryActivate(true, itemAt.priority);
			return;
		}
	}

	/**
	 * Puts the selected item at half the width, zeroes the offset, and lets adjustScroll recentre
	 * it and lay out the rest.
	 */
	public final void scrollToSelected() {
		this.getSelectedItem().setPosX(this.width >> 1);
		this.offsetY = 0;
		this.adjustScroll(this.selected);
	}

	/**
	 * The 0x20 branches work with posY and heights, and the other branches work with posX and
	 * widths, but both store into offsetY.
	 */
	public final void adjustScroll(final int n) {
		final Sprite itemAt = this.getItemAt(n);
		if ((this.flags2 & 0x20) != 0x0) {
			// With both 0x40000 and 0x80000 the list is a wheel: the item is centred, and any item
			// more than half of contentSize from the centre jumps by contentSize + 5 to the other
			// end. With height 100 and contentSize 200, centring an item at posY 150 gives offsetY
			// 100. An item at posY 190 then lies 140 from the top, so it moves to -15.
			if ((this.flags2 & 0xC0000) == 0xC0000) {
				this.offsetY = -(this.height >> 1) + itemAt.getPosY();
				// Wrap items that fall more than half the content away to the other end.
				for (Sprite sprite = this.firstItem; sprite != null; sprite = ((ActionSlot)sprite).getNextSibling()) {
					final int n2 = (this.height >> 1) - this.offsetY + sprite.getPosY();
					if (n2 > this.contentSize >> 1) {
						sprite.setPosY(sprite.getPosY() - (this.contentSize + 5));
					}
					else if (n2 <= -(this.contentSize >> 1)) {
						sprite.setPosY(sprite.getPosY() + (this.contentSize + 5));
					}
				}
			}
			else if (itemAt.posY + itemAt.getHeightValue() > this.height + this.offsetY) {
				// Lists that are not wheels scroll just enough to bring the item fully into view.
				this.offsetY = itemAt.posY + itemAt.getHeightValue() - this.height;
			}
			else if (itemAt.posY < this.offsetY) {
				this.offsetY = itemAt.posY;
			}
		}
		else if ((this.flags2 & 0x40000) != 0x0) {
			// Centred horizontal lists work as a carousel: the item goes to width / 2 and the
			// others follow it one step apart. The step is getGroupMask of the item's slot, or the
			// item's width when that is not positive, plus itemSpacing.
			this.offsetY = -(itemAt.getPosX() - this.offsetY) + (this.width >> 1);
			ActionSlot actionSlot = (ActionSlot)itemAt.getNextSibling();
			if (actionSlot == null) {
				actionSlot = this.firstItem;
			}
			itemAt.setPosX(this.width >> 1);
			int n2 = ActionSlot.getGroupMask(itemAt.getSlot());
			if (n2 <= 0) {
				n2 = itemAt.getWidthValue();
			}
			final int n3 = n2 + this.itemSpacing;
			int posX = itemAt.getPosX() + n3;
			// Lay the other items out after the centred one, wrapping around the list.
			while (actionSlot.getDepth() != itemAt.getDepth()) {
				actionSlot.setPosX(posX);
				posX += n3;
				if (actionSlot.getPosX() - itemAt.getPosX() > this.contentSize >> 1) {
					actionSlot.setPosX(actionSlot.getPosX() - (this.contentSize + this.itemSpacing));
				}
				actionSlot = (ActionSlot)actionSlot.getNextSibling();
				if (actionSlot == null) {
					actionSlot = this.firstItem;
				}
			}
		}
		else if (itemAt.posX + itemAt.getWidthValue() > this.width + this.offsetY) {
			// Plain horizontal lists scroll minimally, as in the vertical case.
			this.offsetY = itemAt.posX + itemAt.getWidthValue() - this.width;
		}
		else if (itemAt.posX < this.offsetY) {
			this.offsetY = itemAt.posX;
		}
	}

	public final boolean isLockedH() {
		return (this.flags2 & 0x4) != 0x0;
	}

	@Override
	public final void onEnable() {
	}

	@Override
	public final void onDisable() {
	}

	@Override
	public int measureSize() {
		return 0;
	}

	@Override
	public void onLayoutDone() {
		// Items are built here, and skipped when J flag 8388608 is already set.
		if (!this.hasAllJ(8388608)) {
			this.addItems();
		}
		if ((this.flags2 & 0x4) != 0x0) {
			this.acquireResource(1073774592);
		}
		this.setJFlag(8192, true);
		this.propagateDirty();
	}

	@Override
	public final void onLayoutPass(final int n) {
	}

	@Override
	public final void onUpdate(final boolean b) {
	}

	/**
	 * Only the selected item reacts, receiving the list's priority through tryActivate(false,
	 * ...).
	 */
	public final void onItemFocus(final ActionSlot actionSlot) {
		if (actionSlot.getDepth() == this.selected) {
			actionSlot.tryActivate(false, this.priority);
		}
	}

	public final void onItemBlur(final ActionSlot actionSlot) {
	}

	@Override
	public final void onTick() {
	}

	@Override
	public boolean isReady() {
		// Positions items and sums contentSize, but only when flags2 has a 0xE bit. Items stack
		// along Y for 0x20 or along X for 0x10, starting half the viewport in for 0x40000 lists.
		// Each item takes getGroupMask of its slot or its own size, or the whole width in 0x80
		// lists, and itemSpacing is added between items but not after the last.
		Sprite sprite = this.firstItem;
		while (sprite != null) {
			if ((this.flags2 & 0xE) != 0x0) {
				if ((this.flags2 & 0x20) != 0x0) {
					int n = 0;
					if ((this.flags2 & 0x40000) != 0x0) {
						n = this.height >> 1;
					}
					int n2 = ActionSlot.getGroupMask(sprite.getSlot());
					if (n2 <= 0) {
						n2 = sprite.getHeightValue();
					}
					sprite.setPosY(n + this.contentSize);
					this.contentSize += n2;
				}
				else if ((this.flags2 & 0x10) != 0x0) {
					int n3 = 0;
					if ((this.flags2 & 0x40000) != 0x0) {
						n3 = this.width >> 1;
					}
					int n4 = ActionSlot.getGroupMask(sprite.getSlot());
					if (n4 <= 0) {
						n4 = sprite.getWidthValue();
					}
					if ((this.flags2 & 0x80) != 0x0) {
						n4 = this.width;
					}
					sprite.setPosX(n3 + this.contentSize);
					this.contentSize += n4;
				}
			}
			sprite = (ActionSlot)sprite.getNextSibling();
			if (sprite != null) {
				this.contentSize += this.itemSpacing;
			}
		}
		// A list that fits shrinks to its content. An overflowing plain vertical list gives up one
		// row height at each end and shifts down one row, the same row-height offsets at which
		// paintSelf draws its markers.
		if ((this.flags2 & 0x20) != 0x0) {
			if (this.contentSize <= this.height) {
				this.height = this.contentSize;
			}
			else if ((this.flags2 & 0x40000) == 0x0) {
				this.height -= FixedMath.getRowHeight() * 2;
				this.posY += FixedMath.getRowHeight();
			}
			else if ((this.flags2 & 0xC) != 0x0) {
				if (this.height == 0) {
					this.height = ActionSlot.getGroupMask(((Sprite)this.firstItem).getSlot());
				}
				// Centred 0xC lists show pageOffset + 1 items plus pageOffset / 2 gaps, so item
				// height 20, pageOffset 2 and spacing 5 give height 65.
				this.height *= this.pageOffset + 1;
				this.height += (this.pageOffset >> 1) * this.itemSpacing;
			}
			if ((this.flags2 & 0x40000) != 0x0) {
				this.offsetY = -(this.height >> 1);
			}
			// Auto-scroll lists turn the overflow into 100 time units per unit, so an overflow of
			// 30 gives maxProgress 3000, and they start scrolling forward.
			if ((this.flags2 & 0x1000000) != 0x0) {
				final int n5 = this.contentSize - this.height;
				if (n5 > 0) {
					this.scrollMode = 1;
					this.maxProgress = n5 * 1000 / 10;
				}
			}
		}
		else if (this.contentSize <= this.width) {
			this.width = this.contentSize;
		}
		else if ((this.flags2 & 0x40000) != 0x0 && (this.flags2 & 0xC) != 0x0) {
			if (this.width == 0) {
				this.width = ActionSlot.getGroupMask(((Sprite)this.firstItem).getSlot());
			}
			this.width *= this.pageOffset + 1;
			// Unlike the vertical case, the width adds pageOffset gaps rather than pageOffset / 2.
			this.width += this.pageOffset * this.itemSpacing;
		}
		// Lists with 0x80 or 0x4 apply the stored selection once the item positions are known.
		if ((this.flags2 & 0x84) != 0x0) {
			this.setSelection(this.selected);
		}
		return true;
	}

	@Override
	public void onReset() {
		if (this.firstChild != null) {
			this.firstChild.clearLinks();
			this.firstChild = null;
		}
		if (this.firstItem != null) {
			this.firstItem.clearLinks();
			this.firstItem = null;
		}
		if (this.sprite != null) {
			this.sprite.clearLinks();
			this.sprite = null;
		}
	}

	@Override
	public int hitTestChild(final int key, final int holdTime, final boolean repeated) {
		// While a fling runs, every key is swallowed. Keys 16/17 and 18/19 scroll lists without
		// 0x40 by holdTime, clamped to 0 to contentSize - height. In 0x40 lists they move the
		// selection instead, ignoring repeats unless the list flings. 0x40 lists report 0x1000000
		// for any key.
		int result = 0;
		if (this.isDragging()) {
			return result | 0x1000000;
		}
		switch (key) {
			case 16:
			case 17: {
				if (!this.isHorizontal()) {
					if ((this.offsetY -= holdTime) < 0) {
						this.offsetY = 0;
					}
				}
				else if (!repeated || this.isFlinging()) {
					this.selectPrevious();
				}
				result |= 0x1000000;
				break;
			}
			case 18:
			case 19: {
				if (!this.isHorizontal()) {
					if ((this.offsetY += holdTime) > this.contentSize - this.height) {
						this.offsetY = this.contentSize - this.height;
					}
				}
				else if (!repeated || this.isFlinging()) {
					this.selectNext();
				}
				result |= 0x1000000;
				break;
			}
		}
		return result | (this.isHorizontal() ? 16777216 : 0);
	}

	@Override
	public int applyModifier(final int n) {
		return n;
	}

	@Override
	public void onTimeAdvance(final int n) {
		// scrollMode has two uses: the elapsed fling time, and the direction of auto-scroll lists,
		// 1 forward and -1 back. The fling only advances while lockCount, pendingEvents and
		// busyCount are all zero.
		if (this.isFlinging() && this.lockCount == 0 && this.pendingEvents + this.busyCount == 0) {
			if (this.isDragging()) {
				this.scrollMode += n;
				// At 333 the selection is committed and the 0x700000 drag bits are cleared, which
				// also stops the interpolation below.
				if (this.scrollMode >= 333) {
					this.setSelection(this.target);
					this.flags2 &= 0xFF8FFFFF;
				}
			}
			if (this.isDragging()) {
				// Interpolate the scroll offset from the selected item towards the target.
				int n2 = -(this.height >> 1) + this.getItemAt(this.selected).getPosY();
				int n3 = -(this.height >> 1) + this.getItemAt(this.target).getPosY();
				if ((this.flags2 & 0x10) != 0x0) {
					n2 = -(this.width >> 1) + this.getItemAt(this.selected).getPosX();
					n3 = -(this.width >> 1) + this.getItemAt(this.target).getPosX();
				}
				// With height 100, old posY 0, new posY 40 and scrollMode 111, offsetY is -50 + 40
				// * 111 / 333 = -37.
				this.offsetY = n2 + (n3 - n2) * this.scrollMode / 333;
			}
		}
		if ((this.flags2 & 0x1000000) != 0x0) {
			if (this.scrollMode > 0) {
				this.progress += n;
				// Going forward, progress runs to maxProgress + 1000 while the offset holds at the
				// end for the last 1000. It then reverses down to 0 and turns forward again with
				// no pause.
				if (this.progress >= this.maxProgress + 1000) {
					this.progress = this.maxProgress;
					this.scrollMode = -1;
				}
			}
			else {
				this.progress -= n;
				if (this.progress <= 0) {
					this.progress = 0;
					this.scrollMode = 1;
				}
			}
			if (this.contentSize > this.height) {
				int n4 = this.progress;
				if (this.progress > this.maxProgress) {
					n4 = this.maxProgress;
				}
				// With overflow 30 and maxProgress 3000, progress 1500 gives offsetY 15.
				this.offsetY = (this.contentSize - this.height) * n4 / this.maxProgress;
			}
		}
	}

	@Override
	public void paintSelf(final Graphics2 g, final int n, final int n2, final boolean b) {
		// Auto-scroll lists draw no markers. Other lists draw one before and one after the
		// viewport while content overflows and more of it lies that way, or always when 0x80000 is
		// set.
		if ((this.flags2 & 0x1000000) == 0x0) {
			if ((this.flags2 & 0x20) != 0x0) {
				if (this.contentSize > this.height) {
					if (this.offsetY > 0 || (this.flags2 & 0x80000) != 0x0) {
						FixedMath.drawSlashes(g, this.drawX + (this.drawWidthSnap >> 1), this.drawY - FixedMath.getRowHeight(), 2, FixedMath.getRowHeight(), 16777215);
					}
					if (this.offsetY < this.contentSize - this.height || (this.flags2 & 0x80000) != 0x0) {
						FixedMath.drawSlashes(g, this.drawX + (this.drawWidthSnap >> 1), this.drawY + this.drawHeightSnap + FixedMath.getRowHeight(), 4, FixedMath.getRowHeight(), 16777215);
					}
				}
			}
			else {
				final int rowHeight = FixedMath.getRowHeight();
				if (this.contentSize > this.width) {
					if (this.offsetY > 0 || (this.flags2 & 0x80000) != 0x0) {
						FixedMath.drawSlashes(g, this.drawX - rowHeight, this.drawY + (this.drawHeightSnap >> 1), 1, FixedMath.getRowHeight(), 16777215);
					}
					if (this.offsetY < this.contentSize - this.width || (this.flags2 & 0x80000) != 0x0) {
						FixedMath.drawSlashes(g, this.drawX + this.drawWidthSnap + rowHeight, this.drawY + (this.drawHeightSnap >> 1), 3, FixedMath.getRowHeight(), 16777215);
					}
				}
			}
		}
	}

	@Override
	public void paintOverlay(final Graphics2 g, final int n, final int n2, final boolean b) {
		// The clip is widened by 3 on each side so the sprite drawn 3 above the list is not cut
		// off. BitmapFont.reapplyClip is called afterwards.
		g.setClip(this.drawX - 3, this.drawY - 3, this.drawWidthSnap + 6, this.drawHeightSnap + 6);
		if ((this.flags2 & 0x4) != 0x0 && this.isActiveF()) {
			Sprite.drawSprite(g, 1073741839, this.parent.getCenterX(), this.drawY - 3, 17);
		}
		BitmapFont.reapplyClip(g);
	}

	@Override
	public void onChildAttached(final Sprite sprite) {
	}

	@Override
	public void onChildAdded(final Sprite sprite) {
	}
}
