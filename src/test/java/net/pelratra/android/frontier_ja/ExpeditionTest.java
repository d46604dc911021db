package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.data.City;
import app.data2.GameSession;
import app.layout.Squad;

/** The main menu's 探险: the founders leave for a region, explore it and come back with its find. */
@RunWith(RobolectricTestRunner.class)
public class ExpeditionTest
{
	@Test
	public void anExpeditionLeavesExploresTheMarshAndComesHomeWithThePurse() throws Exception
	{
		ActivityController<Main> main = town();
		GameSession s = GameSession.getInstance();
		// No town event lands from here: a gift's money is not the purse.
		s.pendingDeals.removeAllElements();
		s.stats.values[22] = Integer.MAX_VALUE;
		long funds = s.stats.extras[0];
		// 探险, then the third region: 南部湿地 (explore.txt row 6).
		Squad squad = explore(2);
		// The test steps the game from here: its own thread waits while the window has no focus.
		hold(main);
		City marsh = squad.toCommand();
		assertEquals("南部湿地", marsh.label());
		assertEquals(4, s.buildings[0].state);
		assertTrue(squad.stamps.size() > 0);

		// Days later, as the exploration nears its end: the beast (row 7) beaten, the purse
		// (row 8, -1,500) to be found on the next tick.
		squad.stamina = 3;
		s.cities[7].progress = 1;
		long step = (long) squad.getGroupRating() * squad.threshold / 100 * 240;
		squad.timestamp = marsh.totalTime() - 3 * step;
		squad.stamps.removeAllElements();
		squad.stamps.addElement(Long.valueOf(squad.timestamp));
		for (int i = 0; i < 200 && !s.squads.isEmpty(); i++)
		{
			s.battle.update();
		}
		assertTrue(s.squads.isEmpty());
		assertEquals(funds + 500, s.stats.extras[0]);
		assertEquals(1, s.cities[8].progress);
		assertEquals(marsh.totalTime(), marsh.elapsedTime);
		assertEquals(3, s.buildings[0].state);
	}
}
