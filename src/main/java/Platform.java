import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine's static services: texts, soft keys, key mapping, settings, resources and records.
 */
public final class Platform
{
	private static String[] texts;
	private static Hashtable config;
	/** Commands on soft key 1 and soft key 3, -1 when none; used counts the keys given out. */
	private static final int[] commands = { -1, -1 };
	private static final int[] labelIds = { -1, -1 };
	private static int used;
	private static final Hashtable labelOverrides = new Hashtable();
	/** Bit n is set while soft key n is held; GameCanvas keeps it. */
	static int heldSoftKeys;

	private Platform()
	{
	}

	public static String getString( int id )
	{
		// Loaded once. If the file is missing the array is empty, so every id gives "".
		if( texts == null )
		{
			Vector lines = readLines( "/texts.txt" );
			texts = new String[ lines.size() ];
			lines.copyInto( texts );
		}
		// Out-of-range ids give "" rather than throwing.
		if( id < 0 || id >= texts.length )
			return "";
		return texts[ id ];
	}

	/** Replaces %0, %1, ... in text with the matching entries of args. */
	public static String format( String text, String[] args )
	{
		StringBuffer out = new StringBuffer();
		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			int n = i + 1;
			// All digits after '%' are taken. Example: "Score %0" with {"5"} gives "Score 5".
			while( c == '%' && n < text.length() && Character.isDigit( text.charAt( n ) ) )
				n++;
			int arg = n > i + 1 ? Integer.parseInt( text.substring( i + 1, n ) ) : -1;
			// If no digits follow, or the index has no argument, the '%' is copied as is and the
			// digits follow as plain text.
			if( arg >= 0 && arg < args.length )
			{
				out.append( args[ arg ] );
				// Skips the digits; the loop's i++ then lands after them.
				i = n - 1;
			}
			else
				out.append( c );
		}
		return out.toString();
	}

	public static void addCommand( int id, int unused )
	{
		// Only two soft keys; further commands are ignored until clearCommands.
		if( used < commands.length )
		{
			commands[ used ] = id;
			Integer text = (Integer) labelOverrides.get( new Integer( id ) );
			// The label is a text from addCommandWithText if given, else the Config table, else
			// -1.
			labelIds[ used ] = text != null ? text.intValue()
					: ( id >= 0 && id < Config.commandTextIds.length ? Config.commandTextIds[ id ] : -1 );
			used++;
		}
	}

	public static void addCommandWithText( int id, int textId, Image icon, int unused )
	{
		// The override stays for this id in every later addCommand; nothing removes it.
		labelOverrides.put( new Integer( id ), new Integer( textId ) );
		addCommand( id, unused );
	}

	public static void clearCommands()
	{
		used = 0;
		// labelIds keep old values; commandLabel reads them only when the command is not -1.
		commands[ 0 ] = commands[ 1 ] = -1;
	}

	/** The command on soft key n (1 left, 3 right), -1 when none. */
	public static int getCommand( int n )
	{
		return n == 1 ? commands[ 0 ] : n == 3 ? commands[ 1 ] : -1;
	}

	/** The label shown for soft key n, "" when it has no command. */
	static String commandLabel( int n )
	{
		// Any n other than 1 reads the right soft key.
		int key = n == 1 ? 0 : 1;
		return commands[ key ] == -1 ? "" : getString( labelIds[ key ] );
	}

	public static int getBottomBarHeight()
	{
		return 16;
	}

	/** The keypad code of a key's game action: UP 50, LEFT 52, FIRE 53, RIGHT 54, DOWN 56. */
	public static int mapKey( int keyCode )
	{
		// Digit keys 0-9 (codes 48-57) pass through unchanged.
		if( keyCode >= 48 && keyCode <= 57 )
			return keyCode;
		int action = 0;
		try
		{
			// getGameAction can throw for a code with no action; that counts as no action and
			// gives 0.
			action = GameCanvas.instance.getGameAction( keyCode );
		}
		catch( Exception e )
		{
		}
		switch( action )
		{
			case Canvas.UP:
				return 50;
			case Canvas.LEFT:
				return 52;
			case Canvas.FIRE:
				return 53;
			case Canvas.RIGHT:
				return 54;
			case Canvas.DOWN:
				return 56;
			default:
				return 0;
		}
	}

	public static int getKeyState( int n )
	{
		// 1 while soft key n is held, else 0.
		return ( heldSoftKeys >> n & 1 );
	}

	public static void clearKeys()
	{
		heldSoftKeys = 0;
	}

	/** Entry n of /config.txt (lines n=value), null when absent. */
	public static String getAppSetting( int n )
	{
		if( config == null )
		{
			config = new Hashtable();
			Vector lines = readLines( "/config.txt" );
			for( int i = 0; i < lines.size(); i++ )
			{
				String line = (String) lines.elementAt( i );
				int eq = line.indexOf( '=' );
				// Lines without '=' or with an empty key are skipped; the key is trimmed, the
				// value is not.
				if( eq > 0 )
					config.put( line.substring( 0, eq ).trim(), line.substring( eq + 1 ) );
			}
		}
		// Keys are looked up as the decimal string of n.
		return (String) config.get( String.valueOf( n ) );
	}

	public static String getProperty( String name )
	{
		GameMidlet midlet = GameMidlet.getInstance();
		// null before the midlet exists.
		return midlet == null ? null : midlet.getAppProperty( name );
	}

	/**
	 * n spaces; n of zero or less gives "".
	 */
	public static String getSuffix( int n )
	{
		StringBuffer spaces = new StringBuffer();
		for( int i = 0; i < n; i++ )
			spaces.append( ' ' );
		return spaces.toString();
	}

	public static Image loadImage( int id )
	{
		try
		{
			// Images are named by decimal id, e.g. 12 gives "/12.png"; any failure gives null.
			return Image.createImage( "/" + id + ".png" );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public static DataInputStream openResource( int id ) throws IOException
	{
		InputStream in = Platform.class.getResourceAsStream( "/" + id );
		if( in == null )
			throw new IOException( "no resource " + id );
		return new DataInputStream( in );
	}

	/** The one record of store name, null when the store does not exist. */
	public static byte[] loadRecord( String name )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( name, false );
			try
			{
				// Only record 1 is used, the first id RecordStore gives out; any failure gives
				// null.
				return store.getNumRecords() == 0 ? null : store.getRecord( 1 );
			}
			finally
			{
				// Closed even when reading throws.
				store.closeRecordStore();
			}
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public static void saveRecord( String name, byte[] data, int length )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( name, true );
			// The first save adds record 1; later saves overwrite it. Failures are dropped
			// silently.
			if( store.getNumRecords() == 0 )
				store.addRecord( data, 0, length );
			else
				store.setRecord( 1, data, 0, length );
			store.closeRecordStore();
		}
		catch( Exception e )
		{
		}
	}

	/** All the bytes of a stream, which is closed. */
	static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[ 1024 ];
		try
		{
			// Stops when read returns -1 at the end, or 0.
			for( int n; ( n = in.read( buf ) ) > 0; )
				bytes.write( buf, 0, n );
		}
		finally
		{
			in.close();
		}
		return bytes.toByteArray();
	}

	/** The lines of a UTF-8 text resource, an empty list when it is missing. */
	static Vector readLines( String path )
	{
		Vector lines = new Vector();
		try
		{
			// A missing resource gives a null stream; the exception is caught and the list stays
			// empty.
			String all = new String( readAll( Platform.class.getResourceAsStream( path ) ), "UTF-8" );
			int start = 0;
			// i reaches length so a last line without a newline is kept; text ending in a newline
			// adds an empty last line.
			for( int i = 0; i <= all.length(); i++ )
			{
				if( i == all.length() || all.charAt( i ) == '\n' )
				{
					String line = all.substring( start, i );
					// Strips the carriage return of CRLF line ends.
					if( line.endsWith( "\r" ) )
						line = line.substring( 0, line.length() - 1 );
					lines.addElement( line );
					start = i + 1;
				}
			}
		}
		catch( Exception e )
		{
		}
		return lines;
	}
}
