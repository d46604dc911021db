package ralrarex.android.flip;

/**
 * A touch that a panel took on one of its sprites.
 */
public class GameEvent
{
	/** MotionEvent action: 0 down, 1 up, 2 move **/
	public int action;
	public Sprite sprite;
	/** How far the touch moved since the last event, in panel units **/
	public int amountX;
	public int amountY;

	public GameEvent(int action, Sprite sprite, int amountX, int amountY)
	{
		this.action = action;
		this.sprite = sprite;
		this.amountX = amountX;
		this.amountY = amountY;
	}
}
