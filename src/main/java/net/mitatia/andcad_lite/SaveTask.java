/*
 * Saves the drawing with its layers, view, image path and unit scale to one path, reports success
 * or failure, and dismisses the progress dialog in either case.
 */
package net.mitatia.andcad_lite;

final class SaveTask implements Runnable {
	private Game game;
	private final String path;
	
	SaveTask(Game gameRef, String filePath) {
		game = gameRef;
		path = filePath;
	}
	
	public final void run() {
		long timeNow = System.currentTimeMillis();
		// View is packed as origin x, origin y, then scale.
		float[] view = new float[3];
		view[0] = game.origin.x;
		view[1] = game.origin.y;				
		view[2] = game.scale;
		
		if (DxfFile.saveDrawing(path, game.layers, game.drawing, view, game.imagePath, game.unitScale)) {
			game.currentFile = path;
			// Marks the undo history saved only after the write succeeds.
			game.history.saved = true;
			while (System.currentTimeMillis() < timeNow + 1000) {
				// hold for a second before reporting success
			}
			game.showMessage(game.context.getString(R.string.SB_SAVE_SUCCESS));
		} else {
			game.showMessage(game.context.getString(R.string.SB_SAVE_ERROR));
		}
			
		game.progressDialog.dismiss();
	}
}
