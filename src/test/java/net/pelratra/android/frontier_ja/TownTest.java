package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.battle.FrameLimiter;
import app.data2.GameSession;
import app.layout.Tile;
import ralrarex.android.ui.OffscreenBuffer;

/** The town from the start (each test boots its own, in a JVM of its own): the menu's build list places a building when the funds allow it. */
@RunWith(RobolectricTestRunner.class)
public class TownTest
{
	@Test
	public void theMenuBuildsAHouseOnlyWithTheFundsForIt()
	{
		ActivityController<Main> main = town();
		FrameLimiter tasks = FrameLimiter.getInstance();
		GameSession s = GameSession.getInstance();
		// Menu, build (row 0), the list's second row: the hut, built in mode 1.
		press(SOFT2);
		choose("Dialog:2,", 0);
		choose("Dialog:0,", 1);
		assertEquals(1, s.battle.mode);
		// Its frame draws to the end, the panel under the map with it (TaskRunner.renderAll loses a
		// fault): the game held, the test draws one.
		hold(main);
		s.battle.render(OffscreenBuffer.create(240, 240).getCanvas());
		main.windowFocusChanged(true);
		// The cursor on claimed plain ground: select builds there and pays the cost.
		Tile plain = plainCells(s, 1);
		long funds = s.stats.extras[0];
		build(s, plain);
		Tile hut = plain;
		assertEquals(6, hut.getUnitId());
		assertEquals(funds - 30, s.stats.extras[0]);
		// Without the funds the game says so, and nothing is built or paid.
		s.stats.extras[0] = 10;
		plain = plainCells(s, 1);
		build(s, plain);
		assertEquals(0, plain.getUnitId());
		assertEquals(10L, s.stats.extras[0]);
		assertEquals(4, tasks.peekTask().getId());
		// The menu's demolish (row 1) takes the hut down again.
		readMessages();
		s.stats.extras[0] = 3000;
		// Back (the soft key, in the build mode still) leaves the mode; the next press opens the menu.
		press(SOFT2);
		press(SOFT2);
		choose("Dialog:2,", 1);
		assertEquals(2, s.battle.mode);
		build(s, hut);
		assertEquals(0, hut.getUnitId());
	}
}
