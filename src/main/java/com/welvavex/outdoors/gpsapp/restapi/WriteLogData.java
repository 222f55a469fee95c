/*
 * Sends the log XML as the raw request body, encoded as UTF-8, instead of as named parameters.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.nio.charset.StandardCharsets;

/** Uploads stored logs as the <logs> XML document that ExceptionHandler writes. */
public class WriteLogData extends RestAPIMethod {

	/**
	 * Kept as given and turned into bytes only when the body is requested.
	 */
	private final String logXml;

	public WriteLogData(RestAPISuccessFailureListener listener, String logXml) {
		super(listener);
		this.logXml = logXml;
	}

	@Override
	protected String getMethodName() {
		return "Log.Write";
	}

	@Override
	protected byte[] getPostData() {
		// Throws NullPointerException if the object was constructed with a null logXml.
		return logXml.getBytes(StandardCharsets.UTF_8);
	}
}
