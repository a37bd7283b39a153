/*
 * Drives the Prefs screen under Robolectric the way a user would. It clicks preferences by key,
 * picks items from their dialogs, and checks what lands in the shared settings and which activity
 * each item starts. It also checks that the screen hands back result code 1 when it stops or is
 * backed out of.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** GameActivity.openOptions starts Prefs for request 108. */
	private ActivityController<Prefs> open() {
		// setup runs the activity through create, start and resume, so the preference screen
		// exists before any lookup.
		return Robolectric.buildActivity(Prefs.class, new Intent(context, Prefs.class)).setup();
	}

	private static Preference click(Prefs p, String key) {
		Preference node = p.findPreference(key);
		node.performClick(p.getPreferenceScreen());
		// Idling the main looper lets work posted by the click, such as a list dialog, run before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return node;
	}

	@Test
	public void eachPreferenceStoresUnderItsKeyAndUnitsSwapPrecisionLabels() {
		ActivityController<Prefs> c = open();
		Prefs p = c.get();
		click(p, "STARTUP_TIP");
		assertFalse(Prefs.isStartupTip(context));
		click(p, "HIDE_DIMENSION_LEADERS");
		assertTrue(Prefs.isHideDimensionLeaders(context));

		// In decimal units the precision entries have decimal labels; after units are switched to
		// the second choice, the same preference shows fractional labels.
		assertEquals("0.00", p.precisionPreference.getEntry());
		click(p, "UNITS");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Prefs.getUnits(context));
		assertEquals("1/16", ((ListPreference) p.findPreference("PRECISION")).getEntry());

		// The result code is checked only after the activity has paused and stopped.
		c.pause().stop();
		assertEquals(1, shadowOf(p).getResultCode());
	}

	@Test
	public void backgroundColourOpensTheWheelAndLicenceOpensLicenseInfoByAction() {
		Prefs p = open().get();
		click(p, "BACKGROUND_COLOR");
		Intent wheel = shadowOf(p).getNextStartedActivity();
		assertEquals(ToolSettings.class.getName(), wheel.getComponent().getClassName());
		assertEquals(R.layout.color_wheel, wheel.getIntExtra("LAYOUT_ID", 0));
		assertTrue(wheel.getBooleanExtra("IS_PREF", false));
		assertFalse(wheel.getBooleanExtra("IS_SIMPLE", true));

		// The licence item is reached by position: the first child of the first group on the
		// screen.
		Preference licence = p.getPreferenceScreen().getPreference(0);
		licence = ((android.preference.PreferenceGroup) licence).getPreference(0);
		licence.performClick(p.getPreferenceScreen());
		Intent info = shadowOf(p).getNextStartedActivity();
		assertEquals("net.mitatia.andcad_lite.LICENSE_INFO", info.getAction());
		// The action must resolve through the manifest to the LicenseInfo activity.
		assertEquals("net.mitatia.andcad_lite.LicenseInfo", context.getPackageManager().resolveActivity(info, 0).activityInfo.name);
	}

	/** Back finishes the screen before onStop, and the result must already be 1 then. */
	@Test
	public void backKeyReturnsOne() {
		Prefs p = open().get();
		p.onBackPressed();
		assertTrue(p.isFinishing());
		assertEquals(1, shadowOf(p).getResultCode());
	}
}
