/*
 * Describes a REST call named StaticXML.PlacesXML that needs no auth token, encryption, parameters
 * or post body. It asks for XML and keeps the response as a stream that callers can read
 * afterwards.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.util.Hashtable;

public class PlacesXML extends RestAPIMethod
{
	/**
	 * Null until processData(InputStream) stores the response, and getInputStream returns whatever
	 * is held at that moment.
	 */
	InputStream is;

	public PlacesXML(RestAPISuccessFailureListener callback)
	{
		super(callback);
	}
	@Override
	protected boolean isAuthTokenRequired()
	{
		return false;
	}

	@Override
	protected boolean isEncryptionRequired()
	{
		return false;
	}

	@Override
	protected String getMethodName()
	{
		return "StaticXML.PlacesXML";
	}

	@Override
	protected Hashtable<String, String> getParameters()
	{
		return null;
	}

	@Override
	protected byte[] getPostData()
	{
		return null;
	}

	@Override
	public String getFormatString()
	{
		return "&format=xml";
	}
	
	@Override
	public InputStream getInputStream()
	{
		return is;
	}
	
	@Override
	protected boolean returnInputStream()
	{
		return true;
	}

	@Override
	protected void processData(InputStream data) throws Exception
	{
		is = data;
	}

	@Override
	protected void processData(byte[] data) throws Exception
	{}

}
