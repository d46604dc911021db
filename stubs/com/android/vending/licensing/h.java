// Stand-in for the licence server's client library (stubs/, not the real one). No licence
// server can be reached here, so every check is refused, at once and on the caller's thread.
package com.android.vending.licensing;

import android.content.Context;

public class h
{
	/** Response code of a refused licence **/
	private static final int NOT_LICENSED = 0x1;

	public h(Context context, c_2 policy, String publicKey)
	{
	}

	/** Checks access: always refused. **/
	public void a(r callback)
	{
		callback.a(NOT_LICENSED);
		callback.a(q.NOT_LICENSED);
	}
}
