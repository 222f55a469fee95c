package com.artfulbits.aiCharts.Base;

import android.graphics.Paint;

import java.text.Format;

/**
 * Stands in for aiCharts' ChartAxis (commercial chart library): the paints of the axis line and
 * its labels, the gap between them, the label format (passed a Double) and the value range.
 */
public class ChartAxis {

	private final Paint linePaint = new Paint(), labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scale scale = new Scale();
	private Format format;
	private int spacing;

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public int getSpacing() {
		return spacing;
	}

	public Paint getLinePaint() {
		return linePaint;
	}

	public Paint getLabelPaint() {
		return labelPaint;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public String getLabel(double value) {
		return format != null ? format.format(Double.valueOf(value)) : String.valueOf(value);
	}

	public Scale getScale() {
		return scale;
	}

	/** The range of values the axis spans, 0 to 1 until set. */
	public static class Scale {

		private double minimum = 0, maximum = 1;

		public void setMinimum(double minimum) {
			this.minimum = minimum;
		}

		public void setMaximum(double maximum) {
			this.maximum = maximum;
		}

		public double getMinimum() {
			return minimum;
		}

		public double getMaximum() {
			return maximum;
		}

		/** Where the value lies from the minimum (0) to the maximum (1); 0 for an empty range. */
		public float fraction(double value) {
			return maximum == minimum ? 0f : (float) ((value - minimum) / (maximum - minimum));
		}
	}
}
