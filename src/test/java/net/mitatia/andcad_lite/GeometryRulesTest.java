/*
 * Checks the plane geometry helpers in Geometry and Shape.arcAngles against cases whose answers
 * can be worked out by hand. Angles are in degrees with y growing downward, and the arc helper
 * gives a {start, sweep} pair. Intersection helpers return flat {x, y, ...} arrays, or null when
 * there is no point.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;

import net.mitatia.util.Geometry;

import org.junit.Test;

/** Rules of the geometry the snaps and tools rest on. */
public class GeometryRulesTest {
	/**
	 * Tolerance for float results, loose enough for the rounding that trigonometry adds.
	 */
	private static final float E = 1e-3f;

	private static void assertPoint(float x, float y, float[] p) {
		assertNotNull(p);
		assertEquals(x, p[0], E);
		assertEquals(y, p[1], E);
	}

	@Test
	public void anglesAreDegreesTowardScreenDownAndRangesWrapPast360() {
		assertEquals(0f, Geometry.angle(0, 0, 10, 0), E);
		// A point at +y gives 90, so with y growing down the angle turns clockwise on screen.
		assertEquals(90f, Geometry.angle(0, 0, 0, 10), E);
		// (-1,-1) gives 225 rather than -135, so results lie in [0, 360).
		assertEquals(225f, Geometry.angle(0, 0, -1, -1), E);
		// 10 * sin(30°) = 5, so the length comes first and the angle second.
		assertEquals(5f, Geometry.polarY(10, 30), E);
		// {start, sweep} of an arc 350 -> 10 -> 30 crosses 0
		float[] r = Shape.arcAngles(0, 0, (float) Math.cos(Math.toRadians(350)), (float) Math.sin(Math.toRadians(350)),
				(float) Math.cos(Math.toRadians(10)), (float) Math.sin(Math.toRadians(10)),
				(float) Math.cos(Math.toRadians(30)), (float) Math.sin(Math.toRadians(30)));
		assertEquals(350f, r[0], 0.01f);
		assertEquals(40f, r[1], 0.01f);
		// 20 counts as inside 350..390 because 20 + 360 = 380 falls in the range; 200 and 560 both
		// fall outside.
		assertTrue(Geometry.angleInRange(350, 390, 20));
		assertTrue(Geometry.angleInRange(350, 390, 355));
		assertFalse(Geometry.angleInRange(350, 390, 200));
	}

	@Test
	public void intersections() {
		// segments meet only inside both; endless lines meet beyond the ends
		assertPoint(5, 5, Geometry.segmentIntersection(0, 0, 10, 10, 0, 10, 10, 0));
		// The lines cross at (5,5), which lies past the end of the short first segment.
		assertNull(Geometry.segmentIntersection(0, 0, 1, 1, 0, 10, 10, 0));
		assertPoint(5, 5, Geometry.lineIntersection(0, 0, 1, 1, 0, 10, 10, 0));
		// Parallel lines give null.
		assertNull(Geometry.lineIntersection(0, 0, 10, 0, 0, 5, 10, 5));
		// Radii 5 and centres 8 apart give x = 4 and y = ±3, a 3-4-5 triangle, as {x1, y1, x2,
		// y2}.
		float[] c = Geometry.circleIntersection(0, 0, 5, 8, 0, 5);
		assertEquals(4, c.length);
		assertEquals(4f, c[0], E);
		assertEquals(3f, Math.abs(c[1]), E);
		assertEquals(-c[1], c[3], E);
		assertNull(Geometry.circleIntersection(0, 0, 1, 8, 0, 1));
		// line through the circle: two points; touching: one; missing: null
		float[] l = Geometry.circleLineIntersection(0, 0, 5, -10, 3, 10, 3);
		assertEquals(4, l.length);
		// The line y = 3 cuts the radius-5 circle at x = ±4; only x² is checked, so either order
		// passes.
		assertEquals(16f, l[0] * l[0], E);
		assertEquals(-l[0], l[2], E);
		assertPoint(0, 5, Geometry.circleLineIntersection(0, 0, 5, -10, 5, 10, 5));
		assertNull(Geometry.circleLineIntersection(0, 0, 5, -10, 6, 10, 6));
		assertPoint(3, 0, Geometry.perpendicularPoint(0, 0, 10, 0, 3, 7));
		// (13,4) lies past the end (10,0), so the distance is to that end, √(9+16) = 5, not 4 to
		// the line.
		assertEquals(5f, Geometry.segmentDistance(0, 0, 10, 0, 13, 4), E);
	}

	@Test
	public void circleThroughThreePoints() {
		assertPoint(5, 0, Geometry.circleCenter(0, 0, 5, 5, 10, 0));
		// Collinear points have no circle, so the result is null.
		assertNull(Geometry.circleCenter(0, 0, 5, 5, 10, 10));
	}

	@Test
	public void rotateAndScaleAboutABasePoint() {
		// rotate (10,0) about the origin by the turn from direction (1,0) to (0,1)
		assertPoint(0, 10, Geometry.rotatePoint(0, 0, 1, 0, 0, 1, 10, 0));
		// scale (3,4) about (1,1) by 2
		assertPoint(5, 7, Geometry.scalePoint(1, 1, 2, 1, 3, 1, 3, 4));
	}
}
