/*
 * Groups the earliest contacts of a simulation step into numbered levels and records, per ball,
 * the velocities that those levels produce so they can be replayed later. The addBallContact and
 * addTableContact methods fill a shared static queue that keeps only contacts within a small
 * window of the earliest time, baseTime. commitTo passes each queued contact to the involved
 * balls' schedule and marks those slots in the current level mask. advanceLevel then runs plan and
 * apply on the marked balls and opens the next level. During playback, runLevel calls resolve on
 * each level's balls in order, applying the recorded velocities and playing sounds.
 */
package unnamed;

//Per-ball collision scheduling for the physics simulation
public class Solver {
	// The ball being solved for
	private Ball owner;
	// The slot of the ball being solved for
	public int slot;
	/**
	 * Holds the last time given to schedule, or actualTime + 5 after start; getTime returns it.
	 */
	private int nextTime = 512;
	
	/**
	 * Counts the filled entries of the pending arrays; start clears it each step.
	 */
	private byte count = 0;
	
	//Earliest collision time in the shared queue
	private static int baseTime;
	//Number of queued collisions
	private static int size;
	//Queue limit; 1 selects the strict mode
	private static int mode = 5;
	//Queued collisions: the two slots, the kind (1 = ball pair) and the time
	private static byte forwardFlags[] = new byte[15];
	private static byte backwardFlags[] = new byte[15];
	private static byte kindFlags[] = new byte[15];
	private static int times[] = new int[15];
	
	//Time and affected slot mask of each committed level
	private static int levelTimes[] = new int[50];
	/**
	 * Each bit stands for one slot, so slots are limited to 0..31.
	 */
	private static int levelMasks[] = new int[50];
	/**
	 * levelCount is the level being built; commitIndex is the next level to be replayed by
	 * runLevel.
	 */
	private static int levelCount = 0;
	private static int commitIndex = 0;
	
	//---- Pending collisions of this ball ----
	
	private final byte pendingSlots[] = new byte[5];
	private byte pendingKinds[] = new byte[5];
	private int pendingTimes[] = new int[5];
	
	//---- Processing data ----
	
	//Velocity and position recorded for each planned collision
	private Vector2 sources[], targets[];
	//1 if the recorded collision was with another ball
	private int[] forwardDone = new int[10];
	//Slot hit by each recorded collision, -1 when none
	private int[] resolved = new int[10];
	/**
	 * pairCount is the number of recorded velocity and position pairs; cursor is the next one
	 * resolve replays.
	 */
	private int pairCount = 0;
	private int cursor = 0;
	
	//Velocity being adjusted during collision resolution
	public Vector2 force = new Vector2();
	
	//---- Procedures ----
	
	public final void ensureSlots() {
		// The vectors are allocated up front because addPair sets values into existing objects.
		if(sources == null) {
			sources = new Vector2[10];
			for(int i = 0; i < 10; i++) sources[i] = new Vector2();
		}
		if(targets == null) {
			targets = new Vector2[10];
			for(int i = 0; i < 10; i++) targets[i] = new Vector2();
		}
	}
	
	//At the very start of a new simulation step
	public static final void init(int timeLimit, int ballCount) {
		size = 0;
		
		// Example: with timeLimit 100, baseTime is 105 and maxTime 5 lets contacts up to 110 in; a
		// contact at 108 is queued with baseTime left at 105, while one at 90 prunes entries above
		// 95 and becomes baseTime.
		baseTime = timeLimit + 5;
		mode = ballCount;
	}
	//At the start of every simulation step
	public final void start(int slot, Ball owner, int actualTime) {
		this.slot = slot;
		this.owner = owner;
		nextTime = actualTime + 5;
		count = 0;
		
		// force starts from the current velocity; applyForce calls from partners adjust it before
		// apply writes it back.
		force.set(this.owner.velocity);
	}
	
	/**
	 * Unlike rewind, this discards the recorded pairs rather than only replaying them from the
	 * start.
	 */
	public final void resetCursor() {
		pairCount = 0;
		cursor = 0;
	}
	public final void rewind() {
		cursor = 0;
	}
	
	//---- Static Functions ----
	
	public static final void resetAll() {
		levelCount = 0;
		commitIndex = 0;
		// The large sentinel time makes an empty level compare as far in the future in runLevel.
		levelTimes[0] = 2147482647;
		levelMasks[0] = 0;
	}
	
	public static final void resetSlots(Ball balls[], int ballCount) {
		commitIndex = 0;
		BattleScreen.newFrame = true;
		BattleScreen.frameIndex = 0;
		
		// Each solver is rewound so resolve starts again from its first recorded pair.
		for(int i = ballCount - 1; i >= 0; --i) balls[i].solver.rewind();
	}
	
	public static final int addBallContact(int fs, int ss, int time) {
		// In mode 1, no contacts are accepted once any level exists.
		if(mode == 1 && levelCount > 0) {
			return baseTime;
		}
		
		// Contacts within maxTime of the earliest share one level; mode 1 allows only exact ties.
		int maxTime = 5;
		
		if(mode == 1) maxTime = 0;
		
		if(time > baseTime + maxTime) {
			return baseTime; //Time exceeded limit
		} else if(time < baseTime) {
			//Remove all entries above the new limit
			int previous = pruneAbove(time + maxTime);
			
			//Clear stack if we are above the size limit
			if(size >= 15) {
				// previous is the latest time left after pruning. When it is later than the new
				// time, the entries at that latest time are dropped to make room.
				if(previous <= time) return baseTime; //Stack cannot be reset anymore
				pruneAbove(previous - 1);
			} else if(mode == 1) {
				// In mode 1, only the new earlier contact remains.
				size = 0;
			}
			
			baseTime = time;
		} else if(mode == 1) {
			// In mode 1, the queue and the level count are both capped by mode.
			if(size >= mode || levelCount >= mode) {
				return baseTime;
			}
		} else if(size >= 15) {
			return baseTime; //Queue full: the collision is found again at the next level
		}
		
		// Appends the contact after the existing entries; kind 1 tells commitTo to schedule both
		// slots.
		forwardFlags[size] = (byte) fs;
		backwardFlags[size] = (byte) ss;
		kindFlags[size] = (byte) 1;
		times[size] = time;
		size++;
		
		return baseTime;
	}
	/**
	 * Same window rules as addBallContact. Here ss is not a ball: plan later passes it to
	 * owner.collide and Ball.railOf.
	 */
	public static final int addTableContact(int fs, int ss, int time) {
		if(mode == 1 && levelCount > 0) {
			return baseTime;
		}
		
		int maxTime = 5;
		
		if(mode == 1) maxTime = 0;
		
		if(time > baseTime + maxTime) {
			return baseTime;
		} else if(time < baseTime) {
			int previous = pruneAbove(time + maxTime);
			
			//Clear stack if we are above the size limit
			if(size >= 15) {
				if(previous <= time) return baseTime;
				pruneAbove(previous - 1);
			} else if(mode == 1) {
				size = 0;
			}
			
			baseTime = time;
		} else if(mode == 1) {
			if(size >= mode || levelCount >= mode) {
				return baseTime;
			}
		} else if(size >= 15) {
			return baseTime; //Queue full: the collision is found again at the next level
		}
		
		forwardFlags[size] = (byte) fs;
		backwardFlags[size] = (byte) ss;
		kindFlags[size] = (byte) 0;
		times[size] = time;
		size++;
		
		return baseTime;
	}
	
	public static final int pruneAbove(int val) {
		// Stays -256 when no entry survives.
		int previous = -256;
		
		for(int i = 0; i < size; i++) {
			if(times[i] > val) {
				// i-- makes the loop re-examine index i, which now holds the entry that shifted
				// down.
				removeAt(i--);
				continue;
			} else if(previous < times[i]) {
				previous = times[i];
			}
		}
		
		return previous;
	}
	
	public static final void removeAt(int index) {
		// Shifting keeps the remaining entries in their order; the last slot is simply left behind
		// by size--.
		for(int i = index; i < size - 1; i++) {
			forwardFlags[i] = forwardFlags[i + 1];
			backwardFlags[i] = backwardFlags[i + 1];
			kindFlags[i] = kindFlags[i + 1];
			times[i] = times[i + 1];
		}
		size--;
	}
	
	//---- Move planning ----
	
	public final int schedule(int time, int other, int kind) {
		nextTime = time;
		
		// When full, the loop scans from the end and overwrites the first entry later than time.
		// Example: pending times 50, 40 with time 45 replaces 50.
		if(count >= mode) {
			for(int i = count - 1; i >= 0; --i) {
				if(pendingTimes[i] > time) {
					pendingSlots[i] = (byte)other;
					pendingKinds[i] = (byte)kind;
					pendingTimes[i] = time;
					break;
				}
			}
			return nextTime;
		}
		
		// A ball keeps only one table contact. The last kind-0 entry is replaced only by an
		// earlier time, and no entry is appended.
		if(kind == 0) {
			for(int i = count - 1; i >= 0; --i) {
				if(pendingKinds[i] == 0) {
					if(pendingTimes[i] > time) {
						pendingSlots[i] = (byte)other;
						pendingKinds[i] = (byte)kind;
						pendingTimes[i] = time;
					}
					return nextTime;
				}
			}
		}
		
		pendingSlots[count] = (byte)other;
		pendingKinds[count] = (byte)kind;
		pendingTimes[count] = time;
		count++;
		
		return nextTime;
	}
	
	public static final boolean commitTo(Ball balls[], int start, int time) {
		// Commits only when the earliest queued time lies before the given time; otherwise it
		// returns false.
		if(baseTime < time) {
			for(int i = size - 1; i >= 0; --i) {
				levelMasks[levelCount] |= 1 << forwardFlags[i];
				
				if(kindFlags[i] == 1) {
					// A ball pair is scheduled on both solvers so each pushes on the other in
					// plan.
					balls[forwardFlags[i]].solver.schedule(baseTime, backwardFlags[i], 1);
					balls[backwardFlags[i]].solver.schedule(baseTime, forwardFlags[i], 1);
					levelMasks[levelCount] |= 1 << backwardFlags[i];
				} else {
					balls[forwardFlags[i]].solver.schedule(baseTime, backwardFlags[i], 0);
				}
			}
			
			// The stored time is absolute, offset by start.
			levelTimes[levelCount] = start + baseTime;
			return true;
		}
		return false;
	}
	
	public static final void advanceLevel(Ball balls[]) {
		// plan runs for every marked ball before any apply. This way each plan reads positions and
		// velocities from before this level.
		for(int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
			if((1 << i & levelMasks[levelCount]) != 0) {
				balls[i].solver.plan(balls);
			}
		}
		for(int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
			if((1 << i & levelMasks[levelCount]) != 0) {
				balls[i].solver.apply();
			}
		}
		
		levelCount++;
		
		// When the next index reaches the end, the arrays grow by 5 so the new level can be
		// written.
		if(levelCount >= levelTimes.length) {
			int temp[] = new int[levelTimes.length + 5];
			System.arraycopy(levelTimes, 0, temp, 0, levelTimes.length);
			levelTimes = temp;
			temp = new int[levelMasks.length + 5];
			System.arraycopy(levelMasks, 0, temp, 0, levelMasks.length);
			levelMasks = temp;
		}
		
		// The new level starts empty with the sentinel time.
		levelTimes[levelCount] = 2147482647;
		levelMasks[levelCount] = 0;
	}
	
	public static final void runLevel(Ball shown[], int startTime, int time) {
		// At most one level is replayed per call, and only once its absolute time has been
		// reached.
		if(levelTimes[commitIndex] <= startTime + time) {
			for(int i = FormationLayout.activeSlots - 1; i >= 0; i--) {
				if((levelMasks[commitIndex] & 1 << i) != 0) {
					// The velocities recorded on the simBalls solvers are applied to the matching
					// shown balls.
					BilliardsControl.simBalls[i].solver.resolve(shown[i]);
				}
			}
			
			commitIndex++;
		}
	}
	
	//---- Access methods ----
	
	public static final int currentTime() {
		return levelTimes[levelCount];
	}
	public static final int committedTime() {
		return levelTimes[commitIndex];
	}
	
	public final void addPair(Vector2 end, Vector2 start) {
		// Grows both arrays by 5 and fills the new slots with fresh vectors before writing.
		if(pairCount >= sources.length) {
			Vector2[] temp = new Vector2[sources.length + 5];
			System.arraycopy(sources, 0, temp, 0, sources.length);
			for(int i = sources.length; i < temp.length; i++) temp[i] = new Vector2();
			sources = temp;
			
			temp = new Vector2[targets.length + 5];
			System.arraycopy(targets, 0, temp, 0, targets.length);
			for(int i = targets.length; i < temp.length; i++) temp[i] = new Vector2();
			targets = temp;
		}
		
		sources[pairCount].set(end);
		targets[pairCount].set(start);
		pairCount++;
	}
	
	public final void resolve(Ball execute) {
		// Does nothing once every recorded pair has been replayed.
		if(cursor < pairCount) {
			execute.setVelocity(sources[cursor]);
			
			//Find how hard the collision was to pick the sound level (volume)
			int sl = 0;
			// The squared speed is shifted down by 8 before isqrt. The thresholds are 3200 and
			// 1920, so a value of 2000 gives sl 1.
			int vl = FixedMath.isqrt((execute.velocity.x * execute.velocity.x + execute.velocity.y * execute.velocity.y) >> 8);
			if(vl > 1600 * 2) {
				sl = 2;
			} else if(vl > 1600 * 1.2) {
				sl = 1;
			}
			
			// forwardDone 0 marks a table contact; resolved -1 means railOf gave -1 or bit 8 was
			// set in plan.
			if(forwardDone[cursor] == 0) {
				if(resolved[cursor] == -1) {
					execute.flags |= 8;
					execute.direction = FixedMath.getSwipeDirection(execute.position);
					SoundBank.playSound(5, sl);
				} else {
					int queried = CommandBuffer.findFirstFlagged(execute.index),
							found = CommandBuffer.findFirstFree(0);
					if(queried != -1 && found == -1) {
						// Sound 22 plays only while bit 24 is still clear, and bit 24 is then set
						// on that entry, so it plays once per entry.
						if(CommandBuffer.secondOf(queried) == resolved[cursor]
								&& (CommandBuffer.get(queried).getFlags() & (1 << 24)) == 0) {
							SoundBank.playSound(22, 0);
						}
						CommandBuffer.get(queried).addFlags(1 << 24);
					}
					
					SoundBank.playSound(13, sl);
				}
				// On a table contact, ball slot 0 halves its spin and divides spinX and spinY by
				// 7.
				if(slot == 0 && execute.spin != 0) {
					execute.spin >>= 1;
					execute.spinX /= 7;
					execute.spinY /= 7;
				}
			} else {
				SoundBank.playSound(1, sl);
			}
			
			// Bit 1 is set on each replayed contact.
			cursor++;
			execute.flags |= 1;
			
			if(execute.state == 1) execute.onCollision();
		}
	}
	
	//---- Get methods for loops ----
	
	public final int getPairCount() {
		return pairCount;
	}
	public static final int getLevelCount() {
		return levelCount;
	}
	
	public final Vector2 getSource(int index) {
		return sources[index];
	}
	public final Vector2 getTarget(int index) {
		return targets[index];
	}
	
	public final int getTime() {
		return nextTime;
	}
	
	//---- Planning method ----
	
	public final void plan(Ball balls[]) {
		// plan writes at index pairCount before apply's addPair increments it, so these arrays
		// must already reach that index.
		if(pairCount >= forwardDone.length) {
			int[] temp = new int[forwardDone.length + 5];
			System.arraycopy(forwardDone, 0, temp, 0, forwardDone.length);
			forwardDone = temp;
			temp = new int[resolved.length + 5];
			System.arraycopy(resolved, 0, temp, 0, resolved.length);
			resolved = temp;
		}
		
		// Defaults to a ball contact; any table entry sets it to 0, and resolved keeps the last
		// pending entry's value.
		forwardDone[pairCount] = 1;
		
		for(int i = 0; i < count; i++) {
			if(pendingKinds[i] == 1) { //Collision with another ball
				// The owner's position and velocity adjust the partner's force, not its velocity.
				balls[pendingSlots[i]].solver.applyForce(owner.position, owner.velocity, slot);
				
				// Only the lower slot reports, so each pair is added to CommandBuffer once.
				if(slot < pendingSlots[i] && !owner.silent) {
					CommandBuffer.addBallHit(slot, pendingSlots[i], BilliardsControl.simTime, owner.position, balls[slot].getType(), balls[pendingSlots[i]].getType());
				}
				
				resolved[pairCount] = pendingSlots[i];
			} else {
				forwardDone[pairCount] = 0;
				
				// Bit 8 selects flaggedBounce and also suppresses the rail report.
				if((owner.flags & 8) != 0) {
					owner.collide(pendingSlots[i], Ball.flaggedBounce);
				} else {
					owner.collide(pendingSlots[i], Ball.normalBounce);
				}
				
				int sp = Ball.railOf(pendingSlots[i]);
				if((owner.flags & 8) != 0) sp = -1;
				
				if(sp != -1 && !owner.silent) {
					CommandBuffer.addRailHit(sp, slot, BilliardsControl.simTime, owner.position, owner.getType());
				}
				
				resolved[pairCount] = sp;
			}
		}
	}
	
	public final void applyForce(Vector2 impactPoint, Vector2 dir, int otherSlot) {
		owner.flags |= 1;
		
		Vector2 v = Vector2.obtain();
		
		//Unit normal from the impact point to the ball (8.8 fixed point)
		long gdx = (long) owner.position.x - impactPoint.x;
		long gdy = (long) owner.position.y - impactPoint.y;
		// al is the distance between the centres, and px, py form the unit normal scaled by 256.
		long al = FixedMath.isqrt((int) (gdx * gdx + gdy * gdy >> 8));
		long px = (gdx << 8) / al;
		long py = (gdy << 8) / al;
		//Relative velocity projected onto the normal
		long normalSpeed = ((force.x - dir.x) * px + (force.y - dir.y) * py) >> 8;
		long pushX = (px * normalSpeed) >> 8;
		long pushY = (py * normalSpeed) >> 8;
		//Remove the colliding part
		force.x -= pushX;
		force.y -= pushY;
		
		Vector2.release(v);
	}
	
	//Apply the adjusted velocity and record it
	public final void apply() {
		owner.setVelocity(force);
		
		// Records the new velocity with the current position for resolve to replay.
		addPair(owner.velocity, owner.position);
	}
}
