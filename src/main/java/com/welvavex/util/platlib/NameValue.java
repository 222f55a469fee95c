package com.welvavex.util.platlib;

/** A label and its value (which may be null) for a row of a table. */
public class NameValue {

	private final String name;
	private final String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
