package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Stand-in for ExoPlayer's default data source factory (HTTP with the user agent, files, assets). */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
    /**
     * Ignores all arguments, unlike ExoPlayer's.
     */
    public DefaultDataSourceFactory( Context context, String userAgent, TransferListener listener )
    {
    }
}
