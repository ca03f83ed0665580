// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays through android.media.MediaPlayer. Listeners hear STATE_BUFFERING from prepare(),
 * STATE_READY once MediaPlayer is prepared and STATE_ENDED on completion; an error is reported
 * through onPlayerError and the state falls back to STATE_IDLE. Callbacks come on the thread
 * MediaPlayer uses for its own listeners.
 */
public class SimpleExoPlayer implements ExoPlayer
{
    // Copy-on-write, so a listener may add/remove listeners or release the player while notified.
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer()
    {
    }

    public void addListener(EventListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener)
    {
        listeners.remove(listener);
    }

    /** Only ExtractorMediaSource is supported. A previous MediaPlayer of this player is released first. */
    public void prepare(MediaSource mediaSource)
    {
        releaseMediaPlayer();
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (mp != mediaPlayer)
                    return;
                if (playWhenReady)
                    mp.start();
                setState(STATE_READY);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (mp == mediaPlayer)
                    setState(STATE_ENDED);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (mp == mediaPlayer)
                    fail(new ExoPlaybackException("MediaPlayer error what=" + what + " extra=" + extra, null));
                return true;
            }
        });

        String dataSource = dataSourceOf(((ExtractorMediaSource) mediaSource).getUri());
        setState(STATE_BUFFERING);
        try
        {
            player.setDataSource(dataSource);
            player.prepareAsync();
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            fail(new ExoPlaybackException("Cannot open " + dataSource, e));
        }
    }

    public void setPlayWhenReady(boolean playWhenReady)
    {
        if (this.playWhenReady == playWhenReady)
            return;
        this.playWhenReady = playWhenReady;
        if (mediaPlayer != null && playbackState == STATE_READY)
        {
            if (playWhenReady)
                mediaPlayer.start();
            else if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
        }
        notifyState();
    }

    public void release()
    {
        releaseMediaPlayer();
        playbackState = STATE_IDLE;
    }

    /** file:// URIs and plain paths become file paths; anything else is passed as the URI string. */
    private static String dataSourceOf(Uri uri)
    {
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme))
            return uri.getPath();
        return uri.toString();
    }

    private void releaseMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            MediaPlayer old = mediaPlayer;
            mediaPlayer = null;
            old.release();
        }
    }

    private void fail(ExoPlaybackException error)
    {
        releaseMediaPlayer();
        for (EventListener listener : listeners)
            listener.onPlayerError(error);
        setState(STATE_IDLE);
    }

    private void setState(int state)
    {
        playbackState = state;
        notifyState();
    }

    private void notifyState()
    {
        // Every listener hears the same values, even if an earlier one changes or releases the player.
        boolean flag = playWhenReady;
        int state = playbackState;
        for (EventListener listener : listeners)
            listener.onPlayerStateChanged(flag, state);
    }
}
