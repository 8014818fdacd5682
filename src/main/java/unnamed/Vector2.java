package unnamed;

/**
 * Fixed-point vector: x short axis, y long axis, z height (down positive).
 * Unit vectors are 256 long; dot and scale shift by 8.
 */
public final class Vector2 {
	public int x;
	public int y;
	public int z;

	private static Vector2[] pool = new Vector2[8];
	private static int poolCount = 0;

	public Vector2() {
	}

	public Vector2(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vector2 obtain() {
		if (poolCount > 0) {
			Vector2 v = pool[--poolCount];
			pool[poolCount] = null;
			return v;
		}
		return new Vector2();
	}

	public static void release(Vector2 v) {
		if (v == null) {
			return;
		}
		if (pool == null) {
			pool = new Vector2[8];
		}
		if (poolCount == pool.length) {
			Vector2[] grown = new Vector2[poolCount * 2];
			System.arraycopy(pool, 0, grown, 0, poolCount);
			pool = grown;
		}
		pool[poolCount++] = v;
	}

	public static void releasePool() {
		pool = null;
		poolCount = 0;
	}

	public void set(Vector2 o) {
		x = o.x;
		y = o.y;
		z = o.z;
	}

	public void setCoords(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void add(Vector2 o) {
		x += o.x;
		y += o.y;
		z += o.z;
	}

	/** out = this + o */
	public void add(Vector2 o, Vector2 out) {
		out.x = x + o.x;
		out.y = y + o.y;
		out.z = z + o.z;
	}

	/** out = this - o */
	public void subtract(Vector2 o, Vector2 out) {
		out.x = x - o.x;
		out.y = y - o.y;
		out.z = z - o.z;
	}

	/** 2D dot product, shifted by 8 */
	public int dot(Vector2 o) {
		return (int) ((long) x * o.x + (long) y * o.y >> 8);
	}

	/** 2D length in world units */
	static int length(int x, int y) {
		long n = (long) x * x + (long) y * y;
		if (n < 0x7FFFFFFFL) {
			return FixedMath.isqrt((int) n) >> 4;
		}
		return FixedMath.isqrt((int) (n >> 8));
	}

	/** scale the 2D part to length 256 */
	public void normalize() {
		int len = length(x, y);
		if (len == 0) {
			return;
		}
		x = (int) (((long) x << 8) / len);
		y = (int) (((long) y << 8) / len);
	}

	public void scale(int s) {
		x = (int) ((long) x * s >> 8);
		y = (int) ((long) y * s >> 8);
		z = (int) ((long) z * s >> 8);
	}

	/** out = this (a unit vector) scaled to length len */
	public void scaleTo(int len, Vector2 out) {
		out.x = (int) ((long) x * len >> 8);
		out.y = (int) ((long) y * len >> 8);
		out.z = (int) ((long) z * len >> 8);
	}

	/** out = midpoint of this and b */
	public void lerp(Vector2 b, Vector2 out) {
		out.x = (x + b.x) >> 1;
		out.y = (y + b.y) >> 1;
		out.z = (z + b.z) >> 1;
	}
}
