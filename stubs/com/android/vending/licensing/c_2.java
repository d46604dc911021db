// Stand-in for the licence server's client library (stubs/, not the real one): the policy that
// the checker is given.
package com.android.vending.licensing;

public class c_2
{
	public c_2()
	{
	}
}
