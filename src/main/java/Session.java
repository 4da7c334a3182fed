/**
 * The section being played and what belongs to it.
 */
public final class Session
{
	/** The current section, 0 to 4. */
	public static int section;
	public static String sectionTitle;
	/**
	 * Text ids of the titles of sections 0 to 4, in order.
	 */
	public static final int[] sectionTitleIds = { 189, 190, 191, 192, 193 };
	/** The left and right arrows beside a label. */
	public static Resources[] arrowSprites;

	private Session()
	{
	}

	/** A level was played: the section's item cooldowns count down by one. */
	public static void onLevelAdvance( int score )
	{
		// score is not used. The array is changed in place; cooldowns stop at 0.
		byte[] cooldowns = Data.itemCooldowns[ section ];
		for( int i = 0; i < cooldowns.length; i++ )
			if( cooldowns[ i ] > 0 )
				cooldowns[ i ]--;
	}
}
