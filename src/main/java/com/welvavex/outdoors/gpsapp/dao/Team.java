package com.welvavex.outdoors.gpsapp.dao;

import java.util.Vector;

/** Users who track their positions together. */
public class Team {

	private int serverId;
	private String name;
	private final Vector<User> members = new Vector<User>();

	public Team(int serverId, String name) {
		this.serverId = serverId;
		this.name = name;
	}

	public int getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public Vector<User> getMembers() {
		return members;
	}
}
