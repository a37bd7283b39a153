package net.mitatia.andcad_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolSettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private ToolSettings start(Intent i) {
		return Robolectric.buildActivity(ToolSettings.class, i).setup().visible().get();
	}

	private Intent intent(int layoutId) {
		return new Intent(context, ToolSettings.class).putExtra("LAYOUT_ID", layoutId);
	}

	private static void type(ToolSettings t, int id, String text) {
		((EditText) t.findViewById(id)).setText(text);
	}

	/** New text (GameActivity.startTextEditor(-1)): size and string, empty or too small refused. */
	@Test
	public void textEditorReturnsSizeAndStringAndRefusesBadValues() {
		ToolSettings t = start(intent(R.layout.andtext));
		assertEquals("20.0", ((EditText) t.findViewById(R.id.txtSize)).getText().toString());
		t.findViewById(R.id.btnOK).performClick();
		assertFalse(t.isFinishing());
		type(t, R.id.txtString, "Kitchen");
		type(t, R.id.txtSize, "0.5");
		t.findViewById(R.id.btnOK).performClick();
		assertFalse(t.isFinishing());
		type(t, R.id.txtSize, "");
		t.findViewById(R.id.btnOK).performClick();
		assertFalse(t.isFinishing());
		type(t, R.id.txtSize, ".");
		t.findViewById(R.id.btnOK).performClick();
		assertFalse(t.isFinishing());
		type(t, R.id.txtSize, "12.5");
		t.findViewById(R.id.btnOK).performClick();
		assertEquals(1, shadowOf(t).getResultCode());
		Intent r = shadowOf(t).getResultIntent();
		assertEquals(-1, r.getIntExtra("ELEMENT_ID", 0));
		assertEquals(12.5f, r.getFloatExtra("TEXT_HEIGHT", 0), 0);
		assertEquals("Kitchen", r.getStringExtra("TEXT_STRING"));
	}

	/** Editing a note (GameActivity.startNoteEditor(id)): the text comes back for that element. */
	@Test
	public void noteEditorReturnsTheEditedNote() {
		ToolSettings t = start(intent(R.layout.notes).putExtra("ELEMENT_ID", 7).putExtra("TEXT_STRING", "check"));
		assertEquals("check", ((EditText) t.findViewById(R.id.txtString)).getText().toString());
		type(t, R.id.txtString, "checked");
		t.findViewById(R.id.btnOK).performClick();
		Intent r = shadowOf(t).getResultIntent();
		assertEquals(7, r.getIntExtra("ELEMENT_ID", 0));
		assertEquals("checked", r.getStringExtra("TEXT_STRING"));
		assertEquals(0f, r.getFloatExtra("TEXT_HEIGHT", 1), 0);
	}

	/** Lifts a finger at the given angle (degrees, y down) and fraction of the wheel's width from its centre. */
	private static void touch(ToolSettings t, double angle, float radius) {
		View wheel = t.findViewById(R.id.imgColors);
		int[] xy = new int[2];
		wheel.getLocationInWindow(xy);
		float w = wheel.getWidth();
		assertTrue(w > 0);
		float x = xy[0] + w / 2 + (float) Math.cos(Math.toRadians(angle)) * radius * w;
		float y = xy[1] + w / 2 + (float) Math.sin(Math.toRadians(angle)) * radius * w;
		long now = SystemClock.uptimeMillis();
		t.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A touch maps by ring and angle: inner ring three colours, outer ring 30 degree segments from 4. */
	@Test
	public void colourWheelMapsTouchToColourInEveryMode() {
		// simple mode, as the layer tab opens it (request 107)
		ToolSettings simple = start(intent(R.layout.color_wheel).putExtra("IS_SIMPLE", true));
		touch(simple, 95, 0.4f);
		assertEquals(100, shadowOf(simple).getResultCode());
		assertEquals(7, context.getSharedPreferences("DRAWING_SETTINGS", 0).getInt("CURRENT_COLOR", -1));

		// layer mode, as LayerEditor opens it (request 100)
		ToolSettings layer = start(intent(R.layout.color_wheel).putExtra("IS_SIMPLE", false));
		touch(layer, 200, 0.1f);
		assertEquals(100, shadowOf(layer).getResultCode());
		assertEquals(0, shadowOf(layer).getResultIntent().getIntExtra("COLOR_INDEX", -1));

		// preference mode, as the background colour item opens it
		ToolSettings pref = start(intent(R.layout.color_wheel).putExtra("IS_SIMPLE", false).putExtra("IS_PREF", true));
		touch(pref, 340, 0.45f);
		assertEquals(15, PreferenceManager.getDefaultSharedPreferences(context).getInt("BACKGROUND_COLOR", -1));
	}
}
