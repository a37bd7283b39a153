/*
 * Answers a save prompt. The positive button opens FileDialog in the save layout with the current
 * file name. The negative button skips saving and runs the pending action: exit for 2, a new
 * drawing for 3, loading the pending drawing for 4 or 5. Other buttons and other pending actions
 * do nothing.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.Intent;

final class SaveMenuListener implements DialogInterface.OnClickListener {
	private GameActivity activity;
	
	SaveMenuListener(GameActivity gameActivity) {
		activity = gameActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Positive opens the save file dialog in mode 2; its result comes back under request
		// code 102.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Intent intent = new Intent(activity, FileDialog.class);
			intent.putExtra("FILENAME", activity.game.currentFile);
			intent.putExtra("LAYOUT_ID", R.layout.menu_save);
			intent.putExtra("LAYOUT_VERSION", 2);
			activity.startActivityForResult(intent, 102);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			if (activity.pendingAction == 2) activity.exitApp();
			else if (activity.pendingAction == 3) activity.startNewGame();
			else if (activity.pendingAction == 4 || activity.pendingAction == 5) activity.loadPendingDrawing();
			}
		}
}
