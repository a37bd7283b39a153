package net.mitatia.andcad_lite;

import static org.junit.Assert.*;

import net.mitatia.util.Geometry;

import org.junit.Test;

/** Bulge routines of Shape and the handle hit tests of ShapeDocument. */
public class ModelRulesTest {
	private static final float E = 1e-3f;

	@Test
	public void bulgeRoutines() {
		// bulge 1 is a half circle, its sign picks the side of the chord
		assertArrayEquals(new float[] {5, 5}, Shape.bulgePoint(0, 0, 10, 0, 1), E);
		assertArrayEquals(new float[] {5, -5}, Shape.bulgePoint(0, 0, 10, 0, -1), E);
		assertEquals(1f, Shape.bulgeThrough(0, 0, 5, 5, 10, 0), E);
		assertEquals(-1f, Shape.bulgeThrough(0, 0, 5, -5, 10, 0), E);
		assertEquals(0f, Shape.bulgeThrough(0, 0, 5, 0, 10, 0), E);
		// small and large arcs come back through their middle points
		for (float b : new float[] {0.5f, 2f, -0.3f}) {
			float[] m = Shape.bulgePoint(0, 0, 10, 0, b);
			assertEquals(b, Shape.bulgeThrough(0, 0, m[0], m[1], 10, 0), E);
		}
		// an arc built from a bulged segment has the four-point layout
		Shape arc = new Shape(Shape.ARC, 3, 0, 0, 10, 0, 1);
		assertArrayEquals(new float[] {0, 5, 10, 5}, arc.xs, E);
		assertArrayEquals(new float[] {0, 5, 0, 0}, arc.ys, E);
		assertEquals(5f, arc.radius(), E);
		// the arc leaving (10,0) along +x toward (20,10) has its center at (10,10)
		float[] t = Shape.tangentArcPoint(0, 0, 10, 0, 0, 20, 10);
		assertEquals(10f, Geometry.distance(10, 10, t[0], t[1]), E);
		assertEquals(-0.41421f, Shape.bulgeThrough(10, 0, t[0], t[1], 20, 10), E);
	}

	@Test
	public void handleHitTestsPickAndMoveTheNearestHandle() {
		ShapeDocument doc = new ShapeDocument();
		doc.addShape(new Shape(Shape.LINE, 0, 0, 0, 10, 0));
		doc.addShape(new Shape(Shape.POLY, 0, 3, new float[] {0, 10, 10}, new float[] {20, 20, 30}, new float[] {0, 1, 0}, false));
		doc.addShape(new Shape(Shape.CIRCLE, 0, 50, 50, 55, 50));
		for (int i = 0; i < 3; i++) {
			doc.selectedHandles.put(i, -3);
			doc.selectedIndices.add(Integer.valueOf(i));
		}
		// nearest handle: line end, bulged segment middle, circle rim point
		assertArrayEquals(new float[] {10, 0, (float) Math.sqrt(2)}, doc.hitTest(9, 1, false), E);
		assertArrayEquals(new float[] {5, 25, 1}, doc.hitTest(6, 25, false), E);
		assertArrayEquals(new float[] {55, 50, (float) Math.sqrt(2)}, doc.hitTest(54, 51, false), E);

		// a vertex handle moves one point
		assertNull(doc.hitTest(10, 0, true));
		assertEquals(1, doc.selectedHandles.get(0));
		assertEquals(-3, doc.selectedHandles.get(1));
		doc.moveSelectedHandles(2, 3);
		assertArrayEquals(new float[] {0, 12}, doc.getShape(0).xs, E);
		assertArrayEquals(new float[] {0, 3}, doc.getShape(0).ys, E);

		// a bulged face changes the bulge so the arc runs through the dragged middle
		for (int i = 0; i < 3; i++)
			doc.selectedHandles.put(i, -3);
		doc.hitTest(5, 25, true);
		assertEquals(4, doc.selectedHandles.get(1));
		doc.moveSelectedHandles(-2, 0);
		assertEquals(1.4f, doc.getShape(1).bulges[1], E);
		assertArrayEquals(new float[] {0, 10, 10}, doc.getShape(1).xs, E);

		// the circle's center handle and a line's middle take the whole shape
		for (int i = 0; i < 3; i++)
			doc.selectedHandles.put(i, -3);
		doc.hitTest(50, 50, true);
		assertEquals(-1, doc.selectedHandles.get(2));
		doc.moveSelectedHandles(1, 1);
		assertArrayEquals(new float[] {51, 56}, doc.getShape(2).xs, E);
	}

	@Test
	public void onePointPolygonSnapsToItsVertex() {
		// a polygon with one vertex has no segment middle yet
		Shape poly = new Shape(Shape.POLY, 0, 1, new float[] {3}, new float[] {4}, null, false);
		assertArrayEquals(new float[] {3, 4, 5}, poly.nearestNode(0, 0), E);
		ShapeDocument doc = new ShapeDocument();
		doc.addShape(poly);
		doc.selectedIndices.add(Integer.valueOf(0));
		assertArrayEquals(new float[] {3, 4, 5}, doc.hitTest(0, 0, false), E);
	}
}
