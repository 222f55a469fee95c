/*
 * Requests one place by id and builds a Place from the answer, holding an InAppProduct filled from
 * the productId and productType values.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.Place;

import java.util.Hashtable;

/** A place with the product that sells its maps. */
public class GetPlaceDetails extends RestAPIMethod {

	private final int placeId;
	private Place place;

	public GetPlaceDetails(RestAPISuccessFailureListener listener, int placeId) {
		super(listener);
		this.placeId = placeId;
	}

	@Override
	protected String getMethodName() {
		return "Places.GetDetails";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("placeId", Integer.toString(placeId));
		return parameters;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		Hashtable<String, String> values = readValues(data);
		InAppProduct product = new InAppProduct();
		// Integer.parseInt throws NumberFormatException if a value is missing or not a number, so
		// processData fails before place is set.
		product.setProductId(Integer.parseInt(values.get("productId")));
		product.setProductType(values.get("productType"));
		// The place id is read back from the answer rather than taken from the placeId field.
		place = new Place(Integer.parseInt(values.get("placeId")), Integer.parseInt(values.get("mediaObjectId")), product);
	}

	/**
	 * Null until processData has finished.
	 */
	public Place getPlace() {
		return place;
	}
}
