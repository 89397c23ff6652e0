package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on behalf of a player; focus changes go to the listener.
 */
public class AudioFocusManager {

	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	public AudioFocusManager(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/** Returns true when the system grants lasting focus for the stream. */
	@SuppressWarnings("deprecation")
	public boolean requestFocus(int streamType) {
		return audioManager != null
			&& audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}
}
