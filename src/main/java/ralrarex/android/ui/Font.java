package ralrarex.android.ui;

/**
 * The metrics of a canvas's current font, in the canvas's logical units.
 */
public final class Font
{
	private final Canvas2 canvas;

	Font(Canvas2 canvas)
	{
		this.canvas = canvas;
	}

	/** Width of s, rounded up **/
	public final int stringWidth(String s)
	{
		return (int) Math.ceil(this.canvas.measure(s));
	}
}
