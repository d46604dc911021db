package ralrarex.android.asset;

import java.io.IOException;

/**
 * A failed exchange with the server (DoJa ConnectionException).
 */
public class NetworkException extends IOException
{
	public NetworkException(String message)
	{
		super(message);
	}
}
