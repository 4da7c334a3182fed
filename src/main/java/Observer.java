import java.io.IOException;

/**
 * The bytes of a data resource, read as big-endian values.
 */
public final class Observer
{
	private final byte[] data;

	public Observer( int id, Callback callback ) throws IOException
	{
		data = callback.get( id );
	}

	final int readInt( int pos )
	{
		// Each byte is masked to 0..255 before shifting so its sign bits do not spread.
		return ( data[ pos ] & 255 ) << 24 | ( data[ pos + 1 ] & 255 ) << 16 | ( data[ pos + 2 ] & 255 ) << 8 | ( data[ pos + 3 ] & 255 );
	}

	final int readByte( int pos )
	{
		// The byte is sign-extended (-128..127); callers mask with & 255 where they need 0..255.
		return data[ pos ];
	}
}
