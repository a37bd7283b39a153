/*
 * Holds a drawing's layers in a list, each with a name, color index, line width, line type,
 * visibility and an erased mark, together with the index of the current layer that color(),
 * lineWidth() and lineType() read. Names are kept unique ignoring case, since addLayer and both
 * renameLayer methods refuse a name that layerExists already finds. The set is written as a text
 * template, to a binary stream and to SharedPreferences, and the String constructor rebuilds it
 * from the text form. In simple mode only a marker is written, and the fixed color layers of
 * setupSimple are recreated on load. Erased layers stay in the list, so indexes do not shift, and
 * saveTemplate and saveOutput skip them.
 */
package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class LayerSet {
	private ArrayList<Layer> layers = new ArrayList<Layer>();
	public int currentLayer;
	public boolean isSimple;
	
	// default ctor, create zero layer template (current drawing)
	public LayerSet() {
		this(true);
	}
	
	// default ctor, create zero layer template
	public LayerSet(boolean setupZero) {
		// Without setupZero the set starts empty, and currentLayer 0 points at no layer until one
		// is added.
		if (setupZero) this.addLayer("0", 1, 1, true, 0);
		currentLayer = 0;
	}
	
	// deserialize from string format
	public LayerSet(String layerdef) {
		// Each [LAYER] line is followed by name, color, line type, width and visibility on the
		// next five lines, the order saveTemplate writes, hence the argument offsets 1, 2, 4, 5,
		// 3. A [CURRENT LAYER] line takes the index from the line after it. Scanning stops at
		// [SIMPLE LAYERS] or after the last line.
		String[] s = layerdef.split("\n");
		int i = 0;
		while (s[i].compareToIgnoreCase("[SIMPLE LAYERS]") != 0) {
			if (s[i].compareToIgnoreCase("[LAYER]") == 0) {
				this.addLayer(s[i+1], Integer.decode(s[i+2]), Float.parseFloat(s[i+4]), Boolean.parseBoolean(s[i+5]), Integer.decode(s[i+3]));
				i += 6;
			} else if (s[i].compareToIgnoreCase("[CURRENT LAYER]") == 0) {
				this.currentLayer = Integer.decode(s[i+1]);
				i += 2;
			} else i++;
			if (i >= s.length) break;
		}
		
		// i is below the length only when the loop stopped on [SIMPLE LAYERS]; layer "0" and the
		// 15 setupSimple layers are then appended, 16 in all when no [LAYER] came first.
		if (i < s.length) {		// simple template
			this.addLayer("0", 1, 1, true, 0);			// always create zero layer template
			isSimple = true;
			setupSimple();
		}
	}
	
	// setup user-defined layer set
	public void setupCustom() {
	}
	
	public void setupSimple() {
		isSimple = true;
		this.addLayer("White", 1, 1, true, 0);
		this.addLayer("Gray", 2, 1, true, 0);
		this.addLayer("Black", 0, 1, true, 0);
		this.addLayer("Red", 13, 1, true, 0);
		this.addLayer("Orange", 14, 1, true, 0);
		this.addLayer("Tan", 15, 1, true, 0);
		this.addLayer("Yellow", 4, 1, true, 0);
		this.addLayer("Bright Green", 5, 1, true, 0);
		this.addLayer("Green", 6, 1, true, 0);
		this.addLayer("Cyan", 7, 1, true, 0);
		this.addLayer("Teal", 8, 1, true, 0);
		this.addLayer("Blue", 9, 1, true, 0);
		this.addLayer("Dark Blue", 10, 1, true, 0);
		this.addLayer("Purple", 11, 1, true, 0);
		this.addLayer("Magenta", 12, 1, true, 0);
	}
	
	public boolean addLayer(String name, int color, float lineWeight, boolean visible, int lineType) {
		// Case-insensitive: "wall" is refused when "Wall" exists, and false is returned with
		// nothing added.
		if (layerExists(name) > -1) return false;
		else {
			layers.add(new Layer(name, color, lineWeight, visible, lineType));
			return true;
		}
	}
	
	public int getErasedCount() {
		int t = 0;
		int c = layers.size();
		for (int i = 0; i < c; i++) {
			if (layers.get(i).isErased == true) t++;
		}
		return t;
	}
	
	// pack data as string for inclusion in configs or templates
	public String saveTemplate() {
		String s = "[START LAYERS]\n";
		// In simple mode only the marker is written, since the String constructor rebuilds those
		// layers through setupSimple.
		if (isSimple) s += "[SIMPLE LAYERS]\n";
		else {
			int c = layers.size();
			for (int i = 0; i < c; i++) {
				if (layers.get(i).isErased) continue;
				s += "[LAYER]\n";
				s += layers.get(i).name + "\n";
				s += layers.get(i).colorIndex + "\n";
				s += layers.get(i).lineType + "\n";
				s += layers.get(i).lineWidth + "\n";
				s += layers.get(i).visible + "\n";
			}
		}
		s += "[END LAYERS]\n";
		return s;
	}
	
	// pack data for binary file (returns indexes of erased layers)
	public int[] saveOutput(DataOutputStream dos) {
		int cLayerOff = 0;
		// Sized up front so that each erased index fits; if the stream throws, {-1} is returned
		// instead.
		int[] erased = new int[getErasedCount()];
		try {
			if (isSimple) dos.writeChars("SLYR");
			else {
				// erased layers are skipped, cLayerOff counts those before the current layer
				int c = layers.size();
				for (int i = 0, t = 0; i < c; i++) {
					if (layers.get(i).isErased) {
						erased[t] = i;
						t++;
						if (i < currentLayer) cLayerOff++;
						continue;
					}
					// Each layer record is the tag, the name length as an int, the name as
					// two-byte chars, then color, line type, width and visibility.
					dos.writeChars("LAYR");
					dos.writeInt(layers.get(i).name.length());
					dos.writeChars(layers.get(i).name);
					dos.writeInt(layers.get(i).colorIndex);
					dos.writeInt(layers.get(i).lineType);
					dos.writeFloat(layers.get(i).lineWidth);
					dos.writeBoolean(layers.get(i).visible);
				}
			}
			dos.writeChars("CLYR");
			// Example: with layers 0 to 4, layers 1 and 3 erased and current layer 4, cLayerOff is
			// 2, so 2 is written, the position of layer 4 among the three layers saved.
			dos.writeInt(currentLayer - cLayerOff);	// adjust index
		} catch (IOException e) {
			return new int[]{-1};
		}
		return erased;
	}
	
	public int count() {
		return layers.size();
	}
	
	public int color() {
		// currentLayer must index an existing layer, or get throws.
		return (layers.get(currentLayer).colorIndex);
	}
	
	public float lineWidth() {
		return (layers.get(currentLayer).lineWidth);
	}
	
	public int lineType() {
		return (layers.get(currentLayer).lineType);
	}
	
	public String getName(int i) {
		// zero layer is a special case (always white)
		if (isSimple && i == 0) return "White";
		return layers.get(i).name;
	}
	
	public int getColor(int i) {
		return layers.get(i).colorIndex;
	}
	
	public float getLineWidth(int i) {
		return layers.get(i).lineWidth;
	}
	
	public int getLineType(int i) {
		return layers.get(i).lineType;
	}
	
	public boolean getVisibility(int i) {
		return (layers.get(i).visible);
	}
	
	public boolean getErased(int i) {
		return (layers.get(i).isErased);
	}
	
	public boolean getVisibility(String layerName) {
		int i = layerExists(layerName);
		if (i > -1) return (layers.get(i).visible);
		return false;
	}
	
	public boolean getErased(String layerName) {
		int i = layerExists(layerName);
		if (i > -1) return (layers.get(i).isErased);
		// An unknown name counts as erased, whereas getVisibility(String) reports it as hidden.
		return true;
	}
	
	public boolean renameLayer(int layerIndex, String newName) {
		// Unlike renameLayer(String), there is no guard for layer "0" here; a change of case only,
		// such as "wall" to "Wall", fails because layerExists finds the layer itself.
		if (layerExists(newName) > -1) return false;
		else {
			layers.get(layerIndex).name = newName;
			return true;
		}
	}
	
	public boolean renameLayer(String oldName, String newName) {
		int layerIndex = layerExists(oldName);
		if (layerIndex == -1 || "0".equals(oldName)) return false;
		else {
			if (layerExists(newName) > -1) return false;
			else {
				layers.get(layerIndex).name = newName;
				return true;
			}
		}
	}
	
	public boolean changeColorDXF(int layerIndex, int ci) {
		// Stores PaintPalette.paintIndexOf(ci) instead of ci itself, unlike changeColor.
		layers.get(layerIndex).colorIndex = PaintPalette.paintIndexOf(ci);
		return true;
	}
	
	public boolean changeColor(int layerIndex, int ci) {
		layers.get(layerIndex).colorIndex = ci;
		return true;
	}
	
	public boolean changeColor(String layerName, int ci) {
		int layerIndex = layerExists(layerName);
		if (layerIndex == -1) return false;
		else {
			layers.get(layerIndex).colorIndex = ci;
			return true;
		}
	}
	
	public boolean changeLineWidth(int layerIndex, float lweight) {
		layers.get(layerIndex).lineWidth = lweight;
		return true;
	}
	
	public boolean changeLineWidth(String layerName, float lweight) {
		int layerIndex = layerExists(layerName);
		if (layerIndex == -1) return false;
		else {
			layers.get(layerIndex).lineWidth = lweight;
			return true;
		}
	}
	
	public boolean changeLineType(int layerIndex, int lineType) {
		layers.get(layerIndex).lineType = lineType;
		return true;
	}
	
	public boolean changeLineType(String layerName, int lineType) {
		int layerIndex = layerExists(layerName);
		if (layerIndex == -1) return false;
		else {
			layers.get(layerIndex).lineType = lineType;
			return true;
		}
	}
	
	public boolean changeVisibility(int layerIndex, boolean visible) {
		// Returns true only when the flag actually changes, so false covers no change and, in the
		// String form, an unknown name.
		if (layers.get(layerIndex).visible == visible) return false;
		else {
			layers.get(layerIndex).visible = visible;
			return true;
		}
	}
	
	public boolean changeVisibility(String layerName, boolean visible) {
		int layerIndex = layerExists(layerName);
		if (layerIndex == -1) return false;
		else if (layers.get(layerIndex).visible == visible) return false;
		else {
			layers.get(layerIndex).visible = visible;
			return true;
		}
	}
	
	public boolean changeErase(int layerIndex, boolean val) {
		// Only marks the layer; it stays in the list, so later indexes keep their meaning.
		layers.get(layerIndex).isErased = val;
		return true;
	}
	
	public boolean changeErase(String layerName, boolean val) {
		int layerIndex = layerExists(layerName);
		if (layerIndex == -1) return false;
		else {
			layers.get(layerIndex).isErased = val;
			return true;
		}
	}
	
	public void setByColor(int index) {
		if (layers.isEmpty()) return;
		int c = layers.size();
		for (int i = 0; i < c; i++) {
			// The first layer with that color wins, and nothing changes when none has it; in
			// simple mode color 1 matches layer "0" before "White".
			if (layers.get(i).colorIndex == index) {
				currentLayer = i;
				return;
			}
		}
	}
	
	// return layer index if it exists
	public int layerExists(String name) {
		if (layers.isEmpty()) return -1;
		int c = layers.size();
		for (int i = 0; i < c; i++) {
			if (layers.get(i).name.compareToIgnoreCase(name) == 0) return i;
		}
		return -1;
	}
	
	public void cacheLayers(Context context, boolean saveName) {
		// Old keys are removed first, so a set with fewer layers than the last cached one leaves
		// no stale entries; an empty set only clears.
		clearCache(context);
		if (layers.isEmpty()) return;
		SharedPreferences settings = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
		
		int c = layers.size();
		editor.putInt("LAYER_COUNT", c);
		editor.putInt("LAYER_CURRENT", currentLayer);
		for (int i = 0; i < c; i++) {
			Layer layer = layers.get(i);
			editor.putString("LAYER_NAME" + i, layer.name);
			// With saveName true, only names, the count and the current index are stored.
			if (!saveName) editor.putInt("LAYER_COLOR" + i, layer.colorIndex);
			if (!saveName) editor.putFloat("LAYER_WIDTH" + i, layer.lineWidth);
			if (!saveName) editor.putInt("LAYER_LINETYPE" + i, layer.lineType);
			if (!saveName) editor.putBoolean("LAYER_VISIBLE" + i, layer.visible);
			if (!saveName) editor.putBoolean("LAYER_ERASE" + i, layer.isErased);
		}
		editor.commit();
	}
	
	public void clearCache(Context context) {
		SharedPreferences settings = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
		// The stored count tells how many indexed keys to remove, so keys beyond it are left
		// alone; LAYER_ACTION keys, which cacheLayers never writes, are removed too.
		int c = settings.getInt("LAYER_COUNT", 0);
		if (c > 0) {
			SharedPreferences.Editor editor = settings.edit();
			for (int i = 0; i < c; i++) {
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
	
	// storage struct
	public class Layer {
		public String name;
		public int colorIndex;
		public float lineWidth;
		public boolean visible, isErased;
		public int lineType;								// continuous, etc...
		
		public Layer() {
			isErased = false;
		}
		public Layer(String name, int colorIndex, float lineWidth, boolean visible, int lineType) {
			this.name = name;
			this.colorIndex = colorIndex;
			this.lineWidth = lineWidth;
			this.visible = visible;
			this.lineType = lineType;
			isErased = false;
		}
	}
}
