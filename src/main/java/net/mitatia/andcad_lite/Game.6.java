package net.mitatia.andcad_lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import java.util.List;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

/**
 * Main class that manages the drawing surface
 * 
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback{

	//rendering thread that runs this game
	private RenderThread renderThread;	
	
    //Surface to draw the game objects
    public SurfaceHolder holder;
	
    //Whether to redraw everything
    protected boolean dirty;
    
	//current mode
    public int mode;
    ShapeDocument drawing;
    public LayerTable layers;
    UndoHistory history;
    public String currentFile;
    //current user settings
    public int[][] settings;
    public float gridSpacing;
    float unitScale;
	public int snapTolerance;	
	
	//currently selected shape
	public int index;	
	
	//Displaying area
	Rect viewport;
	float scale;
	
	//Points for keyboard/touch input
	private PointF anchor;
	private float arcCenterX;
	private float arcCenterY;
	private boolean arcDefined;
	private PointF anchorPoint;
	private boolean dimFlipped;		//for linear dimension, which direction line positioned
	private float snapAngle;
	private float[] pointXs;
	private float[] pointYs;
	private float[] anchors;
	private float[] panOffset;	
	private String inputBuffer;
	private int maxX;
	private int copyCount;
	
	public int errorCode;
	
	//Listeners for status messages
	List listeners = new ArrayList();	
	
	private Bitmap cursorBitmap;
	
	//context of drawing activity
	Context context;
	
	
	/**
	 * Handles drag operation.
	 * 
	 * @param xp Finger x position in pixels
	 * @param yp Finger y position in pixels
	 */
	private void finishDrag(float xp, float yp){	
		Command cmd;
		try{
			// Screen to drawing units. Example: xp 200, scale 2 and viewport.left 50 give 150.
			float x = xp/scale + viewport.left;
			float y = yp/scale + viewport.top;
			float[] bounds = computeBounds(x, y, anchor.x, anchor.y);
			if (bounds != null){
				//snap to end of line segment
				anchorPoint = new PointF(bounds[0]-anchor.x, bounds[1]-anchor.y);
			}else{
				anchorPoint = new PointF(x-anchor.x, y-anchor.y);
			}
			
			//selected vertices only
			int[] shapes, vertices;
			Object[] indices, handles;
			
			//get selected vertices for shape
			List shps = new ArrayList();
			List hnds = new ArrayList();		
			for (int i=0;i<drawing.selectedHandles.size();i++){		
				// selectedHandles maps a shape index to its selected handle, and -3 marks a whole
				// shape, so only shapes with a single vertex selected are collected for this
				// vertex move.
				if (((Integer)drawing.selectedHandles.get(drawing.selectedIndices.get(i))).intValue() != -3){
					shps.add((Integer)drawing.selectedIndices.get(i));
					hnds.add((Integer)drawing.selectedHandles.get(drawing.selectedIndices.get(i)));
				}
			}
			shapes = new int[shps.size()];
			indices = shps.toArray();
			vertices = new int[shps.size()];
			handles = hnds.toArray();
			for (int i=0;i<shps.size();i++){
				shapes[i] = (Integer)indices[i];
				vertices[i] = (Integer)handles[i];
			}
			// The command records the same offset that moveSelected applies next, so anchorPoint
			// must not change between the two calls.
			cmd = new Command(history, shapes, vertices, anchorPoint.x, anchorPoint.y);			
			history.push(cmd);
			drawing.moveSelected(anchorPoint.x, anchorPoint.y);					
			anchor = null;
			anchorPoint = null;
			redrawAllShapes();
			mode = 2;			
		}catch (Exception e){
			// Any failure, including a missing anchor, resets the tool through setTool(errorCode).
			setTool(errorCode);
		}
	}	
		
	/**
	 * Toggles the shape at the specified location
	 * 
	 * @param xp Finger x position in pixels
	 * @param yp Finger y position in pixels
	 */	
	private void toggleSelection(float xp, float yp){
		float[] bounds;
		// Screen to drawing units with the pan offset removed. Example: xp 200, panOffset 20,
		// scale 2 and viewport.left 50 give 140.
		float x = (xp-this.panOffset[0])/this.scale + this.viewport.left;
		float y = (yp-this.panOffset[1])/this.scale + this.viewport.top;		
		bounds = this.findNearest(x, y, false);
		// bounds[1] holds the hit shape index, or -1 when nothing is near. bounds[0] is compared
		// with maxX converted to drawing units.
		if (bounds != null && bounds[1] > -1 && bounds[0] <= this.maxX/this.scale){
			//check if clicked on selected shape
			if (drawing.isSelected((int)bounds[1])){
				//remove shape from selection
				ShapeDocument doc = drawing;
				int shape = (int)bounds[1];
				if (doc.selectedHandles.containsKey(shape)){
					doc.selectedHandles.remove(Integer.valueOf(shape));
					for (int i=0;i<doc.selectedIndices.size();i++){
						if (((Integer)doc.selectedIndices.get(i)).intValue() == shape){
							// List.remove(int) removes by position, so the loop finds where the
							// shape sits rather than removing by value. The map above is keyed by
							// the boxed index instead.
							doc.selectedIndices.remove(i);
							break;
						}
					}
				}
				redrawAllShapes();
			}else{
				//add whole shape to selection
				ShapeDocument doc = drawing;
				int shape = (int)bounds[1];
				if (!doc.isSelected(shape)){
					// -3 selects the whole shape rather than one of its handles.
					doc.selectedHandles.put(shape, -3);
					doc.selectedIndices.add(Integer.valueOf(shape));
				}
				addHandles(drawing.getShape((int)bounds[1]));		
			}
		}
	}
	
	private void extendTo(float xp, float yp){
		try{
			// The last slot of pointXs and pointYs follows the finger. Earlier slots hold points
			// already fixed.
			int handle = this.pointXs.length - 1;			
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (this.mode == 101 || this.mode == 103){
				bounds = computeBounds(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				// This constant is the reference point when no previous point applies.
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[handle] = bounds[0];
				this.pointYs[handle] = bounds[1];
			}else{			
				if (handle > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);
					this.pointXs[handle] = pnt[0];
					this.pointYs[handle] = pnt[1];				
				}else{
					this.pointXs[handle] = xp/this.scale + this.viewport.left;
					this.pointYs[handle] = yp/this.scale + this.viewport.top;
				}
			}
			//check if angle snap is on
			if (this.snapAngle > 0){
				float angle = Geometry.angle(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				this.pointXs[handle] = this.pointXs[handle-1] + Geometry.polarX(this.snapAngle, angle);
				this.pointYs[handle] = this.pointYs[handle-1] + Geometry.polarY(this.snapAngle, angle);
			}			
			//display message if moving or copying
			if (this.mode == 101 || this.mode == 103){
				float dist = Geometry.distance(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				if (this.mode == 101){
					showMessage(context.getString(R.string.SB_MOVE_DIST) + " " + MeasureUtils.formatDecimal(dist));
				}
				if (this.mode == 103){
					showMessage(context.getString(R.string.SB_COPY_DIST) + " " + MeasureUtils.formatDecimal(dist));				
				}				
			}
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	/**
	 * Listeners are run through runOnUiThread, so context must be an Activity or the cast throws.
	 */
	private synchronized void showMessage(String msg){
		ListenerNotifier notifier = new ListenerNotifier(this, msg);
		Activity act = (Activity)this.context;
		act.runOnUiThread(notifier);		
	}
	
	private void handleMoveCopyTap(float xp, float yp){
		try{		
			int handle = this.pointXs.length - 1;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			
			//check drawing mode
			float[] bounds;;
			if (this.mode == 101 || this.mode == 103){
				bounds = computeBounds(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[handle] = bounds[0];
				this.pointYs[handle] = bounds[1];
			}else{			
				if (handle > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);
					this.pointXs[handle] = pnt[0];
					this.pointYs[handle] = pnt[1];				
				}else{
					this.pointXs[handle] = xp/this.scale + this.viewport.left;
					this.pointYs[handle] = yp/this.scale + this.viewport.top;
				}
			}			
			//check if angle snap is on
			if (this.snapAngle > 0){
				float angle = Geometry.angle(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				this.pointXs[handle] = this.pointXs[handle-1] + Geometry.polarX(this.snapAngle, angle);
				this.pointYs[handle] = this.pointYs[handle-1] + Geometry.polarY(this.snapAngle, angle);
			}
			//check mode and create command
			int[] shapes;
			// Move steps from 100 (base point) to 101 and back to 100 once the shapes move. Copy
			// steps from 102 to 103 and then stays in 103.
			if (this.mode == 100){
				//add vertex to path
				addPoint(this.pointXs[handle], this.pointYs[handle], 7);
				this.mode = 101;
				showMessage(context.getString(R.string.SB_MOVE_2));
			}else if (this.mode == 101){
				//convert shape list to array
				shapes = new int[this.drawing.selectedHandles.size()];
				for (int i=0;i<this.drawing.selectedHandles.size();i++){
					shapes[i] = (Integer)this.drawing.selectedIndices.get(i);
				}
				// This is the offset from the base point to the current point. moveAll gets the
				// same values, so the command matches the move.
				Command cmd = new Command(this.history, shapes, this.pointXs[handle] - this.pointXs[handle-1], this.pointYs[handle] - this.pointYs[handle-1]);
				this.history.push(cmd);
				//move selected shapes
				this.drawing.moveAll(this.pointXs[handle] - this.pointXs[handle-1], this.pointYs[handle] - this.pointYs[handle-1]);
				redrawAllShapes();
				//reset tool state
				this.mode = 100;
				showMessage(context.getString(R.string.SB_MOVE_1));
			}else if (this.mode == 102){
				addPoint(this.pointXs[handle], this.pointYs[handle], 7);
				this.mode = 103;
				showMessage(context.getString(R.string.SB_COPY_2));
			}else if (this.mode == 103){
				shapes = this.drawing.duplicateSelected(this.pointXs[handle] - this.pointXs[handle-1], this.pointYs[handle] - this.pointYs[handle-1]);
				Command cmd = new Command(this.history, 8, shapes);
				this.history.push(cmd);
				// Resets the moving point onto the base point while the mode stays at 103, so each
				// further tap makes another copy offset from the same base.
				this.pointXs[handle] = this.pointXs[handle-1];
				this.pointYs[handle] = this.pointYs[handle-1];
				this.copyCount++;
				showMessage(context.getString(R.string.SB_COPY_2));
			}
			// Typed input is cleared after every tap.
			this.inputBuffer = "";
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	
	private void panView(float xp, float yp){
		try{
			int handle = this.pointXs.length - 1;			
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (this.mode == 105 || this.mode == 108){
				bounds = computeBounds(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[handle] = bounds[0];
				this.pointYs[handle] = bounds[1];
			}else{			
				if (handle > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);
					this.pointXs[handle] = pnt[0];
					this.pointYs[handle] = pnt[1];				
				}else{
					this.pointXs[handle] = xp/this.scale + this.viewport.left;
					this.pointYs[handle] = yp/this.scale + this.viewport.top;
				}
			}					
			// Rotate and scale preview: handle-2 is the pivot, handle-1 the end of the reference
			// line, and handle the current point.
			if (this.mode == 106){
				//get angle between two drag points
				float prevAnd = Geometry.angle(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1]);
				float angle = Geometry.angle(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle], this.pointYs[handle]) - prevAnd;
				//adjust angle if needed
				if (angle > 180) angle = angle - 360;
				if (angle < -180) angle = angle + 360;
				showMessage(context.getString(R.string.SB_ROTATE_DIST) + " " + MeasureUtils.formatDecimal(angle));
			}else if (this.mode == 109){
				//get ratio of the distances to the two drag points
				float dist1 = Geometry.distance(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1]);
				float dist2 = Geometry.distance(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle], this.pointYs[handle]);
				// dist1 is never zero here, because mode 108 only advances to 109 when the
				// reference line is longer than zero. Example: a reference of 5 units and a
				// current distance of 10 shows a ratio of 2.
				float scale = dist2/dist1;
				showMessage(context.getString(R.string.SB_SCALE_DIST) + " " + MeasureUtils.formatDecimal(scale));
			}

		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	private void handleRotateScaleTap(float xp, float yp){
		try{
			int handle = this.pointXs.length - 1;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (this.mode == 105 || this.mode == 108){
				bounds = computeBounds(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[handle] = bounds[0];
				this.pointYs[handle] = bounds[1];
			}else{			
				if (handle > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);
					this.pointXs[handle] = pnt[0];
					this.pointYs[handle] = pnt[1];				
				}else{
					this.pointXs[handle] = xp/this.scale + this.viewport.left;
					this.pointYs[handle] = yp/this.scale + this.viewport.top;
				}
			}			
			//check mode
			if (this.mode == 104){
				this.mode = 105;
				showMessage(context.getString(R.string.SB_ROTATE_2));
			}else if (this.mode == 105){
				//get line length
				float len = Geometry.distance(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				// A zero-length reference line gives no direction, so undo() is called and the
				// mode stays at 105 until a usable point is tapped.
				if (len > 0){
					//add line to path					
					addPoint(this.pointXs[handle], this.pointYs[handle], 7);
					this.mode = 106;
					showMessage(context.getString(R.string.SB_ROTATE_3));
				}else{
					undo();
					showMessage(context.getString(R.string.SB_ROTATE_ERROR));
				}
			}else if (this.mode == 106){
				//convert shape list to array
				int[] shapes = new int[this.drawing.selectedHandles.size()];
				for (int i=0;i<this.drawing.selectedHandles.size();i++){
					shapes[i] = (Integer)this.drawing.selectedIndices.get(i);
				}
				//create command for rotate shapes
				float[] points = new float[4];
				points[0] = this.pointXs[handle-1];
				points[1] = this.pointYs[handle-1];
				points[2] = this.pointXs[handle];
				points[3] = this.pointYs[handle];
				Command cmd = new Command(this.history, 9, shapes, this.pointXs[handle-2], this.pointYs[handle-2], points);
				this.history.push(cmd);
				//rotate selected shapes
				this.drawing.transformAll(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				redrawAllShapes();
				//reset tool state
				this.mode = 104;
				showMessage(context.getString(R.string.SB_ROTATE_1));
			}else if (this.mode == 107){
				this.mode = 108;
				showMessage(context.getString(R.string.SB_SCALE_2));
			}else if (this.mode == 108){
				//get line length
				float len = Geometry.distance(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				// A zero-length reference line would make the later scale ratio divide by zero, so
				// the point is refused and the mode stays at 108.
				if (len > 0){
					//add line to path					
					addPoint(this.pointXs[handle], this.pointYs[handle], 7);
					this.mode = 109;
					showMessage(context.getString(R.string.SB_SCALE_3));
				}else{
					undo();
					showMessage(context.getString(R.string.SB_SCALE_ERROR));
				}
			}else if (this.mode == 109){
				//convert shape list to array
				int[] shapes = new int[this.drawing.selectedHandles.size()];
				for (int i=0;i<this.drawing.selectedHandles.size();i++){
					shapes[i] = (Integer)this.drawing.selectedIndices.get(i);
				}
				//create command for scale shapes
				float[] points = new float[4];
				points[0] = this.pointXs[handle-1];
				points[1] = this.pointYs[handle-1];
				points[2] = this.pointXs[handle];
				points[3] = this.pointYs[handle];
				Command cmd = new Command(this.history, 10, shapes, this.pointXs[handle-2], this.pointYs[handle-2], points);
				this.history.push(cmd);

				//scale selected shapes
				this.drawing.transformSelected(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				redrawAllShapes();
				//reset tool state
				this.mode = 107;
				showMessage(context.getString(R.string.SB_SCALE_1));
			}
			this.inputBuffer = "";			
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	/**
	 * The listener count is read once, before the loop.
	 */
	private synchronized void notifyError(int errCode){
		StatusEvent se = new StatusEvent(this, errCode);
		if (this.listeners.size() > 0){
			int size = this.listeners.size();
			for (int i=0;i<size;i++){
				((DrawingListener)this.listeners.get(i)).onStatusEvent(se);
			}
		}		
	}
	
	private void handleDimLinearPoint(float xp, float yp){
		try{
			// Modes 326, 327 and 328 place points 0, 1 and 2, so mode 327 gives i = 1.
			int i = this.mode - 326;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (i > 0){
				bounds = computeBounds(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[i] = bounds[0];
				this.pointYs[i] = bounds[1];
			}else{			
				if (i > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[i-1], this.pointYs[i-1]);
					this.pointXs[i] = pnt[0];
					this.pointYs[i] = pnt[1];				
				}else{
					this.pointXs[i] = xp/this.scale + this.viewport.left;
					this.pointYs[i] = yp/this.scale + this.viewport.top;
				}
			}			
			// Orientation is decided only while the third point is placed. Equal x or equal y
			// decide it directly. Otherwise, a third point between the ends in x and beyond both
			// in y sets true. One between them in y and beyond both in x sets false. Any other
			// placement keeps the previous value.
			if (i == 2){
				//find orientation of dimension using first three points
				if (this.pointXs[0] == this.pointXs[1]){
					//if x1 is same as x2, then line must be vertical
					this.dimFlipped = false;
				}else if (this.pointYs[0] == this.pointYs[1]){
					//if y1 is same as y2, then line is horizontal
					this.dimFlipped = true;
				}else if (this.pointXs[2] > this.pointXs[0] && this.pointXs[2] < this.pointXs[1] && this.pointYs[2] > this.pointYs[0] && this.pointYs[2] > this.pointYs[1]){
					this.dimFlipped = true;
				}else if (this.pointXs[2] > this.pointXs[0] && this.pointXs[2] < this.pointXs[1] && this.pointYs[2] < this.pointYs[0] && this.pointYs[2] < this.pointYs[1]){
					this.dimFlipped = true;
				}else if (this.pointXs[2] < this.pointXs[0] && this.pointXs[2] > this.pointXs[1] && this.pointYs[2] > this.pointYs[0] && this.pointYs[2] > this.pointYs[1]){
					this.dimFlipped = true;
				}else if (this.pointXs[2] < this.pointXs[0] && this.pointXs[2] > this.pointXs[1] && this.pointYs[2] < this.pointYs[0] && this.pointYs[2] < this.pointYs[1]){
					this.dimFlipped = true;
				}else if (this.pointYs[2] > this.pointYs[0] && this.pointYs[2] < this.pointYs[1] && this.pointXs[2] > this.pointXs[0] && this.pointXs[2] > this.pointXs[1]){
					this.dimFlipped = false;
				}else if (this.pointYs[2] > this.pointYs[0] && this.pointYs[2] < this.pointYs[1] && this.pointXs[2] < this.pointXs[0] && this.pointXs[2] < this.pointXs[1]){
					this.dimFlipped = false;
				}else if (this.pointYs[2] < this.pointYs[0] && this.pointYs[2] > this.pointYs[1] && this.pointXs[2] > this.pointXs[0] && this.pointXs[2] > this.pointXs[1]){
					this.dimFlipped = false;
				}else if (this.pointYs[2] < this.pointYs[0] && this.pointYs[2] > this.pointYs[1] && this.pointXs[2] < this.pointXs[0] && this.pointXs[2] < this.pointXs[1]){
					this.dimFlipped = false;
				}
			}		
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	private void handleDimLinearTap(float xp, float yp){
		try{
			int i = this.mode - 326;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (i > 0){
				bounds = computeBounds(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[i] = bounds[0];
				this.pointYs[i] = bounds[1];
			}else{			
				if (i > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[i-1], this.pointYs[i-1]);
					this.pointXs[i] = pnt[0];
					this.pointYs[i] = pnt[1];				
				}else{
					this.pointXs[i] = xp/this.scale + this.viewport.left;
					this.pointYs[i] = yp/this.scale + this.viewport.top;
				}
			}
			// Advancing the mode moves input to the next point slot.
			this.mode++;
			// The mode passes 328 only after the third point, so pointXs and pointYs 0 to 2 are
			// all set for the new shape.
			if (this.mode > 328){
				//add shape
				this.drawing.addShape(new Shape(this.layers.current, this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1], this.pointXs[2], this.pointYs[2], this.dimFlipped));
				//create command
				Command cmd = new Command(this.history, this.drawing.shapes.size()-1);
				this.history.push(cmd);
				this.mode = 326;
				showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
				cancelDrawing();
			}else if (this.mode == 327){
				showMessage(context.getString(R.string.SB_DIM_LINEAR_2));
			}else if (this.mode == 328){
				showMessage(context.getString(R.string.SB_DIM_LINEAR_3));
			}
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	private void dragTo(float xp, float yp){
		try{
			int i = this.mode - 329;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (i > 0){
				bounds = computeBounds(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[i] = bounds[0];
				this.pointYs[i] = bounds[1];
			}else{			
				if (i > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[i-1], this.pointYs[i-1]);
					this.pointXs[i] = pnt[0];
					this.pointYs[i] = pnt[1];				
				}else{
					this.pointXs[i] = xp/this.scale + this.viewport.left;
					this.pointYs[i] = yp/this.scale + this.viewport.top;
				}
			}		
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	private void handleDimAlignedTap(float xp, float yp){
		try{
			// Modes 329, 330 and 331 place points 0, 1 and 2.
			int i = this.mode - 329;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (i > 0){
				bounds = computeBounds(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[i] = bounds[0];
				this.pointYs[i] = bounds[1];
			}else{			
				if (i > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[i-1], this.pointYs[i-1]);
					this.pointXs[i] = pnt[0];
					this.pointYs[i] = pnt[1];				
				}else{
					this.pointXs[i] = xp/this.scale + this.viewport.left;
					this.pointYs[i] = yp/this.scale + this.viewport.top;
				}
			}
			this.mode++;
			if (this.mode > 331){
				//add shape
				this.drawing.addShape(new Shape(this.layers.current, this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1], this.pointXs[2], this.pointYs[2]));
				//create command
				Command cmd = new Command(this.history, this.drawing.shapes.size()-1);
				this.history.push(cmd);
				this.mode = 329;
				showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
				cancelDrawing();
			}else if (this.mode == 330){
				showMessage(context.getString(R.string.SB_DIM_ALIGNED_2));
			}else if (this.mode == 331){
				showMessage(context.getString(R.string.SB_DIM_ALIGNED_3));
			}
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}		
	
	private void handleLineTap(float xp, float yp){
		try{
			int i = this.mode - 305;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (i > 0){
				bounds = computeBounds(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[i] = bounds[0];
				this.pointYs[i] = bounds[1];
			}else{			
				if (i > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[i-1], this.pointYs[i-1]);
					this.pointXs[i] = pnt[0];
					this.pointYs[i] = pnt[1];				
				}else{
					this.pointXs[i] = xp/this.scale + this.viewport.left;
					this.pointYs[i] = yp/this.scale + this.viewport.top;
				}
			}
			//check if angle snap is on
			if (this.snapAngle > 0){
				float angle = Geometry.angle(this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1]);
				this.pointXs[1] = this.pointXs[0] + Geometry.polarX(this.snapAngle, angle);
				this.pointYs[1] = this.pointYs[0] + Geometry.polarY(this.snapAngle, angle);
			}
			this.mode++;
			// Passing 306 means both end points of the line are set.
			if (this.mode > 306){
				//remember end point of the line
				this.arcCenterX = this.pointXs[1];
				this.arcCenterY = this.pointYs[1];
				this.arcDefined = true;
				//add shape
				this.drawing.addShape(new Shape(0, this.layers.current, this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1]));
				//create command
				Command cmd = new Command(this.history, this.drawing.shapes.size()-1);
				this.history.push(cmd);
				cancelDrawing();
				this.mode = 305;
				showMessage(context.getString(R.string.SB_LINE_1));
			}else{
				showMessage(context.getString(R.string.SB_LINE_2));
			}
			this.inputBuffer = "";
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}
	
	private void handlePolyLineTap(float xp, float yp){
		try{
			int i = this.pointXs.length - 1;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] bounds;
			if (i > 0){
				bounds = computeBounds(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				bounds = computeBounds(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (bounds != null){
				//snap to end of line segment
				this.pointXs[i] = bounds[0];
				this.pointYs[i] = bounds[1];
			}else{			
				if (i > 0){
					//get angle to min angle rounding
					float[] pnt = snapToAngle(x, y, this.pointXs[i-1], this.pointYs[i-1]);
					this.pointXs[i] = pnt[0];
					this.pointYs[i] = pnt[1];				
				}else{
					this.pointXs[i] = xp/this.scale + this.viewport.left;
					this.pointYs[i] = yp/this.scale + this.viewport.top;
				}
			}
			//check if angle snap is on
			if (this.snapAngle > 0){
				float angle = Geometry.angle(this.pointXs[i-1], this.pointYs[i-1], this.pointXs[i], this.pointYs[i]);
				this.pointXs[i] = this.pointXs[i-1] + Geometry.polarX(this.snapAngle, angle);
				this.pointYs[i] = this.pointYs[i-1] + Geometry.polarY(this.snapAngle, angle);
			}			
			//check mode
			if (i > 0){
				float dist = Geometry.distance(this.pointXs[i], this.pointYs[i], this.pointXs[i-1], this.pointYs[i-1]);
				// The shown length is scaled by unitScale. Example: 12.5 drawing units with
				// unitScale 2 shows 25.
				dist = dist * this.unitScale;
				showMessage(context.getString(R.string.SB_POLY_LINE_DIST) + " " + MeasureUtils.formatDecimal(dist));
			}
		}catch (Exception e){
			this.setTool(errorCode);
		}	
	}	
	

}
