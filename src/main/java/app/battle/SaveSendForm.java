/*
 * Lets the player pick a save slot or the whole system storage and upload it to a server in pieces
 * of 50 KiB or less, or download a save from the server and write it into local storage. update()
 * runs on the UI loop: it handles keys in select mode and turns a confirmed choice into a mode
 * switch plus a worker thread. It then waits until the worker clears its field and reads the
 * shared success flag to finish or offer a retry. run() is that worker: it fills chunkBuffers with
 * upload payloads or download ranges and drains them one request at a time, so a retry resumes at
 * the first piece not yet done. render() draws the entry list, or a percentage derived from how
 * many pieces are left in chunkBuffers.
 */
package app.battle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import app.data2.GameSession;
import ralrarex.android.asset.ChunkedBuffer;
import ralrarex.android.asset.HttpRequester;
import ralrarex.android.asset.NetworkException;
import ralrarex.android.asset.SaveSlot;
import ralrarex.android.data.DataStreams;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.data.SaveData;
import ralrarex.android.data.StringUtil;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.FontSpec;
import ralrarex.android.ui.UiException;
import ralrarex.config.ServerConfig;
import app.game.ItemBoardScreen;
import ralrarex.android.flip.Battler;

public final class SaveSendForm extends BaseForm implements Runnable {

	public SaveSendForm() {
		super(3);
	}

	/**
	 * Builds the text behind the "show error" entry, which onStart adds only when errorText is
	 * non-null. The last request URL is cut to its final path segment without extension
	 * (".../upload.cgi" gives "upload") and joined with the HTTP status. The throwable's text is
	 * trimmed to start at its simple class name, and NetworkException and UiException get ",-1"
	 * appended.
	 */
	public SaveSendForm(Throwable e) {
		super(3);

		errorText = null;
		if (e != null) {
			errorText = "";
			String msg;
			if (HttpRequester.getLastUrl() != null) {
				String url = HttpRequester.getLastUrl();
				int idx = url.lastIndexOf('/');
				if (idx != -1) url = url.substring(idx + 1);
				idx = url.lastIndexOf('.');
				if (idx != -1) url = url.substring(0, idx);
				errorText += url + "," + HttpRequester.getStatus() + "\n";
			}
			msg = e + "";
			String cn = e.getClass().getName();
			int idx = cn.lastIndexOf('.');
			if (idx != -1) cn = cn.substring(idx + 1);
			idx = msg.indexOf(cn);
			if (idx != -1) msg = msg.substring(idx);
			if (e instanceof NetworkException) msg += ",-1";
			if (e instanceof UiException) msg += ",-1";
			errorText += msg;
		}
	}

	private static final int MODE_SELECT = 0;
	private static final int MODE_SENDING = 1;
	private static final int MODE_RECEIVE = 2;

	/**
	 * Each row holds two indices into GameSession.labels for setStatus; selection uses labels 0
	 * and 3, both transfer modes use label 0 twice.
	 */
	private static final int[][] modeSlots = { { 0, 3 }, { 0, 0 }, { 0, 0 }, };/*个数要和MODE_XXX一致*/

	/**
	 * Frame counter driving the animated progress dots.
	 */
	private int tick;
	private int mode;
	private int selected;

	/**
	 * Written by the worker before it clears worker, and read by update only after that.
	 */
	private boolean success;

	/**
	 * Piece count when the transfer was planned, kept as the denominator of the progress
	 * percentage.
	 */
	private int totalChunks;
	/**
	 * Shared with the worker: Object[]{bytes, file name, index} when sending, int[]{offset,
	 * length} when receiving; null means plan from scratch.
	 */
	private Vector<Object> chunkBuffers;
	/**
	 * Set once in onStart, so every piece of every upload from this form carries the same date
	 * parameter.
	 */
	private String timestamp;
	private int requestIndex;
	/**
	 * Each entry is {slot code, label}, optionally followed by size in bytes (-1 for none), name,
	 * packed time and funds.
	 */
	private Vector<String[]> entries;

	/**
	 * Download buffer, allocated at the reported length and filled range by range.
	 */
	private byte[] data;

	private String errorText;
	/**
	 * Volatile because update polls it from the UI thread; null means no transfer is running.
	 */
	private volatile Thread worker;

	/**
	 * 将存档内容分成固定大小的块，放到待发送列表中
	 */
	private void prepareChunks() {
		// Slot codes: 0..9 manual saves, 10..19 auto saves, -1 system storage, -2 "all".
		int slot = Integer.parseInt(entries.elementAt(requestIndex)[0]);
		String msg = "dev=" + game.deviceId + "\nver101\nerr=" + game.saveData.texts[15] + "\n";
		if (slot == -1) msg += "system";
		else if (slot == -2) msg += "all";
		else {
			// Slot 11 gives "auto2", slot 1 gives "save2".
			if (slot / 10 == 1) msg += "auto" + (slot % 10 + 1);
			else msg += "save" + (slot % 10 + 1);
		}

		ChunkedBuffer bytes = new ChunkedBuffer();
		// Binary layout: "save", byte 48, byte 2, slot code, then the payload blocks; the receive
		// path in update reads the same order.
		DataStreams.writeByte(bytes, (byte) 's');
		DataStreams.writeByte(bytes, (byte) 'a');
		DataStreams.writeByte(bytes, (byte) 'v');
		DataStreams.writeByte(bytes, (byte) 'e');
		DataStreams.writeByte(bytes, (byte) 48);
		DataStreams.writeByte(bytes, (byte) 2);
		if (slot >= 0) {
			boolean auto = slot / 10 == 1;
			// Storage index: manual 0 and 1 map to 1 and 2, auto 10 and 11 map to 3 and 4.
			int sl = (auto ? 3 : 1) + slot % 10;
			try {
				byte[] data = SaveSlot.readSlot(0, sl);
				DataStreams.writeByte(bytes, (byte) slot);
				DataStreams.writeBytes(bytes, data, true);
			} catch (Exception e) {
				// If the slot cannot be read, the error goes into the info text and the system
				// storage is sent instead.
				msg += "\nfailed-read[" + e.toString() + "]";
				slot = -1;
			}
		}
		// Writes every entry of storage 0 in index order, which the receive path restores entry by
		// entry.
		if (slot == -1) {
			DataStreams.writeByte(bytes, (byte) slot);
			SaveSlot ss = SaveSlot.forSlot(0);
			int count = ss.entryCount();
			for (int i = 0; i < count; i++) {
				byte[] data = ss.readEntry(i);
				DataStreams.writeBytes(bytes, data, true);
			}
		}
		if (slot == -2) {
			DataStreams.writeByte(bytes, (byte) slot);
			// The two null blocks match the two readBytes calls for code -2 on the receive side.
			DataStreams.writeBytes(bytes, null, true);
			DataStreams.writeBytes(bytes, null, true);
		}

		chunkBuffers = new Vector<Object>();
		// The info text always travels first as file "info", index 0; save pieces follow with
		// their own index from 0.
		chunkBuffers.add(new Object[] { msg.getBytes(), "info", "0" });

		int len = 0;
		int count = 0;
		// Example: 120 KiB gives pieces of 50, 50 and 20 KiB with indices 0, 1, 2, so totalChunks
		// is 4 with the info piece.
		while (len < bytes.getSize()) {
			int rlen = bytes.getSize() - len;
			if (rlen > 50 * 1024) rlen = 50 * 1024;

			byte[] chunk = bytes.copyOut(len, rlen, null);
			chunkBuffers.add(new Object[] { chunk, "save", String.valueOf(count) });

			len += 50 * 1024;
			count++;
		}

		totalChunks = chunkBuffers.size();
	}

	private void setMode(int mod) {
		mode = mod;
		// A null row would leave the status labels unchanged.
		if (modeSlots[mode] == null) return;
		int p1 = modeSlots[mode][0];
		int p2 = modeSlots[mode][1];
		setStatus(GameSession.labels[p1], GameSession.labels[p2]);
	}

	private void addEntry(int slot, String text) {
		// Summary fields come from system data: manual slot i uses texts[2+i], texts[4+i],
		// values[6+i]; auto slot i uses texts[8+i], texts[10+i], values[8+i].
		if (slot >= 0) {
			boolean auto = slot / 10 == 1;
			int i = slot % 10;
			String name = game.saveData.texts[(auto ? 8 : 2) + i];
			String funds = game.saveData.texts[(auto ? 10 : 4) + i];
			int time = game.saveData.values[(auto ? 8 : 6) + i];
			// Time -1 marks an empty slot: a two-element entry, which update will not act on and
			// render draws in grey.
			if (time == -1) {
				entries.addElement(new String[] { String.valueOf(slot), text });
			} else {
				int tq = 0;
				try {
					SaveSlot ss = SaveSlot.forSlot(0);
					// Size is the stored entry length; if the lookup fails, 0 is shown.
					tq = ss.entrySize((auto ? 3 : 1) + i);
				} catch (Exception e) {
				}

				entries.addElement(new String[] { String.valueOf(slot), text, String.valueOf(tq), name, String.valueOf(time), funds });
			}
		} else if (slot == -1) {
			// System storage size is the sum of all entry sizes.
			int tq = 0;
			try {
				SaveSlot ss = SaveSlot.forSlot(0);
				int count = ss.entryCount();
				for (int i = 0; i < count; i++)
					tq += ss.entrySize(i);
			} catch (Exception e) {
			}
			entries.addElement(new String[] { String.valueOf(slot), text, String.valueOf(tq) });
		} else if (slot == -2) {
			entries.addElement(new String[] { String.valueOf(slot), text, String.valueOf(0) });
		} else {
			// Size -1 tells render to show no size for the receive and error entries.
			entries.addElement(new String[] { String.valueOf(slot), text, String.valueOf(-1) });
		}
	}

	private void showConfirm(String msg, String btns) {
		// When sprites are loaded, confirmation goes through selectScreen instead of a native
		// dialog.
		if (game.uiSprites != null) {
			selectScreen(msg, btns);
			return;
		}

		int type = 0; // ok
		if (btns.indexOf('\t') != -1) type = 3; // yes/no
		Dialog dlg = new Dialog(type, "消息");
		dlg.setMessage(msg);
		int result = dlg.show();
		if (type == 3) {
			// For yes/no dialogs lastResult.arg is 0 when the dialog returns 4, and update treats
			// arg 0 as confirmation; OK dialogs leave lastResult untouched.
			lastResult = new app.battle.Dialog(1);
			lastResult.arg = result == 4 ? 0 : 1;
		}
	}

	// --------------------------------------------------
	// common
	// --------------------------------------------------
	@Override
	public final boolean isReady() {
		return true;
	}

	@Override
	public final boolean onStart() {
		super.onStart();

		// Entry order is auto 1, save 1, auto 2, save 2, system, receive, then error only if a
		// throwable was given.
		setMode(MODE_SELECT);
		entries = new Vector<String[]>();
		addEntry(10, localizeWith("自动存档<0>", "1"));
		addEntry(0, localizeWith("保存数据<0>", "1"));
		addEntry(11, localizeWith("自动存档<0>", "2"));
		addEntry(1, localizeWith("保存数据<0>", "2"));
		addEntry(-1, "发送全部数据");
		addEntry(-4, "接收保存数据");
		if (errorText != null) addEntry(-3, "显示错误内容");

		java.util.Calendar now = java.util.Calendar.getInstance();
		now.setTime(new java.util.Date(System.currentTimeMillis()));
		String year = now.get(java.util.Calendar.YEAR) + "";
		String month = (now.get(java.util.Calendar.MONTH) + 1) + "";
		// Each field below 10 is zero-padded, so month 3 becomes "03" in YYYY.MM.DD_hh.mm.ss.
		if (month.length() == 1) month = "0" + month;
		String day = now.get(java.util.Calendar.DATE) + "";
		if (day.length() == 1) day = "0" + day;
		String hour = now.get(java.util.Calendar.HOUR_OF_DAY) + "";
		if (hour.length() == 1) hour = "0" + hour;
		String minute = now.get(java.util.Calendar.MINUTE) + "";
		if (minute.length() == 1) minute = "0" + minute;
		String second = now.get(java.util.Calendar.SECOND) + "";
		if (second.length() == 1) second = "0" + second;
		timestamp = year + "." + month + "." + day + "_" + hour + "." + minute + "." + second;
		return true;
	}

	@Override
	public final boolean onExit() {
		return true;
	}

	@Override
	public final boolean update() {

		// lastResult holds the answer to the last confirmation and is consumed once per frame.
		if (lastResult != null) {
			if (mode == MODE_SELECT && lastResult.arg == 0) {
				int slot = Integer.parseInt(entries.elementAt(selected)[0]);
				requestIndex = selected;
				// A fresh choice drops any earlier plan so run builds a new one.
				chunkBuffers = null;
				totalChunks = 0;

				if (slot == -4) setMode(MODE_RECEIVE);
				else setMode(MODE_SENDING);

				worker = new Thread(this);
				worker.start();

			} else if (mode == MODE_SENDING || mode == MODE_RECEIVE) {
				// A retry keeps chunkBuffers, so only the pieces not yet done are requested again;
				// "no" discards them and returns to the list.
				if (lastResult.arg == 0) {
					worker = new Thread(this);
					worker.start();

				} else {
					if (chunkBuffers != null) chunkBuffers.removeAllElements();
					chunkBuffers = null;
					setMode(MODE_SELECT);
				}
			}
			lastResult = null;
		}

		// The modulo keeps the counter from overflowing to a negative value.
		tick = (tick + 1) % Integer.MAX_VALUE;
		if (mode == MODE_SELECT) {
			if (input.isKeyRepeated(131072)) {
				// Wraps around: with 7 entries, moving up from 0 lands on 6.
				selected = (selected - 1 + entries.size()) % entries.size();
			} else if (input.isKeyRepeated(524288)) {
				selected = (selected + 1) % entries.size();
			} else if (input.isTriggered(1048576)) {

				String[] entry = entries.elementAt(selected);
				// Two-element entries (empty slots) do nothing when chosen.
				if (entry.length > 2) {
					int slot = Integer.parseInt(entry[0]);
					if (slot == -3) {
						input.showText(errorText);
						return true;
					}
					if (slot == -4) {
						showConfirm("接收保存数据", "是\t否");
						return true;
					}
					if (slot == -1) {
						showConfirm("发送全部数据", "是\t否");
						return true;
					}
					if (slot == -2) {
						showConfirm("全部发送", "是\t否");
						return true;
					}
					// Slot 11 shows as auto save "2".
					int i = slot % 10 + 1;
					if (slot / 10 == 1) showConfirm(localizeWith("发送<0> 自动存档", String.valueOf(i)), "是\t否");
					else showConfirm(localizeWith("发送<0> 保存存档", String.valueOf(i)), "是\t否");
				}
				return true;
			} else if (game.isPressed(3)) {
				return finish();
			}

		} else if (mode == MODE_SENDING) {
			// Still transferring; keep drawing progress until the worker clears the field.
			if (worker != null) return true;
			if (success) {
				// texts[15] is sent as "err=" in the info header, so clearing and saving it keeps
				// later uploads from repeating the old error.
				game.saveData.texts[15] = "";
				try {
					game.saveSystem();
				} catch (Exception e) {
				}
				Dialog dlg = new Dialog(0, "完成");
				dlg.setMessage("发送完成。\n感谢您的支持。\n今后还请多多支持星河工作室");
				dlg.show();
				return finish();
			}
			showConfirm("出错了。\n重试吗？", "是\t否");
			return true;

		} else if (mode == MODE_RECEIVE) {
			if (worker != null) return true;

			if (success) {
				try {
					boolean ok = true;
					// Files with the "save" header follow prepareChunks' layout; anything else is
					// treated as one raw save.
					if (7 <= data.length && data[0] == 's' && data[1] == 'a' && data[2] == 'v' && data[3] == 'e') {
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						bais.skip(4);
						DataStreams.readByte(bais);

						// This is the format byte written as 2, and k is the slot code that
						// follows it.
						byte slot = DataStreams.readByte(bais);
						byte k = DataStreams.readByte(bais);
						// A single save is always written to storage index 1, the first manual
						// save, whatever slot it came from.
						if (k >= 0) {
							byte[] eb = DataStreams.readBytes(bais, true);
							SaveSlot.writeSlot(0, 1, eb);

							try {
								SaveData e = new SaveData(GameSession.recordCounterSize, GameSession.recordFlagSize, GameSession.recordExtraSize, GameSession.recordMatrixRows, GameSession.recordMatrixCols);
								e.load(eb);
								// Packs the three values as a*10000 + b*100 + c (2, 5, 3 gives
								// 20503), the form render decodes.
								game.saveData.values[6] = e.values[0] * 100 * 100 + e.values[1] * 100 + e.values[2];
								game.saveData.texts[4] = String.valueOf(e.extras[0]);
								game.saveData.texts[2] = e.texts[0];
								game.saveSystem();
							} catch (Exception ee) {
							}
						}
						if (k == -1) {
							// A full system restore is accepted only when the format byte is 2.
							if (slot != 2) {
								Dialog dlg = new Dialog(2, "错误");
								dlg.setMessage("存档不通用");
								dlg.show();
								setMode(MODE_SELECT);
								return true;
							}
							SaveSlot ss = SaveSlot.forSlot(0);
							int count = ss.entryCount();
							for (int i = 0; i < count; i++) {
								byte[] entry = DataStreams.readBytes(bais, true);
								ss.writeEntry(i, entry);
								// Entry 0 has no slot summary; entries 1 to 4 map to save 1, save
								// 2, auto 1, auto 2, matching the storage indices prepareChunks
								// uses.
								if (i == 0) continue;
								try {
									SaveData e = new SaveData(GameSession.recordCounterSize, GameSession.recordFlagSize, GameSession.recordExtraSize, GameSession.recordMatrixRows, GameSession.recordMatrixCols);
									e.load(entry);
									boolean b1 = i == 3 || i == 4;
									int i2 = i == 3 || i == 1 ? 0 : 1;
									game.saveData.values[(b1 ? 8 : 6) + i2] = e.values[0] * 100 * 100 + e.values[1] * 100 + e.values[2];
									game.saveData.texts[(b1 ? 10 : 4) + i2] = String.valueOf(e.extras[0]);
									game.saveData.texts[(b1 ? 8 : 2) + i2] = e.texts[0];
								} catch (Exception ee) {
								}
							}
							try {
								game.saveSystem();
							} catch (Exception e) {
							}

						}
						if (k == -2) {
							// Consumes the two blocks written for code -2; nothing is stored.
							DataStreams.readBytes(bais, true);
							DataStreams.readBytes(bais, true);
						}
						bais.close();
					} else {
						if (data.length == 0) {
							// An empty download is reported as file not found instead of a read
							// error.
							ok = false;
						}

						if (ok) {
							SaveSlot.writeSlot(0, 1, data);

							SaveData e = new SaveData(GameSession.recordCounterSize, GameSession.recordFlagSize, GameSession.recordExtraSize, GameSession.recordMatrixRows, GameSession.recordMatrixCols);
							e.load(data);
							game.saveData.values[6] = e.values[0] * 100 * 100 + e.values[1] * 100 + e.values[2];
							game.saveData.texts[4] = String.valueOf(e.extras[0]);
							game.saveData.texts[2] = e.texts[0];
							game.saveSystem();
						}
					}
					if (ok == false) {
						Dialog dlg = new Dialog(0, "失败");
						dlg.setMessage("没有找到文件。");
						dlg.show();
						setMode(MODE_SELECT);
						return true;
					}
				} catch (Exception e) {
					// The save received could not be read or written: it is fetched again on a retry.
					chunkBuffers = null;
					showConfirm("出错了。\n重试吗？", "是\t否");
					return true;
				}
				Dialog dlg = new Dialog(0, "完成");
				dlg.setMessage("接收完成。");
				dlg.show();
				return finish();
			} else {
				// The worker failed, so the user may retry from the first range not yet received.
				showConfirm("出错了。\n重试吗？", "是\t否");
				return true;
			}
		}
		return true;
	}

	private static final int SCR_W = 240;
	private static final int SCR_H = 240;

	@Override
	public final void render(Canvas2 g2d) {
		// Centres a 240 by 240 drawing area on the scaled screen.
		g2d.setOrigin((spriteDrawer.getScaledWidth() - SCR_W) / 2, (spriteDrawer.getScaledHeight() - SCR_H) / 2);
		try {
			if (FrameLimiter.isActive(this)) {
				int[] layout;
				// Height is 48 plus 35 per slot row and 19 per other row; four slots and three
				// others give 245.
				int h = 48;
				for (int i = 0; i < entries.size(); i++) {
					h += Integer.parseInt(entries.elementAt(i)[0]) >= 0 ? 35 : 19;
				}

				try {
					layout = layoutDialog(g2d, 220, h, "发送存档记录", 6, 6, 21, 5 * 4 + 60, 4);

				} catch (Exception e) {
					// Layout holds outer top, right, bottom, left in [0..3] and inner top, right,
					// bottom, left in [4..7]; this fallback builds a 220-wide frame at x 10,
					// centred vertically, with a 6 px inset and a 21 px footer.
					layout = new int[8];
					layout[0] = SCR_H / 2 - h / 2 + 15;
					layout[3] = 10;
					layout[1] = layout[3] + 220;
					layout[2] = layout[0] + h - 15;
					layout[7] = layout[3] + 6;
					layout[5] = layout[1] - 6;
					layout[4] = layout[0] + 6;
					layout[6] = layout[2] - 21;
				}

				int x = layout[7] + 10;
				int y = layout[4] + 6;
				if (mode == MODE_SELECT) {
					for (int i = 0; i < entries.size(); i++) {
						String entry[] = entries.elementAt(i);
						boolean detail = entry.length > 2;

						int k = Integer.parseInt(entry[0]);
						String msg = entry[1];
						int w = layout[5] - layout[7] - 20;
						int rowH = k >= 0 ? 16 : 0;
						if (selected == i) {
							g2d.setColor(200, 200, 255);
							g2d.fillRect(x - 6, y - 2, w + 12, rowH + 16);
						}
						// The id 0x20000 | i uses the same high-word key that setValue and
						// getValue route to selected.
						ItemBoardScreen.newSprite(g2d, 3, x - 6, y - 2, w + 12, 16, 0x20000 | i,
								new Battler().setMargins(0, 0, 10, rowH + 10));
						if (detail) {
							g2d.setColor(30, 30, 30);
						} else {
							g2d.setColor(128, 128, 128);
						}
						if (k >= 0) {
							g2d.drawString(msg, x + 20, (detail ? 0 : 10) + y);
						} else {
							g2d.drawString(msg, x, y);
						}
						if (detail && Integer.parseInt(entry[2]) != -1) {
							// Bytes are rounded up to whole KiB: 1025 shows as "2k", 0 as "0k".
							g2d.drawString((Integer.parseInt(entry[2]) + 1023) / 1024 + "k", layout[5] - 10, y, 4);
						}
						if (k >= 0) {
							int min = (x + 20) + 60;
							int max = (layout[5] - 10 - 12 - 12);
							g2d.drawString(detail ? entry[3] : "", min + (max - min) / 2, y, 2);
						}
						// The cursor row is taken before y moves down for the slot's second line.
						int yy = (y - 2) + (k >= 0 ? 8 : 0);
						if (k >= 0) {
							y += 16;
							try {
								// Icon frame k/10 is 0 for manual saves and 1 for auto saves.
								game.uiSprites.draw(g2d, x - 1, y - 8, 100, k / 10);
							} catch (Exception e) {
							}
							if (detail) {
								g2d.setColor(Canvas2.rgb(30, 30, 30));

								// packed as year * 10000 + month * 100 + week, each zero-based
								int time = Integer.parseInt(entry[4]);
								// Example: 20503 gives year 3, month 6, week 4 once each is shown
								// one-based.
								int tlY = time / 10000;
								int tlM = (time % 10000) / 100;
								int tlW = time % 100;
								g2d.drawFontText(FontSpec.parse("10,,+2"), localizeWith("<0>年<1>月<2>周", StringUtil.pad((tlY + 1) + "", 2, ' ') + "\t"
										+ StringUtil.pad((tlM + 1) + "", 2, ' ', false) + "\t" + ((tlW + 1) + "")), x + 24 + 66 - 72, y);

								long fe = Long.parseLong(entry[5]);
								g2d.drawString(formatMoney("元", fe), layout[5] - 10, y, 4);
							}
						}
						if (selected == i && isCurrentForm()) {
							try {
								game.uiSprites.sprites[1].draw(g2d, x - 8, yy + 9, game.uiSprites.images);
							} catch (Exception e) {
							}
							try {
								game.uiSprites.sprites[1].update();
							} catch (Exception e) {
							}
						}
						if (i < entries.size() - 1) {
							g2d.setColor(Canvas2.rgb(206, 187, 153));
							g2d.drawLine(layout[7] + 2, y + 15, layout[5] - 3, y + 15);
							y += 3;
						}
						y += 16;
					}
					// The hint line sits just below the inner frame bottom.
					y = layout[6] + 4;
					{
						g2d.setColor(60, 100, 200);
						g2d.drawString("请选择要发送的内容", 120.0F, y, 2);
					}
				} else if (mode == MODE_SENDING) {
					y = layout[4] + (layout[6] - layout[4] - 28) / 2;

					Font fm = g2d.getFont();
					g2d.setColor(30, 30, 30);
					String msg = LocaleStrings.localize("数据发送中");
					String s = "";
					// Dots follow tick % 16: none for 0 to 4, one for 5 to 8, two for 9 to 12,
					// three for 13 to 15.
					for (int i = 4; i < tick % 16; i += 4)
						s += ".";
					int percent = 0;
					// Progress counts finished pieces: 4 planned with 1 left gives 75%.
					if (totalChunks != 0) percent = ((totalChunks - (chunkBuffers == null ? 0 : chunkBuffers.size())) * 100 / totalChunks);
					float width = 105.0F - fm.stringWidth(msg) / 2.0F;
					g2d.drawString(msg + s, width, y);
					g2d.drawString(percent + "%", 105.0F + fm.stringWidth(msg) / 2.0F + 19.0F, y);
					y += 16;
					g2d.drawString("请不要按电源键。", 120.0F, y, 2);
				} else if (mode == MODE_RECEIVE) {
					y = layout[4] + (layout[6] - layout[4] - 28) / 2;

					Font fm = g2d.getFont();
					g2d.setColor(30, 30, 30);
					String s = "";
					for (int i = 4; i < tick % 16; i += 4)
						s += ".";
					int percent = 0;
					if (totalChunks != 0) percent = ((totalChunks - (chunkBuffers == null ? 0 : chunkBuffers.size())) * 100 / totalChunks);
					g2d.drawString("接收数据中" + s, 105 - fm.stringWidth("接收数据中") / 2, y);
					g2d.drawString(percent + "%", 105 + fm.stringWidth("接收数据中") / 2 + 19, y);
					y += 16;
					g2d.drawString("请不要按电源键。", 120.0F, y, 2);
				}
			}
		} finally {
			// Resets the origin even if drawing throws, so later forms draw unshifted.
			g2d.setOrigin(0, 0);
		}
	}

	// --------------------------------------------------
	// thread
	// --------------------------------------------------
	@Override
	public final void run() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		try {
			if (mode == MODE_SENDING) {
				String url = ServerConfig.saveUrl + "&ver=101";

				// Planning only when the buffer is null lets a retry resume where the last attempt
				// stopped.
				if (chunkBuffers == null) prepareChunks();

				while (chunkBuffers.size() > 0) {
					Object[] chunk = (Object[]) chunkBuffers.elementAt(0);
					String url2 = url + "&file=" + chunk[1] + "&index=" + chunk[2] + "&date=(" + timestamp + ")";
					HttpRequester.request(url2, (byte[]) chunk[0], true);
					chunk[0] = null;
					// A piece is removed only after its request returns, so an exception leaves it
					// first in line for the retry.
					chunkBuffers.removeElementAt(0);
				}

			} else if (mode == MODE_RECEIVE) {
				String url = ServerConfig.saveUrl + "&ver=101" + "&load=save.bin";

				if (chunkBuffers == null) {
					int pos = 0;
					// The size query's reply is parsed as the decimal length of the stored save.
					String url2 = url + "&size=" + 1;
					byte[] response = HttpRequester.request(url2, null, false);
					// the server answers "NG" on failure
					if (1 < response.length && response[0] == 'N' && response[1] == 'G') throw new IOException();
					final int length = Integer.parseInt(new String(response));
					if (length < 0) throw new IOException();

					chunkBuffers = new Vector<Object>();
					// Example: 120 KiB gives ranges (0, 50K), (50K, 50K), (100K, 20K).
					while (pos < length) {
						int len = pos + (50 * 1024) > length ? length - pos : (50 * 1024);
						chunkBuffers.add(new int[] { pos, len });
						pos += (50 * 1024);
					}
					totalChunks = chunkBuffers.size();
					this.data = new byte[length];
				}

				while (chunkBuffers.size() > 0) {
					int[] chunk = (int[]) chunkBuffers.elementAt(0);
					String url2 = url + "&pos=" + chunk[0] + "&len=" + chunk[1];
					byte[] response = HttpRequester.request(url2, null, false);
					if (1 < response.length && response[0] == 'N' && response[1] == 'G') throw new IOException();
					// A reply longer than the requested range is rejected; a shorter one is copied
					// as it is.
					if (response.length > chunk[1]) throw new IOException();
					System.arraycopy(response, 0, this.data, chunk[0], response.length);
					chunkBuffers.removeElementAt(0);
				}
			}

			// success is set before worker is cleared, because update reads success only once
			// worker is null.
			success = true;
		} catch (Throwable e) {
			success = false;
		}
		worker = null;
	}

	// --------------------------------------------------
	// helper
	// --------------------------------------------------
	@Override
	public final String toString() {
		return "SpForm:" + mode;
	}

	@Override
	public final void setValue(int id, int v) {
		// Only the high 16 bits choose the target; key 0x20000 sets selected to v, the rest goes
		// to the base form without the low bits.
		switch (id & 0xffff0000) {
			default:
				super.setValue(id & 0xffff0000, v);
				break;
			case 0x20000:
				selected = v;
				break;
		}
	}

	@Override
	public final int getValue(int id, int v) {
		int result;
		switch (id & 0xffff0000) {
			default:
				result = super.getValue(id & 0xffff0000, v);
				break;
			case 0x20000:
				result = selected;
				break;
		}
		return result;
	}
}
