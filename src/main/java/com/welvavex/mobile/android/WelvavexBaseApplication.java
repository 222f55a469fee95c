package com.welvavex.mobile.android;

import android.app.Application;

/** Base of the application classes: names the screens that shared code starts. */
public abstract class WelvavexBaseApplication extends Application {

	public abstract Class getLoginActivityClass();

	public abstract Class getRegisterActivityClass();
}
