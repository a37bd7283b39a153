package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;
import net.mitatia.util.MeasureUtils;

public class Game extends SurfaceView implements SurfaceHolder.Callback {
    private boolean keypadMode;
    private int frameCount;
    public int mode;
    private int copyCount;

    private String inputBuffer;

    private PaintPalette colorProvider;

    String imagePath;

    private PointF anchor;

    public String currentFile;
    private float snapAngle;
    public int errorCode;
    private float[] anchors;
    protected boolean dirty;

    public SurfaceHolder holder;
    protected float viewWidth;
    private RenderThread renderThread;
    protected float viewHeight;
    private float[] pointXs;
    private float[] pointYs;
    public int snapTolerance;
    Rect viewport;
    public float gridSpacing;
    private Bitmap cursorBitmap;
    Context context;
    float scale;
    ShapeDocument drawing;

    // Layers
    public LayerTable layers;
    private int[] colors;

    // Preferences
    private SharedPreferences prefs;

    UndoHistory history;
    private TextView statusView;
    public int index;
    Point origin;
    float unitScale;

    /**
     * Reverses the most recent editing or navigation operation.
     *
     * Undo works in two directions:
     * <ul>
     * <li>Command-local undo: lets the user step back inside an in-progress
     * command before committing geometry.</li>
     * <li>History undo: pops a reversible entity from {@link UndoHistory} and
     * restores shapes, layers, or viewport state.</li>
     * </ul>
     */
    public final void undo() {
        // UNDO
        Entity undoEntity;

        // These in-progress command stages step back one stage, and the prompt matches the stage
        // reached. For example, 306 becomes 305 and shows the first line prompt.
        if (mode == 306 || mode == 308 || mode == 310 || mode == 312
                || mode == 314 || mode == 304 || mode == 301 || mode == 327
                || mode == 330 || mode == 318 || mode == 320) {
            cancelSelection();
            mode--;

            // SHOW STATUSBAR MESSAGE
            if (mode == 305) {
                showMessage(context.getString(R.string.SB_LINE_1));
            } else if (mode == 307) {
                showMessage(context.getString(R.string.SB_RECT_1));
            } else if (mode == 309) {
                showMessage(context.getString(R.string.SB_CIRCLE_CR_1));
            } else if (mode == 311) {
                showMessage(context.getString(R.string.SB_CIRCLE_2P_1));
            } else if (mode == 313) {
                showMessage(context.getString(R.string.SB_ARC_1));
            } else if (mode == 303) {
                showMessage(context.getString(R.string.SB_MEASURE_1));
            } else if (mode == 300) {
                showMessage(context.getString(R.string.SB_UNITS_1));
            } else if (mode == 326) {
                showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
            } else if (mode == 329) {
                showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
            } else if (mode == 317) {
                showMessage(context.getString(R.string.SB_POLYGON_1));
            } else if (mode == 319) {
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            }

            return;
        } else if (mode == 315 || mode == 328 || mode == 331 || mode == 321) {
            cancelSelection();
            mode -= 2;

            // SHOW STATUSBAR MESSAGE
            if (mode == 313) {
                showMessage(context.getString(R.string.SB_ARC_1));
            } else if (mode == 326) {
                showMessage(context.getString(R.string.SB_DIM_LINEAR_1));
            } else if (mode == 329) {
                showMessage(context.getString(R.string.SB_DIM_ALIGNED_1));
            } else if (mode == 319) {
                showMessage(context.getString(R.string.SB_POLYSTAR_1));
            }
            return;
        } else if (mode == 101 || mode == 105 || mode == 108) {
            drawAllShapes();
            mode--;
            return;
        } else if (mode == 106 || mode == 109) {
            drawAllShapes();
            mode -= 2;
            return;
        } else if (mode == 103) {
            // No copy has been placed yet, so undo returns to the first copy prompt without
            // touching the history.
            if (copyCount == 0) {
                drawAllShapes();
                mode = 102;
                showMessage(context.getString(R.string.SB_COPY_1));
            } else {
                // Inside the copy command, only copy steps (type 8) are undone one by one. Any
                // other entry is pushed back with redo and the command is left instead.
                undoEntity = history.undo();

                if (undoEntity.type == 8) {
                    for (int i = 0; i < undoEntity.ids.length; i++) {
                        drawing.getShape(undoEntity.ids[i]).erased = true;
                    }
                    showMessage(context.getString(R.string.SB_UNDO_COPY));

                    copyCount--;
                } else {
                    // NOT A COPY STEP: PUT IT BACK AND LEAVE THE COPY COMMAND
                    history.redo();
                    cancelSelection();
                    mode = 2;
                    fireEvent(3, R.drawable.tool_select);
                }
            }
            return;
        }

        // History undo: the selection is cleared first, whatever the entry type.
        cancelSelection();
        undoEntity = history.undo();

        if (undoEntity != null) {
            if (undoEntity.type == 0) {
                drawing.getShape(undoEntity.ids[0]).erased = true;
                showMessage(context.getString(R.string.SB_UNDO_CREATE));
            } else if (undoEntity.type == 3) {
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawing.getShape(undoEntity.ids[i]).erased = false;
                }
                showMessage(context.getString(R.string.SB_UNDO_ERASE));
            } else if (undoEntity.type == 4) {
                // The visibility change is a toggle, so undo and redo run the same code. An entry
                // with no ids changes nothing.
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    layers.setVisible(undoEntity.ids[i],
                            !layers.isVisible(undoEntity.ids[i]));
                }
                showMessage(context.getString(R.string.SB_UNDO_LAYERVIS));
            } else if (undoEntity.type == 2) {
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    // Undo applies the stored offset as it stands, and redo applies it negated.
                    // The two calls must stay mirror images of each other.
                    addPointAt(undoEntity.ids[i], undoEntity.x,
                            undoEntity.y);
                }
                showMessage(context.getString(R.string.SB_UNDO_MOVE));
            } else if (undoEntity.type == 1) {
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawSegment(undoEntity.ids[i],
                            undoEntity.secondaryIds[i], undoEntity.x,
                            undoEntity.y);
                }
                showMessage(context.getString(R.string.SB_UNDO_MODIFY));
            } else if (undoEntity.type == 5) {
                // Capture the current view before applying the stored one, so the entry can
                // restore it on redo.
                float tx = viewport.left;
                float ty = viewport.top;
                float tz = scale;

                addArcPoint(undoEntity.x, undoEntity.y,
                        undoEntity.z);

                undoEntity.x = tx;
                undoEntity.y = ty;
                undoEntity.z = tz;

                showMessage(context.getString(R.string.SB_UNDO_PANZOOM));
            } else if (undoEntity.type == 6) {
                int tPaint;
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    // Undo and redo of types 5, 6 and 7 swap the stored value with the current
                    // one, so the same entry holds the inverse for the next redo or undo. Keep the
                    // swap when adding fields to these types.
                    tPaint =
                            drawing.getShape(undoEntity.ids[i]).paintIndex;
                    drawing.getShape(undoEntity.ids[i]).paintIndex =
                            undoEntity.secondaryIds[i];
                    undoEntity.secondaryIds[i] = tPaint;
                }
                showMessage(context.getString(R.string.SB_UNDO_PAINTER));
            } else if (undoEntity.type == 7) {
                String tText = drawing.getShape(undoEntity.ids[0]).text;
                drawing.getShape(undoEntity.ids[0]).text = undoEntity.text;
                undoEntity.text = tText;

                if (drawing.getShape(undoEntity.ids[0]).type == 5) {
                    float tSize =
                            drawing.getShape(undoEntity.ids[0]).size;
                    drawing.getShape(undoEntity.ids[0]).size =
                            undoEntity.size;
                    undoEntity.size = tSize;
                    showMessage(context.getString(R.string.SB_UNDO_TEXT));
                } else {
                    showMessage(context.getString(R.string.SB_UNDO_NOTE));
                }
            } else if (undoEntity.type == 8) {
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawing.getShape(undoEntity.ids[i]).erased = true;
                }
                copyCount--;
                showMessage(context.getString(R.string.SB_UNDO_COPY));
            } else if (undoEntity.type == 9) {
                // Undo passes points[2..3] before points[0..1], and redo passes them in the
                // opposite order. Swapping the pairs is what reverses the transform.
                drawing.transformShapes(undoEntity.ids, undoEntity.x,
                        undoEntity.y,
                        undoEntity.points[2], undoEntity.points[3],
                        undoEntity.points[0], undoEntity.points[1]);
                showMessage(context.getString(R.string.SB_UNDO_ROTATE));
            } else if (undoEntity.type == 10) {
                drawing.transformShapesAlt(undoEntity.ids, undoEntity.x,
                        undoEntity.y,
                        undoEntity.points[2], undoEntity.points[3],
                        undoEntity.points[0], undoEntity.points[1]);
                showMessage(context.getString(R.string.SB_UNDO_SCALE));
            } else if (undoEntity.type == 11) {
                // Break: undo brings back the ids shapes and erases the secondaryIds shapes, and
                // redo does the reverse.
                for (int i = 0; i < undoEntity.ids.length; i++) {
                    drawing.getShape(undoEntity.ids[i]).erased = false;
                }
                for (int i = 0; i < undoEntity.secondaryIds.length; i++) {
                    drawing.getShape(undoEntity.secondaryIds[i]).erased =
                            true;
                }
                showMessage(context.getString(R.string.SB_UNDO_BREAK));
            }
        } else {
            // The notice is shown only while missCount is below 2, which stops it from repeating
            // on every press.
            if (history.missCount < 2) {
                Toast.makeText(context,
                        context.getString(R.string.SB_UNDO_MESSAGE),
                        3000).show();
                showMessage(context.getString(R.string.SB_UNDO_NOTHING));
            }
        }
    }

    /**
     * Applies the zoom tool identified by the given drawable id: actual size, zoom in, zoom out
     * or zoom to the extents of the drawing.
     *
     * @param index drawable id of the zoom tool
     */
    public final void setLayerIndex(final int index) {
        switch (index) {
            case R.drawable.tool_zoom_100: {
                // ZOOM TO ACTUAL
                history.push(new Entity(history, origin.x, origin.y, scale));
                anchor = new PointF(
                        (0.5f * viewWidth) / scale + viewport.left,
                        (0.5f * viewHeight) / scale + viewport.top);
                scale = 1;
                origin.x = (int) (anchor.x - 0.5f * viewWidth);
                origin.y = (int) (anchor.y - 0.5f * viewHeight);

                viewport = new Rect(origin.x, origin.y,
                        (int) (origin.x + viewWidth),
                        (int) (origin.y + viewHeight));

                showMessage(context.getString(R.string.SB_ZOOM_100));
                break;
            }
            case R.drawable.tool_zoom_out: // AND
            case R.drawable.tool_zoom_in: {
                // ZOOM +/- BY FACTOR OF 0.75x
                history.push(new Entity(history, origin.x, origin.y, scale));
                // World point at the centre of the view. For example, viewWidth 800, scale 1 and
                // viewport.left 0 give anchor.x 400.
                anchor = new PointF(
                        (0.5f * viewWidth) / scale + viewport.left,
                        (0.5f * viewHeight) / scale + viewport.top);

                if (index == R.drawable.tool_zoom_in) {
                    // Zooming in divides the scale by 0.75 and zooming out multiplies by it, so
                    // scale 1 becomes about 1.333 or 0.75.
                    scale = scale / 0.75f;
                } else {
                    scale = scale * 0.75f;
                }

                // Keeps the anchor at the view centre. With the numbers above, zooming in gives
                // origin.x = 400 - 400 / 1.333 = 100. The int cast truncates.
                origin.x = (int) (anchor.x - 0.5f * viewWidth / scale);
                origin.y = (int) (anchor.y - 0.5f * viewHeight / scale);

                viewport = new Rect(origin.x, origin.y,
                        (int) (origin.x + viewWidth),
                        (int) (origin.y + viewHeight));

                if (index == R.drawable.tool_zoom_in) {
                    showMessage(context.getString(R.string.SB_ZOOM_IN));
                } else {
                    showMessage(context.getString(R.string.SB_ZOOM_OUT));
                }
                break;
            }
            case R.drawable.tool_zoom_extents: {
                // ZOOM TO VISIBLE SHAPE BOUNDS
                RectF bounds = computeShapesBounds();

                if (bounds != null) {
                    history.push(new Entity(history, origin.x, origin.y, scale));

                    // A negative inset grows the bounds by 5% of their size on each side, for
                    // example width 200 becomes 220.
                    bounds.inset((float) (bounds.width() * -0.05),
                            (float) (bounds.height() * -0.05));
                    // The smaller of the two ratios wins, so both the width and the height of the
                    // padded bounds fit in the view.
                    scale = viewWidth / bounds.width();

                    if (viewHeight / bounds.height() < scale) {
                        scale = viewHeight / bounds.height();
                    }

                    origin.x = (int) (bounds.centerX() - (0.5f * viewWidth) / scale);
                    origin.y = (int) (bounds.centerY() - (0.5f * viewHeight) / scale);

                    viewport = new Rect(origin.x, origin.y,
                            (int) (origin.x + viewWidth),
                            (int) (origin.y + viewHeight));

                    showMessage(context.getString(R.string.SB_ZOOM_ALL));
                    break;
                } else {
                    // With nothing to fit, this falls back to actual size, which records its own
                    // history entry.
                    setLayerIndex(R.drawable.tool_zoom_100); // nothing to fit: zoom to actual size
                    break;
                }
            }
        }
    }

    /**
     * Provides safe access to a shape by id, returning null for invalid ids so callers can avoid
     * exceptions.
     *
     * @param id entity identifier involved in the lookup or mutation
     * @return the requested shape or {@code null}
     */
    public final Shape getShape(int id) {
        // Negative ids give null. Non-negative ids go straight to the drawing.
        if (id >= 0) {
            return drawing.getShape(id);
        } else {
            return null;
        }
    }

    /**
     * Reapplies the most recently undone reversible operation from {@link UndoHistory}.
     */
    public final void redo() {
        // REDO
        Entity redoEntity;

        // Inside the copy command, only copy entries change the drawing, and copyCount tracks each
        // one restored.
        if (mode == 103) {
            redoEntity = history.redo();

            if (redoEntity != null) {
                if (redoEntity.type == 8) {
                    for (int i = 0; i < redoEntity.ids.length; i++) {
                        drawing.getShape(redoEntity.ids[i]).erased = false;
                    }
                    showMessage(context.getString(R.string.SB_REDO_COPY));
                    copyCount++;
                }
            } else {
                Toast.makeText(context,
                        context.getString(R.string.SB_REDO_MESSAGE),
                        Toast.LENGTH_SHORT).show();
                showMessage(context.getString(R.string.SB_REDO_NOTHING));
            }
            return;
        }

        redoEntity = history.redo();

        if (redoEntity != null) {
            if (redoEntity.type == 0) {
                drawing.getShape(redoEntity.ids[0]).erased = false;
                showMessage(context.getString(R.string.SB_REDO_CREATE));
            } else if (redoEntity.type == 3) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawing.getShape(redoEntity.ids[i]).erased = true;
                }
                showMessage(context.getString(R.string.SB_REDO_ERASE));
            } else if (redoEntity.type == 4) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    layers.setVisible(redoEntity.ids[i],
                            !layers.isVisible(redoEntity.ids[i]));
                }
                showMessage(context.getString(R.string.SB_REDO_LAYERVIS));
            } else if (redoEntity.type == 2) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    // The negated offset reverses what undo applied.
                    addPointAt(redoEntity.ids[i], redoEntity.x *
                            -1, redoEntity.y * -1);
                }
                showMessage(context.getString(R.string.SB_REDO_MOVE));
            } else if (redoEntity.type == 1) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawSegment(redoEntity.ids[i],
                            redoEntity.secondaryIds[i], redoEntity.x *
                            -1, redoEntity.y * -1);
                }
                showMessage(context.getString(R.string.SB_REDO_MODIFY));
            } else if (redoEntity.type == 5) {
                float tx = viewport.left;
                float ty = viewport.top;
                float tz = scale;

                addArcPoint(redoEntity.x, redoEntity.y,
                        redoEntity.z);

                redoEntity.x = tx;
                redoEntity.y = ty;
                redoEntity.z = tz;

                showMessage(context.getString(R.string.SB_REDO_PANZOOM));
            } else if (redoEntity.type == 6) {
                int tPaint;
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    tPaint =
                            drawing.getShape(redoEntity.ids[i]).paintIndex;
                    drawing.getShape(redoEntity.ids[i]).paintIndex =
                            redoEntity.secondaryIds[i];
                    redoEntity.secondaryIds[i] = tPaint;
                }
                showMessage(context.getString(R.string.SB_REDO_PAINTER));
            } else if (redoEntity.type == 7) {
                String tText = drawing.getShape(redoEntity.ids[0]).text;
                drawing.getShape(redoEntity.ids[0]).text =
                        redoEntity.text;
                redoEntity.text = tText;

                if (drawing.getShape(redoEntity.ids[0]).type == 5) {
                    float tSize =
                            drawing.getShape(redoEntity.ids[0]).size;
                    drawing.getShape(redoEntity.ids[0]).size =
                            redoEntity.size;
                    redoEntity.size = tSize;
                    showMessage(context.getString(R.string.SB_REDO_TEXT));
                } else {
                    showMessage(context.getString(R.string.SB_REDO_NOTE));
                }
            } else if (redoEntity.type == 8) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawing.getShape(redoEntity.ids[i]).erased = false;
                }
                copyCount++;
                showMessage(context.getString(R.string.SB_REDO_COPY));
            } else if (redoEntity.type == 9) {
                drawing.transformShapes(redoEntity.ids, redoEntity.x,
                        redoEntity.y, redoEntity.points[0],
                        redoEntity.points[1], redoEntity.points[2],
                        redoEntity.points[3]);
                showMessage(context.getString(R.string.SB_REDO_ROTATE));
            } else if (redoEntity.type == 10) {
                drawing.transformShapesAlt(redoEntity.ids, redoEntity.x,
                        redoEntity.y, redoEntity.points[0],
                        redoEntity.points[1], redoEntity.points[2],
                        redoEntity.points[3]);
                showMessage(context.getString(R.string.SB_REDO_SCALE));
            } else if (redoEntity.type == 11) {
                for (int i = 0; i < redoEntity.ids.length; i++) {
                    drawing.getShape(redoEntity.ids[i]).erased = true;
                }
                for (int i = 0; i < redoEntity.secondaryIds.length;
                     i++) {
                    drawing.getShape(redoEntity.secondaryIds[i]).erased =
                            false;
                }
                showMessage(context.getString(R.string.SB_REDO_BREAK));
            }
        } else {
            if (history.missCount < 2) {
                Toast.makeText(context,
                        context.getString(R.string.SB_REDO_MESSAGE),
                        3000).show();
                showMessage(context.getString(R.string.SB_REDO_NOTHING));
            }
        }
    }

    /**
     * Cancels the current selection.
     */
    public final void cancelCommand() {
        cancelSelection();
    }

    /**
     * Enters the units command flow so the user can choose the requested drawing units.
     */
    public final void startUnits() {
        mode = 300;
        cancelSelection();
        showMessage(context.getString(R.string.SB_UNITS_1));
    }

    /**
     * Aborts unit selection, clears the transient construction data, and returns to mode 1.
     */
    public final void cancelUnits() {
        showMessage(context.getString(R.string.SB_UNITS_CANCEL));
        // The message is shown before mode returns to 1 and the construction data is cleared.
        mode = 1;
        cancelDrawing();
    }

    /**
     * Clears transient drawing-construction data: the point and color arrays, the angle and the
     * typed input.
     */
    public final void cancelDrawing() {
        pointXs = null;
        pointYs = null;
        colors = null;
        snapAngle = 0;

        // The input is reset to an empty string, not null.
        inputBuffer = "";
    }

    /**
     * Restores layer visibility, color, width, line type and name from preferences and records
     * the visibility changes in the undo history.
     */
    public final void restoreLayers() {
        // In simple mode, only the current layer is restored, by colour, defaulting to 1.
        if (layers.simple) {
            layers.setCurrentByColor(
                    prefs.getInt("CURRENT_COLOR",
                            1));
        } else {
            // RESTORE LAYER PROPERTIES LOST DURING INTERRUPT
            if (prefs.getInt("LAYER_ACTION", -1) ==
                    1) {
                int pointCount =
                        prefs.getInt("LAYER_COUNT",
                                0);

                if (pointCount > 0) {
                    int[] preEdit = new int[pointCount];
                    int hideCount = 0;

                    for (int i = 0; i < pointCount; i++) {
                        // Indices that already exist are updated in place, or marked erased when
                        // their action is 99. Indices past the current count are appended with the
                        // saved values, or with defaults.
                        if (i < layers.getCount()) {
                            if (prefs.getInt(
                                    "LAYER_ACTION" + i, -1) ==
                                    99) {
                                layers.markErased(i);
                            } else {
                                // Only layers for which setVisible returns true are recorded for
                                // undo.
                                if (layers.setVisible(i, prefs.getBoolean(
                                        "LAYER_VISIBLE" + i,
                                        true))) {
                                    preEdit[hideCount] = i;
                                    hideCount++;
                                }

                                layers.setWidth(i, prefs.getFloat(
                                        "LAYER_WIDTH" + i,
                                        1f));
                                layers.setLineType(i,
                                        prefs.getInt(
                                                "LAYER_LINETYPE" + i,
                                                0));
                                layers.setColor(i,
                                        prefs.getInt(
                                                "LAYER_COLOR" + i,
                                                1));
                                layers.setName(i,
                                        prefs.getString(
                                                "LAYER_NAME" + i,
                                                layers.getName(i)));
                            }
                        } else {
                            layers.addLayer(
                                    prefs.getString(
                                            "LAYER_NAME" + i, "BLANK"),
                                    prefs.getInt(
                                            "LAYER_COLOR" + i, 1),
                                    prefs.getFloat(
                                            "LAYER_WIDTH" + i, 1f),
                                    prefs.getBoolean(
                                            "LAYER_VISIBLE" + i, true),
                                    prefs.getInt(
                                            "LAYER_LINETYPE" + i, 0));
                        }
                    }

                    // The recorded indices are trimmed to hideCount and pushed under 4, the
                    // visibility-toggle type that undo and redo handle. This happens even when the
                    // list is empty.
                    int[] resizedPre =
                            MeasureUtils.resizeIntArray(preEdit, hideCount);
                    history.push(
                            new Entity(history, 4,
                                    resizedPre));
                }
            }

            // The saved layer settings are cleared whether or not they were applied.
            LayerTable.clearSettings(context);
        }

        // The status view shows the current layer name in that layer's colour.
        statusView.setText(layers.getName(layers.current));
        statusView.setTextColor(
                colorProvider.colorOf(layers.getColor(layers.current)));
    }

    /**
     * Toggles the keypad display.
     */
    public final void toggleState() {
        // KEYPAD DISPLAY
        keypadMode = !keypadMode;
    }

    /**
     * Writes a recovery copy of the drawing together with the current view position and scale.
     *
     * @return {@code true} when the recovery file was written
     */
    public final boolean hasChanges() {
        try {
            // Origin and scale are stored with the drawing, so the view can be put back with the
            // recovery copy.
            float[] vpArray = {origin.x, origin.y, scale};
            return DxfFile.saveDrawing("Android/data/net.mitatia.andcad/recovery.td2", layers,
                    drawing, vpArray, imagePath, unitScale);
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * @return {@code true} when the flag is set and the undo history is not exhausted
     */
    public final boolean isEditable() {
        // True only when the flag is set and the history is not exhausted.
        if (dirty) {
            return !history.exhausted;
        } else {
            return false;
        }
    }
}
