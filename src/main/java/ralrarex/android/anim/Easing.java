package ralrarex.android.anim;

/**
 * Interpolates from → to over duration at elapsed. The curve is an angle in degrees: 0 is
 * linear, 90 decelerates (sine ease-out), -90 accelerates (ease-in); values between bend less.
 * elapsed is clamped to 0..duration.
 */
public final class Easing
{
	private Easing()
	{
	}

	public static float ease(float from, float to, float duration, float elapsed, float curve)
	{
		if (duration <= 0 || elapsed >= duration)
		{
			return to;
		}
		float t = elapsed <= 0 ? 0 : elapsed / duration;
		double a = Math.toRadians(Math.abs(curve));
		if (a > 0.0001)
		{
			if (curve > 0)
			{
				t = (float) (Math.sin(t * a) / Math.sin(a));
			}
			else
			{
				t = (float) (1 - Math.sin((1 - t) * a) / Math.sin(a));
			}
		}
		return from + (to - from) * t;
	}

	public static int ease(int from, int to, int duration, int elapsed, int curve)
	{
		return Math.round(ease((float) from, (float) to, (float) duration, (float) elapsed, (float) curve));
	}
}
