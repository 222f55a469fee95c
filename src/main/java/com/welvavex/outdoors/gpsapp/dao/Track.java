package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

/** A recorded line of positions, part of a trip. */
public class Track {

	private int id = -1;
	private int serverId = -1;
	private String name;
	private String description;
	/** Name or description changed and not yet sent to the server. */
	private boolean syncDirty;
	private final Vector<GpsPosition> positions = new Vector<GpsPosition>();

	public Track(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name, boolean setDirtyFlag) {
		this.name = name;
		syncDirty |= setDirtyFlag;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description, boolean setDirtyFlag) {
		this.description = description;
		syncDirty |= setDirtyFlag;
	}

	public boolean isSyncDirty() {
		return syncDirty;
	}

	public void setSyncDirty(boolean syncDirty) {
		this.syncDirty = syncDirty;
	}

	public Vector<GpsPosition> getPositions() {
		return positions;
	}

	/** The positions that can be navigated to: those with position data, in track order. */
	public Vector<GpsPosition> getAvailableNavPoints() {
		Vector<GpsPosition> navPoints = new Vector<GpsPosition>();
		synchronized (positions) {
			for (GpsPosition p : positions) {
				if (p != null && p.hasPositionData()) {
					navPoints.addElement(p);
				}
			}
		}
		return navPoints;
	}
}
