import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The minigame from the menu in each mode, to its end panel and out again.
 */
public class MinigameTest
{
	/**
	 * Opens the menu entry that many steps below Play, then turns cheats on for the digit keys
	 * used below.
	 */
	static Phone play( int entry ) throws Exception
	{
		Phone phone = Phone.atMenu();
		phone.press( Phone.DOWN, entry );
		phone.press( Phone.FIRE );
		phone.frames( 2 );
		assertEquals( GameCanvas.MINIGAME, phone.canvas.screen );
		Data.cheats = true;
		return phone;
	}

	static Object player( Phone phone ) throws Exception
	{
		return Phone.get( phone.canvas.minigame, "player" );
	}

	@Test
	public void quickGameRestartsResumesEndsOnTheStatsPanelAndTheNextGameStartsInPlay() throws Exception
	{
		Phone phone = play( 1 );
		assertEquals( 38, Platform.getCommand( 1 ) );
		assertEquals( 9, Platform.getCommand( 3 ) );
		phone.press( Phone.FIRE );
		// The cheat key adds a floor on press and on release.
		phone.press( 49 );
		assertEquals( 2, GameEvents.itemPlaced );
		// The left soft key restarts: the placed count drops to 0 and the new game waits paused
		// until the right key.
		phone.press( Phone.SOFT1 );
		assertEquals( 0, GameEvents.itemPlaced );
		assertEquals( Boolean.TRUE, Phone.get( player( phone ), "paused" ) );
		phone.press( Phone.SOFT3 );
		assertEquals( Boolean.FALSE, Phone.get( player( phone ), "paused" ) );
		phone.press( 49 );
		phone.press( 57 );
		// 50 frames of 40 ms are 2 s, past the 1.5 s an ended game waits before its panel.
		phone.frames( 50 );
		assertEquals( 2, Profile.get().getSetting( 20 ) );
		assertEquals( 23, Platform.getCommand( 1 ) );
		assertEquals( 13, Platform.getCommand( 3 ) );
		phone.press( Phone.SOFT3 );
		phone.frames( 2 );
		assertEquals( GameCanvas.MENU, phone.canvas.screen );
		// A time attack next in the same launch starts in play and waits for fire, past the 1.5 s
		// an ended game waits before its panel.
		phone.press( Phone.DOWN );
		phone.press( Phone.FIRE );
		phone.frames( 50 );
		assertEquals( 2, StringTable.getGameMode() );
		assertEquals( 9, Platform.getCommand( 1 ) );
		// 60000 ms is the full clock, none of it run yet.
		assertEquals( 60000, ( (GameEvents) player( phone ) ).getTimeLeft() );
	}

	@Test
	public void timeAttackEndsWithTheClockAndRetries() throws Exception
	{
		Phone phone = play( 2 );
		assertEquals( 9, Platform.getCommand( 1 ) );
		phone.press( Phone.FIRE );
		phone.press( 49 );
		// Seventy one-second steps run out the 60 s clock.
		for( int i = 0; i < 70; i++ )
			phone.wait( 1000 );
		phone.frames( 50 );
		assertEquals( 2, Profile.get().getSetting( 22 ) );
		assertEquals( 23, Platform.getCommand( 1 ) );
		// Retry starts a new game with the full clock again.
		phone.press( Phone.SOFT1 );
		phone.frames( 2 );
		assertEquals( 60000, ( (GameEvents) player( phone ) ).getTimeLeft() );
		assertEquals( 9, Platform.getCommand( 1 ) );
	}

	@Test
	public void challengeShowsTheTipOnceThenUnlocksTheNext() throws Exception
	{
		Phone phone = play( 3 );
		assertTrue( GameCanvas.challengeActive );
		phone.press( Phone.FIRE );
		phone.press( 55 );
		phone.frames( 50 );
		// The one-time tip comes first, then the result panel.
		assertEquals( 0, Profile.get().getSetting( 0 ) );
		assertEquals( 1, Platform.getCommand( 1 ) );
		phone.press( Phone.SOFT1 );
		phone.frames( 20 );
		assertEquals( 2, Profile.get().getSetting( 35 ) );
		assertEquals( 0, Profile.get().getSetting( 6 ) );
		assertEquals( 13, Platform.getCommand( 1 ) );
		phone.press( Phone.SOFT1 );
		phone.frames( 2 );
		assertEquals( GameCanvas.MENU, phone.canvas.screen );
		// The next challenge is played; failing it offers retry and quit.
		phone.press( Phone.FIRE );
		phone.frames( 2 );
		// Winning the first challenge moved the index on, so fire on the menu plays challenge 1.
		assertEquals( 1, Phone.get( StringTable.class, "challengeIndex" ) );
		phone.press( Phone.FIRE );
		phone.press( 57 );
		phone.frames( 50 );
		assertEquals( -1, Profile.get().getSetting( 3 ) );
		assertEquals( 23, Platform.getCommand( 1 ) );
		assertEquals( 13, Platform.getCommand( 3 ) );
	}
}
