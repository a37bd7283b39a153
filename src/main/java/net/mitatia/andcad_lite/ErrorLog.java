package net.mitatia.andcad_lite;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * This is a basic Activity that is shown to the user after the application crashes. It
 * allows them to preview the error and send the error report. The
 * stacktrace of the error is catpured automatically and is displayed in the error log
 * preview dialog.
 * 
 */
public class ErrorLog extends Activity  {
	
	/**
	 * Set in onCreate from the "STACKTRACE" entry of "ERROR_LOGGER". It is empty when nothing was
	 * stored.
	 */
	String stackTrace;
	String manufacturer;
	String model;
	String androidVersion;
	/**
	 * One listener serves the buttons of both the prompt and the preview layouts.
	 */
	private View.OnClickListener buttonListener = new ErrorReportListener(this);
	private int layoutId;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("ERROR_LOGGER", MODE_PRIVATE);
		stackTrace = prefs.getString("STACKTRACE", "");
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		androidVersion = Build.VERSION.RELEASE;
		// This activity shows either the prompt or the preview, chosen by LAYOUT_ID. Only the
		// chosen layout's views exist, hence the branches below.
		layoutId = getIntent().getIntExtra("LAYOUT_ID", R.layout.error_log);
		setContentView(layoutId);
		
		if (layoutId == R.layout.error_log) {
			
			findViewById(R.id.btnCancel).setOnClickListener(buttonListener);
			findViewById(R.id.btnPreview).setOnClickListener(buttonListener);
			findViewById(R.id.btnSend).setOnClickListener(buttonListener);
			
		} else if (layoutId == R.layout.error_log_preview) {
			
			TextView previewText = (TextView)findViewById(R.id.txtPreview);
			previewText.setText(manufacturer + " - " + model + " - " + androidVersion + "\n\n" + stackTrace);
			
			findViewById(R.id.btnClose).setOnClickListener(buttonListener);
		}
	}
	
	
}
