package com.google.android.exoplayer2.extractor;

/** Stand-in for ExoPlayer's default container-format readers. */
public class DefaultExtractorsFactory implements ExtractorsFactory
{
}
