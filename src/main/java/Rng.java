import java.util.Random;

/**
 * Random numbers and the sine wave used for bouncing.
 */
public final class Rng
{
	private static final Random random = new Random();

	private Rng()
	{
	}

	/** A random int that is never negative. */
	public static int nextInt()
	{
		// The unsigned shift drops the sign bit, giving 0 to 2^31 - 1.
		return random.nextInt() >>> 1;
	}

	/** Sine of a, with 256 steps a turn, scaled by 4096. */
	public static int wave( int a )
	{
		// a is masked to 0..255, so wave(64) is 4096 and wave(320) equals wave(64).
		return (int) ( Math.sin( ( a & 255 ) * Math.PI / 128 ) * 4096 );
	}
}
