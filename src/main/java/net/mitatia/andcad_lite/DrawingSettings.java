/*
 * Holds key names and default values for drawing preferences stored in the private
 * SharedPreferences file named by SETTINGS_NAME, plus one-time reset logic for that file. Each key
 * constant is followed by its default; GRID_DENSITY's default is a float while the others are
 * ints. clearSettings wipes the file the first time it runs, then leaves a marker so that later
 * calls change nothing.
 */
package net.mitatia.andcad_lite;

import android.content.Context;
import android.content.SharedPreferences;

public final class DrawingSettings
{
	public static final String SETTINGS_NAME = "DRAWING_SETTINGS";
	
	public static final String GRID_DENSITY 		= "GRID_DENSITY";
	public static final float GRID_DENSITY_DEFAULT 	= 20.0f;
	public static final String TOUCH_TOLERANCE		= "TOUCH_TOLERANCE";
	public static final int TOUCH_TOLERANCE_DEFAULT = 30;
	public static final String SNAP_TOLERANCE		= "SNAP_TOLERANCE";
	public static final int SNAP_TOLERANCE_DEFAULT 	= 50;
	public static final String CURRENT_COLOR 		= "CURRENT_COLOR";
	public static final int CURRENT_COLOR_DEFAULT 	= 1;
	public static final String DISPLAY_GRID 		= "DISPLAY_GRID";
	public static final int DISPLAY_GRID_DEFAULT 	= 1;
	
	public static final String ORTHO				= "ORTHO";
	public static final int ORTHO_DEFAULT			= 0;
	public static final String ORTHO_45				= "ORTHO_45";
	public static final int ORTHO_45_DEFAULT		= 0;
	public static final String ISO					= "ISO";
	public static final int ISO_DEFAULT				= 0;
	
	public static final String SNAP					= "SNAP";
	public static final int SNAP_DEFAULT			= 0;
	public static final String SNAP_INT				= "SNAP_INT";
	public static final int SNAP_INT_DEFAULT		= 1;
	public static final String SNAP_END				= "SNAP_END";
	public static final int SNAP_END_DEFAULT		= 1;
	public static final String SNAP_MID				= "SNAP_MID";
	public static final int SNAP_MID_DEFAULT		= 0;
	public static final String SNAP_CENTER			= "SNAP_CENTER";
	public static final int SNAP_CENTER_DEFAULT		= 0;
	public static final String SNAP_POINT			= "SNAP_POINT";
	public static final int SNAP_POINT_DEFAULT		= 0;
	public static final String SNAP_NEAR			= "SNAP_NEAR";
	public static final int SNAP_NEAR_DEFAULT		= 0;
	public static final String SNAP_QUAD			= "SNAP_QUAD";
	public static final int SNAP_QUAD_DEFAULT		= 0;
	public static final String SNAP_TAN				= "SNAP_TAN";
	public static final int SNAP_TAN_DEFAULT		= 0;
	public static final String SNAP_PERP			= "SNAP_PERP";
	public static final int SNAP_PERP_DEFAULT		= 0;
	public static final String SNAP_GRID			= "SNAP_GRID";
	public static final int SNAP_GRID_DEFAULT		= 0;
	public static final String SNAP_SIZE			= "SNAP_SIZE";
	public static final int SNAP_SIZE_DEFAULT		= 10;
	
	public static final String LAYER_SET			= "LAYER_SET";
	public static final int LAYER_SET_DEFAULT		= 1;
	/**
	 * Key for the marker that clearSettings writes; it has no default constant, and clearSettings
	 * reads it with 0 when it is absent.
	 */
	public static final String LAST_SETTINGS_CLEARED = "LAST_SETTINGS_CLEARED";
	
	public static final String HANDLE_SIZE			= "HANDLE_SIZE";
	public static final int HANDLE_SIZE_DEFAULT		= 5;

	public static final String SETTING_STATUS		= "SETTING_STATUS";
	public static final String LAYER_PREFIX			= "LAYER_";
	public static final int UPDATED_SETTINGS		= 0;
	public static final int DIRTY_SETTINGS			= -1;
	
	/**
	 * Codes 0 to 3 for the layer setup choice; LAYER_SET_DEFAULT is 1, the same value as
	 * SIMPLE_LAYERS.
	 */
	public static final int SHOW_LAYER_DIALOG	= 0;
	public static final int SIMPLE_LAYERS		= 1;
	public static final int EMPTY_LAYERS		= 2;
	public static final int CUSTOM_LAYERS		= 3;
	/**
	 * The path is relative, so a caller must resolve it against some base directory before opening
	 * it.
	 */
	public static final String LAYER_TEMPLATE_FILE = "Android/data/net.mitatia.andcad/layerTemplate.cfg";
	
	/**
	 * clearSettings writes this as its marker value.
	 */
	public static final int CURRENT_SETTINGS_VERSION	= 1;
	public static final int CURRENT_SETTINGS			= 1;
	
	/**
	 * Can be called on every start: after the first wipe the stored marker is 1, so the check
	 * fails and nothing happens.
	 */
	public static void clearSettings(Context context)
	{
		// Get shared preferences
		SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		
		// A missing marker reads as 0, so a fresh file or one without the marker triggers the
		// wipe.
		int lastClearedVersion = settings.getInt(LAST_SETTINGS_CLEARED, 0);
		if (lastClearedVersion < 1)
		{
			// remove old settings items
			SharedPreferences.Editor editor = settings.edit();
			// clear() plus commit empties the whole file, every key and not only old ones; the
			// marker is then written and committed so the next run skips the wipe.
			editor.clear();
			editor.commit();
			
			// set new version
			editor.putInt(LAST_SETTINGS_CLEARED, CURRENT_SETTINGS_VERSION);
			editor.commit();
		}
	}
}
