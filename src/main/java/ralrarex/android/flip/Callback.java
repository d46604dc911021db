package ralrarex.android.flip;

import java.util.Vector;

import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;

/**
 * A child panel of a PageFlipLayer: a rectangle of the screen that draws itself at a scale and
 * places the hit sprites that touches are tested against.
 */
public abstract class Callback
{
	private int x, y, width, height;
	private int baseWidth = 240;
	private boolean pending;
	/** The sprites placed by the last drawing, in placing order **/
	private Vector<Sprite> items = new Vector<Sprite>();
	/** The touch being tested this frame, or null **/
	private int[] touch;

	public final int getX()
	{
		return this.x;
	}

	public final int getY()
	{
		return this.y;
	}

	public final int getWidth()
	{
		return this.width;
	}

	public final int getHeight()
	{
		return this.height;
	}

	/** A size change marks the panel pending until the runner fires it. **/
	public final void setSize(int width, int height)
	{
		if (width != this.width || height != this.height)
		{
			this.pending = true;
		}
		this.width = width;
		this.height = height;
	}

	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public final void setBaseSize(int baseWidth)
	{
		this.baseWidth = baseWidth;
	}

	public final int getBaseWidth()
	{
		return this.baseWidth;
	}

	/** Screen pixels per 100 units: a 480-pixel panel on a base of 240 gives 200. **/
	public final int getScale()
	{
		return this.width * 100 / this.baseWidth;
	}

	public final boolean isPending()
	{
		return this.pending;
	}

	/** Redraws the whole task stack once after a change. **/
	public void fire()
	{
		this.pending = false;
		GameCanvas.getInstance().requestRedraw();
	}

	protected void update()
	{
	}

	public void reset()
	{
	}

	public void drawUnder(Canvas2 c)
	{
	}

	/** The panel's own drawing, which places its sprites anew. **/
	public abstract void renderFrame(Canvas2 c);

	public void drawOverlay(Canvas2 c)
	{
	}

	public final void draw(Canvas2 c)
	{
		this.items.removeAllElements();
		renderFrame(c);
	}

	public final void addSprite(Sprite sprite)
	{
		sprite.owner = this;
		this.items.add(sprite);
	}

	public final int getSpriteCount()
	{
		return this.items.size();
	}

	public final Sprite getSprite(int i)
	{
		return this.items.elementAt(i);
	}

	/** Takes the touch of this frame, if any. **/
	public void beginHitTest()
	{
		this.touch = GameCanvas.getInstance().getTouch();
	}

	public void endHitTest()
	{
		if (this.touch != null)
		{
			GameCanvas.getInstance().takeTouch(this.touch);
			this.touch = null;
		}
	}

	/**
	 * Takes the hit when this frame's touch lies on the sprite, turned into panel units.
	 */
	public boolean onHit(Sprite sprite)
	{
		if (this.touch == null || this.width == 0)
		{
			return false;
		}
		int px = (this.touch[1] - this.x) * 100 / getScale();
		int py = (this.touch[2] - this.y) * 100 / getScale();
		if (!sprite.contains(px, py))
		{
			return false;
		}
		handleEvent(new GameEvent(this.touch[0], sprite, this.touch[3] * 100 / getScale(), this.touch[4] * 100 / getScale()));
		return true;
	}

	protected abstract void handleEvent(GameEvent event);
}
