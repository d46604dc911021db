package net.pelratra.android.frontier_ja;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.view.MotionEvent;

import app.battle.Dialog;
import app.battle.FrameLimiter;
import app.data2.GameSession;
import app.layout.Squad;
import app.layout.Tile;
import app.layout.Unit;
import app.game.GameLayer;
import app.game.ItemBoardScreen;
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
		for (int i = 0; i < 500 && (c.getKeyState() & 1 << code) != 0; i++)
		{
			Start.pump(10);
		}
		Start.pump(300);
	}

	/** A tap at (x, y) of the board's 240x240 layout. **/
	public static void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A touch at x, y in the units of the layout (240 wide, centred on the board). **/
	public static void touch(int action, int x, int y)
	{
		ItemBoardScreen b = GameLayer.boardPanel;
		float scale = b.getBaseWidth() / 100f;
		Start.touch(action, String.valueOf(b.getX() + (x + (b.getScaledWidth() - 240) / 2) * scale),
				String.valueOf(b.getY() + (y + (b.getScaledHeight() - 240) / 2) * scale));
		// The board takes one touch a frame, and hands it on as it takes it.
		for (int i = 0; i < 500 && GameCanvas.getInstance().getTouch() != null; i++)
		{
			Start.pump(10);
		}
		Start.pump(100);
	}

	public static Task top()
	{
		return FrameLimiter.getInstance().peekTask();
	}

	/** Boots Main behind the licence check into the town, its opening messages read. **/
	public static ActivityController<Main> town()
	{
		ActivityController<Main> main = Robolectric.buildActivity(Main.class);
		Start.writeAfterLicenceCheck();
		main.setup().windowFocusChanged(true);
		readMessages();
		return main;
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
			boolean quiet = top() != null && top().getId() == 2 && s.map != null && s.map.cellState != null && s.pendingEvents.isEmpty() && s.exploredPercent() / 10 <= s.stats.values[30];
			calm = quiet ? calm + 1 : 0;
			if (top() != null && top().getId() == 4)
			{
				press(SELECT);
			}
		}
	}

	/**
	 * Takes the window's focus away, then waits until the game's own thread waits for it between
	 * frames (TaskRunner.tick), so that the test steps the game alone from here.
	 */
	public static void hold(ActivityController<Main> main)
	{
		main.windowFocusChanged(false);
		for (int i = 0; i < 1000; i++)
		{
			Start.pump(10);
			for (Thread t : Thread.getAllStackTraces().keySet())
			{
				StackTraceElement[] at = t.getName().equals("game") ? t.getStackTrace() : new StackTraceElement[0];
				for (int k = 1; k < at.length; k++)
				{
					if (at[k - 1].toString().contains("IApplication.sleep(") && at[k].toString().contains("TaskRunner.tick("))
					{
						return;
					}
				}
			}
		}
		throw new AssertionError("the game's thread runs on without the window's focus");
	}

	/** Row 0 the ranking, 1 the news, 2 the town's name, 3 the settings, 4 a screenshot, 5 the sending of a save. **/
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
		choose("Dialog:2,", 3);
		choose("Dialog:3,", row);
	}

	/**
	 * Once the window named is on top, down until its cursor stands on row, then select until it
	 * closes (a key pressed while its letters still come only shows them).
	 */
	public static void choose(String window, int row)
	{
		await(window);
		Dialog shown = (Dialog) top();
		for (int i = 0; i < 20 && shown.state != row; i++)
		{
			press(DOWN);
		}
		for (int i = 0; i < 3 && top() == shown; i++)
		{
			press(SELECT);
		}
	}

	/**
	 * Lets the game run until the window named is on top, then shows all its text, as the player's
	 * first select does, so that the next keys move in it.
	 */
	public static void await(String window)
	{
		for (int i = 0; i < 100 && !String.valueOf(top()).startsWith(window); i++)
		{
			Start.pump(100);
		}
		// The window's first frame starts its letters (FrameLimiter.onBegin): shown again until it has.
		for (int i = 0; i < 20 && top() instanceof Dialog; i++)
		{
			((Dialog) top()).startMs = 0L;
			Start.pump(50);
		}
	}

	/** Select with the cursor on the cell, once the town is on top and no message is waiting. **/
	public static void build(GameSession s, Tile at)
	{
		readMessages();
		int[] world = s.tileToWorld(at.col, at.row);
		s.stats.values[14] = world[0];
		s.stats.values[15] = world[1];
		press(SELECT);
	}

	/** The first of count claimed, seen, empty plain cells side by side in a row. **/
	public static Tile plainCells(GameSession s, int count)
	{
		for (int row = 0; row < s.map.getCellRows(); row++)
		{
			for (int col = 0, run = 0; col < s.map.getCellColumns(); col++)
			{
				boolean plain = s.map.areaType(col, row) == 2 && s.map.visible[row][col] && s.map.cells[row][col].getUnitId() == 0;
				run = plain ? run + 1 : 0;
				if (run == count)
				{
					return s.map.cells[row][col - count + 1];
				}
			}
		}
		return null;
	}

	/** The main menu's 探险, then the row of its list: the squad that leaves. **/
	public static Squad explore(int row)
	{
		GameSession s = GameSession.getInstance();
		press(SOFT2);
		choose("Dialog:2,", 2);
		choose("Dialog:0,", row);
		for (int i = 0; i < 300 && s.squads.isEmpty(); i++)
		{
			Start.pump(100);
		}
		return (Squad) s.squads.firstElement();
	}

	/** A resident of building type who has joined the town (state 3), standing at world x, y. **/
	public static Unit resident(int type, int x, int y)
	{
		GameSession s = GameSession.getInstance();
		Unit u = new Unit(3, type);
		u.posX = x;
		u.posY = y;
		s.units.addElement(u);
		s.buildings[type].setState(3);
		return u;
	}
}
