package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;
import app.layout.Unit;

/** The town from the start: the clock turns the month and the residents' upkeep is paid, and work in development is finished. */
@RunWith(RobolectricTestRunner.class)
public class UpkeepTest
{
	@Test
	public void theMonthTurningPaysTheResidentsUpkeep()
	{
		town();
		GameSession s = GameSession.getInstance();
		// A woodman living in the town, as an expedition brings one home.
		s.units.addElement(new Unit(3, 2));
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
		assertEquals(funds - s.buildings[2].repairCost, s.stats.extras[0]);
		assertEquals(s.buildings[2].repairCost, s.stats.matrix[1][3]);
		assertEquals(-1, s.stats.values[20]);
	}
}
