/*
 * Integer hit tests for axis-aligned rectangles given as x, y, width and height.
 */
package ralrarex.android.geom;

import ralrarex.android.math.Vector3;

public final class RectUtil
{
	private static int[] intScratch = new int[2];

	private static float[] floatScratch = new float[3];

	private static Vector3 zeroVector = new Vector3(0.0F, 0.0F, 0.0F);

	private static Vector3 tmpVector = new Vector3();

	private static Vector3[] vectorPool = { new Vector3(), new Vector3() };

	public static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh)
	{
		// Strict comparisons put edges outside: with rx 0 and rw 10, px 0 and px 10 both fail.
		return (rx < px) && (px < rx + rw) && (ry < py) && (py < ry + rh);
	}

	public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Inclusive, so rectangles that only touch count as overlapping, e.g. x spans 0..10 and
		// 10..20.
		return (x1 <= x2 + w2) && (y1 <= y2 + h2) && (x1 + w1 >= x2) && (y1 + h1 >= y2);
	}

	private RectUtil()
	{
	}
}
