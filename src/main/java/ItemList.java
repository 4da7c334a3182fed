/*
 * Lays out and paints a header above rows kept in the parallel arrays lines, icons and wrapped.
 * Each setter re-wraps every line through updateLayout at the width minus the margins and any
 * icon, and paint and contentHeight walk the rows adding rowHeight. Soft keys work in three steps:
 * show makes this list the shown one and puts values on the soft keys, handleKey keeps a type-3
 * command only for the shown list, and update hands that command back once, paired with the
 * selected row.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one list and form widget: a header over rows of text and icons. Kind 0 is a list whose
 * selected row is highlighted and moved with up and down; kind 1 is text that scrolls with up and
 * down. Its two values are soft-key commands. The spacing is kept between the lines of a row, and
 * twice over above and below the rows.
 */
public final class ItemList
{
	/** The list whose values are on the soft keys and that receives soft-key presses. */
	static ItemList shown;
	/**
	 * A row whose text and icon are both null is skipped and takes no height.
	 */
	String[] lines = new String[ 0 ];
	/** Commands for soft key 1 and soft key 3, -1 when unset. */
	int[] values = { -1, -1 };
	/** [0] least row height, [1] gap between rows. */
	int[] cellSizes = new int[ 2 ];
	int highlightColor = 0xFFE000;
	int selected;
	/**
	 * Rows in use, one past the highest row set; selection wraps within it.
	 */
	int count;
	/**
	 * Makes the next update re-wrap every line.
	 */
	boolean forceUpdate;
	private int kind, spacing, mode;
	private Image[][] icons = new Image[ 0 ][];
	private Vector[] wrapped = new Vector[ 0 ];
	private String header;
	private Image headerImage;
	private int headerAlign;
	private Listener headerFont = StringTable.headerFont, itemFont = StringTable.textFont, selectedFont = StringTable.textFont;
	private int x, y, width = 176, height = 204;
	private int scrollY;
	/**
	 * The soft-key command waiting for update, -1 for none.
	 */
	private int pendingCommand = -1;

	public final void init( int kind, int count, int spacing )
	{
		this.kind = kind;
		this.spacing = spacing;
		// count starts at 0 even though the arrays hold count rows; setItem raises it as rows are
		// filled.
		this.count = 0;
		lines = new String[ count ];
		icons = new Image[ count ][];
		wrapped = new Vector[ count ];
		selected = 0;
		scrollY = 0;
	}

	public final void setHeader( String text, Image image, int align )
	{
		header = text;
		headerImage = image;
		headerAlign = align;
	}

	public final void setItem( int i, int kind, String text, Image[] images, int value )
	{
		// Lines and icons are copied into the larger arrays; wrapped is only made larger, as
		// updateLayout fills every entry right after.
		if( i >= lines.length )
		{
			String[] newLines = new String[ i + 1 ];
			Image[][] newIcons = new Image[ i + 1 ][];
			System.arraycopy( lines, 0, newLines, 0, lines.length );
			System.arraycopy( icons, 0, newIcons, 0, icons.length );
			lines = newLines;
			icons = newIcons;
			wrapped = new Vector[ i + 1 ];
		}
		lines[ i ] = text;
		icons[ i ] = images;
		count = Math.max( count, i + 1 );
		updateLayout( false );
	}

	public final void setText( int i, String text )
	{
		lines[ i ] = text;
		updateLayout( false );
	}

	public final void setFonts( Listener header, Listener items, Listener selected )
	{
		if( header != null )
			headerFont = header;
		if( items != null )
			itemFont = items;
		if( selected != null )
			selectedFont = selected;
		updateLayout( false );
	}

	/** Mode 2 centres the rows. */
	public final void setMode( int mode )
	{
		this.mode = mode;
	}

	public final void setBounds( int x, int y, int w, int h )
	{
		this.x = x;
		this.y = y;
		layout( w, h, false );
	}

	public final void layout( int w, int h, boolean keepScroll )
	{
		width = w;
		height = h;
		// Without keepScroll the content goes back to the top.
		if( !keepScroll )
			scrollY = 0;
		updateLayout( false );
	}

	/** The height the content needs at width w, at most maxH. */
	public final int measureHeight( int w, int maxH )
	{
		// The width stays as given, so later layout uses it too.
		width = w;
		updateLayout( false );
		return Math.min( contentHeight(), maxH );
	}

	/** Wraps every line again at the current width. */
	public final void updateLayout( boolean unused )
	{
		// 2 px margin each side, and an icon takes its width plus 2: width 176 with a 16 px icon
		// leaves 154 px of text.
		int textWidth = width - 4;
		for( int i = 0; i < lines.length; i++ )
		{
			Image icon = icon( i );
			wrapped[ i ] = fontOf( i ).wrap( lines[ i ], icon == null ? textWidth : textWidth - icon.getWidth() - 2 );
		}
	}

	public final void refresh()
	{
		updateLayout( false );
		// The soft keys are rewritten only when a command is set.
		if( values[ 0 ] != -1 || values[ 1 ] != -1 )
			putOnSoftKeys();
	}

	public final void show()
	{
		shown = this;
		putOnSoftKeys();
	}

	/** {selected, command} once after a soft key was pressed while this list is shown, else null. */
	public final int[] update( int ms )
	{
		if( forceUpdate )
		{
			forceUpdate = false;
			updateLayout( false );
		}
		// A list that is not shown never reports; a command is returned once and then cleared.
		if( pendingCommand == -1 || shown != this )
			return null;
		int[] result = { selected, pendingCommand };
		pendingCommand = -1;
		return result;
	}

	/** Type 3 is a soft-key command; types 0 (press) and 1 (release) are keys. */
	public final void handleKey( int key, int type )
	{
		if( type == 3 )
		{
			if( shown == this )
				pendingCommand = key;
			return;
		}
		if( type != 0 )
			return;
		int action = Platform.mapKey( key );
		// Action 50 moves up, 56 down; others do nothing.
		int step = action == 50 ? -1 : action == 56 ? 1 : 0;
		if( step == 0 )
			return;
		if( kind == 0 && count > 0 )
			selected = ( selected + step + count ) % count;
		else if( kind == 1 )
			scrollY = Math.max( 0, Math.min( scrollY + step * itemFont.getHeight(), contentHeight() - height ) );
	}

	public final void paint( Graphics g )
	{
		paint( g, x, y );
	}

	public final void paint( Graphics g, int px, int py )
	{
		// The caller's clip is kept and restored at the end, as clipRect can only narrow it.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect( px, py, width, height );
		int rowY = py;
		if( header != null || headerImage != null )
		{
			// A centred header is anchored at the middle; a left header's text moves past its
			// image.
			int hx = headerAlign == Graphics.HCENTER ? px + width / 2 : px + 2;
			if( headerImage != null )
			{
				g.drawImage( headerImage, px + 2, rowY, Graphics.LEFT | Graphics.TOP );
				if( headerAlign != Graphics.HCENTER )
					hx += headerImage.getWidth() + 2;
			}
			headerFont.drawString( g, header, hx, rowY, headerAlign == Graphics.HCENTER ? Graphics.HCENTER | Graphics.TOP : Graphics.LEFT | Graphics.TOP );
			rowY += headerHeight();
		}
		// Two spacings above the first row, shifted up by the scroll.
		rowY += spacing * 2 - scrollY;
		for( int i = 0; i < lines.length; i++ )
		{
			if( lines[ i ] == null && icon( i ) == null )
				continue;
			int h = rowHeight( i );
			if( kind == 0 && i == selected )
			{
				g.setColor( highlightColor );
				// The highlight leaves out the gap below the row.
				g.fillRect( px, rowY, width, h - cellSizes[ 1 ] );
			}
			paintRow( g, i, px, rowY, h - cellSizes[ 1 ] );
			rowY += h;
		}
		g.setClip( cx, cy, cw, ch );
	}

	private void paintRow( Graphics g, int i, int px, int rowY, int h )
	{
		Listener font = fontOf( i );
		Vector rows = wrapped[ i ];
		int textWidth = 0;
		for( int r = 0; r < rows.size(); r++ )
			textWidth = Math.max( textWidth, font.stringWidth( (String) rows.elementAt( r ) ) );
		Image icon = icon( i );
		// The 2 px gap after the icon is only kept when there is text.
		int iconWidth = icon == null ? 0 : icon.getWidth() + ( textWidth > 0 ? 2 : 0 );
		// Mode 2 centres the icon and widest line as one block: width 176 with 60 px of text and
		// no icon starts at px + 58.
		int left = mode == 2 ? px + ( width - iconWidth - textWidth ) / 2 : px + 2;
		if( icon != null )
			g.drawImage( icon, left, rowY + ( h - icon.getHeight() ) / 2, Graphics.LEFT | Graphics.TOP );
		// The row's lines and the spacing between them are centred vertically in the row.
		int textHeight = rows.size() * font.getHeight() + ( rows.size() - 1 ) * spacing;
		int ty = rowY + ( h - textHeight ) / 2;
		for( int r = 0; r < rows.size(); r++, ty += font.getHeight() + spacing )
		{
			String text = (String) rows.elementAt( r );
			if( mode == 2 )
				font.drawString( g, text, left + iconWidth + ( textWidth - font.stringWidth( text ) ) / 2, ty, Graphics.LEFT | Graphics.TOP );
			else
				font.drawString( g, text, left + iconWidth, ty, Graphics.LEFT | Graphics.TOP );
		}
	}

	public final void release()
	{
		// Only this list's own claim on the soft keys is dropped; another shown list keeps it.
		if( shown == this )
			shown = null;
		lines = new String[ 0 ];
		icons = new Image[ 0 ][];
		wrapped = new Vector[ 0 ];
		count = 0;
	}

	private void putOnSoftKeys()
	{
		Platform.clearCommands();
		Platform.addCommand( values[ 0 ], 0 );
		Platform.addCommand( values[ 1 ], 0 );
	}

	private Listener fontOf( int i )
	{
		return kind == 0 && i == selected ? selectedFont : itemFont;
	}

	private Image icon( int i )
	{
		// Only the first image of a row is drawn.
		return icons[ i ] == null || icons[ i ].length == 0 ? null : icons[ i ][ 0 ];
	}

	private int headerHeight()
	{
		int h = header != null ? headerFont.getHeight() + 2 : 0;
		return headerImage != null ? Math.max( h, headerImage.getHeight() + 2 ) : h;
	}

	private int rowHeight( int i )
	{
		Vector rows = wrapped[ i ];
		int textHeight = rows == null || rows.size() == 0 ? 0 : rows.size() * fontOf( i ).getHeight() + ( rows.size() - 1 ) * spacing;
		Image icon = icon( i );
		// At least cellSizes[0], plus the gap: a 22 px minimum with one 14 px line and a 4 px gap
		// gives 26.
		int h = Math.max( cellSizes[ 0 ], Math.max( textHeight, icon == null ? 0 : icon.getHeight() ) );
		return h + cellSizes[ 1 ];
	}

	private int contentHeight()
	{
		// Two spacings above the rows and two below.
		int h = headerHeight() + spacing * 4;
		for( int i = 0; i < lines.length; i++ )
			if( lines[ i ] != null || icon( i ) != null )
				h += rowHeight( i );
		return h;
	}
}
