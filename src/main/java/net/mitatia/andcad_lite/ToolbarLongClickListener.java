package net.mitatia.andcad_lite;

import android.view.View;

final class ToolbarLongClickListener implements View.OnLongClickListener {
	private GameActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity
	 *            the GameActivity activity instance.
	 */
	ToolbarLongClickListener(final GameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Handler for button long click events on the toolbar.
	 *
	 * @param v
	 *            clicked button
	 */
	@Override
	public final boolean onLongClick(final View v) {
		// The view id serves as a column index into the selected tab's icon row, so toolbar ids
		// must be small non-negative indexes.
		GameActivity.onToolLongClick(activity, ToolTables.toolbarIcons[activity.selectedTab][v.getId()]);
		// Returning true consumes the event, so no ordinary click follows the long press.
		return true;
	}
}
