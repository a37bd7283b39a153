package net.mitatia.andcad_lite;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import net.mitatia.util.Geometry;
import net.mitatia.util.MeasureUtils;

/**
 * Drawing surface for the document. As its own SurfaceHolder.Callback it can be registered on its
 * holder to receive the surface created, changed and destroyed events, which bound when the
 * surface may be locked for drawing.
 */
public class Game extends SurfaceView implements SurfaceHolder.Callback {

    public int[][] settings;            // User preferences as ints
    ShapeDocument drawing;              // Drawing document.

    float unitScale;                    // Multiplier to convert drawing units to natural units
    private boolean hideDimText;        // If true, draw only the dimension text, without its lines.
    private int decimalPlaces;          //number of decimal places in dimension measurements
    float scale;                        // Current drawing scale
    public int mode;                    // Interface mode. Current active tool
    private int backgroundColor;
    Bitmap image;
    String imagePath;
    public LayerTable layers;

    private ShapeDocument.class_placeholder_unused_guard unusedGuard_removed;
}
