/**
 * Receives results: best values are kept per id.
 */
public interface EventSink
{
	/**
	 * GameCanvas keeps values[0] as setting 20 + id when it beats the stored value, and ignores
	 * text.
	 */
	void report( int id, int[] values, String text );
}
