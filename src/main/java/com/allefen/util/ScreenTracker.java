/*
 * Sends fire-and-forget GET requests through one shared OkHttp client, which reuses its
 * connections and threads across calls. track checks the URL first and only logs a malformed one.
 * A good URL is enqueued, so the caller never blocks. Failures are only logged, and successful
 * responses are closed unread. The source id field is volatile, so a value set on one thread is
 * seen by the others.
 */
package com.allefen.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Fires tracking pixels: a GET of the URL in the background, whose answer is dropped. */
public final class ScreenTracker
{
    private static final String LOG_TAG = ScreenTracker.class.getName();
    private static final OkHttpClient client = new OkHttpClient();
    private static volatile String sourceId;

    private ScreenTracker()
    {
    }

    /** Names the source (the screen part) that the next tracked action comes from. */
    public static void setSourceId( String id )
    {
        sourceId = id;
    }

    public static void track( String url )
    {
        Request request;
        try
        {
            // The builder throws IllegalArgumentException for text that is not a valid http or
            // https URL.
            request = new Request.Builder().url( url ).build();
        }
        catch( IllegalArgumentException e )
        {
            Logger2.warn( LOG_TAG, "not a tracking URL: " + url );
            return;
        }
        client.newCall( request ).enqueue( new Callback()
        {
            @Override
            public void onFailure( Call call, IOException e )
            {
                Logger2.warn( LOG_TAG, "tracking failed: " + call.request().url(), e );
            }

            @Override
            public void onResponse( Call call, Response response )
            {
                // Closing the response frees its connection for reuse; nothing from the body is
                // read.
                response.close();
            }
        } );
    }
}
