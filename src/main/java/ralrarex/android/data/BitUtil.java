package ralrarex.android.data;

public final class BitUtil
{
	private BitUtil()
	{
	}

	/** Whether v has any bit of mask **/
	public static boolean hasFlag(int v, int mask)
	{
		return (v & mask) != 0;
	}
}
