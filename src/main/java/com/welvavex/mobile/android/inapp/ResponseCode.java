package com.welvavex.mobile.android.inapp;

/** The billing service's answer codes (RESPONSE_CODE), in the order of their numbers. */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	/** The code with this number; RESULT_ERROR for an unknown one. */
	public static ResponseCode valueOf(int index) {
		ResponseCode[] values = values();
		return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
	}
}
