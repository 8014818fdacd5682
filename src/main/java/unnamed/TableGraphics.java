/*
 * Holds rail and pocket name tables, two logging hooks, and a helper that fills a rectangle in one
 * colour.
 */
package unnamed;

public class TableGraphics {
	
	public static final String[] railNames = {
		"BAULK RAIL", "BAULK_LEFT_RAIL", "BOTTOM_LEFT_RAIL", "BOTTOM_RAIL",
		"BOTTOM_RIGHT_RAIL", "BAULK_RIGHT_RAIL", "POCKET_RAIL"
	};
	
	public static final String[] pocketNames = {
		"BAULK_RIGHT_POCKET", "RIGHT_POCKET", "BOTTOM_RIGHT_POCKET",
		"BAULK_LEFT_POCKET", "LEFT_POCKET", "BOTTOM_LEFT_POCKET"
	};

	public static final void debugLog(String message) {
	}
	
	public static final void logEvent(String message) {
	}
	
	/**
	 * Opens the clip to the whole screen so an earlier clip cannot cut the fill, then calls
	 * BitmapFont.reapplyClip.
	 */
	public static final void drawTable(Graphics2 g, int x, int y, int width, int height, int color) {
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(color);
		g.fillRect(x, y, width, height);
		BitmapFont.reapplyClip(g);
	}
}
