package net.mitatia.andcad_lite;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Class with a fixed collection of Android Paint objects corresponding to the colors available in AutoCAD.
 */
public final class PaintPalette {
	/**
	 * Maps AutoCAD color numbers 0-255 to paint indexes; filled in the static block below.
	 */
	private static int[] paintIndexByCode;
	/**
	 * The constructor fills all slots 0-16. Every style method below changes and returns the same
	 * shared Paint for an index, so a Paint handed out earlier changes when another style is
	 * requested at that index.
	 */
	private Paint[] paints = new Paint[17];

	/**
	 * Create the palette of AutoCAD color paint objects.
	 */
	public PaintPalette() {
		// background
		paints[0] = new Paint();
		// Slot numbers are fixed: colorToPenNumber and the static table refer to paints by index,
		// so moving a color changes every mapping.
		paints[0].setColor(Color.argb(255, 0, 0, 0));
		paints[0].setAntiAlias(true);

		// foreground
		paints[1] = new Paint();
		paints[1].setColor(Color.argb(255, 255, 255, 255));
		paints[1].setAntiAlias(true);

		// gray
		paints[2] = new Paint();
		paints[2].setColor(Color.argb(255, 102, 102, 102));
		paints[2].setAntiAlias(true);

		// dark gray
		paints[3] = new Paint();
		paints[3].setColor(Color.argb(255, 0x33, 0x33, 0x33));
		// Dark gray is the only paint drawn without anti-aliasing.
		paints[3].setAntiAlias(false);

		// light gray
		paints[16] = new Paint();
		paints[16].setColor(Color.argb(255, 0xdd, 0xdd, 0xdd));
		paints[16].setAntiAlias(true);

		// red
		paints[13] = new Paint();
		paints[13].setColor(Color.argb(255, 255, 0, 0));
		paints[13].setAntiAlias(true);

		// orange
		paints[14] = new Paint();
		paints[14].setColor(Color.argb(255, 253, 128, 2));
		paints[14].setAntiAlias(true);

		// yellow orange
		paints[15] = new Paint();
		paints[15].setColor(Color.argb(255, 254, 197, 0));
		paints[15].setAntiAlias(true);

		// yellow
		paints[4] = new Paint();
		paints[4].setColor(Color.argb(255, 255, 255, 0));
		paints[4].setAntiAlias(true);

		// green
		paints[5] = new Paint();
		paints[5].setColor(Color.argb(255, 0, 255, 0));
		paints[5].setAntiAlias(true);

		// yellow green
		paints[6] = new Paint();
		paints[6].setColor(Color.argb(255, 15, 173, 0));
		paints[6].setAntiAlias(true);

		// cyan
		paints[7] = new Paint();
		paints[7].setColor(Color.argb(255, 0, 255, 255));
		paints[7].setAntiAlias(true);

		// blue cyan
		paints[8] = new Paint();
		paints[8].setColor(Color.argb(255, 0, 100, 181));
		paints[8].setAntiAlias(true);

		// blue
		paints[9] = new Paint();
		paints[9].setColor(Color.argb(255, 0, 0, 255));
		paints[9].setAntiAlias(true);

		// dark blue
		paints[10] = new Paint();
		paints[10].setColor(Color.argb(255, 0, 0, 153));
		paints[10].setAntiAlias(true);

		// blue magenta
		paints[11] = new Paint();
		paints[11].setColor(Color.argb(255, 99, 0, 165));
		paints[11].setAntiAlias(true);

		// magenta
		paints[12] = new Paint();
		paints[12].setColor(Color.argb(255, 255, 0, 255));
		paints[12].setAntiAlias(true);
	}

	/**
	 * Map an AutoCAD line type name string to linetype code.
	 *
	 * @param name
	 *            The AutoCAD line type name string
	 * @return the line type code
	 */
	public static final int parseLineType(final String name) {
		// Unrecognized names fall back to 0, and name must not be null. Codes: 0 continuous, 1
		// hidden or dashed, 2 center, 3 phantom, 4 dot, each also matching its 2 and X2 variants.
		int result = 0;
		if (name.compareToIgnoreCase("CONTINUOUS") == 0) {
			result = 0;
		} else if (name.compareToIgnoreCase("HIDDEN") == 0) {
			result = 1;
		} else if (name.compareToIgnoreCase("HIDDEN2") == 0) {
			result = 1;
		} else if (name.compareToIgnoreCase("HIDDENX2") == 0) {
			result = 1;
		} else if (name.compareToIgnoreCase("DASHED") == 0) {
			result = 1;
		} else if (name.compareToIgnoreCase("DASHED2") == 0) {
			result = 1;
		} else if (name.compareToIgnoreCase("DASHEDX2") == 0) {
			result = 1;
		} else if (name.compareToIgnoreCase("CENTER") == 0) {
			result = 2;
		} else if (name.compareToIgnoreCase("CENTER2") == 0) {
			result = 2;
		} else if (name.compareToIgnoreCase("CENTERX2") == 0) {
			result = 2;
		} else if (name.compareToIgnoreCase("PHANTOM") == 0) {
			result = 3;
		} else if (name.compareToIgnoreCase("PHANTOM2") == 0) {
			result = 3;
		} else if (name.compareToIgnoreCase("PHANTOMX2") == 0) {
			result = 3;
		} else if (name.compareToIgnoreCase("DOT") == 0) {
			result = 4;
		} else if (name.compareToIgnoreCase("DOT2") == 0) {
			result = 4;
		} else if (name.compareToIgnoreCase("DOTX2") == 0) {
			result = 4;
		}
		return result;
	}

	/**
	 * Static analysis function to compute boundaries on text area. Allocates a Paint.
	 *
	 * @param textHeight
	 *            height of the text.
	 * @param text
	 *            text that will be measured.
	 * @param alignment
	 *            text is horizontally aligned at left, right or center at X.
	 * @return a Rect variable.
	 */
	public static final Rect textBounds(final float textHeight, final String text, final Paint.Align alignment) {
		Rect rtext = new Rect();
		// A separate Paint is used so measuring never alters the palette's shared paints. text
		// must not be null.
		Paint workingPaint = new Paint();
		workingPaint.setTextSize(textHeight);
		workingPaint.setTextAlign(alignment);
		workingPaint.setStyle(Paint.Style.FILL);
		workingPaint.getTextBounds(text, 0, text.length(), rtext);
		return rtext;
	}

	/**
	 * Map a linetype code value to corresponding AutoCAD linetype string.
	 *
	 * @param code
	 *            the linetype code
	 * @return string corresponding to linetype code
	 */
	public static final String lineTypeName(final int code) {
		// Partly inverts parseLineType: DASHED parses to 1 and comes back as HIDDEN. Code 5 and
		// unknown codes give CONTINUOUS.
		String result = "CONTINUOUS";
		if (code == 0) {
			result = "CONTINUOUS";
		} else if (code == 1) {
			result = "HIDDEN";
		} else if (code == 2) {
			result = "CENTER";
		} else if (code == 3) {
			result = "PHANTOM";
		} else if (code == 4) {
			result = "DOT";
		} else if (code == 5) {
			result = "CONTINUOUS";
		}
		return result;
	}

	/**
	 * Look up the AutoCAD pen number for a paint index.
	 *
	 * @param paintIndex
	 *            paint index
	 * @return an integer in the range of 1 to 255
	 */
	public static final int colorToPenNumber(final int paintIndex) {
		// Inverse of paintIndexByCode for the palette: paintIndexOf(colorToPenNumber(i)) == i for
		// every index except 3 and 16, which fall to the default 7 and so come back as 1. Example:
		// 6 gives 84, and 84 gives 6.
		if (paintIndex == 13) {
			return 1;
		} else if (paintIndex == 14) {
			return 24;
		} else if (paintIndex == 15) {
			return 31;
		} else if (paintIndex == 4) {
			return 2;
		} else if (paintIndex == 5) {
			return 3;
		} else if (paintIndex == 6) {
			return 84;
		} else if (paintIndex == 7) {
			return 4;
		} else if (paintIndex == 8) {
			return 144;
		} else if (paintIndex == 9) {
			return 5;
		} else if (paintIndex == 10) {
			return 176;
		} else if (paintIndex == 11) {
			return 204;
		} else if (paintIndex == 12) {
			return 6;
		} else if (paintIndex == 1) {
			return 7;
		} else if (paintIndex == 0) {
			return 250;
		} else if (paintIndex == 2) {
			return 9;
		} else {
			return 7;
		}
	}

	/**
	 * Obtain paint index of corresponding AutoCAD color value.
	 *
	 * @param aciColor
	 *            AutoCAD color value.
	 * @return an integer index that specifies the paint color for the AutoCAD color value.
	 */
	public static final int paintIndexOf(final int aciColor) {
		// aciColor must be 0-255; anything else throws ArrayIndexOutOfBoundsException.
		return paintIndexByCode[aciColor];
	}

	/**
	 * Obtain the color value of the paint at this index.
	 *
	 * @param index
	 *            paint index
	 * @return the ARGB color of the paint
	 */
	public final int colorOf(final int index) {
		// index must be 0-16. The color includes the alpha left by the last style call, e.g. 80
		// after styledPaint with line type 5.
		return paints[index].getColor();
	}

	/**
	 * Paint object for outlining a shape with dash lines.
	 *
	 * @param paintIndex
	 *            paint oject index.
	 * @param lineWidth
	 *            width of line for drawing items as outlined line drawings.
	 * @return the Paint object for drawing shape outlines.
	 */
	public final Paint dashedPaint(final int paintIndex, final float lineWidth) {
		// Dash pattern of 5 on, 5 off. Alpha is left as the previous call on this index set it.
		paints[paintIndex].setStyle(Paint.Style.STROKE);
		paints[paintIndex].setStrokeWidth(lineWidth);
		float[] intervals = { 5, 5 };
		paints[paintIndex].setPathEffect(new DashPathEffect(intervals, 0));
		return paints[paintIndex];
	}

	/**
	 * Paint style for hidden lines or other line types.
	 *
	 * @param paintIndex
	 *            index for paint object.
	 * @param lineWidth
	 *            the width of lines drawn with this paint.
	 * @param lineType
	 *            the line type code to paint with this paint.
	 * @return the Paint object with the line pattern style.
	 */
	public final Paint styledPaint(final int paintIndex, final float lineWidth, final int lineType) {
		// Types 1-4 are opaque dashed strokes, type 5 is a translucent fill, and 0 or any other
		// code falls through to a solid stroke.
		if (lineType == 1) {
			paints[paintIndex].setStyle(Paint.Style.STROKE);
			paints[paintIndex].setStrokeWidth(lineWidth);
			paints[paintIndex].setAlpha(255);
			paints[paintIndex].setPathEffect(new DashPathEffect(new float[] { 10, 10 }, 0));
			return paints[paintIndex];
		} else if (lineType == 2) {
			paints[paintIndex].setStyle(Paint.Style.STROKE);
			paints[paintIndex].setStrokeWidth(lineWidth);
			paints[paintIndex].setAlpha(255);
			// Center pattern: a 120 dash, 15 gap, 20 dash, 15 gap.
			paints[paintIndex].setPathEffect(new DashPathEffect(new float[] { 120, 15, 20, 15 }, 0));
			return paints[paintIndex];
		} else if (lineType == 3) {
			paints[paintIndex].setStyle(Paint.Style.STROKE);
			paints[paintIndex].setStrokeWidth(lineWidth);
			paints[paintIndex].setAlpha(255);
			// Phantom pattern: one long dash followed by two short ones.
			paints[paintIndex].setPathEffect(new DashPathEffect(new float[] { 120, 15, 20, 15, 20, 15 }, 0));
			return paints[paintIndex];
		} else if (lineType == 4) {
			paints[paintIndex].setStyle(Paint.Style.STROKE);
			paints[paintIndex].setStrokeWidth(lineWidth);
			paints[paintIndex].setAlpha(255);
			paints[paintIndex].setPathEffect(new DashPathEffect(new float[] { 2, 3 }, 0));
			return paints[paintIndex];
		} else if (lineType == 5) {
			// Alpha 80 of 255 is about 31 percent opacity. Stroke width and any earlier path
			// effect are kept.
			paints[paintIndex].setStyle(Paint.Style.FILL);
			paints[paintIndex].setAlpha(80);
			return paints[paintIndex];
		}
		return strokePaint(paintIndex, lineWidth);
	}

	/**
	 * This setting is for drawing text with user definable pen color.
	 *
	 * @param paintIndex
	 *            paint object index.
	 * @param textSize
	 *            size of the text.
	 * @param textAlignment
	 *            Paint enumeration specifying whether the text to draw is centered, left aligned or right aligned on the text X value.
	 * @return the Paint object for drawing text.
	 */
	public final Paint textPaint(final int paintIndex, final float textSize, final Paint.Align textAlignment) {
		paints[paintIndex].setTextSize(textSize);
		paints[paintIndex].setTextAlign(textAlignment);
		// Clears any dash pattern; alpha stays as the last call on this index left it.
		paints[paintIndex].setPathEffect(null);
		paints[paintIndex].setStyle(Paint.Style.FILL);
		return paints[paintIndex];
	}

	/**
	 * This setting fills in an outlined closed area with color parameter.
	 *
	 * @param paintIndex
	 *            paint object index.
	 * @return the Paint object for drawing fill ares.
	 */
	public final Paint fillPaint(final int paintIndex) {
		// The path effect is not cleared here, so a dash pattern set earlier on this index
		// remains.
		paints[paintIndex].setStyle(Paint.Style.FILL);
		paints[paintIndex].setAlpha(255);
		return paints[paintIndex];
	}

	/**
	 * This setting is for drawing a simple line style outline with user definable pen color and width.
	 *
	 * @param paintIndex
	 *            paint object index.
	 * @param lineWidth
	 *            width of line for drawing items as outlined line drawings.
	 * @return the Paint object for drawing shape outlines.
	 */
	public final Paint strokePaint(final int paintIndex, final float lineWidth) {
		paints[paintIndex].setStyle(Paint.Style.STROKE);
		paints[paintIndex].setStrokeWidth(lineWidth);
		paints[paintIndex].setAlpha(255);
		paints[paintIndex].setPathEffect(null);
		return paints[paintIndex];
	}

	/**
	 * Static initializer for static color mapping.
	 */
	static {
		// Codes not assigned below keep the default 0 and select paint 0: code 0, every code
		// ending in 8 or 9 from 18 upward, and 250-251.
		paintIndexByCode = new int[256];
		paintIndexByCode[1] = 13;
		paintIndexByCode[2] = 4;
		paintIndexByCode[3] = 5;
		paintIndexByCode[4] = 7;
		paintIndexByCode[5] = 9;
		paintIndexByCode[6] = 12;
		paintIndexByCode[7] = 1;
		// 8 and 9 both map to gray, as do 252-253; 254-255 map to the foreground paint.
		paintIndexByCode[8] = 2;
		paintIndexByCode[9] = 2;

		paintIndexByCode[10] = 13;
		paintIndexByCode[11] = 13;
		paintIndexByCode[12] = 13;
		paintIndexByCode[13] = 13;
		paintIndexByCode[14] = 13;
		paintIndexByCode[15] = 13;
		paintIndexByCode[16] = 14;
		paintIndexByCode[17] = 14;
		paintIndexByCode[20] = 13;
		paintIndexByCode[21] = 13;
		paintIndexByCode[22] = 13;
		paintIndexByCode[23] = 13;
		paintIndexByCode[24] = 14;
		paintIndexByCode[25] = 14;
		paintIndexByCode[26] = 14;
		paintIndexByCode[27] = 14;
		paintIndexByCode[30] = 15;
		paintIndexByCode[31] = 15;
		paintIndexByCode[32] = 15;
		paintIndexByCode[33] = 15;
		paintIndexByCode[34] = 14;
		paintIndexByCode[35] = 14;
		paintIndexByCode[36] = 14;
		paintIndexByCode[37] = 14;

		paintIndexByCode[40] = 4;
		paintIndexByCode[41] = 4;
		paintIndexByCode[42] = 4;
		paintIndexByCode[43] = 4;
		paintIndexByCode[44] = 14;
		paintIndexByCode[45] = 14;
		paintIndexByCode[46] = 14;
		paintIndexByCode[47] = 14;
		paintIndexByCode[50] = 4;
		paintIndexByCode[51] = 4;
		paintIndexByCode[52] = 4;
		paintIndexByCode[53] = 4;
		paintIndexByCode[54] = 4;
		paintIndexByCode[55] = 4;
		paintIndexByCode[56] = 14;
		paintIndexByCode[57] = 14;
		paintIndexByCode[60] = 4;
		paintIndexByCode[61] = 4;
		paintIndexByCode[62] = 4;
		paintIndexByCode[63] = 4;
		paintIndexByCode[64] = 6;
		paintIndexByCode[65] = 6;
		paintIndexByCode[66] = 6;
		paintIndexByCode[67] = 6;

		paintIndexByCode[70] = 5;
		paintIndexByCode[71] = 5;
		paintIndexByCode[72] = 6;
		paintIndexByCode[73] = 6;
		paintIndexByCode[74] = 6;
		paintIndexByCode[75] = 6;
		paintIndexByCode[76] = 6;
		paintIndexByCode[77] = 6;
		paintIndexByCode[80] = 5;
		paintIndexByCode[81] = 5;
		paintIndexByCode[82] = 5;
		paintIndexByCode[83] = 5;
		paintIndexByCode[84] = 6;
		paintIndexByCode[85] = 6;
		paintIndexByCode[86] = 6;
		paintIndexByCode[87] = 6;
		paintIndexByCode[90] = 5;
		paintIndexByCode[91] = 5;
		paintIndexByCode[92] = 5;
		paintIndexByCode[93] = 5;
		paintIndexByCode[94] = 5;
		paintIndexByCode[95] = 5;
		paintIndexByCode[96] = 6;
		paintIndexByCode[97] = 6;

		paintIndexByCode[100] = 5;
		paintIndexByCode[101] = 5;
		paintIndexByCode[102] = 5;
		paintIndexByCode[103] = 5;
		paintIndexByCode[104] = 6;
		paintIndexByCode[105] = 6;
		paintIndexByCode[106] = 6;
		paintIndexByCode[107] = 6;
		paintIndexByCode[110] = 5;
		paintIndexByCode[111] = 5;
		paintIndexByCode[112] = 6;
		paintIndexByCode[113] = 6;
		paintIndexByCode[114] = 6;
		paintIndexByCode[115] = 6;
		paintIndexByCode[116] = 6;
		paintIndexByCode[117] = 6;

		paintIndexByCode[120] = 7;
		paintIndexByCode[121] = 7;
		paintIndexByCode[122] = 7;
		paintIndexByCode[123] = 7;
		paintIndexByCode[124] = 8;
		paintIndexByCode[125] = 8;
		paintIndexByCode[126] = 8;
		paintIndexByCode[127] = 8;
		paintIndexByCode[130] = 7;
		paintIndexByCode[131] = 7;
		paintIndexByCode[132] = 7;
		paintIndexByCode[133] = 7;
		paintIndexByCode[134] = 7;
		paintIndexByCode[135] = 7;
		paintIndexByCode[136] = 8;
		paintIndexByCode[137] = 8;
		paintIndexByCode[140] = 7;
		paintIndexByCode[141] = 7;
		paintIndexByCode[142] = 7;
		paintIndexByCode[143] = 7;
		paintIndexByCode[144] = 8;
		paintIndexByCode[145] = 8;
		paintIndexByCode[146] = 8;
		paintIndexByCode[147] = 8;
		paintIndexByCode[150] = 8;
		paintIndexByCode[151] = 8;
		paintIndexByCode[152] = 8;
		paintIndexByCode[153] = 8;
		paintIndexByCode[154] = 8;
		paintIndexByCode[155] = 8;
		paintIndexByCode[156] = 8;
		paintIndexByCode[157] = 8;

		paintIndexByCode[160] = 9;
		paintIndexByCode[161] = 9;
		paintIndexByCode[162] = 9;
		paintIndexByCode[163] = 9;
		paintIndexByCode[164] = 10;
		paintIndexByCode[165] = 10;
		paintIndexByCode[166] = 10;
		paintIndexByCode[167] = 10;
		paintIndexByCode[170] = 9;
		paintIndexByCode[171] = 9;
		paintIndexByCode[172] = 9;
		paintIndexByCode[173] = 9;
		paintIndexByCode[174] = 9;
		paintIndexByCode[175] = 9;
		paintIndexByCode[176] = 10;
		paintIndexByCode[177] = 10;
		paintIndexByCode[180] = 9;
		paintIndexByCode[181] = 9;
		paintIndexByCode[182] = 9;
		paintIndexByCode[183] = 9;
		paintIndexByCode[184] = 10;
		paintIndexByCode[185] = 10;
		paintIndexByCode[186] = 10;
		paintIndexByCode[187] = 10;

		paintIndexByCode[190] = 11;
		paintIndexByCode[191] = 11;
		paintIndexByCode[192] = 11;
		paintIndexByCode[193] = 11;
		paintIndexByCode[194] = 11;
		paintIndexByCode[195] = 11;
		paintIndexByCode[196] = 11;
		paintIndexByCode[197] = 11;
		paintIndexByCode[200] = 12;
		paintIndexByCode[201] = 12;
		paintIndexByCode[202] = 12;
		paintIndexByCode[203] = 12;
		paintIndexByCode[204] = 11;
		paintIndexByCode[205] = 11;
		paintIndexByCode[206] = 11;
		paintIndexByCode[207] = 11;
		paintIndexByCode[210] = 12;
		paintIndexByCode[211] = 12;
		paintIndexByCode[212] = 12;
		paintIndexByCode[213] = 12;
		paintIndexByCode[214] = 12;
		paintIndexByCode[215] = 12;
		paintIndexByCode[216] = 11;
		paintIndexByCode[217] = 11;
		paintIndexByCode[220] = 12;
		paintIndexByCode[221] = 12;
		paintIndexByCode[222] = 12;
		paintIndexByCode[223] = 12;
		paintIndexByCode[224] = 11;
		paintIndexByCode[225] = 11;
		paintIndexByCode[226] = 11;
		paintIndexByCode[227] = 11;
		paintIndexByCode[230] = 12;
		paintIndexByCode[231] = 12;
		paintIndexByCode[232] = 12;
		paintIndexByCode[233] = 12;
		paintIndexByCode[234] = 11;
		paintIndexByCode[235] = 11;
		paintIndexByCode[236] = 11;
		paintIndexByCode[237] = 11;

		paintIndexByCode[240] = 13;
		paintIndexByCode[241] = 13;
		paintIndexByCode[242] = 13;
		paintIndexByCode[243] = 13;
		paintIndexByCode[244] = 13;
		paintIndexByCode[245] = 13;
		paintIndexByCode[246] = 11;
		paintIndexByCode[247] = 11;
		paintIndexByCode[252] = 2;
		paintIndexByCode[253] = 2;
		paintIndexByCode[254] = 1;
		paintIndexByCode[255] = 1;
	}

}
