import javax.microedition.lcdui.Graphics;

/**
 * The minigame StringTable runs: a block swings over a tower and fire drops it. A block that
 * overlaps the top floor lands and adds a floor, a near-exact drop is a perfect one; a block that
 * misses falls, and in modes 0 and 1 costs one of three lives. Mode 0 builds a board piece until
 * the target floors are built (level type 2 has no target) or the lives run out, mode 1 runs
 * until the lives run out, mode 2 against the clock, mode 5 plays a challenge of Config.challenges.
 */
public final class GameEvents
{
	/** The floors placed in the last game. */
	static int itemPlaced;
	/**
	 * Positions are pixels on the 176-wide screen; 88 is its centre.
	 */
	private static final int LIVES = 3, BLOCK_W = 40, BLOCK_H = 12, BASE_Y = 190, SWING_Y = 40, FALL_MS = 300;
	/** A drop this close to the top floor's centre is perfect. */
	private static final int PERFECT = 4;
	private int mode, target, challenge, levelType;
	private int floors, count, points, perfects, streak, lives, livesLost, timeLeft, result;
	private int[] floorX;
	private int swingMs, dropX, fallMs;
	private boolean paused, ended, over;

	public final void start( int gameMode, int target, int challengeIndex )
	{
		mode = gameMode;
		this.target = target;
		challenge = challengeIndex;
		// Level type: the board slot in mode 0, column 0 of the challenge in mode 5, otherwise 0.
		levelType = mode == 0 ? Game.currentSlot : mode == 5 ? Config.challenges[ challenge ][ 0 ] : 0;
		floors = count = points = perfects = streak = livesLost = result = swingMs = 0;
		lives = LIVES;
		// Mode 2 runs 60 s; mode 5 takes column 1 of the challenge in seconds, e.g. challenge 1
		// gives 50000 ms; other modes have no clock.
		timeLeft = mode == 2 ? 60000 : mode == 5 ? Config.challenges[ challenge ][ 1 ] * 1000 : 0;
		// Room for 16 floors at first; addFloor doubles it as needed.
		floorX = new int[ 16 ];
		// -1 means no block is falling.
		fallMs = -1;
		ended = over = false;
		// Each game waits for the first fire press.
		paused = true;
		// Static and shared by all games; each new game starts it at 0.
		itemPlaced = 0;
	}

	/** Returns 0 once, on the frame the game ends; 1 while it runs, 2 after it is over. */
	public final int update( int ms )
	{
		// After the end frame update always returns 2, so 0 is returned exactly once.
		if( over )
			return 2;
		if( !paused && !ended )
		{
			swingMs += ms;
			if( fallMs >= 0 && ( fallMs += ms ) >= FALL_MS )
				land();
			// The clock runs only in modes 2 and 5 and only while unpaused; running out counts as
			// a win in mode 2 and a loss in mode 5.
			if( ( mode == 2 || mode == 5 ) && !ended && ( timeLeft -= ms ) <= 0 )
			{
				timeLeft = 0;
				finish( mode == 2 );
			}
		}
		if( ended )
		{
			over = true;
			return 0;
		}
		return 1;
	}

	public final void onFire()
	{
		if( ended )
			return;
		// The first press only unpauses, and a drop needs another; presses while a block falls are
		// ignored.
		if( paused )
			paused = false;
		else if( fallMs < 0 )
		{
			dropX = swingX();
			fallMs = 0;
			count++;
		}
	}

	public final void setPaused( boolean paused )
	{
		this.paused = paused;
	}

	public final void restart()
	{
		start( mode, target, challenge );
	}

	private int swingX()
	{
		// The swing speeds up with level type and floors, down to 700 ms; level type 1 with 10
		// floors gives 1600 - 150 - 300 = 1150 ms.
		int period = Math.max( 700, 1600 - 150 * levelType - 30 * floors );
		return 88 + ( Rng.wave( swingMs * 256 / period ) * 60 >> 12 );
	}

	private int topX()
	{
		// An empty tower's base is at x 88.
		return floors == 0 ? 88 : floorX[ floors - 1 ];
	}

	private void land()
	{
		fallMs = -1;
		int dx = Math.abs( dropX - topX() );
		// A block lands when its centre is under 36 px from the top floor's centre, and is perfect
		// at 4 px or less; dropping at 100 over 88 gives dx 12, a plain landing.
		if( dx < BLOCK_W - 4 )
			addFloor( dx <= PERFECT );
		else
		{
			streak = 0;
			if( mode == 0 || mode == 1 )
			{
				lives--;
				livesLost++;
				// After a miss the game waits for fire while lives remain; with none left it stays
				// unpaused and finishes below.
				paused = lives > 0;
			}
		}
		// Losing the last life ends the game before any target check. In mode 0 level type 2 never
		// ends by floors. In mode 5 the target is checked before the drop limit, so the last
		// allowed drop can still win.
		if( ( mode == 0 || mode == 1 ) && lives <= 0 )
			finish( false );
		else if( mode == 0 && levelType != 2 && floors >= target )
			finish( true );
		else if( mode == 5 && floors >= target )
			finish( true );
		else if( mode == 5 && getLimit( 3 ) > 0 && count >= getLimit( 3 ) )
			finish( false );
	}

	private void addFloor( boolean perfect )
	{
		if( floors == floorX.length )
		{
			int[] grown = new int[ floors * 2 ];
			System.arraycopy( floorX, 0, grown, 0, floors );
			floorX = grown;
		}
		// A perfect drop snaps to the top floor's x, so the tower stays straight.
		floorX[ floors ] = perfect ? topX() : dropX;
		floors++;
		itemPlaced = floors;
		// 10 points a floor, 20 for a perfect one.
		points += 10;
		if( perfect )
		{
			perfects++;
			points += 10;
			StringTable.unlockAchievement( 0 );
			// The streak counts perfects in a row; any plain landing or miss resets it.
			if( ++streak >= 5 )
				StringTable.unlockAchievement( 2 );
		}
		else
			streak = 0;
		if( floors >= 10 )
			StringTable.unlockAchievement( 1 );
	}

	private void finish( boolean won )
	{
		if( ended )
			return;
		ended = true;
		fallMs = -1;
		if( mode == 0 )
		{
			// The piece's value is twice the floors, e.g. 8 floors give 16. Setting 9 gets 0 below
			// the target; reaching a target of 5 with one life lost gives 1.
			result = floors * 2;
			// Setting 9 is the built piece's level: 1 with the target reached, 2 also with no life lost.
			Profile.get().setSetting( 9, floors < target ? 0 : livesLost == 0 ? 2 : 1 );
		}
		else if( mode == 5 )
		{
			// A won challenge scores points / 10, e.g. 8 floors with 3 perfects make 110 points,
			// so 11.
			result = won ? points / 10 : -1;
			if( won )
				StringTable.unlockAchievement( 3 );
		}
		else
			result = points / 10;
	}

	public final void paint( Graphics g )
	{
		// Past 8 floors the tower shifts down one block per extra floor, so its top stays on
		// screen.
		int shift = Math.max( 0, floors - 8 ) * BLOCK_H;
		g.setColor( 0x8BC34A );
		g.fillRect( 0, BASE_Y, 176, 204 - BASE_Y );
		for( int i = 0; i < floors; i++ )
			paintBlock( g, floorX[ i ], BASE_Y - ( i + 1 ) * BLOCK_H + shift, i % 2 == 0 ? 0xE57373 : 0xFFB74D );
		if( ended )
			return;
		int topY = BASE_Y - ( floors + 1 ) * BLOCK_H + shift;
		// The falling block moves linearly from the swing height to the top of the tower over
		// FALL_MS.
		if( fallMs >= 0 )
			paintBlock( g, dropX, SWING_Y + ( topY - SWING_Y ) * fallMs / FALL_MS, 0x64B5F6 );
		else
		{
			int x = swingX();
			g.setColor( 0x606060 );
			g.drawLine( 88, 0, x, SWING_Y );
			paintBlock( g, x, SWING_Y, 0x64B5F6 );
		}
	}

	private static void paintBlock( Graphics g, int x, int y, int color )
	{
		g.setColor( color );
		g.fillRect( x - BLOCK_W / 2, y, BLOCK_W, BLOCK_H );
		g.setColor( 0x303030 );
		g.drawRect( x - BLOCK_W / 2, y, BLOCK_W - 1, BLOCK_H - 1 );
	}

	/** The lives left, and the prompt while the game waits for fire. */
	public final void paintOverlay( Graphics g )
	{
		g.setColor( 0xD32F2F );
		for( int i = 0; hasItems() && i < lives; i++ )
			g.fillRect( 4 + i * 10, 4, 8, 8 );
		if( paused && !ended )
			GameCanvas.font.drawString( g, Platform.getString( 298 ), 88, 80, Graphics.HCENTER | Graphics.TOP );
	}

	public final void dispose()
	{
		floorX = null;
	}

	public final int getMode()
	{
		return mode;
	}

	public final int getLevelType()
	{
		return levelType;
	}

	public final int getScore()
	{
		return floors;
	}

	public final int getCount()
	{
		return count;
	}

	public final int getPoints()
	{
		return points;
	}

	/** What the game earned: mode 0 the piece's value, mode 5 negative when the challenge failed. */
	public final int getResult()
	{
		return result;
	}

	public final int getBonus()
	{
		return perfects;
	}

	/** The best result of the mode, kept by GameCanvas.report. */
	public final int getRecord()
	{
		// Mode 2 keeps its best as setting 22, every other mode as setting 20, matching report's
		// 20 + id.
		return Profile.get().getSetting( mode == 2 ? 22 : 20 );
	}

	public final int getTimeLeft()
	{
		return timeLeft;
	}

	/** Limit 2 is the challenge's score limit, limit 3 its drop limit; 0 for none. */
	public final int getLimit( int n )
	{
		if( mode != 5 )
			return 0;
		// n == 2 reads column 3, the score limit; any other n reads column 2, the drop limit.
		return Config.challenges[ challenge ][ n == 2 ? 3 : 2 ];
	}

	public final boolean hasItems()
	{
		return mode == 0 || mode == 1;
	}

	public final int getItemCount()
	{
		return lives;
	}

	public final void cheatStep( int n )
	{
		for( int i = 0; i < n && !ended; i++ )
		{
			// Each cheat drop lands exactly on the top floor, so it counts as a perfect.
			dropX = topX();
			count++;
			land();
		}
	}

	public final void cheatWin()
	{
		// Adds nothing when the target is already reached.
		while( floors < target )
			addFloor( true );
		finish( true );
	}

	public final void cheatLose()
	{
		lives = 0;
		finish( false );
	}
}
