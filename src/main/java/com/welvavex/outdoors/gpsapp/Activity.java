package com.welvavex.outdoors.gpsapp;

/** A kind of outing a trip is recorded for (hiking, hunting, ...). */
public class Activity {

	private final int id;
	private final String name;

	public Activity(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
