package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

public class Game extends SurfaceView implements SurfaceHolder.Callback {

	public int index;
    public int mode;
	protected float viewWidth;
	protected float viewHeight;
	protected boolean running;
	public int[][] grid;
	private float arcCenterX;
	private float arcCenterY;
	public int errorCode;
	private int objectColor;
	private int maxX;
	private int[] colors;
	private float[] pointXs;
	private float[] pointYs;
	private float[] panOffset;
	private SharedPreferences prefs;
	SharedPreferences.Editor editor;
	public LayerTable layers;
	
	List listeners = new ArrayList();
	Context context;
	float scale;
	float unitScale;
	Rect viewport;
	Point origin;
	ShapeDocument drawing;
	UndoHistory history;
	
	private void startMeasure(float x, float y) {
		try {
			if(mode == 1) {
				cancelDrawing();
				mode = 303;
			}
			// Screen to drawing coordinates: with scale 2 and viewport.left 100, x = 50 maps to
			// 125. The -9999999f pair is passed when there is no previous point to snap against.
			float[] snapPt = computeBounds(viewport.left+x/(float)scale,
					viewport.top+y/(float)scale,-9999999f,-9999999f);
			if(snapPt != null) {
				addPoint(snapPt[0], snapPt[1], 7);
			}else {
				addPoint(viewport.left+x/scale,viewport.top+y/scale,7);
			}
		}
		catch (Exception e) {
			// Any exception ends the measure and falls back to the tool in errorCode.
			setTool(errorCode);
		}
	}
	
	private void addMeasurePoint(float x, float y) {
		try {
			// Measure modes count up from 303, so modeMod indexes pointXs and pointYs. From the
			// second point on, the previous point is handed to the snap.
			int modeMod = mode - 303;
			float[] snapPt;
			if(modeMod > 0)
				snapPt = computeBounds(viewport.left+x/(float)scale,
						viewport.top+y/(float)scale,pointXs[modeMod-1],pointYs[modeMod-1]);
			else			
				snapPt = computeBounds(viewport.left+x/(float)scale,
						viewport.top+y/(float)scale,-9999999f,-9999999f);
			if(snapPt != null) {
				pointXs[modeMod] = snapPt[0];
				pointYs[modeMod] = snapPt[1];
			}else {
				pointXs[modeMod] = viewport.left+x/scale;
				pointYs[modeMod] = viewport.top+y/scale;
			}
			if(modeMod > 0) {
				// Only points 0 and 1 are measured, and unitScale converts the result.
				float measureD = Geometry.distance(pointXs[0],pointYs[0],pointXs[1],pointYs[1])*unitScale;
				showMessage(context.getString(R.string.SB_MEASURE_DIST) +" "+ 
						MeasureUtils.formatDecimal(measureD));
			}
		}
		catch (Exception e) {
			setTool(errorCode);
		}
	}
	
	private void finishMeasure(float x, float y) {		
		try {
			int modeMod = mode - 303;
			float[] snapPt;
			if(modeMod > 0)
				snapPt = computeBounds(viewport.left+x/(float)scale,
						viewport.top+y/(float)scale,pointXs[modeMod-1],pointYs[modeMod-1]);
			else
				snapPt = computeBounds(viewport.left+x/(float)scale,
						viewport.top+y/(float)scale,-9999999f,-9999999f);
			if(snapPt != null) {
				pointXs[modeMod] = snapPt[0];
				pointYs[modeMod] = snapPt[1];
			}else {
				pointXs[modeMod] = viewport.left+x/(float)scale;
				pointYs[modeMod] = viewport.top+y/(float)scale;
			}
			// 303 becomes 304 after the first point and prompts for the second. Past 304, the
			// distance from point 0 to point 1 is shown and mode returns to 1.
			mode++;
			if(mode == 304) {				
				showMessage(context.getString(R.string.SB_MEASURE_2));
			} else if(mode > 304) {
				float measureD = Geometry.distance(pointXs[0],pointYs[0],pointXs[1],pointYs[1])*unitScale;
				showMessage(context.getString(R.string.SB_MEASURE_DIST) +" "+ 
							MeasureUtils.formatDecimal(measureD));
			    mode = 1;
			} 
		}
		catch (Exception e) {
			setTool(errorCode);
		}
	}
	
	private void setDragStart(float x, float y) {
		arcCenterX = x;
		arcCenterY = y;
		addPoint(x, y, 7);
	}
	
	private void openTextAt(float x, float y) {
		float[] resultArray = findNearest((x-panOffset[0])/scale+viewport.left, (y-panOffset[1])/scale+viewport.top,true);
		if(resultArray != null  && resultArray[1] > -1) {
			// resultArray holds a distance and a shape index, -1 meaning none. maxX over scale
			// puts the pick tolerance into drawing units.
			if(resultArray[0] <= maxX/scale) {
				if(drawing.getShape((int)resultArray[1]).kind == 5) {
					fireEvent(4, (int)resultArray[1]);
				}else if(drawing.getShape((int)resultArray[1]).kind == 6) {
					fireEvent(5, (int)resultArray[1]);
				}				
			}
		}
	}
	
	private void addArcPoint(float x, float y, float scale) {
		origin.x = (int)x;
		origin.y = (int)y;
		this.scale = scale;
		viewport = new Rect(origin.x,origin.y,(int)(origin.x+viewWidth),(int)(origin.y+viewHeight));		
	}


	/**
	 * Each call grows all three parallel arrays by one, so their lengths stay equal.
	 */
	private void addPoint(float x, float y, int val) {
		if(pointXs == null) {
			pointXs = new float[1];
			pointYs = new float[1];
			colors = new int[1];
		} else {
			pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length+1);
			pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length+1);
			colors = MeasureUtils.resizeIntArray(colors, colors.length + 1);
		}
		pointXs[pointXs.length-1] = x;
		pointYs[pointYs.length-1] = y;
		colors[colors.length-1] = val;
	}
	
	private void addPointAt(int index, float dx, float dy) {
		Shape shape = drawing.getShape(index);
		// Kind 7 shifts every vertex, kinds 5, 6 and 8 only the first point, kind 4 four points,
		// other kinds two. The delta is subtracted, so positive dx and dy move left and up.
		if(shape.kind == 7) {
			if(shape.pointCount > 0) {
				for(int xy=0; xy < shape.pointCount; xy++) {
					shape.xs[xy] = shape.xs[xy]-dx;
					shape.ys[xy] = shape.ys[xy]-dy;
				}
			}
			return;
		}
		shape.xs[0] = shape.xs[0]-dx;
		shape.ys[0] = shape.ys[0]-dy;
		if(shape.kind != 5 && shape.kind != 6 && shape.kind != 8) {
			shape.xs[1] = shape.xs[1]-dx;
			shape.ys[1] = shape.ys[1]-dy;
		}
		if(shape.kind==4) {
			shape.xs[2] = shape.xs[2]-dx;
			shape.ys[2] = shape.ys[2]-dy;
			shape.xs[3] = shape.xs[3]-dx;
			shape.ys[3] = shape.ys[3]-dy;
		}
	}
	
	private synchronized void fireEvent(int type, int index) {
		StatusEvent e = new StatusEvent(this, type, index);
		if(listeners.size() > 0) {
			// Size is read once, so listeners added during dispatch wait for the next event.
			int size = listeners.size();
			for(int ctr=0; ctr < size; ctr++) {
				((DrawingListener)listeners.get(ctr)).statusChanged(e);
			}
		}
	}
	
	
	private void drawSegment(int index, int segment, float dx, float dy) {
		Shape shape = drawing.getShape(index);
		// -1 shifts every vertex; an index below pointCount shifts only that vertex.
		if(segment == -1) {
			for(int i=0; i < shape.pointCount; i++) {
				shape.xs[i] = shape.xs[i]-dx;
				shape.ys[i] = shape.ys[i]-dy;
			}
			return;
		}
		if(segment < shape.pointCount) {
			shape.xs[segment] = shape.xs[segment]-dx;
			shape.ys[segment] = shape.ys[segment]-dy;
		}else {
			// indices past the vertices address segments; an arc segment is reshaped through its midpoint
			segment = segment - shape.pointCount;
			int nextPt;
		    // The last segment wraps back to vertex 0.
		    if(segment + 1 < shape.pointCount)
		        nextPt = segment + 1;                
		    else
		        nextPt = 0;
		    // A straight segment moves both endpoints. An arc keeps its endpoints and gets a new
		    // bulge through its shifted midpoint.
		    if(shape.bulges[segment] == 0.0f) {
		    	shape.xs[segment] = shape.xs[segment]-dx;
				shape.ys[segment] = shape.ys[segment]-dy;
				shape.xs[nextPt] = shape.xs[nextPt]-dx;
				shape.ys[nextPt] = shape.ys[nextPt]-dy;
		    }else {
		    	float[] darc = Shape.arcMidpoint(shape.xs[segment],shape.ys[segment],
		    			shape.xs[nextPt],shape.ys[nextPt],shape.bulges[segment]);
		    	float dblge = Shape.bulgeFromPoints(shape.xs[segment],shape.ys[segment],
		    			darc[0]-dx,darc[1]-dy,shape.xs[nextPt],shape.ys[nextPt]);
		    	shape.bulges[segment] = dblge;
		    }
		}
	}

}
