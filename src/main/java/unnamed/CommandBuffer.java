/*
 * Keeps an event log of ball contacts, rail contacts and pots in a fixed pool of 80 reusable
 * GameEvent objects, with only the first count slots live and in insertion order. addBallHit,
 * addRailHit and addPot append entries, evicting low-level ones when the pool is full. addPot also
 * walks back through earlier contacts to tag how the potted ball was reached. Flag-mask and value
 * queries scan the live range, and drain replays entries up to a time into SoundBank and
 * BattleScreen. A second group manages a chain of GameEvent records rooted at current, creating
 * flagged entries and setting FormationLayout and OptionsScreen state. initPool must run before
 * anything writes to commands.
 */
package unnamed;

public class CommandBuffer {
	/**
	 * Pool of 80 slots; indices at or above count hold spare objects that addCommand overwrites
	 * rather than allocating.
	 */
	private static GameEvent[] commands;
	private static GameEvent current;
	private static int count = 0;
	/**
	 * Next entry drain will replay; it keeps its value across calls, so each entry is replayed
	 * once until reset or resetCursor.
	 */
	public static int cursor = 0;
	public static int phase = 0;
	
	/**
	 * Six rows of three; -1 pads the rows that have only two entries, so containsRow never matches
	 * a real index there.
	 */
	public static final int[][] adjacency = new int[][]{
			{3,2,1},
			{2,1,-1},
			{0,2,1}, 
			{3,4,5},
			{4,5,-1}, 
			{0,4,5}};
	public static final int[][] emptyRows = new int[0][0];

	
	/**
	 * Allocates the pool only on the first call; later calls just empty it and leave cursor alone,
	 * unlike reset.
	 */
	public static final void initPool(){
		if (commands==null){
			commands = new GameEvent[80];
			int i=0;
			for(i=0; i<commands.length; ++i){
				commands[i]=new GameEvent(1);
			}
		}
		count=0;
	}
	
	public static void reset(){
		count=0;
		cursor=0;
	}
	
	public static final void resetCursor(){
		cursor=0;
	}
	
	public static final void setPhase(int phase_){
		phase=phase_;
	}
	
	/**
	 * Bounds-checks against count rather than the array length, so spare slots past the live range
	 * read as null.
	 */
	public static GameEvent get(final int i){
		return (i>=count || i<0)?null:commands[i];
	}

	/**
	 * Reuses the pool object at index count, so the returned reference can be overwritten after a
	 * removeAt moves it past count. Returns null if the pool is full and no entry at or below
	 * level can be evicted.
	 */
	public static GameEvent addCommand(int flags, int firstValue, int secondValue, int thirdValue, int fourthValue,
			int fifthValue, int sixthValue, int seventhValue, int level,
			Vector2 pos){
		if (count>=80){
			if (!evictOld(level)){
				return null;
			}
		}
		commands[count].initFrom(1,
				flags, 
				firstValue, secondValue, 
				thirdValue, fourthValue, 
				fifthValue, sixthValue, 
				seventhValue, level, 
				pos);
		++count;
		return commands[count-1];
	}
	
	/**
	 * Stores the caller's object in the slot itself, replacing the spare pooled one; when full and
	 * eviction fails, the event is dropped without notice.
	 */
	public static void push(GameEvent t){
		if (count>=80){
			if (!evictOld(t.getLevel())){
				return;
			}
		}
		commands[count]=t;
		++count;
	}
	
	/**
	 * Value 0 holds secondValue, not firstValue, so findWithFlag, findSlot and buildMask key pots
	 * by secondValue.
	 */
	public static void addPot(int firstValue, int secondValue, int thirdValue, Vector2 pos){
		final GameEvent t = new GameEvent(1);
		t.addFlags(32768);
		if (!FormationLayout.isSlotBitSet(secondValue, phase)){
			t.addFlags(2048);
		}else{
			t.addFlags(1024);
		}
		t.setLevel(2);
		t.setPayload(pos);
		t.setValue(0, secondValue);
		t.setValue(1, firstValue);
		t.setValue(2, thirdValue);
		t.setValue(3, BilliardsControl.simBalls[secondValue].getEnergy());
		int i = 0;
		// Slot 0 skips the chain analysis, so its pot keeps value 4 unset.
		if (secondValue != 0) {
			i = count - 1;
			int j = 0;
			// drop earlier partners of this slot that are not adjacent to the new row
			while (i >= 0) {
				final int k = findPartner(i, secondValue, 16384);
				// Moving to k-1 before removal matters: removeAt only shifts entries above k, so
				// the earlier indices still to be scanned stay valid.
				i = k - 1;
				if (k != -1) {
					if (!containsRow(firstValue, secondOf(k))) {
						removeAt(k);
					}
				}
			}
			i = count - 1;
			int k = secondValue;
			int i1 = 0;
			// walk back through at most five partners, following the chain of linked slots
			while (i >= 0 && i1 < 5) {
				final int l1 = findPartner(i, k, 0);
				i = l1 - 1;
				++i1;
				if (l1 == -1) {
					continue;
				}
				final GameEvent partner = commands[l1];
				++j;
				// A single-ball contact (0x4000) tags both entries with bit 1 and ends the walk,
				// unless another contact for the same slot lies further back.
				if ((partner.getFlags() & 0x4000) != 0) {
					if (k != 0) {
						partner.addFlags(1);
						t.addFlags(1);
					}
					if (findPartner(i, k, 0) != -1) {
						continue;
					}
				} else if ((partner.getFlags() & 0x2000) != 0) {
					final int i2 = otherOf(l1, secondValue);
					if (i2 != 0 && secondValue != 0) {
						if (findPartner(i, secondValue, 0) == -1) {
							partner.addFlags(2);
							if ((t.getFlags() & 2) != 0) {
								partner.addFlags(32);
							}
							t.addFlags(2);
						} else {
							partner.addFlags(16);
							if ((t.getFlags() & 16) != 0) {
								partner.addFlags(64);
							}
							t.addFlags(16);
						}
						// Once no earlier contact of k remains, the walk follows the chain to the
						// other ball of this contact.
						if (findPartner(i, k, 0) == -1) {
							k = i2;
						}
						continue;
					}
					// When the other ball is 0, the latest earlier contact involving slot 0 gets
					// bit 4 or 8 depending on its contact type, and the walk stops.
					final int i3 = findPartner(i, 0, 0);
					if (i3 != -1) {
						++j;
						if ((commands[i3].getFlags()&0x4000) != 0) {
							commands[i3].addFlags(4);
							t.addFlags(4);
						} else if ((commands[i3].getFlags()&0x2000)!= 0) {
							commands[i3].addFlags(8);
							t.addFlags(8);
						}
					}
				} else {
					continue;
				}
				break;
			}
			// Value 4 counts the partner entries visited; the slot-0 contact found above adds one
			// more.
			t.setValue(4, j);
		}
		push(t);
		// Copies only the low five tag bits (0x1f) onto the record entry.
		if (BattleScreen.gameState != 12)
			getRecordEntry().addFlags(t.getFlags()&0x1f);
	}


	public static void addRailHit(int rail, int ball, int time, Vector2 pos, int num){
		// 20480 is 0x1000|0x4000, the single-ball contact kind that findPartner matches on value 0
		// alone.
		int flags = 20480;
		GameEvent orig;
		if (findFirstOwn(ball)!=-1){
			orig = get(findFirstOwn(ball));
		}else{
			orig = null;
		}
		// Bit 0x20000 is set only when the ball already has a pot entry and no earlier entry
		// carries 0x20000. The ball must also be within 5000 of the pocket centre indexed by that
		// entry's second value.
		if (orig!=null && findFirstFlagged(ball)==-1){
			if (BilliardsControl.simBalls[ball].isWithin(5000, BilliardsControl.pocketCenters[orig.getSecondValue()]))
				flags|= 0x20000;
		}
		// Level 1, so evictOld can remove it whenever a request at level 1 or higher needs room.
		final GameEvent t = addCommand(flags, ball, rail, time, BilliardsControl.simBalls[ball].getEnergy(), 0, 0, 0, 1, pos);
		if (t != null)
			t.handleEvent(ball, num);
	}
	
	public static void addBallHit(int ball, int otherBall, int time, Vector2 pos, int num1, int num2){
		int flags = 0;
		int l = 2;
		// Only the first two-ball contact in the log gets level 2 and the 0x800 test; later ones
		// get level 0 and are evicted first.
		if (countMatching(12288, 0, 0)>0){
			l = 0;
		}else{
			int k;
			// Tests the non-zero ball of the pair, or otherBall if ball is 0.
			if (ball!=0)
				k = ball;
			else
				k = otherBall;
			if (!FormationLayout.isSlotBitSet(k, phase)){
				flags|= 0x800;
			}
		}
		final GameEvent t = addCommand(flags | 0x3000, 
				ball, otherBall, time, 
				BilliardsControl.simBalls[ball].getEnergy(), 
				BilliardsControl.simBalls[otherBall].getEnergy(), 
				0, 0, l, pos);
		if (t != null) {
			t.handleEvent(ball, num1);
			t.handleEvent(otherBall, num2);
		}
	}
	
	public static int countFrom(int flags, final int index){
		int val = 0;
		for(int i=index; i<count; ++i){
			if (commands[i].equalsFlags(flags)){
				++val;
			}
		}
		return val;
	}
	
	public static int countMatching(int all, int any, int index){
		int val = 0;
		for(int i=index; i<count; ++i){
			if (commands[i].hasAllFlags(all)
					&& (commands[i].getFlags()&any)==0){
				++val;
			}
		}
		return val;
	}
	
	/**
	 * Counts entries flagged 0x1000 for which matchesValue(n_) holds.
	 */
	public static final int countFlagged(int n_){
		int i_=0;
		for(int i=count-1; i>=0; --i){
			final GameEvent t = commands[i];
			if ((t.getFlags()&0x1000)==0 || !t.matchesValue(n_)){
				continue;
			}
			++i_;
		}
		return i_;
	}
	
	/**
	 * Shifts later entries down to keep order and parks the removed object at count-1 for reuse.
	 * Example: [a,b,c,d] with count 4 and removeAt(1) becomes [a,c,d,b] with count 3.
	 */
	public static void removeAt(int i){
		final GameEvent tp = commands[i];
		for(int j=i; j<(count-1);++j){
			commands[j]=commands[j+1];
		}
		commands[count-1]=tp;
		--count;
	}
	
	/**
	 * Tries levels 0 through n_ in turn and removes the first entry at that level whose getNext()
	 * is null. The inner bound count-1 means the newest entry is never evicted. Example:
	 * evictOld(1) checks level 0 first, then level 1, and returns false if neither has a
	 * candidate.
	 */
	public static boolean evictOld(int n_){
		boolean flag=false;
		int i=0;
		for (; !flag && i<=n_; ++i){
			for(int j=0; j<count-1;++j){
				final GameEvent t = commands[j];
				if (t.getLevel() == i
						&& t.getNext()==null){
					removeAt(j);
					flag=true;
					break;
				}
			}
		}
		return flag;
	}
	
	public static int indexOfFrom(final int all, final int index){
		for(int i=index; i<count; ++i){
			if (commands[i].equalsFlags(all)){
				return i;
			}
		}
		return -1;
	}
	
	public static int indexOfMatching(final int all, final int any, final int index){
		for(int i=index; i<count; ++i){
			if (commands[i].hasAllFlags(all)
					&& (commands[i].getFlags()&any)==0){
				return i;
			}
		}
		return -1;
	}
	
	public static int indexOfKind(final int all, final int any, final int index, int slot, final int value){
		for(int i=index; i<count; ++i){
			if (commands[i].hasAllFlags(all)
					&& (commands[i].getFlags()&any)==0){
				if (commands[i].getValue(slot)==value){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Backward scan; index -5 or any index at or beyond count starts from the last live entry.
	 */
	public static int lastIndexOf(int index, final int flags0, final int flags1){
		if (index>=count || index==-5)
			index=count-1;
		for(int i=index; i>=0; --i){
			if (commands[i].hasAllFlags(flags0)
					&& (commands[i].getFlags()&flags1)==0){
				return i;
			}
		}
		return -1;
	}
	
	public static int findSlot(final int index, int slot){
		return indexOfKind(34816, 
				65536,
				index, 0, slot);
	}
	
	public static int findWithFlag(final int index, int value){
		return indexOfKind(32768, 65536, 
				index, 0, 
				value);
	}
	
	public static int findFirstFree(final int index){
		return indexOfMatching(32768, 65536, index);
	}
	
	public static int findFirstOwn(final int slot){
		return indexOfKind(98304,
				0,0, 0, slot);
	}
	
	public static int findFirstFlagged(final int slot){
		return indexOfKind(131072, 0,0,
				0, slot);
	}
	
	public static boolean hasRecord(){
		return indexOfMatching(14336, 0, 0)!=-1;
	}
	
	public static boolean isEmpty(){
		return indexOfMatching(12288, 
				0, 0)==-1;
	}

	/**
	 * Searches backward for the latest contact entry involving slot. A two-ball contact (0x2000)
	 * matches either value, and a single-ball contact (0x4000) matches only value 0. An index of
	 * -5 starts at the end, and -1 returns -1 at once.
	 */
	public static final int findPartner(int index, final int slot, final int flags){
		if (index==-5)
			index=count;
		while(index>-1){
			final int found = lastIndexOf(index, 0x1000 | flags, 0);
			index = found - 1;
			if (found==-1)
				continue;
			if ((commands[found].getFlags()&0x2000)!=0) {
				if (slot==commands[found].getValue(0)
						|| slot==commands[found].getValue(1)){
					return found;
				}
			}else if ((commands[found].getFlags()&0x4000)!=0){
				if ((slot)==commands[found].getValue(0)){
					return found;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Forward counterpart of findPartner; it ends once indexOfMatching finds no further contact
	 * entry.
	 */
	public static final int findPartnerFrom(int index, final int slot, final int flags){
		if (index==-5)
			index=count;
		while(index>-1){
			final int found = indexOfMatching(0x1000 | flags, 0, index);
			if (found==-1)
				break;
			index = found + 1;
			if (found==-1)
				continue;
			if ((commands[found].getFlags()&0x2000)!=0) {
				if (slot==commands[found].getValue(0)
						|| slot==commands[found].getValue(1)){
					return found;
				}
			}else if ((commands[found].getFlags()&0x4000)!=0){
				if ((slot)==commands[found].getValue(0)){
					return found;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns whichever ball of the pair is not balls_. If value 0 differs from balls_, value 0 is
	 * returned without checking value 1, and an index of -1 passes through as -1.
	 */
	public static final int otherOf(final int n_, final int balls_){
		if (n_==-1){
			return -1;
		}
		final int t = commands[n_].getValue(0);
		if (t==balls_){
			return commands[n_].getValue(1);
		}else{
			return t;
		}
	}
	
	public static final int secondOf(final int n_){
		return commands[n_].getValue(1);
	}
	
	/**
	 * Pots that have neither 0x800 nor 0x10000; countAlt counts those that do have 0x800.
	 */
	public static int countBase(){
		return countMatching(32768,
				67584,
				0);
	}
	
	public static int countAlt(){
		return countMatching(34816,
				65536,
				0);
	}
	
	/**
	 * ORs one bit per uncancelled pot, shifted by its value 0. Example: values 3 and 5 give
	 * 0b101000 = 40. Java masks the shift to five bits, so values of 32 or more wrap.
	 */
	public static final int buildMask(){
		int i = 0;
		int j = 0;
		while (i>-1){
			i = indexOfMatching(32768
					, 65536
					, i);
			if (i!=-1){
				j |= 1<<commands[i].getValue(0);
				++i;
			}
		}
		return j;
	}
	
	/**
	 * Counts the entries from the first one equal to 0x3000 onward that equal 0x5000, using
	 * equalsFlags.
	 */
	public static int firstOfKind(){
		final int i = indexOfFrom(12288,
				0);
		if (i!=-1){
			return countFrom(
					20480,
					i);
		}
		return 0;
	}
	
	public static final int firstIndexOf(){
		final int i = indexOfMatching(8192, 0,0);
		if (i!=-1){
			return commands[i].getOtherValue(0);
		}
		return -1;
	}
	
	public static final GameEvent getHead(){
		if (current!=null)
			return current.getLinked();
		else
			return null;
	}
	
	public static final GameEvent getCurrent(){
		return current;
	}
	
	public static final GameEvent getLinkedEntry(){
		if (current!=null)
			return current.findWithFlag(1073741824);
		return null;
	}
	
	public static final GameEvent getSelectEntry(){
		if (current!=null)
			return current.findWithFlag(536870912);
		return null;
	}
	
	public static final GameEvent getRecordEntry(){
		if (current!=null)
			return current.findWithFlag(268435456);
		return null;
	}
	
	/**
	 * Climbs from current through parents while the entry is settled and unfinished and its parent
	 * exists and is not removed. The first entry that fails the test is returned.
	 */
	public static final GameEvent pendingEvent(){
		GameEvent t = current;
		while (t!=null && t.isSettled() && !t.isFinished()
				&& t.getParent()!=null && !t.getParent().isRemoved()){
			t = t.getParent();
		}
		return t;
	}
	
	public static final void awardFrame(int n_){
		getRecordEntry().setValue(0, n_);
	}
	
	public static final GameEvent getHeadEntry(){
		return current.findWithFlag(134217728);
	}
	
	/**
	 * Switching the chain also moves BattleScreen.gameState to 11.
	 */
	public static final void setCurrent(GameEvent t){
		current=t;
		BattleScreen.gameState=11;
	}
	
	public static final GameEvent createDefault(){
		// Each factory marks its entry with Integer.MIN_VALUE, the sign bit, and picks phase bits
		// 0 to 3 for FormationLayout.
		GameEvent t = new GameEvent(2);
		t.setFlags(Integer.MIN_VALUE);
		FormationLayout.setPhaseBits(0);
		FormationLayout.initSlots(2);
		FormationLayout.setSlotState(0, 0);
		FormationLayout.setSlotState(1, 1);
		FormationLayout.setSlotValue(0, 0);
		FormationLayout.setSlotValue(1, 1);
		OptionsScreen.layoutWidgets();
		for(int i=0; i<2; ++i){
			OptionsScreen.setTrackText(i,1);
			OptionsScreen.setTrackOffset(i,0);
			OptionsScreen.setTrackMarker(i,0);
		}
		FormationLayout.tickAll();
		return t;
	}
	
	public static final GameEvent createWith(int n0_, int n1_){
		GameEvent t = new GameEvent(2);
		t.setFlags(Integer.MIN_VALUE);
		FormationLayout.setPhaseBits(1);
		FormationLayout.bestOf = 1;
		FormationLayout.baseLevel = 0;
		// -1 for either argument means a pick from FixedMath.nextRandom(10, false).
		if (n0_ == -1){
			n0_ = FixedMath.nextRandom(10, false);
		}
		if (n1_ == -1){
			n1_ = FixedMath.nextRandom(10, false);
		}
		// reroll the second pick until it differs from the first and is unlocked
		for(; n0_==n1_ || !Progress.isBadgeEarned(n1_); n1_ = FixedMath.nextRandom(10, false));
		int n = 2;
		for(int i=0; i<n; ++i){
			OptionsScreen.setTrackText(i,1);
			OptionsScreen.setTrackOffset(i,0);
			OptionsScreen.setTrackMarker(i,0);
		}
		FormationLayout.setSlotValue(1, n1_);
		OptionsScreen.layoutWidgets();
		return t;
	}
	
	public static final GameEvent createFor(int n0_){
		GameEvent t = new GameEvent(2);
		t.setFlags(Integer.MIN_VALUE);
		FormationLayout.setPhaseBits(2);
		FormationLayout.bestOf = 1;
		FormationLayout.baseLevel = 0;
		FormationLayout.activeCount = 1;
		FormationLayout.selectedVariant = n0_;
		FormationLayout.getSlot(0).resetChallenge();
		FormationLayout.getSlot(0).runGc();
		OptionsScreen.resetLayout();
		FormationLayout.setModeBits(FormationLayout.KIND_MASKS[n0_]);
		return t;
	}
	
	public static final GameEvent createAt(int n_){
		GameEvent t = new GameEvent(2);
		t.setFlags(Integer.MIN_VALUE);
		FormationLayout.setPhaseBits(3);
		FormationLayout.activeCount = 1;
		FormationLayout.setModeBits(n_);
		return t;
	}
	
	public static final GameEvent createLinked(int item, int slot, int counter){
		GameEvent t = new GameEvent(2);
		t.setFlags(1073741824);
		t.setValue(0, -1);
		FormationLayout.setSlotValue(1, slot);
		FormationLayout.tickAll();
		FormationLayout.bestOf = counter;
		return t;
	}
	
	public static final GameEvent createSelect(int n_){
		FormationLayout.clearExtraFlag();
		OptionsScreen.resetAll();
		GameEvent t = new GameEvent(2);
		t.setFlags(536870912);
		FormationLayout.selectedPlayer = n_;
		t.setValue(0, -1);
		FormationLayout.applyLayout(BilliardsControl.balls, 2, false);
		return t;
	}
	
	public static final GameEvent createEmpty(){
		GameEvent t = new GameEvent(2);
		t.setFlags(134217728);
		t.setValue(0, -1);
		return t;
	}
	
	public static final GameEvent createValued(int n){
		GameEvent t = new GameEvent(2);
		t.setFlags(269484032);
		t.setValue(0, n);
		return t;
	}
	
	public static final int getHeadValue(){
		return current.findValue(134217728, 
				0);
	}
	
	public static final int getHeadValueAt(int n_){
		return current.findValue(134217728, 
				1+n_);
	}
	
	public static final int getSelectValue(){
		return current.findValue(536870912, 
				0);
	}
	
	public static final int getLinkedValue(){
		return current.findValue(1073741824, 
				0);
	}

	public static final void setHeadValue(int n_){
		final GameEvent t = getHeadEntry();
		if (t!=null){
			t.setValue(0, n_);
			// -1 stores the value but leaves the entry unfinished.
			if (n_!=-1){
				t.markFinished();
			}
		}
	}
	
	public static final void addToHead(int n_, int n0_){
		current.setValueIfFlag(134217728,
				1+n_,
				n0_);
	}
	
	public static final void setCurrentValue(int n_){
		final GameEvent t = getSelectEntry();
		if (t!=null){
			t.setValue(0, n_);
			if (n_!=-1){
				getSelectEntry().markFinished();
			}
			// The award fires only for a value of 0 when phase bits are 0 and slot 1 records no
			// breaks.
			if (n_==0
					&& FormationLayout.getPhaseBits(-1)==0
					&& FormationLayout.getSlot(1).getBreaks()==0){
				GameScreen.view.grantAward(10, 0);
			}
			return;
		}
	}
	
	public static final void setLinkedValue(int n_){
		final GameEvent t = getLinkedEntry();
		if (t!=null){
			t.setValue(0, n_);
			return;
		}
	}

	public static final void setFlagged(int n_){
		// Clamps values above 1 down to 1; negative values pass through unchanged.
		if (n_>1)
			n_=1;
		current.setValueIfFlag(3145728,
				0,
				n_);
	}

	public static boolean canAct(){
		if(BattleScreen.gameState!=12){
			return current.hasFlag(
					2048
			);
		}else{
			return false;
		}
	}
	
	public static boolean hasMarkedFlag(){
		return current.hasFlag(
				4096
		);
	}
	
	public static boolean hasBiasFlag(){
		// With no current chain, these three checks fall back to searching the log for a pot whose
		// value 0 is 0, 8 or 9.
		if (current==null){
			return findWithFlag(0,0)!=-1;
		}
		return current.hasFlag(
				131072
		);
	}
	
	public static boolean hasSkipFlag(){
		if (current==null){
			return findWithFlag(0,8)!=-1;
		}
		return current.hasFlag(
				65536
		);
	}
	
	public static boolean hasAltFlag(){
		if (current==null){
			return findWithFlag(0, 9)!=-1;
		}
		return current.hasFlag(
				8192
		);
	}
	
	public static boolean hasChainFlag(){
		return current.hasFlag(16384);
	}
	
	public static boolean hasLinkFlag(){
		return current.hasFlag(
				32768
		);
	}
	
	public static boolean hasHeadFlag(){
		return current.hasFlag(134217728);
	}
	
	public static void markBonus(){
		if (FormationLayout.getLayoutCount()>1) {
			getRecordEntry().addFlags(524288);
		}
	}
	
	public static boolean hasBonusFlag(){
		return current.hasFlag(524288);
	}
	
	public static boolean hasPositionalFlag(){
		return current.hasFlag(262144);
	}
	
	public static final void pushRecord(int n_){
		GameEvent t = getRecordEntry();
		int n = 0;
		// The first call creates the record entry and hangs it above the chain's top ancestor,
		// then returns before the slot activation and shot planning below. Only an n_ of -1 is
		// replaced by the focus index.
		if (t==null){
			if (n_==-1){
				n_ = FormationLayout.getFocusIndex();
				n = 0;
			}
			t = new GameEvent(2);
			t.initFrom(2,
					269484032,
					n_,n,0,0,0,0,0,0,null);
			current.getTopParent().setParent(t);
			return;
		}else{
			// Sets 0x100000, clears 0x200000 and the 0x1C00000 bits, and clears marks; closeRecord
			// does the reverse for 0x100000 and 0x200000.
			t.addFlags(1048576);
			t.removeFlags(2097152);
			t.removeFlags(29360128);
			t.clearMarks();
			if (n_!=-1){
				t.setValue(0, n_);
			}
			else if (hasBonusFlag()){
				FormationLayout.getFocusedSlot().endTurn();
				if (FormationLayout.getLayoutCount()>1){
					OptionsScreen.resetTrack(FormationLayout.getFocusIndex());
					// XOR with 1 hands the value to the other of two players: 0 becomes 1 and 1
					// becomes 0.
					t.setValue(0, FormationLayout.getFocusIndex()^1);
				}
			}
		}
		FormationLayout.getFocusedSlot().setActive(true);
		if (FormationLayout.getFocusedValue()==1){
			// A full search runs unless turnMode is 2 or the positional flag is set; otherwise
			// aimShot runs with a final argument of 6. n is still 0 here, so the second getStat
			// call reads stat 0.
			if (BattleScreen.turnMode!=2 && !hasPositionalFlag()){
				ShotPlanner.searchShot(FormationLayout.getStateBits(), FormationLayout.getPhaseBits(-1), BattleScreen.turnMode
						,Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 1)
						,Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), n));
			}else{
				ShotPlanner.aimShot(FormationLayout.getStateBits(), FormationLayout.getPhaseBits(-1)
						,Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), 1)
						,Calc.getStat(FormationLayout.getSlot(FormationLayout.getFocusIndex()).getCharacter(), n)
						, 6);
			}
		}
	}
	
	public static final void closeRecord(){
		GameEvent t = getRecordEntry();
		if (t==null){
			t = new GameEvent(2);
			t.initFrom(2,
					270532608,
					0,0,0,0,0,0,0,0,null);
			current.getTopParent().setParent(t);
		}else{
			t.addFlags(2097152);
			t.removeFlags(1048576);
			t.removeFlags(29360128);
			t.clearMarks();
		}
	}
	
	/**
	 * i must be a row index from 0 to 5. Example: containsRow(1,2) is true because row 1 is
	 * {2,1,-1}.
	 */
	public static final boolean containsRow(final int i, final int j){
		for(int k =0;k<3; ++k){
			if (adjacency[i][k]==j){
				return true;
			}
		}
		return false;
	}
	
	public static final void drain(int n){
		GameEvent t = get(cursor);
		// Stops at the first entry whose third value exceeds n, so later entries wait even if
		// their own third value is smaller.
		while(t!=null && t.getThirdValue() <= n){
			final int i = t.getFlags();
			// Contact entries (0x1000) always reach SoundBank but are scored only when at least
			// one tag bit in 0x1f is set.
			if ((i&0x1000)!=0) {
				SoundBank.onEvent(t);
				if ((i&0x1f)!=0) {
					BattleScreen.addScore(t);
				}
			}
			// Pots without 0x10000 are always scored, and in gameState 5 the menu item for their
			// first value is also reset.
			if ((i & 0x8000)!=0 && ((i & 0x10000)==0)) {
				BattleScreen.addScore(t);
				if (BattleScreen.gameState==5){
					ScrollMenu.resetItem(t.getFirstValue());
				}
			}
			++cursor;
			t = get(cursor);
		}
	}
}
