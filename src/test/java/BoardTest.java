import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The board: every action code played as a turn, from the level's action list to the next level.
 */
public class BoardTest
{
	/** Puts a level offering op at the current place of section 0 and confirms op in its list. */
	static void choose( Phone phone, int op )
	{
		// The first level (0-11) listing op is used; row is op's place in its list.
		for( int level = 0; level < 12; level++ )
			for( int row = 0; row < Config.levelActions[ level ].length; row++ )
				if( Config.levelActions[ level ][ row ] == op )
				{
					// Sets the level at section 0's current index, so FIRE opens that level's
					// action list.
					Data.levelOrder[ 0 ][ Data.levelIndex[ 0 ] ] = (byte) level;
					phone.press( Phone.FIRE );
					phone.frames( 2 );
					// Moves down to op's row before FIRE confirms it.
					phone.press( Phone.DOWN, row );
					phone.press( Phone.FIRE );
					phone.frames( 2 );
					return;
				}
		fail( "no level offers action " + op );
	}

	/** Builds a piece in the minigame (won with the cheat key) and returns to the board. */
	static void buildPiece( Phone phone )
	{
		assertEquals( GameCanvas.MINIGAME, phone.canvas.screen );
		// The cheat flag must be set before key 55 for the minigame to be won.
		Data.cheats = true;
		phone.press( 55 );
		phone.frames( 50 );
		phone.press( Phone.SOFT1 );
		phone.frames( 10 );
		// Soft key 1 must hold command 1 before it is pressed again.
		assertEquals( 1, Platform.getCommand( 1 ) );
		phone.press( Phone.SOFT1 );
		phone.frames( 12 );
		assertEquals( GameCanvas.BOARD, phone.canvas.screen );
	}

	/** The board on its third level, score at grade 3, a shop piece (item 1) on cell 6. */
	static Phone atThirdLevel() throws Exception
	{
		Phone phone = Phone.atBoard();
		// Index 2 is the third level; score 600 is grade 3.
		Data.levelIndex[ 0 ] = 2;
		Data.scores[ 0 ] = 600;
		Data.cellItems[ 0 ][ 6 ] = 1;
		return phone;
	}

	@Test
	public void everyActionPlaysItsTurn() throws Exception
	{
		for( int op = 0; op <= 21; op++ )
		{
			// A fresh phone for each action, so no state carries over.
			Phone phone = atThirdLevel();
			choose( phone, op );
			// By default the turn moves the level index from 2 to 3.
			int level = 3;
			switch( op )
			{
				case 0:
				case 8:
				case 10:
					// Action 8 skips the opening wait and the closing FIRE.
					if( op != 8 )
					{
						phone.wait( 1100 );
						phone.press( Phone.FIRE );
						phone.frames( 30 );
					}
					buildPiece( phone );
					phone.frames( 2 );
					if( op != 8 )
						phone.press( Phone.FIRE );
					phone.frames( 30 );
					// Value 15 (5 floors, 5 perfect), doubled next to the shop for the placed pieces.
					assertEquals( op == 8 ? 615 : 630, Data.scores[ 0 ] );
					if( op == 10 )
					{
						assertEquals( 2, Data.actionCharges[ 0 ] );
						level = 2;
					}
					break;
				case 1:
					phone.press( Phone.RIGHT, 2 );
					phone.press( Phone.FIRE );
					phone.frames( 2 );
					assertTrue( Profile.get().isReady( 0, 2 ) );
					break;
				case 2:
				case 14:
					phone.press( Phone.FIRE );
					phone.wait( 300 );
					phone.press( Phone.FIRE );
					phone.frames( 2 );
					assertEquals( 3, Data.itemFlags[ 0 ][ 0 ] );
					if( op == 14 )
					{
						phone.press( Phone.SOFT1 );
						phone.wait( 300 );
						phone.press( Phone.SOFT3 );
					}
					break;
				case 3:
				case 12:
					phone.press( Phone.FIRE );
					assertEquals( 1, Data.cellTypes[ 0 ][ 11 ] );
					if( op == 12 )
						phone.press( Phone.SOFT3 );
					break;
				case 4:
				case 13:
					phone.press( Phone.FIRE );
					phone.wait( 1100 );
					phone.press( Phone.FIRE );
					assertEquals( 2, Data.cellTypes[ 0 ][ 1 ] );
					phone.wait( 1100 );
					if( op == 13 )
						phone.press( Phone.SOFT3 );
					break;
				case 5:
					phone.frames( 5 );
					// 600 + 300.
					assertEquals( 900, Data.scores[ 0 ] );
					break;
				case 6:
					phone.press( Phone.FIRE );
					phone.press( Phone.RIGHT );
					phone.frames( 8 );
					phone.press( Phone.FIRE );
					assertEquals( 1, Data.cellItems[ 0 ][ 7 ] );
					assertEquals( -1, Data.cellItems[ 0 ][ 6 ] );
					// The shop leaves its own plot (100) for a house plot (-10).
					assertEquals( 490, Data.scores[ 0 ] );
					break;
				case 7:
				case 16:
					if( op == 7 )
					{
						phone.wait( 1100 );
						phone.press( Phone.FIRE );
						assertEquals( 0, Data.favourItems[ 0 ][ 0 ] );
					}
					phone.frames( 10 );
					phone.press( Phone.FIRE );
					break;
				case 11:
				case 19:
				case 20:
				case 21:
					// Levels go back (up to 2 here), then the turn advances one.
					level = op == 19 ? 2 : 1;
					break;
				case 17:
					level = 4;
					break;
			}
			phone.frames( 100 );
			assertEquals( "action " + op, level, Data.levelIndex[ 0 ] );
			// After action 16 the three cooldowns of section 0 add up to 3.
			if( op == 16 )
				assertEquals( 3, Data.itemCooldowns[ 0 ][ 0 ] + Data.itemCooldowns[ 0 ][ 1 ] + Data.itemCooldowns[ 0 ][ 2 ] );
			if( op >= 18 )
				assertEquals( new int[] { 580, 600, 300, 100 }[ op - 18 ], Data.scores[ 0 ] );
		}
	}

	@Test
	public void backFromTheItemSelectorLeavesThePenaltyWorking() throws Exception
	{
		Phone phone = atThirdLevel();
		// Level 8 lists the penalty (18) first and Build (0) last.
		Data.levelOrder[ 0 ][ 2 ] = 8;
		phone.press( Phone.FIRE );
		phone.frames( 2 );
		phone.press( Phone.DOWN, 2 );
		phone.press( Phone.FIRE );
		phone.wait( 1100 );
		phone.press( Phone.SOFT3 );
		phone.frames( 40 );
		phone.press( Phone.UP, 2 );
		phone.press( Phone.FIRE );
		phone.frames( 100 );
		assertEquals( 580, Data.scores[ 0 ] );
	}

	@Test
	public void backFromTheFavourSelectorLetsTheItemSelectorSlideIn() throws Exception
	{
		Phone phone = atThirdLevel();
		// Level 3 lists Build (0), then the favour (7).
		choose( phone, 7 );
		phone.wait( 1100 );
		phone.press( Phone.SOFT3 );
		phone.frames( 40 );
		phone.press( Phone.UP );
		phone.press( Phone.FIRE );
		phone.frames( 60 );
		// The item selector is in state 2 and has finished sliding in.
		assertEquals( 2, Phone.get( phone.canvas.game, "state" ) );
		assertEquals( 0, Phone.get( phone.canvas.game, "slideOffset" ) );
	}
}
