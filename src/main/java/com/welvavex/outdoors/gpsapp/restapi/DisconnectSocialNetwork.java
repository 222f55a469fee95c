/*
 * Builds the SocialNetwork.Disconnect call with the network name as its only parameter.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/** Disconnects the account from a social network ("Facebook" or "Twitter"). */
public class DisconnectSocialNetwork extends RestAPIMethod {

	private final String network;

	public DisconnectSocialNetwork(RestAPISuccessFailureListener listener, String network) {
		super(listener);
		this.network = network;
	}

	/**
	 * The auth token is required, while encryption is left to the base class default, unlike the
	 * connect call.
	 */
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "SocialNetwork.Disconnect";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// A null network makes Hashtable.put throw NullPointerException.
		parameters.put("network", network);
		return parameters;
	}
}
