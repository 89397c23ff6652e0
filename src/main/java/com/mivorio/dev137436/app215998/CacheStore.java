/*
 * Declares the cache record operations, each keyed by the item's source path, plus one listener
 * hook for status changes; an item keeps its own status and cached file path beside its per-index
 * statuses.
 */
package com.mivorio.dev137436.app215998;

import com.mivorio.dev137436.app215998.CacheItem.Status;

/**
 * Cache records keyed by the source path (URI) of each item.
 */
public interface CacheStore {

	interface Listener {
		void onStatusChanged(String path, Status status);
	}

	CacheItem getItem(String path);

	String getCachePath();

	void setListener(Listener listener);

	/**
	 * Sets how many per-index statuses the item holds, the range that setItemStatusAt's index
	 * refers to.
	 */
	void setItemCount(String path, int count);

	void setItemStatusAt(String path, int index, Status status);

	void setItemStatus(String path, Status status);

	void setItemPath(String path, String cachedPath);

	void setItemDownloaded(String path, boolean downloaded);

	boolean hasItem(String path);

	boolean isCached(String path);

	Status getItemStatus(String path);

	String getItemPath(String path);

	String getItemName(String path);

	String createItemPath(String path);
}
