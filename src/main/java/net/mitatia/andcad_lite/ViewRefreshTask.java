package net.mitatia.andcad_lite;

/**
 * Runnable used to pass off to the UI thread in order to refresh the View
 * after a long-running process
 *
 */
final class ViewRefreshTask implements Runnable
{
	private FileOpenTask task;
	
	ViewRefreshTask(FileOpenTask fileOpenTask){
		task = fileOpenTask;
	}
	
	public final void run(){
		task.game.showCurrentLayer();
	}
}
