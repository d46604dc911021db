package ralrarex.android.flip;

import ralrarex.android.data.ItemTable;

/**
 * A hit rectangle that a panel places while it draws: left, top, then width (right) and height
 * (bottom), in the panel's scaled units. type is the kind of control and itemId what it sets;
 * posX, posY and variant are where and how it was drawn.
 */
public class Sprite
{
	public int left;
	public int top;
	public int right;
	public int bottom;
	public Callback owner;
	protected int depth;

	public int type;
	public int itemId;
	public int posX;
	public int posY;
	public int variant;
	public Battler data;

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

	/** The same for the sprite of a type and item in every frame **/
	public final long getId()
	{
		return ItemTable.makeKey(this.type, this.itemId);
	}

	public final boolean hasFlag(int flag)
	{
		return this.data != null && (this.data.flags & flag) != 0;
	}

	public final void moveBy(int dx, int dy)
	{
		this.posX += dx;
		this.posY += dy;
	}

	public final void setPosition(int x, int y, int variant)
	{
		this.posX = x;
		this.posY = y;
		this.variant = variant;
	}
}
