package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stands in for the Market's in-app billing service (interface IMarketBillingService of billing
 * API version 2), which can't be had here. It answers every request with
 * RESULT_BILLING_UNAVAILABLE (3) and no PURCHASE_INTENT or REQUEST_ID: nothing is ever paid for.
 */
public interface IMarketBillingService {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub {
		/** The service behind a bound binder. */
		public static IMarketBillingService asInterface(IBinder binder) {
			return request -> {
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 3);
				return response;
			};
		}
	}
}
