/*
 * Binds to the billing service when setContext is called. Requests made while bound but not yet
 * connected wait in a queue, and requests made while unbound throw. run gives each request a
 * wrapper that records the service's reply bundle. After the request returns, the reply's
 * RESPONSE_CODE is turned into a ResponseCode and handed back to that request. unbind drops the
 * binding, the service and any queued requests.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.Vector;

/**
 * The connection to the Market's billing service. Requests made before the service is bound wait
 * and run once it is; each request then hears the answer code of what it sent.
 */
public class InAppService {

	private static final SecureRandom random = new SecureRandom();

	private Context context;
	private boolean bound;
	private IMarketBillingService service;
	private final Vector<InAppRequest> waiting = new Vector<InAppRequest>();

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IMarketBillingService.Stub.asInterface(binder);
			// Queued requests run in order once connected. A remote failure is printed and the
			// remaining requests still run, then the queue is emptied.
			for (InAppRequest request : waiting) {
				try {
					run(request);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			waiting.clear();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public void setContext(Context context) {
		this.context = context;
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void unbind() {
		if (bound) {
			context.unbindService(connection);
		}
		bound = false;
		service = null;
		waiting.clear();
	}

	public void executeRequest(InAppRequest request) throws RemoteException {
		if (service != null) {
			run(request);
		} else if (bound) {
			waiting.add(request);
		} else {
			throw new RemoteException("The billing service is not available.");
		}
	}

	private void run(InAppRequest request) throws RemoteException {
		// A one-element array lets the anonymous wrapper store the reply for the code after it.
		final Bundle[] response = new Bundle[1];
		request.executeRequest(new IMarketBillingService() {
			public Bundle sendBillingRequest(Bundle sent) throws RemoteException {
				return response[0] = service.sendBillingRequest(sent);
			}
		});
		// A request that never called sendBillingRequest gets no answer code.
		if (response[0] != null) {
			request.responseCodeReceived(ResponseCode.valueOf(response[0].getInt("RESPONSE_CODE")));
		}
	}

	public static long generateNonce() {
		return random.nextLong();
	}
}
