package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Logs in with the user name and password that the login screen put into ConfigurationManager
 * (read when the request is made) and receives the auth token, user id, user name and email.
 */
public class GetLoginAuthToken extends RestAPIMethod {

	protected String loginName;
	protected String password;

	private String authToken;
	private long userId = -1;
	private String username;
	private String email;

	public GetLoginAuthToken(RestAPISuccessFailureListener listener) {
		super(listener);
		loginName = ConfigurationManager.username.get();
		password = ConfigurationManager.password.get();
	}

	@Override
	protected boolean isEncryptionRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "User.GetAuthToken";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("username", loginName);
		parameters.put("password", password);
		return parameters;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		Hashtable<String, String> values = readValues(data);
		authToken = values.get("token");
		userId = Long.parseLong(values.get("userId"));
		username = values.get("username");
		email = values.get("email");
	}

	public String getAuthToken() {
		return authToken;
	}

	public long getUserId() {
		return userId;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}
}
