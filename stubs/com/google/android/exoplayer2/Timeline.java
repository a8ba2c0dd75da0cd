package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's media timeline. */
public abstract class Timeline
{
}
