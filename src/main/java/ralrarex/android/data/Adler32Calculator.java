/*
 * Computes the Adler-32 checksum of a whole byte array using java.util.zip.Adler32.
 */
package ralrarex.android.data;

import java.util.zip.Adler32;

/** Adler-32 checksums **/
public final class Adler32Calculator
{
	private Adler32Calculator()
	{
	}

	public static long checksum(byte[] data)
	{
		Adler32 a = new Adler32();
		a.update(data, 0, data.length);
		// An empty array yields 1, Adler-32's starting value.
		return a.getValue();
	}
}
