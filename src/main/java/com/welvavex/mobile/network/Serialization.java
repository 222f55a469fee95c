package com.welvavex.mobile.network;

/**
 * Value encodings of the binary object format: times in whole seconds, coordinates in sub minutes
 * (degrees * 6,000,000), distances in centimetres.
 */
public class Serialization {

	public static final int TYPE_END_OF_STREAM = -1;
	public static final int TYPE_POINT_OF_INTEREST = 4;
	public static final int TYPE_MEDIA = 5;
	public static final int TYPE_PRECISION_LOCATION = 23;

	/** Milliseconds since the epoch to seconds, read back as unsigned (good until 2106). */
	public static int serializeTime(long time) {
		return (int) (time / 1000);
	}

	public static long deserializeTime(int time) {
		return (time & 0xFFFFFFFFL) * 1000;
	}

	public static int serializeCoordinate(double degrees) {
		return (int) Math.round(degrees * 6.0e6);
	}

	public static double deserializeCoordinate(int subMinutes) {
		return subMinutes / 6.0e6;
	}

	/** Metres to centimetres. */
	public static int serializeDistance(int meters) {
		return meters * 100;
	}

	public static double deserializeDistance(int centimeters) {
		return centimeters / 100.0;
	}

	/** True for the object types the app writes, and for -1, the end of the stream. */
	public static boolean isKnownType(int type) {
		return type == TYPE_END_OF_STREAM || type == TYPE_POINT_OF_INTEREST || type == TYPE_MEDIA
				|| type == TYPE_PRECISION_LOCATION;
	}
}
