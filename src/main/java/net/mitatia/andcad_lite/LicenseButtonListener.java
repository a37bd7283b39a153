/*
 * Close finishes the licence screen; refresh resets the policy before running purchase
 * verification again.
 */
package net.mitatia.andcad_lite;

import android.view.View;

final class LicenseButtonListener implements View.OnClickListener {
	private LicenseInfo info;
	
	LicenseButtonListener(LicenseInfo l) {
		info = l;
	}
	
	public final void onClick(View v) {
		if (v.getId() == R.id.btnClose)
			info.finish();
		else if (v.getId() == R.id.btnRefresh) {
			info.policy.resetPolicy();
			info.verifyPurchase();
		}
	}
}
