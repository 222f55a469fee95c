package com.facebook;

/** Stands in for the Facebook SDK 3.x FacebookRequestError (outside sign-in service). */
public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
