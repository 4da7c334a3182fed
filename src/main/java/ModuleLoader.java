/*
 * Reads a resource header and builds one Section per listed entry. The type byte of each entry
 * picks the kind of section to wrap, and each section gets its start offset along with the shared
 * callback and observer.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ModuleLoader
{
	final Section[] entries;
	
	public ModuleLoader( int index, Callback callback, Observer observer ) throws IOException
	{
		DataInputStream dis = Platform.openResource( index );
		try
		{
			// The three header ints are skipped; only the count and the entries are used.
			dis.readInt();
			dis.readInt();
			dis.readInt();
			int s = dis.readUnsignedByte();     // number of entries
			entries = new Section[ s ];     // create entries
			for( int i = 0; i < entries.length; i++ )
			{
				int resourceStart = dis.readInt();
				int type = dis.readUnsignedByte();      // section type
				// An unknown type yields null, so entries can hold null slots.
				entries[ i ] = createSection( resourceStart, type, callback, observer );
			}
		}
		finally
		{
			// Closed in finally so the stream is released even when a read fails.
			dis.close();
		}
	}
	
	private Section createSection( int start, int type, Callback callback, Observer observer )
	{
		// create our section
		switch( type )
		{
			case 0:
				return new Section( new TextSection( start, callback, observer ) );
			case 1:
				return new Section( new ImageSection( start, callback, observer ) );
			case 2:
				return new Section( new ListSection( start, callback, observer ) );
			case 3:
				return new Section( new GaugeSection( start, callback, observer ));
			default:
				return null;
		}
	}
}
