/**
 * The level actions: their texts, and each section's levels in play order.
 */
public final class Actions
{
	private static final int LEVELS_PER_SECTION = 6;
	/** The text ids of the level categories. */
	public static final int[] categoryNames = { 395, 396, 397 };

	private Actions()
	{
	}

	/** The section's levels in a shuffled order. */
	public static byte[] createOrder( int section )
	{
		byte[] order = new byte[ LEVELS_PER_SECTION ];
		// Fills the section's own levels in ascending order, e.g. section 2 gets levels 12 to 17.
		for( int i = 0; i < order.length; i++ )
			order[ i ] = (byte) ( section * LEVELS_PER_SECTION + i );
		for( int i = order.length - 1; i > 0; i-- )
		{
			// Shuffles from the last slot down, swapping each slot i with slot Rng.nextInt() % (i
			// + 1), so every level of the section stays in the order exactly once.
			int j = Rng.nextInt() % ( i + 1 );
			byte swap = order[ i ];
			order[ i ] = order[ j ];
			order[ j ] = swap;
		}
		return order;
	}

	public static String name( int op )
	{
		return Platform.getString( 300 + op );
	}

	public static String description( int op )
	{
		return Platform.getString( 330 + op );
	}

	public static String lockedDescription( int op )
	{
		return Platform.getString( 360 + op );
	}

	public static byte category( int level )
	{
		// Categories repeat every three levels, e.g. level 7 is in category 1.
		return (byte) ( level % categoryNames.length );
	}
}
