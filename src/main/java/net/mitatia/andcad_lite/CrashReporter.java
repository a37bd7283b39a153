package net.mitatia.andcad_lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash reporter catches unhandled errors, stores the stack trace and posts a notification that opens the error log.
 *
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * The handler that was active when install ran; every crash is passed on to it.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashReporter instance;
	private Context context;
	private Game game;
	
	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}
	
	/**
	 * A second call keeps the handler captured by the first, so crashes still reach the platform's
	 * handler, and only takes the new context.
	 */
	public final void install(Context context) {
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		this.context = context;
	}
	
	public final void setGame(Game game) {
		this.game = game;
	}

	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		StringWriter result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		
		SharedPreferences errorPrefs = context.getSharedPreferences("ERROR_LOGGER", Context.MODE_PRIVATE);
		SharedPreferences.Editor errorEditor = errorPrefs.edit();
		errorEditor.putString("STACKTRACE", stacktrace);
		// Synchronous commit so the trace reaches disk before the process ends.
		errorEditor.commit();
		
		final NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Notification notification = new Notification(R.drawable.error, "AndCAD has encountered an error", System.currentTimeMillis());	

		Intent errorLogIntent = new Intent(context, ErrorLog.class);
		PendingIntent errorLogPendingIntent = PendingIntent.getActivity(context, 0, errorLogIntent, 0);
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(context, "AndCAD Error", "Click to submit error log to developer", errorLogPendingIntent);
		
		notifyMgr.notify(1, notification);

		// record whether the recovery file was written
		boolean recoverySaved = false;
		
		// Without setGame, no recovery file is reported.
		if (game != null) {
			recoverySaved = game.saveRecoveryCopy();
		}
		
		Prefs.setRecoveryFileAvailable(context, recoverySaved);
		
		// Must stay last: the previous handler normally ends the process, so later work would not
		// run.
		defaultHandler.uncaughtException(t, e);
	}
}
