/*
 * Builds the Push.Deregister call, with the push token as its only parameter.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Tells the server that the push registration token (ConfigurationManager.pushMessageToken)
 * no longer reaches this device.
 */
public class DeregisterForPush extends RestAPIMethod {

	public DeregisterForPush(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	@Override
	protected String getMethodName() {
		return "Push.Deregister";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// The token is read when the parameters are built, not at construction, so the value
		// current at that moment is sent; a null token makes Hashtable.put throw.
		parameters.put("pushToken", ConfigurationManager.pushMessageToken.get());
		return parameters;
	}
}
