/*
 * Builds the encrypted registration request from the values fixed at construction. Email and
 * region code may also be set through the setters before the call, and only the newsletter value
 * is always sent.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * Creates an account: email address and password, an optional display name, the newsletter
 * choice and the state or region code.
 */
public class RegisterUserBP extends RestAPIMethod {

	private final String username;
	private final String password;
	private String email;
	private final boolean newsletter;
	private String stateOrRegionCode;

	public RegisterUserBP(RestAPISuccessFailureListener listener, String username, String password, boolean newsletter) {
		// Leaves email null, so it must come through setEmail or it is left out of the request.
		this(listener, username, password, null, newsletter);
	}

	public RegisterUserBP(RestAPISuccessFailureListener listener, String username, String password, String email,
			boolean newsletter) {
		super(listener);
		this.username = username;
		this.password = password;
		this.email = email;
		this.newsletter = newsletter;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Optional; null, the default, keeps the key out of the request.
	 */
	public void setStateOrRegionCode(String stateOrRegionCode) {
		this.stateOrRegionCode = stateOrRegionCode;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return true;
	}

	@Override
	protected String getMethodName() {
		return "User.RegisterBP";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		// Each null value is left out of the parameters, since Hashtable rejects null values with
		// a NullPointerException.
		if (username != null) {
			parameters.put("username", username);
		}
		if (password != null) {
			parameters.put("password", password);
		}
		if (email != null) {
			parameters.put("email", email);
		}
		// Sent as the text true or false.
		parameters.put("newsletter", Boolean.toString(newsletter));
		if (stateOrRegionCode != null) {
			parameters.put("stateOrRegionCode", stateOrRegionCode);
		}
		return parameters;
	}
}
