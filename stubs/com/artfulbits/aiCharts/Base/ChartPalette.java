package com.artfulbits.aiCharts.Base;

/** Stands in for aiCharts' ChartPalette (commercial chart library): the colour of the series. */
public class ChartPalette {

	private final int color;

	public ChartPalette(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
