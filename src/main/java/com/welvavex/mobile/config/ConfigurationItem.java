/*
 * Each subclass keeps a typed value, and each set writes it as text under key through store. load
 * feeds a stored text back through setStringValue, so every type parses the form its own toString
 * writes.
 */
package com.welvavex.mobile.config;

import android.content.SharedPreferences;

/**
 * One setting of the application, kept in memory and written through to the shared preferences
 * once ConfigurationManager is bound to a context. Items are compared by identity.
 */
public abstract class ConfigurationItem {

	protected final String key;

	protected ConfigurationItem(String key) {
		this.key = key;
	}

	/** Sets the value from its text, as a preference screen gives it. */
	public abstract void setStringValue(String value);

	/** The value as text ("true"/"false" for switches). */
	public abstract String toString();

	void load(SharedPreferences prefs) {
		// A missing key keeps the default. A loaded value goes through set and so through store,
		// which writes it back again.
		if (prefs.contains(key)) {
			setStringValue(prefs.getString(key, null));
		}
	}

	protected void store() {
		// While preferences is null, values live only in memory. commit writes at once on the
		// calling thread.
		SharedPreferences prefs = ConfigurationManager.preferences;
		if (prefs != null) {
			prefs.edit().putString(key, toString()).commit();
		}
	}

	public static class Text extends ConfigurationItem {
		private String value;

		public Text(String key, String defaultValue) {
			super(key);
			value = defaultValue;
		}

		public String get() {
			return value;
		}

		public void set(String value) {
			this.value = value;
			store();
		}

		public void setStringValue(String value) {
			set(value);
		}

		public String toString() {
			return value;
		}
	}

	public static class Number extends ConfigurationItem {
		private long value;

		public Number(String key, long defaultValue) {
			super(key);
			value = defaultValue;
		}

		public long get() {
			return value;
		}

		public void set(long value) {
			this.value = value;
			store();
		}

		/**
		 * Text that is not a whole number throws NumberFormatException, which load passes on to
		 * its caller.
		 */
		public void setStringValue(String value) {
			set(Long.parseLong(value.trim()));
		}

		public String toString() {
			return Long.toString(value);
		}
	}

	public static class Decimal extends ConfigurationItem {
		private double value;

		public Decimal(String key, double defaultValue) {
			super(key);
			value = defaultValue;
		}

		public double getDouble() {
			return value;
		}

		public void set(double value) {
			this.value = value;
			store();
		}

		public void setStringValue(String value) {
			set(Double.parseDouble(value.trim()));
		}

		/**
		 * Double.toString gives text such as "2.5", which setStringValue parses back.
		 */
		public String toString() {
			return Double.toString(value);
		}
	}

	public static class Switch extends ConfigurationItem {
		private boolean value;

		public Switch(String key, boolean defaultValue) {
			super(key);
			value = defaultValue;
		}

		public boolean get() {
			return value;
		}

		public void set(boolean value) {
			this.value = value;
			store();
		}

		/**
		 * Boolean.parseBoolean never throws: any text other than "true", in any case, becomes
		 * false.
		 */
		public void setStringValue(String value) {
			set(Boolean.parseBoolean(value));
		}

		public String toString() {
			return Boolean.toString(value);
		}
	}
}
