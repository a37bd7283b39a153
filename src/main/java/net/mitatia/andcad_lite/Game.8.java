package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

/**
 * Game extends SurfaceView and implements the cad engine
 * 
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {

	// Drawing references
	private RenderThread	renderThread;
	ShapeDocument			drawing;
	public LayerTable		layers;
	UndoHistory				history;
	public int[][]			settings;

	// System services reference
	Context					context;
	private SharedPreferences	prefs;
	SharedPreferences.Editor prefsEditor;

	// Attributes
	public int						mode;

	// Flags controlling snaps or other automatic mode switches
	private boolean			autoScroll;

	// Mode-specific temporary data
	private PointF			anchorPoint, anchor2;

	// Multi-purpose temp storage for shape creation
	private Shape			pendingShape;

	// Mode-specific temporary data
	private float[]			pointXs, pointYs;
	private int				maxX;
	private int				commitPoint;
	private float			snapAngle;
	private int				polygonSides;

	// Drawing settings
	private float			dotRadius;
	private float			textSize;
	private float			lastDistance;
	float					unitScale;
	private int				decimalPlaces;
	private int				dimUnits;
	private boolean			dragActive;
	public float				gridSpacing;
	public int				snapTolerance;

	// Manipulation variables
	float					scale;
	private float[]			panOffset;

	// 'Absolute' data input
	private String			inputBuffer;
	public int				index;

	// Buffers
	public int				errorCode;

	// Translation
	Point					origin;
	Rect					viewport;

	/**
	 * Places the point under the finger without advancing the mode. mode - 317 is the index of
	 * that point: 0 is the centre at 317 and 1 is the first vertex at 318. Any exception, such as
	 * an index outside pointXs, falls back to setTool(errorCode).
	 */
	private void updatePolygonPoint(final float x, final float y) {
		try {
			float[] snapPoint;

			// Snap to reference points; without a previous point a far-off sentinel is passed
			if (mode - 317 > 0) {
				snapPoint = checkSnap(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
			} else {
				snapPoint = checkSnap(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06F, -9.999999E06F);
			}
			// A null result means no reference point was within reach. Angle snapping is then
			// tried, but only when a previous point exists to measure from.
			if (snapPoint != null) {
				pointXs[mode - 317] = snapPoint[0];
				pointYs[mode - 317] = snapPoint[1];
			} else {
				if (mode - 317 > 0) {
					snapPoint = checkSnapAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
					pointXs[mode - 317] = snapPoint[0];
					pointYs[mode - 317] = snapPoint[1];
				} else {
					pointXs[mode - 317] = x / scale + viewport.left;
					pointYs[mode - 317] = y / scale + viewport.top;
				}
			}
			// Lock the radius to a fixed length
			if (snapAngle > 0) {
				final float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, angle);
				pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
			}
			// The preview rebuilds the other vertices into slots 2..polygonSides, so pointXs and
			// pointYs need at least polygonSides + 1 entries. For example, 6 sides gives rAngle
			// 60, with vertices at angle+60 through angle+300.
			if (mode - 317 > 0) {
				final float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				final float rAngle = 360f / polygonSides;
				final float dist = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				for (int i = 1; i < polygonSides; i++) {
					final float newX = pointXs[0] + Geometry.polarX(dist, i * rAngle + angle);
					final float newY = pointYs[0] + Geometry.polarY(dist, i * rAngle + angle);
					pointXs[i + 1] = newX;
					pointYs[i + 1] = newY;
				}
				this.showMessage(context.getString(R.string.SB_POLYGON_DIST) + " " + MeasureUtils.formatDecimal(dist));
			}
		} catch (final Exception e) {
			setTool(errorCode);
		}
	}

	/**
	 * This does the same snapping as updatePolygonPoint, then commits the point and advances the
	 * mode.
	 */
	private void addPolygonVertex(final float x, final float y) {
		try {
			float[] snapPoint;
			// Snap to reference points; without a previous point a far-off sentinel is passed
			if (mode - 317 > 0) {
				snapPoint = checkSnap(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
			} else {
				snapPoint = checkSnap(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06F, -9.999999E06F);
			}
			if (snapPoint != null) {
				pointXs[mode - 317] = snapPoint[0];
				pointYs[mode - 317] = snapPoint[1];
			} else {
				if (mode - 317 > 0) {
					snapPoint = checkSnapAngle(x / scale + viewport.left, y / scale + viewport.top, pointXs[mode - 317 - 1], pointYs[mode - 317 - 1]);
					pointXs[mode - 317] = snapPoint[0];
					pointYs[mode - 317] = snapPoint[1];
				} else {
					pointXs[mode - 317] = x / scale + viewport.left;
					pointYs[mode - 317] = y / scale + viewport.top;
				}
			}
			// Lock the radius to a fixed length
			if (snapAngle > 0) {
				final float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
				pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, angle);
				pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
			}
			mode++;
			// The second tap (mode now 319) completes the polygon. The undo command refers to the
			// last shape index, so it must follow finishPolygon's addShape.
			if (mode > 318) {
				this.finishPolygon(pointXs[1], pointYs[1]);
				history.push(new Command(history, drawing.shapes.size() - 1));
				this.cancelDrawing();
				// Set after cancelDrawing so the tool is left at 317, ready for the next polygon's
				// centre.
				mode = 317;
				this.showMessage(context.getString(R.string.SB_POLYGON_1));
			} else {
				this.showMessage(context.getString(R.string.SB_POLYGON_2));
			}
			// Typed input applies only to the point just placed.
			inputBuffer = "";
		} catch (final Exception e) {
			setTool(errorCode);
		}
	}

	private void finishPolygon(final float x, final float y) {
		// Vertices start one step past the tapped direction. The last one, at polygonSides *
		// rAngle = 360, falls back on it. For example, 4 sides gives 90, 180, 270 and 360 degrees
		// from angle.
		final float angle = Geometry.angle(pointXs[0], pointYs[0], x, y);
		final float rAngle = 360f / polygonSides;
		final float dist = Geometry.distance(pointXs[0], pointYs[0], x, y);
		final float[] xsc = new float[polygonSides];
		final float[] ysc = new float[polygonSides];
		for (int i = 0; i < polygonSides; i++) {
			xsc[i] = pointXs[0] + Geometry.polarX(dist, (i + 1) * rAngle + angle);
			ysc[i] = pointYs[0] + Geometry.polarY(dist, (i + 1) * rAngle + angle);
		}
		drawing.addShape(new Shape(layers.current, polygonSides, xsc, ysc, null, true));
	}

	public final void requestRedraw() {
		renderThread.stopRendering();
	}

	public final void setScale(final float zoom) {
		lastDistance = zoom;
	}

	public final void startTextPlacement(final float textSize, final String text) {
		// Type 5 is kept pending until placed. Mode 4 routes the next touches to text placement.
		pendingShape = new Shape(5, layers.current);
		pendingShape.textSize = textSize;
		pendingShape.text = text;
		anchorPoint = new PointF(0, 0);
		mode = 4;
		this.showMessage(context.getString(R.string.SB_TEXT_PLACE));
	}

	/**
	 * A negative level reloads every group, and -1 also resets the current layer to 0 and saves
	 * that. 0, 11 and 12 reload single groups. R.drawable.tab_layers reloads only the current
	 * layer. settings needs at least 15 rows, and column 1 holds each stored value.
	 */
	public final void loadSettings(int level) {
		// Preferences are opened on first use only. The editor is kept for later writes.
		if (prefs == null) {
			prefs = context.getSharedPreferences("DRAWING_SETTINGS", Context.MODE_PRIVATE);
			prefsEditor = prefs.edit();
		}
		if (level < 0) {
			commitPoint = prefs.getInt("HANDLE_SIZE", 5);
			maxX = prefs.getInt("TOUCH_TOLERANCE", 30);
			if (level == -1) {
				layers.current = 0;
				prefsEditor.putInt("CURRENT_COLOR", 0);
				prefsEditor.commit();
			}
			panOffset = Prefs.getDrawingPointOffset(context);
			autoScroll = Prefs.isDisplay00Icon(context);
			lastDistance = Prefs.getPointSize(context);
		}
		if (level == 11 || level < 0) {
			settings[11][1] = prefs.getInt("DISPLAY_GRID", 1);
			gridSpacing = prefs.getFloat("GRID_DENSITY", 20f);
		}
		if (level == 0 || level < 0) {
			settings[0][1] = prefs.getInt("SNAP", 0);
			snapTolerance = prefs.getInt("SNAP_TOLERANCE", 50);
			settings[1][1] = prefs.getInt("SNAP_INT", 1);
			settings[2][1] = prefs.getInt("SNAP_END", 1);
			settings[3][1] = prefs.getInt("SNAP_MID", 0);
			settings[4][1] = prefs.getInt("SNAP_PERP", 0);
			settings[5][1] = prefs.getInt("SNAP_QUAD", 0);
			settings[6][1] = prefs.getInt("SNAP_POINT", 0);
			settings[7][1] = prefs.getInt("SNAP_NEAR", 0);
			settings[8][1] = prefs.getInt("SNAP_TAN", 0);
			settings[9][1] = prefs.getInt("SNAP_CENTER", 0);
			settings[10][1] = prefs.getInt("SNAP_GRID", 0);
		}
		if (level == 12 || level < 0) {
			settings[12][1] = prefs.getInt("ORTHO", 0);
			settings[13][1] = prefs.getInt("ORTHO_45", 0);
			settings[14][1] = prefs.getInt("ISO", 0);
		}
		if (level == R.drawable.tab_layers) {
			layers.current = prefs.getInt("CURRENT_COLOR", 1);
		}
	}

	public final void setTouchState(final int decimals, final int units, boolean dragActive, float lineWid, float ptSize) {
		decimalPlaces = decimals;
		dimUnits = units;
		this.dragActive = dragActive;
		textSize = lineWid;
		dotRadius = ptSize;
	}

	public final void updateShape(final int shapeIndex, final String text, final float textSize) {
		final Shape shape = drawing.getShape(shapeIndex);
		// The old text and size are recorded before being overwritten, so undo can restore them.
		history.push(new Command(history, shapeIndex, shape.text, shape.textSize));
		shape.text = text;
		shape.textSize = textSize;
	}

}
