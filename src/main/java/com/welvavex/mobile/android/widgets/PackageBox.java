package com.welvavex.mobile.android.widgets;

/** A featured box: its image, and the package it shows or the URL it opens. */
public class PackageBox {

	private String id;
	private int packageId = -1;
	private byte[] imageData;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The package shown, -1 for none. */
	public int getPackageId() {
		return packageId;
	}

	/** Takes the package id as text; text that is no number means none (-1). */
	public void setPackageId(String packageId) {
		try {
			this.packageId = Integer.parseInt(packageId.trim());
		} catch (RuntimeException e) {
			this.packageId = -1;
		}
	}

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
