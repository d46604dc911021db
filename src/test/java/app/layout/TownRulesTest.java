package app.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.BootedTown;
import app.data2.GameSession;

@RunWith(RobolectricTestRunner.class)
public class TownRulesTest
{
	@Test
	public void aNewTownIsMadeFromTheBootedTablesAndTheMapFile() throws Exception
	{
		GameSession s = BootedTown.boot();
		// map.txt's header names the town and gives its funds; items with flag 1 start unlocked.
		assertEquals("新天地", s.stats.texts[0]);
		assertEquals(3000L, s.stats.extras[0]);
		assertTrue(s.unlockedFlags[0]);
		assertFalse(s.unlockedFlags[5]);
		assertEquals(9, s.map.getCellRows());
		assertEquals(5, s.map.cells[0][4].getUnitId());
		assertEquals("中央北部", s.map.getCellName(1 << 8 | 0));
	}

	@Test
	public void aLayoutWiderThanTallNamesEachOfItsRegions() throws Exception
	{
		TileMap map = BootedTown.boot().map;
		// Six tiles across and three down: one row of two regions.
		String row = "0&0,0&0,0&0,0&0,0&0,0&0";
		map.parseLayout("小镇\t6\t3\t0\n" + row + "\t" + row + "\t" + row, new String[] { "西部,w\t东部,e" });
		assertEquals(2, map.cellState[0].length);
		assertEquals("西部", map.getCellName(0));
		assertEquals("东部", map.getCellName(1 << 8 | 0));
	}

	@Test
	public void regionsAreClaimedFromTheStartUpToThoseWithACity() throws Exception
	{
		TileMap map = BootedTown.boot().map;
		// The flood from region (0,1) stops at column 2, where every region holds a city.
		for (int[] row : map.cellState)
		{
			assertArrayEquals(new int[] { 2, 2, 0 }, row);
		}
		// With growth on, a seen neighbour holding a city is marked blocked, not claimed.
		GameSession.getInstance().stats.values[18] |= 1;
		map.recalc();
		for (int[] row : map.cellState)
		{
			assertArrayEquals(new int[] { 2, 2, 1 }, row);
		}
	}

	@Test
	public void claimingARegionPlaysTheEffectsOfItsOwnNineTiles() throws Exception
	{
		GameSession s = BootedTown.boot();
		// Say each forest pays 10 when its region is claimed: region (2,0) holds seven of them.
		s.techs[1].effects = new int[][] { { -1, 10 } };
		long funds = s.stats.extras[0];
		s.map.claimCell(2, 0);
		assertEquals(funds + 70, s.stats.extras[0]);
		assertEquals(2, s.map.cellState[0][2]);
	}

	@Test
	public void routesFollowTheRoadsAndFallBackAcrossLandOnlyWhenAsked() throws Exception
	{
		GameSession s = BootedTown.boot();
		Vector path = s.tracePath(s.map.computePath(4, 0, 0, 4, -1, false), 0, 4);
		assertEquals(9, path.size());
		for (Object node : path)
		{
			int[] n = (int[]) node;
			assertTrue(s.map.cells[n[3]][n[2]].unitHasFlag(16384));
		}
		// The forest at (0,0) has no road to it; only the search a walker makes (ignoreTF) then
		// crosses the land.
		assertNull(s.tracePath(s.map.computePath(4, 0, 0, 0, -1, false), 0, 0));
		assertNull(s.tracePath(s.map.computePathTo(4, 0, 0, 0, false), 0, 0));
		assertNotNull(s.tracePath(s.map.computePathTo(4, 0, 0, 0, true), 0, 0));
	}

	@Test
	public void theReachAWorkerSearchesEndsAtItsRange() throws Exception
	{
		TileMap map = BootedTown.boot().map;
		// From the mayor's house at (3,3) along row 4: the road at (2,4) is two steps away, (1,4) three.
		int[][][] reach = map.computeReach(3, 3, 3);
		assertEquals(2, reach[4][2][0]);
		assertEquals(Integer.MAX_VALUE, reach[4][1][0]);
		assertEquals(3, map.computeReach(3, 3, 4)[4][1][0]);
	}

	@Test
	public void aCellThatTheGamePlacesItselfIsFinishedAtOnce() throws Exception
	{
		TileMap map = BootedTown.boot().map;
		// A hut takes its time when the player builds it, none when the game sets it (nonInteractive).
		assertTrue(map.placeCell(6, 2, 6, false).isBusy());
		assertFalse(map.placeCell(6, 3, 6, true).isBusy());
		assertEquals(6, map.cells[6][3].getUnitId());
	}

	@Test
	public void aWorkerNeverPicksAWorkplaceThatHisHouseCannotReach() throws Exception
	{
		GameSession s = BootedTown.boot();
		// The mayor (house at (3,3)) sees the farm at (0,6); then a hut is begun on the road at (0,5),
		// its only way in.
		Unit mayor = (Unit) s.units.firstElement();
		Tile farm = s.map.cells[6][0];
		assertEquals(1, mayor.houseTile.filterInRange(new Tile[] { farm }).length);
		s.map.placeCell(6, 0, 5, false);
		mayor.think(0);
		assertNotNull(mayor.targetTile);
		assertNotSame(farm, mayor.targetTile);
	}

	@Test
	public void visibilityRevealsTheReachedTilesAndOneRingAround() throws Exception
	{
		TileMap map = BootedTown.boot().map;
		map.computeVisibility();
		for (boolean[] row : map.visible)
		{
			// Columns 0-5 are reached, 6 lies beside them, 7 and 8 are beyond.
			assertTrue(row[5] && row[6]);
			assertFalse(row[7] || row[8]);
		}
	}

	@Test
	public void anExpeditionTargetsItsCityByModeAndIsRatedOnItsMembers() throws Exception
	{
		BootedTown.boot();
		Squad squad = new Squad();
		assertEquals(0, squad.getGroupRating());
		squad.mode = 0;
		squad.target = 2 << 8 | 0;
		assertEquals("北方森林", squad.toCommand().label());
		squad.mode = 1;
		squad.target = 6;
		assertEquals("星际之旅", squad.toCommand().label());
		squad.mode = 2;
		squad.target = 4;
		assertEquals("遗迹", squad.toCommand().label());
		// Max-level costs 60 and 50: (125 * 110) / 200 + 1.
		squad.members.addElement(Integer.valueOf(0));
		squad.members.addElement(Integer.valueOf(1));
		assertEquals(69, squad.getGroupRating());
	}

	@Test
	public void rowsStandOutFromTheCentreMirroredForTheLeftSide()
	{
		RowLayout layout = new RowLayout();
		layout.limit = 0;
		layout.row = 1;
		layout.units.addElement(new Unit());
		layout.units.addElement(new Unit());
		layout.arrange();
		assertEquals(-145f, ((Unit) layout.units.elementAt(0)).posX, 0f);
		assertEquals(-195f, ((Unit) layout.units.elementAt(1)).posX, 0f);
		assertEquals(-10f, ((Unit) layout.units.elementAt(1)).posY, 0f);
		layout.direction = 1;
		layout.arrange();
		assertEquals(195f, ((Unit) layout.units.elementAt(1)).posX, 0f);
	}
}
