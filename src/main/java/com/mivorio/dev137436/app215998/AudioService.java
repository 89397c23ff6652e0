package com.mivorio.dev137436.app215998;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. It takes the audio.action.* intents, tells
 * the screens what it does by broadcast (STATE_CHANGED, POSITION_CHANGED every second while
 * playing, NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED for a new track, ERROR), keeps a
 * notification with the now-playing text while it plays and asks for audio focus. Subclasses
 * hear of each step through the onPlayback* methods.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	/** The state named by a STATE_CHANGED broadcast, or null when the name is missing or unknown. */
	static PlaybackState stateNamed(String name) {
		for (PlaybackState state : PlaybackState.values()) {
			if (state.name().equals(name)) {
				return state;
			}
		}
		return null;
	}

	public enum FocusState {
		NoFocus,
		Focused
	}

	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusManager focusManager;
	MediaCommand controller;
	int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer mediaPlayer;
	private boolean autoPlay;
	private final Handler handler = new Handler();

	/** While playing, reports the position every second. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing) {
				int position = getPosition();
				Intent intent = new Intent("com.mivorio.dev137436.app215998.broadcast.POSITION_CHANGED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app215998.extra.SEEK_POSITION", position);
				sendBroadcast(intent);
				onPlaybackProgress(getTitle(), position);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		focusManager = new AudioFocusManager(this, this);
		playerType = getServiceType();
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app215998.audio.action.START".equals(action)) {
				playerType = intent.getIntExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", playerType);
				if (autoPlay) {
					startPlayback(intent);
				}
			} else if ("com.mivorio.dev137436.app215998.audio.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.mivorio.dev137436.app215998.audio.action.PAUSE".equals(action)) {
				pausePlayback(true);
			} else if ("com.mivorio.dev137436.app215998.audio.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev137436.app215998.audio.action.NEXT".equals(action)) {
				skip();
			} else if ("com.mivorio.dev137436.app215998.audio.action.PREV".equals(action)) {
				previous();
			} else if ("com.mivorio.dev137436.app215998.audio.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev137436.app215998.audio.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev137436.app215998.audio.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Playback
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Plays the playlist's track at TRACK_INDEX, or its current track (the first when it has
	 * none). The same track resumes when paused and goes on when playing or preparing.
	 */
	void startPlayback(Intent intent) {
		playerType = intent.getIntExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", playerType);
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra("com.mivorio.dev137436.app215998.extra.TRACK_INDEX", -1);
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
		} else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.setCurrentIndex(0);
		}
		AudioItem item = playlist.getCurrentItem();
		if (item != null) {
			if (!AudioItem.isSame(item, currentItem) || playbackState == PlaybackState.Stopped) {
				play(item);
			} else if (playbackState == PlaybackState.Paused) {
				resume();
			}
		}
	}

	/** Plays the URL in the intent's data. */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.file = url;
			builder.title = url;
			play(builder.build());
		}
	}

	private void play(AudioItem item) {
		releasePlayer();
		currentItem = item;
		updateFocus();
		setPlaybackState(PlaybackState.Preparing);
		Intent intent = new Intent("com.mivorio.dev137436.app215998.broadcast.TRACK_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.CURRENT_ITEM", item);
		sendBroadcast(intent);
		intent = new Intent("com.mivorio.dev137436.app215998.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.NOW_PLAYING_TEXT", getNowPlayingTitle());
		sendBroadcast(intent);
		onPlaybackPrepare();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist folder when one is set.
				String folder = playlist != null ? playlist.folder : null;
				AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				try {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				mediaPlayer.setDataSource(item.uri);
			}
			controller = new MediaCommand(mediaPlayer, item.source.isStream());
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			error(getString(R.string.audio_error_playing, getNowPlayingTitle()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingTitle());
		onPlaybackStarted();
	}

	void onPlaybackStarted() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	/** A finished track is followed by the next one the playlist gives, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error(getString(R.string.audio_error_playing, getNowPlayingTitle()));
		return true;
	}

	private void error(String message) {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		Intent intent = new Intent("com.mivorio.dev137436.app215998.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
		onPlaybackError(message);
	}

	/** Pauses while playing; with toggle, a paused track plays on. */
	void pausePlayback(boolean toggle) {
		if (playbackState == PlaybackState.Playing) {
			mediaPlayer.pause();
			handler.removeCallbacks(progressUpdater);
			setPlaybackState(PlaybackState.Paused);
			onPlaybackPause();
		} else if (toggle && playbackState == PlaybackState.Paused) {
			resume();
		}
	}

	private void resume() {
		updateFocus();
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingTitle());
		onPlaybackStarted();
		onPlaybackResume();
	}

	void pauseIfPlaying() {
		pausePlayback(false);
	}

	/** Resumes when paused on the AUDIO_ITEM track (or on any track when the intent names none). */
	void playIfPaused(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app215998.extra.AUDIO_ITEM");
		if (playbackState == PlaybackState.Paused && (item == null || AudioItem.isSame(item, currentItem))) {
			resume();
		}
	}

	void stop() {
		releasePlayer();
		setPlaybackState(PlaybackState.Stopped);
		stopForeground(true);
		onPlaybackStop();
	}

	/** Plays the playlist's next track. */
	void skip() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			play(playlist.getCurrentItem());
		}
	}

	void previous() {
		if (playlist != null && playlist.previous()) {
			play(playlist.getCurrentItem());
		}
	}

	/** Back to the start of the track; a live stream cannot seek. */
	void rewind() {
		if (controller != null && controller.supports(MediaCommand.Type.SEEK_TO)) {
			controller.seekTo(0);
		}
	}

	/** Drops a track that is still preparing. */
	public void clearQueue() {
		if (playbackState == PlaybackState.Preparing) {
			releasePlayer();
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progressUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		controller = null;
	}

	/** Sets the state, also on the playlist, and broadcasts it with the player type and the current item. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = new Intent("com.mivorio.dev137436.app215998.broadcast.STATE_CHANGED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev137436.app215998.extra.PLAYER_TYPE", playerType);
		intent.putExtra("com.mivorio.dev137436.app215998.extra.CURRENT_ITEM", currentItem);
		sendBroadcast(intent);
	}

	void updateFocus() {
		if (focusState != FocusState.Focused && focusManager.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	/** Any loss of focus pauses playback. */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			focusState = FocusState.Focused;
		} else {
			focusState = FocusState.NoFocus;
			pauseIfPlaying();
		}
	}

	/** Shows the message in the service's notification and keeps the service in the foreground. */
	void updateNotification(String message) {
		NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("audio", getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, "audio")
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(message)
			.setOngoing(true)
			.build();
		startForeground(getNotificationId(), notification);
	}

	protected void onPlaybackPrepare() {
	}

	protected void onPlaybackStop() {
	}

	protected void onPlaybackPause() {
	}

	protected void onPlaybackResume() {
	}

	protected void onPlaybackError(String message) {
	}

	protected void onPlaybackProgress(String title, long progress) {
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// State
	////////////////////////////////////////////////////////////////////////////////////////////////

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** With auto-play on, START plays the playlist's current track. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** The order saved under PLAYLIST_MODE in the AudioActivity preferences, or SEQUENTIAL. */
	public Playlist.PlaybackOrder getDefaultOrder() {
		String mode = getSharedPreferences("com.mivorio.dev137436.app215998.AudioActivity", MODE_PRIVATE)
			.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
		return Playlist.PlaybackOrder.valueOf(mode);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Preparing, playing or paused. */
	public boolean isActive() {
		return playbackState != PlaybackState.Stopped;
	}

	/** Whether the current track comes over the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote();
	}

	/** The position in milliseconds, or -1 without a prepared track. */
	public int getPosition() {
		if (mediaPlayer != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
			return mediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	String getTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/** The current track's title, else its URI, else the "no track" text. */
	public String getNowPlayingTitle() {
		if (currentItem != null) {
			if (currentItem.title != null && currentItem.title.length() > 0) {
				return currentItem.title;
			}
			if (currentItem.uri != null && currentItem.uri.length() > 0) {
				return currentItem.uri;
			}
		}
		return getString(R.string.no_track);
	}

	int getNotificationId() { return 2; }

	/** The player type until a screen sets its own. */
	int getServiceType() { return 1; }

	public String getPlayAction() { return "com.mivorio.dev137436.app215998.audio.action.PLAY"; }

	public String getPauseAction() { return "com.mivorio.dev137436.app215998.audio.action.PAUSE"; }

	public String getStopAction() { return "com.mivorio.dev137436.app215998.audio.action.STOP"; }

	public String getNextAction() { return "com.mivorio.dev137436.app215998.audio.action.NEXT"; }

	public String getPrevAction() { return "com.mivorio.dev137436.app215998.audio.action.PREV"; }

	public String getSkipAction() { return "com.mivorio.dev137436.app215998.audio.action.NEXT"; }

	public String getRewindAction() { return "com.mivorio.dev137436.app215998.audio.action.REWIND"; }
}
