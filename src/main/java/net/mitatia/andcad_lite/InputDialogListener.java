/*
 * Handles a click on the app's numeric input dialog by branching on the activity's
 * inputRequestCode to set snap tolerance, grid spacing, drawing unit length, or polygon and star
 * side counts. The typed text comes from the activity's inputField. Accepted values go to the
 * game, and all but the drawing scale are also saved to shared preferences. Rejected input writes
 * an error to the status bar instead. For request 200, rejected input or a non-positive button
 * also cancels the pending drawing.
 */
package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Dialog Click Listener for the Input Dialog. This class calls the appropriate
 * Game methods and sets the relevant preferences.
 *
 */
final class InputDialogListener implements DialogInterface.OnClickListener
{
	private GameActivity activity;
	
	InputDialogListener(GameActivity activity){
		this.activity = activity;
	}
	
	public final void onClick(final DialogInterface dialog, final int which){
		if(which == DialogInterface.BUTTON_POSITIVE){
			//105 = snap tolerance
			if(activity.inputRequestCode == 105){
				try{
					float snap = Float.parseFloat(activity.inputField.getText().toString());
					// Snap is parsed as a float and then truncated, so "0.9" becomes 0 and is
					// rejected, while "2.7" is stored as 2.
					if((int)snap > 0){
						activity.game.snapTolerance = (int)snap;
						activity.prefsEditor.putInt("SNAP_TOLERANCE", activity.game.snapTolerance);
						activity.prefsEditor.commit();
					}
					else{
						activity.statusBar.setText("Input Error... Expecting a positive number.");
					}
				}
				catch(NumberFormatException e){
					activity.statusBar.setText("Input Error... Expecting a positive number.");
				}
			}
			//106 = grid density
			else if(activity.inputRequestCode == 106){
				try{
					float density = Float.parseFloat(activity.inputField.getText().toString());
					// The check is on the float itself, so fractional spacings such as 0.5 are
					// accepted and stored unchanged.
					if(density > 0){
						activity.game.gridSpacing = density;
						activity.prefsEditor.putFloat("GRID_DENSITY", activity.game.gridSpacing);
						activity.prefsEditor.commit();
					}
					else{
						activity.statusBar.setText("Input Error... Grid density must be greater than 0.");
					}
				}
				catch(NumberFormatException e){
					activity.statusBar.setText("Input Error... Expecting a positive number.");
				}
			}
			//200 = set the scale of the drawing
			else if(activity.inputRequestCode == 200){
				try{
					float scale = Float.parseFloat(activity.inputField.getText().toString());
					// No preference is written for the scale; the float goes straight to
					// setUnitLength.
					if(scale > 0){
						activity.game.setUnitLength(scale);
					}
					else{
						activity.statusBar.setText("Drawing Scale Cancelled");
						activity.game.cancelDrawing();
					}
				}
				catch(NumberFormatException e){
					activity.statusBar.setText("Input Error... Expecting a positive number.");
					activity.game.cancelDrawing();
				}
			}
			//113 = polygon sides, 114 = star sides
			else if(activity.inputRequestCode == 113 || 
					activity.inputRequestCode == 114){
				try{
					// parseInt rejects text like "4.5" through NumberFormatException, and the
					// check below makes 3 the smallest count accepted.
					int sides = Integer.parseInt(activity.inputField.getText().toString());
					if(sides > 2){
						// Polygon and star counts share the LAST_POLYGON_SIDES key and are written
						// through the default preferences instead of activity.prefsEditor.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
								activity.getBaseContext()).edit();
						editor.putInt("LAST_POLYGON_SIDES", sides);
						editor.commit();
						if(activity.inputRequestCode == 113){
							activity.game.setPolygonSides(sides);
						}
						else{
							activity.game.setStarSides(sides);
						}
					}
					else{
						activity.statusBar.setText("Input Error... Expecting a number >= 3");
					}
				}catch(NumberFormatException e){
					activity.statusBar.setText("Input Error... Expecting a number >= 3");
				}
			}
		}
		else{
			//Any other button cancels the drawing scale request
			if(activity.inputRequestCode == 200){
				// Any button other than the positive one also cancels the drawing, just as a
				// non-positive scale does.
				activity.statusBar.setText("Drawing Scale Cancelled");
				activity.game.cancelDrawing();
			}
		}
	}
}
