/*
 * Opens LicenseInfo through its intent action and checks the expiry text and the refusal dialog.
 * The expected text is built from the policy's own validity timestamp with the same "MMM d, y"
 * format, so the check holds in any default locale or time zone. Each read first idles the main
 * looper so that posted updates have reached the view.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.licensing.o;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LicenseInfoTest {

	private static String shown(LicenseInfo info) {
		// Runs queued main-thread work before reading, or the text could still be stale.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) info.findViewById(R.id.txtExpire)).getText().toString();
	}

	private static String date(long time) {
		return "Purchase Verification Required On: " + new SimpleDateFormat("MMM d, y").format(new Date(time));
	}

	/** Prefs opens it by its action; it verifies at once, Refresh resets the policy and verifies again, Close ends it. */
	@Test
	public void verifiesOnOpenRefreshResetsThePolicyAndCloseEndsIt() {
		LicenseInfo info = Robolectric.buildActivity(LicenseInfo.class,
				new Intent("net.mitatia.andcad_lite.LICENSE_INFO")).setup().get();
		// The text on open must match whatever timestamp the policy holds right then.
		assertEquals(date(info.policy.getValidityTimestamp()), shown(info));

		info.policy.a(o.LICENSED);
		// The timestamp has to lie ahead of now here, so that the 0 after Refresh shows that
		// Refresh cleared it.
		assertTrue(info.policy.getValidityTimestamp() > System.currentTimeMillis());
		info.findViewById(R.id.btnRefresh).performClick();
		assertEquals(0, info.policy.getValidityTimestamp());
		// A cleared policy shows the date of epoch time 0.
		assertEquals(date(0), shown(info));

		info.findViewById(R.id.btnClose).performClick();
		assertTrue(info.isFinishing());
	}

	/** A refusal from the licensing library shows the expired-licence dialog. */
	@Test
	public void refusedLicenceShowsTheExpiredDialog() {
		LicenseInfo info = Robolectric.buildActivity(LicenseInfo.class,
				new Intent("net.mitatia.andcad_lite.LICENSE_INFO")).setup().get();
		new LicenseInfoListener(info).b();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the newest dialog, so any dialog opened after the listener call would fail this
		// check.
		assertEquals("Expired License", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
