package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.BootedTown;
import app.data2.GameSession;
import app.layout.Mission;
import app.layout.Squad;
import app.layout.Unit;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.InputManager;

/**
 * Battles on an expedition to the forest (explore.txt row 0): its beast (row 1, effect row 20,0)
 * starts field 0 with residents 2 and 3 against the field's small enemy mix.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest
{
	private static final int LEFT = 1 << 16, UP = 1 << 17, SELECT = 1 << 20;

	private GameSession s;
	private Squad squad = new Squad();

	private void atTheBeast() throws Exception
	{
		s = BootedTown.boot();
		// On the task stack, as Main runs it, so that the windows it opens go there.
		FrameLimiter.getInstance().pushTask(s.battle);
		// As the menu's 探险 sends them: residents 2 and 3, exploring region (2, 0).
		squad.target = 512;
		squad.range = 2;
		squad.stamina = 3;
		squad.health = 2;
		Mission mission = new Mission();
		mission.newMembers = squad.members;
		mission.capturedIds = squad.extras;
		for (int k = 2; k <= 3; k++)
		{
			s.units.addElement(new Unit(3, k));
			s.buildings[k].setState(4);
			squad.members.addElement(Integer.valueOf(k));
		}
		s.squads.addElement(squad);
		s.missions.addElement(mission);
		// The beast's row, reached at half the exploration.
		s.selectedCity = 1;
		s.dispatch(s.cities[1].effectTable, false, null, 0);
		until(6);
	}

	private void until(int mode) throws Exception
	{
		for (int i = 0; i < 5000 && s.battle.mode != mode; i++)
		{
			step();
		}
		assertEquals(mode, s.battle.mode);
	}

	private void step() throws Exception
	{
		InputManager.getInstance().poll();
		s.battle.update();
	}

	private void press(int key) throws Exception
	{
		GameCanvas.getInstance().setFlag(key);
		step();
		step();
	}

	/** The player's answer to the open window the battle asked with requestId. */
	private void answer(int requestId, int arg)
	{
		FrameLimiter tasks = FrameLimiter.getInstance();
		for (int i = tasks.getCount() - 1; i >= 0; i--)
		{
			if (tasks.getTask(i) instanceof Dialog && ((Dialog) tasks.getTask(i)).requestId == requestId)
			{
				((Dialog) tasks.getTask(i)).arg = arg;
				return;
			}
		}
		throw new AssertionError("no window " + requestId);
	}

	/** Starts the battle from the formation's menu row: 开始战斗, yes. */
	private void fight() throws Exception
	{
		GameCanvas.getInstance().setFlag(SELECT);
		step();
		answer(101, 0);
		until(3);
	}

	@Test
	public void aWonBattleKeepsItsFormationAndBringsTheFindHome() throws Exception
	{
		atTheBeast();
		// Resident 2 moves from the first slot of row 0 to the second; the layout is saved.
		press(UP);
		press(SELECT);
		press(LEFT);
		press(SELECT);
		press(UP);
		press(UP);
		String town = roles(s.previousUnits);
		fight();
		assertEquals("0\t1,0,2&0,1,3", s.stats.texts[GameSession.dataOffset + 6]);
		for (int i = 0; i < s.enemies.size(); i++)
		{
			((Unit) s.enemies.elementAt(i)).hp = 1;
		}
		until(0);
		assertEquals(1, s.cities[1].progress);
		assertArrayEquals(new int[] { 1, 1 }, java.util.Arrays.copyOf((int[]) squad.orders.firstElement(), 2));
		assertEquals(3, squad.stamina);
		// The town's residents are the units again, and the formation's save held them, not the battle's.
		assertTrue(roles(s.units).startsWith(town));
		s.loadGame(0);
		s.newGame();
		assertEquals(town, roles(s.units));
	}

	/** Each unit's role and type. */
	private static String roles(java.util.Vector units)
	{
		String text = "";
		for (int i = 0; i < units.size(); i++)
		{
			text += ((Unit) units.elementAt(i)).role + ":" + ((Unit) units.elementAt(i)).typeId + " ";
		}
		return text;
	}
}
