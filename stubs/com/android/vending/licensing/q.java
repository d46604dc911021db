// Stand-in for the licence server's client library (stubs/, not the real one): why a check
// failed.
package com.android.vending.licensing;

public enum q
{
	NOT_LICENSED
}
