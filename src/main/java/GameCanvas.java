/*
 * Runs the game from one thread: run calls step about every 40 ms with the elapsed time, then
 * repaints and sleeps out the rest of the frame. step, the key handlers and paint are synchronized
 * and each switches on screen, so the shown screen alone gets time, keys and paint. Screens return
 * result codes that step turns into screen changes: a board result can open a minigame, and a
 * minigame result returns to the board or to the menu. Saves are deferred through saveRequested
 * and run at the end of a step.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main loop: runs the screen shown (trial, menu, board, minigame or more games) about 25
 * times a second, hands it the keys and paints it above the soft-key bar.
 */
public final class GameCanvas extends Canvas implements Runnable, EventSink
{
	/**
	 * The values of screen; each switch below has one case per value.
	 */
	static final int TRIAL = 0, MENU = 1, BOARD = 2, MINIGAME = 3, LINKS = 4;
	/**
	 * 40 ms a frame gives the about 25 frames a second the loop aims at.
	 */
	private static final int FRAME_MS = 40;
	/** Board loading is done once enterState has run this many entries. */
	private static final int LOAD_STEPS = 8;
	static GameCanvas instance;
	static Listener font;
	static boolean challengeActive;
	/**
	 * Cleared at the end of every paint.
	 */
	static boolean fullRepaint;
	/**
	 * Set by hideNotify, report and GameMidlet.onSuspend; step saves Data and Profile and clears
	 * it.
	 */
	static boolean saveRequested;
	/** The Graphics being painted with. */
	static Graphics graphics;
	int screen;
	TrialScreen trial;
	ItemList menu;
	Game game;
	StringTable minigame;
	/** The screen the trial screen interrupted, and the soft keys it had. */
	private int returnScreen = MENU;
	private final int[] returnCommands = new int[ 2 ];
	/**
	 * Starts at LOAD_STEPS so no board is loading; loadBoard sets it to 0, and while it is below
	 * LOAD_STEPS the board gets no keys and paint shows the loading text.
	 */
	private int loadStep = LOAD_STEPS;
	/** What a won mode-0 game does on the board: 0 place the piece, 1 grant it as a bonus. */
	private int boardFollowUp;
	/**
	 * Board and minigame time added up toward trial.intervalMs; reset to 0 each time the interval
	 * is reached.
	 */
	private int playMs;
	private boolean showOptions;
	/**
	 * Makes repeated hideNotify or showNotify calls act only once per change.
	 */
	private boolean suspended;
	/**
	 * Volatile because stop writes it from another thread while run reads it.
	 */
	private volatile boolean running;
	private final Listener barFont;

	GameCanvas()
	{
		instance = this;
		setFullScreenMode( true );
		Font small = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		Font bold = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
		font = new Listener( bold, 0x000000 );
		barFont = new Listener( bold, 0xFFFFFF );
		Data.smallFont = new Listener( small, 0x10B3A0 );
		Data.numberFont = new Listener( bold, 0x10B3A0 );
		Data.boldFont = new Listener( bold, 0x000000 );
		minigame = new StringTable( new Listener( small, 0x404040 ), new Listener( small, 0x000000 ), new Listener( bold, 0xC00000 ),
				new Listener( bold, 0x000000 ) );
		StringTable.loadStrings();
		Data.load();
		Profile.get();
		Session.arrowSprites = new Resources[] { Sprites.load( 262288 ), Sprites.load( 262289 ) };
		trial = new TrialScreen();
		// With trial status 4 the game opens on the trial screen under its title; otherwise on the
		// menu.
		if( trial.getStatus() == 4 )
		{
			setTitle( trial.getTitle() );
			screen = TRIAL;
		}
		else
			showMenu();
	}

	final void start()
	{
		if( !running )
		{
			running = true;
			new Thread( this ).start();
		}
	}

	final void stop()
	{
		running = false;
	}

	public final void run()
	{
		long last = System.currentTimeMillis();
		while( running )
		{
			long now = System.currentTimeMillis();
			// The elapsed time is capped at 200 ms, so a long stall advances the screen by at most
			// 200 ms in one step.
			step( (int) Math.min( now - last, 200 ) );
			last = now;
			repaint();
			serviceRepaints();
			try
			{
				// Sleeps the rest of the 40 ms frame, at least 1 ms: a frame whose work took 15 ms
				// sleeps 25 ms.
				Thread.sleep( Math.max( 1, FRAME_MS - ( System.currentTimeMillis() - now ) ) );
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	/** One frame of the shown screen, ms after the last. */
	final synchronized void step( int ms )
	{
		switch( screen )
		{
			case TRIAL:
			{
				int result = trial.update( ms );
				if( result == 2 || result == 4 )
					leaveTrial();
				break;
			}
			case MENU:
			{
				int[] chosen = menu.update( ms );
				// chosen is {selected row, command}; only command 0 picks the row.
				if( chosen != null && chosen[ 1 ] == 0 )
					choose( chosen[ 0 ] );
				break;
			}
			case BOARD:
				// One load step per frame, so the loading text is painted between steps.
				if( loadStep < LOAD_STEPS )
					game.enterState( loadStep++ );
				else
					boardResult( game.update( ms, this ) );
				break;
			case MINIGAME:
				minigameResult( minigame.tick( ms, this ) );
				break;
			case LINKS:
				Listener.advance( ms );
				break;
		}
		// While a board or minigame runs, every intervalMs of play asks the trial screen (key 4)
		// whether it takes over.
		if( ( screen == BOARD || screen == MINIGAME ) && trial.intervalMs > 0 && ( playMs += ms ) >= trial.intervalMs )
		{
			playMs = 0;
			if( trial.handleKey( 4 ) )
				showTrial();
		}
		if( saveRequested )
		{
			saveRequested = false;
			Data.save();
			Profile.get().save();
		}
	}

	private void boardResult( int result )
	{
		if( result == 0 || result == 1 )
		{
			// A piece type was chosen (0) or action 8 asks for a bonus piece (1): build it first.
			game.release();
			// Kept for minigameResult, which decides from it what a won build does.
			boardFollowUp = result;
			StringTable.setGameMode( 0 );
			// The piece is built to its slot's floor count: slot 1 needs 10 floors.
			StringTable.setChallengeTarget( Config.barSizes[ Game.currentSlot ] );
			enterMinigame();
		}
		else if( result == 2 )
			game.requestNextLevel();
		else if( result == 25 )
		{
			game.release();
			game = null;
			showMenu();
		}
	}

	private void minigameResult( int result )
	{
		// Any other result means the minigame is still running.
		if( result != 6 && result != 7 )
			return;
		minigame.onState( 1 );
		minigame.release();
		// A mode-0 build returns to its board: result 6 either plays the piece or marks a pending
		// bonus, result 7 adds nothing. The board reloads from step 0 because it was released
		// before the minigame.
		if( StringTable.getGameMode() == 0 && game != null )
		{
			if( result == 6 && boardFollowUp == 0 )
				game.requestPlay();
			else if( result == 6 )
				game.pendingBonus = true;
			loadBoard();
		}
		else
			showMenu();
	}

	private void choose( int entry )
	{
		switch( entry )
		{
			case 0:
				// The board of the highest unlocked section.
				Session.section = 0;
				// Picks the highest section whose score is not -1 (locked): scores {0, 120, -1,
				// -1, -1} give section 1.
				for( int s = 1; s < 5; s++ )
					if( Data.scores[ s ] >= 0 )
						Session.section = s;
				game = new Game();
				loadBoard();
				break;
			case 1:
			case 2:
				// Menu entries 1 and 2 are minigame modes 1 and 2.
				StringTable.setGameMode( entry );
				enterMinigame();
				break;
			case 3:
				StringTable.setGameMode( 5 );
				// Setting 35 counts challenges from 1; the index counts from 0.
				StringTable.setChallengeIndex( Profile.get().getSetting( 35 ) - 1 );
				challengeActive = true;
				enterMinigame();
				break;
			case 4:
				AdLinks.buildMenu( Config.linkLabelIds, Config.linkIconIds, Config.linkRightLabelIds, Config.linkRightIconIds,
						AdLinks.loadLinks(), 0, 0 );
				AdLinks.focusIndex = 0;
				AdLinks.state = 0;
				showOptions = false;
				Platform.clearCommands();
				// Command 0 opens the focused link, command 5 returns to the menu (see linksKey).
				Platform.addCommand( 0, 0 );
				Platform.addCommand( 5, 0 );
				screen = LINKS;
				break;
			case 5:
				// destroyApp saves Data and Profile before it exits.
				GameMidlet.getInstance().destroyApp( true );
				break;
		}
	}

	private void loadBoard()
	{
		Platform.clearCommands();
		loadStep = 0;
		screen = BOARD;
	}

	private void enterMinigame()
	{
		// A StringTable drives one game session and ends it in mode 1, so each game gets a new one.
		minigame = new StringTable( StringTable.greyFont, StringTable.textFont, StringTable.highlightFont, StringTable.headerFont );
		minigame.onState( 0 );
		screen = MINIGAME;
	}

	private void showMenu()
	{
		// The menu is built once and reused; show puts its commands back on the soft keys.
		if( menu == null )
		{
			menu = GameMidlet.createList();
			menu.init( 0, 6, 0 );
			menu.setHeader( Platform.getString( 49 ), null, Graphics.HCENTER );
			for( int i = 0; i < 6; i++ )
				menu.setItem( i, 0, Platform.getString( 240 + i ), null, -1 );
			// Rows at least 22 px high, centred, command 0 on soft key 1, filling the 180 px down
			// to the soft-key bar.
			menu.cellSizes[ 0 ] = 22;
			menu.setMode( 2 );
			menu.values[ 0 ] = 0;
			menu.setBounds( 0, 24, 176, 180 );
		}
		menu.show();
		screen = MENU;
	}

	private void showTrial()
	{
		// The screen and soft-key commands are kept so leaveTrial can restore them.
		returnScreen = screen;
		returnCommands[ 0 ] = Platform.getCommand( 1 );
		returnCommands[ 1 ] = Platform.getCommand( 3 );
		screen = TRIAL;
	}

	private void leaveTrial()
	{
		// The menu restores its own soft keys through showMenu.
		if( returnScreen == MENU )
		{
			showMenu();
			return;
		}
		screen = returnScreen;
		returnScreen = MENU;
		Platform.clearCommands();
		Platform.addCommand( returnCommands[ 0 ], 0 );
		Platform.addCommand( returnCommands[ 1 ], 0 );
	}

	protected final synchronized void keyPressed( int keyCode )
	{
		// A soft key sets its bit in heldSoftKeys and passes its command id as a type-3 key; any
		// other key goes on as a press (0) or release (1).
		int soft = softKey( keyCode );
		if( soft == 0 )
			onKey( keyCode, 0 );
		else
		{
			Platform.heldSoftKeys |= 1 << soft;
			if( Platform.getCommand( soft ) != -1 )
				onKey( Platform.getCommand( soft ), 3 );
		}
	}

	protected final synchronized void keyReleased( int keyCode )
	{
		int soft = softKey( keyCode );
		if( soft == 0 )
			onKey( keyCode, 1 );
		else
			Platform.heldSoftKeys &= ~( 1 << soft );
	}

	/** Soft key 1 is key code -6, soft key 3 is -7; 0 for any other key. */
	private static int softKey( int keyCode )
	{
		return keyCode == -6 ? 1 : keyCode == -7 ? 3 : 0;
	}

	private void onKey( int key, int type )
	{
		switch( screen )
		{
			case TRIAL:
				if( trial.currentMenu != null )
					trial.currentMenu.handleKey( key, type );
				break;
			case MENU:
				// Fire (action 53) picks the highlighted row at once.
				if( type == 0 && Platform.mapKey( key ) == 53 )
					choose( menu.selected );
				else
					menu.handleKey( key, type );
				break;
			case BOARD:
				if( loadStep == LOAD_STEPS )
					game.onKey( key, type );
				break;
			case MINIGAME:
				minigame.onKey( key, type );
				break;
			case LINKS:
				linksKey( key, type );
				break;
		}
	}

	private void linksKey( int key, int type )
	{
		// Only presses map to actions; type-3 keys are command ids.
		int action = type == 0 ? Platform.mapKey( key ) : 0;
		if( type == 3 && key == 5 )
			showMenu();
		else if( ( type == 3 && key == 0 ) || action == 53 )
		{
			// Fire or command 0 first closes an open message panel.
			if( showOptions || AdLinks.state == -1 )
			{
				// A message panel is shown: it is closed.
				showOptions = false;
				AdLinks.state = 0;
			}
			else
			{
				AdLinks.pendingUrl = AdLinks.urls[ AdLinks.focusIndex ];
				// A "nolink" entry shows the options panel instead of opening anything.
				if( "nolink".equals( AdLinks.pendingUrl ) )
					showOptions = true;
				else
					new Thread( new AdLinks() ).start();
			}
		}
		else if( ( action == 52 || action == 54 ) && AdLinks.panels.length > 0 )
			AdLinks.focusIndex = ( AdLinks.focusIndex + ( action == 54 ? 1 : -1 ) + AdLinks.panels.length ) % AdLinks.panels.length;
	}

	protected final synchronized void hideNotify()
	{
		if( suspended )
			return;
		suspended = true;
		if( screen == MINIGAME )
			minigame.suspend();
		saveRequested = true;
	}

	protected final synchronized void showNotify()
	{
		if( !suspended )
			return;
		suspended = false;
		if( screen == MINIGAME )
			minigame.resume();
		// On return the trial screen may take over (key 2), unless it is already shown.
		if( screen != TRIAL && trial.handleKey( 2 ) )
			showTrial();
	}

	protected final synchronized void paint( Graphics g )
	{
		graphics = g;
		// The whole canvas is cleared white, then painting is clipped to the 176 x 204 game area.
		g.setClip( 0, 0, getWidth(), getHeight() );
		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.setClip( 0, 0, 176, 204 );
		switch( screen )
		{
			case TRIAL:
				if( trial.currentMenu != null )
					trial.currentMenu.paint( g );
				break;
			case MENU:
				menu.paint( g );
				break;
			case BOARD:
				if( loadStep < LOAD_STEPS )
					font.drawString( g, Platform.getString( 8 ), 88, 96, Graphics.HCENTER | Graphics.TOP );
				else
					game.paint( g );
				break;
			case MINIGAME:
				minigame.paint( g );
				break;
			case LINKS:
				paintLinks( g );
				break;
		}
		fullRepaint = false;
		// The 16 px soft-key bar below the game area shows soft key 1's label on the left, soft
		// key 3's on the right.
		g.setClip( 0, 204, 176, 16 );
		g.setColor( 0x000000 );
		g.fillRect( 0, 204, 176, 16 );
		barFont.drawString( g, Platform.commandLabel( 1 ), 2, 205, Graphics.LEFT | Graphics.TOP );
		barFont.drawString( g, Platform.commandLabel( 3 ), 174, 205, Graphics.RIGHT | Graphics.TOP );
	}

	private void paintLinks( Graphics g )
	{
		if( showOptions )
			AdLinks.optionsPanel.paint( g, 0, 60 );
		else if( AdLinks.state == -1 )
			AdLinks.backPanel.paint( g, 0, 60 );
		else if( AdLinks.panels.length > 0 )
		{
			int left = 0;
			// With more than one panel to browse, arrows mark both sides and the panel starts past
			// the left arrow plus 5 px.
			if( AdLinks.visibleCount > 1 )
			{
				g.drawImage( AdLinks.leftIcon, 2, 102, Graphics.LEFT | Graphics.VCENTER );
				g.drawImage( AdLinks.rightIcon, 174, 102, Graphics.RIGHT | Graphics.VCENTER );
				left = AdLinks.leftIcon.getWidth() + 5;
			}
			AdLinks.panels[ AdLinks.focusIndex ].paint( g, left, 60 );
		}
	}

	/** Keeps the best values[0] of each id as setting 20 + id. */
	public final void report( int id, int[] values, String text )
	{
		// Only a higher value replaces the stored best: stored 12 and reported 9 keep 12. A save
		// is asked for either way.
		if( values[ 0 ] > Profile.get().getSetting( 20 + id ) )
			Profile.get().setSetting( 20 + id, values[ 0 ] );
		saveRequested = true;
	}
}
