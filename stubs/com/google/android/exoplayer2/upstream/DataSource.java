package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer's data source. */
public interface DataSource
{
    /** Makes data sources. */
    interface Factory
    {
    }
}
