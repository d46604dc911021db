package ralrarex.android.flip;

/**
 * A touch that a panel took on one of its sprites.
 * Actions: 0 down on the sprite, 1 up on the sprite it went down on, 2 a drag came onto the
 * sprite, 5 a tap (up without a drag), 6 the touch was cancelled, 7 up off the sprite it went
 * down on, 8 a drag (amountX, amountY: steps moved), 9 a drag or press on a bar that jumps
 * (amountX, amountY: the step touched), 10 a long press, 12 a pinch (zoomDelta), 13 held on the
 * sprite, repeated while held.
 */
public class GameEvent
{
	public int action;
	public Sprite sprite;
	/** Steps moved (8) or the step touched (9): units, or units / Battler.stepX, stepY **/
	public int amountX;
	public int amountY;
	/** Where the touch is, in panel units **/
	public int x;
	public int y;
	/** How far two fingers moved apart, in panel units **/
	public int zoomDelta;

	public GameEvent(int action, Sprite sprite, int amountX, int amountY)
	{
		this.action = action;
		this.sprite = sprite;
		this.amountX = amountX;
		this.amountY = amountY;
	}
}
