/*
 * Tests of BaseForm under Robolectric: its static money and count formatting under the currency
 * setting and both languages, and the setting keys of the booted battle screen, which write stats
 * or save-data slots and push sound levels to InputManager. The language helper changes static
 * state, so an after-hook puts Japanese back.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.BootedTown;
import app.data2.GameSession;
import ralrarex.android.data.LocaleStrings;
import ralrarex.android.ui.InputManager;
import ralrarex.config.ServerConfig;

@RunWith(RobolectricTestRunner.class)
public class BaseFormTest
{
	/** The language the texts follow: 0 Japanese (the game's setting), 1 other. **/
	static void language(int language) throws Exception
	{
		ServerConfig.retryCount = language;
		field(LocaleStrings.class, "language").setInt(null, -1);
	}

	static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@After
	public void restoreLanguage() throws Exception
	{
		// The language is static, so each test ends back on Japanese (0) whatever it switched to.
		language(0);
	}

	@Test
	public void moneyAndCountsFollowTheCurrencySettingAndTheLanguage() throws Exception
	{
		GameSession s = GameSession.getInstance();
		s.initSaveData();
		// Slot 19 set to 1 shows every amount in dollars for the three units here, before the
		// language is looked at.
		s.saveData.values[19] = 1;
		assertEquals("$1,234.5K", BaseForm.formatMoney("万元", 12345));
		assertEquals("$123", BaseForm.formatMoney("元", 12345));
		assertEquals("$123", BaseForm.formatMoney("\\", 12345));
		s.saveData.values[19] = 0;
		language(0);
		assertEquals("12万元", BaseForm.formatMoney("万元", 12));
		assertEquals("12,345元", BaseForm.formatMoney("元", 12345));
		assertEquals("\\12,345", BaseForm.formatMoney("\\", 12345));
		assertEquals("5万", BaseForm.formatCount("万", 5));
		// Language 1 turns 万 into thousands times ten: 12万 gives ¥120K, 5万 gives 50K; plain counts
		// keep their separators.
		language(1);
		assertEquals("¥120K", BaseForm.formatMoney("万元", 12));
		assertEquals("¥12,345", BaseForm.formatMoney("元", 12345));
		assertEquals("¥12,345", BaseForm.formatMoney("\\", 12345));
		assertEquals("50K", BaseForm.formatCount("万", 5));
		assertEquals("1,234", BaseForm.formatCount("人", 1234));
	}

	@Test
	public void eachSettingKeyReadsAndWritesItsRecordValue() throws Exception
	{
		GameSession s = BootedTown.boot();
		BaseForm form = s.battle;
		int[] keys = { 0x60000, 0x70000, 0x80000, 0x90000, 0xA0000, 0xB0000 };
		int[][] records = { s.stats.values, s.stats.values, s.saveData.values, s.saveData.values, s.saveData.values,
				s.saveData.values };
		// Key i writes slot slots[i]: 0x60000 and 0x70000 the stats slots 40 and 32, the rest
		// save-data slots 3, 4, 19 and 18.
		int[] slots = { 40, 32, 3, 4, 19, 18 };
		for (int i = 0; i < keys.length; i++)
		{
			form.setValue(keys[i] | 7, 2);
			assertEquals(Integer.toHexString(keys[i]), 2, records[i][slots[i]]);
			assertEquals(2, form.getValue(keys[i] | 7, 0));
		}
		assertEquals(0, form.getValue(0x50000, 0));
		// The sound levels 0-5 reach the music and effect channels as 0-255; 0 mutes.
		int[] volumes = (int[]) field(InputManager.class, "volumes").get(InputManager.getInstance());
		boolean[] muted = (boolean[]) field(InputManager.class, "muted").get(InputManager.getInstance());
		// The loop left level 2 at both sound keys, and 2 of 5 scales to 2 × 255 / 5 = 102.
		assertEquals(102, volumes[0]);
		assertEquals(102, volumes[1]);
		form.setValue(0x80000, 5);
		assertEquals(255, volumes[0]);
		form.setValue(0x90000, 0);
		assertTrue(muted[1]);
	}
}
