package net.mitatia.andcad_lite;

import android.view.View;

/**
 * Game click Listener that passes the clicked view's id to the activity
 */
final class GameClickListener implements View.OnClickListener {

	/**
	 * Activity that receives every click.
	 */
	private GameActivity activity;
	
	GameClickListener(GameActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View view) {
		// Passes the raw view id, while the touch listener passes a tab index 0 to 7;
		// onTabClick receives both kinds.
		GameActivity.onTabClick(this.activity, view.getId());
	}
	
}
