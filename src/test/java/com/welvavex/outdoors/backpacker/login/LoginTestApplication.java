package com.welvavex.outdoors.backpacker.login;

import com.welvavex.mobile.android.WelvavexBaseApplication;

/** The application naming its login screens as BackpackerApplication does. */
public class LoginTestApplication extends WelvavexBaseApplication {

	protected void initLoginManager() {
		LoginManager.instantiate(new LoginManager(this));
	}

	public Class getMobileMapsActivityClass() {
		return null;
	}

	public Class getMapPackRegionSelectClass() {
		return null;
	}

	public Class getLoginActivityClass() {
		return LoginActivity.class;
	}

	public Class getRegisterActivityClass() {
		return RegisterBPActivity.class;
	}
}
