package net.mitatia.andcad_lite;

final class RefreshTask implements Runnable {
	private LoadDrawingTask ldt;
	
	RefreshTask(LoadDrawingTask loadDrawingTask) {
		ldt = loadDrawingTask;
	}

	@Override
	public final void run() {
		// Redraws the game of the load task this was created for.
		ldt.game.showCurrentLayer();
	}
}
