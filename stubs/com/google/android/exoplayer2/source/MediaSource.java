package com.google.android.exoplayer2.source;

/** Stand-in for ExoPlayer's media source. */
public interface MediaSource
{
}
