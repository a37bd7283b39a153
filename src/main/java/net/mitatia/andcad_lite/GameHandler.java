package net.mitatia.andcad_lite;

import android.os.Handler;
import android.os.Message;

/**
 * Game Handler Class  Hold's GameActivity instance and override default
 * process message.  Being used for advancing the Snap Tip.
 */
final class GameHandler extends Handler {
	
	/**
	 * Activity whose snap tip and game setup this handler drives.
	 */
	private GameActivity activity;
	
	GameHandler(GameActivity g){
		this.activity = g;
	}
	
	@Override
	public final void handleMessage(Message msg){
		// Message 109 advances the snap tip, then reinitialises the game; every message, this one
		// included, still goes to the default Handler.
		if(msg.what==109){
			//Show next snap tip
			this.activity.incrementSnapTip();
			//Activate Activity
			this.activity.initGame();
		}
		super.handleMessage(msg);
	}
	
}
