/*
 * Event carrying a kind plus an int extra or a text; the text constructor always sets the kind to
 * status bar update, leaving extra at 0.
 */
package net.mitatia.andcad_lite;

import java.util.EventObject;

public final class StatusEvent extends EventObject {		
	public int kind, extra;
	public String text;
	
	public StatusEvent(Object source, int kind) {
		super(source);
		this.kind = kind;
	}
	
	public StatusEvent(Object source, String text) {
		super(source);
		kind = CADEvent.STATUS_BAR_UPDATE;
		this.text = text;		
	}
	
	public StatusEvent(Object source, int kind, int extra) {
		super(source);
		this.kind = kind;
		this.extra = extra;
	}
}
