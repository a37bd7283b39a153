package net.mitatia.andcad_lite;

import android.view.MotionEvent;
import android.view.View;

/**
 * Game alt view tab touch listener class
 */
final class GameTouchListener implements View.OnTouchListener {

	private GameActivity activity;
	
	GameTouchListener(GameActivity activity){
		this.activity = activity;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent e) {
		//Only handled while in portrait mode
		if(!this.activity.portraitMode)return false;
		// x is relative to the touched view; tabs are found by summing widths from its left edge.
		float x = e.getX();
		if(view.getId()==R.id.lblLayer){
			//Account for status bar icons being next to Layers label in portrait mode
			x += this.activity.statusBar.getWidth();
		}
		// Walks the 8 tabs left to right. Example: widths all 60, x=130 fails tabs 0 and 1 (offset
		// becomes 120) and lands in tab 2. Because both bounds are inclusive, a point exactly on
		// an edge goes to the left tab.
		int i;
		int offset = 0;
		int tab = -1;
		for(i=0; i<8; i++){
			//Determine if this point is within the bounds of the current tab
			if(x>=offset && x<=offset+this.activity.tabViews[i].getWidth()){
				tab=i;
				break;
			}else{
				offset+=this.activity.tabViews[i].getWidth();
			}
		}
		//Ensure view was found
		if(tab>=0 && tab<8){
			//Run tab click listener
			GameActivity.onTabClick(this.activity, tab);
		}
		// Returns false so the touch is not consumed and the views still get their normal
		// handling.
		return false;
	}
	
}
