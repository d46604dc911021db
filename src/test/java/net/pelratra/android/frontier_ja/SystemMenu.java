package net.pelratra.android.frontier_ja;

import org.robolectric.Robolectric;

import app.battle.FrameLimiter;
import app.data2.GameSession;
import ralrarex.android.task.Task;
import ralrarex.android.ui.GameCanvas;

/** Boots Main into the town as a player does and opens a row of its system menu (main menu, 系统). */
public final class SystemMenu
{
	public static final int LEFT = 16, UP = 17, RIGHT = 18, DOWN = 19, SELECT = 20, SOFT2 = 22;

	/**
	 * A tap on the side panel's key: down for one tick, then up for at least one, so that two taps
	 * are never read as one key held.
	 */
	public static void press(int code)
	{
		GameCanvas c = GameCanvas.getInstance();
		c.setFlag(1 << code);
		for (int i = 0; i < 500 && ((c.getKeyState() & 1 << code) != 0 || c.isKeyDown(1 << code)); i++)
		{
			Start.pump(10);
		}
		Start.pump(300);
	}

	public static Task top()
	{
		return FrameLimiter.getInstance().peekTask();
	}

	/** Boots Main behind the licence check into the town, its opening messages read. **/
	public static Main town()
	{
		org.robolectric.android.controller.ActivityController<Main> main = Robolectric.buildActivity(Main.class);
		Start.writeAfterLicenceCheck();
		main.setup().windowFocusChanged(true);
		readMessages();
		return main.get();
	}

	/**
	 * The town's messages close with select; then it stays on top, with no event waiting and each
	 * exploration step announced.
	 */
	public static void readMessages()
	{
		GameSession s = GameSession.getInstance();
		for (int i = 0, calm = 0; i < 400 && calm < 10; i++)
		{
			Start.pump(100);
			boolean quiet = s.stats != null && s.pendingEvents.isEmpty() && s.exploredPercent() / 10 <= s.stats.values[30];
			calm = top() != null && top().getId() == 2 && quiet ? calm + 1 : 0;
			if (top() != null && top().getId() == 4)
			{
				press(SELECT);
			}
		}
	}

	/** Row 0 the ranking, 1 the news, 2 the town's name, 3 the settings, 4 a screenshot. **/
	public static void open(int row)
	{
		town();
		menu(row);
	}

	/** Opens the row of the system menu from the town. **/
	public static void menu(int row)
	{
		// Each menu shows its rows letter by letter before the keys move in it.
		press(SOFT2);
		await("Dialog:2,");
		for (int i = 0; i < 4; i++)
		{
			press(DOWN);
		}
		press(SELECT);
		await("Dialog:3,");
		for (int i = 0; i < row; i++)
		{
			press(DOWN);
		}
		press(SELECT);
	}

	/** Lets the game run until the window named is on top and its text has all come. **/
	public static void await(String window)
	{
		for (int i = 0; i < 100 && !String.valueOf(top()).startsWith(window); i++)
		{
			Start.pump(100);
		}
		Start.pump(800);
	}
}
