package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;

/** The town from the start: the clock turns the month and the residents' upkeep is paid, and work in development is finished. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest
{
	@Test
	public void theMonthTurningPaysTheResidentsUpkeep()
	{
		town();
		GameSession s = GameSession.getInstance();
		long funds = s.stats.extras[0];
		// The last tick of the month's fourth week.
		s.stats.values[2] = 3;
		s.stats.values[3] = 86400 - 240;
		// An item in development (ints[20], here item 0) is finished on its 600th tick.
		s.stats.values[20] = 0;
		s.stats.values[21] = 599;
		for (int i = 0; i < 50 && s.stats.values[1] == 0; i++)
		{
			Start.pump(100);
		}
		assertEquals(1, s.stats.values[1]);
		// The founders' upkeep.
		int upkeep = s.buildings[0].repairCost + s.buildings[1].repairCost;
		assertEquals(funds - upkeep, s.stats.extras[0]);
		assertEquals(upkeep, s.stats.matrix[1][3]);
		assertEquals(-1, s.stats.values[20]);
	}
}
