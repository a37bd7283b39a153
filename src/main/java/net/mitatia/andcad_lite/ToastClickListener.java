package net.mitatia.andcad_lite;

import android.view.View;
import android.widget.Toast;

/**
 * Shows the same short toast for every click. The clicked view is ignored, and the application
 * context is used rather than the activity.
 */
final class ToastClickListener implements View.OnClickListener {
	private GameActivity activity;

	/**
	 * Constructor
	 *
	 * @param activity
	 *            the GameActivity activity instance.
	 */
	ToastClickListener(final GameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows a short toast when the view is clicked.
	 *
	 * @param v
	 *            clicked view
	 */
	@Override
	public final void onClick(final View v) {
		// Make a notice somewhere that the button is pressed
		Toast.makeText(activity.getApplicationContext(), "here", Toast.LENGTH_SHORT).show();
	}
}
