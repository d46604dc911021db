package ralrarex.android.flip;

/**
 * What a board sprite carries besides its rectangle: flags and the numbers its kind of control
 * reads. Flags: 1 the sprite only watches touches (it gets them and lets them go on to the
 * sprites under it); 0x40 no hit area is made for it; the board itself uses 4, 8, 0x10 and 0x20.
 */
public class Battler
{
	public int flags;
	/** A list or bar: total, visible, and the id of the value it is linked to (optional) **/
	public int[] counts;
	/** Items whose table level is stored with this one's **/
	public int[] slots;
	/** The hit area's extra left, right, top, bottom, in place of the board's own **/
	public int[] margins;
	/**
	 * A bar that jumps to the touched place: x, y, width, height of the track and the number of
	 * steps across it ([4]) and down it ([5]); a drag on it reports the step touched.
	 */
	public int[] rectOverride;
	/** Units of drag per step reported; 0 reports units **/
	public int stepX;
	public int stepY;
	/** Bits of the sprite types whose hit areas this one shares when they overlap **/
	public int linkedFlags;

	public static Battler create(int flags)
	{
		Battler b = new Battler();
		b.flags = flags;
		return b;
	}

	public static Battler create(int[] counts)
	{
		Battler b = new Battler();
		b.counts = counts;
		return b;
	}

	/** A sprite whose drags report steps of stepX, stepY units **/
	public static Battler create(int stepX, int stepY)
	{
		Battler b = new Battler();
		b.stepX = stepX;
		b.stepY = stepY;
		return b;
	}

	public final Battler setMargins(int left, int right, int top, int bottom)
	{
		this.margins = new int[] { left, right, top, bottom };
		return this;
	}

	/** Adds flags. **/
	public final Battler addFlags(int flags)
	{
		this.flags |= flags;
		return this;
	}
}
