import java.io.IOException;
import java.util.Hashtable;

/**
 * A board's cache of resource bytes by id.
 */
public final class Callback
{
	private final Hashtable cache = new Hashtable();

	/** The bytes of resource id, read once. */
	final byte[] get( int id ) throws IOException
	{
		// A failed read throws before the put, so nothing is cached and the next get tries again.
		Integer key = new Integer( id );
		byte[] data = (byte[]) cache.get( key );
		if( data == null )
		{
			data = Platform.readAll( Platform.openResource( id ) );
			cache.put( key, data );
		}
		return data;
	}
}
