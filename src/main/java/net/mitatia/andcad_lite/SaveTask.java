package net.mitatia.andcad_lite;

final class SaveTask implements Runnable {
	private Game g;
	private final String path;
	
	SaveTask(Game ga, String p) {
		g = ga;
		path = p;
	}
	
	public final void run() {
		long timeNow = System.currentTimeMillis();
		// The view origin and scale are saved along with the drawing.
		float[] settings = new float[3];
		settings[0] = g.origin.x;
		settings[1] = g.origin.y;				
		settings[2] = g.scale;
		
		if (DxfFile.saveDrawing(path, g.layers, g.drawing, settings, g.imagePath, g.unitScale)) {
			g.currentFile = path;
			g.history.saved = true;
			// Busy-waits on the running thread until at least one second has passed since the save
			// began.
			while (System.currentTimeMillis() < timeNow + 1000) {
				// hold for a second before reporting success
			}
			g.showMessage(g.context.getString(R.string.SB_SAVE_SUCCESS));
		} else {
			g.showMessage(g.context.getString(R.string.SB_SAVE_ERROR));
		}
			
		// The progress dialog is dismissed whether or not the save succeeded.
		g.progressDialog.dismiss();
	}
}
