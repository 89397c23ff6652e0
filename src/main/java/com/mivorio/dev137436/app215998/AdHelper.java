package com.mivorio.dev137436.app215998;

import android.app.Activity;

/**
 * Stand-in for the ad service: no ad network is in the app. It shows nothing; it only passes on
 * the end of an ad so that audio an ad paused plays again.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void notifyAdFinished() {
		InterstitialHelperBase.resumeIfPaused();
	}

	public static void onActivityStopped(Activity activity) {
	}
}
