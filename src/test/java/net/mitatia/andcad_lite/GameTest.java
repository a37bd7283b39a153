/*
 * Drives Game on its own, each test building it on a plain Robolectric activity with an 800 by 480
 * surface. A listener copies every StatusEvent into events. Tests select tools, send touches or
 * keypad presses, and check the shapes, prompts, view and undo history that result. Status prompts
 * are events of kind 2, which status reads newest first, while event(kind) fetches the other
 * kinds, carrying a picked shape index, a tool id, or the start of the scale input. Open and
 * export finish on a background task and report through the looper, so those tests poll it. Native
 * graphics mode makes the exported PNGs real renderings that can be checked pixel by pixel.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;
import android.view.MotionEvent;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

/** Drives Game as GameActivity does: created with the activity, surface delivered, tools, touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
	/**
	 * A bare Activity gives Game a context and resources without GameActivity's start-up steps.
	 */
	Activity act;
	Game game;
	/**
	 * Every StatusEvent the Game sends, in order; the test reads from the newest end.
	 */
	final List<StatusEvent> events = new ArrayList<>();

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		game = new Game(act);
		game.setLayerLabel(new TextView(act));
		game.addListener(events::add);
		game.setDimensionStyle(0, 2, true, 20f, 3f);
		game.surfaceChanged(game.getHolder(), 0, 800, 480);
	}

	@After
	public void tearDown() {
		// Destroys the surface setUp created, so each test's Game ends the way it started.
		game.surfaceDestroyed(game.getHolder());
	}

	String status() {
		// Walks backwards so the latest prompt wins, and returns null before any status has been
		// sent.
		for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).kind == 2) return events.get(i).text;
		return null;
	}

	String s(int id) { return act.getString(id); }

	void touch(int action, float x, float y) {
		// MotionEvent.obtain takes from a pool and recycle returns it, so Game must finish with
		// the event inside onTouchEvent.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		game.onTouchEvent(e);
		e.recycle();
	}

	/** A tap at drawing point (x, y): the view starts at scale 1 with (0, 0) in its middle. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x + 400, y + 240);
		// The move at the same point lets tools that update on movement, such as snapping and live
		// distances, see the point before the lift.
		touch(MotionEvent.ACTION_MOVE, x + 400, y + 240);
		touch(MotionEvent.ACTION_UP, x + 400, y + 240);
	}

	/** A tap whose finger first rests at the point: returns the status the move showed. */
	String moved(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x + 400, y + 240);
		touch(MotionEvent.ACTION_MOVE, x + 400, y + 240);
		// Read between move and lift, while a tool shows its live distance text, because the lift
		// replaces it with the next prompt.
		String shown = status();
		touch(MotionEvent.ACTION_UP, x + 400, y + 240);
		return shown;
	}

	void startsWith(int id, String text) {
		assertTrue(text, text.startsWith(s(id)));
	}

	/**
	 * Indexes the raw shapes list, so erased shapes count too.
	 */
	Shape last() { return game.drawing.getShape(game.drawing.shapes.size() - 1); }

	int count() { return game.drawing.shapes.size(); }

	@Test
	public void drawsEachShapeWithItsPrompts() {
		game.setTool(R.drawable.tool_line);
		assertEquals(s(R.string.SB_LINE_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_LINE_2), status());
		startsWith(R.string.SB_LINE_DIST, moved(100, 50));
		assertEquals(s(R.string.SB_LINE_1), status());
		assertEquals(Shape.LINE, last().type);
		assertArrayEquals(new float[] {0, 100}, last().xs, 0.01f);
		assertArrayEquals(new float[] {0, 50}, last().ys, 0.01f);

		game.setTool(R.drawable.tool_rectangle);
		tap(10, 10);
		assertEquals(s(R.string.SB_RECT_2), status());
		tap(60, 40);
		assertEquals(s(R.string.SB_RECT_1), status());
		assertEquals(Shape.POLY, last().type);
		assertTrue(last().closed);
		// Corners run (10,10), (60,10), (60,40), (10,40), going round from the first tap.
		assertArrayEquals(new float[] {10, 60, 60, 10}, last().xs, 0.01f);
		assertArrayEquals(new float[] {10, 10, 40, 40}, last().ys, 0.01f);

		game.setTool(R.drawable.tool_circle);
		tap(0, 0);
		assertEquals(s(R.string.SB_CIRCLE_CR_2), status());
		tap(30, 40);
		assertEquals(s(R.string.SB_CIRCLE_CR_1), status());
		assertEquals(Shape.CIRCLE, last().type);
		// Centre (0,0) and rim (30,40) give √(30² + 40²) = 50.
		assertEquals(50, last().radius(), 0.01);

		game.setTool(R.drawable.tool_circle_2p);
		tap(-50, 0);
		assertEquals(s(R.string.SB_CIRCLE_2P_2), status());
		startsWith(R.string.SB_CIRCLE_2P_DIST, moved(50, 0));
		assertEquals(s(R.string.SB_CIRCLE_2P_1), status());
		assertEquals(Shape.CIRCLE, last().type);
		assertEquals(0, last().xs[0], 0.01);
		// The ends (−50,0) and (50,0) put the centre at x 0 with radius 50.
		assertEquals(50, last().radius(), 0.01);

		game.setTool(R.drawable.tool_arc);
		tap(-100, 0);
		assertEquals(s(R.string.SB_ARC_2), status());
		tap(0, -100);
		assertEquals(s(R.string.SB_ARC_3), status());
		startsWith(R.string.SB_ARC_DIST_1, moved(100, 0));
		assertEquals(s(R.string.SB_ARC_1), status());
		assertEquals(Shape.ARC, last().type);
		// The points (−100,0), (0,−100) and (100,0) are each 100 from the origin, so the arc's
		// radius is 100.
		assertEquals(100, last().radius(), 0.1);

		game.setTool(R.drawable.tool_point);
		startsWith(R.string.SB_POINT_DIST, moved(7, 8));
		assertEquals(s(R.string.SB_POINT_1), status());
		assertEquals(Shape.POINT, last().type);
		assertEquals(7, last().xs[0], 0.01);

		// setPolygonSides switches straight to the polygon tool, shown by its first prompt.
		game.setPolygonSides(6);
		assertEquals(s(R.string.SB_POLYGON_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_POLYGON_2), status());
		startsWith(R.string.SB_POLYGON_DIST, moved(100, 0));
		assertEquals(Shape.POLY, last().type);
		assertEquals(6, last().count);
		assertTrue(last().closed);

		game.setStarSides(5);
		assertEquals(s(R.string.SB_POLYSTAR_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_POLYSTAR_2), status());
		startsWith(R.string.SB_POLYSTAR_DIST, moved(0, -100));
		assertEquals(s(R.string.SB_POLYSTAR_3), status());
		tap(0, 40);
		assertEquals(Shape.POLY, last().type);
		// Five star points give 10 vertices, twice the side count.
		assertEquals(10, last().count);
		assertEquals(8, count());
	}

	@Test
	public void buildsPolylineFromLineAndArcSegments() {
		game.startPolyline();
		game.setTool(R.drawable.tool_poly_line);
		assertEquals(s(R.string.SB_POLY_LINE_1), status());
		tap(0, 0);
		startsWith(R.string.SB_POLY_LINE_DIST, moved(100, 0));
		assertEquals(s(R.string.SB_POLY_LINE_2), status());
		game.setTool(R.drawable.tool_poly_arc1);
		tap(100, 100);
		assertEquals(s(R.string.SB_POLY_ARC1_2), status());
		game.setTool(R.drawable.tool_poly_arc2);
		tap(50, 150);
		tap(0, 100);
		assertEquals(s(R.string.SB_POLY_ARC2_2), status());
		game.undoPolyPoint();
		game.finishPolyline(false);
		assertEquals(1, count());
		Shape p = last();
		assertEquals(Shape.POLY, p.type);
		assertFalse(p.closed);
		assertEquals(3, p.count);
		assertEquals(0, p.bulges[0], 0.001);
		assertNotEquals(0, p.bulges[1], 0.001);

		game.startPolyline();
		game.setTool(R.drawable.tool_poly_line);
		tap(0, 0);
		tap(50, 0);
		tap(50, 50);
		// true closes the polyline; the three taps give a closed shape of three vertices.
		game.finishPolyline(true);
		assertEquals(2, count());
		assertTrue(last().closed);
		assertEquals(3, last().count);
	}

	Shape line(float x0, float y0, float x1, float y1) {
		game.setTool(R.drawable.tool_line);
		tap(x0, y0);
		tap(x1, y1);
		return last();
	}

	StatusEvent event(int kind) {
		for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).kind == kind) return events.get(i);
		return null;
	}

	@Test
	public void placesTextAndNotesAndEditsThem() {
		game.startTextPlacement(12f, "Hello");
		assertEquals(s(R.string.SB_TEXT_PLACE), status());
		tap(20, 30);
		assertEquals(Shape.ANDTEXT, last().type);
		assertEquals("Hello", last().text);
		assertEquals(12f, last().size, 0);
		assertEquals(20, last().xs[0], 0.01);
		assertEquals(30, last().ys[0], 0.01);
		game.beginNote("memo");
		assertEquals(s(R.string.SB_NOTE_PLACE), status());
		tap(-50, -40);
		assertEquals(Shape.NOTES, last().type);
		assertEquals(-50, last().xs[0], 0.01);

		game.setTool(R.drawable.tool_text_edit);
		assertEquals(s(R.string.SB_TEXT_EDIT), status());
		tap(21, 31);
		assertEquals(0, event(4).extra);
		tap(-50, -41);
		assertEquals(1, event(5).extra);
		game.updateShape(0, "Bye", 15f);
		assertEquals("Bye", game.getShape(0).text);
		assertEquals(15f, game.getShape(0).size, 0);
		game.undo();
		assertEquals("Hello", game.getShape(0).text);
	}

	@Test
	public void dimensionsMeasureAndDrawingScale() {
		game.setTool(R.drawable.tool_dim_linear);
		assertEquals(s(R.string.SB_DIM_LINEAR_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_DIM_LINEAR_2), status());
		tap(100, 0);
		assertEquals(s(R.string.SB_DIM_LINEAR_3), status());
		tap(50, -30);
		assertEquals(s(R.string.SB_DIM_LINEAR_1), status());
		assertEquals(Shape.DIM_LINEAR, last().type);
		assertEquals(100, last().xs[1], 0.01);

		game.setTool(R.drawable.tool_dim_aligned);
		tap(0, 0);
		assertEquals(s(R.string.SB_DIM_ALIGNED_2), status());
		tap(60, 80);
		assertEquals(s(R.string.SB_DIM_ALIGNED_3), status());
		tap(0, 50);
		assertEquals(Shape.DIM_ALIGNED, last().type);
		assertEquals(2, game.drawing.shapes.size());

		game.setTool(R.drawable.tool_distance);
		assertEquals(s(R.string.SB_MEASURE_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_MEASURE_2), status());
		// The points (0,0) and (30,40) are 50 apart; at the default unitScale of 0.0625 that shows
		// 3.125, and the text stays after the lift.
		assertEquals(s(R.string.SB_MEASURE_DIST) + " " + MeasureUtils.formatDecimal(50 * 0.0625f), moved(30, 40));
		assertEquals(s(R.string.SB_MEASURE_DIST) + " " + MeasureUtils.formatDecimal(50 * 0.0625f), status());

		game.startUnits();
		assertEquals(s(R.string.SB_UNITS_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_UNITS_2), status());
		// The kind 1 event only appears at the second tap, once the reference length is known.
		assertNull(event(1));
		tap(200, 0);
		assertNotNull(event(1));
		assertEquals(s(R.string.SB_UNITS_3), status());
		game.setUnitLength(50);
		assertEquals(s(R.string.SB_UNITS_COMPLETE), status());
		// 50 entered over a 200-unit span gives 50 / 200 = 0.25.
		assertEquals(0.25f, game.unitScale, 1e-6);
		game.startUnits();
		tap(0, 0);
		// Cancelling after a single tap returns to mode 1 and keeps the scale already set.
		game.cancelUnits();
		assertEquals(s(R.string.SB_UNITS_CANCEL), status());
		assertEquals(1, game.mode);
		assertEquals(0.25f, game.unitScale, 1e-6);
	}

	void drag(float x0, float y0, float x1, float y1) {
		// The midpoint move gives the tool a step between the start and the end before the lift.
		touch(MotionEvent.ACTION_DOWN, x0 + 400, y0 + 240);
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2 + 400, (y0 + y1) / 2 + 240);
		touch(MotionEvent.ACTION_MOVE, x1 + 400, y1 + 240);
		touch(MotionEvent.ACTION_UP, x1 + 400, y1 + 240);
	}

	void undoRedo(Runnable atBefore, Runnable atAfter) {
		game.undo();
		atBefore.run();
		game.redo();
		atAfter.run();
	}

	/** Undo clears the selection, so each tool after an undo picks its shape again. */
	void select(float x, float y) {
		game.setTool(R.drawable.tool_select);
		tap(x, y);
	}

	@Test
	public void selectsDragsMovesCopiesRotatesAndScales() {
		Shape l = line(0, 0, 100, 0);
		game.setTool(R.drawable.tool_select);
		tap(50, 2);
		assertTrue(game.drawing.isSelected(0));
		tap(50, 2);
		assertFalse(game.drawing.isSelected(0));
		tap(50, 2);
		drag(100, 0, 120, 20);
		assertEquals(120, l.xs[1], 0.01);
		assertEquals(20, l.ys[1], 0.01);
		undoRedo(() -> assertEquals(100, l.xs[1], 0.01), () -> assertEquals(120, l.xs[1], 0.01));
		game.undo();

		select(50, 2);
		game.setTool(R.drawable.tool_move);
		assertEquals(s(R.string.SB_MOVE_1), status());
		tap(0, 0);
		assertEquals(s(R.string.SB_MOVE_2), status());
		startsWith(R.string.SB_MOVE_DIST, moved(10, 5));
		assertEquals(10, l.xs[0], 0.01);
		assertEquals(5, l.ys[1], 0.01);
		undoRedo(() -> assertEquals(0, l.xs[0], 0.01), () -> assertEquals(10, l.xs[0], 0.01));

		select(60, 5);
		game.setTool(R.drawable.tool_copy);
		assertEquals(s(R.string.SB_COPY_1), status());
		tap(0, 0);
		startsWith(R.string.SB_COPY_DIST, moved(0, 50));
		assertEquals(2, game.drawing.shapes.size());
		// The copy moves by (0,50) from the line at y 5, so its first end sits at y 55.
		assertEquals(55, last().ys[0], 0.01);
		undoRedo(() -> assertTrue(game.drawing.shapes.size() == 1 || last().erased),
				() -> assertTrue(game.drawing.shapes.size() == 2 && !last().erased));

		select(60, 5);
		game.setTool(R.drawable.tool_rotate);
		assertEquals(s(R.string.SB_ROTATE_1), status());
		tap(10, 5);
		assertEquals(s(R.string.SB_ROTATE_2), status());
		tap(110, 5);
		assertEquals(s(R.string.SB_ROTATE_3), status());
		startsWith(R.string.SB_ROTATE_DIST, moved(10, 105));
		// Centre (10,5), reference (110,5) and target (10,105) make a 90° turn, so the end 100 to
		// the right ends up 100 below, at (10,105).
		assertEquals(10, l.xs[1], 0.1);
		assertEquals(105, l.ys[1], 0.1);
		undoRedo(() -> assertEquals(110, l.xs[1], 0.1), () -> assertEquals(105, l.ys[1], 0.1));
		game.undo();

		select(60, 5);
		game.setTool(R.drawable.tool_scale);
		assertEquals(s(R.string.SB_SCALE_1), status());
		tap(10, 5);
		tap(110, 5);
		assertEquals(s(R.string.SB_SCALE_3), status());
		startsWith(R.string.SB_SCALE_DIST, moved(210, 5));
		// From centre (10,5) the reference is 100 away and the target 200, a factor of 2, so the
		// end moves from 110 to 210.
		assertEquals(210, l.xs[1], 0.1);
		undoRedo(() -> assertEquals(110, l.xs[1], 0.1), () -> assertEquals(210, l.xs[1], 0.1));

		// Redo inside the copy command keeps a step that is not a copy for later
		Shape e = line(0, 200, 100, 200);
		select(50, 200);
		game.eraseSelected();
		game.undo();
		select(50, 200);
		game.setTool(R.drawable.tool_copy);
		tap(0, 200);
		// This redo comes while the copy tool is active, so the erase is not redone; it is redone
		// only after switching back to select.
		game.redo();
		game.setTool(R.drawable.tool_select);
		game.redo();
		assertTrue(e.erased);
	}

	@Test
	public void picksAHandleWithinTheTouchToleranceOnScreenWhenZoomedOut() {
		Shape l = line(0, 0, 100, 0);
		// Zoom out multiplies the scale by 0.75, so two steps give 0.5625.
		game.applyZoomTool(R.drawable.tool_zoom_out);
		game.applyZoomTool(R.drawable.tool_zoom_out);
		select(50 * game.scale, 0); // tap() takes screen offsets from the view's middle
		assertTrue(game.drawing.isSelected(0));
		// 40 drawing units from the end are 22.5 pixels at this scale, inside the 30 pixel tolerance
		float sx = (100 - game.viewport.left) * game.scale, sy = (40 - game.viewport.top) * game.scale;
		touch(MotionEvent.ACTION_DOWN, sx, sy);
		touch(MotionEvent.ACTION_MOVE, sx + 20, sy);
		touch(MotionEvent.ACTION_UP, sx + 20, sy);
		assertNotEquals(100, l.xs[1], 1);
	}

	@Test
	public void erasesBreaksAndPaintsTheSelection() {
		Shape l = line(0, 0, 100, 0);
		game.setTool(R.drawable.tool_rectangle);
		tap(0, 50);
		tap(100, 150);
		Shape rect = last();
		game.setTool(R.drawable.tool_select);
		tap(50, 2);
		game.eraseSelected();
		assertEquals(s(R.string.SB_ERASE_1), status());
		assertTrue(l.erased);
		undoRedo(() -> assertFalse(l.erased), () -> assertTrue(l.erased));

		select(0, 100);
		game.breakSelected();
		assertEquals(s(R.string.SB_BREAK_1), status());
		assertTrue(rect.erased);
		// Six shapes: the erased line, the erased rectangle and the four lines its sides broke
		// into.
		assertEquals(6, game.drawing.shapes.size());
		assertEquals(Shape.LINE, last().type);
		undoRedo(() -> assertFalse(rect.erased), () -> assertTrue(rect.erased));

		select(0, 100);
		// The tap at (0,100) lies on the rectangle's left side, which the test expects to be the
		// newest line after the break, so last() is the shape painted.
		int was = last().layer;
		game.layers.current = was + 1;
		game.paintSelected();
		assertEquals(s(R.string.SB_PAINTER_1), status());
		assertEquals(was + 1, last().layer);
		undoRedo(() -> assertEquals(was, last().layer), () -> assertEquals(was + 1, last().layer));
	}

	MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
		// A single event with pointer ids 0 and 1 at the given points, which is the form a pinch
		// reaches onTouchEvent in.
		PointerProperties[] pp = {new PointerProperties(), new PointerProperties()};
		pp[0].id = 0;
		pp[1].id = 1;
		PointerCoords[] pc = {new PointerCoords(), new PointerCoords()};
		pc[0].x = x0;
		pc[0].y = y0;
		pc[1].x = x1;
		pc[1].y = y1;
		return MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void pansZoomsAndPinches() {
		game.setTool(R.drawable.tool_pan_zoom);
		assertEquals(s(R.string.SB_PANZOOM), status());
		touch(MotionEvent.ACTION_DOWN, 400, 240);
		touch(MotionEvent.ACTION_MOVE, 450, 260);
		touch(MotionEvent.ACTION_UP, 450, 260);
		// Dragging by (+50,+20) moves origin from (−400,−240) to (−450,−260).
		assertEquals(-450, game.origin.x);
		assertEquals(-260, game.origin.y);
		game.undo();
		assertEquals(-400, game.origin.x);

		touch(MotionEvent.ACTION_DOWN, 300, 240);
		game.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 240, 500, 240));
		game.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 250, 240, 550, 240));
		game.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200, 240, 600, 240));
		// The fingers move from 200 apart to 400 apart, doubling the scale.
		assertEquals(2f, game.scale, 1e-4);
		game.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 240, 600, 240));
		touch(MotionEvent.ACTION_UP, 200, 240);
		assertEquals(2f, game.scale, 1e-4);
		assertEquals(1, game.mode);
		// The fingers' midpoint stays at screen x 400, which was drawing x 0, so at scale 2 the
		// 800-pixel view spans −200 to 200.
		assertEquals(-200, game.viewport.left);
		game.undo();
		assertEquals(1f, game.scale, 1e-4);
		assertEquals(-400, game.origin.x);
		assertEquals(-240, game.origin.y);

		game.applyZoomTool(R.drawable.tool_zoom_100);
		assertEquals(s(R.string.SB_ZOOM_100), status());
		assertEquals(1f, game.scale, 0);
		game.applyZoomTool(R.drawable.tool_zoom_in);
		assertEquals(s(R.string.SB_ZOOM_IN), status());
		// Zoom in divides by 0.75; the zoom out after it brings the scale back to 1.
		assertEquals(1 / 0.75f, game.scale, 1e-4);
		game.applyZoomTool(R.drawable.tool_zoom_out);
		assertEquals(s(R.string.SB_ZOOM_OUT), status());
		assertEquals(1f, game.scale, 1e-4);

		line(1000, 1000, 1400, 1200);
		game.applyZoomTool(R.drawable.tool_zoom_extents);
		// Zoom extents must fit the line from x 1000 to 1400, starting a little left of 1000 and
		// reaching past 1400 at the new scale.
		assertTrue(game.viewport.left <= 1000 && game.viewport.left > 900);
		assertTrue(game.viewport.left + 800 / game.scale >= 1400);
	}

	@Test
	public void snapsToEndsGridAndOrtho() {
		line(0, 0, 100, 0);
		game.toggleSettings[0][1] = 1;
		Shape l = line(104, 3, 150, 80);
		// With snap on, the start (104,3) is pulled to the existing end (100,0).
		assertEquals(100, l.xs[0], 0.01);
		assertEquals(0, l.ys[0], 0.01);

		game.toggleSettings[10][1] = 1;
		game.gridSpacing = 1.25f; // 20 drawing units at unitScale 1/16
		l = line(-207, 93, -295, 168);
		// On a 20-unit grid, (−207,93) rounds to (−200,100) and (−295,168) to (−300,160).
		assertEquals(-200, l.xs[0], 0.01);
		assertEquals(100, l.ys[0], 0.01);
		assertEquals(-300, l.xs[1], 0.01);
		assertEquals(160, l.ys[1], 0.01);

		game.toggleSettings[0][1] = 0;
		game.toggleSettings[12][1] = 1;
		l = line(300, 300, 400, 320);
		assertEquals(300, l.ys[1], 0.01);
		// Ortho keeps the line horizontal at y 300 and keeps the tapped length, √(100² + 20²).
		assertEquals(Geometry.distance(300, 300, 400, 320), l.xs[1] - 300, 0.01);

		// An arc from 20 to 70 degrees has no quadrant, and no perpendicular point from (-300, -300)
		game.toggleSettings[12][1] = 0;
		game.setTool(R.drawable.tool_arc);
		tap(94, -266);
		tap(71, -229);
		tap(34, -206);
		game.toggleSettings[0][1] = 1;
		game.toggleSettings[1][1] = 0;
		game.toggleSettings[2][1] = 0;
		game.toggleSettings[10][1] = 0;
		game.toggleSettings[5][1] = 1;
		l = line(72, -228, 72, -150);
		assertEquals(72, l.xs[0], 0.01);
		assertEquals(-228, l.ys[0], 0.01);
		game.toggleSettings[5][1] = 0;
		game.toggleSettings[4][1] = 1;
		l = line(-300, -300, 87, -250);
		assertEquals(87, l.xs[1], 0.01);
		assertEquals(-250, l.ys[1], 0.01);
	}

	/** Screen point of a key, read from the keypad hit map as Game lays it out in landscape. */
	float[] key(String code) {
		// The hit map is centred vertically in the 480-pixel view, so its rows are offset by top.
		// The scan checks every second pixel and needs the same code 4 pixels down and right as
		// well, which keeps the hit off a key's border.
		Bitmap map = BitmapFactory.decodeResource(act.getResources(), R.drawable.input_buttons_cm_land);
		int top = (int) ((480 - map.getHeight()) * 0.5f);
		for (int y = 2; y < map.getHeight(); y += 2)
			for (int x = 2; x < map.getWidth(); x += 2)
				if (code.equals(ColorCodes.colorToCode(map.getPixel(x, y)))
						&& code.equals(ColorCodes.colorToCode(map.getPixel(x + 4, y + 4))))
					return new float[] {x + 2, y + 2 + top};
		throw new AssertionError("no key " + code);
	}

	void press(String... codes) {
		for (String c : codes) {
			float[] k = key(c);
			touch(MotionEvent.ACTION_DOWN, k[0], k[1]);
			touch(MotionEvent.ACTION_UP, k[0], k[1]);
		}
	}

	@Test
	public void keypadEntersPointsForTheTool() {
		game.setTool(R.drawable.tool_line);
		game.toggleKeypad();
		press("1", ",", "2");
		assertEquals(s(R.string.SB_COMMAND) + " 1,2", status());
		float[] k = key("3");
		touch(MotionEvent.ACTION_DOWN, k[0], k[1]);
		touch(MotionEvent.ACTION_UP, -5, k[1]); // the finger leaves the view before it lifts
		assertEquals(s(R.string.SB_COMMAND) + " 1,2", status());
		press("BK", "1", "GO");
		assertEquals(s(R.string.SB_LINE_2), status());
		press("@", "2", ",", "0", "GO");
		assertEquals(1, game.drawing.shapes.size());
		// "1,1" becomes (16,−16): each typed unit is 1 / 0.0625 = 16 drawing units, and typed y
		// runs opposite to drawing y. "@2,0" then adds 32 to x.
		assertArrayEquals(new float[] {16, 48}, last().xs, 0.01f);
		assertArrayEquals(new float[] {-16, -16}, last().ys, 0.01f);
		// the minus of negative feet holds for the inches too: -1'6 is -18 inches
		press("-", "1", "'", "6", ",", "0", "GO", "@", "2", ",", "0", "GO");
		// −18 inches times 16 is −288, and @2,0 adds 32 to give −256.
		assertArrayEquals(new float[] {-288, -256}, last().xs, 0.01f);

		// A typed point in line with the last segment: its arc has no bulge
		game.toggleKeypad();
		game.startPolyline();
		game.setTool(R.drawable.tool_poly_line);
		tap(0, 0);
		tap(100, 0);
		game.setTool(R.drawable.tool_poly_arc1);
		game.toggleKeypad();
		press("@", "1", "0", ",", "0", "GO");
		game.toggleKeypad();
		game.setTool(R.drawable.tool_poly_line);
		// "@10,0" adds 160 units and puts the last point at (260,0), so the move to (260,100)
		// reads 100 × 0.0625 = 6.25.
		assertEquals(s(R.string.SB_POLY_LINE_DIST) + " " + MeasureUtils.formatDecimal(100 * 0.0625f), moved(260, 100));
	}

	/** Runs the main looper until the background file task has posted the wanted status. */
	String awaitStatus(Game g, List<StatusEvent> seen, int... ids) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (StatusEvent e : seen)
				for (int id : ids) if (e.kind == 2 && s(id).equals(e.text)) return e.text;
			Thread.sleep(50);
		}
		return null;
	}

	/** A Game built as GameActivity builds one for a file, with its surface coming up. */
	Game open(String name, List<StatusEvent> seen) {
		Game g = new Game(act, name, (byte) 0);
		g.setLayerLabel(new TextView(act));
		g.addListener(seen::add);
		g.surfaceChanged(g.getHolder(), 0, 800, 480);
		return g;
	}

	@Test
	public void opensAnAcdTextDrawingWithItsViewLayersAndShapes() throws Exception {
		String text = "[START HEADER]\n[VIEWBASE]\n-40\n-30\n2.0\n[END HEADER]\n"
				+ "[START LAYERS]\n[LAYER]\n0\n1\n0\n1.0\ntrue\n[LAYER]\nDoors\n9\n2\n1.5\nfalse\n[CURRENT LAYER]\n1\n[END LAYERS]\n"
				+ "[START ELEMENTS]\n[LINE]\n0\n1\n2\n3\n4\n[RECTANGLE]\n1\n0\n0\n10\n5\n[CIRCLE]\n1\n5\n5\n8\n5\n"
				+ "[ANDTEXT]\n0\n2\n3\nHi there\n18\n[NOTES]\n1\n4\n4\nmemo\n[ARC]\n0\n0\n0\n5\n5\n10\n0\n5\n0\n[END ELEMENTS]\n";
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		Files.write(new File(sd, "old.acd").toPath(), text.getBytes());
		List<StatusEvent> seen = new ArrayList<>();
		Game g = open("old.acd", seen);
		assertEquals(s(R.string.SB_OPEN_SUCCESS), awaitStatus(g, seen, R.string.SB_OPEN_SUCCESS, R.string.SB_OPEN_ERROR));
		g.surfaceDestroyed(g.getHolder());

		assertEquals(-40, g.origin.x);
		assertEquals(2.0f, g.scale, 1e-4f);
		assertEquals("Doors", g.layers.getName(1));
		assertEquals(2, g.layers.getLineType(1));
		assertFalse(g.layers.isVisible(1));
		assertEquals(1, g.layers.current);
		int[] types = {0, 7, 2, 5, 6, 4};
		assertEquals(types.length, g.drawing.getShapeCount());
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], g.drawing.getShape(i).type);
		Shape rect = g.drawing.getShape(1);
		assertTrue(rect.closed);
		assertEquals(4, rect.count);
		assertArrayEquals(new float[] {0, 10, 10, 0}, rect.xs, 1e-4f);
		assertArrayEquals(new float[] {0, 0, 5, 5}, rect.ys, 1e-4f);
		assertEquals("Hi there", g.drawing.getShape(3).text);
		assertEquals(18f, g.drawing.getShape(3).size, 1e-4f);
		// The circle line "1 5 5 8 5" puts the centre at (5,5) and a rim point at (8,5), 3 away.
		assertEquals(3f, g.drawing.getShape(2).radius(), 1e-4f);
	}

	@Test
	public void savesOpensExportsAndImports() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		sd.mkdirs();
		line(0, 0, 100, 0);
		game.save("t.td2", false);
		// Save reports its status right away, while open and export are waited for through
		// awaitStatus.
		assertEquals(s(R.string.SB_SAVE_SUCCESS), status());
		assertEquals("t.td2", game.currentFile);

		List<StatusEvent> seen = new ArrayList<>();
		Game g = open("t.td2", seen);
		assertEquals(s(R.string.SB_OPEN_SUCCESS), awaitStatus(g, seen, R.string.SB_OPEN_SUCCESS, R.string.SB_OPEN_ERROR));
		assertEquals(1, g.drawing.shapes.size());
		assertEquals(100, g.drawing.getShape(0).xs[1], 0.01);
		g.surfaceDestroyed(g.getHolder());

		seen.clear();
		g = open("missing.acd", seen);
		// A file that does not exist ends in SB_OPEN_ERROR rather than an exception.
		assertEquals(s(R.string.SB_OPEN_ERROR), awaitStatus(g, seen, R.string.SB_OPEN_SUCCESS, R.string.SB_OPEN_ERROR));
		g.surfaceDestroyed(g.getHolder());

		game.exportDxf("t.dxf");
		assertEquals(s(R.string.SB_EXPORT_SUCCESS), awaitStatus(game, events, R.string.SB_EXPORT_SUCCESS));
		assertTrue(new String(Files.readAllBytes(new File(sd, "t.dxf").toPath())).contains("LINE"));
		seen.clear();
		g = open("t.dxf", seen);
		assertEquals(s(R.string.SB_OPEN_SUCCESS), awaitStatus(g, seen, R.string.SB_OPEN_SUCCESS, R.string.SB_OPEN_ERROR));
		assertEquals(Shape.LINE, g.drawing.getShape(0).type);
		g.surfaceDestroyed(g.getHolder());
	}

	@Test
	public void exportsPngOfTheShapesAndLoadsItAsImage() {
		game.setBackgroundColor(13); // palette red
		line(-100, 0, 100, 0);
		game.setTool(R.drawable.tool_dim_aligned); // text placed at its dimension line's left end
		tap(-100, 100);
		tap(100, 100);
		tap(-95, 120);
		game.startTextPlacement(60f, "MMMM"); // not drawn until a touch places it
		game.exportPng("t.png");
		Bitmap png = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "t.png").getPath());
		// The line from −100 to 100 at y 0 covers screen x 300 to 500 on row 240, so (450,240)
		// must be drawn. Row 220 is drawing y −20, above the line and clear of the dimension near
		// y 100 to 120, so an unbroken red run there shows nothing else was drawn.
		assertEquals(800, png.getWidth());
		assertNotEquals(Color.RED, png.getPixel(450, 240));
		for (int x = 350; x < 450; x++)
			assertEquals(Color.RED, png.getPixel(x, 220));

		game.loadImage("t.png");
		assertEquals(s(R.string.SB_IMAGE_SUCCESS), status());
		assertEquals(800, game.image.getWidth());
		game.loadImage("none.png");
		assertEquals(s(R.string.SB_IMAGE_ERROR), status());
		// A failed load clears imagePath as well as reporting the error.
		assertNull(game.imagePath);

		game.exportPng("no/such/folder/t.png");
		assertEquals(s(R.string.SB_SAVE_ERROR), status());
	}

	@Test
	public void drawsAMovedAlignedDimensionAtTheFinger() {
		game.setBackgroundColor(13); // palette red
		game.setTool(R.drawable.tool_dim_aligned);
		tap(-100, 0);
		tap(100, 0);
		tap(0, -30);
		select(-100, -5);
		game.setTool(R.drawable.tool_move);
		tap(0, 0);
		touch(MotionEvent.ACTION_DOWN, 400, 390);
		touch(MotionEvent.ACTION_MOVE, 400, 390); // finger still down, 150 below the base
		game.exportPng("m.png");
		Bitmap png = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "m.png").getPath());
		int drawn = 0;
		for (int y = 362; y < 388; y++)
			for (int x = 298; x <= 302; x++)
				if (png.getPixel(x, y) != Color.RED) drawn++;
		assertTrue("extension line at the offset", drawn > 10);
	}

	@Test
	public void toolFallbacksAndFailedSteps() {
		game.setTool(R.drawable.tool_move);
		assertEquals(s(R.string.SB_NOTHING_SELECTED), status());
		assertEquals(R.drawable.tool_select, event(3).extra);
		assertEquals(2, game.mode);

		game.setTool(R.drawable.tool_arc);
		tap(0, 0);
		tap(50, 0);
		tap(100, 0);
		assertEquals(s(R.string.SB_ARC_ERROR), status());
		assertEquals(0, count());
		assertEquals(313, game.mode);

		game.setTool(R.drawable.tool_line);
		tap(0, 0);
		game.undo();
		assertEquals(s(R.string.SB_LINE_1), status());
		assertEquals(305, game.mode);
		game.setTool(R.drawable.tool_pan_zoom);
		game.setTool(R.drawable.tool_line);
		assertEquals(305, game.mode);

		game.startPolyline();
		game.setTool(R.drawable.tool_poly_arc1);
		assertEquals(s(R.string.SB_POLY_ARC2_1), status());
		assertEquals(R.drawable.tool_poly_arc2, event(3).extra);

		line(0, 0, 100, 0);
		select(50, 0);
		game.setTool(R.drawable.tool_rotate);
		tap(0, 0);
		tap(0, 0);
		assertEquals(s(R.string.SB_ROTATE_ERROR), status());
		assertEquals(100, last().xs[1], 0.01);

		game.setTool(R.drawable.tool_line);
		game.toggleKeypad();
		press("1", "GO");
		assertEquals(s(R.string.COMMAND_ERROR) + "\n1", ShadowToast.getTextOfLatestToast());
		assertEquals(305, game.mode);
	}
}
