/*
 * Gives a float square root computed in double precision.
 */
package ralrarex.android.math;

public final class MathUtil
{
	private MathUtil()
	{
	}

	public static float sqrt(float v)
	{
		return (float) Math.sqrt(v);
	}
}
