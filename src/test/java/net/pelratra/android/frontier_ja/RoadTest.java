package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data2.GameSession;
import app.layout.Tile;

/** The town from the start: a road is laid from an anchor cell (mode 4). */
@RunWith(RobolectricTestRunner.class)
public class RoadTest
{
	@Test
	public void theMenuLaysARoadFromAnAnchorCell()
	{
		town();
		GameSession s = GameSession.getInstance();
		// Menu, build, the list's first row: the road, laid in mode 4.
		press(SOFT2);
		choose("Dialog:2,", 0);
		choose("Dialog:0,", 0);
		assertEquals(4, s.battle.mode);
		// Select on the anchor, then on the next cell along the row: the road takes both.
		Tile from = plainCells(s, 2);
		Tile to = s.map.cells[from.row][from.col + 1];
		long funds = s.stats.extras[0];
		build(s, from);
		build(s, to);
		for (int col = from.col; col <= to.col; col++)
		{
			assertEquals(5, s.map.cells[from.row][col].getUnitId());
		}
		assertEquals(funds - 2 * s.techs[5].cityBonus, s.stats.extras[0]);
	}
}
