/*
 * Listener contract: a single callback receives each CADEvent sent to it.
 */
package net.mitatia.andcad_lite;

public interface CADListener 
{
	public void CADEventReceived(CADEvent e);
}
