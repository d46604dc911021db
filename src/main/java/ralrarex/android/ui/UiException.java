package ralrarex.android.ui;

/**
 * A failure of the user interface (DoJa UIException).
 */
public class UiException extends RuntimeException
{
	public UiException(String message)
	{
		super(message);
	}
}
