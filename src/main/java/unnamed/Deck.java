/*
 * Keeps one static draw sequence of Deck.size slots and a cursor into it. shuffle(seed) fills the
 * slots from six shuffled values, leaving out the FormationLayout pick. It then blanks the leading
 * slots so that only pocketCounts[seed] stay live, and puts the cursor on the first live one.
 * current() reads at the cursor and advance() moves it on. save() and load() stream the same
 * fields in the same order.
 */
package unnamed;

public class Deck {

	public static final int[] pocketCounts = {2, 3, 4, 4};
	public static final int size = Deck.pocketCounts[3];
	public static final int[] weights = {3, 3, 3, 3, 3, 5};
	private static int generation = 0;
	public static int pick = 0;
	private static int[] slots = new int[Deck.size];
	private static int index = 0;
	public static int seed = 0;
	public static int stored = 0;
	private static int saved = 0;

	public static final void shuffle(final int seed) {
		Deck.seed = seed;
		final int length = Deck.slots.length;
		final int[] array = new int[6];
		for (int i = 0; i < 6; ++i) {
			array[i] = i;
		}
		int remaining = array.length;
		for (int j = 0; j < array.length; ++j) {
			int nextRandom = FixedMath.nextRandom(remaining, false);
			--remaining;
			final int swap = array[remaining];
			array[remaining] = array[nextRandom];
			array[nextRandom] = swap;
		}
		Deck.pick = FormationLayout.getSlotValue(0);
		for (int l = 0; l < Deck.size; ++l) {
			Deck.slots[l] = ((array[l] == Deck.pick) ? array[length - 1] : array[l]);
		}
		// Copy the shuffled values again, skipping the picked one.
		int slot = 0;
		int source = 0;
		while (slot < length - 1) {
			if (array[source] == Deck.pick) {
				++source;
			}
			Deck.slots[slot] = array[source];
			++slot;
			++source;
		}
		// The last slot gets 6 + seed, so seed 2 gives 8.
		Deck.slots[Deck.slots.length - 1] = 10 - (4 - seed);
		// seed indexes pocketCounts, so it must be 0 to 3. With seed 0 the count is 2, so slots 0
		// and 1 become -1 and the cursor starts at 2.
		for (int i = 0; i < Deck.size - Deck.pocketCounts[seed]; ++i) {
			Deck.slots[i] = -1;
		}
		if (seed == 3) {
			for (int i = 0; i < 4; ++i) {
				Deck.slots[Deck.slots.length - i - 1] = 10 - i - 1;
			}
		}
		Deck.index = Deck.size - Deck.pocketCounts[seed];
	}

	public static final int current() {
		return Deck.slots[Deck.index];
	}

	/**
	 * Reads bytes in exactly the order save() writes them, so both sides must change together.
	 */
	public static final void load() {
		Deck.seed = SaveStore.readByte();
		Deck.stored = SaveStore.readByte();
		Deck.index = SaveStore.readByte();
		Deck.pick = SaveStore.readByte();
		for (int i = 0; i < Deck.size; ++i) {
			Deck.slots[i] = SaveStore.readByte();
		}
	}

	public static final void save() {
		SaveStore.writeByte((byte) Deck.seed, false);
		SaveStore.writeByte((byte) Deck.stored, false);
		SaveStore.writeByte((byte) Deck.index, false);
		SaveStore.writeByte((byte) Deck.pick, false);
		for (int i = 0; i < Deck.size; ++i) {
			SaveStore.writeByte((byte) Deck.slots[i], false);
		}
	}

	public static final int getIndex() {
		return Deck.index;
	}

	public static final void advance() {
		++Deck.index;
		// Reaching size means every slot has been drawn. The award is granted only when
		// CommandBuffer.getLinkedValue() is 0, and the round resets either way.
		if (Deck.index == Deck.size) {
			if (CommandBuffer.getLinkedValue() == 0) {
				CommandBuffer.getLinkedEntry().addFlags(262144);
				CommandBuffer.getCurrent().addFlags(2097152);
				GameScreen.view.grantAward(FormationLayout.getSlotValue(1), 1);
			}
			startRound();
			GameState.resetState();
			return;
		}
	}

	/**
	 * generation is set to 0 and then incremented, so this always returns 1. Every slot becomes -1
	 * and the cursor goes back to 0.
	 */
	public static final int newRound() {
		Deck.generation = 0;
		Deck.slots = new int[Deck.size];
		for (int i = 0; i < Deck.slots.length; ++i) {
			Deck.slots[i] = -1;
		}
		Deck.index = 0;
		Deck.pick = 0;
		++Deck.generation;
		GameSettings.musicOn = false;
		return Deck.generation;
	}

	public static final void startRound() {
		newRound();
	}
}
