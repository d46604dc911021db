/*
 * Reads and writes big-endian numbers, UTF-8 strings and length-prefixed byte arrays on plain
 * streams. Each wider value is built from two calls of the next narrower one. Checked I/O
 * exceptions, including EOFException on a truncated read, are rethrown undeclared through
 * sneakyThrow, so callers need no throws clauses.
 */
package ralrarex.android.data;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian reads and writes on plain streams. I/O failures surface unchecked.
 */
public final class DataStreams
{
	private DataStreams()
	{
	}

	public static byte readByte(InputStream in)
	{
		try
		{
			int b = in.read();
			// read() returns -1 at the end of the stream. Without this check that -1 would come
			// back as the byte 0xFF.
			if (b < 0)
			{
				throw new EOFException();
			}
			return (byte) b;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public static short readShort(InputStream in)
	{
		// Java evaluates operands left to right, so the first byte read becomes the high byte. The
		// 0xFF masks stop a negative low byte from sign-extending over the high bits.
		return (short) (((readByte(in) & 0xFF) << 8) | (readByte(in) & 0xFF));
	}

	public static int readInt(InputStream in)
	{
		return ((readShort(in) & 0xFFFF) << 16) | (readShort(in) & 0xFFFF);
	}

	public static long readLong(InputStream in)
	{
		// The low int is masked to 0xFFFFFFFFL so a negative low half does not fill the high 32
		// bits. For example, halves 0x00000001 and 0xFFFFFFFF give 0x1FFFFFFFF.
		return ((long) readInt(in) << 32) | (readInt(in) & 0xFFFFFFFFL);
	}

	public static float readFloat(InputStream in)
	{
		return Float.intBitsToFloat(readInt(in));
	}

	/** A length-prefixed UTF-8 string; length -1 is null. **/
	public static String readString(InputStream in)
	{
		byte[] b = readBytes(in, true);
		return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
	}

	/** Up to n bytes; fewer only at the end of the stream. **/
	public static byte[] readBytes(InputStream in, int n)
	{
		try
		{
			byte[] buf = new byte[n];
			int o = 0;
			// One read may return fewer bytes than asked for, so this loops until n bytes arrive
			// or the stream ends.
			while (o < n)
			{
				int r = in.read(buf, o, n - o);
				if (r < 0)
				{
					break;
				}
				o += r;
			}
			if (o < n)
			{
				byte[] shorter = new byte[o];
				System.arraycopy(buf, 0, shorter, 0, o);
				return shorter;
			}
			return buf;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/** With prefixed, an int length comes first and -1 stands for null. **/
	public static byte[] readBytes(InputStream in, boolean prefixed)
	{
		int n = readInt(in);
		// A negative length, such as the -1 that writeBytes writes for null, gives null instead of
		// an array.
		return n < 0 ? null : readBytes(in, n);
	}

	public static byte[] readAll(InputStream in)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int r;
			while ((r = in.read(buf)) >= 0)
			{
				out.write(buf, 0, r);
			}
			return out.toByteArray();
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public static void writeByte(OutputStream out, int v)
	{
		try
		{
			out.write(v);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public static void writeShort(OutputStream out, int v)
	{
		// write(int) keeps only the low 8 bits, so v >> 8 sends the high byte and v the low byte
		// without masking.
		writeByte(out, v >> 8);
		writeByte(out, v);
	}

	public static void writeInt(OutputStream out, int v)
	{
		writeShort(out, v >> 16);
		writeShort(out, v);
	}

	public static void writeLong(OutputStream out, long v)
	{
		writeInt(out, (int) (v >> 32));
		writeInt(out, (int) v);
	}

	public static void writeFloat(OutputStream out, float v)
	{
		writeInt(out, Float.floatToIntBits(v));
	}

	public static void writeString(OutputStream out, String s)
	{
		writeBytes(out, s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
	}

	public static void writeBytes(OutputStream out, byte[] data)
	{
		try
		{
			out.write(data);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/** With prefixed, the int length goes first; null is written as -1. **/
	public static void writeBytes(OutputStream out, byte[] data, boolean prefixed)
	{
		if (prefixed)
		{
			writeInt(out, data == null ? -1 : data.length);
		}
		if (data != null)
		{
			writeBytes(out, data);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the throwable is thrown unchanged. The
		// RuntimeException return type lets callers write throw sneakyThrow(e) to end a path.
		throw (T) thrown;
	}
}
