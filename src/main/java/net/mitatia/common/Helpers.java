package net.mitatia.common;

import java.text.DecimalFormat;

import net.mitatia.andcad_lite.Tools;

/**
 * Contains some generic helper methods.
 * 
 */
public class Helpers {

	/**
	 * Sorts an array of Strings by ascending order
	 * 
	 * @param array_in: String[] containing input values
	 */
	// Performs a Bubble Sort (SLOW!)
	public static final void sortStringArray(String array_in[]) {
		// Arrays of length 0 or 1 are already sorted. A null element throws in
		// compareToIgnoreCase.
		if (array_in.length > 1) {
			int size = array_in.length - 1;
			String temp = "";
			boolean changes = false;

			do {
				changes = false;
				for (int i = 0; i < size; i++) {
					if (array_in[i].compareToIgnoreCase(array_in[i + 1]) > 0) { // i>i+1
						temp = array_in[i];
						array_in[i] = array_in[i + 1];
						array_in[i + 1] = temp;
						changes = true;
					}
				}
				// Each pass moves the largest remaining item to the end, so the next pass can stop
				// one earlier.
				size--;
			} while (changes);
		}
	}

	/**
	 * Shortens a path by one directory.
	 * 
	 * @param full_path: String path to shorten
	 * @return String containing shortened path
	 */
	public static final String removeLastFolder(String full_path) {
		// split drops trailing empty strings. "/a/b/c" gives ["", "a", "b", "c"], so index 3
		// yields "/a/b/".
		String parts[] = full_path.split("/");

		int index = parts.length - 1;
		if (parts[index].length() == 0) {
			index -= 1; // End at 1 before last
		}

		// A single-component path returns "/".
		if (index > 0) {
			String result_path = "";
			for (int i = 0; i < index; i++) {
				result_path += parts[i] + "/";
			}
			return result_path;
		} else {
			return "/";
		}
	}

	/**
	 * Extracts the file name from a full path.
	 * 
	 * @param full_path: String path to look into
	 * @return String containing file name, or an empty String on error.
	 */
	public static final String getFileName(String full_path) {
		String result = "";
		try {
			int first_index = full_path.lastIndexOf("/");
			int last_index = full_path.lastIndexOf(".");
			// "/x/y/name.txt" gives "name". No dot, or a dot before the last slash, throws, and ""
			// is returned.
			result = full_path.substring(first_index + 1, last_index);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Resizes an array of floats
	 * 
	 * @param array_in: float[] input array
	 * @param size: int length to create
	 * @return float[] containing resized array
	 */
	public static final float[] resizeFloatArray(float array_in[], int size) {
		// Shorter input is zero-padded and longer input is truncated. Null gives all zeros. A
		// negative size throws.
		float result[] = new float[size];
		if (array_in != null) {
			int size_in = array_in.length;
			int size_out = Math.min(size_in, size);

			for (int i = 0; i < size_out; i++) {
				result[i] = array_in[i];
			}
			return result;

		} else {
			return result;
		}
	}

	/**
	 * Resizes an array of ints
	 * 
	 * @param array_in: int[] input array
	 * @param size: int length to create
	 * @return int[] containing resized array
	 */
	public static final int[] resizeIntArray(int array_in[], int size) {
		int result[] = new int[size];
		if (array_in != null) {
			int size_in = array_in.length;
			int size_out = Math.min(size_in, size);

			for (int i = 0; i < size_out; i++) {
				result[i] = array_in[i];
			}
			return result;

		} else {
			return result;
		}
	}

	/**
	 * Formats a number with 2 decimal places.
	 * 
	 * @param value: float value to format
	 * @return String containing formatted number.
	 */
	public static final String formatDecimal(float value) {
		return formatDecimal(value, 2);
	}

	/**
	 * Formats a number with the specified number of decimal places.
	 * 
	 * @param value: float value to format
	 * @param round: int number of decimal places
	 * @return String containing formatted number.
	 */
	public static final String formatDecimal(float value, int round) {
		// round 3 builds "0.000", so 1.23456 formats as "1.235". round <= 0 gives no decimals.
		String pattern = "0";
		if (round > 0) {
			pattern += ".";
			for (int i = 0; i < round; i++) {
				pattern += "0";
			}
		}

		return new DecimalFormat(pattern).format(value);
	}

	/**
	 * Formats a measurement in decimal, inches or feet/inches.
	 * 
	 * @param value: float length value to format
	 * @param unitType: int containing unit type, <br>
	 * 1. 0 = Decimal <br>
	 * 2. 1 = Inches <br>
	 * 3. 2 = Feet & inches
	 * @param round: int containing rounding value.<br>
	 * Decimal format: number of decimal places.<br>
	 * 1. 0 = Inches formats: whole numbers rounded to nearest integer.<br>
	 * 1. 1 = Inches formats rounded to eighths.<br>
	 * 1. 2 = Inches formats rounded to sixteenths.<br>
	 * 1. 3 = Inches formats rounded to thirty-seconds.<br>
	 * 1. 4 = Inches formats rounded to sixty-fourths.<br>
	 * @return String containing formatted measurement.
	 */
	public static final String formatDimension(float value, int unitType, int round) {
		String result = "";

		if (unitType == Tools.UNITS_DECIMAL) { // Decimal
			result = formatDecimal(value, round);

		} else if (unitType == Tools.UNITS_FRACTIONAL) { // Inches
			if (round == 0) {
				result = String.valueOf(Math.round(value));
			} else {
				int whole_part = (int) Math.floor(value);
				String frac_part = formatFraction(value, round);

				result = whole_part + "";
				if (frac_part.length() > 0) {
					// "1/1" means the fraction rounded up to a whole unit. Example: 3.97 in
					// eighths gives 7.76, then 8/8, so the result is 4".
					if (frac_part.compareToIgnoreCase("1/1") == 0) {
						whole_part++;
						result = whole_part + "";
					} else {
						result += "-" + frac_part;
					}
				} 
			}
			result += "\"";

		} else if (unitType == Tools.UNITS_ARCHITECTURAL) { // Feet & Inches
			// 27.5 gives 2 ft and 3.5 in. With round 0 that is 2' 4".
			int whole_part = (int) Math.floor(value / 12f);
			float inches = value - (whole_part * 12);
			int rounded = 0;
			
			if (round == 0) {
				rounded = Math.round(inches);
				// Carries a rounded 12 inches into feet. Example: 35.8 gives 2' 11.8, which
				// becomes 3' 0".
				if (rounded == 12) {
					rounded = 0;
					whole_part++;
				}
				result = whole_part + "' " + rounded;
			} else {
				rounded = (int) Math.floor(inches);
				String frac = formatFraction(inches, round);

				result = whole_part + "' " + rounded;
				
				if (frac.length() > 0) {
					if (frac.compareToIgnoreCase("1/1") == 0) {
						rounded++;
						if (rounded == 12) {
							rounded = 0;
							whole_part++;
						}
						result = whole_part + "' " + rounded;
					} else {
						result += "-" + frac;
					}
				}  
			}
			result += "\"";
		}

		return result;
	}

	/**
	 * Generates an imperial fraction representation for the supplied value.
	 * 
	 * @param value: float value to return fraction for.
	 * @param round: int rounded value.<br>
	 * 1. 1 = rounded to eighths.<br>
	 * 1. 2 = rounded to sixteenths.<br>
	 * 1. 3 = rounded to thirty-seconds.<br>
	 * 1. 4 = rounded to sixty-fourths.<br>
	 * 
	 * @return String containing fraction representation.
	 */
	public static final String formatFraction(float value, int round) {
		String frac_part = "";
		if (round > 0) {

			// Sets Precision
			int frac_div = 8; // Default to 8th
			// A round of 1, or any value above 4, keeps eighths.
			if (round == 2) {
				frac_div = 16;
			}
			if (round == 3) {
				frac_div = 32;
			} 
			if (round == 4) {
				frac_div = 64;
			}
			
			float frac = value;

			// Sets fractional part
			if (frac >= 1) { // Gets fractional part
				frac -= Math.floor(frac);
			}
			frac *= frac_div;

			int top = Math.round(frac);
			// A zero numerator gives "". The loop ends because top > 0.
			if (top > 0) {
				
				// If could reduce (if even), reduces it:
				// Reduces Numbers until both are odd:
				while (top % 2 == 0) {
					// Compound assignment casts back to int. Halving an even value is exact: 12/16
					// becomes 6/8, then 3/4. A full unit becomes 1/1.
					top *= 0.5f;
					frac_div *= 0.5f;
				}
				
				frac_part = top + "/" + frac_div;
			} 
		}

		return frac_part;
	}
	
}
