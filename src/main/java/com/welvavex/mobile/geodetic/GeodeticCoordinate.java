package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.legacy.LightweightPosition;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.util.geographiclib.GeographicUtils;

import java.util.HashMap;

/**
 * This class represents a geodetic coordinate in Latitude and Longitude. It also holds an altitude
 * in the default units of meters. This class provides methods to take in a String formated
 * coordinate and parse, similarly a coordinate of a certain format can be outputed as a string.
 */
public class GeodeticCoordinate {
	public static final int LOCATION_FORMAT_DD = 0; /* [N/S] DD.DDDDDD, [E/W] DDD.DDDDDD */
	public static final int LOCATION_FORMAT_DMM = 1; /* [N/S] DD MM.MMMM, [E/W] DDD MM.MMMM */
	public static final int LOCATION_FORMAT_DMS = 2; /* [N/S] DD MM SS.SSSS, [E/W] DDD MM SS.SSSS */
	public static final int LOCATION_FORMAT_UTM = 3; /* Zone, Easting E, Northing N */
	public static final int LOCATION_FORMAT_USNG = 4; /* United States National Grid */
	public static final int LOCATION_FORMAT_UTM_N_S = 5; /* UTM with North/South hemisphere */
	public static final int LOCATION_FORMAT_MGRS = 6; /* Military Grid Reference (MGRS) 			MGRS_STRING 					5U DQ 48 04 or 5U DQ 4639 8104 or 5U DQ 46386 81047 	*/

	/** Character types (TYPE_*) of the fixed layouts setLocationFromString reads, by format DD, DMM, DMS. */
	public static int[][] LOCATION_FORMAT_MASKS = { mask("N 00.00000 E 000.00000"),
			mask("N 00 00.000 E 000 00.000"), mask("N 00 00 00.00 E 000 00 00.00") };

	public static final int TYPE_LOCKED = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_HEM_LAT = 4;
	public static final int TYPE_HEM_LON = 5;
	public static final int TYPE_GRID_NORTH = 6;
	public static final int TYPE_GRID_EAST = 7;
	 
	private static int[] mask(String layout) {
		int[] types = new int[layout.length()];
		for (int i = 0; i < types.length; i++) {
			char c = layout.charAt(i);
			types[i] = c == 'N' ? TYPE_HEM_LAT : c == 'E' ? TYPE_HEM_LON : c == '0' ? TYPE_INT : TYPE_LOCKED;
		}
		return types;
	}

	/**
	 * used internally to store the format id keyed to a descriptive string, which can be used in
	 * the UI.
	 */
	private static HashMap<Integer, String> formatIdToNameMap = new HashMap<Integer, String>(6);
	static {
		formatIdToNameMap.put(LOCATION_FORMAT_DD, "Degrees");
		formatIdToNameMap.put(LOCATION_FORMAT_DMM, "Degrees Minutes");
		formatIdToNameMap.put(LOCATION_FORMAT_DMS, "Degrees Minutes Seconds");
		formatIdToNameMap.put(LOCATION_FORMAT_UTM, "UTM - Grid Zone");
		formatIdToNameMap.put(LOCATION_FORMAT_USNG, "USNG");
		formatIdToNameMap.put(LOCATION_FORMAT_UTM_N_S, "UTM - North/South");
		formatIdToNameMap.put(LOCATION_FORMAT_MGRS, "MGRS");
	}

	/** the current Lat of this geodetic coordinate. */
	protected double latitude = 0;
	/** the current Lon of this geodetic coordinate. */
	protected double longitude = 0;
	/** The current altitude of this geodetic coordinate in meters. */
	protected int altitude = 0;

	/**
	 * Empty Constructor.
	 */
	public GeodeticCoordinate() {

	}

	/**
	 * Construct a geodetic coordinate at a particular lat and lon.
	 */
	public GeodeticCoordinate(double latitude, double longitude) {
		this();
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Construct a geodetic coordinate at a parituclar lat, lon and alttude.
	 * 
	 * @param latitude
	 *            the latiude of this point.
	 * @param longitude
	 *            the longitude of this point.
	 * @param altitude
	 *            the altitude of this point in meters.
	 */

	public GeodeticCoordinate(double latitude, double longitude, int altitude) {
		this(latitude, longitude);
		this.altitude = altitude;
	}

	/**
	 * @param locationFormatId
	 *            an id of a location format.
	 * @return A string Name of the location format.
	 */
	static public String getFormatNameById(int locationFormatId) {
		// Returns null for an id with no entry; keys 0 to 6 match the LOCATION_FORMAT ids.
		return formatIdToNameMap.get(locationFormatId);
	}

	/**
	 * 
	 * @return the altitude of this point in meters.
	 */
	public int getAltitude() {
		return altitude;
	}

	/**
	 * Sets the altitude of this point in meters
	 * 
	 * @param altitude
	 *            the alttude of this point in meters.
	 */
	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	/**
	 * @return the latitude of this coordiante
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Set the latitude of this point in degrees.
	 * 
	 * @param latitude the latitude of this coordiante
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * @return the longitude of this coordiante
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Set the longitude of this point in degrees.
	 * 
	 * @param longitude the longitude of this coordiante
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Set the longitude of this point from sub minutes (degrees * 6,000,000).
	 * 
	 * @param lonSubMin the longitude of this coordiante as sub minutes
	 */
	public void setLongitude(int lonSubMin) {
		// Sub minutes are degrees times 60 minutes times 100000, e.g. 273,000,000 gives 45.5
		// degrees.
		setLongitude(lonSubMin / 6.0e6);
	}

	/**
	 * Set the latitude of this point from sub minutes (degrees * 6,000,000).
	 * 
	 * @param latSubMin the latitude of this coordiante as sub minutes
	 */
	public void setLatitude(int latSubMin) {
		setLatitude(latSubMin / 6.0e6);
	}

	/**
	 * @return the latitude as sub minutes - lat in WGS 84 datum.
	 */
	public int getLatSubMin() {
		// The cast truncates toward zero. An int holds up to about 357.9 degrees of sub minutes,
		// so ±180 fits.
		return (int) (getLatitude() * 6.0e6);
	}

	/**
	 * @return the longitude as sub minutes - lon in WGS 84 datum.
	 */
	public int getLonSubMin() {
		return (int) (getLongitude() * 6.0e6);
	}

	/**
	 * This method forms a string representing this location in the passed in location format. This
	 * value is can then be used to set the location from a string input.
	 * 
	 * @param locationFormat
	 *            the format of the string to be outputed.
	 * @param currentDatum
	 *            the Datum that will be used to output the coordinates as a string. The geodetic
	 *            points stored in the geodetic coordinate class are always WGS84 datum.
	 * @param separator
	 *            the separator placed between the parts of the output.
	 * @return a formated string representing coordinates in the givin format position.
	 */
	public String formatLocation(int locationFormat, Datum currentDatum, String separator) {
		String toReturn = null;

		/* Output UTM in current datum. */
		if (locationFormat == LOCATION_FORMAT_UTM || locationFormat == LOCATION_FORMAT_UTM_N_S && currentDatum != Datum.WGS84) {
			// UTM is projected from the position shifted into the requested datum, on that datum's
			// ellipsoid; so is UTM N/S outside WGS84, as GeographicLib's UTM is WGS84 only.
			GeodeticCoordinate shifted = Datum.geographicLib_ShiftDatums(Datum.WGS84, currentDatum, this);
			UTMCoordinate utm = GeodeticUtil.geodeticToUTM(shifted.getLatitude(), shifted.getLongitude(),
					currentDatum);
			toReturn = locationFormat == LOCATION_FORMAT_UTM ? utm.formatUTMCoordinate(separator) : utm.getColumn()
					+ (shifted.getLatitude() >= 0 ? "N " : "S ") + utm.getEasting() + "E  " + utm.getNorthing() + "N";
		}
		else if (locationFormat == LOCATION_FORMAT_USNG || locationFormat == LOCATION_FORMAT_MGRS) {
			// USNG and MGRS are formatted from the stored WGS84 values with no datum shift, as
			// formatLocation(String, int) does, unlike DD, DMM and DMS below.
			toReturn = formatLocationInternal(locationFormat, separator);
		}
		else {
			/* The geodetic coordinate stored with in this class are always WGS84 datum. Therefore shift
			 * them into the desired datum position. */	
			GeodeticCoordinate shiftedFix = Datum.geographicLib_ShiftDatums(Datum.WGS84, currentDatum, this);
			toReturn = shiftedFix.formatLocationInternal(locationFormat, separator);
		}

		return toReturn;
	}

	/**
	 * This method forms a string representing this location in the passed in location format. This
	 * value is can then be used to set the location from a string input.
	 * 
	 * @param locationFormat
	 *            the format of the string to be outputed.
	 * @param currentDatum
	 *            the Datum that will be used to output the coordinates as a string. The geodetic
	 *            points stored in the geodetic coordinate class are always WGS84 datum.
	 * @return a formated string representing coordinates in the giving format position.
	 */
	public String formatLocation(int locationFormat, Datum currentDatum) {
		String toReturn = null;

		/* Output UTM in current datum. */
		if (locationFormat == LOCATION_FORMAT_UTM || locationFormat == LOCATION_FORMAT_UTM_N_S) {
			toReturn = formatLocation(locationFormat, currentDatum, " ");
		}
		else {
			/* Coordinates are stored in WGS84; shift them into the current datum for display. */
			GeodeticCoordinate shiftedFix = Datum.geographicLib_ShiftDatums(Datum.WGS84, currentDatum, this);

			// USNG and MGRS read this object's unshifted WGS84 values.
			if (locationFormat == LOCATION_FORMAT_USNG || locationFormat == LOCATION_FORMAT_MGRS) {
				toReturn = formatLocationInternal(locationFormat, null);
			}
			else {
				toReturn = shiftedFix.formatLocationInternal(locationFormat, ", ");
			}
		}

		return toReturn;
	}

	/**
	 * Helper method used to form a string representing this location in the passed in location
	 * format. This value is can then be used to set the location from a string input.
	 * 
	 * @param locationFormat
	 *            the format of the string to be outputed.
	 * @param seperator
	 *            the separator placed between latitude and longitude.
	 * @return a formated string representing coordinates in the given format.
	 */
	private String formatLocationInternal(final int locationFormat, final String seperator) {
		// An unknown format id, or a failed MGRS/USNG conversion, returns this empty string rather
		// than null.
		String toReturn = "";
		if (locationFormat == LOCATION_FORMAT_DD) {
			toReturn += (latitude >= 0) ? "N" : "S";
			toReturn += " ";
			toReturn += formatDouble(Math.abs(latitude), 2, 8);
			// The separator is only used by DD, DMM and DMS; USNG, MGRS and UTM_N_S ignore it, so
			// null is accepted only for those.
			toReturn += seperator;

			toReturn += (longitude >= 0) ? "E" : "W";
			toReturn += " ";
			toReturn += formatDouble(Math.abs(longitude), 3, 8);
		}
		else if (locationFormat == LOCATION_FORMAT_DMM) {

			toReturn += (latitude >= 0) ? "N" : "S";
			toReturn += " ";

			double workingLat = Math.abs(latitude);
			toReturn += (int) workingLat + " ";
			// The fraction of a degree times 60 gives minutes, e.g. 45.5 becomes "45 " followed by
			// 30.0.
			toReturn += formatDouble((workingLat - (int) workingLat) * 60, 2, 6);
			toReturn += seperator;

			toReturn += (longitude >= 0) ? "E" : "W";
			toReturn += " ";

			double workingLon = Math.abs(longitude);
			toReturn += (int) workingLon + " ";
			toReturn += formatDouble((workingLon - (int) workingLon) * 60, 2, 6);
		}
		else if (locationFormat == LOCATION_FORMAT_DMS) {
			toReturn += (latitude >= 0) ? "N" : "S";
			toReturn += " ";

			double workingLat = Math.abs(latitude);

			toReturn += (int) workingLat + " ";

			double minutes = (workingLat - (int) workingLat) * 60;
			toReturn += (int) minutes + " ";

			// Seconds come from the fraction of the minutes, e.g. 45.51 gives 45 degrees, 30.6
			// minutes, then 36 seconds.
			double seconds = (minutes - (int) minutes) * 60;

			toReturn += formatDouble(seconds, 2, 5);
			toReturn += seperator;

			toReturn += (longitude >= 0) ? "E" : "W";
			toReturn += " ";

			double workingLon = Math.abs(longitude);

			toReturn += (int) workingLon + " ";

			minutes = (workingLon - (int) workingLon) * 60;
			toReturn += (int) minutes + " ";

			seconds = (minutes - (int) minutes) * 60;

			toReturn += formatDouble(seconds, 2, 5);
		}
		else if (locationFormat == LOCATION_FORMAT_UTM_N_S) {
			GeographicUtils.UTMCoordinate utm = new GeographicUtils.UTMCoordinate();
			boolean successful = GeographicUtils.geographicUtmForward(latitude, longitude, utm);

			// The zone text is returned only when the forward conversion succeeded.
			if (successful)
				toReturn = utm.toString();
		}
		else if (locationFormat == LOCATION_FORMAT_USNG || locationFormat == LOCATION_FORMAT_MGRS) {
			GeographicUtils.MGRSCoordinate outMgrs = new GeographicUtils.MGRSCoordinate();

			boolean successful = GeographicUtils.geographicMgrsForward(latitude, longitude, outMgrs);

			if (successful)
				toReturn = outMgrs.toString();
		}

		return toReturn;
	}

	/**
	 * Helper method used to formate position values.
	 * 
	 * @param value
	 *            to input
	 * @param placesBefore
	 *            number of places to the left of the decimal
	 * @param placesAfter
	 *            number of places to the right of the decimal
	 * @return a string that has a minium and maxium of digits requested.
	 */
	public String formatDouble(double value, final int placesBefore, final int placesAfter) {
		// The '.' index of the rounded text drives the left padding below.
		String toReturn = Double.toString(value);

		int sepratorIndex;
		sepratorIndex = toReturn.indexOf('.');

		if (placesAfter > 0) {
			/* Round to the requested number of decimal places, in plain decimals (0.0005, not 5.0E-4). */
			toReturn = java.math.BigDecimal.valueOf(MathUtil.round(value, placesAfter)).stripTrailingZeros().toPlainString();
			if (toReturn.indexOf('.') < 0) toReturn += ".0";
			sepratorIndex = toReturn.indexOf('.');
		}
		else {
			toReturn = toReturn.substring(0, sepratorIndex);
		}

		/* Pad with zeros to the left to match correct number of places before. */
		int curIndex = sepratorIndex;
		// Pads until the digit count before '.' reaches placesBefore, e.g. 7.5 with placesBefore 3
		// has '.' at index 1, so two zeros are prepended.
		while (curIndex < placesBefore) {
			toReturn = "0" + toReturn;
			curIndex++;
		}

		return toReturn;
	}

	/**
	 * Parses a String and populates fields based on format type.
	 * 
	 * @param locationString
	 *            string to be parsed.
	 * @param locationFormat
	 *            format type DD, DMM or DMS
	 * @param validate
	 *            whether to reject latitudes and longitudes out of range.
	 */
	public void setLocationFromString(final String locationString, final int locationFormat,
			final boolean validate) {

		double latDegrees = 0;
		double latMinutes = 0;
		double latSeconds = 0;
		double latHemisphere = 1;

		double lonDegrees = 0;
		double lonMinutes = 0;
		double lonSeconds = 0;
		double lonHemisphere = 1;

		// Fields are read from fixed character positions.
		switch (locationFormat) {
		case LOCATION_FORMAT_DD:
			// The hemisphere letter is case-insensitive, and any letter other than n (or e for
			// longitude) makes the value negative.
			if (locationString.substring(0, 1).toLowerCase().equals("n")) {
				latHemisphere = 1;
			}
			else {
				latHemisphere = -1;
			}

			// DD reads latitude from characters 2 to 9 and longitude from 13 to 21, with the
			// longitude hemisphere at 11.
			latDegrees = Double.parseDouble(locationString.substring(2, 10));

			if (locationString.substring(11, 12).toLowerCase().equals("e")) {
				lonHemisphere = 1;
			}
			else {
				lonHemisphere = -1;
			}

			lonDegrees = Double.parseDouble(locationString.substring(13, 22));
			break;
		case LOCATION_FORMAT_DMM:
			if (locationString.substring(0, 1).toLowerCase().equals("n")) {
				latHemisphere = 1;
			}
			else {
				latHemisphere = -1;
			}

			// DMM reads two-digit latitude degrees and a six-character minutes field, and
			// three-digit longitude degrees.
			latDegrees = Double.parseDouble(locationString.substring(2, 4));
			latMinutes = Double.parseDouble(locationString.substring(5, 11));

			if (locationString.substring(12, 13).toLowerCase().equals("e")) {
				lonHemisphere = 1;
			}
			else {
				lonHemisphere = -1;
			}

			lonDegrees = Double.parseDouble(locationString.substring(14, 17));
			lonMinutes = Double.parseDouble(locationString.substring(18, 24));
			break;
		case LOCATION_FORMAT_DMS:
			if (locationString.substring(0, 1).toLowerCase().equals("n")) {
				latHemisphere = 1;
			}
			else {
				latHemisphere = -1;
			}

			// DMS reads two-digit degrees and minutes and a five-character seconds field for
			// latitude, and three-digit degrees for longitude.
			latDegrees = Double.parseDouble(locationString.substring(2, 4));
			latMinutes = Double.parseDouble(locationString.substring(5, 7));
			latSeconds = Double.parseDouble(locationString.substring(8, 13));

			if (locationString.substring(14, 15).toLowerCase().equals("e")) {
				lonHemisphere = 1;
			}
			else {
				lonHemisphere = -1;
			}

			lonDegrees = Double.parseDouble(locationString.substring(16, 19));
			lonMinutes = Double.parseDouble(locationString.substring(20, 22));
			lonSeconds = Double.parseDouble(locationString.substring(23, 28));
			break;
		// Any other format id leaves every part at zero, so the coordinate is set to 0, 0.
		default:
			break;
		}

		// Example: N with 45 degrees, 30 minutes and 36 seconds gives 45 + 0.5 + 0.01 = 45.51.
		double tmpLat = latHemisphere * (latDegrees + latMinutes / 60 + latSeconds / 3600);
		double tmpLng = lonHemisphere * (lonDegrees + lonMinutes / 60 + lonSeconds / 3600);

		// Range checks run only after parsing; without validate, out-of-range values are stored as
		// they are.
		if (validate) {
			if (tmpLat < -90 || tmpLat > 90) {
				throw new IllegalArgumentException("Latitude must be between -90 and 90");
			}
			if (tmpLng < -180 || tmpLng > 180) {
				throw new IllegalArgumentException("Longitude must be between -180 and 180");
			}
		}

		setLatitude(tmpLat);
		setLongitude(tmpLng);
	}

	/**
	 * @return this coordinate as a LightweightPosition with lat/lon in sub minutes.
	 */
	public LightweightPosition ToLightweightPosition() {
		// Truncates toward zero like getLatSubMin, but into a long.
		return new LightweightPosition((long) (latitude * 6.0e6), (long) (longitude * 6.0e6), altitude);
	}

	/**
	 * Outputs a numeric representation of this coordinate.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("GeodeticCoordinate [latitude=");
		builder.append(latitude);
		builder.append(", longitude=");
		builder.append(longitude);
		builder.append(", altitude=");
		builder.append(altitude);
		builder.append("]");
		return builder.toString();
	}

		
	/**
	 * Outputs string formatted based on current location format config.
	 */
	public String formatLocationWithCurrentLocationFormat(){
		return formatLocationWithCurrentLocationFormat(null);
	}
	
	/**
	 * Outputs string formatted based on current location format config.
	 * 
	 * @param separator the string to use as a speparator between the lat/lon or Easting/Northing (depending on the format)
	 * 			  if null, ", " is used for DD, DMM and DMS and " " for other formats
	 */
	
	public String formatLocationWithCurrentLocationFormat(final String separator){

		int currentLocFormatId = (int)ConfigurationManager.locationFormat.get();				
		return formatLocation(separator, currentLocFormatId);
	}
	
	
	/**
	 * Outputs string formatted based on given position format config.
	 * separator is used for DD, DMM, DMS and UTM formats; USNG and MGRS output has no separator.
	 * if separator is null, default separator is used
	 * 
	 * @param separator the string to use as a speparator between the lat/lon or Easting/Northing (depending on the format)
	 * 			  if null, ", " is used for DD, DMM and DMS and " " for other formats
	 * @param formatId the location format
	 */
	public String formatLocation(final String separator, int formatId){
		String toReturn;
		
		// The datum is read from configuration on every call.
		Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());

		if(formatId == LOCATION_FORMAT_UTM){				
			// A null separator falls back to a space for UTM and USNG/MGRS, and to ", " for DD,
			// DMM and DMS.
			toReturn = formatLocation(formatId, currentDatum, separator != null ? separator : " ");
		}
		else if(formatId == LOCATION_FORMAT_USNG || formatId == LOCATION_FORMAT_MGRS){
			// MGRS is output through the USNG format
			toReturn = formatLocation(GeodeticCoordinate.LOCATION_FORMAT_USNG, currentDatum, separator != null ? separator : " ");
		}
		else{				
			toReturn = formatLocation(formatId, currentDatum, separator != null ? separator : ", ");
		}
		return toReturn;
	}
}
