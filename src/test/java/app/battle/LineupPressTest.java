package app.battle;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import net.pelratra.android.frontier_ja.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.InputManager;

/** The news (LineupForm, two rows): down held for two frames moves one row; held on, it repeats. */
@RunWith(RobolectricTestRunner.class)
public class LineupPressTest
{
	@Test
	public void aPressOfTwoFramesMovesOneRow() throws Exception
	{
		ActivityController<Main> main = town();
		menu(1);
		await("LineupForm:");
		BaseForm news = (BaseForm) top();
		// The test steps the news from here, a frame a tick, down held from the first.
		hold(main);
		GameCanvas.getInstance().toggleFlag(1 << DOWN);
		for (int tick = 1; tick <= 14; tick++)
		{
			InputManager.getInstance().poll();
			news.update();
			if (tick == 2)
			{
				assertEquals(1, news.getValue(0x20000, 0));
			}
		}
		// The key repeats after ten frames held, every fourth: the fourteenth moves on.
		assertEquals(0, news.getValue(0x20000, 0));
	}
}
