/*
 * Delivers push intents to MessagingService as the platform would and checks the notification each
 * action posts. deliver first confirms the manifest routes the messaging action to this service
 * and clears existing notifications. It then runs the service through create, one start command
 * and destroy, and waits for a notification under the expected id. The test reads each
 * notification's content intent to see what a tap would open.
 */
package com.allefen.main;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.allefen.tap.taplib.ui.TapLiteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith( RobolectricTestRunner.class )
public class MessagingServiceTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService( NotificationManager.class );

    /** Delivers a push as the phone does: to the service that the manifest names for push messages. */
    private Notification deliver( String action, int id )
    {
        // Setting the package keeps resolveService to this app's services; the action and url
        // extras decide which notification is posted.
        Intent push = new Intent( "com.google.firebase.MESSAGING_EVENT" ).setPackage( app.getPackageName() )
                .putExtra( "from", "sender" ).putExtra( "action", action ).putExtra( "url", "http://127.0.0.1/offer" );
        assertEquals( MessagingService.class.getName(), app.getPackageManager().resolveService( push, 0 ).serviceInfo.name );
        // Ids repeat across calls, so clearing first means the wait below can only be met by this
        // delivery.
        notifications.cancelAll();
        // startCommand runs with flags 0 and start id 1.
        Robolectric.buildService( MessagingService.class, push ).create().startCommand( 0, 1 ).destroy();
        waitFor( () -> shadowOf( notifications ).getNotification( id ) != null );
        return shadowOf( notifications ).getNotification( id );
    }

    @Test
    public void pushesPostTheLibrarysNotifications()
    {
        Intent opened = shadowOf( deliver( "open_url", 10001 ).contentIntent ).getSavedIntent();
        assertEquals( "http://127.0.0.1/offer", opened.getDataString() );
        // This action is only checked to post something under id 10003.
        deliver( "showWifiSecurityNotification", 10003 );
        // rateUs reuses id 10001, but a tap on it opens TapLiteActivity instead of the url.
        opened = shadowOf( deliver( "rateUs", 10001 ).contentIntent ).getSavedIntent();
        assertEquals( TapLiteActivity.class.getName(), opened.getComponent().getClassName() );
    }
}
