import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite: a horizontal strip of equal frames drawn around an anchor point, with an animation
 * that plays a range of frames once or in a loop.
 */
public final class Resources
{
	private final Image image;
	private final int frames, frameWidth, frameHeight, anchorX, anchorY, frameMs;
	private int frame, from, to, elapsed;
	private boolean loop, finished;

	Resources( Image image, int frames, int anchorX, int anchorY, int frameMs )
	{
		this.image = image;
		// At least one frame, so the frame width never divides by zero.
		this.frames = Math.max( 1, frames );
		// Integer division: a 100 px strip of 3 frames gives 33 px frames.
		this.frameWidth = image.getWidth() / this.frames;
		this.frameHeight = image.getHeight();
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.frameMs = frameMs;
		// Starts with all frames played once.
		play( 0, -1, false );
	}

	public final void draw( Graphics g, int x, int y )
	{
		// Subtracting the anchor puts the anchor point at x, y.
		g.drawRegion( image, frame * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE, x - anchorX, y - anchorY,
				Graphics.LEFT | Graphics.TOP );
	}

	/** Draws with the Graphics GameCanvas is painting with. */
	public final void draw( int x, int y )
	{
		draw( GameCanvas.graphics, x, y );
	}

	public final int getWidth()
	{
		return frameWidth;
	}

	public final int getHeight()
	{
		return frameHeight;
	}

	/** How far the top edge lies above the anchor. */
	public final int getTop()
	{
		return anchorY;
	}

	public final int getLeft()
	{
		return -anchorX;
	}

	public final int getRight()
	{
		return frameWidth - anchorX;
	}

	public final int getFrame()
	{
		return frame;
	}

	public final void setFrame( int frame )
	{
		this.frame = Math.max( 0, Math.min( frame, frames - 1 ) );
	}

	/** Rectangle 0 of the current frame: the frame's bounds relative to the anchor. */
	public final FrameRect getRect( int index )
	{
		// index is ignored; every index gives the whole frame.
		return new FrameRect( -anchorX, -anchorY, frameWidth, frameHeight );
	}

	public final void update( int ms )
	{
		// frameMs of zero or less keeps the frame still.
		if( finished || frameMs <= 0 )
			return;
		elapsed += ms;
		// A large step catches up several frames. Example: frameMs 100, ms 250 gives two steps
		// with 50 left.
		while( elapsed >= frameMs && !finished )
		{
			elapsed -= frameMs;
			if( frame < to )
				frame++;
			else if( loop )
				frame = from;
			else
				finished = true;
		}
	}

	/** Plays frames from..to (-1: the last frame), once or in a loop. */
	public final void play( int from, int to, boolean loop )
	{
		this.from = from;
		this.to = to == -1 ? frames - 1 : to;
		this.loop = loop;
		// Unlike setFrame, from is not clamped here.
		frame = from;
		elapsed = 0;
		finished = false;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final void reset( int frame )
	{
		setFrame( frame );
		elapsed = 0;
		// Clearing finished lets a finished animation run again.
		finished = false;
	}
}
