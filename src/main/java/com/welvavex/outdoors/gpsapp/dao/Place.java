package com.welvavex.outdoors.gpsapp.dao;

/** A state, national park or county, with the product that sells its maps. */
public class Place {

	private final int placeId;
	private final int mediaObjectId;
	private final InAppProduct product;

	public Place(int placeId, int mediaObjectId, InAppProduct product) {
		this.placeId = placeId;
		this.mediaObjectId = mediaObjectId;
		this.product = product;
	}

	public int getPlaceId() {
		return placeId;
	}

	/** The id of the place's map (KML). */
	public int getMediaObjectId() {
		return mediaObjectId;
	}

	public InAppProduct getProduct() {
		return product;
	}
}
