package com.welvavex.outdoors.gpsapp.util;

import java.util.Locale;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;

/**
 * Turns metric values into the texts shown in the user's unit system
 * (ConfigurationManager.unitSystem: "metric", "english" or "nautical").
 */
public class UnitFormatter {

	private static final double POUNDS_PER_KILOGRAM = 2.20462262;

	private String unitSystem;

	public UnitFormatter() {
		initOrUpdateToPreferedUnits();
	}

	public void initOrUpdateToPreferedUnits() {
		unitSystem = ConfigurationManager.unitSystem.get();
	}

	private boolean isMetric() {
		return GeodeticUtil.metricSystem.equals(unitSystem);
	}

	private static String format(double value, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	/** Value and unit of a distance in metres, e.g. {"1.5", "km"}. */
	public String[] getDisplayDistanceValueAndUnit(double meters) {
		return GeodeticUtil.getDisplayDistance(meters, unitSystem);
	}

	/** A distance in metres as "value unit". */
	public String getDisplayDistanceValue(double meters) {
		String[] valueAndUnit = getDisplayDistanceValueAndUnit(meters);
		return valueAndUnit[0] + " " + valueAndUnit[1];
	}

	public String getDistanceValue(double meters) {
		return getDisplayDistanceValue(meters);
	}

	/** An area in square metres in small and in large units, e.g. {"10763.9 sq ft", "0.2 acre"}. */
	public String[] getAreaStrings(double squareMeters) {
		String small = GeodeticUtil.getUnitsForArea(squareMeters, unitSystem, true);
		String large = GeodeticUtil.getUnitsForArea(squareMeters, unitSystem, false);
		return new String[] {
				format(GeodeticUtil.convert(squareMeters, GeodeticUtil.squareMeter, small), 1) + " " + small,
				format(GeodeticUtil.convert(squareMeters, GeodeticUtil.squareMeter, large), 2) + " " + large };
	}

	public String convertBytesToString(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? Long.toString(bytes) : format(value, 1)) + " " + units[unit];
	}

	public String getTempertureValue(double celsius) {
		return isMetric() ? format(celsius, 0) + " \u00b0C" : format(celsius * 9 / 5 + 32, 0) + " \u00b0F";
	}

	/** A speed in km/h. */
	public String getSpeedValue(double kmh) {
		String unit = GeodeticUtil.getUnitsForSpeed(unitSystem);
		return format(GeodeticUtil.convert(kmh, GeodeticUtil.kilometersPerHour, unit), 1) + " " + unit;
	}

	/** A pressure in millibars. */
	public String formatPressure(double millibars) {
		return isMetric() ? format(millibars, 0) + " mb" : format(millibars * 0.0295299831, 2) + " in";
	}

	/** Precipitation in centimetres. */
	public String formatPrecipitation(double centimeters) {
		return isMetric() ? format(centimeters, 1) + " cm" : format(centimeters / 2.54, 2) + " in";
	}

	/** Seconds as h:mm:ss. */
	public String formatElapsedTime(double seconds) {
		long total = (long) seconds;
		return String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
	}

	/** An elevation in metres. */
	public String getElevationValue(double meters) {
		String unit = GeodeticUtil.getUnitsForAltitude(unitSystem);
		return format(GeodeticUtil.convert(meters, GeodeticUtil.meters, unit), 0) + " " + unit;
	}

	/** A declination in degrees, east positive. */
	public String declinationText(double declination) {
		return format(Math.abs(declination), 1) + "\u00b0 " + (declination < 0 ? "W" : "E");
	}

	public String getWeightUnits() {
		return isMetric() ? "kg" : "lbs";
	}

	/** The stored metric weight in the user's units, without the unit. */
	public String getFormattedWeightWithoutUnit(String metricValue) {
		return convertWeight(GeodeticUtil.metricSystem, unitSystem, metricValue);
	}

	/**
	 * A weight from one unit system to another (kilograms or pounds), one decimal; pounds turned
	 * into kilograms keep four, so that the kilograms stored show back as the pounds typed.
	 */
	public static String convertWeight(String fromSystem, String toSystem, String value) {
		double weight = Double.parseDouble(value.trim());
		boolean fromMetric = GeodeticUtil.metricSystem.equals(fromSystem);
		boolean toMetric = GeodeticUtil.metricSystem.equals(toSystem);
		if (fromMetric && !toMetric) {
			weight *= POUNDS_PER_KILOGRAM;
		} else if (!fromMetric && toMetric) {
			return format(weight / POUNDS_PER_KILOGRAM, 4);
		}
		return format(weight, 1);
	}
}
