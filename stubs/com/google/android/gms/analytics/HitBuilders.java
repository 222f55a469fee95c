package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stands in for Google Analytics' HitBuilders (an outside service): builds the hit as a plain map. */
public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		public Map<String, String> build() {
			return hit;
		}
	}
}
