package net.mitatia.andcad_lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Log;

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

import net.mitatia.common.Helpers;
import net.mitatia.common.math;

/**
 * Reads and writes drawing files given as paths relative to the external storage root, in the
 * binary TD2 format, in DXF and as plain text.
 */
public class Output { 
	/**
	 * Each tag must be exactly four characters. writeChars stores two bytes per char, and the
	 * reader reads exactly four chars to recognise a record. Tags are matched regardless of case.
	 */
	final public static String FILE_VERSION = "VRSN"; //Keyword
	/**
	 * From version 2 on, every polyline vertex carries a bulge float after x and y.
	 */
	final private static int CURRENT_FILE_VERSION = 2; //Value
	final public static String ZOOM = "ZOOM"; //Keyword
	final public static String DRAWING_SCALE = "SCAL"; //Keyword
	final public static String IMAGE = "IMAG"; //Keyword
	final public static String SIMPLE_LAYERS = "SLYR"; //Keyword
	final public static String LAYER = "LAYR"; //Keyword
	final public static String CURRENT_LAYER = "CLYR"; //Keyword
	final public static String LINE = "LINE"; //Keyword
	final public static String POINT = "PONT"; //Keyword
	final public static String CIRCLE = "CRCL"; //Keyword
	final public static String ARC = "ARC3"; //Keyword
	final public static String TEXT = "TEXT"; //Keyword
	final public static String NOTE = "NOTE"; //Keyword
	final public static String POLY = "POLY"; //Keyword
	final public static String DIM_LINEAR = "DMLN"; //Keyword
	final public static String DIM_ALIGNED = "DMAL"; //Keyword
	
	/**
	 * Read a custom layer template from the file system
	 */
	public static LayerSet readCustomLayerTemplate(String fileName){
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canRead()){
				File f = new File(root, fileName);
				if(f.exists()){
					FileReader input = new FileReader(f);
					char[] buf = new char[(int) f.length()];
					input.read(buf);
					input.close();
					String s = new String(buf);
					// The text passed on starts at the start marker itself and stops just before
					// the end marker.
					int start = s.indexOf("[START LAYERS]");
					int end = s.indexOf("[END LAYERS]");
					if(start > -1 && end > -1){
						return new LayerSet(s.substring(start, end));
					} else {
						return null;
					}					
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (IOException e){
			return null;
		}
	}
	
	/**
	 * Read an image taken with the camera
	 */
	public static Bitmap readCameraImage(String fileName){
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canRead()){
				File f = new File(root, fileName);
				FileInputStream input = new FileInputStream(f);
				// decodeStream returns null for data it cannot decode; running out of memory while
				// decoding also yields null.
				try{
					Bitmap b = BitmapFactory.decodeStream(input);
					return b;
				} finally {
					input.close();
				}
			} else {
				return null;
			}
		} catch (IOException e){
			return null;
		} catch (OutOfMemoryError oo){
			return null;
		}
	}
	
	/**
	 * Rename a file
	 * @return true if the old file existed
	 */
	public static boolean renameFile(String oldFile, String newFile){
		File root = Environment.getExternalStorageDirectory();
		if(root.canWrite()){
			File f = new File(root, oldFile);
			if(f.exists()){
				File dst = new File(root, newFile);
				if(dst.exists()){
					// The destination is removed first because renameTo is not guaranteed to
					// replace an existing file.
					dst.delete();
				};
				f.renameTo(dst);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delete a file
	 * @return true if the file existed
	 */
	public static boolean deleteFile(String fileName){
		File root = Environment.getExternalStorageDirectory();
		if(root.canWrite()){
			File f = new File(root, fileName);
			if(f.exists()){
				f.delete();
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Make sure the directory exists
	 */
	private static void ensureParentDirs(String fileName){
		//If the fileName does not contain a directory then just return
		if(!fileName.contains("/")){
			return;
		}
		String[] folders = fileName.split("/");
		if(folders.length > 1){
			File f;
			File root = Environment.getExternalStorageDirectory();
			if(root.canWrite()){
				// Every part but the last is a folder, created one level at a time; e.g.
				// "a/b/c.td2" creates a, then a/b.
				for(int i = 0; i < folders.length - 1; i++){
					f = new File(root, folders[i]);
					if(!f.exists()){
						f.mkdir();
					}
					root = f;
				}
			}
		}
	}
	
	/**
	 *  Write out all drawing data in TD2 format
	 * @return false on an I/O error
	 * */
	public static boolean writeTD2(String fileName, LayerSet layers, ElementSet elements, float[] zoomData, String img, float dwgScale){
		DataOutputStream dos = null;
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canWrite()){
				// The extension is added before the folders are made and the file opened, so both
				// use the final name.
				if(!fileName.endsWith(".td2")){
					fileName = fileName + ".td2";
				}
				
				ensureParentDirs(fileName);

				FileOutputStream fos = new FileOutputStream(new File(root, fileName));
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				dos = new DataOutputStream(bos);
				
				//Put in the data
				///Version
				dos.writeChars(FILE_VERSION);
				// The version comes first so the reader knows the polyline layout before any POLY
				// record.
				dos.writeInt(CURRENT_FILE_VERSION);
				
				///Zoom data
				dos.writeChars(ZOOM);
				// zoomData needs at least three entries here. The reader also fills index 3 with
				// the drawing scale, so its array needs four.
				dos.writeFloat(zoomData[0]);
				dos.writeFloat(zoomData[1]);
				dos.writeFloat(zoomData[2]);
				
				///Drawing Scale
				dos.writeChars(DRAWING_SCALE);
				dos.writeFloat(dwgScale);
				
				///Image
				if(img != null){
					dos.writeChars(IMAGE);
					// The length is in chars, not bytes; the reader reads that many chars back.
					dos.writeInt(img.length());
					dos.writeChars(img);
				}
				
				///Layers
				int[] erasedLayers = layers.saveOutput(dos);
				
				///Elements
				elements.saveOutput(dos, erasedLayers);

				dos.close();
				return true;
			}
			// Returned when storage is not writable and nothing was written.
			return false;
		} catch (IOException e){
			return false;
		} finally {
			if(dos != null){
				try{
					dos.close();
				} catch (IOException e){
				}
			}
		}
	}
	
	
	/**
	 * Read in the data from a TD2 file
	 * @return false on an I/O error or unreadable storage
	 */
	public static boolean readTD2(String fileName, LayerSet layers, ElementSet elements, float[] zoomData, String[] imagePath){
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canRead()){
				File td2 = new File(root, fileName);
				long fileLength = td2.length();
				FileInputStream fis = new FileInputStream(td2);
				BufferedInputStream bis = new BufferedInputStream(fis);
				DataInputStream dis = new DataInputStream(bis);
				
				String s = "";
				int count = 0;
				// Defaults to 1 so files without a version tag are read with the polyline layout
				// that has no bulge.
				int fileVersion = 1;
				// The loop ends only when a read runs past the end of the file. A tag not handled
				// here has its payload read as the next tags, so every tag the writer emits must
				// be handled here, with its fields in the same order.
				while(true){
					try{
						//Build string to choose what to input
						s = "";
						s += dis.readChar();
						s += dis.readChar();
						s += dis.readChar();
						s += dis.readChar();
						
						if(s.compareToIgnoreCase(FILE_VERSION) == 0){
							///Version
							fileVersion = dis.readInt();
						} else if(s.compareToIgnoreCase(ZOOM) == 0){
							///Zoom data
							zoomData[0] = dis.readFloat();
							zoomData[1] = dis.readFloat();
							zoomData[2] = dis.readFloat();
						} else if(s.compareToIgnoreCase(DRAWING_SCALE) == 0){
							///Drawing Scale
							zoomData[3] = dis.readFloat();
						} else if(s.compareToIgnoreCase(IMAGE) == 0){
							///Image
							s = "";
							count = dis.readInt();
							for(int i=0; i < count; i++){
								s += dis.readChar();
							}
							// The image path always goes into slot 0 of imagePath.
							imagePath[0] = s;
						} else if(s.compareToIgnoreCase(SIMPLE_LAYERS) == 0){
							///Simple Layers
							layers.addLayer("0", 1, 1.0f, true, 0);
							layers.setupSimple();
						} else if(s.compareToIgnoreCase(LAYER) == 0){
							///Layers
							String name = "";
							count = dis.readInt();
							for(int i=0; i < count; i++){
								name += dis.readChar();
							}
							
							int color = dis.readInt();
							int lineType = dis.readInt();
							float lineWeight = dis.readFloat();
							boolean visible = dis.readBoolean();
							layers.addLayer(name, color, lineWeight, visible, lineType);
						} else if(s.compareToIgnoreCase(CURRENT_LAYER) == 0){
							//Current Layer
							layers.currentLayer = dis.readInt();
						} else if(s.compareToIgnoreCase(LINE) == 0){
							///Line
							int layer = dis.readInt(); //Layer Index
							float x1 = dis.readFloat();
							float y1 = dis.readFloat();
							float x2 = dis.readFloat();
							float y2 = dis.readFloat();
							// The element type codes used here (0 line, 2 circle, 4 arc, 5 text, 7
							// polyline, 8 point, 9 linear, 10 aligned dimension) are the same
							// numbers writeDXF tests.
							elements.add(new Element(0, layer, x1, y1, x2, y2));
						} else if(s.compareToIgnoreCase(POINT) == 0){
							///Point
							int layer = dis.readInt(); //Layer Index
							float x = dis.readFloat();
							float y = dis.readFloat();
							elements.add(new Element(8, layer, x, y));
						} else if(s.compareToIgnoreCase(CIRCLE) == 0){
							///Circle
							int layer = dis.readInt(); //Layer Index
							float x1 = dis.readFloat();
							float y1 = dis.readFloat();
							float x2 = dis.readFloat();
							float y2 = dis.readFloat();
							elements.add(new Element(2, layer, x1, y1, x2, y2));
						} else if(s.compareToIgnoreCase(ARC) == 0){
							///Arc
							int layer = dis.readInt(); //Layer Index
							float x1 = dis.readFloat();
							float y1 = dis.readFloat();
							float x2 = dis.readFloat();
							float y2 = dis.readFloat();
							float x3 = dis.readFloat();
							float y3 = dis.readFloat();
							float x4 = dis.readFloat();
							float y4 = dis.readFloat();
							elements.add(new Element(4, layer, x1, y1, x2, y2, x3, y3, x4, y4));
						} else if(s.compareToIgnoreCase(TEXT) == 0){
							///Text
							int layer = dis.readInt(); //Layer Index
							float x = dis.readFloat();
							float y = dis.readFloat();
							s = "";
							count = dis.readInt();
							for(int i=0; i < count; i++){
								s += dis.readChar();
							}
							float height = dis.readFloat();
							elements.add(new Element(5, layer, x, y, s, height));
						} else if(s.compareToIgnoreCase(NOTE) == 0){
							///Note
							int layer = dis.readInt(); //Layer Index
							float x = dis.readFloat();
							float y = dis.readFloat();
							s = "";
							count = dis.readInt();
							for(int i=0; i < count; i++){
								s += dis.readChar();
							}
							// A note is stored as a type 5 element like text, but without a
							// height.
							elements.add(new Element(5, layer, x, y, s));
						} else if(s.compareToIgnoreCase(POLY) == 0){
							///Polyline
							int layer = dis.readInt(); //Layer Index
							count = dis.readInt(); //Number of vertices
							//Each vertex takes at least two floats in the file
							if(count < 0 || (long) count * 8 > fileLength){
								bis.close();
								throw new IOException("Invalid vertex count");
							}
							float[] x = new float[count];
							float[] y = new float[count];
							float[] b = new float[count];
							for(int i = 0; i < count; i++){
								x[i] = dis.readFloat();
								y[i] = dis.readFloat();
								// Version 1 files carry no bulge, so every segment is read as
								// straight (0).
								if(fileVersion < 2){
									b[i] = 0;
								} else {
									b[i] = dis.readFloat();
								}								
							}
							boolean closed = dis.readBoolean(); //Closed polyline
							elements.add(new Element(7, layer, count, x, y, b, closed));
						} else if(s.compareToIgnoreCase(DIM_LINEAR) == 0){
							///Linear Dimension
							int layer = dis.readInt(); //Layer Index
							float x1 = dis.readFloat();
							float y1 = dis.readFloat();
							float x2 = dis.readFloat();
							float y2 = dis.readFloat();
							float x3 = dis.readFloat();
							float y3 = dis.readFloat();
							boolean horizontal = dis.readBoolean();
							elements.add(new Element(9, layer, x1, y1, x2, y2, x3, y3, horizontal));
						} else if(s.compareToIgnoreCase(DIM_ALIGNED) == 0){
							///Aligned Dimension
							int layer = dis.readInt(); //Layer Index
							float x1 = dis.readFloat();
							float y1 = dis.readFloat();
							float x2 = dis.readFloat();
							float y2 = dis.readFloat();
							float x3 = dis.readFloat();
							float y3 = dis.readFloat();
							elements.add(new Element(10, layer, x1, y1, x2, y2, x3, y3));
						} 
					} catch (EOFException e){
						// Running out of data, even in the middle of a record, ends the read. The
						// partial record is dropped, earlier ones are kept, and the method still
						// returns true.
						break;
					}
				}
				bis.close();
				return true;
			}
			return false;
		} catch (IOException e){
			return false;
		}
	}
	

	/**
	 * Write out normal text file
	 * @return false if the file could not be written
	 */
	public static boolean writeFile(String fileName, String contents){
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canWrite()){
				ensureParentDirs(fileName);
				
				File f = new File(root, fileName);
				FileWriter w = new FileWriter(f);
				BufferedWriter out = new BufferedWriter(w);
				out.write(contents);
				out.close();
				return true;
			}
		} catch (IOException e){
		}
		return false;
	}

	/**
	 * Attempt to write out the elements to a DXF file
	 * @return false if the file could not be written
	 */
	public static boolean writeDXF(String fileName, LayerSet layers, ElementSet elements, float dwgScale, Context context){
		BufferedWriter out = null;
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canWrite()){
				File f = new File(root, fileName);
				FileWriter w = new FileWriter(f);
				out = new BufferedWriter(w);
				
				//BOF
				out.write("  0\n" + "SECTION\n");
				//Tables
				out.write("  2\n" + "TABLES\n");
				///Linetypes
				out.write("  0\n" + "TABLE\n"); 
				out.write("  2\n" + "LTYPE\n"); 
				out.write(" 70\n" + "5\n"); 
				out.write(writeLineTypes());
				out.write("  0\n" + "ENDTAB\n");
				///Layers
				out.write("  0\n" + "TABLE\n"); 
				out.write("  2\n" + "LAYER\n"); 
				out.write(" 70\n" + layers.count() + "\n"); 
				//Writing out layers
				int layerCount = layers.count();
				for(int i = 0; i < layerCount; i++){
					//Dont write out the erased layers
					if(layers.getErased(i) == false){
						out.write("  0\n" + "LAYER\n"); 
						// Spaces become underscores. Every entity's code 8 applies the same
						// replacement, so it names a layer in this table.
						out.write("  2\n" + layers.getName(i).replace(" ", "_") + "\n"); //Cannot have spaces...
						out.write(" 70\n");
						if(layers.getVisibility(i)){
							out.write("0\n");
						} else {
							out.write("1\n");
						}
						out.write(" 62\n" + Paints.getDXFColor(layers.getColor(i)) + "\n");
						out.write("  6\n" + Paints.getLineTypeName(layers.getLineType(i)) + "\n"); 
					}
				}
				out.write("  0\n" + "ENDTAB\n");
				out.write("  0\n" + "ENDSEC\n");
				//Entities
				out.write("  0\n" + "SECTION\n");
				out.write(" 2\n" + "ENTITIES\n");
				
				//Prepare dimension stuff
				float tSize = Prefs.getDimensionTextSize(context);
				int dimUnits = Prefs.getUnits(context);
				int dimPrecision = Prefs.getPrecision(context);
				boolean hideLeaders = Prefs.getHideDimensionLeaders(context);
				
				//Write Elements
				int elementCount = elements.size();
				Element e;
				// Each entity, vertex and SEQEND takes the next handle, written in hex, so handles
				// stay unique in the file. Any new entity must increment handle.
				int handle = 113;
				if(elementCount > 0){
					float dist, dist1, x1, y1, x2, y2;
					String dim;
					for(int i = 0; i < elementCount; i++){
						e = elements.get(i);
						//Skip erased elements and elements on erased layers
						if(e.isErased == true || layers.getErased(e.layerIndex) == true){
							continue;
						}
						if(e.elementType == 4){
							//Arc
							float[] ang = e.getDXFArcAngles();
							// Entities with NaN geometry are skipped rather than written as
							// unreadable numbers.
							if(!Float.isNaN(e.x[3]) && !Float.isNaN(e.y[3]) && !Float.isNaN(e.getRadius()) && !Float.isNaN(ang[0]) && !Float.isNaN(ang[1])){
								out.write("  0\n" + "ARC\n");
								out.write("  5\n" + Integer.toHexString(handle) + "\n");
								handle++;
								out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
								out.write(" 10\n" + e.x[3] + "\n");
								// Y is negated on every export and negated again on import, so the
								// two must change together.
								out.write(" 20\n" + (e.y[3] * -1) + "\n");
								out.write(" 30\n" + "0.0\n");
								out.write(" 40\n" + e.getRadius() + "\n");
								out.write(" 50\n" + ang[0] + "\n");
								// ang[1] is added to the start angle, so it holds the sweep; e.g.
								// start 30 and sweep 90 give end 120.
								out.write(" 51\n" + (ang[0] + ang[1]) + "\n");
							}
						} else if(e.elementType == 2){
							//Circle
							if(!Float.isNaN(e.x[0]) && !Float.isNaN(e.y[0]) && !Float.isNaN(e.getRadius())){
								out.write("  0\n" + "CIRCLE\n");
								out.write("  5\n" + Integer.toHexString(handle) + "\n");
								handle++;
								out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
								out.write(" 10\n" + e.x[0] + "\n");
								out.write(" 20\n" + (e.y[0] * -1) + "\n");
								out.write(" 30\n" + "0.0\n");
								out.write(" 40\n" + e.getRadius() + "\n");
							}							
						} else if(e.elementType == 5){
							//Text
							if(!Float.isNaN(e.x[0]) && !Float.isNaN(e.y[0]) && !Float.isNaN(e.txtHeight)){
								out.write("  0\n" + "TEXT\n");
								out.write("  5\n" + Integer.toHexString(handle) + "\n");
								handle++;
								out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
								out.write(" 10\n" + e.x[0] + "\n");
								out.write(" 20\n" + (e.y[0] * -1) + "\n");
								out.write(" 30\n" + "0.0\n");
								// With horizontal justification 1, DXF readers place the text by
								// the 11/21 point, which sits one unit right of 10/20.
								out.write(" 11\n" + (e.x[0] + 1) + "\n");
								out.write(" 21\n" + (e.y[0] * -1) + "\n");
								out.write(" 31\n" + "0.0\n");
								out.write(" 40\n" + (e.txtHeight * 0.40f) + "\n");
								out.write(" 72\n" + "1\n"); //Center justified
								out.write("  1\n" + e.txtString + "\n");
							}							
						} else if(e.elementType == 0){
							//Line
							if(!Float.isNaN(e.x[0]) && !Float.isNaN(e.y[0]) && !Float.isNaN(e.x[1]) && !Float.isNaN(e.y[1])){
								out.write(writeLineDXF(e.x[0], e.y[0], e.x[1], e.y[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
								handle++;
							}
						} else if(e.elementType == 7){
							//Polyline
							if(!Float.isNaN(e.x[0]) && !Float.isNaN(e.y[0]) && !Float.isNaN(e.x[1]) && !Float.isNaN(e.y[1])){
								out.write("  0\n" + "POLYLINE\n");
								out.write("  5\n" + Integer.toHexString(handle) + "\n");
								handle++;
								out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
								// 66 = 1 tells readers that VERTEX records and a SEQEND follow.
								out.write(" 66\n" + "1\n"); //True, entity since contains at least one vertex
								out.write(" 10\n" + "0.0\n");
								out.write(" 20\n" + "0.0\n");
								out.write(" 30\n" + "0.0\n");
								out.write(" 70\n" + (e.isClosed ? "1" : "0") + "\n");
								for(int j = 0; j < e.vertexCount; j++){
									out.write("  0\n" + "VERTEX\n");
									out.write("  5\n" + Integer.toHexString(handle) + "\n");
									handle++;
									out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
									out.write(" 10\n" + e.x[j] + "\n");
									out.write(" 20\n" + (e.y[j] * -1) + "\n");
									out.write(" 30\n" + "0.0\n");
									// A zero bulge is a straight segment and is left out.
									if(e.b[j] != 0){
										out.write("  42\n" + e.b[j] + "\n");
									}
								}
								out.write("  0\n" + "SEQEND\n");
								out.write("  5\n" + Integer.toHexString(handle) + "\n");
								handle++;
								out.write("  8\n" + "0\n");
							}
						} else if(e.elementType == 9){
							//Linear dimension
							if(!Float.isNaN(e.x[0]) && !Float.isNaN(e.y[0]) && !Float.isNaN(e.x[1]) && !Float.isNaN(e.y[1]) && !Float.isNaN(e.x[2]) && !Float.isNaN(e.y[2])){
								//Offset applied to the text when it does not fit between the leaders
								float xOff = 0;
								float yOff = 0;
								// Defaults to the vertical distance; horizontal dimensions replace
								// it with the x distance. E.g. points (0,0) and (30,40) at scale 1
								// give 40, or 30 when horizontal.
								dist = Math.abs(e.y[0] - e.y[1]) * dwgScale;
								dim = Helpers.formatDimension(dist, dimUnits, dimPrecision);
								if(e.isHorizontal){
									dist1 = Math.abs(e.x[0] - e.x[1]) * dwgScale;
									dim = Helpers.formatDimension(dist1, dimUnits, dimPrecision);
								}
								if(!hideLeaders){
									//Extension leaders
									if(e.isHorizontal){
										out.write(writeLineDXF(e.x[0], e.y[0], e.x[0], e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
										handle++;
										out.write(writeLineDXF(e.x[1], e.y[1], e.x[1], e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
										handle++;
										// The text box is centred on x[2] and grown by 5 on every
										// side, e.g. 40 by 10 becomes 50 by 20, so the dimension
										// line stops short of the text.
										Rect textBox = Paints.getTextBounds(tSize, dim, Paint.Align.CENTER);
										textBox.offset((int)(e.x[2] - (0.5f * textBox.width())), (int) e.y[2]);
										textBox.inset(-5, -5); //Give the text some padding
										x1 = Math.min(e.x[0], e.x[1]);
										x2 = Math.max(e.x[0], e.x[1]);
										// Text fully between the leaders splits the line around
										// it, and text fully outside leaves one line. Text
										// overlapping a leader is shifted by xOff so its padded
										// edge lands on that leader.
										if(textBox.left > x1 && textBox.right < x2){
											//Write out dimension line in two parts
											out.write(writeLineDXF(x1, e.y[2], textBox.left, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
											out.write(writeLineDXF(x2, e.y[2], textBox.right, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.right < x1){
											//Write out dimension line in one part
											out.write(writeLineDXF(x2, e.y[2], textBox.right, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.left > x2){
											//Write out dimension line in one part
											out.write(writeLineDXF(x1, e.y[2], textBox.left, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.left < x1 && textBox.right > x1){
											//Write out dimension line in one part....text moved a bit
											xOff = x1 - textBox.right;
											out.write(writeLineDXF(x2, e.y[2], x1, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.right > x2 && textBox.left < x2){
											//Write out dimension line in one part....text moved a bit
											xOff = x2 - textBox.left;
											out.write(writeLineDXF(x1, e.y[2], x2, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else {
											//Write out dimension line in one part....text moved a bit
											xOff = x1 - textBox.right;
											out.write(writeLineDXF(x2, e.y[2], x1, e.y[2], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										}
									} else {
										out.write(writeLineDXF(e.x[0], e.y[0], e.x[2], e.y[0], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
										handle++;
										out.write(writeLineDXF(e.x[1], e.y[1], e.x[2], e.y[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
										handle++;					
										Rect textBox = Paints.getTextBounds(tSize, dim, Paint.Align.CENTER);
										textBox.offset((int)(e.x[2] - (0.5f * textBox.width())), (int) e.y[2]);
										textBox.inset(-5, -5); //Give the text some padding
										y1 = Math.min(e.y[0], e.y[1]);
										y2 = Math.max(e.y[0], e.y[1]);
										// Same cases as the horizontal branch, with y in place of
										// x.
										if(textBox.top > y1 && textBox.bottom < y2){
											//Write out dimension line in two parts
											out.write(writeLineDXF(e.x[2], y1, e.x[2], textBox.top, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
											out.write(writeLineDXF(e.x[2], y2, e.x[2], textBox.bottom, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.bottom < y1){
											//Write out dimension line in one part
											out.write(writeLineDXF(e.x[2], y2, e.x[2], textBox.bottom, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.top > y2){
											//Write out dimension line in one part
											out.write(writeLineDXF(e.x[2], y1, e.x[2], textBox.top, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.top < y1 && textBox.bottom > y1){
											//Write out dimension line in one part....text moved a bit
											yOff = y1 - textBox.bottom;
											out.write(writeLineDXF(e.x[2], y2, e.x[2], y1, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else if(textBox.bottom > y2 && textBox.top < y2){
											//Write out dimension line in one part....text moved a bit
											yOff = y2 - textBox.top;
											out.write(writeLineDXF(e.x[2], y1, e.x[2], y2, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										} else {
											//Write out dimension line in one part....text moved a bit
											yOff = y1 - textBox.bottom;
											out.write(writeLineDXF(e.x[2], y2, e.x[2], y1, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										}
									}
								}
								//Text
								out.write("  0\n" + "TEXT\n");
								out.write("  5\n" + Integer.toHexString(handle) + "\n");
								handle++;
								out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
								out.write(" 10\n" + (e.x[2] + xOff) + "\n");
								out.write(" 20\n" + ((e.y[2] + yOff) * -1) + "\n");
								out.write(" 30\n" + "0.0\n");
								out.write(" 11\n" + (e.x[2] + 1 + xOff) + "\n");
								out.write(" 21\n" + ((e.y[2] + yOff) * -1) + "\n");
								out.write(" 31\n" + "0.0\n");
								out.write(" 40\n" + ((0.40f * tSize)) + "\n");
								out.write(" 72\n" + "1\n"); //Center justified
								out.write("  1\n" + dim + "\n");
							}
						} else if(e.elementType == 10){
							//Aligned dimension
							dist = math.distance(e.x[0], e.y[0], e.x[1], e.y[1]) * dwgScale;
							dim = Helpers.formatDimension(dist, dimUnits, dimPrecision);
							if(!hideLeaders){
								//Dimension line
								//Figure out resulting dimension line and extension leaders
								Rect textBox = Paints.getTextBounds(tSize, dim, Paint.Align.CENTER);
								textBox.offset((int)(e.x[2] - (0.5f * textBox.width())), (int) e.y[2]);
								textBox.inset(-5, -5); //Give the text some padding
								
								// The offset from foot to the text point, angle offsetAngle and length offsetLength,
								// moves both measured points out to the dimension line ends
								// (x2,y2) and (x3,y3).
								float[] foot = math.perpendicularToRay(e.x[0], e.y[0], e.x[1], e.y[1], e.x[2], e.y[2]);
								float offsetAngle = math.angleFromPoints(foot[0], foot[1], e.x[2], e.y[2]);
								float offsetLength = math.distance(foot[0], foot[1], e.x[2], e.y[2]);
								
								x1 = e.x[2];
								y1 = e.y[2];
								x2 = e.x[0] + math.xCoord(offsetLength, offsetAngle);
								y2 = e.y[0] + math.yCoord(offsetLength, offsetAngle);
								float x3 = e.x[1] + math.xCoord(offsetLength, offsetAngle);
								float y3 = e.y[1] + math.yCoord(offsetLength, offsetAngle);
								float x4 = Math.min(x2, x3);
								float x5 = Math.max(x2, x3);
								float y4 = Math.min(y2, y3);
								float y5 = Math.max(y2, y3);
								
								//If the text center is inside the 4 lines then just need two lines
								if((x1 > x4 && x1 < x5) && (y1 > y4 && y1 < y5)){
									//Determine which two lines to use
									float[] pt1 = math.lineIntersection(x2, y2, x3, y3, textBox.left, textBox.bottom, textBox.right, textBox.bottom);
									float[] pt2 = math.lineIntersection(x2, y2, x3, y3, textBox.left, textBox.top, textBox.right, textBox.top);
									if(pt1 == null || pt2 == null){
										pt1 = math.lineIntersection(x2, y2, x3, y3, textBox.left, textBox.top, textBox.left, textBox.bottom);
										pt2 = math.lineIntersection(x2, y2, x3, y3, textBox.right, textBox.top, textBox.right, textBox.bottom);
									} 
									if(pt1 != null && pt2 != null){
										if(math.distance(pt1[0], pt1[1], x2, y2) < math.distance(pt2[0], pt2[1], x2, y2)){
											out.write(writeLineDXF(x2, y2, pt1[0], pt1[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
											out.write(writeLineDXF(x3, y3, pt2[0], pt2[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
											
										} else {
											out.write(writeLineDXF(x2, y2, pt2[0], pt2[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
											out.write(writeLineDXF(x3, y3, pt1[0], pt1[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
											handle++;
										}
									} else {
										//Failed to find place for dimension line
										out.write(writeLineDXF(x2, y2, x3, y3, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
										handle++;
									}
								} else if (x1 < x4){
									//Text center is left of the extension leaders
									//Determine the correct point to use
									if(x2 > x3){
										x4 = x2;
										y4 = y2;
									} else {
										x4 = x3;
										y4 = y3;
									}
									float[] pt1 = math.lineIntersection(x1, y1, x4, y4, textBox.left, textBox.top, textBox.right, textBox.top);
									if(pt1 == null){
										pt1 = math.lineIntersection(x1, y1, x4, y4, textBox.left, textBox.bottom, textBox.right, textBox.bottom);
									}
									if(pt1 == null){
										pt1 = math.lineIntersection(x1, y1, x4, y4, textBox.right, textBox.top, textBox.right, textBox.bottom);
									}
									if(pt1 != null){
										out.write(writeLineDXF(x4, y4, pt1[0], pt1[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
									}
									handle++;
								} else {
									//Text center is right of the extension leaders
									//Determine the correct point to use
									if(x2 < x3){
										x4 = x2;
										y4 = y2;
									} else {
										x4 = x3;
										y4 = y3;
									}
									float[] pt1 = math.lineIntersection(x1, y1, x4, y4, textBox.left, textBox.top, textBox.right, textBox.top);
									if(pt1 == null){
										pt1 = math.lineIntersection(x1, y1, x4, y4, textBox.left, textBox.bottom, textBox.right, textBox.bottom);
									}
									if(pt1 == null){
										pt1 = math.lineIntersection(x1, y1, x4, y4, textBox.left, textBox.top, textBox.left, textBox.bottom);
									}
									out.write(writeLineDXF(x4, y4, pt1[0], pt1[1], dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
									handle++;
								}
								//Extension leaders
								out.write(writeLineDXF(e.x[0], e.y[0], x2, y2, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
								handle++;
								out.write(writeLineDXF(e.x[1], e.y[1], x3, y3, dwgScale, Integer.toHexString(handle), layers.getName(e.layerIndex).replace(" ", "_")));
								handle++;
							}
							//Text
							out.write("  0\n" + "TEXT\n");
							out.write("  5\n" + Integer.toHexString(handle) + "\n");
							handle++;
							out.write("  8\n" + layers.getName(e.layerIndex).replace(" ", "_") + "\n"); 
							out.write(" 10\n" + e.x[2] + "\n");
							out.write(" 20\n" + (e.y[2] * -1) + "\n");
							out.write(" 30\n" + "0.0\n");
							out.write(" 11\n" + (e.x[2] + 1) + "\n");
							out.write(" 21\n" + (e.y[2] * -1) + "\n");
							out.write(" 31\n" + "0.0\n");
							out.write(" 40\n" + ((0.40f * tSize)) + "\n");
							out.write(" 72\n" + "1\n"); //Center justified
							out.write("  1\n" + dim + "\n");
						}
					}
				}
				
				//Write EOF
				out.write("  0\n" + "ENDSEC\n"); //End Entities
				out.write("  0\n" + "EOF\n");
				out.close();
				return true;
			}
		} catch (IOException e){
		} finally {
			if(out != null){
				try{
					out.close();
				} catch (IOException e){
				}
			}
		}
		return false;
	}
	
	private static String writeLineDXF(float x1, float y1, float x2, float y2, float dwgScale, String handle, String layer){
		String s = "";
		s += "  0\n" + "LINE\n";
		s += "  5\n" + handle + "\n";
		s += "  8\n" + layer + "\n"; 
		s += " 10\n" + x1 + "\n";
		s += " 20\n" + (y1 * -1) + "\n";
		s += " 30\n" + "0.0\n";
		s += " 11\n" + x2 + "\n";
		s += " 21\n" + (y2 * -1) + "\n";
		s += " 31\n" + "0.0\n";
		
		return s;
	}
	
	private static String writeLineTypes(){
		String s = "";
		//Continuous line type
		s += "  0\n" + "LTYPE\n"; 
		s += "  2\n" + "CONTINUOUS\n"; 
		s += " 70\n" + "0\n"; 
		s += "  3\n" + "Solid line\n"; 
		// 72 = 65 is the ASCII 'A' alignment code DXF expects for line types. 73 is the number of
		// 49 entries, and 40 is the sum of their absolute values, e.g. 0.25 + 0.125 = 0.375 for
		// HIDDEN; keep them in step when editing a pattern.
		s += " 72\n" + "65\n"; 
		s += " 73\n" + "0\n"; 
		s += " 40\n" + "0.0\n";
		//Hidden line type
		s += "  0\n" + "LTYPE\n"; 
		s += "  2\n" + "HIDDEN\n"; 
		s += " 70\n" + "0\n"; 
		s += "  3\n" + "Hidden __ __ __ __ __ __ __ __ __ __ __ __ __ __\n"; 
		s += " 72\n" + "65\n"; 
		s += " 73\n" + "2\n"; 
		s += " 40\n" + "0.375\n";
		s += " 49\n" + "0.25\n";
		// Positive 49 values are dashes, negative ones gaps, and 0.0 is a dot.
		s += " 49\n" + "-0.125\n";
		//Phantom line type
		s += "  0\n" + "LTYPE\n"; 
		s += "  2\n" + "PHANTOM\n"; 
		s += " 70\n" + "0\n"; 
		s += "  3\n" + "Phantom ______  __  __  ______  __  __  ______\n"; 
		s += " 72\n" + "65\n"; 
		s += " 73\n" + "6\n"; 
		s += " 40\n" + "2.5\n";
		s += " 49\n" + "1.25\n";
		s += " 49\n" + "-0.25\n";
		s += " 49\n" + "0.25\n";
		s += " 49\n" + "-0.25\n";
		s += " 49\n" + "0.25\n";
		s += " 49\n" + "-0.25\n";
		//Center line type
		s += "  0\n" + "LTYPE\n"; 
		s += "  2\n" + "CENTER\n"; 
		s += " 70\n" + "0\n"; 
		s += "  3\n" + "Center ____ _ ____ _ ____ _ ____ _ ____ _ ____\n"; 
		s += " 72\n" + "65\n"; 
		s += " 73\n" + "4\n"; 
		s += " 40\n" + "2.0\n";
		s += " 49\n" + "1.25\n";
		s += " 49\n" + "-0.25\n";
		s += " 49\n" + "0.25\n";
		s += " 49\n" + "-0.25\n";
		//Dot line type
		s += "  0\n" + "LTYPE\n"; 
		s += "  2\n" + "DOT\n"; 
		s += " 70\n" + "0\n"; 
		s += "  3\n" + "Dot . . . . . . . . . . . . . . . . . . . . . . . .\n"; 
		s += " 72\n" + "65\n"; 
		s += " 73\n" + "2\n"; 
		s += " 40\n" + "0.25\n";
		s += " 49\n" + "0.0\n";
		s += " 49\n" + "-0.25\n";
		
		return s;
	}
	
	/**
	 * Read a DXF file and import the elements
	 * @return status message for the user
	 */
	final public static String readDXF(String fileName, LayerSet layers, ElementSet elements){
		DataInputStream dis = null;
		try{
			File root = Environment.getExternalStorageDirectory();
			if(root.canRead() == true){
				FileInputStream fis = new FileInputStream(new File(root, fileName));
				dis = new DataInputStream(fis);
				BufferedReader br = new BufferedReader(new InputStreamReader(dis));
				
				//Main control variables
				String codeLine;
				String data;
				int code = 0;
				//Status 0 = Between sections
				//Status 1 = Expecting section name
				//Status 10 = Tables section
				//Status 20 = Entities section
				//Status -1 = Exit main reading loop
				int status = 0;
				//Entity type: 21 line, 22 circle, 23 arc, 24 lwpolyline, 25 polyline, 26 vertex, 27 text
				int eType = 0;
				//Sub Table 0 = Init/None
				//Sub Table 11 = Reading layers
				int subTable = 0;
				int layer = -1; //Current layer while reading in layers
				Map<Integer, String> dataMap = new HashMap<Integer, String>();
				int vCount = 0;
				
				// Group codes and values come as line pairs. A code line that is not an integer,
				// or a missing value line, throws and ends the import with the corrupt-file
				// message; entities already added stay.
				while(status > -1){
					codeLine = br.readLine();
					if(codeLine != null){
						data = br.readLine();
						code = Integer.parseInt(codeLine.trim());
					} else {
						break;
					}
					// This check runs before the section switch, so the last entity of a section,
					// which has no following entity to trigger its build, is built here.
					if(code == 0 && data.trim().compareToIgnoreCase("ENDSEC") == 0){
						if(status == 20 && dataMap.isEmpty() == false){
							Element element = createElement(dataMap);
							if(element != null){
								//Add element to table
								elements.add(element);
								//Put correct layer on element
								int layerIndex = layers.layerExists(dataMap.get(8));
								if(layerIndex == -1){
									layerIndex = 0;
								}
								elements.get(elements.size() - 1).layerIndex = layerIndex;
							}
						}
						//Go back to neutral
						status = 0;
						continue;
					}
					switch(status){
					case 0:
						if(code == 0){
							//Starting section
							if(data.trim().compareToIgnoreCase("SECTION") == 0){
								//Next line will have name of section
								status = 1;
							}
							//Check for end of file
							if(data.trim().compareToIgnoreCase("EOF") == 0){
								//Get out
								status = -1;
							}
						}
						break;
					case 1:
						if(code == 2){
							//Section name
							if(data.trim().compareToIgnoreCase("TABLES") == 0){
								//Tables section
								status = 10;
							}
							//Entities?
							if(data.trim().compareToIgnoreCase("ENTITIES") == 0){
								//Change to enteties
								status = 20;
								layer = -1;
							}
							subTable = 0;
						}
						break;
					case 10:
						if(subTable == 0){
							//Check for table type
							if(code == 0){
								//Table type
								if(data.trim().compareToIgnoreCase("TABLE") == 0){
									subTable = 0;
									//Next line should have table type
								}
								if(data.trim().compareToIgnoreCase("ENDTAB") == 0){
									subTable = 0;
								}
							} else if(code == 2){
								//Layer table
								if(data.trim().compareToIgnoreCase("LAYER") == 0){
									//Turn on layer processing
									subTable = 11;
									layer = -1;
								}
							}
						} else {
							//Inside a table
							switch(subTable){
							case 11: 
								//Reading layers
								//Typical structure:
								//0 LAYER NEW IMPORT
								//2 LAYER NAME
								//70 Flags, odd for off
								//62 COLOR
								//6 Linetype for layer
								if(code == 0){
									if(data.trim().compareToIgnoreCase("LAYER") == 0){
										// Each LAYER record adds a placeholder that the following
										// codes rename and adjust. layer starts at -1 so the first
										// record becomes index 0.
										layers.addLayer("~NONE~", 1, 1.0f, true, 0);
										layer++;
									} else if(data.trim().compareToIgnoreCase("ENDTAB") == 0){
										subTable = 0;
									}
								} else if(code == 2){
									layers.renameLayer(layer, data.trim());
								} else if(code == 62){
									//Color
									//Negative layers are turned off
									if(Integer.parseInt(data.trim()) < 0){
										layers.changeVisibility(layer, false);
									}
									layers.changeColorDXF(layer, Math.abs(Integer.parseInt(data.trim())));
								} else if(layer >= 0 && code == 70){
									//Odd values are OFF, even are ON
									if(Integer.parseInt(data.trim()) % 2 == 1){
										layers.changeVisibility(layer, false);
									}
								} else if(code == 6){
									//Line type for layer
									layers.changeLineType(layer, Paints.getLineTypeIDfromDXF(data.trim()));
								}
								break;
							}
						}
						break;
					case 20:
						//Entities
						if(code == 0){
							//Check if this entity needs to be imported
							if(dataMap.isEmpty() == false && data.trim().compareToIgnoreCase("VERTEX") != 0){
								Element element = createElement(dataMap);
								if(element != null){
									//Add element to table
									elements.add(element);
									//Put correct layer on element
									int layerIndex = layers.layerExists(dataMap.get(8));
									if(layerIndex == -1){
										layerIndex = 0;
									}
									elements.get(elements.size() - 1).layerIndex = layerIndex;
								}
								//Clear out the map for new data
								dataMap.clear();
							}
							//Find out what kind of entity this is
							if(data.trim().compareToIgnoreCase("LINE") == 0){
								eType = 21;
							} else if(data.trim().compareToIgnoreCase("CIRCLE") == 0){
								eType = 22;
							} else if(data.trim().compareToIgnoreCase("ARC") == 0){
								eType = 23;
							} else if(data.trim().compareToIgnoreCase("LWPOLYLINE") == 0){
								eType = 24;
								// The vertex count restarts for each polyline.
								vCount = 0;
							} else if(data.trim().compareToIgnoreCase("POLYLINE") == 0){
								eType = 25;
								vCount = 0;
							} else if(data.trim().compareToIgnoreCase("VERTEX") == 0){
								eType = 26;
							} else if(data.trim().compareToIgnoreCase("TEXT") == 0){
								eType = 27;
							}
						}
						//Different read structure based on entity type
						if(eType == 24){
							if(code == 10){
								//Data map is full of x values
								dataMap.put(1000000 + vCount, data.trim());
								vCount++;
							} else if(code == 20){
								//Data map is full of y values
								// Codes 20 and 42 belong to the most recent 10, hence vCount - 1.
								dataMap.put(2000000 + (vCount - 1), data.trim());
							} else if(code == 42){
								//Bulge value which is representing as curve
								dataMap.put(3000000 + (vCount - 1), data.trim());
							} else {
								//Other code could be closed...
								dataMap.put(code, data.trim());
							}
							
						} else if(eType == 26){
							// Code 0 is not stored for vertices, so the map keeps POLYLINE from
							// the parent entity. Code 90 is written here because a POLYLINE
							// carries no vertex count of its own.
							if(code == 10){
								//Data map is full of x values
								dataMap.put(1000000 + vCount, data.trim());
								vCount++;
								//Mark down latest vertex count
								dataMap.put(90, vCount + "");
							} else if(code == 20){
								//Data map is full of y values
								dataMap.put(2000000 + (vCount - 1), data.trim());
							} else if(code == 42){
								//Bulge value which is representing as curve
								dataMap.put(3000000 + (vCount - 1), data.trim());
							}
						}else {
							dataMap.put(code, data.trim());
						}
						break;
					}

				}
				dis.close();
				return Helpers.getFileName(fileName) + " Imported Successfully";
			} else {
				return "Cannot read from file system...";
			}
		} catch (Exception e){
			if(dis != null){
				try{
					dis.close();
				} catch (IOException io){
				}
			}
			return "Error reading file... may be corrupt... ";
		}
	}
	
	/**
	 * Return a new element of the correct type, or null if it cannot be built
	 */
	private final static Element createElement(Map<Integer, String> entity){
		try{
			Element element = null;
			float x1, y1, x2, y2;
			if(entity.get(0).compareToIgnoreCase("LINE") == 0){
				Log.d("DEBUG", "handle: " + entity.get(5));
				// Every imported coordinate and radius is multiplied by 16.0f and y is negated,
				// the same for every entity type.
				x1 = Float.parseFloat(entity.get(10)) * 16.0f;
				y1 = (Float.parseFloat(entity.get(20)) * -1) * 16.0f;
				x2 = Float.parseFloat(entity.get(11)) * 16.0f;
				y2 = (Float.parseFloat(entity.get(21)) * -1) * 16.0f;
				element = new Element(0, 0, x1, y1, x2, y2);
			} else if(entity.get(0).compareToIgnoreCase("CIRCLE") == 0){
				x1 = Float.parseFloat(entity.get(10)) * 16.0f;
				y1 = (Float.parseFloat(entity.get(20)) * -1) * 16.0f;
				// A circle is stored as its centre and a point one radius to its right.
				x2 = x1 + (Float.parseFloat(entity.get(40)) * 16.0f); //Radius
				y2 = y1;
				element = new Element(2, 0, x1, y1, x2, y2);
			} else if(entity.get(0).compareToIgnoreCase("ARC") == 0){
				try{
					element = new Element(4, 0);
					element.x[3] = Float.parseFloat(entity.get(10)) * 16.0f;
					element.y[3] = (Float.parseFloat(entity.get(20)) * -1) * 16.0f;
					// The centre goes in slot 3 and a point one radius to its left in slot 1.
					element.x[1] = element.x[3] - (Float.parseFloat(entity.get(40)) * 16.0f); //Radius
					element.y[1] = element.y[3];
					element.setDXFAngle(2, Float.parseFloat(entity.get(50)));
					element.setDXFAngle(0, Float.parseFloat(entity.get(51)));
					element.finishDXFArcImport();
				} catch (Exception tx){
					return null;
				} catch (Error er){
					return null;
				}
			} else if(entity.get(0).compareToIgnoreCase("LWPOLYLINE") == 0 || entity.get(0).compareToIgnoreCase("POLYLINE") == 0){
				// A missing or bad code 90 makes parseInt throw and the outer catch return null,
				// so the polyline is skipped; the same happens for a vertex with a missing x or y.
				float[] x = new float[Integer.parseInt(entity.get(90))];
				float[] y = new float[Integer.parseInt(entity.get(90))];
				float[] b = new float[Integer.parseInt(entity.get(90))];
				for(int i = 0; i < x.length; i++){
					x[i] = Float.parseFloat(entity.get(1000000 + i)) * 16.0f;
					y[i] = (Float.parseFloat(entity.get(2000000 + i)) * -1) * 16.0f;
					if(entity.containsKey(3000000 + i)){
						// A bulge is a ratio, so it is not scaled.
						b[i] = Float.parseFloat(entity.get(3000000 + i));
					} else {
						b[i] = 0;
					}
				}
				//Is the polyline closed?
				boolean closed = false;
				if(entity.containsKey(70)){
					// Bit 1 of the flag marks the polyline closed; e.g. 129 reads as closed.
					if((Integer.parseInt(entity.get(70)) & 1) == 1){
						closed = true;
					}
				}
				element = new Element(7, 0, x.length, x, y, b, closed);
			} else if(entity.get(0).compareToIgnoreCase("TEXT") == 0){
				x1 = Float.parseFloat(entity.get(10)) * 16.0f;
				y1 = (Float.parseFloat(entity.get(20)) * -1) * 16.0f;				
				//Check if the alignment point is being used
				if(entity.containsKey(11)){
					// The alignment point, when present, replaces the insertion point.
					x1 = Float.parseFloat(entity.get(11)) * 16.0f;
				}
				if(entity.containsKey(21)){
					y1 = (Float.parseFloat(entity.get(21)) * -1) * 16.0f;
				}
				// The height is scaled by 1.2 but not by 16.0f like the coordinates. A zero height
				// falls back to 20.
				float height = (Float.parseFloat(entity.get(40)) * 1.20f); //Scale up the text a bit for normal TD2 look
				if(height == 0){ height = 20.0f; }
				String text = entity.get(1);
				
				Rect bounds = Paints.getTextBounds(height, text, Paint.Align.CENTER);
				//Fix the alignment for the text
				int halign = 0;
				if(entity.containsKey(72)){
					halign = Integer.parseInt(entity.get(72));
				}
				int valign = 0;
				if(entity.containsKey(73)){
					valign = Integer.parseInt(entity.get(73));
				}
				//AndCAD uses middle alignment points for all operations
				//Horizontal alignment mapping
				if(halign == 0){
					x1 += bounds.width()/2.0f;
				} else if(halign == 2){
					x1 -= bounds.width()/2.0f;
				}
				//Vertical alignment mapping
				if(valign == 1){
					y1 -= bounds.height()/2.0f;
				} if(valign == 2){
					y1 += bounds.height()/2.0f;
				} if(valign == 3){
					y1 += bounds.height();
				}
				
				element = new Element(5, 0, x1, y1, text, height);
			}
			
			return element;
		} catch (Exception er){
			return null;
		} catch (Error rr){
			return null;
		}
	}

}
