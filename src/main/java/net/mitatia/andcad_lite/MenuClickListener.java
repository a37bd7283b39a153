package net.mitatia.andcad_lite;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
	private GameActivity activity;
	
	MenuClickListener(GameActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Passes the clicked view's id to onToolSelected.
	 */
	public final void onClick(View v) {				
		GameActivity.onToolSelected(activity, v.getId());
	}
}
