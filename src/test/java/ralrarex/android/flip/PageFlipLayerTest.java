package ralrarex.android.flip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.TestHost;

/** A turn of the screen shows the snapshot of a panel that stands away from the left edge. */
@RunWith(RobolectricTestRunner.class)
public class PageFlipLayerTest
{
	/** One white panel, laid out from a quarter of the screen's width to its right edge **/
	private static class Layer extends PageFlipLayer
	{
		Layer()
		{
			this.children.add(new Callback()
			{
				public void renderFrame(Canvas2 c)
				{
					c.setColor(255, 255, 255);
					c.fillRect(getX(), getY(), getWidth(), getHeight());
				}

				protected void handleEvent(GameEvent event)
				{
				}
			});
			prepareFrame();
		}

		public void prepareFrame()
		{
			GameCanvas c = GameCanvas.getInstance();
			Callback panel = (Callback) this.children.elementAt(0);
			panel.setPosition(c.getWidth() / 4, 0);
			panel.setSize(c.getWidth() - c.getWidth() / 4, c.getHeight());
		}
	}

	/** The turn's last frame: black left of the panel, white on it **/
	private static void assertPanelShownInPlace()
	{
		Bitmap shown = GameCanvas.getInstance().getScreen();
		int w = shown.getWidth();
		int y = shown.getHeight() / 2;
		assertEquals(0, shown.getPixel(w / 8, y) & 0xffffff);
		assertTrue((shown.getPixel(w * 3 / 8, y) & 0xffffff) != 0);
		assertTrue((shown.getPixel(w * 7 / 8, y) & 0xffffff) != 0);
	}

	@Test
	public void aHalfTurnShowsThePanelInPlace()
	{
		TestHost host = TestHost.launch();
		Settings.System.putInt(host.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		Layer layer = new Layer();
		GameCanvas.getInstance().addLayer(layer);
		layer.flipNext();
		shadowOf(host.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		layer.flipNext();
		assertPanelShownInPlace();
	}

	@Test
	public void aQuarterTurnShowsThePanelInPlaceOnTheNewShape()
	{
		ActivityController<TestHost> host = Robolectric.buildActivity(TestHost.class).setup();
		Settings.System.putInt(host.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		Layer layer = new Layer();
		layer.flipNext();
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(host.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// The host takes no configuration change itself: it is made anew, and shown again.
		host.configurationChange(host.get().getResources().getConfiguration()).visible();
		GameCanvas c = GameCanvas.getInstance();
		assertTrue(c.getWidth() > c.getHeight());
		c.addLayer(layer);
		layer.flipNext();
		assertPanelShownInPlace();
	}
}
