// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/** Only the Uri is used; SimpleExoPlayer hands it to MediaPlayer. */
public class ExtractorMediaSource implements MediaSource
{
    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                Handler eventHandler, Object eventListener)
    {
        this.uri = uri;
    }

    public Uri getUri()
    {
        return uri;
    }
}
