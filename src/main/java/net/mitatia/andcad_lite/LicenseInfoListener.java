/*
 * Passes license check callbacks on to the LicenseInfo activity through LicenseInfo.postResult.
 * a() and c() report true and b() reports false, and nothing is posted once that activity is
 * finishing.
 */
package net.mitatia.andcad_lite;

import com.android.vending.licensing.LicenseCheckerCallback;

final class LicenseInfoListener implements LicenseCheckerCallback {
    private LicenseInfo mActivity;

    LicenseInfoListener(LicenseInfo activity) {
        mActivity = activity;
    }

    @Override
    public void a() {
        if (!mActivity.isFinishing()) {
        	LicenseInfo.postResult(mActivity, true);
        }
    }

    @Override
    public void b() {
        if (!mActivity.isFinishing()) {
        	LicenseInfo.postResult(mActivity, false);
        }
    }

	@Override
	public void c() {
        if (!mActivity.isFinishing()) {
            LicenseInfo.postResult(mActivity, true);
        }		
	}
}
