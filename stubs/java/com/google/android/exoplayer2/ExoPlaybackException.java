// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception
{
    public ExoPlaybackException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
