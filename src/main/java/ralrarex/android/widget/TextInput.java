package ralrarex.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

/**
 * A one-line text box; text holds what the player typed once the form has handed on a press.
 */
public class TextInput extends Widget
{
	public String text;
	private int columns;
	private EditText view;

	public TextInput(String text, int columns)
	{
		this.text = text;
		this.columns = columns;
	}

	@Override
	View createView(Context context, Form form)
	{
		this.view = new EditText(context);
		this.view.setSingleLine(true);
		this.view.setEms(this.columns);
		this.view.setText(this.text);
		return this.view;
	}

	@Override
	void readBack()
	{
		if (this.view != null)
		{
			this.text = this.view.getText().toString();
		}
	}
}
