package ralrarex.android.ui;

/**
 * A text format written "size,dx,dy", e.g. "10,-16,+1": the font size and how far the text is
 * moved right and down. An empty field is 0; size 0 keeps the canvas's size.
 */
public final class FontSpec
{
	public final int size;
	public final int dx;
	public final int dy;

	private FontSpec(int size, int dx, int dy)
	{
		this.size = size;
		this.dx = dx;
		this.dy = dy;
	}

	public static FontSpec parse(String spec)
	{
		int[] v = new int[3];
		String[] f = spec.split(",", -1);
		for (int i = 0; i < v.length && i < f.length; i++)
		{
			String s = f[i].trim();
			if (s.startsWith("+"))
			{
				s = s.substring(1);
			}
			if (s.length() > 0)
			{
				v[i] = Integer.parseInt(s);
			}
		}
		return new FontSpec(v[0], v[1], v[2]);
	}
}
