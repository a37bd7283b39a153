/*
 * Turns keypad touches and typed text into drawing command data. getCharacter maps the color under
 * a touch on a keypad halo image to a key string. parseCommand chooses, by application state,
 * which parsers to try on a command string. Each parser returns a float array whose first element
 * is one of the type codes POINT through SCALE_VALUE, followed by the values, or null when the
 * text does not fit. Lengths go through parseNumber, which reads feet, inches and fractions and
 * returns inches; the second coordinate of a point and every angle are negated.
 */
package net.mitatia.andcad_lite;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// text input parser
public class Input {
	// first parameter
	public static final int POINT = 1;
	public static final int REF_POINT = 2; 
	
	// continuation parameter
	public static final int DISTANCE = 3;
	public static final int DISTANCE_ANGLE = 4;
	public static final int REF_DISTANCE_ANGLE = 5;
	public static final int ROTATE_VALUE = 6;
	public static final int SCALE_VALUE = 7;

	// conversion table
	public static final String BREAK = " "; 
	public static final String REF = "@";
	public static final String ANGLE = "<";
	public static final String FEET = "'";
	public static final String COMMA = ",";
	public static final String SLASH = "/";
	public static final String DOT = ".";
	public static final String DASH = "-";
	public static final String BACK = "BK";
	public static final String GO = "GO";
	public static final String LAST_POINT = "LP";
	public static final String NONE = "";

	public static final String ARROW_UL = "UL";	// up left
	public static final String ARROW_U = "UP";	// up
	public static final String ARROW_UR = "UR";	// up right
	public static final String ARROW_L = "LF";	// left
	public static final String ARROW_R = "RT";	// right
	public static final String ARROW_DL = "DL";	// down left
	public static final String ARROW_D = "DN";	// down
	public static final String ARROW_DR = "DR";	// down right
	
	public static final String NUM0 = "0";
	public static final String NUM1 = "1";
	public static final String NUM2 = "2";
	public static final String NUM3 = "3";
	public static final String NUM4 = "4";
	public static final String NUM5 = "5";
	public static final String NUM6 = "6";
	public static final String NUM7 = "7";
	public static final String NUM8 = "8";
	public static final String NUM9 = "9";

	// fetch charter corresponding to halo color
	public static final String getCharacter(int color) {
		// Nearly transparent pixels (alpha below 10) give no key.
		if (Color.alpha(color) < 10) return NONE;
		else {
			// Green is checked first, then blue, then red, so a pixel with any green is read as an
			// arrow whatever its other channels hold; a green value other than 10, 20 … 80 falls
			// through to NONE at the end.
			if (Color.green(color) > 0) {
				if (Color.green(color) == 10) return ARROW_UL;
				else if (Color.green(color) == 20) return ARROW_U;
				else if (Color.green(color) == 30) return ARROW_UR;
				else if (Color.green(color) == 40) return ARROW_L;
				else if (Color.green(color) == 50) return ARROW_R;
				else if (Color.green(color) == 60) return ARROW_DL;
				else if (Color.green(color) == 70) return ARROW_D;
				else if (Color.green(color) == 80) return ARROW_DR;
			} else if (Color.blue(color) > 0) {
				// Blue values other than 10, 20 … 100 likewise fall through to NONE.
				if (Color.blue(color) == 10) return FEET;
				else if (Color.blue(color) == 20) return ANGLE;
				else if (Color.blue(color) == 30) return BACK;
				else if (Color.blue(color) == 40) return GO;
				else if (Color.blue(color) == 50) return DOT;
				else if (Color.blue(color) == 60) return COMMA;
				else if (Color.blue(color) == 70) return DASH;
				else if (Color.blue(color) == 80) return SLASH;
				else if (Color.blue(color) == 90) return REF;
				else if (Color.blue(color) == 100) return LAST_POINT;
			} else {
				// check numbers
				switch(Color.red(color)/10) {
				case 1:
					return NUM1;
				case 2:
					return NUM2;
				case 3:
					return NUM3;
				case 4:
					return NUM4;
				case 5:
					return NUM5;
				case 6:
					return NUM6;
				case 7:
					return NUM7;
				case 8:
					return NUM8;
				}
				// Red values whose tenth is 0 or 9 and above give that number as text: red 90
				// gives "9", red 0 to 9 give "0", red 255 gives "25".
				return new StringBuilder().append(Color.red(color)/10).toString();
			}
		}
		return NONE;
	}

	public static final float[] parseCommand(int appState, String cmd) {
		float[] data = null;
		// Parsers are tried in the listed order and the first non-null result is kept, so "3,4" is
		// a point, "5<30" a distance and angle, and "5" a bare distance; any state not listed
		// returns null.
		switch(appState) {
		case 100: case 102: case 104: case 107:
		case 305: case 307: case 309: case 311: case 313:
		case 316: case 317: case 319:
			data = Input.parsePoint(cmd);
			break;
		case 101: case 103:
		case 306: case 308: case 312: case 314: case 315: case 318:
		case 320: case 322: case 323: case 324: case 325:
			data = Input.parsePoint(cmd);
			if (data == null) data = Input.parseDistanceAngle(cmd);
            if (data == null) data = Input.parseDistance(cmd);
			break;
		case 105: case 106:
			data = Input.parsePoint(cmd);
        	if (data == null) data = Input.parseDistanceAngle(cmd);
        	// In these states a bare number is a rotation angle, not a distance.
        	if (data == null) data = Input.parseAngle(cmd);
			break;
		case 108: case 109:
			data = Input.parsePoint(cmd);
        	if (data == null) data = Input.parseDistanceAngle(cmd);
        	// Here a bare number is a scale factor, which must be above zero.
        	if (data == null) data = Input.parseScale(cmd);
			break;
		case 310:
			data = Input.parsePoint(cmd);
			if (data == null) data = Input.parseDistance(cmd);
			break;
		case 321:
			data = Input.parseDistance(cmd);
			break;
		}
		return data;
	}

	private static final float[] parsePoint(String cmd) {
		float[] ret = new float[3];
		if (cmd.startsWith(REF)) {
			ret[0] = REF_POINT;
			cmd = cmd.substring(1);
		} else ret[0] = POINT;
		
		// Exactly one comma is needed: "@3,4" gives {REF_POINT, 3, -4}, while "3" or "1,2,3" gives
		// null.
		String[] t = cmd.split(COMMA);
		if (t.length == 2) {
			try {
				ret[1] = parseNumber(t[0]);
				ret[2] = parseNumber(t[1]) * -1.0f;
			} catch (NumberFormatException ex) {
				ret = null;
			}
		} else ret = null;
		return ret;
	}
	
	private static final float[] parseDistanceAngle(String cmd) {
		float[] ret = new float[3];
		if (cmd.startsWith(REF)) {
			ret[0] = REF_DISTANCE_ANGLE;
			cmd = cmd.substring(1);
		} else ret[0] = DISTANCE_ANGLE;
		
		String[] t = cmd.split(ANGLE);
		if (t.length == 2) {
			try {
				ret[1] = parseNumber(t[0]);
				// The angle is read with Float.parseFloat, so it takes a plain decimal only,
				// without feet or fraction forms; "@10<45" gives {REF_DISTANCE_ANGLE, 10, -45} and
				// "0<45" gives null.
				if (!(ret[1] <= 0)) ret[2] = Float.parseFloat(t[1]) * -1.0f;
				else ret = null;
			} catch (NumberFormatException ex) {
				ret = null;
			}
		} else ret = null;
		return ret;
	}
	
	private static final float[] parseDistance(String cmd) {
		float[] ret = new float[2];
		ret[0] = DISTANCE;
		try {
			ret[1] = parseNumber(cmd);
			// Zero or negative distances are rejected.
			if (ret[1] <= 0) ret = null;
		} catch (NumberFormatException ex) {
			ret = null;
		}
		return ret;
	}
	
	private static final float[] parseAngle(String cmd) {
		float[] ret = new float[2];
		ret[0] = ROTATE_VALUE;
		try {
			ret[1] = Float.parseFloat(cmd) * -1;
		} catch (NumberFormatException ex) {
			ret = null;
		}
		return ret;
	}

	private static final float[] parseScale(String cmd) {
		float[] ret = new float[2];
		ret[0] = SCALE_VALUE;
		try {
			ret[1] = Float.parseFloat(cmd);
			if (ret[1] <= 0) ret = null;
		} catch (NumberFormatException ex) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Returns inches. The patterns are tried in order and the first match wins. Examples:
	 * "5'6-1/2" gives 66.5, "6-1/2" gives 6.5, "1.5'" gives 18, "5'6" gives 66, "-5'6" gives -66.
	 * An empty group, as in "" or "'", makes parseFloat throw, and so does text that matches no
	 * pattern.
	 */
	private static final float parseNumber(String num) throws NumberFormatException {
		// Order matters: "5'" matches the feet-decimal pattern and gives 60 before the feet-inch
		// pattern is tried, which would also match with an empty inch group and throw.
		String[] reg = {
				"^([-]?[0-9]*)'([0-9]*)-([0-9]*)/([0-9]*)$",	// 123'456-789/012 (feet-inch, fraction)
				"^([-]?[0-9]*)-([0-9]*)/([0-9]*)$",				// 123-456/789 (inch, fraction)
				"^([-]?[0-9]*[.]?[0-9]*)'$",					// 123.456' (feet, decimal)
				"^([-]?[0-9]*)'([0-9]*[.]?[0-9]*)$",			// 123'456.789 (feet-inch, decimal)
				"^([-]?[0-9]*[.]?[0-9]*)$"};					// 123.456 (decimal inches)
		
		// attempt to match command against patterns
		Pattern p;
		Matcher m;
		// a leading minus applies to the inches as well as the feet
		float sign = num.startsWith("-") ? -1.0f : 1.0f;
		// A match with an empty group throws at once instead of trying later patterns: "'6"
		// matches the feet-inch pattern with an empty feet group and so fails rather than reading
		// as 6 inches.
		for (int i = 0; i < reg.length; i++){
			p = Pattern.compile(reg[i]);
			m = p.matcher(num);
			if (m.find()) {
				// convert to inches as a float
				if (i == 0) return (Float.parseFloat(m.group(1))*12 + sign * (Float.parseFloat(m.group(2)) + Float.parseFloat(m.group(3))/Float.parseFloat(m.group(4))));
				else if (i == 1) return (Float.parseFloat(m.group(1)) + sign * Float.parseFloat(m.group(2))/Float.parseFloat(m.group(3)));
				else if (i == 2) return (Float.parseFloat(m.group(1)) * 12);
				else if (i == 3) return (Float.parseFloat(m.group(1)) * 12 + sign * Float.parseFloat(m.group(2)));
				else if (i == 4) return (Float.parseFloat(m.group(1)));
			}
		}
		// Reached when no pattern matches, for example "5ft", or "1/2" with no whole part.
		throw new NumberFormatException(num);
	}
}
