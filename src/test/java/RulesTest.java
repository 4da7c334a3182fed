import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the jobs rest on: the board's scoring, which actions can be used, the cursor's wrap,
 * the module header, texts and soft keys, and the item predicates.
 */
public class RulesTest
{
	/** A board of section 0 placing a piece of slot, its value 20 (section 0: see Config). */
	static Phone placing( int slot ) throws Exception
	{
		Phone phone = Phone.atBoard();
		BoardTest.choose( phone, 0 );
		phone.wait( 1100 );
		phone.press( Phone.RIGHT, slot );
		phone.press( Phone.FIRE );
		phone.frames( 30 );
		BoardTest.buildPiece( phone );
		Profile.get().setSetting( 3, 20 );
		return phone;
	}

	/** The score the piece would add on cell, with the cursor moved there from its right. */
	static int preview( Phone phone, int cell ) throws Exception
	{
		// The cursor is put one right of cell and moved left by key, so the move runs as in play;
		// the 400 ms waits let it finish.
		Phone.set( Game.class, phone.canvas.game, "cursor", new Integer( cell + 1 ) );
		phone.wait( 400 );
		phone.press( Phone.LEFT );
		phone.wait( 400 );
		assertEquals( cell, Phone.get( phone.canvas.game, "cursor" ) );
		return ( (Integer) Phone.get( phone.canvas.game, "pendingDelta" ) ).intValue();
	}

	@Test
	public void houseScoresOnItsPlotIsDoubledByAShopAndZeroedByATower() throws Exception
	{
		Phone phone = placing( 0 );
		byte[] items = Data.cellItems[ 0 ];
		// On section 0's 5-wide board, cell 2 is above 7 and 8 is right of it. A house on plot 7
		// is its 20 plus the plot's 100.
		assertEquals( 120, preview( phone, 7 ) );
		items[ 2 ] = 1;
		assertEquals( 240, preview( phone, 7 ) );
		items[ 8 ] = 3;
		assertEquals( 0, preview( phone, 7 ) );
		// A house over the tower (20 - 10 off its plot) gives the house beside it back its 10 and its plot's 100.
		items[ 2 ] = -1;
		items[ 7 ] = 0;
		Data.cellValues[ 0 ][ 7 ] = 10;
		assertEquals( 120, preview( phone, 8 ) );
		items[ 7 ] = items[ 8 ] = -1;
		// On a board whose corner cell 0 is playable, it has no left neighbour, for a house or a shop.
		Data.cellTypes[ 0 ][ 0 ] = 1;
		assertEquals( 20, preview( phone, 0 ) );
		Game.currentSlot = 1;
		assertEquals( 20, preview( phone, 0 ) );
		Game.currentSlot = 0;
		// A plain cell pays no plot bonus; the shop on its own plot loses the 130 of the house it covers.
		assertEquals( 20, preview( phone, 12 ) );
		items[ 12 ] = 0;
		Data.cellValues[ 0 ][ 12 ] = 30;
		assertEquals( -10, preview( phone, 12 ) );
		// Placing adds what the preview showed.
		items[ 12 ] = -1;
		// The preview leaves the cursor on 7, so fire places the house there.
		preview( phone, 7 );
		phone.press( Phone.FIRE );
		assertEquals( 120, Data.scores[ 0 ] );
		assertEquals( 0, items[ 7 ] );
		assertEquals( 20, Data.cellValues[ 0 ][ 7 ] );
	}

	@Test
	public void towerCountsOnlyOnTowerPlotsWithItsRegionLessTheHousesItCovers() throws Exception
	{
		Phone phone = placing( 2 );
		Game.currentSlot = 3;
		assertEquals( 0, preview( phone, 7 ) );
		// Cell 7 is no tower plot but 8 is, giving 20 plus 100.
		assertEquals( 120, preview( phone, 8 ) );
		// A tower at 13, below 8, raises it by 25 to 145.
		Data.cellItems[ 0 ][ 13 ] = 3;
		assertEquals( 145, preview( phone, 8 ) );
		// The house at 7, worth 10 on a 100 plot, is covered: 145 - 110 = 35.
		Data.cellItems[ 0 ][ 7 ] = 0;
		Data.cellValues[ 0 ][ 7 ] = 10;
		assertEquals( 35, preview( phone, 8 ) );
	}

	@Test
	public void actionsNeedWhatTheyActOn() throws Exception
	{
		Phone.atBoard();
		assertTrue( Game.canDoAction( (byte) 0 ) );
		Data.itemCooldowns[ 0 ][ 0 ] = Data.itemCooldowns[ 0 ][ 1 ] = 2;
		assertFalse( Game.canDoAction( (byte) 0 ) );
		assertTrue( Game.canDoAction( (byte) 1 ) );
		Profile.get().buy( 2 );
		assertFalse( Game.canDoAction( (byte) 1 ) );
		assertTrue( Game.canDoAction( (byte) 14 ) );
		for( int slot = 0; slot < 3; slot++ )
			Data.itemFlags[ 0 ][ slot ] = 15;
		assertFalse( Game.canDoAction( (byte) 2 ) );
		assertTrue( Game.canDoAction( (byte) 3 ) );
		for( int cell = 0; cell < 25; cell++ )
			if( Data.cellTypes[ 0 ][ cell ] == 0 )
				Data.cellTypes[ 0 ][ cell ] = 1;
		assertFalse( Game.canDoAction( (byte) 12 ) );
		assertFalse( Game.canDoAction( (byte) 6 ) );
		for( int cell = 0; cell < 25; cell++ )
			if( Data.cellTypes[ 0 ][ cell ] > 0 )
				Data.cellItems[ 0 ][ cell ] = 2;
		assertTrue( Game.canDoAction( (byte) 6 ) );
		assertFalse( Game.canDoAction( (byte) 13 ) );
		Data.scores[ 0 ] = 499;
		assertTrue( Game.canDoAction( (byte) 20 ) );
		assertFalse( Game.canDoAction( (byte) 21 ) );
		assertTrue( Game.canDoAction( (byte) 9 ) );
	}

	@Test
	public void cursorWrapsPastTheEdgesSkippingOffBoardCells() throws Exception
	{
		Phone phone = Phone.atBoard();
		// View the board: the left entry of the bottom bar.
		phone.press( Phone.LEFT );
		phone.press( Phone.FIRE );
		phone.frames( 2 );
		// The cursor starts on cell 1, since cell 0 is off the board.
		assertEquals( 1, Phone.get( phone.canvas.game, "cursor" ) );
		// Left from 1 skips the off-board cell 0 and wraps along the row to 3.
		phone.press( Phone.LEFT );
		assertEquals( 3, Phone.get( phone.canvas.game, "cursor" ) );
		phone.wait( 400 );
		// Up from the top row wraps to the bottom row in the same column: 3 + 4 * 5 = 23.
		phone.press( Phone.UP );
		assertEquals( 23, Phone.get( phone.canvas.game, "cursor" ) );
	}

	@Test
	public void unknownSectionTypesLeaveGapsInTheModule() throws Exception
	{
		Phone.fresh();
		Callback callback = new Callback();
		ModuleLoader loader = new ModuleLoader( 999, callback, new Observer( 1441798, callback ) );
		assertEquals( 3, loader.entries.length );
		assertEquals( 5, ( (TextSection) loader.entries[ 0 ].data ).cols );
		// Entry 1's section type is unknown to the loader, so it stays null and entry 2 keeps its
		// place.
		assertNull( loader.entries[ 1 ] );
		assertEquals( 2, loader.entries[ 2 ].type );
		assertEquals( 25, ( (ListSection) loader.entries[ 2 ].data ).cells.length );
	}

	@Test
	public void formatAndSoftKeys() throws Exception
	{
		Phone.fresh();
		// %2 has no argument and stays as written; a % not followed by a digit is kept.
		assertEquals( "2 of 3, %2 and 100%", Platform.format( "%0 of %1, %2 and 100%", new String[] { "2", "3" } ) );
		Platform.clearCommands();
		Platform.addCommand( 5, 0 );
		Platform.addCommandWithText( 9, 233, null, 0 );
		// The first command takes the left soft key and the second the right; the third gets
		// neither.
		Platform.addCommand( 6, 0 );
		assertEquals( 5, Platform.getCommand( 1 ) );
		assertEquals( 9, Platform.getCommand( 3 ) );
		assertEquals( "Back", Platform.commandLabel( 1 ) );
		assertEquals( "Buy", Platform.commandLabel( 3 ) );
		Platform.clearCommands();
		assertEquals( -1, Platform.getCommand( 1 ) );
		assertEquals( "", Platform.commandLabel( 3 ) );
	}

	@Test
	public void piecesAreOfferedUnlockedAndBoughtPerSection() throws Exception
	{
		Phone.fresh();
		Profile profile = Profile.get();
		assertFalse( Profile.isAvailable( 0, 3 ) );
		assertTrue( Profile.isAvailable( 1, 3 ) );
		assertFalse( profile.isOwned( 1, 3 ) );
		assertTrue( profile.isOwned( 2, 3 ) );
		assertTrue( profile.isReady( 1, 1 ) );
		// buy acts on the static Session.section, so it is set here and put back to 0 at the end.
		Session.section = 1;
		profile.buy( 3 );
		assertTrue( profile.isReady( 1, 3 ) );
		assertFalse( profile.isReady( 0, 3 ) );
		profile.resetSection( 1 );
		assertFalse( profile.isReady( 1, 3 ) );
		assertTrue( profile.isReady( 1, 0 ) );
		Session.section = 0;
	}
}
