package app.battle;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.data2.GameSession;
import app.layout.Squad;
import app.layout.Unit;
import net.pelratra.android.frontier_ja.Main;

/** The main menu's 探险 to 星际之旅: the resident met on the way comes home with the ship. */
@RunWith(RobolectricTestRunner.class)
public class RecruitTest
{
	@Test
	public void theRecruitMetOnTheStarTripArrivesAtAFreeHouse() throws Exception
	{
		ActivityController<Main> main = town();
		GameSession s = GameSession.getInstance();
		// 探险, then the fourth row: 星际之旅 (explore.txt row 9).
		Squad squad = explore(3);
		hold(main);
		assertEquals("星际之旅", squad.toCommand().label());
		ForestBattle b = new ForestBattle(s, squad);
		for (int i = 0; i < 5000 && squad.stamina != 3; i++)
		{
			b.step();
		}
		// Away, a stamp on the next tick meets its one random row: 药师 (row 10, chara 4).
		squad.stamps.removeAllElements();
		squad.stamps.addElement(Long.valueOf(squad.timestamp));
		for (int i = 0; i < 500 && ForestBattle.window(35) == null; i++)
		{
			b.step();
		}
		b.answer(100, 0);
		b.step();
		// The squad turns back; the ship flies home and lands.
		squad.reset();
		for (int i = 0; i < 3000 && !s.squads.isEmpty(); i++)
		{
			b.step();
		}
		assertTrue(s.squads.isEmpty());
		Unit recruit = null;
		for (int i = 0; i < s.units.size(); i++)
		{
			if (((Unit) s.units.elementAt(i)).typeId == 4)
			{
				recruit = (Unit) s.units.elementAt(i);
			}
		}
		assertNotNull(recruit);
		assertNotNull(recruit.houseTile);
		assertTrue(recruit.houseTile.occupants.contains(recruit));
	}
}
