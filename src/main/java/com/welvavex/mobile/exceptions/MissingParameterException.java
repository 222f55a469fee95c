package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

/** The server missed a value the request must carry. */
public class MissingParameterException extends WelvavexException {

	private static final long serialVersionUID = 1L;

	public MissingParameterException(String message) {
		super(message);
	}
}
