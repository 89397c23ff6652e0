/*
 * Base for interstitial ad helpers that run a caller's follow-up action at the point getTiming
 * selects, and tell AdHelper when the ad flow ends. showAd stores the action and runs it before or
 * after performShow as the timing asks, or at once when showing fails. Subclasses call onAdClosed
 * or onAdFailed for the other timings. Static members pause audio around an ad: pauseIfPlaying
 * asks AudioService to pause and listens for its state broadcast to record the playing item, and
 * resumeIfPaused replays that item and drops the receiver. Every subclass and instance shares this
 * static state.
 */
package com.mivorio.dev137436.app215998;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

	private Runnable pendingAction;
	private static Context appContext;
	static boolean audioWasPlaying;
	private static boolean audioServiceExists;
	static AudioItem pendingAudioItem;
	private static AudioServiceReceiver stateReceiver;

	boolean enabled = true;

	protected static void pauseIfPlaying(final Context appContext) {
		InterstitialHelperBase.appContext = appContext;
		registerStateReceiver(appContext);
		audioWasPlaying = true;
		// audioWasPlaying is set first so that a later Paused broadcast counts as the pause this
		// call requested. A null result means no AudioService could be started, so the setup is
		// rolled back.
		audioServiceExists = appContext.startService(new Intent("com.mivorio.dev137436.app215998.audio.action.PAUSE_IF_PLAYING", null, appContext, AudioService.class)) != null;
		if (!audioServiceExists) {
			InterstitialHelperBase.appContext = null;
			audioWasPlaying = false;
			unregisterStateReceiver(appContext);
		}
	}

	static void registerStateReceiver(Context context) {
		// At most one receiver is registered, and repeated calls keep the first.
		if (stateReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}

	private void runPendingAction() {
		if (this.pendingAction != null) {
			this.pendingAction.run();
			// Cleared after running, so the action runs at most once per showAd even when several
			// timing paths are reached.
			this.pendingAction = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null && "com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				final AudioService.PlaybackState state = AudioService.stateNamed(intent.getStringExtra("com.mivorio.dev137436.app215998.extra.STATE"));
				// A missing or unknown state name is ignored.
				if (state == null) {
					return;
				}
				switch (state) {

				case Paused:
					// Only the first Paused broadcast after pauseIfPlaying records the item.
					if (audioWasPlaying) {
						pendingAudioItem = intent.getParcelableExtra("com.mivorio.dev137436.app215998.extra.CURRENT_ITEM");
						audioWasPlaying = false;
					}
					break;

				default:
					break;
				}
			}
		}
	}

	static void unregisterStateReceiver(Context context)
	{
		if (stateReceiver != null) {
			try
			{
				context.unregisterReceiver(stateReceiver);
			}
			catch (IllegalArgumentException ex)
			{
				// Unregistering a receiver that is not registered throws IllegalArgumentException;
				// the exception is logged and the field is still cleared.
				ex.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	protected static void resumeIfPaused() {
		if (appContext != null && audioServiceExists) {
			unregisterStateReceiver(appContext);
			// With no recorded item, the ad paused nothing, so no playback is restarted.
			if (pendingAudioItem != null) {
				final Intent intent = new Intent("com.mivorio.dev137436.app215998.audio.action.PLAY_IF_PAUSED", null, appContext, AudioService.class);
				intent.putExtra("com.mivorio.dev137436.app215998.extra.AUDIO_ITEM", pendingAudioItem);
				appContext.startService(intent);
				pendingAudioItem = null;
			} else
				audioWasPlaying = false;
		}
		appContext = null;
	}

	protected abstract InterstitialTiming getTiming();

	protected void onBeforeShow(Activity activity) {
	}

	protected abstract boolean shouldShow(Activity activity);

	protected abstract boolean isAdReady();

	public final boolean showAd(final Activity activity, final Runnable runAfterAction) {
		this.pendingAction = runAfterAction;
		if (getTiming() == InterstitialTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdHelper.notifyAdFinished();
		}
		final boolean result = performShow(activity);
		// With RUN_ON_CLOSED and a failed show, the action runs here instead of in onAdClosed.
		// With RUN_BEFORE_SHOWING and a failed show, the action was already cleared, but
		// notifyAdFinished is called again.
		if (!result || getTiming() == InterstitialTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AdHelper.notifyAdFinished();
		}
		return result;
	}

	protected abstract boolean performShow(final Activity activity);

	protected final void onAdClosed() {
		// RUN_ON_CLOSED_OR_FAILED counts here as well, so either callback runs the action, and
		// AdHelper is notified for every timing.
		if (getTiming() == InterstitialTiming.RUN_ON_CLOSED || getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdHelper.notifyAdFinished();
	}

	protected final void onAdFailed() {
		if (getTiming() == InterstitialTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdHelper.notifyAdFinished();
	}

}
