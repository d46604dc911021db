package ralrarex.android.widget;

import android.content.Context;
import android.view.View;

/**
 * A part of a Form. Its view is made on the UI thread when the form shows.
 */
public abstract class Widget
{
	abstract View createView(Context context, Form form);

	/** Takes back what the player changed in the view (UI thread). **/
	void readBack()
	{
	}
}
