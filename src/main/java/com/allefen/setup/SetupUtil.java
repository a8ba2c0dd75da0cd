/*
 * Times a provider detection and looks up the network's internet provider asynchronously on the
 * provider detection client. startTimer writes a start time and context id into static fields, and
 * the lookup reads them only to log how long it took, so the timer should be started before the
 * lookup.
 */
package com.allefen.setup;

import com.allefen.apiv2.client.PeelCloud;
import com.allefen.epg.model.IspInfo;
import com.allefen.util.Logger2;
import com.allefen.util.TaskRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Setup's provider detection helpers: the detection timer and the ISP lookup. */
final class SetupUtil
{
    private static final String TAG = SetupUtil.class.getName();
    /**
     * Shared by all callers: a second startTimer before a lookup answers moves the start time that
     * the lookup logs against.
     */
    private static long timerStart;
    private static int timerContextId;

    private SetupUtil()
    {
    }

    /** Starts timing a provider detection on the screen with the analytics context id. */
    static void startTimer( int contextId )
    {
        timerStart = System.currentTimeMillis();
        timerContextId = contextId;
    }

    /** Looks up the network's internet provider; the callback gets it, or false and null when the lookup fails. */
    static void findIsp( final TaskRunner.ResultCallback<IspInfo> callback )
    {
        PeelCloud.getEpgProviderDetectionClient().getIspInfo().enqueue( new Callback<IspInfo>()
        {
            @Override
            public void onResponse( Call<IspInfo> call, Response<IspInfo> response )
            {
                Logger2.debug( TAG, "isp lookup after " + ( System.currentTimeMillis() - timerStart ) + " ms (context " + timerContextId + "): " + response.code() );
                // A successful status with a null body counts as failure, though the body is
                // passed either way; the message is null on every response.
                callback.execute( response.isSuccessful() && response.body() != null, response.body(), null );
            }

            @Override
            public void onFailure( Call<IspInfo> call, Throwable t )
            {
                // A request that never got a response passes the throwable's message, which may be
                // null.
                callback.execute( false, null, t.getMessage() );
            }
        } );
    }
}
