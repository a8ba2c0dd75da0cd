/*
 * Checks KinesisTracker's flush when the app goes to the background. Before each test a user is
 * saved so that the start loads the den's lineup and produces events. Pausing and stopping the
 * activity posts the batch, and the host stores it only when it is signed with the configured
 * AppKeys.INSIGHTS_SECRET_KEY.
 */
package com.allefen.insights.kinesis;

import com.allefen.CloudHost;
import com.allefen.config2.AppKeys;
import com.allefen.config2.ConfigStore;
import com.allefen.content.RoomManagerTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static com.allefen.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen's session (its room's lineup loaded from the stand-in cloud), then the app goes to the background. */
@RunWith( RobolectricTestRunner.class )
public class KinesisTrackerTest
{
    @Rule
    public final CloudHost host = new CloudHost();

    @Before
    public void saveUser()
    {
        RoomManagerTest.saveUser( RuntimeEnvironment.getApplication() );
    }

    @Test
    public void theSessionsEventsArePostedSignedWhenTheAppGoesToTheBackground()
    {
        // Pausing and stopping sends the app to the background; waitFor then polls, because the
        // post completes asynchronously.
        RoomManagerTest.startApp().pause().stop();
        waitFor( () -> !host.cloud.getInsightRecords().isEmpty() );
        // The lineup request made during start is among the recorded events.
        assertTrue( host.cloud.getInsightRecords().stream().anyMatch( record -> record.has( "url" ) && record.get( "url" ).getAsString().contains( "/lineups/P-METRO-LA" ) ) );
        // After an accepted post the tracker holds nothing more to send.
        assertTrue( KinesisTracker.getInstance().drain().isEmpty() );
    }

    @Test
    public void aBatchSignedWithAnotherSecretIsRefused()
    {
        // The secret is changed before the start, so the batch is signed with a key the host
        // rejects.
        ConfigStore.set( AppKeys.INSIGHTS_SECRET_KEY, "not-the-secret" );
        RoomManagerTest.startApp().pause().stop();
        waitFor( () -> ShadowLog.getLogs().stream().anyMatch( log -> log.msg.equals( "insights batch refused: 403" ) ) );
        // The host answers 403, the refusal is logged, and it stores no records.
        assertEquals( 0, host.cloud.getInsightRecords().size() );
    }
}
