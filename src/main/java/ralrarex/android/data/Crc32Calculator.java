package ralrarex.android.data;

/**
 * The 8-byte header before a stored payload: its checksum as a big-endian long.
 */
public final class Crc32Calculator
{
	private Crc32Calculator()
	{
	}

	public static long readHeader(byte[] data)
	{
		long v = 0;
		for (int i = 0; i < 8; i++)
		{
			v = (v << 8) | (data[i] & 0xFF);
		}
		return v;
	}

	/** Writes the checksum into the first 8 bytes of header and returns it. **/
	public static byte[] writeHeader(long checksum, byte[] header)
	{
		for (int i = 7; i >= 0; i--)
		{
			header[i] = (byte) checksum;
			checksum >>>= 8;
		}
		return header;
	}
}
