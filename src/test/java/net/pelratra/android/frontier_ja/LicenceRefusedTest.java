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
		// On a loaded machine the boot may take longer to reach its error state: up to 20 s more.
		FrameLimiter tasks = FrameLimiter.getInstance();
		for (int i = 0; i < 200 && !"BootForm:4".equals(String.valueOf(tasks.peekTask())); i++)
		{
			Start.pump(100);
		}
		// The check's refusal is boot's error state; the town screen never starts.
		assertEquals(1, tasks.getCount());
		assertEquals("BootForm:4", tasks.getTask(0).toString());
	}
}
