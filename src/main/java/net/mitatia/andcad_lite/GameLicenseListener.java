package net.mitatia.andcad_lite;

import com.android.vending.licensing.j;

final class GameLicenseListener implements j {
    private GameActivity mActivity;

    GameLicenseListener(GameActivity activity) {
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
