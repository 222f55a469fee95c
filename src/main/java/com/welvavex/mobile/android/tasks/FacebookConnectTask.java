/*
 * Runs both server calls one after the other on the background thread, with one shared listener
 * that records a failure in a one-element array. The result, an Exception or null, reaches
 * onPostExecute on the UI thread, which then chooses between the toast and the broadcast.
 */
package com.welvavex.mobile.android.tasks;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.ConnectSocialNetwork;
import com.welvavex.outdoors.gpsapp.restapi.GetSocialNetworkStatus;

/**
 * Links the signed-in Facebook user (execute(facebookUserId, accessToken)) to the account on the
 * server, then reads the account's social networks again and sends the local broadcast
 * SOCIAL_NETWORK_SYNC_COMPLETED. A failure is shown as a toast.
 */
public class FacebookConnectTask extends AsyncTask<String, Void, Exception> {

	private final Activity activity;
	private final Application application;

	public FacebookConnectTask(Activity activity, Application application) {
		this.activity = activity;
		this.application = application;
	}

	@Override
	protected Exception doInBackground(String... params) {
		// The one-element array lets the anonymous listener hand back a failure. The code reads it
		// right after each execute(false) returns.
		final Exception[] error = new Exception[1];
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				error[0] = e;
			}
		};
		// params[0] is the Facebook user id and params[1] the access token; fewer than two params
		// throws ArrayIndexOutOfBoundsException. The status is read only if linking left no error,
		// and a failure of either call ends in error[0].
		new ConnectSocialNetwork(listener, "Facebook", params[0], params[1]).execute(false);
		if (error[0] == null) {
			new GetSocialNetworkStatus(listener).execute(false);
		}
		return error[0];
	}

	@Override
	protected void onPostExecute(Exception error) {
		// The toast uses the activity as its context and the broadcast the application, so both
		// fields must be set.
		if (error != null) {
			Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
		} else {
			LocalBroadcastManager.getInstance(application).sendBroadcast(
					new Intent("com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED"));
		}
	}
}
