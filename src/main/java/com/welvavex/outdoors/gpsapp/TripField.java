package com.welvavex.outdoors.gpsapp;

/**
 * One trip statistic shown on the computer screen: an id, a name, its current value as text and
 * the unit that goes with that value. Real-time fields only mean something while recording.
 */
public class TripField {

	/** The value of a field that has nothing to show. */
	public static final String BLANK = "----";

	private final int id;
	private final String name;
	private final String shortName;
	private final boolean realTime;
	private volatile String value = BLANK;
	private volatile String unitLabel = "";

	public TripField(int id, String name, String shortName, boolean realTime) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.realTime = realTime;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public boolean isRealTime() {
		return realTime;
	}

	public String getValue() {
		return value;
	}

	/** Sets a value that carries its unit, if any, in the text. */
	public void setValue(String value) {
		setValue(value, "");
	}

	public synchronized void setValue(String value, String unitLabel) {
		this.value = value;
		this.unitLabel = unitLabel;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	/** The label of the field in choice lists. */
	public String toString() {
		return name;
	}
}
