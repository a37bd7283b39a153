/*
 * Exercises the crash-report path under Robolectric: an uncaught exception handed to the handler
 * GameActivity installs, the ErrorLog form that the resulting notification opens, and the form's
 * Send posting its fields to a server URL. Every test begins from the @Before state, a stored
 * trace under ERROR_LOGGER/STACKTRACE plus notification 1, which later assertions read back or
 * expect to be gone. Process-wide changes (the default handler, a system property, delivered
 * surfaces) are undone in finally blocks so that later tests do not inherit them.
 */
package net.mitatia.andcad_lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import crashreport.CrashReportReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private Context context;
	private NotificationManager nm;

	@Before
	public void storeTraceAndNotify() {
		context = RuntimeEnvironment.getApplication();
		// The trace ErrorLog shows and sends; commit writes it synchronously, so it is in place
		// before the test body reads it.
		context.getSharedPreferences("ERROR_LOGGER", 0).edit().putString("STACKTRACE", "java.lang.IllegalStateException: boom").commit();
		nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 plays the part of an earlier crash report; the form tests expect Cancel
		// and Send to remove it.
		nm.notify(1, new Notification());
	}

	/**
	 * GameActivity installs the reporter on each start and hands it the game; a crash stores the
	 * trace, notifies, writes the recovery file and reaches the platform's handler once.
	 */
	@Test
	public void uncaughtExceptionReachesCrashReporter() {
		// Cancelled first, so the notification found later must have been posted by the crash
		// handler and not by setup.
		nm.cancel(1);
		Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> passedOn = new ArrayList<>();
		// A recorder takes the platform handler's place, so the test can count how often the
		// reporter passes the exception on.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			// Two starts install the reporter twice; the single entry expected in passedOn shows
			// that the second install does not make one exception travel the chain twice.
			AppLauncher.launch().finish();
			AppLauncher.pastSplash(AppLauncher.launch());
			RuntimeException boom = new RuntimeException("boom");
			// Called directly rather than thrown, so the test thread keeps running to check the
			// results.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

			// Exactly one hand-off, of the very same exception object.
			assertEquals(Arrays.asList(boom), passedOn);
			assertTrue(context.getSharedPreferences("ERROR_LOGGER", 0).getString("STACKTRACE", "").startsWith("java.lang.RuntimeException: boom"));
			Notification n = shadowOf(nm).getNotification(1);
			assertEquals(ErrorLog.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RECOVERY_FILE_AVAILABLE", false));
			assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/net.mitatia.andcad/recovery.td2").exists());
		} finally {
			AppLauncher.release();
			Thread.setDefaultUncaughtExceptionHandler(platform);
		}
	}

	/** The notification opens ErrorLog with no extras; Preview reopens it on the trace; Cancel clears notification 1. */
	@Test
	public void formPreviewsTraceAndCancelClearsNotification() {
		// Built with an intent carrying no extras, like the notification's content intent.
		ErrorLog form = Robolectric.buildActivity(ErrorLog.class, new Intent(context, ErrorLog.class)).setup().get();
		form.findViewById(R.id.btnPreview).performClick();
		Intent preview = shadowOf(form).getNextStartedActivity();
		// Preview does not show the trace in place; it starts another ErrorLog whose LAYOUT_ID
		// extra selects the preview layout, so the test builds that second activity from the
		// captured intent.
		assertEquals(R.layout.error_log_preview, preview.getIntExtra("LAYOUT_ID", 0));
		ErrorLog shown = Robolectric.buildActivity(ErrorLog.class, preview).setup().get();
		String text = ((TextView) shown.findViewById(R.id.txtPreview)).getText().toString();
		// The trace from setup comes last, after a blank line.
		assertTrue(text, text.endsWith("\n\njava.lang.IllegalStateException: boom"));
		shown.findViewById(R.id.btnClose).performClick();
		assertTrue(shown.isFinishing());

		form.findViewById(R.id.btnCancel).performClick();
		assertNull(shadowOf(nm).getNotification(1));
		assertTrue(form.isFinishing());
	}

	/** Send posts the form fields to the crash-report server (here the stand-in receiver). */
	@Test
	public void sendPostsTheFormToTheServer() throws Exception {
		CrashReportReceiver receiver = new CrashReportReceiver();
		// ErrorLog takes the server URL from this system property, so the form posts to the
		// receiver created above.
		System.setProperty("andcad.crashReportUrl", receiver.url());
		try {
			ErrorLog form = Robolectric.buildActivity(ErrorLog.class, new Intent(context, ErrorLog.class)).setup().get();
			((EditText) form.findViewById(R.id.txtMessage)).setText("drew a circle");
			((EditText) form.findViewById(R.id.txtEmail)).setText("me@example.org");
			form.findViewById(R.id.btnSend).performClick();

			// Exactly one post is expected; each report maps the posted field names to their
			// values.
			List<Map<String, String>> reports = receiver.reports();
			assertEquals(1, reports.size());
			Map<String, String> f = reports.get(0);
			assertEquals(Build.MANUFACTURER, f.get("mfg"));
			assertEquals(Build.MODEL, f.get("model"));
			assertEquals(Build.VERSION.RELEASE, f.get("version"));
			assertEquals("java.lang.IllegalStateException: boom", f.get("stack"));
			assertEquals("drew a circle", f.get("userinfo"));
			assertEquals("me@example.org", f.get("email"));
			// Same text as the About screen: appName and version joined by one space.
			assertEquals(context.getString(R.string.appName) + " " + context.getString(R.string.version), f.get("application"));
			assertNull(shadowOf(nm).getNotification(1));
			assertTrue(form.isFinishing());
		} finally {
			// Runs even when an assertion fails, so neither the property nor the receiver outlives
			// this test.
			System.clearProperty("andcad.crashReportUrl");
			receiver.stop();
		}
	}
}
