/*
 * Checks that normalizing (0, 3, 4), whose length is 5, gives (0, 0.6, 0.8) within 0.01.
 */
package ralrarex.android.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector3Test
{
	@Test
	public void aVectorWithHeightNormalizesToUnitLength()
	{
		Vector3 v = new Vector3(0.0F, 3.0F, 4.0F);
		v.normalize();
		assertEquals(0.6F, v.y, 0.01F);
		assertEquals(0.8F, v.z, 0.01F);
	}
}
