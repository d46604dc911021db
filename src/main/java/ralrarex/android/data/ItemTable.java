package ralrarex.android.data;

/**
 * Board items: an item id holds the key of a value in its high 16 bits and a level in its low
 * 16 bits. An id without a key (below 0x10000) is a key of the keypad.
 */
public final class ItemTable
{
	private ItemTable()
	{
	}

	/** {key (item >>> 16, 0 for a keypad key), level (item & 0xFFFF)} **/
	public static short[] getLevelInfo(int item)
	{
		return new short[] { (short) (item >>> 16), (short) (item & 0xFFFF) };
	}

	/** One number for a sprite type and an item **/
	public static long makeKey(int type, int item)
	{
		return ((long) type << 32) | (item & 0xFFFFFFFFL);
	}
}
