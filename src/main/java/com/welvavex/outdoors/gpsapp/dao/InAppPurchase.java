/*
 * Holds one purchase as read-only values set once in the constructor. The two date methods format
 * the stored epoch-millisecond times in the device's default date style.
 */
package com.welvavex.outdoors.gpsapp.dao;

import java.text.DateFormat;
import java.util.Date;

/** A product bought, when, and until when it is in force (expiration time 0: for good). */
public class InAppPurchase {

	private final int productId;
	private final String productType;
	private final String productName;
	private final long purchaseTime;
	private final long expirationTime;

	public InAppPurchase(int productId, String productType, String productName, long purchaseTime, long expirationTime) {
		this.productId = productId;
		this.productType = productType;
		this.productName = productName;
		this.purchaseTime = purchaseTime;
		this.expirationTime = expirationTime;
	}

	public int getProductId() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}

	public String getProductName() {
		return productName;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public boolean expires() {
		// Callers should check this before treating getExpirationTime as a moment, since 0 means
		// no end.
		return expirationTime != 0;
	}

	public String getPurchaseDate() {
		// getDateInstance uses the default locale and time zone, so the same purchase can read
		// differently on another device.
		return DateFormat.getDateInstance().format(new Date(purchaseTime));
	}

	public String getExpirationDate() {
		return expires() ? DateFormat.getDateInstance().format(new Date(expirationTime)) : "";
	}
}
