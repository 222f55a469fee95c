package com.welvavex.mobile.network.restapi;

/** Told how a call of the web service ended; called on the thread that ran the call. */
public interface RestAPISuccessFailureListener {

	void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod);

	void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e);
}
