package com.welvavex.mobile.util;

public class MathUtil {

	/** Rounds half up to the given number of decimal places. */
	public static double round(double value, int places) {
		double factor = Math.pow(10, places);
		return Math.round(value * factor) / factor;
	}

	/** Angle in radians of the point (x, y). */
	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}
}
