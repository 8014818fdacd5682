/*
 * Implements menu entries driven by a static table, where each ACTION_TABLE row keyed by an action
 * id supplies a text id, type flags and a packed word holding a cost index and action codes.
 * Instances live under a ScrollList parent. onLayoutDone builds a TextField or InfoPanel child and
 * draws the label, isReady sizes the slot from that child, and hitTestChild turns key 12 or 14
 * (after remapKey) into a result word while changing GameSettings, FormationLayout, CommandBuffer
 * and GameData. Static helpers answer whether an id is enabled and build its label without needing
 * an instance. Rows flagged 0x20000000 rebuild their own label through resetState after each
 * press.
 */
package unnamed;

import com.iplay.wcp2010.WCP2010;

public class ActionSlot extends Sprite {
	
	// Each row: action id, text id (low 16 bits) with type flags (high bits),
	// and the packed word (cost index + 1 in the top byte, action code in the low 24 bits).
	public final static int[][] ACTION_TABLE;
	/**
	 * contentFlags chooses the child made in onLayoutDone (0x2 label text, 0x4 plain text, 0x8
	 * icon panel; 0x80 centres the label; 0x1 stops setLevel reaching the view). typeFlags are the
	 * high bits of the row's text word. barValue over barMax scales the bar in paintSelf. count
	 * holds the row's action codes for MenuItem.runActions.
	 */
	private int contentFlags, typeFlags, barValue, level, count, barMax;
	/**
	 * itemId parameterises the slot: it offsets the label text, indexes GameData.current arrays
	 * for ids 104 and 72, and is passed to most actions.
	 */
	private int itemId, textAnchor, textOffset;
	private boolean dirty = false;
	public TextField view;
	/**
	 * Pairs of slot id and icon id for the InfoPanel built when contentFlags has 0x8; findAdIcon
	 * returns -1 for any other id.
	 */
	private final static int[][] ICON_OVERRIDES = new int[][] {
		{ 55, 1 },
		{ 56, 16 },
		{ 57, 17 },
		{ 65, 4 }
	};

	/**
	 * Linear scan in which the first row with a matching id wins, and -1 means absent. Every
	 * caller in this class indexes ACTION_TABLE with the result directly, so the id must be
	 * present or an ArrayIndexOutOfBoundsException follows.
	 */
	public final static int findRowIndex(int i) {
		int index = 0;
		for (;;) {
			if (index < ACTION_TABLE.length) {
				if (ACTION_TABLE[index][0] != i)
					index++;
				else
					break;
			} else {
				index = -1;
				break;
			}
		}
		return index;
	}

	/**
	 * Clamping matters because OR-ing a negative mapChar result such as -1 would set every high
	 * bit and wipe out the flags.
	 */
	private final static int buildFlags(int textId, int flags) {
		int mapped = BitmapFont.mapChar(textId);
		if (mapped < 0)
			mapped = 0;
		return mapped | flags;
	}

	private final static int packEntry(int first, int second, int third,
			int fourth) {
		int packed = 0;
		// Shift binds looser than addition, so (first + 1) lands in the top byte and first = -1
		// stores 0 there, which getCostIndex reads back as -1. For example, packEntry(12,0,0,0)
		// gives 0x0D000000 (cost 12, codes 0), and packEntry(-1,154,13,0) gives 0x009A0D00 (cost
		// -1, codes 0x9A0D00).
		packed |= (first + 1 << 24 | second << 16 | third << 8
				| fourth);
		return packed;
	}

	private final static int getCostIndex(int i) {
		int cost = -1;
		// Ids 37, 38 and 39 take cost 7 while phase bits equal 1; otherwise the top byte minus one
		// is used.
		if ((i == 38 || i == 37 || i == 39)
				&& FormationLayout.getPhaseBits(-1) == 1)
			cost = 7;
		else {
			int row = findRowIndex(i);
			cost = ACTION_TABLE[row][2] >> 24 & 0xff;
			cost--;
		}
		return cost;
	}

	private final static int getActionCodes(int i) {
		int row = findRowIndex(i);
		i = ACTION_TABLE[row][2] & 0xffffff;
		return i;
	}

	private final static int getTypeFlags(int i) {
		int row = findRowIndex(i);
		// Clears the low 16 bits of text id, leaving only the flag bits that the constructor
		// stores in typeFlags.
		i = ACTION_TABLE[row][1] & ~0xffff;
		return i;
	}

	private final static int findAdIcon(int i) {
		int icon = -1;
		for (int index = 0; index < ICON_OVERRIDES.length; index++)
			if (ICON_OVERRIDES[index][0] == i) {
				icon = ICON_OVERRIDES[index][1];
				break;
			}
		return icon;
	}

	private final static int computeTextIndex(int i, int offset) {
		// Ids 104 and 72 return offset untouched, because buildLabel uses it as an index into the
		// save arrays rather than as a text id.
		if (i != 104 && i != 72) {
			int row = findRowIndex(i);
			int textId = ACTION_TABLE[row][1] & 0xffff;
			switch (i) {
				case 57:
					offset += textId;
					break;
				case 40:
					offset += textId;
					break;
				case 71:
					offset += textId;
					break;
				case 95:
				case 96:
				case 97:
				case 98:
					// The table text is ignored here. For example, itemId 3 yields 2*3+47 = 53.
					int base = 47;
					offset = 2 * offset + base;
					break;
				case 99:
					offset += textId;
					break;
				case 65:
					offset += textId;
					break;
				default:
					// For any id not listed, itemId has no effect and the row's own text id is
					// used.
					offset = textId;
			}
		}
		return offset;
	}

	/**
	 * Ids 13, 15 and 108 format their text with 15 when the matching setting is on and 16 when it
	 * is off. Id 103 formats with the player count.
	 */
	public final static char[] buildLabel(int i, int textId) {
		int[] is = new int[1];
		String[] strings = new String[1];
		char[] cs;
		switch (i) {
			case 13:
				is[0] = 16;
				if (GameSettings.soundOn)
					is[0] = 15;
				cs = BitmapFont.formatWithInts(textId, is);
				break;
			case 103:
				is[0] = GameSettings.playerCount;
				cs = BitmapFont.formatWithInts(textId, is);
				break;
			case 104:
			case 72:
				
				StateSaver save = GameData.current;
				
				// textId here is the raw itemId (see computeTextIndex), giving a line of the form
				// "rank name value" from the same index in three parallel arrays.
				String string = Integer.toString(save.ranks[textId]) + " "
						+ save.names[textId] + " "
								+ Integer.toString(save.values[textId]);
				cs = string.toCharArray();
				break;
			case 15:
				is[0] = 16;
				if (GameSettings.hintsOn)
					is[0] = 15;
				cs = BitmapFont.formatWithInts(textId, is);
				break;
			case 108:
				is[0] = 16;
				if (GameSettings.invertY)
					is[0] = 15;
				cs = BitmapFont.formatWithInts(textId, is);
				break;
			default:
				cs = BitmapFont.getString(textId);
		}
		return cs;
	}

	/**
	 * Returns Sprite.smallFaceSize for ids 95–98, the same group that updateSelection gives face
	 * actions, and 0 for all others.
	 */
	public final static int getGroupMask(int i) {
		int mask;
		switch (i) {
			case 95:
			case 96:
			case 97:
			case 98:
				mask = Sprite.smallFaceSize;
				break;
			default:
				mask = 0;
		}
		return mask;
	}

	public ActionSlot(final int slot, final int itemId, final int contentFlags,
			final int x, final int y, final int w, final int h,
			final int extra) {
		
		super(slot, 4, x, y, w, h, extra);
		this.typeFlags = getTypeFlags(slot);
		this.itemId = itemId;
		// Fixed flag words are set before setCount and setAFlag; their bit meanings come from
		// Sprite.
		this.flags = -1073721312;
		// Stores the row's low 24 bits. A non-zero value makes hitTestChild call
		// MenuItem.runActions after the action.
		setCount(getActionCodes(slot));
		setAFlag(4613, true);
		this.contentFlags = contentFlags;
		this.textAnchor = 17;
		// Half the width, so with w = 120 the label is anchored at x = 60 unless contentFlags has
		// 0x80.
		this.textOffset = w >> 1;
	}

	public final static boolean isActionEnabled(int i, int context, int index) {
		int row = findRowIndex(i);
		// A row whose text word has the sign bit set is disabled before any per-id check.
		if (ACTION_TABLE[row][1] < 0)
			return false;
		boolean bool = true;
		switch (i) {
			case 6:
				if (!(WCP2010.pendingUpdate != null))
					bool = false;
				break;
			case 9:
				if (!(GameSettings.musicOn))
					bool = false;
				break;
			case 12:
				if (WCP2010.demoMode)
					bool = false;
				break;
			// context matters only here. The sound row shows only in contexts 21 and 4.
			case 13:
				if (context != 21 && context != 4)
					bool = false;
				break;
			case 16:
				if (!WCP2010.moreGamesEnabled)
					bool = false;
				break;
			case 23:
				break;
			case 40:
				// index matters only for ids 40 and 99.
				if (WCP2010.isLanguageAvailable(index))
					break;
				bool = false;
				break;
			case 64:
				if (CommandBuffer.getCurrent() != null) {
					// All three checks read the same current buffer, so a null current buffer
					// disables the entry before the others run.
					bool = (FormationLayout.getPhaseBits(-1) == 2
							&& !CommandBuffer.getCurrent()
									.isFinished()
							&& CommandBuffer.getCurrent()
									.isSettled());
				} else
					bool = false;
				break;
			case 25:
				break;
			default:
				switch (i) {
					case 29:
						break;
					case 57:
						break;
					case 20:
						bool = false;
						break;
					case 76:
						
						// Disabled when the focused slot's total does not exceed the first timing
						// for the selected variant, or when selectedVariant is 14 or more. For
						// example, a total of 5 against a timing of 5 disables it.
						if (FormationLayout.getFocusedSlot().getTotal() <= FormationLayout.LEVEL_TIMINGS[
                            		FormationLayout.selectedVariant][0]
							|| FormationLayout.selectedVariant
									+ 1 >= 15)
							bool = false;
						break;
					case 78:
						if (!(GameSettings.showFps))
							bool = false;
						break;
					case 79:
						if (CommandBuffer.getLinkedEntry() != null)
							bool = BattleScreen.matchState == 1;
						else
							bool = false;
						break;
					case 84:
					case 85:
						if (CommandBuffer.getCurrent() != null)
							bool = FormationLayout.getPhaseBits(-1) == 2;
						else
							bool = false;
						break;
					case 80:
					case 81:
					case 82:
					case 83:
						bool = (CommandBuffer.getSelectEntry() != null);
						break;
					case 87:
						bool = (CommandBuffer.getLinkedEntry() != null && CommandBuffer.getSelectEntry() != null);
						break;
					case 99:
						// index 1 checks badge 6, so index n checks badge 5 + n.
						bool = (Progress.isBadgeEarned(6 + index - 1));
						break;
					case 108:
						
						bool = false;
						break;
					case 103:
						bool = false;
						break;
					case 101:
						bool = false;
						break;
					case 88:
						break;
					case 89:
						bool = false;
						break;
					case 14:
						bool = false;
						break;
					case 59:
						bool = FormationLayout.getPhaseBits(-1) == 2;
						break;
					case 70:
						break;
					case 48:
						bool = WCP2010.extrasEnabled;
						break;
					default:
						break;
				}
		}
		return bool;
	}

	/**
	 * Only the listed ids are ever unusable, and hitTestChild ignores keys while this returns
	 * false. Ids 65, 104 and 57 can never be activated.
	 */
	public final boolean isUsable() {
		boolean bool = true;
		switch (getSlot()) {
			case 95:
			case 97:
			case 98:
				bool = Progress.isBadgeEarned(this.itemId);
				break;
			case 65:
				bool = false;
				break;
			case 55:
				bool = GameData.getRank(itemId, -1) != -2;
				break;
			case 96:
				
				// The second pick must be earned and must differ from the value already stored in
				// FormationLayout slot 0 by ids 95, 97 and 98.
				bool = (Progress.isBadgeEarned(itemId) && FormationLayout.getSlotValue(0) != itemId);

				break;
			case 56:
				bool = GameData.getStageRank(itemId) != -2;
				break;
			case 40:
				bool = GameSettings.selectedLevel != itemId;
				break;
			case 104:
				bool = false;
				break;
			case 57:
				bool = false;
		}
		return bool;
	}

	/**
	 * For slot 13, applies the sound setting that has just been toggled, then rebuilds this slot
	 * and its view.
	 */
	public final void resetState() {
		switch (getSlot()) {
			case 13:
				if (GameSettings.soundOn) {
					if (parent.getSlot() == 4)
						SoundBank.checkSound();
					else
						SoundManager.playSound(SoundBank.mode);
				} else
					SoundBank.releaseAll();
				break;
			default:
				break;
		}
		// Order matters: onLayoutDone redraws the label text before isReady reads the view's
		// content height. Measuring first would keep the old size.
		onTick();
		onLayoutDone();
		view.layoutNode(0);
		isReady();
		view.isReady();
		// Scroll offset and selection are cleared so the rebuilt view starts from its top before
		// re-activation at the same priority.
		view.offsetY = 0;
		refreshSelection(false);
		view.refreshSelection(false);
		tryActivate(true, priority);
	}

	public final void setCount(int n) {
		count = n;
	}

	public final void drawLabel() {
		int textId = computeTextIndex(getSlot(), itemId);
		// Changes take effect only when onLayoutDone creates view, which is when contentFlags has
		// 0x2.
		view.setText(buildLabel(getSlot(), textId), false);
	}

	public final void updateSelection() {
		switch (getSlot()) {
		case 95:
		case 96:
		case 97:
		case 98:
			if (Progress.isBadgeEarned(itemId)) {
				view.setAction(0x20000000 | Sprite.encodeFace(itemId, true), 0, 0);
			} else {
				// Unearned badges show face 10 in place of their own.
				view.setAction(0x20000000 | Sprite.encodeFace(10, true), 0, 0);
			}
		default:
			break;
		}
	}

	public final void setLevel(int n) {
		level = n;
		// With contentFlags bit 0x1 set, only the field changes and the view keeps its alignment.
		if (view != null && (contentFlags & 0x1) == 0)
			view.setAlignment(level);
	}

	public final void computeBarWidth() {
		// Only rows built with 0x100000 (ids 49–53) have bars. Their values run from 0 to barMax =
		// 100.
		if ((typeFlags & 1048576) != 0) {
			barMax = 100;
			int index = 33;
			ScrollList list = (ScrollList)parent.findNode(2, index);
			// The search has no upper bound, so the parent must hold a type-2 node at some index
			// of 33 or more.
			while (list == null) {
				index++;
				list = (ScrollList)parent.findNode(2, index);
			}
			barValue = Calc.getStat(list.getSelected(), itemId);
		}
	}

	public final void onEnable() {
		// Puts the slot back at level 0 and clears its high frame, undoing what onDisable sets.
		setLevel(0);
		setFrameHigh(-1);
	}

	public final void onDisable() {
		
		switch (getSlot()) {
			case 55:
				CommandBuffer.setCurrent(CommandBuffer.createFor(itemId));
				FormationLayout.applyLayout(BilliardsControl.balls, 2, false);
				break;
			case 95:
			case 97:
			case 98:
				FormationLayout.setSlotValue(0, itemId);
				break;
			case 96:
				FormationLayout.setSlotValue(1, itemId);
				break;
			case 104:
				CommandBuffer.setCurrent(null);
				if (FormationLayout.chains == null)
					FormationLayout.chains = new Chain[16];
				// A -1 result leaves the switch before the board loads, but setLevel(1) below
				// still runs.
				int i = GameData.current.loadChains(itemId,
						FormationLayout.chains);
				if (i == -1)
					break;
				FormationLayout.setStateBits(i);
				BattleScreen.loadBoard(
						FormationLayout.chains,
						GameData.current.getMode(itemId),
						FormationLayout.savedScore);
				// Mode bits of 0 give 10 active slots; any other mode gives 16.
				FormationLayout.activeSlots = FormationLayout
						.getModeBits(GameData.current
								.getMode(itemId)) == 0 ? 10 : 16;
				break;
			case 37:
				FormationLayout.setModeBits(1);
				FormationLayout.applyLayout(BilliardsControl.balls, 2, false);
				break;
			case 39:
				FormationLayout.setModeBits(0);
				FormationLayout.applyLayout(BilliardsControl.balls, 2, false);
				break;
			case 38:
				FormationLayout.setModeBits(2);
				FormationLayout.applyLayout(BilliardsControl.balls, 2, false);
				break;
			default:
			break;
		}
		setLevel(1);
		// The highlight frame appears only in horizontal lists and only for entries that isUsable
		// allows.
		if (((ScrollList) parent).isHorizontal()
				&& isUsable())
			setFrameHigh(3);
	}

	public int measureSize() {
		return 0;
	}

	public final void onLayoutDone() {
		// The TextField is made once and kept until onReset, while the label is redrawn on every
		// pass.
		if ((contentFlags & 0x2) != 0) {
			if (view == null) {
				// 0x80 centres the label at width/2 instead of at textOffset.
				if ((contentFlags & 0x80) != 0) {
					view = new TextField(-1, 1, width >> 1, 0, width, height,
							textAnchor, false, false);
				} else {
					view = new TextField(-1, 1, textOffset, 0, width, height, textAnchor,
							false, false);
				}

				addChild(view, false, false);
			}
			drawLabel();
		} else if ((contentFlags & 0x4) != 0) {
			if (view == null) {
				view = new TextField(-1, 1, 0, 0, width, height, 0, false, false);
				addChild(view, false, false);
			}
		} else if ((contentFlags & 0x8) != 0) {
			int slotId = getSlot();
			Sprite ad = null;
			ad = new InfoPanel(findAdIcon(slotId), width >> 1, height >> 1,
					width, height, 3, false, false);
			addChild(ad, false, false);
		}
		// The dirty pass runs only while some bit of 8388608 is unset. isReady skips measuring
		// under the same test.
		if (!hasAllJ(8388608)) {
			propagateDirty();
			setJFlag(8192, true);
		}
	}

	public void onLayoutPass(int i) {
	}

	public void onUpdate(boolean bool) {
		((ScrollList) parent).onItemFocus(this);
	}

	public final void onTick() {
		// Clears this subtree, then tells the parent list to blur this item.
		resetTree();
		((ScrollList) parent).onItemBlur(this);
	}

	public boolean isReady() {
		if (hasAllJ(8388608))
			return true;
		// Panel slots (0x8) keep their size. Plain text slots take both width and height from the
		// view, while label slots take only height.
		if ((contentFlags & 0x4) != 0) {
			updateSelection();
			width = view.getWidthValue();
			height = view.getHeightValue();
		} else if ((contentFlags & 0x8) == 0) {
			height = view.getContentHeight();
			if ((typeFlags & 0x10000000) != 0) {
				// Five extra pixels hold the bar that paintSelf draws just under the text.
				height += 5;
				computeBarWidth();
			}
		}
		return true;
	}

	public final void onReset() {
		// Dropping view makes the next onLayoutDone build a fresh TextField.
		view = null;
		detachChild();
	}

	public int hitTestChild(int i, int arg, boolean bool) {
		int result = 0;
		i = remapKey(i);
		
		// 1610612736 is 0x60000000, so only rows flagged 0x40000000 or 0x20000000 react, and only
		// when the third argument is false.
		if ((typeFlags & 1610612736) != 0 && (i == 14 || i == 12)
				&& isUsable() && !bool) {
			int cost = getCostIndex(getSlot());
			if (cost != -1) {
				// Costs with bit 0x40 set lose that bit and take the sign bit instead. Cost 93 (id
				// 6) gives 0x8000001D, and cost 12 (id 1) gives 0x5000000C before the switch adds
				// more bits.
				if ((cost & 0x40) != 0)
					result = -2147483648 | cost & 0xffffffbf;
				else
					result = cost | 0x10000000 | 0x40000000;
			}
			switch (getSlot()) {
				case 1:
					FormationLayout.setPhaseBits(1);
					result |= 33554432;
					FormationLayout.initSlots(2);
					break;
				case 3:
					FormationLayout.setPhaseBits(0);
					CommandBuffer.setCurrent(CommandBuffer.createDefault());
					if (GameSettings.musicOn)
						result = result ^ result ^ ((result & 0xFFFFFF00) | 0x34);
					break;
				case 9:
					CommandBuffer.setCurrent(CommandBuffer.createDefault());
					BattleScreen.restoreGameState();
					FormationLayout.setSlotValue(0, Deck.pick);
					break;
				case 10:
					result = -2147483630;
					break;
				case 13:
					{
						GameSettings.soundOn = !GameSettings.soundOn;
						SaveStore.save();
						break;
					}
				case 14:
					{
						GameSettings.firstRun = !GameSettings.firstRun;
						SaveStore.save();
						break;
					}
				case 15:
					{
						GameSettings.hintsOn = !GameSettings.hintsOn;
						if (GameSettings.hintsOn) {
							BattleScreen.showHints = true;
							BattleScreen.hintsDismissed = false;
						}
						SaveStore.save();
						break;
					}
				case 37:
					FormationLayout.setModeBits(1);
					if (parent.parent.getSlot() == 8) {
						result = result ^ result ^ ((result & 0xFFFFFF00) | 0x27);
					}
					break;
				case 38:
					FormationLayout.setModeBits(2);
					if (parent.parent.getSlot() == 8) {
						result = result ^ result ^ ((result & 0xFFFFFF00) | 0x27);
					}
					break;
				case 39:
					FormationLayout.setModeBits(0);
					if (parent.parent.getSlot() == 8) {
						result = result ^ result ^ ((result & 0xFFFFFF00) | 0x27);
					}
					break;
				case 40:
					{
						if (GameSettings.selectedLevel == -1) {
							if (itemId != WCP2010.languageIndex) {

								BitmapFont.resetLoading();

								GameScreen.view.addItem(GameScreen2.currentIndex, 51,
										true);
								GameScreen.view.addItem(GameScreen2.currentIndex, 4,
										false);
							}

							else {
								// Clears the low byte and sets it to 4 along with 0x10000000 and
								// 0x40000000.
								result = result & ~0xff | 4 | 268435456 | 1073741824;
							}
							WCP2010.languageIndex = itemId;
							GameSettings.selectedLevel = WCP2010.languageIndex;
							SaveStore.save();
						} else if (itemId != GameSettings.selectedLevel) {
							WCP2010.languageIndex = itemId;
							// Replaces every bit computed so far with the sign bit alone.
							result = -2147483648;
						}
						break;
					}
				case 46:
					FormationLayout.setSlotState(0, 0);
					FormationLayout.setSlotState(1, 1);
					break;
				case 47:
					FormationLayout.setSlotState(0, 0);
					FormationLayout.setSlotState(1, 0);
					break;
				case 55:
					{
						FormationLayout.initSlots(1);
						FormationLayout.setPhaseBits(2);
						SoundManager.stopSound(0);
						CommandBuffer.setCurrent(CommandBuffer.createFor(itemId));
						GameSettings.seasonCount = itemId;
						break;
					}
				case 56:
					{
						FormationLayout.initSlots(1);
						FormationLayout.setPhaseBits(3);
						CommandBuffer.setCurrent(CommandBuffer.createAt(itemId));
						SoundManager.stopSound(0);
						break;
					}
				case 58:
					result = 285212672;
					break;
				case 63:
					CommandBuffer
					.pushRecord(FormationLayout.getFocusIndex() ^ 1);
				case 61:
				case 74:
					result |= 0x11000000;
					break;
				case 62:
					CommandBuffer.pushRecord(FormationLayout.getFocusIndex()
							^ 1);
					break;
				case 71:
					GameData.selectProfile(1 + itemId, false);
					if (GameData.current.entryCount <= 0)
						result = -2147483622;
					break;
				case 79:
					BilliardsControl.lastHitBall = 0;
					GameScreen.screenId = 13;
					// Zeroing count skips runActions below, and because the field is changed on
					// this instance, later presses skip it too.
					count = 0;
					result |= 536870912;
					break;
				case 86:
					GameScreen.screenId = 11;
					count = 0;
					result |= 536870912;
					break;
				case 87:
					GameScreen.screenId = 14;
					count = 0;
					result |= 536870912;
					break;
				case 88:
					GameScreen2.battleScreen.showMessage(25, null, null, -1, null);
					break;
				case 95:
					if (FormationLayout.getSlotState(1) == 1)
						result = result ^ result ^ ((result & 0xFFFFFF00) | 0xd);
					GameSettings.cupRound = itemId;
					CommandBuffer.setCurrent(CommandBuffer.createWith(itemId, -1));

				case 97:
					if (getSlot() == 97) {
						GameSettings.musicOn = true;
						Deck.pick = itemId;
					}
				case 98:
					GameSettings.cupRound = itemId;
					FormationLayout.setSlotValue(0, itemId);
					break;
				case 96:
					CommandBuffer.setCurrent(CommandBuffer.createWith(
							FormationLayout.getSlotValue(0), itemId));
					break;
				case 99:
					FormationLayout.reserved = itemId;
					break;
				case 102:
					GameData.selectProfile(0, false);
					if (GameData.current.entryCount <= 0)
						result = -2147483622;
					break;
				case 103:
					GameSettings.playerCount++;
					SaveStore.save();
					break;
				case 106:
					GameSettings.soundOn = true;
					SaveStore.save();
					break;
				case 107:
					GameSettings.soundOn = false;
					SaveStore.save();
					break;
				case 108:
					{
						GameSettings.invertY = !GameSettings.invertY;
						SaveStore.save();
						break;
					}
				default:
					break;
			}
			// Toggle rows (0x20000000) rebuild their label so it shows the value just changed.
			if ((typeFlags & 536870912) != 0)
				resetState();
			// count is the row's low 24 bits unless an action above has zeroed it. Running those
			// codes adds 0x12000000.
			if (count != 0) {
				result |= 0x12000000;
				MenuItem.runActions(count);
			}
		}
		// 0x01000000 is set on every return, including when no action ran, so the result is never
		// zero.
		result |= 16777216;

		return result;
	}

	public int applyModifier(int i) {
		return i;
	}

	public void onTimeAdvance(int i) {
	}

	public void paintSelf(Graphics2 graphics, int displayX, int displayY,
			boolean bool) {
		if ((GameScreen.debugFlags & 0x40) != 0) {
			// Outlines the slot only when GameScreen.debugFlags has 0x40.
			TableGraphics.drawTable(graphics, drawX, drawY, width, height, 16719904);

		}

		if ((typeFlags & 0x10000000) != 0) {
			// Multiplying before dividing keeps precision. For example, width 102 with barValue 50
			// and barMax 100 gives 100*50/100 = 50 pixels.
			int progressWidth = (width - 2) * barValue / barMax;
			graphics.setColor(10168874);
			graphics.fillRect(drawX + 1, displayY + view.getContentHeight() + 1, 
					progressWidth, 5);
		}
	}

	public void onChildAttached(Sprite sprite) {
	}

	public void paintOverlay(Graphics2 graphics, int i, int y,
			boolean bool) {
	}

	public void onChildAdded(Sprite sprite) {
	}

	static {
		// Runs once at class initialization, so mapChar is applied to every text id at that point,
		// and id 7's second byte (10 or 9) reflects WCP2010.demoMode only as it was then.
		ACTION_TABLE = new int[][] {
			{1, buildFlags(125, 1073741824),
				packEntry(12,0,0,0) },
			{3, buildFlags(112, 1073741824),
				packEntry(38,0,0,0) },
			{5, buildFlags(18, 1073741824),
				packEntry(10,0,0,0) },
			{6, buildFlags(293, 1073741824),
				packEntry(93,0,0,0)},
			{8, buildFlags(13, 1073741824),
				packEntry(15,0,0,0) },
			{9, buildFlags(113, 1073741824),
				packEntry(13,0,0,0) },
			{11, buildFlags(30, 1073741824),
				packEntry(24,2,0,0) },
			{13, buildFlags(17, 536870912),
				packEntry(-1, 0, 0, 0) },
			{108, buildFlags(-30, 536870912),
				packEntry(-1, 0, 0, 0) },
			{14, buildFlags(-9, 536870912),
				packEntry(-1, 0, 0, 0) },
			{15, buildFlags(299, 536870912),
				packEntry(-1, 0, 0, 0) },
			{103, buildFlags(-28, 536870912),
				packEntry(-1, 0, 0, 0) },
			{16, buildFlags(285, 1073741824),
				packEntry(6,0,0,0)},
			{17, buildFlags(119, 1073741824),
				packEntry(83,0,0,0) },
			{18, buildFlags(46, 1073741824),
				packEntry(16,0,0,0) },
			{19, buildFlags(116, 1073741824),
				packEntry(17,0,0,0) },
			{20, buildFlags(117, 1073741824),
				packEntry(18,0,0,0) },
			{21, buildFlags(20, 1073741824),
				packEntry(20,0,0,0)},
			{22, buildFlags(67, 1073741824),
				packEntry(19,0,0,0) },
			{105, buildFlags(67, 1073741824),
				packEntry(53,0,0,0) },
			{23, buildFlags(277, 1073741824),
				packEntry(21,0,0,0) },
			{24, buildFlags(109, 1073741824),
				packEntry(22,0,0,0) },
			{25, buildFlags(271, 1073741824),
				packEntry(23,0,0,0) },
			{26, buildFlags(131, 1073741824),
				packEntry(55,0,0,0) },
			{27, buildFlags(132, 1073741824),
				packEntry(56,0,0,0) },
			{28, buildFlags(130, 1073741824),
				packEntry(54,0,0,0) },
			{29, buildFlags(40, 1073741824),
				packEntry(29,0,0,0) },
			{36, buildFlags(73, 1073741824),
				packEntry(25,0,0,0) },
			{37, buildFlags(131, 1073741824),
				packEntry(7,0,0,0) },
			{38, buildFlags(132, 1073741824),
				packEntry(7,0,0,0) },
			{39, buildFlags(130, 1073741824),
				packEntry(7,0,0,0) },
			{40, buildFlags(286, 1073741824),
				packEntry(4,0,0,0) },
			{30, buildFlags(101, 1073741824),
				packEntry(30,0,0,0) },
			{46, buildFlags(126, 1073741824),
				packEntry(40,0,0,0) },
			{47, buildFlags(127, 1073741824),
				packEntry(40,0,0,0) },
			{48, buildFlags(294, 1073741824),
				packEntry(98,0,0,0) },
			{49, buildFlags(68, 269484032),
				packEntry(-1, 0, 0, 0) },
			{50, buildFlags(69, 269484032),
				packEntry(-1, 0, 0, 0) },
			{51, buildFlags(70, 269484032),
				packEntry(-1, 0, 0, 0) },
			{52, buildFlags(71, 269484032),
				packEntry(-1, 0, 0, 0) },
			{53, buildFlags(72, 269484032),
				packEntry(-1, 0, 0, 0) },
			{55, buildFlags(239, 1073741824),
				packEntry(-1, 154, 0, 0) },
			{65, buildFlags(187, 1073741824),
				packEntry(-1, 0, 0, 0) },
			{56, buildFlags(101, 1073741824),
				packEntry(-1, 154,0,0) },
			{57, buildFlags(197, 1073741824),
				packEntry(25,0,0,0) },
			{58, buildFlags(19, 1073741824),
				packEntry(-1, 2, 0, 0) },
			{59, buildFlags(3, 1073741824),
				packEntry(34,0,0,0) },
			{60, buildFlags(140, 1073741824),
				packEntry(85,0,0,0) },
			{61, buildFlags(152, 1073741824),
				packEntry(-1, 6, 2, 0) },
			{64, buildFlags(152, 1073741824),
				packEntry(96,0,0,0) },
			{62, buildFlags(166, 1073741824),
				packEntry(-1, 6, 2, 0) },
			{63, buildFlags(150, 1073741824),
				packEntry(-1, 0, 0, 0) },
			{66, buildFlags(47, 1073741824),
				packEntry(-1, 0, 0, 0) },
			{70, buildFlags(40, 1073741824),
				packEntry(45,0,0,0) },
			{71, buildFlags(239, 1073741824),
				packEntry(46,0,0,0) },
			{72, buildFlags(239, 1073741824),
			packEntry(-1, 0, 0, 0)}, 
			{7, buildFlags(110, 1073741824),
				packEntry(44, WCP2010.demoMode ? 10 : 9, 0, 0)},
			{74, buildFlags(45, 1073741824),
				packEntry(-1, 6,2,0) },
			{76, buildFlags(19, 1073741824),
				packEntry(29,0,0,0) },
			{78, buildFlags(75, 1073741824),
				packEntry(33,0,0,0) },
			{80, buildFlags(76, 1073741824),
				packEntry(-1, 154,13,0) },
			{81, buildFlags(77, 1073741824),
				packEntry(-1, 154,14,0) },
			{82, buildFlags(78, 1073741824),
				packEntry(-1, 154,15,0) },
			{83, buildFlags(79, 1073741824),
				packEntry(-1, 154,16,0) },
			{84, buildFlags(280, 1073741824),
				packEntry(-1, 26, 17, 0) },
			{85, buildFlags(281, 1073741824),
				packEntry(-1,26,18,0) },
			{79, buildFlags(81, 1073741824),
				packEntry(57,0,0,0)},
			{86, buildFlags(82, 1073741824),
				packEntry(57,0,0,0)},
			{87, buildFlags(80, 1073741824),
				packEntry(57,0,0,0)},
			{88, buildFlags(84, 1073741824),
				packEntry(-1, 2, 0, 0) },
			{89, buildFlags(39, 1073741824),
				packEntry(95,0,0,0) },
			{90, buildFlags(22, 1073741824),
				packEntry(-1, 2, 25, 0) },
			{93, buildFlags(85,1073741824),
				packEntry(-1,2,28,0)},
			{94, buildFlags(282, 1073741824),
				packEntry(-1, 2,30,0) },
			{99, buildFlags(90,1073741824),
				packEntry(8,31,0,0) },
			{95, buildFlags(47,1073741824),
				packEntry(41,0,0,0) },
			{96, buildFlags(47, 1073741824),
				packEntry(13,0,0,0) },
			{97, buildFlags(47, 1073741824),
				packEntry(13, 32, 0, 0) },
			{98,buildFlags(47,1073741824),
				packEntry(29,0,0,0)},
			{101, buildFlags(94,1073741824),
				packEntry(-1, 130, 35, 0)},
			{102, buildFlags(96,1073741824),
				packEntry(43,0,0,0)},
			{104, buildFlags(96, 1073741824),
				packEntry(-1, 0, 0, 0 ) },
			{41, buildFlags(40, 1073741824),
				packEntry(42,0,0,0)},
			{10, buildFlags(114, 1073741824),
				packEntry(82,0,0,0)},
			{106, buildFlags(4,1073741824),
				packEntry(2,0,0,0) },
			{107, buildFlags(5, 1073741824),
				packEntry(2,0,0,0) },
			{109, buildFlags(163, 1073741824),
				packEntry(-1, 38, 2, 0) }
		};
	}
}
