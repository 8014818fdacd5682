package unnamed;

import com.iplay.wcp2010.WCP2010;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
* Class: FixedMath
* fixed-point lookup tables, trigonometry and small utilities
* 
*/
public class FixedMath 
{
	/*====================
		Layout
	  ====================*/
	
	public static int cellCount = 0;

	/*====================
		Sway
	  ====================*/
	
	private static int swing = 0;
	private static int swingOffset = 0;
	private static int swingDir = 1;
	
	/*====================
		Trigonometry
	  ====================*/	

	//loaded tables
	public  static short[] spinTable = null;
	private static short[] sqrtTable = null;
	private static short[] sineTable = null;
	private static short[] arcTable = null;
	private static boolean loaded = false;
	
	//random number source
	private static Random random = new Random();
	
	/*====================
		Loading / Unloading Table Data
	  ====================*/
	
	public static final boolean isLoaded()
	{
		return loaded;
	}
	
	/**
	 * Tables are read once; a second call returns at once because spinTable is already set. The
	 * file holds a leading int, then four blocks, each a short count followed by that many shorts,
	 * in the order spin, sine, arc, sqrt, so the reads here must keep that order.
	 */
	public static final void loadTables()
	{
		if (spinTable != null)
			return;
				
		// create input stream
		InputStream is = null;
		DataInputStream dis = null;
		
		try
		{
			// open archive file as stream
			is = WCP2010.instance.getClass().getResourceAsStream("/misc.bin");

			dis = new DataInputStream(is);
			
			// The leading int is read only to move the stream to the first count.
			dis.readInt();
			
			short size = dis.readShort();
			
			spinTable = new short[size];
			for ( int o = 0; o < size; o++ )
			{
				spinTable[o] = dis.readShort();
			}	
			
			size = dis.readShort();
			
			sineTable = new short[size];
			for ( int o = 0; o < size; o++ )
			{
				sineTable[o] = dis.readShort();
			}	
			
			size = dis.readShort();
			
			arcTable = new short[size];
			for ( int o = 0; o < size; o++ )
			{
				arcTable[o] = dis.readShort();
			}
			size = dis.readShort();
			
			sqrtTable = new short[size];
			for ( int o = 0; o < size; o++ )
			{
				sqrtTable[o] = dis.readShort();
			}	
		}
		catch (Throwable e)
		{
		}
		finally
		{
			//close byte stream reference
			try
			{
				is.close();
			}
			catch (IOException e) {}
		}
		
		// One cell per 35 pixels plus one, so a 240-pixel screen gives 7 cells and a row height of
		// 10.
		cellCount = ( GameScreen.screenWidth / 35 ) + 1;
		
		loaded = true;
		
		System.gc();
	}

	/*====================
		Trigonometry Calculation
	  ====================*/

	/**
	 * return sine of angle at index from table
	 * 
	 * @param index - angle, 4096 units per full turn
	 * @return fixed-point sine of given index
	 */
	public static final int sineLookup(int index)
	{
		// 4096 steps make a turn. The low 10 bits are the position within a quarter, bit 0x400
		// mirrors the second and fourth quarters, and bit 0x800 negates the back half. sineTable
		// needs 1024 entries. Negative angles work through the mask, so -1 acts as 4095.
		int angledex = index & 0x3FF;

		int sine = 0;
		
		if ((index & 0x400) != 0)
		{
			sine = sineTable[1023 - angledex];
		}
		else
		{
			sine = sineTable[angledex];
		}
		
		if ((index & 0x800) != 0)
			sine = - sine;
		
		return sine;
	}
	

	public static final int cos( int radians )
	{
		// Adding a quarter turn (1024) turns sine into cosine; the argument uses the same
		// 4096-per-turn units.
		return FixedMath.sineLookup(radians + 1024);
	}
	public static final int sin( int radians )
	{
		return FixedMath.sineLookup(radians);
	}
	
	/**
	 * return cosine of angle at index from table
	 * 
	 * @param index - angle, 4096 units per full turn
	 * @return fixed-point cosine of given index
	 */
	public static final int cosLookup(int index)
	{
		return FixedMath.sineLookup(   index + 1024);
	}
	
	/** 
	 * angle of the vector x, y
	 * 
	 * @param x - horizontal component
	 * @param y - vertical component
	 * @return angle, 4096 units per full turn
	 */
	public static final int angle( int x, int y )
	{
		// x*x + y*y must fit in an int, so components must stay below about 32768. The sign of y
		// is carried onto the length to pick the half-plane.
		if ( y < 0 )
			return angleFromRatio( x, -isqrt( (x * x + y * y) >> 8 ));
		
		return angleFromRatio( x, isqrt((x * x + y * y) >> 8 ));
	}
	
	public static final int angleFromRatio( int opp, int adj )
	{
		// A zero adjacent side gives a quarter turn for positive opp and three quarters otherwise,
		// which also avoids dividing by zero.
		if (adj == 0)
			return opp > 0 ? 1024 : 3072;
		
		// The ratio is in 8-bit fixed point and is clamped to 256, so arcTable needs 257 entries.
		// |opp| must stay below 2^23 for the shift.
		int shadow = (opp << 8) / adj;
		
		if ( shadow < 0 )
			shadow = - shadow;
		
		if ( shadow > 0x100 )
			shadow = 0x100;
		
		int baseShadow = arcTable[shadow];
		
		// Quadrant fix-up; results run from -2048 to 2048, not 0 to 4095.
		if ( opp < 0 )
		{
			if ( adj < 0 )
				baseShadow = baseShadow - 2048 ;
			else
				baseShadow = - baseShadow;
		}
		
		else if ( adj < 0 )
			baseShadow = 2048 - baseShadow;
		
		return baseShadow;
	}
	
	public  static final int sqrt( int x )
	{
		// Negative input yields 0.
		if (x < 0)
			return 0;
		
		// sqrt(x * 4^k) = sqrt(x) * 2^k, so each band drops 2k low bits of input and shifts the
		// result left by k. For x = 1000 this is sqrtTable[250] << 1. The table needs 256 entries,
		// and precision falls as x grows.
		if (x < 1 << 8)
			return sqrtTable[x];
		if (x < 1 << 10)
			return sqrtTable[x >> 2] << 1;
		if (x < 1 << 12)
			return sqrtTable[x >> 4] << 2;
		if (x < 1 << 14)
			return sqrtTable[x >> 6] << 3;
		if (x < 1 << 16)
			return sqrtTable[x >> 8] << 4;
		if (x < 1 << 18)
			return sqrtTable[x >> 10] << 5;
		if (x < 1 << 20)
			return sqrtTable[x >> 12] << 6;
		if (x < 1 << 22)
			return sqrtTable[x >> 14] << 7;
		if (x < 1 << 24)
			return sqrtTable[x >> 16] << 8;
		if (x < 1 << 26)
			return sqrtTable[x >> 18] << 9;
		if (x < 1 << 28)
			return sqrtTable[x >> 20] << 10;
		if (x < 1 << 30)
			return sqrtTable[x >> 22] << 11;
		return sqrtTable[x >> 24] << 12;
	}
		
	
	/*====================
		Effects Rendering
	  ====================*/
	
	public static final void drawSlashes(Graphics2 g, int x, int y, int style, int width, int fillColor)
	{
		//store iteration count for drawing a line
		int iterations = width - 3;
		// Style 1 flips vertically, 2 flips horizontally, and 3 and 4 flip both. Styles 1 and 3
		// draw across the other axis. A width of 3 or less draws nothing.
		int swingFlip = 1;
		int swingHorizontal = 1;
		int altAxis = 0;
		

		g.setColor( fillColor );
		
		// The clip is opened to the full screen for the slashes and restored by reapplyClip
		// afterwards.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight); 
		
		switch (style)
		{
			case 1:
				swingFlip = -1;
			break;
			case 2:
				swingHorizontal = -1;
			break;
			case 3:
			case 4:
				swingHorizontal = -1;
				swingFlip = -1;
			break;
			default:
			break;
		}
		
		//vertical axis by default, horizontal axis draws when style is 1 or 3
		if ( style == 1 || style == 3 )
		{
			altAxis = 1;
			x += (swingOffset * swingHorizontal);
		}
		else
			y += (swingOffset * swingFlip);
		
		//iterate through fragments
		for ( int index = 0; index < iterations; index++ )
		{
			if (altAxis == 0)
			{
				g.drawLine(x + (index * swingHorizontal), y + (index * swingFlip), x - (index * swingHorizontal), y + (index * swingFlip));
			}
			else
			{
				g.drawLine(x + (index * swingHorizontal), y + (index * swingFlip), x + (index * swingHorizontal), y - (index * swingFlip));
			}
		}
		
		//restore clip
		BitmapFont.reapplyClip(g);
	}

	public static final int getRowHeight()
	{
		return cellCount + 3;
	}
	
	/**
	 * integer square root, two bits of input per step
	 */
	public static final int isqrt( int n )					
	{
	  // The loop runs 20 times (19 down to 0) and consumes 40 bits: the 32 of n plus 8 zero bits.
	  // The result is therefore floor(16 * sqrt(n)), so isqrt(4) is 32. n is read as unsigned
	  // through >>>. This scaling cancels the >> 8 in angle(), which yields the vector length.
	  int root = 0;
	  int remainders = 0;
	  int remainder = n;
	  int stepsLeft = 19;
	  int temp;
	  do
	  {
		remainders = remainders << 2 | remainder >>> 30;
		remainder = remainder << 2;
		root <<= 1;

		temp = ( ( root << 1 ) + 1 );

		if (remainders >= temp)
		{
			remainders -= temp;
			++root;
		}
	  }
	  while (stepsLeft-- != 0);

	  return root;
	}
	
	public static final int getSwipeDirection(Vector2 swipe)
	{
		//case to separate based on slope direction
		if (swipe.x > 0)
		{
			// An x of zero falls in the 0..2 group. A y beyond half of tableDims[1] in either
			// direction picks an outer direction; otherwise the middle one is returned.
			if (swipe.y < -BilliardsControl.tableDims[1] / 2)
				return 3;
			else if (swipe.y > BilliardsControl.tableDims[1] / 2)
					return 5;
			//centre axis
			else return 4;
		}else
		{
			if (swipe.y < -BilliardsControl.tableDims[1] / 2)
				return 0;
			else if (swipe.y > BilliardsControl.tableDims[1] / 2)
					return 2;
			//centre axis
			else return 1;
		}
	}

	/**
	 * From a fresh start swingOffset repeats 1, 2, 2, 1, 0, 0, because swing steps by one and
	 * reverses when it passes ±1.
	 */
	public static final void updateSway( int timer )
	{
		int maxSwing = 1;
		
		//iterate waveforming variable
		swing += ( maxSwing * swingDir );

		//check if value has gone outside of range
		if ( swing > maxSwing || swing < -(maxSwing) )
		{
			//enforce limit
			swing = maxSwing * swingDir;
			swingDir *= -1;
		}
		
		//update main swing offset
		swingOffset += swing;
	}
	
	/*====================
		Utility
	  ====================*/  
	  
	public static final void writeInt(byte[] dst, int offset, int src)
	{
	    // Big-endian, the order DataInputStream uses; offset + 3 must lie inside dst.
	    dst[offset++] = (byte) ((src >> 24) & 0xFF);
	    dst[offset++] = (byte) ((src >> 16) & 0xFF);
	    dst[offset++] = (byte) ((src >> 8) & 0xFF);
	    dst[offset++] = (byte) ((src) & 0xFF);

	}
	
	public static final int readInt(byte[] buffer, int offset)
	{
	  int value = 0;
	  
	  // Masking with 0xFF stops each byte from sign-extending into the higher bits.
	  value = ((buffer[offset++] & 0xFF) << 24) | 
		((buffer[offset++] & 0xFF) << 16) | 
                ((buffer[offset++] & 0xFF) << 8) | 
             ((buffer[offset++] & 0xFF)); 
	  
	  return value;
	}

	/**
	 * return a random value below mod in magnitude
	 * 
	 * @param mod - exclusive bound, 0 returns 0
	 * @param allowNeg - keep negative results
	 * @return random value
	 */
	public static final int nextRandom(int mod, boolean allowNeg)
	{						
		//return a static value
		if (mod == 0)
		{
			return 0;
		}
		
		// nextInt() % mod keeps the sign of nextInt, so the range is -(|mod|-1) to |mod|-1. The
		// mod == 0 check above avoids an ArithmeticException.
		int rand = random.nextInt() % mod;
		if (!allowNeg)
			rand = Math.abs(rand);
		
		return rand;
	}
}
