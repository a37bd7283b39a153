/*
 * Answers the startup tip dialog. Negative shows a tip again. Positive stores STARTUP_TIP as false
 * in the default preferences and then goes on to layer selection. Neutral goes on without changing
 * that setting.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class StartupTipListener implements DialogInterface.OnClickListener {
	private GameActivity activity;
	
	StartupTipListener(GameActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			activity.showStartupTip();
		} else if (which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("STARTUP_TIP", false);
			editor.commit();
			activity.startLayerSelection();
		} else if (which == DialogInterface.BUTTON_NEUTRAL) {
			activity.startLayerSelection();
		}
	}
}
