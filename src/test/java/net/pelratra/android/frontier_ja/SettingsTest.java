package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.battle.BaseForm;
import app.data2.GameSession;
import app.game.GameLayer;
import ralrarex.android.ui.InputManager;

/** The system menu's settings: a touch on a control reaches the window's setValue, which applies it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	@Test
	public void touchingTheControlsAppliesTheSettings() throws Exception
	{
		open(3);
		await("Dialog:4,");
		// The window has placed its controls on the board.
		for (int i = 0; i < 500 && GameLayer.boardPanel.findItem(21) == null; i++)
		{
			Start.pump(10);
		}
		GameSession s = GameSession.getInstance();
		// Row 2, the money display: the arrow right of 万元 switches to dollars, and amounts show so.
		s.saveData.values[19] = 0;
		touch(MotionEvent.ACTION_DOWN, 203, 106);
		touch(MotionEvent.ACTION_UP, 203, 106);
		assertEquals(1, s.saveData.values[19]);
		assertEquals("$1,234.5K", BaseForm.formatMoney("万元", 12345));
		// Row 0, the music: the slider's knob dragged from 0 to the fourth of its six steps.
		touch(MotionEvent.ACTION_DOWN, 93, 56);
		for (int x = 103; x <= 163; x += 20)
		{
			touch(MotionEvent.ACTION_MOVE, x, 56);
		}
		touch(MotionEvent.ACTION_UP, 163, 56);
		assertEquals(3, s.saveData.values[3]);
		java.lang.reflect.Field volumes = InputManager.class.getDeclaredField("volumes");
		volumes.setAccessible(true);
		assertEquals(153, ((int[]) volumes.get(InputManager.getInstance()))[0]);
	}
}
