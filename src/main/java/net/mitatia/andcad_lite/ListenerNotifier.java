/*
 * Wraps a message in a status bar update event, with this runnable as its source, and hands it to
 * each registered listener in list order.
 */
package net.mitatia.andcad_lite;

final class ListenerNotifier implements Runnable {
	private Game game;
	private final String message;
	
	ListenerNotifier(Game game, String message) {
		this.game = game;
		this.message = message;
	}
	
	public final void run() {
		StatusEvent e = new StatusEvent(this, message);
		
		if (game.listeners.size() > 0) {
			int count = game.listeners.size();
			for (int i = 0; i < count; ++i)
				((DrawingListener) game.listeners.get(i)).onStatusEvent(e);
		}
	}
}
