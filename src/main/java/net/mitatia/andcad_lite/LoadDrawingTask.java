package net.mitatia.andcad_lite;

import android.app.Activity;

/**
 * Runs off the UI thread and replaces the game's drawing and layer table with the contents of one
 * DXF file.
 */
final class LoadDrawingTask implements Runnable {
	final Game game;
	private final String fileName;

	/**
	 * Instantiate the task
	 *
	 * @param game
	 *            the current instance of the game object.
	 * @param fileName
	 *            name of the DXF file to load.
	 */
	LoadDrawingTask(final Game game, final String fileName) {
		this.game = game;
		this.fileName = fileName;
	}

	/**
	 * Load a DXF drawing file in a separate thread.
	 */
	@Override
	public final void run() {

		// start thread timer
		final long time = System.currentTimeMillis();

		// read the file
		String errors;
		// New objects are installed before the import fills them, so the previous drawing is
		// dropped even when the import returns errors.
		game.drawing = new ShapeDocument();
		game.layers = new LayerTable(false);
		errors = DxfFile.importDxf(fileName, game.layers, game.drawing);

		// default to current layer #0 for AndCAD
		game.layers.current = 0;
		game.prefsEditor.putInt("CURRENT_COLOR", 0);
		game.prefsEditor.commit();
		game.applyZoomTool(R.drawable.tool_zoom_extents);

		// wait before proceeding (by default wait at least 1 seconds to show progress bar)
		while (System.currentTimeMillis() < time + 1000L) {
			// do nothing
		}

		// check for errors
		game.applyLoadedDrawing(errors);

		// close progress dialog
		game.progressDialog.dismiss();

		// switch to regular selection mode
		game.mode = 1;
		game.ready = true;

		// check for adding a default layers
		if (game.layers.getCount() <= 0) {
			// An import that produced no layers gets a table built with the true flag instead.
			game.layers = new LayerTable(true);
		}

		// trigger layer refresh
		((Activity) game.context).runOnUiThread(new RefreshTask(this));

		// set the scale (import always uses 1/16" scale)
		game.unitScale = 0.0625F;
	}

}
