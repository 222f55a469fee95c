package com.android.vending.licensing;

import android.content.Context;

/**
 * Stands in for the licence library's checker (an outside licence server). It always refuses:
 * every check answers dontAllow(NOT_LICENSED), whatever the policy, key or settings.
 */
public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
