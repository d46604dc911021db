package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.Dialog;
import app.data2.GameSession;

/** The back key (返回 on the soft key): a window closes unanswered, and the build mode is left without the menu opening again. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest
{
	@Test
	public void theBackKeyClosesTheMenuAndLeavesTheBuildMode()
	{
		town();
		GameSession s = GameSession.getInstance();
		press(SOFT2);
		await("Dialog:2,");
		Dialog menu = (Dialog) top();
		press(SOFT2);
		assertFalse(menu.isOpen());
		assertEquals(-1, menu.arg);
		// Build (row 0), the hut (its second row): mode 1, left with the same key.
		press(SOFT2);
		choose("Dialog:2,", 0);
		choose("Dialog:0,", 1);
		assertEquals(1, s.battle.mode);
		press(SOFT2);
		assertEquals(0, s.battle.mode);
		assertFalse(menu.isOpen());
	}
}
