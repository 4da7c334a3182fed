/**
 * A value of a board module.
 */
public final class GaugeSection
{
	public final int value;

	public GaugeSection( int start, Callback callback, Observer observer )
	{
		// The gauge is one int at start in the module's records.
		value = observer.readInt( start );
	}
}
