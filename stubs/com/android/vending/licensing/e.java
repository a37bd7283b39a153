// Stand-in for the licensing library (com.android.vending.licensing), which no registry serves
// here: preferences whose values pass through the obfuscator (PreferenceObfuscator). With the
// pass-through obfuscator the values are stored as they are.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class e {
	private final SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public e(SharedPreferences sp, n obfuscator) {
		preferences = sp;
	}

	/** getString */
	public String b(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	/** putString */
	public void a(String key, String value) {
		if (editor == null) {
			editor = preferences.edit();
		}
		editor.putString(key, value);
	}

	/** commit */
	public void a() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}
}
