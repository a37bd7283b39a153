/*
 * Runs the main drawing screen: onCreate shows a splash layout and starts an asynchronous license
 * check, and the drawing UI with its Game view, tab strip and tool strip is built later by
 * initGame and setupUi. Tab taps go through onTabClick, which records selectedTab and calls
 * refreshToolPanel to rebuild the tool strip from the ToolTables arrays; tool taps go through
 * onToolClick or onPolyToolClick, which either call the shared Game directly or start a child
 * activity under a request code. onActivityResult matches those request codes and applies each
 * result to the Game. Actions that would discard edits first set pendingAction and show
 * confirmSaveChanges, and request 102 later finishes that action after the save. tabMode,
 * selectedTab, selectedTool and portraitMode are shared by every handler and decide which icon
 * tables and which tool strip are shown.
 */
package net.mitatia.andcad_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import net.mitatia.licensing.FourteenDayPolicy;

public class GameActivity extends Activity {
  /**
   * 0 shows the normal tab icons and tool strips, 1 shows the polyline icons and, on the draw tab,
   * the polyline tool strip; onToolClick sets it to 1 when a polyline starts and onPolyToolClick
   * sets it back to 0 when the polyline is finished.
   */
  int tabMode;

  /**
   * Index into toolViews of the tool drawn with a white background, or -1 when none is;
   * refreshToolPanel resets it to -1 before each rebuild, and buildTabs(false) resets it as well.
   */
  int selectedTool;

  /**
   * Index 0 to 7 into tabViews and the per-tab ToolTables arrays; only TYPE_TAB and TYPE_USER_TAB
   * tabs can become selected, because button tabs act at once and leave it unchanged.
   */
  int selectedTab;

  /**
   * File chosen for opening or importing, kept here while the save-changes dialog is open;
   * loadPendingDrawing reads it, so it must be set before that call.
   */
  private String pendingFileName;

  /**
   * Records which request opened the current input dialog; the shown callers pass 105 for snap
   * tolerance, 106 for grid density, 113 for polygon sides, 114 for polystar points and 200 for
   * scale.
   */
  int inputRequestCode;

  /**
   * Chooses between the cad and cad_land layouts and between the portrait and landscape icon
   * tables; it is stored under ORIENTATION_PORTRAIT in the default preferences.
   */
  boolean portraitMode;

  /**
   * Eight tab images, each given its array index as its view id.
   */
  ImageView[] tabViews;

  private int[] tabCounts;

  /**
   * Text box of the most recent input dialog; each showInputDialog call replaces it.
   */
  EditText inputField;

  /**
   * Views of the tool strip now on screen, rebuilt by refreshToolPanel; each view's id is its
   * index, which is the value the click handlers receive as tool.
   */
  ImageView[] toolViews;

  private LinearLayout tabsPanel;

  private LinearLayout cadPanel;

  /**
   * Created in onCreate on the activity's thread; postLicenseResult posts license results onto it
   * so they run on that thread and not on the thread of the license callback.
   */
  Handler handler;

  /**
   * Wall-clock time in milliseconds at which the splash layout was shown.
   */
  long startTime;

  /**
   * True from onCreate until endSplash; while it is true onKeyDown consumes every key, so the back
   * key cannot act on a Game that does not exist yet.
   */
  boolean splashShowing;

  /**
   * Editor on the DRAWING_SETTINGS preferences, replaced each time applyPreferences runs;
   * onToolClick writes snap toggles through it and commits after each change.
   */
  SharedPreferences.Editor prefsEditor;

  private LinearLayout toolsPanel;

  private SharedPreferences drawingPrefs;

  /**
   * When set, the back key undoes the last step, or the last polyline point in polyline mode, and
   * does not exit.
   */
  private boolean undoOnBack;

  private boolean volumeKeyZoom;

  private boolean searchKeyZoom;
  // Placeholder salt; replace with the application's own random bytes.
  private static final byte[] licenseSalt =
  {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
          0, 0, 0, 0};
  /**
   * Receives the outcome of checkAccess; it is created in onCreate before checkLicense is first
   * called.
   */
  private LicenseCheckerCallback licenseCallback;
  /**
   * Built in onCreate from licensePolicy and released in onDestroy.
   */
  private LicenseChecker licenseChecker;
  /**
   * Shared crash reporter instance, installed in onCreate; initGame and attachGame give it the
   * Game in use each time one is attached.
   */
  private CrashReporter crashReporter;
  FourteenDayPolicy licensePolicy;
  /**
   * Action to finish after a save-changes prompt: 2 exits, 3 starts a new drawing, 4 opens
   * pendingFileName and 5 imports it; request 102 in onActivityResult reads it.
   */
  int pendingAction;

  /**
   * Starts an asynchronous license check; the result arrives through licenseCallback and not as a
   * return value.
   */
  final void checkLicense() {
    this.licenseChecker.checkAccess(this.licenseCallback);
  }

  /**
   * A negative elementId opens the editor for new text; otherwise the current height and string of
   * that shape are passed so the editor starts with them. Request 111 in onActivityResult then
   * updates the shape or starts placing new text.
   */
  private void startTextEditor(int elementId) {
    Intent editorIntent = new Intent(this, ToolSettings.class);
    editorIntent.putExtra("LAYOUT_ID", R.layout.andtext);
    if (elementId >= 0) {
      editorIntent.putExtra("ELEMENT_ID", elementId);
      editorIntent.putExtra("TEXT_HEIGHT", this.game.getShape(elementId).size);
      editorIntent.putExtra("TEXT_STRING", this.game.getShape(elementId).text);
    }
    startActivityForResult(editorIntent, 111);
  }

  /**
   * Stores mode and redraws all eight tabs from one of four icon tables picked by mode and
   * orientation, using the Alt variant for the tab equal to tab. For example mode 1 in landscape
   * with tab 2 gives tab 2 tabIconsPolyLandAlt[2] and every other tab its tabIconsPolyLand entry.
   * A mode other than 0 or 1 is stored but leaves the icons unchanged.
   */
  final void updateTabHighlights(int mode, int tab) {
    this.tabMode = mode;
    if (this.tabMode == 0) {
      for (int index = 0; index < 8; index++) {
        if (this.portraitMode) {
          if (index == tab) {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsAlt[index]));
          } else {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIcons[index]));
          }
        } else {
          if (index == tab) {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsLandAlt[index]));
          } else {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsLand[index]));
          }
        }
      }
    } else if (this.tabMode == 1) {
      for (int index = 0; index < 8; index++) {
        if (this.portraitMode) {
          if (index == tab) {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsPolyAlt[index]));
          } else {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsPoly[index]));
          }
        } else {
          if (index == tab) {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsPolyLandAlt[index]));
          } else {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsPolyLand[index]));
          }
        }
      }
    }
  }

  /**
   * The name is stored before the unsaved-changes test because loadPendingDrawing reads it later,
   * either right away or after the prompt with pendingAction 4.
   */
  private void openDrawing(String fileName) {
    this.pendingFileName = fileName;
    if (this.game.hasUnsavedChanges()) {
      this.pendingAction = 4;
      confirmSaveChanges();
    } else {
      loadPendingDrawing();
    }
  }

  /**
   * Both buttons share inputListener and cancelling goes to inputCancelListener, so
   * inputRequestCode is set first to tell them which value is being entered. The text is selected
   * so that typing replaces the suggested value.
   */
  final void showInputDialog(String title, String text, int requestCode) {
    inputRequestCode = requestCode;
    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View inputView = inflater.inflate(R.layout.input,
            (ViewGroup) findViewById(R.id.root_layout));
    this.inputField = (EditText) inputView.findViewById(R.id.txtInput);
    this.inputField.setText(text);
    this.inputField.selectAll();
    AlertDialog.Builder inputDialog = new AlertDialog.Builder(this);
    inputDialog.setView(inputView);
    inputDialog.setTitle(title);
    inputDialog.setPositiveButton(getResources().getString(R.string.OK),
            this.inputListener);
    inputDialog.setNegativeButton(
            getResources().getString(R.string.CANCEL), this.inputListener);
    inputDialog.setOnCancelListener(this.inputCancelListener);
    inputDialog.create().show();
  }

  /**
   * Static entry point that forwards to the private startTextEditor, so callers with only an
   * activity reference can reach it.
   */
  static void launchTextEditor(GameActivity activity, int elementId) {
    activity.startTextEditor(elementId);
  }

  /**
   * Static entry point that forwards to the private openDrawing.
   */
  static void launchOpenDrawing(GameActivity activity, String fileName) {
    activity.openDrawing(fileName);
  }

  /**
   * Opens the shared input dialog under request code 200.
   */
  static void showScaleInputDialog(GameActivity activity, String title, String text) {
    activity.showInputDialog(title, text, 200);
  }

  /**
   * Posts a LicenseCheckTask carrying the result onto handler, so it runs later on the activity's
   * thread.
   */
  static void postLicenseResult(GameActivity activity, boolean result) {
    activity.handler.post(new LicenseCheckTask(activity, result));
  }

  /**
   * Builds eight tab views into pnlTabs, so it must run after setContentView has supplied a new,
   * empty panel. With keepSelection false it selects tab 0 and no tool; with true it keeps both,
   * as toggleOrientation needs. Tab 0 gets the Alt icon whatever tab is selected, so callers that
   * keep a different selection call updateTabHighlights afterwards. Button tabs never get an Alt
   * icon. It ends by rebuilding the tool strip for selectedTab.
   */
  private void buildTabs(boolean keepSelection) {
    this.tabsPanel = (LinearLayout) findViewById(R.id.pnlTabs);
    this.tabViews = new ImageView[8];
    if (!keepSelection) {
      this.selectedTool = -1;
    }
    this.tabCounts = new int[8];
    LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    for (int index = 0; index < 8; index++) {
      this.tabCounts[index] = 0;
      this.tabViews[index] = new ImageView(this);
      if ((ToolTables.tabTypes[index] == Tools.TYPE_TAB)
              || (ToolTables.tabTypes[index] == Tools.TYPE_USER_TAB)) {
        if (this.portraitMode) {
          if (index == 0) {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsAlt[index]));
          } else {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIcons[index]));
          }
        } else {
          if (index == 0) {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsLandAlt[index]));
          } else {
            this.tabViews[index].setBackgroundDrawable(getResources()
                    .getDrawable(ToolTables.tabIconsLand[index]));
          }
        }
      } else if (ToolTables.tabTypes[index] == Tools.TYPE_BUTTON) {
        if (this.portraitMode) {
          this.tabViews[index].setBackgroundDrawable(getResources().getDrawable(
                  ToolTables.tabIcons[index]));
        } else {
          this.tabViews[index].setBackgroundDrawable(getResources().getDrawable(
                  ToolTables.tabIconsLand[index]));
        }
      }
      this.tabViews[index].setOnClickListener(this.tabClickListener);
      this.tabViews[index].setId(index);
      this.tabsPanel.addView(this.tabViews[index], tabParams);
    }
    this.tabsPanel.setOnClickListener(this.tabPanelClickListener);
    if (!keepSelection) {
      this.selectedTab = 0;
    }
    refreshToolPanel();
  }

  /**
   * Reuses an existing Game and creates one only when there is none. applyPreferences calls
   * methods on game, so the Game must exist before it runs; setupUi then builds the views and adds
   * the Game to them.
   */
  final void initGame() {
    if (this.game == null) {
      this.game = new Game(this);
    }
    this.crashReporter.setGame(this.game);
    applyPreferences();
    setupUi();
  }

  /**
   * Same pattern as startTextEditor but for notes: no text height is passed, and the result comes
   * back as request 112.
   */
  final void startNoteEditor(int elementId) {
    Intent editorIntent = new Intent(this, ToolSettings.class);
    editorIntent.putExtra("LAYOUT_ID", R.layout.notes);
    if (elementId >= 0) {
      editorIntent.putExtra("ELEMENT_ID", elementId);
      editorIntent.putExtra("TEXT_STRING", this.game.getShape(elementId).text);
    }
    startActivityForResult(editorIntent, 112);
  }

  /**
   * The layout id doubles as the request code, so onActivityResult branches on R.layout.menu_save
   * and R.layout.menu_open and then on the result code. The version values used here (0 open, 1
   * import DXF, 2 save, 3 export DXF, 4 camera image, 5 image export) are the result codes
   * onActivityResult handles for those layouts.
   */
  final void openFileDialog(int layoutId, int version) {
    Intent dialogIntent = new Intent(this, FileDialog.class);
    dialogIntent.putExtra("FILENAME", this.game.currentFile);
    dialogIntent.putExtra("LAYOUT_ID", layoutId);
    dialogIntent.putExtra("LAYOUT_VERSION", version);
    startActivityForResult(dialogIntent, layoutId);
  }

  /**
   * Clears splashShowing so onKeyDown stops consuming keys.
   */
  static void endSplash(GameActivity activity) {
    activity.splashShowing = false;
  }

  /**
   * Connects the current Game to this activity's views: preferences, crash reporter, layer label,
   * event listener, and finally adds it to pnlCAD filling the panel. Callers that replace the Game
   * remove the old view first, and toggleOrientation removes the listener first because it is
   * added again here.
   */
  private void attachGame() {
    applyPreferences();
    this.crashReporter.setGame(this.game);
    this.game.setLayerLabel(this.layerLabel);
    this.game.addListener(this.gameListener);
    this.cadPanel.addView(this.game, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT));
  }

  /**
   * In polyline mode only tabs flagged in polyTabEnabled respond. Tapping the tab that is
   * already selected does nothing.
   */
  static void onTabClick(GameActivity activity, int tab) {
    if (activity.tabMode != 1 || ToolTables.polyTabEnabled[tab]) {
      // Button tabs act at once and do not change selectedTab or the tool strip.
      if (ToolTables.tabTypes[tab] == Tools.TYPE_BUTTON) {
        if (ToolTables.tabIcons[tab] == R.drawable.tab_layers) {
          // The simple layer set opens a color wheel instead of the layer manager; both return as
          // request 107.
          if (activity.game.layers.simple) {
            Intent colorIntent = new Intent(activity, ToolSettings.class);
            colorIntent.putExtra("LAYOUT_ID", R.layout.color_wheel);
            colorIntent.putExtra("IS_SIMPLE", true);
            activity.startActivityForResult(colorIntent, 107);
          } else {
            // The layers are saved before LayerManager opens; on results 1 or 100 request 107
            // reloads them through loadSettings and restoreLayers.
            activity.game.layers.save(activity, false);
            activity.startActivityForResult(new Intent(activity, LayerManager.class), 107);
          }
        } else if (ToolTables.tabIcons[tab] == R.drawable.tab_input) {
          activity.game.toggleKeypad();
        }
      } else if ((ToolTables.tabTypes[tab] == Tools.TYPE_TAB || ToolTables.tabTypes[tab] == Tools.TYPE_USER_TAB)
              && activity.selectedTab != tab) {
        // Reset the previously selected tab
        if (activity.tabMode == 0) {
          if (activity.portraitMode) {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIcons[activity.selectedTab]));
          } else {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsLand[activity.selectedTab]));
          }
        } else if (activity.tabMode == 1) {
          if (activity.portraitMode) {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsPoly[activity.selectedTab]));
          } else {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsPolyLand[activity.selectedTab]));
          }
        }
        // The old tab's icon has already been reset above with the value before this assignment;
        // the order matters because both steps index tabViews through selectedTab.
        activity.selectedTab = tab;
        // Highlight the newly selected tab
        if (activity.tabMode == 0) {
          if (activity.portraitMode) {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsAlt[activity.selectedTab]));
          } else {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsLandAlt[activity.selectedTab]));
          }
        } else if (activity.tabMode == 1) {
          if (activity.portraitMode) {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsPolyAlt[activity.selectedTab]));
          } else {
            activity.tabViews[activity.selectedTab].setBackgroundDrawable(activity.getResources()
                    .getDrawable(ToolTables.tabIconsPolyLandAlt[activity.selectedTab]));
          }
        }
        // A new tab needs its own tool strip, and in polyline mode the draw tab needs the polyline
        // strip.
        activity.refreshToolPanel();
      }
    }
  }

  /**
   * Reads the saved orientation, loads the matching layout and rebuilds the tabs, tool strip and
   * Game view, returning tabMode to 0. The status bar, layer label and panels are looked up before
   * buildTabs and attachGame because both use them. Afterwards exactly one of three things
   * follows: the recovery prompt, a startup tip, or layer selection.
   */
  private void setupUi() {
    SharedPreferences preferences = PreferenceManager
            .getDefaultSharedPreferences(this);
    this.portraitMode = preferences.getBoolean("ORIENTATION_PORTRAIT", true);
    if (this.portraitMode) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      setContentView(R.layout.cad);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      setContentView(R.layout.cad_land);
    }
    this.tabMode = 0;
    this.cadPanel = (LinearLayout) findViewById(R.id.pnlCAD);
    this.statusBar = (TextView) findViewById(R.id.lblStatusBar);
    this.statusBar.setOnTouchListener(this.statusTouchListener);
    this.layerLabel = (TextView) findViewById(R.id.lblLayer);
    this.layerLabel.setOnTouchListener(this.statusTouchListener);
    this.toolsPanel = (LinearLayout) findViewById(R.id.pnlTools);
    buildTabs(false);
    attachGame();
    this.game.loadSettings(-2);
    if (preferences.getBoolean("RECOVERY_FILE_AVAILABLE", false)) {
      AlertDialog.Builder recoveryDialog = new AlertDialog.Builder(this);
      recoveryDialog.setIcon(getResources().getDrawable(R.drawable.icon));
      recoveryDialog.setTitle(getString(R.string.RECOVERY_TITLE));
      recoveryDialog.setMessage(getString(R.string.RECOVERY_MESSAGE));
      recoveryDialog.setNegativeButton(getString(R.string.NO),
              this.recoveryListener);
      recoveryDialog.setPositiveButton(getString(R.string.YES),
              this.recoveryListener);
      recoveryDialog.create().show();
      // The flag is cleared as soon as the prompt is shown, so the recovery question is asked only
      // once per recovery file.
      Prefs.setRecoveryFileAvailable(this, false);
    } else if (Prefs.isStartupTip(this)) {
      showStartupTip();
    } else {
      startLayerSelection();
    }
  }

  /**
   * Only the snap and grid settings tools have long-click actions; each opens the input dialog
   * filled with the current Game value, under request code 105 or 106.
   */
  static void onToolLongClick(GameActivity activity, int toolId) {
    if (toolId == R.drawable.tool_snap_settings) {
      activity.showInputDialog("Snap Tolerance",
              String.valueOf(activity.game.snapTolerance), 105);
    } else if (toolId == R.drawable.tool_grid_settings) {
      activity.showInputDialog("Grid Density",
              String.valueOf(activity.game.gridSpacing), 106);
    }
  }

  /**
   * Copies the user's options into this activity and into the Game, so game must not be null. The
   * full-screen flag is both set and cleared here, so changing the option takes effect when Prefs
   * returns (request 108) without a restart.
   */
  private void applyPreferences() {
    this.drawingPrefs = getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE);
    this.prefsEditor = this.drawingPrefs.edit();
    this.undoOnBack = Prefs.isBackUndo(this);
    this.searchKeyZoom = Prefs.isSearchZoom(this);
    this.volumeKeyZoom = Prefs.isVolumeZoom(this);
    this.game.setTouchOffset(Prefs.getDrawingPointOffset(this));
    this.game.setShowOriginIcon(Prefs.isDisplay00Icon(this));
    this.game.setPointSize(Prefs.getPointSize(this));
    this.game.setDimensionStyle(Prefs.getUnits(this), Prefs.getPrecision(this),
            Prefs.isDimScaleText(this), Prefs.getDimText(this),
            Prefs.getDimPoint(this));
    this.game.setHideDimLeaders(Prefs.isHideDimensionLeaders(this));
    // A stored BACKGROUND_COLOR is used; 0 is passed when none has been saved.
    this.game.setBackgroundColor(PreferenceManager
            .getDefaultSharedPreferences(this)
            .getInt("BACKGROUND_COLOR", 0));
    if (Prefs.isFullScreen(this)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * Receives the index into ToolTables.polyIcons. The line and both arc tools move the white
   * highlight and become the Game tool. Back removes the last polyline point. Done and close
   * finish the polyline (close passes true), then return the tabs to mode 0 and rebuild the normal
   * strip. For example tapping done at index k calls finishPolyline(false), updateTabHighlights(0,
   * selectedTab) and refreshToolPanel.
   */
  static void onPolyToolClick(GameActivity activity, int tool) {
    if (ToolTables.polyIcons[tool] == R.drawable.tool_poly_line) {
      if (activity.selectedTool >= 0) {
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
      }
      activity.selectedTool = tool;
      activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
      activity.game.setTool(ToolTables.polyIcons[tool]);
    } else if (ToolTables.polyIcons[tool] == R.drawable.tool_poly_arc1) {
      if (activity.selectedTool >= 0) {
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
      }
      activity.selectedTool = tool;
      activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
      activity.game.setTool(ToolTables.polyIcons[tool]);
    } else if (ToolTables.polyIcons[tool] == R.drawable.tool_poly_arc2) {
      if (activity.selectedTool >= 0) {
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
      }
      activity.selectedTool = tool;
      activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
      activity.game.setTool(ToolTables.polyIcons[tool]);
    } else if (ToolTables.polyIcons[tool] == R.drawable.tool_poly_back) {
      activity.game.undoPolyPoint();
    } else if (ToolTables.polyIcons[tool] == R.drawable.tool_poly_done) {
      activity.game.finishPolyline(false);
      activity.updateTabHighlights(0, activity.selectedTab);
      activity.refreshToolPanel();
    } else if (ToolTables.polyIcons[tool] == R.drawable.tool_poly_close) {
      activity.game.finishPolyline(true);
      activity.updateTabHighlights(0, activity.selectedTab);
      activity.refreshToolPanel();
    }
  }

  /**
   * Clears the tool strip and fills it for the current state. Polyline mode on the draw tab gets
   * the polyline strip and returns early; otherwise a TYPE_TAB tab gets the tools from
   * toolbarIcons[selectedTab]. For TYPE_USER_TAB and button tabs the strip stays empty. Each
   * view's id is its index so the click listeners can find the tool.
   */
  final void refreshToolPanel() {
    toolsPanel.removeAllViews();
    if ((tabMode == 1) && (ToolTables.tabIcons[selectedTab] == R.drawable.tab_draw)) {
      selectedTool = -1;
      int length = ToolTables.polyIcons.length;
      toolViews = new ImageView[length];

      for (int index = 0; index < length; ++index) {
        toolViews[index] = new ImageView(this);
        toolViews[index].setImageDrawable(getResources().getDrawable(ToolTables.polyIcons[index]));
        toolViews[index].setId(index);
        toolViews[index].setOnClickListener(polyToolClickListener);
        toolViews[index].setBackgroundColor(Color.BLACK);
        // The tool matching game.currentTool is highlighted. When that value is tool_pan_zoom, the
        // tool matching game.previousTool is highlighted instead and selected again, so the strip shows
        // what pan/zoom will return to.
        if (ToolTables.polyIcons[index] == game.currentTool) {
          selectedTool = index;
          toolViews[index].setBackgroundColor(Color.WHITE);
        } else if (game.currentTool == R.drawable.tool_pan_zoom
                && ToolTables.polyIcons[index] == game.previousTool) {
          selectedTool = index;
          toolViews[index].setBackgroundColor(Color.WHITE);
          game.setTool(game.previousTool);
        }

        toolsPanel.addView(toolViews[index],
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
      }

      return;
    }
    if (ToolTables.tabTypes[selectedTab] == Tools.TYPE_TAB) {
      selectedTool = -1;
      int length = ToolTables.toolbarIcons[selectedTab].length;
      toolViews = new ImageView[length];

      for (int j = 0; j < length; ++j) {
        toolViews[j] = new ImageView(this);
        toolViews[j].setImageDrawable(getResources().getDrawable(ToolTables.toolbarIcons[selectedTab][j]));
        toolViews[j].setId(j);
        toolViews[j].setOnClickListener(toolClickListener);
        // Only settings tools react to long clicks, which onToolLongClick turns into input
        // dialogs.
        if (ToolTables.isSettingsTool(ToolTables.toolbarIcons[selectedTab][j])) {
          toolViews[j].setOnLongClickListener(toolLongClickListener);
          toolViews[j].setLongClickable(true);
        }

        // Snap tools show their on/off state in the background: red when on, black when off.
        if (ToolTables.isSnapTool(ToolTables.toolbarIcons[selectedTab][j])) {
          int settingsLength = game.toggleSettings.length;
          int index = 0;
          // Snap tools without a matching setting keep their default background
          while (true) {
            if (index >= settingsLength) {
              break;
            } else if (game.toggleSettings[index][0] == ToolTables.toolbarIcons[selectedTab][j]) {
              if (game.toggleSettings[index][1] != 0) {
                toolViews[j].setBackgroundColor(Color.RED);
              } else {
                toolViews[j].setBackgroundColor(Color.BLACK);
              }
              break;
            }
            ++index;
          }
        } else {
          toolViews[j].setBackgroundColor(Color.BLACK);
        }

        // White is the same highlight as in the polyline strip. It overrides the snap colouring.
        if (ToolTables.toolbarIcons[selectedTab][j] == game.currentTool) {
          selectedTool = j;
          toolViews[j].setBackgroundColor(Color.WHITE);
        } else if (game.currentTool == R.drawable.tool_pan_zoom
                && ToolTables.toolbarIcons[selectedTab][j] == game.previousTool) {
          selectedTool = j;
          toolViews[j].setBackgroundColor(Color.WHITE);
          game.setTool(game.previousTool);
        }

        if (toolViews[j].getParent() != null) {
          toolsPanel.removeView(toolViews[j]);
        }

        toolsPanel.addView(toolViews[j],
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }

  }

  /**
   * Shown when a DXF import is over the demo's size limit; the negative button goes to
   * demoMarketListener and OK just closes the dialog.
   */
  static void showDemoLimitDialog(GameActivity activity) {
    AlertDialog.Builder demoDialog = new AlertDialog.Builder(activity);
    demoDialog.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    demoDialog.setTitle("AndCAD Demo");
    demoDialog.setMessage("DXF Import file size is limited to 100k or smaller in the demo. Please visit the market and purchase the full version to import larger files.");
    demoDialog.setNegativeButton("Visit Market", activity.demoMarketListener);
    demoDialog.setPositiveButton(activity.getResources().getString(R.string.OK), null);
    demoDialog.create().show();
  }

  /**
   * tool is the index into toolbarIcons[selectedTab]. Snap tools are handled first: the matching
   * toggleSettings row flips between 0 and 1, is committed, and the background shows the new
   * state. For example a 0 at index 3 becomes 1, is saved as SNAP_MID and turns the view red. A
   * snap tool with no matching row does nothing. Every other tool is dispatched by its drawable id
   * below.
   */
  static void onToolClick(GameActivity activity, int tool) {
    if (ToolTables.isSnapTool(ToolTables.toolbarIcons[activity.selectedTab][tool])) {
      int settingsLength = activity.game.toggleSettings.length;
      for (int index = 0; index < settingsLength; index++) {
        if (activity.game.toggleSettings[index][0] == ToolTables.toolbarIcons[activity.selectedTab][tool]) {
          // Toggle the setting between 0 and 1
          activity.game.toggleSettings[index][1] = (activity.game.toggleSettings[index][1] + 1) % 2;
          // The preference key depends on the setting's position in game.toggleSettings, so that order
          // must stay the same. Positions above 14 are toggled but not saved.
          if (index == 0) {
            activity.prefsEditor.putInt("SNAP", activity.game.toggleSettings[index][1]);
          } else if (index == 1) {
            activity.prefsEditor.putInt("SNAP_INT", activity.game.toggleSettings[index][1]);
          } else if (index == 2) {
            activity.prefsEditor.putInt("SNAP_END", activity.game.toggleSettings[index][1]);
          } else if (index == 3) {
            activity.prefsEditor.putInt("SNAP_MID", activity.game.toggleSettings[index][1]);
          } else if (index == 4) {
            activity.prefsEditor.putInt("SNAP_PERP", activity.game.toggleSettings[index][1]);
          } else if (index == 5) {
            activity.prefsEditor.putInt("SNAP_QUAD", activity.game.toggleSettings[index][1]);
          } else if (index == 6) {
            activity.prefsEditor.putInt("SNAP_POINT", activity.game.toggleSettings[index][1]);
          } else if (index == 7) {
            activity.prefsEditor.putInt("SNAP_NEAR", activity.game.toggleSettings[index][1]);
          } else if (index == 8) {
            activity.prefsEditor.putInt("SNAP_TAN", activity.game.toggleSettings[index][1]);
          } else if (index == 9) {
            activity.prefsEditor.putInt("SNAP_CENTER", activity.game.toggleSettings[index][1]);
          } else if (index == 10) {
            activity.prefsEditor.putInt("SNAP_GRID", activity.game.toggleSettings[index][1]);
          } else if (index == 11) {
            activity.prefsEditor.putInt("DISPLAY_GRID", activity.game.toggleSettings[index][1]);
          } else if (index == 12) {
            activity.prefsEditor.putInt("ORTHO", activity.game.toggleSettings[index][1]);
          } else if (index == 13) {
            activity.prefsEditor.putInt("ORTHO_45", activity.game.toggleSettings[index][1]);
          } else if (index == 14) {
            activity.prefsEditor.putInt("ISO", activity.game.toggleSettings[index][1]);
          }
          activity.prefsEditor.commit();
          if (activity.game.toggleSettings[index][1] == 0) {
            activity.toolViews[tool].setBackgroundColor(Color.BLACK);
            return;
          }
          activity.toolViews[tool].setBackgroundColor(Color.RED);
          return;
        }
      }
      return;
    }
    // Tools that stay active (scale, polygon, polystar and the final else) move the white
    // highlight; one-shot actions such as undo, erase or file dialogs leave it where it is.
    int toolId = ToolTables.toolbarIcons[activity.selectedTab][tool];
    if (toolId == R.drawable.tool_exit) {
      activity.requestExit();
    } else if (toolId == R.drawable.tool_new_drawing) {
      activity.newDrawing();
    } else if (toolId == R.drawable.tool_camera) {
      activity.chooseCameraImage();
    } else if (toolId == R.drawable.tool_save_drawing) {
      activity.openFileDialog(R.layout.menu_save, 2);
    } else if (toolId == R.drawable.tool_open_drawing) {
      activity.openFileDialog(R.layout.menu_open, 0);
    } else if (toolId == R.drawable.tool_export_dxf) {
      activity.openFileDialog(R.layout.menu_save, 3);
    } else if (toolId == R.drawable.tool_import_dxf) {
      activity.openFileDialog(R.layout.menu_open, 1);
    } else if (toolId == R.drawable.tool_save_image) {
      activity.openFileDialog(R.layout.menu_save, 5);
    } else if (toolId == R.drawable.tool_options) {
      activity.openOptions();
    } else if (toolId == R.drawable.tool_about) {
      activity.showAbout();
    } else if (toolId == R.drawable.tool_tour) {
      // Zoom tools are excluded here and go to applyZoomTool in the final else.
      activity.openHelpApp();
    } else if (toolId != R.drawable.tool_zoom_100
            && toolId != R.drawable.tool_zoom_extents
            && toolId != R.drawable.tool_zoom_in
            && toolId != R.drawable.tool_zoom_out) {
      if (toolId == R.drawable.tool_drawing_scale) {
        activity.game.startUnits();
        if (activity.selectedTool >= 0) {
          activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
        }
        activity.selectedTool = tool;
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
      } else if (toolId == R.drawable.tool_undo) {
        activity.game.undo();
      } else if (toolId == R.drawable.tool_redo) {
        activity.game.redo();
      } else if (toolId == R.drawable.tool_text) {
        activity.startTextEditor(-1);
      } else if (toolId == R.drawable.tool_note) {
        activity.startNoteEditor(-1);
      } else if (toolId == R.drawable.tool_erase) {
        activity.game.eraseSelected();
      } else if (toolId == R.drawable.tool_break) {
        activity.game.breakSelected();
      } else if (toolId == R.drawable.tool_layer_painter) {
        activity.game.paintSelected();
      } else if (toolId == R.drawable.tool_polygon) {
        // The dialog is shown without waiting for input, so the polygon tool is highlighted while
        // the side count is still being entered under request 113.
        activity.showInputDialog("Polygon Side Count",
                String.valueOf(Prefs.getLastPolygonSides(activity)), 113);
        if (activity.selectedTool >= 0) {
          activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
        }
        activity.selectedTool = tool;
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
      } else if (toolId == R.drawable.tool_polystar) {
        activity.showInputDialog("Polystar Point Count",
                String.valueOf(Prefs.getLastPolygonSides(activity)), 114);
        if (activity.selectedTool >= 0) {
          activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
        }
        activity.selectedTool = tool;
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
      } else if (toolId == R.drawable.tool_polyline) {
        if (activity.selectedTool >= 0) {
          activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
        }
        // The polyline starts in line mode; switching tabMode to 1 and rebuilding the strip puts
        // the polyline tools on screen when the draw tab is selected.
        activity.game.startPolyline();
        activity.game.setTool(R.drawable.tool_poly_line);
        activity.updateTabHighlights(1, activity.selectedTab);
        activity.refreshToolPanel();
      } else if (toolId == R.drawable.tool_orientation) {
        activity.toggleOrientation();
      } else {
        if (activity.selectedTool >= 0) {
          activity.toolViews[activity.selectedTool].setBackgroundColor(Color.BLACK);
        }
        activity.selectedTool = tool;
        activity.toolViews[activity.selectedTool].setBackgroundColor(Color.WHITE);
        activity.game.setTool(toolId);
      }
    } else {
      activity.game.applyZoomTool(toolId);
    }
  }

  /**
   * Flips and saves the orientation, then rebuilds every view without creating a new Game, so the
   * drawing is kept. The label and status texts and the label colour are read before
   * setContentView replaces those views, and are copied into the new ones. The Game is removed
   * from the old panel first because a view can have only one parent.
   */
  final void toggleOrientation() {
    portraitMode = !portraitMode;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("ORIENTATION_PORTRAIT", portraitMode);
    editor.commit();
    cadPanel.removeView(game);
    int textColor = layerLabel.getCurrentTextColor();
    String layerText = layerLabel.getText().toString();
    String statusText = statusBar.getText().toString();
    if (portraitMode) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      setContentView(R.layout.cad);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      setContentView(R.layout.cad_land);
    }

    cadPanel = (LinearLayout) findViewById(R.id.pnlCAD);
    statusBar = (TextView) findViewById(R.id.lblStatusBar);
    statusBar.setOnTouchListener(statusTouchListener);
    statusBar.setText(statusText);
    layerLabel = (TextView) findViewById(R.id.lblLayer);
    layerLabel.setOnTouchListener(statusTouchListener);
    layerLabel.setText(layerText);
    layerLabel.setTextColor(textColor);
    toolsPanel = (LinearLayout) findViewById(R.id.pnlTools);
    game.removeListener(gameListener);
    attachGame();
    // buildTabs(true) keeps selectedTab and selectedTool but highlights tab 0, so
    // updateTabHighlights then restores the highlight for the current tab and mode.
    buildTabs(true);
    updateTabHighlights(tabMode, selectedTab);
    refreshToolPanel();
  }

  /**
   * With unsaved changes the exit waits for the save prompt as pendingAction 2; otherwise it exits
   * at once.
   */
  final void requestExit() {
    if ((game != null) && game.hasUnsavedChanges()) {
      pendingAction = 2;
      this.confirmSaveChanges();
    } else {
      exitApp();
    }
  }

  /**
   * Rendering is stopped before finish so the Game view stops drawing before the activity closes.
   */
  final void exitApp() {
    if (game != null) {
      this.game.stopRendering();
    }
    finish();
  }

  /**
   * Same prompt pattern as requestExit, with pendingAction 3.
   */
  final void newDrawing() {
    if ((game != null) && game.hasUnsavedChanges()) {
      pendingAction = 3;
      this.confirmSaveChanges();
    } else {
      startNewGame();
    }
  }

  /**
   * Discards the current Game and view, attaches a fresh Game, then asks for or applies a layer
   * set.
   */
  final void startNewGame() {
    this.cadPanel.removeView(this.game);
    this.game = new Game(this);
    attachGame();
    startLayerSelection();
  }

  /**
   * Replaces the current Game with one built from pendingFileName; no layer selection follows,
   * unlike startNewGame.
   */
  final void loadPendingDrawing() {
    this.cadPanel.removeView(this.game);
    this.game = new Game(this, this.pendingFileName, (byte) 0);
    attachGame();
  }

  /**
   * Camera images need the full layer set, so with the simple set only a toast is shown.
   */
  final void chooseCameraImage() {
    if (this.game.layers.simple) {
      Toast.makeText(this,
              "Camera Images are not available with the Simple Layer Set.", 3000).show();
    } else {
      openFileDialog(R.layout.menu_open, 4);
    }
  }

  /**
   * Shows the tip stored under LAST_STARTUP_TIP and saves the next index, wrapping to 0 after the
   * last, before the dialog appears, so the following launch shows the next tip however this one
   * is closed. For example with five tips a stored 4 shows tips[4] and stores 0.
   */
  final void showStartupTip() {
    AlertDialog.Builder startupTipDialog = new AlertDialog.Builder(this);
    startupTipDialog.setIcon(getResources().getDrawable(R.drawable.icon));
    startupTipDialog.setTitle(getString(R.string.STARTUP_TIP_TITLE));
    SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this);
    int tipId = sharedPreferences.getInt("LAST_STARTUP_TIP", 0);
    startupTipDialog.setMessage(getString(ToolTables.tips[tipId]));
    tipId++;
    if (tipId > (ToolTables.tips.length - 1)) {
      tipId = 0;
    }
    SharedPreferences.Editor editor = PreferenceManager
            .getDefaultSharedPreferences(this).edit();
    editor.putInt("LAST_STARTUP_TIP", tipId);
    editor.commit();
    startupTipDialog.setPositiveButton(getString(R.string.DONT_SHOW),
            this.startupTipListener);
    startupTipDialog.setNeutralButton(getString(R.string.CLOSE),
            this.startupTipListener);
    startupTipDialog.setNegativeButton("Next Tip", this.startupTipListener);
    startupTipDialog.create().show();
  }

  /**
   * Starts the separate help app by explicit component name. Any Exception or Error during the
   * launch leaves isFound false, and a dialog then offers the market link instead.
   */
  final void openHelpApp() {
    boolean isFound = false;
    try {
      Intent helpIntent = new Intent();
      helpIntent.setAction("android.intent.action.MAIN");
      helpIntent.addCategory("android.intent.category.LAUNCHER");
      helpIntent.setFlags(270532608);
      helpIntent.setComponent(new ComponentName(
              "net.mitatia.andcad_help",
              "net.mitatia.andcad_help.Main"));
      startActivity(helpIntent);
      isFound = true;
    } catch (Exception ignored) {
    } catch (Error ignored) {

    }
    if (!isFound) {
      AlertDialog.Builder helpDialog = new AlertDialog.Builder(this);
      helpDialog.setIcon(getResources().getDrawable(R.drawable.icon));
      helpDialog.setTitle(getString(R.string.HELP_NOT_FOUND_TITLE));
      helpDialog.setMessage(getString(R.string.HELP_NOT_FOUND_MESSAGE));
      helpDialog.setNegativeButton("Visit Market", this.helpMarketListener);
      helpDialog.setPositiveButton(
              getResources().getString(R.string.CANCEL), null);
      helpDialog.create().show();
    }
  }

  final void showAbout() {
    Intent aboutIntent = new Intent(this, About.class);
    startActivity(aboutIntent);
  }

  /**
   * Result 108 reapplies the preferences to this activity and the Game.
   */
  final void openOptions() {
    Intent settingsIntent = new Intent(this, Prefs.class);
    startActivityForResult(settingsIntent, 108);
  }

  /**
   * Yes and No go to saveChangesListener; Cancel only closes the dialog and leaves the pending
   * action undone. A confirmed save comes back through request 102, which then carries out
   * pendingAction.
   */
  private void confirmSaveChanges() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setIcon(getResources().getDrawable(R.drawable.question));
    dialog.setTitle(getResources().getString(R.string.SAVE_CHANGES_TITLE));
    dialog.setMessage(getResources().getString(R.string.SAVE_CHANGES_MESSAGE));
    dialog.setNegativeButton(getResources().getString(R.string.NO),
            this.saveChangesListener);
    dialog.setPositiveButton(getResources().getString(R.string.YES),
            this.saveChangesListener);
    dialog.setNeutralButton(getResources().getString(R.string.CANCEL), null);
    dialog.create().show();
  }

  /**
   * When the default layer set asks for the dialog, the choice returns as the result code of
   * request 110; otherwise the default is applied to the Game at once.
   */
  final void startLayerSelection() {
    if (Prefs.getDefaultLayerSet(this) == DrawingSettings.SHOW_LAYER_DIALOG) {
      Intent layerIntent = new Intent(this, LayerSetDialog.class);
      startActivityForResult(layerIntent, 110);
    } else {
      game.setLayerSet(Prefs.getDefaultLayerSet(this));
    }
  }

  /**
   * Purchase, Validate and Exit share licenseDialogListener; dismissing with back goes to
   * licenseCancelListener.
   */
  static void showExpiredLicenseDialog(GameActivity activity) {
    AlertDialog.Builder licenseDialog = new AlertDialog.Builder(activity);
    licenseDialog.setIcon(activity.getResources().getDrawable(R.drawable.icon));
    licenseDialog.setTitle("Expired License");
    licenseDialog.setMessage("You must allow your device to connect to the internet to verify your purchase with Google.");
    licenseDialog.setPositiveButton("Purchase", activity.licenseDialogListener);
    licenseDialog.setNeutralButton("Validate", activity.licenseDialogListener);
    licenseDialog.setNegativeButton("Exit", activity.licenseDialogListener);
    licenseDialog.setOnCancelListener(activity.licenseCancelListener);
    licenseDialog.create().show();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode,
                                            Intent data) {

    // Save before a pending action: only exit (2) passes false as the second save argument. The
    // pending action then runs only when result code 2 and data arrived, so a cancelled save
    // leaves the drawing as it was.
    if (requestCode == 102) {
      if (resultCode == 2 && data != null) {
        if (pendingAction == 2) {
          game.save(data.getStringExtra("FILENAME"), false);
        } else {
          game.save(data.getStringExtra("FILENAME"), true);
        }

        if (pendingAction == 2) {
          exitApp();
        } else if (pendingAction == 3) {
          startNewGame();
        } else if (pendingAction == 4 || pendingAction == 5) {
          loadPendingDrawing();
        }
      }
    } else if (requestCode == 103) {
      // Request 103 rebuilds the whole UI from the saved orientation.
      setupUi();
    } else if (requestCode == R.layout.menu_save) {
      if (resultCode == 2 && data != null) {
        String filename = data.getStringExtra("FILENAME");
        game.save(filename, true);
      } else if (resultCode == 3 && data != null) {
        String filename = data.getStringExtra("FILENAME");
        game.exportDxf(filename);
      } else if (resultCode == 5 && data != null) {
        String filename = data.getStringExtra("FILENAME");
        game.exportPng(filename);
      }
    } else if (requestCode == R.layout.menu_open) {
      if (resultCode == 0 && data != null) {
        String filename = data.getStringExtra("FILENAME");
        openDrawing(filename);
      } else if (resultCode == 1 && data != null) {
        // A DXF import follows the same unsaved-changes path as opening, with pendingAction 5.
        pendingFileName = data.getStringExtra("FILENAME");
        if (game.hasUnsavedChanges()) {
          pendingAction = 5;
          confirmSaveChanges();
        } else {
          loadPendingDrawing();
        }
      } else if (resultCode == 4 && data != null) {
        String filename = data.getStringExtra("FILENAME");
        game.loadImage(filename);
      }
    } else if (requestCode == 104) {
      applyPreferences();
    } else if (requestCode == 107) {
      // Only results 1 and 100 reload the layers; any other result keeps the current ones.
      if (resultCode == 1 || resultCode == 100) {
        game.loadSettings(R.drawable.tab_layers);
        game.restoreLayers();
      }
    } else if (requestCode == 108) {
      applyPreferences();
    } else if (requestCode == 110) {
      // The layer-set choice can arrive before any Game exists, so one is created first; the
      // result code is the chosen layer set.
      if (game == null) {
        initGame();
      }
      game.setLayerSet(resultCode);
    } else if (requestCode == 111 && resultCode == 1) {
      // A non-negative ELEMENT_ID edits that shape; otherwise placement of new text starts with
      // the returned height, which falls back to the last text size used.
      int elementId = data.getIntExtra("ELEMENT_ID", -1);
      float textHeight = data.getFloatExtra("TEXT_HEIGHT",
              Prefs.getLastTextSize(this));
      String textString = data.getStringExtra("TEXT_STRING");
      if (elementId >= 0) {
        game.updateShape(elementId, textString, textHeight);
      } else {
        game.startTextPlacement(textHeight, textString);
      }

    } else if (requestCode == 112 && resultCode == 1) {
      // Notes carry no height, so 0 is passed when an existing note is updated.
      int elementId = data.getIntExtra("ELEMENT_ID", -1);
      String textString = data.getStringExtra("TEXT_STRING");
      if (elementId >= 0) {
        game.updateShape(elementId, textString, 0.0F);
      } else {
        game.beginNote(textString);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The orientation and the no-title feature are requested before any content view is set, as
   * requestWindowFeature must precede setContentView. Only the splash layout is shown here; the
   * drawing UI is built later through initGame.
   */
  @Override protected void onCreate(Bundle state) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    portraitMode = true;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    if (Prefs.isFullScreen(this)) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    super.onCreate(state);
    SharedPreferences preferences = getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE);
    int clearedVersion = preferences.getInt("LAST_SETTINGS_CLEARED", 0);
    // A missing or non-positive LAST_SETTINGS_CLEARED wipes DRAWING_SETTINGS once. The version is
    // written after the clear has been committed, so it survives and later launches skip the wipe.
    if (clearedVersion <= 0) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.clear();
      editor.commit();
      editor.putInt("LAST_SETTINGS_CLEARED", DrawingSettings.CURRENT_SETTINGS_VERSION);
      editor.commit();
    }

    // The crash reporter is installed before the license check and UI setup so that failures in
    // those steps are covered.
    this.crashReporter = CrashReporter.getInstance();
    this.crashReporter.install(this);

    this.splashShowing = true;
    this.startTime = System.currentTimeMillis();
    setContentView(R.layout.splash);
    this.handler = new Handler();
    String deviceIdentifier = Settings.Secure.getString(getContentResolver(),
            Settings.Secure.ANDROID_ID);
    this.licenseCallback = new GameLicenseListener(this);
    this.licensePolicy = new FourteenDayPolicy(this,
            new AESObfuscator(licenseSalt, getPackageName(),
                    deviceIdentifier));
    this.licenseChecker = new LicenseChecker(this, this.licensePolicy,
            "BASE64_PUBLIC_KEY_PLACEHOLDER");
    checkLicense();
  }

  /**
   * Item ids are the same drawable ids used by the toolbar, so onOptionsItemSelected compares
   * against the same constants as onToolClick.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(0, R.drawable.tool_new_drawing, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_new_drawing));
    menu.add(0, R.drawable.tool_open_drawing, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_open_drawing));
    menu.add(0, R.drawable.tool_save_drawing, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_save_drawing));
    menu.add(0, R.drawable.tool_camera, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_camera));
    menu.add(0, R.drawable.tool_exit, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_exit));
    menu.add(0, R.drawable.tool_options, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_options));
    menu.add(0, R.drawable.tool_import_dxf, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_import_dxf));
    menu.add(0, R.drawable.tool_export_dxf, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_export_dxf));
    menu.add(0, R.drawable.tool_about, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_about));
    menu.add(0, R.drawable.tool_tour, 0,
            ToolTables.getToolLabel(getResources(), R.drawable.tool_tour));
    return super.onCreateOptionsMenu(menu);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Releases the license checker's service connection after the activity is destroyed.
    this.licenseChecker.onDestroy();
  }

  /**
   * During the splash every key is consumed. Afterwards back either undoes (a normal step, or a
   * polyline point in mode 1) or requests exit, and is always consumed; search and the volume keys
   * are consumed only when their zoom option is on. Keys not consumed go to the default handling.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    if (this.splashShowing) {
      handled = true;
    } else {
      // Back key
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (undoOnBack) {
          if (tabMode == 0) {
            game.undo();
          } else if (tabMode == 1) {
            game.undoPolyPoint();
          }
        } else {
          requestExit();
        }
        handled = true;
      } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
        if (searchKeyZoom) {
          game.setTool(R.drawable.tool_pan_zoom);
          handled = true;
        }
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        if (volumeKeyZoom) {
          game.applyZoomTool(R.drawable.tool_zoom_out);
          handled = true;
        }
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        if (volumeKeyZoom) {
          game.applyZoomTool(R.drawable.tool_zoom_in);
          handled = true;
        }
      }
      if (!handled) {
        handled = super.onKeyDown(keyCode, event);
      }
    }
    return handled;
  }

  /**
   * Mirrors the matching toolbar actions; the result of the default handling is returned for every
   * item.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.drawable.tool_new_drawing) {
      newDrawing();
    } else if (item.getItemId() == R.drawable.tool_open_drawing) {
      openFileDialog(R.layout.menu_open, 0);
    } else if (item.getItemId() == R.drawable.tool_save_drawing) {
      openFileDialog(R.layout.menu_save, 2);
    } else if (item.getItemId() == R.drawable.tool_camera) {
      chooseCameraImage();
    } else if (item.getItemId() == R.drawable.tool_exit) {
      requestExit();
    } else if (item.getItemId() == R.drawable.tool_options) {
      openOptions();
    } else if (item.getItemId() == R.drawable.tool_import_dxf) {
      openFileDialog(R.layout.menu_open, 1);
    } else if (item.getItemId() == R.drawable.tool_export_dxf) {
      openFileDialog(R.layout.menu_save, 3);
    } else if (item.getItemId() == R.drawable.tool_about) {
      showAbout();
    } else if (item.getItemId() == R.drawable.tool_tour) {
      openHelpApp();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onStop() {
    super.onStop();
  }

  // Listeners

  private DrawingListener gameListener = new MessageHandler(this);
  /**
   * These listeners are created as field initializers with a reference to this activity, so they
   * exist before onCreate runs and before the views they are attached to.
   */
  private View.OnClickListener tabPanelClickListener = new ToastClickListener(this);
  private View.OnClickListener tabClickListener = new GameClickListener(this);
  private View.OnTouchListener statusTouchListener = new GameTouchListener(this);
  DialogInterface.OnCancelListener licenseCancelListener = new GameCancelListener(this);
  DialogInterface.OnClickListener licenseDialogListener = new LicenseDialogListener(this);
  Handler mainHandler = new GameHandler(this);
  private View.OnLongClickListener toolLongClickListener = new ToolbarLongClickListener(this);
  private View.OnClickListener polyToolClickListener = new ToolbarClickListener(this);
  private View.OnClickListener toolClickListener = new MenuClickListener(this);
  DialogInterface.OnClickListener demoMarketListener = new DemoMarketListener(this);
  private DialogInterface.OnClickListener recoveryListener = new RecoveryClickListener(this);
  private DialogInterface.OnClickListener startupTipListener = new StartupTipListener(this);
  private DialogInterface.OnClickListener helpMarketListener = new HelpMarketListener(this);
  private DialogInterface.OnClickListener saveChangesListener = new SaveMenuListener(this);
  private DialogInterface.OnCancelListener inputCancelListener = new ScaleCancelListener(this);
  private DialogInterface.OnClickListener inputListener = new InputDialogListener(this);

  /**
   * The drawing view and model every handler works on; it is null until initGame runs, and
   * startNewGame and loadPendingDrawing replace it.
   */
  Game game;
  private TextView layerLabel;
  /**
   * Looked up again after each setContentView, because the old view belongs to the replaced
   * layout.
   */
  TextView statusBar;
}
