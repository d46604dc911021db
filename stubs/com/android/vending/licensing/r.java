// Stand-in for the licence server's client library (stubs/, not the real one): the callback
// that a check ends with.
package com.android.vending.licensing;

public interface r
{
	/** Licensed **/
	void a();

	/** Not licensed for now; try again later **/
	void b();

	/** The check failed for the given reason **/
	void a(q reason);

	/** The raw response code of the server, before the result **/
	void a(int code);
}
