package app.dialog;

import static net.pelratra.android.frontier_ja.SystemMenu.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;

import net.pelratra.android.frontier_ja.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data2.GameSession;

/** The name entry, opened from the system menu: a wrong name is refused, a good one names the town. */
@RunWith(RobolectricTestRunner.class)
public class TownNameTest
{
	/** Types the name into the form shown and confirms it; returns the message box's text, if one came. **/
	private static String enter(String name)
	{
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++)
		{
			Start.pump(100);
		}
		AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		Start.find(form.getWindow().getDecorView(), EditText.class, null).setText(name);
		Start.find(form.getWindow().getDecorView(), Button.class, "确定").performClick();
		Start.pump(300);
		AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (box == form || !box.isShowing())
		{
			return null;
		}
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.pump(300);
		return shadowOf(box).getMessage().toString();
	}

	@Test
	public void aWrongNameIsRefusedAndAGoodOneNamesTheTown()
	{
		open(2);
		assertEquals("系统原因无法使用 / | < > \\ ", enter("a/b"));
		assertNull(enter("北原"));
		assertEquals("北原", GameSession.getInstance().stats.texts[0]);
	}
}
