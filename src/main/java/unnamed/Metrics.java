/*
 * Groups public, mutable integer edges, size, padding and gap with three private zero-built
 * Vector2 values.
 */
package unnamed;

public class Metrics {

	private final Vector2 topLeft = new Vector2( 0, 0, 0 );
	private final Vector2 bottomRight = new Vector2( 0, 0, 0 );
	private final Vector2 origin = new Vector2( 0, 0, 0 );
	
	/**
	 * Each field is set independently; nothing here keeps width or height matching the edges.
	 */
	public int left, top, right, bottom, width, height;

	public int paddingX;
	public int paddingY;
	
	public int gap;
	
}
