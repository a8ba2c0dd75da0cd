package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's bandwidth estimate. */
public interface BandwidthMeter
{
}
