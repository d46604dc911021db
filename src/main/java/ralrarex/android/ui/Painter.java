package ralrarex.android.ui;

/**
 * The text settings of a canvas: the font size in logical units.
 */
public final class Painter
{
	private final Canvas2 canvas;

	Painter(Canvas2 canvas)
	{
		this.canvas = canvas;
	}

	public final int getFont()
	{
		return this.canvas.getTextSize();
	}

	/** size 0 is the default size. **/
	public final void setFont(int size)
	{
		this.canvas.setTextSize(size);
	}
}
