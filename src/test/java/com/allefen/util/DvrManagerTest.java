/*
 * Runs DvrManager's callback calls through the shared Result helper and checks both their answers
 * and what the host rule's cloud stored. Each test first builds an activity, clears DvrManager's
 * cache and pins the default time zone, and stop puts the zone back afterwards. registerAndConnect
 * chains three steps: registration, the capability lookup and the DVR link. It returns the token
 * that the later login, list and schedule calls take.
 */
package com.allefen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.CloudHost;
import com.allefen.content.RoomManagerTest.Result;
import com.allefen.dvr.model.DvrCapabilities;
import com.allefen.dvr.model.DvrListResponse;
import com.allefen.dvr.model.LoginResponse;
import com.allefen.main.BaseActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cloud DVR through DvrManager, as the recording screen drives it, against the stand-in cloud on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DvrManagerTest
{
    /**
     * JUnit applies this rule around every test, and its cloud field is read back below to see the
     * recordings stored under a token.
     */
    @Rule
    public final CloudHost host = new CloudHost();
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone zone;

    @Before
    public void start()
    {
        Robolectric.buildActivity( BaseActivity.class ).setup();
        // Cleared before each test so nothing an earlier test cached carries over into this one.
        DvrManager.clearCache();
        // The old default is saved for stop. Registration then sees a known zone;
        // failuresReportTheServersAnswer shows that a different zone yields Invalid_Timezone
        // instead of a token.
        zone = TimeZone.getDefault();
        TimeZone.setDefault( TimeZone.getTimeZone( "America/Los_Angeles" ) );
    }

    @After
    public void stop()
    {
        // TimeZone.setDefault is process-wide, so without this the zone set in start would leak
        // into later tests in the same JVM.
        TimeZone.setDefault( zone );
    }

    /** Creates the room's DVR account and links it to the provider's DVR; gives its token. */
    private String registerAndConnect( String roomId )
    {
        String token = new Result<String>().call( r -> DvrManager.registerUser( context, "ACME", roomId, "demo", "1", 1, r ) ).get();
        // The capability id is turned into text because connectToDvr takes the provider as a
        // string.
        String provider = String.valueOf( new Result<DvrCapabilities>().call( r -> DvrManager.checkCapabilities( "Orbit Satellite", r ) ).get().getId() );
        // The link's answer is never read; later steps rely only on its effect on the host.
        new Result<DvrListResponse>().call( r -> DvrManager.connectToDvr( token, provider, "dvr-user", "dvr-pass", r ) );
        return token;
    }

    @Test
    public void authenticatesListsTheDvrsAndSchedulesARecording()
    {
        SharedPreferences prefs = context.getSharedPreferences( "private_prefs", Context.MODE_PRIVATE );
        // No account yet: nothing comes back, and the screen goes on to register.
        assertNull( new Result<LoginResponse>().call( r -> DvrManager.authenticateDvr( context, "living", "ACME", "demo_1@acme.example", "demo_1", r ) ).get() );
        String token = registerAndConnect( "living" );
        // With the prefs emptied here, the asserts below can only pass if the login itself writes
        // the room's token and user name back.
        prefs.edit().clear().commit();

        LoginResponse login = new Result<LoginResponse>().call( r -> DvrManager.authenticateDvr( context, "living", "ACME", "demo_1@acme.example", "demo_1", r ) ).get();
        assertEquals( token, login.getToken() );
        // Keys are the room id plus a suffix, so room "living" gives "living_token" and
        // "living_username".
        assertEquals( token, prefs.getString( "living_token", null ) );
        assertEquals( "demo_1@acme.example", prefs.getString( "living_username", null ) );

        List<String> boxes = new ArrayList<String>();
        for( DvrListResponse box : new Result<List<DvrListResponse>>().call( r -> DvrManager.fetchDvrList( token, r ) ).get() )
            boxes.add( box.getId() );
        // Compared as a list, so the two ids must arrive in exactly this order.
        assertEquals( Arrays.asList( "box-living", "box-bedroom" ), boxes );

        Result<String> scheduled = new Result<String>().call( r -> DvrManager.scheduleRecording( token, "box-living", "5", "EP-9",
                "2025-01-06T20:00:00Z", "episode", "Harbor Lights", "Harbor Lights", "KSPT", 60, r ) );
        assertTrue( scheduled.ok() );
        // Reads the first recording stored for the token, so the test checks the fields the call
        // actually sent, not just the success flag.
        JsonObject recording = host.cloud.getRecordings( token ).get( 0 ).getAsJsonObject();
        assertEquals( "box-living", recording.get( "dvrId" ).getAsString() );
        assertEquals( "5", recording.get( "channelNumber" ).getAsString() );
        assertEquals( "2025-01-06T20:00:00Z", recording.get( "startTime" ).getAsString() );
        assertEquals( "KSPT", recording.get( "callSign" ).getAsString() );
    }

    @Test
    public void failuresReportTheServersAnswer()
    {
        String token = registerAndConnect( "living" );
        Result<String> refused = new Result<String>().call( r -> DvrManager.scheduleRecording( token, "box-gone", "5", "EP-9",
                "2025-01-06T20:00:00Z", "episode", "Harbor Lights", "Harbor Lights", "KSPT", 60, r ) );
        assertFalse( refused.ok() );
        // On refusal the result's value is the server's message rather than an id.
        assertEquals( "no box-gone", refused.get() );
        assertFalse( new Result<List<DvrListResponse>>().call( r -> DvrManager.fetchDvrList( "unknown-token", r ) ).ok() );

        // Moving the default zone away from the one set in start makes registerUser answer with
        // the text Invalid_Timezone; stop still restores the original zone.
        TimeZone.setDefault( TimeZone.getTimeZone( "Europe/Paris" ) );
        assertEquals( "Invalid_Timezone", new Result<String>().call( r -> DvrManager.registerUser( context, "ACME", "den", "demo", "1", 3, r ) ).get() );
    }
}
