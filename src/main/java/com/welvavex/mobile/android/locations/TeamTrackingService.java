package com.welvavex.mobile.android.locations;

import com.welvavex.outdoors.gpsapp.dao.Team;

/** The team whose members' positions are shared with this user. */
public class TeamTrackingService {

	private static Team currentlyTrackingTeam;

	/** The team being tracked, or null when none is (nothing in the app starts team tracking). */
	public static Team getCurrentlyTrackingTeam() {
		return currentlyTrackingTeam;
	}
}
