package com.mivorio.dev137436.app215998;

/**
 * When InterstitialHelperBase runs the action that waits on an interstitial ad.
 */
public enum InterstitialTiming {
	RUN_BEFORE_SHOWING,
	RUN_AFTER_SHOWING,
	RUN_ON_CLOSED,
	RUN_ON_CLOSED_OR_FAILED
}
