package net.mitatia.andcad_lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Game extends SurfaceView implements SurfaceHolder.Callback {

    public String currentFile;
    protected float viewWidth, viewHeight;
    protected boolean dirty;

    // drawing members
    Context context;
    public int index, mode, errorCode;
    private int polygonSides;
    private float[] pointXs, pointYs, pointBuffer;
    private PointF anchor, anchorPoint;
    private int[] colors;
    private boolean autoScroll, locked;
    public int[][] settings;
    private Paint paint;
    private float[] panOffset;
    float scale, unitScale;
    Point origin;
    public float gridSpacing;
    private int frameCount;

    private Shape pending;
    private Bitmap cursorBitmap;
    Bitmap image;

	private TextView statusView;
	
	// File members
	public LayerTable layers;
	private SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
    ProgressDialog progressDialog;
	
	// the drawing 
	ShapeDocument drawing;
    UndoHistory history;
    String imagePath;
    
    List listeners = new ArrayList();

    public final void setStatusView (TextView tv){
    	
    	statusView = tv;
    }
 
	public final void beginNote(String text){
        // The note waits in pending until a placement point is given in mode 6.
        pending = new Shape(6, layers.current);
		pending.text = text;
		anchorPoint = new PointF(0,0);
		mode = 6 ;
		showMessage(context.getString(R.string.SB_NOTE_PLACE) );	
	}
	
    
    public final void save(String filePath, boolean async){
    	
    	if (async){
    		// The save runs on a background thread while a progress dialog stays on screen.
    		Runnable r = new SaveTask(this, filePath);
    		progressDialog = ProgressDialog.show(context, "Please wait...", "Saving File", true);
    		Thread thread = new Thread(null, r, "AndCADBackground");
    		thread.start();
    	}
    	else {
			// The metadata order is origin x, origin y, scale.
			float[] metaData = new float[3];
			metaData[0] = origin.x;
			metaData[1] = origin.y;
			metaData[2] = scale;
			if(DxfFile.saveDrawing(filePath, layers, drawing, metaData, imagePath, unitScale)){
				currentFile = filePath;
                // This is set only after a successful save.
                history.exhausted = true;
				showMessage(context.getString(R.string.SB_SAVE_SUCCESS));
			}
			else showMessage(context.getString(R.string.SB_SAVE_ERROR));
    	}
    }
    
    
    
    /**
     * Synchronized together with removeListener, because the listener list is shared across
     * threads.
     */
    public final synchronized void addListener(DrawingListener toAdd) {
        listeners.add(toAdd);
    }
    

    public final void setAutoScroll(boolean set) {
        autoScroll = set;
    }
    
    public final void setOrigin(float[] set){
    	panOffset = set;
    }
    
    public final void eraseSelected(){
		if (drawing.selection.size() > 0){
    		int[] desIds = new int[drawing.selection.size()];
    		Shape s;
    		for (int i = 0; i < drawing.selection.size(); i++) {
       			// The ids are copied out first, so the command keeps them whatever cancelSelection
       			// does to the selection.
       			int temp = (Integer) drawing.selectedIndices.get(i);
       			s = drawing.getShape(temp);
       			s.selected = true;
           		desIds[i] = temp;
       		}
			if (drawing.selection.size() == 1) showMessage(context.getString(R.string.SB_ERASE_1));
			else showMessage(context.getString(R.string.SB_ERASE_0) + " " + drawing.selection.size() + " " + context.getString(R.string.SB_ERASE_2));
			cancelSelection();
			history.push(new Command(history, 3, desIds));
		}
		else showMessage(context.getString(R.string.SB_NOTHING_SELECTED));
    }
    
    
    public final void setUnitLength(float length){
        try {
            // This is the ratio of the entered length to the distance between the first two
            // buffered points. For example, points 200 apart and a length of 50 give 0.25. A zero
            // distance gives infinity or NaN rather than an exception.
            unitScale = length / Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);         
            showMessage(context.getString(R.string.SB_UNITS_COMPLETE));
        }
        catch (Exception e){ showMessage("Input Error... Expecting a positive number."); }
        catch (Error e){ showMessage("Input Error... Expecting a positive number."); }
        finally {
            cancelDrawing();
            errorCode = -1;
            notifyError(3);
            mode = 1;
        }
    }


    public final void setLayerMode(int tempMode){

        // Preferences are fetched lazily on first use.
        if (prefs == null) {
            prefs = context.getSharedPreferences("DRAWING_SETTINGS", 0);
            prefsEditor = prefs.edit();
        }

        // Mode 1 is the simple layer set with default layers, and the saved color is reset to 1.
        if (tempMode == 1){
            if (layers == null) layers = new LayerTable();
            layers.simple = true;
            layers.addDefaultLayers();

            prefsEditor.putInt("CURRENT_COLOR", 1);
            prefsEditor.commit();
        }
        else if (tempMode == 3) {
            // A missing or unreadable template falls back to an empty table. Any existing layers
            // are replaced either way.
            layers = DxfFile.readLayers("Android/data/net.mitatia.andcad/layerTemplate.cfg");
            if (layers == null) layers = new LayerTable();
            layers.simple = false;
        }
        else {
            if (layers == null) layers = new LayerTable();
            layers.simple = false;
        }
        if(dirty) redraw();
    }
    
    
    public final void exportDxf(String exportFileName){
    	
    	Runnable r = new ExportTask(this, exportFileName);
    	progressDialog = ProgressDialog.show(context, "Please wait...", "Exporting DXF", true);
    	Thread thread = new Thread(null, r, "AndCADBackground");
        thread.start();
    }
    
    
    public final synchronized void removeListener(DrawingListener toRemove) {
        listeners.remove(toRemove);
    }

    
    public final void setLocked(boolean state){
    	
    	locked = state;
    }
    
    
    public final void breakSelected() {

        if (drawing.selection.size() > 0) {

            ShapeDocument doc = drawing;
            Command command;
            if (doc.selection.size() > 0) {
                // This command only gathers ids and points. It holds a throwaway history, and a
                // new command built from its arrays is what gets pushed.
                command = new Command(new UndoHistory());
                command.points = new int[1];
                command.ids = new int[1];
                // [0] counts broken polylines, [1] counts the segments created from them
                command.secondaryIds = new float[]{0, 0};
                for (int i = 0; i < doc.selection.size(); i++) {
                    Shape s = (Shape) doc.shapes.get((Integer) doc.selectedIndices.get(i));
                    if (s.type == 7) {
                        // An open polyline of n points yields n-1 segments, and a closed one adds
                        // the last-to-first segment. For example, 4 closed points give 4 shapes.
                        for (int j = 0; j < s.pointCount - 1; j++) {
                            // A zero bulge is a straight segment. Any other value makes an arc
                            // shape carrying that bulge.
                            if (s.bulges[j] == 0) {
                                doc.shapes.add(new Shape(0, s.color, s.xs[j], s.ys[j], s.xs[j + 1], s.ys[j + 1]));
                            } else {
                                doc.shapes.add(new Shape(s.color, s.xs[j], s.ys[j], s.xs[j + 1], s.ys[j + 1], s.bulges[j]));
                            }
                            if (command.secondaryIds[1] > 0) {
                                command.points = MeasureUtils.resizeIntArray(command.points, command.points.length + 1);
                            }
                            // The new shape was just appended, so its index is size - 1.
                            command.points[command.points.length - 1] = doc.shapes.size() - 1;
                            command.secondaryIds[1] += 1;
                        }
                        if (s.closed) {
                            if (s.bulges[s.pointCount - 1] == 0) {
                                doc.shapes.add(new Shape(0, s.color, s.xs[s.pointCount - 1], s.ys[s.pointCount - 1], s.xs[0], s.ys[0]));
                            } else {
                                doc.shapes.add(new Shape(s.color, s.xs[s.pointCount - 1], s.ys[s.pointCount - 1], s.xs[0], s.ys[0], s.bulges[s.pointCount - 1]));
                            }
                            if (command.secondaryIds[1] > 0) {
                                command.points = MeasureUtils.resizeIntArray(command.points, command.points.length + 1);
                            }
                            command.points[command.points.length - 1] = doc.shapes.size() - 1;
                            command.secondaryIds[1] += 1;
                        } // closing segment
                        s.selected = true;
                        if (command.secondaryIds[0] > 0) {
                            command.ids = MeasureUtils.resizeIntArray(command.ids, command.ids.length + 1);
                        }
                        command.ids[command.ids.length - 1] = (Integer) doc.selectedIndices.get(i);
                        command.secondaryIds[0] += 1;
                    } // polyline
                }
                // If the selection held no polyline, nothing was broken and the "nothing to break"
                // message is shown.
                if (!(command.secondaryIds[0] > 0)) command = null;
            }
            else command = null;

            if (command != null) {

                if (drawing.selection.size() == 1) showMessage(context.getString(R.string.SB_BREAK_1));
                else showMessage(context.getString(R.string.SB_BREAK_0) + " " + (int) command.secondaryIds[0] + " " + context.getString(R.string.SB_BREAK_2));

                history.push(new Command(history, 11, command.ids, command.points));
                cancelSelection();
                return;

            } // broken
        }
        showMessage(context.getString(R.string.SB_BREAK_NOTHING));
    }
    
    
    public final void setPolygonSides(int numSides){
		polygonSides = numSides;
		setTool(R.drawable.tool_polygon);
    }
    
    public final void loadImage(String fileName){
    	
    	image = DxfFile.loadBitmap(fileName);
    	// The path is cleared again on failure, so it is set only while a bitmap is loaded.
    	imagePath = fileName;
    	if(image == null) {
    		imagePath = null;
    		showMessage(context.getString(R.string.SB_IMAGE_ERROR));
    	}
    	else {
    		// A loaded image gets its own IMAGE layer.
    		layers.addLayer("IMAGE", 1, 1.0F, true, 0);
    		showMessage(context.getString(R.string.SB_IMAGE_SUCCESS));
    	}
    }
    
    
    public final void setStarSides(int numPoints){
		
    	polygonSides = numPoints;
		setTool(R.drawable.tool_polystar);
    }   

    
    public final void finishPolyline(boolean isClosed){

        // A polyline needs at least two vertices. With fewer, it is discarded and drawing is just
        // cancelled.
        if (pending != null && pending.pointCount > 1){

            if (isClosed){
            	// When the last segment was drawn with an arc tool, the closing segment is also an
            	// arc. It is derived from the previous segment's arc through the start point.
            	if (errorCode == R.drawable.tool_poly_arc1 || errorCode == R.drawable.tool_poly_arc2){

            		int last = pending.pointCount - 1;
            		float[] arc = Shape.computeArc(pending.xs[last - 1], pending.ys[last - 1], pending.xs[last], pending.ys[last], pending.bulges[last - 1], pending.xs[0], pending.ys[0]);
            		pending.bulges[last] = Shape.computeBulge(pending.xs[last], pending.ys[last], arc[0],arc[1], pending.xs[0], pending.ys[0]);

            	}
            	pending.closed = true;
            } // close polyline

            drawing.addShape(pending);
            pending = null;

            // The command refers to the shape by the index it was appended at.
            history.push(new Command(history, drawing.shapes.size() - 1));
        } // a shape was added

        cancelDrawing();
        mode = 1;
    }


    public final void paintSelected(){
   	
		if (drawing.selection.size() > 0){
			// Old colors are kept at the same position as their ids, so the command can restore
			// each shape's color.
			int[] desIds = new int[drawing.selection.size()];
			int[] desColors = new int[drawing.selection.size()];
    		for (int i = 0; i < drawing.selection.size(); i++) {
           		desIds[i] = (Integer) drawing.selectedIndices.get(i);
           		desColors[i] = drawing.getShape(((Integer) drawing.selectedIndices.get(i)).intValue()).color;
           		drawing.getShape(((Integer) drawing.selectedIndices.get(i)).intValue()).color = layers.current;
       		}
			
			history.push(new Command(history, 6, desIds, desColors));
			if (drawing.selection.size() == 1) showMessage(context.getString(R.string.SB_PAINTER_1));
			else showMessage(context.getString(R.string.SB_PAINTER_0) + " " + drawing.selection.size() + " " + context.getString(R.string.SB_PAINTER_2));
		}
		else showMessage(context.getString(R.string.SB_NOTHING_SELECTED));
    }
    
    
    public final void exportPng(String fileName){
    	
    	// The scene is rendered at the current view size, truncated to whole pixels, into an
    	// offscreen bitmap.
    	Bitmap bitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	drawScene(canvas);
    	
		try {
			File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard.canRead()){
		    	FileOutputStream out;
				File file = new File(sdCard, fileName);
				out = new FileOutputStream(file);
				// PNG is lossless, so the quality value has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();			
			}
		}
		catch (Exception e) {

			e.printStackTrace();
		}
    	showMessage("Image Saved: " + fileName);
    }
    
    
    public final void undoPolyPoint(){

        if (errorCode == R.drawable.tool_poly_line || errorCode == R.drawable.tool_poly_arc1 || errorCode == R.drawable.tool_poly_arc2) {

            if (pending != null && pending.pointCount > 1) {

                // Mode 325 has one buffered point that is not yet in pending. Only that point is
                // dropped, and the arc2 tool goes back to waiting for its first point.
                if (mode == 325) {
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                    mode = 324;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                } else {
                    // An arc segment uses two buffered points and a straight one uses one. The
                    // bulge of the segment ending at the last vertex decides how many to drop.
                    if (pending.bulges[pending.pointCount - 2] == 0) {
                        pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                        pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                        colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                        pending.removeLast();
                    } else {
                        pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 2);
                        pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 2);
                        colors = MeasureUtils.resizeIntArray(colors, colors.length - 2);
                        pending.removeLast();
                    }
                    // A single vertex left over is not kept. It is removed too, so the polyline
                    // restarts from scratch.
                    if (pending.pointCount <= 1) {
                        pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                        pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                        colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                        pending.removeLast();

                        // The continuing-arc tool cannot start without a previous segment, so it
                        // switches to arc2.
                        if (mode == 323) {
                            mode = 324;
                            errorCode = R.drawable.tool_poly_arc2;
                            fireEvent(3, R.drawable.tool_poly_arc2);
                            showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                        } else if (mode == 322) {
                            showMessage(context.getString(R.string.SB_POLY_LINE_1));
                        } else if (mode == 324) {
                            showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                        }
                    }
                }
            } // over 1 point
            else if (pending != null && pending.pointCount == 1) {

                // With one vertex left, all buffers are emptied to length 0.
                int diff = pointXs.length;
                pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - diff);
                pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - diff);
                colors = MeasureUtils.resizeIntArray(colors, colors.length - diff);
                pending.removeLast();

                if (mode == 325 || mode == 324) {
                    mode = 324;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                } else if (mode == 322) {
                    showMessage(context.getString(R.string.SB_POLY_LINE_1));
                } else if (mode == 323) {
                    mode = 324;
                    errorCode = R.drawable.tool_poly_arc2;
                    fireEvent(3, R.drawable.tool_poly_arc2);
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                }
            } // 1 point

        } // only concerned if processing poly tool
    }


    public final void setTool(int toolCode){
        boolean returningFromPan = false;
        // Pan/zoom is a detour. If it is active and the requested tool is the one in use before it
        // (kept in index), the mode saved in frameCount is restored at the end instead of starting
        // that tool over.
        if (errorCode == R.drawable.tool_pan_zoom && toolCode == index){
        	returningFromPan = true;
        }
        else if (errorCode == R.drawable.tool_copy && (toolCode == R.drawable.tool_move || toolCode == R.drawable.tool_copy || toolCode == R.drawable.tool_rotate || toolCode == R.drawable.tool_scale)){
        	redrawAllShapes();
        }
        else if(toolCode != R.drawable.tool_pan_zoom && toolCode != R.drawable.tool_poly_line && toolCode != R.drawable.tool_poly_arc1 && toolCode != R.drawable.tool_poly_arc2 && toolCode != R.drawable.tool_move && toolCode != R.drawable.tool_copy && toolCode != R.drawable.tool_rotate && toolCode != R.drawable.tool_scale){
        	cancelSelection();
        }
        // Record the outgoing tool before errorCode is overwritten. A later return from pan/zoom
        // compares against this value.
        index = errorCode;
        
        // Undo and redo run without changing errorCode or mode, so the current tool stays active.
        if (toolCode == R.drawable.tool_undo) undo();
        else if(toolCode == R.drawable.tool_redo) redo();
        else{
            errorCode = toolCode;
            if (errorCode == R.drawable.tool_pan_zoom){
            	// Keep the mode of the interrupted tool so returning from pan/zoom can resume it
            	// mid-operation.
            	frameCount = mode;
            	showMessage(context.getString(R.string.SB_PANZOOM));
                mode = 1;
            }
            else if (errorCode == R.drawable.tool_select){
                showMessage(context.getString(R.string.SB_SELECT));
                cancelSelection();
                mode = 2;
            }
            else if (errorCode == R.drawable.tool_line){
                showMessage(context.getString(R.string.SB_LINE_1));
                mode = 305;
            }
            else if (errorCode == R.drawable.tool_point){
                showMessage(context.getString(R.string.SB_POINT_1));
                mode = 316;
            }
            else if (errorCode == R.drawable.tool_rectangle){
                showMessage(context.getString(R.string.SB_RECT_1));
                mode = 307;
            }
            else if (errorCode == R.drawable.tool_arc){ 
                showMessage(context.getString(R.string.SB_ARC_1));
                mode = 313;
            }
            else if (errorCode == R.drawable.tool_circle){
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
                mode = 309;
            }
            else if (errorCode == R.drawable.tool_circle_2p){
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
                mode = 311;
            }       
            else if (errorCode == R.drawable.tool_distance){
                showMessage(context.getString(R.string.SB_MEASURE_1));
                mode = 303;
            }
            else if (errorCode == R.drawable.tool_polygon){
                showMessage(context.getString(R.string.SB_POLYGON_1));
                mode = 317;
            }
            else if (errorCode == R.drawable.tool_polystar){
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
                mode = 319;
            }
            else if (errorCode == R.drawable.tool_poly_line){ 
            	// Mode 325 holds a half-entered arc point. It is dropped first so the new poly
            	// tool starts from a complete vertex.
            	if(mode == 325) undoPolyPoint();
                if (pending != null && pending.pointCount > 1){
                    showMessage(context.getString(R.string.SB_POLY_LINE_2));
                }
                else {
                    showMessage(context.getString(R.string.SB_POLY_LINE_1));
                }
                mode = 322;
            }
            else if (errorCode == R.drawable.tool_poly_arc1){
            	if(mode == 325) undoPolyPoint();
                if (pending != null && pending.pointCount > 1){
                    showMessage(context.getString(R.string.SB_POLY_ARC1_2));
                    mode = 323;
                }
                else {
                    // An arc that continues the previous segment needs at least one segment to
                    // continue from. Without one, this falls back to the arc2 tool and tells
                    // listeners of the switch.
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                    mode = 324;
                    errorCode = R.drawable.tool_poly_arc2;
                    fireEvent(3, R.drawable.tool_poly_arc2);
                }
            }
            else if (errorCode == R.drawable.tool_poly_arc2){
            	if(mode == 325) undoPolyPoint();
                if (pending != null && pending.pointCount > 1){
                    showMessage(context.getString(R.string.SB_POLY_ARC2_2));
                }
                else {
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                }
                mode = 324;
            }
            else if (errorCode == R.drawable.tool_move && drawing.selection.size() > 0){
                showMessage(context.getString(R.string.SB_MOVE_1));
                mode = 100;
            }
            else if (errorCode == R.drawable.tool_copy && drawing.selection.size() > 0){
                showMessage(context.getString(R.string.SB_COPY_1));
                mode = 102;
            }
            else if (errorCode == R.drawable.tool_rotate && drawing.selection.size() > 0){
                showMessage(context.getString(R.string.SB_ROTATE_1));
                mode = 104;
            }
            else if (errorCode == R.drawable.tool_scale && drawing.selection.size() > 0){
                showMessage(context.getString(R.string.SB_SCALE_1));
                mode = 107;
            }
            else if (errorCode == R.drawable.tool_move || errorCode == R.drawable.tool_copy || errorCode == R.drawable.tool_rotate || errorCode == R.drawable.tool_scale){
            	// A transform tool with an empty selection is replaced by select, and listeners
            	// are told of the switch.
            	if(drawing.selection.size() == 0){
    				showMessage(context.getString(R.string.SB_NOTHING_SELECTED));
    				mode = 2;
    				errorCode = R.drawable.tool_select;
    				fireEvent(3, R.drawable.tool_select);
            	}
            }
            else if (errorCode == R.drawable.tool_text_edit){
                showMessage(context.getString(R.string.SB_TEXT_EDIT));
                mode = 111;
            }
            else if(errorCode == R.drawable.tool_dim_linear){
            	showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
                mode = 326;
            }
            else if(errorCode == R.drawable.tool_dim_aligned){
            	showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
                mode = 329;
            }
            // back from pan/zoom to the previous tool: restore the mode saved when pan/zoom was picked
            if (returningFromPan) mode = frameCount;
        }
    }
    
    
}
