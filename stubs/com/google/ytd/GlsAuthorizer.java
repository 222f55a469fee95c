package com.google.ytd;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the YouTube Direct authorizer on Google accounts (an outside sign-in service). It
 * knows no account: no account can be added and no token fetched, so both answer onError.
 */
public class GlsAuthorizer implements Authorizer {

	public void addAccount(Activity activity, AuthorizationListener<String> listener) {
		listener.onError(new Exception("No account service"));
	}

	public void fetchAuthToken(String accountName, Activity activity, AuthorizationListener<String> listener) {
		listener.onError(new Exception("Unknown account " + accountName));
	}

	public static class GlsAuthorizerFactory {

		public Authorizer getAuthorizer(Context context, String authTokenType) {
			return new GlsAuthorizer();
		}
	}
}
