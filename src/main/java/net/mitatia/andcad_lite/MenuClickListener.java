/*
 * Routes each tool or menu click to GameActivity's static handler, pairing the activity with the
 * view id.
 */
package net.mitatia.andcad_lite;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
	private GameActivity activity;
	
	MenuClickListener(GameActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Passes the clicked view's id to onToolClick.
	 */
	public final void onClick(View v) {				
		GameActivity.onToolClick(activity, v.getId());
	}
}
