package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/** A named point of a route, with its distance along the route from the first point. */
public class RoutePoint extends GeodeticCoordinate {

	private String name;
	private double distanceToFirst;

	public RoutePoint(double latitude, double longitude, int altitude, String name) {
		super(latitude, longitude, altitude);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Metres along the route from its first point; Route sets it. */
	public double getDistanceToFirst() {
		return distanceToFirst;
	}

	void setDistanceToFirst(double distanceToFirst) {
		this.distanceToFirst = distanceToFirst;
	}
}
