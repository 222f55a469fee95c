package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * Stands in for the Facebook SDK 3.x Session (outside sign-in service). No Facebook sign-in can be
 * had here: a session never opens, has no access token and no cached session exists. Opening one
 * tells the callback that the login failed.
 */
public class Session {

	private static Session activeSession;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	public void setApplicationId(String applicationId) {
	}

	public boolean isOpened() {
		return false;
	}

	public String getAccessToken() {
		return "";
	}

	public Date getExpirationDate() {
		return new Date(0);
	}

	public void openForPublish(OpenRequest openRequest) {
		if (openRequest.callback != null) {
			openRequest.callback.call(this, SessionState.CLOSED_LOGIN_FAILED,
					new UnsupportedOperationException("Facebook sign-in is not available"));
		}
	}

	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setRequestCode(int requestCode) {
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}
	}
}
