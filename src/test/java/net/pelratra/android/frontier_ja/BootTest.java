package net.pelratra.android.frontier_ja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.battle.FrameLimiter;
import app.data2.GameSession;

/** The start behind the licence check: Main boots, loads every table and opens the town. */
@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	@Test
	public void mainBootsIntoTheTownScreen()
	{
		ActivityController<Main> main = Robolectric.buildActivity(Main.class);
		Start.writeAfterLicenceCheck();
		main.setup().windowFocusChanged(true);
		FrameLimiter tasks = FrameLimiter.getInstance();
		for (int i = 0; i < 600 && (tasks.getCount() == 0 || tasks.getTask(0).getId() != 2); i++)
		{
			Start.pump(50);
		}
		// The town screen is in place; its start opens the new town.
		Start.pump(1500);
		GameSession s = GameSession.getInstance();
		assertEquals(2, tasks.getTask(0).getId());
		// This boot counted down to the next check; every table boot reads is there.
		assertEquals(29, s.saveData.values[5]);
		assertNotNull(s.buildings);
		assertNotNull(s.techs);
		assertNotNull(s.cities);
		assertNotNull(s.eventMessages);
		// The new town: map.txt's name and funds, and a map to draw.
		assertEquals("新天地", s.stats.texts[0]);
		assertEquals(3000L, s.stats.extras[0]);
		assertTrue(s.map.getCellRows() > 0);
	}
}
