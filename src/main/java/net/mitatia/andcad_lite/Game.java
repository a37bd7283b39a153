/*
 * Turns touches on the view and values typed on an on-screen keypad into drawing points, runs each
 * drawing or editing command as a chain of numeric modes, and paints the document, working points
 * and keypad onto a canvas. onTouchEvent routes each event by action and mode to a begin, update
 * or finish handler. Each handler converts pixels to drawing units, snaps through findSnapPoint
 * and snapToAngle, fills the shared pointXs, pointYs and pointColors arrays, and on its last step
 * adds a Shape and pushes an undo Entity. setTool picks a command's first mode, and surfaceChanged
 * must run before any touch, since it creates the history, layers, palette, view and keypad
 * bitmaps.
 */
package net.mitatia.andcad_lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

/**
 * Game extends SurfaceView and implements the cad engine: the main class that manages the drawing
 * surface, the view on which the drawing is rendered and edited by touch.
 *
 * It turns touched and typed positions into drawing coordinates and into the steps of the drawing
 * modes, as the current mode directs: placing shape points, moving, copying, rotating and scaling
 * the selection, and building polylines, arcs and polygons. Each point handler catches any
 * exception and falls back to setTool(currentTool) rather than letting it escape.
 *
 * As its own SurfaceHolder.Callback it can be registered on its holder to receive the surface
 * created, changed and destroyed events, which bound when the surface may be locked for drawing.
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Set when a polyline touch-down has appended a working point, and cleared once
     * addPolyLinePoint turns that point into a vertex on lift.
     */
    private boolean polyLinePointStarted;
    private int selectedIndex;
    /**
     * X drawing coordinates of the working points of the command in progress: picked points,
     * previews and selection handles. pointYs and pointColors run parallel and must keep the same
     * length. All three are null when nothing is pending, grow one slot at a time through
     * addPoint, and are dropped together by cancelDrawing.
     */
    private float[] pointXs;
  /**
   * To store Y points of a shape being drawn
   */
    private float[] pointYs;
    /**
     * Palette index for each working point. drawScene draws every working point as a filled circle
     * of radius handleSize in that colour.
     */
    private int[]   pointColors;
  /**
   * X coordinate of the pending point added by the LP key
   */
    private float lastPointX;
  /**
   * Y coordinate of the pending point added by the LP key
   */
    private float lastPointY;
  /**
   * Flag for a pending point that the LP key adds
   */
    private boolean lastPointSet;
    /**
     * Copies made since the copy command's base point was set. Undo in mode 103 leaves the copy
     * step when this is zero; otherwise it erases the newest copy and lowers the count, and redo
     * raises it again.
     */
    private int   copyCount;
    /**
     * Mode in force when pan/zoom was picked. setTool restores it when the user goes back to
     * previousTool, so the working points of a command in progress can be picked up again after
     * panning.
     */
    private int savedMode;
  /**
   * Starting scale and finger distance of a two finger gesture
   */
    private float[] pinchStart;
  /**
   * Handle to the undo history
   */
    UndoHistory history;
    /**
     * Radius in pixels of each working-point circle in drawScene, read from the settings by
     * loadSettings.
     */
    private int handleSize;
  /**
   * Handle to the settings preferences
   */
    private SharedPreferences prefs;
  /**
   * Handle to the settings preferences editor
   */
    SharedPreferences.Editor prefsEditor;
  /**
   * The current drawing
   */
    ShapeDocument drawing;
  /**
   * The shape being edited
   */
    private Shape currentShape;
  /**
   * Flag to indicate the on-screen keypad is in use
   */
    private boolean keypadMode;
  /**
   * Progress bar for async loads
   */
    ProgressDialog progressDialog;
    /**
     * Path of the background image, saved with the drawing. loadImage sets it back to null when
     * the bitmap cannot be loaded, and computeShapesBounds ignores the image unless both this and
     * image are set.
     */
    String imagePath;
    /**
     * Background image. drawScene draws it with its top left corner at drawing point 0,0 and one
     * drawing unit per image pixel, so it scales and pans with the shapes.
     */
    Bitmap image;
    /**
     * Picture of the keypad buttons, the size of the view, drawn over the scene while keypadMode
     * is on. createKeypadBitmaps rebuilds it on every surface change.
     */
    private Bitmap keypadImage;
  /**
   * Keypad bitmap whose pixel colors identify its keys
   */
    private Bitmap buttonMap;
  /**
   * Set when a touch starts outside the keys of the keypad, so that it goes to the drawing
   */
    private boolean touchOutsideKeys;
    /**
     * Surface width in pixels, set by surfaceChanged. The viewport, zoom centring, the exported
     * image size and the keypad bitmaps are all derived from it.
     */
    protected float viewWidth;
    /**
     * Orientation that updateDimLinearPoint derives from where the third point lies;
     * handleDimLinearTap hands it to the new linear dimension.
     */
    private boolean dimHorizontal;
  /**
   * A storage buffer to accumulate keyboard input
   */
    private String inputBuffer;
  /**
   * When greater than zero, a new point is held at this distance from the point before it
   */
    private float fixedLength;
  /**
   * Offset added to touch coordinates
   */
    private float[] touchOffset;
    /**
     * Radius in pixels for point shapes; it is not multiplied by scale, so points keep their size
     * at every zoom.
     */
    private float pointSize;
    /**
     * Side count for the polygon tool and point count for the star tool. A star outline has twice
     * this many vertices, alternating outer and inner.
     */
    private int polygonSides;
    /**
     * When true, dimension text size is multiplied by scale and follows the zoom; when false,
     * dimTextSize is taken as screen pixels.
     */
    private boolean scaleDimText;
    /**
     * Units code and, in the next field, decimal places, both passed to MeasureUtils.formatMeasure
     * for every dimension label.
     */
    private int dimUnits;
    private int dimPrecision;
    /**
     * When true, dimensions show only their text, without extension lines, dimension lines or end
     * dots.
     */
    private boolean hideDimLeaders;
    /**
     * Whether drawScene draws the small cross marking drawing point 0,0.
     */
    private boolean showOriginIcon;
    private float   dimTextSize;
    /**
     * Radius in pixels of the dots at the ends of dimension lines; zero or less draws none.
     */
    private float   dotRadius;
    /**
     * Label filled by showCurrentLayer and restoreLayers with the current layer's name and colour.
     * setLayerLabel must set it before either runs.
     */
    private TextView layerLabel;
    /**
     * Surface height in pixels, set by surfaceChanged; used with viewWidth for the viewport and
     * the keypad layout.
     */
    protected float viewHeight;
    protected boolean active;
    /**
     * Snap, grid and ortho toggles: row k holds the toggle's tool drawable id in column 0 and, in
     * column 1, 1 when option k is on.
     */
    public int[][] toggleSettings;
    /**
     * Numeric state of the command in progress. Every touch and keypad handler switches on it and
     * most advance it by one per fixed point. Values used here: 1 rest, 2 selection, 3 pan drag, 4
     * to 7 text and note placement, 8 and 9 pinch, 100 to 109 move, copy, rotate and scale, 110
     * handle drag, 111 text edit, and 300 to 331 the units, measure, drawing and dimension steps.
     */
    public int mode;
    /**
     * Grid step in measurement units. Divided by unitScale it gives the step in drawing units,
     * which both the grid snap and the grid dots use.
     */
    public float gridSpacing;
  /**
   * The opened file
   */
    public String currentFile;
  /**
   * Drawable id of the selected tool icon
   */
    public int currentTool;
  /**
   * Drawable id of the tool selected before the current one, which pan/zoom returns to
   */
    public int previousTool;
    /**
     * Snap radius in screen pixels. findSnapPoint divides it by scale, so the reach in drawing
     * units shrinks as the view zooms in.
     */
    public int snapTolerance;
  /**
   * Table of layers
   */
    public LayerTable layers;
  /**
   * Handle to the SurfaceHolder for this SurfaceView
   */
    public SurfaceHolder surfaceHolder;
    private Bitmap drawingBitmap;
  /**
   * The background color
   */
    private int backgroundColor;
    private PaintPalette  palette;
    /**
     * Stroke paint for the next drawElement call. drawScene sets it from the shape's layer colour,
     * width and line type before each shape, so drawElement must not run before that.
     */
    private Paint paint;
  /**
   * Viewport to define the visible rendered area
   */
    Rect  viewport;
  /**
   * Zoom factor from drawing units to screen pixels
   */
    float scale;
    /**
     * Point of the last successful snap, or null when the latest findSnapPoint call found none.
     * Every touch lift clears it.
     */
    private float lastSnapPoint[];
    private PointF touchStart;
    private PointF touchLast;
    private PointF touchCenter;
  /**
   * Drawing coordinates of the upper left corner of the viewport
   */
    Point origin;
  /**
   * Factor from drawing units to the measurements shown in the label
   */
    float unitScale;
	//Listeners for status messages
    List listeners = new ArrayList<>();
  /**
   * Handle to the Context
   */
    Context context;
  /**
   * File to open once the surface is set up, "~" for none
   */
    private String startFile;
    protected boolean running;
    private int objectColor;
  /**
   * Largest screen distance at which a selection handle is picked
   */
    private int touchTolerance;
  /**
   * Icon bitmap for notes
   */
    private Bitmap noteIcon;
    /**
     * anchor has several meanings: the screen point where a pan drag began, the drawing point kept
     * still during a pinch or zoom tool, and the grabbed handle point in a handle drag.
     * touchDownPoint is the screen point of a handle grab. anchorPoint is the drag offset from
     * anchor, or the screen midpoint of the two fingers while pinching.
     */
    private PointF anchor,
            touchDownPoint,
            anchorPoint;
	//rendering thread that runs this game
    private RenderThread renderThread;
	
    //Set once the surface is set up or a drawing is loaded
    protected boolean ready;
    private float[] pointBuffer;


	/**
	 * Here startFile comes from the caller, while the public view constructors fix it to "~".
	 */
	private Game(Context context, String startFile) {
		// No attribute set or style is passed, as for a view built in code.
		super(context, null, 0);
		this.context = context;

		// Kept until surfaceChanged, which opens this file once the surface has a size.
		this.startFile  = startFile;
		// initView registers the surface callback and creates the render thread, so every
		// constructor calls it last.
		initView();
	}

    /**
     * Both shorter constructors chain down to the three-argument one, which sets the start file to
     * the tilde marker.
     */
    public Game(Context context) { this(context, null, 0); }
    public Game(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public Game(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // The tilde marks "no file"; surfaceChanged then starts with an empty drawing and sets
        // ready at once.
        startFile  = "~";
        initView();
    }

    public Game(Context context, String startFile, byte variant) {
        // Hands the caller's start file to the private constructor, which keeps it for
        // surfaceChanged.
        this(context, startFile);
    }

    /**
     * Touch-down step of the star tool. At mode 319 it places the centre; at 320 the first outer
     * vertex, after which the whole star is laid out as pairs of equal points; at 321 it moves the
     * inner points to the touched radius without adding a new point.
     */
    private void beginStarPoint(float x, float y) {
        // Slot being placed: 0 is the centre, 1 the first outer vertex, 2 the first inner vertex.
        int currentPoint = mode - 319;
        float[] snap;
        try {
            // Screen pixels to drawing units: pixel divided by scale, plus the viewport corner.
            // With scale 2 and viewport.left 100, x 50 gives 125.
            x = (x / scale) + viewport.left;
            y = (y / scale) + viewport.top;

            // From the second point on, the previous slot is the reference for perpendicular and
            // tangent snaps. The -9999999 pair is the same value as the -9.999999E06F sentinel
            // findSnapPoint tests for, meaning no reference.
            if (currentPoint > 0) {
                snap = findSnapPoint(x, y,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint(x, y, -9999999.0f, -9999999.0f);
            }
            // With no snap the raw drawing point is used unchanged; touch-down does not hold it to
            // angle steps.
            if (snap == null) {
                snap = new float[]{x, y};
            }
            // A positive fixedLength fixes the length from slot 0 and keeps only the tapped
            // direction.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], snap[0], snap[1]);
                snap[0] = pointXs[0] + Geometry.polarX(fixedLength, pAngle);
                snap[1] = pointYs[0] + Geometry.polarY(fixedLength, pAngle);
            }
            // While picking the inner radius the point only drives the preview below
            if (mode == 321) {
                x = snap[0];
                y = snap[1];
            } else {
                // Outside the inner-radius step the point is appended, so slot currentPoint exists
                // only if the earlier slots were placed in order.
                addPoint(snap[0], snap[1], 7);
            }

            if (mode == 320) {
                // Duplicates slot 1 so each outer vertex takes an odd slot and its inner partner
                // the even slot after it. With 5 sides the array grows from 2 entries to 11, which
                // is 1 plus twice the side count.
                addPoint(pointXs[1], pointYs[1], 7);

                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // Angle between neighbouring outer vertices: 72 degrees for 5 sides.
                float angleIncrement = 360f / polygonSides;
                float dist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);

                // Vertices 2 to polygonSides are each added twice; the second copy later moves
                // inward to become an inner point.
                for (int i = 1; i < polygonSides; i++) {
                    x = pointXs[0] + Geometry.polarX(dist, centerAngle + (angleIncrement * i));
                    y = pointYs[0] + Geometry.polarY(dist, centerAngle + (angleIncrement * i));
                    addPoint(x, y, 7);
                    addPoint(x, y, 7);
                }
                // Stops here so the inner-radius layout below waits for the next touch.
                return;
            }
            if (mode == 321) {
                // Inner points sit half a step past each outer vertex, at the distance from the
                // centre to the touch. For 5 sides they lie 36, 108, 180, 252 and 324 degrees past
                // the first vertex's angle.
                float angleIncrement = 360f / polygonSides;
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                        + (angleIncrement * 0.5f);
                float dist = Geometry.distance(pointXs[0], pointYs[0], x, y);

                int incr = 0;
                // Even slots 2, 4 and on up to twice the side count hold the inner points; odd
                // slots keep the outer vertices.
                for (int i = 2; i <= polygonSides * 2; i += 2) {
                    pointXs[i] = pointXs[0] + Geometry.polarX(dist, centerAngle + (angleIncrement * incr));
                    pointYs[i] = pointYs[0] + Geometry.polarY(dist, centerAngle + (angleIncrement * incr));
                    incr++;
                }
            }

        } catch (Exception e) {
            // Any failure, such as reading a slot that does not exist yet, resets the current tool
            // through setTool.
            setTool(currentTool);
        }
    }

    /**
     * Drag step of the star tool. The slot being placed follows the finger, the star is laid out
     * again so the preview tracks it, and the status line shows the radius being set.
     */
    private void updateStarPoint(float x, float y) {
        // Same slot numbering as the touch-down step: 0 centre, 1 first outer vertex, 2 first
        // inner vertex.
        int currentPoint = mode - 319;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            // A snapped point wins. Otherwise the point is held to the enabled angle steps from
            // the previous slot, and the centre takes the raw point.
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // A typed length keeps slot 1 at exactly that distance from the centre, in the
            // direction of the drag.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, pAngle);
            }
            // Dragging the first vertex rewrites every outer and inner pair at its radius,
            // starting from its angle. Inner points stay on the outer radius until the inner step
            // moves them.
            if (currentPoint == 1) {
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float angleIncrement = 360f / polygonSides;
                // The radius shown below is in drawing units; unlike the circle and line previews
                // it is not multiplied by unitScale.
                float r = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float xx, yy;

                int incr = 0;
                // Odd slot i gets vertex number incr and the even slot after it the same point;
                // with 5 sides i runs 1, 3, 5, 7 and 9.
                for (int i = 1; i <= polygonSides * 2; i += 2) {
                    xx = pointXs[0] + Geometry.polarX(r, centerAngle + (angleIncrement * incr));
                    yy = pointYs[0] + Geometry.polarY(r, centerAngle + (angleIncrement * incr));
                    pointXs[i] = xx;
                    pointYs[i] = yy;
                    pointXs[i + 1] = xx;
                    pointYs[i + 1] = yy;
                    incr++;
                }
                showMessage(context.getString(R.string.SB_POLYSTAR_DIST) + " "
                        + MeasureUtils.formatDecimal(r));
                return;
            }
            // Dragging an inner point sets the inner radius from the centre to slot 2 and rewrites
            // every even slot at that radius, half a step past the outer vertices.
            if (currentPoint == 2) {
                float angleIncrement = 360f / polygonSides;
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                        + (angleIncrement * 0.5f);
                // Inner radius taken from slot 2, the point under the finger.
                float centerDist = Geometry.distance(pointXs[0], pointYs[0], pointXs[2], pointYs[2]);

                int incr = 0;
                for (int i = 2; i <= polygonSides * 2; i += 2) {
                    x = pointXs[0] + Geometry.polarX(centerDist, centerAngle + (angleIncrement * incr));
                    y = pointYs[0] + Geometry.polarY(centerDist, centerAngle + (angleIncrement * incr));
                    pointXs[i] = x;
                    pointYs[i] = y;
                    incr++;
                }
                showMessage(context.getString(R.string.SB_POLYSTAR_DIST) + " "
                        + MeasureUtils.formatDecimal(centerDist));
                return;
            }

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Touch-up step of the star tool. It fixes the slot under the finger and advances the mode.
     * After the inner radius it adds the star as one polyline and starts over at the centre.
     */
    private void handleStarTap(float x, float y) {
        int currentPoint = mode - 319;
        float[] snap;
        float[] outlineXs;
        float[] outlineYs;
        int incr;
        try {
            // The finger's point is recomputed here rather than taken from the last drag, so a tap
            // without any drag still lands where the finger lifted.
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // A typed length again holds slot 1 at that distance from the centre.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, pAngle);
            }
            // mode now names the next step; 322 means centre, first vertex and inner radius are
            // all fixed.
            mode++;
            if (mode > 321) {
                float angleIncrement = 360f / polygonSides;
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                        + (angleIncrement * 0.5f);
                // Inner radius from the centre to slot 2, the point just fixed.
                float centerDist = Geometry.distance(pointXs[0], pointYs[0], pointXs[2], pointYs[2]);

                incr = 0;
                for (int i = 2; i <= polygonSides * 2; i += 2) {
                    x = pointXs[0] + Geometry.polarX(centerDist, centerAngle + (angleIncrement * incr));
                    y = pointYs[0] + Geometry.polarY(centerDist, centerAngle + (angleIncrement * incr));
                    pointXs[i] = x;
                    pointYs[i] = y;
                    incr++;
                }
                // Slot 0 holds the center; the star outline starts at slot 1
                outlineXs = new float[polygonSides * 2];
                // Slot 0 holds the centre, so the outline has exactly twice the side count of
                // vertices.
                outlineYs = new float[polygonSides * 2];
                // Copies slots 1 to 2n, alternating outer and inner vertices; with 5 sides the
                // polyline has 10 vertices.
                for (int i = 0; i < polygonSides * 2; i++) {
                    outlineXs[i] = pointXs[i + 1];
                    outlineYs[i] = pointYs[i + 1];
                }
                // The finished star goes onto the current layer.
                drawing.addShape(
                        new Shape(
                                Shape.POLY, layers.current, polygonSides * 2,
                                outlineXs, outlineYs, null, true
                        )
                );
                // The undo entry records the index of the new shape, which is the last one in
                // drawing.shapes.
                history.push(new Entity(history, drawing.shapes.size() - 1));
                // Drops the working points so the next centre starts a fresh array.
                cancelDrawing();
                // Back to the centre step, ready for another star.
                mode = 319;
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            } else if (mode > 320) {
                // The first vertex was just fixed: every pair is placed on that radius from its
                // angle, so the inner points start on the outer circle until the next drag moves
                // them.
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float angleIncrement = 360f / polygonSides;
                float centerDist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);

                incr = 0;
                // Same pair layout as the drag step: odd slot and following even slot share one
                // point.
                for (int i = 1; i <= polygonSides * 2; i += 2) {
                    x = pointXs[0] + Geometry.polarX(centerDist, pAngle + (angleIncrement * incr));
                    y = pointYs[0] + Geometry.polarY(centerDist, pAngle + (angleIncrement * incr));
                    pointXs[i] = x;
                    pointYs[i] = y;
                    pointXs[i + 1] = x;
                    pointYs[i + 1] = y;
                    incr++;
                }
                showMessage(context.getString(R.string.SB_POLYSTAR_3));
            } else if (mode == 320) {
                showMessage(context.getString(R.string.SB_POLYSTAR_2));
            }
            // Typed keypad input is cleared after every fixed point.
            inputBuffer = "";

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Touch-up step of the centre-radius circle. The first tap fixes the centre in slot 0, the
     * second the rim point in slot 1. The circle is then added through that rim point and the tool
     * restarts.
     */
    private void handleCircleTap(float x, float y) {
        // Slot being fixed: 0 centre, 1 rim point.
        int currentPoint = mode - 309;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            // Snap first; otherwise angle steps from the centre for the rim point; the centre
            // itself takes the raw point.
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // mode passes 310 only after the rim point.
            mode++;
            if (mode > 310) {
                // The circle is given its centre and the rim point, from which radius() is
                // measured when it is drawn.
                drawing.addShape(
                        new Shape(Shape.CIRCLE, layers.current,
                                pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                );
                // One undo entry per circle, holding its index at the end of drawing.shapes.
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                // Back to the centre step.
                mode = 309;
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
                inputBuffer = "";
                return;
            }
            // Prompt for the rim point after the centre is fixed.
            showMessage(context.getString(R.string.SB_CIRCLE_CR_2));
            inputBuffer = "";

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Drag step of the two-point circle. Slot 0 or 1 follows the finger. Once the second point is
     * live, slot 2 is kept at their midpoint as the previewed centre and the status line shows the
     * diameter in measurement units.
     */
    private void updateCircle2PPoint(float x, float y) {
        // Slot numbering: 0 first point, 1 second point, 2 computed centre.
        int currentPoint = mode - 311;
        float[] snap;
        float dist;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // A typed length holds the second point at that distance from the first, so it sets
            // the diameter.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, pAngle);
            }
            // Slot 2 exists only from mode 312 on, where the touch-down step appended the
            // midpoint.
            if (currentPoint > 0) {
                // Midpoint of the two picks: for 0,0 and 10,0 the centre is 5,0.
                pointXs[2] = (pointXs[0] + pointXs[1]) * 0.5f;
                pointYs[2] = (pointYs[0] + pointYs[1]) * 0.5f;
                // The distance between the picks is the diameter, times unitScale for the shown
                // units.
                dist = unitScale * Geometry.distance(
                        pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1]
                );
                showMessage(
                        context.getString(R.string.SB_CIRCLE_2P_DIST) + " "
                                + MeasureUtils.formatDecimal(dist)
                );
            }

        } catch (Exception e) {
            setTool(currentTool);
        }

    }

    /**
     * Touch-up step of the two-point circle. After the second point the circle is added around the
     * midpoint of the two picks, passing through the second pick, and the tool restarts.
     */
    private void handleCircle2PTap(float x, float y) {
        int currentPoint = mode - 311;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // As in the drag step, a typed length fixes the diameter.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, pAngle);
            }

            // mode passes 312 only after the second point.
            mode++;
            if (mode > 312) {
                // The centre is computed again from the final picks rather than read from the drag
                // preview.
                pointXs[2] = (pointXs[0] + pointXs[1]) * 0.5f;
                pointYs[2] = (pointYs[0] + pointYs[1]) * 0.5f;
                // Centre at the midpoint and rim at the second pick, so the circle passes through
                // both picks.
                drawing.addShape(
                        new Shape(Shape.CIRCLE, layers.current,
                                pointXs[2], pointYs[2], pointXs[1], pointYs[1])
                );
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                // Back to the first point.
                mode = 311;
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
                inputBuffer = "";
                return;
            }
            showMessage(context.getString(R.string.SB_CIRCLE_2P_2));
            inputBuffer = "";

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Drag step of the three-point arc. The slot under the finger follows it. From the third point
     * on, slot 3 holds the centre of the circle through the picks, and the status line shows the
     * radius and the arc's sweep.
     */
    private void updateArcPoint(float x, float y) {
        // Slot numbering: 0, 1 and 2 are the picks, 3 is the centre.
        int currentPoint = mode - 313;
        float[] snap;
        float r;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // A typed length holds the new point at that distance from the point before it, not
            // from slot 0 as in the line and circle tools.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[currentPoint - 1], pointYs[currentPoint - 1],
                        pointXs[currentPoint], pointYs[currentPoint]);
                pointXs[currentPoint] = pointXs[currentPoint - 1] + Geometry.polarX(fixedLength, pAngle);
                pointYs[currentPoint] = pointYs[currentPoint - 1] + Geometry.polarY(fixedLength, pAngle);
            }
            // Slot 3 exists from mode 315 on, where the touch-down step appended the centre.
            if (currentPoint > 1) {
                float[] center = Geometry.circleCenter(
                        pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1],
                        pointXs[2], pointYs[2]
                );
                // Collinear picks give no centre, and slot 3 keeps its previous value.
                if (center != null) {
                    pointXs[3] = center[0];
                    pointYs[3] = center[1];
                }
                // Radius in measurement units, from the centre to the first pick.
                r = unitScale * Geometry.distance(
                        pointXs[3], pointYs[3],
                        pointXs[0], pointYs[0]
                );
                // The second value of arcAngles is the sweep, the same value drawElement passes to
                // drawArc, and it is shown next to the radius.
                float[] angle = Shape.arcAngles(
                        pointXs[3], pointYs[3],
                        pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1],
                        pointXs[2], pointYs[2]
                );
                showMessage(
                        context.getString(R.string.SB_ARC_DIST_1) + " "
                                + MeasureUtils.formatDecimal(r)
                                + context.getString(R.string.SB_ARC_DIST_2) + " "
                                + MeasureUtils.formatDecimal(angle[1])
                );
            }
        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Touch-up step of the three-point arc. Each tap fixes one pick. After the third, the arc is
     * added through the three picks with the centre of their circle, or an error is shown when
     * they are collinear, and the tool restarts.
     */
    private void handleArcTap(float x, float y) {
        int currentPoint = mode - 313;
        float[] snap, center;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                if (currentPoint > 0) {
                    snap = snapToAngle((x / scale) + viewport.left, (y / scale) + viewport.top,
                            pointXs[currentPoint - 1], pointYs[currentPoint - 1]);
                    pointXs[currentPoint] = snap[0];
                    pointYs[currentPoint] = snap[1];

                } else {
                    pointXs[currentPoint] = (x / scale) + viewport.left;
                    pointYs[currentPoint] = (y / scale) + viewport.top;
                }
            }
            // The typed length is measured from the previous pick, as in the drag step.
            if (fixedLength > 0) {
                float pAngle = Geometry.angle(pointXs[currentPoint - 1], pointYs[currentPoint - 1],
                        pointXs[currentPoint], pointYs[currentPoint]);
                pointXs[currentPoint] = pointXs[currentPoint - 1] + Geometry.polarX(fixedLength, pAngle);
                pointYs[currentPoint] = pointYs[currentPoint - 1] + Geometry.polarY(fixedLength, pAngle);
            }

            // mode passes 315 only after the third pick.
            mode++;
            if (mode > 315) {
                // The centre is computed again from the final three picks.
                center = Geometry.circleCenter(
                        pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1],
                        pointXs[2], pointYs[2]
                );
                // Three collinear points have no circle through them
                if (center != null) {
                    pointXs[3] = center[0];
                    pointYs[3] = center[1];
                    // The third pick becomes the last point for the LP key and for relative keypad
                    // entries.
                    lastPointX = pointXs[2];
                    lastPointY = pointYs[2];
                    lastPointSet = true;
                    // The arc keeps the three picks and the centre; drawElement reads the centre
                    // from slot 3.
                    drawing.addShape(
                            new Shape(Shape.ARC, layers.current,
                                    pointXs[0], pointYs[0], pointXs[1], pointYs[1],
                                    pointXs[2], pointYs[2], pointXs[3], pointYs[3])
                    );
                    history.push(new Entity(history, drawing.shapes.size() - 1));
                    showMessage(context.getString(R.string.SB_ARC_1));

                } else {
                    // Collinear picks: nothing is added and no undo entry is pushed.
                    showMessage(context.getString(R.string.SB_ARC_ERROR));
                }
                // Success or not, the working points are dropped and the tool restarts at its
                // first pick.
                cancelDrawing();
                mode = 313;
                // Unlike the line and circle tools, the arc clears a typed length after every
                // pick, so it holds for one point only.
                fixedLength = 0;
                inputBuffer = "";
                return;
            }
            if (mode == 314) {
                showMessage(context.getString(R.string.SB_ARC_2));
            } else if (mode == 315) {
                showMessage(context.getString(R.string.SB_ARC_3));
            }
            fixedLength = 0;
            inputBuffer = "";

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Finishes text placement. The base point is set and snapped when a snap is near, then the
     * pending text joins the drawing with an undo entry.
     */
    private void placeText(float x, float y) {
        // x and y are already in drawing units; onTouchEvent converts them before calling.
        currentShape.xs[0] = x;
        currentShape.ys[0] = y;
        // Snapping happens after the point is set, so a nearby snap overrides the finger position.
        snapBasePoint();
        drawing.addShape(currentShape);
        history.push(new Entity(history, drawing.shapes.size() - 1));
        // setTool resets the current tool's state; mode 1 then overrides whatever mode it picked.
        setTool(currentTool);
        // With mode 1, drawScene stops drawing currentShape as pending, since it does so only in
        // modes 5, 7 and 322 to 325.
        mode = 1;
    }

    /**
     * Follows the same steps as placeText.
     */
    private void placeNote(float x, float y) {
        currentShape.xs[0] = x;
        currentShape.ys[0] = y;
        snapBasePoint();
        drawing.addShape(currentShape);
        history.push(new Entity(history, drawing.shapes.size() - 1));
        setTool(currentTool);
        mode = 1;
    }

    /**
     * Drag step of the units command. Slot 0 or 1 follows the finger, snapped when a snap is near
     * but never held to angle steps.
     */
    private void updateUnitsPoint(float x, float y) {
        int currentPoint = mode - 300;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            // A snap wins; otherwise the raw drawing point is used.
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                pointXs[currentPoint] = (x / scale) + viewport.left;
                pointYs[currentPoint] = (y / scale) + viewport.top;
            }

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Touch-up step of the units command. It fixes the slot under the finger and advances the
     * mode. The distance between slots 0 and 1 is what setUnitLength later divides the real length
     * by.
     */
    private void handleUnitsTap(float x, float y) {
        int currentPoint = mode - 300;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = findSnapPoint((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            // The lifted point replaces the slot that touch-down appended.
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                pointXs[currentPoint] = (x / scale) + viewport.left;
                pointYs[currentPoint] = (y / scale) + viewport.top;
            }
            // After the first point the mode is 301. After the second it is 302, and
            // notifyListeners(CADEvent.SET_DRAWING_SCALE) runs before the prompt.
            mode++;
            if (mode == 301) {
                showMessage(context.getString(R.string.SB_UNITS_2));

            } else if (mode == 302) {
                notifyListeners(CADEvent.SET_DRAWING_SCALE);
                showMessage(context.getString(R.string.SB_UNITS_3));
            }

        } catch (Exception e) {
            setTool(currentTool);
        }
    }
	
	/**
	 * Touch-down step of the measure tool. Every touch appends the snapped or raw point under the
	 * finger.
	 */
	private void beginMeasurePoint(float x, float y) {
		try {
			// Mode 1 is where handleMeasureTap leaves things after showing a result. A new touch
			// then clears the old points and starts again at 303.
			if(mode == 1) {
				cancelDrawing();
				mode = 303;
			}
			// Measuring never passes a reference point, so perpendicular and tangent snaps do not
			// apply to the first pick.
			float[] snap = findSnapPoint(viewport.left+x/scale,
					viewport.top+y/scale,-9999999f,-9999999f);
			if(snap != null) {
				addPoint(snap[0], snap[1], 7);
			}else {
				addPoint(viewport.left+x/scale,viewport.top+y/scale,7);
			}
		}
		catch (Exception e) {
			// Any exception ends the measure and falls back to the tool in currentTool.
			setTool(currentTool);
		}
	}
	
	private void updateMeasurePoint(float x, float y) {
		try {
			// Measure modes count up from 303, so currentPoint indexes pointXs and pointYs. From the
			// second point on, the previous point is handed to the snap.
			int currentPoint = mode - 303;
			float[] snap;
			if(currentPoint > 0)
				snap = findSnapPoint(viewport.left+x/scale,
						viewport.top+y/scale,pointXs[currentPoint-1],pointYs[currentPoint-1]);
			else			
				snap = findSnapPoint(viewport.left+x/scale,
						viewport.top+y/scale,-9999999f,-9999999f);
			if(snap != null) {
				pointXs[currentPoint] = snap[0];
				pointYs[currentPoint] = snap[1];
			}else {
				pointXs[currentPoint] = viewport.left+x/scale;
				pointYs[currentPoint] = viewport.top+y/scale;
			}
			if(currentPoint > 0) {
				// Distance between the two picks times unitScale. With unitScale 0.0625, points
				// 160 drawing units apart read as 10.
				float distance = Geometry.distance(pointXs[0],pointYs[0],pointXs[1],pointYs[1])*unitScale;
				showMessage(context.getString(R.string.SB_MEASURE_DIST) +" "+ 
						MeasureUtils.formatDecimal(distance));
			}
		}
		catch (Exception e) {
			setTool(currentTool);
		}
	}
	
	/**
	 * Touch-up step of the measure tool. The first lift fixes the start; the second fixes the end
	 * and shows the distance.
	 */
	private void handleMeasureTap(float x, float y) {		
		try {
			int currentPoint = mode - 303;
			float[] snap;
			if(currentPoint > 0)
				snap = findSnapPoint(viewport.left+x/scale,
						viewport.top+y/scale,pointXs[currentPoint-1],pointYs[currentPoint-1]);
			else
				snap = findSnapPoint(viewport.left+x/scale,
						viewport.top+y/scale,-9999999f,-9999999f);
			if(snap != null) {
				pointXs[currentPoint] = snap[0];
				pointYs[currentPoint] = snap[1];
			}else {
				pointXs[currentPoint] = viewport.left+x/scale;
				pointYs[currentPoint] = viewport.top+y/scale;
			}
			// 304 now waits for the second point; past it the result is shown.
			mode++;
			if(mode == 304) {				
				showMessage(context.getString(R.string.SB_MEASURE_2));
			} else if(mode > 304) {
				// Same conversion as the drag preview, so the final number matches what was shown
				// while dragging.
				float distance = Geometry.distance(pointXs[0],pointYs[0],pointXs[1],pointYs[1])*unitScale;
				showMessage(context.getString(R.string.SB_MEASURE_DIST) +" "+ 
							MeasureUtils.formatDecimal(distance));
			    // No cancelDrawing here, so both points stay on screen until the next touch clears
			    // them.
			    mode = 1;
			} 
		}
		catch (Exception e) {
			setTool(currentTool);
		}
	}
	
	/**
	 * Appends a working point and records it as the last point. Keypad entries use that point as
	 * their base when no working points are pending, and the LP key adds it again.
	 */
	private void addPointAndRemember(float x, float y) {
		lastPointX = x;
		lastPointY = y;
		addPoint(x, y, 7);
	}
	
	/**
	 * Text-edit tap. It finds the nearest text or note within touchTolerance and tells listeners
	 * which shape to edit, TEXT_EDIT for text and NOTE_EDIT for notes. A tap far from any text
	 * does nothing.
	 */
	private void openTextAt(float x, float y) {
		// touchOffset was added to the touch in onTouchEvent and is taken off here, so the pick
		// uses the finger's true screen position.
		float[] nearest = findNearest((x-touchOffset[0])/scale+viewport.left, (y-touchOffset[1])/scale+viewport.top,true);
		if(nearest != null  && nearest[1] > -1) {
			// nearest holds a distance and a shape index, -1 meaning none. touchTolerance over scale
			// puts the pick tolerance into drawing units.
			if(nearest[0] <= touchTolerance/scale) {
				if(drawing.getShape((int)nearest[1]).type == Shape.ANDTEXT) {
					notifyListeners(CADEvent.TEXT_EDIT, (int)nearest[1]);
				}else if(drawing.getShape((int)nearest[1]).type == Shape.NOTES) {
					notifyListeners(CADEvent.NOTE_EDIT, (int)nearest[1]);
				}				
			}
		}
	}
	
	/**
	 * Sets origin and scale and rebuilds viewport from the origin and the view size. Undo and redo
	 * use it to restore a pan or zoom.
	 */
	private void setView(float x, float y, float scale) {
		origin.x = (int)x;
		origin.y = (int)y;
		this.scale = scale;
		// The viewport keeps the view's pixel width and height from the origin, whatever the
		// scale.
		viewport = new Rect(origin.x,origin.y,(int)(origin.x+viewWidth),(int)(origin.y+viewHeight));		
	}


	/**
	 * Grows the three parallel working arrays by one slot each and writes the new point into the
	 * last slot, keeping x, y and colour at the same index.
	 */
	private void addPoint(float x, float y, int color) {
		// The first point creates the arrays. They are null after cancelDrawing, which is how each
		// command starts.
		if(pointXs == null) {
			pointXs = new float[1];
			pointYs = new float[1];
			pointColors = new int[1];
		} else {
			// Each call replaces the arrays with ones a slot longer. drawScene reads the three
			// references once per frame for that reason.
			pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length+1);
			pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length+1);
			pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length + 1);
		}
		pointXs[pointXs.length-1] = x;
		pointYs[pointYs.length-1] = y;
		pointColors[pointColors.length-1] = color;
	}
	
	/**
	 * Subtracts dx, dy from a shape's defining points. Undo passes the recorded move and redo its
	 * negative, so one method serves both directions.
	 */
	private void shiftShapeBack(int index, float dx, float dy) {
		Shape shape = drawing.getShape(index);
		// Polylines shift every vertex and return early.
		if(shape.type == Shape.POLY) {
			if(shape.count > 0) {
				for(int xy=0; xy < shape.count; xy++) {
					shape.xs[xy] = shape.xs[xy]-dx;
					shape.ys[xy] = shape.ys[xy]-dy;
				}
			}
			return;
		}
		// Every other type shifts slot 0; text, notes and points have only that slot.
		shape.xs[0] = shape.xs[0]-dx;
		shape.ys[0] = shape.ys[0]-dy;
		// Lines, circles, arcs and dimensions also shift slot 1.
		if(shape.type != Shape.ANDTEXT && shape.type != Shape.NOTES && shape.type != Shape.POINT) {
			shape.xs[1] = shape.xs[1]-dx;
			shape.ys[1] = shape.ys[1]-dy;
		}
		// Arcs also carry their third point and their centre in slots 2 and 3.
		if(shape.type==Shape.ARC) {
			shape.xs[2] = shape.xs[2]-dx;
			shape.ys[2] = shape.ys[2]-dy;
			shape.xs[3] = shape.xs[3]-dx;
			shape.ys[3] = shape.ys[3]-dy;
		}
	}
	
	/**
	 * Sends one StatusEvent carrying kind and extra to every registered listener in order. It is
	 * synchronized like addListener and removeListener, so the list cannot change while the loop
	 * runs.
	 */
	private synchronized void notifyListeners(int kind, int extra) {
		StatusEvent e = new StatusEvent(this, kind, extra);
		// With no listeners the event is built but not delivered.
		if(listeners.size() > 0) {
			int size = listeners.size();
			for(int ctr=0; ctr < size; ctr++) {
				((DrawingListener)listeners.get(ctr)).onStatusEvent(e);
			}
		}
	}
	
	
	/**
	 * Undoes or redoes a handle drag of dx, dy on one shape. segment picks what moved: -1 the
	 * whole shape, a value below count one vertex, and count plus k segment k.
	 */
	private void shiftHandleBack(int index, int segment, float dx, float dy) {
		Shape shape = drawing.getShape(index);
		// -1 shifts every vertex; an index below count shifts only that vertex.
		if(segment == -1) {
			for(int i=0; i < shape.count; i++) {
				shape.xs[i] = shape.xs[i]-dx;
				shape.ys[i] = shape.ys[i]-dy;
			}
			return;
		}
		if(segment < shape.count) {
			shape.xs[segment] = shape.xs[segment]-dx;
			shape.ys[segment] = shape.ys[segment]-dy;
		}else {
			// indices past the vertices address segments; an arc segment is reshaped through its midpoint
			segment = segment - shape.count;
			int nextPt;
		    // Segment k runs from vertex k to vertex k+1, or back to vertex 0 for the closing
		    // segment.
		    if(segment + 1 < shape.count)
		        nextPt = segment + 1;                
		    else
		        nextPt = 0;
		    // Straight segment: both end vertices move by the offset.
		    if(shape.bulges[segment] == 0.0f) {
		    	shape.xs[segment] = shape.xs[segment]-dx;
				shape.ys[segment] = shape.ys[segment]-dy;
				shape.xs[nextPt] = shape.xs[nextPt]-dx;
				shape.ys[nextPt] = shape.ys[nextPt]-dy;
		    }else {
		    	// Curved segment: the vertices stay put. The arc's midpoint is found from its
		    	// bulge, shifted by the offset, and the bulge is recomputed so the arc passes
		    	// through the shifted midpoint.
		    	float[] arcMid = Shape.bulgePoint(shape.xs[segment],shape.ys[segment],
		    			shape.xs[nextPt],shape.ys[nextPt],shape.bulges[segment]);
		    	shape.bulges[segment] = Shape.bulgeThrough(shape.xs[segment],shape.ys[segment],
		    			arcMid[0]-dx,arcMid[1]-dy,shape.xs[nextPt],shape.ys[nextPt]);
		    }
		}
	}

    /**
     * Render an individual shape onto the canvas
     *
     * @param canvas Canvas to draw the shape on
     * @param shape  The shape to draw
     * @param dx     The horizontal offset of the shape
     * @param dy     The vertical offset of the shape
     */
    private void drawElement(Canvas canvas, Shape shape, float dx, float dy) {
        if (shape.type == Shape.LINE) {  // Draw line
            // Every point maps to pixels as (drawing value + offset - viewport corner) * scale. dx
            // and dy let drawScene draw the selection a second time at the move or copy offset.
            canvas.drawLine((shape.xs[0] + dx - viewport.left) * scale,
                    (shape.ys[0] + dy - viewport.top) * scale,
                    (shape.xs[1] + dx - viewport.left) * scale,
                    (shape.ys[1] + dy - viewport.top) * scale, paint);

        } else if (shape.type == Shape.POINT) {
            // The radius is pointSize in pixels and is not multiplied by scale.
            canvas.drawCircle((shape.xs[0] + dx - viewport.left) * scale,
                    (shape.ys[0] + dy - viewport.top) * scale, pointSize, palette.fillPaint(layers.getColor(shape.layer)));

        } else if (shape.type == Shape.POLY) {  // Draw polyline
            // toPath already applies the scale, so only the viewport shift and offset are added
            // afterwards, also in pixels.
            Path p = shape.toPath(scale);
            p.offset((-1 * viewport.left + dx) * scale, (-1 * viewport.top + dy) * scale);
            canvas.drawPath(p, paint);

        } else if (shape.type == Shape.CIRCLE) {  // Draw circle
            // Circle radius comes from the shape and is scaled, unlike the fixed point size above.
            canvas.drawCircle((shape.xs[0] + dx - viewport.left) * scale,
                    (shape.ys[0] + dy - viewport.top) * scale, shape.radius() * scale, paint);

        } else if (shape.type == Shape.ANDTEXT) {  // Draw text
            // Text size is in drawing units and scales with the zoom, and the text is centred on
            // its base point.
            canvas.drawText(shape.text, (shape.xs[0] + dx - viewport.left) * scale,
                    (shape.ys[0] + dy - viewport.top) * scale,
                    palette.textPaint(layers.getColor(shape.layer), shape.size * scale, Paint.Align.CENTER));

        } else if (shape.type == Shape.ARC) {  // Draw arc

            // getBounds returns null when the arc has no box, and then nothing is drawn.
            RectF bounds = shape.getBounds(scale);
            if (bounds != null) {
                bounds.offset((-1 * viewport.left + dx) * scale, (-1 * viewport.top + dy) * scale);
                // arcAngles gets the centre from slot 3 and the three arc points. Its two results
                // are the start angle and sweep that drawArc takes.
                float[] angles = Shape.arcAngles(shape.xs[3], shape.ys[3], shape.xs[0], shape.ys[0], shape.xs[1], shape.ys[1], shape.xs[2], shape.ys[2]);
                canvas.drawArc(bounds, angles[0], angles[1], false, paint);
            }

        } else if (shape.type == Shape.NOTES) {  // Render cursor bitmap
            // The note icon is centred on its point and keeps its pixel size at every zoom.
            canvas.drawBitmap(noteIcon, (shape.xs[0] + dx - viewport.left) * scale - noteIcon.getWidth() * 0.5f,
                    (shape.ys[0] + dy - viewport.top) * scale - noteIcon.getHeight() * 0.5f, null);

        } else if (shape.type == Shape.DIM_LINEAR) {  // Draw horizontal or vertical dimension

            // offsetX and offsetY move the text aside when it will not fit between the extension
            // lines.
            float offsetY = 0.0f;
            float offsetX;
            float size = dimTextSize;

            // Text size is in screen pixels, but with scaleDimText set it is multiplied by scale like
            // the geometry.
            if (scaleDimText) {
                size *= scale;
            }

            // Vertical dimensions measure the y difference; horizontal ones replace it below with
            // the x difference. Both are multiplied by unitScale.
            String measure = MeasureUtils.formatMeasure(Math.abs(shape.ys[0] - shape.ys[1]) * unitScale, dimUnits, dimPrecision);

            if (shape.horizontal == true) {
                measure = MeasureUtils.formatMeasure(Math.abs(shape.xs[0] - shape.xs[1]) * unitScale, dimUnits, dimPrecision);
            }

            // Extension and dimension lines are only drawn when not hidden
            if (hideDimLeaders == false) {
                if (shape.horizontal) {
                    // Horizontal dimension: extension lines drop from each measured point to the
                    // dimension line at the height of slot 2.
                    canvas.drawLine((shape.xs[0] + dx - viewport.left) * scale, (shape.ys[0] + dy - viewport.top) * scale,
                            (shape.xs[0] + dx - viewport.left) * scale, (shape.ys[2] + dy - viewport.top) * scale, paint);
                    canvas.drawLine((shape.xs[1] + dx - viewport.left) * scale, (shape.ys[1] + dy - viewport.top) * scale,
                            (shape.xs[1] + dx - viewport.left) * scale, (shape.ys[2] + dy - viewport.top) * scale, paint);

                    // End dots sit where the extension lines meet the dimension line, in the layer
                    // colour.
                    if (dotRadius > 0) {
                        canvas.drawCircle((shape.xs[0] + dx - viewport.left) * scale, (shape.ys[2] + dy - viewport.top) * scale, dotRadius, palette.fillPaint(layers.getColor(shape.layer)));
                        canvas.drawCircle((shape.xs[1] + dx - viewport.left) * scale, (shape.ys[2] + dy - viewport.top) * scale, dotRadius, palette.fillPaint(layers.getColor(shape.layer)));
                    }


                    // Box of the measure text in pixels, placed at slot 2, which the dimension
                    // line must not cross.
                    Rect bounds = PaintPalette.textBounds(size, measure, Paint.Align.CENTER);
                    bounds.offset((int) ((shape.xs[2] + dx - viewport.left) * scale - bounds.width() * 0.5f),
                            (int) ((shape.ys[2] + dy - viewport.top) * scale));
                    // Five pixels of padding on each side keep the line clear of the text.
                    bounds.inset(-5, -5);

                    // min and max are the pixel x range between the two extension lines.
                    float min = Math.min((shape.xs[0] + dx - viewport.left) * scale,
                            (shape.xs[1] + dx - viewport.left) * scale);
                    float max = Math.max((shape.xs[0] + dx - viewport.left) * scale,
                            (shape.xs[1] + dx - viewport.left) * scale);

                    // Text fully inside the span: a line runs from each extension line to the
                    // nearer side of the box.
                    if (bounds.left > min && bounds.right < max) {
                        canvas.drawLine(min, (shape.ys[2] + dy - viewport.top) * scale, bounds.left,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        canvas.drawLine(max, (shape.ys[2] + dy - viewport.top) * scale, bounds.right,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.right < min) {
                        canvas.drawLine(max, (shape.ys[2] + dy - viewport.top) * scale, bounds.right,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.left > max) {
                        canvas.drawLine(min, (shape.ys[2] + dy - viewport.top) * scale, bounds.left,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.left < min && bounds.right > min) {
                        offsetX = min - bounds.right - 10;
                        canvas.drawLine(max, (shape.ys[2] + dy - viewport.top) * scale, min - 10,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                    } else if (bounds.right > max && bounds.left < max) {
                        offsetX = max - bounds.left + 10;
                        canvas.drawLine(min, (shape.ys[2] + dy - viewport.top) * scale, max + 10,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                    } else {
                        offsetX = min - bounds.right - 10;
                        canvas.drawLine(max, (shape.ys[2] + dy - viewport.top) * scale, min - 10,
                                (shape.ys[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                    }

                } else {
                    // Vertical dimension: extension lines run across to the x of slot 2, and the
                    // box tests below use y instead of x.
                    canvas.drawLine((shape.xs[0] + dx - viewport.left) * scale, (shape.ys[0] + dy - viewport.top) * scale,
                            (shape.xs[2] + dx - viewport.left) * scale, (shape.ys[0] + dy - viewport.top) * scale, paint);
                    canvas.drawLine((shape.xs[1] + dx - viewport.left) * scale, (shape.ys[1] + dy - viewport.top) * scale,
                            (shape.xs[2] + dx - viewport.left) * scale, (shape.ys[1] + dy - viewport.top) * scale, paint);

                    if (dotRadius > 0) {
                        canvas.drawCircle((shape.xs[2] + dx - viewport.left) * scale, (shape.ys[0] + dy - viewport.top) * scale, dotRadius, palette.fillPaint(layers.getColor(shape.layer)));
                        canvas.drawCircle((shape.xs[2] + dx - viewport.left) * scale, (shape.ys[1] + dy - viewport.top) * scale, dotRadius, palette.fillPaint(layers.getColor(shape.layer)));
                    }


                    // Same padded text box as in the horizontal case.
                    Rect bounds = PaintPalette.textBounds(size, measure, Paint.Align.CENTER);
                    bounds.offset((int) ((shape.xs[2] + dx - viewport.left) * scale - bounds.width() * 0.5f),
                            (int) ((shape.ys[2] + dy - viewport.top) * scale));
                    bounds.inset(-5, -5);

                    // min and max are the pixel y range between the two extension lines.
                    float min = Math.min((shape.ys[0] + dy - viewport.top) * scale,
                            (shape.ys[1] + dy - viewport.top) * scale);
                    float max = Math.max((shape.ys[0] + dy - viewport.top) * scale,
                            (shape.ys[1] + dy - viewport.top) * scale);

                    // Line ends at the box are shifted by 0.3 of the text size, the same shift
                    // given to the text baseline below.
                    if (bounds.top > min && bounds.bottom < max) {
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, min,
                                (shape.xs[2] + dx - viewport.left) * scale, bounds.top + (0.3f * size), paint);
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, max,
                                (shape.xs[2] + dx - viewport.left) * scale, bounds.bottom + (0.3f * size), paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.bottom < min) {
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, max,
                                (shape.xs[2] + dx - viewport.left) * scale, bounds.bottom + (0.3f * size), paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.top > max) {
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, min,
                                (shape.xs[2] + dx - viewport.left) * scale, bounds.top + (0.3f * size), paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.top < min && bounds.bottom > min) {
                        offsetY = min - bounds.bottom - 10;
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, max,
                                (shape.xs[2] + dx - viewport.left) * scale, min - 10, paint);
                        offsetX = 0.0f;
                    } else if (bounds.bottom > max && bounds.top < max) {
                        offsetY = max - bounds.top + 10;
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, min,
                                (shape.xs[2] + dx - viewport.left) * scale, max + 10, paint);
                        offsetX = 0.0f;
                    } else {
                        offsetY = min - bounds.bottom - 10;
                        canvas.drawLine((shape.xs[2] + dx - viewport.left) * scale, max,
                                (shape.xs[2] + dx - viewport.left) * scale, min - 10, paint);
                        offsetX = 0.0f;
                    }
                }
            } else {
                // With leaders hidden only the text is drawn, at slot 2 with no offset.
                offsetX = 0.0f;
            }
           // The 0.3 text-size shift lowers the baseline relative to slot 2; offsetX or offsetY
           // apply only when the text had to move aside.
           canvas.drawText(measure, offsetX + (shape.xs[2] + dx - viewport.left) * scale, offsetY + ((shape.ys[2] + dy - viewport.top) * scale + (0.3f * size)),
                    palette.textPaint(layers.getColor(shape.layer), size, Paint.Align.CENTER));

        } else if (shape.type == Shape.DIM_ALIGNED) {  // Draw aligned dimension
            // Aligned dimensions measure the true distance between the two points, times
            // unitScale.
            String measure = MeasureUtils.formatMeasure(Geometry.distance(shape.xs[0], shape.ys[0], shape.xs[1], shape.ys[1]) * unitScale, dimUnits, dimPrecision);
            float size = dimTextSize;
            if (scaleDimText) size *= scale;
            if (hideDimLeaders == false) {
                Rect bounds = PaintPalette.textBounds(size, measure, Paint.Align.CENTER);
                // The box is lowered by 0.4 of its height to line up with where the text is drawn.
                bounds.offset((int) ((shape.xs[2] + dx - viewport.left) * scale - bounds.width() * 0.5f),
                        (int) ((shape.ys[2] + dy - viewport.top) * scale + bounds.height() * 0.4f));
                bounds.inset(-5, -5);

                // The angle and distance from the foot point in foot[0..1] to the text origin give
                // one vector. Adding it to both measured points gives the dimension line ends
                // toX/toY and altX/altY.
                float[] foot = Geometry.perpendicularPoint(shape.xs[0], shape.ys[0], shape.xs[1], shape.ys[1], shape.xs[2], shape.ys[2]);
                float offsetAngle = Geometry.angle(foot[0], foot[1], shape.xs[2], shape.ys[2]);
                float distance = Geometry.distance(foot[0], foot[1], shape.xs[2], shape.ys[2]);
                float fromX = (shape.xs[2] + dx - viewport.left) * scale;
                float fromY = (shape.ys[2] + dy - viewport.top) * scale;
                float toX = (shape.xs[0] + dx + Geometry.polarX(distance, offsetAngle) - viewport.left) * scale;
                float toY = (shape.ys[0] + dy + Geometry.polarY(distance, offsetAngle) - viewport.top) * scale;
                float altX = (shape.xs[1] + dx + Geometry.polarX(distance, offsetAngle) - viewport.left) * scale;
                float altY = (shape.ys[1] + dy + Geometry.polarY(distance, offsetAngle) - viewport.top) * scale;
                // minX..maxX and minY..maxY are the x and y ranges of the dimension line in pixels.
                float minX = Math.min(toX, altX);
                float maxX = Math.max(toX, altX);
                float minY = Math.min(toY, altY);
                float maxY = Math.max(toY, altY);

                // When the text point lies within the dimension line's x and y range, the line is
                // split around the text.
                if (fromX > minX && fromX < maxX && fromY > minY && fromY < maxY) {
                    // Cuts are tried first on the box's bottom and top edges, then on its left and
                    // right edges if either misses.
                    float[] endA = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.left, bounds.bottom, bounds.right, bounds.bottom);
                    float[] endB = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.left, bounds.top, bounds.right, bounds.top);
                    if (endA == null || endB == null) {
                        endA = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.left, bounds.top, bounds.left, bounds.bottom);
                        endB = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.right, bounds.top, bounds.right, bounds.bottom);
                    }
                    if (endA != null && endB != null) {
                        // Each line end joins the cut nearer to it, so the two pieces never cross
                        // the text.
                        if (Geometry.distance(endA[0], endA[1], toX, toY) < Geometry.distance(endB[0], endB[1], toX, toY)) {
                            canvas.drawLine(toX, toY, endA[0], endA[1], paint);
                            canvas.drawLine(altX, altY, endB[0], endB[1], paint);
                        } else {
                            canvas.drawLine(toX, toY, endB[0], endB[1], paint);
                            canvas.drawLine(altX, altY, endA[0], endA[1], paint);
                        }
                    } else {
                        // No pair of cuts: the full line is drawn under the text.
                        canvas.drawLine(toX, toY, altX, altY, paint);
                    }
                } else {
                    // Text beyond the left end: the line runs from the right end toward the text
                    // and stops at the box.
                    if (fromX < minX) {
                        float x;
                        float y;
                        // The end with the larger x is the far end from the text.
                        if (toX > altX) {
                            x = toX;
                            y = toY;
                        } else {
                            x = altX;
                            y = altY;
                        }
                        // Tries the top edge, then the bottom, then the right side of the box for
                        // where the line meets it.
                        float[] coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.left, bounds.top, bounds.right, bounds.top);
                        if (coords == null) {
                            coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.left, bounds.bottom, bounds.right, bounds.bottom);
                        }

                        if (coords == null) {
                            coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.right, bounds.top, bounds.right, bounds.bottom);
                        }
                        if (coords != null) {
                            canvas.drawLine(x, y, coords[0], coords[1], paint);
                        }
                    } else {
                        // Text beyond the right end, or outside the y range: the line runs from
                        // the end with the smaller x toward the text.
                        float x;
                        float y;
                        if (toX < altX) {
                            x = toX;
                            y = toY;
                        } else {
                            x = altX;
                            y = altY;
                        }
                        float[] coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.left, bounds.top, bounds.right, bounds.top);
                        if (coords == null) {
                            coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.left, bounds.bottom, bounds.right, bounds.bottom);
                        }

                        if (coords == null) {
                            coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.left, bounds.top, bounds.left, bounds.bottom);
                        }
                        // An end inside the text box gives no crossing and no line, as in DxfFile.
                        if (coords != null) {
                            canvas.drawLine(x, y, coords[0], coords[1], paint);
                        }
                    }
                }

                // Extension lines from each measured point to its end of the dimension line.
                canvas.drawLine((shape.xs[0] + dx - viewport.left) * scale, (shape.ys[0] + dy - viewport.top) * scale, toX, toY, paint);
                canvas.drawLine((shape.xs[1] + dx - viewport.left) * scale, (shape.ys[1] + dy - viewport.top) * scale, altX, altY, paint);

                // End dots in the layer colour, drawn only with a positive radius.
                if (dotRadius > 0) {
                    canvas.drawCircle(toX, toY, dotRadius, palette.fillPaint(layers.getColor(shape.layer)));
                    canvas.drawCircle(altX, altY, dotRadius, palette.fillPaint(layers.getColor(shape.layer)));
                }
            }

            // The text is drawn last, over the lines, at slot 2 lowered by 0.3 of its size.
            canvas.drawText(measure, (shape.xs[2] + dx - viewport.left) * scale, (shape.ys[2] + dy - viewport.top) * scale + (0.3f * size),
                    palette.textPaint(layers.getColor(shape.layer), size, Paint.Align.CENTER));
        }
    }

    /**
     * Add user interaction handles to a given Shape
     *
     * @param shape Shape to add handles for
     */
    private void addHandles(Shape shape) {
        // Line: handles at both ends and at the midpoint.
        if (shape.type == Shape.LINE) {
            addPoint(shape.xs[0], shape.ys[0], 5);  // Points for line start/end
            addPoint(shape.xs[1], shape.ys[1], 5);
            addPoint((shape.xs[0] + shape.xs[1]) * 0.5f, (shape.ys[0] + shape.ys[1]) * 0.5f, 12); // Midpoint handle

        } else if (shape.type == Shape.POLY) {  // Points for the polyline points
            // Polyline handles come in order: one per vertex, then one per segment, then the
            // closing segment. A segment's handle number minus count is the segment index that
            // shiftHandleBack expects.
            if (shape.count > 0) {
                for (int i = 0; i < shape.count; ++i) {
                    addPoint(shape.xs[i], shape.ys[i], 5);
                }
                if (shape.count > 1) {
                    for (int i = 1; i < shape.count; ++i) {
                        // Each segment's handle sits at the point bulgePoint gives for its bulge,
                        // so it follows the arc rather than the chord.
                        float[] point = Shape.bulgePoint(shape.xs[i - 1], shape.ys[i - 1], shape.xs[i], shape.ys[i], shape.bulges[i - 1]);
                        addPoint(point[0], point[1], 4);
                    }

                    // A closed polyline gets one more handle for the segment back to vertex 0.
                    if (shape.closed) {
                        float[] point = Shape.bulgePoint(shape.xs[shape.count - 1], shape.ys[shape.count - 1], shape.xs[0], shape.ys[0], shape.bulges[shape.count - 1]);
                        addPoint(point[0], point[1], 4);
                    }
                }
            }
        } else if (shape.type == Shape.POINT) {
            // A point shape has a single handle at its position.
            addPoint(shape.xs[0], shape.ys[0], 12);
        } else if (shape.type == Shape.CIRCLE) {  // Points for the center and perimeter of circles
            // Circle: a centre handle and a rim handle.
            addPoint(shape.xs[0], shape.ys[0], 12);
            addPoint(shape.xs[1], shape.ys[1], 5);
        } else if (shape.type == Shape.ARC) {  // Points for the start, end, mid and center of arc
            // Arc: handles on its three points and its centre.
            addPoint(shape.xs[0], shape.ys[0], 5);
            addPoint(shape.xs[1], shape.ys[1], 5);
            addPoint(shape.xs[2], shape.ys[2], 5);
            addPoint(shape.xs[3], shape.ys[3], 12);

        } else if (shape.type == Shape.ANDTEXT || shape.type == Shape.NOTES) {  // Points for text origin
            // Text and notes: a single handle at the base point.
            addPoint(shape.xs[0], shape.ys[0], 12);
        } else if (shape.type == Shape.DIM_LINEAR || shape.type == Shape.DIM_ALIGNED) {  // Points for both ends and the text origin of dimensions
            // Dimensions: both measured points and the text position.
            addPoint(shape.xs[0], shape.ys[0], 5);
            addPoint(shape.xs[1], shape.ys[1], 5);
            addPoint(shape.xs[2], shape.ys[2], 5);
        }
    }

    /**
     * Snap when drawing to fixed angles
     *
     * @param x     Working coordinate
     * @param y     Working coordinate
     * @param baseX X of drawing basepoint
     * @param baseY Y of drawing basepoint
     * @return An array of the snap adjusted coordinate
     */
    private float[] snapToAngle(float x, float y, float baseX, float baseY) {
        // Without any angle setting on, the point comes back unchanged.
        float[] coord = {x, y};

        // Settings 12, 13 and 14 enable snapping to 90, 45 and 30 degree steps
        if (toggleSettings[12][1] == 1 || toggleSettings[13][1] == 1 || toggleSettings[14][1] == 1) {
            // Angle from the base point to the finger, which the steps below round.
            float angle = Geometry.angle(baseX, baseY, x, y);
            float value = 0.0f;
            float smallest;

            // The ortho setting picks the nearest of 0, 90, 180, 270 and 360. An angle of 350 is
            // 10 from 360 and 350 from 0, so 360 wins.
            if (toggleSettings[12][1] == 1) {
                float[] orto = {0, 90, 180, 270, 360};
                smallest = 360;

                for (int i = 0; i < 5; ++i) {
                    if (Math.abs(orto[i] - angle) < smallest) {
                        smallest = Math.abs(orto[i] - angle);
                        value = orto[i];
                    }
                }
            } else {
                // With ortho off, smallest starts at 360, so any diagonal or iso step can win.
                smallest = 360;
                value = 0;
            }

            // Diagonal steps compete with the ortho result; only a strictly smaller gap replaces
            // it.
            if (toggleSettings[13][1] == 1) {
                float[] radial = {45, 135, 225, 315};

                for (int i = 0; i < 4; ++i) {
                    if (Math.abs(radial[i] - angle) < smallest) {
                        smallest = Math.abs(radial[i] - angle);
                        value = radial[i];
                    }
                }
            }

            // The iso setting adds steps of 30, 90, 150, 210, 270 and 330 degrees.
            if (toggleSettings[14][1] == 1) {
                float[] hex = {30, 90, 150, 210, 270, 330};

                for (int i = 0; i < 6; ++i) {
                    if (Math.abs(hex[i] - angle) < smallest) {
                        smallest = Math.abs(hex[i] - angle);
                        value = hex[i];
                    }
                }
            }

            // The distance is kept and only the angle changes: a point 10 units away at 88 degrees
            // becomes 10 units at 90.
            float dist = Geometry.distance(baseX, baseY, x, y);

            coord[0] = Geometry.polarX(dist, value) + baseX;
            coord[1] = Geometry.polarY(dist, value) + baseY;

            // Axis angles copy the base coordinate so the result lies exactly on the axis line
            // instead of a computed near value.
            if (value == 0 || value == 180 || value == 360) {
                coord[1] = baseY;
            }

            if (value == 90 || value == 270) {
                coord[0] = baseX;
            }
        }

        // Returns a new array, so callers may write into it.
        return coord;
    }

    /**
     * Search the drawing for the closest visible, editable shape to the given point
     *
     * @param x      X coordinate of the point to check
     * @param y      Y coordinate of the point to check
     * @param texts  Only consider text and cursor shapes?
     * @return An array containing the closest distance and the index of that Shape, or null for an empty drawing
     */
    private float[] findNearest(float x, float y, boolean texts) {
        // closest[0] gets the shortest distance and closest[1] the shape index, or -1 when nothing
        // qualifies.
        float[] closest = new float[2];

        // An empty drawing returns null instead of a result.
        if (drawing.shapes.size() > 0) {
            int count = drawing.shapes.size();
            int foundAt = -1;    // Index of matching element
            // A shape farther than 10000 drawing units never counts, which leaves foundAt at -1.
            float shortest = 10000.0f;

            for (int i = 0; i < count; ++i) {
                Shape s = drawing.getShape(i);
                // Skips erased shapes, shapes on hidden layers and shapes on layers for which
                // isErased is true. With texts set, only types 5 and 6 are considered.
                if (!s.erased && layers.isVisible(s.layer) && !layers.isErased(s.layer) && (texts == false || (texts == true && (s.type == Shape.ANDTEXT || s.type == Shape.NOTES)))) {
                    // A distance of -1 or less is skipped, and ties keep the earlier shape.
                    float d = s.distanceTo(x, y);
                    if (d > -1 && d < shortest) {
                        foundAt = i;
                        shortest = d;
                    }
                }
            }

            // The index is stored as a float; callers cast it back to int.
            closest[0] = shortest;
            closest[1] = foundAt;
            return closest;
        }

        return null;
    }

    /**
     * Converts the touch to drawing coordinates and stores it as an offset from anchor, snapped
     * when findSnapPoint returns a point. Any exception switches to the tool in currentTool.
     */
    private void updateDrag(float screenX, float screenY) {
        try {
            float x = (screenX / scale) + viewport.left,
                    y = (screenY / scale) + viewport.top;

            // The anchor is the reference point, so perpendicular and tangent snaps work relative
            // to the grabbed handle.
            float[] snapped = findSnapPoint(x, y, anchor.x, anchor.y);
            if (snapped != null)
                anchorPoint = new PointF(snapped[0] - anchor.x, snapped[1] - anchor.y);
            else
                anchorPoint = new PointF(x - anchor.x, y - anchor.y);
        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    /**
     * Pans the view by the travel since anchor. With recordUndo, the old origin and scale are
     * first pushed to history so the pan can be undone.
     */
    private void applyPan(float x, float y, boolean recordUndo) {
        try {

            // Undo needs the view from before the pan, so the entry is pushed before origin
            // changes.
            if (recordUndo)
                history.push(new Entity(history, origin.x, origin.y, scale));

            // Pixel travel divided by scale is drawing travel: dragging 100 pixels right at scale
            // 2 moves the origin 50 units left. The result is cut to whole units.
            origin.x -= (int) ((x - anchor.x) / scale);
            origin.y -= (int) ((y - anchor.y) / scale);

            // viewport must be rebuilt after every origin change; the drawing code reads only
            // viewport.
            viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth),
                    (int) (origin.y + viewHeight));

        } catch (Exception e) {
            setTool(currentTool);
        }
    }

    // Reads the saved view header: "[VIEWBASE]" is followed by the origin and the zoom,
    // "[IMAGE]" or "[CAMERA IMAGE]" by the path of the background image.
    static void loadViewHeader(Game game, String header) {
        // One entry per line of the header.
        String[] lines = header.split("\n");
        int i = 0;
        // The loop body runs at least once, so an empty header still reads the first line.
        do {
            // Marker lines compare without regard to case; each marker's values follow on the next
            // lines, and i skips past them.
            if (lines[i].compareToIgnoreCase("[VIEWBASE]") == 0) {
                game.origin.x = (int) Float.parseFloat(lines[i + 1]);
                game.origin.y = (int) Float.parseFloat(lines[i + 2]);
                game.scale = Float.parseFloat(lines[i + 3]);
                game.viewport = new Rect(game.origin.x, game.origin.y,
                        (int) (game.origin.x + game.viewWidth),
                        (int) (game.origin.y + game.viewHeight));
                i += 4;
            } else if (lines[i].compareToIgnoreCase("[IMAGE]") != 0 && lines[i].compareToIgnoreCase("[CAMERA IMAGE]") != 0) {
                i++;
            } else {
                // The path is kept so saving writes it back, and the image is loaded from it
                // straight away.
                game.imagePath = lines[i + 1];
                game.image = DxfFile.loadBitmap(lines[i + 1]);
                i += 2;
            }
        } while (i < lines.length);
    }

    // entry[0] tells how entry[1] and entry[2] were entered; they are turned into an
    // absolute position and handed to the step of the current mode.
    private void applyKeypadEntry(float[] entry) {
        // Only the rotate step reads this flag, to tell a typed angle from a picked point.
        boolean typedAngle;

        // Types: 1 is absolute, 2 an offset from the last point, 4 polar from zero and 5 polar
        // from the last point. 6 and 7 carry an angle or a factor in entry[1]. A lone value
        // (type 3) outside modes 310 and 321 only sets fixedLength and runs no step; in those two
        // modes it is a radius.
        if (entry[0] == Input.DISTANCE && mode != 310 && mode != 321) {
            // A lone length becomes the fixed length for the next touch, converted to drawing
            // units: 32 typed with unitScale 0.0625 gives 512.
            fixedLength = entry[1] / unitScale;
            inputBuffer = "";

        } else {

            if (entry[0] == Input.REF_DISTANCE_ANGLE) {
                // With no pending points, relative and polar entry start from lastPointX/Y, which
                // the line and arc steps set to their end point.
                if (pointXs != null) {
                    // Polar from the newest working point: the length is divided by unitScale and
                    // the angle kept as typed.
                    float x = pointXs[pointXs.length - 1] + Geometry.polarX(entry[1] / unitScale, entry[2]),
                            y = pointYs[pointXs.length - 1] + Geometry.polarY(entry[1] / unitScale, entry[2]);
                    entry[1] = x;
                    entry[2] = y;
                } else {
                    // No working points: polar from the remembered last point instead.
                    float x = lastPointX + Geometry.polarX(entry[1] / unitScale, entry[2]),
                            y = lastPointY + Geometry.polarY(entry[1] / unitScale, entry[2]);
                    entry[1] = x;
                    entry[2] = y;
                }
            } else if (entry[0] == Input.DISTANCE_ANGLE) {
                // Polar entry from drawing point 0,0.
                float x = Geometry.polarX(entry[1] / unitScale, entry[2]),
                        y = Geometry.polarY(entry[1] / unitScale, entry[2]);
                entry[1] = x;
                entry[2] = y;
            } else if (entry[0] == Input.REF_POINT) {
                if (pointXs != null) {
                    // Relative offset from the newest working point, or from the last point when
                    // none is pending.
                    entry[1] = entry[1] / unitScale + pointXs[pointXs.length - 1];
                    entry[2] = entry[2] / unitScale + pointYs[pointXs.length - 1];
                } else {
                    entry[1] = entry[1] / unitScale + lastPointX;
                    entry[2] = entry[2] / unitScale + lastPointY;
                }
            } else if (entry[0] == Input.POINT) {
                // Lengths are divided by unitScale to reach drawing units: with unitScale 10, an
                // entry of 25 becomes 2.5. Angles in entry[2] are left as typed.
                entry[1] = entry[1] / unitScale;
                entry[2] = entry[2] / unitScale;
            } else if (entry[0] == Input.DISTANCE) {
                // Types 6 and 7 are not converted here; the rotate and scale steps read entry[1]
                // as typed.
                entry[1] = entry[1] / unitScale;
            }

            // From here entry[1] and entry[2] hold a drawing point, or a length or factor for the
            // value types, and each mode does what a tap would: add the point and advance, or
            // finish the shape and restart.
            if (mode == 305) {
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_LINE_2));
                mode = 306;
            } else if (mode == 306) {
                // The line's end becomes the last point, ready for the next line to start there.
                lastPointX = entry[1];
                lastPointY = entry[2];
                lastPointSet = true;
                // Line from the first point to the entry.
                drawing.addShape(new Shape(Shape.LINE, layers.current, pointXs[0], pointYs[0], entry[1], entry[2]));
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 305;
                showMessage(context.getString(R.string.SB_LINE_1));
            } else if (mode == 307) {
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_RECT_2));
                mode = 308;
            } else if (mode == 308) {
                // Rectangle corners: the first point, then the entry's x with the first point's y,
                // the entry itself, and the first point's x with the entry's y.
                float[] rx = {pointXs[0], entry[1], entry[1], pointXs[0]},
                        ry = {pointYs[0], pointYs[0], entry[2], entry[2]};
                // Four-vertex polyline on the current layer.
                Shape s = new Shape(Shape.POLY, layers.current, 4, rx, ry, null, true);
                drawing.addShape(s);
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 307;
                showMessage(context.getString(R.string.SB_RECT_1));
            } else if (mode == 309) {
                // Centre of a circle; the next entry gives its radius or rim point.
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_CIRCLE_CR_2));
                mode = 310;
            } else if (mode == 310) {
                // A lone value is the radius: the rim point is placed that far to the right of the
                // centre.
                if (entry[0] == Input.DISTANCE) {
                    // entry[1] was divided by unitScale above, so the radius is in drawing units.
                    drawing.addShape(new Shape(Shape.CIRCLE, layers.current, pointXs[0], pointYs[0], pointXs[0] + entry[1], pointYs[0]));
                } else {
                    drawing.addShape(new Shape(Shape.CIRCLE, layers.current, pointXs[0], pointYs[0], entry[1], entry[2]));
                }
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 309;
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
            } else if (mode == 311) {
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_CIRCLE_2P_2));
                mode = 312;
            } else if (mode == 312) {
                // Centre at the midpoint of the two points; the entry is the rim point.
                float midX = (pointXs[0] + entry[1]) * 0.5f,
                        midY = (pointYs[0] + entry[2]) * 0.5f;
                drawing.addShape(new Shape(Shape.CIRCLE, layers.current, midX, midY, entry[1], entry[2]));
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 311;
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
            } else if (mode == 316) {
                // Each entry adds one point shape; the tool stays at 316 for more points.
                drawing.addShape(new Shape(Shape.POINT, layers.current, entry[1], entry[2]));
                history.push(new Entity(history, drawing.shapes.size() - 1));
                showMessage(context.getString(R.string.SB_POINT_1));
            } else if (mode == 317) {
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_POLYGON_2));
                mode = 318;
            } else if (mode == 318) {
                // finishPolygon adds the polygon itself, so only the undo entry and the reset
                // follow here.
                finishPolygon(entry[1], entry[2]);
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 317;
                showMessage(context.getString(R.string.SB_POLYGON_1));
            } else if (mode == 319) {
                // Star centre; the next entry gives the first outer vertex.
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_POLYSTAR_2));
                mode = 320;
            } else if (mode == 320) {
                // Lays out every outer vertex twice from the entered point's angle and radius.
                // Slots 1 and 2 hold the first pair, and so on up to twice the side count.
                float startAngle = Geometry.angle(pointXs[0], pointYs[0], entry[1], entry[2]);
                float delta = 360 / (float) polygonSides,
                        radius = Geometry.distance(pointXs[0], pointYs[0], entry[1], entry[2]);
                // n counts slots 1, 3, 5 and so on; vertex counts the outer vertices from 0.
                for (int vertex = 0, n = 1; n <= polygonSides * 2; n += 2, vertex++) {
                    float x = pointXs[0] + Geometry.polarX(radius, (vertex * delta) + startAngle),
                            y = pointYs[0] + Geometry.polarY(radius, (vertex * delta) + startAngle);
                    addPoint(x, y, 7);
                    addPoint(x, y, 7);
                }
                showMessage(context.getString(R.string.SB_POLYSTAR_3));
                mode = 321;
            } else if (mode == 321) {
                Log.d("DEBUG", "here");
                // The radius is entry[1] as converted above; for a lone value (type 3) that is
                // the typed length divided by unitScale.
                float delta = 360 / (float) polygonSides,
                        innerStart = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]) + 0.5f * delta,
                        radius = entry[1];
                // Even slots get the inner points at the entered radius, half a step past each
                // outer vertex.
                for (int vertex = 0, n = 2; n <= polygonSides * 2; n += 2, vertex++) {
                    float x = pointXs[0] + Geometry.polarX(radius, (vertex * delta) + innerStart),
                            y = pointYs[0] + Geometry.polarY(radius, (vertex * delta) + innerStart);
                    pointXs[n] = x;
                    pointYs[n] = y;
                }
                // Outline of twice the side count, copied from slot 1 on, since slot 0 is the
                // centre.
                float[] rx = new float[polygonSides * 2],
                        ry = new float[polygonSides * 2];
                for (int vertex = 0, n = 0; n < polygonSides * 2; vertex++, n++) {
                    rx[n] = pointXs[vertex + 1];
                    ry[n] = pointYs[vertex + 1];
                }
                Shape s = new Shape(Shape.POLY, layers.current, polygonSides * 2, rx, ry, null, true);
                drawing.addShape(s);
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 319;
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            } else if (mode == 313) {
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_ARC_2));
                mode = 314;
            } else if (mode == 314) {
                addPoint(entry[1], entry[2], 7);
                showMessage(context.getString(R.string.SB_ARC_3));
                mode = 315;
            } else if (mode == 315) {
                // The third entry completes the arc; collinear points give no centre and only an
                // error message.
                float[] center = Geometry.circleCenter(pointXs[0], pointYs[0], pointXs[1], pointYs[1], entry[1], entry[2]);
                if (center != null) {
                    lastPointX = entry[1];
                    lastPointY = entry[2];
                    lastPointSet = true;
                    drawing.addShape(new Shape(Shape.ARC, layers.current,
                            pointXs[0], pointYs[0], pointXs[1], pointYs[1], entry[1], entry[2],
                            center[0], center[1]));
                    history.push(new Entity(history, drawing.shapes.size() - 1));
                    showMessage(context.getString(R.string.SB_ARC_1));
                } else
                    showMessage(context.getString(R.string.SB_ARC_ERROR));
                // The points are dropped and the tool restarts at its first point either way.
                cancelDrawing();
                mode = 313;
            } else if (mode == 322) {
                // ndx is the index the new point will take; the first entry also creates the
                // pending polyline.
                int ndx = 0;
                if (pointXs != null)
                    ndx = pointXs.length;
                // The pending shape is built vertex by vertex and only joins the drawing in
                // finishPolyline.
                if (ndx == 0)
                    currentShape = new Shape(Shape.POLY, layers.current);
                addPoint(entry[1], entry[2], 7);
                currentShape.addVertex(pointXs[ndx], pointYs[ndx]);
                showMessage(context.getString(R.string.SB_POLY_LINE_2));
            } else if (mode == 323) {
                // Tangent arc: the vertex is appended first, so n is the new last index.
                currentShape.addVertex(entry[1], entry[2]);
                int n = currentShape.count - 1;
                // tangentArcPoint derives an arc point from the previous segment, its bulge and
                // the new end.
                float[] t = Shape.tangentArcPoint(currentShape.xs[n - 2], currentShape.ys[n - 2], currentShape.xs[n - 1], currentShape.ys[n - 1], currentShape.bulges[n - 2], currentShape.xs[n], currentShape.ys[n]);
                // bulgeThrough turns that point into the bulge of the segment ending at the entry.
                currentShape.bulges[n - 1] = Shape.bulgeThrough(currentShape.xs[n - 1], currentShape.ys[n - 1], t[0], t[1], currentShape.xs[n], currentShape.ys[n]);
                // The arc point and the end join the input points, as a tap adds them.
                addPoint(t[0], t[1], 7);
                addPoint(entry[1], entry[2], 7);
                // A zero bulge drops the middle input point
                if (currentShape.bulges[n - 1] == 0f) {
                    n = pointXs.length - 1;
                    pointXs[n - 1] = pointXs[n];
                    pointYs[n - 1] = pointYs[n];
                    pointColors[n - 1] = pointColors[n];
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                }
                showMessage(context.getString(R.string.SB_POLY_ARC1_2));
            } else if (mode == 324) {
                // Three-point arc polyline: i is the index the new point will take.
                int i = 0;
                if (pointXs != null)
                    i = pointXs.length;

                addPoint(entry[1], entry[2], 7);
                // The first entry starts the polyline and stays in 324.
                if (i == 0) {
                    currentShape = new Shape(Shape.POLY, layers.current);
                    currentShape.addVertex(pointXs[i], pointYs[i]);
                    mode = 324;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_2));
                } else {
                    // Later entries in 324 are the arc's middle point; 325 waits for its end.
                    mode = 325;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_3));
                }
            } else if (mode == 325) {
                // The end point becomes a vertex, with the middle point two slots before it still
                // in the working arrays.
                addPoint(entry[1], entry[2], 7);
                currentShape.addVertex(entry[1], entry[2]);
                int i = pointXs.length - 1;
                int n = currentShape.count - 1;
                // Bulge of the new segment from its start, the middle point and its end.
                currentShape.bulges[n - 1] = Shape.bulgeThrough(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                // A zero bulge drops the middle input point
                if (currentShape.bulges[n - 1] == 0f) {
                    pointXs[i - 1] = pointXs[i];
                    pointYs[i - 1] = pointYs[i];
                    pointColors[i - 1] = pointColors[i];
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                }
                mode = 324;
                showMessage(context.getString(R.string.SB_POLY_ARC2_2));
            } else if (mode == 100 || mode == 102) {
                // Base point of a move or copy. copyCount starts over, and the point is added
                // twice so the second slot can follow the destination.
                copyCount = 0;
                addPoint(entry[1], entry[2], 7);
                addPoint(entry[1], entry[2], 7);
                if (mode == 100)
                    showMessage(context.getString(R.string.SB_MOVE_2));
                if (mode == 102)
                    showMessage(context.getString(R.string.SB_COPY_2));
                // 101 or 103 now waits for the destination.
                mode++;
            } else if (mode == 101) {
                int i;
                // One id per selected shape, read from selectedIndices in order.
                int[] ids = new int[drawing.selectedHandles.size()];
                for (i = 0; i < drawing.selectedHandles.size(); i++)
                    ids[i] = (Integer) drawing.selectedIndices.get(i);
                // i is the base point; the move is from it to the entry.
                i = pointXs.length - 2;
                // The undo entry records the same offset that moveSelectedShapes applies next.
                history.push(new Entity(history, ids, entry[1] - pointXs[i], entry[2] - pointYs[i]));
                drawing.moveSelectedShapes(entry[1] - pointXs[i], entry[2] - pointYs[i]);
                resetHandles();
                mode = 100;
                showMessage(context.getString(R.string.SB_MOVE_1));
            } else if (mode == 103) {
                int i = pointXs.length - 2;
                // duplicateSelected returns the new shapes' indices for the undo entry; the
                // command stays in 103 so each entry makes another copy.
                int[] ids = drawing.duplicateSelected(entry[1] - pointXs[i], entry[2] - pointYs[i]);
                history.push(new Entity(history, Undo.COPY, ids));
                // Counts copies so undo inside the command knows whether any remain to take back.
                copyCount++;
                showMessage(context.getString(R.string.SB_COPY_2));
            } else if (mode == 104 || mode == 107) {
                // Centre of a rotate or scale, appended as a working point.
                addPoint(entry[1], entry[2], 7);
                if (mode == 104)
                    showMessage(context.getString(R.string.SB_ROTATE_2));
                if (mode == 107)
                    showMessage(context.getString(R.string.SB_SCALE_2));
                // 105 or 108 now waits for the reference point.
                mode++;
            } else if (mode == 105) {
                // A typed angle adds two helper points 20 units from the centre, one at 0 degrees
                // as the reference and one at the typed angle, so rotateSelected turns by exactly
                // that angle.
                if (entry[0] == Input.ROTATE_VALUE) {
                    // The newest working point is still the centre when this runs.
                    addPoint(pointXs[pointXs.length - 1] + 20.0f, pointYs[pointXs.length - 1], 7);
                    // After one append, length minus 2 is the centre again.
                    addPoint(pointXs[pointXs.length - 2] + Geometry.polarX(20.0f, entry[1]),
                            pointYs[pointXs.length - 2] + Geometry.polarY(20.0f, entry[1]), 7);
                    int[] ids = new int[drawing.selectedHandles.size()];
                    for (int o = 0; o < drawing.selectedHandles.size(); o++)
                        ids[o] = (Integer) drawing.selectedIndices.get(o);
                    int i = pointXs.length - 1;
                    // Reference and target points kept in the undo entry; undo rotates from target
                    // back to reference.
                    float[] refPoints = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                    history.push(new Entity(history, Undo.ROTATE, ids, pointXs[i - 2], pointYs[i - 2], refPoints));
                    // Centre, reference and target, in that order.
                    drawing.rotateSelected(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                    resetHandles();
                    mode = 104;
                    showMessage(context.getString(R.string.SB_ROTATE_1));
                } else {
                    // A picked reference point is appended after the centre.
                    addPoint(entry[1], entry[2], 7);
                    int i = pointXs.length - 1;
                    // The reference must differ from the centre; it is then doubled so the last
                    // slot can become the target.
                    if (Geometry.distance(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]) > 0f) {
                        addPoint(pointXs[i], pointYs[i], 7);
                        mode = 106;
                        showMessage(context.getString(R.string.SB_ROTATE_3));
                    } else {
                        // A reference on top of the centre steps back to the centre prompt.
                        undo();
                        showMessage(context.getString(R.string.SB_ROTATE_ERROR));
                    }
                }
            } else if (mode == 106) {
                typedAngle = false;
                int o = 0;

                // A typed angle puts the target 20 units from the centre at that angle; a point
                // entry is the target itself.
                if (entry[0] == Input.ROTATE_VALUE) {
                    typedAngle = true;
                    o = 20;
                }

                // The last slot is the target, the one before it the reference, and the one before
                // that the centre.
                int i = pointXs.length - 1;
                // The typed angle is measured from the x axis, not from the reference.
                if (typedAngle) {
                    pointXs[i] = pointXs[i - 2] + Geometry.polarX(o, entry[1]);
                    pointYs[i] = pointYs[i - 2] + Geometry.polarY(o, entry[1]);
                } else {
                    pointXs[i] = entry[1];
                    pointYs[i] = entry[2];
                }
                // Ids of the selected shapes, as in the move step.
                int[] ids = new int[drawing.selectedHandles.size()];
                for (o = 0; o < drawing.selectedHandles.size(); o++)
                    ids[o] = (Integer) drawing.selectedIndices.get(o);
                // Reference and target kept for undo and redo.
                float[] refPoints = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                history.push(new Entity(history, Undo.ROTATE, ids, pointXs[i - 2], pointYs[i - 2], refPoints));
                drawing.rotateSelected(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                resetHandles();
                mode = 104;
                showMessage(context.getString(R.string.SB_ROTATE_1));
            } else if (mode == 108) {

                // A typed factor places the reference 100 units right of the centre and the target
                // 100 times the factor right of it. The two distances then give the ratio: for
                // 1.5, 100 and 150.
                if (entry[0] == Input.SCALE_VALUE) {
                    // Zero or a negative factor is refused and the command steps back.
                    if (entry[1] > 0f) {
                        int o = 100;
                        // After one append, length minus 2 is the centre again in the next
                        // statement.
                        addPoint(pointXs[pointXs.length - 1] + o, pointYs[pointXs.length - 1], 7);
                        addPoint(pointXs[pointXs.length - 2] + (o * entry[1]), pointYs[pointXs.length - 2], 7);
                        int i = pointXs.length - 1;
                        int[] ids = new int[drawing.selectedHandles.size()];
                        for (o = 0; o < drawing.selectedHandles.size(); o++)
                            ids[o] = (Integer) drawing.selectedIndices.get(o);
                        float[] refPoints = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                        history.push(new Entity(history, Undo.SCALE, ids, pointXs[i - 2], pointYs[i - 2], refPoints));
                        // Centre, reference and target, as with the rotation.
                        drawing.scaleSelected(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                        resetHandles();
                        mode = 107;
                        showMessage(context.getString(R.string.SB_SCALE_1));
                    } else {
                        // Stepping back leaves mode 107, waiting for a new centre.
                        undo();
                        showMessage(context.getString(R.string.SB_SCALE_ERROR));
                    }
                } else {
                    // A picked reference point for scaling.
                    addPoint(entry[1], entry[2], 7);
                    int i = pointXs.length - 1;
                    // As with rotation, the reference must differ from the centre before it is
                    // doubled.
                    if (Geometry.distance(pointXs[(i - 1)], pointYs[(i - 1)], pointXs[i], pointYs[i]) > 0f) {
                        addPoint(pointXs[i], pointYs[i], 7);
                        mode = 109;
                        showMessage(context.getString(R.string.SB_SCALE_3));
                    } else {
                        undo();
                        showMessage(context.getString(R.string.SB_SCALE_ERROR));
                    }
                }
            } else if (mode == 109) {
                // The target is the last slot; the reference and centre precede it.
                int i = pointXs.length - 1;
                if (entry[0] == Input.SCALE_VALUE) {
                    if (entry[1] > 0f) {
                        // The target goes entry[1]/unitScale to the right of the center, so the
                        // typed value becomes the center-to-target distance.
                        pointXs[i] = pointXs[i - 2] + (entry[1] / unitScale);
                        pointYs[i] = pointYs[i - 2];
                    } else {
                        undo();
                        showMessage(context.getString(R.string.SB_SCALE_ERROR));
                        inputBuffer = "";
                        return;
                    }
                } else {
                    // A point entry is the target itself.
                    pointXs[i] = entry[1];
                    pointYs[i] = entry[2];
                }
                int[] ids = new int[drawing.selectedHandles.size()];
                for (i = 0; i < drawing.selectedHandles.size(); i++)
                    ids[i] = (Integer) drawing.selectedIndices.get(i);
                // i is reused after the id loop, so it is set back to the last slot.
                i = pointXs.length - 1;
                float[] refPoints = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                history.push(new Entity(history, Undo.SCALE, ids, pointXs[i - 2], pointYs[i - 2], refPoints));
                drawing.scaleSelected(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                resetHandles();
                mode = 107;
                showMessage(context.getString(R.string.SB_SCALE_1));
            }

            // Typed input is cleared after every handled entry.
            inputBuffer = "";
        }
    }

    /**
     * Finds the point that a unit location snaps to, using the enabled object
     * snaps first and the grid snap after them.
     * @param ux the drawing point's x position
     * @param uy the drawing point's y position
     * @param lineUnitX    X of point on current line, if the current tool is the line tool and a line is in progress.  -9,999,999 otherwise.
     * @param lineUnitY    Y of point on current line, if the current tool is the line tool and a line is in progress.  -9,999,999 otherwise.
     * @return A float array of the form {x, y} holding the snap point, or null if there is none.
     */
    private float[] findSnapPoint(float ux, float uy, float lineUnitX, float lineUnitY) {
        // The snap result overwrites ux and uy, so a successful snap returns the snapped point in
        // place of the input.
        boolean snapFound = false;
        // minDistance is the nearest shape's distance so far and distances[1] the second nearest.
        float minDistance = 10000;
        float[] snapPoint = null;
        // Only distances[1] is read; it starts at 10000 so any shape can become second nearest.
        float[] distances = {10000, 10000, 10000};
        float[] intersection = null;

        // toggleSettings[0][1] turns all snapping on or off. The grid snap below also checks it.
        if (toggleSettings[0][1] == 1) {
            //Indices of the nearest and second nearest shapes.
            int nearestShape = -1;
            int secondShape = -1;
            //Find the shapes nearest to the cursor.
            if (drawing.shapes.size() > 0) {
                // Erased shapes, hidden layers and erased layers take no part in snapping.
                int shapeCount = drawing.shapes.size();
                //Index of closest circle or arc.
                int closestCircle = -1;
                int closestPointShape = -1;
                float closestCircleDist = 10000;
                float closestPointShapeDist = 10000;
                for (int i = 0; i < shapeCount; i++) {
                    Shape s = drawing.getShape(i);
                    if (!s.erased && layers.isVisible(s.layer) && !layers.isErased(s.layer)) {
                        float dist = s.distanceTo(ux, uy);
                        // A nearer shape pushes the old nearest down to second place.
                        if (dist > -1 && dist <= minDistance) {
                            distances[1] = minDistance;
                            minDistance = dist;
                            secondShape = nearestShape;
                            nearestShape = i;
                        } else if (dist > -1 && dist <= distances[1]) {
                            distances[1] = dist;
                            secondShape = i;
                        }
                        // search for closest circles (including arcs)
                        if (s.type == Shape.CIRCLE || s.type == Shape.ARC) {
                            // The nearest circle or arc is tracked by its centre's distance, for
                            // the centre snap.
                            float cDist = 1000000;
                            if (s.type == Shape.CIRCLE) {
                                cDist = Geometry.distance(ux, uy, s.xs[0], s.ys[0]);
                            } else if (s.type == Shape.ARC) {
                                cDist = Geometry.distance(ux, uy, s.xs[3], s.ys[3]);
                            }
                            // Strictly smaller, so ties keep the earlier shape.
                            if (cDist < closestCircleDist) {
                                closestCircleDist = cDist;
                                closestCircle = i;
                            }
                        }
                        // search for the closest type 8 shape by its first point
                        if (s.type == Shape.POINT) {
                            float cDist = Geometry.distance(ux, uy, s.xs[0], s.ys[0]);
                            if (cDist < closestPointShapeDist) {
                                closestPointShapeDist = cDist;
                                closestPointShape = i;
                            }
                        }

                    }
                }
                // Snap kinds are tried in toggle order: intersection, end, mid, perpendicular,
                // quadrant, point, nearest, tangent and centre. The first result within
                // snapTolerance/scale wins and ends the loop.
                if (nearestShape >= 0) {
                    //Calculate intersections for all desired intersection types.
                    for (int i = 1; i < 10; i++) {
                        // Intersection of the two nearest shapes, for pairs of circles, lines and
                        // arcs; other pairs give none.
                        if (i == 1 && toggleSettings[1][1] == 1 && secondShape >= 0) {
                            // Slots 0 and 1 hold the point and slot 2 its distance from the touch,
                            // the form every snap kind here returns.
                            intersection = new float[3];
                            //Intersection of the two nearest shapes
                            Shape s1 = drawing.getShape(nearestShape);
                            Shape s2 = drawing.getShape(secondShape);
                            if (s1.type == Shape.CIRCLE && s2.type == Shape.CIRCLE) {
                                //For circles, only show the one closest to the current mouse cursor location
                                float[] cip = Geometry.circleIntersection(s1.xs[0], s1.ys[0], s1.radius(),
                                        s2.xs[0], s2.ys[0], s2.radius());
                                if (cip != null) {
                                    float d1 = Geometry.distance(ux, uy, cip[0], cip[1]);
                                    float d2 = Geometry.distance(ux, uy, cip[2], cip[3]);
                                    if (d1 < d2) {
                                        intersection[0] = cip[0];
                                        intersection[1] = cip[1];
                                        intersection[2] = d1;
                                    } else {
                                        intersection[0] = cip[2];
                                        intersection[1] = cip[3];
                                        intersection[2] = d2;
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else if (s1.type == Shape.LINE && s2.type == Shape.LINE) {
                                //Line/line intersection.
                                float[] lip = Geometry.lineIntersection(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], s2.xs[0], s2.ys[0], s2.xs[1], s2.ys[1]);
                                // Parallel lines give no crossing.
                                if (lip != null) {
                                    intersection[0] = lip[0];
                                    intersection[1] = lip[1];
                                    intersection[2] = Geometry.distance(ux, uy, lip[0], lip[1]);
                                } else {
                                    intersection = null;
                                }
                            } else if (s1.type == Shape.ARC && s2.type == Shape.ARC) {
                                //For arcs, only show the one closest to the current mouse cursor location
                                float[] cip = Geometry.circleIntersection(s1.xs[3], s1.ys[3], s1.radius(),
                                        s2.xs[3], s2.ys[3], s2.radius());
                                // Two crossings of the full circles are kept only where they lie
                                // on both arcs.
                                if (cip != null) {
                                    //Compute the limits for both arcs.
                                    float[] range1 = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                    // The sweep becomes an end angle so angleInRange gets a start
                                    // and an end.
                                    range1[1] = range1[0] + range1[1];
                                    float[] range2 = Shape.arcAngles(
                                            s2.xs[3], s2.ys[3],
                                            s2.xs[0], s2.ys[0],
                                            s2.xs[1], s2.ys[1],
                                            s2.xs[2], s2.ys[2]);
                                    range2[1] = range2[0] + range2[1];
                                    //Compute the angles that the circle intersection points have
                                    // relative to the center of each arc.
                                    float[] ia1 = new float[] {
                                            Geometry.angle(s1.xs[3], s1.ys[3], cip[0], cip[1]),
                                            Geometry.angle(s2.xs[3], s2.ys[3], cip[0], cip[1])
                                    };
                                    float[] ia2 = new float[] {
                                            Geometry.angle(s1.xs[3], s1.ys[3], cip[2], cip[3]),
                                            Geometry.angle(s2.xs[3], s2.ys[3], cip[2], cip[3])
                                    };
                                    //Initialize distance variables.
                                    float d1, d2;
                                    //Check if both intersections are on both arcs.
                                    if (Geometry.angleInRange(range1[0], range1[1], ia1[0]) &&
                                            Geometry.angleInRange(range2[0], range2[1], ia1[1]) &&
                                            Geometry.angleInRange(range1[0], range1[1], ia2[0]) &&
                                            Geometry.angleInRange(range2[0], range2[1], ia2[1])) {
                                        d1 = Geometry.distance(ux, uy, cip[0], cip[1]);
                                        d2 = Geometry.distance(ux, uy, cip[2], cip[3]);
                                        if (d1 < d2) {
                                            intersection[0] = cip[0];
                                            intersection[1] = cip[1];
                                            intersection[2] = d1;
                                        } else {
                                            intersection[0] = cip[2];
                                            intersection[1] = cip[3];
                                            intersection[2] = d2;
                                        }
                                    } else
                                    //Check for the first point being on both arcs.
                                    if (Geometry.angleInRange(range1[0], range1[1], ia1[0]) &&
                                            Geometry.angleInRange(range2[0], range2[1], ia1[1])) {
                                        intersection[0] = cip[0];
                                        intersection[1] = cip[1];
                                        intersection[2] = Geometry.distance(ux, uy, cip[0], cip[1]);
                                    } else
                                    //Check for the second point being on both arcs.
                                    if (Geometry.angleInRange(range1[0], range1[1], ia2[0]) &&
                                            Geometry.angleInRange(range2[0], range2[1], ia2[1])) {
                                        intersection[0] = cip[2];
                                        intersection[1] = cip[3];
                                        intersection[2] = Geometry.distance(ux, uy, cip[2], cip[3]);
                                    } else {
                                        intersection = null;
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else if ((s1.type == Shape.CIRCLE && s2.type == Shape.ARC) || (s1.type == Shape.ARC && s2.type == Shape.CIRCLE)) {
                                //For arcs, only show the one closest to the current mouse cursor location
                                Shape circle = (s1.type == Shape.CIRCLE) ? s1 : s2;
                                Shape arc = (s1.type == Shape.ARC) ? s1 : s2;
                                float[] cip = Geometry.circleIntersection(circle.xs[0], circle.ys[0], circle.radius(),
                                        arc.xs[3], arc.ys[3], arc.radius());
                                if (cip != null) {
                                    //Compute the limits for the arc.
                                    float[] aRange = Shape.arcAngles(
                                            arc.xs[3], arc.ys[3],
                                            arc.xs[0], arc.ys[0],
                                            arc.xs[1], arc.ys[1],
                                            arc.xs[2], arc.ys[2]);
                                    // Start plus sweep gives the end angle of the arc's range.
                                    aRange[1] = aRange[0] + aRange[1];
                                    //Compute the angles that the circle intersection points have
                                    // relative to the center of the arc.
                                    float[] ia = new float[] {
                                            Geometry.angle(arc.xs[3], arc.ys[3], cip[0], cip[1]),
                                            Geometry.angle(arc.xs[3], arc.ys[3], cip[2], cip[3])
                                    };
                                    //Initialize distance variables.
                                    float d1, d2;
                                    //Check if both intersections are on the arc.
                                    if (Geometry.angleInRange(aRange[0], aRange[1], ia[0]) &&
                                            Geometry.angleInRange(aRange[0], aRange[1], ia[1])) {
                                        d1 = Geometry.distance(ux, uy, cip[0], cip[1]);
                                        d2 = Geometry.distance(ux, uy, cip[2], cip[3]);
                                        if (d1 < d2) {
                                            intersection[0] = cip[0];
                                            intersection[1] = cip[1];
                                            intersection[2] = d1;
                                        } else {
                                            intersection[0] = cip[2];
                                            intersection[1] = cip[3];
                                            intersection[2] = d2;
                                        }
                                    } else
                                    //Check for the first point being on the arc.
                                    if (Geometry.angleInRange(aRange[0], aRange[1], ia[0])) {
                                        intersection[0] = cip[0];
                                        intersection[1] = cip[1];
                                        intersection[2] = Geometry.distance(ux, uy, cip[0], cip[1]);
                                    } else
                                    //Check for the second point being on the arc.
                                    if (Geometry.angleInRange(aRange[0], aRange[1], ia[1])) {
                                        intersection[0] = cip[2];
                                        intersection[1] = cip[3];
                                        intersection[2] = Geometry.distance(ux, uy, cip[2], cip[3]);
                                    } else {
                                        intersection = null;
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else if ((s1.type == Shape.LINE && s2.type == Shape.ARC) || (s1.type == Shape.ARC && s2.type == Shape.LINE)) {
                                //Line/arc intersection, only show the one closest to the current mouse cursor location
                                Shape arc = (s1.type == Shape.ARC) ? s1 : s2;
                                Shape line = (s1.type == Shape.LINE) ? s1 : s2;
                                // Crossings of the arc's full circle with the line, filtered below
                                // by the arc's range.
                                float[] lip = Geometry.circleLineIntersection(arc.xs[3], arc.ys[3], arc.radius(),
                                        line.xs[0], line.ys[0], line.xs[1], line.ys[1]);
                                if (lip != null) {
                                    //Compute the limits for the arc.
                                    float[] aRange = Shape.arcAngles(
                                            arc.xs[3], arc.ys[3],
                                            arc.xs[0], arc.ys[0],
                                            arc.xs[1], arc.ys[1],
                                            arc.xs[2], arc.ys[2]);
                                    aRange[1] = aRange[0] + aRange[1];
                                    // One crossing comes back as 2 values and two crossings as 4.
                                    if (lip.length == 2) {
                                        //Single intersection, keep it only if it lies on the arc.
                                        float ia = Geometry.angle(arc.xs[3], arc.ys[3], lip[0], lip[1]);
                                        if (Geometry.angleInRange(aRange[0], aRange[1], ia)) {
                                            intersection[0] = lip[0];
                                            intersection[1] = lip[1];
                                            intersection[2] = Geometry.distance(ux, uy, lip[0], lip[1]);
                                        } else {
                                            intersection = null;
                                        }
                                    } else if (lip.length == 4) {
                                        //Compute the angles that the intersection points have
                                        // relative to the center of the arc.
                                        float[] ia = new float[] {
                                                Geometry.angle(arc.xs[3], arc.ys[3], lip[0], lip[1]),
                                                Geometry.angle(arc.xs[3], arc.ys[3], lip[2], lip[3])
                                        };
                                        //Check if both intersections are on the arc.
                                        if (Geometry.angleInRange(aRange[0], aRange[1], ia[0]) &&
                                                Geometry.angleInRange(aRange[0], aRange[1], ia[1])) {
                                            // Both crossings on the arc: the one nearer the touch
                                            // wins.
                                            float d1 = Geometry.distance(ux, uy, lip[0], lip[1]);
                                            float d2 = Geometry.distance(ux, uy, lip[2], lip[3]);
                                            if (d1 < d2) {
                                                intersection[0] = lip[0];
                                                intersection[1] = lip[1];
                                                intersection[2] = d1;
                                            } else {
                                                intersection[0] = lip[2];
                                                intersection[1] = lip[3];
                                                intersection[2] = d2;
                                            }
                                        } else
                                        //Check for the first point being on the arc.
                                        if (Geometry.angleInRange(aRange[0], aRange[1], ia[0])) {
                                            intersection[0] = lip[0];
                                            intersection[1] = lip[1];
                                            intersection[2] = Geometry.distance(ux, uy, lip[0], lip[1]);
                                        } else
                                        //Check for the second point being on the arc.
                                        if (Geometry.angleInRange(aRange[0], aRange[1], ia[1])) {
                                            intersection[0] = lip[2];
                                            intersection[1] = lip[3];
                                            intersection[2] = Geometry.distance(ux, uy, lip[2], lip[3]);
                                        } else {
                                            intersection = null;
                                        }
                                    } else {
                                        intersection = null;
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else if ((s1.type == Shape.LINE && s2.type == Shape.CIRCLE) || (s1.type == Shape.CIRCLE && s2.type == Shape.LINE)) {
                                //For circles, only show the one closest to the current mouse cursor location
                                Shape line = (s1.type == Shape.LINE) ? s1 : s2;
                                Shape cir = (s1.type == Shape.CIRCLE) ? s1 : s2;
                                float[] lip = Geometry.circleLineIntersection(cir.xs[0], cir.ys[0], cir.radius(),
                                        line.xs[0], line.ys[0], line.xs[1], line.ys[1]);
                                if (lip != null) {
                                    // A single crossing is taken as is; otherwise the nearer of
                                    // the two.
                                    if (lip.length == 2) {
                                        intersection[0] = lip[0];
                                        intersection[1] = lip[1];
                                        intersection[2] = Geometry.distance(ux, uy, lip[0], lip[1]);
                                    } else {
                                        float d1 = Geometry.distance(ux, uy, lip[0], lip[1]);
                                        float d2 = Geometry.distance(ux, uy, lip[2], lip[3]);
                                        if (d1 < d2) {
                                            intersection[0] = lip[0];
                                            intersection[1] = lip[1];
                                            intersection[2] = d1;
                                        } else {
                                            intersection[0] = lip[2];
                                            intersection[1] = lip[3];
                                            intersection[2] = d2;
                                        }
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else {
                                //Do not compute this intersection
                                intersection = null;
                            }
                        } else if (i == 2 && toggleSettings[2][1] == 1) {
                            // Endpoint of the nearest shape, as that shape computes it.
                            Shape s1 = drawing.getShape(nearestShape);
                            // nearestEndpoint and nearestMidpoint must return null or {x, y, distance},
                            // because the tolerance test reads index 2.
                            intersection = s1.nearestEndpoint(ux, uy);
                        } else if (i == 3 && toggleSettings[3][1] == 1) {
                            // Midpoint of the nearest shape.
                            Shape s1 = drawing.getShape(nearestShape);
                            intersection = s1.nearestMidpoint(ux, uy);
                        } else if (i == 4 && toggleSettings[4][1] == 1 && !(lineUnitX == -9.999999E06F && lineUnitY == -9.999999E06F)) {
                            //Perpendicular snap from the point on the current line.
                            Shape s1 = drawing.getShape(nearestShape);
                            // Perpendicular snaps need a reference point, which the condition
                            // above requires; the foot is taken from the reference, not the touch.
                            if (s1.type == Shape.LINE) {
                                //Line perpendicular point.
                                intersection = new float[3];
                                // Foot of the perpendicular from the reference onto the line.
                                float[] lip = Geometry.perpendicularPoint(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], lineUnitX, lineUnitY);
                                intersection[0] = lip[0];
                                intersection[1] = lip[1];
                                // The tolerance test uses the touch's distance to the line, not to
                                // the foot.
                                intersection[2] = Geometry.segmentDistance(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], ux, uy);
                            } else if (s1.type == Shape.POLY) {
                                //Polyline perpendicular point.
                                if (s1.count > 1) {
                                    // Polyline: the segment nearest the touch supplies the foot.
                                    intersection = new float[3];
                                    float minDist;
                                    //First segment
                                    float[] lip = Geometry.perpendicularPoint(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], lineUnitX, lineUnitY);
                                    float bx = lip[0];
                                    float by = lip[1];
                                    // The first segment sets the starting best; later segments
                                    // replace it only when strictly nearer.
                                    minDist = Geometry.segmentDistance(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], ux, uy);
                                    //Check the optimal point for each segment to see if it is closer.
                                    if (s1.count > 2) {
                                        // Segment b runs from point b to point b + 1, so with
                                        // count 4 the loop covers segments 1-2 and 2-3 after
                                        // the first segment 0-1.
                                        for (int b = 1; b < s1.count - 1; b++) {
                                            // The foot is computed per segment from the reference
                                            // point.
                                            lip = Geometry.perpendicularPoint(s1.xs[b], s1.ys[b], s1.xs[b + 1], s1.ys[b + 1], lineUnitX, lineUnitY);
                                            float nx = lip[0];
                                            float ny = lip[1];
                                            float nd = Geometry.segmentDistance(s1.xs[b], s1.ys[b], s1.xs[b + 1], s1.ys[b + 1], ux, uy);
                                            if (nd < minDist) {
                                                bx = nx;
                                                by = ny;
                                                minDist = nd;
                                            }
                                        }
                                        //Close polyline, if necessary.
                                        if (s1.closed) {
                                            // The closing segment from the last vertex back to
                                            // vertex 0 is tried too.
                                            lip = Geometry.perpendicularPoint(s1.xs[0], s1.ys[0], s1.xs[s1.count - 1], s1.ys[s1.count - 1], lineUnitX, lineUnitY);
                                            float nx = lip[0];
                                            float ny = lip[1];
                                            float nd = Geometry.segmentDistance(s1.xs[0], s1.ys[0], s1.xs[s1.count - 1], s1.ys[s1.count - 1], ux, uy);
                                            if (nd < minDist) {
                                                bx = nx;
                                                by = ny;
                                                minDist = nd;
                                            }
                                        }
                                    }
                                    //Assign point to intersection variable.
                                    intersection[0] = bx;
                                    // The nearest segment's foot and its distance from the touch.
                                    intersection[1] = by;
                                    intersection[2] = minDist;
                                } else {
                                    intersection = null;
                                }
                            } else if (s1.type == Shape.CIRCLE) {
                                //Circle perpendicular point.
                                intersection = new float[3];
                                // Circle: the two points where the line from the centre toward the
                                // reference meets the circle, on opposite sides; the one nearer
                                // the touch wins.
                                float angle = Geometry.angle(s1.xs[0], s1.ys[0], lineUnitX, lineUnitY);
                                float tRadius = s1.radius();
                                float[] pa1 = new float[] {
                                       s1.xs[0] + Geometry.polarX(tRadius, angle),
                                       s1.ys[0] + Geometry.polarY(tRadius, angle)
                                };
                                // The opposite point, 180 degrees round from the first.
                                float[] pa2 = new float[] {
                                       s1.xs[0] + Geometry.polarX(tRadius, 180 + angle),
                                       s1.ys[0] + Geometry.polarY(tRadius, 180 + angle)
                                };
                                // The nearer of the two is kept.
                                if (Geometry.distance(pa1[0], pa1[1], ux, uy) < Geometry.distance(pa2[0], pa2[1], ux, uy)) {
                                    intersection[0] = pa1[0];
                                    intersection[1] = pa1[1];
                                } else {
                                    intersection[0] = pa2[0];
                                    intersection[1] = pa2[1];
                                }
                                // The tolerance distance comes from the circle's nearest point to
                                // the touch.
                                intersection[2] = s1.nearestPoint(ux, uy)[2];
                            } else if (s1.type == Shape.ARC) {
                                //Arc perpendicular point.
                                float[] aRange = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                    // End angle of the arc's range, from start plus sweep.
                                    aRange[1] = aRange[0] + aRange[1];
                                intersection = new float[3];
                                // Same two candidate points as for a circle, filtered by the arc's
                                // range.
                                float angle = Geometry.angle(s1.xs[3], s1.ys[3], lineUnitX, lineUnitY);
                                float tRadius = s1.radius();
                                float[] pa1 = new float[] {
                                       s1.xs[3] + Geometry.polarX(tRadius, angle),
                                       s1.ys[3] + Geometry.polarY(tRadius, angle)
                                };
                                float[] pa2 = new float[] {
                                       s1.xs[3] + Geometry.polarX(tRadius, 180 + angle),
                                       s1.ys[3] + Geometry.polarY(tRadius, 180 + angle)
                                };
                                //Get the angles
                                float a1 = Geometry.angle(s1.xs[3], s1.ys[3], pa1[0], pa1[1]);
                                // Angles of both candidates from the arc's centre.
                                float a2 = Geometry.angle(s1.xs[3], s1.ys[3], pa2[0], pa2[1]);
                                //Get the distances to the 2 points
                                float d1 = Geometry.distance(pa1[0], pa1[1], ux, uy);
                                float d2 = Geometry.distance(pa2[0], pa2[1], ux, uy);
                                // A candidate counts only when its angle lies on the arc; the
                                // nearer of those that do wins.
                                if (Geometry.angleInRange(aRange[0], aRange[1], a1) &&
                                        Geometry.angleInRange(aRange[0], aRange[1], a2)) {
                                    //Both points are within the arc limits
                                    if (d1 < d2) {
                                        intersection[0] = pa1[0];
                                        intersection[1] = pa1[1];
                                    } else {
                                        intersection[0] = pa2[0];
                                        intersection[1] = pa2[1];
                                    }
                                } else if (Geometry.angleInRange(aRange[0], aRange[1], a1)) {
                                    //Only the first point is within the arc
                                    intersection[0] = pa1[0];
                                    intersection[1] = pa1[1];
                                } else if (Geometry.angleInRange(aRange[0], aRange[1], a2)) {
                                    //Only the second point is within the arc
                                    intersection[0] = pa2[0];
                                    intersection[1] = pa2[1];
                                } else {
                                    //Neither point is within the arc
                                    intersection = null;
                                }
                                // The distance for the tolerance test is the arc's nearest point
                                // to the touch.
                                if (intersection != null) {
                                    float[] ip = s1.nearestPoint(ux, uy);
                                    intersection[2] = ip[2];
                                }
                            } else {
                                //Do not compute this intersection
                                intersection = null;
                            }
                        } else if (i == 5 && toggleSettings[5][1] == 1) {
                            //Quadrant intersection.
                            Shape s1 = drawing.getShape(nearestShape);
                            // Quadrant points: the centre plus or minus the radius along x and
                            // along y.
                            intersection = new float[3];
                            if (s1.type == Shape.CIRCLE) {
                                //Circle quadrant intersection.
                                float qRadius = s1.radius();
                                // d1 to d4 are the touch's distances to the four quadrant points.
                                float d1 = Geometry.distance(ux, uy, s1.xs[0] - qRadius, s1.ys[0]);
                                float d2 = Geometry.distance(ux, uy, s1.xs[0], s1.ys[0] - qRadius);
                                float d3 = Geometry.distance(ux, uy, s1.xs[0] + qRadius, s1.ys[0]);
                                float d4 = Geometry.distance(ux, uy, s1.xs[0], s1.ys[0] + qRadius);
                                // Each branch needs one distance strictly smaller than the other
                                // three. When two quadrants are equally near, there is no snap.
                                if (d1 < d2 && d1 < d3 && d1 < d4) {
                                    intersection[0] = s1.xs[0] - qRadius;
                                    intersection[1] = s1.ys[0];
                                    intersection[2] = d1;
                                } else if (d2 < d1 && d2 < d3 && d2 < d4) {
                                    intersection[0] = s1.xs[0];
                                    intersection[1] = s1.ys[0] - qRadius;
                                    intersection[2] = d2;
                                } else if (d3 < d1 && d3 < d2 && d3 < d4) {
                                    intersection[0] = s1.xs[0] + qRadius;
                                    intersection[1] = s1.ys[0];
                                    intersection[2] = d3;
                                } else if (d4 < d1 && d4 < d2 && d4 < d3) {
                                    intersection[0] = s1.xs[0];
                                    intersection[1] = s1.ys[0] + qRadius;
                                    intersection[2] = d4;
                                } else {
                                    //No single nearest quadrant
                                    intersection = null;
                                }
                            } else if (s1.type == Shape.ARC) {
                                //Compute the limits for the arc.
                                float[] aRange = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                float qRadius = s1.radius();
                                // Quadrants the arc does not reach keep 10000000 and cannot win.
                                float d1 = 10000000;
                                float d2 = 10000000;
                                float d3 = 10000000;
                                float d4 = 10000000;
                                //Arc quadrant intersection.
                                if ((aRange[0] <= 180 && aRange[0] + aRange[1] >= 180) || (aRange[0] >= 180 && aRange[0] + aRange[1] - 360 >= 180)) {
                                    //180 degree quadrant is in range.
                                    d1 = Geometry.distance(ux, uy, s1.xs[3] - qRadius, s1.ys[3]);
                                }
                                // Same test for 270 degrees.
                                if ((aRange[0] <= 270 && aRange[0] + aRange[1] >= 270) || (aRange[0] >= 270 && aRange[0] + aRange[1] - 360 >= 270)) {
                                    //270 degree quadrant is in range.
                                    d2 = Geometry.distance(ux, uy, s1.xs[3], s1.ys[3] - qRadius);
                                }
                                // 0 degrees is tested as 360 and only without wrap-around.
                                if ((aRange[0] <= 360 && aRange[0] + aRange[1] >= 360)) {
                                    //360 degree quadrant is in range.
                                    d3 = Geometry.distance(ux, uy, s1.xs[3] + qRadius, s1.ys[3]);
                                }
                                // Same test for 90 degrees.
                                if ((aRange[0] <= 90 && aRange[0] + aRange[1] >= 90) || (aRange[0] >= 90 && aRange[0] + aRange[1] - 360 >= 90)) {
                                    //90 degree quadrant is in range.
                                    d4 = Geometry.distance(ux, uy, s1.xs[3], s1.ys[3] + qRadius);
                                }
                                //Determine which quadrant is closest, and set it.
                                if (d1 < d2 && d1 < d3 && d1 < d4) {
                                    intersection[0] = s1.xs[3] - qRadius;
                                    intersection[1] = s1.ys[3];
                                    intersection[2] = d1;
                                } else if (d2 < d1 && d2 < d3 && d2 < d4) {
                                    intersection[0] = s1.xs[3];
                                    intersection[1] = s1.ys[3] - qRadius;
                                    intersection[2] = d2;
                                } else if (d3 < d1 && d3 < d2 && d3 < d4) {
                                    intersection[0] = s1.xs[3] + qRadius;
                                    intersection[1] = s1.ys[3];
                                    intersection[2] = d3;
                                } else if (d4 < d1 && d4 < d2 && d4 < d3) {
                                    intersection[0] = s1.xs[3];
                                    intersection[1] = s1.ys[3] + qRadius;
                                    intersection[2] = d4;
                                } else {
                                    //No quadrant on the arc
                                    intersection = null;
                                }
                            } else {
                                //Do not compute this intersection
                                intersection = null;
                            }
                        } else if (i == 6 && toggleSettings[6][1] == 1 && closestPointShape >= 0) {
                            //Nearest point on the closest type 8 shape.
                            Shape s1 = drawing.getShape(closestPointShape);
                            // Nearest point on the closest point shape, which can differ from the
                            // nearest shape overall.
                            intersection = s1.nearestPoint(ux, uy);
                        } else if (i == 7 && toggleSettings[7][1] == 1) {
                            //Nearest point on any object.
                            Shape s1 = drawing.getShape(nearestShape);
                            // Nearest point on the nearest shape of any kind.
                            intersection = s1.nearestPoint(ux, uy);
                        } else if (i == 8 && toggleSettings[8][1] == 1 && !(lineUnitX == -9.999999E06F && lineUnitY == -9.999999E06F)) {
                            // Tangent snap: needs a reference point and the nearest shape must be
                            // a circle or arc.
                            Shape s1 = drawing.getShape(nearestShape);
                            // Filled below or set back to null when no tangent point exists.
                            intersection = new float[3];
                            if (s1.type == Shape.CIRCLE) {
                                //Midpoint between the point on the current line and the circle centre.
                                float[] ctp = Geometry.midpoint(lineUnitX, lineUnitY, s1.xs[0], s1.ys[0]);
                                //Radius of the circle around that midpoint.
                                float qd = Geometry.distance(ctp[0], ctp[1], s1.xs[0], s1.ys[0]);
                                //The tangent points are where the two circles intersect.
                                float[] ip = Geometry.circleIntersection(s1.xs[0], s1.ys[0], s1.radius(), ctp[0], ctp[1], qd);
                                //If the intersections exist, find the closest one.
                                if (ip != null) {
                                    float ip1r = Geometry.distance(ip[0], ip[1], ux, uy);
                                    float ip2r = Geometry.distance(ip[2], ip[3], ux, uy);
                                    if (ip1r < ip2r) {
                                        intersection[0] = ip[0];
                                        intersection[1] = ip[1];
                                        intersection[2] = ip1r;
                                    } else {
                                        intersection[0] = ip[2];
                                        intersection[1] = ip[3];
                                        intersection[2] = ip2r;
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else if (s1.type == Shape.ARC) {
                                //Midpoint between the point on the current line and the arc centre.
                                float[] ctp = Geometry.midpoint(lineUnitX, lineUnitY, s1.xs[3], s1.ys[3]);
                                //Radius of the circle around that midpoint.
                                float qd = Geometry.distance(ctp[0], ctp[1], s1.xs[3], s1.ys[3]);
                                //The tangent points are where the two circles intersect.
                                float[] ip = Geometry.circleIntersection(s1.xs[3], s1.ys[3], s1.radius(), ctp[0], ctp[1], qd);
                                //If the intersections exist, find the closest one.
                                if (ip != null) {
                                    //Compute the limits for the arc.
                                    float[] aRange = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                    // End angle of the arc's range, from start plus sweep.
                                    aRange[1] = aRange[0] + aRange[1];
                                    //Determine and eliminate invalid intersections.
                                    float a1 = Geometry.angle(s1.xs[3], s1.ys[3], ip[0], ip[1]);
                                    float a2 = Geometry.angle(s1.xs[3], s1.ys[3], ip[2], ip[3]);
                                    float d1 = Geometry.distance(ip[0], ip[1], ux, uy);
                                    float d2 = Geometry.distance(ip[2], ip[3], ux, uy);
                                    // Angles are tested against the arc's range and the same range
                                    // shifted down by 360.
                                    boolean ip1Good = (a1 >= aRange[0] && a1 <= aRange[1]) || (a1 >= aRange[0] - 360 && a1 <= aRange[1] - 360);
                                    boolean ip2Good = (a2 >= aRange[0] && a2 <= aRange[1]) || (a2 >= aRange[0] - 360 && a2 <= aRange[1] - 360);
                                    //Determine which of the 2 intersections to return.
                                    if (ip1Good && ip2Good) {
                                        //Both are good.
                                        if (d1 < d2) {
                                            intersection[0] = ip[0];
                                            intersection[1] = ip[1];
                                            intersection[2] = d1;
                                        } else {
                                            intersection[0] = ip[2];
                                            intersection[1] = ip[3];
                                            intersection[2] = d2;
                                        }
                                    } else if (ip1Good) {
                                        //Just the first one is good.
                                        intersection[0] = ip[0];
                                        intersection[1] = ip[1];
                                        intersection[2] = d1;
                                    } else if (ip2Good) {
                                        //Just the second one is good.
                                        intersection[0] = ip[2];
                                        intersection[1] = ip[3];
                                        intersection[2] = d2;
                                    } else {
                                        //Neither one is good.
                                        intersection = null;
                                    }
                                } else {
                                    intersection = null;
                                }
                            } else {
                                //Object is not a circle or arc.
                                intersection = null;
                            }
                        } else if (i == 9 && toggleSettings[9][1] == 1 && closestCircle >= 0) {
                            //Centre snap on the closest circle or arc.
                            Shape s1 = drawing.getShape(closestCircle);
                            // Centre of the closest circle or arc, chosen by centre distance
                            // rather than by outline distance.
                            intersection = s1.centerPoint(ux, uy);
                        }
                        // A snap kind that does not apply leaves intersection null and the loop
                        // moves on.
                        if (intersection != null) {
                            // snapTolerance is in pixels; dividing by scale gives drawing units,
                            // so 10 pixels at scale 2 is 5 units.
                            if (intersection[2] <= snapTolerance / this.scale) {
                                //The mouse is over an intersection
                                snapFound = true;
                                ux = intersection[0];
                                uy = intersection[1];
                                break;
                            }
                        }
                    }
                }
            }
        }
        // A successful object snap is returned and remembered as the last snap point.
        if (snapFound) {
            snapPoint = new float[] {ux, uy};
            // A new array is stored, so the caller's copy and this one are separate.
            lastSnapPoint = new float[2];
            lastSnapPoint[0] = ux;
            lastSnapPoint[1] = uy;
        } else {
            //Grid snap
            if (toggleSettings[0][1] == 1 && toggleSettings[10][1] == 1) {
                //Make sure the cursor must snap to the nearest point on the grid
                float spacingFactor = this.gridSpacing / unitScale;
                float gx;
                // Rounds to the nearest multiple of the step. Positive values over half a step
                // round up, and negative values follow the mirrored rule. With step 16, 25 gives
                // 32 and -25 gives -32.
                if (ux >= 0) {
                    if (Math.abs(ux % spacingFactor) > 0.5f * spacingFactor) {
                        gx = (float) (Math.ceil(ux / spacingFactor) * spacingFactor);
                    } else {
                        gx = (float) (Math.floor(ux / spacingFactor) * spacingFactor);
                    }
                } else {
                    // For negative values the remainder is negative, so its absolute value is
                    // compared and floor takes the rounding away from zero.
                    if (Math.abs(ux % spacingFactor) > 0.5f * spacingFactor) {
                        gx = (float) (Math.floor(ux / spacingFactor) * spacingFactor);
                    } else {
                        gx = (float) (Math.ceil(ux / spacingFactor) * spacingFactor);
                    }
                }
                // The same rounding for y.
                float gy;
                if (uy >= 0) {
                    if (Math.abs(uy % spacingFactor) > 0.5f * spacingFactor) {
                        gy = (float) (Math.ceil(uy / spacingFactor) * spacingFactor);
                    } else {
                        gy = (float) (Math.floor(uy / spacingFactor) * spacingFactor);
                    }
                } else {
                    if (Math.abs(uy % spacingFactor) > 0.5f * spacingFactor) {
                        gy = (float) (Math.floor(uy / spacingFactor) * spacingFactor);
                    } else {
                        gy = (float) (Math.ceil(uy / spacingFactor) * spacingFactor);
                    }
                }
                // The grid point is used only within the snap radius; this test is strict, while
                // the object snaps above accept equality.
                if (Geometry.distance(gx, gy, ux, uy) < snapTolerance / this.scale) {
                    //The mouse is over a grid point
                    snapPoint = new float[] {gx, gy};
                    lastSnapPoint = new float[2];
                    lastSnapPoint[0] = gx;
                    lastSnapPoint[1] = gy;
                } else {
                    // Clearing lastSnapPoint keeps it in step with the null return when nothing
                    // snaps.
                    lastSnapPoint = null;
                }
            } else {
                // Snapping off, or the grid snap off, leaves no snap point.
                lastSnapPoint = null;
            }
        }
        // null when nothing snapped; callers then use the raw point or an angle step.
        return snapPoint;
    }
	
	
	/**
	 * Handles drag operation.
	 * 
	 * @param xp Finger x position in pixels
	 * @param yp Finger y position in pixels
	 */
	private void finishDrag(float xp, float yp){	
		// Finishes a handle drag. The final offset is taken from the lift point, the grabbed
		// handles move by it, and the selection returns to mode 2 with fresh handles.
		try{
			float x = xp/scale + viewport.left;
			float y = yp/scale + viewport.top;
			// Snap relative to the grabbed handle, so perpendicular and tangent snaps work from
			// it.
			float[] snap = findSnapPoint(x, y, anchor.x, anchor.y);
			if (snap != null){
				//snap to end of line segment
				anchorPoint = new PointF(snap[0]-anchor.x, snap[1]-anchor.y);
			}else{
				anchorPoint = new PointF(x-anchor.x, y-anchor.y);
			}
			
			//selected vertices only
			int[] shapes, vertices;
			// Parallel lists of shape indices and handle numbers for the undo entry.
			Object[] indices, handles;
			
			//get selected vertices for shape
			List shps = new ArrayList();
			List hnds = new ArrayList();		
			// Keeps only shapes with a handle other than -3, the value toggleSelection stores when
			// it adds a whole shape.
			for (int i=0;i<drawing.selectedHandles.size();i++){		
				// selectedHandles is keyed by shape index; its value is the grabbed handle number.
				if (((Integer)drawing.selectedHandles.get(drawing.selectedIndices.get(i))).intValue() != -3){
					shps.add(drawing.selectedIndices.get(i));
					hnds.add(drawing.selectedHandles.get(drawing.selectedIndices.get(i)));
				}
			}
			// The lists are copied into int arrays for the Entity.
			shapes = new int[shps.size()];
			indices = shps.toArray();
			vertices = new int[shps.size()];
			handles = hnds.toArray();
			for (int i=0;i<shps.size();i++){
				shapes[i] = (Integer)indices[i];
				vertices[i] = (Integer)handles[i];
			}
			// The command records the same offset that moveSelectedHandles applies next, so anchorPoint
			// must not change between the two calls.
			history.push(new Entity(history, shapes, vertices, anchorPoint.x, anchorPoint.y));
			// The move applies the same offset the undo entry records.
			drawing.moveSelectedHandles(anchorPoint.x, anchorPoint.y);					
			// Clearing the anchor ends the drag; a new grab needs a new touch-down.
			anchor = null;
			anchorPoint = null;
			resetHandles();
			// Back to selection with handles rebuilt at the new positions.
			mode = 2;			
		}catch (Exception e){
			// Any failure, including a missing anchor, resets the tool through setTool(currentTool).
			setTool(currentTool);
		}
	}	
		
	/**
	 * Toggles the shape at the specified location
	 * 
	 * @param xp Finger x position in pixels
	 * @param yp Finger y position in pixels
	 */	
	private void toggleSelection(float xp, float yp){
		// nearest holds a distance and a shape index, or is null for an empty drawing.
		float[] nearest;
		// Screen to drawing units with the touch offset removed. Example: xp 200, touchOffset 20,
		// scale 2 and viewport.left 50 give 140.
		float x = (xp-this.touchOffset[0])/this.scale + this.viewport.left;
		float y = (yp-this.touchOffset[1])/this.scale + this.viewport.top;		
		// Text-only filtering is off, so any shape type can be picked.
		nearest = this.findNearest(x, y, false);
		// nearest[1] holds the hit shape index, or -1 when nothing is near. nearest[0] is compared
		// with touchTolerance converted to drawing units.
		if (nearest != null && nearest[1] > -1 && nearest[0] <= this.touchTolerance/this.scale){
			//check if clicked on selected shape
			if (drawing.isSelected((int)nearest[1])){
				//remove shape from selection
				ShapeDocument doc = drawing;
				int shape = (int)nearest[1];
				// Removing needs both structures: the handle map by key and the index list by
				// value.
				if (doc.selectedHandles.containsKey(shape)){
					doc.selectedHandles.remove(Integer.valueOf(shape));
					for (int i=0;i<doc.selectedIndices.size();i++){
						if (((Integer)doc.selectedIndices.get(i)).intValue() == shape){
							doc.selectedIndices.remove(i);
							break;
						}
					}
				}
				resetHandles();
			}else{
				//add whole shape to selection
				ShapeDocument doc = drawing;
				int shape = (int)nearest[1];
				if (!doc.isSelected(shape)){
					// -3 is stored for a whole-shape pick; finishDrag skips such entries.
					doc.selectedHandles.put(shape, -3);
					doc.selectedIndices.add(Integer.valueOf(shape));
				}
				// Handles of the newly picked shape are appended to the working points; removal
				// instead rebuilds all handles through resetHandles.
				addHandles(drawing.getShape((int)nearest[1]));		
			}
		}
	}
	
	/**
	 * Drag step for move and copy. The last working point follows the finger, snapped, angle-held
	 * from the point before it, or length-held. In 101 and 103 the status line shows its distance
	 * from the base point.
	 */
	private void updateMoveCopyPoint(float xp, float yp){
		try{
			// The last working point is the one the finger drives.
			int handle = this.pointXs.length - 1;			
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			// In 101 and 103 the base point is the reference for perpendicular and tangent snaps.
			if (this.mode == 101 || this.mode == 103){
				snap = findSnapPoint(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[handle] = snap[0];
				this.pointYs[handle] = snap[1];
			}else{			
				// With a base point, angle steps apply from it; otherwise the raw point is used.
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
			if (this.fixedLength > 0){
				// A typed length holds the point at that distance from the one before it.
				float angle = Geometry.angle(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				this.pointXs[handle] = this.pointXs[handle-1] + Geometry.polarX(this.fixedLength, angle);
				this.pointYs[handle] = this.pointYs[handle-1] + Geometry.polarY(this.fixedLength, angle);
			}			
			//display message if moving or copying
			if (this.mode == 101 || this.mode == 103){
				// The distance shown is in drawing units; it is not multiplied by unitScale.
				float dist = Geometry.distance(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				if (this.mode == 101){
					showMessage(context.getString(R.string.SB_MOVE_DIST) + " " + MeasureUtils.formatDecimal(dist));
				}
				if (this.mode == 103){
					showMessage(context.getString(R.string.SB_COPY_DIST) + " " + MeasureUtils.formatDecimal(dist));				
				}				
			}
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Wraps the text in a ListenerNotifier and runs it on the activity's UI thread, so status text
	 * can be posted from any thread.
	 */
	synchronized void showMessage(String msg){
		ListenerNotifier notifier = new ListenerNotifier(this, msg);
		// The context must be an Activity; any other context makes this cast fail.
		Activity act = (Activity)this.context;
		// The message is delivered later, on the UI thread, not during this call.
		act.runOnUiThread(notifier);		
	}
	
	/**
	 * Touch-up step for move and copy. It fixes the last working point, then either sets the base
	 * point or moves or copies the selection by the distance from the base point to that point.
	 */
	private void handleMoveCopyTap(float xp, float yp){
		try{		
			int handle = this.pointXs.length - 1;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			
			//check drawing mode
			float[] snap;
			if (this.mode == 101 || this.mode == 103){
				snap = findSnapPoint(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[handle] = snap[0];
				this.pointYs[handle] = snap[1];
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
			if (this.fixedLength > 0){
				float angle = Geometry.angle(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				this.pointXs[handle] = this.pointXs[handle-1] + Geometry.polarX(this.fixedLength, angle);
				this.pointYs[handle] = this.pointYs[handle-1] + Geometry.polarY(this.fixedLength, angle);
			}
			//check mode and create command
			int[] shapes;
			// 100: the base point is fixed and doubled so the last slot can follow the
			// destination.
			if (this.mode == 100){
				//add vertex to path
				addPoint(this.pointXs[handle], this.pointYs[handle], 7);
				// 101 now waits for the destination.
				this.mode = 101;
				showMessage(context.getString(R.string.SB_MOVE_2));
			}else if (this.mode == 101){
				//convert shape list to array
				shapes = new int[this.drawing.selectedHandles.size()];
				for (int i=0;i<this.drawing.selectedHandles.size();i++){
					shapes[i] = (Integer)this.drawing.selectedIndices.get(i);
				}
				// This is the offset from the base point to the current point. moveSelectedShapes gets the
				// same values, so the command matches the move.
				this.history.push(new Entity(this.history, shapes, this.pointXs[handle] - this.pointXs[handle-1], this.pointYs[handle] - this.pointYs[handle-1]));
				//move selected shapes
				this.drawing.moveSelectedShapes(this.pointXs[handle] - this.pointXs[handle-1], this.pointYs[handle] - this.pointYs[handle-1]);
				resetHandles();
				//reset tool state
				this.mode = 100;
				showMessage(context.getString(R.string.SB_MOVE_1));
			}else if (this.mode == 102){
				addPoint(this.pointXs[handle], this.pointYs[handle], 7);
				this.mode = 103;
				showMessage(context.getString(R.string.SB_COPY_2));
			}else if (this.mode == 103){
				// Copy by the distance from the base point to the destination; the command stays
				// in 103 for more copies.
				shapes = this.drawing.duplicateSelected(this.pointXs[handle] - this.pointXs[handle-1], this.pointYs[handle] - this.pointYs[handle-1]);
				// The undo entry keeps the new shapes' indices.
				this.history.push(new Entity(this.history, Undo.COPY, shapes));
				// The moving point returns to the base, so drawScene's preview offset is zero
				// until the finger moves again.
				this.pointXs[handle] = this.pointXs[handle-1];
				this.pointYs[handle] = this.pointYs[handle-1];
				// Counts copies for undo within the command.
				this.copyCount++;
				showMessage(context.getString(R.string.SB_COPY_2));
			}
			this.inputBuffer = "";
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	
	/**
	 * Drag step for rotate and scale. The last working point follows the finger; in 106 and 109
	 * the status line shows the angle or factor that a lift would apply.
	 */
	private void updateRotateScalePoint(float xp, float yp){
		try{
			int handle = this.pointXs.length - 1;			
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			// In 105 and 108 the centre is the reference for perpendicular and tangent snaps.
			if (this.mode == 105 || this.mode == 108){
				snap = findSnapPoint(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[handle] = snap[0];
				this.pointYs[handle] = snap[1];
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
			// Rotation preview: the angle from centre to target minus the angle from centre to
			// reference.
			if (this.mode == 106){
				//get angle between two drag points
				float refAngle = Geometry.angle(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1]);
				float angle = Geometry.angle(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle], this.pointYs[handle]) - refAngle;
				//adjust angle if needed
				if (angle > 180) angle = angle - 360;
				if (angle < -180) angle = angle + 360;
				showMessage(context.getString(R.string.SB_ROTATE_DIST) + " " + MeasureUtils.formatDecimal(angle));
			}else if (this.mode == 109){
				//get ratio of the distances to the two drag points
				float dist1 = Geometry.distance(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1]);
				float dist2 = Geometry.distance(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle], this.pointYs[handle]);
				// 30 over 20 shows 1.5; a reference on the centre cannot occur here because the
				// reference step refuses it.
				float ratio = dist2/dist1;
				showMessage(context.getString(R.string.SB_SCALE_DIST) + " " + MeasureUtils.formatDecimal(ratio));
			}

		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Touch-up step for rotate and scale. It fixes the last working point and advances from centre
	 * to reference to target; the target applies the rotation or scaling and the command restarts
	 * at the centre.
	 */
	private void handleRotateScaleTap(float xp, float yp){
		try{
			int handle = this.pointXs.length - 1;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (this.mode == 105 || this.mode == 108){
				snap = findSnapPoint(x, y, this.pointXs[handle-1], this.pointYs[handle-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[handle] = snap[0];
				this.pointYs[handle] = snap[1];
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
				// The centre was appended at touch-down; 105 now waits for the reference.
				this.mode = 105;
				showMessage(context.getString(R.string.SB_ROTATE_2));
			}else if (this.mode == 105){
				//get line length
				float len = Geometry.distance(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				// The reference must differ from the centre, or neither an angle nor a factor
				// could be measured from it.
				if (len > 0){
					//add line to path					
					addPoint(this.pointXs[handle], this.pointYs[handle], 7);
					this.mode = 106;
					showMessage(context.getString(R.string.SB_ROTATE_3));
				}else{
					// A reference on the centre steps back to the centre prompt.
					undo();
					showMessage(context.getString(R.string.SB_ROTATE_ERROR));
				}
			}else if (this.mode == 106){
				//convert shape list to array
				int[] shapes = new int[this.drawing.selectedHandles.size()];
				// Ids of the selected shapes, read from selectedIndices.
				for (int i=0;i<this.drawing.selectedHandles.size();i++){
					shapes[i] = (Integer)this.drawing.selectedIndices.get(i);
				}
				//create command for rotate shapes
				float[] points = new float[4];
				// Reference then target, which undo replays in reverse.
				points[0] = this.pointXs[handle-1];
				points[1] = this.pointYs[handle-1];
				points[2] = this.pointXs[handle];
				points[3] = this.pointYs[handle];
				// Centre, followed by reference and target.
				this.history.push(new Entity(this.history, Undo.ROTATE, shapes, this.pointXs[handle-2], this.pointYs[handle-2], points));
				//rotate selected shapes
				this.drawing.rotateSelected(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				// Handles are rebuilt at the shapes' new positions.
				resetHandles();
				//reset tool state
				this.mode = 104;
				// Back to the centre prompt for another rotation.
				showMessage(context.getString(R.string.SB_ROTATE_1));
			}else if (this.mode == 107){
				// The centre was appended at touch-down; 108 waits for the reference.
				this.mode = 108;
				showMessage(context.getString(R.string.SB_SCALE_2));
			}else if (this.mode == 108){
				//get line length
				float len = Geometry.distance(this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				// As for rotation, the reference must differ from the centre.
				if (len > 0){
					//add line to path					
					addPoint(this.pointXs[handle], this.pointYs[handle], 7);
					this.mode = 109;
					showMessage(context.getString(R.string.SB_SCALE_3));
				}else{
					// Stepping back leaves 107, waiting for a new centre.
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
				// Reference then target, replayed in reverse by undo.
				points[0] = this.pointXs[handle-1];
				points[1] = this.pointYs[handle-1];
				points[2] = this.pointXs[handle];
				points[3] = this.pointYs[handle];
				// Centre followed by reference and target, the order scaleShapes takes them.
				this.history.push(new Entity(this.history, Undo.SCALE, shapes, this.pointXs[handle-2], this.pointYs[handle-2], points));

				//scale selected shapes
				this.drawing.scaleSelected(this.pointXs[handle-2], this.pointYs[handle-2], this.pointXs[handle-1], this.pointYs[handle-1], this.pointXs[handle], this.pointYs[handle]);
				// Handles are rebuilt at the shapes' new positions.
				resetHandles();
				//reset tool state
				this.mode = 107;
				showMessage(context.getString(R.string.SB_SCALE_1));
			}
			this.inputBuffer = "";			
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Sends a StatusEvent with no extra value to every listener, synchronized like the
	 * two-argument form.
	 */
	private synchronized void notifyListeners(int kind){
		StatusEvent se = new StatusEvent(this, kind);
		if (this.listeners.size() > 0){
			int size = this.listeners.size();
			for (int i=0;i<size;i++){
				((DrawingListener)this.listeners.get(i)).onStatusEvent(se);
			}
		}		
	}
	
	/**
	 * Drag step for the linear dimension. The slot under the finger follows it, and once the text
	 * position moves, the dimension's orientation is derived from where it lies.
	 */
	private void updateDimLinearPoint(float xp, float yp){
		try{
			// Slot numbering: 0 and 1 are the measured points, 2 the text position.
			int i = this.mode - 326;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (i > 0){
				snap = findSnapPoint(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			// Snap first; otherwise angle steps from the previous slot, or the raw point for the
			// first.
			if (snap != null){
				//snap to end of line segment
				this.pointXs[i] = snap[0];
				this.pointYs[i] = snap[1];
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
			// Equal x gives vertical and equal y horizontal. A text point between the two points
			// in x and beyond both in y gives horizontal; one between them in y and beyond both in
			// x gives vertical. In any other position the last choice stays.
			if (i == 2){
				//find orientation of dimension using first three points
				if (this.pointXs[0] == this.pointXs[1]){
					//if x1 is same as x2, then line must be vertical
					this.dimHorizontal = false;
				}else if (this.pointYs[0] == this.pointYs[1]){
					//if y1 is same as y2, then line is horizontal
					this.dimHorizontal = true;
				}else if (this.pointXs[2] > this.pointXs[0] && this.pointXs[2] < this.pointXs[1] && this.pointYs[2] > this.pointYs[0] && this.pointYs[2] > this.pointYs[1]){
					this.dimHorizontal = true;
				}else if (this.pointXs[2] > this.pointXs[0] && this.pointXs[2] < this.pointXs[1] && this.pointYs[2] < this.pointYs[0] && this.pointYs[2] < this.pointYs[1]){
					this.dimHorizontal = true;
				}else if (this.pointXs[2] < this.pointXs[0] && this.pointXs[2] > this.pointXs[1] && this.pointYs[2] > this.pointYs[0] && this.pointYs[2] > this.pointYs[1]){
					this.dimHorizontal = true;
				}else if (this.pointXs[2] < this.pointXs[0] && this.pointXs[2] > this.pointXs[1] && this.pointYs[2] < this.pointYs[0] && this.pointYs[2] < this.pointYs[1]){
					this.dimHorizontal = true;
				}else if (this.pointYs[2] > this.pointYs[0] && this.pointYs[2] < this.pointYs[1] && this.pointXs[2] > this.pointXs[0] && this.pointXs[2] > this.pointXs[1]){
					this.dimHorizontal = false;
				}else if (this.pointYs[2] > this.pointYs[0] && this.pointYs[2] < this.pointYs[1] && this.pointXs[2] < this.pointXs[0] && this.pointXs[2] < this.pointXs[1]){
					this.dimHorizontal = false;
				}else if (this.pointYs[2] < this.pointYs[0] && this.pointYs[2] > this.pointYs[1] && this.pointXs[2] > this.pointXs[0] && this.pointXs[2] > this.pointXs[1]){
					this.dimHorizontal = false;
				}else if (this.pointYs[2] < this.pointYs[0] && this.pointYs[2] > this.pointYs[1] && this.pointXs[2] < this.pointXs[0] && this.pointXs[2] < this.pointXs[1]){
					this.dimHorizontal = false;
				}
			}		
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Touch-up step for the linear dimension. It fixes the slot under the finger; after the third,
	 * the dimension is added with the orientation from the last drag.
	 */
	private void handleDimLinearTap(float xp, float yp){
		try{
			int i = this.mode - 326;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (i > 0){
				snap = findSnapPoint(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[i] = snap[0];
				this.pointYs[i] = snap[1];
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
			// mode passes 328 only after the text position.
			this.mode++;
			// The third argument set is the text position, and the orientation goes last.
			if (this.mode > 328){
				//add shape
				this.drawing.addShape(new Shape(Shape.DIM_LINEAR, this.layers.current, this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1], this.pointXs[2], this.pointYs[2], this.dimHorizontal));
				//create command
				this.history.push(new Entity(this.history, this.drawing.shapes.size()-1));
				// Back to the first measured point.
				this.mode = 326;
				showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
				// Points are dropped after the message; nothing here depends on the order.
				cancelDrawing();
			}else if (this.mode == 327){
				showMessage(context.getString(R.string.SB_DIM_LINEAR_2));
			}else if (this.mode == 328){
				showMessage(context.getString(R.string.SB_DIM_LINEAR_3));
			}
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Drag step for the aligned dimension: the slot under the finger follows it, with the same
	 * snapping as the other tools.
	 */
	private void updateDimAlignedPoint(float xp, float yp){
		try{
			// Slot numbering: 0 and 1 are the measured points, 2 the text position.
			int i = this.mode - 329;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (i > 0){
				snap = findSnapPoint(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[i] = snap[0];
				this.pointYs[i] = snap[1];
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
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Touch-up step for the aligned dimension. After the third point the dimension is added and
	 * the tool restarts.
	 */
	private void handleDimAlignedTap(float xp, float yp){
		try{
			int i = this.mode - 329;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (i > 0){
				snap = findSnapPoint(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[i] = snap[0];
				this.pointYs[i] = snap[1];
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
			// mode passes 331 only after the text position.
			this.mode++;
			// The aligned dimension needs no orientation; drawElement measures along the two
			// points.
			if (this.mode > 331){
				//add shape
				this.drawing.addShape(new Shape(Shape.DIM_ALIGNED, this.layers.current, this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1], this.pointXs[2], this.pointYs[2]));
				//create command
				this.history.push(new Entity(this.history, this.drawing.shapes.size()-1));
				this.mode = 329;
				showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
				cancelDrawing();
			}else if (this.mode == 330){
				showMessage(context.getString(R.string.SB_DIM_ALIGNED_2));
			}else if (this.mode == 331){
				showMessage(context.getString(R.string.SB_DIM_ALIGNED_3));
			}
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}		
	
	/**
	 * Touch-up for the line tool. It fixes slot 0 or 1; after the second, the line is added, its
	 * end is remembered for the LP key and relative entries, and the tool restarts.
	 */
	private void handleLineTap(float xp, float yp){
		try{
			// Slot numbering: 0 start, 1 end.
			int i = this.mode - 305;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (i > 0){
				snap = findSnapPoint(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[i] = snap[0];
				this.pointYs[i] = snap[1];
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
			if (this.fixedLength > 0){
				// A typed length holds the end at that distance from the start, along the dragged
				// direction.
				float angle = Geometry.angle(this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1]);
				this.pointXs[1] = this.pointXs[0] + Geometry.polarX(this.fixedLength, angle);
				this.pointYs[1] = this.pointYs[0] + Geometry.polarY(this.fixedLength, angle);
			}
			// mode passes 306 only after the end point.
			this.mode++;
			if (this.mode > 306){
				//remember end point of the line
				this.lastPointX = this.pointXs[1];
				this.lastPointY = this.pointYs[1];
				// lastPointSet lets the LP key add this end as the next start.
				this.lastPointSet = true;
				//add shape
				this.drawing.addShape(new Shape(Shape.LINE, this.layers.current, this.pointXs[0], this.pointYs[0], this.pointXs[1], this.pointYs[1]));
				//create command
				this.history.push(new Entity(this.history, this.drawing.shapes.size()-1));
				// The typed length is not cleared here, apart from through cancelDrawing, which
				// clears it too.
				cancelDrawing();
				this.mode = 305;
				showMessage(context.getString(R.string.SB_LINE_1));
			}else{
				showMessage(context.getString(R.string.SB_LINE_2));
			}
			this.inputBuffer = "";
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
	
	/**
	 * Drag step for polylines. The last working point follows the finger, and the status line
	 * shows the segment length in measurement units.
	 */
	private void updatePolyLinePoint(float xp, float yp){
		try{
			// Touch-down appended the point that the finger now drives.
			int i = this.pointXs.length - 1;
			float x = xp/this.scale + this.viewport.left;
			float y = yp/this.scale + this.viewport.top;
			float[] snap;
			if (i > 0){
				snap = findSnapPoint(x, y, this.pointXs[i-1], this.pointYs[i-1]);				
			}else{
				snap = findSnapPoint(x, y, -9.999999E06F, -9.999999E06F);				
			}
			if (snap != null){
				//snap to end of line segment
				this.pointXs[i] = snap[0];
				this.pointYs[i] = snap[1];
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
			if (this.fixedLength > 0){
				float angle = Geometry.angle(this.pointXs[i-1], this.pointYs[i-1], this.pointXs[i], this.pointYs[i]);
				this.pointXs[i] = this.pointXs[i-1] + Geometry.polarX(this.fixedLength, angle);
				this.pointYs[i] = this.pointYs[i-1] + Geometry.polarY(this.fixedLength, angle);
			}			
			//check mode
			if (i > 0){
				// Length of the current segment times unitScale.
				float dist = Geometry.distance(this.pointXs[i], this.pointYs[i], this.pointXs[i-1], this.pointYs[i-1]);
				dist = dist * this.unitScale;
				showMessage(context.getString(R.string.SB_POLY_LINE_DIST) + " " + MeasureUtils.formatDecimal(dist));
			}
		}catch (Exception e){
			this.setTool(currentTool);
		}	
	}
    
    /**
     * Touch-up for polylines. It settles the last working point, creates the pending polyline on
     * the first point and appends the vertex. The shape joins the drawing only in finishPolyline.
     */
    private void addPolyLinePoint(float x, float y) {
        try {
            // The last working point is the one touch-down appended.
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
            }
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
            if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.polarX(fixedLength, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.polarY(fixedLength, angle);
            }
            // The first point creates the pending polyline on the current layer.
            if (idx == 0) { // initialize shape
                currentShape = new Shape(Shape.POLY, layers.current);
            }
            // Each lift adds exactly one vertex.
            currentShape.addVertex(pointXs[idx], pointYs[idx]);
            showMessage(context.getString(R.string.SB_POLY_LINE_2));
            // A typed length applies to one segment only.
            fixedLength = 0;
            inputBuffer = "";
            // The pending touch-down point has now become a vertex.
            polyLinePointStarted = false;
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Sets the default snap table, hooks this view to its surface and creates the render thread.
     */
    private void initView() {
        // ready stays false until surfaceChanged or a drawing load sets it; hasUnsavedChanges
        // reports false until then.
        ready = false;
        // Fifteen toggle rows; loadSettings(-1) in surfaceChanged later overwrites column 1 from
        // the saved settings.
        toggleSettings = new int[15][2];
        // Row 0 switches all snapping; by default it starts off.
        toggleSettings[0][0] = R.drawable.tool_snap_settings;
        toggleSettings[0][1] = 0;
        toggleSettings[1][0] = R.drawable.tool_snap_int;
        // Intersection and end snaps start on, so they work as soon as snapping is switched on.
        toggleSettings[1][1] = 1;
        toggleSettings[2][0] = R.drawable.tool_snap_end;
        toggleSettings[2][1] = 1;
        toggleSettings[3][0] = R.drawable.tool_snap_mid;
        toggleSettings[3][1] = 0;
        toggleSettings[4][0] = R.drawable.tool_snap_perp;
        toggleSettings[4][1] = 0;
        toggleSettings[5][0] = R.drawable.tool_snap_quad;
        toggleSettings[5][1] = 0;
        toggleSettings[6][0] = R.drawable.tool_snap_point;
        toggleSettings[6][1] = 0;
        toggleSettings[7][0] = R.drawable.tool_snap_near;
        toggleSettings[7][1] = 0;
        toggleSettings[8][0] = R.drawable.tool_snap_tan;
        toggleSettings[8][1] = 0;
        toggleSettings[9][0] = R.drawable.tool_snap_center;
        toggleSettings[9][1] = 0;
        toggleSettings[10][0] = R.drawable.tool_snap_grid;
        toggleSettings[10][1] = 0;
        toggleSettings[11][0] = R.drawable.tool_grid_settings;
        // Grid display starts on, while the grid snap in row 10 starts off.
        toggleSettings[11][1] = 1;
        toggleSettings[12][0] = R.drawable.tool_ortho_settings;
        toggleSettings[12][1] = 0;
        toggleSettings[13][0] = R.drawable.tool_ortho_45;
        toggleSettings[13][1] = 0;
        toggleSettings[14][0] = R.drawable.tool_iso;
        toggleSettings[14][1] = 0;
        // The holder's callback feeds surfaceChanged and surfaceDestroyed, which drive setup and
        // the render thread.
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        getHolder().addCallback(this);
        // The render thread is created here but started only in surfaceChanged, once the surface
        // has a size.
        renderThread = new RenderThread(this);
        // Focusable so the view can receive input.
        setFocusable(true);
    }
    
    /**
     * Drag step for the tangent-arc polyline. The last working point follows the finger, and once
     * there are more than two, the last vertex follows it too, the middle working point is
     * refitted onto the tangent arc and the bulge is recomputed.
     */
    private void updatePolyArc1Point(float x, float y) {
        try {
            // The last working point is the one touch-down appended.
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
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
            if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 2] + Geometry.polarX(fixedLength, angle);
                pointYs[idx] = pointYs[idx - 2] + Geometry.polarY(fixedLength, angle);
            }
            // With only two working points there is no previous segment yet to be tangent to.
            if (idx > 2) {
                // The pending shape's last vertex follows the finger.
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                // The arc point is derived from the segment before, its bulge and the new end.
                float[] arcPoint = Shape.tangentArcPoint(currentShape.xs[currentShape.count - 3], currentShape.ys[currentShape.count - 3], currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], currentShape.bulges[currentShape.count - 3], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
                // The middle working point moves onto the fitted arc for display.
                pointXs[idx - 1] = arcPoint[0];
                pointYs[idx - 1] = arcPoint[1];
                // Bulge of the new segment through that point.
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], arcPoint[0], arcPoint[1], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
            }
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Builds the keypad image and its hit map at the view size, then draws the input button
     * images into each at the same offset so the two line up pixel for pixel.
     */
    private void createKeypadBitmaps() {
        // Both bitmaps match the view size, so a touch's pixel position indexes either one.
        keypadImage = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
        // buttonMap starts as a blank copy and gets the colour-coded hit image; keypad touches
        // read its pixels.
        buttonMap = keypadImage.copy(Bitmap.Config.ARGB_8888, true);
        Canvas bitmapCanvas = new Canvas(keypadImage); // stash the keypad image
        // Portrait centres the pad along the bottom edge; landscape puts it at the left edge,
        // centred vertically.
        if (viewWidth < viewHeight) {
            Bitmap bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons);
            // Half the spare width on each side centres the pad.
            int xCorrection = (int) ((viewWidth - bmInput.getWidth()) * 0.5f);
            bitmapCanvas.drawBitmap(bmInput, xCorrection, viewHeight - bmInput.getHeight(), null);
            // From here the same canvas draws into buttonMap instead of the keypad image.
            bitmapCanvas.setBitmap(buttonMap); // stash the buttons 
            bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons_cm);
            bitmapCanvas.drawBitmap(bmInput, xCorrection, viewHeight - bmInput.getHeight(), null);
        } else {
            // landscape
            Bitmap bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons_land);
            // Half the spare height above and below centres the pad.
            int yCorrection = (int) ((viewHeight - bmInput.getHeight()) * 0.5f);
            bitmapCanvas.drawBitmap(bmInput, 0, yCorrection, null);
            bitmapCanvas.setBitmap(buttonMap); // stash the buttons 
            bmInput = BitmapFactory.decodeResource(context.getResources(), R.drawable.input_buttons_cm_land);
            bitmapCanvas.drawBitmap(bmInput, 0, yCorrection, null);
        }
    }
    
    /**
     * Touch-up for the tangent-arc polyline. It settles the last working point and, after the
     * first segment, refits the middle point onto the tangent arc and sets the new segment's
     * bulge.
     */
    private void addPolyArc1Point(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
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
            if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 2] + Geometry.polarX(fixedLength, angle);
                pointYs[idx] = pointYs[idx - 2] + Geometry.polarY(fixedLength, angle);
            }
            // With two working points or fewer there is no previous segment to follow.
            if (idx > 2) {
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                // Same arc-point fit as in the drag step, now with the final point.
                float[] arcPoint = Shape.tangentArcPoint(currentShape.xs[currentShape.count - 3], currentShape.ys[currentShape.count - 3], currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], currentShape.bulges[currentShape.count - 3], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
                pointXs[idx - 1] = arcPoint[0];
                pointYs[idx - 1] = arcPoint[1];
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(currentShape.xs[currentShape.count - 2], currentShape.ys[currentShape.count - 2], arcPoint[0], arcPoint[1], currentShape.xs[currentShape.count - 1], currentShape.ys[currentShape.count - 1]);
                // A zero bulge means the arc became a straight segment, which needs no middle
                // point.
                if (currentShape.bulges[currentShape.count - 2] == 0) { // collinear
                    // The end point moves into the middle slot, and every parallel array shrinks
                    // by one. pointXs, pointYs and pointColors must stay the same length.
                    pointXs[idx - 1] = pointXs[idx];
                    pointYs[idx - 1] = pointYs[idx];
                    pointColors[idx - 1] = pointColors[idx];
                    // drop the last slot
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                }
                // Prompt for the next arc end.
                showMessage(context.getString(R.string.SB_POLY_ARC1_2));
                // A typed length holds for one arc only.
                fixedLength = 0;
            }
            inputBuffer = "";
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }

    /**
     * Shows the current layer's name in its colour; layerLabel must be set first.
     */
    final void showCurrentLayer() {
        layerLabel.setText(layers.getName(layers.current));
        layerLabel.setTextColor(palette.colorOf(layers.getColor(layers.current)));
    }
    
    /**
     * Drag step for the three-point arc polyline. The last working point follows the finger; in
     * 325 the last vertex follows it too and the bulge is set so the arc passes through the middle
     * point.
     */
    private void updatePolyArc2Point(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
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
            if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.polarX(fixedLength, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.polarY(fixedLength, angle);
            }
            // Only in 325 is there an arc end to move; in 324 the finger drives a vertex or a
            // middle point.
            if (mode == 325) {
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                // Start, middle point and end, two and one slots back and the current slot.
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
            }
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Touch-up for the three-point arc polyline. The first point starts the pending polyline;
     * later lifts alternate between the arc's middle point (to 325) and its end (back to 324).
     */
    private void addPolyArc2Point(float x, float y) {
        try {
            int idx = pointXs.length - 1;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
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
            if (fixedLength > 0) {
                // A typed length holds the point at that distance from the one before it.
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.polarX(fixedLength, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.polarY(fixedLength, angle);
                // The typed length is cleared as soon as it is used here, unlike the polyline
                // tool, which clears it after adding the vertex.
                fixedLength = 0;
                inputBuffer = "";
            }
            // The first point starts the pending polyline on the current layer.
            if (idx == 0) { // initialize
                currentShape = new Shape(Shape.POLY, layers.current);
                currentShape.addVertex(pointXs[idx], pointYs[idx]);
                mode = 324;
                showMessage(context.getString(R.string.SB_POLY_ARC2_2));
            } else if (mode == 325) {
                // The arc end takes the place of the vertex that touch-down appended.
                currentShape.xs[currentShape.count - 1] = pointXs[idx];
                currentShape.ys[currentShape.count - 1] = pointYs[idx];
                // Bulge through the start, the middle point and the end.
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(pointXs[idx - 2], pointYs[idx - 2], pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                // A zero bulge, from collinear points, drops the middle working point.
                if (currentShape.bulges[currentShape.count - 2] == 0) { // collinear
                    pointXs[idx - 1] = pointXs[idx];
                    pointYs[idx - 1] = pointYs[idx];
                    pointColors[idx - 1] = pointColors[idx];
                    // drop the last slot
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                }
                // Back to 324 for the next middle point.
                mode = 324;
                showMessage(context.getString(R.string.SB_POLY_ARC2_2));
            } else {
                // A middle point was placed; 325 waits for the arc's end.
                mode = 325;
                showMessage(context.getString(R.string.SB_POLY_ARC2_3));
            }
            inputBuffer = "";
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Snaps the pending shape's base point in place and returns true when it moved.
     */
    private boolean snapBasePoint() {
        // No reference point, so perpendicular and tangent snaps do not apply to text or notes.
        float[] point = findSnapPoint(currentShape.xs[0], currentShape.ys[0], -9999999, -9999999);
        if (point != null) {
            currentShape.xs[0] = point[0];
            currentShape.ys[0] = point[1];
            return true;
        }
        return false;
    }
    
    /**
     * Union of the drawing-unit boxes of visible, unerased shapes on layers that are not erased,
     * widened to include the background image at 0,0. Returns null only when the drawing has no
     * shapes and no image is loaded.
     */
    private RectF computeShapesBounds() {
        // Stays null for an empty drawing without an image, which applyZoomTool treats as nothing
        // to fit.
        RectF bounds = null;
        int size = drawing.shapes.size();
        if (size > 0) {
            // Starts inverted, so the first shape sets every side.
            bounds = new RectF(1000000, 1000000, -1000000, -1000000);
            for (int i = 0; i < size; i++) {
                Shape shape = drawing.getShape(i);
                // Same visibility rules as snapping and picking.
                if (!shape.erased && layers.isVisible(shape.layer) && !layers.isErased(shape.layer)) {
                    // Notes count with a margin of the icon's pixel size, taken as drawing units.
                    if (shape.type == Shape.NOTES) {
                        if ((shape.xs[0] - noteIcon.getWidth()) < bounds.left) {
                            bounds.left = shape.xs[0] - noteIcon.getWidth();
                        }
                        if ((shape.xs[0] + noteIcon.getWidth()) > bounds.right) {
                            bounds.right = shape.xs[0] + noteIcon.getWidth();
                        }
                        if ((shape.ys[0] - noteIcon.getHeight()) < bounds.top) {
                            bounds.top = shape.ys[0] - noteIcon.getHeight();
                        }
                        if ((shape.ys[0] + noteIcon.getHeight()) > bounds.bottom) {
                            bounds.bottom = shape.ys[0] + noteIcon.getHeight();
                        }
                    } else {
                        // Bounds at scale 1, in drawing units; a null box is skipped.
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
            // The image spans drawing units 0 to its pixel width and height.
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
            // Without shapes the image alone sets the bounds.
            bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        }
        return bounds;
    }
    
    /**
     * Drag step for the point tool. Slot 0 follows the finger and its coordinates are shown in the
     * status line.
     */
    private void updatePointPosition(float x, float y) {
        try {
            // The point itself is passed as the reference, so perpendicular and tangent snaps work
            // from the previous position.
            float[] point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[0], pointYs[0]);
            if (point != null) {
                pointXs[0] = point[0];
                pointYs[0] = point[1];
            } else {
                pointXs[0] = x / scale + viewport.left;
                pointYs[0] = y / scale + viewport.top;
            }
            // Coordinates shown in drawing units.
            showMessage(context.getString(R.string.SB_POINT_DIST) + " " + MeasureUtils.formatDecimal(pointXs[0]) + ", " + MeasureUtils.formatDecimal(pointYs[0]));
         } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Rebuilds the working points as the handles of every selected shape, after cancelDrawing has
     * dropped them; run after an edit moves the shapes.
     */
    private void resetHandles() {
        // Also clears a typed length and the keypad buffer.
        cancelDrawing();
        if (drawing.selectedHandles.size() > 0) {
            // add back in all handles
            ArrayList<Integer> list = new ArrayList<Integer>();
            // Handle order follows the map's key order.
            list.addAll(drawing.selectedHandles.keySet());
            for (int i = 0; i < drawing.selectedHandles.size(); i++) {
                // One set of handles per selected shape.
                addHandles(drawing.getShape(list.get(i)));
            }
        }
    }
 
    /**
     * Touch-up for the point tool. It fixes slot 0 under the finger, adds a point shape with an
     * undo entry, and clears the working point for the next one.
     */
    private void addPointShape(float x, float y) {
        try {
            float[] point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[0], pointYs[0]);
            if (point != null) {
                pointXs[0] = point[0];
                pointYs[0] = point[1];
            } else {
                pointXs[0] = x / scale + viewport.left;
                pointYs[0] = y / scale + viewport.top;
            }
            // Point shape on the current layer at the final position.
            drawing.addShape(new Shape(Shape.POINT, layers.current, pointXs[0], pointYs[0]));
            history.push(new Entity(history, drawing.shapes.size() - 1));
            // The tool stays at 316, so each tap adds another point.
            cancelDrawing();
            showMessage(context.getString(R.string.SB_POINT_1));
            inputBuffer = "";
         } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Clears the selection and the working points. A selection edit in progress ends, and the
     * select tool is set and announced to listeners.
     */
    private void cancelSelection() {
        drawing.selectedHandles.clear();
        drawing.selectedIndices.clear();
        cancelDrawing();
        // modes 100..109 are the modify tools; fall back to selection
        if (mode == 100 || mode == 101 || mode == 102 || mode == 103 || mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            // Selection mode again, since the edit has nothing left to act on.
            mode = 2;
            setTool(R.drawable.tool_select);
            notifyListeners(CADEvent.TOOL_CHANGED, R.drawable.tool_select);
        }
    }
    
    /**
     * Touch-up for rectangles. The second corner finishes a closed four-vertex polyline with sides
     * along the axes: for corners 0,0 and 4,3 the vertices are 0,0, 4,0, 4,3 and 0,3.
     */
    private void addRectanglePoint(float x, float y) {
        try {
            // Slot numbering: 0 first corner, 1 opposite corner.
            int idx = mode - 307;
            float[] point = null;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9999999, -9999999);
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
            // The typed length is measured along the diagonal from the first corner.
            if (fixedLength > 0) { // apply a typed-in length along the diagonal
                float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
            }
            // mode passes 308 only after the opposite corner.
            mode++;
            if (mode > 308) {
                // Preview corners follow the final opposite corner.
                pointXs[2] = pointXs[1];
                pointYs[3] = pointYs[1];
                // Vertices run from the first corner along x, then to the opposite corner, then
                // back along x.
                float[] newXs = {pointXs[0], pointXs[1], pointXs[1], pointXs[0]};
                float[] newYs = {pointYs[0], pointYs[0], pointYs[1], pointYs[1]};
                // Closed four-vertex polyline on the current layer.
                drawing.addShape(new Shape(Shape.POLY, layers.current, 4, newXs, newYs, null, true));
                history.push(new Entity(history, drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 307;
                showMessage(context.getString(R.string.SB_RECT_1));
            } else {
                showMessage(context.getString(R.string.SB_RECT_2));
            }
            inputBuffer = "";
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }
    
    /**
     * Polygon input on touch down. Index 0 is the center, and in mode 318 the point at index 1 is
     * copied around it.
     */
    private void beginPolygonPoint(float x, float y) {
        try {
            // Only the mode 318 branch below reads these.
            float angle = 0;
            float startAngle = 0;
            float radius = 0;
            float stepAngle = 0;
            // Pixels to drawing units at the start, so the snap and fixed-length steps below work
            // in drawing units.
            x = x / scale + viewport.left;
            y = y / scale + viewport.top;
            // Slot numbering: 0 centre, 1 first vertex.
            int idx = mode - 317;
            float[] point;
            if (idx > 0) {
                // snap relative to the previous point
                point = findSnapPoint(x, y, pointXs[idx - 1], pointYs[idx - 1]);
            } else {
                // snap without a reference point
                point = findSnapPoint(x, y, -9999999, -9999999);
            }
            if (point == null) { // raw point in drawing coordinates
                point = new float[2];
                point[0] = x;
                point[1] = y;
            }
            // apply a typed-in length from the center
            if (fixedLength > 0) {
                angle = Geometry.angle(pointXs[0], pointYs[0], point[0], point[1]);
                point[0] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                point[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
            }
            // The point is also remembered as the last point for the keypad.
            addPointAndRemember(point[0], point[1]);
            // In 318 the remaining vertices are laid out at once, so the preview is complete from
            // the first touch.
            if (mode == 318) { // copy the point around the center
                startAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // 60 degrees for 6 sides.
                stepAngle = 360.0f / polygonSides;
                radius = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // With 6 sides the copies lie 60, 120, 180, 240 and 300 degrees past the first
                // vertex.
                for (int i = 1; i < polygonSides; i++) { // the first copy already exists
                    addPoint(pointXs[0] + Geometry.polarX(radius, (i * stepAngle + startAngle)), pointYs[0] + Geometry.polarY(radius, (i * stepAngle + startAngle)), 7);
                }
            }
        } catch (Exception ex) {
            setTool(this.currentTool);
        }
    }

	/**
	 * Places the point under the finger without advancing the mode. mode - 317 is the index of
	 * that point: 0 is the centre at 317 and 1 is the first vertex at 318. Any exception, such as
	 * an index outside pointXs, falls back to setTool(currentTool).
	 */
	private void updatePolygonPoint(final float x, final float y) {
		try {
			float[] snapPoint;

			// Snap to reference points; without a previous point a far-off sentinel is passed
			if (mode - 317 > 0) {
				snapPoint = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
			} else {
				snapPoint = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06F, -9.999999E06F);
			}
			if (snapPoint != null) {
				pointXs[mode - 317] = snapPoint[0];
				pointYs[mode - 317] = snapPoint[1];
			} else {
				if (mode - 317 > 0) {
					snapPoint = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
					pointXs[mode - 317] = snapPoint[0];
					pointYs[mode - 317] = snapPoint[1];
				} else {
					pointXs[mode - 317] = x / scale + viewport.left;
					pointYs[mode - 317] = y / scale + viewport.top;
				}
			}
			// Lock the radius to a fixed length
			if (fixedLength > 0) {
				final float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, angle);
				pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
			}
			// Once the first vertex is live, every other vertex follows it round the centre.
			if (mode - 317 > 0) {
				final float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				final float rAngle = 360f / polygonSides;
				final float dist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				// Slots 2 to polygonSides hold the other vertices, i steps past slot 1.
				for (int i = 1; i < polygonSides; i++) {
					final float newX = pointXs[0] + Geometry.polarX(dist, i * rAngle + angle);
					final float newY = pointYs[0] + Geometry.polarY(dist, i * rAngle + angle);
					pointXs[i + 1] = newX;
					pointYs[i + 1] = newY;
				}
				this.showMessage(context.getString(R.string.SB_POLYGON_DIST) + " " + MeasureUtils.formatDecimal(dist));
			}
		} catch (final Exception e) {
			setTool(currentTool);
		}
	}

	/**
	 * Touch-up for polygons. The first lift fixes the centre and the second the first vertex,
	 * after which the polygon is added and the tool restarts.
	 */
	private void addPolygonVertex(final float x, final float y) {
		try {
			float[] snapPoint;
			// Snap to reference points; without a previous point a far-off sentinel is passed
			if (mode - 317 > 0) {
				snapPoint = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
			} else {
				snapPoint = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06F, -9.999999E06F);
			}
			if (snapPoint != null) {
				pointXs[mode - 317] = snapPoint[0];
				pointYs[mode - 317] = snapPoint[1];
			} else {
				if (mode - 317 > 0) {
					snapPoint = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
					pointXs[mode - 317] = snapPoint[0];
					pointYs[mode - 317] = snapPoint[1];
				} else {
					pointXs[mode - 317] = x / scale + viewport.left;
					pointYs[mode - 317] = y / scale + viewport.top;
				}
			}
			// Lock the radius to a fixed length
			if (fixedLength > 0) {
				final float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, angle);
				pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
			}
			// mode passes 318 only after the first vertex.
			mode++;
			if (mode > 318) {
				// finishPolygon rebuilds the polygon from the centre and slot 1 rather than using
				// the preview slots.
				this.finishPolygon(pointXs[1], pointYs[1]);
				history.push(new Entity(history, drawing.shapes.size() - 1));
				this.cancelDrawing();
				mode = 317;
				this.showMessage(context.getString(R.string.SB_POLYGON_1));
			} else {
				this.showMessage(context.getString(R.string.SB_POLYGON_2));
			}
			inputBuffer = "";
		} catch (final Exception e) {
			setTool(currentTool);
		}
	}

	/**
	 * Builds a closed polygon of polygonSides vertices on the circle through x, y around slot 0,
	 * starting one step past x, y. For 4 sides the vertices lie 90, 180, 270 and 360 degrees past
	 * it, so the last is x, y.
	 */
	private void finishPolygon(final float x, final float y) {
		// Angle and radius of the given vertex from the centre.
		final float angle = Geometry.angle(pointXs[0], pointYs[0], x, y);
		final float rAngle = 360f / polygonSides;
		final float dist = Geometry.distance(pointXs[0], pointYs[0], x, y);
		final float[] xsc = new float[polygonSides];
		final float[] ysc = new float[polygonSides];
		for (int i = 0; i < polygonSides; i++) {
			// (i + 1) steps past the given angle, so the given point comes last.
			xsc[i] = pointXs[0] + Geometry.polarX(dist, (i + 1) * rAngle + angle);
			ysc[i] = pointYs[0] + Geometry.polarY(dist, (i + 1) * rAngle + angle);
		}
		// Closed polyline on the current layer; callers push the undo entry.
		drawing.addShape(new Shape(Shape.POLY, layers.current, polygonSides, xsc, ysc, null, true));
	}

	/**
	 * Stops the render thread, leaving the surface callbacks in place.
	 */
	public final void stopRendering() {
		renderThread.stopRendering();
	}

	public final void setPointSize(final float size) {
		pointSize = size;
	}

	/**
	 * Prepares a text shape on the current layer and enters mode 4. The next touch sets its base
	 * point (mode 5), a drag moves it, and lifting the finger places it.
	 */
	public final void startTextPlacement(final float textSize, final String text) {
		currentShape = new Shape(Shape.ANDTEXT, layers.current);
		currentShape.size = textSize;
		currentShape.text = text;
		// Reset so a previous drag offset has no effect on the new text.
		anchorPoint = new PointF(0, 0);
		// Mode 4 waits for the touch that sets the base point.
		mode = 4;
		this.showMessage(context.getString(R.string.SB_TEXT_PLACE));
	}

	/**
	 * A negative group reloads every group, and -1 also resets the current layer to 0 and saves
	 * that. 0, 11 and 12 reload single groups. R.drawable.tab_layers reloads only the current
	 * layer. toggleSettings needs at least 15 rows, and column 1 holds each stored value.
	 */
	public final void loadSettings(int group) {
		// The preferences are opened on first use and kept.
		if (prefs == null) {
			prefs = context.getSharedPreferences(DrawingSettings.SETTINGS_NAME, Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
		}
		// A negative group also reloads handle size, touch tolerance, touch offset, the origin
		// icon and the point size.
		if (group < 0) {
			handleSize = prefs.getInt(DrawingSettings.HANDLE_SIZE, DrawingSettings.HANDLE_SIZE_DEFAULT);
			touchTolerance = prefs.getInt(DrawingSettings.TOUCH_TOLERANCE, DrawingSettings.TOUCH_TOLERANCE_DEFAULT);
			// -1 is what surfaceChanged passes, so each start resets the current layer to 0 and
			// saves it.
			if (group == -1) {
				layers.current = 0;
				prefsEditor.putInt(DrawingSettings.CURRENT_COLOR, 0);
				prefsEditor.commit();
			}
			// The touch offset is read again here, replacing any value set through setTouchOffset.
			touchOffset = Prefs.getDrawingPointOffset(context);
			showOriginIcon = Prefs.isDisplay00Icon(context);
			pointSize = Prefs.getPointSize(context);
		}
		if (group == 11 || group < 0) {
			toggleSettings[11][1] = prefs.getInt(DrawingSettings.DISPLAY_GRID, DrawingSettings.DISPLAY_GRID_DEFAULT);
			gridSpacing = prefs.getFloat(DrawingSettings.GRID_DENSITY, DrawingSettings.GRID_DENSITY_DEFAULT);
		}
		if (group == 0 || group < 0) {
			toggleSettings[0][1] = prefs.getInt(DrawingSettings.SNAP, DrawingSettings.SNAP_DEFAULT);
			snapTolerance = prefs.getInt(DrawingSettings.SNAP_TOLERANCE, DrawingSettings.SNAP_TOLERANCE_DEFAULT);
			toggleSettings[1][1] = prefs.getInt(DrawingSettings.SNAP_INT, DrawingSettings.SNAP_INT_DEFAULT);
			toggleSettings[2][1] = prefs.getInt(DrawingSettings.SNAP_END, DrawingSettings.SNAP_END_DEFAULT);
			toggleSettings[3][1] = prefs.getInt(DrawingSettings.SNAP_MID, DrawingSettings.SNAP_MID_DEFAULT);
			toggleSettings[4][1] = prefs.getInt(DrawingSettings.SNAP_PERP, DrawingSettings.SNAP_PERP_DEFAULT);
			toggleSettings[5][1] = prefs.getInt(DrawingSettings.SNAP_QUAD, DrawingSettings.SNAP_QUAD_DEFAULT);
			toggleSettings[6][1] = prefs.getInt(DrawingSettings.SNAP_POINT, DrawingSettings.SNAP_POINT_DEFAULT);
			toggleSettings[7][1] = prefs.getInt(DrawingSettings.SNAP_NEAR, DrawingSettings.SNAP_NEAR_DEFAULT);
			toggleSettings[8][1] = prefs.getInt(DrawingSettings.SNAP_TAN, DrawingSettings.SNAP_TAN_DEFAULT);
			toggleSettings[9][1] = prefs.getInt(DrawingSettings.SNAP_CENTER, DrawingSettings.SNAP_CENTER_DEFAULT);
			toggleSettings[10][1] = prefs.getInt(DrawingSettings.SNAP_GRID, DrawingSettings.SNAP_GRID_DEFAULT);
		}
		if (group == 12 || group < 0) {
			toggleSettings[12][1] = prefs.getInt(DrawingSettings.ORTHO, DrawingSettings.ORTHO_DEFAULT);
			toggleSettings[13][1] = prefs.getInt(DrawingSettings.ORTHO_45, DrawingSettings.ORTHO_45_DEFAULT);
			toggleSettings[14][1] = prefs.getInt(DrawingSettings.ISO, DrawingSettings.ISO_DEFAULT);
		}
		// The layer tab reloads only the current layer.
		if (group == R.drawable.tab_layers) {
			layers.current = prefs.getInt(DrawingSettings.CURRENT_COLOR, DrawingSettings.CURRENT_COLOR_DEFAULT);
		}
	}

	/**
	 * Stored values take effect on the next frame, since drawElement reads them on every call.
	 */
	public final void setDimensionStyle(final int units, final int precision, boolean scaleText, float textSize, float dotSize) {
		dimUnits = units;
		dimPrecision = precision;
		scaleDimText = scaleText;
		dimTextSize = textSize;
		dotRadius = dotSize;
	}

	/**
	 * Changes a text or note's content and size. The old text and size are pushed first, so the
	 * undo entry keeps them.
	 */
	public final void updateShape(final int shapeIndex, final String text, final float textSize) {
		final Shape shape = drawing.getShape(shapeIndex);
		// The entry holds the shape's current text and size before they change.
		history.push(new Entity(history, shapeIndex, shape.text, shape.size));
		shape.text = text;
		shape.size = textSize;
	}

    /**
     * The label must be set before showCurrentLayer or restoreLayers runs.
     */
    public final void setLayerLabel (TextView label){
    	
    	layerLabel = label;
    }
 
	/**
	 * Prepares a note on the current layer and enters mode 6; the next touch sets its point (mode
	 * 7), a drag moves it and a lift places it.
	 */
	public final void beginNote(String text){
        currentShape = new Shape(Shape.NOTES, layers.current);
		currentShape.text = text;
		// Reset so a previous drag offset has no effect on the new note.
		anchorPoint = new PointF(0,0);
		// Mode 6 waits for the touch that sets the note's point.
		mode = 6 ;
		showMessage(context.getString(R.string.SB_NOTE_PLACE) );	
	}
	
    
    /**
     * Saves the drawing. Asynchronously, SaveTask runs on a background thread behind a progress
     * dialog. Synchronously, the drawing is written with the view and unitScale, and on success
     * the path is recorded and the history marked saved.
     */
    public final void save(String filePath, boolean async){
    	
    	// The async path returns at once; the result is reported by SaveTask.
    	if (async){
    		Runnable r = new SaveTask(this, filePath);
    		progressDialog = ProgressDialog.show(context, "Please wait...", "Saving File", true);
    		// The thread runs SaveTask under the given name.
    		Thread thread = new Thread(null, r, "AndCADBackground");
    		thread.start();
    	}
    	else {
			// The view is saved as origin x, origin y and scale, the same three values
			// loadViewHeader reads back.
			float[] metaData = new float[3];
			metaData[0] = origin.x;
			metaData[1] = origin.y;
			metaData[2] = scale;
			// The image path and unitScale are saved with the drawing.
			if(DxfFile.saveDrawing(filePath, layers, drawing, metaData, imagePath, unitScale)){
				currentFile = filePath;
                // Marks the history saved, so hasUnsavedChanges reports false until the next
                // change.
                history.saved = true;
				showMessage(context.getString(R.string.SB_SAVE_SUCCESS));
			}
			else showMessage(context.getString(R.string.SB_SAVE_ERROR));
    	}
    }
    
    
    
    /**
     * Synchronized with removeListener and both notifyListeners forms, so the list never changes
     * during a notification.
     */
    public final synchronized void addListener(DrawingListener toAdd) {
        listeners.add(toAdd);
    }
    

    public final void setShowOriginIcon(boolean show) {
        showOriginIcon = show;
    }
    
    public final void setTouchOffset(float[] offset){
    	touchOffset = offset;
    }
    
    /**
     * Marks each selected shape erased instead of removing it, so indices held in history stay
     * valid. It then clears the selection and pushes a delete entry, which undo reverses by
     * clearing the flag.
     */
    public final void eraseSelected(){
		// With nothing selected only a message is shown.
		if (drawing.getSelectedCount() > 0){
    		int[] ids = new int[drawing.getSelectedCount()];
    		for (int i = 0; i < drawing.getSelectedCount(); i++) {
       			int id = (Integer) drawing.selectedIndices.get(i);
       			// The erased flag hides the shape from drawing, picking and snapping.
       			drawing.getShape(id).erased = true;
           		ids[i] = id;
       		}
			// The message is built before cancelSelection, which empties the selection count.
			if (drawing.getSelectedCount() == 1) showMessage(context.getString(R.string.SB_ERASE_1));
			else showMessage(context.getString(R.string.SB_ERASE_0) + " " + drawing.getSelectedCount() + " " + context.getString(R.string.SB_ERASE_2));
			// The selection is dropped before the entry is pushed; the entry holds the ids already
			// gathered.
			cancelSelection();
			history.push(new Entity(history, Undo.DELETE, ids));
		}
		else showMessage(context.getString(R.string.SB_NOTHING_SELECTED));
    }
    
    
    /**
     * Sets unitScale from a typed real length and the two points picked by the units command. Any
     * failure shows an input error. Either way, the points are dropped, the tool is cleared and
     * mode returns to 1.
     */
    public final void setUnitLength(float length){
        try {
            // Measurement units per drawing unit: 10 over points 160 apart gives 0.0625, the value
            // surfaceChanged starts with.
            unitScale = length / Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);         
            showMessage(context.getString(R.string.SB_UNITS_COMPLETE));
        }
        catch (Exception e){ showMessage("Input Error... Expecting a positive number."); }
        catch (Error e){ showMessage("Input Error... Expecting a positive number."); }
        finally {
            // Runs whether or not the division succeeded.
            cancelDrawing();
            currentTool = -1;
            notifyListeners(CADEvent.TOOL_CHANGED);
            mode = 1;
        }
    }


    /**
     * Sets up the layer table for the chosen layer set and shows the current layer once the view
     * is ready.
     */
    public final void setLayerSet(int layerSet){

        // The preferences are opened on first use, as in loadSettings.
        if (prefs == null) {
            prefs = context.getSharedPreferences(DrawingSettings.SETTINGS_NAME, Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
        }

        // The simple layer set gets the default layers, and the saved color is reset to 1.
        if (layerSet == DrawingSettings.SIMPLE_LAYERS){
            // The simple set adds the default layers to the table, creating it first if needed.
            if (layers == null) layers = new LayerTable();
            layers.simple = true;
            layers.addDefaultLayers();

            // The saved current colour is reset to 1 for the simple set.
            prefsEditor.putInt(DrawingSettings.CURRENT_COLOR, 1);
            prefsEditor.commit();
        }
        else if (layerSet == DrawingSettings.CUSTOM_LAYERS) {
            // Custom layers come from the layer template file; a failed read leaves an empty
            // table.
            layers = DxfFile.readLayers(DrawingSettings.LAYER_TEMPLATE_FILE);
            // Falls back to an empty table when the template cannot be read.
            if (layers == null) layers = new LayerTable();
            layers.simple = false;
        }
        else {
            if (layers == null) layers = new LayerTable();
            layers.simple = false;
        }
        // Before the view is ready the label is left alone; surfaceChanged shows it later.
        if(ready) showCurrentLayer();
    }
    
    
    /**
     * Exports the drawing on a background thread, behind a progress dialog that ExportTask
     * dismisses.
     */
    public final void exportDxf(String exportFileName){
    	
    	// ExportTask receives this view and the target file name.
    	Runnable r = new ExportTask(this, exportFileName);
    	progressDialog = ProgressDialog.show(context, "Please wait...", "Exporting DXF", true);
    	Thread thread = new Thread(null, r, "AndCADBackground");
        thread.start();
    }
    
    
    /**
     * Synchronized with addListener and notifyListeners.
     */
    public final synchronized void removeListener(DrawingListener toRemove) {
        listeners.remove(toRemove);
    }

    
    public final void setHideDimLeaders(boolean hide){
    	
    	hideDimLeaders = hide;
    }
    
    
    /**
     * Replaces each selected polyline with one line or arc per segment, including the closing one.
     * The new shapes are appended and the polyline is marked erased, so one undo entry can restore
     * it and erase the pieces.
     */
    public final void breakSelected() {

        if (drawing.getSelectedCount() > 0) {

            ShapeDocument doc = drawing;
            Entity command;
            // This repeats the test above; the else branch below cannot be reached.
            if (doc.getSelectedCount() > 0) {
                // A scratch Entity only gathers the arrays; the real entry is pushed at the end.
                command = new Entity(new UndoHistory());
                command.secondaryIds = new int[1];
                command.ids = new int[1];
                // [0] counts broken polylines, [1] counts the segments created from them
                command.points = new float[]{0, 0};
                // Only polylines are broken; other selected shapes are left as they are.
                for (int i = 0; i < doc.getSelectedCount(); i++) {
                    Shape s = (Shape) doc.shapes.get((Integer) doc.selectedIndices.get(i));
                    if (s.type == Shape.POLY) {
                        // One new shape per segment between consecutive vertices.
                        for (int j = 0; j < s.count - 1; j++) {
                            // A straight segment becomes a line; a curved one becomes an arc with
                            // the same bulge.
                            if (s.bulges[j] == 0) {
                                doc.shapes.add(new Shape(Shape.LINE, s.layer, s.xs[j], s.ys[j], s.xs[j + 1], s.ys[j + 1]));
                            } else {
                                doc.shapes.add(new Shape(Shape.ARC, s.layer, s.xs[j], s.ys[j], s.xs[j + 1], s.ys[j + 1], s.bulges[j]));
                            }
                            // The id arrays start with one slot and grow only after the first id
                            // is written.
                            if (command.points[1] > 0) {
                                command.secondaryIds = MeasureUtils.resizeIntArray(command.secondaryIds, command.secondaryIds.length + 1);
                            }
                            command.secondaryIds[command.secondaryIds.length - 1] = doc.shapes.size() - 1;
                            command.points[1] += 1;
                        }
                        // A closed polyline also gets its closing segment.
                        if (s.closed) {
                            if (s.bulges[s.count - 1] == 0) {
                                doc.shapes.add(new Shape(Shape.LINE, s.layer, s.xs[s.count - 1], s.ys[s.count - 1], s.xs[0], s.ys[0]));
                            } else {
                                doc.shapes.add(new Shape(Shape.ARC, s.layer, s.xs[s.count - 1], s.ys[s.count - 1], s.xs[0], s.ys[0], s.bulges[s.count - 1]));
                            }
                            if (command.points[1] > 0) {
                                command.secondaryIds = MeasureUtils.resizeIntArray(command.secondaryIds, command.secondaryIds.length + 1);
                            }
                            command.secondaryIds[command.secondaryIds.length - 1] = doc.shapes.size() - 1;
                            command.points[1] += 1;
                        } // closing segment
                        // The polyline stays in the document, hidden, so undo can show it again.
                        s.erased = true;
                        // Same grow-after-first rule for the ids of broken polylines.
                        if (command.points[0] > 0) {
                            command.ids = MeasureUtils.resizeIntArray(command.ids, command.ids.length + 1);
                        }
                        command.ids[command.ids.length - 1] = (Integer) doc.selectedIndices.get(i);
                        command.points[0] += 1;
                    } // polyline
                }
                // No polylines in the selection: nothing is pushed and the nothing-to-break
                // message shows.
                if (!(command.points[0] > 0)) command = null;
            }
            else command = null;

            if (command != null) {

                // The message counts broken polylines, not new segments.
                if (drawing.getSelectedCount() == 1) showMessage(context.getString(R.string.SB_BREAK_1));
                else showMessage(context.getString(R.string.SB_BREAK_0) + " " + (int) command.points[0] + " " + context.getString(R.string.SB_BREAK_2));

                // The BREAK entry pairs the erased polylines with their new segments.
                history.push(new Entity(history, Undo.BREAK, command.ids, command.secondaryIds));
                // Clearing the selection ends any selection edit as well.
                cancelSelection();
                return;

            } // broken
        }
        showMessage(context.getString(R.string.SB_BREAK_NOTHING));
    }
    
    
    /**
     * Sets the polygon's side count and switches to the polygon tool.
     */
    public final void setPolygonSides(int numSides){
		polygonSides = numSides;
		// setTool also resets the tool's mode and prompt.
		setTool(R.drawable.tool_polygon);
    }
    
    /**
     * Loads a background image and gives it its own layer; a failed load clears the path and shows
     * an error.
     */
    public final void loadImage(String fileName){
    	
    	// The path is set before the check and cleared again on failure.
    	image = DxfFile.loadBitmap(fileName);
    	imagePath = fileName;
    	// A null bitmap means the file could not be loaded.
    	if(image == null) {
    		imagePath = null;
    		showMessage(context.getString(R.string.SB_IMAGE_ERROR));
    	}
    	else {
    		// The image gets a layer named IMAGE on every successful load.
    		layers.addLayer("IMAGE", 1, 1.0F, true, 0);
    		showMessage(context.getString(R.string.SB_IMAGE_SUCCESS));
    	}
    }
    
    
    /**
     * Sets the star's point count and switches to the star tool.
     */
    public final void setStarSides(int numPoints){
		
    	polygonSides = numPoints;
		setTool(R.drawable.tool_polystar);
    }   

    
    /**
     * Adds the pending polyline if it has at least two vertices, closing it when asked. For the
     * arc tools the closing segment is fitted as a tangent arc back to vertex 0. The tool returns
     * to mode 1 either way.
     */
    public final void finishPolyline(boolean isClosed){

        // With one vertex or none, nothing is added.
        if (currentShape != null && currentShape.count > 1){

            if (isClosed){
            	// Only the arc tools give the closing segment a bulge; the straight tool leaves it
            	// as is.
            	if (currentTool == R.drawable.tool_poly_arc1 || currentTool == R.drawable.tool_poly_arc2){

            		int last = currentShape.count - 1;
            		// An arc point from the last segment, its bulge and vertex 0.
            		float[] arc = Shape.tangentArcPoint(currentShape.xs[last - 1], currentShape.ys[last - 1], currentShape.xs[last], currentShape.ys[last], currentShape.bulges[last - 1], currentShape.xs[0], currentShape.ys[0]);
            		// Bulge of the closing segment, stored at the last vertex.
            		currentShape.bulges[last] = Shape.bulgeThrough(currentShape.xs[last], currentShape.ys[last], arc[0],arc[1], currentShape.xs[0], currentShape.ys[0]);

            	}
            	currentShape.closed = true;
            } // close polyline

            // The pending shape joins the drawing and the reference is dropped, so the next
            // polyline starts fresh.
            drawing.addShape(currentShape);
            currentShape = null;

            // Undo entry for the new shape at the end of the list.
            history.push(new Entity(history, drawing.shapes.size() - 1));
        } // a shape was added

        // Working points and typed input are dropped in every case.
        cancelDrawing();
        mode = 1;
    }


    /**
     * Moves every selected shape onto the current layer, keeping the old layers so undo and redo
     * can swap them back.
     */
    public final void paintSelected(){
   	
		if (drawing.getSelectedCount() > 0){
			// Old layer per shape, in the same order as ids.
			int[] ids = new int[drawing.getSelectedCount()];
			int[] oldLayers = new int[drawing.getSelectedCount()];
    		for (int i = 0; i < drawing.getSelectedCount(); i++) {
           		ids[i] = (Integer) drawing.selectedIndices.get(i);
           		// The old layer is saved before it is overwritten.
           		oldLayers[i] = drawing.getShape(((Integer) drawing.selectedIndices.get(i)).intValue()).layer;
           		drawing.getShape(((Integer) drawing.selectedIndices.get(i)).intValue()).layer = layers.current;
       		}
			
			// The entry pairs shape ids with their previous layers.
			history.push(new Entity(history, Undo.LAYERPAINTER, ids, oldLayers));
			if (drawing.getSelectedCount() == 1) showMessage(context.getString(R.string.SB_PAINTER_1));
			else showMessage(context.getString(R.string.SB_PAINTER_0) + " " + drawing.getSelectedCount() + " " + context.getString(R.string.SB_PAINTER_2));
		}
		else showMessage(context.getString(R.string.SB_NOTHING_SELECTED));
    }
    
    
    /**
     * Draws the whole view: background colour and image, grid, every visible shape in its layer's
     * paint (the selection again at the move or copy offset), the shape being drawn, the working
     * points and handles, the 0,0 icon and, when the keypad is on, its buttons.
     */
    final void drawScene(Canvas canvas) {
        // lockCanvas returns null while the surface is not ready.
        if (canvas == null) return;
        // backgroundColor is a palette index; the paint's alpha may have been changed by a line style.
        canvas.drawColor(palette.colorOf(backgroundColor) | 0xFF000000);
        // The image spans drawing units 0 to its pixel size, mapped through the viewport and scale
        // like any shape.
        if (image != null) {
            canvas.drawBitmap(image, null, new RectF(-viewport.left * scale, -viewport.top * scale,
                    (image.getWidth() - viewport.left) * scale, (image.getHeight() - viewport.top) * scale), null);
        }
        // Grid dots only when the grid is on and the spacing is positive.
        if (toggleSettings[11][1] == 1 && gridSpacing > 0) {
            // Grid step in drawing units.
            float step = gridSpacing / unitScale;
            // Dots closer than 4 pixels are skipped: step 16 at scale 0.25 is exactly 4 and still
            // drawn.
            if (step * scale >= 4) {
                Paint gridPaint = palette.fillPaint(7);
                // Starts at the multiple of step at or before the viewport edge and covers the
                // visible width; the inner loop does the same for the height.
                for (float gx = (float) Math.floor(viewport.left / step) * step; gx <= viewport.left + viewWidth / scale; gx += step) {
                    for (float gy = (float) Math.floor(viewport.top / step) * step; gy <= viewport.top + viewHeight / scale; gy += step) {
                        canvas.drawPoint((gx - viewport.left) * scale, (gy - viewport.top) * scale, gridPaint);
                    }
                }
            }
        }
        // Offset for the second drawing of the selection; zero outside move and copy.
        float dx = 0, dy = 0;
        // In 101 and 103 the selection is drawn again, shifted by the last working point minus the
        // one before it, as a preview of the move or copy.
        boolean offset = (mode == 101 || mode == 103) && pointXs != null && pointXs.length > 1;
        if (offset) {
            // Last point minus base point gives the preview offset.
            dx = pointXs[pointXs.length - 1] - pointXs[pointXs.length - 2];
            dy = pointYs[pointYs.length - 1] - pointYs[pointYs.length - 2];
        }
        // Shapes are drawn in list order, so later shapes cover earlier ones.
        for (int i = 0; i < drawing.shapes.size(); i++) {
            Shape shape = drawing.getShape(i);
            // Erased shapes and shapes on hidden layers are skipped.
            if (shape.erased || !layers.isVisible(shape.layer)) continue;
            // paint is set per shape from its layer before drawElement reads it.
            paint = palette.styledPaint(layers.getColor(shape.layer), layers.getWidth(shape.layer), layers.getLineType(shape.layer));
            drawElement(canvas, shape, 0, 0);
            // The shifted copy is drawn after the original.
            if (offset && drawing.isSelected(i)) drawElement(canvas, shape, dx, dy);
        }
        // A pending text or note is shown once a touch has placed it (modes 5 and 7). The touch
        // thread may drop the pending shape while a frame is drawn, so it is read once.
        Shape pending = currentShape;
        if (pending != null && (mode == 5 || mode == 7 || (mode >= 322 && mode <= 325))) {
            paint = palette.styledPaint(layers.getColor(pending.layer), layers.getWidth(pending.layer), layers.getLineType(pending.layer));
            drawElement(canvas, pending, 0, 0);
        }
        // The touch thread replaces these arrays while a frame is drawn, so one set is read.
        float[] px = pointXs, py = pointYs;
        int[] pc = pointColors;
        // A null array means no pending points.
        if (px != null && py != null && pc != null) {
            // The shortest of the three arrays bounds the loop, in case they differ in length
            // while being replaced.
            for (int i = 0; i < Math.min(px.length, Math.min(py.length, pc.length)); i++) {
                // Each working point is a filled circle of radius handleSize in its own palette
                // colour.
                canvas.drawCircle((px[i] - viewport.left) * scale, (py[i] - viewport.top) * scale, handleSize,
                        palette.fillPaint(pc[i]));
            }
        }
        // A cross 20 pixels wide at drawing point 0,0.
        if (showOriginIcon) {
            Paint originPaint = palette.strokePaint(7, 1);
            // Drawing 0,0 mapped to pixels.
            float ox = -viewport.left * scale, oy = -viewport.top * scale;
            canvas.drawLine(ox - 10, oy, ox + 10, oy, originPaint);
            canvas.drawLine(ox, oy - 10, ox, oy + 10, originPaint);
        }
        // The keypad is drawn last, over everything else.
        if (keypadMode && keypadImage != null) {
            canvas.drawBitmap(keypadImage, 0, 0, null);
        }
    }

    /**
     * Starts a new polyline: the pending shape and its points are dropped.
     */
    public final void startPolyline() {
        // Also clears a typed length and the keypad buffer.
        cancelDrawing();
        currentShape = null;
    }

    /**
     * Reports the result of a DXF import as FileOpenTask reports an opened file. importDxf returns
     * "name Imported Successfully" on success and an error message otherwise.
     */
    final void applyLoadedDrawing(String result) {
        // The match depends on the exact text " Imported Successfully" at the end of the result.
        if (result != null && result.endsWith(" Imported Successfully")) {
            history.saved = true;
            showMessage(context.getString(R.string.SB_OPEN_SUCCESS));
        } else {
            showMessage(context.getString(R.string.SB_OPEN_ERROR));
        }
    }

    /**
     * Renders one frame with drawScene into an off-screen bitmap the size of the view and writes
     * it as a PNG at the top of external storage. Any failure, or storage that cannot be read,
     * shows the save error.
     */
    public final void exportPng(String fileName){
    	
    	// Same size as the view, so the image shows exactly what the screen would.
    	Bitmap bitmap = Bitmap.createBitmap((int) viewWidth, (int) viewHeight, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	// The working points and the keypad are drawn too, if present.
    	drawScene(canvas);
    	
		try {
			// The file goes directly under the external storage directory.
			File sdCard = Environment.getExternalStorageDirectory();
			if (sdCard.canRead()){
		    	FileOutputStream out;
				File file = new File(sdCard, fileName);
				out = new FileOutputStream(file);
				// Quality 100; PNG compression ignores the quality value.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();			
		    	showMessage("Image Saved: " + fileName);
				return;
			}
		}
		catch (Exception e) {

			e.printStackTrace();
		}
		// Reached when storage cannot be read or writing fails.
		showMessage(context.getString(R.string.SB_SAVE_ERROR));
    }
    
    
    /**
     * Steps back one vertex of a polyline being drawn and trims the working points to match. Other
     * tools are left alone.
     */
    public final void undoPolyPoint(){

        // Only the three polyline tools keep a pending polyline.
        if (currentTool == R.drawable.tool_poly_line || currentTool == R.drawable.tool_poly_arc1 || currentTool == R.drawable.tool_poly_arc2) {

            // With more than one vertex a single vertex is removed.
            if (currentShape != null && currentShape.count > 1) {

                // In 325 only the arc's middle point is pending; it is dropped and 324 waits for a
                // new one.
                if (mode == 325) {
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                    mode = 324;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                } else {
                    // A straight last segment has one working point per vertex to drop.
                    if (currentShape.bulges[currentShape.count - 2] == 0) {
                        pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                        pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                        pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                        currentShape.removeLast();
                    } else {
                        // A curved last segment also has its middle point among the working
                        // points, so two are dropped.
                        pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 2);
                        pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 2);
                        pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 2);
                        currentShape.removeLast();
                    }
                    // Falling to one vertex removes that too, leaving the tool at its first-point
                    // prompt.
                    if (currentShape.count <= 1) {
                        pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                        pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                        pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - 1);
                        currentShape.removeLast();

                        // Tangent arcs need a previous segment, so the tool falls back to the
                        // three-point arc tool and listeners are told.
                        if (mode == 323) {
                            mode = 324;
                            currentTool = R.drawable.tool_poly_arc2;
                            notifyListeners(CADEvent.TOOL_CHANGED, R.drawable.tool_poly_arc2);
                            showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                        } else if (mode == 322) {
                            showMessage(context.getString(R.string.SB_POLY_LINE_1));
                        } else if (mode == 324) {
                            showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                        }
                    }
                }
            } // over 1 point
            else if (currentShape != null && currentShape.count == 1) {

                // With a single vertex every working point goes: the arrays are resized to length
                // zero.
                int diff = pointXs.length;
                pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - diff);
                pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - diff);
                pointColors = MeasureUtils.resizeIntArray(pointColors, pointColors.length - diff);
                currentShape.removeLast();

                // The three-point arc tool returns to its first prompt.
                if (mode == 325 || mode == 324) {
                    mode = 324;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                } else if (mode == 322) {
                    showMessage(context.getString(R.string.SB_POLY_LINE_1));
                } else if (mode == 323) {
                    mode = 324;
                    currentTool = R.drawable.tool_poly_arc2;
                    notifyListeners(CADEvent.TOOL_CHANGED, R.drawable.tool_poly_arc2);
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                }
            } // 1 point

        } // only concerned if processing poly tool
    }


    /**
     * Switches to a tool, setting its first mode and prompt. Undo and redo are handled as tools
     * that leave the current tool in place.
     */
    public final void setTool(int toolCode){
        boolean returningFromPan = false;
        // Pan/zoom is a detour. If it is active and the requested tool is the one in use before it
        // (kept in previousTool), the mode saved in savedMode is restored at the end instead of
        // starting that tool over.
        if (currentTool == R.drawable.tool_pan_zoom && toolCode == previousTool){
        	returningFromPan = true;
        }
        else if (currentTool == R.drawable.tool_copy && (toolCode == R.drawable.tool_move || toolCode == R.drawable.tool_copy || toolCode == R.drawable.tool_rotate || toolCode == R.drawable.tool_scale)){
        	// From copy to move, copy, rotate or scale the selection is kept and its handles
        	// rebuilt.
        	resetHandles();
        }
        else if(toolCode != R.drawable.tool_pan_zoom && toolCode != R.drawable.tool_poly_line && toolCode != R.drawable.tool_poly_arc1 && toolCode != R.drawable.tool_poly_arc2 && toolCode != R.drawable.tool_move && toolCode != R.drawable.tool_copy && toolCode != R.drawable.tool_rotate && toolCode != R.drawable.tool_scale){
        	// Other tools drop the selection, except pan/zoom, the polyline tools and the
        	// selection edits.
        	cancelSelection();
        }
        // Record the outgoing tool before currentTool is overwritten. A later return from pan/zoom
        // compares against this value.
        previousTool = currentTool;
        
        // Undo and redo run without changing currentTool or mode, so the current tool stays active.
        if (toolCode == R.drawable.tool_undo) undo();
        else if(toolCode == R.drawable.tool_redo) redo();
        else{
            // From here currentTool is the new tool; previousTool already holds the old one.
            currentTool = toolCode;
            // Pan/zoom remembers the mode to return to and rests in mode 1, where a touch starts a
            // drag.
            if (currentTool == R.drawable.tool_pan_zoom){
            	// Kept so a return to previousTool can pick the command up where it was.
            	savedMode = mode;
            	showMessage(context.getString(R.string.SB_PANZOOM));
                mode = 1;
            }
            else if (currentTool == R.drawable.tool_select){
                showMessage(context.getString(R.string.SB_SELECT));
                // Selecting the select tool also clears any existing selection.
                cancelSelection();
                mode = 2;
            }
            else if (currentTool == R.drawable.tool_line){
                showMessage(context.getString(R.string.SB_LINE_1));
                mode = 305;
            }
            else if (currentTool == R.drawable.tool_point){
                showMessage(context.getString(R.string.SB_POINT_1));
                mode = 316;
            }
            else if (currentTool == R.drawable.tool_rectangle){
                showMessage(context.getString(R.string.SB_RECT_1));
                mode = 307;
            }
            else if (currentTool == R.drawable.tool_arc){ 
                showMessage(context.getString(R.string.SB_ARC_1));
                mode = 313;
            }
            else if (currentTool == R.drawable.tool_circle){
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
                mode = 309;
            }
            else if (currentTool == R.drawable.tool_circle_2p){
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
                mode = 311;
            }       
            else if (currentTool == R.drawable.tool_distance){
                showMessage(context.getString(R.string.SB_MEASURE_1));
                mode = 303;
            }
            else if (currentTool == R.drawable.tool_polygon){
                showMessage(context.getString(R.string.SB_POLYGON_1));
                mode = 317;
            }
            else if (currentTool == R.drawable.tool_polystar){
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
                mode = 319;
            }
            else if (currentTool == R.drawable.tool_poly_line){ 
            	// A pending three-point arc middle point is dropped before switching polyline
            	// tools.
            	if(mode == 325) undoPolyPoint();
                // A polyline already under way keeps its vertices and gets the next-point prompt.
                if (currentShape != null && currentShape.count > 1){
                    showMessage(context.getString(R.string.SB_POLY_LINE_2));
                }
                else {
                    showMessage(context.getString(R.string.SB_POLY_LINE_1));
                }
                mode = 322;
            }
            else if (currentTool == R.drawable.tool_poly_arc1){
            	// A pending middle point is dropped before switching to tangent arcs.
            	if(mode == 325) undoPolyPoint();
                if (currentShape != null && currentShape.count > 1){
                    showMessage(context.getString(R.string.SB_POLY_ARC1_2));
                    mode = 323;
                }
                else {
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                    mode = 324;
                    // Tangent arcs need a previous segment; with fewer than two vertices the
                    // three-point arc tool is used and listeners are told.
                    currentTool = R.drawable.tool_poly_arc2;
                    notifyListeners(CADEvent.TOOL_CHANGED, R.drawable.tool_poly_arc2);
                }
            }
            else if (currentTool == R.drawable.tool_poly_arc2){
            	if(mode == 325) undoPolyPoint();
                if (currentShape != null && currentShape.count > 1){
                    showMessage(context.getString(R.string.SB_POLY_ARC2_2));
                }
                else {
                    showMessage(context.getString(R.string.SB_POLY_ARC2_1));
                }
                mode = 324;
            }
            else if (currentTool == R.drawable.tool_move && drawing.getSelectedCount() > 0){
                showMessage(context.getString(R.string.SB_MOVE_1));
                mode = 100;
            }
            else if (currentTool == R.drawable.tool_copy && drawing.getSelectedCount() > 0){
                showMessage(context.getString(R.string.SB_COPY_1));
                mode = 102;
            }
            else if (currentTool == R.drawable.tool_rotate && drawing.getSelectedCount() > 0){
                showMessage(context.getString(R.string.SB_ROTATE_1));
                mode = 104;
            }
            else if (currentTool == R.drawable.tool_scale && drawing.getSelectedCount() > 0){
                showMessage(context.getString(R.string.SB_SCALE_1));
                mode = 107;
            }
            else if (currentTool == R.drawable.tool_move || currentTool == R.drawable.tool_copy || currentTool == R.drawable.tool_rotate || currentTool == R.drawable.tool_scale){
            	// Selection edits need a selection; without one the select tool is set instead.
            	if(drawing.getSelectedCount() == 0){
    				showMessage(context.getString(R.string.SB_NOTHING_SELECTED));
    				mode = 2;
    				currentTool = R.drawable.tool_select;
    				notifyListeners(CADEvent.TOOL_CHANGED, R.drawable.tool_select);
            	}
            }
            else if (currentTool == R.drawable.tool_text_edit){
                showMessage(context.getString(R.string.SB_TEXT_EDIT));
                // Mode 111 makes the next tap open the nearest text or note for editing.
                mode = 111;
            }
            else if(currentTool == R.drawable.tool_dim_linear){
            	showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
                mode = 326;
            }
            else if(currentTool == R.drawable.tool_dim_aligned){
            	showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
                mode = 329;
            }
            // back from pan/zoom to the previous tool: restore the mode saved when pan/zoom was picked
            if (returningFromPan) mode = savedMode;
        }
    }

    /**
     * Reverses the most recent editing or navigation operation.
     *
     * Undo works in two directions:
     * <ul>
     * <li>Command-local undo: lets the user step back inside an in-progress
     * command before committing geometry.</li>
     * <li>History undo: pops a reversible entity from {@link UndoHistory} and
     * restores shapes, layers, or viewport state.</li>
     * </ul>
     */
    public final void undo() {
        // UNDO
        Entity undoEntity;

        // Inside a drawing command one placed point is stepped back. cancelSelection also drops
        // the working points, so the previous step starts over with no points.
        if (mode == 306 || mode == 308 || mode == 310 || mode == 312
                || mode == 314 || mode == 304 || mode == 301 || mode == 327
                || mode == 330 || mode == 318 || mode == 320) {
            // Also clears any selection left over.
            cancelSelection();
            // One step back; for 306 this is the line's first point again.
            mode--;

            // SHOW STATUSBAR MESSAGE
            if (mode == 305) {
                showMessage(context.getString(R.string.SB_LINE_1));
            } else if (mode == 307) {
                showMessage(context.getString(R.string.SB_RECT_1));
            } else if (mode == 309) {
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
            } else if (mode == 311) {
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
            } else if (mode == 313) {
                showMessage(context.getString(R.string.SB_ARC_1));
            } else if (mode == 303) {
                showMessage(context.getString(R.string.SB_MEASURE_1));
            } else if (mode == 300) {
                showMessage(context.getString(R.string.SB_UNITS_1));
            } else if (mode == 326) {
                showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
            } else if (mode == 329) {
                showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
            } else if (mode == 317) {
                showMessage(context.getString(R.string.SB_POLYGON_1));
            } else if (mode == 319) {
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            }

            return;
        } else if (mode == 315 || mode == 328 || mode == 331 || mode == 321) {
            // These steps place the third point or the inner radius; mode goes back two, to the
            // first step.
            cancelSelection();
            // For 315 this is 313, the arc's first point.
            mode -= 2;

            // SHOW STATUSBAR MESSAGE
            if (mode == 313) {
                showMessage(context.getString(R.string.SB_ARC_1));
            } else if (mode == 326) {
                showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
            } else if (mode == 329) {
                showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
            } else if (mode == 319) {
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            }
            return;
        } else if (mode == 101 || mode == 105 || mode == 108) {
            // Selection edits step back one step with the handles rebuilt; the selection is kept.
            resetHandles();
            mode--;
            return;
        } else if (mode == 106 || mode == 109) {
            // From the target step back to the centre step.
            resetHandles();
            mode -= 2;
            return;
        } else if (mode == 103) {
            // copyCount zero: no copies yet, so only the base point is undone.
            if (copyCount == 0) {
                resetHandles();
                mode = 102;
                showMessage(context.getString(R.string.SB_COPY_1));
            } else {
                // Otherwise the newest history entry should be a copy.
                undoEntity = history.undo();

                // A copy entry is undone by erasing the copies it made.
                if (undoEntity.type == Undo.COPY) {
                    for (int i = 0; i < undoEntity.ids.length; i++) {
                        drawing.getShape(undoEntity.ids[i]).erased = true;
                    }
                    showMessage(context.getString(R.string.SB_UNDO_COPY));

                    // One fewer copy within this command.
                    copyCount--;
                } else {
                    // NOT A COPY STEP: PUT IT BACK AND LEAVE THE COPY COMMAND
                    history.redo();
                    cancelSelection();
                    mode = 2;
                    notifyListeners(CADEvent.TOOL_CHANGED, R.drawable.tool_select);
                }
            }
            return;
        }

        // History undo: the selection and working points are dropped first.
        cancelSelection();
        // Pops the newest entry, or null when there is nothing to undo.
        undoEntity = history.undo();

        if (undoEntity != null) {
            // Each entry type is reversed in place.
            if (undoEntity.type == Undo.ADD) {
                // An added shape is hidden through its erased flag, not removed, so redo can show
                // it again.
                drawing.getShape(undoEntity.ids[0]).erased = true;
                showMessage(context.getString(R.string.SB_UNDO_CREATE));
            } else if (undoEntity.type == Undo.DELETE) {
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawing.getShape(undoEntity.ids[i]).erased = false;
                }
                showMessage(context.getString(R.string.SB_UNDO_ERASE));
            } else if (undoEntity.type == Undo.LAYERMODE) {
                // Layer visibility entries toggle each listed layer, so undo and redo use the same
                // step.
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    layers.setVisible(undoEntity.ids[i],
                            !layers.isVisible(undoEntity.ids[i]));
                }
                showMessage(context.getString(R.string.SB_UNDO_LAYERVIS));
            } else if (undoEntity.type == Undo.MOVE) {
                // Shifts back by the recorded move.
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    shiftShapeBack(undoEntity.ids[i], undoEntity.x,
                            undoEntity.y);
                }
                showMessage(context.getString(R.string.SB_UNDO_MOVE));
            } else if (undoEntity.type == Undo.MODIFY) {
                // Handle drags are reversed per shape and handle.
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    shiftHandleBack(undoEntity.ids[i],
                            undoEntity.secondaryIds[i], undoEntity.x,
                            undoEntity.y);
                }
                showMessage(context.getString(R.string.SB_UNDO_MODIFY));
            } else if (undoEntity.type == Undo.PANZOOM) {
                // The current view is kept to swap into the entry, so redo can restore it.
                float tx = viewport.left;
                float ty = viewport.top;
                float tz = scale;

                // Restores the view recorded when the pan or zoom began.
                setView(undoEntity.x, undoEntity.y,
                        undoEntity.z);

                // The entry now holds the view from before the undo.
                undoEntity.x = tx;
                undoEntity.y = ty;
                undoEntity.z = tz;

                showMessage(context.getString(R.string.SB_UNDO_PANZOOM));
            } else if (undoEntity.type == Undo.LAYERPAINTER) {
                // Layer-painter entries swap stored and current layers, so redo reuses them.
                int oldLayer;
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    oldLayer =
                            drawing.getShape(undoEntity.ids[i]).layer;
                    drawing.getShape(undoEntity.ids[i]).layer =
                            undoEntity.secondaryIds[i];
                    undoEntity.secondaryIds[i] = oldLayer;
                }
                showMessage(context.getString(R.string.SB_UNDO_PAINTER));
            } else if (undoEntity.type == Undo.TEXTEDIT) {
                // Text and its size are swapped the same way; notes swap only their text.
                String tText = drawing.getShape(undoEntity.ids[0]).text;
                drawing.getShape(undoEntity.ids[0]).text = undoEntity.text;
                undoEntity.text = tText;

                // Only text shapes have a size to restore.
                if (drawing.getShape(undoEntity.ids[0]).type == Shape.ANDTEXT) {
                    float tSize =
                            drawing.getShape(undoEntity.ids[0]).size;
                    drawing.getShape(undoEntity.ids[0]).size =
                            undoEntity.size;
                    undoEntity.size = tSize;
                    showMessage(context.getString(R.string.SB_UNDO_TEXT));
                } else {
                    showMessage(context.getString(R.string.SB_UNDO_NOTE));
                }
            } else if (undoEntity.type == Undo.COPY) {
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawing.getShape(undoEntity.ids[i]).erased = true;
                }
                copyCount--;
                showMessage(context.getString(R.string.SB_UNDO_COPY));
            } else if (undoEntity.type == Undo.ROTATE) {
                // Rotates from the target back to the reference around the recorded centre, the
                // reverse of the original turn.
                drawing.rotateShapes(undoEntity.ids, undoEntity.x,
                        undoEntity.y,
                        undoEntity.points[2], undoEntity.points[3],
                        undoEntity.points[0], undoEntity.points[1]);
                showMessage(context.getString(R.string.SB_UNDO_ROTATE));
            } else if (undoEntity.type == Undo.SCALE) {
                // Scales from the target back to the reference, the reverse of the original.
                drawing.scaleShapes(undoEntity.ids, undoEntity.x,
                        undoEntity.y,
                        undoEntity.points[2], undoEntity.points[3],
                        undoEntity.points[0], undoEntity.points[1]);
                showMessage(context.getString(R.string.SB_UNDO_SCALE));
            } else if (undoEntity.type == Undo.BREAK) {
                // Shows the broken polylines again and hides their segments.
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawing.getShape(undoEntity.ids[i]).erased = false;
                }
                // The segments created by the break are hidden again.
                for (int i = 0; i < undoEntity.secondaryIds.length; i++) {
                    drawing.getShape(undoEntity.secondaryIds[i]).erased =
                            true;
                }
                showMessage(context.getString(R.string.SB_UNDO_BREAK));
            }
        } else {
            // The empty-history warning shows only while history.missCount is below 2.
            if (history.missCount < 2) {
                // The duration argument is 3000.
                Toast.makeText(context,
                        context.getString(R.string.SB_UNDO_MESSAGE),
                        3000).show();
                showMessage(context.getString(R.string.SB_UNDO_NOTHING));
            }
        }
    }

    /**
     * Applies the zoom tool identified by the given drawable id: actual size, zoom in, zoom out
     * or zoom to the extents of the drawing.
     *
     * @param toolId drawable id of the zoom tool
     */
    public final void applyZoomTool(final int toolId) {
        // Each zoom pushes the current view first, so undo can restore it.
        switch (toolId) {
            case R.drawable.tool_zoom_100: {
                // ZOOM TO ACTUAL
                history.push(new Entity(history, origin.x, origin.y, scale));
                // anchor becomes the drawing point at the centre of the view.
                anchor = new PointF(
                        (0.5f * viewWidth) / scale + viewport.left,
                        (0.5f * viewHeight) / scale + viewport.top);
                // Scale 1 is one drawing unit per pixel.
                scale = 1;
                // At scale 1 the origin is the centre point minus half the view size, so the same
                // point stays centred.
                origin.x = (int) (anchor.x - 0.5f * viewWidth);
                origin.y = (int) (anchor.y - 0.5f * viewHeight);

                viewport = new Rect(origin.x, origin.y,
                        (int) (origin.x + viewWidth),
                        (int) (origin.y + viewHeight));

                showMessage(context.getString(R.string.SB_ZOOM_100));
                break;
            }
            case R.drawable.tool_zoom_out: // AND
            case R.drawable.tool_zoom_in: {
                // ZOOM +/- BY FACTOR OF 0.75x
                history.push(new Entity(history, origin.x, origin.y, scale));
                // The centre point in drawing units, kept still through the zoom.
                anchor = new PointF(
                        (0.5f * viewWidth) / scale + viewport.left,
                        (0.5f * viewHeight) / scale + viewport.top);

                // Zoom in divides scale by 0.75, about 1.33 times; zoom out multiplies it by 0.75.
                if (toolId == R.drawable.tool_zoom_in) {
                    // From scale 1, one zoom in gives about 1.333 and one zoom out 0.75.
                    scale = scale / 0.75f;
                } else {
                    scale = scale * 0.75f;
                }

                // Places the origin so the remembered centre stays at the middle of the view.
                origin.x = (int) (anchor.x - 0.5f * viewWidth / scale);
                origin.y = (int) (anchor.y - 0.5f * viewHeight / scale);

                viewport = new Rect(origin.x, origin.y,
                        (int) (origin.x + viewWidth),
                        (int) (origin.y + viewHeight));

                if (toolId == R.drawable.tool_zoom_in) {
                    showMessage(context.getString(R.string.SB_ZOOM_IN));
                } else {
                    showMessage(context.getString(R.string.SB_ZOOM_OUT));
                }
                break;
            }
            case R.drawable.tool_zoom_extents: {
                // ZOOM TO VISIBLE SHAPE BOUNDS
                RectF bounds = computeShapesBounds();

                // A null result means nothing to fit; zooming to actual size is used instead.
                if (bounds != null) {
                    // The view is pushed only when a zoom will happen.
                    history.push(new Entity(history, origin.x, origin.y, scale));

                    // Adds 5 percent of each size on every side.
                    bounds.inset((float) (bounds.width() * -0.05),
                            (float) (bounds.height() * -0.05));
                    // The smaller of the width and height fits is used, so the whole box shows:
                    // bounds 1000 by 500 padded to 1100 by 550 in a 550 by 550 view give scale
                    // 0.5.
                    scale = viewWidth / bounds.width();

                    // A tighter height fit wins over the width fit.
                    if (viewHeight / bounds.height() < scale) {
                        scale = viewHeight / bounds.height();
                    }

                    // Origin placed so the centre of the bounds is at the centre of the view.
                    origin.x = (int) (bounds.centerX() - (0.5f * viewWidth) / scale);
                    origin.y = (int) (bounds.centerY() - (0.5f * viewHeight) / scale);

                    viewport = new Rect(origin.x, origin.y,
                            (int) (origin.x + viewWidth),
                            (int) (origin.y + viewHeight));

                    showMessage(context.getString(R.string.SB_ZOOM_ALL));
                    break;
                } else {
                    // Nothing to fit: zoom to actual size, which pushes its own undo entry.
                    applyZoomTool(R.drawable.tool_zoom_100); // nothing to fit: zoom to actual size
                    break;
                }
            }
        }
    }

    /**
     * Provides safe access to a shape by id, returning null for invalid ids so callers can avoid
     * exceptions.
     *
     * @param id entity identifier involved in the lookup or mutation
     * @return the requested shape or {@code null}
     */
    public final Shape getShape(int id) {
        // Negative ids return null; ids past the end go straight to drawing.getShape.
        if (id >= 0) {
            return drawing.getShape(id);
        } else {
            return null;
        }
    }

    /**
     * Reapplies the most recently undone reversible operation from {@link UndoHistory}.
     */
    public final void redo() {
        // REDO
        Entity redoEntity;

        // In copy mode only copy entries are redone; any other entry is undone again so the
        // history is unchanged.
        if (mode == 103) {
            // null when there is nothing to redo.
            redoEntity = history.redo();

            if (redoEntity != null) {
                if (redoEntity.type == Undo.COPY) {
                    for (int i = 0; i < redoEntity.ids.length; i++) {
                        drawing.getShape(redoEntity.ids[i]).erased = false;
                    }
                    showMessage(context.getString(R.string.SB_REDO_COPY));
                    copyCount++;
                } else {
                    // Not a copy step: put it back
                    history.undo();
                }
            } else {
                Toast.makeText(context,
                        context.getString(R.string.SB_REDO_MESSAGE),
                        Toast.LENGTH_SHORT).show();
                showMessage(context.getString(R.string.SB_REDO_NOTHING));
            }
            return;
        }

        // Outside copy mode any entry type can be redone.
        redoEntity = history.redo();

        if (redoEntity != null) {
            // An added shape is shown again.
            if (redoEntity.type == Undo.ADD) {
                drawing.getShape(redoEntity.ids[0]).erased = false;
                showMessage(context.getString(R.string.SB_REDO_CREATE));
            } else if (redoEntity.type == Undo.DELETE) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawing.getShape(redoEntity.ids[i]).erased = true;
                }
                showMessage(context.getString(R.string.SB_REDO_ERASE));
            } else if (redoEntity.type == Undo.LAYERMODE) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    layers.setVisible(redoEntity.ids[i],
                            !layers.isVisible(redoEntity.ids[i]));
                }
                showMessage(context.getString(R.string.SB_REDO_LAYERVIS));
            } else if (redoEntity.type == Undo.MOVE) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    // The recorded move is applied again by shifting back by its negative.
                    shiftShapeBack(redoEntity.ids[i], redoEntity.x *
                            -1, redoEntity.y * -1);
                }
                showMessage(context.getString(R.string.SB_REDO_MOVE));
            } else if (redoEntity.type == Undo.MODIFY) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    shiftHandleBack(redoEntity.ids[i],
                            redoEntity.secondaryIds[i], redoEntity.x *
                            -1, redoEntity.y * -1);
                }
                showMessage(context.getString(R.string.SB_REDO_MODIFY));
            } else if (redoEntity.type == Undo.PANZOOM) {
                // The current view is kept to swap into the entry, so undo can come back to it.
                float tx = viewport.left;
                float ty = viewport.top;
                float tz = scale;

                // Restores the view stored in the entry.
                setView(redoEntity.x, redoEntity.y,
                        redoEntity.z);

                redoEntity.x = tx;
                redoEntity.y = ty;
                redoEntity.z = tz;

                showMessage(context.getString(R.string.SB_REDO_PANZOOM));
            } else if (redoEntity.type == Undo.LAYERPAINTER) {
                int oldLayer;
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    oldLayer =
                            drawing.getShape(redoEntity.ids[i]).layer;
                    drawing.getShape(redoEntity.ids[i]).layer =
                            redoEntity.secondaryIds[i];
                    redoEntity.secondaryIds[i] = oldLayer;
                }
                showMessage(context.getString(R.string.SB_REDO_PAINTER));
            } else if (redoEntity.type == Undo.TEXTEDIT) {
                String tText = drawing.getShape(redoEntity.ids[0]).text;
                drawing.getShape(redoEntity.ids[0]).text =
                        redoEntity.text;
                redoEntity.text = tText;

                if (drawing.getShape(redoEntity.ids[0]).type == Shape.ANDTEXT) {
                    float tSize =
                            drawing.getShape(redoEntity.ids[0]).size;
                    drawing.getShape(redoEntity.ids[0]).size =
                            redoEntity.size;
                    redoEntity.size = tSize;
                    showMessage(context.getString(R.string.SB_REDO_TEXT));
                } else {
                    showMessage(context.getString(R.string.SB_REDO_NOTE));
                }
            } else if (redoEntity.type == Undo.COPY) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawing.getShape(redoEntity.ids[i]).erased = false;
                }
                copyCount++;
                showMessage(context.getString(R.string.SB_REDO_COPY));
            } else if (redoEntity.type == Undo.ROTATE) {
                // Redo turns from the reference to the target, the reverse order of undo.
                drawing.rotateShapes(redoEntity.ids, redoEntity.x,
                        redoEntity.y, redoEntity.points[0],
                        redoEntity.points[1], redoEntity.points[2],
                        redoEntity.points[3]);
                showMessage(context.getString(R.string.SB_REDO_ROTATE));
            } else if (redoEntity.type == Undo.SCALE) {
                // Redo scales from the reference to the target, as the original did.
                drawing.scaleShapes(redoEntity.ids, redoEntity.x,
                        redoEntity.y, redoEntity.points[0],
                        redoEntity.points[1], redoEntity.points[2],
                        redoEntity.points[3]);
                showMessage(context.getString(R.string.SB_REDO_SCALE));
            } else if (redoEntity.type == Undo.BREAK) {
                // Hides the polylines again and shows their segments.
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawing.getShape(redoEntity.ids[i]).erased = true;
                }
                for (int i = 0; i < redoEntity.secondaryIds.length;
                     i++) {
                    drawing.getShape(redoEntity.secondaryIds[i]).erased =
                            false;
                }
                showMessage(context.getString(R.string.SB_REDO_BREAK));
            }
        } else {
            if (history.missCount < 2) {
                Toast.makeText(context,
                        context.getString(R.string.SB_REDO_MESSAGE),
                        3000).show();
                showMessage(context.getString(R.string.SB_REDO_NOTHING));
            }
        }
    }

    /**
     * Cancels the current selection.
     */
    public final void cancelCommand() {
        // Clears the selection and working points; selection edits fall back to the select tool.
        cancelSelection();
    }

    /**
     * Enters the units command flow so the user can choose the requested drawing units.
     */
    public final void startUnits() {
        // Mode 300 waits for the first of two points whose distance setUnitLength uses.
        mode = 300;
        cancelSelection();
        showMessage(context.getString(R.string.SB_UNITS_1));
    }

    /**
     * Aborts unit selection, clears the transient construction data, and returns to mode 1.
     */
    public final void cancelUnits() {
        showMessage(context.getString(R.string.SB_UNITS_CANCEL));
        // Back to the rest state with the working points dropped.
        mode = 1;
        cancelDrawing();
    }

    /**
     * Clears transient drawing-construction data: the point and color arrays, the angle and the
     * typed input.
     */
    public final void cancelDrawing() {
        // All three parallel arrays are cleared together, so they never differ in length.
        pointXs = null;
        pointYs = null;
        pointColors = null;
        // Zero turns off the typed-length hold.
        fixedLength = 0;

        // The keypad buffer starts empty again.
        inputBuffer = "";
    }

    /**
     * Restores layer visibility, color, width, line type and name from preferences and records
     * the visibility changes in the undo history.
     */
    public final void restoreLayers() {
        // Simple layer sets restore only the current layer, from the saved colour.
        if (layers.simple) {
            // The saved current colour picks the current layer.
            layers.setCurrentByColor(
                    prefs.getInt(DrawingSettings.CURRENT_COLOR,
                            DrawingSettings.CURRENT_COLOR_DEFAULT));
        } else {
            // RESTORE LAYER PROPERTIES LOST DURING INTERRUPT
            if (prefs.getInt("LAYER_ACTION", -1) ==
                    1) {
                // Count of layers saved in the preferences, each with keyed values.
                int layerCount =
                        prefs.getInt("LAYER_COUNT",
                                0);

                // With no saved layers, nothing is restored and no undo entry is pushed.
                if (layerCount > 0) {
                    int[] changedLayers = new int[layerCount];
                    int changedCount = 0;

                    // Indices inside the table update existing layers; indices past it add new
                    // layers.
                    for (int i = 0; i < layerCount; i++) {
                        // Layers already in the table are updated in place.
                        if (i < layers.getCount()) {
                            // 99 in a layer's action key marks it erased.
                            if (prefs.getInt(
                                    "LAYER_ACTION" + i, -1) ==
                                    99) {
                                // The erased mark makes the layer's shapes drop out of picking and
                                // snapping.
                                layers.markErased(i);
                            } else {
                                // Indices for which setVisible returns true are recorded for the
                                // undo entry.
                                if (layers.setVisible(i, prefs.getBoolean(
                                        "LAYER_VISIBLE" + i,
                                        true))) {
                                    changedLayers[changedCount] = i;
                                    changedCount++;
                                }

                                // Width, line type, colour and name are restored without undo
                                // entries.
                                layers.setWidth(i, prefs.getFloat(
                                        "LAYER_WIDTH" + i,
                                        1f));
                                layers.setLineType(i,
                                        prefs.getInt(
                                                "LAYER_LINETYPE" + i,
                                                0));
                                layers.setColor(i,
                                        prefs.getInt(
                                                "LAYER_COLOR" + i,
                                                1));
                                layers.setName(i,
                                        prefs.getString(
                                                "LAYER_NAME" + i,
                                                layers.getName(i)));
                            }
                        } else {
                            // Extra saved layers are appended with their saved values or these
                            // defaults.
                            layers.addLayer(
                                    prefs.getString(
                                            "LAYER_NAME" + i, "BLANK"),
                                    prefs.getInt(
                                            "LAYER_COLOR" + i, 1),
                                    prefs.getFloat(
                                            "LAYER_WIDTH" + i, 1f),
                                    prefs.getBoolean(
                                            "LAYER_VISIBLE" + i, true),
                                    prefs.getInt(
                                            "LAYER_LINETYPE" + i, 0));
                        }
                    }

                    // The recorded indices are trimmed to changedCount and pushed under
                    // Undo.LAYERMODE, the visibility-toggle type that undo and redo handle. This
                    // happens even when the list is empty.
                    history.push(
                            new Entity(history, Undo.LAYERMODE,
                                    MeasureUtils.resizeIntArray(changedLayers, changedCount)));
                }
            }

            // The saved layer keys are cleared afterwards, so a later restore does not apply them
            // twice.
            LayerTable.clearSettings(context);
        }

        // Shows the current layer whichever branch ran; layerLabel must already be set.
        layerLabel.setText(layers.getName(layers.current));
        layerLabel.setTextColor(
                palette.colorOf(layers.getColor(layers.current)));
    }

    /**
     * Toggles the keypad display.
     */
    public final void toggleKeypad() {
        // KEYPAD DISPLAY
        keypadMode = !keypadMode;
    }

    /**
     * Writes a recovery copy of the drawing together with the current view position and scale.
     *
     * @return {@code true} when the recovery file was written
     */
    public final boolean saveRecoveryCopy() {
        // Any exception becomes a false result.
        try {
            // The view is saved as origin x, origin y and scale, as in save.
            float[] vpArray = {origin.x, origin.y, scale};
            // Written to a fixed recovery path with the layers, drawing, view, image path and
            // unitScale.
            return DxfFile.saveDrawing("Android/data/net.mitatia.andcad/recovery.td2", layers,
                    drawing, vpArray, imagePath, unitScale);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * @return {@code true} when the view is ready and the history has changes since the last save
     */
    public final boolean hasUnsavedChanges() {
        // True only when the view is ready and the history has changes since the last save.
        if (ready) {
            // saved is set by save and by successful loads.
            return !history.saved;
        } else {
            return false;
        }
    }

  /**
   * Routes every touch: pan and pinch gestures first, then keypad keys, then by action to the
   * current mode's begin, update or finish handler. Each event sleeps 16 ms and returns true, so
   * the view always consumes it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // touchOffset is added to every touch. The keypad and picker code take it back off.
    float x = event.getX() + touchOffset[0];
    // The same offset is added to y.
    float y = event.getY() + touchOffset[1];

    // The raw action; pointer events are masked below.
    int actionCode = event.getAction();

    // Pan and zoom gestures come first
    if (actionCode == MotionEvent.ACTION_DOWN && mode == 1 && currentTool == R.drawable.tool_pan_zoom) {
      // Pan/zoom in mode 1: a finger down starts a drag (mode 3) from its screen point.
      anchor = new PointF(x, y);
      // Mode 3 routes moves to the pan drag below.
      mode = 3;
    } else if (actionCode == MotionEvent.ACTION_MOVE && mode == 3) {
      // Drag the view around with the tip of the finger
      try {
        // While dragging only the viewport moves; the origin changes on lift in applyPan, which
        // also records undo.
        float ox = origin.x - (x - anchor.x) / scale;
        float oy = origin.y - (y - anchor.y) / scale;
        // The viewport keeps the view's pixel size from the dragged origin.
        viewport = new Rect((int) ox, (int) oy, (int) (ox + viewWidth), (int) (oy + viewHeight));
      } catch (Exception ignored) {
        setTool(currentTool);
      }
    } else if (actionCode == MotionEvent.ACTION_UP && mode == 3) {
      // The lift commits the pan with an undo entry.
      applyPan(x, y, true);
      // Back to rest, ready for another drag.
      mode = 1;
    }

    // Zooming with two fingers
    else if ((MotionEventCompat.actionMask & actionCode) == MotionEventCompat.actionPointerDown && mode == 3) {
      // A second finger during a drag commits the pan without undo and starts a pinch.
      applyPan(x, y, false);
      // Midpoint of the two fingers in screen pixels.
      anchor = new PointF((MotionEventCompat.getX(event, 0) + MotionEventCompat.getX(event, 1)) * 0.5f,
                          (MotionEventCompat.getY(event, 0) + MotionEventCompat.getY(event, 1)) * 0.5f);
      // anchor becomes that midpoint in drawing units, the point kept under the fingers.
      anchor.x = anchor.x / scale + viewport.left;
      anchor.y = anchor.y / scale + viewport.top;
      // anchorPoint keeps the same midpoint in screen pixels.
      anchorPoint = new PointF((MotionEventCompat.getX(event, 0) + MotionEventCompat.getX(event, 1)) * 0.5f,
                               (MotionEventCompat.getY(event, 0) + MotionEventCompat.getY(event, 1)) * 0.5f);
      // Scale and finger spacing at the start of the pinch.
      pinchStart = new float[2];
      pinchStart[0] = scale;
      pinchStart[1] = Geometry.distance(MotionEventCompat.getX(event, 0), MotionEventCompat.getY(event, 0), MotionEventCompat.getX(event, 1),
                                     MotionEventCompat.getY(event, 1));
      // Mode 8 routes moves to the pinch below.
      mode = 8;
    } else if (actionCode == MotionEvent.ACTION_MOVE && mode == 8) {
      // Readings from the first two pointers only.
      float x0 = MotionEventCompat.getX(event, 0);
      float y0 = MotionEventCompat.getY(event, 0);
      float x1 = MotionEventCompat.getX(event, 1);
      float y1 = MotionEventCompat.getY(event, 1);
      try {
        // Current spacing of the two fingers.
        float distance = Geometry.distance(x0, y0, x1, y1);

        // Scale the image
        float ratio = distance / pinchStart[1];
        // Spacing ratio times the starting scale: fingers twice as far apart double the zoom.
        scale = pinchStart[0] * ratio;

        // Shift so the anchor stays under the fingers
        float ox = anchor.x - anchorPoint.x / pinchStart[0] / ratio;
        float oy = anchor.y - anchorPoint.y / pinchStart[0] / ratio;
        // Only the viewport changes during the pinch; the origin is committed when a finger lifts.
        viewport = new Rect((int) ox, (int) oy, (int) (ox + viewWidth), (int) (oy + viewHeight));
      } catch (Exception ignored) {
        setTool(currentTool);
      }
    }

    else if (mode == 8 && (MotionEventCompat.actionMask & actionCode) == MotionEventCompat.actionPointerUp) {
      // Lifting one finger commits the pinch.
      float x0 = MotionEventCompat.getX(event, 0);
      float y0 = MotionEventCompat.getY(event, 0);
      float x1 = MotionEventCompat.getX(event, 1);
      float y1 = MotionEventCompat.getY(event, 1);
      try {
        // The view before the zoom is pushed first, so undo returns to it. The moves have already
        // changed scale; the scale from before the gesture is pinchStart[0].
        history.push(new Entity(history, origin.x, origin.y, pinchStart[0]));
        // The final spacing gives the committed scale.
        float distance = Geometry.distance(x0, y0, x1, y1);
        float ratio = distance / pinchStart[1];
        scale = pinchStart[0] * ratio;
        // anchorPoint over the new scale is the midpoint's offset in drawing units, so the anchor
        // stays under the midpoint.
        origin.x = (int) (anchor.x - anchorPoint.x / pinchStart[0] / ratio);
        origin.y = (int) (anchor.y - anchorPoint.y / pinchStart[0] / ratio);
        viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
      } catch (Exception ignored) {
        setTool(currentTool);
      }
      // Mode 9 waits for the last finger to lift before returning to rest.
      mode = 9;
    }

    else if (actionCode == MotionEvent.ACTION_UP && mode == 9) {
      // The last finger lifted after a pinch.
      mode = 1;
    } else {

      // First touch a key button that's part of the keypad area
      if (actionCode == MotionEvent.ACTION_DOWN && keypadMode) {
        // touchOffset is removed because the keypad bitmap is hit in screen pixels. A touch outside
        // the bitmap leaves touchOutsideKeys as it was.
        if ((int) (x - touchOffset[0]) >= 0 && (int) (x - touchOffset[0]) < buttonMap.getWidth()
            && (int) (y - touchOffset[1]) >= 0 && (int) (y - touchOffset[1]) < buttonMap.getHeight()) {
          /* Find the key under the touch from the color of the keypad bitmap */
          String key = ColorCodes.colorToCode(buttonMap.getPixel((int) (x - touchOffset[0]), (int) (y - touchOffset[1])));
          // An empty code means the touch hit a gap between keys, so the touch goes to the
          // drawing.
          if (key != "") { // Not an empty area, key is valid
            touchOutsideKeys = false;
          } else {
            touchOutsideKeys = true;
          }
        }
      }

      // Keypad command area
      if (keypadMode && !touchOutsideKeys && actionCode == MotionEvent.ACTION_UP
          && (int) (x - touchOffset[0]) >= 0 && (int) (x - touchOffset[0]) < buttonMap.getWidth()
          && (int) (y - touchOffset[1]) >= 0 && (int) (y - touchOffset[1]) < buttonMap.getHeight()) {
        // Keys act on lift, and only when the touch started on a key.
        String key = ColorCodes.colorToCode(buttonMap.getPixel((int) (x - touchOffset[0]), (int) (y - touchOffset[1])));
        // BK removes the last typed character.
        if (key.compareToIgnoreCase("BK") == 0) {
          // Nothing happens to an empty buffer, but the prompt is still shown.
          if (inputBuffer != null && inputBuffer.length() > 0) {
            inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
          }
          showMessage(context.getString(R.string.SB_COMMAND) + " " + inputBuffer);
        } else if (key.compareToIgnoreCase("GO") == 0) {
          // parseInput turns the buffer into a type and values for the current mode, or null when
          // malformed.
          float[] points = ColorCodes.parseInput(mode, inputBuffer);
          if (points == null) { // Malformed data
            Toast.makeText(context, context.getString(R.string.COMMAND_ERROR) + "\n" + inputBuffer, Toast.LENGTH_SHORT)
                 .show();
          } else {
            // Test for special cases here
            if ((mode == 322 || mode == 324) && pointXs == null && points[0] != Input.POINT) {
              // A polyline without a first point accepts only an absolute point.
              Toast.makeText(context, context.getString(R.string.COMMAND_ERROR) + "\n" + inputBuffer, Toast.LENGTH_SHORT)
                   .show();
            } else {
              // The entry is applied as if tapped.
              applyKeypadEntry(points);
            }
          }
        } else if (key.compareToIgnoreCase("LP") == 0) {
          // LP adds the remembered last point as the next pick and advances one step; it works
          // once per remembered point.
          if (lastPointSet) {
            // Added as a working point, like a tap.
            addPoint(lastPointX, lastPointY, 7);
            lastPointSet = false;
            // One step forward, as a tap would take.
            mode += 1;
          }
        } else if (key.compareToIgnoreCase("UL") == 0 || key.compareToIgnoreCase("UP") == 0
                   || key.compareToIgnoreCase("UR") == 0 || key.compareToIgnoreCase("LF") == 0
                   || key.compareToIgnoreCase("RT") == 0 || key.compareToIgnoreCase("DL") == 0
                   || key.compareToIgnoreCase("DN") == 0 || key.compareToIgnoreCase("DR") == 0) {
          // Navigation keys, do nothing
        } else {
          // Any other key appends its code to the buffer.
          if (inputBuffer == null) {
            inputBuffer = "";
          }
          // The code is appended as returned, so keys can add more than one character.
          inputBuffer = inputBuffer + key;
          showMessage(context.getString(R.string.SB_COMMAND) + " " + inputBuffer);
        }
      }

      // Touch on the drawing itself
      else if (!keypadMode || (keypadMode && touchOutsideKeys)) {
        // Touch-down: most tools append the point under the finger; drag and lift then move and
        // fix that same slot.
        if (actionCode == MotionEvent.ACTION_DOWN) {
          // Line: slot 0 at 305, slot 1 at 306.
          if (mode == 305 || mode == 306) {
            // Start a line
            try {
              // Finger position in drawing units.
              float mx = x / scale + viewport.left;
              float my = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 305;
              // z is the slot being placed.
              float[] snap = null;
              if (z > 0) {
                snap = findSnapPoint(mx, my, pointXs[z - 1], pointYs[z - 1]);
              } else {
                snap = findSnapPoint(mx, my, -9.999999E06f, -9.999999E06f);
              }

              // No snap: the raw point is used.
              if (snap == null) {
                snap = new float[] { mx, my };
              }
              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                // A typed length holds the point at that distance from slot 0.
                float angle = Geometry.angle(pointXs[0], pointYs[0], snap[0], snap[1]);
                snap[0] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                snap[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
              }
              // Appended and remembered as the last point.
              addPointAndRemember(snap[0], snap[1]);
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 307 || mode == 308) {
            /* Start a rect, snap */
            try {
              // Rectangle: the same snap and length rules as the line.
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 307;
              // A previous corner is the reference for perpendicular and tangent snaps.
              float[] coordinates = null;
              if (z > 0) {
                coordinates = findSnapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = findSnapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }

              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                coordinates[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
              }
              // The new corner is appended and remembered.
              addPointAndRemember(coordinates[0], coordinates[1]);
              // For the opposite corner the two other corners are added as preview points in slots
              // 2 and 3.
              if (mode == 308) {
                addPoint(pointXs[1], pointYs[0], 7);
                addPoint(pointXs[0], pointYs[1], 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 309 || mode == 310) {
            // Circle touch-down always snaps without a reference point, so perpendicular and
            // tangent snaps do not apply.
            try {
              // The rim point is placed against no reference.
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 311 || mode == 312) {
            try {
              // Two-point circle: the same snap and length rules as the line.
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 311;
              float[] coordinates = null;
              if (z > 0) {
                coordinates = findSnapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = findSnapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                coordinates[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
              }
              // Appended and remembered.
              addPointAndRemember(coordinates[0], coordinates[1]);
              // From the second point on, the centre preview joins as slot 2.
              if (mode == 312) {
                // Midpoint of the two picks.
                addPoint((pointXs[0] + pointXs[1]) * 0.5f, (pointYs[0] + pointYs[1]) * 0.5f, 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 313 || mode == 314 || mode == 315) {
            try {
              // Three-point arc: the same snap rules as the line.
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 313;
              float[] coordinates = null;
              if (z > 0) {
                coordinates = findSnapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = findSnapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                coordinates[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
              }
              // Appended and remembered.
              addPointAndRemember(coordinates[0], coordinates[1]);
              // At the third pick, slot 3 gets the centre of the circle through the picks, or 0,0
              // when they are collinear, so the drag and tap steps have a slot to write.
              if (mode == 315) {
                // Center of the circle through the three picked points
                float[] points = Geometry.circleCenter(pointXs[0], pointYs[0], pointXs[1], pointYs[1],
                                                       pointXs[2], pointYs[2]);

                // A null centre means collinear picks.
                if (points != null) {
                  addPoint(points[0], points[1], 7);
                } else {
                  addPoint(0, 0, 7);
                }
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 316) {
            // Point tool: snapped or raw point, no reference.
            try {
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else { // Screen point
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 317 || mode == 318) {
            // Polygon touch-down has its own handler.
            beginPolygonPoint(x, y);
          } else if (mode == 319 || mode == 320 || mode == 321) {
            // Star touch-down has its own handler.
            beginStarPoint(x, y);
          } else if (mode == 322) {
            try {
              // Polyline: the new point is snapped against the one before it.
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = 0;
              float[] coordinates = null;
              // z is the index of the newest existing point.
              if (pointXs != null) {
                z = pointXs.length - 1;
              }
              if (z > 0) {
                coordinates = findSnapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = findSnapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              // No snap: the raw point is used.
              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                // A typed length holds the new point at that distance from the newest existing
                // point.
                float angle = Geometry.angle(pointXs[z], pointYs[z], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[z] + Geometry.polarX(fixedLength, angle);
                coordinates[1] = pointYs[z] + Geometry.polarY(fixedLength, angle);
              }
              // Appended and remembered.
              addPointAndRemember(coordinates[0], coordinates[1]);
              // The lift in addPolyLinePoint will turn this point into a vertex.
              polyLinePointStarted = true;
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 323) {
            try {
              // Tangent arcs add two working points per tap: a copy of the last point, later moved
              // onto the arc, and the new end.
              addPoint(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1], 7);
              // The end is snapped without a reference point.
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
              // idx is the new end's slot.
              int idx = pointXs.length - 1;
              if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.polarX(fixedLength, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.polarY(fixedLength, angle);
              }
              // The end becomes a vertex at touch-down; the lift only adjusts it.
              currentShape.addVertex(pointXs[idx], pointYs[idx]);
              // With a previous segment, the middle working point is fitted onto the tangent arc
              // and the new segment's bulge is set.
              if (idx > 2) {
                int last = currentShape.count - 1;
                float[] fixed = Shape.tangentArcPoint(currentShape.xs[last - 2], currentShape.ys[last - 2],
                                                  currentShape.xs[last - 1], currentShape.ys[last - 1],
                                                  currentShape.bulges[last - 2], currentShape.xs[last],
                                                  currentShape.ys[last]);
                // Move the previous point onto the fitted curve
                pointXs[idx - 1] = fixed[0];
                pointYs[idx - 1] = fixed[1];
                currentShape.bulges[last - 1] = Shape.bulgeThrough(currentShape.xs[last - 1], currentShape.ys[last - 1],
                                                               fixed[0], fixed[1], currentShape.xs[last],
                                                               currentShape.ys[last]);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 324 || mode == 325) {
            try {
              // Three-point arc polyline: the new point is snapped against the one before it.
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              int z = 0;
              // z is the newest existing index before the append.
              if (pointXs != null) {
                z = pointXs.length - 1;
              }
              float[] coordinates = null;
              if (z > 0) {
                coordinates = findSnapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = findSnapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[z], pointYs[z], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[z] + Geometry.polarX(fixedLength, angle);
                coordinates[1] = pointYs[z] + Geometry.polarY(fixedLength, angle);
              }
              // Appended and remembered.
              addPointAndRemember(coordinates[0], coordinates[1]);
              // In 325 the touch is the arc's end: it becomes a vertex and the bulge passes
              // through the two points before it.
              if (mode == 325) {
                // z now indexes the point just appended.
                z += 1;
                // The end becomes a vertex at touch-down.
                currentShape.addVertex(pointXs[z], pointYs[z]);
                // Start, middle point and end give the bulge.
                currentShape.bulges[currentShape.count - 2] = Shape.bulgeThrough(pointXs[z - 2], pointYs[z - 2],
                                                                             pointXs[z - 1], pointYs[z - 1],
                                                                             pointXs[z], pointYs[z]);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 6) {
            // Choose a base point
            currentShape.xs[0] = x / scale + viewport.left;
            // Places the note's point under the finger.
            currentShape.ys[0] = y / scale + viewport.top;
            // Mode 7 lets a drag move the note and a lift place it.
            mode = 7;
          } else if (mode == 4) {
            // Choose a base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            // Mode 5 lets a drag move the text and a lift place it.
            mode = 5;
          } else if (mode == 300 || mode == 301) {
            try {
              // Units: snapped or raw point, no reference.
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 303 || mode == 304) {
            beginMeasurePoint(x, y);
          } else if (mode == 1 && currentTool == R.drawable.tool_distance) {
            // After a finished measure the mode is 1 while the distance tool is still current, so
            // a touch starts a new measure.
            beginMeasurePoint(x, y);
          } else if (mode == 100 || mode == 102) {
            try {
              // Copying restarts its count at each new base point.
              if (mode == 102) {
                copyCount = 0;
              }
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // For these modes the offset is negative, so the snap below takes the no-reference
              // branch.
              int offset = mode - 305;
              float[] coordinates = null;
              if (offset > 0) {
                coordinates = findSnapPoint(inputX, inputY, pointXs[offset - 1], pointYs[offset - 1]);
              } else {
                coordinates = findSnapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }
              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length from the last point when one is set
              if (fixedLength > 0) {
                // A typed length holds the point at that distance from the newest working point.
                float angle = Geometry.angle(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1],
                                             coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[pointXs.length - 1] + Geometry.polarX(fixedLength, angle);
                coordinates[1] = pointYs[pointYs.length - 1] + Geometry.polarY(fixedLength, angle);
              }
              // Appended and remembered.
              addPointAndRemember(coordinates[0], coordinates[1]);
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 104 || mode == 105 || mode == 107 || mode == 108) {
            try {
              // Rotate and scale: snapped or raw point, no reference.
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }

            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 2) {
            // Picker
            anchor = null;
            // A drag can only start on a handle of a selected shape.
            if (drawing.selectedHandles.size() > 0) {
              // Unlike the other tools, the hit test is given the touch without touchOffset.
              float[] hit = drawing.hitTest((x - touchOffset[0]) / scale + viewport.left,
                                                     (y - touchOffset[1]) / scale + viewport.top,
                                                     false);
              // A handle close enough to the touch starts a drag
              if (hit != null && hit[2] * scale <= touchTolerance) {
                // touchDownPoint is in screen pixels for the 5-pixel drag threshold below.
                touchDownPoint = new PointF(x, y);
                // The handle's drawing position becomes the drag anchor.
                anchor = new PointF(hit[0], hit[1]);
              }
            }
          }

          else if (mode == 329 || mode == 330 || mode == 331) {
            try {
              // Aligned dimension: snapped or raw point, no reference.
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 326 || mode == 327 || mode == 328) {
            try {
              // Linear dimension: snapped or raw point, no reference.
              float[] snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (snap != null) {
                addPoint(snap[0], snap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          }
        } else if (actionCode == MotionEvent.ACTION_MOVE) {
          // Move: each tool's drag step updates the slot that touch-down appended.
          if (mode == 305 || mode == 306) {
            // Head point
            try {
              // z is the slot being placed.
              int z = mode - 305;
              // Replaced by the snap result, which can be null.
              float[] snap = new float[] {};
              if (z > 0) {
                snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1], pointYs[z - 1]);
              } else {
                snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top,
                                 -9.999999E06f, -9.999999E06f);
              }

              // A snap wins; then angle steps from the previous slot; the first slot takes the raw
              // point.
              if (snap != null) { // Locked to a point snap
                pointXs[z] = snap[0];
                pointYs[z] = snap[1];
              } else if (z > 0) {
                snap = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1],
                                      pointYs[z - 1]);
                pointXs[z] = snap[0];
                pointYs[z] = snap[1];
              } else {
                pointXs[z] = x / scale + viewport.left;
                pointYs[z] = y / scale + viewport.top;
              }
              // Hold the fixed length when one is set
              if (fixedLength > 0) {
                // A typed length holds slot 1 at that distance from slot 0.
                float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
              }
              if (z > 0) { // Show current line segment
                // Line length in measurement units.
                float distance = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                distance = distance * unitScale;
                showMessage(context.getString(R.string.SB_LINE_DIST) + " " + MeasureUtils.formatDecimal(distance));
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 307 || mode == 308) {
            // Head point
            try {
              // Rectangle drag with the same rules as the line.
              int z = mode - 307;
              float[] snap = new float[] {};
              if (z > 0) {
                snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1], pointYs[z - 1]);
              } else {
                snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top,
                                 -9.999999E06f, -9.999999E06f);
              }

              if (snap != null) { // Locked to a point snap
                pointXs[z] = snap[0];
                pointYs[z] = snap[1];
              } else if (z > 0) {
                snap = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1],
                                      pointYs[z - 1]);
                pointXs[z] = snap[0];
                pointYs[z] = snap[1];
              } else {
                pointXs[z] = x / scale + viewport.left;
                pointYs[z] = y / scale + viewport.top;
              }
              // A typed length holds the opposite corner along the diagonal.
              if (fixedLength > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(fixedLength, angle);
                pointYs[1] = pointYs[0] + Geometry.polarY(fixedLength, angle);
              }
              if (z > 0) {
                // The other two corners follow the dragged corner
                pointXs[2] = pointXs[1];
                pointYs[3] = pointYs[1];
                // Width and depth in measurement units.
                float width = Math.abs(pointXs[1] - pointXs[0]) * unitScale;
                float depth = Math.abs(pointYs[1] - pointYs[0]) * unitScale;
                showMessage(context.getString(R.string.SB_RECT_DIST_1) + " " + MeasureUtils.formatDecimal(
                  width) + context.getString(R.string.SB_RECT_DIST_2) + " " + MeasureUtils.formatDecimal(depth));
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 309 || mode == 310) {
            try {
              // Circle drag: slot 0 or the rim point.
              int z = mode - 309;
              float[] snap = null;
              if (z > 0) {
                snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1], pointYs[z - 1]);
              } else {
                snap = findSnapPoint(x / scale + viewport.left, y / scale + viewport.top,
                                 -9.999999E06f, -9.999999E06f);
              }

              if (snap != null) { // Locked to a point snap
                pointXs[z] = snap[0];
                pointYs[z] = snap[1];
              } else if (z > 0) {
                snap = snapToAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1],
                                      pointYs[z - 1]);
                pointXs[z] = snap[0];
                pointYs[z] = snap[1];
              } else {
                pointXs[z] = x / scale + viewport.left;
                pointYs[z] = y / scale + viewport.top;
              }
              // Radius in measurement units.
              if (z > 0) {
                float distance = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                distance = distance
                           * unitScale;
                showMessage(context.getString(R.string.SB_CIRCLE_CR_DIST) + " " + MeasureUtils
                                                                                    .formatDecimal(distance));
              }
            } catch (Exception ignored) {
              setTool(currentTool);
            }
          } else if (mode == 311 || mode == 312) {
            // Each remaining tool has its own drag step.
            updateCircle2PPoint(x, y);
          } else if (mode == 313 || mode == 314 || mode == 315) {
            updateArcPoint(x, y);
          } else if (mode == 316) {
            updatePointPosition(x, y);
          } else if (mode == 317 || mode == 318) {
            updatePolygonPoint(x, y);
          } else if (mode == 319 || mode == 320 || mode == 321) {
            updateStarPoint(x, y);
          } else if (mode == 322) {
            updatePolyLinePoint(x, y);
          } else if (mode == 323) {
            updatePolyArc1Point(x, y);
          } else if (mode == 324 || mode == 325) {
            updatePolyArc2Point(x, y);
          } else if (mode == 5) {
            // Drag the base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            // Text follows the finger and snaps its base point when a snap is near.
            snapBasePoint();
          } else if (mode == 7) {
            // Drag the base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            // Notes follow the finger the same way.
            snapBasePoint();
          } else if (mode == 300 || mode == 301) {
            updateUnitsPoint(x, y);
          } else if (mode == 303 || mode == 304) {
            updateMeasurePoint(x, y);
          } else if (mode == 2) {
            // Selection, check to go into move mode
            if (anchor != null) {
              // A move of more than 5 pixels from the grab turns the pick into a handle drag.
              if (Geometry.distance(touchDownPoint.x, touchDownPoint.y, x, y) > 5) {
                // hitTest is run again on the grabbed point with its flag set to true.
                drawing
                  .hitTest(anchor.x, anchor.y, true);
                // Mode 110 routes further moves to updateDrag and the lift to finishDrag.
                mode = 110;
              }
            }
          } else if (mode == 110) {
            // Drag selected object
            updateDrag(x, y);
          } else if (mode == 100 || mode == 101 || mode == 102 || mode == 103) {
            // Move and copy share one drag step.
            updateMoveCopyPoint(x, y);
          } else if (mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            // Rotate and scale share one drag step.
            updateRotateScalePoint(x, y);
          } else if (mode == 326 || mode == 327 || mode == 328) {
            updateDimLinearPoint(x, y);
          } else if (mode == 329 || mode == 330 || mode == 331) {
            updateDimAlignedPoint(x, y);
          }
        } else if (actionCode == MotionEvent.ACTION_UP) {
          // Lift: each tool's finish step fixes the point and advances or completes the command.
          if (mode == 305 || mode == 306) {
            handleLineTap(x, y);
          } else if (mode == 307 || mode == 308) {
            addRectanglePoint(x, y);
          } else if (mode == 309 || mode == 310) {
            handleCircleTap(x, y);
          } else if (mode == 311 || mode == 312) {
            handleCircle2PTap(x, y);
          }

          else if (mode == 313 || mode == 314 || mode == 315) {
            handleArcTap(x, y);
          }

          else if (mode == 316) {
            addPointShape(x, y);
          } else if (mode == 317 || mode == 318) {
            addPolygonVertex(x, y);
          } else if (mode == 319 || mode == 320 || mode == 321) {
            handleStarTap(x, y);
          } else if (mode == 322) {
            // Polyline lift adds the vertex.
            addPolyLinePoint(x, y);
          } else if (mode == 323) {
            addPolyArc1Point(x, y);
          } else if (mode == 324 || mode == 325) {
            addPolyArc2Point(x, y);
          } else if (mode == 5) {
            // Move and copy finishers get drawing coordinates, while the other finishers here get
            // screen coordinates that include touchOffset.
            placeText(x / scale + viewport.left, y / scale + viewport.top);
          } else if (mode == 7) {
            // Notes get drawing coordinates, like text.
            placeNote(x / scale + viewport.left, y / scale + viewport.top);
          } else if (mode == 300 || mode == 301) {
            handleUnitsTap(x, y);
          } else if (mode == 303 || mode == 304) {
            handleMeasureTap(x, y);
          } else if (mode == 2) {
            // A lift without a drag toggles the shape under the finger in or out of the selection.
            toggleSelection(x, y);
          } else if (mode == 110) {
            // The lift after a handle drag applies it.
            finishDrag(x, y);
          } else if (mode == 100 || mode == 101 || mode == 102 || mode == 103) {
            handleMoveCopyTap(x, y);
          } else if (mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            handleRotateScaleTap(x, y);
          } else if (mode == 111) {
            // Text-edit taps go to openTextAt.
            openTextAt(x, y);
          } else if (mode == 329 || mode == 330 || mode == 331) {
            handleDimAlignedTap(x, y);
          } else if (mode == 326 || mode == 327 || mode == 328) {
            handleDimLinearTap(x, y);
          }
          // Each lift clears the remembered snap point.
          lastSnapPoint = null;
        }
      }
    }

    // Short pause before handling the next touch event
    try {
      // The pause runs after every event, including keypad and pan events.
      Thread.sleep(16); // 16 ms
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    // The event is always reported as handled.
    return true;
  }

  @Override
  public void setBackgroundColor(int color) {
    // Stored as a palette index rather than passed to the view; drawScene fills the background
    // with its colour.
    this.backgroundColor = color;
  }


  /**
   * The first call sets up history, layers, palette, settings, view and keypad bitmaps, opens any
   * start file and starts rendering. Later calls, on size changes, restart the render thread and
   * rebuild the keypad bitmaps for the new size.
   */
  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
    // The new size is stored before anything derived from it is built.
    viewWidth = w;
    viewHeight = h;
    // The render thread's started flag tells the first call from later ones.
    if (!renderThread.started) {
      // A fresh history for each setup.
      history = new UndoHistory();
      if (layers == null) {
        layers = new LayerTable();
      }
      // The palette must exist before settings and the layer label use it.
      palette = new PaintPalette();
      // -1 loads every setting and resets the current layer to 0.
      loadSettings(-1);
      // Note icon used both for drawing notes and for their bounds.
      noteIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.note_icon);

      lastSnapPoint = null;
      // Starts with no working points.
      cancelDrawing();

      // The view starts centred on drawing 0,0 at scale 1: an 800 by 600 view spans -400 to 400 by
      // -300 to 300.
      origin = new Point((int) (viewWidth * -0.5f), (int) (viewHeight * -0.5f));
      scale = 1f;
      viewport = new Rect((int) (viewWidth * -0.5f), (int) (viewHeight * -0.5f),
                          (int) (viewWidth * 0.5f),
                          (int) (viewHeight * 0.5f));
      // The anchor starts at 0,0.
      anchor = new PointF(0, 0);
      unitScale = 0.0625f; // 1/16
      // The keypad bitmaps need the view size, set above.
      createKeypadBitmaps();

      boolean newFile = false;
      // The document is created once and emptied on later setups.
      if (drawing == null) {
        drawing = new ShapeDocument();
      } else {
        // An existing document is emptied before a file is loaded into it.
        drawing.shapes.clear();
      }
      // A null startFile or "~" means there is no file to open.
      if (startFile != null && !startFile.equals("~")) {
        // DXF files are imported by LoadDrawingTask on a background thread, and currentFile stays
        // empty.
        if (startFile.toLowerCase().endsWith(".dxf")) {
          // The task receives this view and the path.
          LoadDrawingTask task = new LoadDrawingTask(this, startFile);
          progressDialog = ProgressDialog.show(context, "Please wait...", "Importing DXF", true);
          Thread t = new Thread(null, task, "AndCADBackground");
          t.start();
          // An imported DXF is not recorded as the current file.
          currentFile = "";
        } else {
          // Other files are opened by FileOpenTask on a background thread and become the current
          // file.
          FileOpenTask task = new FileOpenTask(this, startFile);
          progressDialog = ProgressDialog.show(context, "Please wait...", "Opening File", true);
          Thread t = new Thread(null, task, "AndCADBackground");
          t.start();
          // The path is recorded before the load finishes.
          currentFile = startFile;
        }
      } else {
        // No start file: an empty drawing with no current file.
        currentFile = "";
        newFile = true;
      }
      if (newFile) { // Force an initial redraw for new/blank files
        mode = 1;
        ready = true;
        showCurrentLayer();
      }

      // Rendering starts after all setup above.
      renderThread.startRendering();
    } else {
      // Restart rendering and rebuild the bitmaps for the new dimensions
      renderThread.stopRendering();
      // The stopped thread is replaced by a new one.
      renderThread = null;
      renderThread = new RenderThread(this);
      renderThread.startRendering();
      // The keypad bitmaps are rebuilt at the new size.
      createKeypadBitmaps();
    }
    // Set on both paths, once the surface is set up.
    ready = true;
  }


  /**
   * Nothing is done here; setup waits for surfaceChanged, which brings the size.
   */
  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
  }

  /**
   * Stops rendering before the surface goes away.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    boolean retry = true;
    // Clearing running asks the render thread to end.
    renderThread.running = false;
    // Waits until the thread has ended, trying again after an interrupt.
    while (retry) {
      try {
        // join blocks until the render thread finishes.
        renderThread.join();
        retry = false;
      } catch (InterruptedException e) {
      }
    }
  }
}
