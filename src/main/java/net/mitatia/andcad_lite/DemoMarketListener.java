package net.mitatia.andcad_lite;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Visit Market button of the demo limit dialog: opens the store page of the full version.
 */
final class DemoMarketListener implements DialogInterface.OnClickListener {
	private GameActivity activity;
	
	DemoMarketListener(GameActivity activity) {
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which) {
		Intent marketIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://market.android.com/details?id=net.mitatia.andcad"));
		activity.startActivity(marketIntent);
	}
}
