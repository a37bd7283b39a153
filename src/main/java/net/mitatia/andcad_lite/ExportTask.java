package net.mitatia.andcad_lite;

/**
 * This task is passed to the ProgressDialog to run the DXF export operation
 * in a separate thread.
 *
 */
final class ExportTask implements Runnable {
	
	private final String fileName;
	private Game game;
	
	ExportTask(Game gameRef, final String fileName){
		game = gameRef;
		this.fileName = fileName;
	}

	public final void run(){
		long startTime, waitUntil;
		startTime = System.currentTimeMillis();
		
		boolean exported = DxfFile.exportDxf(fileName, game.layers, game.drawing, game.unitScale, game.context);
		
		waitUntil = startTime + 1000;
		while(System.currentTimeMillis() < waitUntil){
			//busy-wait until a second has passed since the start
		}
		game.showMessage(game.context.getString(exported ? R.string.SB_EXPORT_SUCCESS : R.string.SB_EXPORT_ERROR));

		game.progressDialog.dismiss();
	}
}
