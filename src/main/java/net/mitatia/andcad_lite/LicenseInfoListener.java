package net.mitatia.andcad_lite;

import com.android.vending.licensing.j;

final class LicenseInfoListener implements j {
    private LicenseInfo mActivity;

    LicenseInfoListener(LicenseInfo activity) {
        mActivity = activity;
    }

    @Override
    public void a() {
        if (!mActivity.isFinishing()) {
        	mActivity.displayLicenseResult(true);
        }
    }

    @Override
    public void b() {
        if (!mActivity.isFinishing()) {
        	mActivity.displayLicenseResult(false);
        }
    }

	@Override
	public void c() {
        if (!mActivity.isFinishing()) {
            mActivity.displayLicenseResult(true);
        }		
	}
}
