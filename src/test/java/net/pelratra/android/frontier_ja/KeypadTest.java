package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.game.GameLayer;
import app.game.ItemBoardScreen;
import ralrarex.android.ui.GameCanvas;

/** The side panel's keypad, touched: its seven keys span the screen's width, above the ad view's band. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest
{
	@Test
	public void aTapOnTheLastKeyOpensTheMenu()
	{
		town();
		GameCanvas c = GameCanvas.getInstance();
		ItemBoardScreen b = GameLayer.boardPanel;
		// Soft 2 (菜单) at the right edge, midway between the board and the ad view's 50 pixels.
		String x = String.valueOf(c.getWidth() - 20);
		String y = String.valueOf((b.getY() + b.getHeight() + c.getHeight() - 50) / 2);
		Start.touch(MotionEvent.ACTION_DOWN, x, y);
		Start.pump(200);
		Start.touch(MotionEvent.ACTION_UP, x, y);
		await("Dialog:2,");
		assertTrue(String.valueOf(top()), String.valueOf(top()).startsWith("Dialog:2,"));
	}
}
