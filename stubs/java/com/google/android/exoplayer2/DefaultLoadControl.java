// Stand-in for ExoPlayer 2, written for this app's local runs and tests (not the real library).
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl
{
}
