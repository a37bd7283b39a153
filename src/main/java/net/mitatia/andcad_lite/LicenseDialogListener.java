package net.mitatia.andcad_lite;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class LicenseDialogListener implements DialogInterface.OnClickListener {
	private Activity info;
	
	// LicenseInfo and GameActivity both show the expired licence dialog with this listener.
	LicenseDialogListener(Activity l) {
		info = l;
	}

	public final void onClick(DialogInterface paramDialogInterface, int which) {
		// -1 is BUTTON_POSITIVE and opens the store page for this package; -3 is BUTTON_NEUTRAL
		// and retries verification while keeping the activity open.
		if (which == -1) {
			Intent buyIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=" + info.getPackageName()));
			info.startActivity(buyIntent);
		} else if (which == -3) {
			if (info instanceof GameActivity) ((GameActivity) info).checkLicense();
			else ((LicenseInfo) info).verifyPurchase();
			return;
		}
		// Every button other than neutral closes the activity.
		info.finish();
	}
}
