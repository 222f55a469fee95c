package com.welvavex.outdoors.gpsapp.restapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.standin.StandInServerRule;
import com.welvavex.standin.WebServiceStandIn.Account;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountUpdateTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** What the calls ended with: "ok" or the exception. */
	private final List<Object> results = new ArrayList<Object>();

	/**
	 * Shared by every call that reports, so adding a call with this listener shifts the indices
	 * the later asserts read.
	 */
	private final RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
		public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
			results.add("ok");
		}

		public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
			results.add(e);
		}
	};

	@Test
	public void updatesTheAccountAndItsSocialNetworks() throws Exception {
		// Registered with an empty display name, which the final assert on account.username relies
		// on.
		new RegisterUserBP(null, "", "secret1", "hiker@example.com", false).execute(false);
		ConfigurationManager.weight.set("80");

		// logged out, the server refuses with its message
		new AccountUpdate(listener, null).execute(false);
		assertTrue(results.get(0) instanceof WelvavexException);
		assertEquals("Please log in.", ((Exception) results.get(0)).getMessage());

		ConfigurationManager.userEmail.set("hiker@example.com");
		ConfigurationManager.password.set("secret1");
		GetLoginBPAuthToken login = new GetLoginBPAuthToken(null);
		login.execute(false);
		// The token from login is stored so the calls below run as this account.
		ConfigurationManager.authToken.set(login.getAuthToken());

		ConfigurationManager.weight.set("72.5");
		ConfigurationManager.unitSystem.set("metric");
		new AccountUpdate(null, null).execute(true);
		final Account account = rule.server.getAccount("hiker@example.com");
		StandInServerRule.waitFor(() -> "72.5".equals(account.weight));
		assertEquals("metric", account.unitSystem);

		new ConnectSocialNetwork(null, "Twitter", "tw-1", "tw-token").execute(false);
		// Set true locally so the assert below shows the status call overwrote it, the server
		// holding only the Twitter link.
		ConfigurationManager.facebookSetup.set(true);
		new GetSocialNetworkStatus(listener).execute(false);
		assertEquals("ok", results.get(1));
		assertTrue(ConfigurationManager.twitterSetup.get());
		assertFalse(ConfigurationManager.facebookSetup.get());

		new DisconnectSocialNetwork(listener, "Twitter").execute(true);
		// The disconnect ran with execute(true), so its "ok" is awaited as the third entry.
		StandInServerRule.waitFor(() -> results.size() == 3);
		assertEquals("ok", results.get(2));
		new GetSocialNetworkStatus(null).execute(false);
		assertFalse(ConfigurationManager.twitterSetup.get());

		// a display name that another account holds is refused, as registration refuses it
		new RegisterUserBP(null, "Ridge", "secret2", "ridge@example.com", false).execute(false);
		new AccountUpdate(listener, "Ridge").execute(false);
		assertTrue(results.get(3) instanceof WelvavexException);
		assertEquals("This display name is taken.", ((Exception) results.get(3)).getMessage());
		// Still the empty name from registration: the refused update changed nothing.
		assertEquals("", account.username);
	}
}
