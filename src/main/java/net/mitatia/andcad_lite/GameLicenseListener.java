/*
 * Relays the results of a license check to the GameActivity given at construction. a() and c()
 * post true and b() posts false, through GameActivity.postLicenseResult.
 */
package net.mitatia.andcad_lite;

import com.android.vending.licensing.LicenseCheckerCallback;

final class GameLicenseListener implements LicenseCheckerCallback {
    private GameActivity mActivity;

    GameLicenseListener(GameActivity activity) {
        mActivity = activity;
    }

    @Override
    public void a() {
        // If the activity is already finishing, the result is dropped rather than delivered.
        if (!mActivity.isFinishing()) {
            GameActivity.postLicenseResult(mActivity, true);
        }
    }

    @Override
    public void b() {
        if (!mActivity.isFinishing()) {
            GameActivity.postLicenseResult(mActivity, false);
        }
    }

	@Override
	public void c() {
        if (!mActivity.isFinishing()) {
            GameActivity.postLicenseResult(mActivity, true);
        }		
	}
}
