// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory
{
    private ExoPlayerFactory()
    {
    }

    /** The arguments are accepted for signature compatibility; playback goes through MediaPlayer. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector, LoadControl loadControl)
    {
        return new SimpleExoPlayer();
    }
}
