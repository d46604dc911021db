package ralrarex.android.ui;

import java.io.InputStream;

import ralrarex.android.data.DataArchive;
import ralrarex.android.data.DataStreams;

/**
 * Images and the sprites cut from them, read from an archive (DataArchive).
 *
 * Format. The archive holds up to seven entries, named by the constructor; new SpriteSet() reads
 * "img.inf" and "seb.inf". A null or empty name is not read. All ints are 4 bytes big-endian
 * (DataStreams).
 * - names[0], the images: int count, then count times (int length, that many bytes of PNG).
 * - names[1] to names[6], the sprites, in that order, each entry adding to sprites[]:
 *   int count, then for each sprite: int frameCount, then for each frame: int partCount, then for
 *   each part 8 ints: part number, image index (-99: a marker, not drawn), source x, y, width,
 *   height, offset x, y (see Sprite). An image index counts in images[] of the set.
 * A packer writes exactly this with DataStreams.writeInt and packs the entries with the archive
 * format of DataArchive.
 */
public final class SpriteSet
{
	public OffscreenBuffer[] images = new OffscreenBuffer[0];
	public Sprite[] sprites = new Sprite[0];

	private final String[] names;

	public SpriteSet()
	{
		this("img.inf", "seb.inf", null, null, null, null, null);
	}

	public SpriteSet(String images, String sprites1, String sprites2, String sprites3, String sprites4, String sprites5, String sprites6)
	{
		this.names = new String[] { images, sprites1, sprites2, sprites3, sprites4, sprites5, sprites6 };
	}

	/** Reads the set from the bytes of an archive. **/
	public final void load(byte[] archive)
	{
		DataArchive a = new DataArchive(archive);
		try
		{
			load(a);
		}
		finally
		{
			a.clear();
		}
	}

	public final void load(DataArchive archive)
	{
		dispose();
		if (present(this.names[0]))
		{
			InputStream in = archive.getInputStream(this.names[0]);
			OffscreenBuffer[] read = new OffscreenBuffer[DataStreams.readInt(in)];
			for (int i = 0; i < read.length; i++)
			{
				read[i] = OffscreenBuffer.decode(DataStreams.readBytes(in, DataStreams.readInt(in)));
			}
			this.images = read;
		}
		for (int n = 1; n < this.names.length; n++)
		{
			if (!present(this.names[n]))
			{
				continue;
			}
			InputStream in = archive.getInputStream(this.names[n]);
			Sprite[] read = new Sprite[DataStreams.readInt(in)];
			for (int s = 0; s < read.length; s++)
			{
				int[][][] frames = new int[DataStreams.readInt(in)][][];
				for (int f = 0; f < frames.length; f++)
				{
					frames[f] = new int[DataStreams.readInt(in)][8];
					for (int p = 0; p < frames[f].length; p++)
					{
						for (int k = 0; k < 8; k++)
						{
							frames[f][p][k] = DataStreams.readInt(in);
						}
					}
				}
				read[s] = new Sprite(this, frames);
			}
			Sprite[] all = new Sprite[this.sprites.length + read.length];
			System.arraycopy(this.sprites, 0, all, 0, this.sprites.length);
			System.arraycopy(read, 0, all, this.sprites.length, read.length);
			this.sprites = all;
		}
	}

	private static boolean present(String name)
	{
		return name != null && name.length() > 0;
	}

	/** Draws the current frame of sprite s. **/
	public final void draw(Canvas2 g, float x, float y, int s)
	{
		this.sprites[s].draw(g, x, y, this.images);
	}

	/** Draws frame f of sprite s. **/
	public final void draw(Canvas2 g, float x, float y, int s, int f)
	{
		this.sprites[s].draw(g, x, y, this.images, f);
	}

	/** Releases the images; the set is empty after. **/
	public final void dispose()
	{
		for (int i = 0; i < this.images.length; i++)
		{
			if (this.images[i] != null)
			{
				this.images[i].dispose();
			}
		}
		this.images = new OffscreenBuffer[0];
		this.sprites = new Sprite[0];
	}
}
