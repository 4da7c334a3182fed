import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
		Integer key = new Integer( id );
		byte[] data = (byte[]) cache.get( key );
		if( data == null )
		{
			DataInputStream in = Platform.openResource( id );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[ 1024 ];
			for( int n; ( n = in.read( buf ) ) > 0; )
				bytes.write( buf, 0, n );
			in.close();
			data = bytes.toByteArray();
			cache.put( key, data );
		}
		return data;
	}
}
