package net.mitatia.andcad_lite;

final class ListenerNotifier implements Runnable {
	private Game g;
	private final String message;
	
	ListenerNotifier(Game ga, String s) {
		g = ga;
		message = s;
	}
	
	/**
	 * Every listener receives the same event, and its source is this notifier, not the Game.
	 */
	public final void run() {
		StatusEvent e = new StatusEvent(this, message);
		
		if (g.listeners.size() > 0) {
			int count = g.listeners.size();
			for (int i = 0; i < count; ++i)
				((DrawingListener) g.listeners.get(i)).onStatusEvent(e);
		}
	}
}
