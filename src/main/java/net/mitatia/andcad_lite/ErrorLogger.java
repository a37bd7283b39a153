/*
 * Records a crash before the process dies. Once init installs the singleton as the default
 * uncaught-exception handler, any uncaught throwable is handled in four steps: its stack trace is
 * stored in private SharedPreferences, a notification is raised that opens the ErrorLog activity,
 * the drawing registered through setDwgData is asked to save a recovery copy, and the exception is
 * passed to the handler that was installed before. init must run before any crash reaches
 * uncaughtException, since that method reads the context stored there.
 */
package net.mitatia.andcad_lite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;

// Custom application error logger
public class ErrorLogger implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;
	private static ErrorLogger	mInstanceSingleton;
	private Context mContext;
	private Game dwgData;

	// singleton implementation
	public static ErrorLogger getInstance() {
		if( mInstanceSingleton == null) mInstanceSingleton = new ErrorLogger();
		return mInstanceSingleton;
	}

	// request default uncaught exception handler, set custom exception handler
	public void init(Context context) {
        // The previous handler is kept so the platform's usual crash handling still runs at the
        // end of uncaughtException.
        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context;
    }
	
	public void setDwgData(Game data) {
		this.dwgData = data;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final StringWriter result = new StringWriter();
	    final PrintWriter printWriter = new PrintWriter(result);
	    e.printStackTrace(printWriter);
	    String stacktrace = result.toString();

		SharedPreferences prefs = mContext.getSharedPreferences("ERROR_LOGGER", Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("STACKTRACE", stacktrace);
    	// commit writes synchronously, so the trace is on disk before the process is torn down.
    	editor.commit();
    	
    	// display error notification in taskbar
    	NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    	Notification notification = new Notification(R.drawable.error, "AndCAD has encountered an error", System.currentTimeMillis());
    	Intent errorLogIntent = new Intent(mContext, ErrorLog.class);
    	PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, errorLogIntent, 0);
    	// The notification is dismissed once it is tapped.
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	notification.setLatestEventInfo(mContext, "AndCAD Error", "Click to submit error log to developer", pendingIntent);
    	// Id 1 means a later crash replaces the earlier notification instead of adding another.
    	notificationManager.notify(1, notification);

    	// save recovery file
		boolean didWrite = false;
		// With no drawing registered, didWrite stays false, so Prefs is told that no recovery file
		// is available.
		if (dwgData != null) didWrite = dwgData.saveRecoveryCopy();
    	Prefs.setRecoveryFileAvailable(mContext, didWrite);
    	
    	// pass exception along
        mDefaultExceptionHandler.uncaughtException(t, e);
	}
}
