package com.google.ytd;

import android.app.Activity;
import android.content.Intent;

/**
 * Stands in for the YouTube Direct account authorizer (an outside sign-in service). See
 * GlsAuthorizer: the stand-in knows no account.
 */
public interface Authorizer {

	void addAccount(Activity activity, AuthorizationListener<String> listener);

	void fetchAuthToken(String accountName, Activity activity, AuthorizationListener<String> listener);

	interface AuthorizationListener<T> {

		void onSuccess(T result);

		void onCanceled();

		void onError(Exception e);

		void onCredentialRequired(Intent intent);
	}
}
