/*
 * Receives status events, such as those ListenerNotifier delivers to each registered listener.
 */
package net.mitatia.andcad_lite;

public interface DrawingListener {		
	public void onStatusEvent(StatusEvent e);
}
