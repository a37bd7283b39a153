package net.mitatia.andcad_lite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.util.Geometry;

public class Game extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * The last snapped point in drawing units, or null when the latest cursor position didn't
     * snap. computeBounds sets it together with its return value.
     */
    private float[]  clickUnitPoint = null;

    ShapeDocument      drawing         = null;

    public LayerTable  layers;

    public int         index;

    /**
     * The grid spacing is divided by this to get the grid step in drawing units.
     */
    float            unitScale;

    float            scale;

    public float                 gridSpacing;

    /**
     * Divided by scale before being compared with distances in drawing units.
     */
    public int                   snapTolerance;

    /**
     * Row k is read at column 1, where 1 enables option k. This method reads rows 0 through 10.
     */
    public int[][]               settings        = null;

    /**
     * Finds the point that a unit location snaps to, using the enabled object
     * snaps first and the grid snap after them.
     * @param ux the drawing point's x position
     * @param uy the drawing point's y position
     * @param lineUnitX    X of point on current line, if the current tool is the line tool and a line is in progress.  -9,999,999 otherwise.
     * @param lineUnitY    Y of point on current line, if the current tool is the line tool and a line is in progress.  -9,999,999 otherwise.
     * @return A float array of the form {x, y} holding the snap point, or null if there is none.
     */
    private float[] computeBounds(float ux, float uy, float lineUnitX, float lineUnitY) {
        boolean boundsExist = false;
        float minDistance = 10000;
        float[] firstPoint = null;
        // Only index 1 is used, holding the second nearest shape's distance.
        float[] distances = {10000, 10000, 10000};
        float[] intersection = null;

        // settings[0][1] turns all snapping on or off. The grid snap below also checks it.
        if (settings[0][1] == 1) {
            //Indices of the nearest and second nearest shapes.
            int bestIntersection = -1;
            int bestIntersection2 = -1;
            //Find the shapes nearest to the cursor.
            if (drawing.shapes.size() > 0) {
                int l = drawing.shapes.size();
                //Index of closest circle or arc.
                int closestCircle = -1;
                int closestPointShape = -1;
                float closestCircleDist = 10000;
                float closestPointShapeDist = 10000;
                for (int i = 0; i < l; i++) {
                    Shape s = drawing.getShape(i);
                    // Hidden shapes, shapes on invisible layers and shapes on erasable layers
                    // never take part in any snap.
                    if (!s.hidden && layers.isVisible(s.layer) && !layers.isErasable(s.layer)) {
                        float msd = s.distanceTo(ux, uy);
                        // A distance of -1 or less means the shape reports no distance and is
                        // skipped. The <= sends the previous nearest shape down to second place on
                        // a tie, so two shapes at the same distance fill both slots. Shapes 10000
                        // or more away are never picked.
                        if (msd > -1 && msd <= minDistance) {
                            distances[1] = minDistance;
                            minDistance = msd;
                            bestIntersection2 = bestIntersection;
                            bestIntersection = i;
                        } else if (msd > -1 && msd <= distances[1]) {
                            distances[1] = msd;
                            bestIntersection2 = i;
                        }
                        // search for closest circles (including arcs)
                        if (s.type == 2 || s.type == 4) {
                            float cDist = 1000000;
                            if (s.type == 2) {
                                cDist = Geometry.distance(ux, uy, s.xs[0], s.ys[0]);
                            } else if (s.type == 4) {
                                cDist = Geometry.distance(ux, uy, s.xs[3], s.ys[3]);
                            }
                            if (cDist < closestCircleDist) {
                                closestCircleDist = cDist;
                                closestCircle = i;
                            }
                        }
                        // search for the closest type 8 shape by its first point
                        if (s.type == 8) {
                            float cDist = Geometry.distance(ux, uy, s.xs[0], s.ys[0]);
                            if (cDist < closestPointShapeDist) {
                                closestPointShapeDist = cDist;
                                closestPointShape = i;
                            }
                        }

                    }
                }
                if (bestIntersection >= 0) {
                    //Calculate intersections for all desired intersection types.
                    for (int i = 1; i < 10; i++) {
                        // Intersection needs two candidate shapes, so it is skipped when only one
                        // visible shape is within range.
                        if (i == 1 && settings[1][1] == 1 && bestIntersection2 >= 0) {
                            // A new array is made each time because the branches below may set
                            // intersection to null.
                            intersection = new float[3];
                            //Intersection of the two nearest shapes
                            Shape s1 = drawing.getShape(bestIntersection);
                            Shape s2 = drawing.getShape(bestIntersection2);
                            // Circles keep their centre in xs[0] and arcs in xs[3]. This layout is
                            // assumed by every circle and arc branch in this method.
                            if (s1.type == 2 && s2.type == 2) {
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
                            } else if (s1.type == 0 && s2.type == 0) {
                                //Line/line intersection.
                                float[] lip = Geometry.lineIntersection(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], s2.xs[0], s2.ys[0], s2.xs[1], s2.ys[1]);
                                if (lip != null) {
                                    intersection[0] = lip[0];
                                    intersection[1] = lip[1];
                                    intersection[2] = Geometry.distance(ux, uy, lip[0], lip[1]);
                                } else {
                                    intersection = null;
                                }
                            } else if (s1.type == 4 && s2.type == 4) {
                                //For arcs, only show the one closest to the current mouse cursor location
                                float[] cip = Geometry.circleIntersection(s1.xs[3], s1.ys[3], s1.radius(),
                                        s2.xs[3], s2.ys[3], s2.radius());
                                if (cip != null) {
                                    //Compute the limits for both arcs.
                                    float[] range1 = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                    // arcAngles gives {start, sweep}, and this turns it into
                                    // {start, end}. Start 300 with sweep 90 becomes 300 to 390, so
                                    // the end can pass 360.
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
                            } else if ((s1.type == 2 && s2.type == 4) || (s1.type == 4 && s2.type == 2)) {
                                //For arcs, only show the one closest to the current mouse cursor location
                                Shape circle = (s1.type == 2) ? s1 : s2;
                                Shape arc = (s1.type == 4) ? s1 : s2;
                                float[] cip = Geometry.circleIntersection(circle.xs[0], circle.ys[0], circle.radius(),
                                        arc.xs[3], arc.ys[3], arc.radius());
                                if (cip != null) {
                                    //Compute the limits for the arc.
                                    float[] aRange = Shape.arcAngles(
                                            arc.xs[3], arc.ys[3],
                                            arc.xs[0], arc.ys[0],
                                            arc.xs[1], arc.ys[1],
                                            arc.xs[2], arc.ys[2]);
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
                            } else if ((s1.type == 0 && s2.type == 4) || (s1.type == 4 && s2.type == 0)) {
                                //Line/arc intersection, only show the one closest to the current mouse cursor location
                                Shape arc = (s1.type == 4) ? s1 : s2;
                                Shape line = (s1.type == 0) ? s1 : s2;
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
                                    // circleLineIntersection returns two values for a single
                                    // touching point and four for two crossing points. Any other
                                    // length gives no snap.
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
                            } else if ((s1.type == 0 && s2.type == 2) || (s1.type == 2 && s2.type == 0)) {
                                //For circles, only show the one closest to the current mouse cursor location
                                Shape line = (s1.type == 0) ? s1 : s2;
                                Shape cir = (s1.type == 2) ? s1 : s2;
                                float[] lip = Geometry.circleLineIntersection(cir.xs[0], cir.ys[0], cir.radius(),
                                        line.xs[0], line.ys[0], line.xs[1], line.ys[1]);
                                if (lip != null) {
                                    // A two-value result is a single point where the line just
                                    // touches the circle, so there is no nearer one to choose.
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
                        } else if (i == 2 && settings[2][1] == 1) {
                            Shape s1 = drawing.getShape(bestIntersection);
                            // tangentFrom and tangentTo must return null or {x, y, distance},
                            // because the tolerance test reads index 2.
                            intersection = s1.tangentFrom(ux, uy);
                        } else if (i == 3 && settings[3][1] == 1) {
                            Shape s1 = drawing.getShape(bestIntersection);
                            intersection = s1.tangentTo(ux, uy);
                        } else if (i == 4 && settings[4][1] == 1 && !(lineUnitX == -9.999999E06F && lineUnitY == -9.999999E06F)) {
                            //Perpendicular snap from the point on the current line.
                            Shape s1 = drawing.getShape(bestIntersection);
                            // This branch is only reached while a line is in progress. Both
                            // coordinates equal to -9,999,999 mean there is no line point.
                            if (s1.type == 0) {
                                //Line perpendicular point.
                                intersection = new float[3];
                                float[] lip = Geometry.perpendicularPoint(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], lineUnitX, lineUnitY);
                                intersection[0] = lip[0];
                                intersection[1] = lip[1];
                                // The stored distance runs from the cursor to the segment, not to
                                // the perpendicular foot. The snap fires when the cursor is near
                                // the line, and the cursor then jumps to the foot point, which may
                                // be far away.
                                intersection[2] = Geometry.segmentDistance(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], ux, uy);
                            } else if (s1.type == 7) {
                                //Polyline perpendicular point.
                                if (s1.pointCount > 1) {
                                    intersection = new float[3];
                                    float[] bpt;
                                    float minDist;
                                    //First segment
                                    float[] lip = Geometry.perpendicularPoint(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], lineUnitX, lineUnitY);
                                    float bx = lip[0];
                                    float by = lip[1];
                                    minDist = Geometry.segmentDistance(s1.xs[0], s1.ys[0], s1.xs[1], s1.ys[1], ux, uy);
                                    //Check the optimal point for each segment to see if it is closer.
                                    if (s1.pointCount > 2) {
                                        // Segment b runs from point b to point b + 1, so with
                                        // pointCount 4 the loop covers segments 1-2 and 2-3 after
                                        // the first segment 0-1.
                                        for (int b = 1; b < s1.pointCount - 1; b++) {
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
                                            lip = Geometry.perpendicularPoint(s1.xs[0], s1.ys[0], s1.xs[s1.pointCount - 1], s1.ys[s1.pointCount - 1], lineUnitX, lineUnitY);
                                            float nx = lip[0];
                                            float ny = lip[1];
                                            float nd = Geometry.segmentDistance(s1.xs[0], s1.ys[0], s1.xs[s1.pointCount - 1], s1.ys[s1.pointCount - 1], ux, uy);
                                            if (nd < minDist) {
                                                bx = nx;
                                                by = ny;
                                                minDist = nd;
                                            }
                                        }
                                    }
                                    //Determine best point
                                    bpt = new float[] {bx, by};
                                    //Assign point to intersection variable.
                                    intersection[0] = bpt[0];
                                    intersection[1] = bpt[1];
                                    intersection[2] = minDist;
                                } else {
                                    intersection = null;
                                }
                            } else if (s1.type == 2) {
                                //Circle perpendicular point.
                                intersection = new float[3];
                                // The two perpendicular points lie on the line through the centre
                                // and the line point, at angle and angle + 180. The one nearer the
                                // cursor is kept.
                                float angle = Geometry.angle(s1.xs[0], s1.ys[0], lineUnitX, lineUnitY);
                                float tRadius = s1.radius();
                                float[] pa1 = new float[] {
                                       s1.xs[0] + Geometry.polarX(tRadius, angle),
                                       s1.ys[0] + Geometry.polarY(tRadius, angle)
                                };
                                float[] pa2 = new float[] {
                                       s1.xs[0] + Geometry.polarX(tRadius, 180 + angle),
                                       s1.ys[0] + Geometry.polarY(tRadius, 180 + angle)
                                };
                                if (Geometry.distance(pa1[0], pa1[1], ux, uy) < Geometry.distance(pa2[0], pa2[1], ux, uy)) {
                                    intersection[0] = pa1[0];
                                    intersection[1] = pa1[1];
                                } else {
                                    intersection[0] = pa2[0];
                                    intersection[1] = pa2[1];
                                }
                                // The distance used for the tolerance test is from the cursor to
                                // the circle's nearest point, not to the chosen perpendicular
                                // point.
                                intersection[2] = s1.nearestPoint(ux, uy)[2];
                            } else if (s1.type == 4) {
                                //Arc perpendicular point.
                                float[] aRange = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                    // Turns {start, sweep} into {start, end}, as for the other arc
                                    // branches.
                                    aRange[1] = aRange[0] + aRange[1];
                                intersection = new float[3];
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
                                float a2 = Geometry.angle(s1.xs[3], s1.ys[3], pa2[0], pa2[1]);
                                //Get the distances to the 2 points
                                float d1 = Geometry.distance(pa1[0], pa1[1], ux, uy);
                                float d2 = Geometry.distance(pa2[0], pa2[1], ux, uy);
                                // A perpendicular point is only kept when it lies within the arc's
                                // angle range. The nearer one is taken when both do.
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
                                }
                                // As with circles, the tolerance test uses the cursor's distance
                                // to the arc, not to the chosen point.
                                float[] ip = s1.nearestPoint(ux, uy);
                                intersection[2] = ip[2];
                            } else {
                                //Do not compute this intersection
                                intersection = null;
                            }
                        } else if (i == 5 && settings[5][1] == 1) {
                            //Quadrant intersection.
                            Shape s1 = drawing.getShape(bestIntersection);
                            intersection = new float[3];
                            if (s1.type == 2) {
                                //Circle quadrant intersection.
                                float qRadius = s1.radius();
                                // The quadrants are the points at 180, 270, 0 and 90 degrees,
                                // ordered d1 to d4, with 90 lying toward +y.
                                float d1 = Geometry.distance(ux, uy, s1.xs[0] - qRadius, s1.ys[0]);
                                float d2 = Geometry.distance(ux, uy, s1.xs[0], s1.ys[0] - qRadius);
                                float d3 = Geometry.distance(ux, uy, s1.xs[0] + qRadius, s1.ys[0]);
                                float d4 = Geometry.distance(ux, uy, s1.xs[0], s1.ys[0] + qRadius);
                                // Each branch needs one distance strictly smaller than the other
                                // three. When two quadrants are equally near, none of these
                                // branches runs.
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
                                }
                            } else if (s1.type == 4) {
                                //Compute the limits for the arc.
                                float[] aRange = Shape.arcAngles(
                                            s1.xs[3], s1.ys[3],
                                            s1.xs[0], s1.ys[0],
                                            s1.xs[1], s1.ys[1],
                                            s1.xs[2], s1.ys[2]);
                                float qRadius = s1.radius();
                                // 10000000 marks a quadrant that is not on the arc, so it never
                                // wins the comparison below.
                                float d1 = 10000000;
                                float d2 = 10000000;
                                float d3 = 10000000;
                                float d4 = 10000000;
                                //Arc quadrant intersection.
                                if ((aRange[0] <= 180 && aRange[0] + aRange[1] >= 180) || (aRange[0] >= 180 && aRange[0] + aRange[1] - 360 >= 180)) {
                                    //180 degree quadrant is in range.
                                    d1 = Geometry.distance(ux, uy, s1.xs[3] - qRadius, s1.ys[3]);
                                }
                                if ((aRange[0] <= 270 && aRange[0] + aRange[1] >= 270) || (aRange[0] >= 270 && aRange[0] + aRange[1] - 360 >= 270)) {
                                    //270 degree quadrant is in range.
                                    d2 = Geometry.distance(ux, uy, s1.xs[3], s1.ys[3] - qRadius);
                                }
                                // The 0/360 quadrant is only counted when start + sweep reaches
                                // 360. There is no wrapped test for it as there is for the others.
                                if ((aRange[0] <= 360 && aRange[0] + aRange[1] >= 360)) {
                                    //360 degree quadrant is in range.
                                    d3 = Geometry.distance(ux, uy, s1.xs[3] + qRadius, s1.ys[3]);
                                }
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
                                }
                            } else {
                                //Do not compute this intersection
                                intersection = null;
                            }
                        } else if (i == 6 && settings[6][1] == 1 && closestPointShape >= 0) {
                            //Nearest point on the closest type 8 shape.
                            Shape s1 = drawing.getShape(closestPointShape);
                            // This uses the type 8 shape whose first point is nearest, which need
                            // not be the nearest shape overall.
                            intersection = s1.nearestPoint(ux, uy);
                        } else if (i == 7 && settings[7][1] == 1) {
                            //Nearest point on any object.
                            Shape s1 = drawing.getShape(bestIntersection);
                            intersection = s1.nearestPoint(ux, uy);
                        } else if (i == 8 && settings[8][1] == 1 && !(lineUnitX == -9.999999E06F && lineUnitY == -9.999999E06F)) {
                            // Like the perpendicular snap, the tangent-to-line-point snap needs a
                            // line in progress.
                            Shape s1 = drawing.getShape(bestIntersection);
                            intersection = new float[3];
                            if (s1.type == 2) {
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
                            } else if (s1.type == 4) {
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
                                    // The range must be {start, end} before the angle tests below.
                                    aRange[1] = aRange[0] + aRange[1];
                                    //Determine and eliminate invalid intersections.
                                    float a1 = Geometry.angle(s1.xs[3], s1.ys[3], ip[0], ip[1]);
                                    float a2 = Geometry.angle(s1.xs[3], s1.ys[3], ip[2], ip[3]);
                                    float d1 = Geometry.distance(ip[0], ip[1], ux, uy);
                                    float d2 = Geometry.distance(ip[2], ip[3], ux, uy);
                                    // The arc's end angle may exceed 360, so an angle is also
                                    // tested against the range shifted down by 360. With a range
                                    // of 300 to 390, an angle of 20 fails the first test but
                                    // passes the second, because -60 <= 20 <= 30.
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
                        } else if (i == 9 && settings[9][1] == 1 && closestCircle >= 0) {
                            //Centre snap on the closest circle or arc.
                            Shape s1 = drawing.getShape(closestCircle);
                            // Uses the circle or arc whose centre is nearest the cursor.
                            intersection = s1.centerPoint(ux, uy);
                        }
                        if (intersection != null) {
                            // Every snap result must be null or hold at least {x, y, distance},
                            // with the distance from the cursor at index 2. The tolerance is
                            // divided by scale before the comparison, so with snapTolerance 10 and
                            // scale 2 a snap point counts when it is within 5 drawing units.
                            if (intersection[2] <= snapTolerance / this.scale) {
                                //The mouse is over an intersection
                                boundsExist = true;
                                ux = intersection[0];
                                uy = intersection[1];
                                break;
                            }
                        }
                    }
                }
            }
        }
        // ux and uy already hold the snapped point here, because the object snap loop overwrote
        // them before breaking.
        if (boundsExist) {
            firstPoint = new float[] {ux, uy};
            clickUnitPoint = new float[2];
            clickUnitPoint[0] = ux;
            clickUnitPoint[1] = uy;
        } else {
            //Grid snap
            if (settings[0][1] == 1 && settings[10][1] == 1) {
                //Make sure the cursor must snap to the nearest point on the grid
                float spacingFactor = this.gridSpacing / unitScale;
                // spacingFactor is the grid step in drawing units. A gridSpacing of 20 with a
                // unitScale of 2 gives a step of 10.
                float gx;
                if (ux >= 0) {
                    // This rounds to the nearest grid line. Exactly half a step rounds toward zero
                    // because the test is strict: with step 10, 15 snaps to 10 and 16 snaps to 20.
                    if (Math.abs(ux % spacingFactor) > 0.5f * spacingFactor) {
                        gx = (float) (Math.ceil(ux / spacingFactor) * spacingFactor);
                    } else {
                        gx = (float) (Math.floor(ux / spacingFactor) * spacingFactor);
                    }
                } else {
                    // Java's % keeps the sign of ux, so the remainder is taken as an absolute
                    // value and floor and ceil swap roles for negatives. With step 10, -17 gives a
                    // remainder of 7, which is more than 5, so it snaps to -20; -13 gives 3 and
                    // snaps to -10.
                    if (Math.abs(ux % spacingFactor) > 0.5f * spacingFactor) {
                        gx = (float) (Math.floor(ux / spacingFactor) * spacingFactor);
                    } else {
                        gx = (float) (Math.ceil(ux / spacingFactor) * spacingFactor);
                    }
                }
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
                // The grid uses a strict < while object snaps use <=, so a grid point exactly at
                // the tolerance distance isn't taken.
                if (Geometry.distance(gx, gy, ux, uy) < snapTolerance / this.scale) {
                    //The mouse is over a grid point
                    firstPoint = new float[] {gx, gy};
                    clickUnitPoint = new float[2];
                    clickUnitPoint[0] = gx;
                    clickUnitPoint[1] = gy;
                } else {
                    // Clearing clickUnitPoint keeps it in step with the null return when nothing
                    // snaps.
                    clickUnitPoint = null;
                }
            } else {
                // Grid snapping is off, so no snap point is kept.
                clickUnitPoint = null;
            }
        }
        // Returns null when neither an object snap nor a grid point is in range. Otherwise returns
        // a new {x, y}.
        return firstPoint;
    }

}
