import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loads sprites from /<id>.png with their frame count, anchor and frame time from /sprites.txt
 * (lines "id frames anchorX anchorY frameMs"), and keeps them until load(-1).
 */
public final class Sprites
{
	private static Hashtable cache = new Hashtable();
	private static Hashtable specs;

	private Sprites()
	{
	}

	/** A cached sprite; load(-1) empties the cache and returns null. */
	public static Resources load( int id )
	{
		if( id == -1 )
		{
			// A new table replaces the cache; sprites already handed out stay usable by their
			// holders.
			cache = new Hashtable();
			return null;
		}
		Integer key = new Integer( id );
		Resources sprite = (Resources) cache.get( key );
		if( sprite == null )
		{
			Image image = Platform.loadImage( id );
			// A failed load is not cached, so the next call tries again.
			if( image == null )
				return null;
			int[] spec = spec( id );
			// Every caller of one id shares this object, including its animation state.
			sprite = new Resources( image, spec[ 0 ], spec[ 1 ], spec[ 2 ], spec[ 3 ] );
			cache.put( key, sprite );
		}
		return sprite;
	}

	/** The frames of sprite id as images; -1 is the coin. */
	public static Image[] getIcons( int id )
	{
		if( id == -1 )
			id = 262278;
		// Not cached: every call creates new images.
		Image image = Platform.loadImage( id );
		if( image == null )
			return null;
		int frames = Math.max( 1, spec( id )[ 0 ] );
		int w = image.getWidth() / frames;
		Image[] icons = new Image[ frames ];
		for( int i = 0; i < frames; i++ )
			icons[ i ] = Image.createImage( image, i * w, 0, w, image.getHeight(), 0 );
		return icons;
	}

	/** {frames, anchorX, anchorY, frameMs} of sprite id; one still frame anchored top left when unlisted. */
	private static int[] spec( int id )
	{
		if( specs == null )
		{
			specs = new Hashtable();
			Vector lines = Platform.readLines( "/sprites.txt" );
			for( int n = 0; n < lines.size(); n++ )
			{
				// The trailing space ends the last field for indexOf.
				String line = ( (String) lines.elementAt( n ) ).trim() + " ";
				int[] spec = new int[ 5 ];
				int field = 0;
				for( int pos = 0, space; field < 5 && ( space = line.indexOf( ' ', pos ) ) != -1; pos = space + 1 )
					if( space > pos )
						spec[ field++ ] = Integer.parseInt( line.substring( pos, space ) );
				// Lines with fewer than five numbers are skipped; fields after the fifth are
				// ignored.
				if( field == 5 )
					specs.put( new Integer( spec[ 0 ] ), new int[] { spec[ 1 ], spec[ 2 ], spec[ 3 ], spec[ 4 ] } );
			}
		}
		int[] spec = (int[]) specs.get( new Integer( id ) );
		// A fresh default array on each call.
		return spec != null ? spec : new int[] { 1, 0, 0, 0 };
	}
}
