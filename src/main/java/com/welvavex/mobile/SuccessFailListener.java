package com.welvavex.mobile;

/** Told once whether an operation succeeded. */
public interface SuccessFailListener {

	void success(Object successfulItem);

	void failure(Object failureItem, String details);
}
