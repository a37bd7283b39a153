/*
 * Checks DXF exchange through the same DxfFile calls the load and export tasks make, with files
 * placed in Robolectric's external storage directory. Import is tested on hand-written group-code
 * text that covers each entity kind and a layer table; export is tested by writing a drawing,
 * reading it back with the importer and comparing, plus one layout that must still finish writing.
 * Import scales DXF units by 16 and turns y over, so expected coordinates are multiples of 16 with
 * the y sign flipped.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DXF import and export, as LoadDrawingTask and ExportTask call them. */
@RunWith(RobolectricTestRunner.class)
public class DxfExchangeTest {
	/**
	 * Tolerance for float comparisons of scaled coordinates.
	 */
	private static final float E = 1e-3f;

	/**
	 * Joins group-code/value pairs into DXF text, one item per line; an odd argument count makes
	 * the last pairs[i + 1] read throw.
	 */
	private static String dxf(String... pairs) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			b.append(pairs[i]).append('\n').append(pairs[i + 1]).append('\n');
		return b.toString();
	}

	@Test
	public void importMakesTheMatchingShapeOnTheMatchingLayer() throws Exception {
		// Three layers, Off with a negative colour; nine entities, of which the POLYLINE, its two
		// VERTEXes and SEQEND make one shape, giving seven shapes; the TEXT names a layer missing
		// from the table.
		String text = dxf("0", "SECTION", "2", "HEADER", "0", "ENDSEC",
				"0", "SECTION", "2", "TABLES", "0", "TABLE", "2", "LAYER",
				"0", "LAYER", "2", "0", "70", "0", "62", "7", "6", "CONTINUOUS",
				"0", "LAYER", "2", "Walls", "70", "0", "62", "1", "6", "DASHED",
				"0", "LAYER", "2", "Off", "70", "0", "62", "-5", "6", "CENTER",
				"0", "ENDTAB", "0", "ENDSEC",
				"0", "SECTION", "2", "ENTITIES",
				"0", "LINE", "8", "Walls", "10", "1", "20", "2", "11", "3", "21", "4",
				"0", "CIRCLE", "8", "Off", "10", "1", "20", "2", "40", "0.5",
				"0", "ARC", "8", "0", "10", "0", "20", "0", "40", "1", "50", "0", "51", "90",
				"0", "LWPOLYLINE", "8", "Walls", "90", "3", "70", "0", "10", "0", "20", "0", "10", "1", "20", "0", "10", "1", "20", "1",
				"0", "LWPOLYLINE", "8", "Off", "90", "2", "70", "1", "10", "0", "20", "0", "42", "1", "10", "2", "20", "0",
				"0", "POLYLINE", "8", "Walls", "66", "1", "10", "0", "20", "0", "70", "0",
				"0", "VERTEX", "8", "Walls", "10", "0", "20", "1",
				"0", "VERTEX", "8", "Walls", "10", "2", "20", "1", "42", "-0.5",
				"0", "SEQEND", "8", "Walls",
				"0", "TEXT", "8", "Nowhere", "10", "2", "20", "3", "11", "2", "21", "3", "40", "2.5", "72", "1", "1", "Hi",
				"0", "ENDSEC", "0", "EOF");
		FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "in.dxf"));
		w.write(text);
		w.close();

		// as LoadDrawingTask does
		LayerTable layers = new LayerTable(false);
		ShapeDocument doc = new ShapeDocument();
		// Failure comes back as the returned message, not as an exception; success names the file
		// without its extension.
		assertEquals("in Imported Successfully", DxfFile.importDxf("in.dxf", layers, doc));

		// The three table entries take indexes 0 to 2 in file order.
		assertEquals(3, layers.getCount());
		assertEquals("Walls", layers.getName(1));
		assertEquals(13, layers.getColor(1));
		assertEquals(1, layers.getLineType(1));
		assertTrue(layers.isVisible(1));
		// A negative colour number imports as a hidden layer.
		assertFalse(layers.isVisible(2));
		assertEquals(9, layers.getColor(2));
		assertEquals(2, layers.getLineType(2));

		assertEquals(7, doc.getShapeCount());
		int[] types = {0, 2, 4, 7, 7, 7, 5};
		// Expected type code and layer index per shape, in entity order; the TEXT's unknown layer
		// falls back to 0.
		int[] onLayer = {1, 2, 0, 1, 2, 1, 0};
		for (int i = 0; i < 7; i++) {
			assertEquals(types[i], doc.getShape(i).type);
			assertEquals(onLayer[i], doc.getShape(i).layer);
		}
		// 16 drawing units per DXF unit, y turned over
		assertArrayEquals(new float[] {16, 48}, doc.getShape(0).xs, E);
		assertArrayEquals(new float[] {-32, -64}, doc.getShape(0).ys, E);
		// Radius 0.5 * 16 = 8.
		assertEquals(8f, doc.getShape(1).radius(), E);
		Shape arc = doc.getShape(2);
		assertEquals(16f, arc.radius(), E);
		// The arc keeps three points on its curve and then its centre. Turning y over reverses the
		// sweep, so the first point is the 90-degree end (0, -16), the middle is the 45-degree
		// point at 16*0.7071, about 11.31, each way, the third is the 0-degree end (16, 0) and the
		// last is the centre (0, 0).
		assertArrayEquals(new float[] {0, 16 * 0.7071f, 16, 0}, arc.xs, 0.01f);
		assertArrayEquals(new float[] {-16, -16 * 0.7071f, 0, 0}, arc.ys, 0.01f);
		assertFalse(doc.getShape(3).closed);
		assertEquals(3, doc.getShape(3).count);
		assertTrue(doc.getShape(4).closed);
		// The 42 bulge follows the first vertex, so it belongs to vertex 0, and the last vertex
		// gets 0.
		assertArrayEquals(new float[] {1, 0}, doc.getShape(4).bulges, E);
		Shape poly = doc.getShape(5);
		// Only the VERTEX entities become points, giving x 0 and 2*16 = 32; the POLYLINE's own
		// 10/20 pair adds none. The -0.5 bulge stays on the second vertex.
		assertEquals(2, poly.count);
		assertArrayEquals(new float[] {0, 32}, poly.xs, E);
		assertArrayEquals(new float[] {0, -0.5f}, poly.bulges, E);
		assertEquals("Hi", doc.getShape(6).text);
		assertEquals(3f, doc.getShape(6).size, E);
		// Text anchor (2, 3) imports as (32, -48).
		assertArrayEquals(new float[] {32, -48}, new float[] {doc.getShape(6).xs[0], doc.getShape(6).ys[0]}, E);

		// A missing file gives the corrupt-file message.
		assertEquals("Error reading file... may be corrupt... ", DxfFile.importDxf("missing.dxf", layers, doc));
	}

	@Test
	public void exportThenImportBringsShapesAndLayersBack() throws Exception {
		// The default table already holds one layer, so Red becomes index 1.
		LayerTable layers = new LayerTable();
		layers.addLayer("Red", 13, 1.0f, false, 2);
		ShapeDocument doc = new ShapeDocument();
		doc.addShape(new Shape(Shape.LINE, 1, 0, 0, 10, 0));
		doc.addShape(new Shape(Shape.CIRCLE, 0, 5, 5, 7, 5));
		doc.addShape(new Shape(Shape.ARC, 1, 0, 0, 5, 5, 10, 0, 5, 0));
		// An open polyline with one bulged vertex, then a closed one with null bulges.
		doc.addShape(new Shape(Shape.POLY, 1, 3, new float[] {0, 10, 10}, new float[] {0, 0, 10}, new float[] {0, 0.5f, 0}, false));
		doc.addShape(new Shape(Shape.POLY, 0, 3, new float[] {0, 10, 10}, new float[] {0, 0, 10}, null, true));
		doc.addShape(new Shape(Shape.ANDTEXT, 0, 3, 4, "Txt", 20f));
		Shape erased = new Shape(Shape.LINE, 0, 1, 1, 2, 2);
		// Erased shapes are expected to be left out of the export.
		erased.erased = true;
		doc.addShape(erased);
		doc.addShape(new Shape(Shape.DIM_LINEAR, 1, 0, 0, 100, 0, 50, 40, true));
		doc.addShape(new Shape(Shape.DIM_ALIGNED, 1, 0, 0, 100, 100, 20, 100));

		// as ExportTask does
		DxfFile.exportDxf("out.dxf", layers, doc, 1.0f, RuntimeEnvironment.getApplication());
		String out = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "out.dxf").toPath()));
		assertTrue(out.endsWith("EOF\n"));

		LayerTable l2 = new LayerTable(false);
		ShapeDocument d2 = new ShapeDocument();
		DxfFile.importDxf("out.dxf", l2, d2);
		// One layer besides Red comes back; Red keeps its colour, line type and hidden state.
		assertEquals(2, l2.getCount());
		assertEquals("Red", l2.getName(1));
		assertEquals(13, l2.getColor(1));
		assertEquals(2, l2.getLineType(1));
		assertFalse(l2.isVisible(1));

		// The six ordinary shapes return in order at indexes 0 to 5, on their original layers.
		int[] types = {0, 2, 4, 7, 7, 5};
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], d2.getShape(i).type);
			assertEquals(doc.getShape(i).layer, d2.getShape(i).layer);
		}
		// import scales by 16 what export wrote in drawing units
		assertArrayEquals(new float[] {0, 160}, d2.getShape(0).xs, E);
		// Centre (5,5) through (7,5) gives radius 2, returning as 32.
		assertEquals(32f, d2.getShape(1).radius(), E);
		// Through (0,0), (5,5) and (10,0) the centre is (5,0) and the radius 5, so radius 80,
		// middle point (80, 80) and centre (80, 0).
		assertEquals(80f, d2.getShape(2).radius(), E);
		assertArrayEquals(new float[] {80, 80, 80, 0}, new float[] {d2.getShape(2).xs[1], d2.getShape(2).ys[1], d2.getShape(2).xs[3], d2.getShape(2).ys[3]}, E);
		assertFalse(d2.getShape(3).closed);
		assertArrayEquals(new float[] {0, 0.5f, 0}, d2.getShape(3).bulges, E);
		assertTrue(d2.getShape(4).closed);
		assertEquals("Txt", d2.getShape(5).text);

		// the erased line is left out; the dimensions come back as lines and their texts
		int lines = 0;
		String[] texts = new String[2];
		int t = 0;
		// From index 6 on there are only dimension pieces, since the erased line left no shape;
		// each keeps layer 1 and is either a line or a text.
		for (int i = 6; i < d2.getShapeCount(); i++) {
			Shape s = d2.getShape(i);
			assertEquals(1, s.layer);
			if (s.type == 5)
				texts[t++] = s.text;
			else {
				assertEquals(0, s.type);
				lines++;
			}
		}
		assertEquals(2, t);
		// (0,0)-(100,0) measures 100, written with two decimals.
		assertEquals("100.00", texts[0]);
		// (0,0)-(100,100) measures sqrt(20000), about 141.42. The parallel through (20,100) is y =
		// x + 80, met by the perpendicular from (0,0) at (-40, 40); with y turned over that start
		// reaches the file as x -40.0, then group 20, then -40.0, which the final check looks for.
		assertEquals("141.42", texts[1]);
		assertTrue(lines >= 5);
		// the aligned dimension line runs parallel to the measured points, through (20,100)
		assertTrue(out.contains("\n-40.0\n 20\n-40.0\n"));
	}

	@Test
	public void exportFinishesWhenAnAlignedLeaderEndsInsideItsTextBox() throws Exception {
		ShapeDocument doc = new ShapeDocument();
		// text just left of a short dimension: the leader's end lies in the text box
		doc.addShape(new Shape(Shape.DIM_ALIGNED, 0, 0, 0, 1, 0, -3, 2));
		DxfFile.exportDxf("short.dxf", new LayerTable(), doc, 1.0f, RuntimeEnvironment.getApplication());
		String out = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "short.dxf").toPath()));
		// Reaching EOF shows the export finished with the text at (-3, 2) beside a span only one
		// unit long.
		assertTrue(out.endsWith("EOF\n"));
	}
}
