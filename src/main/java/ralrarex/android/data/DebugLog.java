/*
 * Sends debug messages to the Android log under the tag ralrarex.
 */
package ralrarex.android.data;

import android.util.Log;

/** 调试日志 **/
public final class DebugLog
{
	private DebugLog()
	{
	}

	public static void log(String message)
	{
		Log.d("ralrarex", message);
	}
}
