/*
 * Holds one save record in fixed-size arrays and converts it to and from bytes with DataStreams.
 * toBytes writes the values, flags, extras, texts and matrix sections in that order, each led by
 * its length. load reads the sections in the same order and must stay in step with toBytes,
 * because the format has no section markers.
 */
package ralrarex.android.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A record of a save entry: int values, int flags, long extras, texts and an int matrix. Stored
 * as each section's length followed by its items; a longer stored section is cut to the record's
 * size and a shorter one leaves the rest as it was.
 */
public final class SaveData
{
	/** Texts every record holds **/
	public static final int TEXT_COUNT = 17;

	public int[] values;
	public int[] flags;
	public long[] extras;
	/**
	 * Texts start as empty strings, so toBytes writes a zero length for them. A null, written as
	 * length -1, appears only if load stored one.
	 */
	public String[] texts = new String[TEXT_COUNT];
	public int[][] matrix;

	public SaveData(int valueCount, int flagCount, int extraCount, int matrixRows, int matrixCols)
	{
		this.values = new int[valueCount];
		this.flags = new int[flagCount];
		this.extras = new long[extraCount];
		this.matrix = new int[matrixRows][matrixCols];
		for (int i = 0; i < TEXT_COUNT; i++)
		{
			this.texts[i] = "";
		}
	}

	public final void load(byte[] data)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		int n = DataStreams.readInt(in);
		// Items past the array's size are still read and then dropped, so the stream stays aligned
		// for the next section.
		for (int i = 0; i < n; i++)
		{
			store(this.values, i, DataStreams.readInt(in));
		}
		n = DataStreams.readInt(in);
		for (int i = 0; i < n; i++)
		{
			store(this.flags, i, DataStreams.readInt(in));
		}
		n = DataStreams.readInt(in);
		for (int i = 0; i < n; i++)
		{
			long v = DataStreams.readLong(in);
			if (i < this.extras.length)
			{
				this.extras[i] = v;
			}
		}
		n = DataStreams.readInt(in);
		for (int i = 0; i < n; i++)
		{
			String s = DataStreams.readString(in);
			if (i < this.texts.length)
			{
				this.texts[i] = s;
			}
		}
		n = DataStreams.readInt(in);
		for (int r = 0; r < n; r++)
		{
			// Each row carries its own length, so a stored row may be longer or shorter than
			// matrixCols. Stored rows past matrix.length are read and discarded.
			int m = DataStreams.readInt(in);
			for (int c = 0; c < m; c++)
			{
				int v = DataStreams.readInt(in);
				if (r < this.matrix.length)
				{
					store(this.matrix[r], c, v);
				}
			}
		}
	}

	private static void store(int[] a, int i, int v)
	{
		if (i < a.length)
		{
			a[i] = v;
		}
	}

	public final byte[] toBytes()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataStreams.writeInt(out, this.values.length);
		for (int v : this.values)
		{
			DataStreams.writeInt(out, v);
		}
		DataStreams.writeInt(out, this.flags.length);
		for (int v : this.flags)
		{
			DataStreams.writeInt(out, v);
		}
		DataStreams.writeInt(out, this.extras.length);
		for (long v : this.extras)
		{
			DataStreams.writeLong(out, v);
		}
		DataStreams.writeInt(out, this.texts.length);
		for (String s : this.texts)
		{
			DataStreams.writeString(out, s);
		}
		DataStreams.writeInt(out, this.matrix.length);
		for (int[] row : this.matrix)
		{
			DataStreams.writeInt(out, row.length);
			for (int v : row)
			{
				DataStreams.writeInt(out, v);
			}
		}
		return out.toByteArray();
	}
}
