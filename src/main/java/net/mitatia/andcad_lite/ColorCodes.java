package net.mitatia.andcad_lite;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AutoCAD-like dimension strings are parsed and internalized in this class.
 */
public final class ColorCodes {
	/**
	 * Convert a color to one of the variant symbols.
	 *
	 * @param color
	 *            color value
	 * @return the symbol as determined by the color
	 */
	public static final String colorToCode(final int color) {
		// Alpha below 10 gives an empty code. Green takes precedence over blue, and a green or
		// blue value outside the listed multiples of 10 also yields "".
		String code = "";

		if (Color.alpha(color) < 10) {
			code = "";
		} else if (Color.green(color) > 0) {
			if (Color.green(color) == 10) {
				code = "UL";
			} else if (Color.green(color) == 20) {
				code = "UP";
			} else if (Color.green(color) == 30) {
				code = "UR";
			} else if (Color.green(color) == 40) {
				code = "LF";
			} else if (Color.green(color) == 50) {
				code = "RT";
			} else if (Color.green(color) == 60) {
				code = "DL";
			} else if (Color.green(color) == 70) {
				code = "DN";
			} else if (Color.green(color) == 80) {
				code = "DR";
			}
		} else if (Color.blue(color) > 0) {
			if (Color.blue(color) == 10) {
				code = "'";
			} else if (Color.blue(color) == 20) {
				code = "<";
			} else if (Color.blue(color) == 30) {
				code = "BK";
			} else if (Color.blue(color) == 40) {
				code = "GO";
			} else if (Color.blue(color) == 50) {
				code = ".";
			} else if (Color.blue(color) == 60) {
				code = ",";
			} else if (Color.blue(color) == 70) {
				code = "-";
			} else if (Color.blue(color) == 80) {
				code = "/";
			} else if (Color.blue(color) == 90) {
				code = "@";
			} else if (Color.blue(color) == 100) {
				code = "LP";
			}
		} else {
			// Reached only when green and blue are both 0. Integer division: red 70 gives "7", red
			// 255 gives "25".
			code = String.valueOf(Color.red(color) / 10);
		}

		return code;
	}

	/**
	 * Parse a dimension string and return a struct encoding the result.
	 *
	 * @param mode
	 *            code of the value being entered; selects which input formats are accepted
	 * @param input
	 *            string containing coordinate info
	 * @return array with the code of the recognized format followed by the parsed values, or null if the input is not accepted.
	 */
	public static final float[] parseInput(final int mode, final String input) {
		// The first element is the format code: 1 or 2 coordinate without or with @, 3 feet-inch
		// length, 4 or 5 polar without or with @, 6 negated angle, 7 positive scale.
		float[] result = null;
		// Mode codes not listed return null. Where several parsers are tried, the order fixes which
		// format wins when input could fit more than one.
		switch (mode) {
		case 100:
			result = parseCoordinate(input);
			break;
		case 101:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 102:
			result = parseCoordinate(input);
			break;
		case 103:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 104:
			result = parseCoordinate(input);
			break;
		case 105:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseAngle(input);
			}
			break;
		case 106:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseAngle(input);
			}
			break;
		case 107:
			result = parseCoordinate(input);
			break;
		case 108:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseScale(input);
			}
			break;
		case 109:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseScale(input);
			}
			break;
		case 305:
			result = parseCoordinate(input);
			break;
		case 306:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 307:
			result = parseCoordinate(input);
			break;
		case 308:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 309:
			result = parseCoordinate(input);
			break;
		case 310:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 311:
			result = parseCoordinate(input);
			break;
		case 312:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 313:
			result = parseCoordinate(input);
			break;
		case 314:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 315:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 316:
			result = parseCoordinate(input);
			break;
		case 317:
			result = parseCoordinate(input);
			break;
		case 318:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 319:
			result = parseCoordinate(input);
			break;
		case 320:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 321:
			result = parseLength(input);
			break;
		case 322:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 323:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 324:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		case 325:
			result = parseCoordinate(input);
			if (result == null) {
				result = parseAngularCoordinate(input);
			}
			if (result == null) {
				result = parseLength(input);
			}
			break;
		}
		return result;
	}

	private static final float[] parseCoordinate(final String input) {
		float[] result = new float[3];
		result[0] = Input.POINT;
		String str = input;
		if (input.startsWith("@")) {
			result[0] = Input.REF_POINT;
			str = input.substring(1);
		}
		// Exactly two parts are required: "3" and "3,4,5" are rejected, and since split drops
		// trailing empties, "3," is rejected too.
		String[] strParts = str.split(",");
		if (strParts.length == 2) {
			try {
				result[1] = parseFeetInches(strParts[0]);
				// A zero component is allowed here, unlike in lengths.
				result[2] = parseFeetInches(strParts[1]) * -1;
			} catch (NumberFormatException e) {
				// failed to parse number
				result = null;
			}
		} else {
			result = null;
		}
		return result;
	}

	private static final float[] parseAngularCoordinate(final String input) {
		float[] result = new float[3];
		result[0] = Input.DISTANCE_ANGLE;
		String str = input;
		if (input.startsWith("@")) {
			result[0] = Input.REF_DISTANCE_ANGLE;
			str = input.substring(1);
		}
		String[] strParts = str.split("<");
		if (strParts.length == 2) {
			try {
				result[1] = parseFeetInches(strParts[0]);
				// Distance must be positive.
				if (result[1] <= 0) {
					return null;
				}
				result[2] = Float.parseFloat(strParts[1]) * -1;
			} catch (NumberFormatException e) {
				// failed to parse number
				return null;
			}
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * Plain number stored negated: "5" gives {6, -5}. Zero and negative input are accepted.
	 */
	private static final float[] parseAngle(final String input) {
		float[] result = new float[2];
		result[0] = Input.ROTATE_VALUE;
		try {
			result[1] = Float.parseFloat(input) * -1;
		} catch (NumberFormatException e) {
			// failed to parse number
			result = null;
		}

		return result;
	}

	/**
	 * Plain number only, no feet-inch notation; only values above 0 are accepted.
	 */
	private static final float[] parseScale(final String input) {
		float[] result = new float[2];
		result[0] = Input.SCALE_VALUE;
		try {
			result[1] = Float.parseFloat(input);
			if (result[1] <= 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			// failed to parse number
			result = null;
		}

		return result;
	}

	/**
	 * Feet-inch length; only values above 0 are accepted, so "2'" gives {3, 24}.
	 */
	private static final float[] parseLength(final String input) {
		float[] result = new float[2];
		result[0] = Input.DISTANCE;
		try {
			result[1] = parseFeetInches(input);
			if (result[1] <= 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			// failed to parse number
			result = null;
		}

		return result;
	}

	/**
	 * Returns inches. Formats are tried in order and the first full match wins. Text matching none,
	 * or an empty captured group, as in "'6" or "", throws NumberFormatException, which callers
	 * treat as rejection.
	 */
	private static final float parseFeetInches(final String input) {
		Matcher m;
		// a leading minus applies to the inches as well as the feet
		float sign = input.startsWith("-") ? -1f : 1f;

		// Test for format: feet'-fraction inches
		String feetFractionInches = "^([-]?[0-9]*)'([0-9]*)-([0-9]*)/([0-9]*)$";
		m = Pattern.compile(feetFractionInches).matcher(input);
		if (m.find()) {
			// "2'3-1/2" gives 2*12 + 3 + 1/2 = 27.5, and "-2'3-1/2" gives -24 - 3.5 = -27.5.
			return Float.parseFloat(m.group(1)) * 12 + sign * (Float.parseFloat(m.group(2)) + Float.parseFloat(m.group(3)) / Float.parseFloat(m.group(4)));
		}

		// Test for format: whole-fraction inches
		String wholeFractionInches = "^([-]?[0-9]*)-([0-9]*)/([0-9]*)$";
		m = Pattern.compile(wholeFractionInches).matcher(input);
		if (m.find()) {
			// "3-1/4" gives 3.25.
			return Float.parseFloat(m.group(1)) + sign * Float.parseFloat(m.group(2)) / Float.parseFloat(m.group(3));
		}

		// Test for format: feet.fraction feet
		String onlyFeet = "^([-]?[0-9]*[.]?[0-9]*)'$";
		m = Pattern.compile(onlyFeet).matcher(input);
		if (m.find()) {
			// "1.5'" gives 18.
			return Float.parseFloat(m.group(1)) * 12;
		}

		// Test for format: feet and inches
		String feetInches = "^([-]?[0-9]*)'([0-9]*[.]?[0-9]*)$";
		m = Pattern.compile(feetInches).matcher(input);
		if (m.find()) {
			// "2'6" gives 30.
			return Float.parseFloat(m.group(1)) * 12 + sign * Float.parseFloat(m.group(2));
		}

		// Test for format: inches only
		String onlyInches = "^([-]?[0-9]*[.]?[0-9]*)$";
		m = Pattern.compile(onlyInches).matcher(input);
		if (m.find()) {
			// A bare number such as "7.5" is already inches.
			return Float.parseFloat(m.group(1));
		}

		throw new NumberFormatException(input);
	}

}
