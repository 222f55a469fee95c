/*
 * Sends a Weather.GetCurrent call with the coordinates as "lat" and "lon". processData turns the
 * key-value reply from readValues into one CurrentWeather, which getCurrentWeather returns
 * afterwards.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;

import java.util.Hashtable;

/** The current weather at a position (degrees). */
public class GetCurrentWeather extends RestAPIMethod {

	private final double latitude;
	private final double longitude;
	private CurrentWeather currentWeather;

	public GetCurrentWeather(RestAPISuccessFailureListener listener, double latitude, double longitude) {
		super(listener);
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	protected String getMethodName() {
		return "Weather.GetCurrent";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("lat", Double.toString(latitude));
		parameters.put("lon", Double.toString(longitude));
		return parameters;
	}

	@Override
	protected void processData(byte[] data) throws Exception {
		// A missing or malformed key makes its parse throw out of processData, leaving
		// currentWeather unset.
		Hashtable<String, String> values = readValues(data);
		currentWeather = new CurrentWeather(Long.parseLong(values.get("time")),
				Double.parseDouble(values.get("temperature")), Integer.parseInt(values.get("humidity")),
				Double.parseDouble(values.get("windSpeed")), Integer.parseInt(values.get("windDirection")),
				values.get("conditions"));
	}

	/**
	 * Returns null until processData has completed.
	 */
	public CurrentWeather getCurrentWeather() {
		return currentWeather;
	}
}
