import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The phone in the tests' JVM (MicroEmulator with no display) and the game started on it, driven
 * frame by frame with keys as a player presses them.
 */
final class Phone
{
	/**
	 * Digit keys use their character codes, as MIDP key codes do: 50 is '2', 52 '4', 53 '5', 54
	 * '6', 56 '8'. Soft keys are negative.
	 */
	static final int SOFT1 = -6, SOFT3 = -7, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;
	private static MemoryRecordStoreManager records;
	final GameCanvas canvas;

	private Phone( boolean keepRecords ) throws Exception
	{
		// The emulator is set up once per JVM, and the record manager outlives each start, so a
		// relaunch reads what the last start saved.
		if( records == null )
		{
			// Headless keeps its context in a private field, reached here by reflection.
			Field context = Headless.class.getDeclaredField( "context" );
			context.setAccessible( true );
			Common common = new Common( (EmulatorContext) context.get( new Headless() ) );
			common.initParams( new ArrayList(), new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ),
					J2SEDevice.class );
			records = new MemoryRecordStoreManager();
			common.setRecordStoreManager( records );
		}
		// A MIDlet of its own for each start, since an exit destroys the last one's context.
		new GameMidlet();
		if( !keepRecords )
			records.deleteStores();
		set( Profile.class, null, "instance", null );
		Platform.clearCommands();
		Game.currentSlot = 0;
		canvas = new GameCanvas();
	}

	/** A new game on a phone with no saved records. */
	static Phone fresh() throws Exception
	{
		return new Phone( false );
	}

	/** The game started again on the same phone. */
	static Phone relaunch() throws Exception
	{
		return new Phone( true );
	}

	/** A new game past the trial screen, on the menu. */
	static Phone atMenu() throws Exception
	{
		Phone phone = fresh();
		phone.frames( 2 );
		phone.press( SOFT1 );
		return phone;
	}

	/** A new game on the board of section 0, loaded and idle. */
	static Phone atBoard() throws Exception
	{
		Phone phone = atMenu();
		phone.press( FIRE );
		phone.frames( 12 );
		return phone;
	}

	final void press( int key )
	{
		// Press and release both reach the canvas, then one frame runs so the game acts on them.
		canvas.keyPressed( key );
		canvas.keyReleased( key );
		frames( 1 );
	}

	final void press( int key, int times )
	{
		for( int i = 0; i < times; i++ )
			press( key );
	}

	/** Runs n frames of 40 ms, painting each. */
	final void frames( int n )
	{
		for( int i = 0; i < n; i++ )
			wait( 40 );
	}

	final void wait( int ms )
	{
		canvas.step( ms );
		// Painting after every step runs the drawing code at a 176 x 220 screen.
		canvas.paint( Image.createImage( 176, 220 ).getGraphics() );
	}

	static Object get( Object owner, String name ) throws Exception
	{
		// A Class owner means a static field, read with a null instance.
		Field field = ( owner instanceof Class ? (Class) owner : owner.getClass() ).getDeclaredField( name );
		field.setAccessible( true );
		return field.get( owner instanceof Class ? null : owner );
	}

	static void set( Class type, Object owner, String name, Object value ) throws Exception
	{
		Field field = type.getDeclaredField( name );
		field.setAccessible( true );
		field.set( owner, value );
	}
}
