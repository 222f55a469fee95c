package com.artfulbits.aiCharts.Base;

/** Stands in for aiCharts' ChartPoint (commercial chart library): one x, y value of a series. */
public class ChartPoint {

	private final double x, y;

	public ChartPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
