package ralrarex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

import ralrarex.android.flip.PageFlipLayer;

/**
 * The game's view: the frame the game thread draws into, the keypad state and the touch of
 * the current frame.
 */
public class GameCanvas extends View
{
	private static GameCanvas instance;

	private IApplication app;
	private PageFlipLayer layer;
	private String title = "", subtitle = "";

	/** The frame being drawn and what shows it **/
	private Bitmap screen;
	private Canvas2 screenCanvas;
	private volatile boolean framePending;
	private int frameCount;
	private int baseWidth, baseHeight;

	/** Keys down now, keys pressed since the last latch (UI thread) **/
	private int rawKeys, pressedKeys;
	/** Keys of this tick and of the tick before (game thread) **/
	private int keys, lastKeys;

	/** The touches not yet taken, oldest first: action, x, y, dx, dy **/
	private Vector<int[]> touches = new Vector<int[]>();
	private float touchX, touchY;

	public GameCanvas(Context context)
	{
		super(context);
		setFocusable(true);
		instance = this;
	}

	public static GameCanvas getInstance()
	{
		return instance;
	}

	public final void setApplication(IApplication app)
	{
		this.app = app;
	}

	/** The soft-key labels of the task on top **/
	public final void setTitle(final String title, final String subtitle)
	{
		this.title = title;
		this.subtitle = subtitle;
		if (this.app != null)
		{
			this.app.getHandler().post(new Runnable()
			{
				public void run()
				{
					app.setTitle(title + (subtitle.length() == 0 ? "" : " / " + subtitle));
				}
			});
		}
	}

	public final void addLayer(PageFlipLayer layer)
	{
		this.layer = layer;
	}

	public final PageFlipLayer getFlipLayer()
	{
		return this.layer;
	}

	/** Width of the last frame drawn: the size a turn of the screen starts from. **/
	public static int getBaseWidth()
	{
		return instance.baseWidth;
	}

	public final int getBaseHeight()
	{
		return this.baseHeight;
	}

	/** @return the frame to draw into, or null while the view has no size **/
	public final synchronized Canvas2 lockCanvas()
	{
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0)
		{
			return null;
		}
		if (this.screen == null || this.screen.getWidth() != w || this.screen.getHeight() != h)
		{
			this.screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			this.screenCanvas = new Canvas2(new Canvas(this.screen));
		}
		this.screenCanvas.reset();
		return this.screenCanvas;
	}

	/** Shows the frame drawn since lockCanvas. **/
	public final synchronized void unlockCanvas()
	{
		this.baseWidth = this.screen.getWidth();
		this.baseHeight = this.screen.getHeight();
		this.framePending = true;
		postInvalidate();
	}

	/** What the screen shows now, or null before the first frame **/
	public final synchronized Bitmap getScreen()
	{
		return this.screen == null ? null : this.screen.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		if (this.screen != null)
		{
			canvas.drawBitmap(this.screen, 0, 0, null);
		}
		this.framePending = false;
	}

	/** Draws the whole frame again. **/
	public final void requestRedraw()
	{
		if (this.app != null)
		{
			this.app.getTaskRunner().requestRefresh();
		}
	}

	/** Waits, one frame at most, until the last frame is on the screen. **/
	public final void syncFrame()
	{
		for (int i = 0; i < 16 && this.framePending; i++)
		{
			IApplication.sleep(1);
		}
	}

	public final void nextFrame()
	{
		this.frameCount++;
	}

	/** Begins drawing into target instead of the screen; returns what to draw into. **/
	public final Canvas2 beginOffscreen(Canvas2 target)
	{
		target.reset();
		return target;
	}

	public final void endOffscreen(Canvas2 target)
	{
		target.reset();
	}

	/** The DoJa key code of an Android key, or -1 **/
	private static int keyCode(int code)
	{
		if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9)
		{
			return code - KeyEvent.KEYCODE_0;
		}
		switch (code)
		{
		case KeyEvent.KEYCODE_STAR:
			return 10;
		case KeyEvent.KEYCODE_POUND:
			return 11;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 16;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 17;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 18;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 19;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 20;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return 21;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
			return 22;
		}
		return -1;
	}

	/** @return whether the key is one of the keypad's **/
	final synchronized boolean keyChanged(int androidCode, boolean down)
	{
		int code = keyCode(androidCode);
		if (code == -1)
		{
			return false;
		}
		if (down)
		{
			this.rawKeys |= 1 << code;
			this.pressedKeys |= 1 << code;
		}
		else
		{
			this.rawKeys &= ~(1 << code);
		}
		return true;
	}

	/** Takes the keys of this tick: those down now and those tapped since the last tick. **/
	final synchronized void latchKeys()
	{
		this.lastKeys = this.keys;
		this.keys = this.rawKeys | this.pressedKeys;
		this.pressedKeys = 0;
	}

	public final synchronized void clearKeys()
	{
		this.rawKeys = this.pressedKeys = this.keys = this.lastKeys = 0;
		this.touches.clear();
	}

	/** The keys of this tick, one bit per DoJa key code **/
	public final int getKeyState()
	{
		return this.keys;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getActionMasked();
		float x = e.getX();
		float y = e.getY();
		synchronized (this)
		{
			int dx = action == MotionEvent.ACTION_DOWN ? 0 : (int) (x - this.touchX);
			int dy = action == MotionEvent.ACTION_DOWN ? 0 : (int) (y - this.touchY);
			// Moves not yet taken add up into one.
			if (action == MotionEvent.ACTION_MOVE && !this.touches.isEmpty() && this.touches.lastElement()[0] == action)
			{
				int[] last = this.touches.remove(this.touches.size() - 1);
				dx += last[3];
				dy += last[4];
			}
			this.touches.add(new int[] { action, (int) x, (int) y, dx, dy });
			this.touchX = x;
			this.touchY = y;
		}
		return true;
	}

	/** The touch of this frame: action, x, y, dx, dy in screen pixels; or null. **/
	public final synchronized int[] getTouch()
	{
		return this.touches.isEmpty() ? null : this.touches.firstElement();
	}

	/** Done with the touch of this frame; the next one comes in the next. **/
	public final synchronized void takeTouch(int[] touch)
	{
		this.touches.remove(touch);
	}
}
