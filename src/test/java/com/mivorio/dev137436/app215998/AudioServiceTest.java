/*
 * Drives AudioService and SoundboardService through started intents and checks the broadcasts,
 * notification text, audio focus request and playback state that follow. Each command goes through
 * send, which AndroidHost delivers at once, so every assertion after send sees the finished
 * command. The host keeps one live instance per service class, so the object from host.service is
 * the one that gets every intent. Media time comes from the main looper's clock and the one-minute
 * length AndroidHost gives each http track.
 */
package com.mivorio.dev137436.app215998;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService by its intents, SoundboardService, and what follows the end of a track. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so every test starts with an empty host and fresh
	 * services.
	 */
	private final AndroidHost host = new AndroidHost();

	/**
	 * Expands the four parallel resource arrays (files, titles, descriptions, types) into one
	 * playlist; the tests need at least three entries, with index 2 the last.
	 */
	private Playlist radioPlaylist() {
		return new Playlist.PlaylistExpander("radio", "Radio").expand(
			app.getResources().getStringArray(R.array.Radio10444_track_files),
			app.getResources().getStringArray(R.array.Radio10444_track_titles),
			app.getResources().getStringArray(R.array.Radio10444_track_descriptions),
			app.getResources().getStringArray(R.array.Radio10444_track_types)).getPlaylist();
	}

	/**
	 * Adds the int extra only when a name is given, and returns once the host has run the command
	 * and everything it queued.
	 */
	private Intent send(Class<?> service, String action, String extra, int value) {
		Intent intent = new Intent("com.mivorio.dev137436.app215998." + action, null, app, service);
		if (extra != null) {
			intent.putExtra("com.mivorio.dev137436.app215998.extra." + extra, value);
		}
		app.startService(intent);
		host.run();
		return intent;
	}

	/**
	 * Walks the recorded broadcasts from newest to oldest, so the latest one of that action wins;
	 * null when none was sent.
	 */
	private Intent lastBroadcast(String name) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; --i) {
			if (sent.get(i).getAction().equals("com.mivorio.dev137436.app215998.broadcast." + name)) {
				return sent.get(i);
			}
		}
		return null;
	}

	/**
	 * Reads the content text of the notification the service last passed to startForeground.
	 */
	private String notificationText(AudioService service) {
		return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString();
	}

	@Test
	public void audioServiceTakesItsIntents() {
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(radioPlaylist());
		// START with player type 3 leaves the service stopped; the type shows up later in the
		// state broadcast.
		send(AudioService.class, "audio.action.START", "PLAYER_TYPE", 3);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		// PLAY of index 1 must announce state, item, now-playing text and track change, put the
		// title in the notification and request audio focus.
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 1);
		Intent state = lastBroadcast("STATE_CHANGED");
		assertEquals("Playing", state.getStringExtra("com.mivorio.dev137436.app215998.extra.STATE"));
		assertEquals(3, state.getIntExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", 0));
		assertEquals("Mivorio Radio Two", ((AudioItem)state.getParcelableExtra("com.mivorio.dev137436.app215998.extra.CURRENT_ITEM")).title);
		assertEquals("Mivorio Radio Two", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.mivorio.dev137436.app215998.extra.NOW_PLAYING_TEXT"));
		assertNotNull(lastBroadcast("TRACK_CHANGED"));
		assertEquals("Mivorio Radio Two", notificationText(service));
		assertNotNull(shadowOf((AudioManager)app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
		// After 2.5 s of looper time the latest position broadcast reads 2000, not 2500, so these
		// broadcasts trail the player.
		ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
		assertEquals(2000, lastBroadcast("POSITION_CHANGED").getIntExtra("com.mivorio.dev137436.app215998.extra.SEEK_POSITION", -1));

		send(AudioService.class, "audio.action.PAUSE", null, 0);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		send(AudioService.class, "audio.action.PAUSE_IF_PLAYING", null, 0);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		// PLAY_IF_PAUSED carries the current item; it resumes at 2500 ms, where the pause left
		// off, instead of restarting.
		Intent resume = new Intent("com.mivorio.dev137436.app215998.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
		resume.putExtra("com.mivorio.dev137436.app215998.extra.AUDIO_ITEM", service.getCurrentItem());
		app.startService(resume);
		host.run();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(2500, service.getPosition());

		// NEXT from index 1 moves to the following item and PREV returns to it.
		send(AudioService.class, "audio.action.NEXT", null, 0);
		assertEquals("Sample Track", service.getCurrentItem().title);
		send(AudioService.class, "audio.action.PREV", null, 0);
		assertEquals("Mivorio Radio Two", service.getCurrentItem().title);
		send(AudioService.class, "audio.action.STOP", null, 0);
		assertEquals("Stopped", lastBroadcast("STATE_CHANGED").getStringExtra("com.mivorio.dev137436.app215998.extra.STATE"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A station that cannot be reached.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/stream"), new IOException("unreachable"));
		// With the first station's URL set to fail on prepare, PLAY of index 0 ends in an ERROR
		// broadcast naming its title and a stopped service.
		send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 0);
		assertEquals("Unable to play Mivorio Radio One", lastBroadcast("ERROR").getStringExtra("com.mivorio.dev137436.app215998.extra.ERROR_MESSAGE"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void soundboardRestartsAPlayingSound() {
		SoundboardService service = host.service(SoundboardService.class);
		Playlist.PlaylistExpander sounds = new Playlist.PlaylistExpander("sounds", null);
		service.setPlaylist(sounds.expand(new String[] { "http://localhost:8089/files/track.mp3" }, new String[] { "Bell" },
			new String[] { "" }, new String[] { "FILE" }).getPlaylist());
		send(SoundboardService.class, "soundboard.action.PLAY", null, 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		// The soundboard's notification text is the title followed by (playing).
		assertEquals("Bell (playing)", notificationText(service));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(5000, service.getPosition());

		// A second PLAY while playing restarts the sound from 0 rather than pausing it.
		send(SoundboardService.class, "soundboard.action.PLAY", null, 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(0, service.getPosition());
		send(SoundboardService.class, "soundboard.action.STOP", null, 0);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	/** The end of the last track: OFF stops, ALL_TRACKS wraps to the first, ONE_TRACK plays it again. */
	@Test
	public void repeatModeDecidesWhatFollowsTheLastTrack() {
		AudioService service = host.service(AudioService.class);
		Playlist playlist = radioPlaylist();
		service.setPlaylist(playlist);
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK };
		// Expected index once the last track ends, paired with modes: OFF stays on 2, ALL_TRACKS
		// wraps to 0, ONE_TRACK replays 2.
		int[] next = { 2, 0, 2 };
		for (int i = 0; i < modes.length; ++i) {
			service.setRepeatMode(modes[i]);
			send(AudioService.class, "audio.action.PLAY", "TRACK_INDEX", 2);
			// 61 s runs past the 60 s track length, so the end of the track has been handled.
			ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
			assertEquals(modes[i].name(), next[i], playlist.getCurrentIndex());
			assertEquals(modes[i].name(), i == 0 ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing, service.getPlaybackState());
			// Stopping between modes makes each round start from the same state.
			send(AudioService.class, "audio.action.STOP", null, 0);
		}
	}
}
