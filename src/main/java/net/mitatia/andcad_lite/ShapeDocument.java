package net.mitatia.andcad_lite;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.mitatia.util.Geometry;

public final class ShapeDocument {
	public ArrayList shapes = new ArrayList();
	
	public HashMap selectedHandles = new HashMap();   // Maps shape indexes to selected handles
	public ArrayList selectedIndices = new ArrayList();

	// Creates an empty document
	public ShapeDocument() {}
	
	// Creates a document by parsing the given text buffer
	public ShapeDocument(String dataText) {
		this();

		String[] textLines = dataText.split("\n");
		int textIndex = 0;
		// Loop until we reach the end of the data buffer
		do {
			// Process each shape object line by line
			if (textLines[textIndex].compareToIgnoreCase("[LINE]") == 0) {
				shapes.add(new Shape(Shape.LINE, Integer.decode(textLines[textIndex+1]),
						Float.parseFloat(textLines[textIndex+2]), Float.parseFloat(textLines[textIndex+3]),
						Float.parseFloat(textLines[textIndex+4]), Float.parseFloat(textLines[textIndex+5])));
				textIndex = textIndex + 6;
			} else if (textLines[textIndex].compareToIgnoreCase("[RECTANGLE]") == 0) {
				int layer = Integer.decode(textLines[textIndex+1]);
				float rx[] = new float[4], ry[] = new float[4];
				rx[0] = rx[3] = Float.parseFloat(textLines[textIndex+2]);
				ry[0] = ry[1] = Float.parseFloat(textLines[textIndex+3]);
				rx[1] = rx[2] = Float.parseFloat(textLines[textIndex+4]);
				ry[2] = ry[3] = Float.parseFloat(textLines[textIndex+5]);
				shapes.add(new Shape(Shape.POLY, layer, 4, rx, ry, null, true));
				textIndex = textIndex + 6;
			} else if (textLines[textIndex].compareToIgnoreCase("[CIRCLE]") == 0) {
				shapes.add(new Shape(Shape.CIRCLE, Integer.decode(textLines[textIndex+1]),
						Float.parseFloat(textLines[textIndex+2]), Float.parseFloat(textLines[textIndex+3]),
						Float.parseFloat(textLines[textIndex+4]), Float.parseFloat(textLines[textIndex+5])));
				textIndex = textIndex + 6;
			} else if (textLines[textIndex].compareToIgnoreCase("[ANDTEXT]") == 0) {
				shapes.add(new Shape(Shape.ANDTEXT, Integer.decode(textLines[textIndex+1]),
						Float.parseFloat(textLines[textIndex+2]), Float.parseFloat(textLines[textIndex+3]),
						textLines[textIndex+4], Float.parseFloat(textLines[textIndex+5])));
				textIndex = textIndex + 6;
			} else if (textLines[textIndex].compareToIgnoreCase("[NOTES]") == 0) {
				shapes.add(new Shape(Shape.NOTES, Integer.decode(textLines[textIndex+1]),
						Float.parseFloat(textLines[textIndex+2]), Float.parseFloat(textLines[textIndex+3]),
						textLines[textIndex+4], 0f));
				textIndex = textIndex + 5;
			} else if (textLines[textIndex].compareToIgnoreCase("[ARC]") == 0) {
				shapes.add(new Shape(Shape.ARC, Integer.decode(textLines[textIndex+1]),
						Float.parseFloat(textLines[textIndex+2]), Float.parseFloat(textLines[textIndex+3]),
						Float.parseFloat(textLines[textIndex+4]), Float.parseFloat(textLines[textIndex+5]),
						Float.parseFloat(textLines[textIndex+6]), Float.parseFloat(textLines[textIndex+7]),
						Float.parseFloat(textLines[textIndex+8]), Float.parseFloat(textLines[textIndex+9])));
				textIndex = textIndex + 10;
			} else {
				textIndex++;
			}
		} while (textIndex < textLines.length);
	}
	
	// Return the total number of shapes
	public final int getShapeCount() {
		return shapes.size();
	}

	// Return the shape located at the specified index
	public final Shape getShape(int shapeIndex) {
		return (Shape) shapes.get(shapeIndex);
	}
		
	// Move the selected shapes by the given offsets
	public final void moveSelectedShapes(float dx, float dy) {
		Shape currShape;

		// If there are selected shapes, move them
		if (selectedHandles.size() > 0) {
			for (int shpIndex = 0; shpIndex < selectedHandles.size(); shpIndex++) {
				currShape = (Shape) shapes.get((Integer) selectedIndices.get(shpIndex));
				for (int i = 0, il = currShape.xs.length; i < il; i++) {
					currShape.xs[i] += dx;
					currShape.ys[i] += dy;
				}
			}
		}
	}

	// Rotate the selected shapes about the base point by the angle from the from point to the to point
	public final void rotateSelected(float baseX, float baseY, float fromX, float fromY, float toX, float toY) {
		Shape currShape;

		if (selectedHandles.size() > 0) {
			for (int shpIndex = 0; shpIndex < selectedHandles.size(); shpIndex++) {
				currShape = (Shape) shapes.get((Integer) selectedIndices.get(shpIndex));
				for (int i = 0; i < currShape.xs.length; i++) {
					float mappedPoint[] = Geometry.rotatePoint(baseX, baseY, fromX, fromY, toX, toY, currShape.xs[i], currShape.ys[i]);
					currShape.xs[i] = mappedPoint[0];
					currShape.ys[i] = mappedPoint[1];
				}
			}
		}
	}
	
	// Write all visible shapes that are not on a hidden layer to a file
	public final void writeShapes(DataOutputStream outFile, int hiddenLayers[]) {
		Shape currShape;
		int numShapes = shapes.size();
		int numHiddenLayers = hiddenLayers.length;
		int layerOffset;
		
		for (int shpIndex = 0; shpIndex < numShapes; shpIndex++) {
			currShape = (Shape) shapes.get(shpIndex);
			layerOffset = 0;

			// Determine if we should write out this shape
			if (numHiddenLayers > 0) {
				for (int i = 0; i < numHiddenLayers; i++) {
					if (hiddenLayers[i] < currShape.layer) {
						layerOffset++;
					} else if (hiddenLayers[i] == currShape.layer) {
						layerOffset = -1;
						break;
					}
				}
			}
			
			// If we're writing this shape out, do it
			if (layerOffset >= 0 && !currShape.erased) {
				currShape.write(outFile, layerOffset);
			}
		}
	}
	
	// Add a shape to this document
	public final void addShape(Shape aShape) {
		shapes.add(aShape);
	}
	
	// Rotate the shapes contained at the indicated indices about the base point by the
	// angle from the from point to the to point.
	public final void rotateShapes(int indexSelected[],
							   float baseX, float baseY, float fromX, float fromY,
							   float toX, float toY) {
		Shape currShape;

		if (indexSelected != null && indexSelected.length > 0) {
			for (int shpIndex=0; shpIndex < indexSelected.length; shpIndex++) {
				currShape = (Shape) shapes.get(indexSelected[shpIndex]);
				for (int i = 0; i < currShape.xs.length; i++) {
					float mappedPoint[] = Geometry.rotatePoint(baseX, baseY, fromX, fromY, toX, toY, currShape.xs[i], currShape.ys[i]);
					currShape.xs[i] = mappedPoint[0];
					currShape.ys[i] = mappedPoint[1];
				}
			}
		}
	}
		
	// Hit test at a given point; if 'force' is not set, returns the nearest handle of the selected
	// shapes as {x, y, distance}; otherwise records the handles at that point and returns null
	public final float[] hitTest(float searchX, float searchY, boolean forceHit) {
		float currHit[], bestHit[] = {0f,0f,9999999f};
		Shape currShape;
		
		if (!forceHit) {
			// If a hit wasn't forced on the document, search for a vertex on the selected items
			for (int shpIndex=0; shpIndex < selectedIndices.size(); shpIndex++) {
				currShape = (Shape) shapes.get((Integer) selectedIndices.get(shpIndex));
				currHit = new float[]{0f, 0f, 9999999f};

				// Nearest vertex for the shape types that expose vertex handles
				if (currShape.type == Shape.LINE || currShape.type == Shape.POLY ||
						currShape.type == Shape.ARC || currShape.type == Shape.DIM_LINEAR
										|| currShape.type == Shape.DIM_ALIGNED) {
					float currVertex[] = currShape.nearestEndpoint(searchX, searchY);
					currHit = new float[]{currVertex[0], currVertex[1], currVertex[2]};
				}

				// Allow faces to be manipulated only for the given types
				if (currShape.type == Shape.LINE || currShape.type == Shape.POLY) {
					float currEdge[] = currShape.nearestMidpoint(searchX, searchY);
					if (currEdge != null && currEdge[2] < currHit[2]) {
						currHit = new float[]{currEdge[0], currEdge[1], currEdge[2]};
					}
				}

				// Check the arc handle and the second vertex for these types
				if (currShape.type == Shape.CIRCLE || currShape.type == Shape.ARC) {
					float currArc[] = currShape.centerPoint(searchX, searchY);
					if (currArc[2] < currHit[2]) {
						currHit = new float[]{currArc[0], currArc[1], currArc[2]};
					}
					float hitDistance = Geometry.distance(searchX, searchY, currShape.xs[1], currShape.ys[1]);
					if (hitDistance < currHit[2]) {
						currHit = new float[]{currShape.xs[1], currShape.ys[1], hitDistance};
					}
				}
				
				// See if this shape is closer than the previous one(s) we hit tested
				if (currHit[2] < bestHit[2]) {
					bestHit = currHit;
				}
			}
			return (bestHit);
		} else {   // hit test is forced on the selected shapes' handles
			int matchIndex; boolean itemSelected;
			for (int shpIndex=0; shpIndex < selectedIndices.size(); shpIndex++) {
				currShape = (Shape) shapes.get((Integer) selectedIndices.get(shpIndex));
				itemSelected = false;

				// If a vertex is selected...
				for (matchIndex=0; matchIndex < currShape.count; matchIndex++) {
					if (currShape.xs[matchIndex] == searchX && currShape.ys[matchIndex] == searchY) {
						itemSelected = true;

						// Some vertices select the whole shape
						if (currShape.type == Shape.CIRCLE && matchIndex == 0) {
							selectedHandles.put((Integer) selectedIndices.get(shpIndex), -1);
						} else if (currShape.type == Shape.ARC && matchIndex == 3) {
							selectedHandles.put((Integer) selectedIndices.get(shpIndex), -1);
						} else {   // set the vertex to selected
							selectedHandles.put((Integer) selectedIndices.get(shpIndex), matchIndex);
						}
						break;
					}
				}
				
				// Vertex wasn't selected, check the face
				if (!itemSelected) {
					if (currShape.type == Shape.LINE) {
						float segCenterX = (currShape.xs[0]+currShape.xs[1]) * 0.5f;
						float segCenterY = (currShape.ys[0]+currShape.ys[1]) * 0.5f;
						if (segCenterX == searchX && segCenterY == searchY) {
							selectedHandles.put((Integer) selectedIndices.get(shpIndex), -1);
						}
					} else if (currShape.type == Shape.POLY && currShape.count > 1) {
						for (matchIndex=1; matchIndex < currShape.count; matchIndex++) {
							float pointOnLine[] = Shape.bulgePoint(currShape.xs[matchIndex-1], currShape.ys[matchIndex-1],
									currShape.xs[matchIndex], currShape.ys[matchIndex], currShape.bulges[matchIndex-1]);
							if (pointOnLine[0] == searchX && pointOnLine[1] == searchY) {
								itemSelected = true;
								selectedHandles.put((Integer) selectedIndices.get(shpIndex), matchIndex+currShape.count-1);
								break;
							}
						}
						if (!itemSelected && currShape.closed) {
							float pointOnLine[] = Shape.bulgePoint(currShape.xs[currShape.count-1], currShape.ys[currShape.count-1],
									currShape.xs[0], currShape.ys[0], currShape.bulges[currShape.count-1]);
							if (pointOnLine[0] == searchX && pointOnLine[1] == searchY) {
								selectedHandles.put((Integer) selectedIndices.get(shpIndex), currShape.count*2-1);
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	// Determine how many shapes are selected
	public final int getSelectedCount() {
		return selectedHandles.size();
	}

	// Scale all selected shapes about the base point by the to distance over the from distance
	public final void scaleSelected(float baseX, float baseY, float fromX, float fromY, float toX, float toY) {
		Shape currShape;

		if (selectedHandles.size() > 0) {
			for (int shpIndex = 0; shpIndex < selectedHandles.size(); shpIndex++) {
				currShape = (Shape) shapes.get((Integer) selectedIndices.get(shpIndex));
				for (int i = 0; i < currShape.xs.length; i++) {
					float mappedPoint[] = Geometry.scalePoint(baseX, baseY, fromX, fromY, toX, toY, currShape.xs[i], currShape.ys[i]);
					currShape.xs[i] = mappedPoint[0];
					currShape.ys[i] = mappedPoint[1];
				}
			}
		}
	}
	
	// Scale the shapes at the given indices using Geometry.scalePoint
	public final void scaleShapes(int indexSelected[],
								  float baseX, float baseY, float fromX, float fromY,
								  float toX, float toY) {
		Shape currShape;

		if (indexSelected != null && indexSelected.length > 0) {
			for (int shpIndex=0; shpIndex < indexSelected.length; shpIndex++) {
				currShape = (Shape) shapes.get(indexSelected[shpIndex]);
				for (int i = 0; i < currShape.xs.length; i++) {
					float mappedPoint[] = Geometry.scalePoint(baseX, baseY, fromX, fromY, toX, toY, currShape.xs[i], currShape.ys[i]);
					currShape.xs[i] = mappedPoint[0];
					currShape.ys[i] = mappedPoint[1];
				}
			}
		}
	}
	
	// Determine if a specific shape is selected or not
	public final boolean isSelected(int shapeIndex) {
		return(selectedHandles.containsKey(shapeIndex));
	}
	
	// Duplicate the selected shapes and offset them by the given amounts; returns null
	// if no shapes were selected
	public final int[] duplicateSelected(float offsetX, float offsetY) {
		Shape newShape;
		
		// Duplicate only selected shapes
		if (selectedHandles.size() > 0) {
			int shapesAdded[] = new int[selectedHandles.size()];
			for (int shpIndex=0; shpIndex < selectedHandles.size(); shpIndex++) {
				newShape = new Shape();
				newShape.copyFrom((Shape) shapes.get((Integer) selectedIndices.get(shpIndex)));
				for (int i = 0, il = newShape.xs.length; i < il; i++) {
					newShape.xs[i] += offsetX;
					newShape.ys[i] += offsetY;
				}
				addShape(newShape);
				shapesAdded[shpIndex] = shapes.size()-1;
			}
			return shapesAdded;
		} else {
			return null;
		}
	}

	// Move the selected handles by the given x and y amounts
	public final void moveSelectedHandles(float dx, float dy) {
		int selIndex = 0, handle;
		Shape targetShape;

		for (selIndex=0; selIndex < selectedIndices.size(); selIndex++) {
			handle = (Integer) selectedHandles.get(selectedIndices.get(selIndex));

			// Ignore shapes that were already moved
			if (handle == -3) continue;

			// Non-filled values get operated upon
			targetShape = (Shape) shapes.get((Integer) selectedIndices.get(selIndex));

			// A handle of -1 stands for the whole shape
			if (handle == -1) {  // move the whole shape
				for (int i = 0; i < targetShape.count; i++) {
					targetShape.xs[i] += dx;
					targetShape.ys[i] += dy;
				}
			} else {   // move just one vertex
				if (handle < targetShape.count) {   // vertex is within bounds
					targetShape.xs[handle] += dx;
					targetShape.ys[handle] += dy;
				} else {   // handle is a segment's face
					int vertex1 = handle-targetShape.count;
					int vertex2 = vertex1+1 < targetShape.count ? vertex1+1 : 0;   // make sure we don't go out of bounds

					// Move the bulge face
					if (targetShape.bulges[vertex1] == 0f) {
						targetShape.xs[vertex1] += dx;
						targetShape.ys[vertex1] += dy;
						targetShape.xs[vertex2] += dx;
						targetShape.ys[vertex2] += dy;
					} else {   // get the current bulge location and modify
						float mid[] = Shape.bulgePoint(targetShape.xs[vertex1], targetShape.ys[vertex1],
								targetShape.xs[vertex2], targetShape.ys[vertex2], targetShape.bulges[vertex1]);
						targetShape.bulges[vertex1] = Shape.bulgeThrough(targetShape.xs[vertex1], targetShape.ys[vertex1],
								mid[0]+dx, mid[1]+dy, targetShape.xs[vertex2], targetShape.ys[vertex2]);
					}
				}
			}

			// Mark the shape as moved so it doesn't get moved twice
			selectedHandles.put((Integer) selectedIndices.get(selIndex), -3);
		}
	}
}
