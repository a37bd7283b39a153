/*
 * Round-trips a drawing through DxfFile as the app does: a layer table and a shape document
 * holding one shape of most kinds are saved to a .td2 file under external storage, loaded into
 * fresh objects and compared field by field. A second test writes a serialized layer table as a
 * template file, reads it back, and checks that reading a missing file gives null. Robolectric
 * supplies the Android environment, including the external storage directory.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Save and open of the program's own files: .td2 and the layer template (.acd: GameTest). */
@RunWith(RobolectricTestRunner.class)
public class ModelFilesTest {
	/**
	 * Tolerance for float comparisons of coordinates, widths and view values.
	 */
	private static final float E = 1e-4f;

	@Test
	public void td2SaveThenOpenKeepsEveryShapeLayerAndViewButNotErasedOnes() {
		LayerTable layers = new LayerTable();
		layers.addLayer("Walls", 13, 2.5f, true, 1);
		layers.addLayer("Notes", 9, 1.0f, false, 3);
		// Layer 1 is made current so the load can be checked to restore it.
		layers.current = 1;
		ShapeDocument doc = new ShapeDocument();
		doc.addShape(new Shape(Shape.LINE, 1, 1, 2, 3, 4));
		doc.addShape(new Shape(Shape.CIRCLE, 0, 10, 10, 15, 10));
		doc.addShape(new Shape(Shape.ARC, 2, 0, 0, 5, 5, 10, 0, 5, 0));
		doc.addShape(new Shape(Shape.ANDTEXT, 1, 7, 8, "Hello", 24f));
		// This erased line is the fifth shape added, at index 4; the save must drop it, so ten of
		// the eleven shapes come back.
		Shape erased = new Shape(Shape.LINE, 0, 9, 9, 8, 8);
		erased.erased = true;
		doc.addShape(erased);
		doc.addShape(new Shape(Shape.NOTES, 2, 3, 4, "note"));
		doc.addShape(new Shape(Shape.POLY, 1, 3, new float[] {0, 10, 10}, new float[] {0, 0, 10}, new float[] {0.5f, 0, 0}, false));
		doc.addShape(new Shape(Shape.POLY, 0, 4, new float[] {0, 4, 4, 0}, new float[] {0, 0, 4, 4}, new float[] {0, -1, 0, 0}, true));
		doc.addShape(new Shape(Shape.POINT, 2, 6, 6));
		doc.addShape(new Shape(Shape.DIM_LINEAR, 1, 0, 0, 20, 0, 10, 5, true));
		doc.addShape(new Shape(Shape.DIM_ALIGNED, 1, 0, 0, 20, 20, 0, 20));

		// as Game.save does
		assertTrue(DxfFile.saveDrawing("plans/round", layers, doc, new float[] {11, 12, 1.5f}, null, 2.5f));
		// The .td2 extension is added to the given name, and the file lands under the external
		// storage directory.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "plans/round.td2").exists());

		// as FileOpenTask opens a .td2
		LayerTable l2 = new LayerTable(false);
		ShapeDocument d2 = new ShapeDocument();
		float[] view = new float[4];
		// The load overwrites all four view entries; the fourth comes from the last argument of
		// saveDrawing, 2.5, not from this preset 1.
		view[3] = 1;
		// The drawing was saved with no image, so the holder must keep its placeholder.
		String[] image = {"--NONE--"};
		assertTrue(DxfFile.loadDrawing("plans/round.td2", l2, d2, view, image));
		assertArrayEquals(new float[] {11, 12, 1.5f, 2.5f}, view, E);
		assertEquals("--NONE--", image[0]);
		// Three layers: the one a new LayerTable starts with, plus the two added.
		assertEquals(3, l2.getCount());
		assertEquals("Walls", l2.getName(1));
		assertEquals(13, l2.getColor(1));
		assertEquals(1, l2.getLineType(1));
		assertEquals(2.5f, l2.getWidth(1), E);
		assertFalse(l2.isVisible(2));
		assertEquals(1, l2.current);

		assertEquals(10, d2.getShapeCount());
		int[] types = {0, 2, 4, 5, 6, 7, 7, 8, 9, 10};
		int[] onLayer = {1, 0, 2, 1, 2, 1, 0, 2, 1, 1};
		for (int i = 0; i < 10; i++) {
			// Skips the erased original: for i = 4 the loaded shape is compared with doc shape 5,
			// the note.
			Shape want = doc.getShape(i < 4 ? i : i + 1), got = d2.getShape(i);
			assertEquals(types[i], got.type);
			assertEquals(onLayer[i], got.layer);
			assertFalse(got.erased);
			assertArrayEquals(want.xs, got.xs, E);
			assertArrayEquals(want.ys, got.ys, E);
		}
		assertEquals("Hello", d2.getShape(3).text);
		assertEquals(24f, d2.getShape(3).size, E);
		assertEquals("note", d2.getShape(4).text);
		assertArrayEquals(new float[] {0.5f, 0, 0}, d2.getShape(5).bulges, E);
		assertFalse(d2.getShape(5).closed);
		assertTrue(d2.getShape(6).closed);
		assertEquals(-1f, d2.getShape(6).bulges[1], E);
		assertEquals(4, d2.getShape(6).count);
		assertTrue(d2.getShape(8).horizontal);
	}

	@Test
	public void layerTemplateWrittenAndReadBack() {
		LayerTable layers = new LayerTable();
		layers.addLayer("Hidden stuff", 4, 3.0f, false, 2);
		DxfFile.writeTextFile("Android/data/net.mitatia.andcad/layerTemplate.cfg", layers.serialize());
		LayerTable back = DxfFile.readLayers("Android/data/net.mitatia.andcad/layerTemplate.cfg");
		assertNotNull(back);
		assertEquals(2, back.getCount());
		assertEquals("0", back.getName(0));
		assertEquals("Hidden stuff", back.getName(1));
		assertEquals(4, back.getColor(1));
		assertEquals(2, back.getLineType(1));
		assertEquals(3.0f, back.getWidth(1), E);
		assertFalse(back.isVisible(1));
		assertNull(DxfFile.readLayers("no/such.cfg"));
	}
}
