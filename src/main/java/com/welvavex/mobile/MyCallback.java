package com.welvavex.mobile;

/** Told when a long operation has finished or was cancelled. */
public interface MyCallback {

	void onComplete(Object result, boolean cancelled);
}
