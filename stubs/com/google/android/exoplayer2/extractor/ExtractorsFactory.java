package com.google.android.exoplayer2.extractor;

/** Stand-in for ExoPlayer's container-format readers. */
public interface ExtractorsFactory
{
}
