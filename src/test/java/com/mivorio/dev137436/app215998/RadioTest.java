/*
 * Exercises the Radio10444 activity together with AudioService through an AndroidHost that hosts
 * the service; host.run() follows each UI action so that service work and its broadcasts complete
 * before the assertions. Helpers lay out the RecyclerView at a fixed size so that view holders
 * exist, read TextViews, and slice the application's recorded broadcast intents from a mark to see
 * which actions a step sent. The tests cover the playback controls and the blinking paused time,
 * the saved playlist file and its staleness, the shuffle and repeat menu kept in
 * SharedPreferences, and how a newly expanded playlist locates the playing track.
 */
package com.mivorio.dev137436.app215998;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Radio screen as a user runs it: list and controls, saved playlist, menu. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AndroidHost host = new AndroidHost(AudioService.class);
	/**
	 * The service is taken from the host once per test instance, so the tests can read its
	 * playback state, current item and playlist directly after driving the screen.
	 */
	private final AudioService service = host.service(AudioService.class);

	/**
	 * Takes the activity through its whole lifecycle to resumed, then runs the host so pending
	 * service work finishes before the caller inspects the screen.
	 */
	private Radio10444 start() {
		Radio10444 radio = Robolectric.buildActivity(Radio10444.class).setup().get();
		host.run();
		return radio;
	}

	/**
	 * Under Robolectric the RecyclerView has no size and binds no rows until it is measured and
	 * laid out; the 720-pixel width and the given height decide how many rows get view holders,
	 * and the tests rely on 1000 pixels holding all three rows.
	 */
	private RecyclerView layOut(Radio10444 radio, int height) {
		RecyclerView list = (RecyclerView)radio.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, height);
		return list;
	}

	private View row(Radio10444 radio, int position) {
		// Lays the list out again on every call, so the returned row reflects the latest adapter
		// binding.
		return layOut(radio, 1000).findViewHolderForAdapterPosition(position).itemView;
	}

	/** Exactly the current track's row is activated. */
	private void assertMarked(Radio10444 radio, int position) {
		RecyclerView list = layOut(radio, 1000);
		// Checking every position, not only the marked one, catches an activated state left behind
		// on a previous track's row.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			assertEquals(i == position, list.findViewHolderForAdapterPosition(i).itemView.isActivated());
		}
	}

	private void click(Radio10444 radio, int id) {
		radio.findViewById(id).performClick();
		host.run();
	}

	private String text(Radio10444 radio, int id) {
		return ((TextView)radio.findViewById(id)).getText().toString();
	}

	/**
	 * mark is the broadcast count taken before a step, so only intents sent after it are returned;
	 * the greedy regex strips everything up to the last dot. Example: with mark 5 and 8 recorded
	 * intents, the last three actions come back, such as "PLAYLIST_LOADED".
	 */
	private List<String> actionsSince(int mark) {
		List<String> actions = new ArrayList<String>();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent intent : sent.subList(mark, sent.size())) {
			actions.add(intent.getAction().replaceAll(".*\\.", ""));
		}
		return actions;
	}

	@Test
	public void tapPlaysAndControlsFollow() {
		Radio10444 radio = start();
		assertEquals("Mivorio Radio One", ((TextView)row(radio, 0)).getText().toString());
		assertEquals("Sample Track", ((TextView)row(radio, 2)).getText().toString());

		row(radio, 0).performClick();
		host.run();
		Intent state = null;
		// Keeps the last STATE_CHANGED broadcast in the recorded list, so the assertion sees the
		// state that followed the click rather than an earlier one.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().endsWith("STATE_CHANGED")) state = intent;
		}
		assertEquals("Playing", state.getStringExtra("com.mivorio.dev137436.app215998.extra.STATE"));
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, radio.findViewById(R.id.play).getVisibility());
		assertEquals("Mivorio Radio One", text(radio, R.id.track_title));
		assertMarked(radio, 0);
		// A state broadcast without a state changes nothing.
		app.sendBroadcast(new Intent("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
		// 3.5 seconds of looper time must read 0:03 both on the clock and on the seekbar; the
		// progress is passed through TimeFormat so both are compared as the same text.
		ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
		assertEquals("0:03", text(radio, R.id.time_current));
		assertEquals("0:03", TimeFormat.format(((SeekBar)radio.findViewById(R.id.seekbar)).getProgress()));

		click(radio, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		View time = radio.findViewById(R.id.time_current);
		// After a pause the current-time view blinks: half a second later it is invisible and
		// another half second later visible again, so each step advances exactly 500 ms.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, time.getVisibility());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, time.getVisibility());

		click(radio, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Stop resets the shown position to 0:00.
		assertEquals("0:00", text(radio, R.id.time_current));

		// Next, from Stopped, starts playing the following track at index 1, and the activated row
		// moves with it.
		click(radio, R.id.next);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Mivorio Radio Two", service.getCurrentItem().title);
		assertEquals("Mivorio Radio Two", text(radio, R.id.track_title));
		assertMarked(radio, 1);
	}

	@Test
	public void playlistFileIsSavedLoadedAndRenewedWhenStale() throws Exception {
		ActivityController<Radio10444> first = Robolectric.buildActivity(Radio10444.class).setup();
		host.run();
		File file = new File(app.getFilesDir(), "Radio10444_playlist.json");
		// useDelimiter("\\A") makes the Scanner return the whole file as a single token; the JSON
		// holds an "items" array and a "timestamp".
		JSONObject json = new JSONObject(new Scanner(file).useDelimiter("\\A").next());
		assertEquals(3, json.getJSONArray("items").length());
		assertEquals("http://localhost:8089/stream", json.getJSONArray("items").getJSONObject(0).getString("uri"));
		// Destroying the first activity before starting a second one makes the second start read
		// the saved file, which it reports with PLAYLIST_LOADED and without PLAYLIST_EXPANDED.
		first.pause().stop().destroy();
		host.run();

		int mark = shadowOf(app).getBroadcastIntents().size();
		Radio10444 second = start();
		assertTrue(actionsSince(mark).contains("PLAYLIST_LOADED"));
		assertFalse(actionsSince(mark).contains("PLAYLIST_EXPANDED"));
		assertEquals(3, ((RecyclerView)second.findViewById(R.id.recycler)).getAdapter().getItemCount());

		// The refresh item expands again.
		mark = shadowOf(app).getBroadcastIntents().size();
		second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		assertTrue(actionsSince(mark).contains("PLAYLIST_EXPANDED"));

		// A file expanded 25 hours ago is stale: it is expanded and saved again.
		long old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
		// Only the timestamp is rewritten, so the items stay intact and the age alone must make
		// the next start reject the file.
		json.put("timestamp", old);
		FileOutputStream out = new FileOutputStream(file);
		out.write(json.toString().getBytes("UTF-8"));
		out.close();
		mark = shadowOf(app).getBroadcastIntents().size();
		start();
		List<String> actions = actionsSince(mark);
		// mark plus the index within the sliced action list gives the index in the full broadcast
		// list, so the matching intent's STATUS extra can be read. Example: mark 10 and index 2
		// select intent 12.
		assertEquals("STALE", shadowOf(app).getBroadcastIntents().get(mark + actions.indexOf("PLAYLIST_NOT_LOADED"))
			.getStringExtra("com.mivorio.dev137436.app215998.PlaylistManager.extra.STATUS"));
		assertTrue(actions.contains("PLAYLIST_EXPANDED"));
		assertTrue(actions.contains("PLAYLIST_SAVED"));
		// The renewed save writes a new timestamp, so the file no longer holds the 25-hour-old
		// value.
		assertNotEquals(old, new JSONObject(new Scanner(file).useDelimiter("\\A").next()).getLong("timestamp"));
	}

	private void assertShuffleAndRepeatAll() {
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaylist().order);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void menuModesAreSavedAndApplied() {
		ActivityController<Radio10444> controller = Robolectric.buildActivity(Radio10444.class).setup();
		host.run();
		Radio10444 radio = controller.get();
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// Mode 0 is MODE_PRIVATE; the keys PLAYLIST_MODE and REPEAT_MODE hold the enum names as
		// strings.
		android.content.SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev137436.app215998.AudioActivity", 0);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertShuffleAndRepeatAll();

		// Kept through Home and back, the refresh item and the screen opened again.
		controller.pause().stop();
		host.run();
		controller.restart().start().resume();
		host.run();
		assertShuffleAndRepeatAll();
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		assertShuffleAndRepeatAll();
		controller.pause().stop().destroy();
		host.run();
		radio = start();
		assertShuffleAndRepeatAll();

		radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		// Turning shuffle off is checked through the stored "SEQUENTIAL"; on the service only the
		// repeat mode is checked here.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

		row(radio, 1).performClick();
		host.run();
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// With the list only 10 pixels high, one row is visible, so the first visible position
		// shows which row goto_current_track scrolled to: row 1, the track clicked above.
		assertEquals(1, ((LinearLayoutManager)layOut(radio, 10).getLayoutManager()).findFirstVisibleItemPosition());
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Once playback is stopped there is no current track, and the menu item answers with a
		// toast instead of scrolling.
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Takes alternating URI and title arguments, so four arguments give two items and an odd last
	 * argument is dropped by the integer division. Every item is typed STREAM and gets a null
	 * entry in the third array. The list reuses the current playlist's id.
	 */
	private Playlist listOf(String... entries) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service.getPlaylist().id, null);
		String[] files = new String[entries.length / 2], titles = new String[files.length], types = new String[files.length];
		for (int i = 0; i < files.length; ++i) {
			files[i] = entries[2 * i];
			titles[i] = entries[2 * i + 1];
			types[i] = "STREAM";
		}
		return expander.expand(files, titles, new String[files.length], types).getPlaylist();
	}

	/**
	 * Installs the list as the manager's current playlist, sends the PLAYLIST_EXPANDED broadcast
	 * and idles the main looper so the receiver has acted before the assertions; the checks below
	 * show the service then holds the new list.
	 */
	private void expanded(Playlist playlist) {
		Radio10444_PlaylistManager.setCurrentPlaylist(playlist);
		app.sendBroadcast(new Intent("com.mivorio.dev137436.app215998.Radio10444.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
		ShadowLooper.idleMainLooper();
	}

	/** syncServicePlaylist: where the playing track sits in a new list of the same id. */
	@Test
	public void newPlaylistFindsThePlayingTrack() {
		Radio10444 radio = start();
		row(radio, 1).performClick();
		host.run();
		AudioItem two = service.getCurrentItem();

		// The stored index no longer points at the track: found by equality.
		service.getPlaylist().setCurrentIndex(0);
		Playlist moved = listOf("http://localhost:8089/files/track.mp3", "Sample Track",
			"http://localhost:8089/stream", "Mivorio Radio One", two.uri, two.title);
		// Putting the very AudioItem being played at index 2 gives the new list an equal item
		// there, which the sync must find even though the stored index says 0.
		moved.items.set(2, two);
		expanded(moved);
		assertSame(moved, service.getPlaylist());
		assertEquals(2, moved.getCurrentIndex());

		// Only the URI matches, in other case.
		moved.setCurrentIndex(0);
		// An uppercased URI with another title must still match at index 0, so the match ignores
		// case and the title.
		Playlist renamed = listOf(two.uri.toUpperCase(), "Renamed", "http://localhost:8089/stream", "One");
		expanded(renamed);
		assertEquals(0, renamed.getCurrentIndex());

		// Not in the new list: the list keeps its own index.
		renamed.setCurrentIndex(1);
		Playlist other = listOf("http://localhost:8089/stream", "One", "http://localhost:8089/files/track.mp3", "Sample");
		other.setCurrentIndex(1);
		expanded(other);
		// The playing track is absent, so the list keeps its own index 1, yet the service still
		// adopts the new list.
		assertEquals(1, other.getCurrentIndex());
		assertSame(other, service.getPlaylist());
	}
}
