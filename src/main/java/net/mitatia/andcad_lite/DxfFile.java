/*
 * Moves drawings between the in-memory ShapeDocument and LayerTable and files under
 * Environment.getExternalStorageDirectory(): DXF import and export, a tagged binary .td2 save
 * format, and helpers for layer text blocks, plain text files and bitmaps. importDxf reads DXF
 * group-code and value line pairs through a small state machine. It gathers each entity's codes
 * into a map, lets parseEntity build the Shape, and then looks up the shape's layer by name.
 * exportDxf writes a TABLES section and then an ENTITIES section, using buildLineTypeTable and
 * lineEntity as string builders and one running handle counter. saveDrawing and loadDrawing frame
 * their records with four-character tags.
 */
package net.mitatia.andcad_lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * DXF utilities.
 *
 */
public final class DxfFile {
	
	/**
	 * Returns a string representation of the LTYPE table entries of a DXF file
	 */
	private static String buildLineTypeTable() {
		// Builds five LTYPE entries, CONTINUOUS, HIDDEN, PHANTOM, CENTER and DOT, matching the
		// count of 5 that exportDxf writes in the table header. In each entry, code 73 gives the
		// number of code 49 dash elements and code 40 their total length, with positive values as
		// dashes and negative values as gaps. PHANTOM has 6 elements, 1.25 + 0.25 × 5 = 2.5, and
		// HIDDEN has 2, 0.25 + 0.125 = 0.375.
		String s = "";
		s += "  0\n";
		s += "LTYPE\n";
		s += "  2\n";
		s += "CONTINUOUS\n";
		s += " 70\n";
		s += "0\n";
		s += "  3\n";
		s += "Solid line\n";
		s += " 72\n";
		s += "65\n";
		s += " 73\n";
		s += "0\n";
		s += " 40\n";
		s += "0.0\n";
		s += "  0\n";
		s += "LTYPE\n";
		s += "  2\n";
		s += "HIDDEN\n";
		s += " 70\n";
		s += "0\n";
		s += "  3\n";
		s += "Hidden __ __ __ __ __ __ __ __ __ __ __ __ __ __\n";
		s += " 72\n";
		s += "65\n";
		s += " 73\n";
		s += "2\n";
		s += " 40\n";
		s += "0.375\n";
		s += " 49\n";
		s += "0.25\n";
		s += " 49\n";
		s += "-0.125\n";
		s += "  0\n";
		s += "LTYPE\n";
		s += "  2\n";
		s += "PHANTOM\n";
		s += " 70\n";
		s += "0\n";
		s += "  3\n";
		s += "Phantom ______  __  __  ______  __  __  ______\n";
		s += " 72\n";
		s += "65\n";
		s += " 73\n";
		s += "6\n";
		s += " 40\n";
		s += "2.5\n";
		s += " 49\n";
		s += "1.25\n";
		s += " 49\n";
		s += "-0.25\n";
		s += " 49\n";
		s += "0.25\n";
		s += " 49\n";
		s += "-0.25\n";
		s += " 49\n";
		s += "0.25\n";
		s += " 49\n";
		s += "-0.25\n";
		s += "  0\n";
		s += "LTYPE\n";
		s += "  2\n";
		s += "CENTER\n";
		s += " 70\n";
		s += "0\n";
		s += "  3\n";
		s += "Center ____ _ ____ _ ____ _ ____ _ ____ _ ____\n";
		s += " 72\n";
		s += "65\n";
		s += " 73\n";
		s += "4\n";
		s += " 40\n";
		s += "2.0\n";
		s += " 49\n";
		s += "1.25\n";
		s += " 49\n";
		s += "-0.25\n";
		s += " 49\n";
		s += "0.25\n";
		s += " 49\n";
		s += "-0.25\n";
		s += "  0\n";
		s += "LTYPE\n";
		s += "  2\n";
		s += "DOT\n";
		s += " 70\n";
		s += "0\n";
		s += "  3\n";
		s += "Dot . . . . . . . . . . . . . . . . . . . . . . . .\n";
		s += " 72\n";
		s += "65\n";
		s += " 73\n";
		s += "2\n";
		s += " 40\n";
		s += "0.25\n";
		s += " 49\n";
		s += "0.0\n";
		s += " 49\n";
		s += "-0.25\n";
		return s;
	}
	
	/**
	 * Returns a string representation of a LINE entity on the DXF file
	 */
	private static String lineEntity(final float x1, final float y1, final float x2, final float y2, final String handle, final String layer) {
		// Returns one LINE record with handle (code 5), layer (code 8), start point (10/20/30) and
		// end point (11/21/31), with z always 0.0. Both y values are negated on the way out, so a
		// model y of 32 is written as -32.0; parseEntity negates again when reading.
		String s = "";
		s += "  0\n";
		s += "LINE\n";
		s += "  5\n";
		s += handle + "\n";
		s += "  8\n";
		s += layer + "\n";
		s += " 10\n";
		s += x1 + "\n";
		s += " 20\n";
		s += (y1 * -1.0f) + "\n";
		s += " 30\n";
		s += "0.0\n";
		s += " 11\n";
		s += x2 + "\n";
		s += " 21\n";
		s += (y2 * -1.0f) + "\n";
		s += " 31\n";
		s += "0.0\n";
		return s;
	}

	/**
	 * Attempts to import a .DXF file into the specified ShapeDocument
	 * 
	 * @param filename Name of source file.
	 * @param layers LayerTable to populate.
	 * @param model ShapeDocument to populate.
	 * @return Success message, or an error message on failure.
	 */
	public static final String importDxf(final String filename, final LayerTable layers, final ShapeDocument model) {
		// Holds the group codes of the entity being read, mapping each code to its trimmed value.
		// Polyline vertices cannot share one code, so they are keyed per point: x at 1000000 + i,
		// y at 2000000 + i and bulge at 3000000 + i, which parseEntity reads back by the same
		// offsets.
		Map<Integer, String> entity = new HashMap<Integer, String>();
		// Preset to the failure message so any exception in the loop returns it unchanged; it is
		// replaced only after the whole file has been read.
		String result = "Error reading file... may be corrupt... ";
		DataInputStream in = null;
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (!sd.canRead()) {
				return "Cannot read from file system...";
			}
			FileInputStream fstream = new FileInputStream(new File(sd, filename));
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			int lineCode;
			String line;
			// parseMode is 0 between sections, 1 after SECTION while waiting for its name, 10
			// inside TABLES, 20 inside ENTITIES, and -1 after EOF to stop. layer counts the LAYER
			// records read, layerMode is 11 inside a LAYER table, entityType records the last
			// entity keyword (21 for LINE up to 27 for TEXT), and pointNumber counts the vertices
			// of the current polyline.
			int parseMode = 0;
			int layer = -1;
			int layerMode = 0;
			int entityType = 0;
			int pointNumber = 0;
			// Each iteration consumes one pair: a group-code line and then a value line. A null
			// code line at end of stream ends the loop even without EOF. A non-numeric code or a
			// missing value line throws, and the catch returns the error message.
			while (parseMode >= 0) {
				String codeline = br.readLine();
				if (codeline == null) {
					break;
				}
				line = br.readLine();
				lineCode = Integer.parseInt(codeline.trim());
				// ENDSEC is checked before the per-mode switch so it closes a section in every
				// mode. In ENTITIES it also flushes the last entity, which no later code 0 record
				// would otherwise hand to parseEntity.
				if (lineCode == 0 && line.trim().compareToIgnoreCase("ENDSEC") == 0) {
					if (parseMode == 20 && !entity.isEmpty()) {
						Shape s = parseEntity(entity);
						if (s != null) {
							model.addShape(s);
							// The entity's layer is the one named by code 8; a name that
							// indexOfName does not find gives -1, which falls back to layer 0. The
							// Shape just added is the last one in model.shapes, so it is reached
							// by size() - 1.
							int layerNumber = layers.indexOfName(entity.get(8));
							if (layerNumber == -1) layerNumber = 0;
							model.getShape(model.shapes.size() - 1).layer = layerNumber;
						}
					}
					parseMode = 0;
					continue;
				}
				switch (parseMode) {
					case 0:
						// Between sections only code 0 records matter: SECTION opens a section and
						// EOF sets -1 so the while loop ends.
						if (lineCode == 0) {
							if (line.trim().compareToIgnoreCase("SECTION") == 0) {
								parseMode = 1;
							}
							if (line.trim().compareToIgnoreCase("EOF") == 0) {
								parseMode = -1;
							}
						}
						break;
					case 1:
						// Only TABLES and ENTITIES are parsed. Any other section name leaves
						// parseMode at 1, so its pairs are skipped until its ENDSEC resets the
						// mode to 0.
						if (lineCode == 2) {
							if (line.trim().compareToIgnoreCase("TABLES") == 0) {
								parseMode = 10;
								layerMode = 0;
							}
							if (line.trim().compareToIgnoreCase("ENTITIES") == 0) {
								parseMode = 20;
								layer = -1;
							}
							layerMode = 0;
						}
						break;
					case 10:
						// Outside a LAYER table, only a code 2 LAYER record changes anything, so
						// other tables such as LTYPE are passed over. layer is reset to -1 so that
						// the first LAYER record brings it to index 0.
						if (layerMode == 0) {
							if (lineCode == 0) {
								if (line.trim().compareToIgnoreCase("TABLE") == 0) {
									layerMode = 0;
								}
								if (line.trim().compareToIgnoreCase("ENDTAB") == 0) {
									layerMode = 0;
								}
							} else if (lineCode == 2) {
								if (line.trim().compareToIgnoreCase("LAYER") == 0) {
									layer = -1;
									layerMode = 11;
								}
							}
						} else {
							switch (layerMode) {
								case 11:
									if (lineCode == 0) {
										if (line.trim().compareToIgnoreCase("LAYER") == 0) {
											// Every LAYER record appends a placeholder layer that
											// the following codes fill in, addressed by the local
											// counter layer: code 2 sets the name, 62 the color,
											// 70 the visibility and 6 the line type.
											layers.addLayer("~NONE~", 1, 1.0f, true, 0);
											layer++;
										} else if (line.trim().compareToIgnoreCase("ENDTAB") == 0) {
											layerMode = 0;
										}
									} else {
										if (lineCode == 2) {
											layers.setName(layer, line.trim());
										} else if (lineCode == 62) {
											// A negative color means the layer is hidden, and the
											// absolute value is kept as the ACI color, so -5 gives
											// a hidden layer with color 5.
											if (Integer.parseInt(line.trim()) < 0) {
												layers.setVisible(layer, false);
											}
											layers.setAciColor(layer, Math.abs(Integer.parseInt(line.trim())));
										} else if (layer >= 0 && lineCode == 70 && Integer.parseInt(line.trim()) % 2 == 1) {
											layers.setVisible(layer, false);
										} else if (lineCode == 6) {
											layers.setLineType(layer, PaintPalette.parseLineType(line.trim()));
										}
									}
									break;
							}
						}
						break;
					case 20:
						if (lineCode == 0) {
							// A new code 0 record closes the pending entity unless it is VERTEX.
							// The VERTEX records of a POLYLINE therefore keep adding to the same
							// map, and the polyline is built only when SEQEND or the next entity
							// arrives. Names outside this list leave entityType unchanged, and
							// parseEntity returns null for them.
							if (!entity.isEmpty() && line.trim().compareToIgnoreCase("VERTEX") != 0) {
								Shape s = parseEntity(entity);
								if (s != null) {
									model.addShape(s);
									int layerNumber = layers.indexOfName(entity.get(8));
									if (layerNumber == -1) layerNumber = 0;
									model.getShape(model.shapes.size() - 1).layer = layerNumber;
								}
								entity.clear();
							};
							if (line.trim().compareToIgnoreCase("LINE") == 0) {
								entityType = 21;
							} else if (line.trim().compareToIgnoreCase("CIRCLE") == 0) {
								entityType = 22;
							} else if (line.trim().compareToIgnoreCase("ARC") == 0) {
								entityType = 23;
							} else if (line.trim().compareToIgnoreCase("LWPOLYLINE") == 0) {
								entityType = 24;
								// pointNumber restarts for each polyline but not for VERTEX, so
								// successive vertices under one POLYLINE take indices 0, 1, 2 and
								// so on.
								pointNumber = 0;
							} else if (line.trim().compareToIgnoreCase("POLYLINE") == 0) {
								entityType = 25;
								pointNumber = 0;
							} else if (line.trim().compareToIgnoreCase("VERTEX") == 0) {
								entityType = 26;
							} else if (line.trim().compareToIgnoreCase("TEXT") == 0) {
								entityType = 27;
							}
						}
						// vertex x, y and bulge values are stored under per-point offset keys
						if (entityType == 24) {
							// LWPOLYLINE lists its vertices inline: each code 10 starts a new
							// point, and the following 20 and 42 belong to that point, hence
							// pointNumber - 1. For (1,2),(3,4) this stores 1000000=1, 2000000=2,
							// 1000001=3 and 2000001=4. Code 90, the vertex count, is kept as a
							// plain code.
							if (lineCode == 10) {
								entity.put(1000000 + pointNumber, line.trim());
								pointNumber++;
							} else if (lineCode == 20) {
								entity.put(2000000 + (pointNumber - 1), line.trim());
							} else if (lineCode == 42) {
								entity.put(3000000 + (pointNumber - 1), line.trim());
							} else {
								entity.put(lineCode, line.trim());
							}
							continue;
						}
						if (entityType == 26) {
							// Inside VERTEX records only coordinates and bulge are kept, so a
							// vertex's own code 8 or 70 does not overwrite the POLYLINE's layer or
							// closed flag. POLYLINE carries no vertex count, so code 90 is
							// rewritten after each vertex with the running total that parseEntity
							// uses to size its arrays. After SEQEND, entityType stays 26, so
							// SEQEND's own codes are dropped too.
							if (lineCode == 10) {
								entity.put(1000000 + pointNumber, line.trim());
								pointNumber++;
								entity.put(90, "" + pointNumber);
							} else if (lineCode == 20) {
								entity.put(2000000 + (pointNumber - 1), line.trim());
							} else if (lineCode == 42) {
								entity.put(3000000 + (pointNumber - 1), line.trim());
							}
						} else {
							// Every other entity stores each code as it comes; a repeated code
							// overwrites the earlier value.
							entity.put(lineCode, line.trim());
						};
						break;
				}
			}
			in.close();
		} catch (Exception ex) {
			// The stream is closed on the error path as well, and a failure while closing is
			// ignored so the error message is still returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			return result;
		}

		// MeasureUtils.baseName supplies the name shown in the success message.
		result = MeasureUtils.baseName(filename) + " Imported Successfully";

		return result;
	}
	
	/**
	 * Creates a Shape based on the specified Entity table.
	 * 
	 * @param entity Map containing DXF codes and values.
	 * @return A newly created Shape with the specified properties or null if the Entity could not be parsed.
	 */
	private static final Shape parseEntity(final Map<Integer, String> entity) {
		// Every coordinate is multiplied by 16 and every y is negated, so DXF (2, 3) becomes (32,
		// -48). A missing code passes null to Float.parseFloat or Integer.parseInt, which throws,
		// and the catch turns such failures into a null result. An unknown code 0 name also leaves
		// shape null.
		Shape shape = null;
		try {
			if (entity.get(0).compareToIgnoreCase("LINE") == 0) {
				Log.d("DEBUG", "handle: " + entity.get(5));
				float x1 = Float.parseFloat(entity.get(10)) * 16.0f;
				float y1 = Float.parseFloat(entity.get(20)) * -1.0f * 16.0f;
				float x2 = Float.parseFloat(entity.get(11)) * 16.0f;
				float y2 = Float.parseFloat(entity.get(21)) * -1.0f * 16.0f;
				shape = new Shape(Shape.LINE, 0, x1, y1, x2, y2);
			} else if (entity.get(0).compareToIgnoreCase("CIRCLE") == 0) {
				// A circle is stored as its center plus one point on the circle, placed a radius
				// (code 40) to the right. Center (1, 1) with radius 0.5 becomes (16, -16) and (24,
				// -16).
				float x1 = Float.parseFloat(entity.get(10)) * 16.0f;
				float y1 = Float.parseFloat(entity.get(20)) * -1.0f * 16.0f;
				float x2 = x1 + (Float.parseFloat(entity.get(40)) * 16.0f);
				float y2 = y1;
				shape = new Shape(Shape.CIRCLE, 0, x1, y1, x2, y2);
			} else if (entity.get(0).compareToIgnoreCase("ARC") == 0) {
				float anglestart = 0, angleend = 0;
				// Point 3 is the center, and point 1 is first placed one radius to the left of it.
				// The end angle (code 51) is applied at index 0 and the start angle (code 50) at
				// index 2.
				shape = new Shape(Shape.ARC, 0);
				shape.xs[3] = Float.parseFloat(entity.get(10)) * 16.0f;
				shape.ys[3] = Float.parseFloat(entity.get(20)) * -1.0f * 16.0f;
				shape.xs[1] = shape.xs[3] - (Float.parseFloat(entity.get(40)) * 16.0f);
				shape.ys[1] = shape.ys[3];
				shape.setAngle(2, Float.parseFloat(entity.get(50)));
				shape.setAngle(0, Float.parseFloat(entity.get(51)));
				// Point 1 is then moved onto the circle at the mean of the angles to points 0 and
				// 2; if the second angle is smaller, it is wrapped past 360 first. Angles 350 and
				// 10 give 10 + 360 = 370 and a mean of 360.
				anglestart = Geometry.angle(shape.xs[3], shape.ys[3], shape.xs[0], shape.ys[0]);
				angleend = Geometry.angle(shape.xs[3], shape.ys[3], shape.xs[2], shape.ys[2]);
				if (angleend < anglestart) angleend += 360.0f;
				anglestart = (anglestart + angleend) * 0.5f;
				shape.xs[1] = shape.xs[3] + Geometry.polarX(shape.radius(), anglestart);
				shape.ys[1] = shape.ys[3] + Geometry.polarY(shape.radius(), anglestart);
			} else if (entity.get(0).compareToIgnoreCase("LWPOLYLINE") == 0 || entity.get(0).compareToIgnoreCase("POLYLINE") == 0) {
				// Code 90 sizes the arrays; for POLYLINE it is the count written while the VERTEX
				// records were read. Bulges are copied unscaled, and vertices without code 42 get
				// 0.
				float[] xs = new float[Integer.parseInt(entity.get(90))];
				float[] ys = new float[Integer.parseInt(entity.get(90))];
				float[] bs = new float[Integer.parseInt(entity.get(90))];
				for (int x = 0; x < xs.length; x++) {
					xs[x] = Float.parseFloat(entity.get(1000000 + x)) * 16.0f;
					ys[x] = Float.parseFloat(entity.get(2000000 + x)) * -1.0f * 16.0f;
					if (entity.containsKey(3000000 + x)) {
						bs[x] = Float.parseFloat(entity.get(3000000 + x));
					} else {
						bs[x] = 0.0f;
					}
				}
				// Bit 1 of code 70 marks the polyline closed, so combined flags such as 129 read as
				// closed too.
				boolean closed = entity.containsKey(70) && (Integer.parseInt(entity.get(70)) & 1) == 1;
				shape = new Shape(Shape.POLY, 0, xs.length, xs, ys, bs, closed);
			} else if (entity.get(0).compareToIgnoreCase("TEXT") == 0) {
				// The insertion point (10/20) is replaced by the alignment point (11/21) when one
				// is present.
				float x = Float.parseFloat(entity.get(10)) * 16.0f;
				float y = Float.parseFloat(entity.get(20)) * -1.0f * 16.0f;
				if (entity.containsKey(11)) {
					x = Float.parseFloat(entity.get(11)) * 16.0f;
				}
				if (entity.containsKey(21)) {
					y = Float.parseFloat(entity.get(21)) * -1.0f * 16.0f;
				}
				// Height code 40 is multiplied by 1.2 but not by 16, and a height of 0 falls back
				// to 20.
				float scale = Float.parseFloat(entity.get(40)) * 1.2f;
				if (scale == 0) scale = 20.0f;

				String text = entity.get(1);
				// bounds is measured with center alignment, and the shifts below move the anchor
				// to the text's center. With halign 0 and width 40, x = 100 becomes 120; halign 2
				// subtracts half the width, and other values leave x alone. valign 1 subtracts
				// half the height, 2 adds half of it and 3 adds the whole height.
				Rect bounds = PaintPalette.textBounds(scale, text, Paint.Align.CENTER);
				int halign = 0, valign = 0;
				if (entity.containsKey(72)) {
					halign = Integer.parseInt(entity.get(72));
				}
				if (entity.containsKey(73)) {
					valign = Integer.parseInt(entity.get(73));
				}
				if (halign == 0) {
					x += bounds.width() / 2.0f;
				}
				if (halign == 2) {
					x -= bounds.width() / 2.0f;
				}
				if (valign == 1) {
					y -= bounds.height() / 2.0f;
				}
				if (valign == 2) {
					y += bounds.height() / 2.0f;
				}
				if (valign == 3) {
					y += bounds.height();
				}

				shape = new Shape(Shape.ANDTEXT, 0, x, y, text, scale);
			}
		} catch (Exception ex) {
			// Errors are caught as well as exceptions, so a bad entity yields null and importDxf
			// simply adds no shape for it.
			shape = null;
		} catch (Error err) {
			shape = null;
		}

		return shape;
	}
	
	/**
	 * Reads the layer definitions between the [START LAYERS] and [END LAYERS] markers of a file.
	 * 
	 * @param filename
	 * @return Newly parsed layertable or null if the file or its markers could not be found.
	 */
	public static LayerTable readLayers(final String filename) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canRead()) {
				File file = new File(sd, filename);
				if (file.exists()) {
					// The whole file is read into a char array sized by its byte length. The text
					// from the start marker up to, but not including, the end marker is then
					// handed to the LayerTable constructor, so the start marker itself is part of
					// that text.
					FileReader in = new FileReader(file);
					char[] buf = new char[(int)file.length()];
					in.read(buf);
					in.close();
					String text = new String(buf);
					int start = text.indexOf("[START LAYERS]");
					int end = text.indexOf("[END LAYERS]");
					if (start >= 0 && end >= 0) {
						return new LayerTable(text.substring(start, end));
					}
				}
			}
		} catch (IOException e) {
		}
		// Null also covers unreadable storage, a missing file and any IOException.
		return null;
	}

	/**
	 * Writes text to the named path under external storage, replacing any existing content and
	 * creating parent directories first. Nothing is returned, so the caller gets no sign of
	 * unwritable storage or an IOException.
	 */
	public static void  writeTextFile(final String filename, final String text) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) {
			    ensureParentDirs(filename);
				File f = new File(sd, filename);
				FileWriter fstream = new FileWriter(f);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(text);
				out.close();
			}
		} catch (IOException ex) {
		}
	}

	/**
	 * Writes a TABLES section (line types and layers), then an ENTITIES section. A shape is left
	 * out if it is erased, on an erasable layer, or has NaN in its checked coordinates.
	 * 
	 * @return false if the file could not be written.
	 */
	public static boolean exportDxf(final String filename, final LayerTable layers, final ShapeDocument model, final float scale, final Context context) {
		BufferedWriter out = null;
		try {
			File sd = Environment.getExternalStorageDirectory();
			// Nothing is written when storage is not writable, and the method then falls through
			// to return false. FileWriter truncates an existing file.
			if (sd.canWrite()) {
				File f = new File(sd, filename);
				FileWriter fstream = new FileWriter(f);
				out = new BufferedWriter(fstream);
				out.write("  0\n");
				out.write("SECTION\n");
				out.write("  2\n");
				out.write("TABLES\n");
				out.write("  0\n");
				out.write("TABLE\n");
				out.write("  2\n");
				out.write("LTYPE\n");
				// The entry count 5 must match the number of LTYPE entries that buildLineTypeTable
				// produces.
				out.write(" 70\n");
				out.write("5\n");
				out.write(buildLineTypeTable());
				out.write("  0\n");
				out.write("ENDTAB\n");
				out.write("  0\n");
				out.write("TABLE\n");
				out.write("  2\n");
				out.write("LAYER\n");
				out.write(" 70\n");
				out.write(layers.getCount() + "\n");
				for (int a = 0; a < layers.getCount(); a++) {
					// Erased layers are left out of the table, and shapes on them are skipped
					// below as well.
					if (!layers.isErased(a)) {
						out.write("  0\n");
						out.write("LAYER\n");
						out.write("  2\n");
						// Spaces become underscores here and in every entity's code 8, so each
						// entity's layer name matches a table entry.
						out.write(layers.getName(a).replace(" ", "_") + "\n");
						out.write(" 70\n");
						// Flag 1 marks a hidden layer; importDxf reads any odd code 70 as hidden.
						if (layers.isVisible(a)) {
							out.write("0\n");
						} else {
							out.write("1\n");
						}
						out.write(" 62\n");
						// Code 62 carries the color as a pen number, and code 6 carries the line
						// type name, which importDxf turns back through
						// PaintPalette.parseLineType.
						out.write(PaintPalette.colorToPenNumber(layers.getColor(a)) + "\n");
						out.write("  6\n");
						out.write(PaintPalette.lineTypeName(layers.getLineType(a)) + "\n");
					}
				}
				out.write("  0\n");
				out.write("ENDTAB\n");
				out.write("  0\n");
				out.write("ENDSEC\n");

				out.write("  0\n");
				out.write("SECTION\n");
				out.write(" 2\n");
				out.write("ENTITIES\n");

				// The dimension preferences are read once, before the loop, and apply to every
				// dimension exported.
				float textscale = Prefs.getDimText(context);
				int dimunitmode = Prefs.getUnits(context);
				int dimunitprecision = Prefs.getPrecision(context);
				boolean dimhideleaders = Prefs.isHideDimensionLeaders(context);

				// Each written entity takes the next handle, in hexadecimal, so 113 is written as
				// 71, then 72 and so on. A polyline uses one handle for its header, one per vertex
				// and one for SEQEND.
				int handlenumber = 113;
				int shapeCount = model.shapes.size();
				if (shapeCount > 0) {
					for (int a = 0; a < shapeCount; a++) {
						float x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0;
						Shape shape = model.getShape(a);
						if (!shape.erased && !layers.isErased(shape.layer)) {
							if (shape.type == Shape.ARC) {
								float[] angle = new float[2];
								// The angles from the center (point 3) to points 0, 1 and 2 are
								// mirrored as 360 - angle to match the negated y in the file. The
								// branches then choose the start and sweep that pass through point
								// 1. Mirrored angles 30, 60 and 90 give start 30 and sweep 60;
								// angles 300, 10 and 60 give start 300 and sweep 360 - 300 + 60 =
								// 120.
								float angle1 = Geometry.angle(shape.xs[3], shape.ys[3], shape.xs[0], shape.ys[0]);
								float angle2 = Geometry.angle(shape.xs[3], shape.ys[3], shape.xs[1], shape.ys[1]);
								float angle3 = Geometry.angle(shape.xs[3], shape.ys[3], shape.xs[2], shape.ys[2]);

								angle1 = 360.0f - angle1;
								angle2 = 360.0f - angle2;
								angle3 = 360.0f - angle3;

								if (angle1 > angle3) {
									if (angle1 > angle2 && angle2 > angle3) {
										angle[0] = angle3;
										angle[1] = angle1 - angle3;
									} else {
										angle[0] = angle1;
										angle[1] = 360.0f - angle1 + angle3;
									}
								} else {
									if (angle1 < angle2 && angle2 < angle3) {
										angle[0] = angle1;
										angle[1] = angle3 - angle1;
									} else {
										angle[0] = angle3;
										angle[1] = angle1 + (360.0f - angle3);
									}
								}

								// A NaN in the center, radius or angles drops the arc, and the arc
								// then takes no handle.
								if (!Float.isNaN(shape.xs[3])
										&& !Float.isNaN(shape.ys[3])
										&& !Float.isNaN(shape.radius())
										&& !Float.isNaN(angle[0])
										&& !Float.isNaN(angle[1])) {
									out.write("  0\n");
									out.write("ARC\n");
									out.write("  5\n");
									out.write(Integer.toHexString(handlenumber++) + "\n");
									out.write("  8\n");
									out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
									out.write(" 10\n");
									out.write(shape.xs[3] + "\n");
									out.write(" 20\n");
									out.write((shape.ys[3] * -1.0f) + "\n");
									out.write(" 30\n");
									out.write("0.0\n");
									out.write(" 40\n");
									out.write(shape.radius() + "\n");
									out.write(" 50\n");
									out.write(angle[0] + "\n");
									out.write(" 51\n");
									// Code 51 is the start plus the sweep, so it can exceed 360;
									// for example, 300 + 120 = 420.
									out.write((angle[0] + angle[1]) + "\n");

								}
							} else if (shape.type == Shape.CIRCLE) {
								if (!Float.isNaN(shape.xs[0])
										&& !Float.isNaN(shape.ys[0])
										&& !Float.isNaN(shape.radius())) {
									out.write("  0\n");
									out.write("CIRCLE\n");
									out.write("  5\n");
									out.write(Integer.toHexString(handlenumber++) + "\n");
									out.write("  8\n");
									out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
									out.write(" 10\n");
									out.write(shape.xs[0] + "\n");
									out.write(" 20\n");
									out.write((shape.ys[0] * -1.0f) + "\n");
									out.write(" 30\n");
									out.write("0.0\n");
									out.write(" 40\n");
									out.write(shape.radius() + "\n");
								}
							} else if (shape.type == Shape.ANDTEXT) {
								if (!Float.isNaN(shape.xs[0])
										&& !Float.isNaN(shape.ys[0])
										&& !Float.isNaN(shape.size)) {
									out.write("  0\n");
									out.write("TEXT\n");
									out.write("  5\n");
									out.write(Integer.toHexString(handlenumber++) + "\n");
									out.write("  8\n");
									out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
									out.write(" 10\n");
									out.write(shape.xs[0] + "\n");
									out.write(" 20\n");
									out.write((shape.ys[0] * -1.0f) + "\n");
									out.write(" 30\n");
									out.write("0.0\n");
									out.write(" 11\n");
									// The alignment point sits one unit right of the insertion
									// point, and code 72 = 1 centers the text on it. The height is
									// shape.size × 0.4, so size 20 gives 8.0.
									out.write((shape.xs[0] + 1.0f) + "\n");
									out.write(" 21\n");
									out.write((shape.ys[0] * -1.0f) + "\n");
									out.write(" 31\n");
									out.write("0.0\n");
									out.write(" 40\n");
									out.write((shape.size * 0.4f) + "\n");
									out.write(" 72\n");
									out.write("1\n");
									out.write("  1\n");
									out.write(shape.text + "\n");
								}
							} else if (shape.type == Shape.LINE) {
								if (!Float.isNaN(shape.xs[0])
										&& !Float.isNaN(shape.ys[0])
										&& !Float.isNaN(shape.xs[1])
										&& !Float.isNaN(shape.ys[1])) {
									// Lines go through lineEntity, which negates both y values.
									out.write(lineEntity(shape.xs[0], shape.ys[0], shape.xs[1], shape.ys[1], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
								}
							} else if (shape.type == Shape.POLY) {
								// Only the first two vertices are checked for NaN before the
								// polyline is written.
								if (!Float.isNaN(shape.xs[0])
										&& !Float.isNaN(shape.ys[0])
										&& !Float.isNaN(shape.xs[1])
										&& !Float.isNaN(shape.ys[1])) {
									out.write("  0\n"); // start polyline entity
									out.write("POLYLINE\n");
									out.write("  5\n");
									out.write(Integer.toHexString(handlenumber++) + "\n");
									out.write("  8\n");
									out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
									// Code 66 = 1 announces that VERTEX records follow, ended by
									// SEQEND. Code 70 is 1 for a closed polyline, 0 for an open one.
									out.write(" 66\n");
									out.write("1\n");
									// The header's own 10/20/30 point is written as 0.0, while the
									// VERTEX records carry the geometry.
									out.write(" 10\n");
									out.write("0.0\n");
									out.write(" 20\n");
									out.write("0.0\n");
									out.write(" 30\n");
									out.write("0.0\n");
									out.write(" 70\n");
									out.write((shape.closed ? "1" : "0") + "\n");

									for (int x = 0; x < shape.count; x++) { // start vertex entities
										out.write("  0\n");
										out.write("VERTEX\n");
										out.write("  5\n");
										out.write(Integer.toHexString(handlenumber++) + "\n");
										out.write("  8\n");
										out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
										out.write(" 10\n");
										out.write(shape.xs[x] + "\n");
										out.write(" 20\n");
										out.write((shape.ys[x] * -1.0f) + "\n");
										out.write(" 30\n");
										out.write("0.0\n");
										// A bulge is written only when it is non-zero; importDxf
										// reads a missing bulge as 0.
										if (shape.bulges[x] != 0.0f) {
											out.write("  42\n");
											out.write(shape.bulges[x] + "\n");
										}
									}
									out.write("  0\n");
									out.write("SEQEND\n");
									out.write("  5\n");
									out.write(Integer.toHexString(handlenumber++) + "\n");
									out.write("  8\n");
									// SEQEND is written on layer 0 rather than on the shape's
									// layer.
									out.write("0\n");
								}
							} else if (shape.type == Shape.DIM_LINEAR) {
								if (!Float.isNaN(shape.xs[0])
										&& !Float.isNaN(shape.ys[0])
										&& !Float.isNaN(shape.xs[1])
										&& !Float.isNaN(shape.ys[1])
										&& !Float.isNaN(shape.xs[2])
										&& !Float.isNaN(shape.ys[2])) {
									// The measured text is the vertical distance between points 0
									// and 1 times scale, replaced by the horizontal distance for a
									// horizontal dimension. For example, xs of 0 and 160 with
									// scale 0.1 give 16, formatted with the unit mode and
									// precision preferences.
									String dimtext = MeasureUtils.formatMeasure(Math.abs(shape.ys[0] - shape.ys[1]) * scale, dimunitmode, dimunitprecision);
									float dimtextxo = 0.0f, dimtextyo = 0.0f;
									if (shape.horizontal == true) {
										dimtext = MeasureUtils.formatMeasure(Math.abs(shape.xs[0] - shape.xs[1]) * scale, dimunitmode, dimunitprecision);
									}
									if (!dimhideleaders) {
										if (shape.horizontal == true) {
											// For a horizontal dimension, extension lines run from
											// points 0 and 1 straight to the y of point 2, where
											// the dimension line lies.
											out.write(lineEntity(shape.xs[0], shape.ys[0], shape.xs[0], shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											out.write(lineEntity(shape.xs[1], shape.ys[1], shape.xs[1], shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));

											// The text box is centered on point 2's x, offset to
											// its y and grown by 5 on every side. The dimension
											// line is then cut so it does not run through the
											// text.
											Rect textbox = PaintPalette.textBounds(textscale, dimtext, Paint.Align.CENTER);
											textbox.offset((int) (shape.xs[2] - textbox.width() * 0.5f), (int) shape.ys[2]);
											textbox.inset(-5, -5);
											float smallx = Math.min(shape.xs[0], shape.xs[1]);
											float largex = Math.max(shape.xs[0], shape.xs[1]);
											// If the text lies between the ends, two segments run
											// from the ends to the box. If the box is wholly
											// outside, one segment runs from the far end to the
											// box. If the box crosses one end, the text is shifted
											// by dimtextxo just past that end and the line spans
											// both ends. With ends at 0 and 100 and a box from -10
											// to 30, dimtextxo = 0 - 30 = -30.
											if (textbox.left > smallx && textbox.right < largex) {
												out.write(lineEntity(smallx, shape.ys[2], textbox.left, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												out.write(lineEntity(largex, shape.ys[2], textbox.right, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else if (textbox.right < smallx) {
												out.write(lineEntity(largex, shape.ys[2], textbox.right, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												dimtextxo = 0.0f;
												dimtextyo = 0.0f;
											} else if (textbox.left > largex) {
												out.write(lineEntity(smallx, shape.ys[2], textbox.left, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												dimtextxo = 0.0f;
												dimtextyo = 0.0f;
											} else if (textbox.left < smallx && textbox.right > smallx) {
												dimtextxo = smallx - textbox.right;
												dimtextyo = 0.0f;
												out.write(lineEntity(largex, shape.ys[2], smallx, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else if (textbox.right > largex && textbox.left < largex) {
												dimtextxo = largex - textbox.left;
												dimtextyo = 0.0f;
												out.write(lineEntity(smallx, shape.ys[2], largex, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else {
												dimtextxo = smallx - textbox.right;
												dimtextyo = 0.0f;
												out.write(lineEntity(largex, shape.ys[2], smallx, shape.ys[2], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											}
										} else {
											// The vertical case mirrors the horizontal one:
											// extension lines run to point 2's x, and the cuts use
											// the box's top and bottom, shifting the text by
											// dimtextyo.
											out.write(lineEntity(shape.xs[0], shape.ys[0], shape.xs[2], shape.ys[0], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											out.write(lineEntity(shape.xs[1], shape.ys[1], shape.xs[2], shape.ys[1], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));

											Rect textbox = PaintPalette.textBounds(textscale, dimtext, Paint.Align.CENTER);
											textbox.offset((int) (shape.xs[2] - textbox.width() * 0.5f), (int) shape.ys[2]);
											textbox.inset(-5, -5);
											float smally = Math.min(shape.ys[0], shape.ys[1]);
											float largey = Math.max(shape.ys[0], shape.ys[1]);

											if (textbox.top > smally && textbox.bottom < largey) {
												out.write(lineEntity(shape.xs[2], smally, shape.xs[2], textbox.top, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												out.write(lineEntity(shape.xs[2], largey, shape.xs[2], textbox.bottom, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else if (textbox.bottom < smally) {
												out.write(lineEntity(shape.xs[2], largey, shape.xs[2], textbox.bottom, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												dimtextxo = 0.0f;
												dimtextyo = 0.0f;
											} else if (textbox.top > largey) {
												out.write(lineEntity(shape.xs[2], smally, shape.xs[2], textbox.top, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												dimtextxo = 0.0f;
												dimtextyo = 0.0f;
											} else if (textbox.top < smally && textbox.bottom > smally) {
												dimtextxo = 0.0f;
												dimtextyo = smally - textbox.bottom;
												out.write(lineEntity(shape.xs[2], largey, shape.xs[2], smally, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else if (textbox.bottom > largey && textbox.top < largey) {
												dimtextxo = 0.0f;
												dimtextyo = largey - textbox.top;
												out.write(lineEntity(shape.xs[2], smally, shape.xs[2], largey, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else {
												dimtextxo = 0.0f;
												dimtextyo = smally - textbox.bottom;
												out.write(lineEntity(shape.xs[2], largey, shape.xs[2], smally, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											}
										}
									}
									// The dimension text is written even when leaders are hidden.
									// It is placed at point 2 plus any shift chosen above,
									// centered, with height textscale × 0.4.
									out.write("  0\n");
									out.write("TEXT\n");
									out.write("  5\n");
									out.write(Integer.toHexString(handlenumber++) + "\n");
									out.write("  8\n");
									out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
									out.write(" 10\n");
									out.write((shape.xs[2] + dimtextxo) + "\n");
									out.write(" 20\n");
									out.write(((shape.ys[2] + dimtextyo) * -1.0f) + "\n");
									out.write(" 30\n");
									out.write("0.0\n");
									out.write(" 11\n");
									out.write((dimtextxo + (shape.xs[2] + 1.0f)) + "\n");
									out.write(" 21\n");
									out.write(((shape.ys[2] + dimtextyo) * -1.0f) + "\n");
									out.write(" 31\n");
									out.write("0.0\n");
									out.write(" 40\n");
									out.write((textscale * 0.4f) + "\n");
									out.write(" 72\n");
									out.write("1\n");
									out.write("  1\n");
									out.write(dimtext + "\n");
								}
							} else if (shape.type == Shape.DIM_ALIGNED) {
								// The aligned text is the straight distance between points 0 and 1
								// times scale.
								String dimtext = MeasureUtils.formatMeasure(Geometry.distance(shape.xs[0], shape.ys[0], shape.xs[1], shape.ys[1]) * scale, dimunitmode, dimunitprecision);
								if (!dimhideleaders) {
									Rect textbox = PaintPalette.textBounds(textscale, dimtext, Paint.Align.CENTER);
									textbox.offset((int) (shape.xs[2] - textbox.width() * 0.5f), (int) shape.ys[2]);
									textbox.inset(-5, -5);
									// Each measured point is moved by offset in the direction from
									// the foot of the perpendicular from point 2 on the measured
									// line to point 2. This gives the dimension line's ends, (x2, y2)
									// and (x3, y3).
									float[] foot = Geometry.perpendicularPoint(shape.xs[0], shape.ys[0], shape.xs[1], shape.ys[1], shape.xs[2], shape.ys[2]);
									float offsetangle = Geometry.angle(foot[0], foot[1], shape.xs[2], shape.ys[2]);
									float offset = Geometry.distance(foot[0], foot[1], shape.xs[2], shape.ys[2]);
									x1 = shape.xs[2];
									y1 = shape.ys[2];
									x2 = shape.xs[0] + Geometry.polarX(offset, offsetangle);
									y2 = shape.ys[0] + Geometry.polarY(offset, offsetangle);
									x3 = shape.xs[1] + Geometry.polarX(offset, offsetangle);
									y3 = shape.ys[1] + Geometry.polarY(offset, offsetangle);

									// When point 2, where the text sits, lies strictly inside the
									// box spanned by the two ends, the dimension line is cut where
									// it crosses the text box. The top and bottom edges are tried
									// first, then the left and right edges. The crossing nearer
									// (x2, y2) is joined to that end and the other crossing to
									// (x3, y3). Without a pair of crossings, the line is drawn
									// whole.
									float smallx = Math.min(x2, x3);
									float largex = Math.max(x2, x3);
									float smally = Math.min(y2, y3);
									float largey = Math.max(y2, y3);
									if (x1 > smallx && x1 < largex && y1 > smally && y1 < largey) {
										float[] crossing1 = Geometry.segmentIntersection(x2, y2, x3, y3, textbox.left, textbox.bottom, textbox.right, textbox.bottom);
										float[] crossing2 = Geometry.segmentIntersection(x2, y2, x3, y3, textbox.left, textbox.top, textbox.right, textbox.top);
										if (crossing1 == null || crossing2 == null) {
											crossing1 = Geometry.segmentIntersection(x2, y2, x3, y3, textbox.left, textbox.top, textbox.left, textbox.bottom);
											crossing2 = Geometry.segmentIntersection(x2, y2, x3, y3, textbox.right, textbox.top, textbox.right, textbox.bottom);
										}
										if (crossing1 != null && crossing2 != null) {
											if (Geometry.distance(crossing1[0], crossing1[1], x2, y2) < Geometry.distance(crossing2[0], crossing2[1], x2, y2)) {
												out.write(lineEntity(x2, y2, crossing1[0], crossing1[1], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												out.write(lineEntity(x3, y3, crossing2[0], crossing2[1], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											} else {
												out.write(lineEntity(x2, y2, crossing2[0], crossing2[1], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
												out.write(lineEntity(x3, y3, crossing1[0], crossing1[1], Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
											}
										} else {
											out.write(lineEntity(x2, y2, x3, y3, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
										}
									} else if (x1 < smallx) {
										// When the text is left of both ends, one line runs from
										// the end with the larger x toward the text and stops at
										// the box's top, bottom or right edge, tried in that
										// order. The handle is used up even when no crossing is
										// found.
										float leaderx, leadery;
										if (x2 > x3) {
											leaderx = x2;
											leadery = y2;
										} else {
											leaderx = x3;
											leadery = y3;
										}
										float[] crossing = Geometry.segmentIntersection(x1, y1, leaderx, leadery, textbox.left, textbox.top, textbox.right, textbox.top);
										if (crossing == null) {
											crossing = Geometry.segmentIntersection(x1, y1, leaderx, leadery, textbox.left, textbox.bottom, textbox.right, textbox.bottom);
										}
										if (crossing == null) {
											crossing = Geometry.segmentIntersection(x1, y1, leaderx, leadery, textbox.right, textbox.top, textbox.right, textbox.bottom);
										}
										if (crossing != null) {
											out.write(lineEntity(leaderx, leadery, crossing[0], crossing[1], Integer.toHexString(handlenumber), layers.getName(shape.layer).replace(" ", "_")));
										}
										handlenumber++;
									} else {
										// Otherwise, in the mirror case, the line starts at the
										// end with the smaller x and stops at the box's top,
										// bottom or left edge.
										float leaderx, leadery;
										if (x2 < x3) {
											leaderx = x2;
											leadery = y2;
										} else {
											leaderx = x3;
											leadery = y3;
										}
										float[] crossing = Geometry.segmentIntersection(x1, y1, leaderx, leadery, textbox.left, textbox.top, textbox.right, textbox.top);
										if (crossing == null) {
											crossing = Geometry.segmentIntersection(x1, y1, leaderx, leadery, textbox.left, textbox.bottom, textbox.right, textbox.bottom);
										}
										if (crossing == null) {
											crossing = Geometry.segmentIntersection(x1, y1, leaderx, leadery, textbox.left, textbox.top, textbox.left, textbox.bottom);
										}
										if (crossing != null) {
											out.write(lineEntity(leaderx, leadery, crossing[0], crossing[1], Integer.toHexString(handlenumber), layers.getName(shape.layer).replace(" ", "_")));
										}
										handlenumber++;
									}
									// Extension lines join each measured point to its end of the
									// dimension line; they are written only when leaders are
									// shown.
									out.write(lineEntity(shape.xs[0], shape.ys[0], x2, y2, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
									out.write(lineEntity(shape.xs[1], shape.ys[1], x3, y3, Integer.toHexString(handlenumber++), layers.getName(shape.layer).replace(" ", "_")));
								}
								// As with linear dimensions, the text entity is written whether or
								// not leaders are hidden, here at point 2 with no shift.
								out.write("  0\n");
								out.write("TEXT\n");
								out.write("  5\n");
								out.write(Integer.toHexString(handlenumber++) + "\n");
								out.write("  8\n");
								out.write(layers.getName(shape.layer).replace(" ", "_") + "\n");
								out.write(" 10\n");
								out.write(shape.xs[2] + "\n");
								out.write(" 20\n");
								out.write((shape.ys[2] * -1.0f) + "\n");
								out.write(" 30\n");
								out.write("0.0\n");
								out.write(" 11\n");
								out.write((shape.xs[2] + 1.0f) + "\n");
								out.write(" 21\n");
								out.write((shape.ys[2] * -1.0f) + "\n");
								out.write(" 31\n");
								out.write("0.0\n");
								out.write(" 40\n");
								out.write((textscale * 0.4f) + "\n");
								out.write(" 72\n");
								out.write("1\n");
								out.write("  1\n");
								out.write(dimtext + "\n");
							}
						}
					}
				}
				// The ENTITIES section and the file are closed even when no shape was written.
				out.write("  0\n");
				out.write("ENDSEC\n");
				out.write("  0\n");
				out.write("EOF\n");
				out.close();
				return true;
			}
		} catch (IOException ex) {
		} finally {
			// The finally block closes the writer again after the normal close, and it is what
			// closes the writer when a write throws; a failure on close is ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Loads a drawing saved by saveDrawing.
	 * 
	 * @return false if the file could not be read.
	 */
	public static boolean loadDrawing(final String filename, LayerTable layers, ShapeDocument model, float[] view, String[] imagePath) {
		String str;
		try {
			File sd = Environment.getExternalStorageDirectory();
			// When storage is not readable, nothing is read and false is returned.
			if (sd.canRead()) {
				File file = new File(sd, filename);
				// The file length bounds the vertex count of POLY records below.
				long length = file.length();
				FileInputStream fstream = new FileInputStream(file);
				BufferedInputStream bstream = new BufferedInputStream(fstream);
				DataInputStream in = new DataInputStream(bstream);
				float x1, y1, x2, y2, x3, y3;
				int number = 0, layer = 0;
				// Files without a VRSN record are read as version 1, which has no polyline bulges.
				int version = 1;
				try {
					// Records repeat until a read hits the end of the file, and that EOFException
					// is the normal way out of the loop. A tag not matched below reads no payload.
					while (true) {
						str = "";
						// Each tag is four chars of two bytes each, as DataOutputStream.writeChars
						// writes them in saveDrawing.
						str += in.readChar();
						str += in.readChar();
						str += in.readChar();
						str += in.readChar();

						if (str.compareToIgnoreCase("VRSN") == 0) {
							version = in.readInt();
						} else if (str.compareToIgnoreCase("ZOOM") == 0) {
							// view needs at least four elements: the zoom values go to indices 0
							// to 2 and the scale to index 3.
							view[0] = in.readFloat();
							view[1] = in.readFloat();
							view[2] = in.readFloat();
						} else if (str.compareToIgnoreCase("SCAL") == 0) {
							view[3] = in.readFloat();
						} else if (str.compareToIgnoreCase("IMAG") == 0) {
							// Strings are stored as an int char count followed by that many chars,
							// matching what saveDrawing writes for the image path.
							number = in.readInt();
							String image = "";
							for (int x = 0; x < number; x++) {
								image += in.readChar();
							}
							imagePath[0] = image;
						} else if (str.compareToIgnoreCase("SLYR") == 0) {
							layers.addLayer("0", 1, 1.0f, true, 0);
							layers.addDefaultLayers();
						} else if (str.compareToIgnoreCase("LAYR") == 0) {
							// The record holds a name, two ints, a float and a boolean. Java
							// evaluates arguments left to right, so the float is read before the
							// boolean, in file order.
							number = in.readInt();
							String name = "";
							for (int x = 0; x < number; x++) {
								name += in.readChar();
							}
							number = in.readInt();
							layer = in.readInt();
							layers.addLayer(name, number, in.readFloat(), in.readBoolean(), layer);
						} else if (str.compareToIgnoreCase("CLYR") == 0) {
							layers.current = in.readInt();
						} else if (str.compareToIgnoreCase("LINE") == 0) {
							// Shape arguments are read from the stream in call order: the layer
							// first, then the coordinates.
							layer = in.readInt();
							model.addShape(new Shape(
											Shape.LINE, layer,
											in.readFloat(), in.readFloat(),
											in.readFloat(), in.readFloat()));
						} else if (str.compareToIgnoreCase("PONT") == 0) {
							number = in.readInt();
							model.addShape(new Shape(Shape.POINT, number, in.readFloat(), in.readFloat()));
						} else if (str.compareToIgnoreCase("CRCL") == 0) {
							layer = in.readInt();
							model.addShape(new Shape(
											Shape.CIRCLE, layer,
											in.readFloat(), in.readFloat(),
											in.readFloat(), in.readFloat()));
						} else if (str.compareToIgnoreCase("ARC3") == 0) {
							number = in.readInt();
							model.addShape(new Shape(
											Shape.ARC, number,
											in.readFloat(), in.readFloat(),
											in.readFloat(), in.readFloat(),
											in.readFloat(), in.readFloat(),
											in.readFloat(), in.readFloat()));
						} else if (str.compareToIgnoreCase("TEXT") == 0) {
							layer = in.readInt();
							x1 = in.readFloat();
							y1 = in.readFloat();
							number = in.readInt();
							str = "";
							for (int x = 0; x < number; x++) {
								str += in.readChar();
							}
							x2 = in.readFloat(); // textscale
							model.addShape(new Shape(Shape.ANDTEXT, layer, x1, y1, str, x2));
						} else if (str.compareToIgnoreCase("NOTE") == 0) {
							// Here layer holds the note's char count rather than a layer.
							number = in.readInt();
							x1 = in.readFloat();
							y1 = in.readFloat();
							layer = in.readInt();
							str = "";
							for (int x = 0; x < layer; x++) {
								str += in.readChar();
							}
							model.addShape(new Shape(Shape.NOTES, number, x1, y1, str));
						} else if (str.compareToIgnoreCase("POLY") == 0) {
							// number is the shape's layer argument, and layer is reused as the
							// vertex count.
							number = in.readInt();
							layer = in.readInt();
							// each vertex takes at least two floats, so the count cannot exceed what the file holds
							if (layer < 0 || layer > length / 8) {
								throw new EOFException();
							}
							float[] xs = new float[layer];
							float[] ys = new float[layer];
							float[] bs = new float[layer];
							for (int x = 0; x < xs.length; x++) {
								xs[x] = in.readFloat();
								ys[x] = in.readFloat();
								// Version 2 stores x, y and bulge for each vertex, while version 1
								// stores only x and y; three version 1 vertices take 24 bytes.
								if (version < 2) {
									bs[x] = 0.0f;
								} else {
									bs[x] = in.readFloat();
								}
							}
							boolean closed = in.readBoolean();
							model.addShape(new Shape(Shape.POLY, number, layer, xs, ys, bs, closed));
						} else if (str.compareToIgnoreCase("DMLN") == 0) {
							number = in.readInt();
							x1 = in.readFloat();
							y1 = in.readFloat();
							x2 = in.readFloat();
							y2 = in.readFloat();
							x3 = in.readFloat();
							y3 = in.readFloat();
							boolean horizontal = in.readBoolean();
							model.addShape(new Shape(Shape.DIM_LINEAR, number, x1, y1, x2, y2, x3, y3, horizontal));
						} else if (str.compareToIgnoreCase("DMAL") == 0) {
							number = in.readInt();
							x1 = in.readFloat();
							y1 = in.readFloat();
							x2 = in.readFloat();
							y2 = in.readFloat();
							x3 = in.readFloat();
							y3 = in.readFloat();
							model.addShape(new Shape(Shape.DIM_ALIGNED, number, x1, y1, x2, y2, x3, y3));
						}
					}
				} catch (EOFException e) {
					// End of file is the normal end of reading: the stream is closed and true is
					// returned. A record cut short also lands here, keeping the shapes already
					// added.
					bstream.close();
				}
			} else {
				return false;
			}
		} catch (IOException ex) {
			// Any other IOException, including a missing file, returns false.
			return false;
		}

		return true;
	}

	/**
	 * Saves the drawing, view and layers to a .td2 file.
	 * 
	 * @return false if the file could not be written.
	 */
	public static boolean saveDrawing(String filename, LayerTable layers, ShapeDocument model, float[] view, String imagePath, float scale) {
		DataOutputStream out = null;
		try {
			File sd = Environment.getExternalStorageDirectory();
			// When storage is not writable, nothing is written and false is returned.
			if (sd.canWrite()) {
				// The .td2 extension is added when it is missing.
				if (!filename.endsWith(".td2")) {
					filename += ".td2";
				}
				ensureParentDirs(filename);
				FileOutputStream fstream = new FileOutputStream(new File(sd, filename));
				BufferedOutputStream bstream = new BufferedOutputStream(fstream);
				out = new DataOutputStream(bstream);
				out.writeChars("VRSN");
				// Version 2 tells loadDrawing that polyline records carry bulges.
				out.writeInt(2);
				out.writeChars("ZOOM");
				out.writeFloat(view[0]);
				out.writeFloat(view[1]);
				out.writeFloat(view[2]);
				out.writeChars("SCAL");
				out.writeFloat(scale);
				if (imagePath != null) {
					out.writeChars("IMAG");
					// The image path is written only when present, as a char count followed by the
					// chars; without it, loadDrawing leaves imagePath untouched.
					out.writeInt(imagePath.length());
					out.writeChars(imagePath);
				}
				// The layers are written before the shapes because writeLayers is evaluated as the
				// argument of writeShapes, which receives its return value.
				model.writeShapes(out, layers.writeLayers(out));
				out.close();
			} else {
				return false;
			}
		} catch (IOException ex) {
			return false;
		} finally {
			// Closing again in finally also covers a write that threw part way; a failure on close
			// is ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException ex) {
				}
			}
		}

		return true;
	}

	/**
	 * loadBitmap
	 * 
	 * @param filename
	 */
	public static Bitmap loadBitmap(final String filename) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canRead()) {
				File image = new File(sd, filename);
				FileInputStream in = new FileInputStream(image);
				try {
					// The stream is closed in the finally block even after decoding returns.
					// decodeStream gives null for data it cannot decode, and an OutOfMemoryError
					// on a large image also ends in null.
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
		} catch (IOException ex) {
		} catch (OutOfMemoryError err) {
		}

		return null;
	}

	/**
	 * Creates the parent directories for a file, as necessary.
	 *
	 * @param filepath Complete file path of file to be written.
	 */
	private static void ensureParentDirs(final String filepath) {
		// Each path component except the last is created in turn under external storage, so
		// a/b/c.dxf creates a and then a/b. mkdir results are not checked, and a path without a
		// slash creates nothing.
		if (filepath.contains("/")) {
			String[] dirs = filepath.split("/");
			if (dirs.length > 1) {
				File current = Environment.getExternalStorageDirectory();
				if (current.canWrite()) {
					for (int a = 0; a < dirs.length - 1; a++) {
						current = new File(current, dirs[a]);
						if (!current.exists()) {
							current.mkdir();
						}
					}
				}
			}
		}
	}

}
