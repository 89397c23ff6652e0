package com.mivorio.dev137436.app215998;

/**
 * One entry of the audio cache: its download state, the path of its cached file and one status
 * per index (as many as the item's count).
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean downloaded;
	public Status status = Status.NONE;
	String path = "";
	Status[] statusAt = new Status[0];

	public static CacheItem empty() {
		return new CacheItem();
	}
}
