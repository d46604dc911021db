/*
 * Translates display strings through two lookup tables and picks the UI language. translate scans
 * an override table, while localize swaps backslashes for the yen sign and then looks up the
 * string, or each tab-separated piece, in a table grouped by key length. The language comes from
 * ServerConfig.retryCount or, when that is -1, the default locale, and is cached after the first
 * call.
 */
package ralrarex.android.data;

import java.util.Locale;
import java.util.Vector;

import ralrarex.config.ServerConfig;

public final class LocaleStrings
{
	/**
	 * Pairs of key and replacement; the first matching key wins.
	 */
	private static String[][] overrides = (String[][]) null;

	/**
	 * Indexed by key length, each bucket holding key and replacement pairs, so a lookup compares
	 * only keys of the same length.
	 */
	private static String[][][] lengthTable = (String[][][]) null;

	/**
	 * -1 until currentLanguage resolves it; isJapanese tests 0 and isEnglish tests 1.
	 */
	private static int language = -1;

	/**
	 * currentLproj indexes this by the language value, which covers 0 and 1.
	 */
	private static String[] lprojNames = { "Japanese.lproj", "English.lproj" };

	public static final String translate(String key)
	{
		if (overrides != null)
		{
			for (int i = 0; i < overrides.length; i++)
			{
				if (key.equals(overrides[i][0]))
				{
					key = overrides[i][1];

					break;
				}
			}
		}
		return key;
	}

	public static final void setOverrides(String[][] locStr)
	{
		overrides = locStr;
		if (locStr != null)
		{
			for (int i = 0; i < overrides.length; i++)
			{
				// The passed array is kept and changed in place.
				overrides[i][0] = StringUtil.replace(overrides[i][0], "\\", "¥");
				overrides[i][1] = StringUtil.replace(overrides[i][1], "\\", "¥");
			}
		}
	}

	public static boolean isJapanese()
	{
		return currentLanguage() == 0;
	}

	public static final String localize(String remoteId)
	{
		String replacement = StringUtil.replace(remoteId, "\\", "¥");
		// A backspace marks the string as final: it is stripped and no table lookup happens.
		if (replacement.indexOf('\b') != -1)
		{
			replacement = StringUtil.replace(replacement, "\b", "");
		}
		else if (lengthTable != null)
		{
			String converted;
			if (replacement.contains("\t"))
			{
				converted = replacement;
				String[] splits = StringUtil.split(converted, "\t");
				converted = "";
				for (int i = 0; i < splits.length; i++)
				{
					if (i != 0)
					{
						converted += "\t";
					}
					converted = converted + translateByLength(splits[i]);
				}
				replacement = converted;
			}
			else
			{
				converted = translateByLength(replacement);
				// Reference comparison works because translateByLength returns its argument on a
				// miss; a miss is retried with newlines written as "<br>", so "a\nb" is looked up
				// as "a<br>b".
				if (converted != replacement)
				{
					replacement = converted;
				}
				else
				{
					String nStr = StringUtil.replace(replacement, "\n", "<br>");
					String nStr2 = translateByLength(nStr);

					if (nStr2 != nStr)
					{
						replacement = nStr2;
					}
				}
			}
		}
		return replacement;
	}

	public static void setLengthTable(String[][] locStr)
	{
		lengthTable = (String[][][]) null;
		if (locStr != null)
		{
			int max = 0;
			// The longest key sets the bucket count: with a longest key of 5 characters the array
			// has 6 buckets.
			for (int i = 0; i < locStr.length; i++)
			{
				if (max < locStr[i][0].length())
				{
					max = locStr[i][0].length();
				}
			}
			Vector[] temp = new Vector[max + 1];

			for (int i = 0; i < locStr.length; i++)
			{
				int length = locStr[i][0].length();
				if (temp[length] == null)
				{
					temp[length] = new Vector();
				}
				temp[length].add(locStr[i]);

				// Bucketing used the key's length before this replacement, which keeps the length
				// since both are one character.
				if (isJapanese() == false)
				{
					locStr[i][0] = StringUtil.replace(locStr[i][0], "\\", "¥");
					locStr[i][1] = StringUtil.replace(locStr[i][1], "\\", "¥");
				}
			}
			lengthTable = new String[temp.length][][];
			for (int i = 0; i < lengthTable.length; i++)
			{
				if (temp[i] != null)
				{
					lengthTable[i] = new String[temp[i].size()][];
					for (int j = 0; j < lengthTable[i].length; j++)
					{
						lengthTable[i][j] = (String[]) temp[i].elementAt(j);
					}
				}
			}
		}
	}

	public static boolean isEnglish()
	{
		return currentLanguage() == 1;
	}

	public static final String currentLproj()
	{
		return lprojNames[currentLanguage()];
	}

	private static String translateByLength(String remoteId)
	{
		int length = remoteId.length();
		// Keys longer than any stored key, or an empty bucket, return the input object itself.
		if ((lengthTable.length > length) && (lengthTable[length] != null))
		{
			for (int i = 0; i < lengthTable[length].length; i++)
			{
				if (remoteId.equals(lengthTable[length][i][0]))
				{
					remoteId = lengthTable[length][i][1];

					break;
				}
			}
		}
		return remoteId;
	}

	private static int currentLanguage()
	{
		if (language != -1)
		{
			return language;
		}
		// Any value other than -1 is taken directly as the language index.
		if (ServerConfig.retryCount == (-1))
		{
			Locale locale = Locale.getDefault();
			// Only exactly ja_JP or plain ja select Japanese; every other locale, including
			// Japanese with another country, selects English.
			if ((locale.equals(Locale.JAPAN) == true) || (locale.equals(Locale.JAPANESE) == true))
			{
				language = 0;
			}
			else
			{
				language = 1;
			}
		}
		else
		{
			language = ServerConfig.retryCount;
		}
		return language;
	}

}
