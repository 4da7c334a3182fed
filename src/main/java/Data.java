import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved game, kept in the record "data": every array is indexed by section (0 to 4).
 */
public final class Data
{
	/**
	 * The saved record holds one block of fields per section, so changing this count makes
	 * existing records unreadable.
	 */
	private static final int SECTIONS = 5;
	/** Cell types, -1 off the board, 0 to 5 on it; null until the section's board is loaded. */
	public static byte[][] cellTypes;
	/** The item on each cell, -1 for an empty cell. */
	public static byte[][] cellItems;
	public static short[][] cellValues;
	public static byte[][] cellItemFlags;
	/** 0 to 4 the score of a section, -1 while it is locked; 5 to 9 its grade. */
	public static int[] scores;
	public static int[] grades;
	public static byte[] levelIndex;
	public static byte[][] levelOrder;
	/** At 2s the charges left of section s, at 2s + 1 the action that uses them. */
	public static int[] actionCharges;
	public static byte[][] itemFlags;
	public static byte[][] itemCooldowns;
	/** Favoured item kinds, -1 for a free entry. */
	public static byte[][] favourItems;
	/** Columns of section s at 2s, rows at 2s + 1. */
	public static short[] boardSizes;
	public static int[] sectionCounters;
	/** features[n] is set when config entry 100 + n is present. */
	public static boolean[] features = new boolean[ 20 ];
	/** Debug keys, set by config entry 99. */
	public static boolean cheats;
	public static Listener smallFont, numberFont, boldFont;

	private Data()
	{
	}

	/** Reads the saved game, or starts a new one with only section 0 open. */
	public static void load()
	{
		for( int i = 0; i < features.length; i++ )
			features[ i ] = Platform.getAppSetting( 100 + i ) != null;
		cheats = Platform.getAppSetting( 99 ) != null;
		// Defaults are set first, so a missing record leaves a new game with only section 0 open.
		reset();
		byte[] record = Platform.loadRecord( "data" );
		if( record == null )
			return;
		try
		{
			DataInputStream in = new DataInputStream( new ByteArrayInputStream( record ) );
			// The field order here must match save exactly, since the record carries no field
			// names.
			for( int s = 0; s < SECTIONS; s++ )
			{
				cellTypes[ s ] = readBytes( in );
				cellItems[ s ] = readBytes( in );
				cellItemFlags[ s ] = readBytes( in );
				levelOrder[ s ] = readBytes( in );
				itemFlags[ s ] = readBytes( in );
				itemCooldowns[ s ] = readBytes( in );
				favourItems[ s ] = readBytes( in );
				int n = in.readShort();
				// A negative count stands for a null array, and then the loop below reads nothing.
				cellValues[ s ] = n < 0 ? null : new short[ n ];
				for( int i = 0; i < n; i++ )
					cellValues[ s ][ i ] = in.readShort();
				grades[ s ] = in.readInt();
				levelIndex[ s ] = in.readByte();
				sectionCounters[ s ] = in.readInt();
			}
			for( int i = 0; i < scores.length; i++ )
				scores[ i ] = in.readInt();
			for( int i = 0; i < actionCharges.length; i++ )
				actionCharges[ i ] = in.readInt();
			for( int i = 0; i < boardSizes.length; i++ )
				boardSizes[ i ] = in.readShort();
		}
		catch( IOException e )
		{
			// A short or corrupt record throws, and everything read so far is dropped for a new
			// game, not kept half-loaded.
			reset();
		}
	}

	public static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			for( int s = 0; s < SECTIONS; s++ )
			{
				writeBytes( out, cellTypes[ s ] );
				writeBytes( out, cellItems[ s ] );
				writeBytes( out, cellItemFlags[ s ] );
				writeBytes( out, levelOrder[ s ] );
				writeBytes( out, itemFlags[ s ] );
				writeBytes( out, itemCooldowns[ s ] );
				writeBytes( out, favourItems[ s ] );
				// -1 marks a null array, as load expects.
				out.writeShort( cellValues[ s ] == null ? -1 : cellValues[ s ].length );
				for( int i = 0; cellValues[ s ] != null && i < cellValues[ s ].length; i++ )
					out.writeShort( cellValues[ s ][ i ] );
				out.writeInt( grades[ s ] );
				out.writeByte( levelIndex[ s ] );
				out.writeInt( sectionCounters[ s ] );
			}
			for( int i = 0; i < scores.length; i++ )
				out.writeInt( scores[ i ] );
			for( int i = 0; i < actionCharges.length; i++ )
				out.writeInt( actionCharges[ i ] );
			for( int i = 0; i < boardSizes.length; i++ )
				out.writeShort( boardSizes[ i ] );
			byte[] record = bytes.toByteArray();
			// An IOException ends this save without notice.
			Platform.saveRecord( "data", record, record.length );
		}
		catch( IOException e )
		{
		}
	}

	private static void reset()
	{
		cellTypes = new byte[ SECTIONS ][];
		cellItems = new byte[ SECTIONS ][];
		cellValues = new short[ SECTIONS ][];
		cellItemFlags = new byte[ SECTIONS ][];
		levelOrder = new byte[ SECTIONS ][];
		// Scores 0 to 4: section 0 starts open at 0, sections 1 to 4 locked at -1; entries 5 to 9,
		// the grades, start at 0.
		scores = new int[] { 0, -1, -1, -1, -1, 0, 0, 0, 0, 0 };
		grades = new int[ SECTIONS ];
		levelIndex = new byte[ SECTIONS ];
		actionCharges = new int[ SECTIONS * 2 ];
		itemFlags = new byte[ SECTIONS ][ 4 ];
		itemCooldowns = new byte[ SECTIONS ][ 4 ];
		favourItems = new byte[ SECTIONS ][ 2 ];
		// -1 marks both favour entries as free.
		for( int s = 0; s < SECTIONS; s++ )
			favourItems[ s ][ 0 ] = favourItems[ s ][ 1 ] = -1;
		boardSizes = new short[ SECTIONS * 2 ];
		sectionCounters = new int[ SECTIONS ];
	}

	private static byte[] readBytes( DataInputStream in ) throws IOException
	{
		// The length is a signed short, so an array longer than 32767 bytes reads back with a
		// negative length, that is as null.
		int n = in.readShort();
		if( n < 0 )
			return null;
		byte[] data = new byte[ n ];
		in.readFully( data );
		return data;
	}

	private static void writeBytes( DataOutputStream out, byte[] data ) throws IOException
	{
		out.writeShort( data == null ? -1 : data.length );
		if( data != null )
			out.write( data );
	}
}
