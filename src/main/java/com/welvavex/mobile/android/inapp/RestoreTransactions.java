package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/** Asks the billing service to send again the state of every purchase made by this account. */
class RestoreTransactions extends InAppRequest {

	private final long nonce;

	public RestoreTransactions(long nonce) {
		super(-1);
		this.nonce = nonce;
	}

	@Override
	protected long executeRequest(IMarketBillingService billingService) throws RemoteException {
		Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", nonce);
		Bundle response = billingService.sendBillingRequest(request);
		return response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
	}
}
