/*
 * Edits one drawing layer's name, line width, line type and color, loading the starting values in
 * onCreate and returning the edited values on save. In normal mode the values are read from and
 * written to the "DRAWING_SETTINGS" preferences under keys suffixed with the layer index. In
 * template mode the preferences are left untouched and values travel only through intents. Tapping
 * the color swatch opens ToolSettings with request code 100, and its reply updates the swatch in
 * onActivityResult.
 */
package net.mitatia.andcad_lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Dialog form that allows editing a layers color, thickness, name and line-type.
 * 
 *
 */
public class LayerEditor extends Activity implements View.OnClickListener {
	/**
	 * Layer index appended to every preference key; -1 when the launching intent gives none, and 0
	 * locks the name field.
	 */
	private int layerId;
	private SharedPreferences prefs;
	private Spinner lineTypeSpinner;
	private EditText nameField;
	private EditText widthField;
	private ImageView colorView;
	/**
	 * Palette index rather than a color value; it is turned into a displayable color through
	 * palette.fillPaint.
	 */
	private int selectedColor;
	private PaintPalette palette;
	private boolean saveAsTemplate;
		
    /**
     * {@inheritDoc}
     */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles selecting a color.
        if ((requestCode == 100) && (resultCode == 100)) {
        	// Falls back to index 1 if the color picker returns no index.
        	selectedColor = data.getIntExtra("COLOR_INDEX", 1);
        	colorView.setBackgroundColor(palette.fillPaint(selectedColor).getColor());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void onClick(View v) 
	{
		if (v.getId() == R.id.btnCancel) {
			finish();
		} else if (v.getId() == R.id.btnSave) {
			boolean nameValid = true;
			// When more than one layer exists, the name must not be blank
			// and must differ from the names of all other layers.
			String newName = nameField.getText().toString();
			int layerCount = prefs.getInt("LAYER_COUNT", 0);
			// With one layer or fewer, any name passes, even a blank one.
			if (layerCount > 1) {
				nameValid = false;
				if (newName.length() == 0) {
					Toast.makeText(this, "Layer names cannot be blank.", 3000).show(); 
				} else {
					// ensure unique layer name (case insensitive)
					boolean unique = true;
					// Compares against every other layer index without case. For example, with
					// LAYER_COUNT 3 and layerId 1, layers 0 and 2 are checked, and "walls" clashes
					// with "Walls".
					for(int i = 0; i < layerCount; i++) {
						if (i != layerId) {
							// skip check against self
							String name = prefs.getString("LAYER_NAME" + i, "WTF");
							if (newName.toLowerCase().compareTo(name.toLowerCase()) == 0) {
								unique = false;
								Toast.makeText(this, "Layer names must be unique.", 3000).show(); 
								break;
							}
						}
					}
					if (unique) { nameValid = true; }
				}
			}
			if (nameValid) {
				boolean widthValid = false;
				if (widthField.getText().toString().length() > 0) {
					float width = 0;
					try {
						width = Float.parseFloat(widthField.getText().toString());
					} catch (NumberFormatException e) {
						// Text such as a lone "." or "-" is refused like a width below 0.5.
					}
					if (width < 0.5f) {
						Toast.makeText(this, "Line Thickness must be 0.5 or greater.", 3000).show(); 
					} else {
						widthValid = true;
					}
				} else {
					Toast.makeText(this, "Line Thickness value cannot be blank.", 3000).show();
				}
				// widthValid is only set after a successful parse, so the later Float.parseFloat
				// calls cannot throw.
				if (widthValid) {
					// update the preferences
					if (layerId >= 0 && saveAsTemplate == false) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("LAYER_NAME" + layerId, nameField.getText().toString());
						editor.putFloat("LAYER_WIDTH" + layerId, Float.parseFloat(widthField.getText().toString()));
						editor.putInt("LAYER_LINETYPE" + layerId, lineTypeSpinner.getSelectedItemPosition());
						editor.putInt("LAYER_COLOR" + layerId, selectedColor);
						editor.commit();
					}
					Intent result =  new Intent();
					// put the new values in the intent
					result.putExtra("NAME", nameField.getText().toString());
					result.putExtra("WIDTH", Float.parseFloat(widthField.getText().toString()));
					result.putExtra("LINETYPE", lineTypeSpinner.getSelectedItemPosition());
					result.putExtra("COLOR", selectedColor);
					result.putExtra("LAYERID", layerId);
					// Result code 1 marks a save; Cancel finishes without setting a result.
					setResult(1, result);
					finish();
				}
			}
		} else if (v.getId() == R.id.imgColor) {
			Intent colorIntent = new Intent(this, ToolSettings.class);
	    	colorIntent.putExtra("LAYOUT_ID", R.layout.color_wheel);
	    	colorIntent.putExtra("IS_SIMPLE", false);
	    	// Request code 100 is matched in onActivityResult, which also requires the picker to
	    	// answer with result code 100.
	    	startActivityForResult(colorIntent, 100);
		}
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_editor);
		// Get the layer id, or set it to an invalid value(-1), which really shouldn't happen...
		saveAsTemplate = getIntent().getBooleanExtra("SAVE_TEMPLATE", false); // Save Template mode
		// With -1, normal mode reads keys such as "LAYER_NAME-1", which fall back to the defaults
		// below.
		layerId = getIntent().getIntExtra("LAYERID", -1);
		palette = new PaintPalette();
		prefs = getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE);
		lineTypeSpinner = (Spinner)findViewById(R.id.cmbLineType);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.LineTypes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lineTypeSpinner.setAdapter(adapter);
		nameField = (EditText)findViewById(R.id.txtName);
		widthField = (EditText)findViewById(R.id.txtWidth);
		colorView = (ImageView)findViewById(R.id.imgColor);
		colorView.setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		int lineType = 0;
		String name = "";
		float width = 0;
		
		if (saveAsTemplate) {
			lineType = getIntent().getIntExtra("LINETYPE", 0);
			name = getIntent().getStringExtra("NAME");
			if (name == null) { name = ""; }
			width = getIntent().getFloatExtra("WIDTH", 1.0f);
			selectedColor = getIntent().getIntExtra("COLOR", 1);
		} else {
			lineType = prefs.getInt("LAYER_LINETYPE" + layerId, 0);
			name = prefs.getString("LAYER_NAME" + layerId, "");
			width = prefs.getFloat("LAYER_WIDTH" + layerId, 1);
			selectedColor = prefs.getInt("LAYER_COLOR" + layerId, 1);
		}
		lineTypeSpinner.setSelection(lineType);
		nameField.setText(name);
		// A stored width of 1 is shown as "1.0".
		widthField.setText(String.valueOf(width));
		colorView.setBackgroundColor(palette.fillPaint(selectedColor).getColor());
		// Layer 0 and layers named IMAGE or CAMERA IMAGE (any case) cannot be renamed, so focus
		// goes straight to the width field.
		if (layerId == 0 || name.compareToIgnoreCase("IMAGE") == 0 || name.compareToIgnoreCase("CAMERA IMAGE") == 0) {
			nameField.setEnabled(false);
			nameField.setFocusable(false);
			widthField.requestFocus();
		}
	}
	
	
}
