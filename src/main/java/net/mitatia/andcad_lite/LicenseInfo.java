package net.mitatia.andcad_lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import net.mitatia.licensing.FourteenDayPolicy;

/**
 *  Checks licensing information with the Android Market.
 */

public class LicenseInfo extends Activity {
	
	/**
	 * Created in onCreate on the UI thread. License results are posted through it because the
	 * checker's callback may run on another thread.
	 */
	Handler handler;
	
	// Licensing policy
	FourteenDayPolicy policy;
	
	// Used to display the status of the verification process
	TextView expireText;
	
	// Cancel listener for licensing
	DialogInterface.OnCancelListener cancelListener=new LicenseCancelListener(LicenseInfo.this);
	
	private View.OnClickListener buttonListener = new LicenseButtonListener(LicenseInfo.this);
	
	// Salt for the license obfuscator, replace with the app's own random bytes
	private static final byte[] salt = new byte[] {
		(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
		(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
	};
	private LicenseChecker licenseChecker;
	private LicenseCheckerCallback checkerCallback;
	
	DialogInterface.OnClickListener dialogListener=new LicenseDialogListener(LicenseInfo.this);
	
	final void verifyPurchase() {
		
		// Show a message to the user indicating that the license is being checked
		expireText.setText("Verifying Purchase with Google...");
		// checkAccess returns at once; the outcome arrives later at checkerCallback.
		licenseChecker.checkAccess(checkerCallback);
		
	}
	
	/**Posts the result of the license check to the UI thread*/
	static void postResult(LicenseInfo info, boolean licensed) {
		// Relies on handler having been set in onCreate, so it must not be called before then.
		info.handler.post(new LicenseStatusUpdater(info, licensed));
	}
	
	/**Tells the user that the license has expired and offers the next steps*/
	static void showExpiredDialog(LicenseInfo info) {
		AlertDialog.Builder builder = new AlertDialog.Builder(info);
		builder.setIcon(info.getResources().getDrawable(R.drawable.icon));
		builder.setTitle("Expired License");
		builder.setMessage("You must allow your device to connect to the internet to verify your purchase with Google.");
		builder.setPositiveButton("Purchase", info.dialogListener);
		builder.setNeutralButton("Validate", info.dialogListener);
		builder.setNegativeButton("Exit", info.dialogListener);
		builder.setOnCancelListener(info.cancelListener);
		builder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_info);
		
		// Button listeners
		findViewById(R.id.btnRefresh).setOnClickListener(buttonListener);
		findViewById(R.id.btnClose).setOnClickListener(buttonListener);
		expireText=(TextView)findViewById(R.id.txtExpire);
		
		// A Handler binds to the looper of the thread that creates it, which here is the UI
		// thread.
		handler=new Handler();
		
		// Device ID used by the obfuscator
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		checkerCallback= new LicenseInfoListener(LicenseInfo.this);
		
		// The policy stores its data encrypted with a key built from the salt, the package name
		// and the device ID. Changing any of them makes license data stored earlier unreadable.
		policy = new FourteenDayPolicy(this, new AESObfuscator(salt, getPackageName(), deviceId));
		licenseChecker = new LicenseChecker(this, policy, "YOUR_BASE64_LICENSE_PUBLIC_KEY");
		
		// The check starts as soon as the screen is built, so expireText must already be set.
		verifyPurchase();
		
	}
	
	/**Called when this activity is destroyed*/
	@Override
	protected void onDestroy() {

		// The checker is released after the superclass call; this unbinds it from the licensing
		// service.
		super.onDestroy();
		
		// Release the license checker
		licenseChecker.onDestroy();
		
	}
	
	
}
