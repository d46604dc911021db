package net.pelratra.android.frontier_ja;

import static net.pelratra.android.frontier_ja.SystemMenu.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.battle.FrameLimiter;
import app.data2.GameSession;
import app.game.Config;
import app.game.EffectManager;
import app.game.GameLayer;
import app.game.ItemBoardScreen;
import app.layout.Tile;
import app.layout.Unit;
import ralrarex.android.ui.InputManager;

/**
 * The town is saved as it is played (the autosave at each new week); the next start loads the
 * files the first wrote and goes on with the same town, and a damaged save is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
	@Test
	public void theNextStartGoesOnWithTheSavedTownAndRefusesADamagedOne() throws Exception
	{
		ActivityController<Main> main = town();
		GameSession s = GameSession.getInstance();
		s.stats.texts[0] = "存档镇";
		s.stats.extras[0] = 1234;
		// The last tick of the first week: the next one starts week 2 and autosaves.
		s.stats.values[3] = 86400 - 240;
		for (int i = 0; i < 100 && s.saveData.values[8] == -1; i++)
		{
			Start.pump(100);
		}
		String town = describe(s);
		assertEquals(1, s.saveData.values[8]);
		assertEquals("存档镇", s.saveData.texts[8]);

		main = restart(main);
		s = GameSession.getInstance();
		// The town goes on at once: residents who arrive since come after the saved ones.
		String loaded = describe(s);
		assertEquals(town, loaded.substring(0, Math.min(town.length(), loaded.length())));
		assertEquals(1, s.stats.values[2]);
		assertEquals("存档镇", s.stats.texts[0]);
		assertEquals(s.saveData.texts[10], String.valueOf(s.stats.extras[0]));

		// One changed byte in the autosave: the boot stops with the game's read error, not a crash.
		damage(main.get(), "0003");
		main = restart(main);
		FrameLimiter tasks = FrameLimiter.getInstance();
		assertEquals("BootForm:4", tasks.getTask(0).toString());
		// Its message window closed with # held, the boot shows the error it caught.
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
		press(SELECT);
		Start.pump(1000);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ERR[ralrarex.android.data.ChecksumException]", String.valueOf(shadowOf(shown).getMessage()));

		// A damaged system record (entry 0) is refused the same way, in the boot's own error window.
		damage(main.get(), "0000");
		main = restart(main);
		assertEquals("BootForm:4", FrameLimiter.getInstance().getTask(0).toString());
		Start.pump(1000);
		shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("ｴﾗｰ", String.valueOf(shadowOf(shown).getTitle()));
	}

	/** Changes one byte in the middle of a save file. */
	private static void damage(Main main, String name) throws Exception
	{
		byte[] stored = new byte[(int) new File(main.getFilesDir(), name).length()];
		try (FileInputStream in = main.openFileInput(name))
		{
			in.read(stored);
		}
		stored[stored.length / 2] ^= 1;
		try (FileOutputStream out = main.openFileOutput(name, 0))
		{
			out.write(stored);
		}
	}

	/** Ends the game as the system does, then starts it again on the files it left. */
	static ActivityController<Main> restart(ActivityController<Main> main) throws Exception
	{
		main.pause().stop().destroy();
		// Its thread leaves the main loop and ends.
		for (int i = 0; i < 600 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("game")); i++)
		{
			Start.pump(100);
		}
		// A new process: none of the game's singletons is left.
		for (Class<?> c : new Class<?>[] { GameSession.class, FrameLimiter.class, GameLayer.class, ItemBoardScreen.class, Config.class, EffectManager.class, InputManager.class })
		{
			for (Field f : c.getDeclaredFields())
			{
				if (f.getType() == c && Modifier.isStatic(f.getModifiers()))
				{
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		main = Robolectric.buildActivity(Main.class).setup().windowFocusChanged(true);
		FrameLimiter tasks = FrameLimiter.getInstance();
		for (int i = 0; i < 600 && (tasks.getCount() == 0 || tasks.getTask(0).getId() == 0 && !tasks.getTask(0).toString().equals("BootForm:4")); i++)
		{
			Start.pump(50);
		}
		Start.pump(500);
		return main;
	}

	/** The town as a text: its record's date, every tile, every unit. */
	private static String describe(GameSession s)
	{
		StringBuilder b = new StringBuilder(s.stats.values[0] + "/" + s.stats.values[1] + "/" + s.stats.values[2] + " " + s.map.getCellRows() + "\n");
		for (Tile[] row : s.map.cells)
		{
			for (Tile t : row)
			{
				b.append(t.getUnitId()).append('&').append(t.getLevelValue()).append(',');
			}
			b.append('\n');
		}
		for (int i = 0; i < s.units.size(); i++)
		{
			Unit u = (Unit) s.units.elementAt(i);
			b.append(u.id).append(' ').append(u.typeId).append('\n');
		}
		return b.toString();
	}
}
