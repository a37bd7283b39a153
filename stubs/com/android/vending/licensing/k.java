// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here: the licence policy (Policy).
package com.android.vending.licensing;

public interface k {
	/** processServerResponse: records the licensing server's answer. */
	void a(o response);

	/** allowAccess: whether the stored state allows use without asking the server. */
	boolean a();
}
