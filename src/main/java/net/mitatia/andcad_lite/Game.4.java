package net.mitatia.andcad_lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Objects;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

// Drawing view: turns touched and typed positions into the steps of the drawing modes,
// placing shape points, moving, copying, rotating and scaling the selection, and
// building polylines, arcs and polygons.
public class Game extends SurfaceView implements SurfaceHolder.Callback {
    ShapeDocument drawing;
    UndoHistory history;
    public LayerTable layers;
    private int copyCount;
    public int errorCode;
    public float gridSpacing;
    protected float viewHeight;
    protected float viewWidth;
    private float[] anchors;
    String imagePath;
    private PointF anchor,
            anchor2,
            anchorPoint;
    float scale,
            unitScale;
    Point origin;
    Rect viewport;
    Context context;
    Bitmap image;

    private int[] colors;
    public int mode;
    private float arcCenterX,
            arcCenterY;
    private boolean arcDefined;
    private String inputBuffer;
    /**
     * These are the pending input points. colors runs parallel to them, so every removal shrinks
     * all three.
     */
    private float[] pointXs, pointYs;
    private float snapAngle;
    private int polygonSides;
    private Shape currentShape;

    /**
     * Converts the touch to drawing coordinates and stores it as an offset from anchor, snapped
     * when computeBounds returns a point. Any exception switches to the tool in errorCode.
     */
    private void beginDrag(float f, float f2) {
        try {
            float x = (f / scale) + viewport.left,
                    y = (f2 / scale) + viewport.top;

            float[] snapped = computeBounds(x, y, anchor.x, anchor.y);
            if (snapped != null)
                anchorPoint = new PointF(snapped[0] - anchor.x, snapped[1] - anchor.y);
            else
                anchorPoint = new PointF(x - anchor.x, y - anchor.y);
        } catch (Exception e) {
            setTool(errorCode);
        }
    }

    /**
     * Pans the view by the travel since anchor. With createFlag, the old origin and scale are
     * first pushed to history so the pan can be undone.
     */
    private void beginDragMode(float f, float f2, boolean createFlag) {
        try {

            if (createFlag)
                history.push(new Command(Objects.requireNonNull(history), origin.x, origin.y, scale));

            // The screen distance is divided by scale and cut to whole units: a 50 pixel drag at
            // scale 2 moves the origin by 25.
            origin.x -= (int) ((f - anchor.x) / scale);
            origin.y -= (int) ((f2 - anchor.y) / scale);

            viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth),
                    (int) (origin.y + viewHeight));

        } catch (Exception e) {
            setTool(errorCode);
        }
    }

    // Reads the saved view header: "[VIEWBASE]" is followed by the origin and the zoom,
    // "[IMAGE]" or "[CAMERA IMAGE]" by the path of the background image.
    static void loadViewHeader(Game game, String s) {
        // An empty string still yields one line, so the loop runs once. Three lines must follow
        // [VIEWBASE] and one must follow an image tag, or the read throws
        // ArrayIndexOutOfBoundsException. A later image tag replaces an earlier one.
        String[] lines = s.split("\n");
        int i = 0;
        do {
            if (lines[i].compareToIgnoreCase("[VIEWBASE]") == 0) {
                // Origin values are parsed as floats and cut to ints.
                game.origin.x = (int) Float.parseFloat(lines[i + 1]);
                game.origin.y = (int) Float.parseFloat(lines[i + 2]);
                game.scale = Float.parseFloat(lines[i + 3]);
                game.viewport = new Rect(game.origin.x, game.origin.y,
                        (int) ((game.viewWidth + game.origin.x) / game.scale),
                        (int) ((game.viewHeight + game.origin.y) / game.scale));
                i += 4;
            } else if (lines[i].compareToIgnoreCase("[IMAGE]") != 0 && lines[i].compareToIgnoreCase("[CAMERA IMAGE]") != 0) {
                i++;
            } else {
                game.imagePath = lines[i + 1];
                game.image = BitmapLoader.load(lines[i + 1]);
                i += 2;
            }
        } while (i < lines.length);
    }

    // offsets[0] tells how offsets[1] and offsets[2] were entered; they are turned into an
    // absolute position and handed to the step of the current mode.
    private void applyOffset(float[] offsets) {
        boolean turnOff;

        // Types: 1 is absolute, 2 an offset from the last point, 4 polar from zero and 5 polar
        // from the last point. 6 and 7 carry an angle or a factor in offsets[1]. A lone value
        // (type 3) outside modes 310 and 321 only sets snapAngle and runs no step; in those two
        // modes it is a radius.
        if (offsets[0] == 3.0f && mode != 310 && mode != 321) {
            snapAngle = offsets[1] / unitScale;
            inputBuffer = "";

        } else {

            if (offsets[0] == 5.0f) {
                // With no pending points, relative and polar entry start from arcCenterX/Y, which
                // the line and arc steps set to their end point.
                if (pointXs != null) {
                    float x = pointXs[pointXs.length - 1] + Geometry.polarX(offsets[1] / unitScale, offsets[2]),
                            y = pointYs[pointXs.length - 1] + Geometry.polarY(offsets[1] / unitScale, offsets[2]);
                    offsets[1] = x;
                    offsets[2] = y;
                } else {
                    float x = arcCenterX + Geometry.polarX(offsets[1] / unitScale, offsets[2]),
                            y = arcCenterY + Geometry.polarY(offsets[1] / unitScale, offsets[2]);
                    offsets[1] = x;
                    offsets[2] = y;
                }
            } else if (offsets[0] == 4.0f) {
                float x = Geometry.polarX(offsets[1] / unitScale, offsets[2]),
                        y = Geometry.polarY(offsets[1] / unitScale, offsets[2]);
                offsets[1] = x;
                offsets[2] = y;
            } else if (offsets[0] == 2.0f) {
                if (pointXs != null) {
                    offsets[1] = offsets[1] / unitScale + pointXs[pointXs.length - 1];
                    offsets[2] = offsets[2] / unitScale + pointYs[pointXs.length - 1];
                } else {
                    offsets[1] = offsets[1] / unitScale + arcCenterX;
                    offsets[2] = offsets[2] / unitScale + arcCenterY;
                }
            } else if (offsets[0] == 1.0f) {
                // Lengths are divided by unitScale to reach drawing units: with unitScale 10, an
                // entry of 25 becomes 2.5. Angles in offsets[2] are left as typed.
                offsets[1] = offsets[1] / unitScale;
                offsets[2] = offsets[2] / unitScale;
            } else if (offsets[0] == 3.0f) {
                offsets[1] = offsets[1] / unitScale;
            }

            if (mode == 305) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_LINE_2));
                mode = 306;
            } else if (mode == 306) {
                arcCenterX = offsets[1];
                arcCenterY = offsets[2];
                arcDefined = true;
                drawing.addShape(new Shape(0, layers.current, pointXs[0], pointYs[0], offsets[1], offsets[2]));
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 305;
                showMessage(context.getString(R.string.SB_LINE_1));
            } else if (mode == 307) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_RECT_2));
                mode = 308;
            } else if (mode == 308) {
                // Corners run first point, (x2,y1), second point, (x1,y2), so the two entered
                // points are opposite corners.
                float[] rx = {pointXs[0], offsets[1], offsets[1], pointXs[0]},
                        ry = {pointYs[0], pointYs[0], offsets[2], offsets[2]};
                Shape s = new Shape(layers.current, 4, rx, ry, null, true);
                drawing.addShape(s);
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 307;
                showMessage(context.getString(R.string.SB_RECT_1));
            } else if (mode == 309) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_CIRCLE_CR_2));
                mode = 310;
            } else if (mode == 310) {
                if (offsets[0] == 3.0f) {
                    // A lone value is the radius, so the rim point is placed that far right of the
                    // center.
                    drawing.addShape(new Shape(2, layers.current, pointXs[0], pointYs[0], pointXs[0] + offsets[1], pointYs[0]));
                } else {
                    drawing.addShape(new Shape(2, layers.current, pointXs[0], pointYs[0], offsets[1], offsets[2]));
                }
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 309;
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
            } else if (mode == 311) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_CIRCLE_2P_2));
                mode = 312;
            } else if (mode == 312) {
                // The midpoint is the center and the second point lies on the rim: (0,0) and (4,2)
                // give center (2,1).
                float midX = (pointXs[0] + offsets[1]) * 0.5f,
                        midY = (pointYs[0] + offsets[2]) * 0.5f;
                drawing.addShape(new Shape(2, layers.current, midX, midY, offsets[1], offsets[2]));
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 311;
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
            } else if (mode == 316) {
                drawing.addShape(new Shape(layers.current, offsets[1], offsets[2]));
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                showMessage(context.getString(R.string.SB_POINT_1));
            } else if (mode == 317) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_POLYGON_2));
                mode = 318;
            } else if (mode == 318) {
                finishPolygon(offsets[1], offsets[2]);
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 317;
                showMessage(context.getString(R.string.SB_POLYGON_1));
            } else if (mode == 319) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_POLYSTAR_2));
                mode = 320;
            } else if (mode == 320) {
                float startAngle = Geometry.angleOf(pointXs[0], pointYs[0], offsets[1], offsets[2]),
                        rise = startAngle;
                float delta = 360 / (float) polygonSides,
                        radius = Geometry.distance(pointXs[0], pointYs[0], offsets[1], offsets[2]);
                // Each outer vertex is added twice. This gives the center at index 0, outer points
                // at odd indices and placeholders at even ones, which mode 321 overwrites with
                // inner points. With 5 sides the list holds 11 points.
                for (int temp = 0, n = 1; n <= polygonSides * 2; n += 2, temp++) {
                    float x = pointXs[0] + Geometry.polarX(radius, (temp * delta) + rise),
                            y = pointYs[0] + Geometry.polarY(radius, (temp * delta) + rise);
                    addPoint(x, y, 7);
                    addPoint(x, y, 7);
                }
                showMessage(context.getString(R.string.SB_POLYSTAR_3));
                mode = 321;
            } else if (mode == 321) {
                Log.d("DEBUG", "here");
                // The radius is offsets[1] as converted above; for a lone value (type 3) that is
                // the typed length divided by unitScale.
                float delta = 360 / (float) polygonSides,
                        rise = Geometry.angleOf(pointXs[0], pointYs[0], pointXs[1], pointYs[1]) + 0.5f * delta,
                        radius = offsets[1];
                // Inner points sit half a step past each outer one. With 5 sides delta is 72, so
                // they fall at start+36, start+108 and so on.
                for (int temp = 0, n = 2; n <= polygonSides * 2; n += 2, temp++) {
                    float x = pointXs[0] + Geometry.polarX(radius, (temp * delta) + rise),
                            y = pointYs[0] + Geometry.polarY(radius, (temp * delta) + rise);
                    pointXs[n] = x;
                    pointYs[n] = y;
                }
                float[] rx = new float[polygonSides * 2],
                        ry = new float[polygonSides * 2];
                // Copies indices 1 to 2*polygonSides and skips the center, so the outline
                // alternates outer and inner points.
                for (int temp = 0, n = 0; n < polygonSides * 2; temp++, n++) {
                    rx[n] = pointXs[temp + 1];
                    ry[n] = pointYs[temp + 1];
                }
                Shape s = new Shape(layers.current, polygonSides * 2, rx, ry, null, true);
                drawing.addShape(s);
                history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                cancelDrawing();
                mode = 319;
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            } else if (mode == 313) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_ARC_2));
                mode = 314;
            } else if (mode == 314) {
                addPoint(offsets[1], offsets[2], 7);
                showMessage(context.getString(R.string.SB_ARC_3));
                mode = 315;
            } else if (mode == 315) {
                // On a null center the error is shown, and the three points are dropped either
                // way.
                float[] center = Geometry.solveArc(pointXs[0], pointYs[0], pointXs[1], pointYs[1], offsets[1], offsets[2]);
                if (center != null) {
                    arcCenterX = offsets[1];
                    arcCenterY = offsets[2];
                    arcDefined = true;
                    drawing.addShape(new Shape(layers.current,
                            pointXs[0], pointYs[0], pointXs[1], pointYs[1], offsets[1], offsets[2],
                            center[0], center[1]));
                    history.push(new Command(Objects.requireNonNull(history), drawing.shapes.size() - 1));
                    showMessage(context.getString(R.string.SB_ARC_1));
                } else
                    showMessage(context.getString(R.string.SB_ARC_ERROR));
                cancelDrawing();
                mode = 313;
            } else if (mode == 322) {
                int ndx = 0;
                if (pointXs != null)
                    ndx = pointXs.length;
                // ndx is the index the new point takes in pointXs; the first point also starts a
                // new type 7 shape.
                if (ndx == 0)
                    currentShape = new Shape(7, layers.current);
                addPoint(offsets[1], offsets[2], 7);
                currentShape.addPoint(pointXs[ndx], pointYs[ndx]);
                showMessage(context.getString(R.string.SB_POLY_LINE_2));
            } else if (mode == 323) {
                currentShape.addPoint(offsets[1], offsets[2]);
                int n = currentShape.count - 1;
                // n - 2 must be at least 0, so the shape needs two earlier vertices besides the
                // one just added. The previous segment's bulge is read from there.
                float[] t = Shape.tangentPoints(currentShape.xs[n - 2], currentShape.ys[n - 2], currentShape.xs[n - 1], currentShape.ys[n - 1], currentShape.bulges[n - 2], currentShape.xs[n], currentShape.ys[n]);
                currentShape.bulges[n - 1] = Shape.bulgeOf(currentShape.xs[n - 1], currentShape.ys[n - 1], t[0], t[1], currentShape.xs[n], currentShape.ys[n]);
                // A zero bulge drops the middle input point
                if (currentShape.bulges[n - 1] == 0f) {
                    pointXs[n - 1] = pointXs[n];
                    pointYs[n - 1] = pointYs[n];
                    colors[n - 1] = colors[n];
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                }
                showMessage(context.getString(R.string.SB_POLY_ARC1_2));
            } else if (mode == 324) {
                int i = 0;
                if (pointXs != null)
                    i = pointXs.length;

                addPoint(offsets[1], offsets[2], 7);
                // The first point only opens the shape; later points in this mode are through
                // points, and mode 325 takes the end.
                if (i == 0) {
                    currentShape = new Shape(7, layers.current);
                    currentShape.addPoint(pointXs[i], pointYs[i]);
                    mode = 324;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_2));
                } else {
                    mode = 325;
                    showMessage(context.getString(R.string.SB_POLY_ARC2_3));
                }
            } else if (mode == 325) {
                addPoint(offsets[1], offsets[2], 7);
                currentShape.addPoint(offsets[1], offsets[2]);
                int i = pointXs.length - 1;
                int n = currentShape.count - 1;
                // The bulge comes from the last three input points: previous end, through point
                // and new end. pointXs keeps through points, so its indices run ahead of the
                // shape's.
                currentShape.bulges[n - 1] = Shape.bulgeOf(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                // A zero bulge drops the middle input point
                if (currentShape.bulges[n - 1] == 0f) {
                    pointXs[i - 1] = pointXs[i];
                    pointYs[i - 1] = pointYs[i];
                    colors[i - 1] = colors[i];
                    pointXs = MeasureUtils.resizeFloatArray(pointXs, pointXs.length - 1);
                    pointYs = MeasureUtils.resizeFloatArray(pointYs, pointYs.length - 1);
                    colors = MeasureUtils.resizeIntArray(colors, colors.length - 1);
                }
                mode = 324;
                showMessage(context.getString(R.string.SB_POLY_ARC2_2));
            } else if (mode == 100 || mode == 102) {
                // The base point is added twice; the second copy holds the place of the target.
                // mode++ moves 100 to 101 and 102 to 103.
                copyCount = 0;
                addPoint(offsets[1], offsets[2], 7);
                addPoint(offsets[1], offsets[2], 7);
                if (mode == 100)
                    showMessage(context.getString(R.string.SB_MOVE_2));
                if (mode == 102)
                    showMessage(context.getString(R.string.SB_COPY_2));
                mode++;
            } else if (mode == 101) {
                int i;
                // The array is sized by selectedHandles but filled from selectedIndices, so the
                // latter must hold at least as many entries.
                int[] a = new int[drawing.selectedHandles.size()];
                for (i = 0; i < drawing.selectedHandles.size(); i++)
                    a[i] = (Integer) drawing.selectedIndices.get(i);
                // length - 2 is the base point. The move is the distance from it to the entered
                // point, and it is recorded before the shapes move.
                i = pointXs.length - 2;
                history.push(new Command(Objects.requireNonNull(history), a, offsets[1] - pointXs[i], offsets[2] - pointYs[i]));
                drawing.moveAll(offsets[1] - pointXs[i], offsets[2] - pointYs[i]);
                redrawAllShapes();
                mode = 100;
                showMessage(context.getString(R.string.SB_MOVE_1));
            } else if (mode == 103) {
                // Copy stays in mode 103, so each entry places another copy from the same base,
                // each with its own history entry.
                int i = pointXs.length - 2;
                int[] a = drawing.duplicateSelected(offsets[1] - pointXs[i], offsets[2] - pointYs[i]);
                history.push(new Command(Objects.requireNonNull(history), 8, a));
                copyCount++;
                showMessage(context.getString(R.string.SB_COPY_2));
            } else if (mode == 104 || mode == 107) {
                addPoint(offsets[1], offsets[2], 7);
                if (mode == 104)
                    showMessage(context.getString(R.string.SB_ROTATE_2));
                if (mode == 107)
                    showMessage(context.getString(R.string.SB_SCALE_2));
                mode++;
            } else if (mode == 105) {
                if (offsets[0] == 6.0f) {
                    // A typed angle becomes two points 20 units from the center: a reference along
                    // angle 0 and a target along the typed angle. The rotation then equals that
                    // angle. After the first addPoint, length - 2 points to the center.
                    addPoint(pointXs[pointXs.length - 1] + 20.0f, pointYs[pointXs.length - 1], 7);
                    addPoint(pointXs[pointXs.length - 2] + Geometry.polarX(20.0f, offsets[1]),
                            pointYs[pointXs.length - 2] + Geometry.polarY(20.0f, offsets[1]), 7);
                    int[] a = new int[drawing.selectedHandles.size()];
                    for (int o = 0; o < drawing.selectedHandles.size(); o++)
                        a[o] = (Integer) drawing.selectedIndices.get(o);
                    int i = pointXs.length - 1;
                    float[] p = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                    history.push(new Command(Objects.requireNonNull(history), 9, a, pointXs[i - 2], pointYs[i - 2], p));
                    drawing.transformAll(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                    redrawAllShapes();
                    mode = 104;
                    showMessage(context.getString(R.string.SB_ROTATE_1));
                } else {
                    addPoint(offsets[1], offsets[2], 7);
                    int i = pointXs.length - 1;
                    // A reference point on the center gives no direction, so the step is undone.
                    // Otherwise the point is added again as the target that mode 106 fills.
                    if (Geometry.distance(pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]) > 0f) {
                        addPoint(pointXs[i], pointYs[i], 7);
                        mode = 106;
                        showMessage(context.getString(R.string.SB_ROTATE_3));
                    } else {
                        undo();
                        showMessage(context.getString(R.string.SB_ROTATE_ERROR));
                    }
                }
            } else if (mode == 106) {
                turnOff = false;
                int o = 0;

                if (offsets[0] == 6.0f) {
                    turnOff = true;
                    o = 20;
                }

                // i - 2 is the center, i - 1 the reference and i the target. The target slot is
                // overwritten, not appended.
                int i = pointXs.length - 1;
                if (turnOff) {
                    float theta = pointXs[i - 2] + Geometry.polarX(o, offsets[1]);
                    float tau = pointYs[i - 2] + Geometry.polarY(o, offsets[1]);
                    pointXs[i] = theta;
                    pointYs[i] = tau;
                } else {
                    pointXs[i] = offsets[1];
                    pointYs[i] = offsets[2];
                }
                int[] a = new int[drawing.selectedHandles.size()];
                for (o = 0; o < drawing.selectedHandles.size(); o++)
                    a[o] = (Integer) drawing.selectedIndices.get(o);
                float[] p = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                history.push(new Command(Objects.requireNonNull(history), 9, a, pointXs[i - 2], pointYs[i - 2], p));
                drawing.transformAll(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                redrawAllShapes();
                mode = 104;
                showMessage(context.getString(R.string.SB_ROTATE_1));
            } else if (mode == 108) {

                if (offsets[0] == 7.0f) {
                    // Zero or negative factors are refused.
                    if (offsets[1] > 0f) {
                        int o = 100;
                        // A typed factor becomes a reference 100 units right of the center and a
                        // target 100 times the factor right of it. A factor of 1.5 puts them at
                        // +100 and +150. The factor is not divided by unitScale.
                        addPoint(pointXs[pointXs.length - 1] + o, pointYs[pointXs.length - 1], 7);
                        addPoint(pointXs[pointXs.length - 2] + (o * offsets[1]), pointYs[pointXs.length - 2], 7);
                        int i = pointXs.length - 1;
                        int[] a = new int[drawing.selectedHandles.size()];
                        for (o = 0; o < drawing.selectedHandles.size(); o++)
                            a[o] = (Integer) drawing.selectedIndices.get(o);
                        float[] p = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                        history.push(new Command(Objects.requireNonNull(history), 10, a, pointXs[i - 2], pointYs[i - 2], p));
                        drawing.transformSelected(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                        redrawAllShapes();
                        mode = 107;
                        showMessage(context.getString(R.string.SB_SCALE_1));
                    } else {
                        undo();
                        showMessage(context.getString(R.string.SB_SCALE_ERROR));
                    }
                } else {
                    addPoint(offsets[1], offsets[2], 7);
                    int i = pointXs.length - 1;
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
                int i = pointXs.length - 1;
                if (offsets[0] == 7.0f) {
                    if (offsets[1] > 0f) {
                        // The target goes offsets[1]/unitScale to the right of the center, so the
                        // typed value becomes the center-to-target distance.
                        pointXs[i] = pointXs[i - 2] + (offsets[1] / unitScale);
                        pointYs[i] = pointYs[i - 2];
                    } else {
                        undo();
                        showMessage(context.getString(R.string.SB_SCALE_ERROR));
                    }
                } else {
                    pointXs[i] = offsets[1];
                    pointYs[i] = offsets[2];
                }
                int[] a = new int[drawing.selectedHandles.size()];
                for (i = 0; i < drawing.selectedHandles.size(); i++)
                    a[i] = (Integer) drawing.selectedIndices.get(i);
                // The loop above reused i, so it is reset before the last three points are read.
                i = pointXs.length - 1;
                float[] p = {pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]};
                history.push(new Command(Objects.requireNonNull(history), 10, a, pointXs[i - 2], pointYs[i - 2], p));
                drawing.transformSelected(pointXs[i - 2], pointYs[i - 2], pointXs[i - 1], pointYs[i - 1], pointXs[i], pointYs[i]);
                redrawAllShapes();
                mode = 107;
                showMessage(context.getString(R.string.SB_SCALE_1));
            }

            // The typed text is cleared after every step.
            inputBuffer = "";
        }
    }

}
