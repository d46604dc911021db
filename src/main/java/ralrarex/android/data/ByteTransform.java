package ralrarex.android.data;

/**
 * The in-place byte transform of stored saves and checked assets: each byte is XORed with a
 * running key, so applying the same pass again restores it.
 */
public final class ByteTransform
{
	private ByteTransform()
	{
	}

	private static void apply(byte[] data)
	{
		int key = 0x5A;
		for (int i = 0; i < data.length; i++)
		{
			data[i] ^= (byte) key;
			key = (key * 13 + 7) & 0xFF;
		}
	}

	public static void encrypt(byte[] data)
	{
		apply(data);
	}

	public static void decrypt(byte[] data)
	{
		apply(data);
	}

	/** Undoes the transform on an asset packed with checksums **/
	public static void decode(byte[] data)
	{
		apply(data);
	}
}
