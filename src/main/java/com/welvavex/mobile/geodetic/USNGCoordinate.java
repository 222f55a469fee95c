package com.welvavex.mobile.geodetic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Class USNGCoordinate represents a USNG Coordinate with three parts the Grid Zone Designator,
 * 100000M Identifier, and the actual numerical coordinates 
 */
public class USNGCoordinate {
	
	/** The Grid Zone Designator for this USNG Coordinate */
	private String gzd;
	/*
	 * The letters Identifier for 100km Square from for example the USNG string 18TWP1546748283
	 * the WP is the 100km Square Identifier
	 */
	private String oneHundredKMeterSquareID;
	/** the eastings and northings numbers */
	private String gridCoodinates;
	
	/**
	 * Instantiates a new uSNG coordinate.
	 *
	 * @param usngString the full USNG string to parse
	 * @throws IllegalCoordinateFormatException If the USNG String is not valid.
	 */
	public USNGCoordinate(String usngString) throws IllegalCoordinateFormatException {
		String[] usngComponents = parseUSNGString(usngString);
		this.gzd = usngComponents[0];
		this.oneHundredKMeterSquareID = usngComponents[1];
		this.gridCoodinates = usngComponents[2];
	}
	/**
	 * Instantiates a new uSNG coordinate.
	 *
	 * @param gzd the grid zone designator
	 * @param oneHundredKMeterSquareID the one hundred k meter square key
	 * @param gridCoodinates the grid coodinate numbers
	 */
	public USNGCoordinate(String gzd, String oneHundredKMeterSquareID, String gridCoodinates){
		this.gzd = gzd;
		this.oneHundredKMeterSquareID = oneHundredKMeterSquareID;
		this.gridCoodinates = gridCoodinates;
	}
	
/**
 * Parses the usNG String into its three components, the Grid Zone Designator, the 100km Square Identifier, 
 * and the specific (numeric) coordiantes
 *@param usngString the full USNG String 18TWP1546748283 for example
 *@return array containing the three Strings, the Grid Zone Designator, the 100km Square Identifier, and the
 * specific grid coordinates. index may be access used GZD = 0; ID = 1; and coordinates = 2
 *@throws IllegalCoordinateFormatException If the USNG String is not valid.
 */
public static String[] parseUSNGString(String usngString) throws IllegalCoordinateFormatException{
	     // A delimiter is one underscore, space, comma or hyphen, and it is optional between the
	     // three parts.
	     String DELIM = "[_ ,-]";
	     
	// [[a-z][A-Z]] is a union, so it matches exactly one letter.
	String USNG_Zone = "\\d{2}[[a-z][A-Z]]";
	String USNG_100KmSq = "[[a-z][A-Z]]{2}";
	// One run of digits, or two runs split by one delimiter; digit counts and even length are not
	// checked.
	String USNG_NumericLoc = "\\d+(" + DELIM + "\\d+)?"; 

	String appendix_D_regex = "^(" + USNG_Zone + ")" + DELIM + "?(" + USNG_100KmSq + ")" + DELIM + "?(" + USNG_NumericLoc + ")$";
	Pattern usngPattern = Pattern.compile(appendix_D_regex, Pattern.CASE_INSENSITIVE);
	// The input is trimmed first, and the ^...$ anchors make find() require the whole string to
	// match.
	Matcher matcher = usngPattern.matcher(usngString.trim());

	boolean isValidUngsFormat = matcher.find();

	
	if (isValidUngsFormat) {
		// For "18T WP 15467 48283" this gives "18T", "WP" and "15467 48283", keeping the inner
		// delimiter.
		String[] components = {matcher.group(1), matcher.group(2), matcher.group(3)};
		return components;
	}
	else{
		throw new IllegalCoordinateFormatException(usngString);
	}
}
	/**
	 *Gets the Grid Zone Designator in USNG
	 * the 18T of 18TWP1546748283 for example
	 * @return the gZD
	 */
	public String getGZD() {
		return gzd;
	}
	/**
	 *Gets the 100km Square Identifier for USNG
	 * the WP of 18TWP1546748283 for example
	 * @return the oneHundredK meter square key
	 */
	public String getOneHundredKMeterSquareID() {
		return oneHundredKMeterSquareID;
	}
	/**
	 *Gets the specific coordinates in USNG
	 * the 1546748283 of 18TWP1546748283 for example
	 * @return the grid coodinates
	 */
	public String getGridCoodinates() {
		return gridCoodinates;
	}
}
