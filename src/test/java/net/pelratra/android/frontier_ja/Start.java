package net.pelratra.android.frontier_ja;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Surface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.data2.GameSession;
import example.game.SaveServer;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.ui.GameCanvas;

/**
 * The start: launches Main under Robolectric, lets the game's thread run, and follows the script
 * named by -Dstart.script, one command a line (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	private ActivityController<Main> controller;

	@Test
	public void run() throws Exception
	{
		org.robolectric.shadows.ShadowLog.stream = System.out;
		// The game's server is the stand-in: the game's requests to game.example reach it as to a proxy.
		SaveServer server = SaveServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		// The phone has a mounted SD card, kept in target/sdcard after the run, and turns its screen with it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("target", "sdcard").toAbsolutePath());
		this.controller = Robolectric.buildActivity(Main.class);
		Settings.System.putInt(this.controller.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		if (Boolean.getBoolean("start.afterLicenceCheck"))
		{
			writeAfterLicenceCheck();
		}
		this.controller.setup();
		this.controller.windowFocusChanged(true);
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("start.script"))))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("//"))
				{
					continue;
				}
				System.out.println("> " + line);
				command(line.split("\\s+", 2));
			}
		}
		// The game ends with the activity: its thread sees the quit and leaves the main loop.
		this.controller.pause().stop().destroy();
		pump(500);
		server.stop();
	}

	private void command(String[] c) throws Exception
	{
		String arg = c.length > 1 ? c[1] : "";
		switch (c[0])
		{
		case "key":
			key(arg, KeyEvent.ACTION_DOWN);
			pump(60);
			key(arg, KeyEvent.ACTION_UP);
			pump(60);
			break;
		case "hold":
			key(arg, KeyEvent.ACTION_DOWN);
			break;
		case "release":
			key(arg, KeyEvent.ACTION_UP);
			break;
		case "tap":
		{
			String[] p = arg.split("\\s+");
			touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			pump(60);
			touch(MotionEvent.ACTION_UP, p[0], p[1]);
			break;
		}
		case "drag":
		{
			String[] p = arg.split("\\s+");
			touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
			for (int i = 1; i <= 5; i++)
			{
				pump(50);
				float x = Float.parseFloat(p[0]) + (Float.parseFloat(p[2]) - Float.parseFloat(p[0])) * i / 5;
				float y = Float.parseFloat(p[1]) + (Float.parseFloat(p[3]) - Float.parseFloat(p[1])) * i / 5;
				touch(MotionEvent.ACTION_MOVE, String.valueOf(x), String.valueOf(y));
			}
			touch(MotionEvent.ACTION_UP, p[2], p[3]);
			break;
		}
		case "pinch":
		{
			String[] p = arg.split("\\s+");
			pinch(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]));
			break;
		}
		case "turn":
			turn("landscape".equals(arg));
			break;
		case "restart":
			this.controller = SaveLoadTest.restart(this.controller);
			break;
		case "type":
			EditText field = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null);
			field.setText(arg);
			break;
		case "answer":
			answer(arg);
			break;
		case "wait":
			pump(Integer.parseInt(arg));
			break;
		case "shot":
			shot(arg);
			break;
		default:
			throw new IllegalArgumentException("unknown command: " + c[0]);
		}
	}

	/**
	 * Writes, through the game's own save code, the save that a successful licence check leaves:
	 * the entries a first boot creates, and the countdown to the next check set as after a
	 * success.
	 */
	static void writeAfterLicenceCheck()
	{
		GameSession session = GameSession.getInstance();
		if (!session.isReady())
		{
			SaveSlot slot = SaveSlot.forSlot(0);
			slot.createEntry(2048);
			for (int i = 0; i < 4; i++)
			{
				slot.createEntry(70656);
			}
			session.initSaveData();
			session.saveData.values[19] = LocaleStrings.isJapanese() ? 0 : 1;
		}
		session.saveData.values[0] = 101;
		session.saveData.values[5] = 30;
		session.saveGame();
	}

	/** Lets the game thread run for ms while the main looper handles what it posts. **/
	public static void pump(int ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	private static final String[] KEY_NAMES = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#",
			"left", "up", "right", "down", "select", "soft1", "soft2" };
	private static final int[] KEY_CODES = { KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
			KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
			KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND,
			KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
			KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SOFT_LEFT,
			KeyEvent.KEYCODE_SOFT_RIGHT };

	private void key(String name, int action)
	{
		for (int i = 0; i < KEY_NAMES.length; i++)
		{
			if (KEY_NAMES[i].equals(name))
			{
				this.controller.get().dispatchKeyEvent(new KeyEvent(action, KEY_CODES[i]));
				return;
			}
		}
		throw new IllegalArgumentException("unknown key: " + name);
	}

	static void touch(int action, String x, String y)
	{
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, Float.parseFloat(x), Float.parseFloat(y), 0);
		GameCanvas.getInstance().dispatchTouchEvent(e);
		e.recycle();
	}

	/** Two fingers about x y, level, their distance going from d1 to d2 in five moves. **/
	private static void pinch(float x, float y, float d1, float d2)
	{
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++)
		{
			int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
			float d = d1 + (d2 - d1) * Math.max(0, Math.min(5, i - 1)) / 5;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
			for (int f = 0; f < pointers; f++)
			{
				properties[f] = new MotionEvent.PointerProperties();
				properties[f].id = f;
				properties[f].toolType = MotionEvent.TOOL_TYPE_FINGER;
				coords[f] = new MotionEvent.PointerCoords();
				coords[f].x = x + (f == 0 ? -d : d) / 2;
				coords[f].y = y;
				coords[f].pressure = 1;
				coords[f].size = 1;
			}
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			GameCanvas.getInstance().dispatchTouchEvent(e);
			e.recycle();
			pump(50);
		}
	}

	/**
	 * The phone turned: as the system does, the screen turns with it unless the game holds it in
	 * one orientation (the setting 固定).
	 */
	private void turn(boolean landscape)
	{
		Main main = this.controller.get();
		if (main.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
		{
			return;
		}
		RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(landscape ? Surface.ROTATION_90 : Surface.ROTATION_0);
		this.controller.configurationChange(main.getResources().getConfiguration());
		pump(500);
	}

	/** Presses the button of the shown dialog whose text is label. **/
	private void answer(String label)
	{
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog)
		{
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
			{
				Button b = ((AlertDialog) d).getButton(which);
				if (b != null && label.contentEquals(b.getText()))
				{
					b.performClick();
					pump(60);
					return;
				}
			}
		}
		find(d.getWindow().getDecorView(), Button.class, label).performClick();
		pump(60);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View v, Class<T> type, String text)
	{
		if (type.isInstance(v) && (text == null || text.contentEquals(((Button) v).getText())))
		{
			return (T) v;
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Writes what the screen shows: the activity's window, game and ad view. **/
	private void shot(String file) throws Exception
	{
		View root = this.controller.get().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		// A dialog shown on top, centred as its window is.
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
		{
			View v = d.getWindow().getDecorView();
			c.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
			v.draw(c);
		}
		try (FileOutputStream out = new FileOutputStream(file))
		{
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
