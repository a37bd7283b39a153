package net.mitatia.andcad_lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**The Layer Set Dialog provides an interface that is a little complex
 * So it has its own little class. Displays the new layer set type. Returns:
 * 1. Simple Color Set
 * 2. Empty Layer Set
 * 3. Custom Layer Set
 */

public class LayerSetDialog extends Activity implements View.OnClickListener {
	
	// Displays the help text when a help button is pressed
	private TextView helpText;
	
	/**Process the input from the user to the layer dialog*/
	@Override
	public void onClick(View v) {
	
		// Result codes 1, 2 and 3 stand for the simple, empty and custom sets, as listed in the
		// class comment.
		if (v.getId()==R.id.btnSimple) {
			setResult(DrawingSettings.SIMPLE_LAYERS);
			finish();
		} else if (v.getId()==R.id.btnEmpty) {
			setResult(DrawingSettings.EMPTY_LAYERS);
			finish();
		} else if (v.getId()==R.id.btnCustom) {
			setResult(DrawingSettings.CUSTOM_LAYERS);
			finish();
		} else if (v.getId()==R.id.btnEdit) {
			// Opens the manager on the template file without waiting for a result, so this dialog
			// stays open underneath it.
			Intent intent=new Intent(this, LayerManager.class);
			intent.putExtra("EDIT", true);
			intent.putExtra("SAVE_TEMPLATE", true);
			startActivity(intent);
		} else if (v.getId()==R.id.btnHelpSimple) {
			// The help buttons only change the text and never close the dialog.
			helpText.setText("Provides a simple color wheel allowing you to draw in different colors." +
					" You do not have the ability to change the visibility, line widths, or naming of layers if you" +
					" use this option.");
		} else if (v.getId()==R.id.btnHelpEmpty) {
			helpText.setText("Creates a default white layer '0' and allows you to customize the layers to your" +
					" needs. Provides visibility, line width, and naming capabilities. This option will be most familiar" +
					" to CAD users.");
		} else if (v.getId()==R.id.btnHelpCustom) {
			helpText.setText("All the options from the empty set, but creates a set of default layers based on" +
					" a template you can change with the edit button. By default, the custom set starts with only a '0' layer.");
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_set_dialog);
		
		// Capture user input via button clicks
		findViewById(R.id.btnSimple).setOnClickListener(this);
		findViewById(R.id.btnEmpty).setOnClickListener(this);
		findViewById(R.id.btnCustom).setOnClickListener(this);
		findViewById(R.id.btnEdit).setOnClickListener(this);
		findViewById(R.id.btnHelpSimple).setOnClickListener(this);
		findViewById(R.id.btnHelpEmpty).setOnClickListener(this);
		findViewById(R.id.btnHelpCustom).setOnClickListener(this);
		helpText=(TextView)findViewById(R.id.txtHelp);
		
	}
	
	/**Cancel closes the dialog*/
	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		
	    // Back returns 1, the same code as choosing the simple color set, so backing out picks
	    // that set.
	    if (keyCode==KeyEvent.KEYCODE_BACK) {
    		setResult(DrawingSettings.SIMPLE_LAYERS);
    		finish();
    		return true;
    	} else
    		return super.onKeyDown(keyCode, event);
		
	}
	
	
}
