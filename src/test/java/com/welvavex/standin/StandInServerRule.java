package com.welvavex.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.config.ConfigurationManager;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the server stand-in for a test and sets the app up as its start leaves it: fresh purchase
 * managers, serverUrl pointed at the stand-in, nobody logged in.
 */
public class StandInServerRule extends ExternalResource {

	public WebServiceStandIn server;

	@Override
	protected void before() throws Throwable {
		ReflectionHelpers.setStaticField(PurchaseManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SQLitePurchaseManager.class, "instance", null);
		server = WebServiceStandIn.start();
		ConfigurationManager.serverUrl.set(server.getAddress());
		ConfigurationManager.authToken.set("");
		ConfigurationManager.userId.set(-1);
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** Waits up to 10 s for the condition, running the main looper meanwhile. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}
}
