/*
 * Shows a message box from the game thread and blocks until it is answered. show() posts the
 * dialog's building to the main-thread handler, then waits on this object's monitor. A button's
 * listener stores its code in answer and wakes the waiter. Quitting or an interrupt also ends the
 * wait.
 */
package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A modal message box. show() blocks the game thread until the player answers and returns the
 * button: OK 1, CANCEL 2, YES 4, NO 8.
 * Types: 0 information, 1 warning, 2 error (OK), 3 yes/no, 4 yes/no/cancel.
 */
public final class Dialog
{
	public static final int BUTTON_OK = 1;
	public static final int BUTTON_CANCEL = 2;
	public static final int BUTTON_YES = 4;
	public static final int BUTTON_NO = 8;

	private int type;
	private String title;
	private String text = "";
	private int answer;

	public Dialog(int type, String title)
	{
		this.type = type;
		this.title = title;
	}

	public final void setMessage(String text)
	{
		this.text = text;
	}

	public final int show()
	{
		final IApplication app = IApplication.getInstance();
		// Cleared before posting, so the wait loop sees 0 until a button is pressed; 0 is also
		// what returns on quit or interrupt.
		this.answer = 0;
		app.getHandler().post(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder b = new AlertDialog.Builder(app).setTitle(title).setMessage(text).setCancelable(false);
				// Types 3 and 4 get yes/no, type 4 adds cancel, and any lower type gets OK.
				if (type >= 3)
				{
					b.setPositiveButton("是", answer(BUTTON_YES)).setNegativeButton("否", answer(BUTTON_NO));
					if (type == 4)
					{
						b.setNeutralButton("取消", answer(BUTTON_CANCEL));
					}
				}
				else
				{
					b.setPositiveButton("OK", answer(BUTTON_OK));
				}
				b.show();
			}
		});
		synchronized (this)
		{
			// The 100 ms timed wait rechecks isQuitRequested, so a finishing activity never leaves
			// the game thread waiting forever.
			while (this.answer == 0 && !app.isQuitRequested())
			{
				try
				{
					wait(100);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		return this.answer;
	}

	private DialogInterface.OnClickListener answer(final int button)
	{
		return new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface d, int which)
			{
				synchronized (Dialog.this)
				{
					// Written under the same lock show() waits on, so the change is seen before
					// notifyAll wakes it.
					answer = button;
					Dialog.this.notifyAll();
				}
			}
		};
	}
}
