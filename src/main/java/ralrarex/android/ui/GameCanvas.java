package ralrarex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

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

	/** The frame being drawn **/
	private Bitmap screen;
	/** The last frame finished: what the view shows while the game draws the next into screen **/
	private Bitmap shown;
	private Canvas shownCanvas;
	private Canvas2 screenCanvas;
	private volatile boolean framePending;
	private int frameCount;
	private int baseWidth, baseHeight;

	/** Keys down now, keys pressed since the last latch (UI thread) **/
	private int rawKeys, pressedKeys;
	/** Keys of this tick and of the last tick a task read before it (game thread) **/
	private int keys, lastKeys;
	/** Whether a task has read the keys of this tick (a frame's drawing tick reads none) **/
	private boolean keysRead;
	/** Keys the game holds down itself (toggleFlag), added to those of the keypad **/
	private int heldFlags;
	/** Ticks each key has been down; auto-repeat after repeatDelay ticks, every repeatInterval **/
	private int[] heldTicks = new int[32];
	private int repeatDelay = 10, repeatInterval = 4;
	private boolean filtering = true;
	private boolean keyboardVisible;

	/** The touches not yet taken, oldest first: action, x, y, dx, dy, pinch (distance change) **/
	private Vector<int[]> touches = new Vector<int[]>();
	private float touchX, touchY, pinch;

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
	public final void setTitle(String title, String subtitle)
	{
		this.title = title;
		this.subtitle = subtitle;
	}

	/** The soft-key label shown: 0 the left key's, 1 the right key's **/
	public final String getSoftLabel(int key)
	{
		return key == 0 ? this.title : this.subtitle;
	}

	public final void addLayer(PageFlipLayer layer)
	{
		this.layer = layer;
	}

	public final PageFlipLayer getFlipLayer()
	{
		return this.layer;
	}

	/** Width of the view, the area the game draws in **/
	public static int getCanvasWidth()
	{
		return instance.getWidth();
	}

	public final int getCanvasHeight()
	{
		return getHeight();
	}

	/** Height of the system status bar in pixels **/
	public final int getStatusHeight()
	{
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id == 0 ? 0 : getResources().getDimensionPixelSize(id);
	}

	/** Whether scaled images are drawn smoothed **/
	public final boolean isFiltering()
	{
		return this.filtering;
	}

	public final void setFiltering(boolean filtering)
	{
		this.filtering = filtering;
	}

	public final boolean isKeyboardVisible()
	{
		return this.keyboardVisible;
	}

	/** Shows or hides the system's soft keyboard, whose keys come in as the keypad's. **/
	public final void setKeyboardVisible(final boolean visible)
	{
		this.keyboardVisible = visible;
		post(new Runnable()
		{
			public void run()
			{
				InputMethodManager im = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (visible)
				{
					requestFocus();
					im.showSoftInput(GameCanvas.this, 0);
				}
				else
				{
					im.hideSoftInputFromWindow(getWindowToken(), 0);
				}
			}
		});
	}

	/** Opens the address in the browser (or the app that takes it). **/
	public static void openLink(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		instance.getContext().startActivity(intent);
	}

	/** Shows a text to read; returns when the player closes it. **/
	public final void showText(String text)
	{
		Dialog d = new Dialog(0, "");
		d.setMessage(text);
		d.show();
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
		if (this.shown == null || this.shown.getWidth() != this.baseWidth || this.shown.getHeight() != this.baseHeight)
		{
			this.shown = Bitmap.createBitmap(this.baseWidth, this.baseHeight, Bitmap.Config.ARGB_8888);
			this.shownCanvas = new Canvas(this.shown);
		}
		this.shownCanvas.drawBitmap(this.screen, 0, 0, null);
		this.framePending = true;
		postInvalidate();
	}

	/** What the screen shows now, or null before the first frame **/
	public final synchronized Bitmap getScreen()
	{
		return this.shown == null ? null : this.shown.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		if (this.shown != null)
		{
			canvas.drawBitmap(this.shown, 0, 0, null);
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

	/**
	 * Takes the keys of this tick: those down now and those tapped since the last tick. A tick
	 * whose keys no task read (the task runner's drawing tick) hands them on to the next, so that
	 * a key latched there is not lost.
	 **/
	final synchronized void latchKeys()
	{
		int now = this.rawKeys | this.pressedKeys | this.heldFlags;
		this.pressedKeys = 0;
		if (!this.keysRead)
		{
			for (int i = 0; i < 32; i++)
			{
				if ((now & ~this.keys & (1 << i)) != 0)
				{
					this.heldTicks[i] = 1;
				}
			}
			this.keys |= now;
			return;
		}
		this.keysRead = false;
		this.lastKeys = this.keys;
		this.keys = now;
		for (int i = 0; i < 32; i++)
		{
			this.heldTicks[i] = (this.keys & (1 << i)) == 0 ? 0 : this.heldTicks[i] + 1;
		}
	}

	public final synchronized void clearKeys()
	{
		this.rawKeys = this.pressedKeys = this.keys = this.lastKeys = this.heldFlags = 0;
		java.util.Arrays.fill(this.heldTicks, 0);
		this.touches.clear();
	}

	/** The keys down now, one bit per DoJa key code: what the next tick takes, read at once **/
	public final synchronized int getKeyState()
	{
		return this.rawKeys | this.pressedKeys | this.heldFlags;
	}

	/** Whether any key of the mask is down this tick **/
	public final boolean isKeyDown(int mask)
	{
		this.keysRead = true;
		return (this.keys & mask) != 0;
	}

	/** Whether any key of the mask went down this tick **/
	public final boolean isTriggered(int mask)
	{
		this.keysRead = true;
		return (this.keys & ~this.lastKeys & mask) != 0;
	}

	/** Whether any key of the mask went down this tick or repeats while held **/
	public final boolean isKeyRepeated(int mask)
	{
		this.keysRead = true;
		for (int i = 0; i < 32; i++)
		{
			int t = this.heldTicks[i];
			if ((mask & (1 << i)) != 0 && (t == 1 || (t > this.repeatDelay && (t - this.repeatDelay) % this.repeatInterval == 0)))
			{
				return true;
			}
		}
		return false;
	}

	/** Ticks a key is held before it repeats **/
	public final void setRepeatDelay(int ticks)
	{
		this.repeatDelay = ticks;
	}

	/** Ticks between repeats **/
	public final void setRepeat(int ticks)
	{
		this.repeatInterval = Math.max(1, ticks);
	}

	/** Presses the keys of the mask for the next tick, as a tap on the keypad would. **/
	public final synchronized void setFlag(int mask)
	{
		this.pressedKeys |= mask;
	}

	/** Lets go of keys the game holds down. **/
	public final synchronized void clearFlag(int mask)
	{
		this.heldFlags &= ~mask;
	}

	/** Holds the keys of the mask down, or lets go of those held. **/
	public final synchronized void toggleFlag(int mask)
	{
		this.heldFlags ^= mask;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getActionMasked();
		// A second finger only changes the pinch; its own down and up are not touches.
		if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
		{
			this.pinch = 0;
			return true;
		}
		float x = e.getX();
		float y = e.getY();
		synchronized (this)
		{
			int dx = action == MotionEvent.ACTION_DOWN ? 0 : (int) (x - this.touchX);
			int dy = action == MotionEvent.ACTION_DOWN ? 0 : (int) (y - this.touchY);
			int zoom = 0;
			if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() > 1)
			{
				float d = (float) Math.hypot(e.getX(1) - x, e.getY(1) - y);
				zoom = this.pinch == 0 ? 0 : (int) (d - this.pinch);
				this.pinch = d;
				dx = dy = 0;
			}
			// Moves not yet taken add up into one.
			if (action == MotionEvent.ACTION_MOVE && !this.touches.isEmpty() && this.touches.lastElement()[0] == action)
			{
				int[] last = this.touches.remove(this.touches.size() - 1);
				dx += last[3];
				dy += last[4];
				zoom += last[5];
			}
			this.touches.add(new int[] { action, (int) x, (int) y, dx, dy, zoom });
			this.touchX = x;
			this.touchY = y;
		}
		return true;
	}

	/** The touch of this frame: action, x, y, dx, dy, pinch in screen pixels; or null. **/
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
