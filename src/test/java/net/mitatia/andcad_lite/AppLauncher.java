package net.mitatia.andcad_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would: GameActivity launched by its launcher intent, past the splash,
 * with the Game view's surface callbacks delivered at the view's size. Prints what the screen shows
 * and writes target/screenshot.png. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** Launches GameActivity from the package's launcher intent; the splash is showing. */
	static GameActivity launch() {
		// Like Android, starting an activity that nothing provides throws.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}

	/** Lets the splash delay pass, lays the screen out and gives the Game view its surface. */
	static void pastSplash(GameActivity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		deliverSurface(activity);
	}

	private static final List<Game> surfaces = new ArrayList<>();

	/**
	 * What the platform does once the Game view is laid out: surfaceCreated, surfaceChanged; and
	 * surfaceDestroyed for Game views that have left the window.
	 */
	static void deliverSurface(GameActivity activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (Game old : new ArrayList<>(surfaces)) {
			if (!old.isAttachedToWindow()) destroySurface(old);
		}
		Game game = activity.game;
		surfaces.add(game);
		game.surfaceCreated(game.getHolder());
		game.surfaceChanged(game.getHolder(), PixelFormat.RGBA_8888, game.getWidth(), game.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void destroySurface(Game game) {
		surfaces.remove(game);
		game.surfaceDestroyed(game.getHolder());
	}

	/** Destroys every surface given out, as the platform does when the window goes away. */
	static void release() {
		for (Game game : new ArrayList<>(surfaces)) destroySurface(game);
	}

	@Test
	public void start() throws Exception {
		GameActivity activity = launch();
		TextView licence = activity.findViewById(R.id.txtLicense);
		System.out.println("Splash: " + licence.getText());
		pastSplash(activity);
		System.out.println("Screen:");
		print(activity.getWindow().getDecorView(), "  ");
		System.out.println("Status bar: \"" + activity.statusBar.getText() + "\", layer: \""
				+ ((TextView) activity.findViewById(R.id.lblLayer)).getText() + "\"");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
					+ shadowOf((AlertDialog) dialog).getMessage());
			print(dialog.getWindow().getDecorView(), "  ");
		}
		Intent started = shadowOf(activity).peekNextStartedActivity();
		if (started != null) System.out.println("Started: " + started.getComponent());
		File png = new File("target/screenshot.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		release();
	}

	/** The window as drawn, with the drawing painted where the Game view's surface shows it. */
	static Bitmap screenshot(GameActivity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		int[] at = new int[2];
		activity.game.getLocationInWindow(at);
		canvas.save();
		canvas.translate(at[0], at[1]);
		canvas.clipRect(0, 0, activity.game.getWidth(), activity.game.getHeight());
		activity.game.drawScene(canvas);
		canvas.restore();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			// A dialog is a window of its own, dimming the screen behind it.
			View window = dialog.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		return bitmap;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		String line = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			line += " @" + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		ViewGroup parent = view.getParent() instanceof ViewGroup ? (ViewGroup) view.getParent() : null;
		if (parent != null && parent.getId() == R.id.pnlTools) {
			GameActivity activity = (GameActivity) view.getContext();
			int[] strip = activity.tabMode == 1 ? ToolTables.polyIcons : ToolTables.toolbarIcons[activity.selectedTab];
			line += " tool " + view.getResources().getResourceEntryName(strip[view.getId()]);
		} else if (parent != null && parent.getId() == R.id.pnlTabs) {
			line += " tab " + view.getResources().getResourceEntryName(ToolTables.tabIcons[view.getId()])
					+ (((GameActivity) view.getContext()).selectedTab == view.getId() ? " (selected)" : "");
		}
		System.out.println(indent + line);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
