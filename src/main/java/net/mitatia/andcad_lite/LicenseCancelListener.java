/*
 * Finishes the licence activity whenever the dialog this listener is attached to is cancelled.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;

final class LicenseCancelListener implements DialogInterface.OnCancelListener {
	private LicenseInfo info;
	
	LicenseCancelListener(LicenseInfo l) {
		info = l;
	}
	
	@Override
	public final void onCancel(DialogInterface paramDialogInterface) {
		info.finish();
	}
}
