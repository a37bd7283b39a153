/*
 * Holds a drawing's layers as an indexed list with a current index, and converts it to and from a
 * line-based text form, a binary stream and shared preferences. Names are compared without case
 * and stay unique, because every path that adds or renames a layer rejects a name already in use.
 * Erasing only flags an entry, so indexes stay stable until writeLayers or serialize drop erased
 * layers. In simple mode both output forms write a marker instead of the layers.
 */
package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class LayerTable {
	private ArrayList layers;
	public boolean simple;
	/**
	 * Index into layers read by the getCurrent methods; nothing here checks it against the list
	 * size.
	 */
	public int current;
	
	public LayerTable() {
		this(true);
	}
	
	/**
	 * Parses the text serialize produces, one token per line: "[LAYER]" is followed by name,
	 * colour, line type, width and visibility, "[CURRENT LAYER]" by an index, and other lines are
	 * skipped. A block cut short throws ArrayIndexOutOfBoundsException and a bad number throws
	 * NumberFormatException.
	 */
	public LayerTable(String data) {
		layers = new ArrayList();
		String[] parts = data.split("\n");
		int idx = 0;
		
		while (idx < parts.length) {
			if (parts[idx].compareToIgnoreCase("[SIMPLE LAYERS]") == 0) {
				// The simple marker rebuilds layer "0" plus the default colours and stops reading,
				// so any later lines, including a current layer, are ignored.
				this.addLayer("0", 1, 1.0f, true, 0);
				this.simple = true;
				this.addDefaultLayers();				
				break;
			}
			if (parts[idx].compareToIgnoreCase("[LAYER]") == 0) {
				int color = Integer.decode(parts[idx + 2]);
				int lineType = Integer.decode(parts[idx + 3]);
				// A duplicate name is dropped by addLayer, but idx still skips its six lines.
				this.addLayer(parts[idx + 1], color, 
						      Float.parseFloat(parts[idx + 4]), 
						      Boolean.parseBoolean(parts[idx + 5]), lineType);
				idx += 6;
			} else if (parts[idx].compareToIgnoreCase("[CURRENT LAYER]") == 0) {
				this.current = Integer.decode(parts[idx + 1]);
				idx += 2;
			} else {
				idx++;
			}
		}
	}
	
	public LayerTable(boolean defaultLayer) {
		layers = new ArrayList();
		if (defaultLayer)
			this.addLayer("0", 1, 1.0f, true, 0);
		this.current = 0;
	}
	
	public boolean addLayer(String name, int color, float width, boolean visible, int lineType) {
		if (this.indexOfName(name) < 0) {
			this.layers.add(new LayerEntry(this, name, color, width, visible, lineType));
			return true;
		}
		return false;
	}
	
	/**
	 * The entry stays in the list, so indexes do not shift; it is only flagged through erased and
	 * skipped by writeLayers and serialize.
	 */
	public boolean markErased(int index) {
		((LayerEntry) this.layers.get(index)).erased = true;
		return true;
	}
	
	/**
	 * Adds fifteen colour layers and skips any name already present; layer "0" is not added here.
	 */
	public void addDefaultLayers() {
		this.simple = true;
		this.addLayer("White", 1, 1.0f, true, 0);
		this.addLayer("Gray", 2, 1.0f, true, 0);
		this.addLayer("Black", 0, 1.0f, true, 0);
		this.addLayer("Red", 13, 1.0f, true, 0);
		this.addLayer("Orange", 14, 1.0f, true, 0);
		this.addLayer("Tan", 15, 1.0f, true, 0);
		this.addLayer("Yellow", 4, 1.0f, true, 0);
		this.addLayer("Bright Green", 5, 1.0f, true, 0);
		this.addLayer("Green", 6, 1.0f, true, 0);
		this.addLayer("Cyan", 7, 1.0f, true, 0);
		this.addLayer("Teal", 8, 1.0f, true, 0);
		this.addLayer("Blue", 9, 1.0f, true, 0);
		this.addLayer("Dark Blue", 10, 1.0f, true, 0);
		this.addLayer("Purple", 11, 1.0f, true, 0);
		this.addLayer("Magenta", 12, 1.0f, true, 0);
	}
	
	/**
	 * Refuses an unknown old name, the exact name "0", and a new name already in use; since lookup
	 * ignores case, changing only a name's case fails because it finds the layer itself.
	 */
	public boolean renameLayer(String oldName, String newName) {
		int index = this.indexOfName(oldName);
		if (index == -1 || "0".equals(oldName))
			return false;
		if (indexOfName(newName) >= 0)
			return false;
		else {
			((LayerEntry) this.layers.get(index)).name = newName;
			return true;
		}		
	}
	
	// Writes the non-erased layers and returns the indexes of the erased ones ({-1} on error)
	public int[] writeLayers(DataOutputStream out) {
		int eraseCount = 0;
		for (int i = 0; i < this.layers.size(); ++i)
			eraseCount = ((LayerEntry) this.layers.get(i)).erased ? eraseCount + 1 : eraseCount;
		
		int[] ids = new int[eraseCount];
		
		try {
			int count = 0;
			if (!this.simple) {
				int idx = 0;
				for (int i = 0; i < this.layers.size(); ++i) {
					if (((LayerEntry) this.layers.get(i)).erased) {
						ids[idx++] = i;
						// Counts erased layers ahead of current so the written index fits the
						// compacted list: with five layers, 1 and 2 erased and current 3, count is
						// 2 and 1 is written, layer 3's position among 0, 3 and 4.
						count = i < this.current ? count + 1 : count;
					} else {
						out.writeChars("LAYR");
						// writeChars emits two bytes per char, so this length is in chars, not
						// bytes.
						out.writeInt(((LayerEntry) this.layers.get(i)).name.length());
						out.writeChars(((LayerEntry) this.layers.get(i)).name);
						out.writeInt(((LayerEntry) this.layers.get(i)).color);
						out.writeInt(((LayerEntry) this.layers.get(i)).lineType);
						out.writeFloat(((LayerEntry) this.layers.get(i)).width);
						out.writeBoolean(((LayerEntry) this.layers.get(i)).visible);
					}
				}
			} else {
				out.writeChars("SLYR");				
			}
			out.writeChars("CLYR");
			out.writeInt(this.current - count);
		} catch (IOException e) {
			// On an I/O failure the result becomes {-1}; bytes already written are not taken back.
			ids = new int[]{-1};
		}
		return ids;
	}
	
	/**
	 * Builds the text the String constructor reads back, skipping erased layers, with fields in
	 * the order the parser expects. The current index is not written, and simple mode writes only
	 * the marker.
	 */
	public String serialize() {
		String text;
		if (!this.simple) {
			int count = this.layers.size();
			text = "[START LAYERS]\n";
			for (int i = 0; i < count; ++i) {
				LayerEntry entry = (LayerEntry) this.layers.get(i);
				if (!entry.erased) {
					text = text + "[LAYER]\n";
					text = text + entry.name + "\n";
					text = text + entry.color + "\n";
					text = text + entry.lineType + "\n";
					text = text + entry.width + "\n";
					text = text + entry.visible + "\n";
				}
			}
		} else {
			text = "[START LAYERS]\n" + "[SIMPLE LAYERS]\n";
		}
		return text + "[END LAYERS]\n";
	}
	
	/**
	 * Stores what PaintPalette.paintIndexOf returns for the ACI number, unlike setColor, which
	 * stores its value as given.
	 */
	public boolean setAciColor(int index, int aci) {
		((LayerEntry) this.layers.get(index)).color = PaintPalette.paintIndexOf(aci);
		return true;
	}
	
	/**
	 * Rejects a name used by any layer, this one included; unlike renameLayer it does not protect
	 * layer "0".
	 */
	public boolean setName(int index, String name) {
		if (this.indexOfName(name) >= 0) {
			return false;
		}
		((LayerEntry) this.layers.get(index)).name = name;
		return true;
	}
	
	public boolean setLineType(int index, int lineType) {
		((LayerEntry) this.layers.get(index)).lineType = lineType;
		return true;
	}
	
	public boolean setColor(int index, int color) {
		((LayerEntry) this.layers.get(index)).color = color;
		return true;
	}
	
	public boolean setWidth(int index, float width) {
		((LayerEntry) this.layers.get(index)).width = width;
		return true;
	}
	
	public boolean setVisible(int index, boolean visible) {
		// Returns false when the flag already has the requested value, so callers can tell whether
		// anything changed.
		if (((LayerEntry) this.layers.get(index)).visible == visible)
			return false;
		((LayerEntry) this.layers.get(index)).visible = visible;
		return true;
	}
	
	public boolean isErased(int index) {
		return ((LayerEntry) this.layers.get(index)).erased;
	}
	
	public boolean isErasedByName(String name) {
		int index = this.indexOfName(name);
		// An unknown name counts as erased.
		return index < 0 ? true : ((LayerEntry) this.layers.get(index)).erased;				
	}
	
	public boolean isVisible(int index) {
		return ((LayerEntry) this.layers.get(index)).visible;
	}
	
	public boolean isVisibleByName(String name) {
		int index = this.indexOfName(name);
		if (index >= 0)
			return ((LayerEntry) this.layers.get(index)).visible;
		else
			return false;
	}
	
	public int getCount() {
		return this.layers.size();
	}
	
	public int getColor(int index) {
		return ((LayerEntry) this.layers.get(index)).color;
	}

	public int getLineType(int index) {
		return ((LayerEntry) this.layers.get(index)).lineType;
	}
	
	public float getWidth(int index) {
		return ((LayerEntry) this.layers.get(index)).width;
	}
									
	public String getName(int index) {
		// In simple mode, index 0 is reported as "White" whatever its stored name.
		if (this.simple && index == 0)
			return "White";
		return ((LayerEntry) this.layers.get(index)).name;
	}
	
	public int getCurrentColor() {
		return ((LayerEntry) this.layers.get(this.current)).color;
	}
	
	public int getCurrentLineType() {
		return ((LayerEntry) this.layers.get(this.current)).lineType;
	}
	
	public float getCurrentWidth() {
		return ((LayerEntry) this.layers.get(this.current)).width;
	}
	
	/**
	 * Selects the first layer with this colour and leaves current unchanged if none matches; when
	 * layer "0" precedes "White", both colour 1, index 0 wins.
	 */
	public void setCurrentByColor(int value) {
		if (!this.layers.isEmpty()) {
			int count = this.layers.size();
			for (int i = 0; i < count; ++i) {
				if (((LayerEntry) this.layers.get(i)).color == value) {
					this.current = i;
					return;
				}				
			}
		}
		return;
	}
	
	public int indexOfName(String name) {
		if (!this.layers.isEmpty()) {
			int count = this.layers.size();
			for (int i = 0; i < count; ++i) {
				if (((LayerEntry) this.layers.get(i)).name.compareToIgnoreCase(name) == 0)
					return i;
			}
		}
		return -1;
	}
	
	public static void clearSettings(Context context) {
		// Removes the per-index keys below the stored LAYER_COUNT, then the table-wide keys; with
		// no stored count nothing is touched.
		SharedPreferences settings = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
		int count = settings.getInt("LAYER_COUNT", 0);
		
		if (count > 0) {		
			SharedPreferences.Editor editor = settings.edit();
			for (int i = 0; i < count; ++i) {
				editor.remove("LAYER_NAME" + i);
				editor.remove("LAYER_COLOR" + i);
				editor.remove("LAYER_WIDTH" + i);
				editor.remove("LAYER_VISIBLE" + i);
				editor.remove("LAYER_LINETYPE" + i);
				editor.remove("LAYER_ERASE" + i);
				editor.remove("LAYER_ACTION" + i);
			}
			editor.remove("LAYER_COUNT");
			editor.remove("LAYER_CURRENT");
			editor.remove("LAYER_ACTION");
			editor.commit();
		}		
	}
	
	public void save(Context context, boolean rename) {
		// Clears first so a previously longer table leaves no stale per-index keys. Erased layers
		// are saved too; with rename only names, count and current are written, so the other keys
		// stay cleared. An empty table only clears.
		LayerTable.clearSettings(context);
		if (!this.layers.isEmpty()) {
			SharedPreferences settings = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			int count = this.layers.size();
			editor.putInt("LAYER_COUNT", count);
			editor.putInt("LAYER_CURRENT", this.current);
			for (int i = 0; i < count; ++i) {
				LayerEntry entry = (LayerEntry) this.layers.get(i);
				editor.putString("LAYER_NAME" + i, entry.name);
				if (!rename) editor.putInt("LAYER_COLOR" + i, entry.color);
				if (!rename) editor.putFloat("LAYER_WIDTH" + i, entry.width);
				if (!rename) editor.putInt("LAYER_LINETYPE" + i, entry.lineType);
				if (!rename) editor.putBoolean("LAYER_VISIBLE" + i, entry.visible);
				if (!rename) editor.putBoolean("LAYER_ERASE" + i, entry.erased);
			}
			editor.commit();
		}
	}
}
