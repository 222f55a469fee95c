package com.welvavex.mobile.android;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.messages.MessageViewActivity;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.backpacker.login.LoginManager;
import com.welvavex.outdoors.backpacker.login.RegisterBPActivity;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application as BackpackerApplication names its login and message screens, for the store and
 * message screens until that class is in the build; it starts initialised (behind the splash), with
 * fresh purchase managers.
 */
public class StoreTestApplication extends OutdoorsApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SQLitePurchaseManager.class, "instance", null);
		initialize();
	}

	protected void initLoginManager() {
		LoginManager.instantiate(new LoginManager(this));
	}

	public Class getLoginActivityClass() { return LoginActivity.class; }
	public Class getRegisterActivityClass() { return RegisterBPActivity.class; }
	public Class getMessageViewActivityClass() { return MessageViewActivity.class; }
	public Class getMobileMapsActivityClass() { return OffTheGridMapsActivity.class; }
	public Class getMapPackRegionSelectClass() { return null; }
	public Class getMainActivityClass() { return null; }
	public Class getTripReviewActivityClass() { return null; }
	public Class getSplashActivityClass() { return null; }
	public Class getSettingsActivityClass() { return null; }
	public Class getMyTripsActivityClass() { return null; }
	public Class getMapActivityClass() { return null; }
	public Class getMapOverlayActivityClass() { return null; }
}
