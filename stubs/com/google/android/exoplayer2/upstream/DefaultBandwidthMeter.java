package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's default bandwidth meter. */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener
{
}
