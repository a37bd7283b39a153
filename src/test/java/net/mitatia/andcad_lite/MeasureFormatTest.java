package net.mitatia.andcad_lite;

import static org.junit.Assert.*;

import net.mitatia.util.MeasureUtils;

import org.junit.Test;

/** Units and precision of the measures shown on dimensions and exported. */
public class MeasureFormatTest {

	@Test
	public void formatMeasureInDecimalInchesAndFeetInches() {
		assertEquals("1.23", MeasureUtils.formatMeasure(1.2345f, 0, 2));
		assertEquals("3", MeasureUtils.formatMeasure(2.7f, 0, 0));
		// inches: whole inches stay whole, fractions are reduced, a full inch is carried
		assertEquals("1\"", MeasureUtils.formatMeasure(1.0f, 1, 1));
		assertEquals("5\"", MeasureUtils.formatMeasure(5.0f, 1, 3));
		assertEquals("2-1/2\"", MeasureUtils.formatMeasure(2.5f, 1, 1));
		assertEquals("0-3/16\"", MeasureUtils.formatMeasure(0.1875f, 1, 2));
		assertEquals("4\"", MeasureUtils.formatMeasure(3.97f, 1, 1));
		assertEquals("3\"", MeasureUtils.formatMeasure(2.6f, 1, 0));
		// feet and inches
		assertEquals("1' 1\"", MeasureUtils.formatMeasure(13.0f, 2, 1));
		assertEquals("2' 0\"", MeasureUtils.formatMeasure(24.0f, 2, 2));
		assertEquals("1' 0\"", MeasureUtils.formatMeasure(12.0f, 2, 0));
		assertEquals("2' 6-1/2\"", MeasureUtils.formatMeasure(30.5f, 2, 1));
		assertEquals("2' 0\"", MeasureUtils.formatMeasure(23.99f, 2, 1));
		assertEquals("2' 0\"", MeasureUtils.formatMeasure(23.6f, 2, 0));
	}
}
