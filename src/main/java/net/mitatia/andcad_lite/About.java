package net.mitatia.andcad_lite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the application's name and version. Opened by the about tool and menu item.
 */
public class About extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView aboutText = new TextView(this);
		aboutText.setText(getString(R.string.appName) + " " + getString(R.string.version));
		setContentView(aboutText);
	}
}
