// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection
{
    private AdaptiveVideoTrackSelection()
    {
    }

    public static final class Factory implements TrackSelection.Factory
    {
        public Factory(DefaultBandwidthMeter bandwidthMeter)
        {
        }
    }
}
