/*
 * Exercises Radio10444_PlaylistManager's SAVE, LOAD and CANCEL intents through AndroidHost, with
 * one file name for all. save writes a one-item playlist whose timestamp is set back by a chosen
 * age, and load asks for it with a maximum age and reduces the last broadcast to a short outcome
 * string.
 */
package com.mivorio.dev137436.app215998;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Radio10444_PlaylistManager's LOAD: the age rule and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final long HOUR = 60 * 60 * 1000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost();

	private void save(long age) {
		Playlist playlist = new Playlist.PlaylistExpander("radio", "Radio").expand(new String[] { "http://localhost:8089/stream" },
			new String[] { "One" }, new String[] { "" }, new String[] { "STREAM" }).getPlaylist();
		// A negative age puts the timestamp in the future.
		playlist.timestamp = System.currentTimeMillis() - age;
		Radio10444_PlaylistManager.setCurrentPlaylist(playlist);
		app.startService(intent("SAVE"));
		host.run();
	}

	private Intent intent(String action) {
		Intent intent = new Intent("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.action." + action, null, app, Radio10444_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.FILENAME", "Radio10444_playlist.json");
		return intent;
	}

	/** The last broadcast: its action's last word and, when not loaded, the status. */
	private String outcome() {
		// Keeps the text after the action's last dot, such as PLAYLIST_NOT_LOADED, and appends the
		// status extra when one is set.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		String status = last.getStringExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.STATUS");
		return last.getAction().replaceAll(".*\\.", "") + (status != null ? " " + status : "");
	}

	private String load(long maxAge) {
		Intent intent = intent("LOAD");
		intent.putExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		app.startService(intent);
		host.run();
		return outcome();
	}

	@Test
	public void savedPlaylistIsStaleAfterADayOrFromTheFuture() {
		// With nothing saved yet the status is NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(24 * HOUR));
		// 23 hours old against a 24-hour limit loads; 25 hours is STALE, yet a limit of 0 still
		// loads it.
		save(23 * HOUR);
		assertEquals("PLAYLIST_LOADED", load(24 * HOUR));
		assertEquals("One", Radio10444_PlaylistManager.getCurrentPlaylist().getItem(0).title);
		save(25 * HOUR);
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(24 * HOUR));
		assertEquals("PLAYLIST_LOADED", load(0));
		// A timestamp an hour ahead of now also counts as stale.
		save(-HOUR);
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(24 * HOUR));
	}

	@Test
	public void cancelStopsALoad() {
		save(0);
		// LOAD and CANCEL are both handed over before the worker looper is idled, so the load
		// meets the cancel; the status is also kept where readStatus finds it.
		host.deliver(intent("LOAD"));
		Radio10444_PlaylistManager manager = (Radio10444_PlaylistManager)host.deliver(intent("CANCEL"));
		shadowOf((Looper)ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
		assertEquals("ERROR CANCELLED_LOADING", outcome());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio10444_PlaylistManager.readStatus(app));
	}
}
