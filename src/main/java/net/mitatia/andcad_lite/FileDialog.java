package net.mitatia.andcad_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import net.mitatia.util.MeasureUtils;

/**
 * This view is used to prompt the user for a file location to save or open. It will display the
 * filesystem directory structure, and optionally allow them to enter a filename (ie save mode.)
 * 
 *
 */
public class FileDialog extends Activity implements View.OnClickListener {
	
	/*
	 * OPEN DRAWING FILE:     mode = 0
	 * OPEN DXF FILE:         mode = 1
	 * SAVE DRAWING FILE:     mode = 2
	 * SAVE/EXPORT AS DXF:    mode = 3
	 * OPEN IMAGE FILE        mode = 4
	 * SAVE/EXPORT AS PNG:    mode = 5
	 */
	int mode;
	/**
	 * Chosen by the caller through LAYOUT_ID: menu_save adds a filename field and Save button,
	 * menu_open lists files only.
	 */
	int layoutId;
	
	// Used for displaying the file list.
	private String[] fileNames;
	/**
	 * Relative to external storage and joined to names by plain concatenation. It needs a trailing
	 * separator, as the "DCIM/Camera/" default has.
	 */
	String currentDirectory;
	private String extensionFilter;
	private TextView directoryLabel;
	
	// Used for Save new file mode only.
	private EditText fileNameField;
	
	// Overwrite confirmation handling.
	String pendingFilePath;
	DialogInterface.OnClickListener overwriteListener = new FileDialogOkListener(this);
	
	// Manages navigating deeper into the filesystem structure when a folder is clicked.
	private View.OnClickListener folderListener = new DirectoryClickListener(this);
	
	// Handles selecting an existing file for the various modes.
	private View.OnClickListener fileListener = new FileItemClickListener(this);
	
    /**
     * {@inheritDoc}
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// set window manager options
    	if (Prefs.isFullScreen(this)) {
    		// Window flags are set before super.onCreate and setContentView so the first layout
    		// already uses them.
    		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
        super.onCreate(savedInstanceState);
        // Get the id of the layout to display.
        layoutId = getIntent().getIntExtra("LAYOUT_ID", R.layout.menu_open);
        // This value is also returned as the result code, so the caller can tell which mode
        // finished.
        mode = getIntent().getIntExtra("LAYOUT_VERSION", 0);
        setContentView(layoutId);
        directoryLabel = (TextView)findViewById(R.id.txtDirectory);
        // fileNameField exists only in the save layout. onClick relies on it for btnSave, which
        // only that layout has.
        if (layoutId == R.layout.menu_save) {
        	// Saving files requires additional initialization.
        	fileNameField = (EditText)findViewById(R.id.txtFilename);
        	if (mode == 2) {
        		// Saving ANDCAD drawing file - use the app extension.
        		extensionFilter = getResources().getString(R.string.CURRENT_EXTENSION); 
        		// baseName yields "" when FILENAME is absent or has no extension, so the field
        		// then starts blank.
        		fileNameField.setText(MeasureUtils.baseName(getIntent().getStringExtra("FILENAME")));
        	} else if (mode == 3) {
        		// Exporting DXF drawing file - only use DXF extension.
        		extensionFilter = "dxf";
        		fileNameField.setText(MeasureUtils.baseName(getIntent().getStringExtra("FILENAME")));
        	} else if (mode == 5) {
        		extensionFilter = "png";
        		fileNameField.setText(MeasureUtils.baseName(getIntent().getStringExtra("FILENAME")));
        	}
        	setTitle(getResources().getString(R.string.WINDOW_TITLE_SAVE_FILE));
        	currentDirectory = Prefs.getLastFileLocation(this);
        	findViewById(R.id.btnSave).setOnClickListener(this);
        } else if (layoutId == R.layout.menu_open) {
        	if (mode == 0) {
        		// Opening drawing files.
        		setTitle(getResources().getString(R.string.WINDOW_TITLE_OPEN_FILE));
        		extensionFilter = getResources().getString(R.string.FILE_EXTENSION);   
        		currentDirectory = Prefs.getLastFileLocation(this);
        	} else if (mode == 1) {
        		// Opening DXF files.
        		setTitle(getResources().getString(R.string.WINDOW_TITLE_OPEN_FILE));
        		extensionFilter = "dxf";
        		currentDirectory = Prefs.getLastFileLocation(this);
        	} else if (mode == 4) {
        		// Image import.
        		setTitle(getResources().getString(R.string.WINDOW_TITLE_IMPORT_IMAGE));
        		extensionFilter = getResources().getString(R.string.IMAGE_EXTENSION);
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        		// Images remember their own folder, separate from the drawing file location.
        		currentDirectory = prefs.getString("LAST_IMAGE_LOCATION", "DCIM/Camera/");
        	}
        }
        
        populateFileList();
    }
	
	/**
	 * This method dynamically builds the file list based on the current directory. It assigns
	 * click handlers to each listing to aid in navigation (folders) and file access (files.)
	 * 
	 */
	final void populateFileList() {
		directoryLabel.setText(currentDirectory);
		LinearLayout fileTable = (LinearLayout)findViewById(R.id.tblFiles);
		// Clean up old list before loading the new one.
		fileTable.removeAllViews();
		LinearLayout.LayoutParams fullFill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams labelSize = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		File storage = Environment.getExternalStorageDirectory();
		// Unwritable external storage shows a message and lists nothing, even in open mode.
		if (!storage.canWrite()) {
			TextView txtInfo = new TextView(this);
			txtInfo.setText("File system inaccessible.");
			txtInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
	    	txtInfo.setTextColor(Color.WHITE);
	    	fileTable.addView(txtInfo, fullFill);
	    	return;
		}
		fileNames = new File(storage, currentDirectory).list();
		// The root ("" or "/") gets no ".." row.
		if (currentDirectory.length() > 1) {
			// Show the "parent directory" link.
			LinearLayout row = new LinearLayout(this);
	    	row.setOrientation(LinearLayout.HORIZONTAL);
	    	row.setLayoutParams(fullFill);
	    	
	    	ImageView img = new ImageView(this);
	    	img.setImageDrawable(getResources().getDrawable(R.drawable.icon_back));
	    	row.addView(img, iconSize);
	    	
	    	TextView txtLabel = new TextView(this);
	    	txtLabel.setText("..");
	    	txtLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
	    	txtLabel.setTextColor(Color.WHITE);
	    	txtLabel.setOnClickListener(folderListener);
	    	row.addView(txtLabel, labelSize);
	    	fileTable.addView(row);
		}
		if (fileNames != null && fileNames.length > 0) {
			// Sorted in place. hasFileNamed later checks this same array.
			MeasureUtils.sortIgnoreCase(fileNames);
			// Display folders first
			for(int i=0, len=fileNames.length; i<len; i++) {
				if (new File(storage, currentDirectory + fileNames[i]).isDirectory()) {
					LinearLayout row = new LinearLayout(this);
			    	row.setOrientation(LinearLayout.HORIZONTAL);
			    	row.setLayoutParams(fullFill);
			    	
			    	ImageView img = new ImageView(this);
			    	img.setImageDrawable(getResources().getDrawable(R.drawable.icon_folder));
			    	row.addView(img, iconSize);
			    	
			    	TextView txtLabel = new TextView(this);
			    	txtLabel.setText(fileNames[i]);
			    	txtLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
			    	txtLabel.setTextColor(Color.WHITE);
			    	txtLabel.setOnClickListener(folderListener);
			    	row.addView(txtLabel, labelSize);
			    	fileTable.addView(row);
				}
			}
			// Display files second
			for(int i=0, len=fileNames.length; i<len; i++) {
				if (!new File(storage, currentDirectory + fileNames[i]).isDirectory()) {
					if (fileNames[i].lastIndexOf(".") >= 0 && Arrays.asList(extensionFilter.split(" ")).contains(fileNames[i].toLowerCase().substring(fileNames[i].lastIndexOf(".") + 1))) {
						LinearLayout row = new LinearLayout(this);
				    	row.setOrientation(LinearLayout.HORIZONTAL);
				    	row.setLayoutParams(fullFill);
				    	ImageView img = new ImageView(this);
				    	img.setImageDrawable(getResources().getDrawable(R.drawable.icon_file));
				    	row.addView(img, iconSize);
				    	
				    	TextView txtLabel = new TextView(this);
				    	txtLabel.setText(fileNames[i]);
				    	txtLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
				    	txtLabel.setTextColor(Color.WHITE);
				    	txtLabel.setOnClickListener(fileListener);
				    	row.addView(txtLabel, labelSize);
				    	fileTable.addView(row);
					}
				}
			}
		} else {
			// Also shown when the folder is missing or unreadable, since File.list returns null
			// then.
			TextView txtInfo = new TextView(this);
			txtInfo.setText("No available files.");
			txtInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.textbox_disabled));
	    	txtInfo.setTextColor(Color.WHITE);
	    	fileTable.addView(txtInfo, fullFill);
		}
	}
	
	/**
	 * Checks if the supplied filename exists in the current directory.
	 * 
	 * @param fileName The filename to check
	 * @return True if the file exists, otherwise false.
	 */
	private boolean hasFileNamed(String fileName) {
		// Checks the listing made by the last populateFileList, not the disk. Folder names count
		// too, ignoring case.
		if (fileNames != null && fileNames.length > 0) {
			for(int i=0, len=fileNames.length; i<len; i++) {
				if (fileName.compareToIgnoreCase(fileNames[i]) == 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSave) {
			// Used if in "save new file" mode
			String filename = fileNameField.getText().toString();
			// Only the extension is appended, and only when missing: "deck" becomes "deck.dxf".
			// Modes other than DXF and PNG use the app's drawing extension.
			if (extensionFilter.compareToIgnoreCase("dxf") == 0 || extensionFilter.compareToIgnoreCase("png") == 0) {
				if (!filename.toLowerCase().endsWith(extensionFilter)) {
					filename += "." + extensionFilter;
				}
			} else {
				if (!filename.toLowerCase().endsWith(getResources().getString(R.string.CURRENT_EXTENSION))) {
					filename += "." + getResources().getString(R.string.CURRENT_EXTENSION);
				}
			}
			
			/*
			 * RETURN THIS:
			 * FILENAME = <complete file path>
			 */
			if (!hasFileNamed(filename)) {
				// The folder is remembered only on a direct save. The overwrite path goes through
				// overwriteListener.
				Prefs.setLastFileLocation(v.getContext(), currentDirectory);
				/*
				 * filename is valid for save\export. 
				 */
				Intent i =  new Intent();
	
				// The path is relative to the external storage directory, not absolute.
				i.putExtra("FILENAME", currentDirectory + filename);
				setResult(mode, i);
				finish();
			} else {
				// Kept for overwriteListener, which acts on Yes or No after the dialog closes.
				pendingFilePath = currentDirectory + filename;
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
				alert.setIcon(getResources().getDrawable(R.drawable.question));
				alert.setTitle(getResources().getString(R.string.OVERWRITE_TITLE));
				alert.setMessage(filename + " " + getResources().getString(R.string.OVERWRITE_MESSAGE));
				alert.setNegativeButton(getResources().getString(R.string.NO), overwriteListener);
				alert.setPositiveButton(getResources().getString(R.string.YES), overwriteListener);
				alert.create().show();
			}
		}
	}
	
	
}
