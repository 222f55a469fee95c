package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/** Asks whether the billing service takes in-app purchases; the answer goes to inAppSupported. */
class CheckSupported extends InAppRequest {

	public CheckSupported() {
		super(-1);
	}

	@Override
	protected long executeRequest(IMarketBillingService billingService) throws RemoteException {
		Bundle response = billingService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
		InAppManager.getCurrent().inAppSupported(response.getInt("RESPONSE_CODE") == ResponseCode.RESULT_OK.ordinal());
		return BILLING_RESPONSE_INVALID_REQUEST_ID;
	}

	/** The answer was reported as supported or not; it is no error. */
	@Override
	protected void responseCodeReceived(ResponseCode responseCode) {
	}
}
