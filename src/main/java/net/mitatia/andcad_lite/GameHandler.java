package net.mitatia.andcad_lite;

import android.os.Handler;
import android.os.Message;

/**
 * Game Handler Class  Hold's GameActivity instance and override default
 * process message.  Being used for ending the splash.
 */
final class GameHandler extends Handler {
	
	/**
	 * Activity whose splash and game setup this handler drives.
	 */
	private GameActivity activity;
	
	GameHandler(GameActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(Message msg){
		// Message 109 ends the splash, then builds the game screen; every message, this one
		// included, still goes to the default Handler.
		if(msg.what==109){
			//End the splash, so keys reach the activity again
			GameActivity.endSplash(this.activity);
			//Activate Activity
			this.activity.initGame();
		}
		super.handleMessage(msg);
	}
	
}
