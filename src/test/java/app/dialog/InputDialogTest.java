/*
 * Runs InputDialog.showForResult on its own thread, as the game does, while the test thread idles
 * Robolectric's main looper, finds each AlertDialog shown and clicks its buttons. A refused name
 * brings a message box, and after its OK the form shows again for the next try. The field answer
 * holds the result, and result() waits for the game thread to finish before reading it.
 */
package app.dialog;

import static net.pelratra.android.frontier_ja.Start.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.TestHost;

/** The name dialog as the game shows it: asked on a game thread, answered here on the UI thread. **/
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest
{
	/**
	 * Written on the game thread and read on the test thread, hence volatile.
	 */
	private volatile Object answer;
	private Thread game;
	/**
	 * getLatestAlertDialog keeps returning the same dialog until a new one shows, so nextWindow
	 * compares against this to skip one already handled.
	 */
	private AlertDialog shown;

	@Before
	public void setUp()
	{
		TestHost.launch();
	}

	private void ask(final InputDialog dialog)
	{
		// The test object itself marks "no result yet", which stays distinct from the null that 返回
		// gives.
		this.answer = this;
		this.game = new Thread(new Runnable()
		{
			public void run()
			{
				answer = dialog.showForResult(GameCanvas.getInstance());
			}
		});
		this.game.start();
	}

	/** The next window to show, after the last one seen. **/
	private AlertDialog nextWindow() throws InterruptedException
	{
		// Up to 2000 rounds 5 ms apart, idling the main looper each time so the dialogs posted
		// from the game thread get shown.
		for (int i = 0; i < 2000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != this.shown && d.isShowing())
			{
				return this.shown = d;
			}
			Thread.sleep(5);
		}
		throw new AssertionError("no window");
	}

	/** Types the name into the form, presses a button, and returns the message box's text, if one came. **/
	private String enter(String name, String button) throws InterruptedException
	{
		View form = nextWindow().getWindow().getDecorView();
		if (name != null)
		{
			find(form, EditText.class, null).setText(name);
		}
		find(form, Button.class, button).performClick();
		AlertDialog box = nextWindow();
		String message = shadowOf(box).getMessage().toString();
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return message;
	}

	private Object result() throws InterruptedException
	{
		// Stops early once the game thread has ended, that is, once showForResult has returned.
		for (int i = 0; i < 2000 && this.game.isAlive(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		this.game.join(1000);
		return this.answer;
	}

	@Test
	public void aNameIsRefusedUntilItFitsThenComesBackMarkedAsEdited() throws Exception
	{
		ask(new InputDialog("名前", "太郎"));
		// 14 half-width cells, shown as 7 full-width letters in Japanese.
		assertEquals("请输入全角7个以内的文字", enter("一二三四五六七八", "确定"));
		assertEquals("系统原因无法使用 / | < > \\ ", enter("a|b", "确定"));
		assertEquals("请输入名称", enter("", "确定"));
		View form = nextWindow().getWindow().getDecorView();
		find(form, EditText.class, null).setText("一二三四五六七");
		find(form, Button.class, "确定").performClick();
		// The accepted edited name comes back with a trailing backspace character; the unchanged
		// default in the next test comes back without one.
		assertEquals("一二三四五六七\b", result());
	}

	@Test
	public void anUnchangedNameIsTheDefaultAndBackGivesNull() throws Exception
	{
		InputDialog dialog = new InputDialog("名前", "太郎");
		ask(dialog);
		find(nextWindow().getWindow().getDecorView(), Button.class, "确定").performClick();
		assertEquals("太郎", result());
		// The same dialog object is asked a second time; ask resets answer to the marker first.
		ask(dialog);
		find(nextWindow().getWindow().getDecorView(), Button.class, "返回").performClick();
		assertNull(result());
	}
}
