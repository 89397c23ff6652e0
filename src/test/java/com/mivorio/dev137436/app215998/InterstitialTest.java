/*
 * Runs InterstitialHelperBase's show-and-close flow with a subclass that is always ready and logs
 * each show and pending action in a shared list. The log order, with a bar marking the close,
 * shows when each InterstitialTiming runs the action. A successful show pauses AudioService
 * through pauseIfPlaying, and close calls resumeIfPaused, so each run also checks that audio ends
 * as it was before the ad.
 */
package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The interstitial flow through a subclass playing the ad network's part. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> log = new ArrayList<String>();
	private final AndroidHost host = new AndroidHost();
	/**
	 * The instance the host hands every AudioService intent to, read for its state.
	 */
	private final AudioService service = host.service(AudioService.class);

	private class Interstitial extends InterstitialHelperBase {
		final InterstitialTiming timing;
		/**
		 * Whether performShow reports success; only a successful show pauses audio.
		 */
		final boolean shows;

		Interstitial(InterstitialTiming timing, boolean shows) {
			this.timing = timing;
			this.shows = shows;
		}

		@Override protected InterstitialTiming getTiming() { return timing; }

		@Override protected boolean shouldShow(Activity activity) { return true; }

		@Override protected boolean isAdReady() { return true; }

		@Override protected boolean performShow(Activity activity) {
			if (shows) {
				pauseIfPlaying(app);
			}
			log.add("show");
			return shows;
		}

		/**
		 * Plays the ad network's callback, then resumes audio if the helper paused it.
		 */
		void close(boolean failed) {
			if (failed) {
				onAdFailed();
			} else {
				onAdClosed();
			}
			resumeIfPaused();
		}
	}

	/** Shows and closes an ad; the audio is then as it was before the ad. */
	private List<String> run(Interstitial interstitial, boolean failed) {
		AudioService.PlaybackState before = service.getPlaybackState();
		log.clear();
		interstitial.showAd(null, new Runnable() {
			@Override public void run() {
				log.add("action");
			}
		});
		host.run();
		// Marks the close, so entries after it ran on close or failure.
		log.add("|");
		interstitial.close(failed);
		host.run();
		assertEquals(before, service.getPlaybackState());
		return new ArrayList<String>(log);
	}

	@Test
	public void pendingActionRunsAtItsTimingAndAudioPlaysAgain() {
		service.setPlaylist(new Playlist.PlaylistExpander("radio", null).expand(new String[] { "http://localhost:8089/stream" },
			new String[] { "One" }, new String[] { "" }, new String[] { "STREAM" }).getPlaylist());
		app.startService(new Intent("com.mivorio.dev137436.app215998.audio.action.PLAY", null, app, AudioService.class));
		host.run();

		// A successful show pauses the playing stream, and the action waits for the close.
		log.clear();
		Interstitial closed = new Interstitial(InterstitialTiming.RUN_ON_CLOSED, true);
		closed.showAd(null, new Runnable() {
			@Override public void run() {
				log.add("action");
			}
		});
		host.run();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(Arrays.asList("show"), log);
		// State broadcasts without a state or with an unknown one change nothing.
		for (String state : new String[] { null, "Rewinding" }) {
			app.sendBroadcast(new Intent("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.mivorio.dev137436.app215998.extra.STATE", state));
		}
		host.run();
		// Closing runs the held action and restarts audio.
		closed.close(false);
		host.run();
		assertEquals(Arrays.asList("show", "action"), log);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		// Orders per timing: before the show, after the show, after a failed close, and never when
		// only a normal close counts and the ad failed.
		assertEquals(Arrays.asList("action", "show", "|"), run(new Interstitial(InterstitialTiming.RUN_BEFORE_SHOWING, true), false));
		assertEquals(Arrays.asList("show", "action", "|"), run(new Interstitial(InterstitialTiming.RUN_AFTER_SHOWING, true), false));
		assertEquals(Arrays.asList("show", "|", "action"), run(new Interstitial(InterstitialTiming.RUN_ON_CLOSED_OR_FAILED, true), true));
		assertEquals(Arrays.asList("show", "|"), run(new Interstitial(InterstitialTiming.RUN_ON_CLOSED, true), true));
		// A show that fails runs the action at once.
		assertEquals(Arrays.asList("show", "action", "|"), run(new Interstitial(InterstitialTiming.RUN_ON_CLOSED, false), false));
		// Audio the user paused stays paused.
		app.startService(new Intent("com.mivorio.dev137436.app215998.audio.action.PAUSE", null, app, AudioService.class));
		host.run();
		// Every timing leaves audio paused when it was paused before the ad.
		for (InterstitialTiming timing : InterstitialTiming.values()) {
			run(new Interstitial(timing, true), false);
		}
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
	}
}
