package net.mitatia.util;

/**
 * Plane geometry used by the drawing tools. Angles are in degrees, from 0 up to (not including)
 * 360, measured from the +x axis toward +y; on the screen, where y grows downward, 90 points
 * down. A function that finds no point returns null.
 */
public final class Geometry {

	private Geometry() {}

	/**
	 * Angle of the direction from (x1, y1) to (x2, y2), 0 <= angle < 360.
	 */
	public final static float angle(float x1, float y1, float x2, float y2) {
		float a = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
		if (a < 0.0f)
			a += 360.0f;
		if (a >= 360.0f)
			a -= 360.0f;
		return a;
	}

	/**
	 * x offset of a point at distance d in direction angle.
	 */
	public final static float polarX(float d, float angle) {
		return (float) (d * Math.cos(Math.toRadians(angle)));
	}

	/**
	 * y offset of a point at distance d in direction angle.
	 */
	public final static float polarY(float d, float angle) {
		return (float) (d * Math.sin(Math.toRadians(angle)));
	}

	public final static float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns {x, y}, halfway between the two points.
	 */
	public final static float[] midpoint(float x1, float y1, float x2, float y2) {
		return new float[] {(x1 + x2) * 0.5f, (y1 + y2) * 0.5f};
	}

	/**
	 * Foot of the perpendicular from (px, py) on the endless line through (x1, y1) and (x2, y2),
	 * as {x, y}. Two equal points give that point.
	 */
	public final static float[] perpendicularPoint(float x1, float y1, float x2, float y2, float px, float py) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len = dx * dx + dy * dy;
		if (len == 0.0f)
			return new float[] {x1, y1};
		float t = ((px - x1) * dx + (py - y1) * dy) / len;
		return new float[] {x1 + t * dx, y1 + t * dy};
	}

	/**
	 * Point of the segment (x1, y1)-(x2, y2) nearest to (px, py), as {x, y}.
	 */
	public final static float[] nearestPointOnLine(float x1, float y1, float x2, float y2, float px, float py) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float len = dx * dx + dy * dy;
		if (len == 0.0f)
			return new float[] {x1, y1};
		float t = ((px - x1) * dx + (py - y1) * dy) / len;
		if (t < 0.0f)
			t = 0.0f;
		if (t > 1.0f)
			t = 1.0f;
		return new float[] {x1 + t * dx, y1 + t * dy};
	}

	/**
	 * Distance from (px, py) to the segment (x1, y1)-(x2, y2).
	 */
	public final static float segmentDistance(float x1, float y1, float x2, float y2, float px, float py) {
		float[] p = nearestPointOnLine(x1, y1, x2, y2, px, py);
		return distance(p[0], p[1], px, py);
	}

	/**
	 * Distance from (px, py) to the endless line through (x1, y1) and (x2, y2). It is positive on
	 * the side at angle + 90 from the line's direction and negative on the other side, so
	 * polarX/polarY of (distance, angle + 90) lead from the line to the point's parallel.
	 */
	public final static float signedDistanceToLine(float x1, float y1, float x2, float y2, float px, float py) {
		float len = distance(x1, y1, x2, y2);
		if (len == 0.0f)
			return distance(x1, y1, px, py);
		return ((x2 - x1) * (py - y1) - (y2 - y1) * (px - x1)) / len;
	}

	/**
	 * Center {x, y} of the circle through the three points, or null when they lie on one line.
	 */
	public final static float[] circleCenter(float x1, float y1, float x2, float y2, float x3, float y3) {
		float d = 2.0f * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
		if (d == 0.0f)
			return null;
		float s1 = x1 * x1 + y1 * y1;
		float s2 = x2 * x2 + y2 * y2;
		float s3 = x3 * x3 + y3 * y3;
		float cx = (s1 * (y2 - y3) + s2 * (y3 - y1) + s3 * (y1 - y2)) / d;
		float cy = (s1 * (x3 - x2) + s2 * (x1 - x3) + s3 * (x2 - x1)) / d;
		return new float[] {cx, cy};
	}

	/**
	 * Crossing {x, y} of the endless lines through (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4), or
	 * null when they are parallel.
	 */
	public final static float[] lineIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		if (d == 0.0f)
			return null;
		float a = x1 * y2 - y1 * x2;
		float b = x3 * y4 - y3 * x4;
		return new float[] {(a * (x3 - x4) - (x1 - x2) * b) / d, (a * (y3 - y4) - (y1 - y2) * b) / d};
	}

	/**
	 * Crossing {x, y} of the segments (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4), ends included, or
	 * null when they do not meet or are parallel.
	 */
	public final static float[] segmentIntersection(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
		float d = (x2 - x1) * (y4 - y3) - (y2 - y1) * (x4 - x3);
		if (d == 0.0f)
			return null;
		float t = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
		float u = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;
		if (t < 0.0f || t > 1.0f || u < 0.0f || u > 1.0f)
			return null;
		return new float[] {x1 + t * (x2 - x1), y1 + t * (y2 - y1)};
	}

	/**
	 * Crossings of two circles as {x1, y1, x2, y2}; a touching point is given twice. Null when the
	 * circles do not meet or share their center.
	 */
	public final static float[] circleIntersection(float cx1, float cy1, float r1, float cx2, float cy2, float r2) {
		float d = distance(cx1, cy1, cx2, cy2);
		if (d == 0.0f || d > r1 + r2 || d < Math.abs(r1 - r2))
			return null;
		float a = (r1 * r1 - r2 * r2 + d * d) / (2.0f * d);
		float h2 = r1 * r1 - a * a;
		float h = h2 > 0.0f ? (float) Math.sqrt(h2) : 0.0f;
		float mx = cx1 + a * (cx2 - cx1) / d;
		float my = cy1 + a * (cy2 - cy1) / d;
		float ox = h * (cy2 - cy1) / d;
		float oy = h * (cx2 - cx1) / d;
		return new float[] {mx + ox, my - oy, mx - ox, my + oy};
	}

	/**
	 * Crossings of a circle and the endless line through (x1, y1) and (x2, y2): {x, y} where the
	 * line touches the circle, {x1, y1, x2, y2} where it cuts it, null where it misses.
	 */
	public final static float[] circleLineIntersection(float cx, float cy, float r, float x1, float y1, float x2, float y2) {
		float[] p = perpendicularPoint(x1, y1, x2, y2, cx, cy);
		float d = distance(cx, cy, p[0], p[1]);
		if (d > r)
			return null;
		if (d == r)
			return p;
		float len = distance(x1, y1, x2, y2);
		if (len == 0.0f)
			return null;
		float h = (float) Math.sqrt(r * r - d * d);
		float ux = (x2 - x1) / len;
		float uy = (y2 - y1) / len;
		return new float[] {p[0] - h * ux, p[1] - h * uy, p[0] + h * ux, p[1] + h * uy};
	}

	/**
	 * True when angle lies from start to end. end may pass 360 (start 300, end 390), so an angle
	 * is also tried against the range moved down by 360.
	 */
	public final static boolean angleInRange(float start, float end, float angle) {
		return (angle >= start && angle <= end) || (angle >= start - 360.0f && angle <= end - 360.0f);
	}

	/**
	 * True when the arc from angle a1 through a2 to a3 (each seen from the center) runs the way
	 * angles grow, which is clockwise on the screen.
	 */
	public final static boolean arcIsClockWise(float a1, float a2, float a3) {
		if (a1 < a3)
			return a1 < a2 && a2 < a3;
		return !(a1 > a2 && a2 > a3);
	}

	/**
	 * Rotates (px, py) about (bx, by) by the angle from direction b-1 to direction b-2, giving
	 * {x, y}.
	 */
	public final static float[] rotatePoint(float bx, float by, float x1, float y1, float x2, float y2, float px, float py) {
		float a = angle(bx, by, x2, y2) - angle(bx, by, x1, y1);
		float cos = (float) Math.cos(Math.toRadians(a));
		float sin = (float) Math.sin(Math.toRadians(a));
		float dx = px - bx;
		float dy = py - by;
		return new float[] {bx + dx * cos - dy * sin, by + dx * sin + dy * cos};
	}

	/**
	 * Scales (px, py) about (bx, by) by the distance b-2 over the distance b-1, giving {x, y}.
	 */
	public final static float[] scalePoint(float bx, float by, float x1, float y1, float x2, float y2, float px, float py) {
		float f = distance(bx, by, x2, y2) / distance(bx, by, x1, y1);
		return new float[] {bx + (px - bx) * f, by + (py - by) * f};
	}
}
