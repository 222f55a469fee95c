package com.welvavex.standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.login.LoginManager;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server stand-in for a test and sets the app up as its start does: settings, the
 * Application with its platform, the login manager, serverUrl pointed at the stand-in, nobody
 * logged in.
 */
public class StandInServerRule extends ExternalResource {

	public WebServiceStandIn server;

	@Override
	protected void before() throws Throwable {
		Context context = RuntimeEnvironment.getApplication();
		ConfigurationManager.init(context);
		Application.init(new Application("Backpacker", "5.6.3", true, new AndroidPlatformProvider(context)));
		LoginManager.instantiate(new LoginManager(context));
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
