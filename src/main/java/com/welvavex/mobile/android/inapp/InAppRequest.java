package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/** One request to the billing service, run by InAppService. */
abstract class InAppRequest {

	/** The request id of a request the service did not take. */
	protected static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/** The app's package, sent with every request. */
	static String packageName;

	/** The id of the start that made the request, -1 for none. */
	protected final int startId;

	public InAppRequest(int startId) {
		this.startId = startId;
	}

	protected Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", packageName);
		return request;
	}

	/** Sends the request; returns the service's request id, or BILLING_RESPONSE_INVALID_REQUEST_ID. */
	protected abstract long executeRequest(IMarketBillingService billingService) throws RemoteException;

	/** The service's answer code; anything but RESULT_OK is an error. */
	protected void responseCodeReceived(ResponseCode responseCode) {
		if (responseCode != ResponseCode.RESULT_OK) {
			InAppManager.getCurrent().apiError(responseCode.name());
		}
	}
}
