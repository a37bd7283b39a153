package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.util.ArrayList;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

/**
 * Drawing surface that turns touches into drawing coordinates and builds shapes point by point, as
 * the current mode directs. Each point handler catches any exception and falls back to
 * setTool(errorCode) rather than letting it escape.
 */
public class Game
extends SurfaceView
implements SurfaceHolder.Callback {
    ShapeDocument drawing;
    public LayerTable layers;
    protected float viewWidth;
    protected float viewHeight;
    public SurfaceHolder holder;
    private RenderThread renderThread;
    public int index;
    private int[] colors;
    private PaintPalette colorProvider;
    private Paint paint;
    private ToolState tool;
    SharedPreferences.Editor prefsEditor;
    Rect viewport;
    private Shape currentShape;
    private float[] pointXs;
    private float[] pointYs;
    private PointF anchor;
    private boolean needsRepaint;
    private String marker;
    private int frameCount;
    private float snapAngle;
    private float[] anchors;
    private PointF anchorPoint;
    float scale;
    public int mode;
    public int errorCode;
    private Bitmap backBuffer;
    private Bitmap buttonMap;
    private Bitmap cursorBitmap;
    private String inputBuffer;
    private TextView statusView;
    private int polygonSides;
    Context context;
    UndoHistory history;
    private int decimalPlaces;
    Bitmap image;
    String imagePath;
    public int[][] settings;
    protected boolean dirty;
    
    /**
     * Places the last slot of pointXs/pointYs and appends it to the polyline. A screen point maps
     * to drawing space as x / scale + viewport.left: x 200, scale 2 and left 50 give 150.
     */
    private void addPolyLinePoint(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
            // Object snap wins. The angle constraint applies only when nothing snapped and a
            // previous point exists. A typed length below then overrides both.
            if (point != null) { 
                // snapped point
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else if (idx > 0) { // constrain against the previous point
                point = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else { // raw point in drawing coordinates
                pointXs[idx] = x / scale + viewport.left;
                pointYs[idx] = y / scale + viewport.top;
            }
            // apply a typed-in length along the current direction
            if (snapAngle > 0) {
                // Needs idx >= 1. On the first point, reading idx - 1 throws, and the catch resets
                // the tool.
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.offsetX(snapAngle, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.offsetY(snapAngle, angle);
            }
            // The shape is created only on the first point. Later calls append to it, so
            // currentShape must already exist when idx > 0.
            if (idx == 0) { // initialize shape
                currentShape = new Shape(7, layers.current);
            }
            currentShape.addVertex(pointXs[idx], pointYs[idx]);
            showMessage(context.getString(R.string.SB_POLY_LINE_2));
            // The typed length is used for one point only and is then cleared.
            snapAngle = 0;
            inputBuffer = "";
            needsRepaint = false;
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Sets the default snap table and hooks this view to its surface.
     */
    private void initSnapSettings() {
        dirty = false;
        // Each row pairs a drawable id with a 0/1 flag. Only rows 1, 2 and 11 start at 1.
        settings = new int[15][2];
        settings[0][0] = R.drawable.tool_snap_settings;
        settings[0][1] = 0;
        settings[1][0] = R.drawable.tool_snap_int;
        settings[1][1] = 1;
        settings[2][0] = R.drawable.tool_snap_end;
        settings[2][1] = 1;
        settings[3][0] = R.drawable.tool_snap_mid;
        settings[3][1] = 0;
        settings[4][0] = R.drawable.tool_snap_perp;
        settings[4][1] = 0;
        settings[5][0] = R.drawable.tool_snap_quad;
        settings[5][1] = 0;
        settings[6][0] = R.drawable.tool_snap_point;
        settings[6][1] = 0;
        settings[7][0] = R.drawable.tool_snap_near;
        settings[7][1] = 0;
        settings[8][0] = R.drawable.tool_snap_tan;
        settings[8][1] = 0;
        settings[9][0] = R.drawable.tool_snap_center;
        settings[9][1] = 0;
        settings[10][0] = R.drawable.tool_snap_grid;
        settings[10][1] = 0;
        settings[11][0] = R.drawable.tool_grid_settings;
        settings[11][1] = 1;
        settings[12][0] = R.drawable.tool_ortho_settings;
        settings[12][1] = 0;
        settings[13][0] = R.drawable.tool_ortho_45;
        settings[13][1] = 0;
        settings[14][0] = R.drawable.tool_iso;
        settings[14][1] = 0;
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        getHolder().addCallback(this);
        renderThread = new RenderThread(this);
        tool = new ToolState();
        setFocusable(true);
    }
    
    /**
     * Live preview of a polyline arc end point. The shape's last vertex moves, and the middle
     * point and bulge are recomputed without adding a vertex.
     */
    private void updatePolyLinePoint(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
            if (point != null) { // snapped point
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else if (idx > 0) { // constrain against the previous point
                point = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else { // raw point in drawing coordinates
                pointXs[idx] = x / scale + viewport.left;
                pointYs[idx] = y / scale + viewport.top;
            }
            // apply a typed-in length measured from the arc start
            if (snapAngle > 0) {
                // The typed length runs from the point two slots back, so this needs idx >= 2.
                float angle = Geometry.angle(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 2] + Geometry.offsetX(snapAngle, angle);
                pointYs[idx] = pointYs[idx - 2] + Geometry.offsetY(snapAngle, angle);
            }
            // The last vertex must be written before tangentArcPoint, which reads it. The bulge
            // needs that arc point, so it comes last. The shape needs at least three vertices.
            if (idx > 2) {
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                // Arc point tangent to the previous segment, using that segment's bulge, between
                // the previous vertex and the new end.
                float[] arcPoint = Shape.tangentArcPoint(currentShape.xs[currentShape.count - 3], currentShape.ys[currentShape.count - 3], currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], currentShape.bulges[currentShape.count - 3], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
                pointXs[idx - 1] = arcPoint[0];
                pointYs[idx - 1] = arcPoint[1];
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], arcPoint[0], arcPoint[1], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
            }
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Builds the back buffer and a second bitmap of the same size, then draws the input button
     * images into each at the same offset so the two line up pixel for pixel.
     */
    private void createCanvasBitmaps() {
        // The float view size truncates to whole pixels. The view must be laid out first, since a
        // zero size makes createBitmap throw.
        backBuffer = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        buttonMap = Bitmap.createBitmap(backBuffer);
        Canvas bitmapCanvas = new Canvas(backBuffer); // stash the back buffer
        // A view taller than wide is treated as portrait.
        if (viewWidth < viewHeight) {
            Bitmap bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons);
            // Centres the buttons horizontally at the bottom: view width 480 and image width 400
            // give an offset of 40.
            int xCorrection = (int) ((viewWidth - bmInput.getWidth()) * 0.5f);
            bitmapCanvas.drawBitmap(bmInput, xCorrection, viewHeight - bmInput.getHeight(), null);
            // From here the same canvas draws into buttonMap instead of the back buffer.
            bitmapCanvas.setBitmap(buttonMap); // stash the buttons 
            bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons_cm);
            bitmapCanvas.drawBitmap(bmInput, xCorrection, viewHeight - bmInput.getHeight(), null);
        } else {
            // landscape
            Bitmap bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons_land);
            // In landscape the buttons sit at the left edge, centred vertically.
            int yCorrection = (int) ((viewHeight - bmInput.getHeight()) * 0.5f);
            bitmapCanvas.drawBitmap(bmInput, 0, yCorrection, null);
            bitmapCanvas.setBitmap(buttonMap); // stash the buttons 
            bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons_cm_land);
            bitmapCanvas.drawBitmap(bmInput, 0, yCorrection, null);
        }
    }
    
    /**
     * Commits a polyline arc end point, with the same snapping, tangent arc and bulge steps as the
     * preview.
     */
    private void addPolyArc1Point(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
            if (point != null) { // snapped point
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else if (idx > 0) { // constrain against the previous point
                point = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else { // raw point in drawing coordinates
                pointXs[idx] = x / scale + viewport.left;
                pointYs[idx] = y / scale + viewport.top;
            }
            // apply a typed-in length measured from the arc start
            if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 2] + Geometry.offsetX(snapAngle, angle);
                pointYs[idx] = pointYs[idx - 2] + Geometry.offsetY(snapAngle, angle);
            }
            if (idx > 2) {
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                float[] arcPoint = Shape.tangentArcPoint(currentShape.xs[currentShape.count - 3], currentShape.ys[currentShape.count - 3], currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], currentShape.bulges[currentShape.count - 3], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
                pointXs[idx - 1] = arcPoint[0];
                pointYs[idx - 1] = arcPoint[1];
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], arcPoint[0], arcPoint[1], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
                // A zero bulge means the three points are collinear, so the arc collapses to a
                // straight segment.
                if (currentShape.bulges[currentShape.count - 2] == 0) { // collinear
                    // The end point moves into the middle slot, and every parallel array shrinks
                    // by one. pointXs, pointYs and colors must stay the same length.
                    pointXs[idx - 1] = pointXs[idx];
                    pointYs[idx - 1] = pointYs[idx];
                    colors[idx - 1] = colors[idx];
                    // drop the last slot
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                }
                // The status message changes and the typed length clears only once idx > 2. Before
                // that, a typed length stays pending.
                showMessage(context.getString(R.string.SB_POLY_ARC1_2));
                snapAngle = 0;
            }
            inputBuffer = "";
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }

    /**
     * Shows the current layer's name in its layer colour in the status view.
     */
    final void redraw() {
        statusView.setText(layers.getName(layers.current));
        statusView.setTextColor(colorProvider.colorOf(layers.getColor(layers.current)));
    }
    
    /**
     * Moves the pending point like the other handlers. Only in mode 325 does it also drag the
     * shape's last vertex and reshape the arc through the last three points.
     */
    private void rotateBy(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
            if (point != null) { // snapped point
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else if (idx > 0) { // constrain against the previous point
                point = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else { // raw point in drawing coordinates
                pointXs[idx] = x / scale + viewport.left;
                pointYs[idx] = y / scale + viewport.top;
            }
            // apply a typed-in length along the current direction
            if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.offsetX(snapAngle, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.offsetY(snapAngle, angle);
            }
            if (mode == 325) {
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                // Three-point arc through idx - 2, idx - 1 and idx, so this needs idx >= 2.
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
            }
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Three-point arc input. The first click starts the shape in mode 324. After that, clicks
     * alternate between 324, which takes the middle point, and 325, which fixes the end.
     */
    private void snapFirstPoint(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
            if (point != null) { // snapped point
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else if (idx > 0) { // constrain against the previous point
                point = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else { // raw point in drawing coordinates
                pointXs[idx] = x / scale + viewport.left;
                pointYs[idx] = y / scale + viewport.top;
            }
            // apply a typed-in length along the current direction and clear the input
            if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.offsetX(snapAngle, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.offsetY(snapAngle, angle);
                snapAngle = 0;
                inputBuffer = "";
            }
            // The shape starts with only this one vertex.
            if (idx == 0) { // initialize
                currentShape = new Shape(7, layers.current);
                currentShape.addVertex(pointXs[idx], pointYs[idx]);
                mode = 324;
                showMessage(context.getString(R.string.SB_POLY_ARC2_2));
            } else if (mode == 325) {
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                if (currentShape.bulges[currentShape.count - 2] == 0) { // collinear
                    pointXs[idx - 1] = pointXs[idx];
                    pointYs[idx - 1] = pointYs[idx];
                    colors[idx - 1] = colors[idx];
                    // drop the last slot
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                }
                mode = 324;
                showMessage(context.getString(R.string.SB_POLY_ARC2_2));
            } else {
                mode = 325;
                showMessage(context.getString(R.string.SB_POLY_ARC2_3));
            }
            inputBuffer = "";
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Snaps the current shape's first vertex in place. Returns false, leaving it unchanged, when
     * nothing snaps.
     */
    private boolean computeShapesBoundsStart() {
        float[] point = computeBounds(currentShape.xs[0], currentShape.ys[0], -9999999, -9999999);
        if (point != null) {
            currentShape.xs[0] = point[0];
            currentShape.ys[0] = point[1];
            return true;
        }
        return false;
    }
    
    /**
     * Extent of all visible, unerased shapes on non-erasable layers, merged with the background
     * image. Returns null when there are no shapes and no image.
     */
    private RectF computeShapesBounds() {
        RectF bounds = null;
        int size = drawing.shapes.size();
        if (size > 0) {
            // Starts as an inverted rectangle, so a shape within ±1000000 replaces all four edges.
            // If every shape is skipped and there is no image, the inverted rectangle is returned
            // as is.
            bounds = new RectF(1000000, 1000000, -1000000, -1000000);
            for (int i = 0; i < size; i++) {
                Shape shape = drawing.getShape(i);
                if (!shape.erased && layers.isVisible(shape.layer) && !layers.isErasable(shape.layer)) {
                    // Type 6 shapes are padded around their first vertex by the cursor bitmap
                    // size, taken as drawing units and not scaled.
                    if (shape.type == 6) {
                        if ((shape.xs[0] - cursorBitmap.getWidth()) < bounds.left) {
                            bounds.left = shape.xs[0] - cursorBitmap.getWidth();
                        }
                        if ((shape.xs[0] + cursorBitmap.getWidth()) > bounds.right) {
                            bounds.right = shape.xs[0] + cursorBitmap.getWidth();
                        }
                        if ((shape.ys[0] - cursorBitmap.getHeight()) < bounds.top) {
                            bounds.top = shape.ys[0] - cursorBitmap.getHeight();
                        }
                        if ((shape.ys[0] + cursorBitmap.getHeight()) > bounds.bottom) {
                            bounds.bottom = shape.ys[0] + cursorBitmap.getHeight();
                        }
                    } else {
                        RectF shapeBounds = shape.getBounds(1.0f);
                        if (shapeBounds != null) {
                            if (shapeBounds.left < bounds.left) {
                                bounds.left = shapeBounds.left;
                            }
                            if (shapeBounds.top < bounds.top) {
                                bounds.top = shapeBounds.top;
                            }
                            if (shapeBounds.right > bounds.right) {
                                bounds.right = shapeBounds.right;
                            }
                            if (shapeBounds.bottom > bounds.bottom) {
                                bounds.bottom = shapeBounds.bottom;
                            }
                        }
                    }
                }
            }
            // The image occupies (0, 0) to (width, height) in drawing coordinates.
            if (imagePath != null && image != null) { // include background image
                if (bounds.left > 0) {
                    bounds.left = 0;
                }
                if (bounds.top > 0) {
                    bounds.top = 0;
                }
                if (bounds.right < image.getWidth()) {
                    bounds.right = image.getWidth();
                }
                if (bounds.bottom < image.getHeight()) {
                    bounds.bottom = image.getHeight();
                }
            }
        } else if (imagePath != null && image != null) { // replace bounds with image
            bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        }
        return bounds;
    }
    
    /**
     * Snaps against the point's own previous value and reports the result in the status bar.
     */
    private void showPointDistance(float x, float y) {
        try {
            float[] point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[0], pointYs[0]);
            if (point != null) {
                pointXs[0] = point[0];
                pointYs[0] = point[1];
            } else {
                pointXs[0] = x / scale + viewport.left;
                pointYs[0] = y / scale + viewport.top;
            }
            showMessage(context.getString(R.string.SB_POINT_DIST) + " " + MeasureUtils.formatDecimal(pointXs[0]) + ", " + MeasureUtils.formatDecimal(pointYs[0]));
         } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Clears the drawing state, then re-adds handles for every selected shape.
     */
    private void redrawAllShapes() {
        cancelDrawing();
        if (drawing.selectedHandles.size() > 0) {
            // add back in all handles
            ArrayList<Integer> list = new ArrayList<Integer>();
            // The keys are copied into a list so they can be read by position.
            list.addAll(drawing.selectedHandles.keySet());
            for (int i = 0; i < drawing.selectedHandles.size(); i++) {
                addHandles(drawing.getShape(list.get(i)));
            }
        }
    }
 
    /**
     * Adds a single-point shape at the snapped or raw location.
     */
    private void addPointShape(float x, float y) {
        try {
            float[] point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[0], pointYs[0]);
            if (point != null) {
                pointXs[0] = point[0];
                pointYs[0] = point[1];
            } else {
                pointXs[0] = x / scale + viewport.left;
                pointYs[0] = y / scale + viewport.top;
            }
            drawing.addShape(new Shape(layers.current, pointXs[0], pointYs[0]));
            // Must follow addShape: the history entry records the index of the shape just added.
            history.push(new Entity(history, drawing.shapes.size() - 1));
            cancelDrawing();
            showMessage(context.getString(R.string.SB_POINT_1));
            inputBuffer = "";
         } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Clears both selection collections before cancelling any drawing in progress.
     */
    private void cancelSelection() {
        drawing.selectedHandles.clear();
        drawing.selectedIndices.clear();
        cancelDrawing();
        // modes 100..109 are the modify tools; fall back to selection
        if (mode == 100 || mode == 101 || mode == 102 || mode == 103 || mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            mode = 2;
            setTool(R.drawable.tool_select);
            fireEvent(3, R.drawable.tool_select);
        }
    }
    
    /**
     * Two-click rectangle. Mode 307 takes corner 0 and mode 308 takes corner 1, so idx = mode -
     * 307.
     */
    private void addRectanglePoint(float x, float y) {
        try {
            int idx = mode - 307;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
            if (point != null) { // snapped point
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else if (idx > 0) { // constrain against the previous point
                point = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
                pointXs[idx] = point[0];
                pointYs[idx] = point[1];
            } else { // raw point in drawing coordinates
                pointXs[idx] = x / scale + viewport.left;
                pointYs[idx] = y / scale + viewport.top;
            }
            // The typed length is measured from corner 0 along the line to corner 1.
            if (snapAngle > 0) { // apply a typed-in length along the diagonal
                float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.offsetX(snapAngle, angle);
                pointYs[1] = pointYs[0] + Geometry.offsetY(snapAngle, angle);
            }
            mode++;
            // After the second corner, the shape is built and the mode goes back to 307 for a new
            // rectangle.
            if (mode > 308) {
                pointXs[2] = pointXs[1];
                pointYs[3] = pointYs[1];
                // Corners go in order around the rectangle: (0,0) and (10,5) give (0,0), (10,0),
                // (10,5), (0,5).
                float[] newXs = {pointXs[0], pointXs[1], pointXs[1], pointXs[0]};
                float[] newYs = {pointYs[0], pointYs[0], pointYs[1], pointYs[1]};
                drawing.addShape(new Shape(layers.current, 4, newXs, newYs, null, true));
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 307;
                showMessage(context.getString(R.string.SB_RECT_1));
            } else {
                showMessage(context.getString(R.string.SB_RECT_2));
            }
            inputBuffer = "";
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
    
    /**
     * Circular array input. Index 0 is the center, and in mode 318 the point at index 1 is copied
     * around it.
     */
    private void addCircularArrayPoint(float x, float y) {
        try {
            float angle = 0;
            float startAngle = 0;
            float radius = 0;
            float stepAngle = 0;
            // Converted once here, so the calls below take drawing coordinates directly.
            x = x / scale + viewport.left;
            y = y / scale + viewport.top;
            int idx = mode - 317;
            float[] point;
            if (idx > 0) {
                // snap relative to the previous point
                point = computeBounds(x, y, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = computeBounds(x, y, -9999999, -9999999);
            }
            // With no snap, the point is the raw converted location.
            if (point == null) { // raw point in drawing coordinates
                point = new float[2];
                point[0] = x;
                point[1] = y;
            }
            // apply a typed-in length from the center
            if (snapAngle > 0) {
                angle = Geometry.angle(pointXs[0], pointYs[0], point[0], point[1]);
                point[0] = pointXs[0] + Geometry.offsetX(snapAngle, angle);
                point[1] = pointYs[0] + Geometry.offsetY(snapAngle, angle);
            }
            setDragStart(point[0], point[1]);
            if (mode == 318) { // copy the point around the center
                startAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // A full turn is 360, so 6 sides give a 60 step.
                stepAngle = 360.0f / polygonSides;
                radius = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // With 6 sides, copies land at start + 60 through start + 300. With 1 side, no
                // copies are made.
                for (int i = 1; i < polygonSides; i++) { // the first copy already exists
                    addPoint(pointXs[0] + Geometry.offsetX(radius, (i * stepAngle + startAngle)), pointYs[0] + Geometry.offsetY(radius, (i * stepAngle + startAngle)), 7);
                }
            }
        } catch (Exception ex) {
            setTool(this.errorCode);
        }
    }
}
