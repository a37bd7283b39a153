/*
 * With showDate, shows the policy's validity timestamp as abbreviated month, day and year on the
 * licence screen; otherwise opens the expired licence dialog instead.
 */
package net.mitatia.andcad_lite;

import java.text.SimpleDateFormat;
import java.util.Date;

final class LicenseStatusUpdater implements Runnable {
	private LicenseInfo info;
	private final boolean showDate;
	
	LicenseStatusUpdater(LicenseInfo l, boolean ss) {
		info = l;
		showDate = ss;
	}

	public final void run() {
		if (showDate) {
			SimpleDateFormat sdf = new SimpleDateFormat("MMM d, y");						
			String dateString = sdf.format(new Date(info.policy.getValidityTimestamp()));			
			info.expireText.setText("Purchase Verification Required On: " + dateString);
		} else
			LicenseInfo.showExpiredDialog(info);
	}
}
