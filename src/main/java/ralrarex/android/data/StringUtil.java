package ralrarex.android.data;

import java.util.Vector;

/**
 * 字符串工具
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	/** Splits on every occurrence of sep; empty fields, trailing ones too, are kept. **/
	public static String[] split(String s, String sep)
	{
		return split(s, sep, false, false, false);
	}

	/**
	 * @param trim		trims each field
	 * @param skipEmpty	drops empty fields
	 * @param lowerCase	lowers each field's case
	 */
	public static String[] split(String s, String sep, boolean trim, boolean skipEmpty, boolean lowerCase)
	{
		Vector<String> parts = new Vector<String>();
		int start = 0;
		while (true)
		{
			int end = s.indexOf(sep, start);
			String part = s.substring(start, end == -1 ? s.length() : end);
			if (trim)
			{
				part = part.trim();
			}
			if (lowerCase)
			{
				part = part.toLowerCase();
			}
			if (!(skipEmpty && part.length() == 0))
			{
				parts.add(part);
			}
			if (end == -1)
			{
				break;
			}
			start = end + sep.length();
		}
		return parts.toArray(new String[parts.size()]);
	}

	/** Replaces every occurrence of from. **/
	public static String replace(String s, String from, String to)
	{
		return s.replace(from, to);
	}

	/** Pads on the left to width, e.g. "7" → "007". **/
	public static String pad(String s, int width, char c)
	{
		return pad(s, width, c, false);
	}

	/** @param right pads on the right instead **/
	public static String pad(String s, int width, char c, boolean right)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++)
		{
			sb.append(c);
		}
		return right ? s + sb : sb + s;
	}

	/**
	 * Fills the slots &lt;0&gt;, &lt;1&gt; … of the template with the tab-separated args.
	 */
	public static String join(String template, String args)
	{
		String[] values = split(args == null ? "" : args, "\t");
		String out = template;
		for (int i = 0; i < values.length; i++)
		{
			out = replace(out, "<" + i + ">", values[i]);
		}
		return out;
	}

	/**
	 * The lines of an archive entry (UTF-8), or null if the archive lacks it.
	 * @param keepEmpty keeps empty lines
	 */
	public static String[] readLines(DataArchive archive, String name, boolean keepEmpty)
	{
		byte[] bytes = archive.getBytes(name);
		if (bytes == null)
		{
			return null;
		}
		String text = replace(new String(bytes, java.nio.charset.StandardCharsets.UTF_8), "\r", "");
		// A leading byte-order mark is not part of the first line.
		if (text.startsWith("\uFEFF"))
		{
			text = text.substring(1);
		}
		return split(text, "\n", false, !keepEmpty, false);
	}
}
