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
import static org.junit.Assert.fail;

/** The interstitial flow (J7) through a subclass playing the ad network's part. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> log = new ArrayList<String>();

	private class Interstitial extends InterstitialHelperBase {
		final InterstitialTiming timing;
		final boolean shows;

		Interstitial(InterstitialTiming timing, boolean shows) {
			this.timing = timing;
			this.shows = shows;
		}

		@Override protected InterstitialTiming getTiming() { return timing; }

		@Override protected boolean shouldShow(Activity activity) { return true; }

		@Override protected boolean isAdReady() { return true; }

		@Override protected boolean performShow(Activity activity) {
			log.add("show");
			pauseIfPlaying(app);
			return shows;
		}
	}

	private List<String> run(Interstitial interstitial, boolean failed) {
		log.clear();
		interstitial.showAd(null, new Runnable() {
			@Override public void run() {
				log.add("action");
			}
		});
		log.add("|");
		if (failed) {
			interstitial.onAdFailed();
		} else {
			interstitial.onAdClosed();
		}
		return new ArrayList<String>(log);
	}

	@Test
	public void j7_pendingActionRunsAtItsTimingAndAudioPlaysAgain() {
		AndroidHost host = new AndroidHost();
		AudioService service = host.service(AudioService.class);
		service.setPlaylist(new Playlist.PlaylistExpander("radio", null).expand(new String[] { "http://localhost:8089/stream" },
			new String[] { "One" }, new String[] { "" }, new String[] { "STREAM" }).getPlaylist());
		app.startService(new Intent("com.mivorio.dev137436.app215998.audio.action.PLAY", null, app, AudioService.class));
		host.run();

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
		closed.onAdClosed();
		host.run();
		assertEquals(Arrays.asList("show", "action"), log);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		assertEquals(Arrays.asList("action", "show", "|"), run(new Interstitial(InterstitialTiming.RUN_BEFORE_SHOWING, true), false));
		assertEquals(Arrays.asList("show", "action", "|"), run(new Interstitial(InterstitialTiming.RUN_AFTER_SHOWING, true), false));
		assertEquals(Arrays.asList("show", "|", "action"), run(new Interstitial(InterstitialTiming.RUN_ON_CLOSED_OR_FAILED, true), true));
		assertEquals(Arrays.asList("show", "|"), run(new Interstitial(InterstitialTiming.RUN_ON_CLOSED, true), true));
		// A show that fails runs the action at once.
		assertEquals(Arrays.asList("show", "action", "|"), run(new Interstitial(InterstitialTiming.RUN_ON_CLOSED, false), false));
	}

	/** The state extra must name a PlaybackState: anything else throws. */
	@Test
	public void stateBroadcastWithBadStateThrows() {
		InterstitialHelperBase.AudioServiceReceiver receiver = new InterstitialHelperBase.AudioServiceReceiver();
		Intent intent = new Intent("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED");
		for (String state : new String[] { "PLAYING", "Buffering", null }) {
			intent.putExtra("com.mivorio.dev137436.app215998.extra.STATE", state);
			try {
				receiver.onReceive(app, intent);
				fail(state);
			} catch (IllegalArgumentException | NullPointerException expected) {
				// valueOf refuses the name
			}
		}
	}
}
