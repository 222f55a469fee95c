package com.welvavex.outdoors.backpacker.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.welvavex.mobile.android.login.LoginManager.LoginListener;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.WebServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Written by the broadcast receiver and by the login listener, one entry per event in the
	 * order the events arrive.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * Fills both fields and clicks login; the outcome shows up later, as a toast or in the login
	 * state.
	 */
	private void logIn(Activity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.edit_email)).setText(email);
		((EditText) screen.findViewById(R.id.edit_password)).setText(password);
		screen.findViewById(R.id.button_login).performClick();
	}

	@Test
	public void logsInAndOut() throws Exception {
		new RegisterUserBP(null, "Hiker1", "secret1", "hiker@example.com", false).execute(false);
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		// One receiver listens for both the login-completed and the logout action.
		IntentFilter filter = new IntentFilter("com.welvavex.mobile.android.login.LOGIN_COMPLETED");
		filter.addAction("BROADCAST_ACTION_LOGOUT");
		LocalBroadcastManager.getInstance(caller).registerReceiver(receiver, filter);

		// login is expected to start LoginActivity from the caller instead of logging in directly,
		// and the started intent is used to build that screen.
		LoginManager.getInstance().login(caller, new LoginListener() {
			public void onLogin() {
				heard.add("onLogin");
			}

			public void onLoginFailed(String errorMsg) {
				heard.add("onLoginFailed");
			}
		}, false, null);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		// An address with no dot after the at sign is refused straight away with the email error
		// toast, before any waiting.
		logIn(screen, "hiker@example", "secret1");
		assertEquals(screen.getString(R.string.error_emailAddress), ShadowToast.getTextOfLatestToast());
		logIn(screen, "hiker@example.com", "wrong12");
		// The wrong password has to go to the server, so the test waits for the server's
		// WRONG_LOGIN text to appear as the latest toast.
		StandInServerRule.waitFor(() -> WebServiceStandIn.WRONG_LOGIN.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LoginManager.getInstance().isUserLoggedIn());

		logIn(screen, "hiker@example.com", "secret1");
		StandInServerRule.waitFor(() -> screen.isFinishing());
		assertTrue(LoginManager.getInstance().isUserLoggedIn());
		WebServiceStandIn.Account account = rule.server.getAccount("hiker@example.com");
		// A successful login stores the token and id that the server holds for the account, along
		// with the registered name and address.
		assertEquals(account.token, ConfigurationManager.authToken.get());
		assertEquals(account.id, ConfigurationManager.userId.get());
		assertEquals("Hiker1", ConfigurationManager.username.get());
		assertEquals("hiker@example.com", ConfigurationManager.userEmail.get());
		assertEquals("", ConfigurationManager.password.get());
		// Exactly two events, so the earlier wrong-password attempt must not have reached
		// onLoginFailed.
		assertEquals(2, heard.size());
		assertTrue(heard.contains("com.welvavex.mobile.android.login.LOGIN_COMPLETED") && heard.contains("onLogin"));

		LoginManager.getInstance().logout();
		// The test waits for a third event, which must be the logout action, and then checks that
		// userId is back to -1.
		StandInServerRule.waitFor(() -> heard.size() == 3);
		assertEquals("BROADCAST_ACTION_LOGOUT", heard.get(2));
		assertFalse(LoginManager.getInstance().isUserLoggedIn());
		assertEquals(-1, ConfigurationManager.userId.get());
		assertEquals("", ConfigurationManager.userEmail.get());
	}
}
