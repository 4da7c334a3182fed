/*
 * Plays section 0 to its end and checks what the result screen grants and offers, and what a
 * relaunch restores. finishSection puts the board on the last level with a chosen score, then runs
 * 60 frames so the ending can play out. A top score grades 3 and opens section 1, while a negative
 * one grades 0 and offers only retry. The later tests check that a half-played board survives an
 * exit and a relaunch, and that each section loads its own board.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A section's end: the result screen with its grade and offers, continue to the next section,
 * retry, and the progress kept across launches.
 */
public class SectionTest
{
	/** Plays the last level of section 0 with the grant action, from the given score. */
	static Phone finishSection( int score ) throws Exception
	{
		Phone phone = Phone.atBoard();
		// Level index 5 is the last level of section 0, so one action ends the section; the 60
		// frames run 2.4 s of game time.
		Data.levelIndex[ 0 ] = 5;
		Data.scores[ 0 ] = score;
		BoardTest.choose( phone, 5 );
		phone.frames( 60 );
		return phone;
	}

	@Test
	public void topGradeOffersTwiceAndContinueOpensTheNextSection() throws Exception
	{
		Phone phone = finishSection( 300 );
		// With 300 scored, setting 23 reads 600, twice the score.
		assertEquals( 3, Data.grades[ 0 ] );
		assertEquals( 0, Data.scores[ 1 ] );
		assertEquals( 600, Profile.get().getSetting( 23 ) );
		// Two offers, one after the other; each closes with fire.
		phone.press( Phone.FIRE );
		phone.frames( 20 );
		phone.press( Phone.FIRE );
		phone.frames( 20 );
		assertEquals( 127, Data.levelIndex[ 0 ] );
		assertEquals( 15, Platform.getCommand( 1 ) );
		assertEquals( 23, Platform.getCommand( 3 ) );
		phone.press( Phone.SOFT1 );
		assertEquals( GameCanvas.MENU, phone.canvas.screen );
		// A relaunch keeps the records, so play now opens section 1, and section 0's grade comes
		// back from storage.
		phone = Phone.relaunch();
		phone.frames( 2 );
		phone.press( Phone.SOFT1 );
		phone.press( Phone.FIRE );
		phone.frames( 12 );
		assertEquals( 1, Session.section );
		assertEquals( 3, Data.grades[ 0 ] );
		assertEquals( 6, Data.levelOrder[ 1 ].length );
	}

	@Test
	public void lowScoreOffersOnlyRetryWhichResetsTheSection() throws Exception
	{
		Phone phone = finishSection( -300 );
		assertEquals( 0, Data.grades[ 0 ] );
		// Section 1's score stays -1, so the next section is not opened.
		assertEquals( -1, Data.scores[ 1 ] );
		assertEquals( 23, Platform.getCommand( 1 ) );
		assertEquals( 5, Platform.getCommand( 3 ) );
		// Both changes are made before retry so that the asserts below show retry undoing them:
		// cell 11 goes back to type 0 and piece 2 is no longer ready.
		Data.cellTypes[ 0 ][ 11 ] = 1;
		Profile.get().buy( 2 );
		phone.press( Phone.SOFT1 );
		phone.frames( 20 );
		assertEquals( 0, Data.levelIndex[ 0 ] );
		assertEquals( 0, Data.cellTypes[ 0 ][ 11 ] );
		assertFalse( Profile.get().isReady( 0, 2 ) );
		assertEquals( 0, Phone.get( phone.canvas.game, "state" ) );
	}

	@Test
	public void boardLeftHalfPlayedComesBackOnTheNextLaunch() throws Exception
	{
		Phone phone = Phone.atBoard();
		Data.cellItems[ 0 ][ 6 ] = 2;
		Data.cellTypes[ 0 ][ 11 ] = 1;
		Data.levelIndex[ 0 ] = 3;
		Data.scores[ 0 ] = 120;
		Profile.get().buy( 2 );
		phone.press( Phone.SOFT3 );
		assertEquals( GameCanvas.MENU, phone.canvas.screen );
		// Exit, the last entry of the menu, saves.
		phone.press( Phone.UP );
		phone.press( Phone.FIRE );
		// The reference is kept to compare against the level order loaded after the relaunch.
		byte[] order = Data.levelOrder[ 0 ];
		phone = Phone.relaunch();
		phone.frames( 2 );
		phone.press( Phone.SOFT1 );
		phone.press( Phone.FIRE );
		phone.frames( 12 );
		assertEquals( 2, Data.cellItems[ 0 ][ 6 ] );
		assertEquals( 1, Data.cellTypes[ 0 ][ 11 ] );
		assertEquals( 3, Data.levelIndex[ 0 ] );
		assertEquals( 120, Data.scores[ 0 ] );
		assertArrayEquals( order, Data.levelOrder[ 0 ] );
		assertTrue( Profile.get().isReady( 0, 2 ) );
	}

	@Test
	public void everySectionLoadsItsBoardWithEveryCellType() throws Exception
	{
		// Width and height for each section; boardSizes holds them at section*2 and section*2+1,
		// so section 3 reads indexes 6 and 7 for 7 and 6.
		int[][] sizes = { { 5, 5 }, { 6, 5 }, { 6, 6 }, { 7, 6 }, { 7, 7 } };
		for( int section = 0; section < 5; section++ )
		{
			Phone phone = Phone.atMenu();
			// With the scores of sections 0 to section set, play opens that section; for section 2
			// Session.section becomes 2.
			for( int s = 0; s <= section; s++ )
				Data.scores[ s ] = 0;
			phone.press( Phone.FIRE );
			phone.frames( 12 );
			assertEquals( section, Session.section );
			assertEquals( sizes[ section ][ 0 ], Data.boardSizes[ section * 2 ] );
			assertEquals( sizes[ section ][ 1 ], Data.boardSizes[ section * 2 + 1 ] );
			assertEquals( 1, Phone.get( phone.canvas.game, "cursor" ) );
			// Cell types run from 0 to 5; negative types mark off-board cells and are skipped, and
			// cell 0 is off-board in every section.
			boolean[] seen = new boolean[ 6 ];
			for( int cell = 0; cell < Data.cellTypes[ section ].length; cell++ )
				if( Data.cellTypes[ section ][ cell ] >= 0 )
					seen[ Data.cellTypes[ section ][ cell ] ] = true;
			assertArrayEquals( new boolean[] { true, true, true, true, true, true }, seen );
			assertEquals( -1, Data.cellTypes[ section ][ 0 ] );
		}
	}
}
