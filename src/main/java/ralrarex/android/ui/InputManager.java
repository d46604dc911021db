package ralrarex.android.ui;

/**
 * Input of the game thread: latches the keys once a tick.
 */
public final class InputManager
{
	private static InputManager instance;

	private InputManager()
	{
	}

	public static synchronized InputManager getInstance()
	{
		if (instance == null)
		{
			instance = new InputManager();
		}
		return instance;
	}

	/** Takes the keys pressed since the last poll. **/
	public final void poll()
	{
		GameCanvas.getInstance().latchKeys();
	}

	/** Forgets every key, held or pending. **/
	public final void clear()
	{
		GameCanvas.getInstance().clearKeys();
	}
}
