import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game canvas, pauses and resumes it, and saves on exit.
 */
public final class GameMidlet extends MIDlet
{
	private static GameMidlet instance;
	private GameCanvas canvas;

	public GameMidlet()
	{
		instance = this;
	}

	public static GameMidlet getInstance()
	{
		return instance;
	}

	protected void startApp()
	{
		// The first start builds the canvas; later starts resume it through showNotify, which acts
		// only after a hideNotify.
		if( canvas == null )
			canvas = new GameCanvas();
		else
			canvas.showNotify();
		Display.getDisplay( this ).setCurrent( canvas );
		// Does nothing if the loop is still running.
		canvas.start();
	}

	protected void pauseApp()
	{
		if( canvas != null )
		{
			// Marks the canvas suspended and asks for a save before its loop stops.
			canvas.hideNotify();
			canvas.stop();
		}
	}

	public void destroyApp( boolean unconditional )
	{
		// Saves directly, since the frame loop may already be stopped.
		Data.save();
		Profile.get().save();
		if( canvas != null )
			canvas.stop();
		notifyDestroyed();
	}

	/** Asks for a save, as the game is put aside. */
	public final void onSuspend()
	{
		GameCanvas.saveRequested = true;
	}

	/** Opens url through the phone; false when the phone refuses it. */
	public static boolean openLink( String url )
	{
		try
		{
			// Returns true as soon as the phone accepts the request; it does not wait for the link
			// to open.
			instance.platformRequest( url );
			return true;
		}
		catch( ConnectionNotFoundException e )
		{
			return false;
		}
	}

	/** A new list with the default fonts. */
	public static ItemList createList()
	{
		ItemList list = new ItemList();
		// Rows use textFont whether selected or not.
		list.setFonts( StringTable.headerFont, StringTable.textFont, StringTable.textFont );
		return list;
	}
}
