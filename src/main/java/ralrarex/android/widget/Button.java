package ralrarex.android.widget;

import android.content.Context;
import android.view.View;

/**
 * A push button: a press reaches the form's onAction with action 1.
 */
public class Button extends Widget
{
	private String label;

	public Button(String label)
	{
		this.label = label;
	}

	@Override
	View createView(Context context, final Form form)
	{
		android.widget.Button v = new android.widget.Button(context);
		v.setText(this.label);
		v.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				form.fire(Button.this);
			}
		});
		return v;
	}
}
