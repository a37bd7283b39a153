package net.mitatia.andcad_lite;

final class MessageHandler implements DrawingListener {
	private GameActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity
	 *            GameActivity instance
	 */
	MessageHandler(final GameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Handler for game messages
	 *
	 * @param status
	 *            game message object
	 */
	@Override
	public final void onStatusEvent(final StatusEvent status) {
		// status.kind selects the action; kinds other than 1-5 and 99 are ignored. Kinds 4 and 5
		// hand status.extra to the matching editor.
		if (status.kind == CADEvent.SET_DRAWING_SCALE) {
			// prompt for the drawing scale
			GameActivity.showScaleInputDialog(activity, "Drawing Scale", "");

		} else if (status.kind == CADEvent.STATUS_BAR_UPDATE) {
			// update the status bar text
			activity.statusBar.setText(status.text);

		} else if (status.kind == CADEvent.TOOL_CHANGED) {
			activity.refreshToolPanel();

		} else if (status.kind == CADEvent.TEXT_EDIT) {
			GameActivity.launchTextEditor(activity, status.extra);
		} else if (status.kind == CADEvent.NOTE_EDIT) {
			activity.startNoteEditor(status.extra);
		} else if (status.kind == CADEvent.DEMO_DXF_SIZE) {
			GameActivity.showDemoLimitDialog(activity);
		}
	}
}
