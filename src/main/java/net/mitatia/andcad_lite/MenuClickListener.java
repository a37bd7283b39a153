package net.mitatia.andcad_lite;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
	private GameActivity activity;
	
	MenuClickListener(GameActivity ga) {
		activity = ga;
	}
	
	/**
	 * Passes the clicked view's id to startTextEditor.
	 */
	public final void onClick(View v) {				
		activity.startTextEditor(v.getId());
	}
}
