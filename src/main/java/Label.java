import javax.microedition.lcdui.Graphics;

/**
 * The caption of a panel: one line in a filled box, scrolling when wider than the box.
 */
public final class Label
{
	private final String text;
	private final int x, y, anchor, width;

	public Label( String text, int x, int y, int anchor, int width )
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.anchor = anchor;
		this.width = width;
	}

	public final void paint( Graphics g )
	{
		Listener font = StringTable.headerFont;
		// One pixel of fill above and below the font.
		int h = font.getHeight() + 2;
		// The box is the text width plus 4 px each side, but never wider than the given width.
		int w = Math.min( width, font.stringWidth( text ) + 8 );
		// Anchor 3 (HCENTER | VCENTER) centres the box on x and y; otherwise x, y is its top left.
		int left = ( anchor & Graphics.HCENTER ) != 0 ? x - w / 2 : x;
		int top = ( anchor & Graphics.VCENTER ) != 0 ? y - h / 2 : y;
		g.setColor( 0x00D16C );
		g.fillRect( left, top, w, h );
		g.setColor( 0 );
		// The border lies one pixel outside the fill.
		g.drawRect( left - 1, top - 1, w + 1, h + 1 );
		// Clipping at w - 4 leaves 2 px each side; wider text scrolls.
		font.drawClipped( g, text, left + w / 2, top + 1, Graphics.HCENTER | Graphics.TOP, w - 4 );
	}
}
