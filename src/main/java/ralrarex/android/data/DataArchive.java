/*
 * Looks up named entries either as loose files under a base path or inside one archive blob held
 * in memory. The String constructor looks for a ".dat" archive named after the folder and parses
 * the first one it opens; the byte[] constructor parses the given bytes. getBytes and
 * getInputStream try a loose file under the base path first and fall back to the parsed table,
 * where names match case-insensitively against candidate spellings of the path. A flagged entry
 * with a positive size is rejected.
 */
package ralrarex.android.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.asset.AssetLocator;
import ralrarex.android.asset.PackCache;
import ralrarex.config.ServerConfig;

public final class DataArchive
{
	/**
	 * Parallel arrays with one element per entry, all indexed by the value indexOf returns.
	 */
	private String[] names;
	/**
	 * Position of each entry in data, pointing at its 4-byte length prefix.
	 */
	private int[] offsets;
	private int[] sizes;
	private byte[] compressed;
	private byte[] data;
	private String basePath;

	public final boolean hasEntry(String path)
	{
		// With a base path set, only the loose file is checked, never the parsed table.
		return (this.basePath != null) ? exists(this.basePath + path) : indexOf(path) != (-1);
	}

	public final byte[] getBytes(String path)
	{
		byte[] asset;
		byte[] cache;
		long fileSize;
		byte[] temp;
		InputStream is;
		int index;
		// A loose file under the base path wins over the archive copy.
		if (this.basePath != null && (asset = PackCache.loadEntry(3, false, this.basePath + path)) != null)
		{
			return asset;
		}
		if (this.basePath != null && (cache = PackCache.loadEntry(3, false, this.basePath + path)) != null)
		{
			fileSize = cache.length;
		}
		else
		{
			index = indexOf(path);
			fileSize = (index == (-1)) ? -1L : this.sizes[index];
		}

		// -1 means the entry was found neither as a loose file nor in the table.
		if ((int)fileSize == -1)
		{
			temp = null;
			return temp;
		}
		is = getInputStream(path);
		if (is == null)
		{
			temp = null;
			return temp;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try
		{
			int bytesRead;
			// Copies in 1024-byte blocks until read reports end of stream.
			while ((bytesRead = is.read(buffer)) >= 0)
			{
				baos.write(buffer, 0, bytesRead);
			}
			return baos.toByteArray();
		}
		catch (IOException e)
		{
			throw sneakyThrow(e);
		}
		finally
		{
			try
			{
				baos.close();
			}
			catch (Exception ignored)
			{
			}

			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}

	public final InputStream getInputStream(String path)
	{
		if (this.basePath != null)
		{
			InputStream is = openStream(this.basePath + path);
			if (is != null)
			{
				return is;
			}
		}
		int index = indexOf(path);
		if (index == (-1))
		{
			return null;
		}
		try
		{
			// Each entry starts with its length as a 4-byte big-endian integer
			int length = ((this.data[(this.offsets[index] + 0)] & 0xFF) << 24 | (this.data[(this.offsets[index] + 1)] & 0xFF) << 16 | (this.data[(this.offsets[index] + 2)] & 0xFF) << 8 | (this.data[(this.offsets[index] + 3)] & 0xFF) << 0);

			// The copy length comes from the prefix, not from sizes: a prefix of 16 copies 16
			// bytes starting at offset + 4.
			byte[] temp = new byte[length];
			System.arraycopy(this.data, this.offsets[index] + 4, temp, 0, length);
			// The flag's low bit marks compression; such an entry throws, and sneakyThrow passes
			// the checked exception on unchecked.
			if (((this.compressed[index] & 0x1) != 0) && (this.sizes[index] > 0))
			{
				throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
			}
			return new ByteArrayInputStream(temp);
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public final String getBasePath()
	{
		return this.basePath;
	}

	public DataArchive(String basePath)
		throws IOException
	{
		this.basePath = basePath;
		String str;
		// Normalised to end in "/" so the archive name can be built by stripping that last
		// character.
		if (!this.basePath.endsWith("/"))
		{
			this.basePath += "/";
		}
		// For base "data/img" the candidates are "data/img.dat" and then "data/img/img.dat".
		str = this.basePath.substring(0, this.basePath.length() - 1);
		str = str + ".dat";
		InputStream is;
		// The archive is looked for beside the folder, then inside it; the first one found is read
		for (String path : new String[] { str, this.basePath + str.substring(str.lastIndexOf('/') + 1) })
		{
			is = openStream(path);
			if (is == null)
			{
				continue;
			}
			try
			{
				// If neither candidate opens, names stays null and every table lookup returns -1.
				readArchive(is);
			}
			finally
			{
				if (is != null)
				{
					is.close();
				}
			}
			break;
		}
	}

	public DataArchive(byte[] bytes)
	{
		ByteArrayInputStream bais = null;
		try
		{
			bais = new ByteArrayInputStream(bytes);
			readArchive(bais);
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}

	// Layout: header, data size, entry count, names, offsets, sizes, flags, data
	private void readArchive(InputStream is)
	{
		// The first int is read and discarded.
		DataStreams.readInt(is);
		int dataSize = DataStreams.readInt(is);
		int count = DataStreams.readInt(is);
		this.names = new String[count];
		this.offsets = new int[count];
		this.sizes = new int[count];
		this.compressed = new byte[count];
		int k = 0;
		for (k = 0; k < this.names.length; k++)
		{
			int nameLength = DataStreams.readInt(is);
			byte[] nameBytes = DataStreams.readBytes(is, nameLength);

			this.names[k] = new String(nameBytes);
		}
		for (k = 0; k < this.offsets.length; k++)
		{
			this.offsets[k] = DataStreams.readInt(is);
		}
		for (k = 0; k < this.sizes.length; k++)
		{
			this.sizes[k] = DataStreams.readInt(is);
		}
		// Replaces the array allocated above with one flag byte per entry.
		this.compressed = DataStreams.readBytes(is, this.compressed.length);

		// All payloads stay in one array; offsets index into it.
		this.data = DataStreams.readBytes(is, dataSize);
	}

	/**
	 * Afterwards lookups return null or false: basePath is null so loose files are skipped, and
	 * indexOf sees null names.
	 */
	public final void clear()
	{
		this.data = null;
		this.compressed = null;
		this.sizes = null;
		this.offsets = null;
		this.names = null;
		this.basePath = null;
	}

	private int indexOf(String path)
	{
		if ((path == null) || (this.names == null))
		{
			return -1;
		}
		// Surrounding whitespace is ignored; candidates are tried in order, so an earlier
		// candidate's match wins over later ones.
		path = path.trim();

		int i = 0;

		String[] candidates = AssetLocator.candidatePaths(ServerConfig.toDeviceResource(path));
		for (String candidate : candidates)
		{
			for (i = 0; i < this.names.length; i++)
			{
				if (candidate.equalsIgnoreCase(this.names[i]))
				{
					return i;
				}
			}
		}
		return -1;
	}

	private InputStream openStream(String path)
	{
		String resolved = ServerConfig.toDeviceResource(path);
		InputStream is = null;
		try
		{
			// A leading "/" means a class-path resource; other paths go through AssetLocator, and
			// any exception yields null.
			if (resolved.startsWith("/"))
			{
				is = getClass().getResourceAsStream(resolved);
			}
			else
			{
				is = AssetLocator.openStream(resolved);
			}
		}
		catch (Exception ignored)
		{
		}

		return is;
	}

	private boolean exists(String path)
	{
		boolean found = false;
		String resolved = ServerConfig.toDeviceResource(path);
		// Same split as openStream; an exception from AssetLocator yields false.
		if (resolved.startsWith("/") == false)
		{
			try
			{
				found = AssetLocator.exists(resolved);
			}
			catch (Exception ignored)
			{
			}
		}
		else
		{
			InputStream is = null;
			try
			{
				is = getClass().getResourceAsStream(resolved);

				found = is != null;
			}
			finally
			{
				if (is != null)
				{
					try
					{
						is.close();
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}
		return found;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
