package ralrarex.android.ui;

/**
 * One sprite of a SpriteSet: its frames, each a list of parts cut from the set's images. A part
 * record is 8 ints: [0] part number, [1] image index (-99 marks a frame, such as the one an
 * attack hits on, and is not drawn), [2], [3], [4], [5] the source x, y, width, height in that
 * image, [6], [7] where the part's top-left goes relative to the point drawn at. The format of
 * the file is described at SpriteSet.
 */
public final class Sprite
{
	/** Image index of a marker part **/
	public static final int MARKER = -99;

	/** The area sprites are cut to while set: x, y, width, height; or null **/
	private static int[] clip;

	/** [frame][part][8] **/
	private final int[][][] frames;
	/** The set it was read into, whose images it is cut from **/
	private final SpriteSet set;
	/** The frame draw(g, x, y, images) shows, advanced by update() **/
	private int current;
	private int depth, layer;

	Sprite(SpriteSet set, int[][][] frames)
	{
		this.set = set;
		this.frames = frames;
	}

	/** The images of the set the sprite belongs to **/
	public final OffscreenBuffer[] getImages()
	{
		return this.set.images;
	}

	/** Cuts every sprite drawn from now on to the area x, y, w, h (drawing coordinates). **/
	public static void setClip(int x, int y, int w, int h)
	{
		clip = new int[] { x, y, w, h };
	}

	public static void clearClip()
	{
		clip = null;
	}

	public final int frameCount()
	{
		return this.frames.length;
	}

	/** The parts of frame f, or null past the last frame **/
	public final int[][] parts(int f)
	{
		return f < 0 || f >= this.frames.length ? null : this.frames[f];
	}

	/** Part p of frame f, or null when there is none **/
	public final int[] getFrame(int f, int p)
	{
		int[][] parts = parts(f);
		return parts == null || p < 0 || p >= parts.length ? null : parts[p];
	}

	/** The box x, y, width, height around the drawn parts of frame f, relative to the point drawn at; or null when it has none. **/
	public final int[] getBounds(int f)
	{
		int[][] parts = parts(f);
		int[] box = null;
		for (int i = 0; parts != null && i < parts.length; i++)
		{
			int[] p = parts[i];
			if (p[1] == MARKER)
			{
				continue;
			}
			if (box == null)
			{
				box = new int[] { p[6], p[7], p[6] + p[4], p[7] + p[5] };
			}
			else
			{
				box[0] = Math.min(box[0], p[6]);
				box[1] = Math.min(box[1], p[7]);
				box[2] = Math.max(box[2], p[6] + p[4]);
				box[3] = Math.max(box[3], p[7] + p[5]);
			}
		}
		if (box != null)
		{
			box[2] -= box[0];
			box[3] -= box[1];
		}
		return box;
	}

	/** Shows the next frame, after the last the first. **/
	public final void update()
	{
		this.current = this.frames.length == 0 ? 0 : (this.current + 1) % this.frames.length;
	}

	/** Sorting hints for whoever draws the set **/
	public final void setDepth(int depth)
	{
		this.depth = depth;
	}

	public final void setLayer(int layer)
	{
		this.layer = layer;
	}

	/** Draws the current frame. **/
	public final void draw(Canvas2 g, float x, float y, OffscreenBuffer[] images)
	{
		draw(g, x, y, images, this.current);
	}

	public final void draw(Canvas2 g, float x, float y, OffscreenBuffer[] images, int frame)
	{
		drawVariant(g, x, y, images, frame, 0);
	}

	/** Draws frame with each part taken from the image variant places after its own. **/
	public final void drawVariant(Canvas2 g, float x, float y, OffscreenBuffer[] images, int frame, int variant)
	{
		int[][] parts = parts(frame);
		for (int i = 0; parts != null && i < parts.length; i++)
		{
			int[] p = parts[i];
			if (p[1] == MARKER)
			{
				continue;
			}
			float px = x + p[6];
			float py = y + p[7];
			int sx = p[2], sy = p[3], w = p[4], h = p[5];
			if (clip != null)
			{
				int cut = (int) Math.ceil(clip[0] - px);
				if (cut > 0)
				{
					px += cut;
					sx += cut;
					w -= cut;
				}
				cut = (int) Math.ceil(clip[1] - py);
				if (cut > 0)
				{
					py += cut;
					sy += cut;
					h -= cut;
				}
				w = Math.min(w, (int) Math.floor(clip[0] + clip[2] - px));
				h = Math.min(h, (int) Math.floor(clip[1] + clip[3] - py));
				if (w <= 0 || h <= 0)
				{
					continue;
				}
			}
			g.drawRegion(images[p[1] + variant], px, py, sx, sy, w, h);
		}
	}
}
