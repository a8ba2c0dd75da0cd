package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (not served here). It reaches no network: register hands
 * back a registration id made from the app's package and the sender ids.
 */
public class GoogleCloudMessaging
{
    private final String packageName;

    private GoogleCloudMessaging( Context context )
    {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance( Context context )
    {
        // Makes a new object on each call, while the real getInstance hands back one shared
        // instance.
        return new GoogleCloudMessaging( context );
    }

    public String register( String... senderIds ) throws IOException
    {
        if( senderIds == null || senderIds.length == 0 )
            throw new IOException( "INVALID_SENDER" );
        return "reg:" + packageName + ":" + String.join( ",", senderIds );
    }
}
