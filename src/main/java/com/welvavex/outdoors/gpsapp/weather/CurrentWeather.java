// started by storage helper: the trip store keeps these values per trip; the weather issue completes the class
package com.welvavex.outdoors.gpsapp.weather;

/** The weather observed at a place and time. */
public class CurrentWeather {

	/** Degrees Celsius. */
	private double temperature;
	private String conditions;
	/** Kilometres per hour. */
	private double windSpeed;
	private String windDirection;
	/** Percent. */
	private int humidity;
	/** Milliseconds since the epoch. */
	private long observationTime;

	public CurrentWeather(double temperature, String conditions, double windSpeed, String windDirection, int humidity,
			long observationTime) {
		this.temperature = temperature;
		this.conditions = conditions;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.humidity = humidity;
		this.observationTime = observationTime;
	}

	public double getTemperature() {
		return temperature;
	}

	public String getConditions() {
		return conditions;
	}

	public double getWindSpeed() {
		return windSpeed;
	}

	public String getWindDirection() {
		return windDirection;
	}

	public int getHumidity() {
		return humidity;
	}

	public long getObservationTime() {
		return observationTime;
	}
}
