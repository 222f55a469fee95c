package com.welvavex.mobile.android.locations;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/** A named place of the user: a stored location, or the current waypoint with its type. */
public class UserLocation extends GeodeticCoordinate {

	private final long id;
	private final String name;
	private final String type;

	/** A null type is a user waypoint; "POI" and "USER" name what the waypoint was made from. */
	public UserLocation(long id, String name, double latitude, double longitude, String type) {
		super(latitude, longitude);
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public GeodeticCoordinate getLocation() {
		return this;
	}
}
