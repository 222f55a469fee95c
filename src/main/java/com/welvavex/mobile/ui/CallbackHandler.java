package com.welvavex.mobile.ui;

/**
 * Receives the result of a request: the object asked for, or a WelvavexException when it failed.
 * requestType names the request.
 */
public interface CallbackHandler {

	boolean callbackAction(Object object, String requestType);
}
