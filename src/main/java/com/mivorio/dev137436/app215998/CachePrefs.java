package com.mivorio.dev137436.app215998;

/**
 * Audio cache settings. No screen of the app changes them, so they keep their defaults.
 */
public class CachePrefs {

	static boolean autoDownload = false;

	public static boolean isAutoDownload() {
		return autoDownload;
	}
}
