/*
 * Serves three layouts chosen by the LAYOUT_ID extra: a color wheel, a text entry with a size
 * field, and a notes entry. For the text layouts, OK checks the input and returns the string, size
 * and echoed element id with result 1. For the wheel, releasing a touch turns its position into a
 * color index. Depending on the IS_SIMPLE and IS_PREF extras, that index is written to the
 * DRAWING_SETTINGS file, saved as the background color through Prefs, or returned as COLOR_INDEX,
 * and the result code is 100. Back and Cancel close the screen without setting a result.
 */
package net.mitatia.andcad_lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import net.mitatia.util.Geometry;

public class ToolSettings extends Activity implements View.OnClickListener {

	/**
	 * A separate file from the default preferences; it is written only in simple wheel mode.
	 */
	private SharedPreferences settings;
	private int layoutId;
	/**
	 * Read from the intent only for the wheel layout; for the other layouts both flags stay false.
	 */
	private boolean isSimple;
	private boolean isPref;
	
	@Override
	public void onClick(View v) {
		// Stays null unless OK was pressed and all checks passed, which is what keeps the activity
		// open after a rejected entry.
		Intent result = null;
		
		if (v.getId() == R.id.btnOK) {
			
			// text string
			EditText textField = (EditText) findViewById(R.id.txtString);
			String resultString = textField.getText().toString();
			// An empty string is refused for both text layouts. For notes no size is checked, so
			// TEXT_HEIGHT goes back as 0.
			if (resultString.length() > 0) {

				// text size
				float resultSize = 0;
				boolean error = false;
				if (layoutId == R.layout.andtext) {
					EditText sizeField = (EditText) findViewById(R.id.txtSize);
					if (sizeField.getText().toString().length() > 0) {
						try {
							resultSize = Float.parseFloat(sizeField.getText().toString());
						} catch (NumberFormatException e) {
							// Text such as a lone "." or "-" is refused like a size below 1.
						}
						// A value that failed to parse is still 0 here, so it fails this check;
						// "0.5" is refused too, while "1" passes.
						if (resultSize < 1) {
							Toast.makeText(this, "Text Size must be 1.0 or greater.", 3000).show();
							error = true;
						}
					} else {
						Toast.makeText(this, "Text Size must contain a value.", 3000).show();
						error = true;
					}
				}

				if (!error) {
					result = new Intent();
					// Echoes the caller's element id, or -1 when the caller sent none.
					result.putExtra("ELEMENT_ID", getIntent().getIntExtra("ELEMENT_ID", -1));
					result.putExtra("TEXT_HEIGHT", resultSize);
					result.putExtra("TEXT_STRING", resultString);
				}
				
			} else {
				Toast.makeText(this, "Text area cannot be blank.", 3000).show();
			}

		}

		// Cancel reaches this second branch only because result is null for it; a rejected OK
		// takes neither branch and leaves the screen open.
		if (result != null) {
			setResult(1, result);
			finish();
		} else if (v.getId() == R.id.btnCancel) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Without a LAYOUT_ID extra the color wheel is shown.
		layoutId = getIntent().getIntExtra("LAYOUT_ID", R.layout.color_wheel);
		setContentView(layoutId);
		// The wheel has no OK listener because a color is chosen by touch; IS_SIMPLE defaults to
		// true, so a bare intent stores into the settings file.
		if (layoutId == R.layout.color_wheel) {		
			isSimple = getIntent().getBooleanExtra("IS_SIMPLE", true);
			isPref = getIntent().getBooleanExtra("IS_PREF", false);
			findViewById(R.id.btnCancel).setOnClickListener(this);
		} else {
			findViewById(R.id.btnOK).setOnClickListener(this);
			findViewById(R.id.btnCancel).setOnClickListener(this);
		}
		settings = this.getSharedPreferences("DRAWING_SETTINGS", MODE_PRIVATE);
	
		if (layoutId == R.layout.andtext) {
			findViewById(R.id.btnCancel).setOnClickListener(this);
			EditText sizeField = (EditText) findViewById(R.id.txtSize);
			EditText textField = (EditText) findViewById(R.id.txtString);
			String textString = getIntent().getStringExtra("TEXT_STRING");
			// Shows the caller's TEXT_HEIGHT or else the last saved size, as float text such as
			// "20.0".
			sizeField.setText(getIntent().getFloatExtra("TEXT_HEIGHT",
					Prefs.getLastTextSize(this)) + "");
			if (textString != null) {
				textField.setText(textString);
			}
		} else if (layoutId == R.layout.notes) {
			findViewById(R.id.btnCancel).setOnClickListener(this);
			EditText textField = (EditText) findViewById(R.id.txtString);
			String textString = getIntent().getStringExtra("TEXT_STRING");
			if (textString != null) {
				textField.setText(textString);
			}			
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		
		// Back finishes here without setting a result, so the caller gets no text or color.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release of a touch on the wheel layout is acted on; the method returns true in
		// every case, so no event reaches the default handling.
		if (layoutId == R.layout.color_wheel) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				ImageView image = (ImageView) findViewById(R.id.imgColors);
				 
				// get image size and location
				int imageSize = image.getWidth();
				int[] imageXY = new int[2];
				// Subtracting the image's position in the window gives coordinates relative to the
				// image. For an image at (40, 100) with width 200, a touch at (140, 200) becomes
				// (100, 100), which is the centre.
				image.getLocationInWindow(imageXY);
	
				// calculate touch location in relation image location
				float x = event.getX() - imageXY[0];
				float y = event.getY() - imageXY[1];
							
				Intent result = new Intent();
				SharedPreferences.Editor settingsEditor = settings.edit();
				// Width stands for both axes, so the centre is (w/2, w/2). The inner disc reaches
				// a quarter of the width and the outer ring reaches half; with width 200 these
				// radii are 50 and 100.
				if (Geometry.distance(x, y, imageSize * 0.5f,
						imageSize * 0.5f) <= imageSize * 0.25f) {
					// inner ring: three base colors chosen by angle
					float angle = Geometry.angle(imageSize * 0.5f, imageSize * 0.5f, x, y);
					
					if (isSimple) {
						// In the inner disc, an angle strictly between 30 and 150 gives 1, an
						// angle from 150 up to but not including 270 gives 0, and any other angle,
						// including exactly 30, gives 2; an angle of 90 selects 1.
						if (angle > 30 && angle < 150) {
							settingsEditor.putInt("CURRENT_COLOR", 1);
						} else if (angle >= 150 && angle < 270) {
							settingsEditor.putInt("CURRENT_COLOR", 0);
						} else {
							settingsEditor.putInt("CURRENT_COLOR", 2);
						}							
					} else {
						if (isPref) {
							if (angle > 30 && angle < 150) {
								Prefs.setBackgroundColor(this, 1);
							} else if (angle >= 150 && angle < 270) {
								Prefs.setBackgroundColor(this, 0);
							} else {
								Prefs.setBackgroundColor(this, 2);
							}							
						} else {
							if (angle > 30 && angle < 150) {
								result.putExtra("COLOR_INDEX", 1);
							} else if (angle >= 150 && angle < 270) {
								result.putExtra("COLOR_INDEX", 0);
							} else {
								result.putExtra("COLOR_INDEX", 2);
							}							
						}
					}

				} else if (Geometry.distance(x, y, imageSize * 0.5f,
						imageSize * 0.5f) <= imageSize * 0.5f) {
					// outer ring: one color per 30 degree segment
					float angle = Geometry.angle(imageSize * 0.5f, imageSize * 0.5f, x, y);
					
					if (isSimple) {
						// One index per 30-unit span, offset by 4: an angle of 95 gives
						// floor(3.17) = 3, so index 7.
						settingsEditor.putInt("CURRENT_COLOR",
								(int) (Math.floor(angle / (10 * 3)) + 4));						
					} else {
						if (isPref) {
							Prefs.setBackgroundColor(this, (int) (Math.floor(angle / (10 * 3)) + 4));
						} else {
							result.putExtra("COLOR_INDEX",
									(int) (Math.floor(angle / (10 * 3)) + 4));							
						}
					}
					
				} else {
					// A touch outside both rings gives index 1 in simple and result modes, but
					// sets the background to 0 in preference mode.
					if (isSimple) {
						settingsEditor.putInt("CURRENT_COLOR", 1);												
					} else {
						if (isPref) {
							Prefs.setBackgroundColor(this, 0);
						} else {
							result.putExtra("COLOR_INDEX", 1);
						}
					}
				}

				// The status flag and commit happen only in simple mode, since that is the only
				// mode that writes to this editor.
				if (isSimple) {
					settingsEditor.putInt("SETTING_STATUS", DrawingSettings.UPDATED_SETTINGS);
					settingsEditor.commit();					
				}
				
				// Always 100, even in simple and preference modes, where the returned intent
				// carries no extras.
				setResult(100, result);
				finish();
			}
		}
		return true;
	}

}
