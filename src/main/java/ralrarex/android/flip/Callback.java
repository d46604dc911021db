package ralrarex.android.flip;

import java.util.Vector;

import ralrarex.android.data.ItemTable;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;

/**
 * A child panel of a PageFlipLayer: a rectangle of the screen that draws itself at a scale and
 * places the hit sprites that touches are tested against.
 * Units: the panel draws getBaseWidth() pixels per 100 units; sprites are in units from the
 * panel's top-left. A touch goes down on the topmost sprite under it, which keeps it (is
 * selected) until it goes up; the events it makes are listed at GameEvent.
 */
public abstract class Callback
{
	/** Units a press may move and still be a tap; ticks to a long press; ticks between repeats **/
	private static final int SLOP = 4, LONG_PRESS = 20, REPEAT = 4;

	private int x, y, width, height;
	private int baseWidth = 240;
	private boolean pending;
	/** The sprites placed by the last drawing, in placing order **/
	private Vector<Sprite> items = new Vector<Sprite>();
	/** Those of the drawing before, while the drawing places them anew **/
	private Vector<Sprite> shown = new Vector<Sprite>();

	/** The offsets the layer gives the panel: offsetX its left edge as placed, offsetY from setOffsetY **/
	protected int offsetX, offsetY;
	/** While false no hit areas are made: set each drawing from isVisible() **/
	public boolean hitAreasEnabled = true;

	/** The touch of this frame in units: MotionEvent action (-1: still held), x, y, dx, dy, pinch; or null **/
	private int[] touch;
	/** The same as GameCanvas gave it, to take back **/
	private int[] raw;
	private boolean down;
	private int fingerX, fingerY, pressX, pressY;
	/** Id of the sprite the touch went down on, and of the sprite a drag last came onto; -1 none **/
	private long captured = -1, over = -1;
	private boolean dragged;
	private int holdTicks;
	/** Drag not yet a whole step **/
	private int restX, restY;
	/** This frame already reported a drag coming onto a sprite, a repeat **/
	private boolean entered, repeated;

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
		this.offsetX = x;
	}

	public final void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}

	public final int getOffsetX()
	{
		return this.offsetX;
	}

	/** The left edge that keeps the panel's right edge on the canvas, 0 for a panel wider than it **/
	public final int getMaxOffsetX()
	{
		return Math.max(0, GameCanvas.getCanvasWidth() - this.width);
	}

	/** Whether some of the panel is on the canvas **/
	public final boolean isVisible()
	{
		GameCanvas c = GameCanvas.getInstance();
		return this.width > 0 && this.height > 0 && this.x < c.getWidth() && this.y < c.getHeight() && this.x + this.width > 0 && this.y + this.height > 0;
	}

	/** Pixels per 100 units: a base of 200 draws the 240-unit layout 480 pixels wide. **/
	public final void setBaseSize(int baseWidth)
	{
		this.baseWidth = baseWidth;
	}

	public final int getBaseWidth()
	{
		return this.baseWidth;
	}

	public final boolean isPending()
	{
		return this.pending;
	}

	/** Whether the panel has settled: no size change waits to be fired **/
	public boolean isReady()
	{
		return !this.pending;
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

	/** Draws the panel; the layer's draw goes through here too. **/
	public void render(Canvas2 c)
	{
		renderFrame(c);
	}

	public void drawOverlay(Canvas2 c)
	{
	}

	public final void draw(Canvas2 c)
	{
		this.shown = this.items;
		this.items = new Vector<Sprite>();
		this.hitAreasEnabled = isVisible();
		renderFrame(c);
	}

	public final void addSprite(Sprite sprite)
	{
		sprite.owner = this;
		this.items.add(sprite);
	}

	/** Places a hit sprite of a type for an item at x, y, w, h (units). **/
	public final Sprite addBoardSprite(int type, int x, int y, int w, int h, int itemId, Battler data)
	{
		Sprite s = new Sprite();
		s.type = type;
		s.left = x;
		s.top = y;
		s.right = w;
		s.bottom = h;
		s.itemId = itemId;
		s.data = data;
		addSprite(s);
		return s;
	}

	public final int getSpriteCount()
	{
		return this.items.size();
	}

	public final Sprite getSprite(int i)
	{
		return this.items.elementAt(i);
	}

	/** The first sprite of the type, or null **/
	public final Sprite findItem(int type)
	{
		for (int i = 0; i < this.items.size(); i++)
		{
			if (this.items.elementAt(i).type == type)
			{
				return this.items.elementAt(i);
			}
		}
		return null;
	}

	/** Whether the touch takes sprite s for an action: 0 the sprite under it, others the one it went down on **/
	private boolean takes(Sprite s, int action)
	{
		return action == 0 ? this.down && s.contains(this.fingerX, this.fingerY) : s.getId() == this.captured;
	}

	/** The sprite of the type that the touch takes for the action (topmost first), or null **/
	public final Sprite getTileChoice(int type, int action)
	{
		for (int i = this.items.size() - 1; i >= 0; i--)
		{
			Sprite s = this.items.elementAt(i);
			if (s.type == type && takes(s, action))
			{
				return s;
			}
		}
		return null;
	}

	/** The sprite with the id (Sprite.getId) that the touch takes for the action, or null **/
	public final Sprite findItemById(long id, int action)
	{
		for (int i = this.items.size() - 1; i >= 0; i--)
		{
			Sprite s = this.items.elementAt(i);
			if (s.getId() == id && takes(s, action))
			{
				return s;
			}
		}
		return null;
	}

	/** Whether a touch went down on the sprite of the type and item and is still down **/
	public final boolean isSelected(int type, int itemId)
	{
		return this.down && this.captured == ItemTable.makeKey(type, itemId);
	}

	/**
	 * Whether a touch is down on the sprite of the type and item now: it shows pressed. Asked while
	 * the sprite is drawn, before it is placed again, so the drawing before tells where it is.
	 **/
	public final boolean isUnlocked(int type, int itemId)
	{
		for (int i = 0; i < this.shown.size(); i++)
		{
			Sprite s = this.shown.elementAt(i);
			if (s.getId() == ItemTable.makeKey(type, itemId) && takes(s, 0))
			{
				return true;
			}
		}
		return false;
	}

	/** Where the finger is (or was last), in units **/
	public final int getTouchX()
	{
		return this.fingerX;
	}

	public final int getTouchY()
	{
		return this.fingerY;
	}

	/** Whether a touch is down on the screen **/
	public final boolean isTouchDown()
	{
		return this.down;
	}

	/** Takes the touch of this frame, if any, or notes that one is still held. **/
	public void beginHitTest()
	{
		int[] t = GameCanvas.getInstance().getTouch();
		this.raw = t;
		this.entered = this.repeated = false;
		if (t == null)
		{
			this.touch = null;
			if (this.down)
			{
				this.holdTicks++;
				this.touch = new int[] { -1, this.fingerX, this.fingerY, 0, 0, 0 };
			}
			return;
		}
		int s = this.baseWidth;
		this.touch = new int[] { t[0], (t[1] - this.x) * 100 / s, (t[2] - this.y) * 100 / s, t[3] * 100 / s, t[4] * 100 / s, t[5] * 100 / s };
		this.fingerX = this.touch[1];
		this.fingerY = this.touch[2];
		if (t[0] == 0)
		{
			this.down = true;
			this.captured = this.over = -1;
			this.dragged = false;
			this.holdTicks = 0;
			this.restX = this.restY = 0;
			this.pressX = this.fingerX;
			this.pressY = this.fingerY;
		}
		else if (Math.abs(this.fingerX - this.pressX) > SLOP || Math.abs(this.fingerY - this.pressY) > SLOP)
		{
			this.dragged = true;
		}
	}

	public void endHitTest()
	{
		if (this.raw != null)
		{
			GameCanvas.getInstance().takeTouch(this.raw);
			this.raw = null;
		}
		if (this.touch != null && (this.touch[0] == 1 || this.touch[0] == 3))
		{
			this.down = false;
			this.captured = this.over = -1;
		}
		this.touch = null;
	}

	/** Hands sprite s the event action. **/
	private void send(Sprite s, int action, int amountX, int amountY)
	{
		GameEvent e = new GameEvent(action, s, amountX, amountY);
		e.x = this.fingerX;
		e.y = this.fingerY;
		e.zoomDelta = this.touch[5];
		handleEvent(e);
	}

	/** The step of a jumping bar under the touch, along one axis **/
	private static int stepAt(int at, int from, int length, int steps)
	{
		if (steps <= 0 || length <= 0)
		{
			return 0;
		}
		return Math.max(0, Math.min(steps - 1, (at - from) * steps / length));
	}

	private void jump(Sprite s)
	{
		int[] r = s.data.rectOverride;
		send(s, 9, stepAt(this.fingerX, r[0], r[2], r[4]), stepAt(this.fingerY, r[1], r[3], r[5]));
	}

	/**
	 * Gives sprite s the events this frame's touch makes for it. Returns true when the touch
	 * stops at s; watching sprites (flag 1) get the events but never stop it.
	 */
	public boolean onHit(Sprite sprite)
	{
		if (this.touch == null || !this.hitAreasEnabled)
		{
			return false;
		}
		boolean watcher = sprite.hasFlag(1);
		boolean inside = sprite.contains(this.fingerX, this.fingerY);
		boolean mine = sprite.getId() == this.captured;
		boolean jumps = sprite.data != null && sprite.data.rectOverride != null;
		switch (this.touch[0])
		{
		case 0:
			if (!inside || (!watcher && this.captured != -1))
			{
				return false;
			}
			if (!watcher)
			{
				this.captured = sprite.getId();
			}
			send(sprite, 0, 0, 0);
			if (jumps)
			{
				jump(sprite);
			}
			return !watcher;
		case 2:
			if (mine)
			{
				if (this.touch[5] != 0)
				{
					send(sprite, 12, 0, 0);
				}
				else if (jumps)
				{
					jump(sprite);
				}
				else
				{
					int sx = sprite.data == null || sprite.data.stepX <= 0 ? 1 : sprite.data.stepX;
					int sy = sprite.data == null || sprite.data.stepY <= 0 ? 1 : sprite.data.stepY;
					this.restX += this.touch[3];
					this.restY += this.touch[4];
					send(sprite, 8, this.restX / sx, this.restY / sy);
					this.restX %= sx;
					this.restY %= sy;
				}
				return true;
			}
			if (watcher && inside)
			{
				send(sprite, 8, this.touch[3], this.touch[4]);
			}
			else if (inside && !this.entered)
			{
				this.entered = true;
				if (sprite.getId() != this.over)
				{
					this.over = sprite.getId();
					send(sprite, 2, 0, 0);
				}
			}
			return false;
		case 1:
			if (mine)
			{
				send(sprite, inside ? 1 : 7, 0, 0);
				if (inside && !this.dragged)
				{
					send(sprite, 5, 0, 0);
				}
				return true;
			}
			if (watcher)
			{
				Sprite on = findItemById(this.captured, 1);
				send(sprite, on != null && on.contains(this.fingerX, this.fingerY) ? 1 : 7, 0, 0);
			}
			return false;
		case 3:
			if (mine || watcher)
			{
				send(sprite, 6, 0, 0);
			}
			return mine;
		default:
			// still held: a long press on the sprite pressed, repeats on the sprite under it
			if (mine && !this.dragged && this.holdTicks == LONG_PRESS)
			{
				send(sprite, 10, 0, 0);
			}
			if (inside && !watcher && !this.repeated && this.holdTicks % REPEAT == 0)
			{
				this.repeated = true;
				send(sprite, 13, 0, 0);
			}
			return false;
		}
	}

	protected abstract void handleEvent(GameEvent event);
}
