package com.welvavex.mobile.geodetic;

/** A rectangle of the earth, edges in degrees: north, west, south, east. */
public class GeoRegion {

	private final double north;
	private final double west;
	private final double south;
	private final double east;

	public GeoRegion(double north, double west, double south, double east) {
		this.north = north;
		this.west = west;
		this.south = south;
		this.east = east;
	}

	public double getNorth() {
		return north;
	}

	public double getWest() {
		return west;
	}

	public double getSouth() {
		return south;
	}

	public double getEast() {
		return east;
	}
}
