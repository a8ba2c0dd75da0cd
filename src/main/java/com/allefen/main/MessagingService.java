/*
 * Forwards each incoming Firebase Cloud Messaging message, unchanged, to TapLiteLauncher.
 */
package com.allefen.main;

import com.allefen.tap.taplib.TapLiteLauncher;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** The app's push messages: each goes to the home-network library, which posts what it names. */
public class MessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived( RemoteMessage message )
    {
        // No callback is passed, so nothing here learns how the message was handled.
        TapLiteLauncher.handleRemoteMessage( message, null );
    }
}
