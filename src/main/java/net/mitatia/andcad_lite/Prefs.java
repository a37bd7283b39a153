/*
 * Holds static accessors for the app's default shared preferences and, as an activity, builds the
 * settings screen in code rather than from XML. Every getter supplies a fallback when its key is
 * absent. List and text settings are stored as strings and parsed on read; checkbox, color and
 * last-used values are stored as typed values. onCreate seeds each widget from these same getters,
 * hands the units list to a listener that is given this activity, and sets result code 1 when it
 * is created and again when it stops.
 */
package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.view.WindowManager;

public class Prefs extends PreferenceActivity {

	/**
	 * Built together with the activity object, so it already exists when onCreate attaches it to
	 * the units list.
	 */
	private Preference.OnPreferenceChangeListener unitsChangeListener = new PrecisionPreferenceListener(this);
	/**
	 * Package-visible and assigned only in onCreate, so it is null until the screen has been
	 * built.
	 */
	ListPreference precisionPreference;

	/**
	 * Stores an int index, unlike the list settings, which are saved as strings; the color wheel
	 * in ToolSettings calls this with the index it computed from a touch.
	 */
	public static void setBackgroundColor(Context context, int value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putInt("BACKGROUND_COLOR", value);
		settingsEditor.commit();
	}

	/**
	 * commit writes synchronously, so the value is on disk when this returns and a later read from
	 * any context sees it.
	 */
	public static void setLastFileLocation(Context context, String lastFileLocation) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putString("LAST_FILE_LOCATION", lastFileLocation);
		settingsEditor.commit();
	}

	/**
	 * The crash handler calls this just before handing the error on, so the synchronous commit
	 * matters: the flag reaches storage before the process ends.
	 */
	public static void setRecoveryFileAvailable(Context context, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor settingsEditor = settings.edit();
		settingsEditor.putBoolean("RECOVERY_FILE_AVAILABLE", value);
		settingsEditor.commit();
	}

	/**
	 * Defaults to true, so the tip appears until the user clears the checkbox on this screen.
	 */
	public static boolean isStartupTip(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("STARTUP_TIP", true);
	}

	public static boolean isBackUndo(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("BACK_UNDO", false);
	}

	public static boolean isSearchZoom(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("SEARCH_ZOOM", false);
	}

	public static boolean isVolumeZoom(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("VOLUME_ZOOM", false);
	}

	/**
	 * The list widget saves its chosen value as a string, hence the parse; there is no try block
	 * here, unlike the float getters. onCreate passes the result to setValueIndex, so the stored
	 * value also serves as a position in the entry-values array.
	 */
	public static int getDefaultLayerSet(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(settings.getString("DEFAULT_LAYER_SET", "0"));
	}

	/**
	 * Read as a parsed string like the layer set; onCreate compares it with Tools.UNITS_DECIMAL to
	 * pick the precision labels.
	 */
	public static int getUnits(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(settings.getString("UNITS", "0"));
	}

	/**
	 * Default "2" selects the third entry when onCreate passes it to setValueIndex.
	 */
	public static int getPrecision(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(settings.getString("PRECISION", "2"));
	}

	/**
	 * The edit-text widget stores whatever the user typed, so text such as "abc" or an empty
	 * string fails to parse and falls back to 20.0; catching Exception also covers a stored value
	 * of another type.
	 */
	public static float getDimText(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			return Float.parseFloat(settings.getString("DIM_TEXT", "20.0"));
		} catch (Exception e) {
			return Float.parseFloat("20.0");
		}
	}

	/**
	 * Same pattern as getDimText: a stored "6.5" returns 6.5, and an unparseable one returns 4.0.
	 */
	public static float getDimPoint(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			return Float.parseFloat(settings.getString("DIM_POINT", "4.0"));
		} catch (Exception e) {
			return Float.parseFloat("4.0");
		}
	}

	/**
	 * Defaults to the root path "/" when no file location has been saved yet.
	 */
	public static String getLastFileLocation(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString("LAST_FILE_LOCATION", "/");
	}

	/**
	 * Stored as a float rather than a string; ToolSettings uses it to prefill the text size when
	 * its intent carries no TEXT_HEIGHT.
	 */
	public static float getLastTextSize(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getFloat("LAST_TEXT_SIZE", 20);
	}

	/**
	 * Stored as an int; returns 5 when none is saved.
	 */
	public static int getLastPolygonSides(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt("LAST_POLYGON_SIDES", 5);
	}

	/**
	 * Both offsets are parsed inside one try, so a failure on either resets both. With X stored as
	 * "12" and Y as "3.5", parseInt on Y throws and the result is {0, 0}, not {12, 0}. Values are
	 * typed as whole numbers but returned as floats in the order x, y.
	 */
	public static float[] getDrawingPointOffset(Context context) {
		int xOffset, yOffset;
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			xOffset = Integer.parseInt(settings.getString("DRAWING_POINT_OFFSET_X", "0"));
			yOffset = Integer.parseInt(settings.getString("DRAWING_POINT_OFFSET_Y", "0"));
		} catch (Exception e) {
			// Each parse of "0" yields 0, the same value as the defaults in the try block.
			xOffset = Integer.parseInt("0");
			yOffset = Integer.parseInt("0");
		}
		return new float[] { xOffset, yOffset };
	}

	/**
	 * Defaults to false, so the icon stays hidden until the user enables it.
	 */
	public static boolean isDisplay00Icon(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("DISPLAY_00ICON", false);
	}
	
	/**
	 * Defaults to true, unlike the other dimension flags.
	 */
	public static boolean isDimScaleText(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("DIM_SCALE_TEXT", true);
	}

	/**
	 * Defaults to false, so dimension leaders are shown unless the user hides them.
	 */
	public static boolean isHideDimensionLeaders(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("HIDE_DIMENSION_LEADERS", false);
	}

	/**
	 * Accepts fractions: "1.5" returns 1.5, and any text that will not parse returns 2.
	 */
	public static float getPointSize(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			return Float.parseFloat(settings.getString("POINT_SIZE", "2"));
		} catch (Exception e) {
			return Float.parseFloat("2");
		}
	}
	
	/**
	 * Read at the top of onCreate in both this activity and any caller that wants the same window
	 * mode.
	 */
	public static boolean isFullScreen(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean("FULL_SCREEN", false);
	}
	
	/**
	 * Window flags and requestWindowFeature come before super.onCreate and before any content is
	 * set; requestWindowFeature throws once content exists. Each widget's key matches the key its
	 * getter reads, so edits here change what the getters return.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// set full screen based on preference
		if (isFullScreen(this)) {
			// Passing the flag as both value and mask sets only the full-screen bit and leaves the
			// other window flags as they were.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// initiate super functionality
		super.onCreate(savedInstanceState);

		// create custom preference screen
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

		// licensing category
		PreferenceCategory licenseCategory = new PreferenceCategory(this);
		licenseCategory.setTitle(R.string.SETTING_GROUP_LICENSE_TITLE);
		root.addPreference(licenseCategory);

		// licensing
		PreferenceScreen licenseNode = getPreferenceManager().createPreferenceScreen(this);
		// The licence entry names no class, only an action string, so tapping it starts whichever
		// activity is registered for that action.
		Intent intent = new Intent("net.mitatia.andcad_lite.LICENSE_INFO");
		licenseNode.setIntent(intent);
        licenseNode.setTitle(R.string.SETTING_LICENSE_TITLE);
        licenseNode.setSummary(R.string.SETTING_LICENSE_DESC);
        licenseCategory.addPreference(licenseNode);

		// application category
		PreferenceCategory applicationCategory = new PreferenceCategory(this);
		applicationCategory.setTitle(R.string.SETTING_GROUP_APPLICATION_TITLE);
		root.addPreference(applicationCategory);
		
		// startup tip
		CheckBoxPreference startupTipNode = new CheckBoxPreference(this);
		startupTipNode.setKey("STARTUP_TIP");
        startupTipNode.setTitle(R.string.SETTING_STARTUP_TIP_TITLE);
        startupTipNode.setSummary(R.string.SETTING_STARTUP_TIP_DESC);
        // The default value applies only while the key is unset; setChecked then shows the stored
        // state read through the matching getter.
        startupTipNode.setDefaultValue(true);
        startupTipNode.setChecked(isStartupTip(this));
        applicationCategory.addPreference(startupTipNode);
        		
		// full screen mode
		CheckBoxPreference fullScreenNode = new CheckBoxPreference(this);
        fullScreenNode.setKey("FULL_SCREEN");
        fullScreenNode.setTitle(R.string.SETTING_FULL_SCREEN_TITLE);
        fullScreenNode.setSummary(R.string.SETTING_FULL_SCREEN_DESC);
        fullScreenNode.setDefaultValue(false);        
        fullScreenNode.setChecked(isFullScreen(this));
        applicationCategory.addPreference(fullScreenNode);
        		
		// back undo
		CheckBoxPreference backUndoNode = new CheckBoxPreference(this);
        backUndoNode.setKey("BACK_UNDO");
        backUndoNode.setTitle(R.string.SETTING_BACK_UNDO_TITLE);
        backUndoNode.setSummary(R.string.SETTING_BACK_UNDO_DESC);
        backUndoNode.setDefaultValue(false);        
        backUndoNode.setChecked(isBackUndo(this));
        applicationCategory.addPreference(backUndoNode);
        
        // search zoom
        CheckBoxPreference searchZoomNode = new CheckBoxPreference(this);
        searchZoomNode.setKey("SEARCH_ZOOM");
        searchZoomNode.setTitle(R.string.SETTING_SEARCH_ZOOM_TITLE);
        searchZoomNode.setSummary(R.string.SETTING_SEARCH_ZOOM_DESC);
        searchZoomNode.setDefaultValue(false);        
        searchZoomNode.setChecked(isSearchZoom(this));
        applicationCategory.addPreference(searchZoomNode);
        
        // volume zoom
        CheckBoxPreference volumeZoomNode = new CheckBoxPreference(this);
        volumeZoomNode.setKey("VOLUME_ZOOM");
        volumeZoomNode.setTitle(R.string.SETTING_VOLUME_ZOOM_TITLE);
        volumeZoomNode.setSummary(R.string.SETTING_VOLUME_ZOOM_DESC);
        volumeZoomNode.setDefaultValue(false);        
        volumeZoomNode.setChecked(isVolumeZoom(this));
        applicationCategory.addPreference(volumeZoomNode);
        
		// drawing settings category
		PreferenceCategory drawingSettingsCategory = new PreferenceCategory(this);
		drawingSettingsCategory.setTitle(R.string.SETTING_GROUP_DRAWING_SETTINGS_TITLE);
		root.addPreference(drawingSettingsCategory);
		
		// background color
		Preference bkgndColorNode = new Preference(this);
		bkgndColorNode.setKey("BACKGROUND_COLOR");
        bkgndColorNode.setTitle(R.string.SETTING_BACKGROUND_COLOR_TITLE);
        bkgndColorNode.setSummary(R.string.SETTING_BACKGROUND_COLOR_DESC);
        bkgndColorNode.setDefaultValue(0);        		
		intent = new Intent(this, ToolSettings.class);
		intent.putExtra("LAYOUT_ID", R.layout.color_wheel);
		// IS_SIMPLE false together with IS_PREF true makes ToolSettings save the touched color
		// through setBackgroundColor instead of returning it as an extra.
		intent.putExtra("IS_SIMPLE", false);
		intent.putExtra("IS_PREF", true);
        bkgndColorNode.setIntent(intent);
        drawingSettingsCategory.addPreference(bkgndColorNode);

		// default layer set
		ListPreference defaultLayerSetNode = new ListPreference(this);
		defaultLayerSetNode.setKey("DEFAULT_LAYER_SET");
        defaultLayerSetNode.setTitle(R.string.SETTING_DEFAULT_LAYER_SET_TITLE);
        defaultLayerSetNode.setSummary(R.string.SETTING_DEFAULT_LAYER_SET_DESC);
        defaultLayerSetNode.setDefaultValue("0");        		
		defaultLayerSetNode.setEntries(R.array.LayerSets);
		defaultLayerSetNode.setEntryValues(R.array.LayerSetValues);
		// Selects by position, using the parsed stored value as the index.
		defaultLayerSetNode.setValueIndex(getDefaultLayerSet(this));
		defaultLayerSetNode.setDialogTitle(R.string.SETTING_DEFAULT_LAYER_SET_TITLE);
		drawingSettingsCategory.addPreference(defaultLayerSetNode);
		
		// drawing point offset
		float[] drawingPointOffset = getDrawingPointOffset(this);
		EditTextPreference offsetXNode = new EditTextPreference(this);
		offsetXNode.setKey("DRAWING_POINT_OFFSET_X");
        offsetXNode.setTitle(R.string.SETTING_DRAWING_POINT_OFFSET_X_TITLE);
        offsetXNode.setSummary(R.string.SETTING_DRAWING_POINT_OFFSET_X_DESC);
        offsetXNode.setDefaultValue("0");        		
		// The cast drops the fraction, so 0.0f is shown as "0" rather than "0.0".
		offsetXNode.setText(String.valueOf((int) drawingPointOffset[0]));
		offsetXNode.setDialogTitle(R.string.SETTING_DRAWING_POINT_OFFSET_X_TITLE);
		drawingSettingsCategory.addPreference(offsetXNode);

		EditTextPreference offsetYNode = new EditTextPreference(this);
		offsetYNode.setKey("DRAWING_POINT_OFFSET_Y");
        offsetYNode.setTitle(R.string.SETTING_DRAWING_POINT_OFFSET_Y_TITLE);
        offsetYNode.setSummary(R.string.SETTING_DRAWING_POINT_OFFSET_Y_DESC);
        offsetYNode.setDefaultValue("0");        		
		offsetYNode.setText(String.valueOf((int) drawingPointOffset[1]));
		offsetYNode.setDialogTitle(R.string.SETTING_DRAWING_POINT_OFFSET_Y_TITLE);
		drawingSettingsCategory.addPreference(offsetYNode);

		// display 00 coordinate icon
		CheckBoxPreference display00IconNode = new CheckBoxPreference(this);
        display00IconNode.setKey("DISPLAY_00ICON");
        display00IconNode.setTitle(R.string.SETTING_DISPLAY_00ICON_TITLE);
        display00IconNode.setSummary(R.string.SETTING_DISPLAY_00ICON_DESC);
        display00IconNode.setDefaultValue(false);        		
        display00IconNode.setChecked(isDisplay00Icon(this));
        drawingSettingsCategory.addPreference(display00IconNode);

		// drawn point size
        EditTextPreference pointSizeNode = new EditTextPreference(this);		
        pointSizeNode.setKey("POINT_SIZE");
        pointSizeNode.setTitle(R.string.SETTING_POINT_SIZE_TITLE);
        pointSizeNode.setSummary(R.string.SETTING_POINT_SIZE_DESC);
        pointSizeNode.setDefaultValue("2");        		
        // getPointSize returns a float, so the default appears in the field as "2.0" although it
        // is stored as "2".
        pointSizeNode.setText(String.valueOf(getPointSize(this)));
        pointSizeNode.setDialogTitle(R.string.SETTING_POINT_SIZE_TITLE);
        drawingSettingsCategory.addPreference(pointSizeNode);
        
		// dimensions
		PreferenceScreen dimensionSubmenuNode = getPreferenceManager().createPreferenceScreen(this);
		dimensionSubmenuNode.setTitle(R.string.SETTING_DIMENSION_TITLE);
		dimensionSubmenuNode.setSummary(R.string.SETTING_DIMENSION_DESC);
		drawingSettingsCategory.addPreference(dimensionSubmenuNode);
		
		// units
		ListPreference unitsNode = new ListPreference(this);
		unitsNode.setKey("UNITS");
        unitsNode.setTitle(R.string.SETTING_UNITS_TITLE);
        unitsNode.setSummary(R.string.SETTING_UNITS_DESC);
        unitsNode.setDefaultValue("0");        		
		unitsNode.setEntries(R.array.Units);
		unitsNode.setEntryValues(R.array.UnitsValues);
		unitsNode.setValueIndex(getUnits(this));
		unitsNode.setDialogTitle(R.string.SETTING_UNITS_TITLE);		
		// Unit changes go to this listener, which was given this activity and so can reach
		// precisionPreference.
		unitsNode.setOnPreferenceChangeListener(unitsChangeListener);
		dimensionSubmenuNode.addPreference(unitsNode);
		
		// precision (entries depend on decimal or fractional units)
		precisionPreference = new ListPreference(this);
		precisionPreference.setKey("PRECISION");
        precisionPreference.setTitle(R.string.SETTING_PRECISION_TITLE);
        precisionPreference.setSummary(R.string.SETTING_PRECISION_DESC);
        precisionPreference.setDefaultValue("2");        		
        // The labels are chosen once, from the units stored when the screen is built. Both label
        // sets share one values array, so a stored precision keeps the same position whichever
        // units are active.
        if (getUnits(this) == Tools.UNITS_DECIMAL) {
        	precisionPreference.setEntries(R.array.Precision_Decimal);
        } else {
        	precisionPreference.setEntries(R.array.Precision_Fractional);
        }
        precisionPreference.setEntryValues(R.array.PrecisionValues);
        // With the default of 2, the third entry is selected in either label set.
        precisionPreference.setValueIndex(getPrecision(this));
        precisionPreference.setDialogTitle(R.string.SETTING_PRECISION_TITLE);
        dimensionSubmenuNode.addPreference(precisionPreference);
        
		// dimension text height
        EditTextPreference dimTextNode = new EditTextPreference(this);		
        dimTextNode.setKey("DIM_TEXT");
        dimTextNode.setTitle(R.string.SETTING_DIM_TEXT_TITLE);
        dimTextNode.setSummary(R.string.SETTING_DIM_TEXT_DESC);
        dimTextNode.setDefaultValue("20.0");        		
        // Appending "" turns the float into text, so the default appears as "20.0".
        dimTextNode.setText(getDimText(this) + "");
        dimTextNode.setDialogTitle(R.string.SETTING_DIM_TEXT_TITLE);
        dimensionSubmenuNode.addPreference(dimTextNode);
        
        // scale text size
        CheckBoxPreference dimScaleTextNode = new CheckBoxPreference(this);
        dimScaleTextNode.setKey("DIM_SCALE_TEXT");
        dimScaleTextNode.setTitle(R.string.SETTING_DIM_SCALE_TEXT_TITLE);
        dimScaleTextNode.setSummary(R.string.SETTING_DIM_SCALE_TEXT_DESC);
        dimScaleTextNode.setDefaultValue(true);        
        dimScaleTextNode.setChecked(isDimScaleText(this));
        dimensionSubmenuNode.addPreference(dimScaleTextNode);
        
        // hide leaders
        CheckBoxPreference hideLeadersNode = new CheckBoxPreference(this);
        hideLeadersNode.setKey("HIDE_DIMENSION_LEADERS");
        hideLeadersNode.setTitle(R.string.SETTING_HIDE_DIMENSION_LEADERS_TITLE);
        hideLeadersNode.setSummary(R.string.SETTING_HIDE_DIMENSION_LEADERS_DESC);
        hideLeadersNode.setDefaultValue(false);        
        hideLeadersNode.setChecked(isHideDimensionLeaders(this));
        dimensionSubmenuNode.addPreference(hideLeadersNode);
        
		// dimension point size
        EditTextPreference dimPointNode = new EditTextPreference(this);		
        dimPointNode.setKey("DIM_POINT");
        dimPointNode.setTitle(R.string.SETTING_DIM_POINT_TITLE);
        dimPointNode.setSummary(R.string.SETTING_DIM_POINT_DESC);
        dimPointNode.setDefaultValue("4.0");        		
        // Shows the parsed value, so a stored "4" appears as "4.0" and unparseable text appears as
        // the 4.0 fallback.
        dimPointNode.setText(getDimPoint(this) + "");
        dimPointNode.setDialogTitle(R.string.SETTING_DIM_POINT_TITLE);
        dimensionSubmenuNode.addPreference(dimPointNode);
        
		// Back finishes the screen before onStop runs, so the result is set here already.
		setResult(1);
		// Installing the root last means the screen is shown only once every category and node has
		// been attached.
		setPreferenceScreen(root);
	}

	@Override
	protected void onStop() {
		// Setting the result again here keeps code 1 for any finish that happens after the
		// activity stops.
		setResult(1);
		super.onStop();
	}
	
}
