package app.battle;

import static org.junit.Assert.assertEquals;

import app.BootedTown;
import app.data2.GameSession;
import app.layout.Mission;
import app.layout.Squad;
import app.layout.Unit;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.InputManager;

/**
 * A battle on an expedition to the forest (explore.txt row 0): its beast (row 1, effect row 20,0)
 * starts field 0 with residents 2 and 3 against the field's small enemy mix. One a test class (the
 * game's singletons).
 */
final class ForestBattle
{
	static final int LEFT = 1 << 16, UP = 1 << 17, SELECT = 1 << 20;

	GameSession s;
	Squad squad = new Squad();

	/** Boots the town and sends the squad to the beast; the formation opens. */
	ForestBattle() throws Exception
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
			// Standing in the region, as the walk there leaves them.
			Unit u = new Unit(3, k);
			int[] at = s.tileToWorld(7, 1);
			u.posX = at[0];
			u.posY = at[1];
			s.units.addElement(u);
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

	/** The battles of squad, already sent from the town s. */
	ForestBattle(GameSession s, Squad squad)
	{
		this.s = s;
		this.squad = squad;
	}

	void until(int mode) throws Exception
	{
		for (int i = 0; i < 5000 && s.battle.mode != mode; i++)
		{
			step();
		}
		assertEquals(mode, s.battle.mode);
	}

	void step() throws Exception
	{
		InputManager.getInstance().poll();
		s.battle.update();
	}

	void press(int key) throws Exception
	{
		GameCanvas.getInstance().setFlag(key);
		step();
		step();
	}

	/** The player's answer to the open window the battle asked with requestId. */
	void answer(int requestId, int arg)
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

	/** The open window id, or null. */
	static Dialog window(int id)
	{
		FrameLimiter tasks = FrameLimiter.getInstance();
		for (int i = tasks.getCount() - 1; i >= 0; i--)
		{
			if (String.valueOf(tasks.getTask(i)).startsWith("Dialog:" + id + ","))
			{
				return (Dialog) tasks.getTask(i);
			}
		}
		return null;
	}

	/** Starts the battle from the formation's menu row: 开始战斗, yes. */
	void fight() throws Exception
	{
		GameCanvas.getInstance().setFlag(SELECT);
		step();
		answer(101, 0);
		until(3);
	}
}
