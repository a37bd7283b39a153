/*
 * Static tables that describe the toolbar of the drawing screen. Each tool constant is the ID of
 * its icon drawable, so one int serves both as the image to draw and as the identity of the
 * button. The tab arrays are parallel and indexed by tab position 0 to 7, with normal, selected,
 * portrait and landscape variants, plus a second set for polyline mode. TOOLS lists the buttons
 * shown under each of the first six tabs. The three static methods classify a tool ID: whether it
 * has a long press action, whether it toggles, and its localized tooltip name. All fields are
 * static final, so no call order matters.
 */
package net.mitatia.andcad_lite;

import android.content.res.Resources;

/**
 * Callers use this class only through its static members; since it declares no constructor, Java
 * supplies a public default one.
 */
public class Tools {

	/*
	 * AndCAD Lite demo version.
	 */
	public static final boolean DEMO = false;

	/**
	 * Special flag to remove all licensing from the app.
	 */
	public static final boolean NO_LICENSE = false;
	
	/*
	 * Measurement units.
	 */
	public static final int UNITS_DECIMAL = 0; 
	/**
	 * The unit codes are distinct small ints that callers compare by value; none of the methods in
	 * this class reads them.
	 */
	public static final int UNITS_FRACTIONAL = 1;
	public static final int UNITS_ARCHITECTURAL = 2;
	
	/*
	 * Icon types for icon array.
	 */
	public static final int TYPE_TAB = 0;
	public static final int TYPE_USER_TAB = 1;
	public static final int TYPE_BUTTON = 2;
	
	/*
	 * Tool resource IDs used in the tool arrays.
	 */
	public static final int TOUR = R.drawable.tool_tour;
	/**
	 * Tool identity rests on each tool having its own drawable: two tools that shared an icon
	 * resource would get the same ID, and hasLongPress, isToggle and getToolName could no longer
	 * tell them apart.
	 */
	public static final int ABOUT = R.drawable.tool_about;
	public static final int OPTIONS = R.drawable.tool_options;
	public static final int NEW_DRAWING = R.drawable.tool_new_drawing;
	public static final int OPEN_DRAWING = R.drawable.tool_open_drawing;
	public static final int SAVE_DRAWING = R.drawable.tool_save_drawing;
	public static final int IMPORT_DXF = R.drawable.tool_import_dxf;
	public static final int EXPORT_DXF = R.drawable.tool_export_dxf;
	public static final int CAMERA = R.drawable.tool_camera;
	public static final int EXIT = R.drawable.tool_exit;
	
	public static final int SELECT = R.drawable.tool_select;
	public static final int UNDO = R.drawable.tool_undo;
	public static final int REDO = R.drawable.tool_redo;
	public static final int ROTATE = R.drawable.tool_rotate;
	public static final int MOVE = R.drawable.tool_move;
	public static final int COPY = R.drawable.tool_copy;
	public static final int ERASE = R.drawable.tool_erase;
	public static final int SCALE = R.drawable.tool_scale;
	/**
	 * NUDGE, OFFSET, EXTEND, TRIM and MIRROR appear in no row of TOOLS, so that table puts no
	 * button for them on a tab, yet getToolName still returns a name for each.
	 */
	public static final int NUDGE = R.drawable.tool_nudge;
	public static final int BREAK = R.drawable.tool_break;
	public static final int LAYER_PAINTER = R.drawable.tool_layer_painter;
	public static final int OFFSET = R.drawable.tool_offset;
	public static final int EXTEND = R.drawable.tool_extend;
	public static final int TRIM = R.drawable.tool_trim;
	public static final int MIRROR = R.drawable.tool_mirror;
		
	public static final int PAN_ZOOM = R.drawable.tool_pan_zoom;
	public static final int ZOOM_IN = R.drawable.tool_zoom_in;
	public static final int ZOOM_OUT = R.drawable.tool_zoom_out;
	public static final int ZOOM_EXTENTS = R.drawable.tool_zoom_extents;
	/**
	 * ZOOM_WINDOW is named by getToolName but is missing from the View row of TOOLS, which ends
	 * with GRID_SETTINGS and ORIENTATION.
	 */
	public static final int ZOOM_100 = R.drawable.tool_zoom_100;
	public static final int ZOOM_WINDOW = R.drawable.tool_zoom_window;
	public static final int ORIENTATION = R.drawable.tool_orientation;
	
	public static final int POINT = R.drawable.tool_point;
	public static final int LINE = R.drawable.tool_line;
	public static final int RECTANGLE = R.drawable.tool_rectangle;
	public static final int CIRCLE = R.drawable.tool_circle;
	public static final int ARC = R.drawable.tool_arc;
	public static final int CIRCLE_2P = R.drawable.tool_circle_2p;
	/**
	 * CIRCLE_3P and INSERT_SYMBOL are not in the Draw row of TOOLS; that row holds nine tools,
	 * from LINE to POINT.
	 */
	public static final int CIRCLE_3P = R.drawable.tool_circle_3p;
	public static final int INSERT_SYMBOL = R.drawable.tool_insert_symbol;
	public static final int POLYLINE = R.drawable.tool_polyline;
	public static final int POLYGON = R.drawable.tool_polygon;
	public static final int POLYSTAR = R.drawable.tool_polystar;

	public static final int TEXT_EDIT = R.drawable.tool_text_edit;
	public static final int TEXT = R.drawable.tool_text;
	public static final int NOTE = R.drawable.tool_note;
	public static final int DRAWING_SCALE = R.drawable.tool_drawing_scale;
	public static final int DISTANCE = R.drawable.tool_distance;
	public static final int DIM_LINEAR = R.drawable.tool_dim_linear;
	public static final int DIM_ALIGNED = R.drawable.tool_dim_aligned;
	/**
	 * The angular, radius and diameter dimension tools are not in the Text row of TOOLS, which
	 * stops at DIM_ALIGNED.
	 */
	public static final int DIM_ANGULAR = R.drawable.tool_dim_angular;
	public static final int DIM_RADIUS = R.drawable.tool_dim_radius;
	public static final int DIM_DIAMETER = R.drawable.tool_dim_diameter;
	
	/**
	 * Every ID from SNAP_SETTINGS to ISO is reported as a toggle by isToggle. Together with
	 * GRID_SETTINGS, which sits in the View row, these make up the 15 toggle IDs.
	 */
	public static final int SNAP_SETTINGS = R.drawable.tool_snap_settings;
	public static final int SNAP_END = R.drawable.tool_snap_end;
	public static final int SNAP_MID = R.drawable.tool_snap_mid;
	public static final int SNAP_GRID = R.drawable.tool_snap_grid;
	public static final int SNAP_CENTER = R.drawable.tool_snap_center;
	public static final int SNAP_QUAD = R.drawable.tool_snap_quad;
	public static final int SNAP_INT = R.drawable.tool_snap_int;
	public static final int SNAP_PERP = R.drawable.tool_snap_perp;
	public static final int SNAP_TAN = R.drawable.tool_snap_tan;
	public static final int SNAP_POINT = R.drawable.tool_snap_point;
	public static final int SNAP_NEAR = R.drawable.tool_snap_near;
	public static final int GRID_SETTINGS = R.drawable.tool_grid_settings;
	public static final int ORTHO_SETTINGS = R.drawable.tool_ortho_settings;
	public static final int ORTHO_45 = R.drawable.tool_ortho_45;
	public static final int ISO = R.drawable.tool_iso;
	
	/**
	 * The polyline-mode buttons are listed only in POLY_TOOLS, and getToolName has no branch for
	 * them. For example, getToolName(res, POLY_CLOSE) falls through the whole chain and returns
	 * "".
	 */
	public static final int POLY_LINE = R.drawable.tool_poly_line;
	public static final int POLY_ARC1 = R.drawable.tool_poly_arc1;
	public static final int POLY_ARC2 = R.drawable.tool_poly_arc2;
	public static final int POLY_BACK = R.drawable.tool_poly_back;
	public static final int POLY_CLOSE = R.drawable.tool_poly_close;
	public static final int POLY_DONE = R.drawable.tool_poly_done;

	/**
	 * This equals the length of every tab array below (eight entries each). TOOLS has only six
	 * rows, so positions 6 (Input) and 7 (Layers) have no button row and are marked TYPE_BUTTON in
	 * TAB_TYPES.
	 */
	public static final int TAB_COUNT = 8;
	
	/*
	 * Tips showed on startup.
	 */
	public static final int[] STARTUP_TIPS = {R.string.TIP_1, R.string.TIP_2, R.string.TIP_3, R.string.TIP_4, R.string.TIP_5, 
		R.string.TIP_6, R.string.TIP_7, R.string.TIP_8, R.string.TIP_9, R.string.TIP_10};
	
	/*
	 * Tab icons.
	 */
	public static final int TAB_FILE = R.drawable.tab_file;
	/**
	 * The 2 suffix marks the selected variant, used in TABS_SELECTED. The _L suffix marks the
	 * landscape variant.
	 */
	public static final int TAB_FILE2 = R.drawable.tab_file2;
	public static final int TAB_FILE_L = R.drawable.tab_file_land;
	public static final int TAB_FILE_L2 = R.drawable.tab_file2_land;
	
	/**
	 * The 3 variants appear only in the polyline tab arrays, and in the same slot of both the
	 * selected and unselected arrays. They fill exactly the slots that POLY_TABS_ENABLED sets to
	 * false (File, Edit, Text, Layers), so a disabled tab looks the same whether or not it is
	 * selected.
	 */
	public static final int TAB_FILE3 = R.drawable.tab_file3;
	public static final int TAB_FILE_L3 = R.drawable.tab_file3_land;
	
	public static final int TAB_EDIT = R.drawable.tab_edit;
	public static final int TAB_EDIT2 = R.drawable.tab_edit2;
	public static final int TAB_EDIT_L = R.drawable.tab_edit_land;
	public static final int TAB_EDIT_L2 = R.drawable.tab_edit2_land;
	
	public static final int TAB_EDIT3 = R.drawable.tab_edit3;
	public static final int TAB_EDIT_L3 = R.drawable.tab_edit3_land;
	
	public static final int TAB_VIEW = R.drawable.tab_view;
	public static final int TAB_VIEW2 = R.drawable.tab_view2;
	public static final int TAB_VIEW_L = R.drawable.tab_view_land;
	public static final int TAB_VIEW_L2 = R.drawable.tab_view2_land;
	
	public static final int TAB_DRAW = R.drawable.tab_draw;
	public static final int TAB_DRAW2 = R.drawable.tab_draw2;
	public static final int TAB_DRAW_L = R.drawable.tab_draw_land;
	public static final int TAB_DRAW_L2 = R.drawable.tab_draw2_land;
	
	/**
	 * The polyline tab icons take slot 3 of the polyline arrays, the slot that the Draw icons hold
	 * in the normal arrays.
	 */
	public static final int TAB_POLY = R.drawable.tab_polyline;
	public static final int TAB_POLY2 = R.drawable.tab_polyline2;
	public static final int TAB_POLY_L = R.drawable.tab_polyline_land;
	public static final int TAB_POLY_L2 = R.drawable.tab_polyline2_land;
	
	public static final int TAB_TEXT = R.drawable.tab_text;
	public static final int TAB_TEXT2 = R.drawable.tab_text2;
	public static final int TAB_TEXT_L = R.drawable.tab_text_land;
	public static final int TAB_TEXT_L2 = R.drawable.tab_text2_land;
	
	public static final int TAB_TEXT3 = R.drawable.tab_text3;
	public static final int TAB_TEXT_L3 = R.drawable.tab_text3_land;
	
	public static final int TAB_SNAP = R.drawable.tab_snap;
	public static final int TAB_SNAP2 = R.drawable.tab_snap2;
	public static final int TAB_SNAP_L = R.drawable.tab_snap_land;
	public static final int TAB_SNAP_L2 = R.drawable.tab_snap2_land;
	
	/**
	 * Input has no selected variant. The same icon fills slot 6 of both the normal and selected
	 * arrays, which fits its TYPE_BUTTON entry in TAB_TYPES.
	 */
	public static final int TAB_INPUT = R.drawable.tab_input;
	public static final int TAB_INPUT_L = R.drawable.tab_input_land;
	
	/**
	 * Layers likewise has no selected variant and reuses one image for slot 7 in both normal and
	 * selected arrays.
	 */
	public static final int TAB_LAYERS = R.drawable.tab_layers;
	public static final int TAB_LAYERS_L = R.drawable.tab_layers_land;
	
	public static final int TAB_LAYERS3 = R.drawable.tab_layers3;
	public static final int TAB_LAYERS_L3 = R.drawable.tab_layers3_land;
	
	public static final int TAB_USER = R.drawable.tab_user;
	public static final int TAB_USER_L = R.drawable.tab_user_land;
	public static final int TAB_USER2 = R.drawable.tab_user2;
	public static final int TAB_USER_L2 = R.drawable.tab_user2_land;
	
	/**
	 * Index i means the same tab in TABS, TABS_SELECTED, TABS_LAND, TABS_SELECTED_LAND, TAB_TYPES,
	 * TAB_TITLES, TAB_DESCRIPTIONS and, for i below 6, TOOLS[i]. For example, i = 3 gives the
	 * TAB_DRAW icon, the R.string.TAB_DRAW title, TYPE_TAB, and a TOOLS row that starts with LINE.
	 * Reordering one of these arrays without the others mismatches icons, titles and buttons.
	 */
	public static final int[] TABS = { Tools.TAB_FILE, Tools.TAB_EDIT, Tools.TAB_VIEW, Tools.TAB_DRAW, Tools.TAB_TEXT, 
		Tools.TAB_SNAP, Tools.TAB_INPUT, Tools.TAB_LAYERS };
	
	/**
	 * Same slot order as TABS, but the first six entries swap in the selected icons. Slots 6 and 7
	 * repeat the unselected images.
	 */
	public static final int[] TABS_SELECTED = { Tools.TAB_FILE2, Tools.TAB_EDIT2, Tools.TAB_VIEW2, Tools.TAB_DRAW2, Tools.TAB_TEXT2, 
		Tools.TAB_SNAP2, Tools.TAB_INPUT, Tools.TAB_LAYERS };
	
	/**
	 * Landscape counterpart of TABS, kept in the same slot order.
	 */
	public static final int[] TABS_LAND = { Tools.TAB_FILE_L, Tools.TAB_EDIT_L, Tools.TAB_VIEW_L, Tools.TAB_DRAW_L, Tools.TAB_TEXT_L, 
		Tools.TAB_SNAP_L, Tools.TAB_INPUT_L, Tools.TAB_LAYERS_L };
	
	/**
	 * Landscape counterpart of TABS_SELECTED; slots 6 and 7 again reuse the unselected landscape
	 * images.
	 */
	public static final int[] TABS_SELECTED_LAND = { Tools.TAB_FILE_L2, Tools.TAB_EDIT_L2, Tools.TAB_VIEW_L2, Tools.TAB_DRAW_L2, Tools.TAB_TEXT_L2, 
		Tools.TAB_SNAP_L2, Tools.TAB_INPUT_L, Tools.TAB_LAYERS_L };
	
	/**
	 * The six TYPE_TAB entries line up with the six rows of TOOLS, and the last two mark Input and
	 * Layers as plain buttons. TYPE_USER_TAB does not appear here.
	 */
	public static final int[] TAB_TYPES = { TYPE_TAB, TYPE_TAB, TYPE_TAB, TYPE_TAB, TYPE_TAB, TYPE_TAB, TYPE_BUTTON, TYPE_BUTTON };
	
	/**
	 * The polyline-mode replacement for TABS. Slot 3 shows the polyline tab instead of Draw, and
	 * the slots that are disabled in this mode use the 3 icons.
	 */
	public static final int[] POLY_TABS = new int[] {TAB_FILE3, TAB_EDIT3, TAB_VIEW, TAB_POLY, TAB_TEXT3, TAB_SNAP, 
		Tools.TAB_INPUT, Tools.TAB_LAYERS3};
	
	/**
	 * In the enabled slots (View, Polyline, Snap) the selected icon differs from the one in
	 * POLY_TABS. In the disabled slots it is the same image.
	 */
	public static final int[] POLY_TABS_SELECTED = new int[] {TAB_FILE3, TAB_EDIT3, TAB_VIEW2, TAB_POLY2, TAB_TEXT3, TAB_SNAP2, 
		Tools.TAB_INPUT, Tools.TAB_LAYERS3};
	
	/**
	 * Landscape form of POLY_TABS, with the same slot order.
	 */
	public static final int[] POLY_TABS_LAND = new int[] {TAB_FILE_L3, TAB_EDIT_L3, TAB_VIEW_L, TAB_POLY_L, 
		TAB_TEXT_L3, TAB_SNAP_L, Tools.TAB_INPUT_L, Tools.TAB_LAYERS_L3};
	
	/**
	 * Landscape form of POLY_TABS_SELECTED.
	 */
	public static final int[] POLY_TABS_SELECTED_LAND = new int[] {TAB_FILE_L3, TAB_EDIT_L3, TAB_VIEW_L2, TAB_POLY_L2, 
		TAB_TEXT_L3, TAB_SNAP_L2, Tools.TAB_INPUT_L, Tools.TAB_LAYERS_L3};
	
	/**
	 * One flag per tab slot in polyline mode. For example, index 3 is true, so the polyline tab
	 * stays usable, while index 0 is false, matching the TAB_FILE3 icon in that slot.
	 */
	public static final boolean[] POLY_TABS_ENABLED = new boolean[] { false, false, true, true, false, true, true, false };
	
	/**
	 * String resource IDs for the tab titles, in the same slot order as TABS.
	 */
	public static final int[] TAB_TITLES = { R.string.TAB_FILE, R.string.TAB_EDIT, R.string.TAB_VIEW, R.string.TAB_DRAW, 
		R.string.TAB_TEXT, R.string.TAB_SNAP, R.string.TAB_INPUT, R.string.TAB_LAYERS };
	
	/**
	 * Description string IDs, parallel to TAB_TITLES.
	 */
	public static final int[] TAB_DESCRIPTIONS = { R.string.TAB_FILE_DESC, R.string.TAB_EDIT_DESC, R.string.TAB_VIEW_DESC, R.string.TAB_DRAW_DESC, 
		R.string.TAB_TEXT_DESC, R.string.TAB_SNAP_DESC, R.string.TAB_INPUT_DESC, R.string.TAB_LAYERS_DESC };
	
	/**
	 * Tool array. The arrays within this array represent the groups of buttons that will be shown on the various tabs.
	 */
	public static final int[][] TOOLS = { 
		{NEW_DRAWING, OPEN_DRAWING, SAVE_DRAWING, IMPORT_DXF, EXPORT_DXF, OPTIONS, CAMERA, EXIT, ABOUT, TOUR}, 
		{SELECT, LAYER_PAINTER, UNDO, REDO, ERASE, MOVE, COPY, ROTATE, SCALE, BREAK },
		{PAN_ZOOM, ZOOM_EXTENTS, ZOOM_100, ZOOM_IN, ZOOM_OUT, GRID_SETTINGS, ORIENTATION},
		{LINE, RECTANGLE, CIRCLE, CIRCLE_2P, ARC, POLYLINE, POLYGON, POLYSTAR, POINT},
		{TEXT_EDIT, TEXT, NOTE, DRAWING_SCALE, DISTANCE, DIM_LINEAR, DIM_ALIGNED},
		{SNAP_SETTINGS, SNAP_END, SNAP_MID, SNAP_GRID, SNAP_CENTER, SNAP_QUAD, SNAP_INT, SNAP_PERP, SNAP_TAN, SNAP_POINT, 
			SNAP_NEAR, ORTHO_SETTINGS, ORTHO_45, ISO} };
	
	/**
	 * Tool array. These are the buttons that will be shown in the top row in Polyline mode.
	 */
	public static final int[] POLY_TOOLS = { POLY_LINE, POLY_ARC1, POLY_ARC2, POLY_BACK, POLY_CLOSE, POLY_DONE };
	
	/**
	 * Returns TRUE if the specified button has a long press option associated with it (snap settings 
	 * and grid settings).
	 * 
	 * @param button Button resource ID.
	 * @return True if a long press option exists for the specified button.
	 */
	public static final boolean hasLongPress(int button) {
		// The result is true only for SNAP_SETTINGS and GRID_SETTINGS. Any other int, including
		// tab icon IDs and values that are not resource IDs at all, yields false. Both of these
		// IDs are also toggles under isToggle, so the same button can respond to both a tap and a
		// long press.
		return  (button == SNAP_SETTINGS) ? true :
				(button == GRID_SETTINGS) ? true : false;
	}
	
	/**
	 * Returns TRUE if the button is a toggle button.
	 * 
	 * @param button Resource ID of the button.
	 * @return True if the button is a toggle button, false if not.
	 */
	public static final boolean isToggle(int button) {
		// Each branch compares the argument against one tool ID and stops at the first match.
		// Because the IDs are distinct, the order of the branches does not change the result. The
		// 15 IDs are the 14 entries of the Snap row of TOOLS plus GRID_SETTINGS; an ID not listed,
		// such as ORIENTATION, returns false. A new toggle tool needs its own branch here.
		return  (button == SNAP_SETTINGS) ? true :
				(button == SNAP_END) ? true :
				(button == SNAP_MID) ? true :
				(button == SNAP_GRID) ? true :
				(button == SNAP_CENTER) ? true :
				(button == SNAP_QUAD) ? true :
				(button == SNAP_INT) ? true :
				(button == SNAP_PERP) ? true :
				(button == SNAP_TAN) ? true :
				(button == SNAP_POINT) ? true :
				(button == SNAP_NEAR) ? true :
				(button == GRID_SETTINGS) ? true :
				(button == ORTHO_SETTINGS) ? true :
				(button == ORTHO_45) ? true :
				(button == ISO) ? true : false;
	}

	/**
	 * Translates a resource ID into a readable string suitable for use in a tooltip.
	 * 
	 * @param tool Resource ID to lookup.
	 * 
	 * @return Tool name, or an empty string if not found.
	 */
	public static final String getToolName(Resources res, int tool) {
		
		// The chain tests one ID at a time and calls getString just once, for the matching tool.
		// The string therefore comes from the Resources passed in and follows its current locale.
		// CAMERA maps to R.string.IMPORT_IMAGE rather than a string of its own name. Tab icon IDs,
		// polyline-mode button IDs and any unknown int fall through to "", so a newly added tool
		// shows an empty tooltip until it gets a branch here.
		return (tool == NEW_DRAWING) ? res.getString(R.string.NEW_DRAWING) :
			(tool == OPEN_DRAWING) ? res.getString(R.string.OPEN_DRAWING) :
			(tool == SAVE_DRAWING) ? res. getString(R.string.SAVE_DRAWING) :
			(tool == IMPORT_DXF) ? res.getString(R.string.IMPORT_DXF) :
			(tool == EXPORT_DXF) ? res. getString(R.string.EXPORT_DXF) :
			(tool == OPTIONS) ? res.getString(R.string.OPTIONS) :
			(tool == ABOUT) ? res.getString(R.string.ABOUT) :
			(tool == TOUR) ? res.getString(R.string.TOUR) :
			(tool == CAMERA) ? res.getString(R.string.IMPORT_IMAGE) :
		    (tool == EXIT) ? res. getString(R.string.EXIT) :
		    (tool == SELECT) ? res.getString(R.string.SELECT) :
		    (tool == LAYER_PAINTER) ? res.getString(R.string.LAYER_PAINTER) :
		    (tool == UNDO) ? res.getString(R.string.UNDO) :
		    (tool == REDO) ? res.getString(R.string.REDO) :
		    (tool == ERASE) ? res.getString(R.string.ERASE) :
		    (tool == ROTATE) ? res.getString(R.string.ROTATE) :
		    (tool == COPY) ? res.getString(R.string.COPY) :
		    (tool == MOVE) ? res.getString(R.string.MOVE) :
		    (tool == SCALE) ? res.getString(R.string.SCALE) :
		    (tool == NUDGE) ? res.getString(R.string.NUDGE) :
		    (tool == BREAK) ? res.getString(R.string.BREAK) :
		    (tool == EXTEND) ? res.getString(R.string.EXTEND) :
		    (tool == TRIM) ? res.getString(R.string.TRIM) :
		    (tool == OFFSET) ? res.getString(R.string.OFFSET) :
		    (tool == MIRROR) ? res.getString(R.string.MIRROR) :
		    (tool == PAN_ZOOM) ? res.getString(R.string.PAN_ZOOM) :
		    (tool == ZOOM_EXTENTS) ? res.getString(R.string.ZOOM_EXTENTS) :
		    (tool == ZOOM_100) ? res.getString(R.string.ZOOM_100) :
		    (tool == ZOOM_IN) ? res.getString(R.string.ZOOM_IN) :
		    (tool == ZOOM_OUT) ? res.getString(R.string.ZOOM_OUT) :
		    (tool == ZOOM_WINDOW) ? res.getString(R.string.ZOOM_WINDOW) :
		    (tool == ORIENTATION) ? res.getString(R.string.ORIENTATION) :
		    (tool == POINT) ? res.getString(R.string.POINT) :
		    (tool == LINE) ? res.getString(R.string.LINE) :
		    (tool == CIRCLE) ? res.getString(R.string.CIRCLE) :
		    (tool == RECTANGLE) ? res.getString(R.string.RECTANGLE) :
		    (tool == ARC) ? res.getString(R.string.ARC) :
		    (tool == CIRCLE_2P) ? res.getString(R.string.CIRCLE_2P) :
		    (tool == CIRCLE_3P) ? res.getString(R.string.CIRCLE_3P) :
		    (tool == INSERT_SYMBOL) ? res.getString(R.string.INSERT_SYMBOL) :
		    (tool == POLYLINE) ? res.getString(R.string.POLYLINE) :
		    (tool == POLYGON) ? res.getString(R.string.POLYGON) :
		    (tool == POLYSTAR) ? res.getString(R.string.POLYSTAR) :
		    (tool == TEXT) ? res.getString(R.string.TEXT) :
		    (tool == NOTE) ? res.getString(R.string.NOTE) :
		    (tool == TEXT_EDIT) ? res.getString(R.string.TEXT_EDIT) :
		    (tool == DRAWING_SCALE) ? res.getString(R.string.DRAWING_SCALE) :
		    (tool == DISTANCE) ? res.getString(R.string.DISTANCE) :
		    (tool == DIM_LINEAR) ? res.getString(R.string.DIM_LINEAR) :
		    (tool == DIM_ALIGNED) ? res.getString(R.string.DIM_ALIGNED) :
		    (tool == DIM_ANGULAR) ? res.getString(R.string.DIM_ANGULAR) :
		    (tool == DIM_RADIUS) ? res.getString(R.string.DIM_RADIUS) :
		    (tool == DIM_DIAMETER) ? res.getString(R.string.DIM_DIAMETER) :
		    (tool == SNAP_SETTINGS) ? res.getString(R.string.SNAP_SETTINGS) :
		    (tool == SNAP_END) ? res.getString(R.string.SNAP_END) :
		    (tool == SNAP_MID) ? res.getString(R.string.SNAP_MID) :
		    (tool == SNAP_GRID) ? res.getString(R.string.SNAP_GRID) :
		    (tool == SNAP_CENTER) ? res.getString(R.string.SNAP_CENTER) :
		    (tool == SNAP_QUAD) ? res.getString(R.string.SNAP_QUAD) :
		    (tool == SNAP_INT) ? res.getString(R.string.SNAP_INT) :
		    (tool == SNAP_PERP) ? res.getString(R.string.SNAP_PERP) :
		    (tool == SNAP_TAN) ? res.getString(R.string.SNAP_TAN) :
		    (tool == SNAP_POINT) ? res.getString(R.string.SNAP_POINT) :
		    (tool == SNAP_NEAR) ? res.getString(R.string.SNAP_NEAR) :
		    (tool == GRID_SETTINGS) ? res.getString(R.string.GRID_SETTINGS) :
		    (tool == ORTHO_SETTINGS) ? res.getString(R.string.ORTHO_SETTINGS) :
		    (tool == ORTHO_45) ? res.getString(R.string.ORTHO_45) :
		    (tool == ISO) ? res.getString(R.string.ISO) : "";
	}
}
