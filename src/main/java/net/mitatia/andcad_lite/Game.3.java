package net.mitatia.andcad_lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

public class Game extends SurfaceView implements SurfaceHolder.Callback {

    ShapeDocument drawing;
    public int mode;
    public int index;
    public int[][] settings;
    public LayerTable layers;
    private PaintPalette colorProvider;

    // UI Utilities
    private Bitmap cursorBitmap;
    private int decimalPlaces;
    private int dimUnits;
    float unitScale;
    private float textSize;
    private float dotRadius;

    private Paint paint;
    private boolean dragActive;
    private boolean hideDimText;
    private float lastDistance;

    Rect viewport;  // Visible area of the drawing in drawing units
    float scale;    // Defines the number of screen pixels per drawing unit

    /**
     * Render an individual shape onto the canvas
     *
     * @param canvas Canvas to draw the shape on
     * @param shape  The shape to draw
     * @param dx     The horizontal offset of the shape
     * @param dy     The vertical offset of the shape
     */
    private void drawElement(Canvas canvas, Shape shape, float dx, float dy) {
        if (shape.type == 0) {  // Draw line
            // Screen position is (drawing coordinate + offset - viewport origin) * scale. For
            // example, x 12, dx 0, viewport.left 10 and scale 4 give 8 px.
            canvas.drawLine((shape.x[0] + dx - viewport.left) * scale,
                    (shape.y[0] + dy - viewport.top) * scale,
                    (shape.x[1] + dx - viewport.left) * scale,
                    (shape.y[1] + dy - viewport.top) * scale, paint);

        } else if (shape.type == 8) {
            // The radius is lastDistance in pixels and is not multiplied by scale.
            canvas.drawCircle((shape.x[0] + dx - viewport.left) * scale,
                    (shape.y[0] + dy - viewport.top) * scale, lastDistance, colorProvider.fillPaint(layers.getColor(shape.layer)));

        } else if (shape.type == 7) {  // Draw polyline
            // The path is already scaled, so the viewport and offset shift must be scaled too.
            Path p = shape.toPath(scale);
            p.offset((-1 * viewport.left + dx) * scale, (-1 * viewport.top + dy) * scale);
            canvas.drawPath(p, paint);

        } else if (shape.type == 2) {  // Draw circle
            canvas.drawCircle((shape.x[0] + dx - viewport.left) * scale,
                    (shape.y[0] + dy - viewport.top) * scale, shape.radius() * scale, paint);

        } else if (shape.type == 5) {  // Draw text
            canvas.drawText(shape.text, (shape.x[0] + dx - viewport.left) * scale,
                    (shape.y[0] + dy - viewport.top) * scale,
                    colorProvider.textPaint(layers.getColor(shape.layer), shape.size * scale, Paint.Align.CENTER));

        } else if (shape.type == 4) {  // Draw arc

            // A null bounds skips the arc. arcAngles takes the center (x[3], y[3]) first, then
            // start, end and mid points.
            RectF bounds = shape.bounds(scale);
            if (bounds != null) {
                bounds.offset((-1 * viewport.left + dx) * scale, (-1 * viewport.top + dy) * scale);
                float[] coords = Shape.arcAngles(shape.x[3], shape.y[3], shape.x[0], shape.y[0], shape.x[1], shape.y[1], shape.x[2], shape.y[2]);
                canvas.drawArc(bounds, coords[0], coords[1], false, paint);
            }

        } else if (shape.type == 6) {  // Render cursor bitmap
            // The bitmap is centered on the point and keeps its pixel size at every zoom level.
            canvas.drawBitmap(cursorBitmap, (shape.x[0] + dx - viewport.left) * scale - cursorBitmap.getWidth() * 0.5f,
                    (shape.y[0] + dy - viewport.top) * scale - cursorBitmap.getHeight() * 0.5f, null);

        } else if (shape.type == 9) {  // Draw horizontal or vertical dimension

            float offsetY = 0.0f;
            float offsetX;
            float size = textSize;

            // Text size is in screen pixels, but while dragging it is multiplied by scale like the
            // geometry.
            if (dragActive) {
                size *= scale;
            }

            // The vertical case measures the y difference, and a horizontal dimension replaces it
            // with the x difference. unitScale converts drawing units to displayed units.
            String measure = MeasureUtils.formatMeasure(Math.abs(shape.y[0] - shape.y[1]) * unitScale, decimalPlaces, dimUnits);

            if (shape.horizontal == true) {
                measure = MeasureUtils.formatMeasure(Math.abs(shape.x[0] - shape.x[1]) * unitScale, decimalPlaces, dimUnits);
            }

            // Extension and dimension lines are only drawn when not hidden
            if (hideDimText == false) {
                // Extension lines run vertically from each measured point to the dimension line at
                // y[2].
                if (shape.horizontal) {
                    canvas.drawLine((shape.x[0] + dx - viewport.left) * scale, (shape.y[0] + dy - viewport.top) * scale,
                            (shape.x[0] + dx - viewport.left) * scale, (shape.y[2] + dy - viewport.top) * scale, paint);
                    canvas.drawLine((shape.x[1] + dx - viewport.left) * scale, (shape.y[1] + dy - viewport.top) * scale,
                            (shape.x[1] + dx - viewport.left) * scale, (shape.y[2] + dy - viewport.top) * scale, paint);

                    // A dotRadius of 0 or less turns off the end dots.
                    if (dotRadius > 0) {
                        canvas.drawCircle((shape.x[0] + dx - viewport.left) * scale, (shape.y[2] + dy - viewport.top) * scale, dotRadius, colorProvider.fillPaint(layers.getColor(shape.layer)));
                        canvas.drawCircle((shape.x[1] + dx - viewport.left) * scale, (shape.y[2] + dy - viewport.top) * scale, dotRadius, colorProvider.fillPaint(layers.getColor(shape.layer)));
                    }


                    Rect bounds = PaintPalette.textBounds(size, measure, Paint.Align.CENTER);
                    bounds.offset((int) ((shape.x[2] + dx - viewport.left) * scale - bounds.width() * 0.5f),
                            (int) ((shape.y[2] + dy - viewport.top) * scale));
                    // Growing the box by 5 px on each side leaves a gap between the dimension line
                    // and the text.
                    bounds.inset(-5, -5);

                    float min = Math.min((shape.x[0] + dx - viewport.left) * scale,
                            (shape.x[1] + dx - viewport.left) * scale);
                    float max = Math.max((shape.x[0] + dx - viewport.left) * scale,
                            (shape.x[1] + dx - viewport.left) * scale);

                    // Text between the extension lines splits the dimension line around it. Text
                    // overlapping one end is pushed 10 px past that end, and the line is extended
                    // to min - 10 or max + 10. Text wider than the span is moved left of min.
                    if (bounds.left > min && bounds.right < max) {
                        canvas.drawLine(min, (shape.y[2] + dy - viewport.top) * scale, bounds.left,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        canvas.drawLine(max, (shape.y[2] + dy - viewport.top) * scale, bounds.right,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.right < min) {
                        canvas.drawLine(max, (shape.y[2] + dy - viewport.top) * scale, bounds.right,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.left > max) {
                        canvas.drawLine(min, (shape.y[2] + dy - viewport.top) * scale, bounds.left,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.left < min && bounds.right > min) {
                        offsetX = min - bounds.right - 10;
                        canvas.drawLine(max, (shape.y[2] + dy - viewport.top) * scale, min - 10,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                    } else if (bounds.right > max && bounds.left < max) {
                        offsetX = max - bounds.left + 10;
                        canvas.drawLine(min, (shape.y[2] + dy - viewport.top) * scale, max + 10,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                    } else {
                        offsetX = min - bounds.right - 10;
                        canvas.drawLine(max, (shape.y[2] + dy - viewport.top) * scale, min - 10,
                                (shape.y[2] + dy - viewport.top) * scale, paint);
                        offsetY = 0.0f;
                    }

                } else {
                    // Extension lines run horizontally from each measured point to the dimension
                    // line at x[2].
                    canvas.drawLine((shape.x[0] + dx - viewport.left) * scale, (shape.y[0] + dy - viewport.top) * scale,
                            (shape.x[2] + dx - viewport.left) * scale, (shape.y[0] + dy - viewport.top) * scale, paint);
                    canvas.drawLine((shape.x[1] + dx - viewport.left) * scale, (shape.y[1] + dy - viewport.top) * scale,
                            (shape.x[2] + dx - viewport.left) * scale, (shape.y[1] + dy - viewport.top) * scale, paint);

                    if (dotRadius > 0) {
                        canvas.drawCircle((shape.x[2] + dx - viewport.left) * scale, (shape.y[0] + dy - viewport.top) * scale, dotRadius, colorProvider.fillPaint(layers.getColor(shape.layer)));
                        canvas.drawCircle((shape.x[2] + dx - viewport.left) * scale, (shape.y[1] + dy - viewport.top) * scale, dotRadius, colorProvider.fillPaint(layers.getColor(shape.layer)));
                    }


                    Rect bounds = PaintPalette.textBounds(size, measure, Paint.Align.CENTER);
                    bounds.offset((int) ((shape.x[2] + dx - viewport.left) * scale - bounds.width() * 0.5f),
                            (int) ((shape.y[2] + dy - viewport.top) * scale));
                    bounds.inset(-5, -5);

                    float min = Math.min((shape.y[0] + dy - viewport.top) * scale,
                            (shape.y[1] + dy - viewport.top) * scale);
                    float max = Math.max((shape.y[0] + dy - viewport.top) * scale,
                            (shape.y[1] + dy - viewport.top) * scale);

                    if (bounds.top > min && bounds.bottom < max) {
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, min,
                                (shape.x[2] + dx - viewport.left) * scale, bounds.top + (0.3f * size), paint);
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, max,
                                (shape.x[2] + dx - viewport.left) * scale, bounds.bottom + (0.3f * size), paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.bottom < min) {
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, max,
                                (shape.x[2] + dx - viewport.left) * scale, bounds.bottom + (0.3f * size), paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.top > max) {
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, min,
                                (shape.x[2] + dx - viewport.left) * scale, bounds.top + (0.3f * size), paint);
                        offsetY = 0.0f;
                        offsetX = 0.0f;
                    } else if (bounds.top < min && bounds.bottom > min) {
                        offsetY = min - bounds.bottom - 10;
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, max,
                                (shape.x[2] + dx - viewport.left) * scale, min - 10, paint);
                        offsetX = 0.0f;
                    } else if (bounds.bottom > max && bounds.top < max) {
                        offsetY = max - bounds.top + 10;
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, min,
                                (shape.x[2] + dx - viewport.left) * scale, max + 10, paint);
                        offsetX = 0.0f;
                    } else {
                        offsetY = min - bounds.bottom - 10;
                        canvas.drawLine((shape.x[2] + dx - viewport.left) * scale, max,
                                (shape.x[2] + dx - viewport.left) * scale, min - 10, paint);
                        offsetX = 0.0f;
                    }
                }
            } else {
                // offsetX has no initializer, so every path must assign it. offsetY stays at its
                // initial 0.
                offsetX = 0.0f;
            }
           // The 0.3 * size baseline shift roughly centers the text on y[2]. The vertical branch
           // adds the same shift to its line ends.
           canvas.drawText(measure, offsetX + (shape.x[2] + dx - viewport.left) * scale, offsetY + ((shape.y[2] + dy - viewport.top) * scale + (0.3f * size)),
                    colorProvider.textPaint(layers.getColor(shape.layer), size, Paint.Align.CENTER));

        } else if (shape.type == 10) {  // Draw aligned dimension
            String measure = MeasureUtils.formatMeasure(Geometry.distance(shape.x[0], shape.y[0], shape.x[1], shape.y[1]) * unitScale, decimalPlaces, dimUnits);
            float size = textSize;
            if (dragActive) size *= scale;
            if (hideDimText == false) {
                Rect bounds = PaintPalette.textBounds(size, measure, Paint.Align.CENTER);
                // The text box is moved down by 0.4 of its height so it sits around the baseline
                // shift used at drawText.
                bounds.offset((int) ((shape.x[2] - viewport.left) * scale - bounds.width() * 0.5f),
                        (int) ((shape.y[2] - viewport.top) * scale + bounds.height() * 0.4f));
                bounds.inset(-5, -5);

                // The angle and distance from the point in points[0..1] to the text origin give
                // one vector. Adding it to both measured points gives the dimension line ends
                // toX/toY and altX/altY.
                float[] points = Geometry.arcPoints(shape.x[0], shape.y[0], shape.x[1], shape.y[1], shape.x[2], shape.y[2]);
                float arcAngle = Geometry.angle(points[0], points[1], shape.x[2], shape.y[2]);
                float distance = Geometry.distance(points[0], points[1], shape.x[2], shape.y[2]);
                float fromX = (shape.x[2] - viewport.left) * scale;
                float fromY = (shape.y[2] - viewport.top) * scale;
                float toX = (shape.x[0] + Geometry.offsetX(distance, arcAngle) - viewport.left) * scale;
                float toY = (shape.y[0] + Geometry.offsetY(distance, arcAngle) - viewport.top) * scale;
                float altX = (shape.x[1] + Geometry.offsetX(distance, arcAngle) - viewport.left) * scale;
                float altY = (shape.y[1] + Geometry.offsetY(distance, arcAngle) - viewport.top) * scale;
                // ax..ay is the x range and bx..by the y range of the dimension line in pixels.
                float ax = Math.min(toX, altX);
                float ay = Math.max(toX, altX);
                float bx = Math.min(toY, altY);
                float by = Math.max(toY, altY);

                // The split runs only when the text origin lies strictly inside the line's pixel
                // bounding box. For an exactly horizontal or vertical dimension line, one range
                // has zero width, so this test is always false and the else branch draws the line.
                if (fromX > ax && fromX < ay && fromY > bx && fromY < by) {
                    float[] endA = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.left, bounds.bottom, bounds.right, bounds.bottom);
                    float[] endB = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.left, bounds.top, bounds.right, bounds.top);
                    // The top and bottom edges of the text box are tried first. If either gives no
                    // crossing, the line is cut at the left and right edges instead.
                    if (endA == null || endB == null) {
                        endA = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.left, bounds.top, bounds.left, bounds.bottom);
                        endB = Geometry.segmentIntersection(toX, toY, altX, altY, bounds.right, bounds.top, bounds.right, bounds.bottom);
                    }
                    if (endA != null && endB != null) {
                        // Each cut point is paired with the nearer end of the line, so neither
                        // piece crosses the text box.
                        if (Geometry.distance(endA[0], endA[1], toX, toY) < Geometry.distance(endB[0], endB[1], toX, toY)) {
                            canvas.drawLine(toX, toY, endA[0], endA[1], paint);
                            canvas.drawLine(altX, altY, endB[0], endB[1], paint);
                        } else {
                            canvas.drawLine(toX, toY, endB[0], endB[1], paint);
                            canvas.drawLine(altX, altY, endA[0], endA[1], paint);
                        }
                    } else {
                        // With no crossings found, the full line is drawn under the text.
                        canvas.drawLine(toX, toY, altX, altY, paint);
                    }
                } else {
                    // Text to the left of the line's x range is reached from the far (larger x)
                    // end. The drawn line covers the whole dimension line and stops at the text
                    // box. The top and bottom edges are tried before the right edge.
                    if (fromX < ax) {
                        float x;
                        float y;
                        if (toX > altX) {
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
                            coords = Geometry.segmentIntersection(fromX, fromY, x, y, bounds.right, bounds.top, bounds.right, bounds.bottom);
                        }
                        canvas.drawLine(x, y, coords[0], coords[1], paint);
                    } else {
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
                        canvas.drawLine(x, y, coords[0], coords[1], paint);
                    }
                }

                // These are the extension lines from the measured points to the dimension line
                // ends.
                canvas.drawLine((shape.x[0] - viewport.left) * scale, (shape.y[0] - viewport.top) * scale, toX, toY, paint);
                canvas.drawLine((shape.x[1] - viewport.left) * scale, (shape.y[1] - viewport.top) * scale, altX, altY, paint);

                if (dotRadius > 0) {
                    canvas.drawCircle(toX, toY, dotRadius, colorProvider.fillPaint(layers.getColor(shape.layer)));
                    canvas.drawCircle(altX, altY, dotRadius, colorProvider.fillPaint(layers.getColor(shape.layer)));
                }
            }

            canvas.drawText(measure, (shape.x[2] - viewport.left) * scale, (shape.y[2] - viewport.top) * scale + (0.3f * size),
                    colorProvider.textPaint(layers.getColor(shape.layer), size, Paint.Align.CENTER));
        }
    }

    /**
     * Add user interaction handles to a given Shape
     *
     * @param shape Shape to add handles for
     */
    private void addHandles(Shape shape) {
        if (shape.type == 0) {
            // The last argument to addPoint is a handle kind. 5 marks defining points, 12 center
            // or move points, and 4 segment bulge points.
            addPoint(shape.x[0], shape.y[0], 5);  // Points for line start/end
            addPoint(shape.x[1], shape.y[1], 5);
            addPoint((shape.x[0] + shape.x[1]) * 0.5f, (shape.y[0] + shape.y[1]) * 0.5f, 12); // Midpoint handle

        } else if (shape.type == 7) {  // Points for the polyline points
            if (shape.count > 0) {
                for (int i = 0; i < shape.count; ++i) {
                    addPoint(shape.x[i], shape.y[i], 5);
                }
                if (shape.count > 1) {
                    for (int i = 1; i < shape.count; ++i) {
                        // bulges[i - 1] belongs to the segment from point i - 1 to point i. A
                        // closed polyline also uses bulges[count - 1] for the closing segment, so
                        // that array then needs count entries.
                        float[] point = Shape.bulgePoint(shape.x[i - 1], shape.y[i - 1], shape.x[i], shape.y[i], shape.bulges[i - 1]);
                        addPoint(point[0], point[1], 4);
                    }

                    if (shape.closed) {
                        float[] point = Shape.bulgePoint(shape.x[shape.count - 1], shape.y[shape.count - 1], shape.x[0], shape.y[0], shape.bulges[shape.count - 1]);
                        addPoint(point[0], point[1], 4);
                    }
                }
            }
        } else if (shape.type == 8) {
            addPoint(shape.x[0], shape.y[0], 12);
        } else if (shape.type == 2) {  // Points for the center and perimeter of circles
            addPoint(shape.x[0], shape.y[0], 12);
            addPoint(shape.x[1], shape.y[1], 5);
        } else if (shape.type == 4) {  // Points for the start, end, mid and center of arc
            addPoint(shape.x[0], shape.y[0], 5);
            addPoint(shape.x[1], shape.y[1], 5);
            addPoint(shape.x[2], shape.y[2], 5);
            addPoint(shape.x[3], shape.y[3], 12);

        } else if (shape.type == 5 || shape.type == 6) {  // Points for text origin
            addPoint(shape.x[0], shape.y[0], 12);
        } else if (shape.type == 9 || shape.type == 10) {  // Points for both ends and the text origin of dimensions
            addPoint(shape.x[0], shape.y[0], 5);
            addPoint(shape.x[1], shape.y[1], 5);
            addPoint(shape.x[2], shape.y[2], 5);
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
        float[] coord = {x, y};

        // Settings 12, 13 and 14 enable snapping to 90, 45 and 30 degree steps
        if (settings[12][1] == 1 || settings[13][1] == 1 || settings[14][1] == 1) {
            float angle = Geometry.angle(baseX, baseY, x, y);
            float value = 0.0f;
            float smallest;

            if (settings[12][1] == 1) {
                // 360 is listed so angles just below 360 snap to horizontal rather than to 270.
                // The comparison is a plain difference with no wrap-around.
                float[] orto = {0, 90, 180, 270, 360};
                smallest = 360;

                for (int i = 0; i < 5; ++i) {
                    if (Math.abs(orto[i] - angle) < smallest) {
                        smallest = Math.abs(orto[i] - angle);
                        value = orto[i];
                    }
                }
            } else {
                // With orthogonal snapping off, smallest starts at 360 so the first enabled list
                // always wins.
                smallest = 360;
                value = 0;
            }

            if (settings[13][1] == 1) {
                float[] radial = {45, 135, 225, 315};

                // Only a strictly smaller difference replaces the current choice, so on a tie the
                // value from the earlier list or position is kept.
                for (int i = 0; i < 4; ++i) {
                    if (Math.abs(radial[i] - angle) < smallest) {
                        smallest = Math.abs(radial[i] - angle);
                        value = radial[i];
                    }
                }
            }

            if (settings[14][1] == 1) {
                float[] hex = {30, 90, 150, 210, 270, 330};

                for (int i = 0; i < 6; ++i) {
                    if (Math.abs(hex[i] - angle) < smallest) {
                        smallest = Math.abs(hex[i] - angle);
                        value = hex[i];
                    }
                }
            }

            float dist = Geometry.distance(baseX, baseY, x, y);

            // The point is rebuilt at the snapped angle with its original distance kept. For
            // example, base (0,0) and point (10,1) have an angle of about 5.7, which snaps to 0
            // and gives (10.05, 0).
            coord[0] = Geometry.offsetX(dist, value) + baseX;
            coord[1] = Geometry.offsetY(dist, value) + baseY;

            // On axis angles the cross coordinate is set exactly, so trig rounding leaves no tiny
            // offset.
            if (value == 0 || value == 180 || value == 360) {
                coord[1] = baseY;
            }

            if (value == 90 || value == 270) {
                coord[0] = baseX;
            }
        }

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
        float[] closest = new float[2];

        if (drawing.shapes.size() > 0) {
            int count = drawing.shapes.size();
            int foundAt = -1;    // Index of matching element
            // Shapes farther than 10000 drawing units are never found. A non-empty drawing with no
            // match returns {10000, -1}.
            float shortest = 10000.0f;

            for (int i = 0; i < count; ++i) {
                Shape s = drawing.getShape(i);
                // Skips erased shapes, shapes on hidden layers and shapes on layers for which
                // isErasable is true. With texts set, only types 5 and 6 are considered.
                if (!s.erased && layers.isVisible(s.layer) && !layers.isErasable(s.layer) && (texts == false || (texts == true && (s.type == 5 || s.type == 6)))) {
                    float d = s.distanceTo(x, y);
                    // A distance of -1 or less is treated as not measurable. Ties keep the lower
                    // index because the test is strict.
                    if (d > -1 && d < shortest) {
                        foundAt = i;
                        shortest = d;
                    }
                }
            }

            closest[0] = shortest;
            // The index is returned as a float in the same array as the distance.
            closest[1] = foundAt;
            return closest;
        }

        return null;
    }
}
