/*
 * Holds static lookup tables that map the eight tab slots and each tab's tools to drawable and
 * string resource ids, plus helpers that label or classify a tool by its drawable id. Every tab
 * table is indexed 0 to 7 in the order file, edit, view, draw, text, snap, input, layers. The rows
 * of toolbarIcons follow that same order for the first six tabs. A tool is identified by its
 * icon's drawable id, so getToolLabel, isSettingsTool and isSnapTool all compare against that one
 * value.
 */
package net.mitatia.andcad_lite;

import android.content.res.Resources;

/**
 * Constant arrays for Tab and Tool icon id's and some helper methods.
 */
public final class ToolTables {

	/**
	 * Normal portrait tab icons, one per tab index 0 to 7; every tab table here must keep these
	 * eight slots in the same order.
	 */
	public static final int tabIcons[]          = new int[]{R.drawable.tab_file, R.drawable.tab_edit, R.drawable.tab_view, R.drawable.tab_draw, R.drawable.tab_text, R.drawable.tab_snap, R.drawable.tab_input, R.drawable.tab_layers};
	/**
	 * Alternate portrait icons; slots 6 and 7 (input, layers) reuse the normal icons, so only the
	 * six plain tabs change between the two sets.
	 */
	public static final int tabIconsAlt[] 		= new int[]{R.drawable.tab_file2, R.drawable.tab_edit2, R.drawable.tab_view2, R.drawable.tab_draw2, R.drawable.tab_text2, R.drawable.tab_snap2, R.drawable.tab_input, R.drawable.tab_layers};
	/**
	 * Landscape counterparts of tabIcons, with a distinct landscape drawable in each of the eight
	 * slots.
	 */
	public static final int tabIconsLand[]    	= new int[]{R.drawable.tab_file_land, R.drawable.tab_edit_land, R.drawable.tab_view_land, R.drawable.tab_draw_land, R.drawable.tab_text_land, R.drawable.tab_snap_land, R.drawable.tab_input_land, R.drawable.tab_layers_land};
	/**
	 * Alternate landscape icons; as in portrait, slots 6 and 7 match the non-alternate landscape
	 * set.
	 */
	public static final int tabIconsLandAlt[] 	= new int[]{R.drawable.tab_file2_land, R.drawable.tab_edit2_land, R.drawable.tab_view2_land, R.drawable.tab_draw2_land, R.drawable.tab_text2_land, R.drawable.tab_snap2_land, R.drawable.tab_input_land, R.drawable.tab_layers_land};
	/**
	 * Polyline-mode portrait icons: slot 3 shows the polyline icon instead of draw, and the slots
	 * given the suffix-3 drawables (0, 1, 4, 7) are exactly the ones polyTabEnabled marks false;
	 * view and snap keep their normal icons.
	 */
	public static final int tabIconsPoly[] 		= new int[]{R.drawable.tab_file3, R.drawable.tab_edit3, R.drawable.tab_view, R.drawable.tab_polyline, R.drawable.tab_text3, R.drawable.tab_snap, R.drawable.tab_input, R.drawable.tab_layers3};
	/**
	 * Alternate polyline icons differ from tabIconsPoly only in slots 2, 3 and 5 (view, draw,
	 * snap), the enabled plain tabs.
	 */
	public static final int tabIconsPolyAlt[] 	= new int[]{R.drawable.tab_file3, R.drawable.tab_edit3, R.drawable.tab_view2, R.drawable.tab_polyline2, R.drawable.tab_text3, R.drawable.tab_snap2, R.drawable.tab_input, R.drawable.tab_layers3};
	/**
	 * Landscape polyline icons, following the same slot pattern as tabIconsPoly.
	 */
	public static final int tabIconsPolyLand[]  = new int[]{R.drawable.tab_file3_land, R.drawable.tab_edit3_land, R.drawable.tab_view_land, R.drawable.tab_polyline_land, R.drawable.tab_text3_land, R.drawable.tab_snap_land, R.drawable.tab_input_land, R.drawable.tab_layers3_land};
	/**
	 * Alternate landscape polyline icons; only view, draw and snap differ from tabIconsPolyLand.
	 */
	public static final int tabIconsPolyLandAlt[] = new int[]{R.drawable.tab_file3_land, R.drawable.tab_edit3_land, R.drawable.tab_view2_land, R.drawable.tab_polyline2_land, R.drawable.tab_text3_land, R.drawable.tab_snap2_land, R.drawable.tab_input_land, R.drawable.tab_layers3_land};
	/**
	 * Only input and layers (indexes 6 and 7) are buttons (2); all other tabs are plain tabs (0).
	 */
	public static final int tabTypes[]			= new int[]{Tools.TYPE_TAB, Tools.TYPE_TAB, Tools.TYPE_TAB, Tools.TYPE_TAB, Tools.TYPE_TAB, Tools.TYPE_TAB, Tools.TYPE_BUTTON, Tools.TYPE_BUTTON};
	
	/**
	 * In polyline mode, true for view, draw, snap and input (indexes 2, 3, 5, 6); false for file,
	 * edit, text and layers.
	 */
	public static final boolean polyTabEnabled[]    = new boolean[]{false, false, true, true, false, true, true, false};
	
	/**
	 * String ids of the tab titles, indexed like the icon tables.
	 */
	private static int tabTitles[]              = new int[]{R.string.TAB_FILE, R.string.TAB_EDIT, R.string.TAB_VIEW, R.string.TAB_DRAW, R.string.TAB_TEXT, R.string.TAB_SNAP, R.string.TAB_INPUT, R.string.TAB_LAYERS};
	/**
	 * String ids of the tab descriptions, one per tab index in the same order.
	 */
	private static int tabDescriptions[]        = new int[]{R.string.TAB_FILE_DESC, R.string.TAB_EDIT_DESC, R.string.TAB_VIEW_DESC, R.string.TAB_DRAW_DESC, R.string.TAB_TEXT_DESC, R.string.TAB_SNAP_DESC, R.string.TAB_INPUT_DESC, R.string.TAB_LAYERS_DESC};
	
	/**
	 * One row of tool icons for each plain tab, rows 0 to 5 for file, edit, view, draw, text and
	 * snap, holding 11, 10, 7, 9, 7 and 14 tools. Input and layers, the button tabs, have no row,
	 * so a tab index above 5 must not be used here. Grid settings sits in the view row but is
	 * still classed as a snap tool.
	 */
	public static final int toolbarIcons[][]    = new int[][]{
													new int[]{
														R.drawable.tool_new_drawing,
														R.drawable.tool_open_drawing,
														R.drawable.tool_save_drawing,
														R.drawable.tool_import_dxf,
														R.drawable.tool_export_dxf,
														R.drawable.tool_save_image,
														R.drawable.tool_options,
														R.drawable.tool_camera,
														R.drawable.tool_exit,
														R.drawable.tool_about,
														R.drawable.tool_tour
													},
													new int[]{
														R.drawable.tool_select,
														R.drawable.tool_layer_painter,
														R.drawable.tool_undo,
														R.drawable.tool_redo,
														R.drawable.tool_erase,
														R.drawable.tool_move,
														R.drawable.tool_copy,
														R.drawable.tool_rotate,
														R.drawable.tool_scale,
														R.drawable.tool_break
													},
													new int[]{
														R.drawable.tool_pan_zoom,
														R.drawable.tool_zoom_extents,
														R.drawable.tool_zoom_100,
														R.drawable.tool_zoom_in,
														R.drawable.tool_zoom_out,
														R.drawable.tool_grid_settings,
														R.drawable.tool_orientation
													},
													new int[]{
														R.drawable.tool_line,
														R.drawable.tool_rectangle,
														R.drawable.tool_circle,
														R.drawable.tool_circle_2p,
														R.drawable.tool_arc,
														R.drawable.tool_polyline,
														R.drawable.tool_polygon,
														R.drawable.tool_polystar,
														R.drawable.tool_point														
													},
													new int[]{
														R.drawable.tool_text_edit,
														R.drawable.tool_text,
														R.drawable.tool_note,
														R.drawable.tool_drawing_scale,
														R.drawable.tool_distance,
														R.drawable.tool_dim_linear,
														R.drawable.tool_dim_aligned														
													},
													new int[]{
														R.drawable.tool_snap_settings,
														R.drawable.tool_snap_end,
														R.drawable.tool_snap_mid,
														R.drawable.tool_snap_grid,
														R.drawable.tool_snap_center,
														R.drawable.tool_snap_quad,
														R.drawable.tool_snap_int,
														R.drawable.tool_snap_perp,
														R.drawable.tool_snap_tan,
														R.drawable.tool_snap_point,
														R.drawable.tool_snap_near,
														R.drawable.tool_ortho_settings,
														R.drawable.tool_ortho_45,
														R.drawable.tool_iso														
													}
												};
	
	/**
	 * Gets the label for an icon from it's drawable resource id
	 * @param r resources
	 * @param i icon resource id
	 * @return tool name
	 */
	public static final String getToolLabel(Resources r, int i){
		// A chain of id comparisons; the first match gives the localized label. It also covers ids
		// absent from toolbarIcons, such as nudge, trim, zoom window and the radius and diameter
		// dimensions. Any id not listed, the poly icons included, falls through to an empty
		// string, so callers receive an empty string and never null for unknown tools.
		return i==R.drawable.tool_new_drawing ? r.getString(R.string.NEW_DRAWING) :
			   i==R.drawable.tool_open_drawing ? r.getString(R.string.OPEN_DRAWING) :
			   i==R.drawable.tool_save_drawing ? r.getString(R.string.SAVE_DRAWING) :
			   i==R.drawable.tool_import_dxf ? r.getString(R.string.IMPORT_DXF) :
			   i==R.drawable.tool_export_dxf ? r.getString(R.string.EXPORT_DXF) :
			   i==R.drawable.tool_save_image ? r.getString(R.string.SAVE_IMAGE) :
			   i==R.drawable.tool_options ? r.getString(R.string.OPTIONS) :
			   i==R.drawable.tool_about ? r.getString(R.string.ABOUT) :
			   i==R.drawable.tool_tour ? r.getString(R.string.TOUR) :
			   i==R.drawable.tool_camera ? r.getString(R.string.IMPORT_IMAGE) :
			   i==R.drawable.tool_exit ? r.getString(R.string.EXIT) :
			   //End File tab
			   
			   i==R.drawable.tool_select ? r.getString(R.string.SELECT) :
			   i==R.drawable.tool_layer_painter ? r.getString(R.string.LAYER_PAINTER) :
			   i==R.drawable.tool_undo ? r.getString(R.string.UNDO) :
			   i==R.drawable.tool_redo ? r.getString(R.string.REDO) :
			   i==R.drawable.tool_erase ? r.getString(R.string.ERASE) :
			   i==R.drawable.tool_rotate ? r.getString(R.string.ROTATE) :
			   i==R.drawable.tool_copy ? r.getString(R.string.COPY) :
			   i==R.drawable.tool_move ? r.getString(R.string.MOVE) :
			   i==R.drawable.tool_scale ? r.getString(R.string.SCALE) :
			   i==R.drawable.tool_nudge ? r.getString(R.string.NUDGE) :
			   i==R.drawable.tool_break ? r.getString(R.string.BREAK) :
			   i==R.drawable.tool_extend ? r.getString(R.string.EXTEND) :
			   i==R.drawable.tool_trim ? r.getString(R.string.TRIM) :
			   i==R.drawable.tool_offset ? r.getString(R.string.OFFSET) :
			   i==R.drawable.tool_mirror ? r.getString(R.string.MIRROR) :
			   //End Edit tab
			   			   
			   i==R.drawable.tool_pan_zoom ? r.getString(R.string.PAN_ZOOM) :
			   i==R.drawable.tool_zoom_extents ? r.getString(R.string.ZOOM_EXTENTS) :
			   i==R.drawable.tool_zoom_100 ? r.getString(R.string.ZOOM_100) :
			   i==R.drawable.tool_zoom_in ? r.getString(R.string.ZOOM_IN) :
			   i==R.drawable.tool_zoom_out ? r.getString(R.string.ZOOM_OUT) :
			   i==R.drawable.tool_zoom_window ? r.getString(R.string.ZOOM_WINDOW) :
			   i==R.drawable.tool_orientation ? r.getString(R.string.ORIENTATION) :
			   //End View tab 
			   
			   i==R.drawable.tool_point ? r.getString(R.string.POINT) :
			   i==R.drawable.tool_line ? r.getString(R.string.LINE) :
			   i==R.drawable.tool_circle ? r.getString(R.string.CIRCLE) :
			   i==R.drawable.tool_rectangle ? r.getString(R.string.RECTANGLE) :
			   i==R.drawable.tool_arc ? r.getString(R.string.ARC) :
			   i==R.drawable.tool_circle_2p ? r.getString(R.string.CIRCLE_2P) :
			   i==R.drawable.tool_circle_3p ? r.getString(R.string.CIRCLE_3P) :
			   i==R.drawable.tool_insert_symbol ? r.getString(R.string.INSERT_SYMBOL) :
			   i==R.drawable.tool_polyline ? r.getString(R.string.POLYLINE) :
			   i==R.drawable.tool_polygon ? r.getString(R.string.POLYGON) :
			   i==R.drawable.tool_polystar ? r.getString(R.string.POLYSTAR) :
			   //End Draw tab
			   
			   i==R.drawable.tool_text ? r.getString(R.string.TEXT) :
			   i==R.drawable.tool_note ? r.getString(R.string.NOTE) :
			   i==R.drawable.tool_text_edit ? r.getString(R.string.TEXT_EDIT) :
			   i==R.drawable.tool_drawing_scale ? r.getString(R.string.DRAWING_SCALE) :
			   i==R.drawable.tool_distance ? r.getString(R.string.DISTANCE) :
			   i==R.drawable.tool_dim_linear ? r.getString(R.string.DIM_LINEAR) :
			   i==R.drawable.tool_dim_aligned ? r.getString(R.string.DIM_ALIGNED) :
			   i==R.drawable.tool_dim_angular ? r.getString(R.string.DIM_ANGULAR) :
			   i==R.drawable.tool_dim_radius ? r.getString(R.string.DIM_RADIUS) :
			   i==R.drawable.tool_dim_diameter ? r.getString(R.string.DIM_DIAMETER) :
			   //End Text tab
			   
			   i==R.drawable.tool_snap_settings ? r.getString(R.string.SNAP_SETTINGS) :
			   i==R.drawable.tool_snap_end ? r.getString(R.string.SNAP_END) :
			   i==R.drawable.tool_snap_mid ? r.getString(R.string.SNAP_MID) :
			   i==R.drawable.tool_snap_grid ? r.getString(R.string.SNAP_GRID) :
			   i==R.drawable.tool_snap_center ? r.getString(R.string.SNAP_CENTER) :
			   i==R.drawable.tool_snap_quad ? r.getString(R.string.SNAP_QUAD) :
			   i==R.drawable.tool_snap_int ? r.getString(R.string.SNAP_INT) :
			   i==R.drawable.tool_snap_perp ? r.getString(R.string.SNAP_PERP) :
			   i==R.drawable.tool_snap_tan ? r.getString(R.string.SNAP_TAN) :
			   i==R.drawable.tool_snap_point ? r.getString(R.string.SNAP_POINT) :
			   i==R.drawable.tool_snap_near ? r.getString(R.string.SNAP_NEAR) :
			   i==R.drawable.tool_grid_settings ? r.getString(R.string.GRID_SETTINGS) :
			   i==R.drawable.tool_ortho_settings ? r.getString(R.string.ORTHO_SETTINGS) :
			   i==R.drawable.tool_ortho_45 ? r.getString(R.string.ORTHO_45) :
			   i==R.drawable.tool_iso ? r.getString(R.string.ISO) :
			   //End Snap tab
			   "";	
	}
	
	/**
	 * Check if this is a settings tool
	 * @param i icon resource id
	 * @return acts as settings menu
	 */
	public static final boolean isSettingsTool(int i){
		// Only snap settings and grid settings count; ortho settings, although a settings icon in
		// the snap row, returns false.
		return i==R.drawable.tool_snap_settings ||
			   i==R.drawable.tool_grid_settings;
	}
	
	/**
	 * Check if this is a snap section tool
	 * @param i icon resource id
	 * @return is a snap tool
	 */
	public static final boolean isSnapTool(int i){
		// True for all 14 snap-row icons plus grid settings from the view row, 15 ids in all, so a
		// grid-settings click is treated with the snap group.
		return i==R.drawable.tool_snap_settings ||
		   	   i==R.drawable.tool_snap_end ||
		   	   i==R.drawable.tool_snap_mid ||
		   	   i==R.drawable.tool_snap_grid ||
		   	   i==R.drawable.tool_snap_center ||
		   	   i==R.drawable.tool_snap_quad ||
		   	   i==R.drawable.tool_snap_int ||
		   	   i==R.drawable.tool_snap_perp ||
		   	   i==R.drawable.tool_snap_tan ||
		   	   i==R.drawable.tool_snap_point ||
		   	   i==R.drawable.tool_snap_near ||
		   	   i==R.drawable.tool_grid_settings ||
		   	   i==R.drawable.tool_ortho_settings ||
		   	   i==R.drawable.tool_ortho_45 ||
		   	   i==R.drawable.tool_iso;
	}

	/**
	 * Ten tip string ids, valid indexes 0 to 9.
	 */
	public static final int tips[] = new int[]{
		R.string.TIP_1,
		R.string.TIP_2,
		R.string.TIP_3,
		R.string.TIP_4,
		R.string.TIP_5,
		R.string.TIP_6,
		R.string.TIP_7,
		R.string.TIP_8,
		R.string.TIP_9,
		R.string.TIP_10
	};
	
	/**
	 * Six tool icons for polyline mode: line, two arc forms, back, close and done. getToolLabel
	 * has no entry for any of them and returns an empty string.
	 */
	public static final int polyIcons[] = new int[]{
		R.drawable.tool_poly_line,
		R.drawable.tool_poly_arc1,
		R.drawable.tool_poly_arc2,
		R.drawable.tool_poly_back,
		R.drawable.tool_poly_close,
		R.drawable.tool_poly_done
	};
	
}
