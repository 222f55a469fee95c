package com.welvavex.outdoors.gpsapp.weather;

/** The weather at a position at one time, as the weather service reported it. */
public class CurrentWeather {

	private final long time;
	private final double temperature;
	private final int humidity;
	private final double windSpeed;
	private final int windDirection;
	private final String conditions;

	/**
	 * @param time epoch milliseconds of the observation
	 * @param temperature degrees Celsius
	 * @param humidity relative humidity in percent
	 * @param windSpeed metres per second
	 * @param windDirection degrees from north the wind blows from
	 * @param conditions short text, e.g. "Clear"
	 */
	public CurrentWeather(long time, double temperature, int humidity, double windSpeed, int windDirection,
			String conditions) {
		this.time = time;
		this.temperature = temperature;
		this.humidity = humidity;
		this.windSpeed = windSpeed;
		this.windDirection = windDirection;
		this.conditions = conditions;
	}

	public long getTime() {
		return time;
	}

	public double getTemperature() {
		return temperature;
	}

	public int getHumidity() {
		return humidity;
	}

	public double getWindSpeed() {
		return windSpeed;
	}

	public int getWindDirection() {
		return windDirection;
	}

	public String getConditions() {
		return conditions;
	}
}
