import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a colour. Text wider than its box scrolls by the shared scroll position.
 */
public final class Listener
{
	/** Scroll position of clipped text, in milliseconds of scrolling. */
	static int scroll;
	/** Pixels a second that clipped text scrolls. */
	private static final int SCROLL_SPEED = 30;
	/** Gap in pixels before a scrolling text starts again. */
	private static final int SCROLL_GAP = 20;
	private final Font font;
	private final int color;

	public Listener( Font font, int color )
	{
		this.font = font;
		this.color = color;
	}

	public final int getHeight()
	{
		return font.getHeight();
	}

	public final int stringWidth( String s )
	{
		return s == null ? 0 : font.stringWidth( s );
	}

	public final void drawString( Graphics g, String s, int x, int y, int anchor )
	{
		if( s == null )
			return;
		g.setFont( font );
		g.setColor( color );
		g.drawString( s, x, y, anchor );
	}

	/** One line clipped to width; a wider text scrolls from the left edge of the box. */
	public final void drawClipped( Graphics g, String s, int x, int y, int anchor, int width )
	{
		int textWidth = stringWidth( s );
		if( textWidth <= width )
		{
			drawString( g, s, x, y, anchor );
			return;
		}
		// Left edge of the box: centred on x for HCENTER, ending at x for RIGHT.
		int left = ( anchor & Graphics.HCENTER ) != 0 ? x - width / 2 : ( anchor & Graphics.RIGHT ) != 0 ? x - width : x;
		// The caller's clip is saved here and restored at the end, so this clip does not leak out.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// The clip spans from one font height above y to two below, so any vertical anchor keeps
		// the line inside.
		g.clipRect( left, y - font.getHeight(), width, font.getHeight() * 3 );
		// Scroll is in ms and moves 30 px a second, wrapping every text width plus the gap.
		// Example: scroll 5000, text 100 wide: 150 % 120 = 30 px.
		int offset = scroll * SCROLL_SPEED / 1000 % ( textWidth + SCROLL_GAP );
		// Only the vertical anchor is kept, because the left edge is already worked out.
		int vertical = anchor & ( Graphics.TOP | Graphics.BASELINE | Graphics.BOTTOM );
		drawString( g, s, left - offset, y, Graphics.LEFT | vertical );
		// A second copy one text width plus the gap behind makes the loop seamless.
		drawString( g, s, left - offset + textWidth + SCROLL_GAP, y, Graphics.LEFT | vertical );
		g.setClip( cx, cy, cw, ch );
	}

	/** Word-wrapped text; a backslash followed by n breaks the line. */
	public final void drawWrapped( Graphics g, String s, int x, int y, int anchor, int width )
	{
		Vector lines = wrap( s, width );
		for( int i = 0; i < lines.size(); i++ )
			drawString( g, (String) lines.elementAt( i ), x, y + i * getHeight(), anchor );
	}

	/** The lines of s wrapped at width. */
	final Vector wrap( String s, int width )
	{
		Vector lines = new Vector();
		if( s == null )
			return lines;
		int start = 0;
		while( true )
		{
			// This is the two-character sequence backslash and n, not a newline; start skips both.
			int end = s.indexOf( "\\n", start );
			String part = s.substring( start, end == -1 ? s.length() : end );
			wrapLine( part, width, lines );
			if( end == -1 )
				return lines;
			start = end + 2;
		}
	}

	private void wrapLine( String s, int width, Vector lines )
	{
		String line = "";
		int pos = 0;
		while( pos < s.length() )
		{
			int space = s.indexOf( ' ', pos );
			String word = s.substring( pos, space == -1 ? s.length() : space );
			pos = space == -1 ? s.length() : space + 1;
			String joined = line.length() == 0 ? word : line + " " + word;
			// The first word of a line is never moved, so a word wider than width stays alone,
			// unbroken.
			if( line.length() > 0 && stringWidth( joined ) > width )
			{
				lines.addElement( line );
				line = word;
			}
			else
				line = joined;
		}
		// The last line is always added, so an empty string gives one empty line.
		lines.addElement( line );
	}

	/** Moves the shared scroll on by ms. */
	static void advance( int ms )
	{
		// Wrapping at 1000000 ms keeps scroll * SCROLL_SPEED inside int range.
		scroll = ( scroll + ms ) % 1000000;
	}
}
