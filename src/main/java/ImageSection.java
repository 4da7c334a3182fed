/**
 * A picture of a board module: the id of its sprite.
 */
public final class ImageSection
{
	public final int sprite;

	public ImageSection( int start, Callback callback, Observer observer )
	{
		// The image is one int sprite id at start in the module's records.
		sprite = observer.readInt( start );
	}
}
