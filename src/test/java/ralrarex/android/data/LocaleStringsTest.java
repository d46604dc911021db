/*
 * Checks LocaleStrings.translate against an override table and LocaleStrings.localize against a
 * length table; tearDown clears both static tables after each test.
 */
package ralrarex.android.data;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class LocaleStringsTest
{
	@After
	public void tearDown()
	{
		LocaleStrings.setOverrides(null);
		LocaleStrings.setLengthTable(null);
	}

	@Test
	public void translateMatchesWholeKeysOnly()
	{
		LocaleStrings.setOverrides(new String[][] { { "Menu", "メニュー" }, { "a\\b", "c" } });
		assertEquals("メニュー", LocaleStrings.translate("Menu"));
		assertEquals("Menu2", LocaleStrings.translate("Menu2"));
		// A backslash in a key matches a yen sign in the input.
		assertEquals("c", LocaleStrings.translate("a¥b"));
	}

	@Test
	public void localizeTranslatesPartsSkipsMarkedTextAndRetriesLineBreaks()
	{
		LocaleStrings.setLengthTable(new String[][] { { "yes", "是" }, { "no", "否" }, { "a<br>b", "ab" } });
		assertEquals("是", LocaleStrings.localize("yes"));
		// Tab-separated parts are looked up one by one, and a part with no entry is kept as it is.
		assertEquals("是\t否\tmaybe", LocaleStrings.localize("yes\tno\tmaybe"));
		// A trailing \b marks text to be left untranslated; the mark itself is removed.
		assertEquals("yes", LocaleStrings.localize("yes\b"));
		// A \n with no entry is retried as <br>, which matches "a<br>b".
		assertEquals("ab", LocaleStrings.localize("a\nb"));
		assertEquals("toolongkey", LocaleStrings.localize("toolongkey"));
	}
}
