package com.mivorio.dev137436.app215998;

public final class TimeFormat {

	private TimeFormat() {
	}

	/**
	 * Formats a position in milliseconds as m:ss, or h:mm:ss from one hour on. A negative
	 * position shows 0:00.
	 */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
		}
		return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}
}
