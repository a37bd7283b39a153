// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here: the callback that receives the outcome of a licence check (the library's obfuscated `j`).
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	/** allow: the licence is valid. */
	void a();

	/** dontAllow: the licence is refused. */
	void b();

	/** applicationError: the check could not be made. */
	void c();
}
