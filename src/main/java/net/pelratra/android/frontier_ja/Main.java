/*
 * Boots the game and drives it until exit. On creation it adds a banner at the bottom of the
 * screen. runMainLoop then loads tab-separated key and text tables from save slot 1, queues a boot
 * form on the shared frame limiter, and ticks that limiter until no task remains. A static current
 * scene and an idle countdown, both set through setScene, decide the channel-0 volume. Any
 * throwable ends the loop in an error dialog, an error log saved into the session when a save
 * handle exists, and an optional report form before exit.
 */
package net.pelratra.android.frontier_ja;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.domob.android.ads.DomobAdView;

import app.battle.BattleScreen;
import app.battle.BootForm;
import app.battle.FrameLimiter;
import app.battle.SaveSendForm;
import app.data2.GameSession;
import app.game.GameLayer;

import ralrarex.android.asset.SaveSlot;
import ralrarex.android.data.DataArchive;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.StringUtil;
import ralrarex.android.task.TaskRunner;
import ralrarex.android.ui.StepAbortException;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.InputManager;
import ralrarex.android.ui.Scene;

/**
 * 程序入口
 */
public class Main extends IApplication {
	/**
	 * Current scene; while it is null, setScene leaves the stored volume in effect, and while it
	 * is set, the sound is muted.
	 */
	private static Scene scene;
	/**
	 * Frames left before the main loop clears the scene, counted only while the scene is in state
	 * 3 or 0; every setScene call resets it to 20.
	 */
	private static int idleCountdown;
	
	public void addDomobView() {
		// 创建Domob广告视图
		String Domob_PID = "YOUR_DOMOB_PUBLISHER_ID";
		DomobAdView dmView = new DomobAdView(this, Domob_PID, "320x50");
		
		// 定义视图的布局并把它加到窗口中
		FrameLayout.LayoutParams layoutParams =
			new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		addContentView(dmView, layoutParams);
	}

	/**
	 * 构造函数
	 */
	public Main() {
		// Starts with the application itself as the scene, so sound is muted and the idle
		// countdown begins at launch.
		setScene(this);
	}

	/** 切换场景 */
	public static void setScene(Scene scene) {
		GameSession session = GameSession.getInstance();
		InputManager input = InputManager.getInstance();

		Main.scene = scene;
		idleCountdown = 20;

		// Clearing the scene restores channel 0 to the saved setting times 51, so a stored 2 gives
		// 102; setting any scene mutes it.
		if (Main.scene == null) {
			input.setVolume(0, session.saveData.values[3] * 51);
		} else {
			input.setVolume(0, 0);
		}
	}

	/** 加载文本后运行主循环 */
	@Override
	protected final void runMainLoop() {
		GameSession session = GameSession.getInstance();
		GameCanvas canvas = GameCanvas.getInstance();
		canvas.setBackgroundColor(Canvas2.rgb(70, 28, 142));
		FrameLimiter limiter = FrameLimiter.getInstance();
		DataArchive data;
		String[] strLines;
		String[][] strData;

		canvas.setApplication(this);
		limiter.setFps(session.frameRate);
		data = null;

		try {
			// Any failure while reading the tables is swallowed, leaving the defaults in place,
			// and finally clears the archive whenever it was opened.
			data = new DataArchive(SaveSlot.readSlot(1, 0));
			strLines = StringUtil.readLines(data, "softkey.txt", false);
			if (strLines != null) {
				// Each line becomes one row of fields split on tabs.
				strData = new String[strLines.length][];
				for (int i = 0; i < strData.length; ++i) {
					strData[i] =
						StringUtil.split(strLines[i], "\t", false, false, false);
				}
				LocaleStrings.setOverrides(strData);
			}
			// A missing text.txt skips the length table, the same way a missing softkey.txt skips
			// the overrides.
			strLines = StringUtil.readLines(data, "text.txt", false);
			if (strLines != null) {
				strData = new String[strLines.length][];
				for (int i = 0; i < strData.length; ++i) {
					strData[i] =
						StringUtil.split(strLines[i], "\t", false, false, false);
				}
				LocaleStrings.setLengthTable(strData);
			}
		} catch (Exception exception) {
		} finally {
			if (data != null) {
				data.clear();
			}
		}

		try {
			// The start: the panels, then the boot form, which loads the game and hands over to the
			// battle screen.
			GameLayer.computeBounds();
			// The battle screen becomes both the session's next form and its battle reference
			// before the boot form is queued.
			session.nextForm = session.battle = new BattleScreen();
			limiter.pushTask(new BootForm());
			// Ends only when the limiter holds no tasks; a StepAbortException cuts short the
			// current step but not the loop.
			while (limiter.getCount() > 0) {
				try {
					// 执行任务后恢复原来的帧率
					int fps = limiter.getFps();
					limiter.tick();
					limiter.setFps(fps);
				} catch (StepAbortException aborted) {
				}

				// Because of the post-decrement, the test passes on the 21st frame in state 3 or 0
				// after setScene (old values 20 down to 0). Frames in other states leave the
				// countdown untouched.
				if ((scene != null)
						&& ((scene.getState() == 3) || (scene.getState() == 0))
						&& ((idleCountdown--) <= 0)) {
					setScene(null);
				}
			}
		} catch (Throwable th) {
			// Set only when key bit 0x800 is down after the dialog; it decides whether a report
			// form runs before exit.
			boolean rst = false;
			String err = "";
			Dialog dlg;

			if (session.saveHandle == null) {
				dlg = new Dialog(0, "错误");
				dlg.setMessage("发生错误。" + err);
				dlg.show();
				if ((canvas.getKeyState() & 0x800) != 0) {
					rst = true;
				}
			} else {
				// Each pending task's toString goes on its own line, then the throwable and those
				// lines are appended to the log text in slot 15.
				for (int i = 0; i < limiter.getCount(); ++i) {
					String dbg;
					dbg = limiter.getTask(i).toString();
					err = err + dbg + "\n";
				}
				session.saveData.texts[15] = session.saveData.texts[15] + th.toString() + ":" + err;
				// 错误日志最多保留最后1024个字符
				if (session.saveData.texts[15].length() > 1024) {
					session.saveData.texts[15] =
						session.saveData.texts[15].substring(session.saveData.texts[15].length()
								- 1024);
				}
				// A failing save is ignored so the error dialog is still shown.
				try {
					session.saveGame();
				} catch (Exception exception) {
				}

				dlg = new Dialog(0, "错误");
				dlg.setMessage("发生错误。");
				dlg.show();
				if ((canvas.getKeyState() & 0x800) != 0) {
					rst = true;
				}
			}
			if (rst) {
				// Clears the remaining tasks so the report form built from the throwable is the
				// work the last loop ticks, with its exceptions swallowed until the limiter
				// empties.
				limiter.cancelAll();
				limiter.insertTask(null, new SaveSendForm(th));
				while (limiter.getCount() > 0) {
					try {
						limiter.tick();
					} catch (Exception exception) {
					}
				}
			}
		}

		// Reached both after a normal end of the loop and after error handling.
		exitApplication();
	}

	/** 暂停 */
	@Override
	public final void pauseTasks() {
		FrameLimiter.getInstance().pause();
	}

	/** @return 帧限制器 */
	@Override
	public final TaskRunner getTaskRunner() {
		// The same singleton limiter that runMainLoop ticks and pauseTasks pauses serves as the
		// task runner.
		return FrameLimiter.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lays the banner over the content the activity has already set.
		addDomobView();
	}
}
