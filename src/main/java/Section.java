/**
 * One entry of a board module: its type (0 TextSection, 1 ImageSection, 2 ListSection, 3
 * GaugeSection) and the section itself.
 */
public final class Section
{
	public final int type;
	public final Object data;

	public Section( Object data )
	{
		this.data = data;
		// Anything that is not one of the first three types, null included, gets type 3.
		type = data instanceof TextSection ? 0 : data instanceof ImageSection ? 1 : data instanceof ListSection ? 2 : 3;
	}
}
