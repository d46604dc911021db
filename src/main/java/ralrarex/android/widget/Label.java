/*
 * A form widget showing a fixed line of text in a TextView; it keeps no view, so nothing is read
 * back.
 */
package ralrarex.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * A line of text.
 */
public class Label extends Widget
{
	private String text;

	public Label(String text)
	{
		this.text = text;
	}

	@Override
	View createView(Context context, Form form)
	{
		TextView v = new TextView(context);
		v.setText(this.text);
		return v;
	}
}
