/*
 * Shows the current layer of the game held by the given drawing-load task.
 */
package net.mitatia.andcad_lite;

final class RefreshTask implements Runnable {
	private LoadDrawingTask task;
	
	RefreshTask(LoadDrawingTask loadDrawingTask) {
		task = loadDrawingTask;
	}

	@Override
	public final void run() {
		task.game.showCurrentLayer();
	}
}
