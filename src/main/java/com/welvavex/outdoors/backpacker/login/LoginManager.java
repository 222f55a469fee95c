package com.welvavex.outdoors.backpacker.login;

import android.content.Context;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginBPAuthToken;

/**
 * Customized login manager class
 * 
 */
public class LoginManager extends com.welvavex.mobile.android.login.LoginManager {

	/**
	 * Constructs a login manager
	 * 
	 * @param context
	 *            android context
	 */
	public LoginManager(Context context) {
		super(context);
	}

	/**
	 * Gets get login authentication token of the REST API
	 * 
	 * @param successFailureListener
	 *            Callback action for the REST API
	 * @return REST API object
	 */
	@Override
	public GetLoginAuthToken getLoginAuthTokenMethod(RestAPISuccessFailureListener successFailureListener) {
		// Login uses the GetLoginBPAuthToken request instead of the default one. The declared
		// return type stays GetLoginAuthToken, so it must be a subtype.
		return new GetLoginBPAuthToken(successFailureListener);
	}
	
}
