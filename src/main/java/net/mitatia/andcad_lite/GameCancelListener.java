package net.mitatia.andcad_lite;

import android.content.DialogInterface;

/**
 * Game cancel listener that ends the activity when a dialog is cancelled
 */
final class GameCancelListener implements DialogInterface.OnCancelListener {

	/**
	 * Activity ended by any dialog cancel routed here.
	 */
	private GameActivity activity;
	
	GameCancelListener(GameActivity g){
		this.activity = g;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog, for example with Back, finishes the whole activity, not just the
		// dialog.
		this.activity.finish();
	}
	
}
