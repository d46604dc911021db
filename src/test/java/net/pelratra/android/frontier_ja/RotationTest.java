package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.game.Config;
import app.game.GameLayer;
import ralrarex.android.ui.GameCanvas;

/** The device turned to landscape: after the turn the board is laid out for it and drawn. */
@RunWith(RobolectricTestRunner.class)
public class RotationTest
{
	@Test
	public void afterTheTurnTheBoardIsLaidOutAndDrawnForLandscape() throws Exception
	{
		ActivityController<Main> main = town();
		Settings.System.putInt(main.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(main.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		main.configurationChange(main.get().getResources().getConfiguration());
		Start.pump(1500);
		GameCanvas c = GameCanvas.getInstance();
		assertTrue(c.getWidth() > c.getHeight());
		// Too little room under the board for the side panel: the board takes the whole screen.
		assertEquals(2, Config.getInstance().getMode());
		assertEquals(c.getWidth(), GameLayer.boardPanel.getWidth());
		// Each frame shown is a whole one of the new shape, never one half drawn.
		for (int frame = 0; frame < 30; frame++)
		{
			Bitmap shown = c.getScreen();
			assertEquals(c.getWidth(), shown.getWidth());
			int lit = 0;
			for (int y = 0; y < shown.getHeight(); y += 8)
			{
				for (int x = 0; x < shown.getWidth(); x += 8)
				{
					lit += (shown.getPixel(x, y) & 0xffffff) != 0 ? 1 : 0;
				}
			}
			assertTrue("frame " + frame + " is black", lit > shown.getWidth() / 8 * shown.getHeight() / 8 / 2);
			Start.pump(100);
		}
	}
}
