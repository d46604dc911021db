package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data2.GameSession;
import app.game.GameLayer;
import example.game.SaveServer;
import ralrarex.android.asset.HttpRequester;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.SaveData;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.TestHost;

/**
 * The report form as Main opens it after a crash, without the game's sprites: its questions come
 * as message boxes. The game's server is the stand-in, reached as the game reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveSendFormTest
{
	private static final String DONE = "发送完成。\n感谢您的支持。\n今后还请多多支持星河工作室";
	private static final String RETRY = "出错了。\n重试吗？";

	private SaveServer server;
	private GameSession game;
	private SaveSendForm form;
	private Thread loop;
	private AlertDialog shown;
	/** Save 1: a town's record, then 60 KB more of its state; more than one chunk **/
	private byte[] save1;

	@Before
	public void setUp() throws Exception
	{
		TestHost.launch();
		this.server = SaveServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(this.server.getPort()));
		this.game = GameSession.getInstance();
		SaveSlot slot = SaveSlot.forSlot(0);
		for (int i = 0; i < 5; i++)
		{
			slot.createEntry(i == 0 ? 2048 : 70656);
		}
		this.game.initSaveData();
		this.game.saveData.texts[15] = "java.lang.RuntimeException: boom:BattleScreen:1\n";
		GameLayer.computeBounds();
		SaveData town = new SaveData(GameSession.recordCounterSize, GameSession.recordFlagSize,
				GameSession.recordExtraSize, GameSession.recordMatrixRows, GameSession.recordMatrixCols);
		town.values[0] = 2;
		town.values[1] = 5;
		town.values[2] = 1;
		town.texts[0] = "新天地";
		town.extras[0] = 4200L;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(town.toBytes());
		for (int i = 0; i < 60000; i++)
		{
			out.write(i * 31);
		}
		this.save1 = out.toByteArray();
		slot.writeEntry(1, this.save1);
		this.game.saveData.values[6] = 20501;
		this.game.saveData.texts[2] = "新天地";
		this.game.saveData.texts[4] = "4200";
		this.game.saveGame();
	}

	@After
	public void tearDown() throws Exception
	{
		this.server.stop();
		if (this.loop != null)
		{
			FrameLimiter.getInstance().cancelAll();
			this.loop.join(2000);
		}
	}

	/** Opens the form as Main does after a crash, and runs the tasks until it closes. **/
	private void open()
	{
		final FrameLimiter tasks = FrameLimiter.getInstance();
		this.form = new SaveSendForm(new RuntimeException("boom"));
		tasks.insertTask(null, this.form);
		this.loop = new Thread(() -> {
			while (tasks.getCount() > 0)
			{
				try
				{
					tasks.tick();
				}
				catch (Exception e)
				{
				}
			}
		});
		this.loop.start();
		pump(300);
	}

	private static void pump(int ms)
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
		while (System.currentTimeMillis() < end);
	}

	private void key(int code)
	{
		IApplication.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		pump(150);
		IApplication.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		pump(150);
	}

	/** Goes down to row, one press at a time as the form takes them, and picks it. **/
	private void pick(int row)
	{
		while (this.form.getValue(0x20000, 0) != row)
		{
			int was = this.form.getValue(0x20000, 0);
			key(KeyEvent.KEYCODE_DPAD_DOWN);
			for (int i = 0; i < 300 && this.form.getValue(0x20000, 0) == was; i++)
			{
				pump(10);
			}
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	/** Waits for the next message box and returns its text. **/
	private String message()
	{
		for (int i = 0; i < 1000; i++)
		{
			pump(10);
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d != this.shown && d.isShowing())
			{
				this.shown = d;
				return shadowOf(d).getMessage().toString();
			}
		}
		throw new AssertionError("no message");
	}

	/** Presses the button of the message box shown. **/
	private void press(String button)
	{
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE })
		{
			if (button.contentEquals(this.shown.getButton(which).getText()))
			{
				this.shown.getButton(which).performClick();
			}
		}
		pump(100);
	}

	/** Waits for the next message box, answers it with the button and returns its text. **/
	private String answer(String button)
	{
		String text = message();
		press(button);
		return text;
	}

	private void closed() throws InterruptedException
	{
		for (int i = 0; i < 200 && this.loop.isAlive(); i++)
		{
			pump(10);
		}
		this.loop.join(1000);
		assertEquals(0, FrameLimiter.getInstance().getCount());
	}

	/** The save as sent: 'save', 48, 2, its slot, then its entry with its length. **/
	private byte[] sent(int slot, byte[] entry)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('s');
		out.write('a');
		out.write('v');
		out.write('e');
		out.write(48);
		out.write(2);
		out.write(slot);
		DataStreams.writeBytes(out, entry, true);
		return out.toByteArray();
	}

	@Test
	public void aSaveGoesUpInChunksAfterTheInfoAndTheLogIsCleared() throws Exception
	{
		open();
		pick(1);
		assertEquals("发送1 保存存档", answer("是"));
		assertEquals(DONE, answer("OK"));
		closed();
		assertEquals(3, this.server.uploads.size());
		SaveServer.Upload info = this.server.uploads.get(0);
		assertEquals("info", info.query.get("file"));
		assertEquals("101", info.query.get("ver"));
		assertTrue(new String(info.body).endsWith("\nver101\nerr=java.lang.RuntimeException: boom:BattleScreen:1\n\nsave1"));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 1; i < 3; i++)
		{
			SaveServer.Upload chunk = this.server.uploads.get(i);
			assertEquals("save", chunk.query.get("file"));
			assertEquals(String.valueOf(i - 1), chunk.query.get("index"));
			assertEquals(info.query.get("date"), chunk.query.get("date"));
			joined.write(chunk.body);
		}
		assertEquals(50 * 1024, this.server.uploads.get(1).body.length);
		assertArrayEquals(sent(0, this.save1), joined.toByteArray());
		// The log went with the report and is cleared in the stored system record too.
		SaveData system = new SaveData(GameSession.recordCounterSize, GameSession.recordFlagSize, GameSession.recordExtraSize, 1, 256);
		system.load(SaveSlot.readSlot(0, 0));
		assertEquals("", system.texts[15]);
	}

	@Test
	public void aRefusalAsksToRetryAndTheRetrySendsAll() throws Exception
	{
		this.server.refuse(-2, "メンテナンス中|しばらくお待ちください");
		open();
		pick(1);
		answer("是");
		assertEquals(RETRY, message());
		assertEquals(-2, HttpRequester.getStatus());
		assertEquals("メンテナンス中\nしばらくお待ちください", HttpRequester.getErrorMessage());
		assertTrue(this.server.uploads.isEmpty());
		this.server.refuse(0, null);
		press("是");
		assertEquals(DONE, answer("OK"));
		closed();
		assertEquals(3, this.server.uploads.size());
		assertEquals("info", this.server.uploads.get(0).query.get("file"));
		assertEquals("", this.game.saveData.texts[15]);
	}

	@Test
	public void anUnreachableServerAsksToRetryAndNoGoesBackToTheList() throws Exception
	{
		this.server.stop();
		open();
		pick(1);
		answer("是");
		assertEquals(RETRY, answer("否"));
		assertEquals(-98, HttpRequester.getStatus());
		// Back on the list, the log is kept and the last row shows the error; the back key closes the form.
		assertEquals("SpForm:0", FrameLimiter.getInstance().peekTask().toString());
		assertTrue(this.game.saveData.texts[15].length() > 0);
		pick(6);
		assertTrue(answer("OK").endsWith("RuntimeException: boom"));
		key(KeyEvent.KEYCODE_SOFT_RIGHT);
		closed();
	}

	@Test
	public void aSaveSentComesBackAndIsWrittenToItsSlot() throws Exception
	{
		open();
		pick(5);
		assertEquals("接收保存数据", answer("是"));
		assertEquals("没有找到文件。", answer("OK"));
		pick(1);
		answer("是");
		answer("OK");
		closed();
		// The save and its line of the system record are lost, then received.
		SaveSlot.forSlot(0).writeEntry(1, new byte[0]);
		this.game.saveData.values[6] = -1;
		this.game.saveData.texts[2] = "";
		open();
		pick(5);
		answer("是");
		assertEquals("接收完成。", answer("OK"));
		closed();
		assertArrayEquals(this.save1, SaveSlot.readSlot(0, 1));
		assertEquals(20501, this.game.saveData.values[6]);
		assertEquals("新天地", this.game.saveData.texts[2]);
		assertEquals("4200", this.game.saveData.texts[4]);
	}

	@Test
	public void allDataThatComesBackCutShortAsksToRetry() throws Exception
	{
		open();
		pick(4);
		assertEquals("发送全部数据", answer("是"));
		assertEquals(DONE, answer("OK"));
		closed();
		// The server kept only the first chunk: what comes back ends before the last entries.
		this.server.uploads.remove(2);
		open();
		pick(5);
		answer("是");
		assertEquals(RETRY, answer("否"));
		assertEquals("SpForm:0", FrameLimiter.getInstance().peekTask().toString());
		key(KeyEvent.KEYCODE_SOFT_RIGHT);
		closed();
	}
}
