package net.pelratra.android.frontier_ja;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.FrameLimiter;
import app.data2.GameSession;
import app.layout.Tile;

/** The town from the start: the menu's build list places a building when the funds allow it. */
@RunWith(RobolectricTestRunner.class)
public class TownTest
{
	private Main main;

	private void key(int code)
	{
		this.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		Start.pump(80);
		this.main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Start.pump(300);
	}

	@Test
	public void theMenuBuildsAHouseOnlyWithTheFundsForIt()
	{
		this.main = SystemMenu.town();
		FrameLimiter tasks = FrameLimiter.getInstance();
		GameSession s = GameSession.getInstance();
		// Menu, build (row 0), the list's second row: the hut, built in mode 1.
		// Each window's text comes a letter at a time; the keys wait until it has all come.
		key(KeyEvent.KEYCODE_SOFT_RIGHT);
		Start.pump(1500);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		Start.pump(5000);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, s.battle.mode);
		// The cursor on claimed plain ground: select builds there and pays the cost.
		Tile plain = plainCell(s);
		long funds = s.stats.extras[0];
		build(s, plain);
		Tile hut = plain;
		assertEquals(6, hut.getUnitId());
		assertEquals(funds - 30, s.stats.extras[0]);
		// Without the funds the game says so, and nothing is built or paid.
		s.stats.extras[0] = 10;
		plain = plainCell(s);
		build(s, plain);
		assertEquals(0, plain.getUnitId());
		assertEquals(10L, s.stats.extras[0]);
		assertEquals(4, tasks.peekTask().getId());
		// The menu's demolish (row 1) takes the hut down again.
		SystemMenu.readMessages();
		s.stats.extras[0] = 3000;
		key(KeyEvent.KEYCODE_SOFT_RIGHT);
		Start.pump(1500);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(2, s.battle.mode);
		build(s, hut);
		assertEquals(0, hut.getUnitId());
	}

	private void build(GameSession s, Tile at)
	{
		int[] world = s.tileToWorld(at.col, at.row);
		s.stats.values[14] = world[0];
		s.stats.values[15] = world[1];
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	private static Tile plainCell(GameSession s)
	{
		for (int row = 0; row < s.map.getCellRows(); row++)
		{
			for (int col = 0; col < s.map.getCellColumns(); col++)
			{
				if (s.map.areaType(col, row) == 2 && s.map.visible[row][col] && s.map.cells[row][col].getUnitId() == 0)
				{
					return s.map.cells[row][col];
				}
			}
		}
		return null;
	}
}
