package app.battle;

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
import app.layout.Tile;
import app.layout.Unit;
import net.pelratra.android.frontier_ja.Main;

/** The main menu's 探险 to the endless pit: the ship flies there, a floor is won, the next asked for. */
@RunWith(RobolectricTestRunner.class)
public class PitTest
{
	@Test
	public void aSquadFliesToTheEndlessPitWinsAFloorAndFliesHome() throws Exception
	{
		ActivityController<Main> main = town();
		GameSession s = GameSession.getInstance();
		// 探险, then the fifth row: 无尽深穴 (explore.txt row 13), flown to from the launch pad.
		Squad squad = explore(4);
		// The test steps the game from here: its own thread waits while the window has no focus.
		hold(main);
		City pit = squad.toCommand();
		assertEquals(13, pit.recordId);
		ForestBattle b = new ForestBattle(s, squad);

		// The founders walk to the pad and board; the ship takes off and is away (phase 2).
		Tile pad = (Tile) s.map.unitsByType[12].firstElement();
		int[] vals = s.stats.values;
		for (int i = 0; i < 3000 && vals[10] != 2; i++)
		{
			b.step();
		}
		assertEquals(2, vals[10]);
		assertEquals(1, pad.getLevelValue());
		// At the pit, its beast (row 14, at 10%) is met on the next tick: a floor past the
		// table's last (15), whose box holds the high-speed key.
		for (int i = 0; i < 500 && squad.stamina != 3; i++)
		{
			b.step();
		}
		squad.timestamp = pit.timeForPercent(11) - (long) squad.getGroupRating() * squad.threshold / 100 * 240;
		vals[34] = 20;
		// A floor's battle starts at once, in the formation the pit keeps (no formation window).
		b.until(3);
		for (int i = 0; i < s.enemies.size(); i++)
		{
			((Unit) s.enemies.elementAt(i)).hp = 1;
		}
		// Its twenty enemies, a random mix, fall at one blow each, but their blows could outlast the
		// two founders' health (the floor was lost now and then): the founders hold it here.
		for (int i = 0; i < s.allies.size(); i++)
		{
			((Unit) s.allies.elementAt(i)).hp = 1000;
		}
		for (int i = 0; i < 3000 && !asked(103); i++)
		{
			b.step();
		}
		// Its box unlocked the high-speed key; the next floor is asked for.
		assertEquals(1, vals[38]);
		assertEquals(21, vals[34]);
		assertTrue(s.isFlagSet(181));
		// Home: the squad turns back, the ship flies home and lands on its pad, and both step out.
		b.answer(103, 1);
		for (int i = 0; i < 3000 && !s.squads.isEmpty(); i++)
		{
			b.step();
		}
		assertTrue(s.squads.isEmpty());
		assertEquals(0, vals[10]);
		assertEquals(0, pad.getLevelValue());
		for (int i = 0; i < 30; i++)
		{
			b.step();
		}
		assertEquals(3, s.buildings[0].state);
		assertEquals(3, s.buildings[1].state);
	}

	/** Whether a window the battle asked with requestId is open. */
	private static boolean asked(int requestId)
	{
		FrameLimiter tasks = FrameLimiter.getInstance();
		for (int i = tasks.getCount() - 1; i >= 0; i--)
		{
			if (tasks.getTask(i) instanceof Dialog && ((Dialog) tasks.getTask(i)).requestId == requestId)
			{
				return true;
			}
		}
		return false;
	}
}
