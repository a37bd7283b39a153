package net.mitatia.andcad_lite;

import android.content.DialogInterface;

/**
 * Catches the Cancel event for the Scale Drawing operation
 *
 */
final class ScaleCancelListener implements DialogInterface.OnCancelListener
{
	private GameActivity activity;
	
	ScaleCancelListener(GameActivity activity){
		this.activity = activity;
	}
	
	public final void onCancel(final DialogInterface dialog){
		//200 = drawing scale request
		if(activity.inputRequestCode == 200){
			activity.game.cancelUnits();
		}
	}
}
