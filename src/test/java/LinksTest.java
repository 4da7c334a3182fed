/*
 * Drives the menu to the more-games page and checks the links built from config entry 5. The links
 * helper swaps entry 5 in Platform's config table and calls AdLinks.loadLinks. It puts the old
 * value back in a finally block, so the tests after it read the original entry.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The menu, and the more-games page it leads to: the links of config entry 5 and their rules.
 */
public class LinksTest
{
	@Test
	public void menuLeadsToMoreGamesWhoseLinksOpenThroughThePhone() throws Exception
	{
		Phone phone = Phone.atMenu();
		assertEquals( "Play", phone.canvas.menu.lines[ 0 ] );
		assertEquals( "Select", Platform.commandLabel( 1 ) );
		// One press of up selects entry 5; a second selects entry 4, which fire opens as the links
		// page.
		phone.press( Phone.UP );
		assertEquals( 5, phone.canvas.menu.selected );
		phone.press( Phone.UP );
		phone.press( Phone.FIRE );
		assertEquals( GameCanvas.LINKS, phone.canvas.screen );
		assertEquals( "Select", Platform.commandLabel( 1 ) );
		assertEquals( 3, AdLinks.panels.length );
		assertEquals( "http://localhost/more?game=puzzle&aid=APP_ID&clk=0&car=demo&lng=en", AdLinks.urls[ 0 ] );
		// The second link is "nolink": it shows the options panel, which fire closes.
		phone.press( Phone.RIGHT );
		phone.press( Phone.SOFT1 );
		assertEquals( Boolean.TRUE, Phone.get( phone.canvas, "showOptions" ) );
		phone.press( Phone.FIRE );
		assertEquals( Boolean.FALSE, Phone.get( phone.canvas, "showOptions" ) );
		// With three panels, two presses of right from link 1 go 1 to 2 to 0, so the focus wraps
		// past the last panel.
		phone.press( Phone.RIGHT, 2 );
		assertEquals( 0, AdLinks.focusIndex );
		phone.press( Phone.FIRE );
		Thread.sleep( 200 );
		assertEquals( AdLinks.urls[ 0 ], AdLinks.pendingUrl );
		assertEquals( 0, AdLinks.state );
		phone.press( Phone.SOFT3 );
		assertEquals( GameCanvas.MENU, phone.canvas.screen );
	}

	static String[] links( String entry ) throws Exception
	{
		Hashtable config = (Hashtable) Phone.get( Platform.class, "config" );
		String old = (String) config.get( "5" );
		if( entry == null )
			config.remove( "5" );
		else
			config.put( "5", entry );
		try
		{
			return AdLinks.loadLinks();
		}
		finally
		{
			config.put( "5", old );
		}
	}

	@Test
	public void separatorsEmptySegmentsAndNone() throws Exception
	{
		Phone.fresh();
		// With no entry the list is just "none". An empty entry gives no links. A trailing empty
		// segment after "!.!" adds none.
		assertArrayEquals( new String[] { "none" }, links( null ) );
		assertEquals( 0, links( "" ).length );
		assertEquals( 1, links( "a?x!.!" ).length );
		assertArrayEquals( new String[] { "a?lng=de&aid=1&clk=2&car=3", "nolink", null },
				links( "a?lng=de&aid=1&clk=2&car=3!.!!.!none" ) );
		// A url missing those parameters gets them appended with aid=APP_ID, clk=0, car=demo and
		// lng=en.
		assertEquals( "b?x&aid=APP_ID&clk=0&car=demo&lng=en", links( "b?x" )[ 0 ] );
	}
}
