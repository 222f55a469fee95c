package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Sends the account settings kept on the device (weight in kilograms and the unit system) and,
 * when not null, a new display name.
 */
public class AccountUpdate extends RestAPIMethod {

	private final String username;

	public AccountUpdate(RestAPISuccessFailureListener listener, String username) {
		super(listener);
		this.username = username;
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
		return "User.Update";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("weight", ConfigurationManager.weight.get());
		parameters.put("unitSystem", ConfigurationManager.unitSystem.get());
		if (username != null) {
			parameters.put("username", username);
		}
		return parameters;
	}
}
