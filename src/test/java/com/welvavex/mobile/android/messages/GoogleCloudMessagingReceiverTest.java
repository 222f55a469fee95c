package com.welvavex.mobile.android.messages;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.standin.StandInServerRule;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingReceiverTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	@Test
	public void registeringSendsTheTokenToTheServer() throws Exception {
		// The assertion compares against the token stored after register runs, not against this
		// empty value.
		ConfigurationManager.pushMessageToken.set("");
		GoogleCloudMessagingReceiver.register();
		// waitFor polls for up to 10 s while idling the main looper, so the token may reach the
		// server after register returns.
		StandInServerRule.waitFor(() -> !rule.server.getPushTokens().isEmpty());
		assertEquals(Collections.singleton(ConfigurationManager.pushMessageToken.get()), rule.server.getPushTokens());
	}
}
