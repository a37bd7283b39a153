package net.mitatia.andcad_lite;

import android.view.View;

final class ToolbarClickListener implements View.OnClickListener {
	private GameActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity
	 *            the GameActivity activity instance.
	 */
	ToolbarClickListener(final GameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Handler for button click events on the toolbar.
	 *
	 * @param v
	 *            clicked button
	 */
	@Override
	public final void onClick(final View v) {
		// Passes the raw view id; unlike the long-click listener, no lookup in ToolTables happens
		// here.
		GameActivity.onPolyToolClick(activity, v.getId());
	}
}
