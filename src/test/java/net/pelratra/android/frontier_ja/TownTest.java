package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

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
	@Test
	public void theMenuBuildsAHouseOnlyWithTheFundsForIt()
	{
		town();
		FrameLimiter tasks = FrameLimiter.getInstance();
		GameSession s = GameSession.getInstance();
		// Menu, build (row 0), the list's second row: the hut, built in mode 1.
		// Each window's text comes a letter at a time; the keys wait until it has all come.
		press(SOFT2);
		await("Dialog:2,");
		press(SELECT);
		await("Dialog:0,");
		Start.pump(4000);
		press(DOWN);
		press(SELECT);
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
		readMessages();
		s.stats.extras[0] = 3000;
		press(SOFT2);
		await("Dialog:2,");
		press(DOWN);
		press(SELECT);
		assertEquals(2, s.battle.mode);
		build(s, hut);
		assertEquals(0, hut.getUnitId());
	}

	/** Select with the cursor on the cell, once the town is on top and no message is waiting. **/
	private void build(GameSession s, Tile at)
	{
		readMessages();
		int[] world = s.tileToWorld(at.col, at.row);
		s.stats.values[14] = world[0];
		s.stats.values[15] = world[1];
		press(SELECT);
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
