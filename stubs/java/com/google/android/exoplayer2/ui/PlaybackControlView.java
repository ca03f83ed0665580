// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2.ui;

public final class PlaybackControlView
{
    private PlaybackControlView()
    {
    }

    public interface VisibilityListener
    {
        /** visibility is View.VISIBLE or View.GONE. */
        void onVisibilityChange(int visibility);
    }
}
