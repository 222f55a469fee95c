/*
 * Requires the auth token and overrides no parameters. Rather than keeping the answer in fields
 * for getters, processData writes the two flags straight into shared ConfigurationManager
 * settings.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Reads which social networks the account is connected to and keeps the answer in
 * ConfigurationManager.facebookSetup and twitterSetup.
 */
public class GetSocialNetworkStatus extends RestAPIMethod {

	public GetSocialNetworkStatus(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "SocialNetwork.GetStatus";
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		Hashtable<String, String> values = readValues(data);
		// Boolean.parseBoolean gives false for a missing key or for any text other than true (case
		// ignored), so an absent flag reads as not connected.
		ConfigurationManager.facebookSetup.set(Boolean.parseBoolean(values.get("facebook")));
		ConfigurationManager.twitterSetup.set(Boolean.parseBoolean(values.get("twitter")));
	}
}
