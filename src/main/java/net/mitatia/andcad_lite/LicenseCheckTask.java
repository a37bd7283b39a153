package net.mitatia.andcad_lite;

import android.os.Message;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Either signals that purchase verification is required (no earlier than 3 seconds after start) or shows the expired license dialog.
 *
 */
final class LicenseCheckTask implements Runnable {

	private GameActivity activity;
	private final boolean requireVerification;
	
	LicenseCheckTask(GameActivity ga, boolean rv) {
		activity = ga;
		requireVerification = rv;
	}
	
	@Override
	public final void run() {		
		if (requireVerification) {
			// send the message no earlier than 3 seconds after start
			long timeConnect = System.currentTimeMillis();
			Message msg = new Message();
			
			// Message code 109 is handled by the activity's main handler.
			msg.what = 109;
			// If start was 1200 ms ago, for example, the message is delayed by 1800 ms.
			if (timeConnect < activity.startTime + 3000) {
				SimpleDateFormat sdf = new SimpleDateFormat("MMM d, y");
				String date = sdf.format(new Date(activity.licensePolicy.getValidityTimestamp()));
				// Updates a view, so run must execute on the UI thread.
				TextView statusTxt = (TextView) activity.findViewById(R.id.txtLicense);
				statusTxt.setText("Purchase Verification Required On: " + date);				
				activity.mainHandler.sendMessageDelayed(msg, activity.startTime + 3000 - timeConnect);
			} else {
				activity.mainHandler.sendMessage(msg);
			}
		} else {
			GameActivity.showExpiredLicenseDialog(activity);
		}
	}
}
