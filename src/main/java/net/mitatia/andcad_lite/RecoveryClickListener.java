/*
 * Answers the recovery prompt: the negative button skips recovery and goes on to layer selection,
 * while any other button opens the stored recovery drawing path.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;

final class RecoveryClickListener implements DialogInterface.OnClickListener {
	private GameActivity activity;
	
	RecoveryClickListener (GameActivity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			activity.startLayerSelection();
		} else {
			GameActivity.launchOpenDrawing(activity, "Android/data/net.mitatia.andcad/recovery.td2");
		}		
	}
}
