package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Gives the server the push registration token (ConfigurationManager.pushMessageToken),
 * so that it sends this device its messages.
 */
public class RegisterForPush extends RestAPIMethod {

	public RegisterForPush(RestAPISuccessFailureListener listener) {
		super(listener);
	}

	@Override
	protected String getMethodName() {
		return "Push.Register";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("pushToken", ConfigurationManager.pushMessageToken.get());
		return parameters;
	}
}
