package net.mitatia.andcad_lite;

public final class LayerEntry {
	private LayerTable owner;
	public String text;
	public int layerId;
	public float scale;
	public boolean visible;
	public boolean locked;
	public int order;
	
	public LayerEntry(LayerTable layerTable, String initialText, int initialId, float initialScale, boolean initialVisibility, int initialOrder) {
		owner = layerTable;
		text = initialText;
		visible = initialVisibility;
		layerId = initialId;
		scale = initialScale;
		order = initialOrder;
		locked = false;
	}
}
