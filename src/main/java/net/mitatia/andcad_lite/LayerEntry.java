/*
 * Holds one layer's name, color, width, visibility and line type for the LayerTable passed in. A
 * new entry always starts with erased set to false.
 */
package net.mitatia.andcad_lite;

public final class LayerEntry {
	private LayerTable owner;
	public String name;
	public int color;
	public float width;
	public boolean visible;
	public boolean erased;
	public int lineType;
	
	public LayerEntry(LayerTable layerTable, String initialName, int initialColor, float initialWidth, boolean initialVisibility, int initialLineType) {
		owner = layerTable;
		name = initialName;
		visible = initialVisibility;
		color = initialColor;
		width = initialWidth;
		lineType = initialLineType;
		erased = false;
	}
}
