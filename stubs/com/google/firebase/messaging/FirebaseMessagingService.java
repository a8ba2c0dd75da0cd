package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase messaging's FirebaseMessagingService (not served here): the service that
 * push messages are delivered to (action com.google.firebase.MESSAGING_EVENT). Each delivery's
 * extras are the push's data, with its sender under "from"; they go to onMessageReceived as one
 * RemoteMessage.
 */
public abstract class FirebaseMessagingService extends Service
{
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        Bundle extras = intent.getExtras();
        Map<String, String> data = new HashMap<String, String>();
        // Only "from" is left out here; Firebase also keeps its reserved keys, such as those
        // starting with "google.", out of the data.
        for( String key : extras.keySet() )
            if( !key.equals( "from" ) )
                data.put( key, extras.getString( key ) );
        onMessageReceived( new RemoteMessage( extras.getString( "from" ), data ) );
        stopSelf( startId );
        return START_NOT_STICKY;
    }

    public void onMessageReceived( RemoteMessage message )
    {
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return null;
    }
}
