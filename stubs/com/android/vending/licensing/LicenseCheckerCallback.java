package com.android.vending.licensing;

/** Stands in for the licence library's callback (an outside service); reasons are Policy values. */
public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
