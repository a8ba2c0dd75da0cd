package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's data transfer listener. */
public interface TransferListener
{
}
