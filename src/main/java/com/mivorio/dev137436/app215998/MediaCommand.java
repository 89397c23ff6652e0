package com.mivorio.dev137436.app215998;

import android.media.MediaPlayer;

/**
 * The commands the current player takes. A live stream cannot seek.
 */
public class MediaCommand {

	public enum Type {
		SEEK_TO
	}

	private final MediaPlayer player;
	private final boolean stream;

	MediaCommand(MediaPlayer player, boolean stream) {
		this.player = player;
		this.stream = stream;
	}

	public boolean supports(Type type) {
		return type == Type.SEEK_TO && !stream;
	}

	public void seekTo(int millis) {
		player.seekTo(millis);
	}
}
