package com.welvavex.mobile.android.map;

import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;

import org.osmdroid.util.GeoPoint;

/** A POI's marker on the map, which can be dragged while its move is being edited. */
public class OverlayItem extends org.osmdroid.views.overlay.OverlayItem {

	private final PointOfInterest poi;
	private boolean dragEnable;

	public OverlayItem(PointOfInterest poi) {
		super(poi.getName(), poi.getDescription(), new GeoPoint(poi.getLatitude(), poi.getLongitude()));
		this.poi = poi;
	}

	public PointOfInterest getPoi() {
		return poi;
	}

	public void setDragEnable(boolean dragEnable) {
		this.dragEnable = dragEnable;
	}

	public boolean isDragEnabled() {
		return dragEnable;
	}

	public void setGeoPoint(int latitudeE6, int longitudeE6) {
		mGeoPoint.setCoordsE6(latitudeE6, longitudeE6);
	}

	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	/** 0 waypoint, 1 audio, 2 photo, 3 video: the bit of MapActivity's layer mask. */
	public int getMediaType() {
		Media media = poi.getMedia();
		if (media == null) {
			return 0;
		}
		return Media.TYPE_AUDIO.equals(media.getType()) ? 1 : Media.TYPE_PHOTO.equals(media.getType()) ? 2 : 3;
	}
}
