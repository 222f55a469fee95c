package com.welvavex.mobile.ui.resources;

import java.util.Hashtable;

/**
 * Texts shared with the platform-independent code, registered by key. An unknown key reads as
 * "#key#".
 */
public class ResourceManager {

	private static final Hashtable<String, String> resources = new Hashtable<String, String>();

	public static void addResource(String key, String value) {
		resources.put(key, value);
	}

	public static String getString(String key) {
		String value = resources.get(key);
		return value == null ? "#" + key + "#" : value;
	}
}
