/*
 * Keeps a drawing's elements in a list, keeps a selection of them by list index, and applies edits
 * to the selected ones. Elements come from a tag-per-record text format parsed in the constructor.
 * They go out through each element's own saveOutput, which skips erased elements and those on
 * erased layers. The selection is a map from element index to grab state plus a list of the same
 * indices in selection order. Editing a node takes two calls: selectNode with addNodeIndex true
 * records each grab, then modifyComplete applies the drag and resets the states.
 */
package net.mitatia.andcad_lite;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.mitatia.common.Helpers;
import net.mitatia.common.math;

public class ElementSet 
{	
	/**
	 * Grab state of a selected element with nothing grabbed; every new selection starts here and
	 * modifyComplete returns each entry to it.
	 */
	public static final int NONE = -3;
	/**
	 * Grab state meaning the whole element moves; states 0 to vertexCount-1 mean one vertex, and
	 * vertexCount plus k means the midpoint of the segment that starts at vertex k.
	 */
	public static final int MOVE_NODE = -1;
	
    /**
     * Indices into this list serve as keys for the selection and for undo items; in this class
     * elements are only appended or flagged erased, which keeps stored indices valid, and clear
     * drops them all.
     */
    public ArrayList<Element> elements = new ArrayList<Element>();
	/**
	 * Maps element index to its grab state.
	 */
	public HashMap<Integer,Integer> selectedIndexes = new HashMap<Integer,Integer>();
	/**
	 * Holds the same indices as the map's keys, in the order they were selected; loops walk this
	 * list but are bounded by selectionCount, so the two must stay equal in size.
	 */
	public ArrayList<Integer> selectedKeys = new ArrayList<Integer>();
	
	public ElementSet()
	{
	}
	
	/**
	 * Parses newline-separated records: a tag line matched ignoring case, then a layer line read
	 * with Integer.decode, then a fixed count of value lines. Lines that are not a known tag are
	 * skipped one at a time; a record cut short throws ArrayIndexOutOfBoundsException and a bad
	 * number throws NumberFormatException.
	 */
	public ElementSet(String readData)
	{
		this();
		String[] lines;
		
		lines = readData.split("\n");
		for(int i = 0; i < lines.length;)
		{
			
			if (lines[i].compareToIgnoreCase("[LINE]") == 0)
			{
				elements.add(new Element(0,
						Integer.decode(lines[i+1]).intValue(),
						Float.parseFloat(lines[i+2]),
						Float.parseFloat(lines[i+3]),
						Float.parseFloat(lines[i+4]),
						Float.parseFloat(lines[i+5])));
				i += 6;
			}
			else if (lines[i].compareToIgnoreCase("[RECTANGLE]") == 0)
			{
				// A rectangle record holds two corners, expanded into four vertices of a closed
				// type 7 element; e.g. corners (0,0) and (10,5) become (0,0), (10,0), (10,5),
				// (0,5).
				int layer = Integer.decode(lines[i+1]).intValue();
				float[] fX = new float[4];
				float[] fY = new float[4];
				fX[0] = Float.parseFloat(lines[i+2]);
				fX[3] = Float.parseFloat(lines[i+2]);
				fY[0] = Float.parseFloat(lines[i+3]);
				fY[1] = Float.parseFloat(lines[i+3]);
				fX[1] = Float.parseFloat(lines[i+4]);
				fX[2] = Float.parseFloat(lines[i+4]);
				fY[2] = Float.parseFloat(lines[i+5]);
				fY[3] = Float.parseFloat(lines[i+5]);
				elements.add(new Element(7,
						layer,
						4,
						fX,
						fY,null, true));
				i += 6;
			}
			else if (lines[i].compareToIgnoreCase("[CIRCLE]") == 0)
			{
				elements.add(new Element(2,
						Integer.decode(lines[i+1]).intValue(),
						Float.parseFloat(lines[i+2]),
						Float.parseFloat(lines[i+3]),
						Float.parseFloat(lines[i+4]),
						Float.parseFloat(lines[i+5])));
				i += 6;
			}
			else if (lines[i].compareToIgnoreCase("[ANDTEXT]") == 0)
			{
				elements.add(new Element(5,
						Integer.decode(lines[i+1]).intValue(),
						Float.parseFloat(lines[i+2]),
						Float.parseFloat(lines[i+3]),
						lines[i+4],
						Float.parseFloat(lines[i+5])));
				i += 6;
			}
			else if (lines[i].compareToIgnoreCase("[NOTES]") == 0)
			{
				// Notes take five lines, the fifth being the text, and the last value is fixed at
				// 0.
				elements.add(new Element(6,
						Integer.decode(lines[i+1]).intValue(),
						Float.parseFloat(lines[i+2]),
						Float.parseFloat(lines[i+3]),
						lines[i+4],
						0.0f));
				i += 5;
			}
            else if (lines[i].compareToIgnoreCase("[ARC]") == 0)
            {
                    // Arc records are the longest: a layer plus eight numbers, ten lines in all.
                    elements.add(new Element(4,
                                    Integer.decode(lines[i+1]).intValue(),
                                    Float.parseFloat(lines[i+2]),
                                    Float.parseFloat(lines[i+3]),
                                    Float.parseFloat(lines[i+4]),
                                    Float.parseFloat(lines[i+5]),
                                    Float.parseFloat(lines[i+6]),
                                    Float.parseFloat(lines[i+7]),
                                    Float.parseFloat(lines[i+8]),
                                    Float.parseFloat(lines[i+9])));
                    i += 10;
            }
			else
				i++;		
		}
	}

	/**
	 * For each element, counts the erased layers numbered below its layer and passes that count to
	 * the element's saveOutput. An element on an erased layer, or one flagged erased, is not
	 * written. Example: erasedLayers {1, 3} gives an element on layer 4 an offset of 2 and drops
	 * one on layer 3.
	 */
	public void saveOutput(DataOutputStream dos, int[] erasedLayers)
	{
		int layerOffset = 0;
		int elementSize = elements.size();
		int erlSize = erasedLayers.length;
		for(int e = 0; e < elementSize; e++)
		{
			Element cCopy = elements.get(e);
			layerOffset = 0;
			if (erlSize > 0)
			{			
				for(int i = 0; i < erlSize; i++)
				{
					if (erasedLayers[i] < cCopy.layerIndex)
						layerOffset++;
					else if (erasedLayers[i] == cCopy.layerIndex)
					{
						// Breaking at once stops later entries from incrementing the -1 marker
						// back into a valid offset.
						layerOffset = -1;
						break;
					}
				}
			}
			if (layerOffset > -1 && !cCopy.isErased)
				cCopy.saveOutput(dos, layerOffset);
		}
	
	}
	/**
	 * Empties the element list, removing all elements;
	 */
	public void clear()
	{
		elements.clear();
	}

	public Element get(int index)
	{
		return elements.get(index);
	}
	
	public int size()
	{
		return elements.size();
	}
	
	public void add(Element newElement)
	{
		elements.add(newElement);
	}
	
	/**
	 * Selects an element by its index. (The key is the value stored in the hash map for use by other routines, i.e. not System.HashCode(), but the key should be absolute to the element list.)
	 * @param key	Element index to select.
	 */
	public void addToSelection(int key)
	{
		// Duplicates are ignored, so each index appears only once in selectedKeys.
		if (!isSelected(key))
		{
			selectedIndexes.put(key, NONE);
			selectedKeys.add(key);
		}
	}
	/**
	 * Removes an element from being selected by its index
	 * @param index		Element index to remove.
	 */
	public void removeFromSelection(int index)
	{
		if (selectedIndexes.containsKey(index))
		{
			selectedIndexes.remove(index);
			
			for(int i = 0; i < selectedKeys.size(); i++)
			{
				// Compares unboxed int values; remove(i) with an int argument removes by position,
				// not by value.
				if (selectedKeys.get(i) == index)
				{
					selectedKeys.remove(i);
					return;
				}
			}
		}
	}
	public boolean isSelected(int index)
	{
		return selectedIndexes.containsKey(index);
	}
	/**
	 * Removes all items from the selection set
	 */
	public void clearSelection()
	{
		selectedIndexes.clear();
		selectedKeys.clear();
	}
	
	/**
	 * @return	Number of objects in the selection set.
	 */
	public int selectionCount()
	{
		return selectedIndexes.size();
	}
	
	/**
	 * Shifts every entry of each selected element's x and y arrays; the selection and grab states
	 * are left as they are.
	 */
	public void moveSelectedElements(float x, float y)
	{
		if (selectionCount() <= 0) return;
		for(int i = 0; i < selectionCount(); i++)
		{
			Element eCopy = elements.get(selectedKeys.get(i));
			int c = eCopy.x.length;
			for(int vertex = 0; vertex < c; vertex++)
			{
				eCopy.x[vertex] += x;
				eCopy.y[vertex] += y;
			}
		}
	}
	
	/**
	 * Appends an offset clone of each selected element and returns the new indices in selection
	 * order, or null when nothing is selected. The selection still points at the originals.
	 * Example: with 10 elements and 2 selected, the result is {10, 11}.
	 */
	public int[] copySelectedElements(float x, float y)
	{
		if (selectionCount() <= 0) return null;
		int[] copyIndexes = new int[selectionCount()];
		Element eNew;
		for(int i = 0; i < selectionCount(); i++)
		{
			eNew = new Element(); 
			eNew.clone(elements.get(selectedKeys.get(i)));
			int c = eNew.x.length;
			for(int vertex = 0; vertex < c; vertex++)
			{
				eNew.x[vertex] += x;
				eNew.y[vertex] += y;
			}
			elements.add(eNew);
			copyIndexes[i] = elements.size()-1;
		}
		return copyIndexes;
	}
	
	/**
	 * Each vertex goes through math.rotatePoint with the same base point and two reference points;
	 * the first two entries of the result replace the vertex.
	 */
	public void rotateSelectedElements(float bx, float by, float x1, float y1, float x2, float y2)
	{
		if (selectionCount() <= 0) return;
		for(int i = 0; i < selectionCount(); i++)
		{
			Element eCopy = elements.get(selectedKeys.get(i));
			
			for(int vertex = 0; vertex < eCopy.x.length; vertex++)
			{
				float fp[] = math.rotatePoint(bx, by, x1, y1, x2, y2, eCopy.x[vertex], eCopy.y[vertex]);
				eCopy.x[vertex] = fp[0];
				eCopy.y[vertex] = fp[1];
			}
		}
	}
	/**
	 * Applies the same per-vertex rotation to explicit element indices instead of the selection; a
	 * null or empty array does nothing.
	 */
	public void rotateElements(int[] elementIDs, float bx, float by, float x1, float y1, float x2, float y2)
	{
		if (elementIDs == null || elementIDs.length <= 0) return;
		int cID;
		for(int i = 0; i < elementIDs.length; i++)
		{
			cID = elementIDs[i];
			Element eCopy = elements.get(cID);
			
			for(int vertex = 0; vertex < eCopy.x.length; vertex++)
			{
				float fp[] = math.rotatePoint(bx, by, x1, y1, x2, y2, eCopy.x[vertex], eCopy.y[vertex]);
				eCopy.x[vertex] = fp[0];
				eCopy.y[vertex] = fp[1];
			}
		}
	}
	/**
	 * Works like rotateSelectedElements, but each vertex goes through math.scalePoint instead.
	 */
	public void scaleSelectedElements(float bx, float by, float x1, float y1, float x2, float y2)
	{
		if (selectionCount() <= 0) return;
		float fp[];
		for(int i = 0; i < selectionCount(); i++)
		{
			Element eCopy = elements.get(selectedKeys.get(i));
			for(int vertex = 0; vertex < eCopy.x.length; vertex++)
			{
				fp = math.scalePoint(bx, by, x1, y1, x2, y2, eCopy.x[vertex], eCopy.y[vertex]);
				eCopy.x[vertex] = fp[0];
				eCopy.y[vertex] = fp[1];
			}
		}
	}
	/**
	 * Explicit-index counterpart of scaleSelectedElements; a null or empty array does nothing.
	 */
	public void scaleElements(int[] elementIDs, float bx, float by, float x1, float y1, float x2, float y2)
	{
		if (elementIDs == null || elementIDs.length <= 0) return;
		int cID;
		float fp[];
		for(int i = 0; i < elementIDs.length; i++)
		{
			cID = elementIDs[i];
			Element eCopy = elements.get(cID);
			
			for(int vertex = 0; vertex < eCopy.x.length; vertex++)
			{
				fp = math.scalePoint(bx, by, x1, y1, x2, y2, eCopy.x[vertex], eCopy.y[vertex]);
				eCopy.x[vertex] = fp[0];
				eCopy.y[vertex] = fp[1];
			}
		}
	}
	
	/**
	 * Replaces each selected type 7 element with one element per segment: type 0 where the bulge
	 * is 0, and type 4 carrying the bulge otherwise. The closing segment is added when isClosed.
	 * The source is flagged erased rather than removed, so indices stay valid. Returns null when
	 * no selected element is type 7.
	 */
	public Undo.UndoItem breakSelectedPolys()
	{
		if (selectionCount() <= 0) return null;
		// UndoItem is an inner class, so an Undo instance is needed to create it.
		Undo.UndoItem uItem = new Undo().new UndoItem();
		// coordIndex collects the new pieces' indices and elementId the erased sources, while
		// extra[1] and extra[0] count them. Both arrays start with one slot: the first entry fills
		// it and each later one grows the array by one.
		uItem.coordIndex = new int[1];
		uItem.elementId = new int[1];
		uItem.extra = new float[]{0,0};
		for(int i = 0; i < selectionCount(); i++)
		{
			Element eCopy = elements.get(selectedKeys.get(i));
			if (eCopy.elementType != 7)
				continue;
			
			// An open element of n vertices yields n-1 pieces; e.g. 3 vertices give 2 pieces, or 3
			// when closed.
			for(int vertex = 0; vertex < eCopy.vertexCount-1; vertex++)
			{
				if (eCopy.b[vertex] == 0.0f)
					elements.add(new Element(0,
							eCopy.layerIndex,
							eCopy.x[vertex],
							eCopy.y[vertex],
							eCopy.x[vertex+1],
							eCopy.y[vertex+1]));
				else
				{
					elements.add(new Element(4,
							eCopy.layerIndex,
							eCopy.x[vertex],
							eCopy.y[vertex],
							eCopy.x[vertex+1],
							eCopy.y[vertex+1],
							eCopy.b[vertex]));
				}
				if (uItem.extra[1] > 0)
					uItem.coordIndex = Helpers.resizeIntArray(uItem.coordIndex, uItem.coordIndex.length+1);
				uItem.coordIndex[uItem.coordIndex.length-1] = elements.size()-1;
				uItem.extra[1]++;
			}
			if (eCopy.isClosed)
			{
				if (eCopy.b[eCopy.vertexCount-1] == 0.0f)
					elements.add(new Element(0,
							eCopy.layerIndex,
							eCopy.x[eCopy.vertexCount-1],
							eCopy.y[eCopy.vertexCount-1],
							eCopy.x[0],
							eCopy.y[0]));
				else
				{
					elements.add(new Element(4,
							eCopy.layerIndex,
							eCopy.x[eCopy.vertexCount-1],
							eCopy.y[eCopy.vertexCount-1],
							eCopy.x[0],
							eCopy.y[0],
							eCopy.b[eCopy.vertexCount-1]));
				}
				if (uItem.extra[1] > 0)
					uItem.coordIndex = Helpers.resizeIntArray(uItem.coordIndex, uItem.coordIndex.length+1);
				uItem.coordIndex[uItem.coordIndex.length-1] = elements.size()-1;
				uItem.extra[1]++;
			}
			eCopy.isErased = true;
			if (uItem.extra[0] > 0)
				uItem.elementId = Helpers.resizeIntArray(uItem.elementId, uItem.elementId.length+1);
			uItem.elementId[uItem.elementId.length-1] = selectedKeys.get(i);
			uItem.extra[0]++;
		}
		if (uItem.extra[0] > 0)
			return uItem;
		return null;
	}
	
	/**
	 * Without addNodeIndex, returns the nearestNode result with the smallest third entry over all
	 * selected elements, or {0, 0, 9999999} when nothing is selected. With it, records grab states
	 * for selected elements that have a node exactly at (x, y), and returns null. The match uses
	 * float equality, so only coordinates produced by the same calculations hit.
	 */
	public float[] selectNode(float x, float y, boolean addNodeIndex)
	{
		float result[] = new float[]{0,0,9999999.0f};
		if (!addNodeIndex)
		{
			float temp[];
			for(int element = 0; element < selectedKeys.size(); element++)
			{
				Element eCopy = elements.get(selectedKeys.get(element));
				temp = eCopy.nearestNode(x, y);
				if (temp[2] < result[2])
					result = temp;
			}
			return result;
		}
		else
		{
			for(int element = 0; element < selectedKeys.size(); element++)
			{
				Element eCopy = elements.get(selectedKeys.get(element));
                boolean gotOne = false;
				for(int node = 0; node < eCopy.vertexCount; node++)
				{
					if (eCopy.x[node] == x && eCopy.y[node] == y)
					{
						// A type 2 element grabbed at vertex 0 and a type 4 element grabbed at
						// vertex 3 move whole; any other vertex is grabbed alone.
						if (eCopy.elementType == 2 && node == 0)
							selectedIndexes.put(selectedKeys.get(element), MOVE_NODE);
                        else if (eCopy.elementType == 4 && node == 3)
                            selectedIndexes.put(selectedKeys.get(element), MOVE_NODE);
						else
							selectedIndexes.put(selectedKeys.get(element), node);
                        gotOne = true;
                        break;
					}
				}
                // Elements with no match keep their earlier grab state.
                if (!gotOne)
                {
                    if (eCopy.elementType == 0)
                    {
                        float tx, ty;
                        // Grabbing a type 0 element at its midpoint also moves it whole.
                        tx = (eCopy.x[0] + eCopy.x[1]) * 0.5f;
                        ty = (eCopy.y[0] + eCopy.y[1]) * 0.5f;
                        if (tx == x && ty == y)
                            selectedIndexes.put(selectedKeys.get(element), MOVE_NODE);
                    }
                    else if (eCopy.elementType == 7 && eCopy.vertexCount > 1)
                    {
                        float[] mid;
                        for(int node = 1; node < eCopy.vertexCount; node++)
                        {
                            mid = Element.polyArcMidPoint(eCopy.x[node-1],
                                    eCopy.y[node-1],
                                    eCopy.x[node],
                                    eCopy.y[node],
                                    eCopy.b[node-1]);
                            if (mid[0] == x && mid[1] == y)
                            {
                                // The midpoint of segment node-1 maps to state vertexCount + node
                                // - 1, which modifyComplete turns back into the segment's start
                                // index.
                                selectedIndexes.put(selectedKeys.get(element), eCopy.vertexCount + node - 1);
                                gotOne = true;
                                break;
                            }
                        }
                        if (!gotOne && eCopy.isClosed)
                        {
                            // The closing segment, from the last vertex back to vertex 0, gets the
                            // highest state, vertexCount*2-1; for 4 vertices that is 7.
                            mid = Element.polyArcMidPoint(eCopy.x[eCopy.vertexCount-1],
                                    eCopy.y[eCopy.vertexCount-1],
                                    eCopy.x[0],
                                    eCopy.y[0],
                                    eCopy.b[eCopy.vertexCount-1]);
                            if (mid[0] == x && mid[1] == y)
                                selectedIndexes.put(selectedKeys.get(element), eCopy.vertexCount*2-1);
                        }
                    }
                }
			}
		}
		return null;
	}
	
	public void modifyComplete(float mx, float my)
	{
		for(int element = 0; element < selectedKeys.size(); element++)
		{
			// Every key in selectedKeys must also be in the map, since the stored value is unboxed
			// into an int.
			int selectIndex = selectedIndexes.get(selectedKeys.get(element));
			if (selectIndex == NONE) continue;
			Element mCopy = elements.get(selectedKeys.get(element));
			if (selectIndex == MOVE_NODE)
			{
				// move whole element
				for(int vertex = 0; vertex < mCopy.vertexCount; vertex++)
				{
					// Moves vertexCount vertices, whereas moveSelectedElements walks the full
					// array length.
					mCopy.x[vertex] += mx;
					mCopy.y[vertex] += my;
				}
			}
			else if (selectIndex < mCopy.vertexCount)
			{
				// move single vertex
				mCopy.x[selectIndex] += mx;
				mCopy.y[selectIndex] += my;
			}
			else
			{
				/*
				 * segment midpoint select
				 *  - if segment is straight, move both of its end points
				 *  - if segment is an arc, move its mid point and store the new bulge value
				 */
				selectIndex -= mCopy.vertexCount;
				// Example: state 7 on a 4-vertex element gives segment 3, and its end index 4
				// wraps to 0.
				int point = selectIndex+1;
				if (point >= mCopy.vertexCount)
					point = 0;
				if (mCopy.b[selectIndex] == 0.0f)
				{
					mCopy.x[selectIndex] += mx;
					mCopy.y[selectIndex] += my;
					mCopy.x[point] += mx;
					mCopy.y[point] += my;
				}
				else
				{
					// For an arc segment the endpoints stay put; its midpoint moves by the offset
					// and the bulge is recomputed through the start, the moved midpoint and the
					// end.
					float[] mid = Element.polyArcMidPoint(mCopy.x[selectIndex],
							mCopy.y[selectIndex],
							mCopy.x[point],
							mCopy.y[point],
							mCopy.b[selectIndex]);
					mCopy.b[selectIndex] = Element.calculateBulge(mCopy.x[selectIndex],
							mCopy.y[selectIndex],
							mid[0] + mx,
							mid[1] + my,
							mCopy.x[point],
							mCopy.y[point]);
				}
				
			}
			// Resetting means a later modifyComplete without a new selectNode leaves this element
			// alone.
			selectedIndexes.put(selectedKeys.get(element), NONE);
		}
	}
}
