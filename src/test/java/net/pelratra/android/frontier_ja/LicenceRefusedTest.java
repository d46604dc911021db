package net.pelratra.android.frontier_ja;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.battle.FrameLimiter;

/** A fresh install checks its licence on the first boot; the refusal stops the boot there. */
@RunWith(RobolectricTestRunner.class)
public class LicenceRefusedTest
{
	@Test
	public void aRefusedLicenceStopsTheBoot()
	{
		Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
		Start.pump(4000);
		// The check's refusal is boot's error state; the town screen never starts.
		FrameLimiter tasks = FrameLimiter.getInstance();
		assertEquals(1, tasks.getCount());
		assertEquals("BootForm:4", tasks.getTask(0).toString());
	}
}
