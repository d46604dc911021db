package ralrarex.android.ui;

/**
 * The unit space of the panels: a canvas set to a viewport draws one layout unit a pixel and
 * reads the application's base width as its 1:1 scale.
 */
public final class Viewport
{
	/** Pixels of the screen per 100 layout units **/
	public final int getScale()
	{
		return IApplication.getInstance().getBaseWidth();
	}
}
