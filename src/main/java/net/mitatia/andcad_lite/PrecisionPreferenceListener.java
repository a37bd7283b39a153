/*
 * When the units preference changes, swaps the entry list of the precision preference. Decimal
 * units get the decimal list, any other unit value gets the fractional list, and every change is
 * accepted.
 */
package net.mitatia.andcad_lite;

import android.preference.Preference;

final class PrecisionPreferenceListener implements Preference.OnPreferenceChangeListener {
	private Prefs prefsActivity;
	
	PrecisionPreferenceListener(Prefs activity) {
		prefsActivity = activity;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The value arrives as a String, and non-numeric text makes parseInt throw
		// NumberFormatException.
		final int units = Integer.parseInt((String) newValue);
		if (units == Tools.UNITS_DECIMAL) {
			prefsActivity.precisionPreference.setEntries(R.array.Precision_Decimal);
		} else {
			prefsActivity.precisionPreference.setEntries(R.array.Precision_Fractional);
		}
		return true;
	}
}
