package com.welvavex.mobile.geodetic;

/** A coordinate text that does not match its format. */
public class IllegalCoordinateFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalCoordinateFormatException(String message) {
		super(message);
	}
}
