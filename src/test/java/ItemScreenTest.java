import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The item screen opened from the board's bottom bar to view the pieces; buying and upgrading are
 * played as board actions in BoardTest.
 */
public class ItemScreenTest
{
	@Test
	public void viewBrowsesThePiecesAndBackReturnsToTheBoard() throws Exception
	{
		Phone phone = Phone.atBoard();
		// Right then fire takes the item entry of the bottom bar; state 22 is the item screen.
		phone.press( Phone.RIGHT );
		phone.press( Phone.FIRE );
		phone.frames( 2 );
		assertEquals( 22, Phone.get( phone.canvas.game, "state" ) );
		assertEquals( 5, Platform.getCommand( 1 ) );
		assertEquals( -1, Platform.getCommand( 3 ) );
		ItemScreen screen = (ItemScreen) Phone.get( phone.canvas.game, "itemScreen" );
		phone.press( Phone.LEFT );
		phone.frames( 2 );
		assertEquals( 3, Phone.get( screen, "cursor" ) );
		// Slot 3 is not offered in section 0.
		assertEquals( "Not offered in this district.", Phone.get( screen, "infoTitle" ) );
		phone.press( Phone.LEFT );
		phone.frames( 2 );
		assertEquals( "Not bought yet", Phone.get( screen, "infoTitle" ) );
		// Two more steps left reach a bought slot, which shows its value and upgrade count.
		phone.press( Phone.LEFT );
		phone.frames( 2 );
		assertEquals( "Value: 30", Phone.get( screen, "infoTitle" ) );
		assertEquals( "Upgrades: 0 of 3", Phone.get( screen, "infoText" ) );
		// Command 5 on the left soft key is Back, and it returns the board to state 0.
		phone.press( Phone.SOFT1 );
		phone.frames( 2 );
		assertEquals( 0, Phone.get( phone.canvas.game, "state" ) );
	}
}
