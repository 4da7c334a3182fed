/*
 * Draws a centred panel that grows open, shows a list of text lines with an optional caption, and
 * shrinks away when dismissed. The constructors and show methods fill an ItemList and call layout
 * to size it, while the caller drives update, paint and handleKey each frame. The state moves from
 * BUILDING to BUILT as progress climbs to its maximum, then from DESTROYING back to NONE, and
 * painting and key handling depend on both state and progress. A timed mode counts bonus or target
 * values up on screen after the panel opens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BuildingPanel
{
	/**
	 * Lifecycle states: update moves BUILDING to BUILT, dismiss starts DESTROYING, and reaching
	 * zero progress while closing gives NONE.
	 */
	public static final int NONE = 0, BUILDING = 1, BUILT = 2, DESTROYING = 3;
	/**
	 * Style values also index barColors, so any style used must be from 0 to 3.
	 */
	public static final int PANEL_NORMAL = 0, PANEL_RED = 1, PANEL_PURPLE = 2, PANEL_BROWN = 3;
	
	/**
	 * Full progress value, 300; the box reaches full size here and BUILDING ends.
	 */
	private static final int MAX_PROGRESS = 150 * 2;
	/**
	 * isDone reports true once timer reaches this many milliseconds.
	 */
	private static final int MAX_TIME = 3000;
	
	// progress below which nothing is painted
	private static final int PROGRESS_CHANGE	= 75;
	
	/**
	 * Every entry works out to 0xFFFFFF, so all styles fill the box with the same colour.
	 */
	private static final int[] barColors = { 0xFF << 16 | 0xFF << 8 | 0xFF, 0xFF << 16 | 0xFF << 8 | 0xFF, 0xFF << 16 | 0xFF << 8 | 0xFF, 0xFF << 16 | 0xFF << 8 | 0xFF };
	
	private int barWidth, barHeight, barY;
	private int state, progress, elapsed, style;
	private ItemList form;
	private Label caption;
	
	private boolean timed = false;
	/**
	 * The timed tally runs for 2000 ms after a 1000 ms pause, so with buildBonus 50 and perfectBonus 20 the
	 * sum reads 50 at 2000 ms and 70 at 3000 ms.
	 */
	private int target, buildBonus, perfectBonus;
	/**
	 * Milliseconds counted by update while the panel is BUILT in timed mode; expire jumps it past
	 * MAX_TIME.
	 */
	private int timer;

	/**
	 * Starts in BUILDING with zero progress, so the panel grows open over the next updates; barY
	 * centres the bar on y 102, giving 72 for h 60. A height of -1 marks the height as unknown,
	 * for layout to measure.
	 */
	BuildingPanel( int w, int h, int style )
	{
		barWidth = w;
		barHeight = h;
		this.style = style;
		
		// bar position
		barY = 102 - (h >> 1);
		
		progress = 0;
		state = BUILDING;
		form = null;
	}
	
	BuildingPanel( int x, String text )
	{
		// Passes the text as the description with no title, so the panel shows that text as its
		// only line.
		this( 140, -1, BUILDING, -1, null, text, -1 );
	}

	BuildingPanel( int width, int topCommand, int mode, int panelStyle, String title, String description, int okCommand )
	{
		this( width, -1, BUILDING );		
		
		form = new ItemList();
		form.init( 1, 4, 3 );
		form.setFonts( StringTable.headerFont, GameCanvas.font, StringTable.highlightFont );
		form.setMode( 2 );
		form.setFonts( StringTable.textFont, StringTable.highlightFont, null );

		// The description line is added whenever there is no title or there is a description, so a
		// titled panel with a null description has an empty form.
		if( title == null || description != null )
				form.setItem( 0, 1, description, (Image[]) null, -1 );
		
		// set up final form's layout and extents
		barHeight = form.measureHeight( width, 153 );
		form.layout( width, barHeight, false );
		// Centres the measured form on y 102, so a form 80 high gives barY 62.
		barY = 102 - barHeight / 2;
		form.refresh();
		
		if( title != null )
		{
			// the purple style places its caption higher
			int captionY = ( this.style == PANEL_PURPLE ? ( barY * 70 ) / 100 : barY );
					
			// The caption is centred on x 88 at the chosen height and is as wide as the panel.
			caption = new Label( title, 88, captionY, 3, width );
		}
	}

	BuildingPanel( Listener font, int width, String title, int floors, int blocks, int coins, int record )
	{
		this( 140, -1, BUILDING );
		
		form = new ItemList();
		form.init( 1, 4, 3 );
		if( font != null )
			form.setFonts( font, font, font );
		else
			form.setFonts( StringTable.headerFont, StringTable.textFont, StringTable.highlightFont );
		form.setMode( 2 );
		
		// i advances only for lines actually added, so values passed as -1 leave no gaps.
		int i = 0;
		form.setItem( i++, 1, StringTable.floorsLabel + " " + floors, (Image[]) null, -1 );
		if( blocks != -1 )
			form.setItem( i++, 1, StringTable.blocksLabel + " " + blocks, (Image[]) null, -1 );
		if( coins != -1 )
		{
			// A blank line separates the coin line, which carries the coin icons.
			form.setItem( i++, 1, "", (Image[]) null, -1 );
			form.setItem( i++, 1, "+ " + coins, Sprites.getIcons( -1 ), -1 );
		}
		if( record != -1 )
			form.setItem( i, 1, StringTable.recordLabel + " " + record, (Image[]) null, -1 );
		
		// barHeight is still -1 from the delegated constructor, so layout measures and places the
		// form.
		layout();
		
		// The caption is created after layout because barY is only final then.
		caption = new Label( title, 88, barY, 3, 140 );
	}

	/**
	 * Replaces the form with a win or lose result: a non-negative coin count counts as a win, and
	 * showCoins adds a blank line and the coin line beneath it.
	 */
	public final void showResult( Listener font, String title, int coins, boolean showCoins )
	{		
		form = new ItemList();
		form.init( 1, 3, 3 );
		form.setFonts( font, font, font );
		form.setMode( 2 );

		if( coins >= 0 )
		{
			form.setItem( 0, 1, StringTable.winLabel, (Image[]) null, -1 );
			if( showCoins )
			{
				form.setItem( 1, 1, "", (Image[]) null, -1 );
				form.setItem( 2, 1, "+ " + coins, Sprites.getIcons( -1 ), -1 );
			}	
		}
		else
			form.setItem( 0, 1, StringTable.loseLabel, (Image[]) null, -1 );
		
		layout();
		
		// setCaption reads barY, so it must follow layout.
		setCaption( title );
	}
	
	private void setCaption( String title )
	{
		caption = new Label( title, 88, barY, 3, barWidth );
	}
	
	/**
	 * Sizes the form in one of two ways: with no height yet (-1) it measures the form, keeps that
	 * height and centres it above the bottom bar; otherwise it lays the form into the existing
	 * height. With a bottom bar of 20 and a height of 60, barY is (194 >> 1) - 30 = 67.
	 */
	private void layout()
	{
		if( barHeight == -1 )
		{
			// layout the form
			int height = form.measureHeight( barWidth, 153 );
			form.layout( barWidth, height, false );
			barHeight = height;
			
			barY = ( ( 204 - Platform.getBottomBarHeight() / 2 ) >> 1 ) - ( height >> 1 );	
		}
		else	// adjust form layout to fit bar
		{
			form.layout( barWidth, barHeight, false );
		}
			
		form.refresh();
	}

	public final void showStatus( int section, boolean built )
	{
		form = new ItemList();
		form.init( 1, 5, 3 );
		form.setFonts( GameCanvas.font, GameCanvas.font, GameCanvas.font );
		form.setMode( 2 );
		
		int i = 0;
		// Picks one of two strings by built and formats it into the heading line.
		String upper = ( built ? Platform.getString( 77 ) : Platform.getString( 78 ) );
		form.setItem( i++, 1, Platform.format( Platform.getString( 200 ), new String[] { upper }), (Image[]) null, -1 );
		if (built) {
			form.setItem( i++, 1, "", Sprites.getIcons( 0x4008F ), -1);
			form.setItem( i++, 1, Platform.format(Platform.getString( 202 ), new String[]{ Platform.getString( Session.sectionTitleIds[section] )}), (Image[]) null, -1 );
		} else {
			form.setItem( i++, 1, "", Sprites.getIcons( 0x4008E ), -1);
			form.setItem( i++, 1, Platform.format(Platform.getString( 201 ), new String[]{ Platform.getString( Session.sectionTitleIds[section] )}), (Image[]) null, -1 );
		}

		layout();
		
		setCaption( Platform.getString( 199 ) );
	}
	
	public final void showTimedPanel( Listener font, String title, int floors, int target, int buildBonus, int perfectBonus )
	{		
		form = new ItemList();
		form.init( 1, 5, 3 );
		form.setFonts( font, font, font );
		form.setMode( 2 );
		
		int i = 0;
		form.setItem( i++, 1, StringTable.floorsLabel + " " + floors, (Image[]) null, -1 );
		if ( target < 0 )
		{
			form.setItem( i++, 1, StringTable.buildBonusLabel + " " + buildBonus, (Image[]) null, -1 );
			form.setItem( i++, 1, StringTable.perfectBonusLabel + " " + perfectBonus, (Image[]) null, -1 );
		}
		// The total line starts at 0 and update rewrites it through setLine.
		form.setItem( i, 1, "0", Sprites.getIcons( -1 ), -1 );
		
		this.target = target;
		this.buildBonus = buildBonus;
		this.perfectBonus = perfectBonus;
		timed = true;
		timer = 0;
		
		layout();		
		setCaption( title );
	}
	
	public final boolean isDone()
	{
		if ( timer >= MAX_TIME )
			return true;

		return false;
	}

	/**
	 * Pushes timer past MAX_TIME so isDone answers true at once.
	 */
	public final void expire() 
	{
		timer = 5000;
	}
	
	/**
	 * Writes straight into the form's line text and lays it out again; does nothing when there is
	 * no form.
	 */
	private void setLine( int line, String text )
	{
		if ( form != null )
		{
			form.lines[ line ] = text;
			form.updateLayout( false );
		}
	}
	
	public final void paint(Graphics g)
	{
		// Nothing shows in the first quarter of progress, 75 of 300, both while opening and while
		// closing.
		if ( progress < PROGRESS_CHANGE )
			return;
		
		if ( style != PANEL_BROWN )
		{
			// the box grows with the progress
			int w, h, x, y;
			// Box size scales with progress, so at 150 of 300 a bar 140 wide is drawn 70 wide; x
			// keeps it centred on 88.
			w = Math.min( barWidth, (barWidth * Math.abs(progress) ) / MAX_PROGRESS );
			h = Math.min( barHeight, ( barHeight * Math.abs(progress) ) / MAX_PROGRESS );
			x = 88 - (w >> 1);
			y = barY;

			g.setColor( barColors[ style ] );
			g.fillRect( x, y, w, h );	
			g.setColor( 0 );
			// The outline sits one pixel outside the filled area.
			g.drawRect( x - 1, y - 1, w + 1, h + 1 );
		}

		if( form != null )
		{			
			// Text and caption appear only once the panel is fully open, not while it grows or
			// shrinks.
			if ( state == BUILT )
			{
				int offset = StringTable.greyFont.getHeight() >> 2;
				
				int offsetY = 0;
				// The red style without a caption draws the text flush with barY; other cases
				// shift it down by a quarter of a grey font line.
				offsetY = (style == PANEL_RED && caption == null) ? 0:offset;
				
				form.paint( g, 88 - barWidth / 2, (barY + offsetY) );

				if ( caption != null )
					 caption.paint( g );
			}
		}
	}
	
	/**
	 * Advances the panel by delta milliseconds and returns true only on the frame the closing
	 * panel reaches zero progress, so the caller can drop it then.
	 */
	public final boolean update(int delta)
	{
		switch( state )
		{
			case BUILDING:				
				progress = Math.min( progress + delta, MAX_PROGRESS );
				
				if ( progress == MAX_PROGRESS )
				{
					setState( BUILT );
				}
				break;				
					
			case BUILT:
				elapsed += delta;
				if ( form != null )
					form.update( delta );
				if ( caption != null )
					Listener.advance( delta );

				if ( timed )
				{
					int a = 0, b = 0;
					
					timer += delta;
					// For the first 1000 ms after opening the lines keep their starting values.
					if ( timer > 1000 )
					{
						if ( perfectBonus >= 0 )
						{
							// For the first 1000 ms the build bonus runs into the total, then for
							// the next 1000 ms the perfect bonus does; clamping at 2000 stops any
							// overshoot.
							int tallyTime = Math.min( 2000, timer - 1000 );
	
							a = ( tallyTime >= 1000 ? buildBonus : (tallyTime * buildBonus) / 1000 );
							b = ( tallyTime >= 1000 ? ((tallyTime - 1000) * perfectBonus) / 1000 : 0 );
	
							setLine( 1, StringTable.buildBonusLabel + " " + (buildBonus - a) );
							setLine( 2, StringTable.perfectBonusLabel + " " + (perfectBonus - b) );
							setLine( 3, "" + (a + b) );
							// Once the full sum is shown and keys 1 and 3 are not held, keys are
							// cleared and form slot 0 is set to 1.
							if ( (a + b) >= buildBonus + perfectBonus && Platform.getKeyState( 1 ) != 1 && Platform.getKeyState( 3 ) != 1 )
							{
								Platform.clearKeys();
								setItemValue( 1, 0 );
							}
						}
						else
						{
							// A single value counts up to target over 2000 ms, so with target
							// 500 it reads 250 at 2000 ms.
							a = Math.min( 2000, timer - 1000 ) * target / 2000;
													
							setLine( 1, "" + a );							
							if ( a >= target && Platform.getKeyState( 1 ) != 1 && Platform.getKeyState( 3 ) != 1 )
							{
								Platform.clearKeys();
								setItemValue( 1, 0 );
							}
						}
					}
				}
				break;
				
			case DESTROYING:
				// Shrinks from the full 300 back to 0, clamped so progress never goes negative.
				progress = Math.max( progress - delta, 0 );
				
				if ( progress == 0 )
				{
					setState( NONE );
					return true;
				}
				break;
		}
		
		return false;
	}
	
	public final void handleKey(int key, int event)
	{
		// Keys are ignored while the panel is opening or closing.
		if ( state == BUILT )
		{
			switch( event )
			{
				case 0:
				case 1:
					// Action 53 dismisses on event 0 only; every other action goes to the form.
					switch( Platform.mapKey(key) )
					{					
						case 53:
							if (event == 0)
							{
								dismiss();
								return;
							}
							break;

						default:
							if( form != null )
							{
								form.handleKey( key, event );
								return;
							}
							break;
					}
					break;

				// Event 3 always dismisses, whatever the key.
				case 3:
					dismiss();
					break;
			}
		}
	}

	/**
	 * Stops the tally, clears key state and starts closing; the whole screen is marked for repaint
	 * because the panel's area shrinks.
	 */
	public final void dismiss()
	{
		timed = false;
		Platform.clearKeys();
		setState( DESTROYING );
		GameCanvas.fullRepaint = true;
	}

	private void setState( int newState )
	{
		// Entering BUILT always shows the full box, even when progress had not yet reached its
		// maximum.
		if( newState == BUILT )
			progress = MAX_PROGRESS;
		state = newState;
	}
	
	public final int getState()
	{
		return state;
	}
	
	/**
	 * The arguments are value then slot, and the form must already exist.
	 */
	public final void setItemValue( int value, int slot )
	{
		form.values[ slot ] = value;
		form.refresh();
	}
	
	/**
	 * Restarts the growth from nothing without changing state.
	 */
	public final void resetProgress()
	{
		progress = 0;
	}
}
