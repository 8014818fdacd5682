package unnamed;

/**
 * A ball on the table. The shown balls (BilliardsControl.balls) and the simulated ones
 * (BilliardsControl.simBalls) share one Solver per slot; both passes move them through
 * prepare (once a frame) and advance, and the simulation alone finds and answers the
 * collisions (checkCollisions, collide, onCollision), which the Solver records and
 * replays on the shown balls.
 *
 * Units: radius 1000, y the long axis, z down (-1000 on the cloth, 5000 parked),
 * velocity in world units per frame of 256 ticks, unit vectors 256 long.
 */
public class Ball {
	//---- Table geometry (buildGeometry) ----

	//Cushion polyline of the ball centre: start point, unit direction, inward normal, length
	private static int[] segX, segY, segUx, segUy, segNx, segNy, segLen;
	private static int segCount = 0;
	//Pocket capture circles; a pocket is reported to the Solver as segment POCKET_BASE + pocket
	private static int[] holeX, holeY;
	private static int holeRadius;
	private static final int POCKET_BASE = 42;

	//Cushion restitution (x/256) for a ball on the table and for one falling in a pocket
	public static int normalBounce = 216;
	public static int flaggedBounce = 64;

	//Rolling resistance: speed lost each frame is FRICTION + speed/256
	private static final int FRICTION = 7;
	//Slowest approach (world units per frame) that still counts as an impact
	private static final int MIN_APPROACH = 4;
	//The rack's margin (FormationLayout spaces balls 2070 apart, diagonals 2072): a ball struck while
	//this close to another is frozen against it, and both contacts are answered at the same instant
	private static final int FROZEN_GAP = 75;

	//---- State ----

	public int index;
	public Solver solver;
	public Vector2 position = new Vector2(0, 0, 5000);
	public Vector2 velocity = new Vector2();
	//Travel direction of the last strike (the aim line reads it)
	public Vector2 lastPos = new Vector2();
	public int flags;
	public int scale = 1000;

	//Identity, kept with the saved layouts: ball number, group (0 plain, 1 striped, 2 solid), spare
	public int slotType;
	public int rank;
	public int subIndex;

	//Strike spin: side (english), follow (+) or draw (-), and the cue elevation
	public int spinX;
	public int spinY;
	public int spin;
	//1 from the strike until the first contact with another ball
	public int state;
	//The last strike's spin, armed again when a shot is re-run from its saved layout (replay)
	private boolean struck;
	private int strikeSide;
	private int strikeFollow;
	private int strikeElevation;
	//Pocket the ball dropped into
	public int direction = -1;
	//Pocket being fallen into (-1 none) and frames since the drop
	public int lastHit = -1;
	public int stepCount;

	//Drawing: frame in balls.png, stripe overlay cell, colour of the aim line
	public int frame;
	public int cellType;
	public int cellX;
	public int cellY;
	public int color;
	public int drawFlags;
	//1 when the ball moved during the current frame
	public int moveStage;
	public boolean silent;

	//Debug editor
	public int posX;
	public int posY;
	public Chain chain;

	//Sub-unit remainders of the position (x/256), so that split steps add up exactly
	private int fracX;
	private int fracY;
	//Distance rolled, for the stripe animation
	private int roll;
	//Velocity just set by a contact, the ball not moved since
	private boolean struckNow;

	public Ball(int type, int index, Solver s) {
		this.index = index;
		solver = s;
		s.ensureSlots();
		chain = new Chain(index);
		setBallNumber(type);
	}

	//---- Geometry ----

	public static void buildGeometry(Vector2[] cushion, Vector2[] arc, Vector2[] pocketCenters, Vector2[] pocketDirs) {
		// One segment per pair of neighbouring cushion points: n points give n-1 segments.
		segCount = cushion.length - 1;
		segX = new int[segCount];
		segY = new int[segCount];
		segUx = new int[segCount];
		segUy = new int[segCount];
		segNx = new int[segCount];
		segNy = new int[segCount];
		segLen = new int[segCount];
		for (int k = 0; k < segCount; k++) {
			int ex = cushion[k + 1].x - cushion[k].x;
			int ey = cushion[k + 1].y - cushion[k].y;
			int len = Vector2.length(ex, ey);
			segX[k] = cushion[k].x;
			segY[k] = cushion[k].y;
			segLen[k] = len;
			// A zero-length segment keeps a zero direction and normal. Its vn is then 0, so
			// checkCollisions always skips it.
			if (len > 0) {
				// Unit vector 256 long. An edge of (3000, 4000), length 5000, gives (153, 204).
				segUx[k] = (ex << 8) / len;
				segUy[k] = (ey << 8) / len;
			}
			//The polyline runs clockwise, so the table lies to the right of each segment
			segNx[k] = segUy[k];
			segNy[k] = -segUx[k];
		}
		holeX = new int[pocketCenters.length];
		holeY = new int[pocketCenters.length];
		for (int p = 0; p < pocketCenters.length; p++) {
			holeX[p] = pocketCenters[p].x;
			holeY[p] = pocketCenters[p].y;
		}
		//The arc is the back of the pocket for the ball centre; the ball drops once its centre is over the hole
		holeRadius = Vector2.length(arc[0].x, arc[0].y) + 1000;
	}

	/** Rail 0..5 of a cushion segment, 6 for the jaws and pocket backs, -1 for a pocket. */
	public static int railOf(int segment) {
		switch (segment) {
			case 22: return 0;
			case 15: return 1;
			case 8: return 2;
			case 1: return 3;
			case 36: return 4;
			case 29: return 5;
		}
		if (segment >= POCKET_BASE) {
			return -1;
		}
		return 6;
	}

	//---- Placement ----

	public void setCoords(int x, int y, int z) {
		position.setCoords(x, y, z);
		fracX = 0;
		fracY = 0;
	}

	public void setPosition(Vector2 p) {
		setCoords(p.x, p.y, p.z);
	}

	public void setPosition(int x, int y) {
		setCoords(x, y, position.z);
	}

	public Vector2 getPosition() {
		return position;
	}

	public void setVelocity(int x, int y, int z) {
		velocity.setCoords(x, y, z);
	}

	/** Velocity after a collision (simulation: the Solver's adjusted force; playback: the recorded one). */
	public void setVelocity(Vector2 v) {
		// The struck cue ball's first contact must run before velocity.set, because onCollision
		// reads the old velocity.
		if (state == 1 && (flags & 1) != 0) {
			onCollision();
		}
		velocity.set(v);
		fracX = 0;
		fracY = 0;
		// Until the ball moves again, checkCollisions widens its ball contacts by FROZEN_GAP.
		struckNow = true;
	}

	public void setSpin(int x, int y) {
		spinX = x;
		spinY = y;
	}

	/** Every ball weighs the same (the layouts pass 1000): Solver.applyForce exchanges speed as between equal masses. */
	public void setWeight(int w) {
	}

	public void setScale(int s) {
		scale = s;
	}

	public void setMoveStage(int s) {
		moveStage = s;
	}

	public void setBallNumber(int n) {
		slotType = n;
		update();
	}

	public void setGroup(int g) {
		rank = g;
		update();
	}

	public void setLayer(int layer) {
		// Bits 1..3 (0xE) are the layer; bit 0 and the higher bits are kept. 0xE is out of play,
		// and 8 is dropping into a pocket.
		flags = flags & ~0xE | layer & 0xE;
	}

	/** After pos, vel and flags were copied in: start a new shot record. */
	public void syncState() {
		solver.resetCursor();
		fracX = 0;
		fracY = 0;
		setSpin(strikeSide, strikeFollow);
		spin = strikeElevation;
		state = struck ? 1 : 0;
		lastHit = -1;
		stepCount = 0;
		moveStage = 0;
		struckNow = false;
	}

	//---- Shooting ----

	public void shoot(int power, int angle, int sideSpin, int followSpin, int elevation) {
		strike(power, FixedMath.sin(angle), FixedMath.cosLookup(angle), sideSpin, followSpin, elevation);
	}

	/** Strike along the unit direction (dirX, dirY) with the cue speed power. */
	public void strike(int power, int dirX, int dirY, int sideSpin, int followSpin, int elevation) {
		// For example, power 1000 along (0, 256) gives velocity (0, 1000).
		velocity.setCoords(power * dirX >> 8, power * dirY >> 8, 0);
		lastPos.set(velocity);
		setSpin(sideSpin, followSpin);
		spin = elevation;
		state = 1;
		flags &= ~1;
		struck = true;
		strikeSide = sideSpin;
		strikeFollow = followSpin;
		strikeElevation = elevation;
	}

	//---- Simulation, identical in both passes ----

	/** Once a frame before the balls move; nothing is shared between the balls. */
	public void prepare() {
	}

	/** Once a frame: rolling resistance, or the drop into the pocket. */
	public void prepare(int slot) {
		if ((flags & 0xE) == 0xE) {
			return;
		}
		// A dropping ball halves its speed and sinks 400 each frame. It takes bit 4 after 4 frames
		// and is parked at z 5000 after 8.
		if ((flags & 8) != 0) {
			stepCount++;
			velocity.x /= 2;
			velocity.y /= 2;
			position.z += 400;
			if (stepCount >= 4) {
				flags |= 4;
			}
			if (stepCount >= 8) {
				flags |= 0xE;
				velocity.setCoords(0, 0, 0);
				position.z = 5000;
			}
			return;
		}
		int speed = Vector2.length(velocity.x, velocity.y);
		// At speed 1000 this loses 7 + 3, leaving 990. The long product keeps large velocities
		// from overflowing.
		int slow = speed - FRICTION - (speed >> 8);
		if (slow <= 0) {
			velocity.setCoords(0, 0, 0);
		} else {
			velocity.x = (int) ((long) velocity.x * slow / speed);
			velocity.y = (int) ((long) velocity.y * slow / speed);
		}
	}

	/** Move on by ticks (1/256 frame); non-zero while moving or dropping into a pocket. */
	public int advance(int ticks) {
		if (ticks > 0) {
			struckNow = false;
		}
		if (!isMoving()) {
			return 0;
		}
		fracX += velocity.x * ticks;
		fracY += velocity.y * ticks;
		// The whole units go into position, and the low 8 bits carry over. Velocity 3 over 100
		// ticks gives 300: +1 and a remainder of 44. A negative step floors, so -1 splits into -1
		// and remainder 255.
		position.x += fracX >> 8;
		position.y += fracY >> 8;
		fracX &= 0xFF;
		fracY &= 0xFF;
		// roll stays within 0..6282; update maps it onto the ball frames.
		roll = (roll + (Vector2.length(velocity.x, velocity.y) * ticks >> 8)) % 6283;
		moveStage = 1;
		return 1;
	}

	public boolean isMoving() {
		return (flags & 0xE) != 0xE && (velocity.x != 0 || velocity.y != 0 || (flags & 8) != 0);
	}

	/** In play and at rest. */
	public boolean isSettled() {
		return (flags & 0xE) == 0 && !isMoving();
	}

	/** Potted or parked. */
	public boolean isOffTable() {
		return (flags & 0xE) != 0;
	}

	/** Speed, logged with each contact. */
	public int getEnergy() {
		return Vector2.length(velocity.x, velocity.y);
	}

	public int getType() {
		return slotType;
	}

	public boolean isWithin(int dist, Vector2 p) {
		return Vector2.length(position.x - p.x, position.y - p.y) < dist;
	}

	/** other.index when the two balls overlap (or touch, if touching), else -1. */
	public int findCollision(Ball other, boolean touching) {
		long dx = other.position.x - position.x;
		long dy = other.position.y - position.y;
		long d = scale + other.scale;
		long dd = dx * dx + dy * dy;
		if (dd < d * d || touching && dd == d * d) {
			return other.index;
		}
		return -1;
	}

	/** Time of impact (ticks) with the other balls, the cushions and the pockets, sent to the Solver. */
	public void checkCollisions(Ball[] list, int idx, int remaining) {
		if ((flags & 0xE) == 0xE) {
			return;
		}
		// Contacts up to 5 ticks beyond the remaining step are still reported.
		long limit = remaining + 5;
		boolean inPlay = (flags & 0xE) == 0;
		if (inPlay) {
			// Only lower indices are tested, so each pair is reported once, by its higher index.
			for (int j = idx - 1; j >= 0; j--) {
				Ball o = list[j];
				if ((o.flags & 0xE) != 0) {
					continue;
				}
				long t = impactTime(o.position.x - position.x, o.position.y - position.y,
						o.velocity.x - velocity.x, o.velocity.y - velocity.y, scale + o.scale, struckNow || o.struckNow ? FROZEN_GAP : 0, false);
				if (t >= 0 && t <= limit) {
					Solver.addBallContact(idx, j, (int) t);
				}
			}
		}
		if (inPlay) {
			//a ball over the hole drops, even one that has just stopped there
			for (int p = holeX.length - 1; p >= 0; p--) {
				long t = impactTime(holeX[p] - position.x, holeY[p] - position.y, -velocity.x, -velocity.y, holeRadius, 0, true);
				if (t >= 0 && t <= limit) {
					Solver.addTableContact(idx, POCKET_BASE + p, (int) t);
				}
			}
		}
		// A ball at rest cannot reach a cushion; its pockets were already checked above.
		if (velocity.x == 0 && velocity.y == 0) {
			return;
		}
		for (int k = 0; k < segCount; k++) {
			long vn = (long) velocity.x * segNx[k] + (long) velocity.y * segNy[k];
			// vn is the normal speed times 256. Only approaches faster than 1 unit per frame
			// count.
			if (vn > -256) {
				continue;
			}
			long rx = position.x - segX[k];
			long ry = position.y - segY[k];
			long dist = rx * segNx[k] + ry * segNy[k];
			// dist is the centre's distance inside the line, times 256. Beyond 16 units outside
			// the line the contact is ignored; at or past the line it is immediate.
			if (dist < -16 * 256) {
				continue;
			}
			// Ticks are distance*256/speed. 50 units away, closing at 100 per frame, gives 128
			// ticks.
			long t = dist <= 0 ? 0 : (dist << 8) / -vn;
			if (t > limit) {
				continue;
			}
			long along = rx * segUx[k] + ry * segUy[k] + (((long) velocity.x * segUx[k] + (long) velocity.y * segUy[k]) * t >> 8);
			// The contact point at time t must lie on the segment, with 4 units of slack at each
			// end.
			if (along < -4 * 256 || along > (segLen[k] + 4) * 256L) {
				continue;
			}
			Solver.addTableContact(idx, k, (int) t);
		}
	}

	/**
	 * Ticks until the distance (dx,dy), closing at (ux,uy) per frame, first equals reach; -1 if never.
	 * Already within reach (plus gap) gives 0 when approaching, or always for a pocket (inside).
	 */
	private static long impactTime(long dx, long dy, long ux, long uy, long reach, long gap, boolean inside) {
		// Solves |d + u*t| = reach for the first t, in frames, then scales by 256 to ticks. d
		// 3000, u -1000 and reach 2000 give b -3e6, c 5e6 and disc 4e12, so the result is 256
		// ticks.
		long b = dx * ux + dy * uy;
		long c = dx * dx + dy * dy - reach * reach;
		if (c <= 0 && inside) {
			return 0;
		}
		// Closing slower than MIN_APPROACH units per frame along the line of centres is not an
		// impact.
		if (b > -MIN_APPROACH * reach) {
			return -1;
		}
		// A distance of up to reach + gap counts as touching now. With gap 75 and reach 2000 that
		// is up to 2075 apart, which covers the rack's 2070.
		if (c <= gap * (2 * reach + gap)) {
			return 0;
		}
		long a = ux * ux + uy * uy;
		long disc = b * b - a * c;
		if (disc < 0) {
			return -1;
		}
		return (-b - sqrt(disc) << 8) / a;
	}

	/**
	 * Floor integer square root, one result bit per step. sqrt(4e12) = 2e6.
	 */
	private static long sqrt(long n) {
		long r = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return r;
	}

	/**
	 * Answer a cushion (segment 0..41) or a pocket (POCKET_BASE + pocket) on the velocity the
	 * Solver is adjusting; bounce is the restitution x/256.
	 */
	public void collide(int segment, int bounce) {
		Vector2 f = solver.force;
		if (segment >= POCKET_BASE) {
			int p = segment - POCKET_BASE;
			flags |= 8;
			direction = p;
			lastHit = p;
			//over the hole: it goes on towards the middle of the pocket, half as fast
			int dx = holeX[p] - position.x;
			int dy = holeY[p] - position.y;
			int len = Vector2.length(dx, dy);
			int speed = Vector2.length(f.x, f.y) >> 1;
			// A ball exactly over the centre keeps its velocity, because there is no direction to
			// steer it.
			if (len > 0) {
				f.x = (int) ((long) dx * speed / len);
				f.y = (int) ((long) dy * speed / len);
			}
			if (!silent) {
				CommandBuffer.addPot(p, index, BilliardsControl.simTime, position);
			}
			return;
		}
		int nx = segNx[segment];
		int ny = segNy[segment];
		// The normal is 256 long, so vn is in world units.
		int vn = (f.x * nx + f.y * ny) >> 8;
		if (vn >= 0) {
			return;
		}
		//mirror the velocity in the cushion, keeping bounce/256 of the speed
		f.x = (f.x - (vn * nx >> 7)) * bounce >> 8;
		f.y = (f.y - (vn * ny >> 7)) * bounce >> 8;
		if (spinX != 0) {
			//side spin throws the ball along the cushion
			int throwSpeed = -vn * clamp(spinX) >> 9;
			f.x -= throwSpeed * ny >> 8;
			f.y += throwSpeed * nx >> 8;
		}
		// Only ball 0 loses spin on a cushion: elevation halves, and side and follow are divided
		// by 7.
		if (index == 0 && spin != 0) {
			spin >>= 1;
			spinX /= 7;
			spinY /= 7;
		}
	}

	/** First contact of the struck cue ball with another ball: the follow or draw takes hold. */
	public void onCollision() {
		// state is cleared first, so this runs only once per strike.
		state = 0;
		Vector2 f = solver.force;
		int speed = Vector2.length(velocity.x, velocity.y);
		if (speed == 0 || spinY == 0) {
			return;
		}
		int lost = Vector2.length(f.x - velocity.x, f.y - velocity.y);
		// lost is the speed change from the contact. Full follow adds half of it along the old
		// direction, and draw takes the same amount away.
		int gain = lost * clamp(spinY) >> 9;
		f.x += (int) ((long) velocity.x * gain / speed);
		f.y += (int) ((long) velocity.y * gain / speed);
	}

	private static int clamp(int s) {
		return s > 256 ? 256 : s < -256 ? -256 : s;
	}

	//---- Drawing ----

	/** Frame, stripe cell and colour before painting. */
	public void update() {
		frame = slotType;
		// A ball number outside the palette uses colour 0.
		color = FormationLayout.PALETTE_B[slotType >= 0 && slotType < FormationLayout.PALETTE_B.length ? slotType : 0];
		cellType = rank == 1 ? 1 : 0;
		int frames = BilliardsControl.ballFrames;
		cellX = frames > 0 ? roll * frames / 6283 : 0;
		cellY = 0;
		drawFlags = 0;
	}
}
