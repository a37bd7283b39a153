/*
 * Handles the four buttons of the error report screen: closing it, dismissing the error
 * notification, opening a preview copy of the screen, and posting the report as a form to a
 * crash-report server. The listener keeps the ErrorLog activity and reads its device fields, stack
 * trace and two text fields only at click time, so those must be set before Submit is pressed.
 * Only a reply with a 2xx status dismisses the notification and closes the screen.
 */
package net.mitatia.andcad_lite;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Error Report Listener to handle button clicks for creating and submitting an error report
 */
final class ErrorReportListener implements View.OnClickListener {
	
	/**
	 * Activity that owns the buttons; it supplies the views, the notification service and the
	 * report fields.
	 */
	private ErrorLog errorLog;
	
	ErrorReportListener(ErrorLog errorLog){
		this.errorLog = errorLog;
	}
	
	@Override
	public final void onClick(View view) {
		// The clicked view's id picks the branch; a view with none of the four ids does nothing.
		if(view.getId()==R.id.btnClose){
			//"Close"
			this.errorLog.finish();
		}else if(view.getId()==R.id.btnCancel){
			//"Cancel"
			NotificationManager notificationManager = (NotificationManager) this.errorLog.getSystemService(Context.NOTIFICATION_SERVICE);
			// Notification id 1 is the same id that Submit clears after a successful post.
			notificationManager.cancel(1);
			this.errorLog.finish();
		}else if(view.getId()==R.id.btnPreview){
			//"Preview"
			Intent preview = new Intent(this.errorLog.getBaseContext(), ErrorLog.class);
			// The new activity gets the same stack trace plus the preview layout id, and this
			// screen is not finished, so it stays beneath the preview.
			preview.putExtra("STACKTRACE", this.errorLog.stackTrace);
			preview.putExtra("LAYOUT_ID", R.layout.error_log_preview);
			this.errorLog.startActivity(preview);
		}else if(view.getId()==R.id.btnSend){
			//"Submit"
			EditText messageField = (EditText)this.errorLog.findViewById(R.id.txtMessage);
			EditText emailField = (EditText)this.errorLog.findViewById(R.id.txtEmail);
		    
			// Empty fields are sent as empty strings; nothing is checked.
			String userMessage = messageField.getText().toString();
			String userReplyTo = emailField.getText().toString();
		    
	    	Context ctx = this.errorLog.getBaseContext();

	    	// A fresh client for each submit; the finally block shuts down its connection manager
	    	// on every exit, early returns included.
	    	HttpClient httpclient = new DefaultHttpClient();
	    	try {
	    		// The endpoint can be overridden by the andcad.crashReportUrl system property;
	    		// otherwise the built-in default is used.
	    		HttpPost httppost = new HttpPost(System.getProperty("andcad.crashReportUrl", "https://crash-reports.example/android/crash_report.php"));
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    		nameValuePairs.add(new BasicNameValuePair("mfg" , this.errorLog.manufacturer));
	    		nameValuePairs.add(new BasicNameValuePair("model" , this.errorLog.model));
	    		nameValuePairs.add(new BasicNameValuePair("version" , this.errorLog.androidVersion));
	    		nameValuePairs.add(new BasicNameValuePair("stack" , this.errorLog.stackTrace));
	    		nameValuePairs.add(new BasicNameValuePair("userinfo" , userMessage));
	    		nameValuePairs.add(new BasicNameValuePair("email" , userReplyTo));
	    		nameValuePairs.add(new BasicNameValuePair("application" , ctx.getResources().getString(R.string.appName) + " " + ctx.getResources().getString(R.string.version)));
	    		nameValuePairs.add(new BasicNameValuePair("s3CR3t" , "YOUR_CRASH_REPORT_SECRET"));
	    		// Form fields are URL-encoded as UTF-8, so non-ASCII text in the message is kept.
	    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
	    		
	    		// A failed post or a server error returns here, so the notification stays and the
	    		// form stays open for another try.
	    		if (httpclient.execute(httppost).getStatusLine().getStatusCode() / 100 != 2) return;
	    	} catch (ClientProtocolException e) { return; }
	    	catch (IOException e) { return; }
	    	finally { httpclient.getConnectionManager().shutdown(); }
	    	
	    	// Reached only when the status divided by 100 is 2, e.g. 200 or 204; every other
	    	// outcome returned above.
	    	NotificationManager notificationManager = (NotificationManager) this.errorLog.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
			this.errorLog.finish();
		    
		}
	}
    
}
