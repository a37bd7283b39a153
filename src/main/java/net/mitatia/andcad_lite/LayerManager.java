/*
 * Shows the drawing's layers as table rows and lets the user add, edit, select, hide and delete
 * them, storing the result either in a layer template file or in the DRAWING_SETTINGS preferences,
 * depending on the SAVE_TEMPLATE launch extra. Each row holds an edit icon, a name label, a
 * visibility icon and a delete icon, and each view's id encodes both its role and its layer index.
 * Adding and editing go through LayerEditor with request code 1, and onActivityResult applies the
 * returned values to the rows and to the active store. onCreate must fix the mode and build the
 * palette, table and layout params before loadLayers builds the rows.
 */
package net.mitatia.andcad_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * onClick decodes row clicks by view-id range: 1000+i is row i's edit icon, 2000+i its label,
 * 3000+i its visibility icon and 4000+i its delete icon. For example, id 3002 is the visibility
 * icon of layer 2.
 */
public class LayerManager extends Activity implements View.OnClickListener {
	
	// State about the app
	private SharedPreferences settings;
	/**
	 * Only created in settings mode, so every use of it sits behind a !saveTemplate branch or its
	 * else branch.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Turns a stored layer colour index into the paint whose colour is given to the label text.
	 */
	private PaintPalette palette;
	private boolean saveTemplate;
	/**
	 * Only loaded in template mode; in settings mode it stays null and only the preferences are
	 * used.
	 */
	private LayerTable layerTemplate;
	
	private TableLayout layerTable;
	private TableLayout.LayoutParams tableParams;
	private TableRow.LayoutParams rowParams;
	
	// Layer tracking variables
	private int layerCount;
	/**
	 * The five row lists run in parallel, and index i in each holds the views for layer i.
	 */
	ArrayList layerRows;
	private ArrayList editIcons;
	private ArrayList layerLabels;
	private ArrayList visibleIcons;
	private ArrayList deleteIcons;
	/**
	 * Kept on the activity after onClick returns, so it is still set when the delete confirmation
	 * dialog's listener runs later.
	 */
	int selectedLayer;
	
	// Asks for confirmation before deleting a layer
	private DialogInterface.OnClickListener deleteListener = new LayerHideListener(LayerManager.this); 
	
	/**
	 * Appends one row at index layerCount, built the same way as in loadLayers but with no
	 * current-layer marker, with the visibility icon always on and never hidden as erased. With
	 * three existing layers, the new row gets ids 1003, 2003, 3003 and 4003.
	 */
	private void addLayer(String name, int color) {
		
		layerRows.add(new TableRow(this));
		// get(layerCount) only finds the new view because every list held exactly layerCount
		// entries before this add.
		editIcons.add(new ImageView(this));
		((ImageView)editIcons.get(layerCount)).setImageDrawable
			(getResources().getDrawable(R.drawable.edit));
		((ImageView)editIcons.get(layerCount)).setId(layerCount+1000);
		((ImageView)editIcons.get(layerCount)).setOnClickListener(this);
		((TableRow)layerRows.get(layerCount)).addView
			((ImageView)editIcons.get(layerCount), rowParams);
		
		// Build the labels for the layers with a selection box around it.
		layerLabels.add(new TextView(this));
		((TextView)layerLabels.get(layerCount)).setText(name);
		((TextView)layerLabels.get(layerCount)).setBackgroundDrawable(
			getResources().getDrawable(R.drawable.textbox_disabled));
		((TextView)layerLabels.get(layerCount)).setId(layerCount+2000);
		((TextView)layerLabels.get(layerCount)).setTextColor(palette.fillPaint(color).getColor());
		((TextView)layerLabels.get(layerCount)).setOnClickListener(this);
		((TextView)layerLabels.get(layerCount)).setTextSize(16);
		((TableRow)layerRows.get(layerCount)).addView
			((TextView)layerLabels.get(layerCount), rowParams);		
	
		// Create the visibility icons
		this.visibleIcons.add(new ImageView(this));
		((ImageView)visibleIcons.get(layerCount)).setImageDrawable
		(getResources().getDrawable(R.drawable.lay_visible_on));
		((ImageView)visibleIcons.get(layerCount)).setId(layerCount+3000);
		((ImageView)visibleIcons.get(layerCount)).setOnClickListener(this);
		((TableRow)layerRows.get(layerCount)).addView
			((ImageView)visibleIcons.get(layerCount), rowParams);
		
		// Create the delete icons
		deleteIcons.add(new ImageView(this));
		((ImageView)deleteIcons.get(layerCount)).setImageDrawable
		(getResources().getDrawable(R.drawable.lay_delete));
		((ImageView)deleteIcons.get(layerCount)).setId(layerCount+4000);
		((ImageView)deleteIcons.get(layerCount)).setOnClickListener(this);
		((TableRow)layerRows.get(layerCount)).addView
			((ImageView)deleteIcons.get(layerCount), rowParams);	
		layerTable.addView((TableRow)layerRows.get(layerCount), tableParams);
		
		// Moves the index on, so the next row, and the next preference keys written in
		// onActivityResult, use the following slot.
		layerCount++;
		
	}
	
	/**Applies the result returned by the layer editor*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only a result of 1 for request 1 counts as a saved edit. Any other result, such as the
		// editor being cancelled, changes nothing.
		if (saveTemplate) {
			if (requestCode==1 && resultCode==1 && data!=null) {
				// A LAYERID of -1, or no LAYERID at all given the -1 default, means the editor was
				// opened from the Add button.
				if (data.getIntExtra("LAYERID", -1)>=0) {
					
					// Update the label of the edited layer
					((TextView)layerLabels.get(data.getIntExtra("LAYERID", 0))).setText(
							data.getStringExtra("NAME"));
					
					((TextView)layerLabels.get(data.getIntExtra("LAYERID", 0)))
						.setTextColor(palette.fillPaint(data.getIntExtra("COLOR", 1)).getColor());
					
					layerTemplate.setColor(data.getIntExtra("LAYERID", 0), data.getIntExtra("COLOR", 1));
					// renameLayer is keyed by the old name, so the current name is fetched by
					// index before the new one replaces it.
					layerTemplate.renameLayer(layerTemplate.getName(data.getIntExtra("LAYERID", 0)),
							data.getStringExtra("NAME"));
					layerTemplate.setWidth(data.getIntExtra("LAYERID", 0), data.getFloatExtra("WIDTH", 1.0f));
					layerTemplate.setLineType(data.getIntExtra("LAYERID",  0), data.getIntExtra("LINETYPE", 0));
					
				} else {
					
					// The new layer goes into the template and then gets its own row. The row
					// takes index layerCount, which loadLayers started from the template's count.
					layerTemplate.addLayer(data.getStringExtra("NAME"), data.getIntExtra("COLOR", 1), data.getFloatExtra("WIDTH", 1.0f),
							true, data.getIntExtra("LINETYPE", 0));
					addLayer(data.getStringExtra("NAME"), data.getIntExtra("COLOR", 1));
				
				}
				LayerTable.clearSettings(this);
			}
		} else {
			if (requestCode==1 && resultCode==1 && data!=null) {
				if (data.getIntExtra("LAYERID", -1)>=0) {
					
					// Update the label of the edited layer
					// The current layer marker has to be appended again
					String oldName=((TextView)layerLabels.get(data.getIntExtra("LAYERID", 0))).getText().toString();
					// In settings mode the current layer's label ends in " *", so the marker is
					// noted here and appended again after the rename. For example, "Walls *"
					// renamed to Doors shows "Doors *".
					boolean wasCurrent=false;
					if (oldName.endsWith(" *"))
						wasCurrent=true;
					((TextView)layerLabels.get(data.getIntExtra("LAYERID", 0))).setText(
							data.getStringExtra("NAME"));
					if (wasCurrent)
						((TextView)layerLabels.get(data.getIntExtra("LAYERID", 0))).append(" *");	
					((TextView)layerLabels.get(data.getIntExtra("LAYERID", 0)))
						.setTextColor(palette.fillPaint(data.getIntExtra("COLOR", 1)).getColor());
				} else {
					
					// The keys use layerCount before addLayer raises it. With three stored layers,
					// the new one is written as LAYER_NAME3, LAYER_COLOR3 and so on. LAYER_COUNT
					// itself is only stored by Save or by picking a current layer.
					editor.putString("LAYER_NAME" + layerCount, data.getStringExtra("NAME"));
					editor.putInt("LAYER_COLOR" + layerCount, data.getIntExtra("COLOR", 1));
					editor.putInt("LAYER_LINETYPE" + layerCount, data.getIntExtra("LINETYPE", 0));
					editor.putFloat("LAYER_WIDTH" + layerCount, data.getFloatExtra("WIDTH", 1.0f));
					editor.commit();
					
					// Now add a row for it
					addLayer(data.getStringExtra("NAME"), data.getIntExtra("COLOR", 1));
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**Handles the buttons and the icons of the layer rows*/
	@Override
	public void onClick(View v) {

		if (v.getId()==R.id.btnAdd) {
			// The template is saved before LayerEditor starts, in the same way as before editing a
			// row.
			if (saveTemplate)
				layerTemplate.save(this, true);
			Intent newLayer = new Intent(this, LayerEditor.class);
			newLayer.putExtra("LAYERID", -1);
			newLayer.putExtra("SAVE_TEMPLATE", saveTemplate);
			startActivityForResult(newLayer, 1);
		} else if (v.getId()==R.id.btnSave) {
			if (saveTemplate) {
				// In template mode Save writes the serialized table to the template file. In
				// settings mode it stores LAYER_ACTION 1 and the row count, which includes any
				// layers added in this session.
				DxfFile.writeTextFile("Android/data/net.mitatia.andcad/layerTemplate.cfg", layerTemplate.serialize());
			} else {
				editor.putInt("LAYER_ACTION", 1);
				editor.putInt("LAYER_COUNT", layerCount);
				editor.putInt("SETTING_STATUS", DrawingSettings.UPDATED_SETTINGS);
				editor.commit();
			}
			setResult(1);
			finish();
		} else if (v.getId()==R.id.btnCancel) {
			// Cancel stores LAYER_ACTION -1 but does not undo earlier commits. Visibility toggles
			// and new layer keys already written stay in the preferences.
			if (!saveTemplate) {
				editor.putInt("LAYER_ACTION", -1);
				editor.putInt("SETTING_STATUS", DrawingSettings.UPDATED_SETTINGS);
				editor.commit();
			}
			setResult(-1);
			finish();
		} else if (v.getId()>=1000 && v.getId()<2000) {
			
			// This is edit icon for the layer X
			int layer=v.getId()-1000;
			
			// Create a Layer Editor Intent
			Intent editLayer = new Intent(this, LayerEditor.class);
			// In settings mode only the index is passed. In template mode the layer's current
			// values go along so the editor can show them.
			editLayer.putExtra("LAYERID", layer);
			if (saveTemplate) {
				layerTemplate.save(this, true);
				
				// Load all the variables
				editLayer.putExtra("SAVE_TEMPLATE", true);
				editLayer.putExtra("NAME", layerTemplate.getName(layer));
				editLayer.putExtra("COLOR", layerTemplate.getColor(layer));
				editLayer.putExtra("LINETYPE", layerTemplate.getLineType(layer));
				editLayer.putExtra("WIDTH", layerTemplate.getWidth(layer));
			}
			startActivityForResult(editLayer, 1);
			
		} else if (v.getId()>=2000 && v.getId()<3000) {
			
			// Picking a label only does something in settings mode. There it makes that layer
			// current by writing CURRENT_COLOR and then closes the manager, but only if the layer
			// is visible.
			if (!saveTemplate) {
				// This is the label for layer X.
				int layer=v.getId()-2000;
				boolean visible = settings.getBoolean("LAYER_VISIBLE"+layer, true);
				
				if (visible) {
					
					// Set drawing color to this layer
					editor.putInt("CURRENT_COLOR", layer);
					editor.putInt("LAYER_ACTION", 1);
					editor.putInt("LAYER_COUNT", layerCount);
					editor.putInt("SETTING_STATUS", DrawingSettings.UPDATED_SETTINGS);
					editor.commit();
					
					// Return back to main menu
					setResult(1);
					finish();
				} else
					Toast.makeText(this, "Current layer must be visible", 3000).show();
			}
			
		} else if (v.getId()>=3000 && v.getId()<4000) {	
			
			// This is the visibility icon for Layer X
			int layer=v.getId()-3000;
			// The two modes guard different layers. The template never lets layer 0 be hidden,
			// while the settings store never lets the current layer be hidden.
			if (saveTemplate) {
				
				// Layer 0 can't be turned off
				if (layer>0) {
					
					if (layerTemplate.isVisible(layer)) {
						
						// Turn off layer
						layerTemplate.setVisible(layer, false);
						((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.lay_visible_off));
					} else {
						
						// Turn on layer
						layerTemplate.setVisible(layer, true);
						((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.lay_visible_on));
					}
				} else 
					Toast.makeText(this, "'0' layer cannot be turned off in the template", 3000).show();
			} else {		
				// Current layer cannot be turned off.
				if (layer!=settings.getInt("CURRENT_COLOR", 0)) {
					// A layer with no stored LAYER_VISIBLE entry counts as visible, so the first
					// press hides it.
					boolean visible = settings.getBoolean("LAYER_VISIBLE"+layer, true);
					if (visible) {
						
						// Turn off layer
						editor.putBoolean("LAYER_VISIBLE"+layer, false);
						((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.lay_visible_off));
					} else {
						
						// Turn on layer
						editor.putBoolean("LAYER_VISIBLE"+layer, true);
						((ImageView)v).setImageDrawable(getResources().getDrawable(R.drawable.lay_visible_on));
					}
					// Committed at once, so the change holds even if the user then presses Cancel.
					editor.commit();
				} else 
					Toast.makeText(this, "Current layer cannot be turned off", 3000).show();
			}
			
		} else if (v.getId()>=4000) {
			
			// This is the delete icon for layer X
			selectedLayer=v.getId()-4000;
			
			// Can't delete layer 0
			if (selectedLayer>0) {
				// A template layer is marked erased and hidden straight away, with no
				// confirmation. Its row stays in the lists, so the ids of later rows still line up
				// with their indices.
				if (saveTemplate) {
					layerTemplate.markErased(selectedLayer);
					((TableRow)layerRows.get(selectedLayer)).setVisibility(View.GONE);
				} else if (selectedLayer!=settings.getInt("CURRENT_COLOR", 0)) {
					 
					// In settings mode the delete is only confirmed through this dialog. The
					// message ends with the layer's label text, including any " *" marker.
					AlertDialog.Builder warning=new AlertDialog.Builder(this);
					warning.setIcon(getResources().getDrawable(R.drawable.question));
					warning.setTitle(getResources().getString(R.string.CONFIRM_LAYER_DELETE_TITLE));
					warning.setMessage(getResources().getString(R.string.CONFIRM_LAYER_DELETE_MESSAGE)+
							((TextView)layerLabels.get(selectedLayer)).getText().toString());
					warning.setNegativeButton((getResources().getString(R.string.NO)), null);
					warning.setPositiveButton(getResources().getString(R.string.YES), deleteListener);
					warning.create().show();
					
				} else 
					Toast.makeText(this, "Current layer cannot be deleted", 3000).show();
			} else 
				Toast.makeText(this, "The '0' layer cannot be deleted", 3000).show();
		}
		 
	}
	
	/**
	 * The window feature is requested before setContentView, which Android requires. The table
	 * params are also built before loadLayers, because every row uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_manager);
		
		// Add listeners to buttons
		findViewById(R.id.btnCancel).setOnClickListener(this);
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		
		// We need the paint pallet
		palette=new PaintPalette();		
		layerTable=(TableLayout)findViewById(R.id.tblLayers);
		tableParams=new TableLayout.LayoutParams
				(TableLayout.LayoutParams.MATCH_PARENT, 
						TableLayout.LayoutParams.WRAP_CONTENT);
		rowParams=new TableRow.LayoutParams
				(TableRow.LayoutParams.WRAP_CONTENT, 
						TableRow.LayoutParams.WRAP_CONTENT); 
		
		Intent launchIntent=getIntent();
		saveTemplate=launchIntent.getBooleanExtra("SAVE_TEMPLATE", false);
		
		if (saveTemplate) {
			// If the template file cannot be read, an empty LayerTable is used in its place.
			layerTemplate=DxfFile.readLayers("Android/data/net.mitatia.andcad/layerTemplate.cfg");
			if (layerTemplate==null)
				layerTemplate=new LayerTable();
			layerTemplate.simple=false;
		} else {
			
			// Setup reference to settings for app parameters
			settings=getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE);
			// Edits go through this one editor and become visible to other readers of
			// DRAWING_SETTINGS only on commit.
			editor=settings.edit();
		}
		// Read previous settings
		loadLayers();
		
	}
	
	/**Loads the stored layers into the manager*/
	private void loadLayers() {
		
		// Rebuilds every row from the active store. The row lists are replaced, so each later
		// index refers to the rows made here.
		boolean visible;
		int color;
		String name;
		boolean erased;
		int currentLayer;
		
		// These must always be loaded
		if (saveTemplate) {
			layerCount=layerTemplate.getCount();
			// Template mode has no current layer, and -1 never matches a row index, so no label
			// gets the " *" marker.
			currentLayer=-1;
		} else {
			
			layerCount=settings.getInt("LAYER_COUNT", 0);
			currentLayer=settings.getInt("LAYER_CURRENT", 0);
		}
		// Create the lists holding the views of each row, even with no layers, as addLayer appends
		// to them
		editIcons=new ArrayList();
		layerLabels=new ArrayList();
		visibleIcons=new ArrayList();
		deleteIcons=new ArrayList();
		layerRows=new ArrayList();
		// With no stored layers the lists stay empty, and the first added layer takes index 0.
		if (layerCount>0) {
			
			for (int layer=0;layer<layerCount;layer++) {
				
				if (saveTemplate) {
					
					name=layerTemplate.getName(layer);
					color=layerTemplate.getColor(layer);
					visible=layerTemplate.isVisible(layer);
					erased=false;
				} else {
					
					// Missing entries fall back to the name "ERROR", colour 1, visible and not
					// erased.
					name=settings.getString("LAYER_NAME"+layer, "ERROR");
					color=settings.getInt("LAYER_COLOR"+layer, 1);
					visible=(settings.getBoolean("LAYER_VISIBLE"+layer, true));
					erased=settings.getBoolean("LAYER_ERASE"+layer, false);
				}
				
				// Built the same way as addLayer, but it also marks the current layer and shows
				// the stored visibility.
				layerRows.add(new TableRow(this));
				editIcons.add(new ImageView(this));
				((ImageView)editIcons.get(layer)).setImageDrawable
					(getResources().getDrawable(R.drawable.edit));
				((ImageView)editIcons.get(layer)).setId(layer+1000);
				((ImageView)editIcons.get(layer)).setOnClickListener(this);
				((TableRow)layerRows.get(layer)).addView
					((ImageView)editIcons.get(layer), rowParams);
				
				// Build the labels for the layers with a selection box around it.
				layerLabels.add(new TextView(this));
				((TextView)layerLabels.get(layer)).setText(name);
				if (layer==currentLayer)
					((TextView)layerLabels.get(layer)).append(" *");
				((TextView)layerLabels.get(layer)).setBackgroundDrawable(
						getResources().getDrawable(R.drawable.textbox_disabled));
				((TextView)layerLabels.get(layer)).setId(layer+2000);
				((TextView)layerLabels.get(layer)).setTextColor(palette.fillPaint(color).getColor());
				((TextView)layerLabels.get(layer)).setOnClickListener(this);
				((TextView)layerLabels.get(layer)).setTextSize(16);
				((TableRow)layerRows.get(layer)).addView
					((TextView)layerLabels.get(layer), rowParams);		
			
				// Create the visibility icons
				this.visibleIcons.add(new ImageView(this));
				if (visible) {
					((ImageView)visibleIcons.get(layer)).setImageDrawable
						(getResources().getDrawable(R.drawable.lay_visible_on));
				} else {
					((ImageView)visibleIcons.get(layer)).setImageDrawable
						(getResources().getDrawable(R.drawable.lay_visible_off));
				}
				((ImageView)visibleIcons.get(layer)).setId(layer+3000);
				((ImageView)visibleIcons.get(layer)).setOnClickListener(this);
				((TableRow)layerRows.get(layer)).addView
					((ImageView)visibleIcons.get(layer), rowParams);
				
				// Create the delete icons
				deleteIcons.add(new ImageView(this));
				((ImageView)deleteIcons.get(layer)).setImageDrawable
					(getResources().getDrawable(R.drawable.lay_delete));
				((ImageView)deleteIcons.get(layer)).setId(layer+4000);
				((ImageView)deleteIcons.get(layer)).setOnClickListener(this);
				((TableRow)layerRows.get(layer)).addView
					((ImageView)deleteIcons.get(layer), rowParams);	
				layerTable.addView((TableRow)layerRows.get(layer), tableParams);
				
				// Erased layers still get a row, hidden from view, so row index i keeps matching
				// the stored layer i.
				if (erased)
					((TableRow)layerRows.get(layer)).setVisibility(View.GONE);
			}
		}
	}
	
	@Override   
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
		
	    // In settings mode Back marks the settings as updated and returns -1 without storing a
	    // LAYER_ACTION. In template mode the normal Back handling applies.
	    if (keyCode==KeyEvent.KEYCODE_BACK && !saveTemplate) {
	    	editor.putInt("SETTING_STATUS", DrawingSettings.UPDATED_SETTINGS);
	    	editor.commit();
	    	setResult(-1);
    		finish();
    		return true;
    	} else
	    	return super.onKeyDown(keyCode, event);
	    
	}
	
	
}
