/*
 * Builds the SocialNetwork.Connect call for the base RestAPIMethod, which sends it with the auth
 * token and encrypted, as its two overrides ask. getParameters passes the network, the user id and
 * the access token given at construction.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/** Connects the account to a social network with the user id and access token it gave. */
public class ConnectSocialNetwork extends RestAPIMethod {

	private final String network;
	private final String networkUserId;
	private final String accessToken;

	public ConnectSocialNetwork(RestAPISuccessFailureListener listener, String network, String networkUserId,
			String accessToken) {
		super(listener);
		this.network = network;
		this.networkUserId = networkUserId;
		this.accessToken = accessToken;
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "SocialNetwork.Connect";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// Hashtable.put throws NullPointerException on a null value, so all three constructor
		// arguments must be non-null when the parameters are built.
		parameters.put("network", network);
		parameters.put("networkUserId", networkUserId);
		parameters.put("accessToken", accessToken);
		return parameters;
	}
}
