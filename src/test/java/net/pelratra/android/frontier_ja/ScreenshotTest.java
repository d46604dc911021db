/*
 * Checks the system menu's screenshot entry twice: first with no external storage, where only a
 * toast appears, then with storage mounted, where the toast's two lines give the saved file. That
 * PNG is read back and its size is compared with the game canvas.
 */
package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ralrarex.android.ui.GameCanvas;

/** The system menu's screenshot: saved to the SD card as the screen shows, or a message without one. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest
{
	@Test
	public void theMenuSavesTheScreenOrSaysThereIsNoSdCard() throws Exception
	{
		// With storage removed first, the first attempt must take the no-card path, seen only
		// through the latest toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open(4);
		Start.pump(500);
		assertEquals("没有SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		readMessages();
		menu(4);
		Start.pump(500);
		// The message names the folder and the file.
		String[] saved = ShadowToast.getTextOfLatestToast().split("\n");
		// The folder and file lines are joined with no separator, so the folder line must end with
		// its own.
		byte[] png = Files.readAllBytes(Paths.get(saved[0] + saved[1]));
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		// Matching both sides to the canvas shows the shot is full-size, not scaled.
		assertEquals(GameCanvas.getInstance().getWidth(), shot.getWidth());
		assertEquals(GameCanvas.getInstance().getHeight(), shot.getHeight());
	}
}
