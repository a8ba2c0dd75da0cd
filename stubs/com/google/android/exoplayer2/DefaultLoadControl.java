package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer's default buffering policy. */
public class DefaultLoadControl implements LoadControl
{
}
