package com.artfulbits.aiCharts.Base;

import android.graphics.Rect;

/**
 * Stands in for aiCharts' ChartArea (commercial chart library): a named plot area with an X and
 * a Y axis and its padding inside the chart view.
 */
public class ChartArea {

	private static int count;

	private final String name = "Area" + (++count);
	private final ChartAxis xAxis = new ChartAxis(), yAxis = new ChartAxis();
	private final Rect padding = new Rect();

	public void setPadding(int left, int top, int right, int bottom) {
		padding.set(left, top, right, bottom);
	}

	public Rect getPadding() {
		return padding;
	}

	public String getName() {
		return name;
	}

	public ChartAxis getDefaultXAxis() {
		return xAxis;
	}

	public ChartAxis getDefaultYAxis() {
		return yAxis;
	}
}
