package com.welvavex.outdoors.gpsapp.dao;

/** Something sold in the store: its product id and product type. */
public class InAppProduct {

	private int productId;
	private String productType;

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
