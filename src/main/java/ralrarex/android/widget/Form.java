package ralrarex.android.widget;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

/**
 * A modal form of widgets shown over the game as an Android window. The game thread calls
 * update() in a loop: the first call shows the form; a press on a widget hides it and reaches
 * onAction on the game thread, so a message box can take its place; the next call shows it
 * again with the text as the player left it.
 */
public class Form
{
	private Vector<Widget> children = new Vector<Widget>();
	/** The window while shown (UI thread) **/
	private AlertDialog window;
	/** Whether the window was asked for (game thread) **/
	private boolean shown;
	/** The widget pressed and not yet handed on **/
	private volatile Widget fired;

	public Form()
	{
	}

	public final void addChild(Widget widget)
	{
		this.children.add(widget);
	}

	/** One pass of the game thread: shows the form, or hands a press on to onAction. **/
	public void update()
	{
		Widget w = this.fired;
		if (w != null)
		{
			this.fired = null;
			hide();
			// Action 1: a button was pressed.
			onAction(w, 1);
		}
		else if (!this.shown)
		{
			show();
		}
	}

	/** Called on the game thread for each press. **/
	public void onAction(Widget widget, int action)
	{
	}

	/**
	 * Width of the text on the handset's screen in half-width cells: 1 for ASCII and half-width
	 * katakana, 2 for any other character.
	 */
	public final int measureWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			w += (c < 0x80 || (c >= 0xFF61 && c <= 0xFF9F)) ? 1 : 2;
		}
		return w;
	}

	/** UI thread: a widget was pressed; the texts are taken back first. **/
	final void fire(Widget widget)
	{
		for (int i = 0; i < this.children.size(); i++)
		{
			this.children.elementAt(i).readBack();
		}
		this.fired = widget;
	}

	private void show()
	{
		this.shown = true;
		final IApplication app = IApplication.getInstance();
		app.getHandler().post(new Runnable()
		{
			public void run()
			{
				LinearLayout layout = new LinearLayout(app);
				layout.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < children.size(); i++)
				{
					layout.addView(children.elementAt(i).createView(app, Form.this));
				}
				window = new AlertDialog.Builder(app).setView(layout).setCancelable(false).create();
				window.show();
			}
		});
	}

	private void hide()
	{
		this.shown = false;
		IApplication.getInstance().getHandler().post(new Runnable()
		{
			public void run()
			{
				if (window != null)
				{
					window.dismiss();
					window = null;
				}
			}
		});
	}
}
