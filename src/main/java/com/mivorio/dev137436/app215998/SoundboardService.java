/*
 * A soundboard audio service that takes its playback, audio focus and notification handling from
 * AudioService and mostly routes intent actions to those operations. onStartCommand maps each
 * package-scoped action string to a playback call, and the get*Action methods return those same
 * strings. A play request that arrives while sound is already playing first seeks to the start, so
 * playing a sound again restarts it. When the media player reports it is prepared, the state
 * becomes Playing and the notification shows the title with a playing label.
 */
package com.mivorio.dev137436.app215998;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Audio
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final void onPlaybackPrepare()
    {
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // The rewind happens only when the service is already playing and the controller supports
        // SEEK_TO; in every other case the base call handles the request unchanged.
        if (playbackState == PlaybackState.Playing)
        {
            // Copied into a local so that the null check and the calls below use the same
            // reference.
            MediaCommand command = controller;
            if (command != null && command.supports(MediaCommand.Type.SEEK_TO))
            {
                command.seekTo(0);
            }
        }
        super.startPlayback(intent);
    }

    @Override
    protected final void onPlaybackStop()
    {
    }

    @Override
    protected final void onPlaybackPause()
    {
    }

    @Override
    protected final void onPlaybackResume()
    {
    }

    @Override
    protected final void onPlaybackError(String message)
    {
    }

    @Override
    protected final void onPlaybackProgress(String title, long progress)
    {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Service
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public android.os.IBinder onBind(Intent intent) {
        // Every bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the method still returns its start mode.
        if (intent != null)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app215998.soundboard.action.PLAY".equals(action))
            {
                startPlayback(intent);
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.PAUSE".equals(action))
            {
                pausePlayback(true);
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.SKIP".equals(action))
            {
                skip();
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.STOP".equals(action))
            {
                stop();
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.REWIND".equals(action))
            {
                rewind();
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.URL".equals(action))
            {
                loadUrl(intent);
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev137436.app215998.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                // Any other action string falls through without effect.
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void updateFocus()
    {
        // Focus is requested only when it is not already held, and the state changes only if the
        // manager grants it, so a refused request is tried again on the next call.
        if (focusState != FocusState.Focused)
        {
            AudioFocusManager manager = focusManager;
            if (manager != null && manager.requestFocus(android.media.AudioManager.STREAM_MUSIC))
                focusState = FocusState.Focused;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        setPlaybackState(PlaybackState.Playing);
        // For a title of Bell, the notification reads Bell followed by the localized playing label
        // in parentheses.
        String message = getTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(message);
        onPlaybackStarted();
    }

    @Override
    final int getNotificationId() { return 1; }

    @Override
    final int getServiceType() { return 2; }

    @Override
    public final String getPlayAction() { return "com.mivorio.dev137436.app215998.soundboard.action.PLAY"; }

    @Override
    public final String getPauseAction() { return "com.mivorio.dev137436.app215998.soundboard.action.PAUSE"; }

    @Override
    public final String getStopAction() { return "com.mivorio.dev137436.app215998.soundboard.action.STOP"; }

    @Override
    public final String getSkipAction() { return "com.mivorio.dev137436.app215998.soundboard.action.SKIP"; }

    @Override
    public final String getRewindAction() { return "com.mivorio.dev137436.app215998.soundboard.action.REWIND"; }
}
