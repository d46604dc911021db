package ralrarex.android.ui;

/**
 * Thrown to give up the rest of one step of the main loop, which catches it and goes on with
 * the next.
 */
public class StepAbortException extends RuntimeException
{
	public StepAbortException()
	{
	}
}
