package com.facebook;

/** Stands in for the Facebook SDK 3.x SessionState (outside sign-in service). */
public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
