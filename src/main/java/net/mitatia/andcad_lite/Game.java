package net.mitatia.andcad_lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

public class Game extends SurfaceView implements SurfaceHolder.Callback {
    private boolean needsRepaint;
    private int selectedIndex;
    /**
     * Working points of the tool in progress, indexed by mode minus the tool's first mode. The
     * star keeps its center in slot 0 and its outline in slots 1 to 2n, so these arrays need at
     * least 2 * polygonSides + 1 entries.
     */
    private float[] pointXs;
    private float[] pointYs;
    private int[]   colors;
    private float arcCenterX;
    private float arcCenterY;
    private boolean arcDefined;
    private int   copyCount;
    private int frameCount;
    private float[] anchors;
    UndoHistory history;
    private int commitPoint;
    private SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ShapeDocument drawing;
    private Shape pendingShape;
    private boolean keypadMode;
    private Tool tool;
    ProgressDialog progressDialog;
    String imagePath;
    Bitmap image;
    private Bitmap backBuffer;
    private Bitmap buttonMap;
    private boolean inputLocked;
    protected float viewWidth;
    private boolean dimFlipped;
    private String inputBuffer;
    private float snapAngle;
    private float[] panOffset;
    private float lastDistance;
    private int polygonSides;
    private boolean dragActive;
    private int decimalPlaces;
    private int dimUnits;
    private boolean hideDimText;
    private boolean autoScroll;
    private float   textSize;
    private float   dotRadius;
    private TextView statusView;
    protected float viewHeight;
    protected boolean active;
    public int[][] settings;
    /**
     * The tool state is kept as a number: 300-301 units, 309-310 center circle, 311-312 two-point
     * circle, 313-315 arc, 319-321 star.
     */
    public int mode;
    public float gridSpacing;
    public String currentFile;
    public int errorCode;
    public int index;
    public int snapTolerance;
    public LayerTable layers;
    public SurfaceHolder surfaceHolder;
    private CursorRenderer cursorRenderer;
    private Bitmap drawingBitmap;
    private int backgroundColor;
    private PaintPalette  colorProvider;
    private Paint paint;
    Rect  viewport;
    float scale;
    private float clickUnitPoint[];
    private PointF touchStart;
    private PointF touchLast;
    private PointF touchCenter;
    Point origin;
    float unitScale;
    List items = new ArrayList<>();
    Context context;
    private String marker;

	/**
	 * Here marker comes from the caller, while the public view constructors fix it to "~".
	 */
	private Game(Context context, String marker) {
		super(context, null, 0);
		this.context = context;

		this.marker  = marker;
		initSnapSettings();
	}

    /**
     * The int literal 0 selects the AttributeSet overload, because an int argument is not narrowed
     * to byte in a call.
     */
    public Game(Context context) { this(context, null, 0); }
    public Game(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public Game(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        marker  = "~";
        initSnapSettings();
    }

    /**
     * variant is not used; it only tells this signature apart from the others.
     */
    public Game(Context context, String marker, byte variant) {
        this(context, marker);
    }

    /**
     * Feeds a star point through addPoint. In mode 320 it also lays out the outer vertices, and in
     * mode 321 it only moves the inner slots.
     */
    private void handleStarTap(float x, float y) {
        // The star modes run 319 to 321, so currentPoint is 0 for the center, 1 for the outer
        // radius and 2 for the inner radius.
        int currentPoint = mode - 319;
        float[] snap;
        try {
            // This converts screen pixels to drawing coordinates. With scale 2 and viewport.left
            // 100, a tap at x 50 lands at 125.
            x = (x / scale) + viewport.left;
            y = (y / scale) + viewport.top;

            if (currentPoint > 0) {
                snap = computeBounds(x, y,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                // With no earlier point, a reference far outside any drawing is passed instead.
                snap = computeBounds(x, y, -9999999.0f, -9999999.0f);
            }
            // When nothing snaps, the raw drawing position is used.
            if (snap == null) {
                snap = new float[]{x, y};
            }
            // snapAngle sits where the distance goes in the other polarX calls. A positive value
            // therefore fixes the length from slot 0 and keeps only the tapped direction.
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], snap[0], snap[1]);
                snap[0] = pointXs[0] + Geometry.polarX(snapAngle, pAngle);
                snap[1] = pointYs[0] + Geometry.polarY(snapAngle, pAngle);
            }
            // While picking the inner radius the point only drives the preview below
            if (mode == 321) {
                x = snap[0];
                y = snap[1];
            } else {
                addPoint(snap[0], snap[1], 7);
            }

            // Each outer vertex is added twice, matching the paired odd and even slots of the star
            // outline.
            if (mode == 320) {
                addPoint(pointXs[1], pointYs[1], 7);

                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // With polygonSides 0 the float division gives an infinite step, so polygonSides
                // must be positive. For example, 5 gives 72 degrees.
                float angleIncrement = 360f / polygonSides;
                float dist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);

                for (int i = 1; i < polygonSides; i++) {
                    x = pointXs[0] + Geometry.polarX(dist, centerAngle + (angleIncrement * i));
                    y = pointYs[0] + Geometry.polarY(dist, centerAngle + (angleIncrement * i));
                    addPoint(x, y, 7);
                    addPoint(x, y, 7);
                }
                return;
            }
            if (mode == 321) {
                float angleIncrement = 360f / polygonSides;
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                        + (angleIncrement * 0.5f);
                float dist = Geometry.distance(pointXs[0], pointYs[0], x, y);

                int incr = 0;
                // The pointer's distance from the center sets the inner radius of the preview.
                for (int i = 2; i <= polygonSides * 2; i += 2) {
                    float xx = pointXs[0] + Geometry.polarX(dist, centerAngle + (angleIncrement * incr));
                    float yy = pointYs[0] + Geometry.polarY(dist, centerAngle + (angleIncrement * incr));
                    pointXs[i] = xx;
                    pointYs[i] = yy;
                    incr++;
                }
            }

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

    /**
     * Follows the pointer during the outer and inner radius steps, updating the preview and the
     * distance readout without changing the mode.
     */
    private void handleStarRadiusTap(float x, float y) {
        int currentPoint = mode - 319;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            // This always rebuilds slot 1 from slot 0, even on the inner-radius step, so a fixed
            // outer length still holds while the inner point moves.
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, pAngle);
            }
            if (currentPoint == 1) {
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float angleIncrement = 360f / polygonSides;
                float r = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float xx, yy;

                int incr = 0;
                // Odd slots 1, 3, ..., 2n-1 take the outer vertices, and each is copied into the
                // even slot after it, so the outline already has 2n points before an inner radius
                // is picked. With polygonSides 5 this fills slots 1 to 10, 72 degrees apart.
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
            if (currentPoint == 2) {
                float angleIncrement = 360f / polygonSides;
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                        + (angleIncrement * 0.5f);
                float centerDist = Geometry.distance(pointXs[0], pointYs[0], pointXs[2], pointYs[2]);
                float outsideDist = centerDist;

                int incr = 0;
                // Only the even slots 2, 4, ..., 2n move onto the inner radius, half a step (36
                // degrees for five sides) past the outer vertex before them, which gives the star
                // its points.
                for (int i = 2; i <= polygonSides * 2; i += 2) {
                    x = pointXs[0] + Geometry.polarX(centerDist, centerAngle + (angleIncrement * incr));
                    y = pointYs[0] + Geometry.polarY(centerDist, centerAngle + (angleIncrement * incr));
                    pointXs[i] = x;
                    pointYs[i] = y;
                    incr++;
                }
                showMessage(context.getString(R.string.SB_POLYSTAR_DIST) + " "
                        + MeasureUtils.formatDecimal(outsideDist));
                return;
            }

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

    /**
     * Commits one star tap: first the center, then the outer radius, then the inner radius. The
     * third tap adds the shape.
     */
    private void handleStarFinishTap(float x, float y) {
        int currentPoint = mode - 319;
        float[] snap;
        float[] snappedX;
        float[] snappedY;
        int incr;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, pAngle);
            }
            // The mode is advanced before it is tested, so the branches below see the step that
            // follows this tap: above 321 means the inner radius was just placed.
            mode++;
            if (mode > 321) {
                float angleIncrement = 360f / polygonSides;
                float centerAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                        + (angleIncrement * 0.5f);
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
                snappedX = new float[polygonSides * 2];
                snappedY = new float[polygonSides * 2];
                for (int i = 0; i < polygonSides * 2; i++) {
                    snappedX[i] = pointXs[i + 1];
                    snappedY[i] = pointYs[i + 1];
                }
                drawing.addShape(
                        new Shape(
                                layers.activeLayer, polygonSides * 2,
                                snappedX, snappedY, null, true
                        )
                );
                // The command records the index of the newest shape, so it has to follow addShape.
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                // Returns to the center step, ready for another star with the same side count.
                mode = 319;
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            } else if (mode > 320) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                float angleIncrement = 360f / polygonSides;
                float centerDist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);

                incr = 0;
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
            inputBuffer = "";

        } catch (Exception e) {
            // An exception thrown before mode++ leaves the step unchanged, so the next tap repeats
            // it. One thrown after it leaves the mode advanced.
            showMessage(errorCode);
        }
    }

    private void handleCircleCenterTap(float x, float y) {
        // In modes 309 and 310, slot 0 is the center and slot 1 is a point on the circle.
        int currentPoint = mode - 309;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            mode++;
            // After the second tap, the circle is built from the center and the rim point.
            if (mode > 310) {
                drawing.addShape(
                        new Shape(2, layers.activeLayer,
                                pointXs[0], pointYs[0], pointXs[1], pointYs[1])
                );
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 309;
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
                inputBuffer = "";
                return;
            }
            showMessage(context.getString(R.string.SB_CIRCLE_CR_2));
            inputBuffer = "";

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

    /**
     * Follows the pointer for the two-point circle (modes 311 and 312) without advancing the mode.
     */
    private void handleCircle2PFirstTap(float x, float y) {
        int currentPoint = mode - 311;
        float[] snap;
        float dist;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, pAngle);
            }
            // Slot 2 holds the midpoint for the preview. The readout is the full span times
            // unitScale, so points (0,0) and (10,0) with unitScale 1 give a midpoint of (5,0) and
            // show 10.
            if (currentPoint > 0) {
                pointXs[2] = (pointXs[0] + pointXs[1]) * 0.5f;
                pointYs[2] = (pointYs[0] + pointYs[1]) * 0.5f;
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
            showMessage(errorCode);
        }

    }

    private void handleCircle2PSecondTap(float x, float y) {
        int currentPoint = mode - 311;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, pAngle);
                pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, pAngle);
            }

            mode++;
            // After the second point, the circle is committed and the mode returns to 311.
            if (mode > 312) {
                pointXs[2] = (pointXs[0] + pointXs[1]) * 0.5f;
                pointYs[2] = (pointYs[0] + pointYs[1]) * 0.5f;
                // The center is the midpoint and the rim is point 1, so the radius is half the
                // distance between the two taps.
                drawing.addShape(
                        new Shape(2, layers.activeLayer,
                                pointXs[2], pointYs[2], pointXs[1], pointYs[1])
                );
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 311;
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
                inputBuffer = "";
                return;
            }
            showMessage(context.getString(R.string.SB_CIRCLE_2P_2));
            inputBuffer = "";

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

    /**
     * Follows the pointer while an arc is picked through three points (modes 313 to 315), showing
     * its radius and angle once three points exist.
     */
    private void handleArcStartTap(float x, float y) {
        int currentPoint = mode - 313;
        float[] snap;
        float r;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            // Here the fixed length is measured from the previous point, not from slot 0.
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[currentPoint - 1], pointYs[currentPoint - 1],
                        pointXs[currentPoint], pointYs[currentPoint]);
                pointXs[currentPoint] = pointXs[currentPoint - 1] + Geometry.polarX(snapAngle, pAngle);
                pointYs[currentPoint] = pointYs[currentPoint - 1] + Geometry.polarY(snapAngle, pAngle);
            }
            // Once a third point exists, slot 3 takes the center of the circle through all three.
            // If circleCenter returns null, slot 3 keeps whatever it held before.
            if (currentPoint > 1) {
                float[] center = Geometry.circleCenter(
                        pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1],
                        pointXs[2], pointYs[2]
                );
                if (center != null) {
                    pointXs[3] = center[0];
                    pointYs[3] = center[1];
                }
                r = unitScale * Geometry.distance(
                        pointXs[3], pointYs[3],
                        pointXs[0], pointYs[0]
                );
                float[] angle = Geometry.arcAngles(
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
            showMessage(errorCode);
        }
    }

    private void handleArcEndTap(float x, float y) {
        int currentPoint = mode - 313;
        float[] snap, center;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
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
            if (snapAngle > 0) {
                float pAngle = Geometry.angle(pointXs[currentPoint - 1], pointYs[currentPoint - 1],
                        pointXs[currentPoint], pointYs[currentPoint]);
                pointXs[currentPoint] = pointXs[currentPoint - 1] + Geometry.polarX(snapAngle, pAngle);
                pointYs[currentPoint] = pointYs[currentPoint - 1] + Geometry.polarY(snapAngle, pAngle);
            }

            mode++;
            // Once the third point is placed, the arc is built from the three points plus the
            // center in slot 3.
            if (mode > 315) {
                center = Geometry.circleCenter(
                        pointXs[0], pointYs[0],
                        pointXs[1], pointYs[1],
                        pointXs[2], pointYs[2]
                );
                // Three collinear points have no circle through them
                if (center != null) {
                    pointXs[3] = center[0];
                    pointYs[3] = center[1];
                    arcCenterX = pointXs[2];
                    arcCenterY = pointYs[2];
                    arcDefined = true;
                    drawing.addShape(
                            new Shape(layers.activeLayer,
                                    pointXs[0], pointYs[0], pointXs[1], pointYs[1],
                                    pointXs[2], pointYs[2], pointXs[3], pointYs[3])
                    );
                    history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                    showMessage(context.getString(R.string.SB_ARC_1));

                } else {
                    showMessage(context.getString(R.string.SB_ARC_ERROR));
                }
                // The drawing is cancelled and the mode reset on both outcomes, so a failed arc
                // starts over at its first point.
                cancelDrawing();
                mode = 313;
                snapAngle = 0;
                inputBuffer = "";
                return;
            }
            if (mode == 314) {
                showMessage(context.getString(R.string.SB_ARC_2));
            } else if (mode == 315) {
                showMessage(context.getString(R.string.SB_ARC_3));
            }
            // The length lock applies to one placed point only.
            snapAngle = 0;
            inputBuffer = "";

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

    /**
     * Puts the pending shape's first point at the tap, snaps it, and commits the shape as one
     * undoable step. Mode 1 ends the placement.
     */
    private void handleShapePlaceTap(float x, float y) {
        pendingShape.xCoords[0] = x;
        pendingShape.yCoords[0] = y;
        snapFirstPoint();
        drawing.addShape(pendingShape);
        history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
        showMessage(index);
        mode = 1;
    }

    /**
     * Follows the same steps as handleShapePlaceTap.
     */
    private void handleShapeRepeatTap(float x, float y) {
        pendingShape.xCoords[0] = x;
        pendingShape.yCoords[0] = y;
        snapFirstPoint();
        drawing.addShape(pendingShape);
        history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
        showMessage(index);
        mode = 1;
    }

    /**
     * The units tool picks two reference points in modes 300 and 301. This handler only follows
     * the pointer.
     */
    private void handleUnitsPointTap(float x, float y) {
        int currentPoint = mode - 300;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                // This tool has no angle snap: when nothing snaps, the raw position is kept.
                pointXs[currentPoint] = (x / scale) + viewport.left;
                pointYs[currentPoint] = (y / scale) + viewport.top;
            }

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

    private void handleUnitsTap(float x, float y) {
        int currentPoint = mode - 300;
        float[] snap;
        try {
            if (currentPoint > 0) {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        pointXs[currentPoint - 1], pointYs[currentPoint - 1]);

            } else {
                snap = computeBounds((x / scale) + viewport.left, (y / scale) + viewport.top,
                        -9999999.0f, -9999999.0f);
            }
            if (snap != null) {
                pointXs[currentPoint] = snap[0];
                pointYs[currentPoint] = snap[1];

            } else {
                pointXs[currentPoint] = (x / scale) + viewport.left;
                pointYs[currentPoint] = (y / scale) + viewport.top;
            }
            // After the first point the mode is 301. After the second it is 302, and
            // notifyError(1) runs before the prompt.
            mode++;
            if (mode == 301) {
                showMessage(context.getString(R.string.SB_UNITS_2));

            } else if (mode == 302) {
                notifyError(1);
                showMessage(context.getString(R.string.SB_UNITS_3));
            }

        } catch (Exception e) {
            showMessage(errorCode);
        }
    }

}
