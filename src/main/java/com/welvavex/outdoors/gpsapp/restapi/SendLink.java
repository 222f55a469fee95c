package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Has the server email a link to a place's maps. With no email address given, the server sends it
 * to the logged-in account's address. A bad address fails with EmailAddressFormatException, a
 * missing one with MissingParameterException.
 */
public class SendLink extends RestAPIMethod {

	private final String email;
	private final int placeId;
	private final int mediaObjectId;
	private String returnEmail;

	/** mediaObjectId -1: the place's own map. */
	public SendLink(RestAPISuccessFailureListener listener, String email, int placeId, int mediaObjectId) {
		super(listener);
		this.email = email;
		this.placeId = placeId;
		this.mediaObjectId = mediaObjectId;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "Places.SendLink";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		if (email != null) {
			parameters.put("email", email);
		}
		parameters.put("placeId", Integer.toString(placeId));
		parameters.put("mediaObjectId", Integer.toString(mediaObjectId));
		return parameters;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		returnEmail = readValues(data).get("email");
	}

	/** The address the link went to. */
	public String getReturnEmail() {
		return returnEmail;
	}
}
