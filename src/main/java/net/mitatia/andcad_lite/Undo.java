package net.mitatia.andcad_lite;

import java.util.ArrayList;

/**
 * Linear undo/redo history. index is the last applied item (-1 means none); redoMax is the last
 * item that redo may reach.
 */
public class Undo {

	// UndoItems
	public class UndoItem {
		public int action;
		public int elementId[], coordIndex[];
		public float xOffset, yOffset;
		public float extra[]; // Generic use float array

		// TEXT Editing elements
		public String txtString;
		public float txtHeight, zoomFactor;

		public UndoItem() {
		}

		// Uniform Undo:	[int element id]
		public UndoItem(int action_id, int element_id) {
			action = action_id;
			elementId = new int[] { element_id };
		}

		// Uniform Undo:	[int[] element ids]
		public UndoItem(int action_id, int element_id[]) {
			action = action_id;
			elementId = (int[]) element_id.clone();
		}

		// Movement Undo:	[int[] element ids] (x pos) (y pos)
		public UndoItem(int action_id, int element_id[], float x, float y) {
			action = action_id;
			elementId = (int[]) element_id.clone();
			xOffset = x;
			yOffset = y;
		}

		// Scaling Undo:	[int[] element ids] (x pos, y pos) (float[] extra values)
		public UndoItem(int action_id, int element_id[], float x, float y, float absolute[]) {
			action = action_id;
			elementId = (int[]) element_id.clone();
			xOffset = x;
			yOffset = y;
			extra = (float[]) absolute.clone();
		}

		// Copy/Delete Undo:	[int[] element ids] (int[] Setindices)
		public UndoItem(int action_id, int element_id[], int setid[]) {
			action = action_id;
			elementId = (int[]) element_id.clone();
			coordIndex = (int[]) setid.clone();
		}

		// Vertex Movement Undo:	[int[] element ids] [int vertex ids] (x pos) (y pos)
		public UndoItem(int action_id, int element_id[], int vertex_ids[], float x, float y) {
			action = action_id;
			elementId = (int[]) element_id.clone();
			coordIndex = (int[]) vertex_ids.clone();
			xOffset = x;
			yOffset = y;
		}

		// PanZoom Undo (x) (y) (scale factor)
		public UndoItem(int action_id, float x, float y, float scale) {
			action = action_id;
			xOffset = x;
			yOffset = y;
			zoomFactor = scale;
		}

		// TextEdit Undo (element id) (string) (height)
		public UndoItem(int action_id, int element_id, String txt, float txt_height) {
			action = action_id;
			elementId = new int[] { element_id };
			txtString = txt;
			txtHeight = txt_height;
		}

	}

	// Undo List
	private ArrayList<UndoItem> items = new ArrayList<UndoItem>();
	private int index = -1;
	private int redoMax = -1;
	/**
	 * These action codes are stored in UndoItem.action.
	 */
	public static final int ADD = 0, MODIFY = 1, MOVE = 2, DELETE = 3, LAYERMODE = 4, PANZOOM = 5,
		LAYERPAINTER = 6, TEXTEDIT = 7, COPY = 8, ROTATE = 9, SCALE = 10, BREAK = 11;
	/**
	 * Counts consecutive undo/redo calls that returned null. Any successful call resets it to 0.
	 */
	public int blankUndoCount = 0;
	public boolean saved = true;

	// Initializes Undo (via constructor)
	public Undo() {
	}

	// Adds an item to Undo list
	public void addUndo(UndoItem item) {
		saved = false;
		// After undos, the next slot is overwritten, not inserted. Stale items past it stay in the
		// list but are cut off by redoMax.
		if (index == items.size() - 1) {
			items.add(item);
		} else {
			items.set(index + 1, item);
		}
		index++;
		// A new action discards the redo branch. Example: with 5 items, undo twice (index 2), then
		// add: index 3, redoMax 3, so the old item 4 is unreachable.
		redoMax = index;
		blankUndoCount = 0;
	}

	// Grabs current Undo item
	public UndoItem getUndo() {
		UndoItem uItem = null;
		if (index > -1) {
			saved = false;
			uItem = (UndoItem) items.get(index);
			index--;
			blankUndoCount = 0;
		} else {
			blankUndoCount++;
		}
		return uItem;
	}

	// Grabs current Redo item
	public UndoItem getRedo() {
		UndoItem uItem = null;
		// Both bounds are needed, because the list can hold stale entries beyond redoMax.
		if (index < items.size() - 1 && index < redoMax) {
			saved = false;
			index++;
			uItem = (UndoItem) items.get(index);
			blankUndoCount = 0;
		} else {
			blankUndoCount++;
		}
		return uItem;
	}

}
