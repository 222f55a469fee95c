package com.welvavex.mobile.geodetic;

import android.util.Log;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.util.geographiclib.GeographicUtils;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides an API for general geodetic coordinate operations.
 * 
 */
public class GeodeticUtil {
	
	public static final String metricSystem   = "metric";
	public static final String englishSystem  = "english";
	public static final String nauticalSystem = "nautical";
	public static final String squareMeter   = "sq m";
	public static final String hectare       = "ha";
	public static final String acre          = "acre";
	public static final String squareKilometer   = "sq km";
	public static final String squareFoot   = "sq ft";
	public static final String squareMile   = "sq mi";
	public static final String nauticalMiles = "nm";
	public static final String knots = "kt";
	/**
	 * Resolved once, when the class is initialized. If the resource lookup returns the key wrapped
	 * in '#', the plain abbreviation is used. convert and the display methods compare unit strings
	 * against these values, so they must stay consistent.
	 */
	public static final String meters  = "#unitM#".equals(ResourceManager.getString("unitM"))? "m" : ResourceManager.getString("unitM");
	public static final String feet    = "#unitFt#".equals(ResourceManager.getString("unitFt"))? "ft" : ResourceManager.getString("unitFt");
	public static final String kilometers = "#unitKm#".equals(ResourceManager.getString("unitKm"))? "km" : ResourceManager.getString("unitKm");
	public static final String miles  = "#unitMi#".equals(ResourceManager.getString("unitMi"))? "mi" : ResourceManager.getString("unitMi");	
	public static final String kilometersPerHour = "#unitKph#".equals(ResourceManager.getString("unitKph"))? "kph" : ResourceManager.getString("unitKph");
	public static final String milesPerHour      = "#unitMph#".equals(ResourceManager.getString("unitMph"))? "mph" : ResourceManager.getString("unitMph");
	public static final String metersPerSecond   = "m/s";
	
	public static final String regex_USNG_GZD                  = "(\\d{2}[[a-z][A-Z]])";
	public static final String regex_USNG_100kMETER_SQ_ID      = "([[a-z][A-Z]]{2})";
	public static final String regex_USNG_GRID_COORDS          = "(\\d+([_ ,-]\\d+)?)";
	/**
	 * Capture groups: 1 is the grid zone designator, 2 is the two-letter square ID, and 3 is the
	 * grid digits. extractCoordinates depends on this numbering.
	 */
	public static final String regex_USNG_STRING               = regex_USNG_GZD+"[_ ,-]?"+regex_USNG_100kMETER_SQ_ID+"[_ ,-]?"+regex_USNG_GRID_COORDS;
	/**
	 * Groups: 1 is the zone number, 2 is the band letter, 3 is the 6-7 digit easting, and 4 is the
	 * northing. The lookahead requires whitespace, a comma or the end of input after the match.
	 */
	public static final String regex_Common_UTM                = "(\\d+)([CDEFGHJKLMNPQRSTUVWX])[ ,]{0,3}(\\d{6,7}) ?E?[ ,]{1,3}(\\d{1,7}) ?N?(?=[\\s,]|$)";
	/**
	 * In this form the northing comes before the easting. Group 1 is the zone, 2 is the northing
	 * and 3 is the easting.
	 */
	public static final String regex_NPS_UTM                   = "(\\d+)[ :,]{1,3}(\\d{1,7}) ?N[ ,]{1,3}(\\d{6,7}) ?E";
	/**
	 * Groups: 1 is the easting, 2 is the northing, 3 is the zone number, and 4 is an optional band
	 * letter.
	 */
	public static final String regex_Zone_Trailing_UTM         = "(\\d{6}) ?E?[ ,]{1,3}(\\d{1,7}) ?N? Zone (\\d+)([CDEFGHJKLMNPQRSTUVWX]?)(?=[\\s,]|$)";
	public static final String regex_D                         = "(-?\\d+\\.\\d+)[D\u00ba\u00b0]? ?([NSEW]?)";
	public static final String regex_DM                        = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+\\.\\d+)['\u2019\u2032]? ?([NSEW]?)";
	/**
	 * Groups: 1 is signed degrees, 2 is minutes, 3 is seconds, and 4 is an optional hemisphere
	 * letter. Seconds may be closed by a double quote or by two single quotes.
	 */
	private static final String regex_DMS                       = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+)['\u2019\u2032 ] ?(\\d+(?:\\.\\d+)?)(?:[\"\u201d\u2033]|'')? ?([NSEW]?)";
	public static final String regex_USNG_SEPARATOR            = "[_ -,]?";
	
	/**
	 * Several constants share a value because they index different dimensions of the arrays from
	 * formatGeodeticCoordinate. LAT/LON and UTM/USNG select the row, while HEM, DEG, MIN, SEC,
	 * NORTHING, EASTING and GRIDZONE select the column.
	 */
	public static final int POSITION_USNG = 0;
	public static final int POSITION_UTM = 0;
	public static final int POSITION_NORTHING = 0;
	public static final int POSITION_LAT = 0;
	public static final int POSITION_HEM = 0;
	public static final int POSITION_LON = 1;
	public static final int POSITION_EASTING = 1;
	public static final int POSITION_DEG = 1;
	public static final int POSITION_MIN = 2;
	public static final int POSITION_GRIDZONE = 2;
	public static final int POSITION_SEC = 3;
	public static final int POSITION_USNG_STRING = 0;
	
	// The 8 compass directions, in degrees.
	public static final int DIRECTION_NORTH = 0;
	public static final int DIRECTION_EAST = 90;
	public static final int DIRECTION_SOUTH = 180;
	public static final int DIRECTION_WEST = 270;
	public static final int DIRECTION_NORTHEAST = 45;
	public static final int DIRECTION_SOUTHEAST = 135;
	public static final int DIRECTION_SOUTHWEST = 225;
	public static final int DIRECTION_NORTHWEST = 315;
	
	private static final double d2r          = Math.PI/180.0f;
	private static final double r2d          = 180.0f/Math.PI;
	private static final double k0           = 0.9996;
	
	// when converting GeodeticCoordinate to UTM, this represents the latitude that the cached UTM coordinates are based on
	private static GeodeticCoordinate cachedUTMBasis;
	// holds the last UTM coordinate to be calculated
	private static UTMCoordinate cachedUTM;
	// the datum the cached UTM coordinate was calculated in
	private static Datum cachedUTMDatum;
	
	private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";
	
	private static final String FORMAT_DEG_DEC = "%.6f"; 
	private static final String FORMAT_MIN_DEC = "%.3f"; 
	private static final String FORMAT_SEC = "%.1f"; 
	
	/**
	 * Get the distance between the two coordinates in meters.
	 * @param c1 The first geodetic coordinate.
	 * @param c2 The second geodetic coordinate.
	 * @return The distance between the two coordinates in meters.
	 */
	public static long getDistance(GeodeticCoordinate c1,GeodeticCoordinate c2)
	{
		return GeoFunctions.getDistance(c1.getLatitude(),c1.getLongitude(),c2.getLatitude(),c2.getLongitude());
	}

	/**
	 * Get the bearing between the two coordinates in radians.
	 * @param from The first geodetic coordinate.
	 * @param to The second geodetic coordinate.
	 * @return The bearing between the two coordinates in radians.
	 */
	public static double getBearing(GeodeticCoordinate from,GeodeticCoordinate to)
	{
	     double dLon = Math.toRadians(to.longitude - from.longitude); //dlng 
	     double toLat = Math.toRadians(to.latitude);
	     double fromLat = Math.toRadians(from.latitude);
	     double y = Math.sin(dLon) * Math.cos(toLat); 
	     double x = (Math.cos(fromLat) * Math.sin(toLat)) - 
	                (Math.sin(fromLat) * Math.cos(toLat) * Math.cos(dLon)); 
	     // Initial great-circle bearing from 'from' to 'to', in the range -pi to pi. 0 is north
	     // and positive values turn east, so callers wanting 0 to 2*pi must normalize.
	     return Math.atan2(y, x); 
	}	
	
	/**
	 * Get the accurate distance between the two coordinates in meters.
	 * @param c1 The first geodetic coordinate.
	 * @param c2 The second geodetic coordinate.
	 * @return The distance between the two coordinates in meters.
	 */
	public static double getAccurateDistance(GeodeticCoordinate c1,GeodeticCoordinate c2)
	{
		return GeoFunctions.getAccurateDistance(c1.getLatitude(),c1.getLongitude(),c2.getLatitude(),c2.getLongitude());
	}

	/**
	 * Set the initial geodetic coordinate to be the basis used by the geodetic functions.
	 * @param gC The geodetic coordinate to be used as the basis.
	 */
	public static void setInitialGeodeticCoordinate(GeodeticCoordinate gC)
	{
		GeoFunctions.getGeoFunctions().updateBasis(gC);
	}
	
	/**
	 * Find a point at a given distance from the geodetic coordinate.
	 * @param c The start geodetic coordinate.
	 * @param meters The distance in meters.
	 * @param angle The angle.
	 * @return The geodetic coordinate.
	 */
	public static GeodeticCoordinate findPointAtDistanceFrom(GeodeticCoordinate c, double meters, int angle)
	{
		// The basis is set from c only if none exists yet. An existing basis is kept even if it
		// lies far from c.
		if (GeoFunctions.getGeoFunctions().getBasis() == null) 
		{
			GeoFunctions.getGeoFunctions().updateBasis(c);
		}

		// The offsets divide meters by the basis's d_latitude and d_longitude values, so they
		// follow the basis and not c itself.
		double d_latitude = GeoFunctions.getGeoFunctions().d_latitude;
		double d_longitude = GeoFunctions.getGeoFunctions().d_longitude;


		GeodeticCoordinate pos;


		switch (angle) {

		case DIRECTION_EAST:
			pos = new GeodeticCoordinate();
			pos.setLatitude(c.latitude);
			pos.setLongitude(c.longitude + (meters / d_longitude));
			break;

		case DIRECTION_NORTH:
			pos = new GeodeticCoordinate();
			pos.setLatitude(c.latitude + (meters / d_latitude));
			pos.setLongitude(c.longitude);
			break;

		case DIRECTION_SOUTH:
			pos = new GeodeticCoordinate();
			pos.setLatitude(c.latitude - (meters / d_latitude));
			pos.setLongitude(c.longitude);
			break;

		case DIRECTION_WEST:
			pos = new GeodeticCoordinate();
			pos.setLatitude(c.latitude);
			pos.setLongitude(c.longitude - (meters / d_longitude));
			break;

		// Only the four cardinal angles move the point. Any other angle, the diagonals included,
		// returns null.
		default:
			pos = null;
			break;

		}

		return pos;
	}
	
	/**
	 * Find the tc value between the two coordinates.
	 * @param c1 The start coordinates.
	 * @param c2 The end coordinates.
	 * @return The tc value between the two coordinates.
	 */
	public static double findTC(GeodeticCoordinate c1,GeodeticCoordinate c2)
	{
		return GeoFunctions.findTc(c1.getLatitude(),c1.getLongitude(),c2.getLatitude(),c2.getLongitude());
	}

	public static String getDirectionString(int travelDirection)
	{
		String direction = "";
		// Expects integer degrees from 0 to 360. Values outside that range return an empty string.
		// Boundaries fall on the lower sector: 22 is "N" and 23 is "NE".
		if((travelDirection>337 && travelDirection<=360)||(travelDirection>=0 && travelDirection<=22))
			direction="N"; //From 337.01 to 360 | 0 to 22
		else if(travelDirection>22 && travelDirection<=67)
			direction="NE"; //From 22.01 to 67
		else if(travelDirection>67 && travelDirection<=112)
			direction="E";//From 67.01 to 112
		else if(travelDirection>112 && travelDirection<=157)
			direction="SE"; //From 112.01 to 157
		else if(travelDirection>157 && travelDirection<=202)
			direction="S"; //From 157.01 to 202
		else if(travelDirection>202 && travelDirection<=247)
			direction="SW"; //From 202.01 to 247
		else if(travelDirection>247 && travelDirection<=292)
			direction="W"; //From 247.01 to 292
		else if(travelDirection>292 && travelDirection<=337)
			direction="NW";//From 292.01 to 337
		return direction;
	}
	
	public static double getDirectionInRadian(int travelDirectionInDegree)
	{
		return MathUtil.round(travelDirectionInDegree, 1) * d2r;
	}
	
	public static String findDirectionString(GeodeticCoordinate c1,GeodeticCoordinate c2)
	{
		// The course is truncated to an int, and the 720 offset brings values down to -720 into
		// 0..359. Example: -10 becomes 710 % 360 = 350, which is "N".
		int direction = (int)GeoFunctions.findTc(c1.getLatitude(),c1.getLongitude(),c2.getLatitude(),c2.getLongitude());
		direction =((direction + 720) % 360);
		String dir;
		if(direction<22.5) dir = "N";
		else if(direction<67.5) dir = "NE";
		else if(direction<112.5) dir = "E";
		else if(direction<157.5) dir = "SE";
		else if(direction<202.5) dir = "S";
		else if(direction<247.5) dir = "SW";
		else if(direction<292.5) dir = "W";
		else if(direction<337.5) dir = "NW";
		else dir = "N";
		return dir;
	}


	public static String getUnitsForArea(double areaInSquareMeter,String unitSystem, boolean useSquareUnits) {
		String areaUnit = null;
		if(GeodeticUtil.metricSystem.equals(unitSystem))
		{
			// output sq m or ha
			if(useSquareUnits)
				areaUnit = squareMeter;
			else
				areaUnit = hectare;
		}
		else
		{
			//ouput sq ft or ac 
			if(useSquareUnits)
				areaUnit = squareFoot;
			else
			{
				// 4046.86 square meters is one acre. Larger areas get the plural label "acres".
				// Every system other than metric, nautical included, uses feet and acres.
				if(areaInSquareMeter > 4046.86)
				{
					areaUnit = acre + "s";
				}
				else
					areaUnit = acre;
			}
		}
		return areaUnit;
	}
	
	public static String getUnitsForShortDistance(String unitSystem)
	{
		String unit = null;
		if(GeodeticUtil.metricSystem.equals(unitSystem))
			unit = meters;
		else
			unit = feet;
		return unit;
	}

	public static String getUnitsForLongDistance(String unitSystem){
		String unit = null;
		// Anything other than the metric or nautical constant, null included, falls through to the
		// English units.
		if(GeodeticUtil.metricSystem.equals(unitSystem))
			unit = kilometers;
		else if(GeodeticUtil.nauticalSystem.equals(unitSystem))
			unit =nauticalMiles;
		else
			unit = miles;
		return unit;
	}

	public static String getUnitsForAltitude(String unitSystem){
		String unit = null;
		if(GeodeticUtil.metricSystem.equals(unitSystem))
			unit = meters;
		else
			unit = feet;
		return unit;
	}
	
	public static String getUnitsForSpeed(String unitSystem){
		String unit = null;
		if(GeodeticUtil.metricSystem.equals(unitSystem))
			unit = kilometersPerHour;
		else if(GeodeticUtil.nauticalSystem.equals(unitSystem))
			unit =knots;
		else
			unit = milesPerHour;
		return unit;
	}

	
	public static double convert(double input, String fromUnits, String toUnits)
	{
		double value;
		// sanity checking
		if(toUnits.equals(fromUnits)) value = input;
		// length conversions
		else if(fromUnits.equals(meters) && toUnits.equals(feet)) 
			value = input*3.2808399;
		else if(fromUnits.equals(feet) && toUnits.equals(meters)) 
			value = input*0.3048;
		else if(fromUnits.equals(kilometers) && toUnits.equals(meters)) 
			value = input*1000;
		else if(fromUnits.equals(kilometers) && toUnits.equals(miles)) 
			value = input*0.621371192;
		else if(fromUnits.equals(miles) && toUnits.equals(meters)) 
			value = input*1609.344;
		else if(fromUnits.equals(miles) && toUnits.equals(kilometers)) 
			value = input*1.609344;
		else if(fromUnits.equals(meters) && toUnits.equals(miles)) 
			value = input*0.000621371192;
		else if(fromUnits.equals(meters) && toUnits.equals(kilometers)) 
			value = input*0.001;
		else if(fromUnits.equals(meters) && toUnits.equals(nauticalMiles)) 
			value = input*0.000539956803;
		// speed conversions
		else if(fromUnits.equals(kilometersPerHour) && toUnits.equals(milesPerHour)) 
			value = input*0.621371192;
		else if(fromUnits.equals(kilometersPerHour) && toUnits.equals(knots)) 
			value = input*0.539956803;
		else if(fromUnits.equals(milesPerHour) && toUnits.equals(kilometersPerHour)) 
			value = input*1.609344;
		else if(fromUnits.equals(squareMeter) && (toUnits.equals(acre)||toUnits.equals(acre+"s"))) 
			value = input*0.000247105;
		else if(fromUnits.equals(squareMeter) && toUnits.equals(squareFoot)) 
			value = input*10.7639;
		else if(fromUnits.equals(squareMeter) && toUnits.equals(squareKilometer)) 
			value = input*0.000001;
		else if(fromUnits.equals(squareMeter) && toUnits.equals(hectare)) 
			value = input*0.0001;
		else if(fromUnits.equals(squareMeter) && toUnits.equals(squareMile)) 
			value = input*3.86102e-7;
		else if((fromUnits.equals(acre)||fromUnits.equals(acre+"s")) && toUnits.equals(squareMeter)) 
			value = input*4046.86;
		else if(fromUnits.equals(squareFoot) && toUnits.equals(squareMeter)) 
			value = input*0.092903;
		else if(fromUnits.equals(squareKilometer) && toUnits.equals(squareMeter)) 
			value = input*1e6;
		else if(fromUnits.equals(hectare) && toUnits.equals(squareMeter)) 
			value = input*10000;
		else if(fromUnits.equals(squareMile) && toUnits.equals(squareMeter)) 
			value = input*2.58999e6;
		else 
			throw new IllegalArgumentException("The conversion requested is not implemented in GeodeticUtil.convert");
		return value;
	}
	
	/**
	 * Method to return a specific format of meters value for display.
	 * @param inputMeters Distance to display, in meters.
	 * @param toUnitSystem Unit system of measurement for the return value, either defined by the constants GeodeticUtil.metricSystem, englishSystem, or nauticalSystem
	 * @return String array.
	 */
	public static String[] getDisplayDistance(double inputMeters, String toUnitSystem)
	{
		String[] convertedDistanceAndUnit = new String[2];
		String units = null;
		int precision = 0;
		
		// based on input distance, choose most compact displayable unit
		if(GeodeticUtil.metricSystem.equals(toUnitSystem))
		{
			// input units are meters
			if(inputMeters >= 100000){
				units = kilometers;
				precision = 0; // decimal places
			}
			else if(inputMeters >= 10000){
				units = kilometers;
				precision = 1; // decimal places
			}
			else if(inputMeters >= 1000){
				units = kilometers;
				precision = 2; // decimal places
			}
			else{
				units = meters;
				precision = 3; // decimal places
			}
		}
		else if(GeodeticUtil.englishSystem.equals(toUnitSystem))
		{
			// input units are meters
			if(inputMeters >= 160934.4){
				units = miles;
				precision = 0;
			}
			else if(inputMeters >= 16093.44){
				units = miles;
				precision = 1;
			}
			else if(inputMeters >= 1609.344){
				units = miles;
				precision = 2;
			}
			else{
				units = feet;
				precision = 3;
			}
		}
		else if(GeodeticUtil.nauticalSystem.equals(toUnitSystem))
		{
			// input units are meters
			if(inputMeters >= 185200){
				units = nauticalMiles;
				precision = 0;
			}
			else if(inputMeters >= 18520){
				units = nauticalMiles;
				precision = 1;
			}
			else if(inputMeters > 926){
				units = nauticalMiles;
				precision = 2;
			}
			else{
				units = feet;
				precision = 0;
			}
		}
		// toUnitSystem must be one of the three system constants. Otherwise units stays null and
		// convert cannot use it.
		convertedDistanceAndUnit[0] = getConversionDisplay(inputMeters,false,GeodeticUtil.meters,units,precision);
		convertedDistanceAndUnit[1] = units;
		return convertedDistanceAndUnit;
	}

	/**
	 * Method that performs a unit conversion on a value and optionally append the units to the value.
	 * @param input Raw value to convert.
	 * @param appendUnits Flag to include the units as part of the return string
	 * @param fromUnits The original unit to convert from. Must be a unit supported by convert.
	 * @param toUnits Units to convert the value into. Must be a unit supported by convert.
	 * @param numberOfDecimals Number of digits to the right of the decimal point, with negative/zero value indicating no decimal point.
	 * @return Display value as a string.
	 */
	public static String getConversionDisplay(double input, boolean appendUnits, String fromUnits, String toUnits, int numberOfDecimals)
	{
		double convertedValue = convert(input,fromUnits,toUnits);
		// sanitize the value
		if(Double.isNaN(convertedValue)) convertedValue = 0;
		// The value is rounded half up, in plain decimals. Example: 1234.5678 with 2 decimals gives
		// "1234.57". With 0 or fewer decimals it gives "1235".
		String value = java.math.BigDecimal.valueOf(convertedValue).setScale(Math.max(numberOfDecimals, 0), java.math.RoundingMode.HALF_UP).toPlainString();
		// first, parse it for legal floating point value string
		int decimalIdx = value.indexOf(".");
		int endIdx = value.length();
		// if there is a decimal
        if(decimalIdx >= 0)
        {
        	// if there are more characters past the decimal that we want to show
            if (numberOfDecimals > 0) 
            	endIdx = decimalIdx + 1 + numberOfDecimals;
            else
            	// non-fractional value, just show the left of the decimal
            	endIdx = decimalIdx;
            // don't overrun the bounds
            if(endIdx > value.length())
            	endIdx = value.length();
        }
        value = value.substring(0, endIdx);
        // now trim extra 0's of right side
        if(decimalIdx >= 0)
        {
        	if(numberOfDecimals > 0)
			{
				// Trailing zeros are stripped, and then the point itself if nothing is left after
				// it. "12.50" becomes "12.5" and "3.00" becomes "3". Zeros left of the point stay,
				// because the loop stops at decimalIdx.
				int idx = value.length() - 1;
				// start at the end of the string going left and remove 0's
				while (idx >= decimalIdx && 
					  ('0' == value.charAt(idx) || '.' == value.charAt(idx)))
				{
					value = value.substring(0,idx--);
				}
			}
        }
        if(appendUnits) value += " " + toUnits;
		return value;
	}
	
	/**
	 * Parse a USNG string to retrieve its coordinates.
	 * @param usngString The string to be parsed.
	 * @return The associated geodetic coordinate.
	 * @throws IllegalCoordinateFormatException Parsing exception.
	 */
	public static GeodeticCoordinate parseUSNGString(String usngString) throws IllegalCoordinateFormatException
	{
		GeographicUtils.MGRSCoordinate outUSNG = new GeographicUtils.MGRSCoordinate();
		// The input is trimmed before parsing, unlike parseUsngString. Both a parse failure and a
		// reverse conversion failure throw with the original string.
		boolean successful = GeographicUtils.geographicMgrsParse(usngString.trim(), outUSNG);
		if(!successful)
		{
			throw new IllegalCoordinateFormatException(usngString);
		}

		GeographicUtils.LatLon outLatLon = new GeographicUtils.LatLon();
		if(!GeographicUtils.geographicMgrsReverse(outUSNG.zone, outUSNG.latitudeZoneLetter, outUSNG.digraphEasting, outUSNG.digraphNorthing,
				outUSNG.gridEasting, outUSNG.gridNorthing, outLatLon))
		{
			throw new IllegalCoordinateFormatException(usngString);
		}

		return new GeodeticCoordinate(outLatLon.lat, outLatLon.lon);
	}
	

	/**
	 * Format the geodetic coordinate for display based on the datum and the display position format.
	 * @param point Geodetic coordinate to format.
	 * @param positionFormat The position format: 1 degrees/decimal minutes, 2 degrees/minutes/seconds, 3 UTM, 4 or 6 USNG, 5 UTM with hemisphere, anything else decimal degrees.
	 * @param datum The Datum to be used to correct location.
	 * @return The display array depending on the position format.
	 * @throws WelvavexException
	 */
	public static String[][] formatGeodeticCoordinate(GeodeticCoordinate point, int positionFormat, Datum datum) throws WelvavexException
	{
		String[][] result;
		// Formats 4 and 6 (USNG) use the WGS84 point as given. Every other format is first shifted
		// into the requested datum, so the hemisphere and degree fields reflect the shifted point.
		if(positionFormat != GeodeticCoordinate.LOCATION_FORMAT_USNG && positionFormat != GeodeticCoordinate.LOCATION_FORMAT_MGRS){
			// shift the point from WGS84 into the requested datum
			point = Datum.geographicLib_ShiftDatums(Datum.WGS84, datum, point);
		}
		double latitude_signed = point.getLatitude();
		double longitude_signed = point.getLongitude();
		String latHem, lonHem;
		
		if (latitude_signed >= 0) {
			latHem = "N";
		} else {
			latHem = "S";
		}

		if (longitude_signed >= 0) {
			lonHem = "E";
		} else {
			lonHem = "W";
		}

		double latitude = Math.abs(latitude_signed);
		double longitude = Math.abs(longitude_signed);
		
		// Splits the absolute value into whole degrees, decimal minutes and seconds. Example:
		// 12.5125 gives 12 degrees, 30.75 minutes and 45.0 seconds. The sign is carried only by
		// the hemisphere letter.
		double degrees = Math.floor(latitude);
		double minutes = (latitude - Math.floor(latitude)) * 60.0;
		double seconds = ((minutes - Math.floor(minutes)) * 60.0);
		String latDegDec = String.valueOf(MathUtil.round(latitude,8));
		String latDeg = String.valueOf((int)degrees);
		String latMinDec = String.valueOf(minutes);
		String latMin = String.valueOf((int)Math.floor(minutes));
		String latSec = String.valueOf(seconds);
		
		degrees = Math.floor(longitude);
		minutes = (longitude - Math.floor(longitude)) * 60.0;
		seconds = ((minutes - Math.floor(minutes)) * 60.0);
		String lonDegDec = String.valueOf(MathUtil.round(longitude,8));
		String lonDeg = String.valueOf((int)degrees);
		String lonMinDec = String.valueOf(minutes);
		String lonMin = String.valueOf((int)Math.floor(minutes));
		String lonSec = String.valueOf(seconds);

		switch (positionFormat) {
			case GeodeticCoordinate.LOCATION_FORMAT_DMM: // deg min_dec
				result = new String[2][3];
				result[POSITION_LAT][POSITION_HEM] = latHem;
				result[POSITION_LAT][POSITION_DEG] = latDeg;
				result[POSITION_LAT][POSITION_MIN] = latMinDec;
				result[POSITION_LON][POSITION_HEM] = lonHem;
				result[POSITION_LON][POSITION_DEG] = lonDeg;
				result[POSITION_LON][POSITION_MIN] = lonMinDec;
				break;
			case GeodeticCoordinate.LOCATION_FORMAT_DMS: // deg min sec
				result = new String[2][4];
				result[POSITION_LAT][POSITION_HEM] = latHem;
				result[POSITION_LAT][POSITION_DEG] = latDeg;
				result[POSITION_LAT][POSITION_MIN] = latMin;
				result[POSITION_LAT][POSITION_SEC] = latSec;
				result[POSITION_LON][POSITION_HEM] = lonHem;
				result[POSITION_LON][POSITION_DEG] = lonDeg;
				result[POSITION_LON][POSITION_MIN] = lonMin;
				result[POSITION_LON][POSITION_SEC] = lonSec;
				break;
				
			// The result is a single row indexed by the POSITION_NORTHING, POSITION_EASTING and
			// POSITION_GRIDZONE columns. The values come from the datum-based geodeticToUTM and
			// its one-entry cache.
			case GeodeticCoordinate.LOCATION_FORMAT_UTM: // northing easting grid zone
				result = new String[1][3];
				UTMCoordinate utmCoords = geodeticToUTM(latitude_signed, longitude_signed, datum);
				result[POSITION_UTM][POSITION_NORTHING] = utmCoords.getNorthing();
				result[POSITION_UTM][POSITION_EASTING] = utmCoords.getEasting();
				result[POSITION_UTM][POSITION_GRIDZONE] = utmCoords.getGridZone();
				break;

			case GeodeticCoordinate.LOCATION_FORMAT_USNG:
			case GeodeticCoordinate.LOCATION_FORMAT_MGRS: // USNG
			{
				result = new String[1][1];
				GeographicUtils.MGRSCoordinate outUSNG = new GeographicUtils.MGRSCoordinate();
				// The forward conversion serves only as a check. The displayed string comes from
				// point.formatLocation(4, datum), for both format 4 and format 6.
				boolean successful = GeographicUtils.geographicMgrsForward(latitude_signed,longitude_signed,outUSNG);
				if(!successful)
					throw new WelvavexException("Unable to convert to USNG format for point"+latitude_signed+", "+longitude_signed);
				result[POSITION_USNG_STRING][POSITION_USNG_STRING] = point.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_USNG, datum);
				break;
			}

			case GeodeticCoordinate.LOCATION_FORMAT_UTM_N_S: // northing easting zone with hemisphere
			{
				result = new String[1][3];
				GeographicUtils.UTMCoordinate outUTM = new GeographicUtils.UTMCoordinate();
				boolean successful = GeographicUtils.geographicUtmForward(latitude_signed, longitude_signed, outUTM);
				if(!successful)
					throw new WelvavexException("Unable to convert to UTM North/South format for point"+latitude_signed+", "+longitude_signed);
				if (datum != Datum.WGS84) { // projected on the datum's ellipsoid, as in format 3
					UTMCoordinate utm = geodeticToUTM(latitude_signed, longitude_signed, datum);
					outUTM.easting = Long.parseLong(utm.getEasting());
					outUTM.northing = Long.parseLong(utm.getNorthing());
				}
				// Values are truncated to whole meters and tagged with N and E. The zone here
				// carries the hemisphere from GeographicLib, not a latitude band letter.
				result[POSITION_UTM][POSITION_NORTHING] = Long.toString((long)outUTM.northing) + "N";
				result[POSITION_UTM][POSITION_EASTING] = Long.toString((long)outUTM.easting) + "E";
				result[POSITION_UTM][POSITION_GRIDZONE] = outUTM.zone + outUTM.getHemisphere();
				break;
			}
				
			default: // decimal degree
				result = new String[2][2];
				result[POSITION_LAT][POSITION_HEM] = latHem;
				result[POSITION_LAT][POSITION_DEG] = latDegDec;
				result[POSITION_LON][POSITION_HEM] = lonHem;
				result[POSITION_LON][POSITION_DEG] = lonDegDec;
				break;
		}

		return result;
	}

	
	
	/**
	 * Convert Geodetic coordinates to UTM coordinates using GeographicLib
	 * @param dLatitude The latitude in degrees.
	 * @param dLongitude The longitude in degrees.
	 * @return UTMCoordinate containing the easting, northing and grid zone.
	 */
	public static UTMCoordinate geographicLib_GeodeticToUTM(double dLatitude, double dLongitude){
		GeographicUtils.UTMCoordinate outUTM = new GeographicUtils.UTMCoordinate();
		boolean successful;
		successful = GeographicUtils.geographicUtmForward(dLatitude,dLongitude,outUTM);
		if(!successful)
			throw new RuntimeException("Unable to convert to UTM format for point"+dLatitude+", "+dLongitude);
		// The grid zone ends in the hemisphere letter N or S, not a latitude band letter. Any
		// conversion failure is thrown as an unchecked RuntimeException.
		String gridZone = new StringBuilder().append(outUTM.zone).append((outUTM.northp)?"N":"S").toString();
		String eastingString = String.valueOf(outUTM.easting).replace(".0", "").replace(".", "");
		String northingString = String.valueOf(outUTM.northing).replace(".0", "").replace(".", "");
		return new UTMCoordinate(eastingString, northingString, gridZone);
	}
	
	
	/**
	 * Convert Geodetic coordinates to UTM coordinates.
	 * @param dLatitude The latitude in degrees.
	 * @param dLongitude The longitude in degrees.
	 * @param datum Represents the ellipsoid used in the calculation.
	 * @return UTMCoordinate containing the easting, northing and grid zone.
	 */
	public static UTMCoordinate geodeticToUTM(double dLatitude, double dLongitude, Datum datum) {
		// reuse the cached UTM when the coordinates and the datum are unchanged
		if (cachedUTM != null && cachedUTMBasis != null && cachedUTMBasis.getLatitude() == dLatitude && cachedUTMBasis.getLongitude() == dLongitude && cachedUTMDatum == datum) {
			return cachedUTM;
		}
		
		// remember original latitude, longitude, converted to rad
		double rLatitude = dLatitude * d2r;
		
		// calculate rough row and column
		// and clamp to real range
		int col = (int)(186 + dLongitude) / 6;
		if(col < 1)
			col = 60;
		else if(col > 60)
			col = 1;
		// Bands are 8 degrees wide starting at -80. Latitude 37.8 gives 117 / 8 = 14, which is 'S'
		// in UTM_ROW. Anything past index 19 is clamped to 'X', and anything below 0 to 'C'.
		int row = (int)(80 + dLatitude) / 8;
		if(row < 0)
			row = 0;
		else if(row > 19)
			row = 19;

		// ellipsoid parameters of the datum
		double a = datum.getA();
		double e2 = datum.getE2();
		double ep2 = datum.getEprime2();
		double A = datum.getAprime();
		double F = datum.getFprime();
		double G = datum.getGprime();

		// precalculate a few values, since used often
		double sinlat = Math.sin(rLatitude);
		double coslat = Math.cos(rLatitude);
		double sinlatsinlat = sinlat*sinlat;
		double coslatcoslat = coslat*coslat;
		double sinlatcoslat = sinlat*coslat;
		double t = e2*sinlatsinlat;

		double nu = a*(1+(1+3*t/4)*t/2);
		double S = A*dLatitude + (G*sinlatsinlat+F)*sinlatcoslat;
		// difference between true longitude and the nominal UTM grid longitude
		double dlon = d2r*(dLongitude - (col*6) + 183);
		double dlon2 = dlon*dlon;
		double c2 = ((coslat*coslat)*(2+ep2*coslat*coslat)-1)/6;

		// ok, converted
		char GZ_row = UTM_ROW.charAt(row); 

		// we are done, principle results are easting and northing
		double easting = k0 * (nu*coslat*dlon * (1+(dlon2/60+c2)*dlon2)) + 500000;
		double northing = k0 * (nu*sinlatcoslat*dlon2*(1+(6*coslatcoslat-1)*dlon2/12)/2+S);

		// Southern points get the 10,000,000 m false northing so that northings stay positive.
		// UTMToGeodetic removes it again for rows C to M.
		if(rLatitude < 0.0f)
			northing += 10000000.0f;

		// Easting and northing are truncated to whole meters, not rounded. The grid zone is the
		// column number followed by the band letter, for example "10S".
		UTMCoordinate coords = new UTMCoordinate(Long.toString((long)easting), Long.toString((long)northing),
				new StringBuilder().append(Integer.toString(col)).append(GZ_row).toString());

		// cache coordinates
		cachedUTMBasis = new GeodeticCoordinate(dLatitude, dLongitude); 
		cachedUTM = coords;
		cachedUTMDatum = datum;
		return coords;
	}
	
	/**
	 * Convert UTM coordinates to Geodetic coordinates based on the Datum.
	 * @param coords UTM coordinates to convert.
	 * @param datum Represents the ellipsoid used in the conversion.
	 * @return Calculated geodetic coordinates.
	 */
	public static GeodeticCoordinate UTMToGeodetic(UTMCoordinate coords, Datum datum)
	{
		// Easting and northing must be plain integer strings. Anything else makes parseLong throw
		// NumberFormatException out of this method.
		long easting = Long.parseLong(coords.getEasting());
		long northing = Long.parseLong(coords.getNorthing());
		
		double E = easting - 500000;
		double N = northing;
		// Rows before 'N' in UTM_ROW (index below 10, C to M) are southern bands, so the false
		// northing is taken out. A null row is treated as northern.
		if(coords.getRow() != null)
			if(UTM_ROW.indexOf(coords.getRow().toUpperCase().charAt(0)) < 10)
				N -= 10000000;
		double a = datum.getA();
		double e2 = datum.getE2();
		double ep2 = datum.getEprime2();

		double	R0 = datum.getR0();
		double	J1 = datum.getJ1prime();
		double	J2 = datum.getJ2prime();

		// now compute footprint latitude, which is latitude of point
		// on central meridian northing 'N' units from equator
		double mu = N/R0;
		double sinmu = Math.sin(mu);
		double cosmu = Math.cos(mu);
		double sinmucosmu = sinmu*cosmu;
		double cosmucosmu = cosmu*cosmu;
		double fplat = mu+(J1+J2*cosmucosmu)*sinmucosmu;

		// calculate latitude and longitude
		double sinlat = Math.sin(fplat);
		double coslat = Math.cos(fplat);
		double sinlatsinlat = sinlat*sinlat;
		double coslatcoslat = coslat*coslat;
		double sinlatcoslat = sinlat*coslat;
		double t = e2*sinlatsinlat;

		double nu = a*(1+(1+3*t/4)*t/2);
		double q= E/(k0*nu*coslat);
		double q2 = q*q;
		double n2 = ep2*coslatcoslat;
		double deltaLon = q*(1 - (2-(1-n2)*coslatcoslat)*q2/6);
		double deltaLat = (1+n2)*sinlatcoslat*q2*((3+(2+n2)*coslatcoslat)*q2/12 - 1)/2;
		// latitude and longitude in degrees
		double latitude = (fplat+deltaLat) * r2d;
		// The column's central meridian is column*6 - 183 degrees. It is converted to radians so
		// deltaLon can be added, and the sum is converted back to degrees.
		double longitude = (((coords.getColumn()*6 ) - 183) * d2r + deltaLon) * r2d;

		return new GeodeticCoordinate(latitude,longitude);
	}

	/**
	 * Validate the UTM coordinates.
	 * @param coords The UTM coordinates to validate.
	 * @return True if the coordinates are valid, otherwise false.
	 */
	public static boolean validateUTM(UTMCoordinate coords)
	{
		// Returns false, rather than throwing, for non-numeric easting or northing, a column
		// outside 1..60, or a row letter not in UTM_ROW.
		boolean result = false;
		String row = coords.getRow();
		int column = coords.getColumn();
		long easting, northing;
		try {
			easting = Long.parseLong(coords.getEasting());
			northing = Long.parseLong(coords.getNorthing());
		} catch(NumberFormatException e)
		{
			return result;
		}

		// first check if row and column are valid
		if(column < 1 || column > 60)		return result;
		if(row != null)	
			if(UTM_ROW.indexOf(row.toUpperCase().charAt(0)) < 0)
			return result;

		// next check values
		if(row != null  && UTM_ROW.indexOf(row.toUpperCase().charAt(0)) < 10
			) 
		{
			// southern hemisphere rows
			if(northing < 1061179 || northing > 10000000)
				return result;
		}
		else
		{
			if(northing < 0 || northing > 9384749)
				return result;
		}
		// Easting bounds apply to every zone, whatever the row.
		if(easting < 110358 || easting > 899640)
			return result;
		result = true;
		return result;
	}

	/**
	 * Convert the USNG coordinates to Geodetic coordinates.
	 * @param usngCoordinate USNG coordinates to convert.
	 * @return Calculated geodetic coordinates.
	 * @throws IllegalCoordinateFormatException
	 */
	public static GeodeticCoordinate usngToLatLon(GeographicUtils.MGRSCoordinate usngCoordinate) throws IllegalCoordinateFormatException
	{
		GeographicUtils.LatLon outLatLon = new GeographicUtils.LatLon();
		boolean successful = GeographicUtils.geographicMgrsReverse(
				usngCoordinate.zone, 
				usngCoordinate.latitudeZoneLetter, 
				usngCoordinate.digraphEasting, 
				usngCoordinate.digraphNorthing, 
				usngCoordinate.gridEasting, 
				usngCoordinate.gridNorthing, 
				outLatLon);
		if(!successful)
		{
			// The message rebuilds the input from its parsed parts, because no original string is
			// available here.
			throw new IllegalCoordinateFormatException(new StringBuilder(usngCoordinate.zone)
								   							.append(usngCoordinate.latitudeZoneLetter)
								   							.append(usngCoordinate.digraphEasting)
								   							.append(usngCoordinate.digraphNorthing)
								   							.append(usngCoordinate.gridEasting)
								   							.append(usngCoordinate.gridNorthing)
								   							.toString());
		}
		
		return new GeodeticCoordinate(outLatLon.lat,outLatLon.lon);
	}

	/**
	 * Parse a USNG string to retrieve its coordinates.
	 * @param mgrsString The string to parse.
	 * @return The associated geodetic coordinates.
	 * @throws IllegalCoordinateFormatException Parsing exception.
	 */
	public static GeodeticCoordinate parseUsngString(String mgrsString) throws IllegalCoordinateFormatException
	{
		GeographicUtils.MGRSCoordinate outUsng = new GeographicUtils.MGRSCoordinate();
		boolean successful = GeographicUtils.geographicMgrsParse(mgrsString, outUsng);
		if(!successful)
		{
			throw new IllegalCoordinateFormatException(mgrsString);
		}
		return usngToLatLon(outUsng);
	}

	
	/**
	 * Find the index of the point closest to the current point
	 * @param<GeodeticCoordinate or derived class> points a vector of geodetic coordinates to sift through.  All elements must be of the same class, which must be of GeodeticCoordinate or a derived type
	 * @param currentPoint The current  point.
	 * @return The index of the point that is the closest to the current point. If no data is passed in the list, -1 is returned.
	 */
	public static int findClosestPosition(Vector<? extends GeodeticCoordinate> points, GpsFixData currentPoint)
	{
		int index = -1;
		// Returns -1 for a null current point or an empty vector. Distances are whole meters, and
		// on a tie the earliest index is kept.
		if(currentPoint != null)
		{
			long minMeters = -1;
			for(int i=0;i<points.size();i++)
			{
				GeodeticCoordinate thisPoint = points.elementAt(i);
				long diff = GeodeticUtil.getDistance(currentPoint, thisPoint);
				if(minMeters == -1)
				{
					minMeters = diff;
					index = i;
				}
				else if(diff < minMeters)
				{
					minMeters = diff;
					index = i;
				}
			}
		}
		return index;
	}
	
	/**
	 * Find the midpoint between two points.
	 * @param posA The geodetic coordinate for the first point.
	 * @param posB The geodetic coordinate for the second point.
	 * @return The new geodetic coordinate.
	 */
	public static GeodeticCoordinate findMidpoint(GeodeticCoordinate posA, GeodeticCoordinate posB)
	{
		GeodeticCoordinate midPoint = new GeodeticCoordinate();
		double dLon = (posB.longitude-posA.longitude)*Math.PI/180;
		double Bx = Math.cos(posB.latitude*Math.PI/180.0) * Math.cos(dLon);
		double By = Math.cos(posB.latitude*Math.PI/180.0) * Math.sin(dLon);
		// Great-circle midpoint. The latitude and longitude come out in degrees. The longitude is
		// posA's plus an offset and is not wrapped back into -180..180.
		midPoint.latitude = MathUtil.atan2(Math.sin(posA.latitude*Math.PI/180.0) + Math.sin(posB.latitude*Math.PI/180.0), 
				Math.sqrt( (Math.cos(posA.latitude*Math.PI/180.0)+Bx)*(Math.cos(posA.latitude*Math.PI/180.0)+Bx) + By*By ) ) * 180/Math.PI;
		midPoint.longitude = posA.longitude + MathUtil.atan2(By, Math.cos(posA.latitude*Math.PI/180.0) + Bx)*180/Math.PI;

		return midPoint;
				
	}
	
	/**
	 * Parse the passed string and return the valid UTM, USNG or DMS coordinates into a collection.
	 * @param source String to check. Supported formats are USNG, standard UTM (ex: 14S 0245620 E 4061255 N), UTM w/ zone trailing at the end of the string(ex: 245087 E 3530614 N Zone 15S), Degrees Minutes Seconds, Degrees Decimal Minutes, and Decimal Degrees
	 * @param datum Represents the ellipsoid used in the conversion.
	 * @param minDistanceFilter Minimum distance to filter between points
	 * @return Collection of extracted coordinates, grouped by format.
	 */
	public static ArrayList<GeodeticCoordinate> extractCoordinates(String source, Datum datum, double minDistanceFilter)
	{
		// keeps track of valid coordinates
		ArrayList<GeodeticCoordinate> coordinates = new ArrayList<GeodeticCoordinate> ();
		// test for usng
		Pattern pattern = Pattern.compile(regex_USNG_STRING, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(source);
		while (matcher.find ())
		{
			try
			{
				Log.i("GU", "* "+matcher.group(0));
				String gzd = matcher.group(1);
				String oneHundredKSqID = matcher.group(2);
				String gridCoordinates = matcher.group(3);
				Log.i("GU", "GZD: "+gzd+", 1000k meter sq ID: "+oneHundredKSqID+", 'Grid coordinates: "+gridCoordinates);
				GeographicUtils.MGRSCoordinate usngOut = new GeographicUtils.MGRSCoordinate();
				GeographicUtils.geographicMgrsParse(source.trim(), usngOut);
				GeodeticCoordinate newGC = parseUsngString(new StringBuilder().append(gzd).append(oneHundredKSqID).append(gridCoordinates).toString());
				// ensure the new point is over the filter distance for all existing points
				boolean addToArray = true;
				for(GeodeticCoordinate gc : coordinates)
				{
					// A point within minDistanceFilter meters of any kept point, boundary
					// included, is dropped. A filter of 0 therefore still drops exact repeats.
					if(getAccurateDistance(newGC,gc)<=minDistanceFilter)
					{
						addToArray = false;
						break;
					}
				}
				if(addToArray) coordinates.add(newGC);
			}
			catch(Exception e){
				// USNG test fail - ok, just means no usng in this loop
				Log.w("GU", "Error extracting coordinates in USNG format: "+e);
			}
		}
		// test for common UTM
		pattern = Pattern.compile(regex_Common_UTM, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(source);
		while (matcher.find ())
		{
			try
			{
				Log.i("GU", "* "+matcher.group(0));
				UTMCoordinate newUTM = new UTMCoordinate(matcher.group(3),matcher.group(4),matcher.group(1)+matcher.group(2));
				GeodeticCoordinate newGC = UTMToGeodetic(newUTM, datum);
				// ensure the new point is over the filter distance for all existing points
				boolean addToArray = true;
				for(GeodeticCoordinate gc : coordinates)
				{
					if(getAccurateDistance(newGC,gc)<=minDistanceFilter)
					{
						addToArray = false;
						break;
					}
				}
				if(addToArray) coordinates.add(newGC);
			}
			catch(Exception e){
				// UTM test fail - ok, just means no UTM in this loop
				Log.w("GU", "Error extracting coordinates in Common UTM format: "+e);
			}
		}
		// test for NPS UTM
		pattern = Pattern.compile(regex_NPS_UTM, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(source);
		while (matcher.find ())
		{
			try
			{
				Log.i("GU", "* "+matcher.group(0));
				UTMCoordinate newUTM = new UTMCoordinate(matcher.group(3),matcher.group(2),matcher.group(1));
				GeodeticCoordinate newGC = UTMToGeodetic(newUTM, datum);
				// ensure the new point is over the filter distance for all existing points
				boolean addToArray = true;
				for(GeodeticCoordinate gc : coordinates)
				{
					if(getAccurateDistance(newGC,gc)<=minDistanceFilter)
					{
						addToArray = false;
						break;
					}
				}
				if(addToArray) coordinates.add(newGC);
			}
			catch(Exception e){
				// UTM test fail - ok, just means no UTM in this loop
				Log.w("GU", "Error extracting coordinates in NPS UTM format: "+e);
			}
		}
		// test for zone trailing UTM:  699879 E 4107769 N Zone 14
		pattern = Pattern.compile(regex_Zone_Trailing_UTM, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(source);
		while (matcher.find ())
		{
			try
			{
				Log.i("GU", "* "+matcher.group(0));
				UTMCoordinate newUTM = new UTMCoordinate(matcher.group(1),matcher.group(2),matcher.group(3)+matcher.group(4));
				GeodeticCoordinate newGC = UTMToGeodetic(newUTM, datum);
				// ensure the new point is over the filter distance for all existing points
				boolean addToArray = true;
				for(GeodeticCoordinate gc : coordinates)
				{
					if(getAccurateDistance(newGC,gc)<=minDistanceFilter)
					{
						addToArray = false;
						break;
					}
				}
				if(addToArray) coordinates.add(newGC);
			}
			catch(Exception e){
				// UTM test fail - ok, just means no UTM in this loop
				Log.w("GU", "Error extracting coordinates in Zone Trailing UTM format: "+e);
			}
		}

		
		// state machine: the first match is the latitude, the next one the longitude
		double latitude = Double.NaN;
		// test for DMS format.
		pattern = Pattern.compile(regex_DMS, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(source);
		boolean skipMatching_DM = false;
		boolean skipMatching_D = false;
		// Any DMS match turns off the DM and D scans, so mixed notations in one string are not
		// combined.
		while (matcher.find()) {
			skipMatching_DM = true;
			skipMatching_D = true;
			try {
				Log.i("GU", "\n* "+matcher.group(0));
				if (Double.isNaN(latitude)) {
					double degree = Double.parseDouble(matcher.group(1));
					// The sign on the degrees applies to the whole value. Example: -12 30 36 gives
					// -12.51. An N/S letter then overrides the sign.
					latitude = Math.abs(degree) + (Double.parseDouble(matcher.group(2)) / 60.0) 
										   	 + (Double.parseDouble(matcher.group(3)) / 3600.0);
					if (degree < 0.0)
						latitude = -latitude;
					String direction = hemisphere(source, matcher, 4, "NS");
					if ("N".equalsIgnoreCase(direction)) {
						latitude = Math.abs(latitude);
					} else if ("S".equalsIgnoreCase(direction)) {
						latitude = -Math.abs(latitude);
					}
				} else {
					double degree = Double.parseDouble(matcher.group(1));
					double lon = Math.abs(degree) + (Double.parseDouble(matcher.group(2)) / 60.0) 
										   	 + (Double.parseDouble(matcher.group(3)) / 3600.0);
					if (degree < 0.0)
						lon = -lon;
					String direction = hemisphere(source, matcher, 4, "EW");
					// An E/W letter overrides the sign given by the degrees.
					if("E".equalsIgnoreCase(direction))
						lon = Math.abs(lon);
					else if("W".equalsIgnoreCase(direction))
						lon = -Math.abs(lon);
					GeodeticCoordinate newGC = new GeodeticCoordinate(latitude,lon);
					latitude = Double.NaN;
					// ensure the new point is over the filter distance for all existing points
					boolean addToArray = true;
					for (GeodeticCoordinate gc : coordinates) {
						if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
							addToArray = false;
							break;
						}
					}
					if (addToArray)
						coordinates.add(newGC);
				}
			} catch(Exception e){
				// DMS fail - ok, just means no DMS in this loop
				Log.w("GU", "Error extracting coordinates in DMS format: "+e);
			}
		}      


		// test for DM format only if DMS coordinates were not found.
		latitude = Double.NaN;
		pattern = Pattern.compile(regex_DM, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(source);
		// The skip flag is tested first, so the matcher does not run at all once DMS was found.
		while (!skipMatching_DM && matcher.find()) {
			skipMatching_D = true;
			try {
				Log.i("GU", "\n* "+matcher.group(0));
				if (Double.isNaN(latitude)) {
					double degree = Double.parseDouble(matcher.group(1));
					latitude = Math.abs(degree) + (Double.parseDouble(matcher.group(2)) / 60.0);
					if (degree < 0.0)
						latitude = -latitude;
					String direction = hemisphere(source, matcher, 3, "NS");
					if ("N".equalsIgnoreCase(direction)) {
						latitude = Math.abs(latitude);
					} else if ("S".equalsIgnoreCase(direction)) {
						latitude = -Math.abs(latitude);
					}
				} else {
					double degree = Double.parseDouble(matcher.group(1));
					double lon = Math.abs(degree) + (Double.parseDouble(matcher.group(2)) / 60.0);
					if (degree < 0.0)
						lon = -lon;
					String direction = hemisphere(source, matcher, 3, "EW");
					if("E".equalsIgnoreCase(direction))
						lon = Math.abs(lon);
					else if("W".equalsIgnoreCase(direction))
						lon = -Math.abs(lon);
					GeodeticCoordinate newGC = new GeodeticCoordinate(latitude,lon);
					latitude = Double.NaN;
					// ensure the new point is over the filter distance for all existing points
					boolean addToArray = true;
					for (GeodeticCoordinate gc : coordinates) {
						if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
							addToArray = false;
							break;
						}
					}
					if (addToArray)
						coordinates.add(newGC);
				}
			} catch(Exception e){
				// DM fail - ok, just means no DM in this loop
				Log.w("GU", "Error extracting coordinates in DM format: "+e);
			}
		}

		// test for D format only if neither DMS nor DM found.
		latitude = Double.NaN;
		pattern = Pattern.compile(regex_D, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(source);
		// Decimal degrees are scanned only when neither DMS nor DM produced a match.
		while (!skipMatching_D && matcher.find()) {
			try {
				Log.i("GU", "\n* "+matcher.group(0));
				if (Double.isNaN(latitude)) {
					latitude = Double.parseDouble(matcher.group(1));
					String direction = hemisphere(source, matcher, 2, "NS");
					if ("N".equalsIgnoreCase(direction)) {
						latitude = Math.abs(latitude);
					} else if ("S".equalsIgnoreCase(direction)) {
						latitude = -Math.abs(latitude);
					}
				} else {
					double lon = Double.parseDouble(matcher.group(1));
					String direction = hemisphere(source, matcher, 2, "EW");
					if("E".equalsIgnoreCase(direction))
						lon = Math.abs(lon);
					else if("W".equalsIgnoreCase(direction))
						lon = -Math.abs(lon);
					GeodeticCoordinate newGC = new GeodeticCoordinate(latitude,lon);
					latitude = Double.NaN;
					// ensure the new point is over the filter distance for all existing points
					boolean addToArray = true;
					for (GeodeticCoordinate gc : coordinates) {
						if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
							addToArray = false;
							break;
						}
					}
					if (addToArray)
						coordinates.add(newGC);
				}
			} catch(Exception e){
				// D fail - ok, just means no D in this loop
				Log.w("GU", "Error extracting coordinates in D format: "+e);
			}
		}
		return coordinates;
	}

	/**
	 * The hemisphere letter of a coordinate that matcher found in source: the letter written just
	 * before the number when it is one of letters ("N 45.51"), else the one in group after it.
	 */
	private static String hemisphere(String source, Matcher matcher, int group, String letters) {
		Matcher before = Pattern.compile("\\b([NSEW]) ?$", Pattern.CASE_INSENSITIVE).matcher(source.substring(0, matcher.start()));
		if (before.find() && letters.contains(before.group(1).toUpperCase()))
			return before.group(1);
		return matcher.group(group);
	}

	// Stores the location format; the USNG format (4) forces the WGS84 datum, which is then returned.
	public static Datum changeLocationFormat(int format)
	{

		ConfigurationManager.locationFormat.set(format);
		Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
		Datum datum = null;
		// Only format 4 forces WGS84. The method returns null whenever it leaves the configured
		// datum unchanged.
		if(format == GeodeticCoordinate.LOCATION_FORMAT_USNG && currentDatum != Datum.WGS84){
			ConfigurationManager.datum.set(Datum.WGS84.getName());
			datum = Datum.WGS84;
		} 
		return datum;					
	}
}
