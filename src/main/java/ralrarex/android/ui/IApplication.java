package ralrarex.android.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import ralrarex.android.task.TaskRunner;

/**
 * The activity that hosts the game: it shows the GameCanvas, runs runMainLoop() on the game's
 * own thread, passes the keypad on, and ends when the loop calls exitApplication().
 */
public abstract class IApplication extends Activity implements Scene
{
	private static IApplication instance;

	private Handler handler;
	private GameCanvas canvas;
	private Thread gameThread;
	private volatile boolean quitRequested;
	private volatile boolean inputEnabled = true;
	private volatile int state = 1;

	protected IApplication()
	{
		instance = this;
	}

	public static IApplication getInstance()
	{
		return instance;
	}

	public static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The game: runs on the game thread until it calls exitApplication. **/
	protected abstract void runMainLoop();

	/** Holds the tasks while the activity is in the background. **/
	public abstract void pauseTasks();

	public abstract TaskRunner getTaskRunner();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		this.handler = new Handler(Looper.getMainLooper());
		this.canvas = new GameCanvas(this);
		setContentView(this.canvas);
		this.canvas.requestFocus();
		this.gameThread = new Thread(new Runnable()
		{
			public void run()
			{
				runMainLoop();
			}
		}, "game");
		this.gameThread.start();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.state = 0;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		this.state = 2;
		pauseTasks();
	}

	@Override
	protected void onDestroy()
	{
		this.state = 3;
		this.quitRequested = true;
		super.onDestroy();
	}

	/** Ends the game: the task stack empties and the activity finishes. **/
	public final void exitApplication()
	{
		this.quitRequested = true;
		this.state = 3;
		this.handler.post(new Runnable()
		{
			public void run()
			{
				finish();
			}
		});
		OffscreenBuffer.releaseAll();
	}

	public final boolean isQuitRequested()
	{
		return this.quitRequested;
	}

	/** 0 running in front, 1 starting, 2 in the background, 3 finishing **/
	public int getState()
	{
		return this.state;
	}

	public final boolean isForeground()
	{
		return this.state == 0;
	}

	/** Keys are ignored while input is disabled. **/
	public final void setInputEnabled(boolean enabled)
	{
		this.inputEnabled = enabled;
	}

	public final Handler getHandler()
	{
		return this.handler;
	}

	private DisplayMetrics metrics()
	{
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		return m;
	}

	public final int getScreenWidth()
	{
		return metrics().widthPixels;
	}

	public final int getScreenHeight()
	{
		return metrics().heightPixels;
	}

	/**
	 * Pixels per 100 layout units: the 240-unit layout of the handset fills the shorter side of
	 * the screen.
	 */
	public final int getBaseWidth()
	{
		return Math.min(getScreenWidth(), getScreenHeight()) * 100 / 240;
	}

	/** Whether the activity is laid out in landscape **/
	public final boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Keeps the screen in a rotation of getOrientation() (0 to 3 quarter turns from the device's
	 * natural one), or lets it turn with the device for -1.
	 */
	public final void setOrientation(int rotation)
	{
		final int requested;
		if (rotation == -1)
		{
			requested = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		else
		{
			// A device whose natural rotation is landscape is a quarter turn on from a phone.
			boolean wide = (getOrientation() % 2 == 0) == isLandscape();
			int[] phone = { ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE };
			requested = phone[(rotation + (wide ? 1 : 0)) % 4];
		}
		this.handler.post(new Runnable()
		{
			public void run()
			{
				setRequestedOrientation(requested);
			}
		});
	}

	/** Whether the system turns the screen with the device **/
	public final boolean isAutoRotate()
	{
		return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}

	/** Whether the view has been laid out for the current display orientation **/
	public final boolean isOrientationReady()
	{
		DisplayMetrics m = metrics();
		return (this.canvas.getWidth() > this.canvas.getHeight()) == (m.widthPixels > m.heightPixels);
	}

	/** The display's rotation, 0 to 3 quarter turns **/
	public final int getOrientation()
	{
		return getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return (this.inputEnabled && this.canvas.keyChanged(keyCode, true)) || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// A release always goes through, so no key stays down after input comes back.
		return this.canvas.keyChanged(keyCode, false) || super.onKeyUp(keyCode, event);
	}
}
