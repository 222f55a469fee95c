package com.welvavex.outdoors.gpsapp.dao;

/** A member of a team, with the last position the team tracking reported for him. */
public class User {

	private int id;
	private int serverId;
	private String name;
	private String email;
	private String phoneNumber;
	private double[] lastKnownLocation;
	private String lastKnownMessage;
	private long lastUpdateUTCTimestamp;

	public User(int id, int serverId, String name, String email, String phoneNumber) {
		this.id = id;
		this.serverId = serverId;
		this.name = name;
		this.email = email;
		this.phoneNumber = phoneNumber;
	}

	public int getId() {
		return id;
	}

	public int getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	/** {latitude, longitude}, or null before the first report. */
	public double[] getLastKnownLocation() {
		return lastKnownLocation;
	}

	public String getLastKnowMessage() {
		return lastKnownMessage;
	}

	/** Milliseconds since the epoch of the last report. */
	public long getLastUpdateUTCTimestamp() {
		return lastUpdateUTCTimestamp;
	}

	public void setTrackingInfo(double latitude, double longitude, String message, long utcTimestamp) {
		lastKnownLocation = new double[] { latitude, longitude };
		lastKnownMessage = message;
		lastUpdateUTCTimestamp = utcTimestamp;
	}

	public boolean isTrackingInfoAvailable() {
		return lastKnownLocation != null;
	}
}
