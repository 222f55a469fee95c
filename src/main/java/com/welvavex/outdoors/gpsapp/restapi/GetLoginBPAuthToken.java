/*
 * A variant of the parent login that keeps its encryption, password and answer parsing, and
 * changes only the method name and the key under which the login name is sent.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/** Logs in with the email address (ConfigurationManager.userEmail) as the login name. */
public class GetLoginBPAuthToken extends GetLoginAuthToken {

	public GetLoginBPAuthToken(RestAPISuccessFailureListener listener) {
		super(listener);
		// Runs after the parent constructor and replaces the user name it stored; the password it
		// read stays.
		loginName = ConfigurationManager.userEmail.get();
	}

	@Override
	protected String getMethodName() {
		return "User.GetBPAuthToken";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("email", loginName);
		parameters.put("password", password);
		return parameters;
	}
}
