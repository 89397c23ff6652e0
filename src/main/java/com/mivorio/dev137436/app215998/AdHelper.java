package com.mivorio.dev137436.app215998;

import android.app.Activity;

/**
 * Stand-in for the ad service: no ad network is in the app. It shows nothing and does nothing; the
 * ad network's subclass of InterstitialHelperBase calls pauseIfPlaying before its ad and
 * resumeIfPaused when it closes or fails, so that audio that played before the ad plays again.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void notifyAdFinished() {
	}

	public static void onActivityStopped(Activity activity) {
	}
}
