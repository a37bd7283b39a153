package net.mitatia.andcad_lite;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

/**
 * The view on which the drawing is rendered and edited by touch
 *
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {

  /**
   * The rendering thread
   */
  private RenderThread rt;

  /**
   * Handle to the Context
   */
  Context context;

  /**
   * Internal flag to indicate the drawing must be redrawn
   */
  protected boolean dirty;

  List listeners = new ArrayList();

  /**
   * Icon bitmap for notes
   */
  private Bitmap noteFlag;

  /**
   * Handle to the SurfaceHolder for this SurfaceView
   */
  public SurfaceHolder holder;

  /**
   * Viewport to define the visible rendered area
   */
  Rect viewport;

  /**
   * Drawing coordinates of the upper left corner of the viewport
   */
  Point origin;

  /**
   * Zoom factor from drawing units to screen pixels
   */
  float scale;

  public int index;

  /**
   * Stores the drawing mode for the action to be taken on the next touch event
   */
  public int mode;

  public int[][] settings;

  /**
   * File to open once the surface is set up, "~" for none
   */
  private String marker;

  /**
   * Drawable id of the selected tool icon
   */
  public int errorCode;

  /**
   * The opened file
   */
  public String currentFile;

  /**
   * Set when a polyline point is started.
   */
  private boolean needsRepaint;

  /**
   * Progress bar for async loads
   */
  ProgressDialog progressDialog;

  /**
   * Handle to the undo history
   */
  UndoHistory history;

  /**
   * Screen midpoint of a two finger gesture
   */
  private PointF anchorPoint;

  /**
   * Handle to a viewport anchor point
   */
  private PointF anchor;

  /**
   * Screen point where a selection drag started
   */
  private PointF anchor2;

  /**
   * Starting scale and finger distance of a two finger gesture
   */
  private float[] anchors;

  /**
   * Factor from drawing units to the measurements shown in the label
   */
  float unitScale;

  /**
   * The shape being edited
   */
  private Shape currentShape;

  /**
   * Cleared on every release on the drawing and at first surface setup.
   */
  private float[] clickUnitPoint;

  /**
   * To store X points of a shape being drawn
   */
  private float[] pointXs;

  /**
   * To store Y points of a shape being drawn
   */
  private float[] pointYs;

  private int frameCount;

  private int[] colors;

  private boolean autoScroll;

  /**
   * Flag to indicate the on-screen keypad is in use
   */
  private boolean keypadMode;

  /**
   * Set when a touch starts outside the keys of the keypad, so that it goes to the drawing
   */
  private boolean inputLocked;

  /**
   * The background color
   */
  private int backgroundColor;

  /**
   * Keypad bitmap whose pixel colors identify its keys
   */
  private Bitmap buttonMap;

  /**
   * Offset added to touch coordinates
   */
  private float[] panOffset;

  /**
   * The viewport width and height
   */
  protected float viewWidth, viewHeight;

  /**
   * Largest screen distance at which a selection handle is picked
   */
  private int maxX;

  private int commitPoint;

  /**
   * Reset to zero when mode 102 starts a pass.
   */
  private int copyCount;

  /**
   * When greater than zero, a new point is held at this distance from the point before it
   */
  private float snapAngle;

  /**
   * The current drawing
   */
  ShapeDocument drawing;

  /**
   * Table of layers
   */
  public LayerTable layers;

  /**
   * Flag for a pending point that the LP key adds
   */
  private boolean arcDefined;

  /**
   * X coordinate of the pending point added by the LP key
   */
  private float arcCenterX;

  /**
   * Y coordinate of the pending point added by the LP key
   */
  private float arcCenterY;

  private Paint paint;

  /**
   * A storage buffer to accumulate keyboard input
   */
  private String inputBuffer;

  public int snapTolerance;

  private int decimalPlaces;

  /**
   * Handle to the settings preferences
   */
  private SharedPreferences prefs;

  /**
   * Handle to the settings preferences editor
   */
  SharedPreferences.Editor prefsEditor;

  /**
   * Created on the first surface setup.
   */
  private PaintPalette colorProvider;

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // panOffset is added to every touch. The keypad and picker code take it back off.
    float x = event.getX() + panOffset[0];
    float y = event.getY() + panOffset[1];

    int actionCode = event.getAction();

    // Pan and zoom gestures come first
    if (actionCode == MotionEvent.ACTION_DOWN && mode == 1 && errorCode == R.drawable.tool_pan_zoom) {
      anchor = new PointF(x, y);
      mode = 3;
    } else if (actionCode == MotionEvent.ACTION_MOVE && mode == 3) {
      // Drag the view around with the tip of the finger
      try {
        // Dragging right moves the origin left by the screen distance over scale: 40 px at scale 2
        // shifts it by 20 units. origin itself is not changed here, so every move starts again
        // from the same origin and down point.
        float ox = origin.x - (x - anchor.x) / scale;
        float oy = origin.y - (y - anchor.y) / scale;
        viewport = new Rect((int) ox, (int) oy, (int) (ox + viewWidth), (int) (oy + viewHeight));
      } catch (Exception ignored) {
        // Any failure in these handlers passes the selected tool id back to setTool instead of
        // letting the exception leave onTouchEvent.
        setTool(errorCode);
      }
    } else if (actionCode == MotionEvent.ACTION_UP && mode == 3) {
      beginDragMode(x, y, true);
      mode = 1;
    }

    // Zooming with two fingers
    else if ((MultiTouch.actionMask & actionCode) == MultiTouch.actionPointerDown && mode == 3) {
      beginDragMode(x, y, false);
      // Midpoint of the two fingers in screen pixels. The next two lines turn it into drawing
      // units in anchor, while anchorPoint keeps the screen value.
      anchor = new PointF((MultiTouch.getX(event, 0) + MultiTouch.getX(event, 1)) * 0.5f,
                          (MultiTouch.getY(event, 0) + MultiTouch.getY(event, 1)) * 0.5f);
      anchor.x = anchor.x / scale + viewport.left;
      anchor.y = anchor.y / scale + viewport.top;
      anchorPoint = new PointF((MultiTouch.getX(event, 0) + MultiTouch.getX(event, 1)) * 0.5f,
                               (MultiTouch.getY(event, 0) + MultiTouch.getY(event, 1)) * 0.5f);
      // Scale and finger spacing when the second finger went down. Every later ratio is taken
      // against these, not against the previous move.
      anchors = new float[2];
      anchors[0] = scale;
      anchors[1] = Geometry.distance(MultiTouch.getX(event, 0), MultiTouch.getY(event, 0), MultiTouch.getX(event, 1),
                                     MultiTouch.getY(event, 1));
      mode = 8;
    } else if (actionCode == MotionEvent.ACTION_MOVE && mode == 8) {
      float x0 = MultiTouch.getX(event, 0);
      float y0 = MultiTouch.getY(event, 0);
      float x1 = MultiTouch.getX(event, 1);
      float y1 = MultiTouch.getY(event, 1);
      try {
        float distance = Geometry.distance(x0, y0, x1, y1);

        // Scale the image
        float ratio = distance / anchors[1];
        // Fingers going from 100 px to 150 px apart at a starting scale of 1 give scale 1.5.
        scale = anchors[0] * ratio;

        // Shift so the anchor stays under the fingers
        float ox = anchor.x - anchorPoint.x / anchors[0] / ratio;
        float oy = anchor.y - anchorPoint.y / anchors[0] / ratio;
        viewport = new Rect((int) ox, (int) oy, (int) (ox + viewWidth), (int) (oy + viewHeight));
      } catch (Exception ignored) {
        setTool(errorCode);
      }
    }

    else if (mode == 8 && (MultiTouch.actionMask & actionCode) == MultiTouch.actionPointerUp) {
      float x0 = MultiTouch.getX(event, 0);
      float y0 = MultiTouch.getY(event, 0);
      float x1 = MultiTouch.getX(event, 1);
      float y1 = MultiTouch.getY(event, 1);
      try {
        // The view before the zoom is pushed first, so undo returns to it. Pushing after the
        // assignments below would save the zoomed view instead.
        history.push(new Entity(history, origin.x, origin.y, scale));
        float distance = Geometry.distance(x0, y0, x1, y1);
        float ratio = distance / anchors[1];
        scale = anchors[0] * ratio;
        // The final origin is truncated to whole drawing units, the same truncation the last move
        // used for the viewport.
        origin.x = (int) (anchor.x - anchorPoint.x / anchors[0] / ratio);
        origin.y = (int) (anchor.y - anchorPoint.y / anchors[0] / ratio);
        viewport = new Rect(origin.x, origin.y, (int) (origin.x + viewWidth), (int) (origin.y + viewHeight));
      } catch (Exception ignored) {
        setTool(errorCode);
      }
      // Mode 9 matches no tool below, so moves of the finger still down are ignored until its
      // ACTION_UP returns to mode 1.
      mode = 9;
    }

    else if (actionCode == MotionEvent.ACTION_UP && mode == 9) {
      mode = 1;
    } else {

      // First touch a key button that's part of the keypad area
      if (actionCode == MotionEvent.ACTION_DOWN && keypadMode) {
        // panOffset is removed because the keypad bitmap is hit in screen pixels. A touch outside
        // the bitmap leaves inputLocked as it was.
        if ((int) (x - panOffset[0]) >= 0 && (int) (x - panOffset[0]) <= buttonMap.getWidth()
            && (int) (y - panOffset[1]) >= 0 && (int) (y - panOffset[1]) <= buttonMap.getHeight()) {
          /* Find the key under the touch from the color of the keypad bitmap */
          String key = ColorCodes.colorToCode(buttonMap.getPixel((int) (x - panOffset[0]), (int) (y - panOffset[1])));
          if (key != "") { // Not an empty area, key is valid
            inputLocked = false;
          } else {
            inputLocked = true;
          }
        }
      }

      // Keypad command area
      if (keypadMode && !inputLocked && actionCode == MotionEvent.ACTION_UP) {
        // Keys act on release, read from the pixel under the lifting finger rather than the one
        // first touched.
        String key = ColorCodes.colorToCode(buttonMap.getPixel((int) (x - panOffset[0]), (int) (y - panOffset[1])));
        if (key.compareToIgnoreCase("BK") == 0) {
          if (inputBuffer != null && inputBuffer.length() > 0) {
            // Backspace on an empty or null buffer leaves it unchanged.
            inputBuffer = inputBuffer.substring(0, inputBuffer.length() - 1);
          }
          showMessage(context.getString(R.string.SB_COMMAND) + " " + inputBuffer);
        } else if (key.compareToIgnoreCase("GO") == 0) {
          // The buffer is read according to the current mode, and a null result means it could not
          // be parsed.
          float[] points = ColorCodes.parseDimension(mode, inputBuffer);
          if (points == null) { // Malformed data
            Toast.makeText(context, context.getString(R.string.COMMAND_ERROR) + "\n" + inputBuffer, Toast.LENGTH_SHORT)
                 .show();
          } else {
            // Test for special cases here
            if ((mode == 322 || mode == 324) && pointXs == null && points[0] != 1) {
              // For a polyline with no points yet, the input is only applied when its first parsed
              // value is 1. Otherwise the same error is shown.
              Toast.makeText(context, context.getString(R.string.COMMAND_ERROR) + "\n" + inputBuffer, Toast.LENGTH_SHORT)
                   .show();
            } else {
              applyOffset(points);
            }
          }
        } else if (key.compareToIgnoreCase("LP") == 0) {
          // LP does nothing unless a pending point is set. The flag then clears, so a second press
          // adds nothing, and mode steps to the next number.
          if (arcDefined) {
            addPoint(arcCenterX, arcCenterY, 7);
            arcDefined = false;
            mode += 1;
          }
        } else if (key.compareToIgnoreCase("UL") == 0 || key.compareToIgnoreCase("UP") == 0
                   || key.compareToIgnoreCase("UR") == 0 || key.compareToIgnoreCase("LF") == 0
                   || key.compareToIgnoreCase("RT") == 0 || key.compareToIgnoreCase("DL") == 0
                   || key.compareToIgnoreCase("DN") == 0 || key.compareToIgnoreCase("DR") == 0) {
          // Navigation keys, do nothing
        } else {
          // The first key typed starts from an empty buffer instead of a null one.
          if (inputBuffer == null) {
            inputBuffer = "";
          }
          inputBuffer = inputBuffer + key;
          showMessage(context.getString(R.string.SB_COMMAND) + " " + inputBuffer);
        }
      }

      // Touch on the drawing itself
      else if (!keypadMode || (keypadMode && inputLocked)) {
        // Touches become drawing units as x / scale + viewport.left: x = 200 px at scale 2 with
        // left -100 gives 0.
        if (actionCode == MotionEvent.ACTION_DOWN) {
          if (mode == 305 || mode == 306) {
            // Start a line
            try {
              float mx = x / scale + viewport.left;
              float my = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 305;
              float[] swap = null;
              // z is the index of the point being placed, 0 on the first tap and 1 on the second.
              // With no earlier vertex, the fixed value is passed in place of one.
              if (z > 0) {
                swap = snapPoint(mx, my, pointXs[z - 1], pointYs[z - 1]);
              } else {
                swap = snapPoint(mx, my, -9.999999E06f, -9.999999E06f);
              }

              // With nothing to snap to, the touch itself is used.
              if (swap == null) {
                swap = new float[] { mx, my };
              }
              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                // The length is held from the first point, whichever point is being placed.
                float angle = Geometry.angle(pointXs[0], pointYs[0], swap[0], swap[1]);
                swap[0] = pointXs[0] + Geometry.polarX(snapAngle, angle);
                swap[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(swap[0], swap[1]);
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 307 || mode == 308) {
            /* Start a rect, snap */
            try {
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 307;
              float[] coordinates = null;
              if (z > 0) {
                coordinates = snapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = snapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }

              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[0] + Geometry.polarX(snapAngle, angle);
                coordinates[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(coordinates[0], coordinates[1]);
              // After the second corner, the other two are added as (x1, y0) and (x0, y1). Indices
              // 2 and 3 therefore follow from points 0 and 1, which the move handler relies on.
              if (mode == 308) {
                addPoint(pointXs[1], pointYs[0], 7);
                addPoint(pointXs[0], pointYs[1], 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 309 || mode == 310) {
            try {
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 311 || mode == 312) {
            try {
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 311;
              float[] coordinates = null;
              if (z > 0) {
                coordinates = snapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = snapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[0] + Geometry.polarX(snapAngle, angle);
                coordinates[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(coordinates[0], coordinates[1]);
              if (mode == 312) {
                // The third point is the midpoint of the two picked points.
                addPoint((pointXs[0] + pointXs[1]) * 0.5f, (pointYs[0] + pointYs[1]) * 0.5f, 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 313 || mode == 314 || mode == 315) {
            try {
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = mode - 313;
              float[] coordinates = null;
              if (z > 0) {
                coordinates = snapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = snapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[0] + Geometry.polarX(snapAngle, angle);
                coordinates[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(coordinates[0], coordinates[1]);
              if (mode == 315) {
                // Center of the circle through the three picked points
                float[] points = Geometry.circumcenter(pointXs[0], pointYs[0], pointXs[1], pointYs[1],
                                                       pointXs[2], pointYs[2]);

                // Without a center, (0, 0) is added instead, so the point count is the same either
                // way.
                if (points != null) {
                  addPoint(points[0], points[1], 7);
                } else {
                  addPoint(0, 0, 7);
                }
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 316) {
            try {
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else { // Screen point
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 317 || mode == 318) {
            startCenterArc(x, y);
          } else if (mode == 319 || mode == 320 || mode == 321) {
            startThreePointArc(x, y);
          } else if (mode == 322) {
            try {
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              // Snap against the preceding vertex when there is one
              int z = 0;
              float[] coordinates = null;
              if (pointXs != null) {
                // z indexes the last point so far. Snapping uses the point before it, and the
                // fixed length is held from z itself.
                z = pointXs.length - 1;
              }
              if (z > 0) {
                coordinates = snapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = snapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[z], pointYs[z], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[z] + Geometry.polarX(snapAngle, angle);
                coordinates[1] = pointYs[z] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(coordinates[0], coordinates[1]);
              needsRepaint = true;
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 323) {
            try {
              // The last point is added again before the touched point, so idx - 1 is that copy
              // and idx is the new point.
              addPoint(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1], 7);
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
              int idx = pointXs.length - 1;
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[idx - 1], pointYs[idx - 1], pointXs[idx], pointYs[idx]);
                pointXs[idx] = pointXs[idx - 1] + Geometry.polarX(snapAngle, angle);
                pointYs[idx] = pointYs[idx - 1] + Geometry.polarY(snapAngle, angle);
              }
              currentShape.addVertex(pointXs[idx], pointYs[idx]);
              // Fitting needs at least four points. It moves the copy onto the curve through the
              // last three vertices, then sets the final segment's bulge from it.
              if (idx > 2) {
                int last = currentShape.count - 1;
                float[] fixed = Shape.fitArcPoint(currentShape.xs[last - 2], currentShape.ys[last - 2],
                                                  currentShape.xs[last - 1], currentShape.ys[last - 1],
                                                  currentShape.bulges[last - 2], currentShape.xs[last],
                                                  currentShape.ys[last]);
                // Move the previous point onto the fitted curve
                pointXs[idx - 1] = fixed[0];
                pointYs[idx - 1] = fixed[1];
                currentShape.bulges[last - 1] = Shape.arcBulge(currentShape.xs[last - 1], currentShape.ys[last - 1],
                                                               fixed[0], fixed[1], currentShape.xs[last],
                                                               currentShape.ys[last]);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 324 || mode == 325) {
            try {
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              int z = 0;
              if (pointXs != null) {
                z = pointXs.length - 1;
              }
              float[] coordinates = null;
              if (z > 0) {
                coordinates = snapPoint(inputX, inputY, pointXs[z - 1], pointYs[z - 1]);
              } else {
                coordinates = snapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }

              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[z], pointYs[z], coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[z] + Geometry.polarX(snapAngle, angle);
                coordinates[1] = pointYs[z] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(coordinates[0], coordinates[1]);
              if (mode == 325) {
                // z now indexes the point just placed, and the second-last segment's bulge is set
                // from the last three points.
                z += 1;
                currentShape.addVertex(pointXs[z], pointYs[z]);
                currentShape.bulges[currentShape.count - 2] = Shape.arcBulge(pointXs[z - 2], pointYs[z - 2],
                                                                             pointXs[z - 1], pointYs[z - 1],
                                                                             pointXs[z], pointYs[z]);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 6) {
            // Choose a base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            mode = 7;
          } else if (mode == 4) {
            // Choose a base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            mode = 5;
          } else if (mode == 300 || mode == 301) {
            try {
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 303 || mode == 304) {
            startMeasure(x, y);
          } else if (mode == 1 && errorCode == R.drawable.tool_distance) {
            startMeasure(x, y);
          } else if (mode == 100 || mode == 102) {
            try {
              if (mode == 102) {
                // Each new pass of mode 102 restarts copyCount from zero.
                copyCount = 0;
              }
              float inputX = x / scale + viewport.left;
              float inputY = y / scale + viewport.top;

              int offset = mode - 305;
              float[] coordinates = null;
              if (offset > 0) {
                coordinates = snapPoint(inputX, inputY, pointXs[offset - 1], pointYs[offset - 1]);
              } else {
                coordinates = snapPoint(inputX, inputY, -9.999999E06f, -9.999999E06f);
              }
              if (coordinates == null) {
                coordinates = new float[] { inputX, inputY };
              }
              // Hold the fixed length from the last point when one is set
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[pointXs.length - 1], pointYs[pointYs.length - 1],
                                             coordinates[0], coordinates[1]);
                coordinates[0] = pointXs[pointXs.length - 1] + Geometry.polarX(snapAngle, angle);
                coordinates[1] = pointYs[pointYs.length - 1] + Geometry.polarY(snapAngle, angle);
              }
              setDragStart(coordinates[0], coordinates[1]);
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 104 || mode == 105 || mode == 107 || mode == 108) {
            try {
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }

            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 2) {
            // Picker
            anchor = null;
            if (drawing.selectedHandles.size() > 0) {
              // Unlike the other tools, the hit test is given the touch without panOffset.
              float[] returnPacket = drawing.hitTest((x - panOffset[0]) / scale + viewport.left,
                                                     (y - panOffset[1]) / scale + viewport.top,
                                                     false);
              // A handle close enough to the touch starts a drag
              if (returnPacket != null && returnPacket[2] / scale <= maxX) {
                anchor2 = new PointF(x, y);
                anchor = new PointF(returnPacket[0], returnPacket[1]);
              }
            }
          }

          else if (mode == 329 || mode == 330 || mode == 331) {
            try {
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 326 || mode == 327 || mode == 328) {
            try {
              float[] swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, -9.999999E06f,
                                       -9.999999E06f);
              if (swap != null) {
                addPoint(swap[0], swap[1], 7);
              } else {
                addPoint(x / scale + viewport.left, y / scale + viewport.top, 7);
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          }
        } else if (actionCode == MotionEvent.ACTION_MOVE) {
          if (mode == 305 || mode == 306) {
            // Head point
            try {
              int z = mode - 305;
              float[] swap = new float[] {};
              if (z > 0) {
                swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1], pointYs[z - 1]);
              } else {
                swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top,
                                 -9.999999E06f, -9.999999E06f);
              }

              if (swap != null) { // Locked to a point snap
                // A snap wins over the constraint, and the constraint only applies to the second
                // point.
                pointXs[z] = swap[0];
                pointYs[z] = swap[1];
              } else if (z > 0) {
                swap = constrainPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1],
                                      pointYs[z - 1]);
                pointXs[z] = swap[0];
                pointYs[z] = swap[1];
              } else {
                pointXs[z] = x / scale + viewport.left;
                pointYs[z] = y / scale + viewport.top;
              }
              // Hold the fixed length when one is set
              if (snapAngle > 0) {
                // The same fixed length as on touch down is applied again on every move.
                float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, angle);
                pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
              }
              if (z > 0) { // Show current line segment
                float distance = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                // With unitScale at 1/16, a 160 unit line shows as 10.
                distance = distance * unitScale;
                showMessage(context.getString(R.string.SB_LINE_DIST) + " " + MeasureUtils.formatDecimal(distance));
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 307 || mode == 308) {
            // Head point
            try {
              int z = mode - 307;
              float[] swap = new float[] {};
              if (z > 0) {
                swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1], pointYs[z - 1]);
              } else {
                swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top,
                                 -9.999999E06f, -9.999999E06f);
              }

              if (swap != null) { // Locked to a point snap
                pointXs[z] = swap[0];
                pointYs[z] = swap[1];
              } else if (z > 0) {
                swap = constrainPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1],
                                      pointYs[z - 1]);
                pointXs[z] = swap[0];
                pointYs[z] = swap[1];
              } else {
                pointXs[z] = x / scale + viewport.left;
                pointYs[z] = y / scale + viewport.top;
              }
              if (snapAngle > 0) {
                float angle = Geometry.angle(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                pointXs[1] = pointXs[0] + Geometry.polarX(snapAngle, angle);
                pointYs[1] = pointYs[0] + Geometry.polarY(snapAngle, angle);
              }
              if (z > 0) {
                // The other two corners follow the dragged corner
                pointXs[2] = pointXs[1];
                pointYs[3] = pointYs[1];
                // Width and depth are shown in label units: 32 drawing units at 1/16 give 2.
                float width = Math.abs(pointXs[1] - pointXs[0]) * unitScale;
                float depth = Math.abs(pointYs[1] - pointYs[0]) * unitScale;
                showMessage(context.getString(R.string.SB_RECT_DIST_1) + " " + MeasureUtils.formatDecimal(
                  width) + context.getString(R.string.SB_RECT_DIST_2) + " " + MeasureUtils.formatDecimal(depth));
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 309 || mode == 310) {
            try {
              int z = mode - 309;
              float[] swap = null;
              if (z > 0) {
                swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1], pointYs[z - 1]);
              } else {
                swap = snapPoint(x / scale + viewport.left, y / scale + viewport.top,
                                 -9.999999E06f, -9.999999E06f);
              }

              if (swap != null) { // Locked to a point snap
                pointXs[z] = swap[0];
                pointYs[z] = swap[1];
              } else if (z > 0) {
                swap = constrainPoint(x / scale + viewport.left, y / scale + viewport.top, pointXs[z - 1],
                                      pointYs[z - 1]);
                pointXs[z] = swap[0];
                pointYs[z] = swap[1];
              } else {
                pointXs[z] = x / scale + viewport.left;
                pointYs[z] = y / scale + viewport.top;
              }
              if (z > 0) {
                float distance = Geometry.distance(pointXs[0], pointYs[0], pointXs[1], pointYs[1]);
                distance = distance
                           * unitScale;
                showMessage(context.getString(R.string.SB_CIRCLE_CR_DIST) + " " + MeasureUtils
                                                                                    .formatDecimal(distance));
              }
            } catch (Exception ignored) {
              setTool(errorCode);
            }
          } else if (mode == 311 || mode == 312) {
            moveTwoPointCircle(x, y);
          } else if (mode == 313 || mode == 314 || mode == 315) {
            moveThreePointCircle(x, y);
          } else if (mode == 316) {
            moveArc(x, y);
          } else if (mode == 317 || mode == 318) {
            moveCenterArc(x, y);
          } else if (mode == 319 || mode == 320 || mode == 321) {
            moveThreePointArc(x, y);
          } else if (mode == 322) {
            movePolyline(x, y);
          } else if (mode == 323) {
            moveFittedPolyline(x, y);
          } else if (mode == 324 || mode == 325) {
            moveArcPolyline(x, y);
          } else if (mode == 5) {
            // Drag the base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            updateTransform();
          } else if (mode == 7) {
            // Drag the base point
            currentShape.xs[0] = x / scale + viewport.left;
            currentShape.ys[0] = y / scale + viewport.top;
            updateTransform();
          } else if (mode == 300 || mode == 301) {
            moveEdit(x, y);
          } else if (mode == 303 || mode == 304) {
            moveMeasure(x, y);
          } else if (mode == 2) {
            // Selection, check to go into move mode
            if (anchor != null) {
              // The finger must travel more than 5 px from where it went down before the selection
              // becomes a drag in mode 110, so a plain tap stays a selection.
              if (Geometry.distance(anchor2.x, anchor2.y, x, y) > 5) {
                drawing
                  .hitTest(anchor.x, anchor.y, true);
                mode = 110;
              }
            }
          } else if (mode == 110) {
            // Drag selected object
            dragSelection(x, y);
          } else if (mode == 100 || mode == 101 || mode == 102 || mode == 103) {
            moveOffset(x, y);
          } else if (mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            moveArcTool(x, y);
          } else if (mode == 326 || mode == 327 || mode == 328) {
            moveText(x, y);
          } else if (mode == 329 || mode == 330 || mode == 331) {
            moveDimension(x, y);
          }
        } else if (actionCode == MotionEvent.ACTION_UP) {
          if (mode == 305 || mode == 306) {
            finishLine(x, y);
          } else if (mode == 307 || mode == 308) {
            finishRect(x, y);
          } else if (mode == 309 || mode == 310) {
            finishCircle(x, y);
          } else if (mode == 311 || mode == 312) {
            finishTwoPointCircle(x, y);
          }

          else if (mode == 313 || mode == 314 || mode == 315) {
            finishThreePointCircle(x, y);
          }

          else if (mode == 316) {
            finishArc(x, y);
          } else if (mode == 317 || mode == 318) {
            finishCenterArc(x, y);
          } else if (mode == 319 || mode == 320 || mode == 321) {
            finishThreePointArc(x, y);
          } else if (mode == 322) {
            finishPolyline(x, y);
          } else if (mode == 323) {
            finishFittedPolyline(x, y);
          } else if (mode == 324 || mode == 325) {
            finishArcPolyline(x, y);
          } else if (mode == 5) {
            // Move and copy finishers get drawing coordinates, while the other finishers here get
            // screen coordinates that include panOffset.
            finishMove(x / scale + viewport.left, y / scale + viewport.top);
          } else if (mode == 7) {
            finishCopy(x / scale + viewport.left, y / scale + viewport.top);
          } else if (mode == 300 || mode == 301) {
            finishEdit(x, y);
          } else if (mode == 303 || mode == 304) {
            finishMeasure(x, y);
          } else if (mode == 2) {
            finishSelect(x, y);
          } else if (mode == 110) {
            dropSelection(x, y);
          } else if (mode == 100 || mode == 101 || mode == 102 || mode == 103) {
            finishOffset(x, y);
          } else if (mode == 104 || mode == 105 || mode == 106 || mode == 107 || mode == 108 || mode == 109) {
            finishArcTool(x, y);
          } else if (mode == 111) {
            finishTap(x, y);
          } else if (mode == 329 || mode == 330 || mode == 331) {
            finishDimension(x, y);
          } else if (mode == 326 || mode == 327 || mode == 328) {
            finishText(x, y);
          }
          // Cleared after every release on the drawing, whatever the mode.
          clickUnitPoint = null;
        }
      }
    }

    // Short pause before handling the next touch event
    try {
      Thread.sleep(0x10); // 0x10 = 16 ms
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
    // Every event is reported as handled, so the move and up events of the same gesture keep
    // coming here.
    return true;
  }

  @Override
  public void setBackgroundColor(int color) {
    // Only the field is stored. View's own setBackgroundColor is not called, so the View's
    // background is left unchanged.
    this.backgroundColor = color;
  }


  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
    viewWidth = w;
    viewHeight = h;
    // Full setup happens only on the first change. Later size changes only restart rendering and
    // rebuild the bitmaps, keeping the drawing and view as they were.
    if (!rt.started) {
      history = new UndoHistory();
      if (layers == null) {
        layers = new LayerTable();
      }
      colorProvider = new PaintPalette();
      loadSettings(-1);
      noteFlag = BitmapFactory.decodeResource(this.getResources(), R.drawable.note_icon);

      clickUnitPoint = null;
      cancelDrawing();

      // The view starts centered on drawing point (0, 0): an 800 x 480 surface gives a viewport of
      // (-400, -240, 400, 240).
      origin = new Point((int) (viewWidth * -0.5f), (int) (viewHeight * -0.5f));
      scale = 1f;
      viewport = new Rect((int) (viewWidth * -0.5f), (int) (viewHeight * -0.5f),
                          (int) (viewWidth * 0.5f),
                          (int) (viewHeight * 0.5f));
      anchor = new PointF(0, 0);
      unitScale = 0.0625f; // 1/16
      createCanvasBitmaps();

      boolean newFile = false;
      if (drawing == null) {
        drawing = new ShapeDocument();
      } else {
        // An existing document is emptied before any file is loaded into it.
        drawing.shapes.clear();
      }
      // A null marker or "~" means there is no file to open.
      if (marker != null && !marker.equals("~")) {
        if (marker.toLowerCase().endsWith(".dxf")) {
          LoadDrawingTask task = new LoadDrawingTask(this, marker);
          // The dialog is shown before the background thread starts. Loading goes on off the UI
          // thread, so no redraw is forced here.
          progressDialog = ProgressDialog.show(context, "Please wait...", "Importing DXF", true);
          Thread t = new Thread(null, task, "AndCADBackground");
          t.start();
          // A DXF import leaves currentFile empty, like a new drawing, while other files keep
          // their path.
          currentFile = "";
        } else {
          FileOpenTask task = new FileOpenTask(this, marker);
          progressDialog = ProgressDialog.show(context, "Please wait...", "Opening File", true);
          Thread t = new Thread(null, task, "AndCADBackground");
          t.start();
          currentFile = marker;
        }
      } else {
        currentFile = "";
        newFile = true;
      }
      // Only a blank drawing gets mode 1 and a redraw here.
      if (newFile) { // Force an initial redraw for new/blank files
        mode = 1;
        dirty = true;
        redraw();
      }

      rt.startRendering();
    } else {
      // Restart rendering and rebuild the bitmaps for the new dimensions
      rt.stopRendering();
      rt = null;
      rt = new RenderThread(this);
      rt.startRendering();
      createCanvasBitmaps();
    }
    // Set on both paths so that the next frame repaints.
    dirty = true;
  }


  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    boolean retry = true;
    // join is retried after each interrupt, so this returns only once the rendering thread has
    // ended. The interrupt itself is dropped.
    rt.running = false;
    while (retry) {
      try {
        rt.join();
        retry = false;
      } catch (InterruptedException e) {
      }
    }
  }
}
