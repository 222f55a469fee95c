package com.facebook;

import com.facebook.model.GraphUser;

/**
 * Stands in for the Facebook SDK 3.x Request (outside sign-in service). Without an open session
 * every request answers with an error.
 */
public class Request {

	private final GraphUserCallback callback;

	private Request(GraphUserCallback callback) {
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(callback);
	}

	public void executeAsync() {
		if (callback != null) {
			callback.onCompleted(null, new Response(new FacebookRequestError("Facebook is not available")));
		}
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
