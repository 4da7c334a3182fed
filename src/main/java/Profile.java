import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's settings, kept in the record "settings". Setting 10 + s holds the bits of the
 * slots bought in section s, setting 15 + s the bits of its upgrades.
 */
public final class Profile
{
	private static Profile instance;
	/**
	 * Entries 10-14 hold bought-slot bits and 15-19 upgrade bits, one entry for each of sections
	 * 0-4.
	 */
	private final int[] settings = new int[ 41 ];

	/**
	 * Defaults are set first; a stored record overwrites only the entries it holds.
	 */
	private Profile()
	{
		settings[ 0 ] = 1;
		for( int i = 5; i <= 8; i++ )
			settings[ i ] = 1;
		for( int s = 0; s < 5; s++ )
			settings[ 10 + s ] = 3;
		settings[ 35 ] = 1;
		byte[] record = Platform.loadRecord( "settings" );
		if( record != null )
		{
			try
			{
				DataInputStream in = new DataInputStream( new ByteArrayInputStream( record ) );
				// A longer record's extra entries are ignored. A truncated one stops with
				// IOException, keeping the entries read so far.
				int n = Math.min( in.readShort(), settings.length );
				for( int i = 0; i < n; i++ )
					settings[ i ] = in.readInt();
			}
			catch( IOException e )
			{
			}
		}
	}

	public static Profile get()
	{
		if( instance == null )
			instance = new Profile();
		return instance;
	}

	public final void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			// The count goes first, matching what the constructor reads.
			out.writeShort( settings.length );
			for( int i = 0; i < settings.length; i++ )
				out.writeInt( settings[ i ] );
			byte[] record = bytes.toByteArray();
			Platform.saveRecord( "settings", record, record.length );
		}
		catch( IOException e )
		{
		}
	}

	public final int getSetting( int n )
	{
		return settings[ n ];
	}

	public final void setSetting( int n, int value )
	{
		settings[ n ] = value;
	}

	public final void record( int n )
	{
		record( n, 1 );
	}

	public final void record( int n, int value )
	{
		// Adds with no bound.
		settings[ n ] += value;
	}

	/** The section offers this slot at all. */
	public static boolean isAvailable( int section, int slot )
	{
		return slot < Config.itemCounts[ section ];
	}

	/** The slot is unlocked for use in the section. */
	public final boolean isOwned( int section, int slot )
	{
		// A slot must be available before it can be owned.
		return isAvailable( section, slot ) && slot < Config.ownedCounts[ section ];
	}

	/** The slot was bought in the section. */
	public final boolean isReady( int section, int slot )
	{
		return ( settings[ 10 + section ] >> slot & 1 ) != 0;
	}

	public final void buy( int slot )
	{
		// Uses the current Session.section, not a parameter.
		settings[ 10 + Session.section ] |= 1 << slot;
	}

	public final void addUpgrade( int section, int id )
	{
		settings[ 15 + section ] |= 1 << id;
	}

	public final void resetSection( int section )
	{
		// Back to the constructor's defaults.
		settings[ 10 + section ] = 3;
		settings[ 15 + section ] = 0;
	}
}
