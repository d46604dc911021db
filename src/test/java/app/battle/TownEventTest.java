package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.BootedTown;
import app.data2.GameSession;

/** The town's random events (events.txt): each one's effect lands, and the next one comes. */
@RunWith(RobolectricTestRunner.class)
public class TownEventTest
{
	@Test
	public void anEventsEffectLandsAndALaterEventComes() throws Exception
	{
		GameSession s = BootedTown.boot();
		FrameLimiter.getInstance().pushTask(s.battle);
		long funds = s.stats.extras[0];
		// Of the four, only 190 (-1,200) and 193 (2,5) ask nothing of the stores: one comes first,
		// the other 60 ticks later.
		for (int i = 0; i < 500 && !(s.isFlagSet(190) && s.isFlagSet(193) && s.pendingDeals.isEmpty()); i++)
		{
			s.battle.update();
		}
		assertTrue(s.isFlagSet(193));
		assertEquals(funds + 200, s.stats.extras[0]);
		assertEquals(5, s.countStock(2));
	}
}
