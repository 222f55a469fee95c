package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeodeticUtil;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A planned way through points, part of a trip. */
public class Route {

	private int id = -1;
	private int serverId = -1;
	private String name;
	private String description;
	/** Name or description changed and not yet sent to the server. */
	private boolean syncDirty;
	private final Vector<RoutePoint> routePoints = new Vector<RoutePoint>();
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

	public Route(String name) {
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

	public Vector<RoutePoint> getRoutePoints() {
		return routePoints;
	}

	/** Appends a point and sets its distance along the route. */
	public void addRoutePoint(RoutePoint point) {
		writeLock();
		try {
			double distance = 0;
			if (!routePoints.isEmpty()) {
				RoutePoint last = routePoints.lastElement();
				distance = last.getDistanceToFirst() + GeodeticUtil.getDistance(last, point);
			}
			point.setDistanceToFirst(distance);
			routePoints.addElement(point);
		} finally {
			writeUnlock();
		}
	}

	/** @return the hold count to hand back to readUnlock, -1 when this thread holds the write lock */
	public int readLock() {
		if (lock.getWriteHoldCount() > 0) {
			return -1;
		}
		lock.readLock().lock();
		return lock.getReadHoldCount();
	}

	public void readUnlock(int pairingReadHoldCount) {
		if (pairingReadHoldCount != -1 && lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
	}

	private void writeLock() {
		lock.writeLock().lock();
	}

	private void writeUnlock() {
		lock.writeLock().unlock();
	}
}
