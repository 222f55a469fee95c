package com.welvavex.outdoors.gpsapp.dao;

import java.util.Vector;

/** Users who track their positions together. */
public class Team {

	private final Vector<User> members = new Vector<User>();

	public Vector<User> getMembers() {
		return members;
	}
}
