package com.welvavex.mobile;

/** An error whose message can be shown to the user. */
public class WelvavexException extends Exception {

	private static final long serialVersionUID = 1L;

	public WelvavexException(String message) {
		super(message);
	}
}
