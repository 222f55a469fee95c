package com.welvavex.mobile.geodetic;

/**
 * Cross Platform Universal Transverse Mercator coordinate class.
 */
public class UTMCoordinate {
	/** The easting. */
	private String easting;

	/** The northing. */
	private String northing;

	/** The grid zone. */
	private String gridZone;

	/**
	 * Instantiates a new uTM coordinate.
	 * 
	 * @param easting the easting portion of the coordinate
	 * @param northing the northing portion of the coordiante
	 * @param gridZone the grid zone designator of the coordiante 
	 */

	public UTMCoordinate(String easting, String northing, String gridZone) {
		this.easting = easting;
		this.northing = northing;
		this.gridZone = gridZone;
	}

	/**
	 * Gets the easting portion of the coordiante
	 *
	 * @return easting
	 */

	public String getEasting() {
		return easting;
	}

	/**
	 * Gets the grid zone designator of the coordinate
	 *
	 * @return gridZone
	 */

	public String getGridZone() {
		return gridZone;
	}
	/**
	 * Gets the row of the coordinate
	 *
	 * @return row, if gridZone is just a number, row will be null
	 */

	public String getRow() {
		// "18T" gives "T", while an all-digit zone such as "18" gives null.
		return gridZone.matches("^\\d+$")? null : String.valueOf(gridZone.charAt(gridZone.length()-1));
	}
	/**
	 * Gets the column of the coordinate
	 *
	 * @return column
	 */

	public int getColumn() {
		// "18T" gives 18; a zone whose text before the last character is not numeric throws
		// NumberFormatException.
		return gridZone.matches("^\\d+$")? Integer.parseInt(gridZone) : Integer.parseInt(gridZone.substring(0, gridZone.length()-1));
	}

	/**
	 * Gets the northing portion of the coordinates
	 *
	 * @return northing
	 */

	public String getNorthing() {
		return northing;
	}

	/**
	 * Outputs a String rep of the object
	 * Convient for unit tests. 
	 */
	@Override
	public String toString() {
		// Matches formatUTMCoordinate(" "), e.g. "18T 0500000E 4649776N".
		return gridZone + " " + formatUTM(easting, 7) + "E " + formatUTM(northing, 7) + "N";
	}

	/**
	 * Pads the number on the left with zeros up to the given number of digits.
	 *
	 * @param input number as String
	 * @param digits The number of digits in the final return string
	 * @return the string
	 */
	public static String formatUTM(String input, int digits) {
		String toReturn = input;

		// Pads to at least the given width, e.g. "500000" at width 7 becomes "0500000"; longer
		// input is returned unchanged.
		while (toReturn.length() < digits) {
			toReturn = "0" + toReturn;
		}

		return toReturn;
	}

	/**
	 * Formats the existing UTM coordinate into a zone, easting, northing string.
	 *
	 * @param seperator the seperator
	 * @return the string
	 */
	public String formatUTMCoordinate(final String seperator) {
		String toReturn = gridZone + seperator;
		toReturn += formatUTM(easting, 7) + "E" + seperator;
		toReturn += formatUTM(northing, 7) + "N";

		return toReturn;
	}

	/**
	 * Formats the existing UTM coordinate into zone space easting space northing string.
	 *
	 * @return the string
	 * @see #formatUTMCoordinate(String)
	 */
	public String formatUTMCoordinate() {
		return formatUTMCoordinate(" ");
	}

}
