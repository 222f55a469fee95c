package com.welvavex.mobile.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A moment in time (milliseconds since the epoch) with the texts the screens show. */
public class DateTime {

	private final long time;

	public DateTime() {
		this(System.currentTimeMillis());
	}

	public DateTime(long time) {
		this.time = time;
	}

	private String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	public String getDateOnlyString() {
		return format("MMM d, yyyy");
	}

	public String getDate(boolean longFormat) {
		return format(longFormat ? "MMMM d, yyyy" : "MM/dd/yyyy");
	}

	public String getThisTimeOfDay(boolean withSeconds) {
		return format(withSeconds ? "h:mm:ss a" : "h:mm a");
	}

	public String getDateStringForFileNameUse() {
		return format("yyyy-MM-dd_HH-mm-ss");
	}

	/** Now, as epoch milliseconds shifted by the local zone's offset. */
	public static long getCurrentTimeInLocalTimeZone() {
		long now = System.currentTimeMillis();
		return now + TimeZone.getDefault().getOffset(now);
	}

	public static long daysToMilliseconds(int days) {
		return days * 24L * 60 * 60 * 1000;
	}

	/** e.g. "2 days 3 hours 5 minutes" for a span of milliseconds. */
	public static String getDaysHoursMinutesString(long milliseconds) {
		long minutes = milliseconds / 60000;
		long days = minutes / (24 * 60);
		long hours = (minutes / 60) % 24;
		minutes %= 60;
		StringBuilder text = new StringBuilder();
		if (days > 0) {
			text.append(days).append(days == 1 ? " day " : " days ");
		}
		if (days > 0 || hours > 0) {
			text.append(hours).append(hours == 1 ? " hour " : " hours ");
		}
		text.append(minutes).append(minutes == 1 ? " minute" : " minutes");
		return text.toString();
	}

	/** Time of day, hours:minutes. */
	public static String getTimeString(long time) {
		return new DateTime(time).format("H:mm");
	}
}
