package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/** Activates the maps of an SD card by its activation code; the server's refusal is its message. */
public class ActivateSDCard extends RestAPIMethod {

	private String sdCode;

	public ActivateSDCard(RestAPISuccessFailureListener listener, String sdCode) {
		super(listener);
		this.sdCode = sdCode;
	}

	public void setSdCode(String sdCode) {
		this.sdCode = sdCode;
	}

	@Override
	protected String getMethodName() {
		return "InApp.ActivateSDCard";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		if (sdCode != null) {
			parameters.put("code", sdCode);
		}
		return parameters;
	}
}
