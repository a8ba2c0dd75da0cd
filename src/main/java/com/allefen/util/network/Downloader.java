/*
 * Both public calls funnel into get, which builds one Runnable. It does a blocking OkHttp GET,
 * reads the body as text, optionally writes it to a file and then reports to the callback. Called
 * on the UI thread, the Runnable goes to a worker and the callback runs there. Otherwise
 * everything, the callback included, runs on the caller's thread.
 */
package com.allefen.util.network;

import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain HTTP GETs. A request runs on the calling thread, or on a worker when called on the UI
 * thread; the callback gets success for a 2xx answer, with the body in the response.
 */
public final class Downloader
{
    private static final String LOG_TAG = Downloader.class.getName();
    /**
     * One shared client, so all requests share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private Downloader()
    {
    }

    /** Fetches the URL as text. */
    public static void fetch( String url, boolean cache, TaskRunner.ResultCallback<DownloaderResponse> callback )
    {
        get( url, null, callback );
    }

    /** Fetches the URL and saves the body as destDir/fileName. */
    public static void downloadFile( String url, String destDir, String fileName, boolean cache, boolean gzip, boolean overwrite,
                                     TaskRunner.ResultCallback<DownloaderResponse> callback )
    {
        get( url, new File( destDir, fileName ), callback );
    }

    private static void get( final String url, final File target, final TaskRunner.ResultCallback<DownloaderResponse> callback )
    {
        Runnable request = new Runnable()
        {
            @Override
            public void run()
            {
                boolean success = false;
                DownloaderResponse result = null;
                String message = null;
                // try-with-resources closes the response even when reading or saving fails.
                try( Response response = client.newCall( new Request.Builder().url( url ).build() ).execute() )
                {
                    String body = response.body() == null ? null : response.body().string();
                    // Set before the success check, so a non-2xx answer still hands its status and
                    // body to the callback, with success false and no message.
                    result = new DownloaderResponse( response.code(), body );
                    success = response.isSuccessful();
                    if( success && target != null )
                    {
                        // Missing directories are created first; then any existing file is
                        // replaced with the body text encoded as UTF-8.
                        target.getParentFile().mkdirs();
                        try( OutputStream out = new FileOutputStream( target ) )
                        {
                            out.write( body.getBytes( "UTF-8" ) );
                        }
                    }
                }
                catch( Exception e )
                {
                    Logger2.error( LOG_TAG, "GET " + url, e );
                    // A failure after the response arrived, such as a failed save, keeps the
                    // result but reports success false with the exception's text.
                    success = false;
                    message = e.toString();
                }
                if( callback != null )
                    callback.execute( success, result, message );
            }
        };
        if( TaskRunner.isUiThread() )
            TaskRunner.runInBackground( LOG_TAG, "GET " + url, request );
        else
            request.run();
    }
}
