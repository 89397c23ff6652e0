package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is in the app, so these calls do nothing and the ad
 * layout stays empty.
 */
public final class ActivityHelper {

	private ActivityHelper() {
	}

	public static void setupAd(Activity activity, LinearLayout adLayout) {
	}

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void resume() {
	}
}
