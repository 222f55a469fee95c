package com.welvavex.outdoors.backpacker.login;

import com.welvavex.mobile.android.login.LoginManager.LoginScreens;

/** The application naming its login screens as BackpackerApplication does. */
public class LoginTestApplication extends android.app.Application implements LoginScreens {

	public Class getLoginActivityClass() {
		return LoginActivity.class;
	}

	public Class getRegisterActivityClass() {
		return RegisterBPActivity.class;
	}
}
