package net.mitatia.util;

import java.text.DecimalFormat;

import net.mitatia.andcad_lite.Tools;

/**
 * 
 * Collection of static utility methods.
 *
 */
public final class MeasureUtils {

	/**
	 * Formats a float to 2 decimal places.
	 * 
	 * @param value The float to format.
	 * @return The formatted string.
	 */
	public final static String formatDecimal(float value) {
		// Two decimal places, e.g. 3.14159f gives "3.14".
		return formatWithPrecision(value, 2);
	}
	
	/**
	 * Formats a float to the specified number of decimal places.
	 * 
	 * @param value The float to format.
	 * @param precision The number of decimals places to format to.
	 * @return The formatted string.
	 */
	private static String formatWithPrecision(float value, int precision) {
		// Builds a DecimalFormat pattern of one integer digit plus one "0" per decimal, e.g.
		// precision 2 gives "0.00". Precision 0 or negative gives "0", so no decimals.
		String pattern = "0";
		if (precision > 0) {
			pattern += ".";
			for (int i=0;i<precision;i++) {
				pattern += "0";
			}
		}
    	return new DecimalFormat(pattern).format(value);
	}
	
	/**
	 * General purpose method that handles formatting of the various measurement unit types. For unit type 0 the
	 * "precision" parameter is the number of decimal places; for the inch based unit types it has one of the
	 * following values:
	 * 
	 * 0 = whole inches (rounded)
	 * 1 = 8th of an inch
	 * 2 = 16th of an inch
	 * 3 = 32nd of an inch
	 * 4 = 64th of an inch
	 * 
	 * @param value The value to format.
	 * @param unitType The measurement unit type (0 = decimal, 1 = inches, 2 = feet and inches).
	 * @param precision The precision to format to.
	 * @return the formatted string.
	 */
	public final static String formatMeasure(float value, int unitType, int precision) {
		String text = "";
		
		// Unit types other than 0, 1 and 2 fall through and return an empty string.
		if (unitType == Tools.UNITS_DECIMAL) { // Decimal
			
			text = formatWithPrecision(value, precision);
			
		} else if (unitType == Tools.UNITS_FRACTIONAL) { // Inches
			
			String inches = "0";
			int whole = 0;
			if (precision == 0) {
				inches = String.valueOf(Math.round(value));
			} else {
				// Whole inches come from floor and the fraction from the remainder. Example with
				// 8ths: 2.5 gives 4/8, reduced to "2-1/2".
				whole = (int)Math.floor(value);
				String fraction = fractionString(value, precision);
				inches = String.valueOf(whole);
				if (fraction.length() > 0) {
					// The fraction rounded up to a full inch comes back as "1/1", e.g. 3.97 in
					// 8ths (7.76 rounds to 8/8). The whole inch is carried, giving 4".
					if (fraction.compareToIgnoreCase("1/1") == 0) {
						inches = String.valueOf(whole + 1);
					} else {
						inches += "-" + fraction;
					}
				}
			}
			text = inches + "\"";
			
		} else if (unitType == Tools.UNITS_ARCHITECTURAL) { // Feet and inches
			
			// Floor keeps the remainder in [0, 12). Example: 30.5 gives 2 feet and 6.5 inches.
			int feet = (int)Math.floor(value / 12);
			float remainder = value - (feet * 12);
			String inches = "0";
			String quote = "";
			int whole = 0;
			if (precision == 0) {
				inches = String.valueOf(Math.round(remainder));
				// Rounding can reach 12 inches, e.g. 23.6 gives 2' 12". This is carried into the
				// next foot as 2' 0".
				if (Math.round(remainder) == 12) {
					inches = "0";
					feet += 1;
				}
				quote = feet + "' " + inches;
			} else {
				whole = (int)Math.floor(remainder);
				String fraction = fractionString(remainder, precision);
				inches = String.valueOf(whole);
				// Provisional text for when the fraction is empty. It is rebuilt below once the
				// fraction is known.
				quote = String.valueOf(feet)  + "' " + inches;
				if (fraction.length() > 0) {
					if (fraction.compareToIgnoreCase("1/1") == 0) {
						inches = String.valueOf(whole + 1);
						// A carried inch at 11 inches completes a foot, so 11-8/8 becomes the next
						// foot and 0 inches.
						if (whole + 1 == 12) {
							feet += 1;
							inches = "0";
						}
					} else {
						inches = String.valueOf(whole) + "-" + fraction;
					}
					quote = String.valueOf(feet)  + "' " + inches;
				}
			}
			text = quote + "\"";
		}	
		
		return text;
	}
	
	/**
	 * This method returns the filename of a file given its full path.
	 * 
	 * @param path The full path of a file.
	 * @return String The filename portion of the specified path string.
	 */
	public final static String baseName(String path) {
		String filename = "";
		try {
    		// Strips the folder and the extension, e.g. "/sdcard/plans/deck.dcd" gives "deck". A
    		// null path, a name without a dot, or a dot only in a folder name throws, and the
    		// result stays "".
    		filename = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
    	} catch (Exception ex) { }
    	return filename;
	}
    
	/**
	 * Sorts an array of strings using a bubble sort algorithm ignoring case.
	 * 
	 * @param arr The array of strings to be sorted.
	 */
	public final static void sortIgnoreCase(String[] arr) {
		if (arr.length <= 1) { return; }
		// Each pass moves the largest remaining entry to index k+1, so the next pass can stop one
		// earlier.
		int k = arr.length - 1;
		boolean wasModified = true;
		// Stops as soon as a pass makes no swap. Already sorted input costs one pass.
		while(wasModified) {
			wasModified = false;
			for(int i=0; i<k; i++) {
				if (arr[i].compareToIgnoreCase(arr[i + 1]) > 0) {
					String tempStr = arr[i];
					arr[i] = arr[i + 1];
					arr[i + 1] = tempStr;
					wasModified = true;
				} 
			}
			k--;
		}
	}
	
	/**
	 * Resizes the specified array of floats.
	 * 
	 * @param arr An array of floats to resize.
	 * @param size the new size for the array.
	 * @return float[] The resized array elements (or a new empty array if the original was null).
	 */
	public final static float[] resizeFloatArray(float[] arr, int size) {
		// Slots past the old length are zero. A shrinking size drops the tail.
		float[] temp = new float[size];
		if (arr == null) { return temp; }
		int len = Math.min(arr.length, size);
		for(int i=0;i<len;i++) {
			temp[i] = arr[i];
		}
		return temp;
	}
	
	/**
	 * Resizes the specified array of integers.
	 * 
	 * @param arr An array of integers to resize.
	 * @param size the new size for the array.
	 * @return int[] The resized array.
	 */
	public final static int[] resizeIntArray(int[] arr, int size) {
		// Same as resizeFloatArray: new slots are zero, the extra tail is dropped, and null gives
		// a zeroed array.
		int[] temp = new int[size];
		if (arr == null) { return temp; }
		int len = Math.min(arr.length, size);
		for(int i=0;i<len;i++) {
			temp[i] = arr[i];
		}
		return temp;
	}
	
	/**
	 * Formats the fractional part of the specified float value as a reduced fraction of 8ths, 16ths, 32nds or 64ths.
	 * 
	 * @param value The float value to format.
	 * @param precision The precision to use (1 = 8ths, 2 = 16ths, 3 = 32nds, 4 = 64ths).
	 * @return String Representation of the value in fractional form.
	 */
	private static String fractionString(float value, int precision) {
		if (precision <= 0) { return ""; }
		float decimal = value;
		// Values of 1 or more are cut to their fractional part, so whole inches give no fraction.
		if (decimal >= 1.0f) {
			decimal = (float)(decimal - Math.floor(decimal));
		}
		int denominator = 8;
		// Any positive precision other than 2, 3 or 4 falls back to 8ths.
		if (precision == 2) { denominator = 16; }
		if (precision == 3) { denominator = 32; }
		if (precision == 4) { denominator = 64; }
		float fraction = 0;
		String result = "";
		// Rounds to the nearest step. Zero steps give an empty string, so callers print whole
		// inches only.
		fraction = (float)(Math.round(decimal * denominator));
		if (fraction > 0) {
			// simplify the fraction
			while (fraction % 2 == 0) {
				// Denominators are powers of two, so halving stays exact. Example: 12/16, then
				// 6/8, then "3/4"; 16/16 reduces to "1/1".
				fraction *= 0.5f;
				denominator *= 0.5f;
			}
			result = String.valueOf((int)fraction) + "/" + String.valueOf(denominator);
		}
		return result;
	}
	
	
	
	
	
	
	
}
