/*
 * Checks that PackCache.loadEntry returns an asset's stored bytes unchanged when AssetLocator's
 * encrypted flag is off, and the ByteTransform-decoded bytes when it is on, given checksums of the
 * asset's name and content.
 */
package ralrarex.android.asset;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.data.Adler32Calculator;
import ralrarex.android.data.ByteTransform;
import ralrarex.android.data.DataStreams;
import ralrarex.android.ui.TestHost;

@RunWith(RobolectricTestRunner.class)
public class AssetLocatorTest
{
	@Test
	public void aCheckedAssetIsDecodedOnlyWhenItsPackIsEncrypted() throws Exception
	{
		TestHost host = TestHost.launch();
		byte[] stored = DataStreams.readAll(host.getAssets().open("se1.ogg"));
		// Two Adler-32 checksums in this order: the asset's name, then its stored bytes.
		long[] checksums = { Adler32Calculator.checksum("se1.ogg".getBytes()), Adler32Calculator.checksum(stored) };
		try
		{
			AssetLocator.setChecksums(checksums, false);
			assertArrayEquals(stored, PackCache.loadEntry(3, false, "se1.ogg"));

			AssetLocator.setChecksums(checksums, true);
			// The expected bytes are decoded on a clone, so stored still holds the raw bytes
			// compared against above.
			byte[] decoded = stored.clone();
			ByteTransform.decode(decoded);
			assertArrayEquals(decoded, PackCache.loadEntry(3, false, "se1.ogg"));
		}
		finally
		{
			// Cleared in finally so the static checksums never carry into other tests, even after
			// a failed assertion.
			AssetLocator.setChecksums(null, false);
		}
	}
}
