// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource
{
    interface Factory extends DataSource.Factory
    {
    }
}
