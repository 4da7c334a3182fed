/**
 * A board's cells: one for each cell of the board.
 */
public final class ListSection
{
	public final CellSpec[] cells;

	public ListSection( int start, Callback callback, Observer observer )
	{
		// The cell count is two big-endian bytes; the cells follow it.
		int count = observer.readByte( start ) << 8 | observer.readByte( start + 1 ) & 255;
		cells = CellSpec.read( observer, start + 2, count );
	}
}
