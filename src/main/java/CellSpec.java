/**
 * One cell of a board record: its tile sprite (-1 for none) and its cell type.
 */
public final class CellSpec
{
	public final int tile;
	public final int type;

	CellSpec( int tile, int type )
	{
		this.tile = tile;
		this.type = type;
	}

	/** The cells of a record: count cells of five bytes each from pos. */
	static CellSpec[] read( Observer observer, int pos, int count )
	{
		CellSpec[] cells = new CellSpec[ count ];
		// Each cell takes five bytes: the tile int at pos and the type byte at pos + 4, e.g. cell
		// 2 of a record at pos 100 starts at 110.
		for( int i = 0; i < count; i++, pos += 5 )
			cells[ i ] = new CellSpec( observer.readInt( pos ), observer.readByte( pos + 4 ) );
		return cells;
	}
}
