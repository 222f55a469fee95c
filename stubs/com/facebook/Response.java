package com.facebook;

/** Stands in for the Facebook SDK 3.x Response (outside sign-in service). */
public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
