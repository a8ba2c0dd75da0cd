package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** Stand-in for ExoPlayer's progressive media source (a media file at a URI); nothing is read. */
public final class ExtractorMediaSource implements MediaSource
{
    /** Load errors of the source. */
    public interface EventListener
    {
        void onLoadError( IOException error );
    }

    /**
     * Every argument is dropped in this stub, so onLoadError is never called, whereas ExoPlayer's
     * source loads the URI and reports load failures there.
     */
    public ExtractorMediaSource( Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener )
    {
    }
}
