package com.mivorio.dev137436.app215998;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position, a playback order and a repeat mode. The id
 * names the list: two playlists with the same id are the same list, whatever object holds it.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaybackOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum PlaylistTrigger {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL,
		COMPLETED
	}

	private static Random random = new Random();

	public String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String link;
	public String className;
	public String folder;
	public PlaylistTrigger trigger;
	public PlaybackOrder initialOrder = PlaybackOrder.SEQUENTIAL;
	public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long timestamp;
	public List<AudioItem> items;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	Playlist(PlaylistExpander expander) {
		id = expander.id;
		title = expander.title;
		description = expander.description;
		artwork = expander.artwork;
		author = expander.author;
		link = expander.link;
		className = expander.className;
		trigger = expander.trigger;
		initialOrder = expander.initialOrder;
		order = expander.initialOrder;
		repeatMode = expander.repeatMode;
		timestamp = expander.timestamp;
		items = expander.items;
	}

	/** A playlist read back from the file the loader has loaded. */
	Playlist(PlaylistLoader loader, Context context) {
		JSONObject json = loader.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		description = json.optString("description", null);
		artwork = json.optString("artwork", null);
		author = json.optString("author", null);
		link = json.optString("link", null);
		className = json.optString("className", null);
		folder = json.optString("folder", null);
		if (json.has("trigger")) {
			trigger = PlaylistTrigger.valueOf(json.optString("trigger"));
		}
		initialOrder = PlaybackOrder.valueOf(json.optString("initialOrder", PlaybackOrder.SEQUENTIAL.name()));
		order = PlaybackOrder.valueOf(json.optString("order", PlaybackOrder.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		timestamp = loader.timestamp;
		currentIndex = json.optInt("currentIndex", -1);
		JSONArray array = json.optJSONArray("items");
		if (array != null) {
			items = new ArrayList<AudioItem>(array.length());
			for (int i = 0; i < array.length(); ++i) {
				JSONObject item = array.optJSONObject(i);
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.file = item.optString("uri", null);
				builder.title = item.optString("title", null);
				builder.description = item.optString("description", null);
				builder.type = AudioItem.Type.valueOf(item.optString("type", AudioItem.Type.FILE.name()));
				items.add(builder.build());
			}
		}
	}

	/**
	 * Whether the screen keeps its playlist in a saved file, which needs app-private storage. The
	 * file itself may not exist yet: loading then reports NOT_FOUND and the list is expanded and
	 * saved.
	 */
	public static boolean hasSavedPlaylist(Context context) {
		return context.getFilesDir() != null;
	}

	/** Starts a new shuffle sequence. */
	public static void reset() {
		random = new Random();
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean canPlayAt(int index) {
		String uri = getItemUri(index);
		return uri != null && uri.length() > 0;
	}

	public boolean matches(Playlist other) {
		return other != null && ObjectUtil.equal(id, other.id);
	}

	/** Steps back one track, from the first to the last. */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		currentIndex = currentIndex > 0 ? currentIndex - 1 : size() - 1;
		return true;
	}

	/**
	 * Moves to the next track and tells whether there is one. A finished track repeats under
	 * ONE_TRACK; shuffle picks another track at random; in order, the end of the list wraps to
	 * the first track on a manual step or under ALL_TRACKS, and otherwise ends the list.
	 */
	public boolean advance(AdvanceReason reason) {
		int count = size();
		if (count == 0) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (order == PlaybackOrder.SHUFFLE && count > 1) {
			int next;
			do {
				next = random.nextInt(count);
			} while (next == currentIndex);
			currentIndex = next;
			return true;
		}
		if (currentIndex + 1 < count) {
			++currentIndex;
			return true;
		}
		if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from the resource arrays of files, titles, descriptions and track types
	 * (AudioItem.Type names). The state can be cancelled from another thread.
	 */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING,
			RUNNING,
			DONE,
			ERROR,
			CANCELLED
		}

		public String id;
		public String title;
		public String description;
		public String artwork;
		public String author;
		public String link;
		public String className;
		public PlaylistTrigger trigger;
		public PlaybackOrder initialOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public long timestamp;
		public List<AudioItem> items;
		public volatile ExpandState expandState = ExpandState.PENDING;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Playlist build() {
			return new Playlist(this);
		}

		/**
		 * The four arrays must all be there with the same length, or the state is ERROR. A
		 * cancel stops the loop and leaves the state CANCELLED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			expandState = ExpandState.RUNNING;
			if (files == null || titles == null || descriptions == null || types == null
				|| files.length != titles.length || files.length != descriptions.length || files.length != types.length)
			{
				expandState = ExpandState.ERROR;
				return this;
			}
			items = new ArrayList<AudioItem>(files.length);
			for (int i = 0; i < files.length; ++i) {
				if (isCancelled()) {
					return this;
				}
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.file = files[i];
				builder.title = titles[i];
				builder.description = descriptions[i];
				builder.type = AudioItem.Type.valueOf(types[i]);
				items.add(builder.build());
			}
			timestamp = System.currentTimeMillis();
			if (!isCancelled()) {
				expandState = ExpandState.DONE;
			}
			return this;
		}

		/** The expanded playlist, or null unless expansion is DONE. */
		public Playlist getPlaylist() {
			return expandState == ExpandState.DONE ? build() : null;
		}

		public void cancel() {
			expandState = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return expandState == ExpandState.CANCELLED;
		}
	}

	/**
	 * Reads and writes a playlist file: a JSON object with the playlist's fields, its items and
	 * the timestamp of its expansion. The state can be cancelled from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoadState {
			PENDING,
			RUNNING,
			DONE,
			ERROR,
			CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;
		private JSONObject json;
		private final Playlist playlist;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** Throws FileNotFoundException when the file is missing, IOException when it is unreadable or not a playlist. */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoadState.ERROR;
				throw new IOException(e);
			}
			state = LoadState.DONE;
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", playlist.timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("author", playlist.author);
				json.put("link", playlist.link);
				json.put("className", playlist.className);
				json.put("folder", playlist.folder);
				if (playlist.trigger != null) {
					json.put("trigger", playlist.trigger.name());
				}
				json.put("initialOrder", playlist.initialOrder.name());
				json.put("order", playlist.order.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); ++i) {
					AudioItem item = playlist.getItem(i);
					JSONObject object = new JSONObject();
					object.put("uri", item.uri);
					object.put("title", item.title);
					object.put("description", item.description);
					object.put("type", item.source.name());
					array.put(object);
				}
				json.put("items", array);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
