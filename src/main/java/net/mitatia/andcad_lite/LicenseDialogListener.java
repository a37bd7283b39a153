package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class LicenseDialogListener implements DialogInterface.OnClickListener {
	private LicenseInfo info;
	
	LicenseDialogListener(LicenseInfo l) {
		info = l;
	}

	public final void onClick(DialogInterface paramDialogInterface, int which) {
		// -1 is BUTTON_POSITIVE and opens the store page for this package; -3 is BUTTON_NEUTRAL
		// and retries verification while keeping the activity open.
		if (which == -1) {
			Intent buyIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + info.getPackageName()));
			info.startActivity(buyIntent);
		} else if (which == -3) {
			info.verifyPurchase();
			return;
		}
		// Every button other than neutral closes LicenseInfo.
		info.finish();
	}
}
