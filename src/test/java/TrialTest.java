import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The trial gate: launches counted up to the limit of config entry 12, the expired screen after
 * it, and the reminder after config entry 11's seconds of play.
 */
public class TrialTest
{
	@Test
	public void launchesAreCountedUntilTheTrialExpires() throws Exception
	{
		Phone phone = Phone.fresh();
		// The fresh start counts as launch 1, and each relaunch raises the first byte of record
		// "pc" by one.
		for( int launch = 2; launch <= 11; launch++ )
		{
			phone.frames( 2 );
			assertEquals( GameCanvas.TRIAL, phone.canvas.screen );
			assertEquals( 1, Platform.getCommand( 1 ) );
			phone = Phone.relaunch();
			assertEquals( launch, Platform.loadRecord( "pc" )[ 0 ] );
		}
		// The eleventh launch of ten: the expired screen offers only the link and exit.
		phone.frames( 2 );
		assertEquals( 24, Platform.getCommand( 1 ) );
		assertEquals( 6, Platform.getCommand( 3 ) );
		assertEquals( "Buy", Platform.commandLabel( 1 ) );
		phone.press( Phone.SOFT1 );
		phone.frames( 2 );
		assertTrue( phone.canvas.trial.finished );
		assertEquals( GameCanvas.TRIAL, phone.canvas.screen );
	}

	@Test
	public void reminderInterruptsPlayAndContinueResumesIt() throws Exception
	{
		Phone phone = Phone.atBoard();
		phone.frames( 2 );
		int left = Platform.getCommand( 1 ), right = Platform.getCommand( 3 );
		// One 300 s step of play goes past the reminder's time.
		phone.wait( 300000 );
		phone.frames( 2 );
		assertEquals( GameCanvas.TRIAL, phone.canvas.screen );
		assertEquals( 24, Platform.getCommand( 1 ) );
		assertEquals( 5, Platform.getCommand( 3 ) );
		phone.press( Phone.SOFT3 );
		phone.frames( 2 );
		assertEquals( GameCanvas.BOARD, phone.canvas.screen );
		// Continue puts the board's own soft keys back.
		assertEquals( left, Platform.getCommand( 1 ) );
		assertEquals( right, Platform.getCommand( 3 ) );
	}

	@Test
	public void resumingAfterAPauseShowsTheIntroAgain() throws Exception
	{
		Phone phone = MinigameTest.play( 1 );
		phone.press( Phone.FIRE );
		// Hiding and then showing the canvas, as on an interruption, sends the game back to the
		// trial intro, state 0.
		phone.canvas.hideNotify();
		phone.canvas.showNotify();
		phone.frames( 2 );
		assertEquals( GameCanvas.TRIAL, phone.canvas.screen );
		assertEquals( 0, phone.canvas.trial.state );
		phone.press( Phone.SOFT1 );
		phone.frames( 2 );
		assertEquals( GameCanvas.MINIGAME, phone.canvas.screen );
		assertEquals( 38, Platform.getCommand( 1 ) );
	}
}
