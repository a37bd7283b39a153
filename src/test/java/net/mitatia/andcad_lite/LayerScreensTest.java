/*
 * Drives the layer screens (LayerSetDialog, LayerManager and LayerEditor) as separately built
 * Robolectric activities. When one screen starts another, the test builds the second from the
 * started intent and passes its result back with receiveResult. The screens share the
 * "DRAWING_SETTINGS" preferences, and the tests check them after each action, except in template
 * mode, which writes layerTemplate.cfg instead. LayerManager rows are found by computed ids: 1000
 * + layer for the edit button, 2000 + layer for the label, 3000 + layer for the visibility toggle
 * and 4000 + layer for delete.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LayerScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences the screens write; mode 0 is private.
	 */
	private final SharedPreferences drawing = context.getSharedPreferences("DRAWING_SETTINGS", 0);

	private static <T extends android.app.Activity> T start(Class<T> c, Intent i) {
		// setup() runs the activity up to resumed, so its views exist and the click handlers are
		// wired.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String label(LayerManager m, int layer) {
		// Reads the label of a row, found by the id offset 2000.
		return ((TextView) m.findViewById(2000 + layer)).getText().toString();
	}

	/** Runs the editor the manager asked for, lets the edit change it, and hands its result back. */
	private LayerEditor edit(LayerManager m, Intent asked, String name, String width) {
		LayerEditor e = start(LayerEditor.class, asked);
		((EditText) e.findViewById(R.id.txtName)).setText(name);
		((EditText) e.findViewById(R.id.txtWidth)).setText(width);
		e.findViewById(R.id.btnSave).performClick();
		// Only a finished editor is passed back, so a refused save leaves the manager as it was.
		if (e.isFinishing())
			shadowOf(m).receiveResult(asked, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		return e;
	}

	@Test
	public void layerSetDialogReturnsTheChosenSetShowsHelpAndEditsTheTemplate() {
		int[] buttons = { R.id.btnSimple, R.id.btnEmpty, R.id.btnCustom };
		for (int i = 0; i < 3; i++) {
			LayerSetDialog d = start(LayerSetDialog.class, new Intent(context, LayerSetDialog.class));
			d.findViewById(buttons[i]).performClick();
			// The buttons, taken in order, give result codes 1, 2 and 3.
			assertEquals(i + 1, shadowOf(d).getResultCode());
			assertTrue(d.isFinishing());
		}
		LayerSetDialog d = start(LayerSetDialog.class, new Intent(context, LayerSetDialog.class));
		TextView help = (TextView) d.findViewById(R.id.txtHelp);
		d.findViewById(R.id.btnHelpEmpty).performClick();
		assertTrue(help.getText().toString().startsWith("Creates a default white layer"));
		d.findViewById(R.id.btnEdit).performClick();
		Intent manager = shadowOf(d).getNextStartedActivity();
		assertEquals(LayerManager.class.getName(), manager.getComponent().getClassName());
		assertTrue(manager.getBooleanExtra("SAVE_TEMPLATE", false));
		// Edit only starts the manager in template mode; the dialog stays open under it.
		assertFalse(d.isFinishing());
	}

	/** The drawing's layers, as GameActivity hands them over (layers.save(ctx, false), request 107). */
	private LayerManager openDrawingLayers() {
		LayerTable layers = new LayerTable();
		layers.addLayer("Walls", 5, 1.0f, true, 0);
		layers.save(context, false);
		// The stored table already holds layer 0 ahead of "Walls", so Walls is layer 1 and an
		// added layer becomes layer 2.
		return start(LayerManager.class, new Intent(context, LayerManager.class));
	}

	@Test
	public void managerAddsAndEditsLayersThroughTheEditor() {
		LayerManager m = openDrawingLayers();
		assertEquals("0 *", label(m, 0));
		m.findViewById(R.id.btnAdd).performClick();
		Intent add = shadowOf(m).getNextStartedActivity();
		// An id of -1 asks the editor for a new layer.
		assertEquals(-1, add.getIntExtra("LAYERID", 0));
		LayerEditor e = start(LayerEditor.class, add);
		((Spinner) e.findViewById(R.id.cmbLineType)).setSelection(2);
		e.findViewById(R.id.imgColor).performClick();
		Intent wheel = shadowOf(e).getNextStartedActivity();
		assertEquals(R.layout.color_wheel, wheel.getIntExtra("LAYOUT_ID", 0));
		assertFalse(wheel.getBooleanExtra("IS_SIMPLE", true));
		// Code 100 with COLOR_INDEX 9 stands for the wheel's answer, which later shows up as
		// LAYER_COLOR2.
		shadowOf(e).receiveResult(wheel, 100, new Intent().putExtra("COLOR_INDEX", 9));
		((EditText) e.findViewById(R.id.txtName)).setText("Doors");
		((EditText) e.findViewById(R.id.txtWidth)).setText("0.4");
		e.findViewById(R.id.btnSave).performClick();
		// "Doors" is accepted later with width 2, so the width 0.4 is what blocks this save.
		assertFalse(e.isFinishing());
		((EditText) e.findViewById(R.id.txtName)).setText("walls");
		((EditText) e.findViewById(R.id.txtWidth)).setText("2");
		e.findViewById(R.id.btnSave).performClick();
		// Width 2 is accepted later, so the name "walls", which differs from the stored "Walls"
		// only by case, blocks this save.
		assertFalse(e.isFinishing());
		((EditText) e.findViewById(R.id.txtName)).setText("Doors");
		// The width field still holds "2" from the step before, so 2 is what gets stored.
		e.findViewById(R.id.btnSave).performClick();
		shadowOf(m).receiveResult(add, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals("Doors", label(m, 2));
		assertEquals("Doors", drawing.getString("LAYER_NAME2", null));
		assertEquals(9, drawing.getInt("LAYER_COLOR2", 0));
		assertEquals(2, drawing.getInt("LAYER_LINETYPE2", 0));
		assertEquals(2f, drawing.getFloat("LAYER_WIDTH2", 0), 0);

		// 1000 + 1 is the edit control of layer 1.
		m.findViewById(1001).performClick();
		Intent change = shadowOf(m).getNextStartedActivity();
		assertEquals(1, change.getIntExtra("LAYERID", -1));
		edit(m, change, "Outer walls", "1.5");
		assertEquals("Outer walls", label(m, 1));
		assertEquals("Outer walls", drawing.getString("LAYER_NAME1", null));

		m.findViewById(R.id.btnSave).performClick();
		assertEquals(1, shadowOf(m).getResultCode());
		assertEquals(1, drawing.getInt("LAYER_ACTION", 0));
		// The layers are 0, Walls and Doors, which makes three.
		assertEquals(3, drawing.getInt("LAYER_COUNT", 0));
	}

	/** With no stored layers the manager still takes a new one; a thickness of "-" is refused, not a crash. */
	@Test
	public void emptyManagerAddsALayerAndRefusesAThicknessThatIsNoNumber() {
		LayerManager m = start(LayerManager.class, new Intent(context, LayerManager.class));
		m.findViewById(R.id.btnAdd).performClick();
		Intent add = shadowOf(m).getNextStartedActivity();
		// Both edits reuse the one started intent; the first is refused and only the second
		// reaches the manager.
		assertFalse(edit(m, add, "Walls", "-").isFinishing());
		edit(m, add, "Walls", "1.0");
		assertEquals("Walls", label(m, 0));
	}

	@Test
	public void managerHidesDeletesAfterConfirmingMakesCurrentAndCancels() {
		LayerManager m = openDrawingLayers();
		m.findViewById(3001).performClick();
		assertFalse(drawing.getBoolean("LAYER_VISIBLE1", true));
		m.findViewById(3001).performClick();
		assertTrue(drawing.getBoolean("LAYER_VISIBLE1", false));
		m.findViewById(3000).performClick();
		// Layer 0's toggle leaves it stored as visible.
		assertTrue(drawing.getBoolean("LAYER_VISIBLE0", false));

		m.findViewById(4001).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's posted click work before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(99, drawing.getInt("LAYER_ACTION1", -1));
		// A deleted layer is marked with action 99 and its row is hidden, not removed, so its id
		// still resolves.
		assertEquals(View.GONE, ((View) m.findViewById(1001).getParent()).getVisibility());

		m.findViewById(R.id.btnCancel).performClick();
		assertEquals(-1, shadowOf(m).getResultCode());
		// Cancel gives code -1 for both the result and LAYER_ACTION.
		assertEquals(-1, drawing.getInt("LAYER_ACTION", 0));

		LayerManager pick = openDrawingLayers();
		// A label click ends the manager at once and stores layer 1 under CURRENT_COLOR.
		pick.findViewById(2001).performClick();
		assertEquals(1, shadowOf(pick).getResultCode());
		assertEquals(1, drawing.getInt("CURRENT_COLOR", -1));
		assertEquals(1, drawing.getInt("LAYER_ACTION", 0));
	}

	@Test
	public void templateModeWritesAndReadsLayerTemplateCfg() {
		// With EDIT and SAVE_TEMPLATE the manager works on the template file, and the editors it
		// starts carry SAVE_TEMPLATE too.
		Intent asTemplate = new Intent(context, LayerManager.class).putExtra("EDIT", true).putExtra("SAVE_TEMPLATE", true);
		LayerManager m = start(LayerManager.class, asTemplate);
		m.findViewById(R.id.btnAdd).performClick();
		Intent add = shadowOf(m).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("SAVE_TEMPLATE", false));
		edit(m, add, "Dims", "1.0");
		m.findViewById(3001).performClick();
		m.findViewById(R.id.btnSave).performClick();
		assertEquals(1, shadowOf(m).getResultCode());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/net.mitatia.andcad/layerTemplate.cfg").exists());

		LayerManager again = start(LayerManager.class, asTemplate);
		// A reopened template lists layer 0 without the " *" shown in drawing mode.
		assertEquals("0", label(again, 0));
		assertEquals("Dims", label(again, 1));
		again.findViewById(1001).performClick();
		Intent change = shadowOf(again).getNextStartedActivity();
		assertEquals("Dims", change.getStringExtra("NAME"));
		// The editor intent carries the stored NAME and WIDTH of the chosen layer.
		assertEquals(1f, change.getFloatExtra("WIDTH", 0), 0);
	}
}
