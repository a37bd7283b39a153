/*
 * Exercises the main drawing screen under Robolectric, one job per test. Each test launches
 * GameActivity through AppLauncher, usually moves it past the splash, then works the screen: it
 * clicks tabs and tool views, presses dialog buttons, sends keys and menu items, and feeds
 * activity results back with receiveResult. The field a holds the current activity, and every
 * helper that touches the screen reads it, so a test must launch before calling them. Preferences
 * are committed before a launch because the start-up prompts depend on them. Most helpers idle the
 * main looper after acting, so posted work and new dialogs are in place before the next assertion.
 */
package net.mitatia.andcad_lite;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the main screen, each driven through GameActivity started as AppLauncher starts it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * The Robolectric application, used for default preferences, string lookups, resources and the
	 * shadow package manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity under test; launchPastSplash replaces it on each relaunch, and the splash tests
	 * set it straight from AppLauncher.launch.
	 */
	private GameActivity a;

	/**
	 * JUnit runs this after every test, even a failed one, so the surfaces AppLauncher handed out
	 * are released before the next test launches.
	 */
	@After
	public void releaseSurfaces() {
		AppLauncher.release();
	}

	/**
	 * The store the tests seed with keys such as STARTUP_TIP, DEFAULT_LAYER_SET and
	 * RECOVERY_FILE_AVAILABLE before a launch, and read back to check what a prompt recorded.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Tests call this more than once to relaunch with new preferences; each call overwrites a, so
	 * earlier references to the old activity go stale.
	 */
	private GameActivity launchPastSplash() {
		a = AppLauncher.launch();
		AppLauncher.pastSplash(a);
		return a;
	}

	/** Past the splash with no start-up prompt: tips off and the simple layer set by default. */
	private GameActivity start() {
		// commit writes synchronously, so both values are stored before the launch reads them;
		// with tips off no tip dialog is waiting when the test starts.
		prefs().edit().putBoolean("STARTUP_TIP", false).putString("DEFAULT_LAYER_SET", "1").commit();
		return launchPastSplash();
	}

	/**
	 * The main looper is paused under Robolectric, so posted runnables, dialog shows and delayed
	 * handlers only run when the test idles it.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The latest AlertDialog from any activity, so after a relaunch it is whatever the new
	 * activity showed last.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/**
	 * Idling after the click lets the button's handler run, along with any dialog or activity
	 * start it posts, before the test inspects the result.
	 */
	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Types into the open input dialog and presses OK. */
	private void answer(String text) {
		// The OK handler reads a.inputField, so the text must be in place before the positive
		// button is pressed.
		a.inputField.setText(text);
		press(BUTTON_POSITIVE);
	}

	private String status() {
		return a.statusBar.getText().toString();
	}

	private String str(int id) {
		return app.getString(id);
	}

	/** The tool with this icon, after tapping the tab whose strip holds it. */
	private View tool(int icon) {
		// Clicking a tab rebuilds a.toolViews for that tab's strip, so index i in the tab's icon
		// row is also index i in toolViews. The first tab found holding the icon is the one used.
		for (int tab = 0; tab < ToolTables.toolbarIcons.length; tab++) {
			for (int i = 0; i < ToolTables.toolbarIcons[tab].length; i++) {
				if (ToolTables.toolbarIcons[tab][i] == icon) {
					a.tabViews[tab].performClick();
					return a.toolViews[i];
				}
			}
		}
		// Failing with the icon id makes a mistyped or removed tool show up as a clear test
		// failure rather than a null view.
		throw new AssertionError("no tool " + icon);
	}

	private void click(int icon) {
		tool(icon).performClick();
		idle();
	}

	/**
	 * This assumes the tool's background is a ColorDrawable. In these tests -1 (0xffffffff, white)
	 * marks the selected tool, and the snap toggles use red and black.
	 */
	private int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/**
	 * Each call removes one recorded start from the shadow's queue, so checks must follow the
	 * starts in order; nothing left in the queue gives null.
	 */
	private IntentForResult nextForResult() {
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/**
	 * The expected value -1 means the extra is absent, because -1 is the default passed to
	 * getIntExtra.
	 */
	private void assertStarted(Class<?> activity, int request, int layoutId, int version) {
		IntentForResult started = nextForResult();
		assertEquals(activity.getName(), started.intent.getComponent().getClassName());
		assertEquals(request, started.requestCode);
		assertEquals(layoutId, started.intent.getIntExtra("LAYOUT_ID", -1));
		assertEquals(version, started.intent.getIntExtra("LAYOUT_VERSION", -1));
	}

	/** A browser, so that the view intents of the market buttons resolve. */
	private void installBrowser() {
		// Registers an activity with a VIEW, DEFAULT and http filter in the shadow package
		// manager, so view intents for store pages find a handler and can be recorded as started.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		try {
			// addIntentFilterForActivity declares a checked exception, so it is rethrown as an
			// AssertionError to fail the test.
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Calls onKeyDown directly rather than dispatching the event, and returns whether the activity
	 * reported the key as consumed.
	 */
	private boolean key(int code) {
		return a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private void item(Menu menu, int id) {
		a.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/**
	 * Down and up are sent at the same point and time, in view pixels, so tools see a plain tap
	 * with no movement.
	 */
	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.game.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.game.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void startShowsSplashThenDrawingScreenAndBackExits() {
		prefs().edit().putBoolean("STARTUP_TIP", false).putString("DEFAULT_LAYER_SET", "1").commit();
		a = AppLauncher.launch();
		String licence = ((TextView) a.findViewById(R.id.txtLicense)).getText().toString();
		assertTrue(licence, licence.matches("Purchase Verification Required On: \\w+ \\d+, \\d+"));
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(a.game);
		AppLauncher.pastSplash(a);
		assertEquals(8, ((ViewGroup) a.findViewById(R.id.pnlTabs)).getChildCount());
		assertEquals(ToolTables.toolbarIcons[0].length, ((ViewGroup) a.findViewById(R.id.pnlTools)).getChildCount());
		assertSame(a.game, ((ViewGroup) a.findViewById(R.id.pnlCAD)).getChildAt(0));
		assertSame(a.findViewById(R.id.lblStatusBar).getParent(), a.findViewById(R.id.lblLayer).getParent());
		assertTrue(a.game.getWidth() > 0 && a.game.getHeight() > 0);
		assertFalse(a.isFinishing());
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	@Test
	public void licenceRefusalOffersPurchaseAndValidate() {
		a = AppLauncher.launch();
		new GameLicenseListener(a).b();
		idle();
		assertEquals("Expired License", title());
		// The browser must be installed before the press, so that the view intent resolves and is
		// recorded.
		installBrowser();
		press(BUTTON_POSITIVE);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=net.mitatia.andcad_lite", market.getDataString());
		assertTrue(a.isFinishing());

		a = AppLauncher.launch();
		new GameLicenseListener(a).b();
		idle();
		press(BUTTON_NEUTRAL);
		assertFalse(a.isFinishing());
		dialog().cancel();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void recoveryPromptYesOpensRecoveryFileNoGoesOn() {
		prefs().edit().putBoolean("RECOVERY_FILE_AVAILABLE", true).commit();
		launchPastSplash();
		assertEquals(str(R.string.RECOVERY_TITLE), title());
		assertFalse(prefs().getBoolean("RECOVERY_FILE_AVAILABLE", true));
		Game first = a.game;
		press(BUTTON_POSITIVE);
		assertNotSame(first, a.game);
		// currentFile is checked only after deliverSurface has given the replacement Game its
		// surface.
		AppLauncher.deliverSurface(a);
		assertEquals("Android/data/net.mitatia.andcad/recovery.td2", a.game.currentFile);

		prefs().edit().putBoolean("RECOVERY_FILE_AVAILABLE", true).commit();
		launchPastSplash();
		press(BUTTON_NEGATIVE);
		// Declining recovery moves on to the layer set chooser, request 110, with no layout
		// extras.
		assertStarted(LayerSetDialog.class, 110, -1, -1);
	}

	@Test
	public void startupTipNextCloseAndDontShow() {
		launchPastSplash();
		assertEquals(str(R.string.TIP_1), shadowOf(dialog()).getMessage().toString());
		press(BUTTON_NEGATIVE);
		assertEquals(str(R.string.TIP_2), shadowOf(dialog()).getMessage().toString());
		press(BUTTON_NEUTRAL);
		assertTrue(prefs().getBoolean("STARTUP_TIP", true));
		assertStarted(LayerSetDialog.class, 110, -1, -1);

		launchPastSplash();
		assertEquals(str(R.string.TIP_3), shadowOf(dialog()).getMessage().toString());
		press(BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean("STARTUP_TIP", true));
		assertStarted(LayerSetDialog.class, 110, -1, -1);
	}

	@Test
	public void layerSetChoiceSetsLayerMode() {
		prefs().edit().putBoolean("STARTUP_TIP", false).commit();
		launchPastSplash();
		IntentForResult choice = nextForResult();
		assertEquals(110, choice.requestCode);
		assertFalse(a.game.layers.simple);
		// Result code 1 with no data on request 110 is the choice that switches the drawing to the
		// simple layer set, whose last layer the test expects to be named Magenta.
		shadowOf(a).receiveResult(choice.intent, 1, null);
		assertTrue(a.game.layers.simple);
		assertEquals("Magenta", a.game.layers.getName(a.game.layers.getCount() - 1));
	}

	@Test
	public void tabsHighlightShowToolsAndOpenKeypadAndLayers() {
		start();
		for (int tab = 0; tab < 6; tab++) {
			a.tabViews[tab].performClick();
			assertEquals(tab, a.selectedTab);
			assertSame(app.getResources().getDrawable(ToolTables.tabIconsAlt[tab]).getConstantState(),
					a.tabViews[tab].getBackground().getConstantState());
			assertEquals(ToolTables.toolbarIcons[tab].length, ((ViewGroup) a.findViewById(R.id.pnlTools)).getChildCount());
		}
		// Tab 0 shows its plain icon again because the loop ended with tab 5 selected.
		assertSame(app.getResources().getDrawable(ToolTables.tabIcons[0]).getConstantState(),
				a.tabViews[0].getBackground().getConstantState());
		// In portrait the status labels below the tabs select the tab under the touch.
		float x = a.tabViews[0].getWidth() + a.tabViews[1].getWidth() / 2f;
		// x is the full width of tab 0 plus half of tab 1, which is the middle of tab 1; a y of 1
		// keeps the touch just inside the status bar.
		a.statusBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
		assertEquals(1, a.selectedTab);

		// keypadMode is private and read by reflection; the assertion only needs it to flip,
		// whatever it started as.
		boolean keypad = ReflectionHelpers.getField(a.game, "keypadMode");
		a.tabViews[6].performClick();
		assertEquals(!keypad, ReflectionHelpers.getField(a.game, "keypadMode"));

		a.tabViews[7].performClick();
		IntentForResult wheel = nextForResult();
		assertEquals(107, wheel.requestCode);
		assertEquals(R.layout.color_wheel, wheel.intent.getIntExtra("LAYOUT_ID", -1));
		// The result comes back with null data, so the activity takes the picked colour from
		// CURRENT_COLOR in DRAWING_SETTINGS, which is stored here before the result arrives.
		a.getSharedPreferences("DRAWING_SETTINGS", 0).edit().putInt("CURRENT_COLOR", 13).commit();
		shadowOf(a).receiveResult(wheel.intent, 1, null);
		assertEquals("Red", a.game.layers.getName(a.game.layers.current));

		a.game.layers.simple = false;
		a.tabViews[7].performClick();
		assertEquals(LayerManager.class.getName(), nextForResult().intent.getComponent().getClassName());
	}

	@Test
	public void drawToolsAndPolylineStrip() {
		start();
		// Each pair is a draw tool icon and the Game mode the test expects after clicking it; the
		// selected tool view must also turn white.
		int[][] modes = {{R.drawable.tool_line, 305}, {R.drawable.tool_rectangle, 307}, {R.drawable.tool_circle, 309},
				{R.drawable.tool_circle_2p, 311}, {R.drawable.tool_arc, 313}, {R.drawable.tool_point, 316}};
		for (int[] m : modes) {
			click(m[0]);
			assertEquals(m[1], a.game.mode);
			assertEquals(-1, background(a.toolViews[a.selectedTool]));
		}
		click(R.drawable.tool_polygon);
		// Polygon asks for its side count through the input dialog, request 113, before the mode
		// changes.
		assertEquals(113, a.inputRequestCode);
		answer("6");
		assertEquals(6, (int) ReflectionHelpers.getField(a.game, "polygonSides"));
		assertEquals(317, a.game.mode);
		click(R.drawable.tool_polystar);
		// The polystar prompt starts filled with the last answer, 6, and the new answer goes into
		// the same polygonSides field.
		assertEquals("6", a.inputField.getText().toString());
		answer("7");
		assertEquals(7, (int) ReflectionHelpers.getField(a.game, "polygonSides"));
		assertEquals(319, a.game.mode);

		click(R.drawable.tool_polyline);
		// The polyline tool swaps the strip for polyIcons and sets tabMode 1. In that strip index
		// 0 is line, 1 and 2 are the two arc tools, 3 is back, 4 is close and 5 is done.
		assertEquals(1, a.tabMode);
		assertEquals(ToolTables.polyIcons.length, ((ViewGroup) a.findViewById(R.id.pnlTools)).getChildCount());
		a.toolViews[0].performClick();
		assertEquals(R.drawable.tool_poly_line, a.game.currentTool);
		tap(100, 100);
		tap(200, 100);
		a.toolViews[1].performClick();
		assertEquals(R.drawable.tool_poly_arc1, a.game.currentTool);
		a.toolViews[2].performClick();
		assertEquals(R.drawable.tool_poly_arc2, a.game.currentTool);
		assertEquals(-1, background(a.toolViews[2]));
		a.toolViews[0].performClick();
		tap(200, 200);
		// pointXs may be null when no points are held, so null counts as zero and back must remove
		// exactly one point.
		float[] xs = ReflectionHelpers.getField(a.game, "pointXs");
		int points = xs == null ? 0 : xs.length;
		a.toolViews[3].performClick(); // back
		xs = ReflectionHelpers.getField(a.game, "pointXs");
		assertEquals(points - 1, xs == null ? 0 : xs.length);
		int shapes = a.game.drawing.getShapeCount();
		a.toolViews[4].performClick(); // close
		assertEquals(0, a.tabMode);
		assertEquals(ToolTables.toolbarIcons[3].length, ((ViewGroup) a.findViewById(R.id.pnlTools)).getChildCount());
		// Close adds one closed shape at the next index and brings the strip back to tab 3's tools
		// with tabMode 0.
		assertEquals(shapes + 1, a.game.drawing.getShapeCount());
		assertTrue(a.game.drawing.getShape(shapes).closed);
		click(R.drawable.tool_polyline);
		a.toolViews[5].performClick(); // done
		assertEquals(0, a.tabMode);
	}

	@Test
	public void editAndViewTools() {
		start();
		float scale = a.game.scale;
		click(R.drawable.tool_zoom_in);
		assertTrue(a.game.scale != scale);
		click(R.drawable.tool_undo);
		assertEquals(scale, a.game.scale, 1e-6f);
		click(R.drawable.tool_redo);
		assertTrue(a.game.scale != scale);
		click(R.drawable.tool_zoom_out);
		click(R.drawable.tool_zoom_100);
		assertEquals(1f, a.game.scale, 1e-6f);
		click(R.drawable.tool_zoom_extents);
		click(R.drawable.tool_pan_zoom);
		assertEquals(R.drawable.tool_pan_zoom, a.game.currentTool);
		click(R.drawable.tool_select);
		assertEquals(2, a.game.mode);
		for (int icon : new int[] {R.drawable.tool_erase, R.drawable.tool_break, R.drawable.tool_layer_painter,
				R.drawable.tool_move, R.drawable.tool_copy, R.drawable.tool_rotate, R.drawable.tool_scale}) {
			// Clearing the text first means each assertion sees the status set by that click, not
			// one left over from the previous tool.
			a.statusBar.setText("");
			click(icon);
			assertEquals(str(icon == R.drawable.tool_break ? R.string.SB_BREAK_NOTHING : R.string.SB_NOTHING_SELECTED), status());
		}

		a.statusBar.setText("status");
		String layer = ((TextView) a.findViewById(R.id.lblLayer)).getText().toString();
		Game game = a.game;
		click(R.drawable.tool_orientation);
		assertFalse(a.portraitMode);
		assertFalse(prefs().getBoolean("ORIENTATION_PORTRAIT", true));
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) a.findViewById(R.id.pnlTabs)).getOrientation());
		assertSame(game, ((ViewGroup) a.findViewById(R.id.pnlCAD)).getChildAt(0));
		// After the rebuild tab 2 is still selected and shows its landscape alternate icon. The
		// kept status text and layer label, and a listener count of one on the reused Game, show
		// nothing was reset or registered twice.
		assertEquals(2, a.selectedTab);
		assertSame(app.getResources().getDrawable(ToolTables.tabIconsLandAlt[2]).getConstantState(),
				a.tabViews[2].getBackground().getConstantState());
		assertEquals("status", status());
		assertEquals(layer, ((TextView) a.findViewById(R.id.lblLayer)).getText().toString());
		assertEquals(1, game.listeners.size());
	}

	@Test
	public void textToolsEditorsAndDrawingScale() {
		start();
		click(R.drawable.tool_text);
		IntentForResult editor = nextForResult();
		assertEquals(R.layout.andtext, editor.intent.getIntExtra("LAYOUT_ID", -1));
		// Result code 1 with TEXT_STRING and TEXT_HEIGHT puts the Game into placement mode 4; the
		// note editor uses request 112 and needs only the string.
		shadowOf(a).receiveResult(editor.intent, 1,
				new Intent().putExtra("TEXT_STRING", "Hello").putExtra("TEXT_HEIGHT", 12f));
		assertEquals(4, a.game.mode);
		click(R.drawable.tool_note);
		editor = nextForResult();
		assertEquals(112, editor.requestCode);
		shadowOf(a).receiveResult(editor.intent, 1, new Intent().putExtra("TEXT_STRING", "Note"));
		assertEquals(6, a.game.mode);
		click(R.drawable.tool_text_edit);
		assertEquals(111, a.game.mode);
		click(R.drawable.tool_distance);
		assertEquals(303, a.game.mode);
		click(R.drawable.tool_dim_linear);
		assertEquals(326, a.game.mode);
		click(R.drawable.tool_dim_aligned);
		assertEquals(329, a.game.mode);

		click(R.drawable.tool_drawing_scale);
		assertEquals(300, a.game.mode);
		// Two taps mark the reference length, and then the input dialog opens with request 200.
		tap(100, 100);
		tap(200, 100);
		assertEquals(200, a.inputRequestCode);
		assertEquals("Drawing Scale", title());
		answer("10");
		// The taps were 100 pixels apart, and the answer 10 gives 10 / 100 = 0.1; GameTest's 50
		// over 200 giving 0.25 fits the same ratio.
		assertEquals(0.1f, a.game.unitScale, 1e-4f);
		assertEquals(str(R.string.SB_UNITS_COMPLETE), status());

		click(R.drawable.tool_drawing_scale);
		tap(100, 100);
		tap(200, 100);
		// Cancelling the dialog and pressing its negative button are separate paths. Cancel
		// returns to mode 1 with SB_UNITS_CANCEL, while negative shows a literal cancelled
		// message.
		dialog().cancel();
		idle();
		assertEquals(1, a.game.mode);
		assertEquals(str(R.string.SB_UNITS_CANCEL), status());
		click(R.drawable.tool_drawing_scale);
		tap(100, 100);
		tap(200, 100);
		press(BUTTON_NEGATIVE);
		assertEquals("Drawing Scale Cancelled", status());
	}

	@Test
	public void snapTogglesAndSettingsLongPresses() {
		start();
		// The keys must follow the row order of game.toggleSettings, because the row index pairs
		// each toggle's icon and state with its preference key.
		String[] keys = {"SNAP", "SNAP_INT", "SNAP_END", "SNAP_MID", "SNAP_PERP", "SNAP_QUAD", "SNAP_POINT",
				"SNAP_NEAR", "SNAP_TAN", "SNAP_CENTER", "SNAP_GRID", "DISPLAY_GRID", "ORTHO", "ORTHO_45", "ISO"};
		SharedPreferences settings = a.getSharedPreferences("DRAWING_SETTINGS", 0);
		for (int row = 0; row < keys.length; row++) {
			View snap = tool(a.game.toggleSettings[row][0]);
			int before = a.game.toggleSettings[row][1];
			snap.performClick();
			assertEquals(keys[row], 1 - before, settings.getInt(keys[row], -1));
			// When before is 0 the click switched the toggle on, shown red; switching it off shows
			// black. The new state is stored as 1 − before.
			assertEquals(keys[row], before == 0 ? 0xffff0000 : 0xff000000, background(snap));
		}
		// Long presses open the setting's input dialog instead: request 105 sets the snap
		// tolerance and 106 sets the grid density. Each answer goes to both the Game and
		// DRAWING_SETTINGS.
		tool(R.drawable.tool_snap_settings).performLongClick();
		assertEquals(105, a.inputRequestCode);
		answer("40");
		assertEquals(40, a.game.snapTolerance);
		assertEquals(40, settings.getInt("SNAP_TOLERANCE", -1));
		tool(R.drawable.tool_grid_settings).performLongClick();
		assertEquals(106, a.inputRequestCode);
		answer("25");
		assertEquals(25f, a.game.gridSpacing, 0f);
		assertEquals(25f, settings.getFloat("GRID_DENSITY", -1), 0f);
	}

	@Test
	public void fileTools() {
		start();
		click(R.drawable.tool_open_drawing);
		// Every file tool uses its layout id as both the request code and LAYOUT_ID, and tells the
		// modes apart with LAYOUT_VERSION: 0 open, 1 import, 2 save, 3 export, 4 camera, 5 image.
		assertStarted(FileDialog.class, R.layout.menu_open, R.layout.menu_open, 0);
		click(R.drawable.tool_save_drawing);
		assertStarted(FileDialog.class, R.layout.menu_save, R.layout.menu_save, 2);
		click(R.drawable.tool_import_dxf);
		assertStarted(FileDialog.class, R.layout.menu_open, R.layout.menu_open, 1);
		click(R.drawable.tool_export_dxf);
		assertStarted(FileDialog.class, R.layout.menu_save, R.layout.menu_save, 3);
		click(R.drawable.tool_save_image);
		assertStarted(FileDialog.class, R.layout.menu_save, R.layout.menu_save, 5);
		click(R.drawable.tool_options);
		assertStarted(Prefs.class, 108, -1, -1);
		click(R.drawable.tool_camera);
		// Under the simple layer set, camera only shows a toast; it opens a file dialog once
		// simple is cleared.
		assertEquals("Camera Images are not available with the Simple Layer Set.", ShadowToast.getTextOfLatestToast());
		a.game.layers.simple = false;
		click(R.drawable.tool_camera);
		assertStarted(FileDialog.class, R.layout.menu_open, R.layout.menu_open, 4);
		click(R.drawable.tool_about);
		assertEquals(About.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(R.drawable.tool_tour);
		// With no help app present, tour shows a not-found dialog whose negative button opens the
		// help app's store page, so a browser is installed first.
		assertEquals(str(R.string.HELP_NOT_FOUND_TITLE), title());
		installBrowser();
		press(BUTTON_NEGATIVE);
		assertEquals("http://market.android.com/details?id=net.mitatia.andcad_help",
				shadowOf(a).getNextStartedActivity().getDataString());
		Game game = a.game;
		// No edit has been made since start, so a new drawing replaces the Game straight away with
		// no save prompt.
		click(R.drawable.tool_new_drawing);
		assertNotSame(game, a.game);
		click(R.drawable.tool_exit);
		assertTrue(a.isFinishing());
	}

	@Test
	public void saveChangesPromptYesNoCancel() throws Exception {
		start();
		click(R.drawable.tool_zoom_in);
		Game game = a.game;
		click(R.drawable.tool_new_drawing);
		assertEquals(str(R.string.SAVE_CHANGES_TITLE), title());
		press(BUTTON_NEUTRAL);
		assertSame(game, a.game);
		click(R.drawable.tool_new_drawing);
		press(BUTTON_POSITIVE);
		IntentForResult save = nextForResult();
		assertEquals(102, save.requestCode);
		String file = "Android/data/net.mitatia.andcad/saved.td2";
		// Each result code matches the LAYOUT_VERSION of the dialog that was started: 2 for save
		// here, then 0 for open and 1 for import below.
		shadowOf(a).receiveResult(save.intent, 2, new Intent().putExtra("FILENAME", file));
		assertNotSame(game, a.game);
		File saved = new File(Environment.getExternalStorageDirectory(), file);
		// The file is written off the main thread, so the test polls for up to 50 × 100 ms, five
		// seconds, before asserting.
		for (int wait = 0; wait < 50 && !saved.exists(); wait++) Thread.sleep(100);
		assertTrue(saved.exists());

		// The replacement Game gets its surface before it is driven further.
		AppLauncher.deliverSurface(a);
		click(R.drawable.tool_zoom_in);
		click(R.drawable.tool_open_drawing);
		shadowOf(a).receiveResult(nextForResult().intent, 0, new Intent().putExtra("FILENAME", file));
		game = a.game;
		press(BUTTON_NEGATIVE);
		assertNotSame(game, a.game);
		AppLauncher.deliverSurface(a);
		assertEquals(file, a.game.currentFile);

		click(R.drawable.tool_zoom_in);
		click(R.drawable.tool_import_dxf);
		shadowOf(a).receiveResult(nextForResult().intent, 1, new Intent().putExtra("FILENAME", "x.dxf"));
		// While the save prompt for the import is waiting, the activity keeps 5 in pendingAction;
		// the neutral button then drops it.
		assertEquals(5, a.pendingAction);
		press(BUTTON_NEUTRAL);
		click(R.drawable.tool_exit);
		assertEquals(str(R.string.SAVE_CHANGES_TITLE), title());
		assertFalse(a.isFinishing());
		press(BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsMenuAndKeys() {
		start();
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		assertEquals(10, menu.size());
		int[][] opens = {{R.drawable.tool_open_drawing, R.layout.menu_open, 0}, {R.drawable.tool_save_drawing, R.layout.menu_save, 2},
				{R.drawable.tool_import_dxf, R.layout.menu_open, 1}, {R.drawable.tool_export_dxf, R.layout.menu_save, 3}};
		for (int[] item : opens) {
			item(menu, item[0]);
			assertStarted(FileDialog.class, item[1], item[1], item[2]);
		}
		a.game.layers.simple = false;
		item(menu, R.drawable.tool_camera);
		assertStarted(FileDialog.class, R.layout.menu_open, R.layout.menu_open, 4);
		item(menu, R.drawable.tool_options);
		IntentForResult options = nextForResult();
		assertEquals(108, options.requestCode);
		// What the options screen stores, GameActivity applies when it returns.
		prefs().edit().putBoolean("BACK_UNDO", true).putBoolean("VOLUME_ZOOM", true)
				.putBoolean("SEARCH_ZOOM", true).commit();
		shadowOf(a).receiveResult(options.intent, 1, null);
		assertTrue(key(KeyEvent.KEYCODE_SEARCH));
		item(menu, R.drawable.tool_about);
		assertEquals(About.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		item(menu, R.drawable.tool_tour);
		assertEquals(str(R.string.HELP_NOT_FOUND_TITLE), title());
		Game game = a.game;
		item(menu, R.drawable.tool_new_drawing);
		assertNotSame(game, a.game);
		AppLauncher.deliverSurface(a);

		float scale = a.game.scale;
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(a.game.scale > scale);
		// With BACK_UNDO on, back undoes the volume-up zoom and returns the scale to its value
		// before the zoom instead of finishing.
		assertTrue(key(KeyEvent.KEYCODE_BACK));
		assertEquals(scale, a.game.scale, 1e-6f);
		assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(a.game.scale < scale);
		assertTrue(key(KeyEvent.KEYCODE_SEARCH));
		assertEquals(R.drawable.tool_pan_zoom, a.game.currentTool);
		assertFalse(a.isFinishing());
		item(menu, R.drawable.tool_exit);
		// The zooms marked the drawing as changed, so exit asks to save first, and negative
		// finishes without saving.
		press(BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void inputDialogMistakesLeaveTheDrawingAsItWas() {
		start();
		int tolerance = a.game.snapTolerance;
		tool(R.drawable.tool_snap_settings).performLongClick();
		answer("abc");
		assertEquals("Input Error... Expecting a positive number.", status());
		assertEquals(tolerance, a.game.snapTolerance);
		float grid = a.game.gridSpacing;
		tool(R.drawable.tool_grid_settings).performLongClick();
		answer("0");
		assertEquals("Input Error... Grid density must be greater than 0.", status());
		assertEquals(grid, a.game.gridSpacing, 0f);
		int mode = a.game.mode;
		click(R.drawable.tool_polygon);
		answer("");
		assertEquals("Input Error... Expecting a number >= 3", status());
		// The empty answer was not stored as the last polygon sides, and the mode stayed where it
		// was.
		assertEquals(5, Prefs.getLastPolygonSides(a));
		assertEquals(mode, a.game.mode);
		float unit = a.game.unitScale;
		click(R.drawable.tool_drawing_scale);
		tap(100, 100);
		tap(200, 100);
		answer("x");
		assertEquals("Input Error... Expecting a positive number.", status());
		assertEquals(unit, a.game.unitScale, 0f);
	}
}
