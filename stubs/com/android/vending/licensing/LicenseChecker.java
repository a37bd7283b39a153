// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here. It asks the policy first, as the library does; past that it stands for the licensing
// server, which here always refuses: the policy is given NOT_LICENSED and the callback dontAllow.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
	private final k policy;

	public LicenseChecker(Context context, k policy, String encodedPublicKey) {
		this.policy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		if (policy.a()) {
			callback.a();
		} else {
			policy.a(o.NOT_LICENSED);
			callback.b();
		}
	}

	public synchronized void onDestroy() {
	}
}
