/*
 * Sends the trip id under the key serverId with the auth token required, and keeps the secretLink
 * value of the answer for getSecretLink.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/** Asks the server for the secret link of an uploaded trip: a URL that opens it without a login. */
public class GetSecretLink extends RestAPIMethod {

	private final int serverTripId;
	private String secretLink;

	public GetSecretLink(RestAPISuccessFailureListener listener, int serverTripId) {
		super(listener);
		this.serverTripId = serverTripId;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "Trip.GetSecretLink";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("serverId", Integer.toString(serverTripId));
		return parameters;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		// A missing secretLink key leaves the field null rather than failing, since Hashtable.get
		// returns null.
		secretLink = readValues(data).get("secretLink");
	}

	/**
	 * Null before the answer is processed, or if the answer held no secretLink.
	 */
	public String getSecretLink() {
		return secretLink;
	}
}
