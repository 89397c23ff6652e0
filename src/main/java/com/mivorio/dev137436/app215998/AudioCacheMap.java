/*
 * Reads fall back to defaults for unknown paths and add nothing, while every setter creates the
 * item first through obtainItem. The public methods that touch items or the listener are
 * synchronized on the map and share its item table. write and read, and writeToParcel and CREATOR,
 * use the same field order. A listener set here hears only of status changes made through
 * setItemStatus.
 */
package com.mivorio.dev137436.app215998;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev137436.app215998.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records in memory, keyed by source URI. Cached files go to a folder in the
 * app's directory on external storage. It travels in intents as a Parcelable and is written to
 * and read from a file by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * A shared instance that starts with no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Called only from setItemStatus, while the map's lock is held.
	 */
	private Listener listener;

	public AudioCacheMap() {
	}

	// Setters create the item when it is not known yet.
	private CacheItem obtainItem(String path) {
		// Not synchronized itself: it is called from synchronized setters, or from read and
		// createFromParcel on a new map that no other thread can see yet.
		CacheItem item = items.get(path);
		if (item == null) {
			item = new CacheItem();
			items.put(path, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String path) {
		CacheItem item = items.get(path);
		// An unknown path gives CacheItem.empty() and is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		// Built from the external storage root on each call, so it follows the current storage
		// directory.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev137436.app215998/files/audio_cache").getAbsolutePath();
	}

	@Override
	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemCount(String path, int count) {
		CacheItem item = obtainItem(path);
		// With an old length of 2 and a count of 4, two statuses are copied and slots 2 and 3
		// become NONE. A smaller count cuts off the tail. The loop replaces the nulls that
		// Arrays.copyOf leaves, because write and writeToParcel call name() on every slot.
		int oldCount = item.statusAt.length;
		item.statusAt = Arrays.copyOf(item.statusAt, count);
		for (int i = oldCount; i < count; ++i) {
			item.statusAt[i] = Status.NONE;
		}
	}

	@Override
	public synchronized void setItemStatusAt(String path, int index, Status status) {
		CacheItem item = obtainItem(path);
		// An index out of range is ignored, but the item has already been created by obtainItem.
		if (index >= 0 && index < item.statusAt.length) {
			item.statusAt[index] = status;
		}
	}

	// The listener hears only of real changes.
	@Override
	public synchronized void setItemStatus(String path, Status status) {
		CacheItem item = obtainItem(path);
		// Setting the same status again changes nothing and calls no listener.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(path, status);
			}
		}
	}

	@Override
	public synchronized void setItemPath(String path, String cachedPath) {
		obtainItem(path).path = cachedPath;
	}

	@Override
	public synchronized void setItemDownloaded(String path, boolean downloaded) {
		obtainItem(path).downloaded = downloaded;
	}

	@Override
	public synchronized boolean hasItem(String path) {
		return items.containsKey(path);
	}

	@Override
	public synchronized boolean isCached(String path) {
		CacheItem item = items.get(path);
		// Only the downloaded flag counts; an item with a status but no download is not cached.
		return item != null && item.downloaded;
	}

	@Override
	public synchronized Status getItemStatus(String path) {
		CacheItem item = items.get(path);
		return item != null ? item.status : Status.NONE;
	}

	@Override
	public synchronized String getItemPath(String path) {
		CacheItem item = items.get(path);
		// An unknown path gives an empty string, not null.
		return item != null ? item.path : "";
	}

	/**
	 * The cached file's name: the URI's last segment, prefixed with the URI's hash so that equal
	 * names from different addresses do not collide.
	 */
	@Override
	public String getItemName(String path) {
		String name = Uri.parse(path).getLastPathSegment();
		return Integer.toHexString(path.hashCode()) + "_" + (name != null ? name : "");
	}

	@Override
	public String createItemPath(String path) {
		return new File(getCachePath(), getItemName(path)).getAbsolutePath();
	}

	/**
	 * Layout: an item count, then for each item its key, cached path, downloaded flag, status
	 * name, statusAt length and each slot's status name; read must take them in the same order.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.statusAt.length);
			for (Status status : item.statusAt) {
				out.writeUTF(status.name());
			}
		}
	}

	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// The count is read once, before the first item.
		for (int i = 0, count = in.readInt(); i < count; ++i) {
			CacheItem item = map.obtainItem(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			// An unknown status name makes Status.valueOf throw IllegalArgumentException, which
			// AudioCacheLoader reports as an error.
			item.status = Status.valueOf(in.readUTF());
			item.statusAt = new Status[in.readInt()];
			for (int j = 0; j < item.statusAt.length; ++j) {
				item.statusAt[j] = Status.valueOf(in.readUTF());
			}
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			// Written as 1 or 0; createFromParcel treats any nonzero value as true.
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.statusAt.length);
			for (Status status : item.statusAt) {
				out.writeString(status.name());
			}
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = 0, count = in.readInt(); i < count; ++i) {
				CacheItem item = map.obtainItem(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				item.status = Status.valueOf(in.readString());
				item.statusAt = new Status[in.readInt()];
				for (int j = 0; j < item.statusAt.length; ++j) {
					item.statusAt[j] = Status.valueOf(in.readString());
				}
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
