package com.welvavex.mobile.util;

import java.util.Vector;

public class TextUtil {

	/** Splits at every occurrence of the literal delimiter; no delimiter gives one element. */
	public static Vector<String> split(String text, String delimiter) {
		Vector<String> parts = new Vector<String>();
		int start = 0;
		int index;
		while ((index = text.indexOf(delimiter, start)) >= 0) {
			parts.add(text.substring(start, index));
			start = index + delimiter.length();
		}
		parts.add(text.substring(start));
		return parts;
	}
}
