/*
 * Exercises SaveSlot on the test host's private files. Entries are created in a slot, written and
 * read back, and the stored file is checked to be neither plain nor accepted once a byte is
 * changed. writeSlot is checked to keep each payload under the slot and entry it was given.
 */
package ralrarex.android.asset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.data.ChecksumException;
import ralrarex.android.ui.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SaveSlotTest
{
	@Test
	public void aPayloadComesBackAndADamagedFileIsRefused() throws Exception
	{
		TestHost host = TestHost.launch();
		SaveSlot slot = SaveSlot.forSlot(0);
		// createEntry gives out indices in order, 0 then 1, and a new entry reads back as empty.
		assertEquals(0, slot.createEntry(16));
		assertEquals(1, slot.createEntry(16));
		assertEquals(2, slot.entryCount());
		assertEquals(0, slot.readEntry(1).length);

		byte[] payload = "town".getBytes();
		slot.writeEntry(1, payload);
		assertArrayEquals(payload, SaveSlot.readSlot(0, 1));
		// Stored with its 8-byte header and transformed, not as plain text.
		assertEquals(payload.length + 8, slot.entrySize(1));
		byte[] stored = new byte[payload.length + 8];
		// The test reads slot 0's entry 1 straight from the file "0001", payload plus header.
		try (FileInputStream in = host.openFileInput("0001"))
		{
			in.read(stored);
		}
		assertTrue(!new String(stored).contains("town"));

		// With a 4-byte payload, offsets 8 to 11 hold the data after the 8-byte header, so offset
		// 10 flips a payload bit that the checksum must catch.
		stored[10] ^= 1;
		try (FileOutputStream out = host.openFileOutput("0001", 0))
		{
			out.write(stored);
		}
		try
		{
			slot.readEntry(1);
			fail();
		}
		catch (Exception e)
		{
			// The type is checked inside the catch; fail()'s AssertionError is not an Exception,
			// so it is never caught here.
			assertTrue(e instanceof ChecksumException);
		}
	}

	@Test
	public void writeSlotStoresTheSlotAndEntryAsked()
	{
		TestHost.launch();
		byte[] town = "town".getBytes();
		byte[] auto = "auto".getBytes();
		SaveSlot.writeSlot(0, 1, town);
		SaveSlot.writeSlot(0, 3, auto);
		assertArrayEquals(town, SaveSlot.readSlot(0, 1));
		assertArrayEquals(auto, SaveSlot.readSlot(0, 3));
	}
}
