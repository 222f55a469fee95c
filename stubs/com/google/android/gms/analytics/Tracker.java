package com.google.android.gms.analytics;

import java.util.Map;

/** Stands in for Google Analytics' Tracker (an outside service): hits are dropped. */
public class Tracker {

	public void send(Map<String, String> hit) {
	}
}
