package unnamed;

/**
 * Spin of the cue strike, read from the spin pad (JoystickPad.spinX/spinY/elevation):
 * side spin, follow (+) or draw (-), and the cue elevation.
 */
public final class Config {
	public static int spinX;
	public static int spinY;
	public static int elevation;

	//The spin of the last shot, for the tips
	public static int savedSpinX;
	public static int savedSpinY;
	public static int savedElevation;
	public static boolean spinUsed;

	/** Keep the spin just played and take the pad's current setting for the next strike. */
	public static void update() {
		// The spin in use is kept before the pad is read, so the saved values are always one shot
		// behind.
		savedSpinX = spinX;
		savedSpinY = spinY;
		savedElevation = elevation;
		spinX = JoystickPad.spinX;
		spinY = JoystickPad.spinY;
		elevation = JoystickPad.elevation;
	}
}
