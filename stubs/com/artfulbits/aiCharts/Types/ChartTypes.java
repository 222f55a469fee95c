package com.artfulbits.aiCharts.Types;

/**
 * Stands in for aiCharts' series types (commercial chart library): an area is a line filled down
 * to the X axis, a spline a smooth line through the points.
 */
public enum ChartTypes {
	Area, Spline
}
