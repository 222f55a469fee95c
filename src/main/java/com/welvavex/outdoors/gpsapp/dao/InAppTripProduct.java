/*
 * Adds to InAppProduct the texts, price, child count and tags a store listing uses. Each value is
 * filled in through its setter, and nothing here checks or derives anything. A field that was
 * never set stays null, 0 or 0.0.
 */
package com.welvavex.outdoors.gpsapp.dao;

/** A trip or a pack of trips sold in the store. */
public class InAppTripProduct extends InAppProduct {

	private String name;
	private String description;
	private String productSku;
	private int childCount;
	private int mediaObjectId;
	/**
	 * Kept as a plain double with no rounding, so any rounding for display has to happen where the
	 * price is shown.
	 */
	private double usdPrice;
	/**
	 * These are three independent tag slots, and any of them may be null.
	 */
	private String tag1;
	private String tag2;
	private String tag3;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getProductSku() {
		return productSku;
	}

	public void setProductSku(String productSku) {
		this.productSku = productSku;
	}

	/** The number of trips in it. */
	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public int getMediaObjectId() {
		return mediaObjectId;
	}

	public void setMediaObjectId(int mediaObjectId) {
		this.mediaObjectId = mediaObjectId;
	}

	public double getUsdPrice() {
		return usdPrice;
	}

	public void setUsdPrice(double usdPrice) {
		this.usdPrice = usdPrice;
	}

	public String getTag1() {
		return tag1;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}
}
