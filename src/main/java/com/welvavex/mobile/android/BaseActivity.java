package com.welvavex.mobile.android;

import com.welvavex.mobile.android.login.LoginManager;

/** What every screen of the app offers, whatever Android base class it extends. */
public interface BaseActivity {

	LoginManager getLoginManager();
}
