package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/** The server refused an email address that is not well formed. */
public class EmailAddressFormatException extends WelvavexException {

	private static final long serialVersionUID = 1L;

	public EmailAddressFormatException(String message) {
		super(message);
	}
}
