package com.mivorio.dev137436.app215998;

public interface LoadCallback {

	/**
	 * Details may be null when the track has none.
	 */
	void onLoaded(TrackDetails details);
}
