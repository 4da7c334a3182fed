/**
 * A board's background: its columns and rows and a cell for each.
 */
public final class TextSection
{
	public final int cols, rows;
	public final CellSpec[] cells;

	public TextSection( int start, Callback callback, Observer observer )
	{
		cols = observer.readByte( start );
		rows = observer.readByte( start + 1 );
		// One cell for each column of each row, after the two size bytes.
		cells = CellSpec.read( observer, start + 2, cols * rows );
	}
}
