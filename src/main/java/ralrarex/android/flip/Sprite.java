package ralrarex.android.flip;

/**
 * A hit rectangle that a panel places while it draws: left, top, then width (right) and height
 * (bottom), in the panel's scaled units.
 */
public class Sprite
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	public Callback owner;
	protected int depth;

	/** Sprites with a greater depth are tested first. **/
	public final int getDepth()
	{
		return this.depth;
	}

	/** Whether the panel point px, py lies inside, edges included. **/
	public final boolean contains(int px, int py)
	{
		return (this.left <= px) && (px <= this.left + this.right) && (this.top <= py) && (py <= this.top + this.bottom);
	}
}
