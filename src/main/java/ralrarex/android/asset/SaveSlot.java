/*
 * Stores numbered save entries for a slot as files in the app's private storage, each prefixed
 * with an 8-byte checksum header and passed through ByteTransform as a whole. writeEntry builds
 * the header and transforms the bytes, and readEntry reverses both steps and throws
 * ChecksumException when the stored checksum no longer matches the payload. When bundled names are
 * set, slot 1 is read from PackCache, its writes are ignored, and its count and size report 0.
 * Checked exceptions are rethrown unchecked through sneakyThrow.
 */
package ralrarex.android.asset;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import ralrarex.android.data.Adler32Calculator;
import ralrarex.android.data.ByteTransform;
import ralrarex.android.data.ChecksumException;
import ralrarex.android.data.Crc32Calculator;
import ralrarex.android.data.DebugLog;
import ralrarex.android.data.StringUtil;
import ralrarex.android.ui.IApplication;

public final class SaveSlot
{
	/**
	 * Once non-null, this changes slot 1 for every SaveSlot instance, since it is static.
	 */
	private static String[] bundledNames = (String[]) null;

	private int slot;

	public final byte[] readEntry(int entry)
	{
		if ((this.slot == 1) && (bundledNames != null))
		{
			// Appends ".dat" only when the name lacks it; entry indexes this array directly.
			return PackCache.loadEntry(3, false, bundledNames[entry] + (bundledNames[entry].endsWith(".dat") ? "" : ".dat"));
		}
		try
		{
			IApplication mainAct = IApplication.getInstance();
			String filename = entryFileName(this.slot, entry);
			FileInputStream fis = null;
			try
			{
				fis = mainAct.openFileInput(filename);
				byte[] data = new byte[fis.available()];
				fis.read(data);
				ByteTransform.decrypt(data);
				// The header comes from the first 8 bytes and the payload is the rest, so a file
				// shorter than 8 bytes makes the array size negative and throws.
				long crc = Crc32Calculator.readHeader(data);
				byte[] decoded = new byte[data.length - 8];
				System.arraycopy(data, 8, decoded, 0, decoded.length);
				if (Adler32Calculator.checksum(decoded) != crc)
				{
					DebugLog.log("data=" + decoded.length + ",crc=" + crc);
					throw new ChecksumException();
				}
				return decoded;
			}
			finally
			{
				if (fis != null)
				{
					fis.close();
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public static void setBundledNames(String[] bundledNames)
	{
        SaveSlot.bundledNames = bundledNames;
	}

	public final int entryCount()
	{
		int max = 0;
		if ((this.slot == 1) && (bundledNames != null))
		{
			return 0;
		}
		String[] entries = IApplication.getInstance().fileList();
		for (String entry : entries)
		{
			// Compares the first character with the slot digit, which only distinguishes slots 0
			// to 9.
			if (entry.charAt(0) == 0x30 + this.slot)
			{
				// The index is the name modulo 1000: for slot 2, file "2005" gives 5 and the count
				// becomes 6; a non-numeric name starting with the slot digit throws here.
				int index = Integer.parseInt(entry) % 1000;
				if (max <= index)
				{
					max = index + 1;
				}
			}
		}
		return max;
	}

	public final int createEntry(int size)
	{
		if ((this.slot == 1) && (bundledNames != null))
		{
			return -1;
		}

		try
		{
			IApplication mainAct = IApplication.getInstance();

			// The new entry takes the index just past the highest existing one, not the first free
			// gap.
			int index = entryCount();
			String filename = entryFileName(this.slot, index);

			FileOutputStream fos = null;
			try
			{
				fos = mainAct.openFileOutput(filename, 0);

				fos.write(new byte[size]);

				// Reopens the same file and writes an empty payload with its header, so the new
				// entry reads back as zero bytes.
				writeEntry(index, new byte[0]);
			}
			finally
			{
				if (fos != null)
				{
					fos.close();
				}
			}
			return index;
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	public final void writeEntry(int entry, byte[] data)
	{
		if ((this.slot == 1) && (bundledNames != null))
		{
			return;
		}
		try
		{
			IApplication mainAct = IApplication.getInstance();
			String fileName = entryFileName(this.slot, entry);
			byte[][] tarr = { data };
			FileOutputStream fos = null;
			try
			{
				byte[] chunkData = tarr[0];
				tarr[0] = null;

				// 8-byte checksum header followed by the data, transformed as a whole
				byte[] realData = new byte[chunkData.length + 8];
				System.arraycopy(Crc32Calculator.writeHeader(Adler32Calculator.checksum(chunkData), new byte[8]), 0, realData, 0, 8);

				System.arraycopy(chunkData, 0, realData, 8, chunkData.length);

				ByteTransform.encrypt(realData);

				fos = mainAct.openFileOutput(fileName, 0);

				fos.write(realData);
			}
			finally
			{
				if (fos != null)
				{
					fos.close();
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	private SaveSlot(int slot)
	{
		this.slot = slot;
	}

	public static SaveSlot forSlot(int slot)
	{
		return new SaveSlot(slot);
	}

	private static String entryFileName(int slot, int entry)
	{
		// The slot number followed by the entry index padded to three characters with '0', the
		// form entryCount parses back.
		return slot + StringUtil.pad(String.valueOf(entry), 3, '0', false);
	}

	public static void writeSlot(int slot, int entry, byte[] data)
	{
        SaveSlot.forSlot(slot).writeEntry(entry, data);
    }

    public static byte[] readSlot(int slot, int entry)
	{
		return SaveSlot.forSlot(slot).readEntry(entry);
	}

	public final int entrySize(int entry)
	{
		if ((this.slot == 1) && (bundledNames != null))
		{
			return 0;
		}
		try
		{
			IApplication mainAct = IApplication.getInstance();
			String filename = entryFileName(this.slot, entry);
			FileInputStream fis = null;
			try
			{
				fis = mainAct.openFileInput(filename);
	            // Counts the stored file, which includes the 8-byte header, so it is 8 more than
	            // the payload readEntry returns.
	            return fis.available();
			}
			finally
			{
				if (fis != null)
				{
					fis.close();
				}
			}
		}
		catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
