package com.welvavex.standin;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.GetLoginBPAuthToken;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;

/** Registers an account on the server stand-in and logs it in, as the login screen would. */
public class TestLogin {

	public static void logIn(String email) {
		new RegisterUserBP(null, "", "secret1", email, false).execute(false);
		ConfigurationManager.userEmail.set(email);
		ConfigurationManager.password.set("secret1");
		GetLoginBPAuthToken login = new GetLoginBPAuthToken(null);
		login.execute(false);
		ConfigurationManager.authToken.set(login.getAuthToken());
		ConfigurationManager.userId.set(login.getUserId());
	}
}
