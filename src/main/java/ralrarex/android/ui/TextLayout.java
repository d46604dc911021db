package ralrarex.android.ui;

/**
 * Text wrapped into a box.
 */
public final class TextLayout
{
	private TextLayout()
	{
	}

	/**
	 * Draws text in rgb from x, y, broken into lines no wider than w, lineGap between lines, as
	 * many lines as fit h. At most maxChars characters are shown; a longer text ends in "…".
	 */
	public static void drawWrapped(Canvas2 g, String text, float x, int y, float w, float h, int rgb, int lineGap, int maxChars)
	{
		if (text.length() > maxChars)
		{
			text = text.substring(0, Math.max(0, maxChars - 1)) + "…";
		}
		Font font = g.getFont();
		int lineHeight = g.getPaint().getFont() + lineGap;
		g.setColor(rgb);
		int start = 0;
		float ly = y;
		while (start < text.length() && ly + lineHeight - lineGap <= y + h)
		{
			int end = start + 1;
			while (end < text.length() && text.charAt(end - 1) != '\n' && font.stringWidth(text.substring(start, end + 1)) <= w)
			{
				end++;
			}
			g.drawString(text.substring(start, end).trim(), x, ly);
			start = end;
			ly += lineHeight;
		}
	}
}
