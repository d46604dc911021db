/*
 * Builds archives in memory and checks how DataArchive finds entries. Names are matched without
 * regard to case, through density and language folders, and a missing name gives null. An entry
 * flagged as compressed is refused, and an archive is read from inside its folder on the class
 * path. StringUtil.readLines is checked on the same archive.
 */
package ralrarex.android.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.TestHost;

@RunWith(RobolectricTestRunner.class)
public class DataArchiveTest
{
	/** An archive in the stored format: names, offsets, sizes, flags, then the data. **/
	static byte[] archive(String[] names, String[] contents, int flags)
	{
		// Each offset is the data buffer's size before that entry is written, so offsets count
		// from the start of the data block.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = new int[names.length];
		for (int i = 0; i < names.length; i++)
		{
			offsets[i] = data.size();
			byte[] b = contents[i].getBytes(StandardCharsets.UTF_8);
			DataStreams.writeBytes(data, b, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Header order: a leading 0, the data block's size, the entry count, then all names, all
		// offsets, all content sizes and one flag byte per entry.
		DataStreams.writeInt(out, 0);
		DataStreams.writeInt(out, data.size());
		DataStreams.writeInt(out, names.length);
		for (String n : names)
		{
			DataStreams.writeBytes(out, n.getBytes(StandardCharsets.UTF_8), true);
		}
		for (int o : offsets)
		{
			DataStreams.writeInt(out, o);
		}
		for (String c : contents)
		{
			DataStreams.writeInt(out, c.getBytes(StandardCharsets.UTF_8).length);
		}
		for (int i = 0; i < names.length; i++)
		{
			// Every entry gets the same flags; 1 makes getBytes refuse the entry below.
			DataStreams.writeByte(out, flags);
		}
		DataStreams.writeBytes(out, data.toByteArray());
		return out.toByteArray();
	}

	@Before
	public void setUp()
	{
		TestHost.launch();
	}

	@Test
	public void entriesAreFoundByNameThroughTheDensityAndLanguageFolders()
	{
		DataArchive a = new DataArchive(archive(new String[] { "drawable-hdpi/Japanese.lproj/TEXT.txt", "drawable-mdpi/text.txt", "rows.txt" },
				new String[] { "hdpi", "mdpi", "a\r\nb\n\nc\n" }, 0));
		// The device's own density comes before a higher one, and case does not matter.
		assertArrayEquals("mdpi".getBytes(), a.getBytes("text.txt"));
		assertTrue(a.hasEntry("ROWS.TXT"));
		// readLines splits on both CRLF and LF and drops the empty line, so "a\r\nb\n\nc\n" gives
		// a, b, c.
		assertArrayEquals(new String[] { "a", "b", "c" }, StringUtil.readLines(a, "rows.txt", false));
		assertNull(a.getBytes("none.txt"));
		// A missing entry gives null from readLines as well, not an empty array.
		assertNull(StringUtil.readLines(a, "none.txt", false));
		a.clear();
		// clear() empties the archive, so a name found above is no longer there.
		assertFalse(a.hasEntry("rows.txt"));
	}

	@Test
	public void aCompressedEntryIsRefused()
	{
		DataArchive a = new DataArchive(archive(new String[] { "x.txt" }, new String[] { "x" }, 1));
		try
		{
			a.getBytes("x.txt");
			fail();
		}
		catch (Exception e)
		{
			// The refusal is identified by the exception's message naming JarInflater.
			assertTrue(e.getMessage().contains("JarInflater"));
		}
	}

	@Test
	public void anArchiveInsideItsFolderIsRead() throws Exception
	{
		// inner/inner.dat on the class path holds x.txt, "inside"; there is no inner.dat beside it.
		DataArchive a = new DataArchive("/ralrarex/android/data/inner");
		assertArrayEquals("inside".getBytes(), a.getBytes("x.txt"));
	}
}
