/**
 * A rectangle of a sprite frame, relative to the sprite's anchor.
 */
public final class FrameRect
{
	/**
	 * x and y are offsets from the sprite's anchor, not screen positions; add the anchor before
	 * drawing.
	 */
	public int x, y, width, height;

	FrameRect( int x, int y, int width, int height )
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
